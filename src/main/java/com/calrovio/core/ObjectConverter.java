package com.calrovio.core;

/**
 * Converter that converts object types.
 * 
 * @param <FROM>
 *            source object.
 * @param <TO>
 *            converted object.
 */
public interface ObjectConverter<FROM extends StoredObject, TO extends StoredObject> {

	/**
	 * Converts the specified object to the desired type.
	 * 
	 * @param value
	 *            source object.
	 * @return converted object.
	 */
	public TO convert(FROM value);
}
