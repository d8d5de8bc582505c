/*
 * Collects the columns a stored class declares, in the order it declares them. A declared type is
 * stored as given and translated only when read back through getType. There, the logical types
 * become SQL types of this database.
 */
package com.calrovio.core;

import java.util.ArrayList;

/**
 * The columns a class's columns(Columns) declares, with the logical types id, long and boolean
 * given as SQL types.
 */
public class ColumnDefinitions implements Columns {

	/**
	 * Each entry is a {name, declared type} pair; index i is the i-th declared column.
	 */
	private final ArrayList<String[]> columns = new ArrayList<String[]>();

	@Override
	public void add(String name, String type) {
		columns.add(new String[] { name, type });
	}

	public int size() {
		return columns.size();
	}

	public String getName(int i) {
		return columns.get(i)[0];
	}

	public String getType(int i) {
		String type = columns.get(i)[1];
		// For example, "id" becomes the database's id type numeric(18,0), "long" becomes bigint,
		// and "char(40)" passes through unchanged.
		switch (type) {
		case "id":
			return Database.get().idType();
		case "long":
			return "bigint";
		case "boolean":
			return "bit";
		default:
			return type;
		}
	}
}
