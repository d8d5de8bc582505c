/*
 * Stores a named entity with a three-character currency code; accounts and tests point to it by
 * its id. The getters and setters are plain field accessors used when the row is loaded or saved.
 */
package com.calrovio.core;

/**
 * An entity of the bank (such as a branch) that users and accounts belong to, with its currency
 * code.
 */
public class SystemEntity extends StoredObject {

	public static void columns(Columns columns) {
		columns.add("Name", "char(40)");
		columns.add("Currency", "char(3)");
	}

	private String name;
	private String currency;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	@Override
	public String toString() {
		// The name doubles as the display text, and it is null until setName is called.
		return name;
	}
}
