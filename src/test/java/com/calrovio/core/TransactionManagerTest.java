/*
 * Tests how TransactionManager is made from a login and password, how it picks an entity, currency
 * and working date, and how web logins through an ApplicationServer record sessions, hits, refused
 * attempts and authenticator codes. start empties the web tables and adds three web users and one
 * authenticator key, then creates four SystemUsers that the tests log in as. The web user web-ann
 * reaches SystemUser 4101 through its LoginID. Each test makes its own server; runs is static
 * state shared with Run.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transaction managers; web logins through an application server.
 */
class TransactionManagerTest {

	/**
	 * Stored in start as the authenticator secret for LoginID 4101; the tests make valid codes
	 * from it with TOTP.generate.
	 */
	static final String KEY = "JBSWY3DPEHPK3PXP";
	/**
	 * Only Run.execute increases it, and webLoginAndHit expects exactly 1, so no other test may
	 * execute Run.
	 */
	static int runs;

	@BeforeAll
	static void start() throws Exception {
		DB.start(Currency.class, Logic.class);
		// web-ann (LoginID 4101) is active. web-old (4109) has no SystemUser. web-off has status 1
		// and is refused as inactive. The Password column is not what web-ann's successful login
		// uses; it logs in with ann-secret, the password of SystemUser 4101.
		DB.sql("DELETE FROM ae_hplus..Webuser WHERE Name LIKE 'web-%'", "DELETE FROM WebAuthKey",
			"DELETE FROM WebSession", "DELETE FROM WebAccess", "DELETE FROM WebHit", "DELETE FROM WebInvalidAttempt",
			"INSERT INTO ae_hplus..Webuser(Name,LoginID,Password,Status) VALUES('web-ann',4101,'3a5f',0)",
			"INSERT INTO ae_hplus..Webuser(Name,LoginID,Password,Status) VALUES('web-old',4109,'3a5f',0)",
			"INSERT INTO ae_hplus..Webuser(Name,LoginID,Password,Status) VALUES('web-off',4108,'3a5f',1)",
			"INSERT INTO WebAuthKey(LoginID,Secret) VALUES(4101,'" + KEY + "')");
		user("clerk", "clerk-secret", 0);
		user("locked", "locked-secret", 1);
		user("4101", "ann-secret", 0);
		// 4102 has status 0, yet refusedLogins expects its login to be refused as inactive.
		user("4102", "welcome123$", 0);
	}

	/**
	 * The user gets t before changePassword is called, and t is committed only after it, so the
	 * person, the user and the password are stored together.
	 */
	static SystemUser user(String login, String password, int status) throws Exception {
		Transaction t = DB.transaction();
		Person p = new Person(login);
		p.save(t);
		SystemUser u = new SystemUser(login, p.getId());
		u.setStatus(status);
		u.setTransaction(t);
		u.changePassword(null, password, 6);
		t.commit();
		return u;
	}

	/**
	 * Returns its argument so that callers such as entity can save and use the object in one
	 * expression.
	 */
	static <T extends StoredObject> T save(T object) throws Exception {
		Transaction t = DB.transaction();
		object.save(t);
		t.commit();
		return object;
	}

	/**
	 * Returns the first column of the first row, whatever that column is, so it also reads
	 * TranLog's Status at 373. The query is closed even when it fails.
	 */
	static int count(String sql, Object... values) throws Exception {
		RawSQL q = new RawSQL();
		try {
			q.query(sql, values);
			return q.getResult().getInt(1);
		} finally {
			q.close();
		}
	}

