/*
 * Holds names that never change after construction: both constructors end in a private copy, and
 * concat builds a new list.
 */
package com.calrovio.core;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A fixed list of names read from comma-separated text. toString gives them back joined with
 * ", ", as an SQL column list.
 */
public class StringList implements Iterable<String> {

	public static final StringList EMPTY = new StringList(new String[0]);

	private final String[] list;

	/**
	 * Entries are trimmed; empty or blank text gives no entries.
	 */
	public StringList(String commaSeparated) {
		// Example: " a, b ,c" gives a, b and c; split drops trailing empty pieces, so "a,b," gives
		// two entries.
		this(StringUtility.isWhite(commaSeparated) ? new String[0] : StringUtility.trim(commaSeparated.split(",")));
	}

	/**
	 * Keeps a copy of the entries, so later changes to the array do not reach the list.
	 */
	StringList(String[] list) {
		this.list = list.clone();
	}

	public int size() {
		return list.length;
	}

	/**
	 * Position of the entry, -1 when absent.
	 */
	public int indexOf(String s) {
		return Arrays.asList(list).indexOf(s);
	}

	/**
	 * This list followed by the other one; the other may be null.
	 */
	public StringList concat(StringList other) {
		if (other == null || other.size() == 0) {
			// Returning this list unchanged is enough because a list never changes; otherwise [a,
			// b] with [c] gives [a, b, c].
			return this;
		}
		String[] s = Arrays.copyOf(list, list.length + other.list.length);
		System.arraycopy(other.list, 0, s, list.length, other.list.length);
		return new StringList(s);
	}

	@Override
	public Iterator<String> iterator() {
		// The iterator's remove throws UnsupportedOperationException, so the list cannot be
		// changed through it.
		return Arrays.asList(list).iterator();
	}

	@Override
	public String toString() {
		return String.join(", ", list);
	}
}
