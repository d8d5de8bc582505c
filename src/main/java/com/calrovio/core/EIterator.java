/*
 * Extends Iterator so that it can also go back and start again.
 */
package com.calrovio.core;

import java.util.Iterator;

/**
 * An iterator that can also go back and start again.
 */
public interface EIterator<T> extends Iterator<T> {

	/**
	 * Starts the iteration again from the beginning.
	 */
	void rewind();

	boolean hasPrevious();

	T previous();
}
