/*
 * Writes a file into a database table named by cometFile as 16 KB blocks, one inserted row per
 * block, in the layout DBInputStream reads back. The constructor puts a header at the front of the
 * first block: the database user name and the server date, ended by a newline. pos set to -1 marks
 * the stream as failed, and every later write or flush then throws IOException. close flushes the
 * last partial block.
 */
package com.calrovio.core;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

@Deprecated
public class DBOutputStream extends OutputStream {
  private String name, owner, cometFile;
  private int block, pos, version;
  private byte buf[] = new byte[16 * 1024];

  public DBOutputStream(String name, String cometFile) {
    this(name, -1, cometFile);
  }

  public DBOutputStream(String name, int version, String cometFile) {
    super();

    this.name = name;
    this.cometFile = cometFile;
    block = 0;
    this.version = version;
    final RawSQL sql = new RawSQL();
    try {
      if (sql.execute("SELECT suser_name(),getdate()")) {
        owner = sql.getResult().getString(1).trim() + "/" + sql.getResult().getString(2).trim();
        // Each char is cast to a byte, keeping only its low eight bits.
        for (pos = 0; pos < owner.length(); pos++)
          buf[pos] = (byte) owner.charAt(pos);
        buf[pos++] = '\n';
      } else
        pos = -1;
    } catch (SQLException e) {
      pos = -1;
    } finally {
      sql.close();
    }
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

  public void write(int b) throws IOException {
    if (pos == -1)
      throw new IOException();
    buf[pos] = (byte) (b & 0xFF);
    pos++;
    if (pos == buf.length) {
      writeOut();
      pos = 0;
    }
  }

  public void close() throws IOException {
    writeOut();
  }

  private void writeOut() throws IOException {
    // An empty buffer writes no row.
    if (pos == 0)
      return;
    if (pos == -1)
      throw new IOException();

    // With version -1 the version is chosen at the first flush: no stored rows gives 1, a highest
    // stored version of 3 gives 4, and a lookup failure fails the stream.
    if (version == -1) {
      version = getVersion(name, cometFile);

      switch (version) {
      case -3:
        pos = -1;
        throw new IOException();
      case -2:
        version = 1;
        break;
      default:
        version++;
        break;
      }
    }

    PreparedStatement p;
    final RawSQL sql = new RawSQL();
    try {
      p = sql.prepare("INSERT INTO " + cometFile + "(FileName,Version,Block,Content) VALUES('" + DBInputStream.escape(name) + "'," + version + "," + block + ",?)");
      byte c[];
      if (p == null) {
        pos = -1;
        throw new IOException();
      } else if (pos < buf.length) {
        c = new byte[pos];
        System.arraycopy(buf, 0, c, 0, pos);
      } else
        c = buf;
      p.setBytes(1, c);
      p.executeUpdate();
    } catch (Throwable error) {
      pos = -1;
      throw new IOException(error.getClass().getName() + "/" + error.getMessage());
    } finally {
      sql.close();
    }

    // Advances only after a successful insert, and the buffer starts again from the front.
    block++;
    pos = 0;
  }

  public static int getVersion(String name, String cometFile) {
    return DBInputStream.getVersion(name, cometFile);
  }

  public static boolean exists(String name, String cometFile) {
    if (DBInputStream.getVersion(name, cometFile) > 0)
      return true;
    return false;
  }

  public static boolean exists(String name, int version, String cometFile) {
    return DBInputStream.exists(name, version, cometFile);
  }
}
