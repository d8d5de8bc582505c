/*
 * Collects the indices a stored class declares, keeping the lists the DDL builders read. Every
 * index, unique or not, is numbered by its position among all indices. Unique ones also give the
 * column sets the trigger checks, and key ones get their own numbering and R_ index. Key columns
 * are gathered once each, in the order first seen, to be copied into R_.
 */
package com.calrovio.core;

import java.util.ArrayList;

/**
 * The indices a class's indices(Indices) declares. Every index is made on D_&lt;Table&gt;, never
 * unique there since it holds every version; the trigger refuses duplicates of a unique index
 * among the live objects. A key index is also made on R_&lt;Table&gt;, which holds its columns.
 */
public class IndexDefinitions implements Indices {

	/**
	 * Index i's column list, already trimmed and joined.
	 */
	private final ArrayList<String> indices = new ArrayList<String>();
	// "UNIQUE " or "", and the columns
	private final ArrayList<String[]> keyIndices = new ArrayList<String[]>();
	/**
	 * Each unique index's columns, checked by the insert trigger among live objects.
	 */
	private final ArrayList<String[]> uniqueColumns = new ArrayList<String[]>();
	/**
	 * Each key column once, in the order first declared.
	 */
	private final ArrayList<String> keyColumns = new ArrayList<String>();

	@Override
	public void add(String columns) {
		add(columns, false, false);
	}

	@Override
	public void add(String columns, boolean unique) {
		add(columns, unique, false);
	}

	@Override
	public void add(String columns, boolean unique, boolean key) {
		// Spaces around names are dropped, so " Name , Code" gives "Name,Code".
		String[] names = StringUtility.trim(columns.split(","));
		indices.add(String.join(",", names));
		if (unique)
			uniqueColumns.add(names);
		if (key) {
			keyIndices.add(new String[] { unique ? "UNIQUE " : "", String.join(",", names) });
			for (String name: names)
				if (!keyColumns.contains(name))
					keyColumns.add(name);
		}
	}

	public int size() {
		return indices.size();
	}

	public int keySize() {
		return keyIndices.size();
	}

	public ArrayList<String[]> getUniqueColumns() {
		return uniqueColumns;
	}

	public String[] getKeyColumns() {
		return keyColumns.toArray(new String[0]);
	}

	public String getDCreate(int i, String table) {
		// For index 0 of table Country on Name,Code: "CREATE INDEX ID0_Country ON
		// D_Country(Name,Code)".
		return "CREATE INDEX ID" + i + "_" + table + " ON D_" + table + "(" + indices.get(i) + ")";
	}

	public String getRCreate(int i, String table) {
		String[] index = keyIndices.get(i);
		// i counts key indices only: when the third index is the first key one, it is IR0.
		return "CREATE " + index[0] + "INDEX IR" + i + "_" + table + " ON R_" + table + "(" + index[1] + ")";
	}

	public String getDDrop(int i, String table) {
		// The drop names the index as table.index.
		return "DROP INDEX D_" + table + ".ID" + i + "_" + table;
	}

	public String getRDrop(int i, String table) {
		return "DROP INDEX R_" + table + ".IR" + i + "_" + table;
	}
}
