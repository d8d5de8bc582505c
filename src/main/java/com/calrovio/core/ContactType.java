/*
 * Stores the typed-value types, each one a name tied to the table that keeps its values.
 * getIdValue finds the id of a type by that name and table.
 */
package com.calrovio.core;

/**
 * A type of the typed values (such as the "Email" of a Contact) that attribute paths can name:
 * the values keep the id of their type.
 */
public class ContactType extends StoredObject {

	/**
	 * Both columns are char(40), so longer names cannot be stored.
	 */
	public static void columns(Columns columns) {
		columns.add("Name", "char(40)");
		columns.add("TableName", "char(40)");
	}

	private String name;
	private String tableName;

	/**
	 * The id of the type of that name for the values kept in that table, null when none.
	 */
	public static Id getIdValue(String type, String table) {
		// The name and table fill the two parameters of the condition, in that order.
		ContactType t = first(list(null, ContactType.class, "Name=? AND TableName=?", null, type, table));
		return t == null ? null : t.getId();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}
}
