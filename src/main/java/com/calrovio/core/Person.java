/*
 * Stores a person's name in a 60-character Name column and shows the person as that name.
 */
package com.calrovio.core;

/**
 * A person, such as the one behind a system user.
 */
public class Person extends StoredObject {

	public static void columns(Columns columns) {
		columns.add("Name", "char(60)");
	}

	private String name;

	public Person() {
	}

	public Person(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Null for a Person made without a name.
		return name;
	}
}
