/*
 * Defines a one-pass walk over objects and its list-backed form, ObjectList, which holds every
 * object already read. Its iterator() returns the object itself, so a for-each shares the one
 * position, and close ends the walk early.
 */
package com.calrovio.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Objects read from the database, walked once.
 */
public interface ObjectIterator<T> extends Iterator<T>, Iterable<T> {

	public void close();

	/**
	 * The one object of the iteration; null when there is none or more than one, unless mustExist,
	 * which makes that an error.
	 */
	public T single(boolean mustExist);

	public static <O extends StoredObject> ObjectIterator<O> create() {
		return create(new ArrayList<O>());
	}

	static <O> ObjectIterator<O> create(List<O> objects) {
		return new ObjectList<O>(objects);
	}
}

final class ObjectList<T> implements ObjectIterator<T> {

	private final List<T> objects;
	private Iterator<T> iterator;

	ObjectList(List<T> objects) {
		this.objects = objects;
		iterator = objects.iterator();
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public T next() {
		return iterator.next();
	}

	@Override
	public void close() {
		iterator = Collections.emptyIterator();
	}

	/**
	 * Looks at the whole list, not at what is left to walk: a list of one still gives its object
	 * after next() or close().
	 */
	@Override
	public T single(boolean mustExist) {
		if (objects.size() == 1)
			return objects.get(0);
		if (mustExist)
			throw new SORuntimeException(objects.size() + " objects found instead of one");
		return null;
	}
}
