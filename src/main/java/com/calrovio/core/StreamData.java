/*
 * Stores bytes and their content type, starting as empty octet-stream data; setContent keeps the
 * given array itself, and getContent opens a new stream over it on each call.
 */
package com.calrovio.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Binary content kept in the database, with its content type.
 */
public class StreamData extends StoredObject {

	public static void columns(Columns columns) {
		columns.add("ContentType", "char(100)");
		columns.add("Content", "image");
	}

	private String contentType = "application/octet-stream";
	private byte[] content = new byte[0];

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public InputStream getContent() {
		return new ByteArrayInputStream(content);
	}
}
