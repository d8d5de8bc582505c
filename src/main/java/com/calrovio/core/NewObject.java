/*
 * Creates a new StoredObject subtype instance; creation may throw any exception.
 */
package com.calrovio.core;

public interface NewObject<T extends StoredObject> {
	public T newObject()
		throws Exception;
}
