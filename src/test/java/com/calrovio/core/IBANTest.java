/*
 * Tests that IBANs are built from an account's country, zone, branch, subhead, currency and
 * account number, stored, then validated and parsed back. Plain account numbers are parsed in
 * several written forms. The setup saves subheads with IBAN codes, clears stored IBANs for the
 * countries used, and adds the mapping and parameter rows the generator reads. Generation of the
 * IBAN forms depends on those rows.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * IBANs generated, stored, validated and parsed; account numbers parsed.
 */
class IBANTest {

	@BeforeAll
	static void start() throws Exception {
		// The subheads are saved before the SQL below runs.
		DB.start(Subhead.class);
		Transaction t = DB.transaction();
		subhead(20311, "11", t);
		subhead(20610, "05", t);
		subhead(30100, "25", t);
		subhead(40000, "", t);
		subhead(50000, "SA", t);
		t.commit();
		// Stored IBANs are deleted first, because generation reads an existing row back (see
		// storedIBANIsReadBack). The inserts give country 2 a default subhead of 20610, leave
		// country 4 without one, and give country 7 its mapping rows.
		DB.sql("DELETE FROM IBAN WHERE Country IN (1,2,3,6,7,13)", "DELETE FROM IndustrySTDAccountMap WHERE Country=7",
			"DELETE FROM IBANSubheadCode WHERE Country=7", "DELETE FROM BranchSortOrder WHERE Country=7",
			"DELETE FROM ParameterGlobal WHERE ProgramName='hPLUS' AND Country IN (2,4)",
			"INSERT INTO ParameterGlobal VALUES ('hPLUS','DefaultSubhead',2,'20610')",
			"INSERT INTO IndustrySTDAccountMap VALUES (7,1,1,20311,402,'42')",
			"INSERT INTO IBANSubheadCode VALUES (7,30100,402,'25')", "INSERT INTO BranchSortOrder VALUES (7,1,1,400515)");
	}

	/**
	 * Subhead 40000 gets an empty code, which is what makes generation for it fail.
	 */
	static void subhead(int number, String code, Transaction t) throws Exception {
		Subhead s = new Subhead();
		s.setSubhead(number);
		s.setIBANCode(code);
		s.save(t);
	}

	// country, zone, branch, subhead, currency, account of each IBAN form
	static final int[][] KEYS = { { 1, 1, 2, 20610, 756, 123 }, { 1, 1, 1, 30100, 756, 456 }, { 7, 1, 1, 20311, 402, 55 },
		{ 7, 1, 1, 30100, 402, 77 }, { 6, 1, 2, 20311, 586, 123 }, { 13, 31, 2, 20311, 586, 456 }, { 2, 1, 3, 20311, 1, 123 } };
	/**
	 * The prefix each KEYS row must yield, by index.
	 */
	static final String[] PREFIXES = { "CH", "CH", "GB", "GB", "PK", "PK", "AE" };

	static String generate(int[] k) {
		return Account.generateIBAN(k[0], k[1], k[2], k[3], k[4], k[5]);
	}

	@Test
	void generateValidateParse() throws Exception {
		for (int i = 0; i < KEYS.length; i++) {
			int[] k = KEYS[i];
			String iban = generate(k);
			assertTrue(iban.startsWith(PREFIXES[i]), iban);
			// The country 13 row is measured against country 6's length, as both give PK IBANs.
			assertEquals(Country.getIBANLength(k[0] == 13 ? 6 : k[0]), iban.length(), iban);
			assertTrue(Account.validateIBAN(iban, k[0]), iban);
			// Validation ignores case and the spaces that group the IBAN in fours.
			assertTrue(Account.validateIBAN(iban.toLowerCase().replaceAll("(.{4})", "$1 "), k[0]), iban);
			// Adds one, modulo 10, to the third digit from the end ('9' becomes '0'). The check
			// digits then fail, and parse also refuses the IBAN.
			int p = iban.length() - 3;
			String changed = iban.substring(0, p) + (char) ('0' + (iban.charAt(p) - '0' + 1) % 10) + iban.substring(p + 1);
			assertFalse(Account.validateIBAN(changed, k[0]), changed);
			assertNull(Account.parse(changed), changed);
			// Parse returns the fields in reverse order: account, currency, subhead, branch, zone,
			// country.
			assertArrayEquals(new int[] { k[5], k[4], k[3], k[2], k[1], k[0] }, Account.parse(iban), iban);
			assertArrayEquals(Account.parse(iban), Account.parse(Account.getFormattedIBAN(k[0], k[1], k[2], k[3], k[4], k[5])));
		}
		// a subhead code with letters
		String pk = Account.generateIBAN(6, 1, 2, 50000, 586, 321);
		assertArrayEquals(new int[] { 321, 586, 50000, 2, 1, 6 }, Account.parse(pk), pk);
		// Country 3 gives a plain 20-digit number with no letter prefix, which validateIBAN
		// rejects.
		assertEquals("03010291100100000789", Account.generateIBAN(3, 1, 2, 20311, 1, 789));
		assertFalse(Account.validateIBAN(Account.generateIBAN(3, 1, 2, 20311, 1, 789), 3));
	}

