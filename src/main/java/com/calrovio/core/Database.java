/*
 * Keeps the one logged-in database, with the static login and user, and a stack of pooled
 * auto-commit connections. login makes the first connection and sets the statics that the other
 * methods read. getConnection reuses a pooled connection or opens one, and release returns it to
 * the pool switched back to the logical database. nextId draws numbers from the shared counter.
 * The remaining methods answer existence and column questions through JDBC metadata, and build the
 * dialect-specific SQL for the DDL builders, such as the insert trigger of a D_ table.
 */
package com.calrovio.core;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The Sybase ASE database the program is logged in to: its connections (a pool of auto-commit
 * connections, fresh manual-commit ones for transactions), the id counter and the parts of the
 * dialect that the DDL builders need.
 */
public final class Database {

	/**
	 * Set only by login; get returns null before that.
	 */
	private static Database database;
	private static String user;

	private final String url, password;
	private final LinkedList<Connection> pool = new LinkedList<Connection>();
	/**
	 * Empty until adminLogin(String) sets it.
	 */
	private String adminLogin = "";

	private Database(String url, String password) {
		this.url = url;
		this.password = password;
	}

	public static Database get() {
		return database;
	}

	/**
	 * The login the connections are made with.
	 */
	public static String user() {
		return user;
	}

	public static void login(String driver, String host, int port, String databaseName, String user, String password) throws Exception {
		Class.forName(driver);
		// For example, host h, port 5000 and database d give "jdbc:sybase:Tds:h:5000/d".
		String url = "jdbc:sybase:Tds:" + host + ":" + port + "/" + databaseName;
		// The connection is made before any static field changes, so a failed login leaves the
		// previous state as it was.
		Connection c = DriverManager.getConnection(url, user, password);
		Database.user = user;
		// Must be set before release, which compares the connection's catalog with database().
		SQLConnector.database = databaseName;
		database = new Database(url, password);
		// The login's own connection becomes the first one in the pool.
		database.release(c);
	}

