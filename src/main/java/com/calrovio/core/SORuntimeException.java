/*
 * An unchecked exception that takes a message, a cause, both or neither, so checked failures can
 * be wrapped without a throws clause.
 */
package com.calrovio.core;

/**
 * The unchecked exception of the core.
 */
public class SORuntimeException extends RuntimeException {

	private static final long serialVersionUID = -8579109540837251114L;

	public SORuntimeException() {
	}

	public SORuntimeException(String message) {
		super(message);
	}

	public SORuntimeException(Throwable cause) {
		super(cause);
	}

	public SORuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
