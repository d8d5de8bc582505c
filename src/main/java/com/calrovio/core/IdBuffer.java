/*
 * Stores a list of ids addressed by position. Ids are kept as Id objects in idCache until there
 * are 1000 of them. The 1001st id moves them all into a growable long array, and from then on
 * idCache is null and every id is stored as a long. size and getId read whichever store is in use.
 * close empties it back to the cache form.
 */
package com.calrovio.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of ids addressed by position: up to 1000 of them in idCache, more than that all in a
 * compact buffer of numbers.
 */
public class IdBuffer {

	/**
	 * Past this many ids, storage switches from Id objects to longs.
	 */
	private static final int CACHE_SIZE = 1000;

	/**
	 * Ids kept as numbers.
	 */
	protected static class Buffer {

		/**
		 * Starts at twice the cache size, so the 1000 moved ids leave room before the first
		 * growth.
		 */
		private long[] ids = new long[2 * CACHE_SIZE];
		private int size = 0;

		private void add(long id) {
			// Full arrays double, so 2000 slots grow to 4000.
			if (size == ids.length)
				ids = java.util.Arrays.copyOf(ids, 2 * size);
			ids[size++] = id;
		}

		void swap(int i, int j) {
			long id = ids[i];
			ids[i] = ids[j];
			ids[j] = id;
		}
	}

	/**
	 * Null while idCache is in use; exactly one of the two stores holds the ids.
	 */
	protected Buffer buffer = null;
	protected List<Id> idCache = new ArrayList<Id>();

	/**
	 * The ids in the first column of the query's rows; the query is closed.
	 */
	public IdBuffer(Query query) {
		while (query.hasNext()) {
			query.next();
			// The first column's value becomes an Id through its text.
			add(new Id(query.getValues()[0].toString()));
		}
		query.close();
	}

	public IdBuffer(Iterable<Id> ids) {
		for (Id id: ids)
			add(id);
	}

	private void add(Id id) {
		// The 1001st id triggers the move: the 1000 cached ids go into the buffer, then the new
		// one is appended there.
		if (buffer == null && idCache.size() == CACHE_SIZE) {
			buffer = new Buffer();
			for (Id cached: idCache)
				buffer.add(Long.parseLong(cached.toString()));
			idCache = null;
		}
		if (buffer == null)
			idCache.add(id);
		else
			buffer.add(Long.parseLong(id.toString()));
	}

	public void close() {
		// Resets to an empty cache, so the buffer can be used again.
		buffer = null;
		idCache = new ArrayList<Id>();
	}

	public int size() {
		return buffer == null ? idCache.size() : buffer.size;
	}

	public Id getId(int index) {
		if (buffer == null)
			return idCache.get(index);
		// The array is larger than size, so positions past size must be refused here.
		if (index >= buffer.size)
			throw new IndexOutOfBoundsException(index);
		// A new Id each call, equal by value to the one stored but not the same object.
		return new Id(BigInteger.valueOf(buffer.ids[index]));
	}
}
