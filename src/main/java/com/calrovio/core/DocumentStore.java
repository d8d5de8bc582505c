/*
 * Wraps a document server, created when the store is made, to store and retrieve documents by id.
 * Storing copies the content to a temporary file named for its content type, hands that file to
 * the server, and deletes the file afterwards. close closes the server.
 */
package com.calrovio.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The client of the document server (see Document.setServerClassName).
 */
public class DocumentStore {

	/**
	 * Made with the store; available() tells beforehand whether a server can be made at all.
	 */
	private final Document.Server server = Document.createServer();

	/**
	 * True when a document server can be created.
	 */
	public static boolean available() {
		// The trial server is closed at once; it only shows that one can be created.
		Document.Server server = Document.createServer();
		if (server == null)
			return false;
		server.close();
		return true;
	}

	public Document retrieve(String id) throws Exception {
		return server.retrieve(id);
	}

	public String store(File file, String contentType) throws Exception {
		// The file stream is closed once the content has been stored.
		try (InputStream in = new FileInputStream(file)) {
			return store(in, contentType);
		}
	}

	/**
	 * Stores the content as a file whose extension gives its content type; returns its id.
	 */
	public String store(InputStream in, String contentType) throws Exception {
		// If getFileExtension gives "pdf", the temporary file ends in ".pdf", and that extension
		// carries the content type to the server.
		File file = File.createTempFile("DStore", "." + Document.getFileExtension(contentType));
		try {
			// createTempFile has already made the empty file, so the copy must replace it.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return server.store(file);
		} finally {
			// The temporary file is deleted whether or not storing succeeded, so the server must
			// be done with it by then.
			file.delete();
		}
	}

	public void close() {
		server.close();
	}
}
