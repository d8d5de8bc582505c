/*
 * Supplies content for given metadata, either as a stream to read or by writing it into a given
 * stream.
 */
package com.calrovio.core;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Supplies the content to store for some metadata.
 */
public interface StreamDataProvider {

	/**
	 * The content, or null when the provider writes it through writeStream instead.
	 */
	InputStream getStream(StreamMetadata metadata) throws Exception;

	void writeStream(StreamMetadata metadata, OutputStream out) throws Exception;
}
