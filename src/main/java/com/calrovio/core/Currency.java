/*
 * Currency record with a numeric code, a symbol and decimal settings. Its static lookups cache
 * results in two maps, one by number and one by Id. Only currencies numbered below 1000 enter the
 * caches; others are read from storage on every call. get(String) searches the cache alone, so it
 * finds only currencies already fetched by number or Id.
 */
package com.calrovio.core;

import java.util.Hashtable;

public class Currency extends StoredObject implements SystemCurrency {

  public static void columns(Columns c) {
    c.add("Currency", "smallint");
    c.add("Description", "char(30)");
    c.add("Decimal", "tinyint");
    c.add("Symbol", "char(3)");
    c.add("DecimalName", "char(10)");
    c.add("Residency", "smallint");
  }

  public static void indices(Indices i) {
    i.add("Currency", true, true);
    i.add("Symbol");
  }

  private int currency;
  private String description;
  private int decimal;
  private String symbol;
  private String decimalName;
  private int residency;

  private static Hashtable<Integer, Currency> currenciesByInt = new Hashtable<Integer, Currency>();
  private static Hashtable<Id, Currency> currencies = new Hashtable<Id, Currency>();

  public void setCurrency(int value) {
    if (!loading())
      throw new Set_Not_Allowed("Currency");
    currency = value;
  }

  public int getCurrency() {
    return currency;
  }

  public void setDescription(String value) {
    description = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDecimal(int value) {
    decimal = value;
  }

  public int getDecimal() {
    return decimal;
  }

  public void setSymbol(String value) {
    symbol = value;
  }

  public String getSymbol() {
    return symbol;
  }

  public void setDecimalName(String value) {
    decimalName = value;
  }

  public String getDecimalName() {
    return decimalName;
  }

  public void setResidency(int value) {
    residency = value;
  }

  public int getResidency() {
    return residency;
  }

  public static Currency get(int currency) {
    // For 42, a cache hit returns at once, while a miss queries "Currency = 42" and caches the
    // result; for 1500 the cache is skipped both ways.
    if (currency < 1000) {
      Currency c = currenciesByInt.get(currency);
      if (c != null)
        return c;
    }
    final Currency c = Currency.get(Currency.class, "Currency = " + currency);
    if (c != null && currency < 1000) {
      currenciesByInt.put(c.getCurrency(), c);
      currencies.put(c.getId(), c);
    }
    return c;
  }

  /**
   * Checks the Id cache first; on a miss it loads by Id and caches under both keys when the number
   * is below 1000.
   */
  public static Currency getCurrency(Id currencyId) {
    Currency c = currencies.get(currencyId);
    if (c != null)
      return c;
    c = Currency.get(Currency.class, currencyId);
    if (c != null && c.getCurrency() < 1000) {
      currenciesByInt.put(c.getCurrency(), c);
      currencies.put(c.getId(), c);
    }
    return c;
  }

  public static Currency get(String symbol) {
    // Returns null when no cached currency has this symbol, even if one exists in storage.
    symbol = StringUtility.pack(symbol).toUpperCase();
    for (final Currency c : currencies.values()) {
      if (c.getSymbol().equalsIgnoreCase(symbol))
        return c;
    }
    return null;
  }

  /**
   * java.util.Currency.getInstance throws IllegalArgumentException when the symbol is not an ISO
   * 4217 code.
   */
  @Override
  public java.util.Currency get() {
    return java.util.Currency.getInstance(getSymbol());
  }
}
