/*
 * Reads back a file stored as rows of a database table named by cometFile, one row per FileName,
 * Version and Block. It loads one block at a time into the inherited ByteArrayInputStream buffer.
 * The read, skip and available overrides refill the buffer through loadMore when it runs dry, and
 * loadMore advances block after each successful query. A version of -1 means the highest stored
 * version, resolved on first load, and -2 stops loading for good. The first line of content is
 * taken as the owner.
 */
package com.calrovio.core;

import java.io.ByteArrayInputStream;

@Deprecated
public class DBInputStream extends ByteArrayInputStream {
  private String name, owner, cometFile;
  private int block, version;

  public DBInputStream(String name, String cometFile) {
    this(name, -1, cometFile);
  }

  public DBInputStream(String name, int version, String cometFile) {
    // Starts with a 32768-byte buffer and count 0, so the first loadMore supplies the data.
    super(new byte[32768], 0, 0);

    this.cometFile = cometFile;
    this.name = name;
    this.version = version;
    block = 0;
    loadMore();

    owner = "";
    int c;
    while ((c = read()) != -1 && c != '\n')
      owner += (char) c;
  }

  public boolean markSupported() {
    return false;
  }

  public int available() {
    int c = super.available();
    if (c > 0)
      return c;
    loadMore();
    return super.available();
  }

  public int read() {
    int c = super.read();
    // When the buffer runs dry, it fetches the next block and retries.
    if (c == -1 && loadMore())
      return super.read();
    return c;
  }

  public int read(byte b[], int off, int len) {
    // Keeps loading blocks until len bytes are read: with len 100 and 40 left in the buffer, it
    // reads 40, loads the next block and reads 60 more. It returns -1 only when nothing was read.
    int r = 0, i = super.read(b, off, len);
    r = i == -1 ? 0 : i;
    while (r < len && loadMore()) {
      i = super.read(b, off + r, len - r);
      r += i == -1 ? 0 : i;
    }
    if (i == -1 && r == 0)
      r = -1;
    return r;
  }

  public long skip(long pSkip) {
    long l = super.skip(pSkip);
    while (l < pSkip && loadMore())
      l += super.skip(pSkip - l);
    return l;
  }

  public int getVersion() {
    return version;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public String getDatbaseFileName() {
    return cometFile;
  }

  // doubles single quotes so the value can be embedded in an SQL string literal
  static String escape(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  private boolean loadMore() {
    if (version == -2)
      return false;
    if (version == -1) {
      version = DBInputStream.getVersion(name, cometFile);
      // getVersion gives -2 when no rows exist and -3 on a query failure; both become -2 so later
      // calls stop at once.
      if (version <= 0) {
        version = -2;
        return false;
      }
    }
    final RawSQL sql = new RawSQL();
    try {
      sql.setSQL("SELECT Content FROM " + cometFile + " WHERE Version = " + version + " AND FileName='" + escape(name) + "' AND Block=" + block);
      // A missing block marks the end of the file.
      if (!sql.execute() || sql.eoq()) {
        try {
          close();
          return false;
        } catch (Exception e) {
          return false;
        }
      } else
        block++;

      try {
        // Each block is read whole into the buffer. A read failure fails the stream.
        count = sql.getResult().getBinaryStream(1).readNBytes(buf, 0, buf.length);
        pos = 0;
      } catch (Exception e) {
        throw new SORuntimeException("Reading block " + (block - 1) + " of " + name, e);
      }
    } finally {
      sql.close();
    }
    if (count > 0)
      return true;
    return false;
  }

  public static int getVersion(String name, String cometFile) {
    int v = -2;
    final RawSQL sql = new RawSQL();
    try {
      // Max(Version) over no rows is NULL, which wasNull turns into -2.
      sql.execute("SELECT Max(Version) FROM " + cometFile + " WHERE FileName='" + escape(name) + "'");
      v = sql.getResult().getInt(1);
      if (sql.getResult().wasNull())
        v = -2;
    } catch (Exception e) {
      v = -3;
    } finally {
      sql.close();
    }
    return v;
  }

  public static boolean exists(String name, String cometFile) {
    if (getVersion(name, cometFile) > 0)
      return true;
    return false;
  }

  public static boolean exists(String name, int version, String cometFile) {
    final RawSQL sql = new RawSQL();
    try {
      sql.execute("SELECT 1 FROM " + cometFile + " WHERE FileName='" + escape(name) + "' AND Version=" + version);
      if (sql.eoq())
        return false;
      sql.cancel();
    } finally {
      sql.close();
    }
    return true;
  }
}
