package com.calrovio.core;

import java.util.Iterator;

/**
 * An iterator that can stand where an Iterable is expected.
 */
public interface Loop<T> extends Iterator<T>, Iterable<T> {}
