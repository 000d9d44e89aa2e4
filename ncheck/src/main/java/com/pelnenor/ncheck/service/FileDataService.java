/*
 * Declares storage of byte-array files: per Customer under a FileDataDirectory keyed by dataId
 * strings, and per Reseller by ResellerFileDataName. It also covers resources fetched by
 * resellerCode and notification attachments passed as DataFile entries. saveFile returns a
 * boolean, and getFiles returns a Map of String to byte array.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResellerFileDataName;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface FileDataService {

	public boolean saveFile(Customer customer, FileDataDirectory fileDataDirectory, String dataId, byte[] data);
	
	public byte[] getFile(Customer customer, FileDataDirectory fileDataDirectory, String dataId);
	
	public Map<String, byte[]> getFiles(Customer customer, FileDataDirectory fileDataDirectory, List<String> dataIds);
	
	public void deleteFile(Customer customer, FileDataDirectory fileDataDirectory, String dataId);
	
	public void deleteFiles(Customer customer, FileDataDirectory fileDataDirectory, List<String> dataIds);
	
	public boolean saveFile(Reseller reseller, ResellerFileDataName fileName, byte[] fileData);
	
	public byte[] getFile(Reseller reseller, ResellerFileDataName fileName);
	
	public void deleteFile(Reseller reseller, ResellerFileDataName fileName);

	/**
	 * Takes three Strings in a row, so swapping them still compiles.
	 */
	public void saveDirectory(String bucketName, String s3Directory, String localDirectory);

	public byte[] getImageResource(String resellerCode, String resourceName);

	public byte[] getResource(String resellerCode, String resourceName);

	/**
	 * The fully qualified DataFile is the nested class below.
	 */
	public boolean saveAttachments(NotificationMessage notificationMessage, List<com.pelnenor.ncheck.service.FileDataService.DataFile> dataFiles);

	public List<DataFile> getAttachments(NotificationMessage notificationMessage);

	public void deleteAttachments(NotificationMessage notificationMessage);
	
	/**
	 * Immutable holder of a file name, an InputStream and an inline flag; it keeps the stream as
	 * given and neither reads nor closes it.
	 */
	public static class DataFile {
		private final String fileName;
		private final boolean inline;

		private final InputStream inputStream;

		/**
		 * The two-argument constructor sets inline to false.
		 */
		public DataFile(String filename, InputStream inputStream) {
			this.fileName = filename;
			this.inputStream = inputStream;
			this.inline = false;

		}

		public DataFile(String filename, InputStream inputStream, boolean inline) {
			this.fileName = filename;
			this.inputStream = inputStream;
			this.inline = inline;

		}

		public String getFileName() {
			return fileName;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public boolean isInline() {
			return inline;
		}

	}
}
