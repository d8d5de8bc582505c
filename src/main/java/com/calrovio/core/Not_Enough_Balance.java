/*
 * A Database_Id_Message that passes its description string up to its parent.
 */
package com.calrovio.core;

public class Not_Enough_Balance extends Database_Id_Message {
	public Not_Enough_Balance(String description) {
		super(description);
	}
}
