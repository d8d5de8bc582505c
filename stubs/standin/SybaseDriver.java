// Stand-in for Sybase ASE: a JDBC driver for jdbc:sybase:Tds:HOST:PORT/DB that hands the work to
// MariaDB (Connector/J) at the same host and port, translating each SQL text with TSql.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SybaseDriver implements Driver {
  private static final Pattern URL = Pattern.compile("jdbc:sybase:Tds:([^:/]+):(\\d+)(?:/([^?;]*))?.*", Pattern.CASE_INSENSITIVE);
  /** Statement methods whose first argument is SQL text. */
  private static final Set<String> SQL_METHODS = Set.of("execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

  static {
    // Connector/J would log every SQL error on the console; jConnect does not.
    if (System.getProperty("mariadb.logging.disable") == null) System.setProperty("mariadb.logging.disable", "true");
    try {
      DriverManager.registerDriver(new SybaseDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    Matcher m = url == null ? null : URL.matcher(url);
    if (m == null || !m.matches()) return null;
    // Only user and password are passed on, and the URL pattern's trailing .* drops anything after
    // the database name. jConnect connection properties given in info or after a ? therefore have
    // no effect here, where jConnect would apply them.
    Properties p = new Properties();
    if (info != null) {
      if (info.getProperty("user") != null) p.setProperty("user", info.getProperty("user"));
      if (info.getProperty("password") != null) p.setProperty("password", info.getProperty("password"));
    }
    // nullDatabaseMeansCurrent: metadata lookups with a null catalog see the current database, as on Sybase.
    Connection raw = DriverManager.getConnection("jdbc:mariadb://" + m.group(1) + ":" + m.group(2) + "/"
      + (m.group(3) == null ? "" : m.group(3)) + "?allowMultiQueries=true&nullDatabaseMeansCurrent=true", p);
    Connection[] self = new Connection[1];
    self[0] = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
      (proxy, method, args) -> {
        String n = method.getName();
        if (n.equals("nativeSQL")) return TSql.translate((String) args[0], raw);
        if (n.startsWith("prepare")) args[0] = TSql.translate((String) args[0], raw);
        Object r = call(raw, proxy, method, args);
        if (n.equals("getMetaData")) return metaData((DatabaseMetaData) r);
        return r instanceof Statement ? wrap((Statement) r, method.getReturnType(), raw, self[0]) : r;
      });
    return self[0];
  }

  /** Wraps a Statement, PreparedStatement or CallableStatement so that SQL text handed to it is translated. */
  private static Object wrap(Statement s, Class<?> type, Connection raw, Connection con) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
      (proxy, method, args) -> {
        if (method.getName().equals("getConnection")) return con;
        if (SQL_METHODS.contains(method.getName()) && args != null && args[0] instanceof String)
          args[0] = TSql.translate((String) args[0], raw);
        return call(s, proxy, method, args);
      });
  }

  /** Metadata whose getColumns gives each column's type by its Sybase name (TSql.sybaseType). */
  private static DatabaseMetaData metaData(DatabaseMetaData md) {
    return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
      (proxy, method, args) -> {
        Object r = call(md, proxy, method, args);
        if (!method.getName().equals("getColumns")) return r;
        ResultSet rs = (ResultSet) r;
        // Only getString("TYPE_NAME") gives the Sybase name. Reading that column by its index, 6,
        // still gives MariaDB's name, while Sybase's metadata reports its own type names either
        // way.
        return Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (p, m, a) ->
          m.getName().equals("getString") && "TYPE_NAME".equals(a[0])
            ? TSql.sybaseType(rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE")) : call(rs, p, m, a));
      });
  }

  private static Object call(Object target, Object proxy, Method method, Object[] args) throws Throwable {
    if (method.getName().equals("equals") && args != null && args.length == 1) return proxy == args[0];
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && URL.matcher(url).matches();
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
