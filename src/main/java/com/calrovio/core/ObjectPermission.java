/*
 * Gives the label of each permission bit.
 */
package com.calrovio.core;

/**
 * Permissions on stored objects such as folders and files.
 */
public final class ObjectPermission {

	private ObjectPermission() {
	}

	/**
	 * Labels of the permission bits: bit i is label i.
	 */
	public static String[] getPermissionBitValues() {
		// A new array is made on each call, so a caller may change it; bit 2, for example, is
		// Create.
		return new String[] { "Read", "Write", "Create", "Delete", "Rename" };
	}
}
