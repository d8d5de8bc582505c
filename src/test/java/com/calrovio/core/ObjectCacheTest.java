/*
 * Tests ObjectCache over more than its 1000 in-memory objects: reading, eviction, building from
 * ids or objects, filtering and sorting. Names are built as P%04d of i*7 % 1100. Since 7 and 1100
 * share no factor, this gives each of P0000 to P1099 once while creation order jumps by 7.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Object lists cached, filtered and sorted, past the 1000 ids and objects kept in memory.
 */
class ObjectCacheTest {

	static final int COUNT = 1100;
	/**
	 * Ids in creation order, so the first three belong to P0000, P0007 and P0014.
	 */
	static final List<Id> ids = new ArrayList<Id>();

	@BeforeAll
	static void start() throws Exception {
		DB.start();
		Transaction t = DB.transaction();
		for (int i = 0; i < COUNT; i++) {
			Person p = new Person(String.format("P%04d", i * 7 % COUNT));
			p.save(t);
			ids.add(p.getId());
		}
		t.commit();
	}

	static ObjectCache<Person> byName() {
		// y_or is selected as returned by the Person query, in name order.
		RawSQL sql = new RawSQL("SELECT y_or FROM Person WHERE Name LIKE 'P%' ORDER BY Name");
		sql.execute();
		return new ObjectCache<Person>(Person.class, new Query(sql));
	}

	/**
	 * Checks that each adjacent pair is in order and that iteration covers the whole size.
	 */
	static void assertSorted(ObjectCache<Person> cache, Comparator<Person> order) {
		Person last = null;
		int n = 0;
		for (Person p: cache) {
			assertTrue(last == null || order.compare(last, p) <= 0, last + " before " + p);
			last = p;
			n++;
		}
		assertEquals(cache.size(), n);
	}

	@Test
	void cacheFromQuery() {
		ObjectCache<Person> cache = byName();
		assertEquals(COUNT, cache.size());
		Person first = cache.get(0);
		assertEquals("P0000", first.getName());
		// While an object is cached, a lookup by id returns that same instance.
		assertSame(first, cache.get(first.getId()));
		int n = 0;
		for (Person p: cache)
			assertEquals(String.format("P%04d", n++), p.getName());
		assertEquals(COUNT, n);
		// the first objects were evicted by the last ones and are loaded again
		assertNotSame(first, cache.get(0));
		assertEquals("P0000", cache.get(0).getName());
	}

	@Test
	void fromIdsAndObjectsFilterAndSort() {
		ObjectCache<Person> cache = new ObjectCache<Person>(Person.class, ids.subList(0, 3));
		assertEquals(List.of("P0000", "P0007", "P0014"), List.of(cache.get(0).getName(), cache.get(1).getName(), cache.get(2).getName()));
		// P000% matches P0000 to P0009, giving 10.
		cache = new ObjectCache<Person>(Person.class, StoredObject.list(Person.class, "Name LIKE 'P000%'"));
		assertEquals(10, cache.size());

		cache = byName();
		// A filter that keeps everything returns the same cache.
		assertSame(cache, cache.filter(p -> true));
		ObjectCache<Person> sevens = cache.filter(p -> p.getName().endsWith("7"));
		// One name in ten ends in 7, giving 110, and the second of them is P0017.
		assertEquals(COUNT / 10, sevens.size());
		assertEquals("P0017", sevens.get(1).getName());

		Comparator<Person> descending = (p1, p2) -> p2.getName().compareTo(p1.getName());
		sevens.sort(descending);
		// Descending order puts P1097 first among sevens and P1099 first overall.
		assertEquals("P1097", sevens.get(0).getName());
		assertSorted(sevens, descending);
		cache.sort(descending);
		assertEquals("P1099", cache.get(0).getName());
		assertEquals("P0000", cache.get(COUNT - 1).getName());
		assertSorted(cache, descending);
	}
}
