/*
 * Tests the streams that store a file as numbered blocks in the Files table, one row per block and
 * version. write sends content through both single-byte and array writes. The reads then check the
 * version, owner, exact bytes, skips across blocks and end of stream. start recreates the table,
 * so every run begins with no versions; both tests share it under distinct file names.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Files written in versions of 16 KB blocks into a table and read back.
 */
class DBStreamTest {

	static final String FILES = "Files";

	@BeforeAll
	static void start() throws Exception {
		DB.start();
		// Uses the sysobjects guard and the image type, Transact-SQL syntax.
		DB.sql("IF EXISTS(SELECT 1 FROM sysobjects WHERE name='Files' AND type='U') DROP TABLE Files",
			"CREATE TABLE Files(FileName varchar(80) NOT NULL, Version int NOT NULL, Block int NOT NULL, Content image NOT NULL)");
	}

	static byte[] data(int length, long seed) {
		byte[] b = new byte[length];
		// A fixed seed gives the same bytes every run, so a failure repeats.
		new Random(seed).nextBytes(b);
		return b;
	}

	static void write(String name, byte[] content) throws IOException {
		DBOutputStream out = new DBOutputStream(name, FILES);
		// The first 100 bytes go through write(int) and the rest through the array write, so both
		// paths feed the same block buffer.
		for (int i = 0; i < 100; i++)
			out.write(content[i]);
		out.write(content, 100, content.length - 100);
		out.close();
	}

	@Test
	void writeAndReadVersions() throws Exception {
		byte[] first = data(40000, 1), second = data(50000, 2);
		// The name contains a single quote, so every query built from it has to handle the quote.
		write("o'brien.dat", first);
		write("o'brien.dat", second);
		assertEquals(2, DBInputStream.getVersion("o'brien.dat", FILES));
		assertEquals(2, DBOutputStream.getVersion("o'brien.dat", FILES));
		assertTrue(DBInputStream.exists("o'brien.dat", FILES));
		assertTrue(DBOutputStream.exists("o'brien.dat", 1, FILES));
		RawSQL sql = new RawSQL();
		sql.execute("SELECT COUNT(*) FROM Files WHERE Version=2");
		// At 16 KB a block, 50000 bytes fill three blocks and start a fourth, so version 2 has 4
		// rows.
		assertEquals(4, sql.getResult().getInt(1));
		sql.close();

		// the latest version, read byte by byte
		DBInputStream in = new DBInputStream("o'brien.dat", FILES);
		assertEquals(2, in.getVersion());
		assertTrue(in.getOwner().startsWith(DB.settings().getProperty("db.user") + "/"));
		byte[] read = new byte[second.length];
		int n = 0;
		for (int c; (c = in.read()) != -1;)
			read[n++] = (byte) c;
		assertEquals(second.length, n);
		assertArrayEquals(second, read);

		// a given version, into an array and skipping across blocks
		in = new DBInputStream("o'brien.dat", 1, FILES);
		// 20000 bytes cross the first block boundary, so this one read must join two blocks.
		assertEquals(20000, in.read(read, 0, 20000));
		assertArrayEquals(Arrays.copyOf(first, 20000), Arrays.copyOf(read, 20000));
		// Position 20000 plus 15000 is 35000, so the next read returns byte 35000, masked to
		// 0..255 as read() returns it.
		assertEquals(15000, in.skip(15000));
		assertEquals(first[35000] & 0xFF, in.read());
		// 40000 minus 35001 leaves 4999 bytes, fewer than asked; after that both read forms give
		// -1.
		assertEquals(4999, in.read(read, 0, 10000));
		assertArrayEquals(Arrays.copyOfRange(first, 35001, 40000), Arrays.copyOf(read, 4999));
		assertEquals(-1, in.read(read, 0, 10));
		assertEquals(-1, in.read());

		// closed twice: the last block is stored once
		DBOutputStream out = new DBOutputStream("twice.dat", FILES);
		out.write(first, 0, 20000);
		out.close();
		out.close();
		in = new DBInputStream("twice.dat", FILES);
		// A skip past the end stops at the 20000 stored bytes; had the second close stored the
		// block again, it would reach 30000.
		assertEquals(20000, in.skip(30000));
	}

	@Test
	void missingFilesAndTables() throws Exception {
		// -2 means the file is missing; -3, checked below, means the table is missing.
		assertEquals(-2, DBInputStream.getVersion("none.dat", FILES));
		assertFalse(DBInputStream.exists("none.dat", FILES));
		assertFalse(DBOutputStream.exists("none.dat", FILES));
		assertFalse(DBInputStream.exists("none.dat", 1, FILES));
		// Opening a missing file does not throw: the owner is empty, reading ends at once, and
		// nothing can be skipped.
		DBInputStream in = new DBInputStream("none.dat", FILES);
		assertEquals("", in.getOwner());
		assertEquals(-1, in.read());
		assertEquals(0, in.skip(10));

		assertEquals(-3, DBInputStream.getVersion("none.dat", "NoFiles"));
		DBOutputStream out = new DBOutputStream("none.dat", "NoFiles");
		// One byte is only buffered, so the missing table shows at close, and the stream refuses
		// writes after that.
		out.write(1);
		assertThrows(IOException.class, () -> out.close());
		assertThrows(IOException.class, () -> out.write(1));
	}
}
