/*
 * Holds an amount as a BigDecimal with an optional Currency, and rescales the amount to that
 * currency's default fraction digits when it is built; every constructor ends in the
 * three-argument one. create turns a Money or free text such as "AED 12.50" or "12.50AED" into an
 * instance through split, sanitize and toCurrency. Arithmetic returns new instances, and the Money
 * overloads check the currency first. Comparisons look only at the amounts. The static format
 * methods share one NumberFormat and add thousands grouping and sign markers, and getStorableValue
 * gives the plain amount text.
 */
package com.calrovio.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;

public final class Money implements Storable {
	/**
	 * Read only by the no-argument constructor, so reassigning it affects only instances built
	 * afterwards.
	 */
	public static Currency defaultCurrency = Currency.getInstance("AED");

	/**
	 * Shared by every call to format(double, int, boolean), which resets its fraction digits each
	 * time; NumberFormat is not thread-safe, hence that method is synchronized.
	 */
	private static NumberFormat format = NumberFormat.getNumberInstance();
	static {
		// Integer digits beyond 30 would be dropped by the formatter.
		format.setMaximumIntegerDigits(30);
		format.setRoundingMode(RoundingMode.HALF_UP);
	}

	private BigDecimal value;
	private Currency currency;

	public Money() {
		this(defaultCurrency);
	}

	public Money(String currencyCode) {
		this((BigDecimal) null, getCurrency(currencyCode));
	}

	public Money(String value, String currencyCode) {
		this(value, getCurrency(currencyCode));
	}

	public Money(BigDecimal amount, String currencyCode) {
		this(amount, getCurrency(currencyCode));
	}

	public Money(Currency currency) {
		this((BigDecimal) null, currency);
	}

	public Money(String amount, Currency currency) {
		this(new BigDecimal(amount), currency);
	}

