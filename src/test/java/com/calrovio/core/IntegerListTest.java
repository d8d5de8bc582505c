/*
 * Tests that IntegerList joins, searches, iterates and keeps the EMPTY instance, and that
 * IntegerRange has inclusive bounds and value equality.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import org.junit.jupiter.api.Test;

class IntegerListTest {

	@Test
	void joinsAndSearchesLists() {
		// concat appends the second list after the first, in order.
		IntegerList list = new IntegerList(new int[] { 3, 1, 2 }).concat(new IntegerList(Arrays.asList(4, 5)));
		assertEquals("3, 1, 2, 4, 5", list.toString(", "));
		assertEquals(2, list.indexOf(2));
		assertEquals(-1, list.indexOf(9));
		assertTrue(list.contains(5) && !list.contains(0));
		assertEquals(Arrays.asList(3, 1, 2, 4, 5), list.vector());
	}

	@Test
	void concatKeepsTheNonEmptySide() {
		IntegerList list = new IntegerList(new int[] { 1 });
		// concat returns the non-empty side itself rather than a copy, and EMPTY when both sides
		// are null.
		assertSame(list, list.concat(null));
		assertSame(list, IntegerList.EMPTY.concat(list));
		assertSame(list, IntegerList.concat(null, list));
		assertSame(IntegerList.EMPTY, IntegerList.concat(null, null));
		assertEquals("", IntegerList.concat(IntegerList.EMPTY, null).toString());
	}

	@Test
	void iteratorStopsAtTheEnd() {
		// The iterator throws NoSuchElementException past the end and refuses remove.
		Iterator<Integer> i = new IntegerList(new int[] { 7 }).iterator();
		assertEquals(7, i.next());
		assertFalse(i.hasNext());
		assertThrows(NoSuchElementException.class, i::next);
		assertThrows(UnsupportedOperationException.class, i::remove);
	}

	@Test
	void rangeHoldsItsBoundsByValue() {
		// Both bounds are inclusive, so 1000 and 2000 are in and 999 and 2001 are out.
		IntegerRange range = new IntegerRange(1000, 2000);
		assertTrue(range.contains(1000) && range.contains(2000));
		assertFalse(range.contains(999) || range.contains(2001));
		// Equality and hash code follow the bounds, not identity.
		assertEquals(new IntegerRange(1000, 2000), range);
		assertEquals(new IntegerRange(1000, 2000).hashCode(), range.hashCode());
		assertNotEquals(new IntegerRange(1000, 2001), range);
		// A null lower bound is printed as 0.
		assertEquals("0-3", new IntegerRange(null, 3).toString());
	}
}
