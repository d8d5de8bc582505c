/*
 * Collects attribute names in a list that the caller fills and reads directly.
 */
package com.calrovio.core;

import java.util.ArrayList;

/**
 * The read-only attributes a class's static readOnlyColumns(ColumnNames) adds to list().
 */
public class ColumnNames {

	private final ArrayList<String> names = new ArrayList<String>();

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> list() {
		return names;
	}
}
