/*
 * Collects table constraints as a Consumer, in the order they are given, and hands back the same
 * list for reading.
 */
package com.calrovio.core;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The table constraints (such as "CHECK (Amount>0)") a class's static constraints(Consumer)
 * method gives.
 */
public class Constraints implements Consumer<String> {

	private final ArrayList<String> constraints = new ArrayList<String>();

	@Override
	public void accept(String constraint) {
		constraints.add(constraint);
	}

	/**
	 * Gives the live list, not a copy.
	 */
	public Iterable<String> list() {
		return constraints;
	}
}
