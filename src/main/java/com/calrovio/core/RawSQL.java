/*
 * Runs SQL through JDBC statements, keeping one statement and its current result set at a time:
 * each run closes the previous statement first. Callers test eoq(), read getResult() and call
 * skip() to walk the rows.
 */
package com.calrovio.core;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One statement or batch at a time on a pooled connection in auto-commit (or on a transaction's
 * connection), with its result positioned on the current row. The connection is kept from the
 * first execution until close(). A failing statement throws Error_Running_SQL.
 */
public class RawSQL {

	private final Connection transactionConnection;
	private Connection connection;
	private Statement statement;
	private ResultSet result;
	private boolean row = false, autoNext = false;
	private StringBuilder sql = new StringBuilder();

	public RawSQL() {
		this((Connection) null);
	}

	public RawSQL(String sql) {
		this();
		setSQL(sql);
	}

	RawSQL(Connection transactionConnection) {
		this.transactionConnection = transactionConnection;
	}

	public void setSQL(String sql) {
		this.sql = new StringBuilder(sql);
	}

	public String getSQL() {
		return sql.toString();
	}

	public void addSQL(String sql) {
		this.sql.append(sql);
	}

	private Connection connection() throws SQLException {
		if (connection == null)
			connection = transactionConnection == null ? Database.get().getConnection() : transactionConnection;
		return connection;
	}

	/**
	 * Runs the SQL and returns whether a result set came back (update counts are passed over); its
	 * first row, if any, is the current row.
	 */
	public boolean execute() {
		return run(null);
	}

	public boolean execute(String sql) {
		setSQL(sql);
		return execute();
	}

	/**
	 * As execute(String), with the values of the '?' parameters.
	 */
	boolean query(String sql, Object... values) {
		setSQL(sql);
		return run(values);
	}

	private boolean run(Object[] values) {
		cancel();
		try {
			boolean isResult;
			// A null value array means plain SQL; query always passes an array, even an empty one,
			// so it always prepares the statement.
			if (values == null) {
				statement = connection().createStatement();
				isResult = statement.execute(getSQL());
			} else {
				PreparedStatement p = connection().prepareStatement(getSQL());
				statement = p;
				// JDBC parameters count from 1; an InputStream is bound as a binary stream,
				// anything else with setObject.
				for (int i = 0; i < values.length; i++)
					if (values[i] instanceof InputStream)
						p.setBinaryStream(i + 1, (InputStream) values[i]);
					else
						p.setObject(i + 1, values[i]);
				isResult = p.execute();
			}
			return nextResult(isResult);
		} catch (SQLException e) {
			throw new Error_Running_SQL(getSQL(), e);
		}
	}

	// Moves on to the next result set; with autoNext, empty ones are passed over too
	private boolean nextResult(boolean isResult) throws SQLException {
		// The loop ends at a result set or when getUpdateCount is -1, which means no results
		// remain. With autoNext, an update count, then an empty set, then a set with rows stops at
		// the third; without autoNext it stops at the empty set with no current row.
		while (true) {
			if (isResult) {
				result = statement.getResultSet();
				row = result.next();
				if (row || !autoNext)
					return true;
				result.close();
				result = null;
			} else if (statement.getUpdateCount() == -1)
				return false;
			isResult = statement.getMoreResults();
		}
	}

	public int executeUpdate(String sql) {
		setSQL(sql);
		cancel();
		try {
			statement = connection().createStatement();
			return statement.executeUpdate(sql);
		} catch (SQLException e) {
			throw new Error_Running_SQL(sql, e);
		}
	}

	public PreparedStatement prepare(String sql) throws SQLException {
		setSQL(sql);
		cancel();
		// The returned statement becomes this object's current one, so the next run, cancel or
		// close closes it.
		PreparedStatement p = connection().prepareStatement(sql);
		statement = p;
		return p;
	}

	public void setAutoNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	/**
	 * True when there is no current row.
	 */
	public boolean eoq() {
		return !row;
	}

	public ResultSet getResult() {
		return result;
	}

	/**
	 * Moves to the next row; with autoNext, on to the next result set at the end of one.
	 */
	public void skip() {
		if (result == null)
			return;
		try {
			row = result.next();
			// Without autoNext, a finished result set stays open until cancel.
			if (!row && autoNext) {
				result.close();
				result = null;
				nextResult(statement.getMoreResults());
			}
		} catch (SQLException e) {
			throw new Error_Running_SQL(getSQL(), e);
		}
	}

	/**
	 * Discards the rest of the result.
	 */
	public void cancel() {
		row = false;
		result = null;
		// Closing the statement closes its result set too; a failure here is only logged, and the
		// statement is dropped anyway.
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				logWarnings(e);
			}
			statement = null;
		}
	}

	public void close() {
		cancel();
		if (connection != null && transactionConnection == null)
			Database.get().release(connection);
		// Cleared so that the next execution takes a fresh connection.
		connection = null;
	}

	public String getDBName() {
		try {
			// Takes a connection if none is held, and keeps it until close.
			return connection().getCatalog();
		} catch (SQLException e) {
			throw new Error_Running_SQL("Database name", e);
		}
	}

	public void logWarnings(SQLException e) {
		for (; e != null; e = e.getNextException())
			StoredObject.logger.warning(e.getMessage());
	}
}
