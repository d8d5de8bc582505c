/*
 * An error about stored classes that carries the class name in its message.
 */
package com.calrovio.core;

/**
 * A stored class is defined wrongly; the message names the class.
 */
public class SOClassError extends Error {

	private static final long serialVersionUID = 5568854180612457474L;

	public SOClassError(Class<?> objectClass, String message) {
		this(objectClass, message, null);
	}

	public SOClassError(Class<?> objectClass, Throwable cause) {
		this(objectClass, String.valueOf(cause), cause);
	}

	public SOClassError(Class<?> objectClass, String message, Throwable cause) {
		// Class a.B with message x gives "a.B: x"; a null class gives "?: x".
		super((objectClass == null ? "?" : objectClass.getName()) + ": " + message, cause);
	}
}
