/*
 * Checks Account lookups, balances, conditions and account opening against rows written straight
 * into the host bank's tables. start() saves currencies, countries, a sub-head and two entities
 * and commits them, so their ids exist. It then fills Branch, AccountHead, AccountHead_1,
 * AccountId, ValueDatedBalance and ParameterGlobal with raw SQL, and finally saves four Account
 * objects. The tests share these static objects and rows and rely on that setup order.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Accounts kept as stored objects over the host bank's account tables.
 */
class AccountTest {

	static Country uae, uk;
	static Currency aed, gbp;
	static Subhead current;
	static SystemEntity dubai, london;
	static Account open, closed, unknown, british;

	@BeforeAll
	static void start() throws Exception {
		DB.start(Currency.class, Country.class, Subhead.class, Account.class);
		Transaction t = DB.transaction();
		// Currency numbers 1 (AED) and 402 (GBP) become the Currency parts of account numbers, as
		// in "…-001-…" and "…-402-…".
		aed = ParameterCountryTest.currency(1, "AED", t);
		gbp = ParameterCountryTest.currency(402, "GBP", t);
		uae = ParameterCountryTest.country(2, 1, "Emirates", "AE");
		uae.save(t);
		uk = ParameterCountryTest.country(7, 402, "United Kingdom", "GB");
		uk.save(t);
		current = new Subhead();
		current.setSubhead(20311);
		current.setDescription("Current");
		current.setIBANCode("11");
		// IBAN code "11" gives sub-head 20311 a code for the Subhead IBAN lookups.
		current.save(t);
		dubai = entity("Dubai", t);
		london = entity("London", t);
		t.commit();
		// The deletes clear rows of countries 2 and 7 so the inserts can run again. Only country 7
		// gets BRANCH_LENGTH 3 and ACCOUNT_LENGTH 8. Account 123 gets balances 100.50, 90.25 and
		// 50 with status 0, and account 124 gets status 1. AccountId maps ids 501 and 502 to them.
		DB.sql("DELETE FROM Branch WHERE Country IN (2,7)", "DELETE FROM AccountHead WHERE Country IN (2,7)",
			"DELETE FROM AccountHead_1 WHERE Country IN (2,7)", "DELETE FROM AccountId WHERE Country IN (2,7)",
			"DELETE FROM ValueDatedBalance WHERE Country=2",
			"DELETE FROM ParameterGlobal WHERE ProgramName='hPLUS' AND Country IN (2,7)",
			"INSERT INTO ParameterGlobal VALUES ('hPLUS','BRANCH_LENGTH',7,'3'),('hPLUS','ACCOUNT_LENGTH',7,'8')",
			"INSERT INTO Branch VALUES (" + dubai.getId() + ",2,1,3),(" + london.getId() + ",7,1,1)",
			"INSERT INTO AccountHead VALUES (2,1,3,20311,1,123,100.50,90.25,50,0),(2,1,3,20311,1,124,0,0,0,1)",
			"INSERT INTO AccountHead_1 VALUES (2,1,3,20311,1,123,'Ali Traders',0),(2,1,3,20311,1,124,'Old Shop',1)",
			"INSERT INTO AccountId VALUES (501,2,1,3,20311,1,123),(502,2,1,3,20311,1,124)",
			"INSERT INTO ValueDatedBalance VALUES (2,1,3,20311,1,123,'2024-01-02',10),(2,1,3,20311,1,123,'2024-01-05',30),"
				+ "(2,1,3,20311,1,123,'2024-02-01',70)");
		t = DB.transaction();
		open = account(dubai, aed, uae, 123, t);
		closed = account(dubai, aed, uae, 124, t);
		// Account 200 has no row in AccountHead or AccountId, so it exists only as a stored
		// object.
		unknown = account(dubai, aed, uae, 200, t);
		british = account(london, gbp, uk, 55, t);
		t.commit();
	}

	static SystemEntity entity(String name, Transaction t) throws Exception {
		SystemEntity e = new SystemEntity();
		e.setName(name);
		e.save(t);
		return e;
	}

	static Account account(SystemEntity entity, Currency currency, Country country, long number, Transaction t) throws Exception {
		Account a = new Account();
		a.setSystemEntity(entity);
		a.setCurrency(currency);
		a.setCountry(country);
		a.setSubhead(current);
		a.setAccount(number);
		// The primary account number is taken from the formatted number of the account being
		// built.
		a.setPrimaryAccountNumber(a.toString());
		a.save(t);
		return a;
	}

	@Test
	void findAndRead() throws Exception {
		// The text follows Country-Zone-Branch-Subhead-Currency-Account, here
		// 02-01-03-20311-001-000123.
		Account a = Account.get("02-01-03-20311-001-000123");
		assertEquals(open.getId(), a.getId());
		assertEquals(a, Account.get(2, 1, 3, 20311, 1, 123));
		assertEquals(a, Account.get(501));
		assertEquals(new BigDecimal("100.50"), a.getLCBalance().getValue());
		assertEquals(new BigDecimal("90.25"), a.getFCBalance().getValue());
		assertEquals("AED", a.getFCBalance().getCurrencyCode());
		assertEquals(0, a.getStatus());
		assertFalse(a.isClosed());
		assertEquals("Ali Traders", a.getDescription());
		assertEquals(1, a.getZone());
		assertEquals(3, a.getBranch());
		assertEquals(501, a.getAccountID());
		assertTrue(a.isValid());
		// The expected 140.25 is the 90.25 foreign-currency balance plus the 50 in the next
		// AccountHead column.
		assertEquals(new BigDecimal("140.25"), a.getDrawingPower().getValue());
		// Only the 2024-01-02 and 2024-01-05 rows fall in January, so two balances come back, and
		// the second is 30.
		ArrayList<Money> balances = a.getValueDatedBalance(Date.valueOf("2024-01-01"), Date.valueOf("2024-01-31"));
		assertEquals(2, balances.size());
		assertEquals(new BigDecimal("30.00"), balances.get(1).getValue());
	}

