/*
 * A checked exception with an optional message, the base of the core's named error cases.
 */
package com.calrovio.core;

/**
 * The checked exception of the core; subclasses name the case.
 */
public class SOException extends Exception {

	private static final long serialVersionUID = -883385684975942165L;

	public SOException() {
	}

	public SOException(String message) {
		super(message);
	}
}
