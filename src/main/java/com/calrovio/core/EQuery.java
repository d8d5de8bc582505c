/*
 * Gives the rows of a query together with their column headers.
 */
package com.calrovio.core;

import java.sql.ResultSet;

/**
 * Rows with column headers, read one at a time.
 */
public interface EQuery {
	/**
	 * The underlying JDBC result.
	 */
	public ResultSet getResultSet();

	/**
	 * The column headers of the rows.
	 */
	public String[] getHeaders();

	public boolean hasNext();

	/**
	 * Makes the next row the one getValues gives.
	 */
	public void next();

	/**
	 * The values of the row; an SQL NULL is an empty string.
	 */
	public Object[] getValues();
}
