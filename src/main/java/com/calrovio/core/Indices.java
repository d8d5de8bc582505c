/*
 * Receives the indices a stored class declares, each one on comma-separated columns.
 */
package com.calrovio.core;

/**
 * Receives the indices a stored class declares, each on comma-separated columns.
 */
public interface Indices {

	/**
	 * An index that is neither unique nor a key.
	 */
	void add(String columns);

	/**
	 * A unique index is enforced among live objects.
	 */
	void add(String columns, boolean unique);

	/**
	 * A key index's columns are copied into the class's R_ table.
	 */
	void add(String columns, boolean unique, boolean key);
}
