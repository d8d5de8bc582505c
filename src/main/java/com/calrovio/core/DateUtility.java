/*
 * Gives the current time as SQL dates and times, and formats dates as text.
 */
package com.calrovio.core;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Static helpers for dates and times.
 */
public final class DateUtility {

	private DateUtility() {
	}

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static java.sql.Date today() {
		// Today's date in the default time zone, as a SQL date.
		return java.sql.Date.valueOf(LocalDate.now());
	}

	public static Time time() {
		// Time.valueOf drops the fractions of a second.
		return Time.valueOf(LocalTime.now());
	}

	/**
	 * The date as "yyyy-MM-dd".
	 */
	public static String format(java.util.Date date) {
		// A new formatter on each call, since SimpleDateFormat is not safe to share between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * The timestamp as a database literal, "yyyy-MM-dd HH:mm:ss.SSS".
	 */
	public static String formatDB(Timestamp timestamp) {
		// HH is the 24-hour clock and SSS the milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(timestamp);
	}
}
