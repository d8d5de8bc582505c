/*
 * Static text helpers used by the stored classes, for example padding IBAN codes, computing ISO
 * 7064 check digits, turning identifiers into labels and making column names unique. Every method
 * works only on its arguments and keeps no state, so calls can be made in any order.
 */
package com.calrovio.core;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers for text.
 */
public final class StringUtility {

	private StringUtility() {
	}

	/**
	 * Labels of the bits set in value (bit i is bitValues[i]), joined with ", "; "" when none.
	 */
	public static String bitsValue(int value, String[] bitValues) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bitValues.length; i++) {
			// Bit i of value is tested for label i, so value 5 with labels {"A","B","C"} gives "A,
			// C".
			if ((value & (1 << i)) != 0) {
				// The separator goes in only once the builder already holds a label, so a single
				// set bit gives no leading comma.
				s.append(s.length() == 0 ? "" : ", ").append(bitValues[i]);
			}
		}
		return s.toString();
	}

	/**
	 * Trims and collapses each run of white space into one space; null gives "".
	 */
	public static String pack(String s) {
		// Example: "  a \t b  " is trimmed to "a \t b", and the inner run of blanks and tab
		// becomes one space, giving "a b".
		return s == null ? "" : s.trim().replaceAll("\\s+", " ");
	}

	public static boolean isWhite(String s) {
		return s == null || s.isBlank();
	}

	/**
	 * Turns an identifier into a label: "FirstName" and "first_name" give "First Name", "IBANLength"
	 * gives "IBAN Length".
	 */
	public static String makeLabel(String s) {
		// A null argument throws here, because replace is called on it.
		s = s.replace('_', ' ').trim();
		StringBuilder label = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A space goes before an upper-case letter that follows a lower-case one, or that ends
			// a run of capitals and starts a lower-case word. In "IBANLength", 'B', 'A' and 'N'
			// follow capitals and are followed by capitals, so they get no space, while 'L' has
			// 'N' before it and 'e' after it, so it does.
			if (i > 0 && Character.isUpperCase(c) && (Character.isLowerCase(s.charAt(i - 1))
				|| Character.isUpperCase(s.charAt(i - 1)) && i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1)))) {
				label.append(' ');
			}
			// The test looks at the source string, not the label being built, so only the first
			// character and characters after an original blank are raised. In "first name", 'f'
			// and 'n' become capitals.
			label.append(i == 0 || s.charAt(i - 1) == ' ' ? Character.toUpperCase(c) : c);
		}
		return label.toString();
	}

	public static String makeLabel(Class<?> c) {
		return makeLabel(c.getSimpleName());
	}

	/**
	 * True when the text is not empty and holds digits only.
	 */
	public static boolean isDigit(String s) {
		// Character.isDigit also accepts non-ASCII Unicode digits, not just '0' to '9'.
		return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
	}

	/**
	 * True when the text is not empty and holds letters only.
	 */
	public static boolean isLetter(String s) {
		return s != null && !s.isEmpty() && s.chars().allMatch(Character::isLetter);
	}

	public static String padLeft(String s, int length, char pad) {
		StringBuilder p = new StringBuilder();
		// When s is already length characters or longer, no pad is added and s is returned
		// unchanged. For example, padLeft("7", 2, '0') gives "07".
		for (int i = s.length(); i < length; i++) {
			p.append(pad);
		}
		return p.append(s).toString();
	}

	/**
	 * ISO 7064 MOD 97-10 check digits of a digit string: 98 minus the remainder of the digits
	 * followed by "00".
	 */
	public static int iso7064_97_10(String digits) {
		// Appending "00" multiplies the number by 100. For "1", 100 mod 97 is 3, so the result is
		// 95. Remainders 0 to 96 give results from 98 down to 2.
		return 98 - new BigInteger(digits + "00").mod(MathUtility.BigInteger_97).intValue();
	}

	/**
	 * Doubles each quote character, as in an SQL literal.
	 */
	public static String escape(String s, char quote) {
		// Example: escape("O'Neil", '\'') gives "O''Neil".
		return s.replace(String.valueOf(quote), "" + quote + quote);
	}

	public static String[] toArray(Collection<String> list) {
		// The zero-length array only supplies the element type, and toArray allocates one of the
		// right size.
		return list.toArray(new String[0]);
	}

	public static String firstCaps(String s) {
		// An empty string comes back unchanged, and a null one throws.
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Trims every element in place and returns the same array.
	 */
	public static String[] trim(String[] s) {
		for (int i = 0; i < s.length; i++) {
			// A null element throws, leaving the elements before it already trimmed.
			s[i] = s[i].trim();
		}
		return s;
	}

	public static int getCharCount(String s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Makes repeated entries unique in place: the second "Name" becomes "Name 2", the third "Name 3".
	 * Null entries are left alone.
	 */
	public static void tagDuplicates(String[] s) {
		Set<String> used = new HashSet<>();
		for (int i = 0; i < s.length; i++) {
			// Set.add returns false when the text is already there, which is what marks a repeat.
			if (s[i] != null && !used.add(s[i])) {
				int n = 2;
				// The search skips suffixes that are already taken, including entries that arrived
				// literally tagged. In {"Name","Name 2","Name"}, the third entry finds "Name 2"
				// used and becomes "Name 3".
				while (used.contains(s[i] + " " + n)) {
					n++;
				}
				// The tagged text goes into the set as well, so later entries cannot take the same
				// suffix.
				used.add(s[i] += " " + n);
			}
		}
	}
}
