/*
 * A Database_Id_Message whose constructor passes a table name up.
 */
package com.calrovio.core;

public class Multiple_Links extends Database_Id_Message {
	public Multiple_Links(String table) {
		super(table);
	}
}
