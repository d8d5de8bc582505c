/*
 * Unchecked-style error carrying only a message; the transaction argument is accepted but not
 * kept.
 */
package com.calrovio.core;

/**
 * A transaction or transaction manager can not be had or used.
 */
public class Transaction_Error extends SOException {

	private static final long serialVersionUID = 4668636348083007981L;

	public Transaction_Error(Transaction transaction, String message) {
		super(message);
	}
}
