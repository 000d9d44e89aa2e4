/*
 * Immutable pairing of a file name with a javax.activation DataSource that supplies the content,
 * both set once in the constructor.
 */
package com.pelnenor.ncheck.util;

import javax.activation.DataSource;

public class Attachment {

	private String fileName;
	private DataSource datasource;

	public Attachment(String filename, DataSource dataSource) {
		this.fileName = filename;
		this.datasource = dataSource;
	}

	public String getFileName() {
		return fileName;
	}

	public DataSource getDatasource() {
		return datasource;
	}
}
