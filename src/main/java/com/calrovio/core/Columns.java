/*
 * Receives, one call at a time, the columns a stored class declares.
 */
package com.calrovio.core;

/**
 * Receives the columns a stored class declares.
 */
public interface Columns {

	/**
	 * The type is the declared one, such as char(40) or the logical id.
	 */
	void add(String name, String type);
}
