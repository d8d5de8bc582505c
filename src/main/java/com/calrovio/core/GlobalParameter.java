/*
 * Reads program parameters from the ParameterGlobal table, keyed by program, parameter and
 * country, or from ParameterSpecific, which also keys on zone and branch. Each public method
 * builds a SELECT with quote-escaped names, runs it through RawSQL, reads the first column of the
 * first row and closes the query in a finally block.
 */
package com.calrovio.core;

public final class GlobalParameter {
  /**
   * True only when the stored value is above 0; a missing row yields -1 and therefore false.
   */
  public static boolean required(String programName, String parameterName, int country) throws Exception {
    if (getInt(sql(programName, parameterName, country)) > 0) return true;
    return false;
  }

  public static String getParameter(String programName, String parameterName, int country) throws Exception {
    return getString(sql(programName, parameterName, country));
  }

  public static boolean required(String programName, String parameterName, int country, int zone, int branch) throws Exception {
    if (getInt(sql(programName, parameterName, country, zone, branch)) > 0) return true;
    return false;
  }

  public static String getParameter(String programName, String parameterName, int country, int zone, int branch) throws Exception {
    return getString(sql(programName, parameterName, country, zone, branch));
  }

  // Escapes single quotes for use inside an SQL string literal
  private static String quote(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  private static String sql(String programName, String parameterName, int country) throws Exception {
    return "SELECT ParameterValue FROM ParameterGlobal WHERE ProgramName='" + quote(programName) + "' AND ParameterName='" + quote(parameterName) + "' AND Country=" + country;
  }

  private static String sql(String programName, String parameterName, int country, int zone, int branch) throws Exception {
    return "SELECT ParameterValue FROM ParameterSpecific WHERE ProgramName='" + quote(programName) + "' AND ParameterName='" + quote(parameterName) + "' AND Country=" + country + " AND Zone=" + zone + " AND Branch=" + branch;
  }

  private static int getInt(String sql) throws Exception {
    RawSQL q = new RawSQL(sql);
    try {
      q.execute();
      if (q.eoq()) return -1;
      return q.getResult().getInt(1);
    }
    finally {
      q.close();
    }
  }

  private static String getString(String sql) throws Exception {
    RawSQL q = new RawSQL(sql);
    try {
      q.execute();
      // A missing row gives an empty string, while a found value is returned trimmed.
      if (q.eoq()) return "";
      return q.getResult().getString(1).trim();
    }
    finally {
      q.close();
    }
  }
}
