/*
 * Country record whose four columns are registered in columns and exposed by getters in the same
 * order. The numeric country and currency codes can only be set while loading(), and validateData
 * checks the description and ISO code. Static lookups by number or by Id share two caches. Both
 * are filled together from list(Country.class) on first use and are not refreshed afterwards.
 */
package com.calrovio.core;

import com.calrovio.core.annotation.Column;

import java.util.Hashtable;

public class Country extends StoredObject {
  
  public static void columns(Columns c) {
    c.add("Country", "int");
    c.add("Currency", "smallint");
    c.add("Description", "char(30)");
    c.add("ISOCode", "char(2)");
  }

  private int country;
  private int currency;
  private String description;
  private String isoCode;

  public void setCountry(int value) {
    // Outside loading() this throws Set_Not_Allowed, so callers cannot change the number after
    // loading.
    if (!loading())
      throw new Set_Not_Allowed("Country");
    country = value;
  }

  @Column(order = 1)
  public int getCountry() {
    return country;
  }

  public void setCurrency(int value) {
    if (!loading())
      throw new Set_Not_Allowed("Currency");
    currency = value;
  }

  @Column(order = 2)
  public int getCurrency() {
    return currency;
  }

  public void setDescription(String value) {
    description = value;
  }

  @Column(order = 3)
  public String getDescription() {
    return description;
  }

  public void setISOCode(String value) {
    isoCode = value;
  }

  @Column(order = 4)
  public String getISOCode() {
    return isoCode;
  }
  
  @Override
  public void validateData() throws Exception {
    if (StringUtility.isWhite(description))
      throw new Invalid_Value("Description");
    // The code is packed and upper-cased before the length check, and the normalized value is kept
    // on the record.
    isoCode = StringUtility.pack(isoCode).toUpperCase();
    if (StringUtility.isWhite(isoCode) || isoCode.length() != 2)
      throw new Invalid_Value("ISO Code");
    super.validateData();
  }

  public Currency getLocalCurrency() {
    return Currency.get(currency);
  }

  public java.util.Currency getSystemCurrency() {
    return getLocalCurrency().get();
  }

  private static Hashtable<Integer, Country> countriesByInt = null;
  private static Hashtable<Id, Country> countries = null;

  private static void fill() {
    countries = new Hashtable<Id, Country>();
    countriesByInt = new Hashtable<Integer, Country>();
    for (Country c : list(Country.class)) {
      countries.put(c.getId(), c);
      countriesByInt.put(c.getCountry(), c);
    }
  }

  public static Country getCountry(int country) {
    // Both lookups test only countriesByInt, since fill creates the two maps together.
    if (countriesByInt == null) {
      Country.fill();
    }
    return countriesByInt.get(country);
  }

  public static Country getCountry(Id countryId) {
    if (countriesByInt == null) {
      Country.fill();
    }
    return countries.get(countryId);
  }
  
  public int getIBANLength() {
    return getIBANLength(country);
  }
  
  /**
   * Any country code not listed in the switch returns 0.
   */
  public static int getIBANLength(int country) {
    switch (country) {
    case 1:
      return 21;
    case 2:
      return 23;
    case 6:
      return 24;
    case 7:
      return 22;
    default:
      return 0;
    }
  }
  
}
