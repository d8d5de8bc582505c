/*
 * Joins Loop and ListIterator into a single interface over T.
 */
package com.calrovio.core;

import java.util.ListIterator;

public interface ListLoop<T> extends Loop<T>, ListIterator<T> {}