	@Test
	void storedIBANIsReadBack() throws Exception {
		// Generating stores the IBAN in the IBAN table, keyed by all six fields.
		String iban = Account.generateIBAN(1, 1, 2, 20610, 756, 999);
		RawSQL sql = new RawSQL();
		sql.query("SELECT IBAN FROM IBAN WHERE Country=1 AND Zone=1 AND Branch=2 AND Subhead=20610 AND Currency=756 AND Account=999");
		assertEquals(iban, sql.getResult().getString(1));
		sql.close();
		// Once a row exists, generation returns it as stored instead of computing a new one, and
		// the formatted form splits it into groups of four.
		DB.sql("UPDATE IBAN SET IBAN='CH00STORED' WHERE Country=1 AND Account=999");
		assertEquals("CH00STORED", Account.generateIBAN(1, 1, 2, 20610, 756, 999));
		assertEquals("CH00 STOR ED", Account.getFormattedIBAN(1, 1, 2, 20610, 756, 999));
	}

	@Test
	void generationRefused() throws Exception {
		// no IBAN code for the subhead, a CH code outside zone 1 branch 1, PK zones, GB without its rows
		assertThrows(RuntimeException.class, () -> Account.generateIBAN(1, 1, 1, 40000, 756, 1));
		assertThrows(RuntimeException.class, () -> Account.generateIBAN(1, 1, 2, 30100, 756, 1));
		assertThrows(RuntimeException.class, () -> Account.generateIBAN(6, 31, 2, 20311, 586, 1));
		// Country 13 is refused in zone 1 although zone 31 works in KEYS.
		assertThrows(RuntimeException.class, () -> Account.generateIBAN(13, 1, 2, 20311, 586, 1));
		assertThrows(RuntimeException.class, () -> Account.generateIBAN(7, 1, 2, 20311, 402, 1));
		assertThrows(RuntimeException.class, () -> Account.generateIBAN(7, 1, 2, 30100, 402, 1));
		assertNull(Account.getFormattedIBAN(1, 1, 1, 40000, 756, 1));
		// an IBAN of the wrong length, or with right check digits over a wrong bank code
		assertNull(Account.parse("CH530878912575600012"));
		// The check digits are computed by mod 97-10 over the body followed by C=12 and H=17, so
		// they are right. Parse still returns null because the bank code inside is wrong.
		String body = "08788125756000123";
		assertNull(Account.parse("CH" + StringUtility.iso7064_97_10(body + "1217") + body));
		// Null and too-short input return false rather than throwing.
		assertFalse(Account.validateIBAN(null, 1));
		assertFalse(Account.validateIBAN("CH", 1));
	}

	@Test
	void parseNumbers() throws Exception {
		// Dashed, slashed and bare 20-digit forms all parse. The bare form splits as 2+2+2+5+3+6
		// digits: 02 01 03 20311 402 000123. Leading zeros are optional when the fields are
		// separated.
		assertArrayEquals(new int[] { 123, 402, 20311, 3, 1, 2 }, Account.parse("02-01-03-20311-402-000123"));
		assertArrayEquals(new int[] { 123, 402, 20311, 3, 1, 2 }, Account.parse("2/1/3/20311/402/123"));
		assertArrayEquals(new int[] { 123, 402, 20311, 3, 1, 2 }, Account.parse("02010320311402000123"));
		// An empty field, too few fields, or a 13-digit number are each refused with null.
		assertNull(Account.parse("02-01-03-20311--000123"));
		assertNull(Account.parse("03-20311-402-000123"));
		assertNull(Account.parse("0201032031140"));
		// a subhead under 1000 is an IBAN code, one no subhead has is refused
		assertArrayEquals(new int[] { 123, 402, 20311, 3, 1, 2 }, Account.parse("02010300011402000123"));
		assertNull(Account.parse("02010300099402000123"));
		// Country 2 reads its ParameterGlobal row; country 4 has none and falls back to 20311.
		assertEquals(20610, Account.getDefaultSubheadCode(2));
		assertEquals(20311, Account.getDefaultSubheadCode(4));
	}
}
