/*
 * Gives the type and file name of stored content.
 */
package com.calrovio.core;

/**
 * What is known about stored content apart from the content itself.
 */
public interface StreamMetadata {

	String getContentType();

	String getFileName();
}
