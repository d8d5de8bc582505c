/*
 * Marks an object kept as a detail of a master object.
 */
package com.calrovio.core;

/**
 * An object kept as a detail of a master object.
 */
public interface Detail {

	/**
	 * The id that tells this detail apart among its master's details.
	 */
	Id getUniqueId();

	/**
	 * Takes over the values of another detail.
	 */
	void copyValuesFrom(Detail detail);

	/**
	 * Tells whether this detail belongs to masters of that class.
	 */
	boolean isDetailOf(Class<? extends StoredObject> masterClass);
}
