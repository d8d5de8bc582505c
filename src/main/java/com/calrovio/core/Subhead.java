/*
 * Stores a ledger sub-head row with its description, ledger type and two-character IBAN code, and
 * maps between sub-head numbers and IBAN codes by querying the table on each call. columns and
 * indices describe the table, the static lookups each read the first matching row, and the setters
 * and getters carry the fields when an object is loaded or saved.
 */
package com.calrovio.core;

/**
 * A ledger sub-head (product code) with its ledger type and the two-character code it has in
 * IBANs.
 */
public class Subhead extends StoredObject {

	public static void columns(Columns columns) {
		columns.add("Subhead", "int");
		columns.add("Description", "char(40)");
		columns.add("LedgerType", "int");
		columns.add("IBANCode", "char(2)");
	}

	public static void indices(Indices indices) {
		indices.add("Subhead", true, true);
	}

	private int subhead;
	private String description;
	private int ledgerType;
	/**
	 * Starts as "" rather than null. getIBANCode(int) treats blank and null alike.
	 */
	private String ibanCode = "";

	public static Subhead getSubhead(Id id) {
		return get(Subhead.class, id);
	}

	public static Subhead get(int subhead) {
		// first returns null when the list has no row, so callers must check for null.
		return first(list(null, Subhead.class, "Subhead=?", null, subhead));
	}

	/**
	 * The IBAN code of the sub-head, null when it has none.
	 */
	public static String getIBANCode(int subhead) {
		Subhead s = get(subhead);
		// A blank code counts as no code, and a set code is trimmed before it is returned.
		return s == null || StringUtility.isWhite(s.ibanCode) ? null : s.ibanCode.trim();
	}

	/**
	 * The sub-head whose IBAN code is that number, 0 when none.
	 */
	public static int getSubheadForIBANCode(int code) {
		// The number is zero-padded to the column's two characters, so code 5 is looked up as "05"
		// and 11 as "11".
		return getSubheadForIBANCode(StringUtility.padLeft(code + "", 2, '0'));
	}

	public static int getSubheadForIBANCode(String code) {
		Subhead s = first(list(null, Subhead.class, "IBANCode=?", null, code));
		// 0 signals that no sub-head carries the code.
		return s == null ? 0 : s.subhead;
	}

	public void setSubhead(int subhead) {
		// The number may be set only while loading() is true; at any other time this throws
		// Set_Not_Allowed.
		if (!loading())
			throw new Set_Not_Allowed("Subhead");
		this.subhead = subhead;
	}

	public int getSubhead() {
		return subhead;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setLedgerType(int ledgerType) {
		this.ledgerType = ledgerType;
	}

	public int getLedgerType() {
		return ledgerType;
	}

	public void setIBANCode(String ibanCode) {
		this.ibanCode = ibanCode;
	}

	public String getIBANCode() {
		return ibanCode;
	}
}
