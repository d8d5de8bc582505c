/*
 * Tests Money: text parsing in several forms, rounding to the currency's decimals, arithmetic that
 * keeps the currency, comparison with null and plain numbers, formatting, and the storable value.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Currency;
import org.junit.jupiter.api.Test;

class MoneyTest {

	/**
	 * A typed null picks the constructor that takes a Currency.
	 */
	private static final Currency NONE = null;

	@Test
	void addsAmountsReadFromText() {
		// 1234.50 minus 12.50 minus 0.5 gives 1221.50.
		Money total = Money.create("AED 1,234.50").add(Money.create("-12.50 AED")).subtract(new Money("0.5", "AED"));
		assertEquals("AED 1,221.50", total.toString());
		assertEquals("1221.50", total.getStorableValue());
		assertTrue(total.isGreaterThan(1221L) && total.isLessThan(1221.6) && total.isGreaterThanOrEqual(Money.create("1221.50 AED")));
	}

	@Test
	void createReadsEachTextForm() {
		Money m = Money.create("USD -12.50");
		assertEquals(m, Money.create("-12.50 USD"));
		// A negative amount prints unsigned with a DB suffix.
		assertEquals("USD 12.50 DB", m.toString());
		// Quotes and the trailing comma are ignored, and no currency is set.
		Money bare = Money.create("'12.50',");
		assertEquals(new BigDecimal("12.50"), bare.getValue());
		assertNull(bare.getCurrency());
		assertSame(m, Money.create(m));
		// Parentheses are accepted, and KWD keeps three decimals.
		assertEquals(new BigDecimal("1000.005"), Money.create("(1,000.005 KWD)").getValue());
		// JPY has no decimals, so 1234.56 becomes 1235; BHD's 1.2345 becomes 1.235, rounding the
		// half up.
		assertEquals(new BigDecimal("1235"), Money.create("JPY 1234.56").getValue());
		assertEquals(new BigDecimal("1.235"), new Money("1.2345", "BHD").getValue());
	}

	@Test
	void refusesAnotherCurrency() {
		Money aed = new Money("1.25", "AED");
		assertThrows(SORuntimeException.class, () -> aed.add(new Money("1", "USD")));
		assertThrows(SORuntimeException.class, () -> aed.subtract(new Money("1", "USD")));
		assertThrows(SORuntimeException.class, () -> new Money(new BigDecimal("2.5"), NONE).add(aed));
		// A set currency cannot be changed; one with no currency can be given JPY, and 2.5 then
		// rounds to 3.
		assertThrows(SORuntimeException.class, () -> aed.setCurrency(Currency.getInstance("USD")));
		// The sum keeps the left side's missing currency and prints ??? in its place.
		assertEquals("??? 3.75", new Money(new BigDecimal("2.50"), NONE).add(aed).toString());
		Money bare = new Money(new BigDecimal("2.5"), NONE);
		bare.setCurrency(Currency.getInstance("JPY"));
		assertEquals("JPY 3", bare.toString());
	}

	@Test
	void comparesWithNullAndNumbers() {
		Money ten = new Money("10", "AED");
		// Null counts as less than any amount.
		assertTrue(ten.isGreaterThan((Money) null) && ten.isGreaterThanOrEqual((Money) null));
		assertFalse(ten.isLessThan((Money) null) || ten.isLessThanOrEqual((Money) null));
		assertFalse(ten.isGreaterThan(10L) || ten.isLessThan(10L) || ten.isGreaterThan(10.0));
		assertTrue(ten.isLessThanOrEqual(10L) && ten.isGreaterThanOrEqual(10.0) && ten.isLessThan(new Money("10.01", "AED")));
		Money dime = new Money("0.10", "AED");
		// The double 0.1 compares equal to 0.10.
		assertTrue(dime.isGreaterThanOrEqual(0.1) && dime.isLessThanOrEqual(0.1));
		assertFalse(dime.isLessThan(0.1) || dime.isGreaterThan(0.1));
	}

	@Test
	void formatsDecimalsSeparatorsAndSigns() {
		// Without a decimal count, trailing zeros and grouping are left out.
		assertEquals("1234567.891", Money.format(1234567.891));
		assertEquals("1234", Money.format(1234.0));
		assertEquals("-1,234.50", Money.format(-1234.5, 2));
		assertEquals("1234.5", Money.format(1234.5, 1, false));
		// A trailing minus stays trailing, and CR or DB stays a suffix, with the number regrouped.
		assertEquals("1,234,567.80-", Money.format("1234567.8-", 2, true));
		assertEquals("1,234.500 CR", Money.format("1,234.5CR", 3, true));
		assertEquals("1,234 DB", Money.format("+1234.56 DB", 0, true));
		// Extra decimals are cut, not rounded: 1.239 gives 1.23.
		assertEquals("1.23", Money.format("1.239", 2, true));
		assertEquals("0.50", Money.format(".5", 2, true));
	}

	@Test
	void storableValueNeedsACurrencyUnlessZero() {
		// A non-zero amount without a currency has no storable value; zero does.
		assertThrows(SORuntimeException.class, () -> new Money(new BigDecimal("1.5"), NONE).getStorableValue());
		assertEquals("0.00", new Money(new BigDecimal("0.00"), NONE).getStorableValue());
		assertEquals("-12.50", new Money("-12.5", "AED").getStorableValue());
	}
}
