/*
 * Gives helpers for character streams: buffering a writer, opening UTF-8 files, and copying a
 * reader to a writer.
 */
package com.calrovio.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for character streams; files are read and written as UTF-8.
 */
public final class IO {

	private IO() {
	}

	/**
	 * The writer itself when it is buffered, otherwise a buffered writer over it.
	 */
	public static Writer get(Writer out) {
		// An already buffered writer is returned as it is, so it is not buffered twice.
		return out instanceof BufferedWriter ? out : new BufferedWriter(out);
	}

	public static BufferedReader getReader(File file) throws Exception {
		// Read as UTF-8, whatever the platform's default charset.
		return new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
	}

	public static Writer getWriter(File file) throws Exception {
		// FileWriter replaces any earlier content of the file.
		return new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8));
	}

	/**
	 * Copies everything from in to out, then closes both.
	 */
	public static void copy(Reader in, Writer out) throws Exception {
		// Both are closed even when the copy fails, out before in. Closing the buffered writer
		// also flushes it.
		try (in; out) {
			in.transferTo(out);
		}
	}
}
