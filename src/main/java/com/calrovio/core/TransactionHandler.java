/*
 * Owns the database connection used by one transaction: it opens the connection lazily in
 * manual-commit mode and drops it on close(), so the next transaction gets a new one. It also
 * issues ids, reads the server date and marks TranLog rows as authorized, each through a separate
 * RawSQL call.
 */
package com.calrovio.core;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Owns the connection, in manual commit, of one transaction; a transaction manager keeps one
 * ready for its next transaction.
 */
public class TransactionHandler {

	private Connection connection;

	Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = Database.get().connect();
			// Auto-commit is turned off so that statements take effect only on
			// Transaction.commit().
			connection.setAutoCommit(false);
		}
		return connection;
	}

	void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException ignore) {}
		// Resetting to null, even if close failed, makes the next getConnection() connect again.
		connection = null;
	}

	public Id createManagerId() throws Exception {
		return Database.get().nextId();
	}

	/**
	 * The business date: the database server's date.
	 */
	public java.sql.Date getWorkingDate(SystemUser user) {
		RawSQL sql = new RawSQL("SELECT getdate()");
		try {
			sql.execute();
			// The server's timestamp is cut to its date, so the time of day is dropped.
			return java.sql.Date.valueOf(sql.getResult().getTimestamp(1).toLocalDateTime().toLocalDate());
		} catch (SQLException e) {
			throw new Error_Running_SQL(sql.getSQL(), e);
		} finally {
			sql.close();
		}
	}

	/**
	 * Marks the logged transaction as authorized.
	 */
	public void authorize(Id transactionId) throws Exception {
		RawSQL sql = new RawSQL();
		try {
			// Status 1 marks a row that Transaction.commit() wrote with status 0.
			sql.query("UPDATE core.TranLog SET Status=1 WHERE Id=?", transactionId.get());
		} finally {
			sql.close();
		}
	}
}