	@Test
	void notFoundClosedAndUnknown() throws Exception {
		assertNull(Account.get("02-01-03-20311-001-999999"));
		// Account 502 is the status-1 row, which is found only when true is passed as the second
		// argument.
		assertNull(Account.get(502));
		Account c = Account.get(502, true);
		assertEquals(closed.getId(), c.getId());
		assertTrue(c.isClosed());
		assertEquals(1, c.getStatus());
		assertNull(Account.get(999, true));
		// no such branch, subhead, currency or country
		assertNull(Account.get(2, 1, 4, 20311, 1, 123));
		assertNull(Account.get(2, 1, 3, 20312, 1, 123));
		assertNull(Account.get(2, 1, 3, 20311, 2, 123));
		assertNull(Account.get(3, 1, 3, 20311, 1, 123));
		assertNull(Account.get(2, 1, 3, 20311, 1, 201));
		Account u = Account.get(2, 1, 3, 20311, 1, 200);
		assertEquals(unknown.getId(), u.getId());
		// With no AccountId row, the account id is 0 and the account is not valid.
		assertEquals(0, u.getAccountID());
		assertFalse(u.isValid());
		assertThrows(SORuntimeException.class, u::getStatus); // no balance row
	}

	@Test
	void conditionsParametersAndNumbers() throws Exception {
		// The condition lists the key from Country to Account, while getAsParameter below lists it
		// the other way round.
		assertEquals("Country=2 AND Zone=1 AND Branch=3 AND Subhead=20311 AND Currency=1 AND Account=123", open.getCondition());
		assertEquals("A.Country=2 AND A.Zone=1 AND A.Branch=3 AND A.Subhead=20311 AND A.Currency=1 AND A.Account=123",
			open.getCondition("A"));
		assertEquals(open.getCondition("A."), open.getCondition("A"));
		assertEquals("@Account=123,@Subhead=20311,@Currency=1,@Branch=3,@Zone=1,@Country=2", open.getAsParameter());
		assertEquals("@xAccount=123,@xSubhead=20311,@xCurrency=1,@xBranch=3,@xZone=1,@xCountry=2", open.getAsParameter("x"));
		// Country 7 takes its widths from ParameterGlobal, so branch 1 becomes "001" and account
		// 55 becomes "00000055". Dubai's number uses "03" and "000123" instead.
		assertEquals("07-01-001-20311-402-00000055", british.toString());
	}

	@Test
	void openAccount() throws Exception {
		Transaction t = DB.transaction();
		Account a = Account.openAccount(t, open, 20311, 1);
		t.commit();
		// The new account gets the next number after 124 and the next id after 502, and copies the
		// description and status of the account it was opened from.
		assertEquals(125, a.getAccount());
		assertEquals(503, a.getAccountID());
		assertEquals("02-01-03-20311-001-000125", a.getPrimaryAccountNumber());
		assertEquals("Ali Traders", a.getDescription());
		assertEquals(0, a.getStatus());
		t = DB.transaction();
		a.save(t);
		t.commit();
		assertEquals(a.getId(), Account.get(503).getId());
	}

	@Test
	void savedWithWhatItRefersTo() throws Exception {
		Transaction t = DB.transaction();
		Currency euro = ParameterCountryTest.currency(978, "EUR", t);
		Country germany = ParameterCountryTest.country(9, 978, "Germany", "DE");
		germany.save(t);
		Subhead savings = new Subhead();
		savings.setSubhead(20500);
		savings.setDescription("Savings");
		savings.save(t);
		Account a = new Account();
		a.setSystemEntity(entity("Berlin", t));
		a.setCurrency(euro);
		a.setCountry(germany);
		a.setSubhead(savings);
		a.setAccount(1);
		a.setPrimaryAccountNumber("09-01-001-20500-978-00000001");
		a.save(t);
		t.commit();
		assertEquals(euro.getId(), StoredObject.get(Account.class, a.getId()).getCurrency().getId());

		// a reference to an object that exists nowhere
		Transaction other = DB.transaction();
		Account stray = new Account();
		stray.setSystemEntity(dubai);
		stray.setCurrency(aed);
		stray.setCountry(uae);
		// The id belongs to a Country, not a Subhead, so the save must fail with Invalid_Value.
		stray.setSubhead(uk.getId());
		stray.setPrimaryAccountNumber("02-01-03-20311-001-000126");
		assertThrows(Invalid_Value.class, () -> stray.save(other));
		// Rolling back ends the failed transaction and returns its connection.
		other.rollback();
	}
}
