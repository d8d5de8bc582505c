/*
 * Reports a refusal from the database whose message names the object concerned.
 */
package com.calrovio.core;

/**
 * A refusal reported by the database, the text of which names the object concerned.
 */
public class Database_Id_Message extends SOException {

	private static final long serialVersionUID = -7613667839706955754L;

	public Database_Id_Message(String message) {
		super(message);
	}
}