	@Test
	void createManagers() throws Exception {
		String master = DB.settings().getProperty("db.user");
		// For the master login, no password gives null, the configured password gives the shared
		// DB.master instance, and a wrong one throws.
		assertNull(TransactionManager.create(master));
		assertSame(DB.master, TransactionManager.create(master, DB.PASSWORD));
		assertThrows(TransactionManager.Invalid_Password.class, () -> TransactionManager.create(master, "wrong"));
		assertThrows(TransactionManager.Invalid_Password.class, () -> TransactionManager.create("clerk", "wrong"));
		// A manager made without a password exists, but refuses to open a transaction.
		assertThrows(Transaction_Error.class, () -> TransactionManager.create("clerk").createTransaction());

		TransactionManager tm = TransactionManager.create("clerk", "clerk-secret");
		Transaction t = tm.createTransaction();
		Currency c = new Currency();
		c.setCurrency(756);
		c.setSymbol("CHF");
		c.save(t);
		t.commit();
		assertEquals("CHF", StoredObject.get(Currency.class, c.getId()).getSymbol());
		// The log row ties the transaction's id to the clerk's user id. After the master
		// authorises it, its Status reads 1.
		assertEquals(1, count("SELECT COUNT(*) FROM core.TranLog WHERE Id=? AND SystemUser=?", t.getId().get(), tm.getUser().getId().get()));
		DB.master.authorize(t.getId());
		assertEquals(1, count("SELECT Status FROM core.TranLog WHERE Id=?", t.getId().get()));

		// A locked user passes the password check but cannot open a transaction.
		assertThrows(Transaction_Error.class, () -> TransactionManager.create("locked", "locked-secret").createTransaction());
		SystemUser u = SystemUser.getForLogin("clerk");
		u.setStatus(1);
		save(u);
		// The user is locked after tm was made, and tm still opens one more transaction. Only
		// after reinit has been refused does createTransaction fail.
		tm.createTransaction().rollback();
		assertThrows(Transaction_Error.class, () -> tm.reinit("clerk-secret"));
		assertThrows(Transaction_Error.class, () -> tm.createTransaction());
	}

	@Test
	void entityCurrencyDateAndAccount() throws Exception {
		entity("Head Office", "AED");
		SystemEntity linked = entity("Zurich", "CHF"), other = entity("London", "GBP");
		Transaction t = DB.transaction();
		DB.master.getUser().addLink(t, linked);
		t.commit();
		TransactionManager tm = DB.master;
		// With no entity given, the manager takes Zurich, the entity linked to its user, and that
		// entity's currency CHF.
		tm.setEntity(null);
		assertEquals("Zurich", tm.getEntity().getName());
		assertEquals("CHF", tm.getCurrency().getCurrencyCode());
		// A copy of Zurich read afresh is still accepted, so the entity is matched by id and not
		// by instance. London is not linked to the user, so Head Office is taken instead.
		tm.setEntity(StoredObject.get(SystemEntity.class, linked.getId()));
		assertEquals("Zurich", tm.getEntity().getName());
		tm.setEntity(other);
		assertEquals("Head Office", tm.getEntity().getName());
		tm.createTransaction().rollback();

		Date today = tm.getWorkingDate();
		assertEquals(DateUtility.today(), today);
		assertEquals(today, TransactionManager.create("4101", "ann-secret").getWorkingDate());
		// Reaches private fields by name, so renaming them in TransactionManager breaks this test.
		field("workingDate").set(tm, Date.valueOf("2001-02-03"));
		assertEquals(Date.valueOf("2001-02-03"), tm.getWorkingDate());
		// A read time 60001 ms old is treated as stale, so the date set at 404 is replaced by
		// today's again.
		field("workingDateReadAt").set(tm, System.currentTimeMillis() - 60001);
		assertEquals(today, tm.getWorkingDate());

		Currency gbp = new Currency();
		gbp.setCurrency(826);
		gbp.setSymbol("GBP");
		save(gbp);
		Account a = new Account();
		a.setSystemEntity(other);
		a.setCurrency(gbp);
		// A fresh manager for 4101 takes the account's entity London and its currency GBP,
		// although only the master's user was linked to Zurich.
		TransactionManager clerk = TransactionManager.create("4101", "ann-secret");
		clerk.setAccount(a);
		assertEquals("London", clerk.getEntity().getName());
		assertEquals("GBP", clerk.getCurrency().getCurrencyCode());
	}

	static SystemEntity entity(String name, String currency) throws Exception {
		SystemEntity e = new SystemEntity();
		e.setName(name);
		e.setCurrency(currency);
		return save(e);
	}