	public Money(BigDecimal amount, Currency currency) {
		this(amount, currency, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * A null amount becomes zero. The scale comes from the currency's default fraction digits, or
	 * with no currency from the amount's own scale capped at 3. With AED (2 digits) 12.345 becomes
	 * 12.35 under HALF_UP, and with no currency 1.23456 becomes 1.235.
	 */
	public Money(BigDecimal amount, Currency currency, int rounding) {
		this.currency = currency;
		if (amount == null) {
			amount = BigDecimal.ZERO;
		}
		int scale = currency == null ? amount.scale() <= 3 ? amount.scale() : 3 : currency.getDefaultFractionDigits();
		// The given BigDecimal is kept as is when it already has the target scale.
		if (amount.scale() != scale) {
			this.value = amount.setScale(scale, rounding);
		} else {
			this.value = amount;
		}
	}

	public Money(SystemCurrency currency) {
		this((BigDecimal) null, currency.get());
	}

	public Money(String amount, SystemCurrency currency) {
		this(new BigDecimal(amount), currency.get());
	}

	public Money(BigDecimal amount, SystemCurrency currency) {
		this(amount, currency.get());
	}

	/**
	 * A Money argument is returned as the same instance; any other object is parsed from its
	 * toString() into an amount and a currency.
	 */
	public static Money create(Object object) {
		if (object == null) {
			return null;
		}
		if (object instanceof Money) {
			return (Money) object;
		}

		String v[] = split(object);
		return new Money(MathUtility.toBigDecimal(v[0]), toCurrency(v[1]));
	}

	/**
	 * Drops one leading and one trailing dot or comma, then one matching pair of quotes or
	 * parentheses, so "(5)." gives "5".
	 */
	private final static String sanitize(String value) {
		value = value.trim();
		if (value.startsWith(".") || value.startsWith(",")) {
			value = value.substring(1);
		}
		if (value.endsWith(".") || value.endsWith(",")) {
			value = value.substring(0, value.length() - 1);
		}
		if (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")
			|| value.startsWith("(") && value.endsWith(")")) {
			return value.substring(1, value.length() - 1).trim();
		}
		return value;
	}

	/**
	 * Returns {amount text, currency text}. ROW( wrappers and parentheses are removed first, along
	 * with everything from ")::" on, so "ROW(12.50,AED)" becomes "12.50,AED" and then {"12.50",
	 * "AED"}.
	 */
	private static String[] split(Object object) {
		String value = object.toString();
		if (value.indexOf("ROW(") >= 0) {
			int p = value.indexOf(")::");
			if (p > 0) {
				value = value.substring(0, p);
			}
		}
		value = value.replace("ROW(", "").replace("(", "").replace(")", "").trim();
		value = sanitize(value);
		// An empty string at this point makes charAt throw StringIndexOutOfBoundsException.
		char c = value.charAt(0);
		// Amount first: it runs up to the first character that is not a digit, dot or comma, so
		// "12.50 AED" splits at the space into "12.50" and "AED".
		if (Character.isDigit(c) || c == '-' || c == '+') {
			int p;
			for (p = 1; p < value.length(); p++) {
				c = value.charAt(p);
				if (Character.isDigit(c) || c == '.' || c == ',') {
					continue;
				} else {
					break;
				}
			}
			return new String[] {
				sanitize(value.substring(0, p)),
				sanitize(value.substring(p)),
			};
		}
		int p = value.length() - 1;
		c = value.charAt(p);
		// With no digit, dot or comma at the end, the whole text goes into the amount slot and the
		// currency part is empty, which toCurrency maps to null.
		if (!Character.isDigit(value.charAt(p)) & (c != '.') & (c != ',')) {
			return new String[] {
				sanitize(value),
				"",
			};
		}
		// Scan backwards over the trailing amount, keeping a leading sign with it
		while (--p >= 0) {
			c = value.charAt(p);
			if (Character.isDigit(c)) {
				continue;
			} else if (c == '-' || c == '+') {
				p--;
				break;
			} else if (c != '.' && c != ',') {
				break;
			}
		}
		p++;
		return new String[] {
			sanitize(value.substring(p)),
			sanitize(value.substring(0, p)),
		};
	}

	/**
	 * Skips to the first letter and takes at most three characters from there, so "$AEDX" gives
	 * "AED"; no letters, or an unknown code, gives null.
	 */
	private static Currency toCurrency(Object object) {
		if (object instanceof BigDecimal) {
			return null;
		}
		String v = object.toString().trim();
		if (v.length() == 0) {
			return null;
		}
		int p;
		for (p = 0; p < v.length(); p++) {
			if (Character.isLetter(v.charAt(p))) {
				break;
			}
		}
		if (p == v.length()) {
			return null;
		}
		v = v.substring(p);
		if (v.length() > 3) {
			v = v.substring(0, 3);
		}
		return getCurrency(v);
	}

	/**
	 * Any exception, such as for an unknown code or a null code, returns null. Pseudo-currencies
	 * report -1 default fraction digits and are also rejected, so a scale is never taken from
	 * them.
	 */
	public static Currency getCurrency(String code) {
		try {
			Currency c = Currency.getInstance(code.toUpperCase());
			if (c == null) {
				return null;
			}
			if (c.getDefaultFractionDigits() < 0) {
				return null;
			}
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	public int getDecimals() {
		return value.scale();
	}

	public BigDecimal getValue() {
		return value;
	}

	public double doubleValue() {
		return value.doubleValue();
	}

	public Currency getCurrency() {
		return currency;
	}

	/**
	 * With no currency, gives "/" plus the scale, left-padded with '?' to three characters: scale
	 * 2 gives "?/2", and scale 10 gives "/10".
	 */
	public String getCurrencyCode() {
		if (currency != null) {
			return currency.getCurrencyCode();
		}

		String c = "/" + value.scale();
		while (c.length() < 3) {
			c = "?" + c;
		}
		return c;
	}

	/**
	 * An amount with no currency matches null, or any currency whose default fraction digits equal
	 * its scale (a 2-decimal amount matches AED). An amount with a currency matches only the equal
	 * currency.
	 */
	private boolean matchCurrency(Currency currency) {
		if (this.currency == null) {
			if (currency == null) {
				return true;
			}

			if (value.scale() == currency.getDefaultFractionDigits()) {
				return true;
			}
		}
		if (currency == null) {
			return false;
		}
		return currency.equals(this.currency);
	}

	private void checkCurrency(Currency currency) {
		if (!matchCurrency(currency)) {
			String c = currency == null ? "???" : currency.getCurrencyCode();
			throw new SORuntimeException("Currency mismactch " + c + " instead of " + getCurrencyCode());
		}
	}

	public void setCurrency(SystemCurrency currency) {
		setCurrency(currency.get());
	}

	/**
	 * A currency is only ever filled in where none was set, and the value is rescaled to it
	 * through the constructor. In every other case the currency is just checked, and a mismatch
	 * throws SORuntimeException.
	 */
	public void setCurrency(Currency currency) {
		if (this.currency != null || currency == null) {
			checkCurrency(currency);
		} else {
			Money m = new Money(value, currency);
			this.value = m.value;
			this.currency = currency;
		}
	}

	public Money add(String amount) {
		return add(new BigDecimal(amount));
	}

	/**
	 * The currency is not checked; the result is rescaled, so AED 1.00 plus 0.005 gives 1.005,
	 * which rounds to 1.01.
	 */
	public Money add(BigDecimal amount) {
		return new Money(value.add(amount), currency);
	}

	public Money add(Money amount) {
		checkCurrency(amount.getCurrency());
		return add(amount.value);
	}

	public Money subtract(String amount) {
		return subtract(new BigDecimal(amount));
	}

	public Money subtract(BigDecimal amount) {
		return new Money(value.subtract(amount), currency);
	}

	public Money subtract(Money amount) {
		checkCurrency(amount.getCurrency());
		return subtract(amount.value);
	}

	public Money negate() {
		return new Money(value.negate(), currency);
	}

	@Override
	public boolean equals(Object another) {
		// A BigDecimal is compared with compareTo, ignoring scale and currency, so an amount of
		// 1.00 equals BigDecimal 1.
		if (another != null && another instanceof BigDecimal) {
			if (value.compareTo((BigDecimal) another) == 0) {
				return true;
			} else {
				return false;
			}
		}
		if (another != null && another instanceof Money) {
			Money m = (Money) another;
			if (value == null && m.value == null) {
				return true;
			}
			if (value == null || m.value == null) {
				return false;
			}
			if (currency == null || m.currency == null) {
				if (currency != null || m.currency != null) {
					return false;
				}
				return value.equals(m.value);
			}
			// Comparing with == is enough because Currency keeps at most one instance per code;
			// BigDecimal.equals here does take scale into account.
			if (value.equals(m.value) && currency == m.currency) {
				return true;
			}
			return false;
		}
		return false;
	}

	public boolean isGreaterThan(Money another) {
		// A null Money counts as smaller; currencies are not compared in any of these comparisons.
		if (another == null) {
			return true;
		}
		if (value.compareTo(another.value) <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isGreaterThan(long value) {
		if (this.value.compareTo(new BigDecimal(value)) <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * BigDecimal.valueOf(double) reads the double as its shortest decimal text, so an amount of
	 * 0.10 equals 0.1.
	 */
	public boolean isGreaterThan(double value) {
		if (this.value.compareTo(BigDecimal.valueOf(value)) <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isLessThan(Money another) {
		if (another == null) {
			return false;
		}
		if (value.compareTo(another.value) >= 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isLessThan(long value) {
		if (this.value.compareTo(new BigDecimal(value)) >= 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isLessThan(double value) {
		if (this.value.compareTo(BigDecimal.valueOf(value)) >= 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isGreaterThanOrEqual(Money another) {
		if (another == null) {
			return true;
		}
		if (value.compareTo(another.value) < 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isGreaterThanOrEqual(long value) {
		if (this.value.compareTo(new BigDecimal(value)) < 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isGreaterThanOrEqual(double value) {
		if (this.value.compareTo(BigDecimal.valueOf(value)) < 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isLessThanOrEqual(Money another) {
		if (another == null) {
			return false;
		}
		if (value.compareTo(another.value) > 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isLessThanOrEqual(long value) {
		if (this.value.compareTo(new BigDecimal(value)) > 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isLessThanOrEqual(double value) {
		if (this.value.compareTo(BigDecimal.valueOf(value)) > 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isZero() {
		if (value.signum() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDebit() {
		// Negative amounts are debits and positive ones credits; zero is neither.
		if (value.signum() < 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCredit() {
		if (value.signum() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	public static String format(double value) {
		return format(value, -1, false);
	}

	public static String format(double value, boolean separated) {
		return format(value, -1, separated);
	}

	public static String format(double value, int decimals) {
		return format(value, decimals, true);
	}

	/**
	 * With decimals -1, 1234.5 is first formatted as "1,234.5", and the one digit after the dot
	 * sets the decimals. 1234.0 ends in ".0", so it gets no decimals and becomes "1,234".
	 */
	public static synchronized String format(double value, int decimals, boolean separated) {
		boolean negative = value < 0;
		if (negative) {
			value = -value;
		}
		// -1 keeps every fraction digit of the double (340 is the most a double has).
		format.setMinimumFractionDigits(decimals < 0 ? 1 : decimals);
		format.setMaximumFractionDigits(decimals < 0 ? 340 : decimals);
		String s = format.format(value);
		if (decimals < 0) {
			return (negative ? "-" : "") + format(s, s.endsWith(".0") ? 0 : s.length() - s.indexOf('.') - 1, separated);
		}
		return (negative ? "-" : "") + format(s, decimals, separated);
	}

	/**
	 * Keeps the sign style of the input: a leading or trailing '-' or a trailing DB or CR comes
	 * back in the same place. Commas are skipped, and reading stops at a second dot or any other
	 * character.
	 */
	public static String format(String s, int decimals, boolean separated) {
		if (s == null) {
			s = "0";
		}
		if (s.startsWith("+")) {
			s = s.substring(1);
		} else if (s.endsWith("+")) {
			s = s.substring(0, s.length() - 1);
		}
		int neg = 0;
		if (s.startsWith("-")) {
			neg = 1;
			s = s.substring(1);
		} else if (s.endsWith("-")) {
			neg = 2;
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("DB")) {
			neg = 3;
			s = s.substring(0, s.length() - 2).trim();
		} else if (s.endsWith("CR")) {
			neg = 4;
			s = s.substring(0, s.length() - 2).trim();
		}

		StringBuffer sb = new StringBuffer();
		boolean decimalFound = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.') {
				if (decimalFound) {
					break;
				}
				decimalFound = true;
			} else if (!Character.isDigit(c)) {
				if (c == ',') {
					continue;
				}
				break;
			}
			sb.append(c);
		}
		s = sb.toString();

		// d becomes decimals minus the fraction digits already present. For "1234.5" with 2
		// decimals, t is ".5", d is 2-2+1=1, and one zero is added, giving ".50".
		int d = decimals;
		String t;
		int p = s.indexOf('.');
		if (p >= 0) {
			t = s.substring(p);
			if (p > 0) {
				s = s.substring(0, p);
			} else {
				s = "0";
			}
		} else {
			t = ".";
		}
		if (d == 0) {
			t = "";
		} else {
			d -= t.length();
			d++;
			while (d > 0) {
				t += "0";
				d--;
			}
			// Extra fraction digits are cut off, not rounded: ".239" at 2 decimals becomes ".23".
			if (t.length() > decimals + 1) {
				t = t.substring(0, decimals + 1);
			}
		}
		// Moves three digits at a time from the right into t until three or fewer remain, so
		// "1234567" becomes "1,234,567".
		while (separated) {
			p = s.length() - 3;
			if (p <= 0) {
				break;
			}
			t = "," + s.substring(p) + t;
			s = s.substring(0, p);
		}
		s += t;
		switch (neg) {
			case 1:
				s = "-" + s;
				break;
			case 2:
				s += "-";
				break;
			case 3:
				s += " DB";
				break;
			case 4:
				s += " CR";
				break;
		}
		return s;
	}

	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * The minus sign is removed and " DB" appended instead, with the value's own scale kept: AED
	 * -1234.50 shows as "AED 1,234.50 DB", and a missing currency shows as "???".
	 */
	public String toString(boolean showSymbol) {
		String s = format(value.toPlainString().substring(value.signum() < 0 ? 1 : 0), value.scale(), true)
			+ (value.signum() < 0 ? " DB" : "");
		if (!showSymbol) {
			return s;
		}
		return (currency == null ? "???" : currency.getCurrencyCode()) + " " + s;
	}

	@Override
	public String getStorableValue() {
		// Zero may be stored without a currency; any other amount needs one. The text is plain,
		// with no exponent, such as "1234.50".
		if (currency == null && value.signum() != 0) {
			throw new SORuntimeException("Missing currency: " + toString(true));
		}
		return value.toPlainString();
	}
}
