/*
 * Holds static helpers for numbers.
 */
package com.calrovio.core;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Static helpers for numbers.
 */
public final class MathUtility {

	/**
	 * The modulus of IBAN checks.
	 */
	public static final BigInteger BigInteger_97 = BigInteger.valueOf(97);

	private MathUtility() {
	}

	/**
	 * Parses amount text, dropping thousands separators: "1,234.50" gives 1234.50.
	 */
	public static BigDecimal toBigDecimal(String value) {
		// Only commas are removed, then surrounding blanks; text that is still not a number,
		// including empty text, makes the BigDecimal constructor throw NumberFormatException.
		return new BigDecimal(value.replace(",", "").trim());
	}
}
