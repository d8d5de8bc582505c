/*
 * An unchecked exception whose message is the name of the attribute that was set.
 */
package com.calrovio.core;

/**
 * Thrown when an attribute that is fixed after loading is set.
 */
public class Set_Not_Allowed extends SORuntimeException {

	private static final long serialVersionUID = -4540069051500330150L;

	public Set_Not_Allowed(String attribute) {
		super(attribute);
	}
}
