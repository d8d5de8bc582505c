/*
 * Wraps an executed RawSQL as rows of plain values: hasNext, next and getValues are called in that
 * order for each row, and close closes the RawSQL.
 */
package com.calrovio.core;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The result of an executed RawSQL, read row by row.
 */
public class Query implements EQuery {

	private final RawSQL sql;
	private Object[] values;

	public Query(RawSQL sql) {
		this.sql = sql;
	}

	@Override
	public ResultSet getResultSet() {
		return sql.getResult();
	}

	@Override
	public String[] getHeaders() {
		try {
			ResultSetMetaData md = getResultSet().getMetaData();
			String[] headers = new String[md.getColumnCount()];
			for (int i = 0; i < headers.length; i++)
				headers[i] = md.getColumnLabel(i + 1);
			return headers;
		} catch (SQLException e) {
			throw new Error_Running_SQL(sql.getSQL(), e);
		}
	}

	@Override
	public boolean hasNext() {
		return !sql.eoq();
	}

	@Override
	public void next() {
		try {
			ResultSet rs = getResultSet();
			values = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < values.length; i++) {
				Object value = rs.getObject(i + 1);
				// SQL NULL becomes the empty string, so a row never holds null.
				values[i] = value == null ? "" : value;
			}
		} catch (SQLException e) {
			throw new Error_Running_SQL(sql.getSQL(), e);
		}
		// Moving on only after the copy lets hasNext tell whether a further row exists: with two
		// rows, the second next() leaves eoq true and hasNext false.
		sql.skip();
	}

	@Override
	public Object[] getValues() {
		return values;
	}

	public void close() {
		sql.close();
	}
}
