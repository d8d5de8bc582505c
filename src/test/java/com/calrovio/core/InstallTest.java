/*
 * Tests that properties connect and log in only with valid credentials, that an installer checks
 * the database name, and that install scripts run. In a script, the line after each block decides
 * its fate: "***" goes on past errors, "^^^" stops on them, ">>>" creates a class's table and
 * view, "<<<" drops them, and a leading "#" discards the block. View: and Proc: lines are checked
 * against a physical database reached directly over JDBC.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connecting and logging in from properties; install scripts.
 */
class InstallTest {

	@BeforeAll
	static void start() throws Exception {
		DB.prepare();
	}

	@Test
	void loginFromPropertiesFile(@TempDir File dir) throws Exception {
		// A wrong password makes initialize return null.
		Properties p = DB.settings();
		p.setProperty("db.password", "wrong");
		assertNull(StoredObjectUtility.initialize(p));
		p = DB.settings();
		// The bankclerk login is refused as well, and no master transaction manager is set.
		p.setProperty("db.user", "bankclerk");
		p.setProperty("db.password", "clerk-secret");
		assertNull(StoredObjectUtility.initialize(p));
		assertNull(TransactionManager.getMaster());

		File file = new File(dir, "app.properties");
		p = DB.settings();
		p.setProperty("application.name", "bank");
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
		// Reading from a file returns the properties with every db. key removed. Other keys are
		// kept, and the master manager is logged in as db.user.
		p = StoredObjectUtility.initialize(file);
		assertEquals("bank", p.getProperty("application.name"));
		for (String key: new String[] { "db.driver", "db.host", "db.port", "db.name", "db.user", "db.password" })
			assertNull(p.getProperty(key), key);
		TransactionManager master = TransactionManager.getMaster();
		assertEquals(DB.settings().getProperty("db.user"), master.getUser().getLogin());
		master.createTransaction().rollback();
	}

	@Test
	void installChecksDatabaseName() throws Exception {
		Properties p = DB.settings();
		// A name with a query suffix is refused by the Install constructor.
		p.setProperty("db.name", p.getProperty("db.name") + "?charset=utf8");
		assertThrows(SOException.class, () -> new Install(p));
		Properties right = DB.settings();
		assertEquals(right.getProperty("db.name"), new Install(right).getDBName());
	}

	@Test
	void runScripts() throws Exception {
		Install install = DB.install;
		// NoSuchTable fails and is passed over, because its block ends in "***". The braced text
		// is stored as sogroup. Both 'discarded' inserts and the NoSuchClass block end in "#"
		// lines and never run, while ContactType followed by ">>>" gets its table and view.
		install.executeSQL(new StringReader("""
			IF EXISTS(SELECT * FROM sysobjects WHERE name='ScriptNote' AND type='U') DROP TABLE ScriptNote
			***
			CREATE TABLE ScriptNote (Note varchar(20) NOT NULL)
			***
			INSERT INTO NoSuchTable VALUES('passed over')
			***
			INSERT INTO ScriptNote VALUES('{sogroup}')
			***
			INSERT INTO ScriptNote VALUES('discarded')
			#***
			INSERT INTO ScriptNote VALUES('discarded')
			#^^^
			com.calrovio.core.NoSuchClass
			#>>>
			com.calrovio.core.ContactType
			>>>
			"""));
		assertEquals("[sogroup]", notes());
		assertTrue(Database.get().tableExists("D_ContactType") && Database.get().viewExists("ContactType"));
		// "<<<" after the class drops what ">>>" created; the NoSuchClass line is again discarded
		// by "#<<<".
		install.executeSQL(new StringReader("com.calrovio.core.ContactType\n<<<\ncom.calrovio.core.NoSuchClass\n#<<<\n"));
		assertFalse(Database.get().tableExists("D_ContactType") || Database.get().viewExists("ContactType"));

		// View: and Proc: over the physical database, given its table and procedure first (the procedure
		// in the stand-in's own dialect, as the T-SQL translation takes only the Proc: wrapper)
		Properties p = DB.settings();
		// Creates the table and procedures straight in bank_data, so the View: and Proc: lines
		// have something to wrap.
		try (Connection host = DriverManager.getConnection("jdbc:mariadb://" + p.getProperty("db.host") + ":"
				+ p.getProperty("db.port") + "/bank_data", p.getProperty("db.user"), p.getProperty("db.password"))) {
			host.createStatement().execute("CREATE OR REPLACE TABLE ScriptRate (Rate int NOT NULL)");
			host.createStatement().execute("CREATE OR REPLACE PROCEDURE AddScriptRate(IN n int, INOUT total int) BEGIN "
				+ "INSERT INTO ScriptRate VALUES(n); SELECT COUNT(*) INTO total FROM ScriptRate; END");
			host.createStatement().execute("CREATE OR REPLACE PROCEDURE ClearScriptRates() DELETE FROM ScriptRate");
		}
		String pdatabase = SQLConnector.pdatabase;
		// Switched only for this script and restored in finally, so later tests see the usual
		// value.
		SQLConnector.pdatabase = "bank_data";
		try {
			// The first block runs and inserts 'after'. The failing insert ends in "^^^", which
			// stops the script with Error_Running_SQL, so 'never' is not inserted.
			assertThrows(Error_Running_SQL.class, () -> install.executeSQL(new StringReader("""
				View: ScriptRate
				Proc: ClearScriptRates
				Proc: AddScriptRate @n int, @total int OUTPUT
				INSERT INTO ScriptNote VALUES('after')
				***
				INSERT INTO NoSuchTable VALUES('stops')
				^^^
				INSERT INTO ScriptNote VALUES('never')
				***
				""")));
		} finally {
			SQLConnector.pdatabase = pdatabase;
		}
		assertEquals("[sogroup, after]", notes());
		// The call through the wrapper and then ClearScriptRates leave the table empty. The next
		// call with 7 therefore reports a count of 1, and 7 is the only row.
		DB.sql("DECLARE @t int EXEC AddScriptRate @n=3, @total=@t OUTPUT", "EXEC ClearScriptRates");
		RawSQL sql = new RawSQL("DECLARE @t int EXEC AddScriptRate @n=7, @total=@t OUTPUT SELECT @t");
		sql.setAutoNext(true);
		sql.execute();
		assertEquals(1, sql.getResult().getInt(1));
		sql.execute("SELECT Rate FROM ScriptRate");
		assertEquals(7, sql.getResult().getInt(1));
		sql.close();

		// a list of statements goes on past errors only when told to
		String[] statements = { "INSERT INTO NoSuchTable VALUES('x')", "INSERT INTO ScriptNote VALUES('x')" };
		// With true the failed insert is skipped and 'x' is stored; without the flag the same list
		// throws.
		install.executeSQL(statements, true);
		assertThrows(Error_Running_SQL.class, () -> install.executeSQL(statements));
		assertEquals("[sogroup, after, x]", notes());
	}

	/**
	 * Reads every note in row order and returns the list's text, such as "[sogroup, after]".
	 */
	static String notes() throws Exception {
		RawSQL sql = new RawSQL("SELECT Note FROM ScriptNote");
		java.util.ArrayList<String> notes = new java.util.ArrayList<String>();
		for (sql.execute(); !sql.eoq(); sql.skip())
			notes.add(sql.getResult().getString(1));
		sql.close();
		return notes.toString();
	}
}
