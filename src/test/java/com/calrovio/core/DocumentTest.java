/*
 * Tests document content kept through a document server whose class is chosen by name with
 * setServerClassName. On save, DocumentData takes content from its StreamDataProvider, either as a
 * stream or by handing the provider an output stream. A Data_Not_Changed from the provider keeps
 * the existing document. Other tests map document types and MIME types to extensions with their
 * fallbacks, and read a Document through its length-limited stream. The server class name is
 * static, so a test that clears it sets it back.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Document types, length-limited streams, and document content kept on the document server.
 */
class DocumentTest {

	@BeforeAll
	static void start() throws Exception {
		DB.start(DocumentData.class);
		// Types 12, 13 and 40 are deleted and inserted again, so their rows are known whatever ran
		// before.
		DB.sql("DELETE FROM FinancialDocumentTypes WHERE DocumentType IN (12,13,40)",
			"INSERT INTO FinancialDocumentTypes VALUES(12,'application/x-statement','stm')",
			"INSERT INTO FinancialDocumentTypes VALUES(13,'application/x-advice','adv')",
			"INSERT INTO FinancialDocumentTypes VALUES(40,'text/csv','csv')");
	}

	static InputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	static String text(InputStream in) throws Exception {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	// Gives the content as a stream (or writes it when asked to), or says it has not changed
	static StreamDataProvider provider(String content, boolean writes) {
		return new StreamDataProvider() {
			@Override
			public InputStream getStream(StreamMetadata metadata) throws Exception {
				if (content == null)
					throw new Data_Not_Changed();
				return writes ? null : bytes(content);
			}

			@Override
			public void writeStream(StreamMetadata metadata, OutputStream out) throws Exception {
				out.write(content.getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	@Test
	void storeAndReadDocuments() throws Exception {
		// Set in each test because savesThatFail clears it for a while.
		Document.setServerClassName("standin.FolderDocumentServer");
		Transaction t = DB.transaction();
		DocumentData given = new DocumentData("text/csv");
		given.setFileName("rates.csv");
		given.setStreamDataProvider(provider("a,b\n1,2\n", false));
		given.save(t);
		DocumentData written = new DocumentData("application/pdf");
		written.setStreamDataProvider(provider("%PDF-1.4 statement", true));
		written.save(t);
		t.commit();

		DocumentData d = StoredObject.get(DocumentData.class, given.getId());
		assertEquals("rates.csv", d.getFileName());
		assertEquals("text/csv", d.getContentType());
		// The document ID ends with the extension of the content type.
		assertTrue(d.getDocumentID().endsWith(".csv"));
		assertEquals("a,b\n1,2\n", text(d.getContent()));
		assertEquals("%PDF-1.4 statement", text(StoredObject.get(DocumentData.class, written.getId()).getContent()));

		// new content makes a new document; unchanged content keeps the old one
		String first = d.getDocumentID();
		d.setStreamDataProvider(provider("a,b\n3,4\n", false));
		t = DB.transaction();
		d.save(t);
		t.commit();
		// Saving with new content gives a new document ID.
		assertNotEquals(first, d.getDocumentID());
		String second = d.getDocumentID();
		// Data_Not_Changed on an existing document does not fail the save; it keeps the second ID
		// and its content.
		d.setStreamDataProvider(provider(null, false));
		t = DB.transaction();
		d.save(t);
		t.commit();
		DocumentData again = StoredObject.get(DocumentData.class, d.getId());
		assertEquals(second, again.getDocumentID());
		assertEquals("a,b\n3,4\n", text(again.getContent()));
	}

	@Test
	void savesThatFail() throws Exception {
		Document.setServerClassName("standin.FolderDocumentServer");
		Transaction t = DB.transaction();
		DocumentData unchanged = new DocumentData("text/plain");
		unchanged.setStreamDataProvider(provider(null, false));
		// For a new document the same exception fails the save, and a document with no provider
		// fails with SOException.
		assertThrows(Data_Not_Changed.class, () -> unchanged.save(t));
		assertThrows(SOException.class, () -> new DocumentData("text/plain").save(t));
		// With no server class the save fails even though content is available.
		Document.setServerClassName(null);
		DocumentData noServer = new DocumentData("text/plain");
		noServer.setStreamDataProvider(provider("x", false));
		assertThrows(SOException.class, () -> noServer.save(t));
		// After the rollback, none of the failed documents has an Id.
		t.rollback();
		assertNull(unchanged.getId());
		assertNull(noServer.getId());
		// Restored so other tests find the server set.
		Document.setServerClassName("standin.FolderDocumentServer");
	}

	@Test
	void typesAndExtensions() {
		// pdf is given for 12 and 13, for unknown numbers and MIME types, and for null; 40 and
		// text/csv give csv.
		assertEquals("pdf", Document.getFileExtension(12));
		assertEquals("pdf", Document.getFileExtension(13));
		assertEquals("pdf", Document.getFileExtension("application/x-advice"));
		assertEquals("csv", Document.getFileExtension(40));
		assertEquals("csv", Document.getFileExtension("text/csv"));
		assertEquals("text/csv", Document.getMimeType("rates.csv"));
		assertEquals("xlsx", Document.getFileExtension("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
		// The MIME type comes from the file name; a name with no known extension gives
		// application/pdf.
		assertEquals("text/x-java", Document.getMimeType("src/Money.java"));
		// unknown and missing ones
		assertEquals("pdf", Document.getFileExtension(99));
		assertEquals("pdf", Document.getFileExtension("application/x-unknown"));
		assertEquals("pdf", Document.getFileExtension((String) null));
		assertEquals("application/pdf", Document.getMimeType("zzz"));
		// The extension follows type 40, not the empty content.
		assertEquals("csv", new Document(0, bytes(""), 40, "text/csv").getFileExtension());
	}

	@Test
	void lengthLimitedStreamAndCopy() throws Exception {
		// The length 7 limits "HelloWorld" to "HelloWo": 1 byte read, 2 skipped and 4 read make 7.
		// After that, reads give -1, a skip gives 0, and getLength reports 0 left.
		Document d = new Document(7, bytes("HelloWorld"), 40, "text/csv");
		InputStream in = d.getInputStream();
		assertEquals('H', in.read());
		assertEquals(2, in.skip(2));
		byte[] b = new byte[100];
		assertEquals(4, in.read(b, 0, 100));
		assertEquals("loWo", new String(b, 0, 4, StandardCharsets.US_ASCII));
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(b, 0, 100));
		assertEquals(0, in.skip(5));
		assertEquals(0, d.getLength());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// copy stops at the document's length of 5.
		Document.copy(new Document(5, bytes("HelloWorld"), 0, "text/plain").getInputStream(), out);
		assertEquals("Hello", out.toString(StandardCharsets.US_ASCII));
	}
}