	public static DateFormat dateFormat() {
		// A new formatter each call, since SimpleDateFormat is not safe to share between threads.
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	Connection connect() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	synchronized Connection getConnection() throws SQLException {
		// The pool is a stack, so the most recently released connection is reused first.
		return pool.isEmpty() ? connect() : pool.pop();
	}

	/**
	 * Gives a connection back to the pool, switched back to the logical database.
	 */
	synchronized void release(Connection connection) {
		try {
			// A connection left in another database, for example after a USE from dbswitchSQL, is
			// switched back before pooling.
			if (!database().equals(connection.getCatalog()))
				connection.setCatalog(database());
			pool.push(connection);
		} catch (SQLException e) {
			try {
				connection.close();
			} catch (SQLException ignore) {}
		}
	}

	/**
	 * The next number of the one counter for objects, versions and transactions, taken in a short
	 * transaction of its own.
	 */
	Id nextId() throws SQLException {
		Connection c = getConnection();
		try {
			// The update and the read run in one transaction, so the number read is the one this
			// update produced.
			c.setAutoCommit(false);
			c.createStatement().executeUpdate("UPDATE IdCounter SET LastId=LastId+1");
			ResultSet rs = c.createStatement().executeQuery("SELECT LastId FROM IdCounter");
			rs.next();
			Id id = new Id(rs.getBigDecimal(1));
			c.commit();
			return id;
		} catch (SQLException e) {
			// On failure the counter increment is undone before the exception goes on.
			c.rollback();
			throw e;
		} finally {
			// Auto-commit is restored before the connection goes back, since pooled connections
			// are expected in auto-commit mode.
			c.setAutoCommit(true);
			release(c);
		}
	}

	public String dbswitchSQL(String database) {
		return "USE " + database;
	}

	public String userGroup() {
		return "sogroup";
	}

	public void createTransactionHandler(TransactionManager tm, String session) throws Exception {
		tm.setTransactionHandler(new TransactionHandler());
	}

	public String database() {
		return SQLConnector.database;
	}

	public String pdatabase() {
		// Without a separate physical database, the logical one is used.
		return SQLConnector.pdatabase == null ? database() : SQLConnector.pdatabase;
	}

	public String idType() {
		return "numeric(18,0)";
	}

	public boolean tableExists(String table) {
		// Tables are looked up in the physical database, and views in the logical one.
		return tableExists(table, pdatabase());
	}

	public boolean tableExists(String table, String database) {
		return exists(table, database, "TABLE");
	}

	public boolean viewExists(String view) {
		return viewExists(view, database());
	}

	public boolean viewExists(String view, String database) {
		return exists(view, database, "VIEW");
	}

	private boolean exists(String name, String database, String type) {
		Connection c = null;
		try {
			c = getConnection();
			// The name is also compared ignoring case, so a match of another name through the
			// pattern is rejected.
			ResultSet rs = c.getMetaData().getTables(database, null, name, new String[] { type });
			// The name is a pattern, in which '_' matches any character
			while (rs.next())
				if (rs.getString("TABLE_NAME").equalsIgnoreCase(name))
					return true;
			return false;
		} catch (SQLException e) {
			throw new Error_Running_SQL(type + " " + database + "." + name, e);
		} finally {
			// c is still null when getConnection itself failed, and there is then nothing to
			// release.
			if (c != null)
				release(c);
		}
	}

	public boolean triggerExists(String trigger, String database) {
		RawSQL sql = new RawSQL();
		try {
			// True only when the query ran and gave at least one trigger row; db..sysobjects names
			// the table without an owner.
			return sql.query("SELECT 1 FROM " + database + "..sysobjects WHERE name=? AND type='TR'", trigger) && !sql.eoq();
		} finally {
			sql.close();
		}
	}

	/**
	 * Name and type of each column of a table in the physical database, but for the y_ columns
	 * that every D_ and R_ table has. The type is written as columns() declares it, such as
	 * char(20) or numeric(18,0), since alterDDL compares the two.
	 */
	public List<String[]> columnDetails(String table) throws SQLException {
		ArrayList<String[]> columns = new ArrayList<String[]>();
		Connection c = getConnection();
		try {
			DatabaseMetaData md = c.getMetaData();
			ResultSet rs = md.getColumns(pdatabase(), null, table, null);
			while (rs.next())
				if (rs.getString("TABLE_NAME").equalsIgnoreCase(table) && !rs.getString("COLUMN_NAME").startsWith("y_")) {
					String type = rs.getString("TYPE_NAME").toLowerCase();
					// For example, char of size 20 gives char(20), numeric of size 18 and 0 digits
					// gives numeric(18,0), and int stays int.
					if (type.endsWith("char") || type.endsWith("binary"))
						type += "(" + rs.getInt("COLUMN_SIZE") + ")";
					else if (type.equals("numeric") || type.equals("decimal"))
						type += "(" + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ")";
					columns.add(new String[] { rs.getString("COLUMN_NAME"), type });
				}
		} finally {
			release(c);
		}
		return columns;
	}

	/**
	 * The insert trigger of D_table: it refuses a version that repeats a unique key of another
	 * live object, then makes the version the live one in R_table (with the key columns) and in
	 * ObjectReference.
	 */
	public String getObjectTrigger(String table, String[] keys, String[] keyTypes, ArrayList<String[]> uniqueKeys, ArrayList<String[]> uniqueKeyTypes) {
		String d = "D_" + table, r = "R_" + table;
		StringBuilder s = new StringBuilder("CREATE TRIGGER IT_").append(d).append(" ON ").append(d).append(" FOR INSERT AS\nBEGIN\n");
		// Each unique key gets its own check. It joins the other live objects' current versions,
		// where D.y_ts equals R.y_ts, on all the key's columns.
		for (String[] unique: uniqueKeys) {
			s.append("IF EXISTS(SELECT 1 FROM inserted, ").append(d).append(" D, ").append(r)
				.append(" R WHERE D.y_or=R.y_or AND D.y_ts=R.y_ts AND R.y_or<>inserted.y_or");
			for (String column: unique)
				s.append(" AND D.").append(column).append("=inserted.").append(column);
			s.append(") RAISERROR 99001 'Duplicate key IT_").append(d).append("'\n");
		}
		// With keys {Code}, columns becomes "y_or,y_ts,Code" and set becomes "y_ts=(SELECT y_ts
		// FROM inserted), Code=(SELECT Code FROM inserted)".
		String columns = "y_or,y_ts", set = "y_ts=(SELECT y_ts FROM inserted)";
		for (String key: keys) {
			columns += "," + key;
			set += ", " + key + "=(SELECT " + key + " FROM inserted)";
		}
		// An object already in R_ gets the new version's timestamp and keys; the insert then adds
		// only objects not yet there.
		s.append("UPDATE ").append(r).append(" SET ").append(set).append(" WHERE y_or IN (SELECT y_or FROM inserted)\n");
		s.append("INSERT INTO ").append(r).append('(').append(columns).append(") SELECT ").append(columns)
			.append(" FROM inserted WHERE y_or NOT IN (SELECT y_or FROM ").append(r).append(")\n");
		// ObjectReference gets the same update-then-insert, so every object has one row with its
		// current version.
		s.append("UPDATE ObjectReference SET y_ts=(SELECT y_ts FROM inserted) WHERE y_or IN (SELECT y_or FROM inserted)\n");
		s.append("INSERT INTO ObjectReference(y_or,y_ts) SELECT y_or,y_ts FROM inserted WHERE y_or NOT IN (SELECT y_or FROM ObjectReference)\n");
		return s.append("END").toString();
	}

	public void adminLogin(String login) {
		adminLogin = login;
	}

	public String adminLogin() {
		return adminLogin;
	}
}
