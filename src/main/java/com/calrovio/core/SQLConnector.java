/*
 * Keeps the database names in public static fields that other code assigns, and reports the local
 * host's address.
 */
package com.calrovio.core;

import java.net.InetAddress;

/**
 * The names of the database this program is connected to: the logical one, where the views
 * are, and the physical one, where the tables are (null when it is the same).
 */
public final class SQLConnector {

	public static String database;
	public static String pdatabase;

	public static String getDatabaseName() {
		return database;
	}

	public static String getLocalIPAddress() throws Exception {
		// Throws when the local host name cannot be resolved.
		return InetAddress.getLocalHost().getHostAddress();
	}
}
