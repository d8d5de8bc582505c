/*
 * Holds an image's encoded bytes as passed in, without decoding them.
 */
package com.calrovio.pdf;

/**
 * An image kept as its encoded bytes.
 */
public class PDFImage {

	private final byte[] data;

	public PDFImage(byte[] data) {
		this.data = data;
	}
}
