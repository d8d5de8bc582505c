/*
 * Reports a failed SQL statement, quoting the statement with the cause's message.
 */
package com.calrovio.core;

/**
 * An SQL statement failed; the message quotes it with the cause's message.
 */
public class Error_Running_SQL extends SORuntimeException {

	private static final long serialVersionUID = 7331494306546669573L;

	public Error_Running_SQL(String sql, Throwable cause) {
		// The cause must not be null, since its message goes into this one.
		super("Error running SQL \"" + sql + "\": " + cause.getMessage(), cause);
	}
}
