/*
 * Stores a named group of system users. getDefault looks up the group whose name is exactly
 * "Default".
 */
package com.calrovio.core;

/**
 * A group of system users; users are linked to their groups. The group named "Default" holds
 * every user.
 */
public class SystemUserGroup extends StoredObject {

	public static void columns(Columns columns) {
		columns.add("Name", "char(40)");
	}

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static SystemUserGroup getDefault() {
		// The condition is a fixed SQL literal, so only a group named exactly "Default" matches.
		return get(SystemUserGroup.class, "Name='Default'");
	}

	@Override
	public String toString() {
		return name;
	}
}
