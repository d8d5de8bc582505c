// Stand-in for Sybase ASE: translates the T-SQL shapes this library sends into MariaDB SQL.
// It works on tokens, so string literals ('...' with '' escapes) are never touched and comments
// are dropped. A statement shape it does not know fails with an SQLException quoting the text.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TSql {
  /** A token: its text, the white space before it, its kind (w word, s string, n number, p other), whether a line starts before it. */
  private record Tok(String pre, String text, char kind, boolean nl) {
    String u() { return kind == 'w' ? text.toUpperCase() : text; }
  }

  private static final Set<String> STARTERS = Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "CREATE", "DROP", "ALTER",
    "GRANT", "REVOKE", "USE", "PRINT", "EXEC", "EXECUTE", "DECLARE", "IF", "ELSE", "BEGIN", "END", "RAISERROR", "RETURN",
    "COMMIT", "ROLLBACK", "TRUNCATE", "GOTO", "WHILE");
  private static final Set<String> CONSTRAINTS = Set.of("CONSTRAINT", "PRIMARY", "FOREIGN", "UNIQUE", "CHECK", "KEY", "INDEX");
  /** The wrapper procedure that Install writes for "Proc: " lines. */
  private static final Pattern PROC = Pattern.compile("(?is)\\s*CREATE\\s+PROCEDURE\\s+(\\w+)(.*?)\\s+AS\\s+BEGIN\\s+TRAN\\s+"
    + "EXECUTE\\s+([\\w.]+)(.*?)\\s+IF\\s+@@transtate\\s*>\\s*1\\s+OR\\s+@@error\\s*>\\s*0\\s+GOTO\\s+error\\s+COMMIT\\s+TRAN\\s+"
    + "RETURN\\s+error:\\s+RAISERROR\\s+\\d+\\s*,?\\s*'((?:[^']|'')*)'\\s+ROLLBACK\\s+TRAN\\s*");

  private final String sql;
  private final Connection con;
  private final List<Tok> ts;
  private int p;
  private String inserted; // inside a trigger body: the derived table that stands for "inserted"

  private TSql(String sql, Connection con) {
    this.sql = sql;
    this.con = con;
    ts = lex(sql);
  }

  /** Translates a T-SQL batch; con (the MariaDB connection) is used to read a trigger table's columns. */
  static String translate(String sql, Connection con) throws SQLException {
    if (sql == null) return null;
    Matcher m = PROC.matcher(sql);
    if (m.matches()) return proc(m);
    TSql t = new TSql(sql, con);
    List<String> out = new ArrayList<>();
    while (t.p < t.ts.size()) {
      String s = t.stmt(true);
      if (s != null) out.add(s);
    }
    return out.isEmpty() ? "DO 0" : String.join(";\n", out);
  }

  private static List<Tok> lex(String s) {
    List<Tok> r = new ArrayList<>();
    StringBuilder pre = new StringBuilder();
    boolean nl = true;
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        nl |= c == '\n';
        pre.append(c);
        i++;
        continue;
      }
      if (s.startsWith("--", i)) {
        int e = s.indexOf('\n', i);
        i = e < 0 ? n : e;
        continue;
      }
      if (s.startsWith("/*", i)) {
        int e = s.indexOf("*/", i + 2);
        i = e < 0 ? n : e + 2;
        pre.append(' ');
        continue;
      }
      int j = i + 1;
      char k;
      if (c == '\'' || c == '"' || c == '`') {
        k = 's';
        while (j < n && (s.charAt(j) != c || j + 1 < n && s.charAt(j + 1) == c && j++ >= 0)) j++;
        j = Math.min(j + 1, n);
      } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
        k = 'w';
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_@#$".indexOf(s.charAt(j)) >= 0)) j++;
      } else if (Character.isDigit(c)) {
        k = 'n';
        while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.' && j + 1 < n && Character.isDigit(s.charAt(j + 1)))) j++;
      } else {
        k = 'p';
        if (j < n && Set.of("<>", "!=", "<=", ">=").contains(s.substring(i, j + 1))) j++;
      }
      r.add(new Tok(pre.toString(), s.substring(i, j), k, nl));
      pre.setLength(0);
      nl = false;
      i = j;
    }
    return r;
  }

  private SQLException unknown() {
    return new SQLException("Sybase stand-in cannot translate this statement: " + sql, "42000");
  }

  private boolean at(int i, String word) {
    return i < ts.size() && ts.get(i).u().equals(word);
  }

  private boolean starter(Tok t) {
    return t.kind == 'w' && STARTERS.contains(t.u());
  }

  /** The tokens of an ordinary statement: up to a line that starts another statement, or ELSE/END. */
  private List<Tok> collect() {
    int start = p, depth = 0;
    boolean body = false; // a SELECT or VALUES seen at depth 0
    String first = ts.get(start).u();
    for (; p < ts.size(); p++) {
      Tok t = ts.get(p);
      String u = t.u();
      if (p > start && depth == 0) {
        if (u.equals("ELSE") || u.equals("END")) break;
        // A new statement is recognised only where its keyword starts a line, so two statements on
        // one line are read as one. Sybase splits a batch at such keywords wherever they stand.
        if (t.nl && starter(t)) {
          String prev = ts.get(p - 1).u();
          boolean more = u.equals("SELECT") && (Set.of("UNION", "ALL", "AS", "(").contains(prev)
            || !body && (first.equals("INSERT") || first.equals("CREATE") && at(start + 1, "VIEW")));
          if (!more) break;
        }
        if (u.equals("SELECT") || u.equals("VALUES")) body = true;
      }
      if (u.equals("(") || u.equals("CASE")) depth++;
      else if (u.equals(")") || u.equals("END") && depth > 0) depth--;
    }
    return ts.subList(start, p);
  }

  /** Writes tokens back as text: a..b becomes a.b, Decimal is quoted, inserted is replaced in a trigger. */
  private String emit(List<Tok> l) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < l.size(); i++) {
      Tok t = l.get(i);
      String x = t.text, next = i + 1 < l.size() ? l.get(i + 1).text : "";
      if (x.equals(".") && next.equals(".")) continue;
      if (t.kind == 'w' && x.equalsIgnoreCase("decimal") && !next.equals("(")) x = "`" + x + "`";
      else if (inserted != null && t.kind == 'w' && x.equalsIgnoreCase("inserted") && !next.equals(".")
        && !(i > 0 && l.get(i - 1).text.equals("."))) x = inserted;
      b.append(b.length() == 0 ? "" : t.pre).append(x);
    }
    return b.toString();
  }

  private String stmt(boolean top) throws SQLException {
    Tok t = ts.get(p);
    String u = t.u(), u1 = p + 1 < ts.size() ? ts.get(p + 1).u() : "";
    switch (u) {
      case "DECLARE": // MariaDB user variables need no declaration
        // The declared type is dropped, so the variable takes the type of whatever value it is
        // first given, unlike Sybase, where DECLARE fixes the type.
        for (p++; p < ts.size() && !starter(ts.get(p)); p++) ;
        return null;
      case "EXEC": case "EXECUTE":
        return exec();
      case "IF":
        return ifStmt(top);
      case "BEGIN": {
        // Sybase accepts a BEGIN ... END block at the top of a batch; here it is refused.
        if (top) throw unknown();
        List<String> l = new ArrayList<>();
        for (p++; p < ts.size() && !at(p, "END"); ) {
          String s = stmt(false);
          if (s != null) l.add(s);
        }
        if (p++ >= ts.size()) throw unknown();
        return String.join("; ", l);
      }
      case "RAISERROR": {
        // The error number is skipped and only the message reaches MariaDB, so callers do not get
        // the number that Sybase would report.
        p++;
        if (p < ts.size() && ts.get(p).kind == 'n') p++;
        if (at(p, ",")) p++;
        if (p >= ts.size() || ts.get(p).kind != 's') throw unknown();
        return "SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT=" + ts.get(p++).text; // 45000 would reach JDBC as SQLTransientConnectionException
      }
      case "PRINT": {
        // Sybase's PRINT sends a message and no rows; here the text comes back as a one-row result
        // set.
        List<Tok> l = collect();
        return "SELECT " + emit(l.subList(1, l.size()));
      }
      case "CREATE":
        if (u1.equals("TRIGGER")) return trigger();
        if (u1.equals("TABLE")) return table(collect());
        if (Set.of("VIEW", "INDEX", "UNIQUE").contains(u1)) return emit(collect());
        throw unknown();
      case "DROP":
        if (u1.equals("INDEX")) return dropIndex(collect());
        if (Set.of("VIEW", "TABLE", "TRIGGER", "PROCEDURE").contains(u1)) return emit(collect());
        throw unknown();
      case "ALTER":
        if (u1.equals("TABLE")) return alter(collect());
        throw unknown();
      case "GRANT": {
        List<Tok> l = new ArrayList<>(collect());
        int on = 0;
        while (on < l.size() && !l.get(on).u().equals("ON")) on++;
        if (on == l.size()) throw unknown();
        if (l.get(1).u().startsWith("EXEC")) {
          l.set(1, new Tok(" ", "EXECUTE", 'w', false));
          l.add(on + 1, new Tok(" ", "PROCEDURE", 'w', false));
        }
        return emit(l);
      }
      case "SELECT": case "INSERT": case "UPDATE": case "DELETE": case "USE":
        return emit(collect());
      default:
        throw unknown();
    }
  }

  /** EXEC name args becomes CALL name(values): @p=value keeps the value, @p=@v OUTPUT passes @v. */
  private String exec() throws SQLException {
    if (++p >= ts.size() || ts.get(p).kind != 'w') throw unknown();
    int s = p++;
    while (at(p, ".")) {
      while (at(p, ".")) p++;
      if (p >= ts.size() || ts.get(p++).kind != 'w') throw unknown();
    }
    String name = emit(ts.subList(s, p));
    List<String> args = new ArrayList<>();
    while (p < ts.size() && !(args.isEmpty() && starter(ts.get(p)))) {
      // The @p= name is dropped and arguments are passed in the order written, while Sybase binds
      // named arguments to parameters by name in any order.
      if (ts.get(p).text.startsWith("@") && at(p + 1, "=")) p += 2;
      String v = at(p, "-") || at(p, "+") ? ts.get(p++).text : "";
      if (p >= ts.size() || ts.get(p).kind == 'p') throw unknown();
      args.add(v + ts.get(p++).text);
      if (at(p, "OUTPUT") || at(p, "OUT")) p++;
      if (!at(p, ",")) break;
      p++;
    }
    return "CALL " + name + "(" + String.join(", ", args) + ")";
  }

  private static final Pattern SYSOBJECTS =
    Pattern.compile("EXISTS \\( SELECT \\* FROM (\\w+ \\. \\. )?SYSOBJECTS WHERE NAME = '[^']*' AND TYPE = '(U|V|P|TR)' \\)");

  /** IF cond stmt [ELSE stmt] becomes IF cond THEN ...; [ELSE ...;] END IF (in a block at top level). */
  private String ifStmt(boolean top) throws SQLException {
    int s = ++p, depth = 0;
    for (; p < ts.size() && !(depth == 0 && starter(ts.get(p))); p++) {
      if (at(p, "(")) depth++;
      else if (at(p, ")")) depth--;
    }
    if (p >= ts.size()) throw unknown();
    List<Tok> cond = ts.subList(s, p);
    String norm = String.join(" ", cond.stream().map(Tok::u).toList());
    if (SYSOBJECTS.matcher(norm).matches() && at(p, "DROP") && p + 2 < ts.size()
        && Set.of("TABLE", "VIEW", "PROCEDURE", "TRIGGER").contains(ts.get(p + 1).u())) {
      List<Tok> l = collect(); // DROP ... IF EXISTS does nothing when the object is absent or of another kind
      return "DROP " + l.get(1).u() + " IF EXISTS " + emit(l.subList(2, l.size()));
    }
    String then = stmt(false), other = null;
    if (then == null) throw unknown();
    if (at(p, "ELSE")) {
      p++;
      if (p >= ts.size() || (other = stmt(false)) == null) throw unknown();
    }
    String r = "IF " + emit(cond) + " THEN " + then + ";" + (other == null ? "" : " ELSE " + other + ";") + " END IF";
    return top ? "BEGIN NOT ATOMIC " + r + "; END" : r;
  }

  /** CREATE TRIGGER n ON t FOR INSERT AS body: a row trigger where inserted is a one-row derived table of NEW. */
  private String trigger() throws SQLException {
    int s = p += 2;
    while (p < ts.size() && !at(p, "ON")) p++;
    String name = emit(ts.subList(s, p));
    s = ++p;
    while (p < ts.size() && !at(p, "FOR")) p++;
    String table = emit(ts.subList(s, p));
    if (!at(p + 1, "INSERT") || !at(p + 2, "AS") || (p += 3) >= ts.size()) throw unknown();
    Set<String> used = new java.util.HashSet<>(); // only the columns the body names go into the derived table
    for (Tok t : ts.subList(p, ts.size())) used.add(t.u());
    List<String> cols = new ArrayList<>();
    String[] q = table.replace("`", "").split("\\.");
    try (PreparedStatement ps = con.prepareStatement("SELECT COLUMN_NAME FROM information_schema.COLUMNS"
        + " WHERE TABLE_SCHEMA=COALESCE(?, DATABASE()) AND TABLE_NAME=? ORDER BY ORDINAL_POSITION")) {
      ps.setString(1, q.length > 1 ? q[0] : null);
      ps.setString(2, q[q.length - 1]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          if (used.contains(rs.getString(1).toUpperCase())) cols.add("NEW.`" + rs.getString(1) + "` AS `" + rs.getString(1) + "`");
      }
    }
    if (cols.isEmpty()) throw new SQLException("Sybase stand-in: no table " + table + " for the trigger: " + sql, "42S02");
    inserted = "(SELECT " + String.join(", ", cols) + ") inserted";
    try {
      // The trigger fires once for each inserted row, with inserted holding just that row. A
      // Sybase FOR INSERT trigger fires once per statement, with inserted holding all its rows.
      // Only FOR INSERT triggers are accepted here.
      return "CREATE TRIGGER " + name + " AFTER INSERT ON " + table + " FOR EACH ROW BEGIN " + stmt(false) + "; END";
    } finally {
      inserted = null;
    }
  }

  /** CREATE TABLE: the trailing comma is dropped and column types are mapped. */
  private String table(List<Tok> l) throws SQLException {
    int i = 0, depth = 0;
    while (i < l.size() && !l.get(i).text.equals("(")) i++;
    String head = emit(l.subList(0, i));
    List<String> items = new ArrayList<>();
    for (int s = ++i; i < l.size(); i++) {
      String x = l.get(i).text;
      if (depth == 0 && (x.equals(",") || x.equals(")"))) {
        if (i > s) items.add(column(l.subList(s, i)));
        s = i + 1;
        if (x.equals(")")) break;
      } else if (x.equals("(")) depth++;
      else if (x.equals(")")) depth--;
    }
    if (i >= l.size()) throw unknown();
    return (head + " (" + String.join(", ", items) + ") " + emit(l.subList(i + 1, l.size()))).trim();
  }

  /** A column definition "name type rest" with its type mapped; constraints pass. */
  private String column(List<Tok> e) {
    if (e.size() < 2 || CONSTRAINTS.contains(e.get(0).u())) return emit(e);
    StringBuilder type = new StringBuilder(e.get(1).text);
    int k = 2;
    if (at(e, k, "(")) while (k < e.size() && !type.toString().endsWith(")")) type.append(e.get(k++).text);
    return (emit(e.subList(0, 1)) + " " + mapType(type.toString()) + " " + emit(e.subList(k, e.size()))).trim();
  }

  private static boolean at(List<Tok> l, int i, String text) {
    return i < l.size() && l.get(i).text.equals(text);
  }

  /** ALTER TABLE t ADD c type ...: the type is mapped; other forms pass. */
  private String alter(List<Tok> l) {
    int i = 0;
    while (i < l.size() && !l.get(i).u().equals("ADD")) i++;
    if (i + 2 >= l.size() || CONSTRAINTS.contains(l.get(i + 1).u())) return emit(l);
    return emit(l.subList(0, i + 1)) + " " + column(l.subList(i + 1, l.size()));
  }

  /** DROP INDEX t.i becomes DROP INDEX IF EXISTS i ON t. */
  private String dropIndex(List<Tok> l) throws SQLException {
    List<String> names = new ArrayList<>();
    for (Tok t : l.subList(2, l.size()))
      if (t.kind == 'w') names.add(t.text);
      else if (!t.text.equals(".")) throw unknown();
    if (names.size() < 2) throw unknown();
    return "DROP INDEX IF EXISTS " + names.get(names.size() - 1) + " ON " + String.join(".", names.subList(0, names.size() - 1));
  }

  /** The size of the VARCHAR that stands for Sybase's text (sybaseType reads it back as text). */
  private static final int TEXT_SIZE = 768;

  private static String mapType(String t) {
    switch (t.replaceAll("\\s*\\(.*", "").toLowerCase()) {
      case "bit": return "TINYINT(1)";
      // Sybase text holds up to about 2 GB, while this column holds at most 768 characters.
      case "text": return "VARCHAR(" + TEXT_SIZE + ")";
      case "image": return "LONGBLOB";
      case "datetime": return "DATETIME(3)";
      default: return t;
    }
  }

  /** The Sybase name of a MariaDB column type, the reverse of mapType. */
  static String sybaseType(String t, int size) {
    switch (t.toUpperCase()) {
      case "DECIMAL": return "numeric";
      case "BOOLEAN": return "bit";
      case "LONGBLOB": return "image";
      default: return t.equalsIgnoreCase("VARCHAR") && size == TEXT_SIZE ? "text" : t;
    }
  }

  /** The Proc wrapper: a procedure that calls its target in a transaction, rolls back and signals on any error. */
  private static String proc(Matcher m) throws SQLException {
    List<String> params = new ArrayList<>(), args = new ArrayList<>();
    Pattern param = Pattern.compile("(?is)@(\\w+)\\s+(\\w+\\s*(?:\\([^)]*\\))?)\\s*(OUTPUT|OUT)?");
    for (String d : split(m.group(2))) {
      Matcher pm = param.matcher(d);
      if (!pm.matches()) throw new SQLException("Sybase stand-in cannot translate this parameter: " + d + " in: " + m.group(), "42000");
      params.add((pm.group(3) == null ? "IN `" : "INOUT `") + pm.group(1) + "` " + mapType(pm.group(2).trim()));
    }
    for (String a : split(m.group(4))) args.add("`" + a.replaceAll("(?i)^@|\\s+(OUTPUT|OUT)$", "") + "`");
    // The wrapper's RAISERROR number is matched but not used. On failure the caller gets SQLSTATE
    // HY000 with the message, not Sybase's error number.
    return "CREATE PROCEDURE " + m.group(1) + "(" + String.join(", ", params) + ")\nBEGIN\n"
      + "DECLARE standin_tx INT DEFAULT @@in_transaction;\n"
      + "DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT='" + m.group(5) + "'; END;\n"
      + "IF standin_tx = 0 THEN START TRANSACTION; END IF;\n"
      + "CALL " + m.group(3).replace("..", ".") + "(" + String.join(", ", args) + ");\n"
      + "IF standin_tx = 0 THEN COMMIT; END IF;\nEND";
  }

  /** Splits a list at the commas outside parentheses; blank items are left out. */
  private static List<String> split(String s) {
    List<String> r = new ArrayList<>();
    int depth = 0, start = 0;
    for (int i = 0; i <= s.length(); i++) {
      char c = i < s.length() ? s.charAt(i) : ',';
      if (c == '(') depth++;
      else if (c == ')') depth--;
      else if (c == ',' && depth == 0) {
        if (!s.substring(start, i).isBlank()) r.add(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    return r;
  }
}
