package com.calrovio.core;

/**
 * A value that is stored in one database column.
 */
public interface Storable {

	/**
	 * The value as the database keeps it.
	 */
	String getStorableValue();
}