	static Field field(String name) throws Exception {
		Field f = TransactionManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * server.execute reaches this class only through the name stored in the Logic row.
	 */
	public static class Run implements Executable {
		@Override
		public void execute() {
			runs++;
		}
	}

	static ApplicationServer server() {
		return new ApplicationServer(new Device("10.1.2.3", "Browser/1.0", 800, 600, 0));
	}

	@Test
	void webLoginAndHit() throws Exception {
		ApplicationServer server = server();
		// The last argument, 3, is recorded as the AccessType of both the WebAccess row and the
		// WebHit row checked below.
		assertTrue(TransactionManager.login(server, "web-ann", "ann-secret", 3));
		TransactionManager tm = server.getTransactionManager();
		assertEquals("4101", tm.getUser().getLogin());
		RawSQL q = new RawSQL();
		q.query("SELECT S.SessionId FROM WebSession S, WebAccess A WHERE S.SessionId=A.SessionId AND S.LoginName='4101'"
			+ " AND A.AccessNumber=? AND A.UserId=? AND A.AccessType=3 AND A.IPAddress='10.1.2.3'", tm.getAccessNumber(), tm.getUser().getId().get());
		assertFalse(q.eoq());
		q.close();

		Logic logic = new Logic();
		logic.setClassName(Run.class.getName());
		save(logic);
		server.execute(logic);
		assertEquals(1, runs);
		// The first execution under this access number is recorded as hit 1, with the Logic's id.
		assertEquals(1, count("SELECT COUNT(*) FROM WebHit WHERE Access=? AND Hit=1 AND LogicId=? AND AccessType=3",
			tm.getAccessNumber(), logic.getId().get()));
	}

	@Test
	void refusedLogins() throws Exception {
		ApplicationServer server = server();
		// Both logins are refused as inactive. web-off is refused with any password, and 4102 with
		// its correct one.
		assertThrows(TransactionManager.Inactive_Login.class, () -> TransactionManager.login(server, "4102", "welcome123$", 0));
		assertThrows(TransactionManager.Inactive_Login.class, () -> TransactionManager.login(server, "web-off", "any", 0));
		// A wrong password returns false instead of throwing, and adds one WebInvalidAttempt row
		// under 4101.
		assertFalse(TransactionManager.login(server, "4101", "wrong-secret", 0));
		assertEquals(1, count("SELECT COUNT(*) FROM WebInvalidAttempt WHERE LoginName='4101' AND WebLoginName='4101'"));
		// the old web passwords' key is absent: that path refuses, and makes no user
		assertFalse(TransactionManager.login(server, "web-ann", "wrong-secret", 0));
		// web-old has no SystemUser 4109; the login fails and does not create one.
		assertFalse(TransactionManager.login(server, "web-old", "old-secret", 0));
		assertNull(SystemUser.getForLogin("4109"));
		// None of these failures leaves a manager on the server.
		assertNull(server.getTransactionManager());
	}

	@Test
	void authenticatorCodes() throws Exception {
		long now = System.currentTimeMillis();
		// web-ann and 4101 both find the same key. A code from 60 s ago still passes, one from 120
		// s ago fails, and clerk, with no key, fails even with 0.
		assertTrue(TransactionManager.verifyAuthenticator("web-ann", TOTP.generate(KEY, now, 6, 1), now));
		assertTrue(TransactionManager.verifyAuthenticator("4101", TOTP.generate(KEY, now - 60000, 6, 1), now));
		assertFalse(TransactionManager.verifyAuthenticator("web-ann", TOTP.generate(KEY, now - 120000, 6, 1), now));
		assertTrue(TransactionManager.verifyAuthenticator("web-ann", -1, now));
		assertFalse(TransactionManager.verifyAuthenticator("clerk", 0, now));

		ApplicationServer server = server();
		// The password is right, but the code is ten minutes old, so the login fails.
		assertFalse(TransactionManager.login(server, "web-ann", "ann-secret", 0, TOTP.generate(KEY, now - 600000, 6, 1)));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai")); // the server's clock is read as UTC in any zone
		try {
			assertTrue(TransactionManager.login(server, "web-ann", "ann-secret", 0, TOTP.generate(KEY, System.currentTimeMillis(), 6, 1)));
		} finally {
			// The default zone is restored in finally, so the change cannot leak into later tests
			// even if the login fails.
			TimeZone.setDefault(zone);
		}
	}
}
