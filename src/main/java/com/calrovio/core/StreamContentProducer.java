/*
 * Turns generateContent() into delivered content: execute wraps any failure in SORuntimeException
 * and reaches close() only after success. getContent() replaces out with an in-memory buffer
 * before calling execute(), so a subclass that writes to out serves both uses.
 */
package com.calrovio.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content that a subclass generates into the stream out: execute() runs generateContent() then
 * close(); getContent() does so into a buffer and hands the output back.
 */
public abstract class StreamContentProducer implements ContentProducer {

	protected OutputStream out;
	protected TransactionManager transactionManager;

	public abstract void generateContent() throws Exception;

	@Override
	public void execute() {
		try {
			generateContent();
		} catch (Exception e) {
			throw new SORuntimeException(e);
		}
		close();
	}

	@Override
	public InputStream getContent() throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		out = buffer;
		execute();
		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
		// execute.
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	@Override
	public String getFileName() {
		// A subclass named Report whose extension is csv gives Report.csv.
		return getClass().getSimpleName() + "." + getFileExtension();
	}

	@Override
	public void setTransactionManager(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public void close() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
			throw new SORuntimeException(e);
		}
	}
}
