/*
 * Keeps two bounds that are copied at construction; contains and hashCode compare the long measure
 * that value() gives, and equals compares the bounds with same() and needs exactly the same class.
 */
package com.calrovio.core;

/**
 * A closed range from one bound to another. Subclasses tell how to copy, compare and measure a
 * bound.
 */
public abstract class Range<T> {

	private final T from;
	private final T to;

	public Range(T from, T to) {
		this.from = clone(from);
		this.to = clone(to);
	}

	/**
	 * A copy of the bound that later changes to the given one do not reach.
	 */
	protected abstract T clone(T data);

	protected abstract boolean same(T one, T two);

	protected abstract long value(T data);

	public T getFrom() {
		return from;
	}

	public T getTo() {
		return to;
	}

	/**
	 * True when the value lies between the bounds, both included.
	 */
	public boolean contains(T data) {
		long v = value(data);
		// With bounds measuring 10 and 20, both 10 and 20 are inside and 21 is not; when from
		// measures more than to, nothing is inside.
		return value(from) <= v && v <= value(to);
	}

	@Override
	public boolean equals(Object another) {
		if (another == null || another.getClass() != getClass()) {
			return false;
		}
		@SuppressWarnings("unchecked")
		Range<T> r = (Range<T>) another;
		return same(from, r.from) && same(to, r.to);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value(from) * 31 + value(to));
	}

	@Override
	public String toString() {
		return from + "-" + to;
	}
}
