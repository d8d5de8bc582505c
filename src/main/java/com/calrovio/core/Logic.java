/*
 * Stores one class name in a 100-character ClassName column and shows the object as that name.
 */
package com.calrovio.core;

/**
 * A logic the application can run: the name of a class that implements Executable.
 */
public class Logic extends StoredObject {

	public static void columns(Columns columns) {
		columns.add("ClassName", "char(100)");
	}

	private String className;

	public void setClassName(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public String toString() {
		// Null until a class name is set.
		return className;
	}
}
