/*
 * Turns the Id list held by IdBuffer, built from a query, an Id list or an object iterator, into a
 * sequence of StoredObjects that are loaded on demand through StoredObject.get. Up to 1000 loaded
 * objects are kept in an insertion-ordered map, and the oldest is dropped when a new one arrives
 * at the limit. Iteration, filtering and sorting all go through get, so they load objects lazily
 * and can evict earlier ones. close sets the map to null, so get and put must not be called after
 * it.
 */
package com.calrovio.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class ObjectCache<T extends StoredObject> extends IdBuffer implements Iterable<T> {
	private static final int OBJECT_CACHE_SIZE = 1000;

	/**
	 * Sorting Ids this way loads both objects for every comparison.
	 */
	private class IdComparator implements Comparator<Id> {
		private Comparator<T> comparator;

		private IdComparator(Comparator<T> comparator) {
			this.comparator = comparator;
		}

		@Override
		public int compare(Id id1, Id id2) {
			T o1 = get(id1);
			T o2 = get(id2);
			return comparator.compare(o1, o2);
		}
	}

	/**
	 * Lets IdBuffer be built from objects by yielding their Ids; iterator() returns itself, so it
	 * can be walked only once.
	 */
	private static class ObjectIdIterator<O extends StoredObject> implements Loop<Id> {
		private ObjectIterator<O> objects;

		private ObjectIdIterator(ObjectIterator<O> objects) {
			this.objects = objects;
		}

		@Override
		public Iterator<Id> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			return objects.hasNext();
		}

		@Override
		public Id next() {
			return objects.next().getId();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	private class CacheIterator implements Iterator<T> {
		private int index = 0;

		@Override
		public boolean hasNext() {
			// size() is read on every call instead of once when the iterator is made.
			if (index < size()) {
				return true;
			}
			return false;
		}

		@Override
		public T next() {
			if (index >= size()) {
				throw new NoSuchElementException();
			}
			T o = get(index);
			index++;
			return o;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Looks one match ahead: the constructor primes next, and each next() hands it out and
	 * searches again. It is single-pass because iterator() returns itself.
	 */
	private class IdFilter implements Iterator<Id>, Iterable<Id> {
		private ObjectFilter<T> filter;
		private int index = 0;
		private Id next;

		private IdFilter(ObjectFilter<T> filter) {
			this.filter = filter;
			findNext();
		}

		@Override
		public Iterator<Id> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			if (next != null) {
				return true;
			}
			return false;
		}

		@Override
		public Id next() {
			if (next == null) {
				throw new NoSuchElementException();
			}
			Id id = next;
			findNext();
			return id;
		}

		private void findNext() {
			next = null;
			while (index < size()) {
				T o = get(index);
				index++;
				if (filter.accept(o)) {
					next = o.getId();
					break;
				}
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private Class<T> objectClass;
	// Insertion-ordered; the oldest entry is dropped once the size limit is reached
	private Map<Id, T> cache = new LinkedHashMap<Id, T>();

	public ObjectCache(final Class<T> objectClass, final Query query) {
		super(query);
		this.objectClass = objectClass;
	}

	public ObjectCache(final Class<T> objectClass, final Iterable<Id> idList) {
		super(idList);
		this.objectClass = objectClass;
	}

	public ObjectCache(final Class<T> objectClass, final ObjectIterator<T> objects) {
		super(new ObjectIdIterator<T>(objects));
		this.objectClass = objectClass;
	}

	@Override
	public void close() {
		super.close();
		cache = null;
	}

	public T get(final int index) {
		return get(getId(index));
	}

	public T get(final Id id) {
		T object = cache.get(id);
		if (object == null) {
			object = StoredObject.get(objectClass, id);
			// Evicts the oldest entry only when the size is exactly 1000, so the map never holds
			// more than that.
			if (cache.size() == OBJECT_CACHE_SIZE) {
				Iterator<Id> iterator = cache.keySet().iterator();
				if (iterator.hasNext()) {
					Id first = iterator.next();
					cache.remove(first);
				}
			}
			cache.put(id, object);
		}
		return object;
	}

	/**
	 * Nulls and Ids that are already cached are ignored, so a cached object is never replaced.
	 */
	public void put(final T object) {
		if (object == null) {
			return;
		}
		if (cache.get(object.getId()) != null) {
			return;
		}
		if (cache.size() == OBJECT_CACHE_SIZE) {
			Iterator<Id> iterator = cache.keySet().iterator();
			if (iterator.hasNext()) {
				Id first = iterator.next();
				cache.remove(first);
			}
		}
		cache.put(object.getId(), object);
	}

	public ObjectCache<T> filter(final ObjectFilter<T> filter) {
		ObjectCache<T> oc = new ObjectCache<T>(objectClass, new IdFilter(filter));
		// If every object passes the filter, the new cache is closed and this same instance is
		// returned.
		if (oc.size() == size()) {
			oc.close();
			return this;
		}
		return oc;
	}

	public void sort(final Comparator<T> comparator) {
		if (size() <= 1) {
			return;
		}
		// Without a buffer, the Ids live in idCache and are sorted as a list; otherwise an
		// in-place quicksort swaps entries in buffer.
		if (buffer == null) {
			Collections.sort(idCache, new IdComparator(comparator));
		} else {
			sort(comparator, 0, size() - 1);
		}
	}

	private void sort(final Comparator<T> comparator, final int low, final int high) {
		int i = low;
		int j = high;
		// The pivot is held as an object, not a position, so swaps do not move it. For low 0 and
		// high 9, it is the object at index 4.
		T pivot = get(low + ((high - low) >> 1));

		while (i <= j) {
			while (comparator.compare(get(i), pivot) < 0) {
				i++;
			}
			while (comparator.compare(get(j), pivot) > 0) {
				j--;
			}
			if (i <= j) {
				buffer.swap(i, j);
				i++;
				j--;
			}
		}

		if (low < j) {
			sort(comparator, low, j);
		}
		if (i < high) {
			sort(comparator, i, high);
		}
	}

	@Override
	public Iterator<T> iterator() {
		return new CacheIterator();
	}
}
