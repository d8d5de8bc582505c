/*
 * Stores a file under a name, with its content kept as a StreamData that is referenced by id. The
 * static get finds a file by name, and getFile loads its content object.
 */
package com.calrovio.core;

import java.math.BigDecimal;

/**
 * A file kept in the database under a name: its content is a StreamData.
 */
public class FileData extends StoredObject {

	/**
	 * File is an id column holding the id of the content StreamData.
	 */
	public static void columns(Columns columns) {
		columns.add("Name", "char(80)");
		columns.add("File", "id");
	}

	private String name;
	private Id fileId;

	public static FileData get(String databaseFileName) {
		// The name fills the one parameter of the condition.
		return first(list(null, FileData.class, "Name=?", null, databaseFileName));
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFile(Id fileId) {
		this.fileId = fileId;
	}

	public void setFile(BigDecimal idValue) {
		// Converts a numeric id value into an Id.
		setFile(new Id(idValue));
	}

	public Id getFileId() {
		return fileId;
	}

	public StreamData getFile() {
		// Loads the content on every call, from the stored id.
		return get(StreamData.class, fileId);
	}

	@Override
	public String toString() {
		return name;
	}
}
