/*
 * Prepares the shared database for one test class. prepare loads db.properties, runs framework.sql
 * and drops every class recorded in ClassInfo. It then installs the framework classes and the
 * requested ones, and saves a Person and a SystemUser holding the login password. start also
 * initialises StoredObjectUtility and logs in as that user. The static install and master fields
 * are set by these calls and used by transaction and sql, so start or prepare must run first.
 */
package com.calrovio.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Connects a test class (one JVM each) to the database stand-in: installs the framework tables,
 * drops every stored class and installs the ones the test needs, creates the system user of the
 * database login and logs in with its properties, as a user of the library does. Every stored
 * class is dropped again when the JVM ends.
 */
final class DB {

	/**
	 * prepare gives the system user this password and start logs in with it; the two uses must
	 * match.
	 */
	static final String PASSWORD = "master-secret";

	static Install install;
	static TransactionManager master;

	static Properties settings() throws Exception {
		Properties p = new Properties();
		// Each call reads the file again; if the resource is missing, in is null and load throws.
		try (InputStream in = DB.class.getResourceAsStream("/db.properties")) {
			p.load(in);
		}
		return p;
	}

	/**
	 * Drops every installed class, installs Person, SystemEntity, SystemUser and the given classes
	 * (in that order), then logs in;
	 * gives the master transaction manager.
	 */
	static TransactionManager start(Class<?>... classes) throws Exception {
		prepare(classes);
		StoredObjectUtility.initialize(settings());
		return master = TransactionManager.create(settings().getProperty("db.user"), PASSWORD);
	}

	/**
	 * All start does but the login.
	 */
	static void prepare(Class<?>... classes) throws Exception {
		install = new Install(settings());
		install.executeSQL(new InputStreamReader(Install.class.getResourceAsStream("framework.sql")));
		dropAll();
		// One hook is added per prepare call; at JVM exit it drops whatever classes are installed
		// then.
		Runtime.getRuntime().addShutdownHook(new Thread(DB::dropAll));
		// SystemUser is built from the Person's Id, so Person is installed before it.
		for (Class<?> c: new Class<?>[] { Person.class, SystemEntity.class, SystemUser.class })
			install.installClass(c);
		for (Class<?> c: classes)
			install.installClass(c);
		Transaction t = install.createTransaction();
		Person person = new Person("Master");
		person.save(t);
		SystemUser user = new SystemUser(settings().getProperty("db.user"), person.getId());
		user.setTransaction(t);
		// The old password is null because the user is new.
		user.changePassword(null, PASSWORD, 6);
		t.commit();
	}

	/**
	 * Drops every installed class; one that others refer to goes in a later round.
	 */
	static void dropAll() {
		ArrayList<Class<?>> installed = new ArrayList<Class<?>>();
		RawSQL sql = new RawSQL();
		// Rows are read one at a time with eoq and skip; class names this JVM cannot load are left
		// out rather than failing.
		for (sql.execute("SELECT ClassName FROM ClassInfo"); !sql.eoq(); sql.skip()) {
			try {
				installed.add(Class.forName(sql.getResult().getString(1).trim()));
			} catch (Exception e) {} // a class this JVM lacks
		}
		sql.close();
		// Four rounds handle chains of references up to four classes deep; classes in a deeper
		// chain would stay installed.
		for (int round = 0; round < 4; round++)
			for (Class<?> c: installed)
				install.dropClass(c);
	}

	static Transaction transaction() throws Exception {
		// master is only set by start, so after prepare alone this call fails.
		return master.createTransaction();
	}

	/**
	 * Runs statements, such as the host bank's rows a test needs.
	 */
	static void sql(String... statements) {
		install.executeSQL(statements);
	}
}
