/*
 * Checks, against rows that start writes once, that GlobalParameter reads a global value by
 * program, name and one number, and a branch value by the same with three numbers. A value of 0 or
 * a missing row counts as not required, and a missing row reads as empty. The later tests check
 * that Country and Currency validate and normalise on save, and cache what they read. parameters
 * and parameterZeroMissingAndQuoted depend on the exact values inserted in start. The country and
 * currency tests each fill and commit their own transaction.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Global and branch-specific parameters; countries and currencies.
 */
class ParameterCountryTest {

	@BeforeAll
	static void start() throws Exception {
		DB.start(Currency.class, Country.class);
		// The DELETEs come first so the INSERTs do not collide with rows left by an earlier run.
		// The doubled quotes store the program P'CT and the name O'Name, which the last lookups
		// use to check quoting.
		DB.sql("DELETE FROM ParameterGlobal WHERE ProgramName IN ('PCT','P''CT')",
			"DELETE FROM ParameterSpecific WHERE ProgramName='PCT'",
			"INSERT INTO ParameterGlobal VALUES ('PCT','Limit',1,'12'),('PCT','Off',1,'0'),('P''CT','O''Name',1,'3')",
			"INSERT INTO ParameterSpecific VALUES ('PCT','Limit',1,2,3,'7'),('PCT','Off',1,2,3,'0')");
	}

	@Test
	void parameters() throws Exception {
		// For the same program and name, the global row (12) and the branch row for 1, 2, 3 (7)
		// give different values, so each overload reads its own table.
		assertTrue(GlobalParameter.required("PCT", "Limit", 1));
		assertEquals("12", GlobalParameter.getParameter("PCT", "Limit", 1));
		assertTrue(GlobalParameter.required("PCT", "Limit", 1, 2, 3));
		assertEquals("7", GlobalParameter.getParameter("PCT", "Limit", 1, 2, 3));
	}

	@Test
	void parameterZeroMissingAndQuoted() throws Exception {
		// The row exists, yet its value 0 makes required false, so required is not a test of
		// whether a row is present.
		assertFalse(GlobalParameter.required("PCT", "Off", 1));
		assertEquals("0", GlobalParameter.getParameter("PCT", "Off", 1));
		assertFalse(GlobalParameter.required("PCT", "Off", 1, 2, 3));
		// a missing row: not required, empty value; the global row does not stand in for a branch
		assertFalse(GlobalParameter.required("PCT", "Limit", 2));
		assertEquals("", GlobalParameter.getParameter("PCT", "Limit", 2));
		assertFalse(GlobalParameter.required("PCT", "Limit", 1, 2, 4));
		assertEquals("", GlobalParameter.getParameter("PCT", "Limit", 1, 2, 4));
		// Both arguments contain a quote and still find their row, so the lookup must escape them.
		assertTrue(GlobalParameter.required("P'CT", "O'Name", 1));
		assertEquals("3", GlobalParameter.getParameter("P'CT", "O'Name", 1));
	}

	/**
	 * Saves in the caller's transaction without committing it, so a test can save several
	 * currencies and commit once. The description is set to the symbol so it is never blank.
	 */
	static Currency currency(int number, String symbol, Transaction t) throws Exception {
		Currency c = new Currency();
		c.setCurrency(number);
		c.setSymbol(symbol);
		c.setDescription(symbol);
		c.save(t);
		return c;
	}

	/**
	 * Builds the country without saving it, so a test can save it or expect the save to throw.
	 */
	static Country country(int number, int currency, String name, String iso) {
		Country c = new Country();
		c.setCountry(number);
		c.setCurrency(currency);
		c.setDescription(name);
		c.setISOCode(iso);
		return c;
	}

	@Test
	void countriesAndCurrencies() throws Exception {
		Transaction t = DB.transaction();
		Currency chf = currency(756, "CHF", t);
		currency(1500, "XAU", t);
		// The lower-case code "ch" is read back below as "CH".
		Country ch = country(1, 756, "Switzerland", "ch");
		ch.save(t);
		country(7, 826, "United Kingdom", "GB").save(t);
		// validation: a description and a two-letter code are needed
		assertThrows(Invalid_Value.class, () -> country(2, 784, " ", "AE").save(t));
		assertThrows(Invalid_Value.class, () -> country(2, 784, "Emirates", null).save(t));
		t.commit();

		// getCountry takes a country number here and an Id at ch.getId(); both give the same
		// cached instance.
		Country c = Country.getCountry(1);
		assertEquals("Switzerland", c.getDescription().trim());
		assertEquals("CH", c.getISOCode());
		assertSame(c, Country.getCountry(ch.getId()));
		assertNull(Country.getCountry(99));
		assertEquals(chf.getId(), c.getLocalCurrency().getId());
		assertEquals(java.util.Currency.getInstance("CHF"), c.getSystemCurrency());
		// Switzerland gives 21 and the United Kingdom 22. The static form with the unknown number
		// 99 gives 0 rather than throwing.
		assertEquals(21, c.getIBANLength());
		assertEquals(22, Country.getCountry(7).getIBANLength());
		assertEquals(0, Country.getIBANLength(99));
		// the United Kingdom's currency 826 was never stored
		assertNull(Country.getCountry(7).getLocalCurrency());
	}

	@Test
	void currencyCache() throws Exception {
		Transaction t = DB.transaction();
		// This assumes nothing earlier in the same run has looked up 978, because the symbol
		// lookup below can only find currencies that are already cached.
		Currency eur = currency(978, "EUR", t);
		Currency usd = currency(840, "USD", t);
		Currency gold = currency(1900, "XAG", t);
		t.commit();
		// a symbol is found only once its currency was cached
		assertNull(Currency.get("EUR"));
		Currency c = Currency.get(978);
		assertEquals(eur.getId(), c.getId());
		assertSame(c, Currency.get(978));
		// A symbol lookup ignores case and surrounding blanks, so " eur" finds the EUR cached by
		// the number lookup above.
		assertSame(c, Currency.get(" eur"));
		// The arguments are evaluated left to right, so getCurrency caches USD by its id before
		// get("USD") runs. With the order swapped, get("USD") would give null.
		assertSame(Currency.getCurrency(usd.getId()), Currency.get("USD"));
		assertSame(Currency.get("USD"), Currency.get(840));
		// numbers from 1000 on are read afresh each time and never cached
		Currency g = Currency.get(1900);
		assertEquals(gold.getId(), g.getId());
		// Two reads of 1900 give distinct objects, and so do two reads by id. As a result, the
		// symbol XAG is never found.
		assertNotSame(g, Currency.get(1900));
		assertNotSame(Currency.getCurrency(gold.getId()), Currency.getCurrency(gold.getId()));
		assertNull(Currency.get("XAG"));
		assertNull(Currency.get(999));
	}
}
