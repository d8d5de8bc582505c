/*
 * Wraps an id number as a BigInteger, so that equality and hashing go by value. The no-argument
 * constructor gives negative placeholders from a shared counter. isNull treats those, zero and
 * null all as unsaved. Other constructors take a number or its text, as read from the database.
 */
package com.calrovio.core;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The id of an object, a version or a transaction: a number taken from the database's id
 * counter. An id made with no value is a placeholder for an object that was never saved.
 */
public final class Id implements Storable {

	/**
	 * Shared by all placeholders and only ever decremented.
	 */
	private static long placeholders = 0;

	private final BigInteger value;

	/**
	 * A fresh placeholder: negative, so it never equals a saved id.
	 */
	public Id() {
		synchronized (Id.class) {
			// Decremented under the class lock, so each placeholder is unique: the first is -1,
			// the next -2.
			value = BigInteger.valueOf(--placeholders);
		}
	}

	public Id(BigDecimal value) {
		// Any fraction of the BigDecimal is dropped.
		this(value.toBigInteger());
	}

	public Id(BigInteger value) {
		this.value = value;
	}

	public Id(String value) {
		// Trimming accepts padded text, such as " 42 ".
		this(new BigInteger(value.trim()));
	}

	/**
	 * True for null and for an id that was never saved (zero or a placeholder).
	 */
	public static boolean isNull(Id id) {
		// For example, 0 and -3 are both null here, while 42 is not.
		return id == null || id.value.signum() <= 0;
	}

	BigDecimal get() {
		return new BigDecimal(value);
	}

	@Override
	public String getStorableValue() {
		return value.toString();
	}

	@Override
	public boolean equals(Object another) {
		// Equal by value, so two Ids holding the same number are equal even as separate objects.
		return another instanceof Id && value.equals(((Id) another).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
