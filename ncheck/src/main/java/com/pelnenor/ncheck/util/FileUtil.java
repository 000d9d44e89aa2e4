/*
 * Resolves and creates the application's data directories when the class loads, then offers static
 * helpers for reading files, building and reading in-memory zip archives, writing AES-encrypted
 * zip archives on disk, and making dated export file names. The static initializer reads a
 * directory name from a classpath JSON config. It roots every directory constant under the
 * PROGRAMDATA environment variable, or under the working directory when that variable is not set.
 * The in-memory zip helpers convert between DataFile lists and byte arrays, while the password
 * helpers use zip4j on file paths. createZipFile must run before addFileToZipWithPassword, because
 * both work on one shared zip4j archive held in a static field.
 */
package com.pelnenor.ncheck.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.ImportDataType;
import com.pelnenor.ncheck.service.FileDataService.DataFile;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import com.pelnenor.ncheck.util.web.AppData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * This class have some utilities that deal with file operation
 * 
 *
 */
public class FileUtil {

	private static final String TAG = FileUtil.class.getSimpleName();
	public static final String FILE_PATH_SEPARATOR = File.separator;
	public static final String PATH_SEPARATOR = System.getProperty("path.separator");
	/**
	 * Root for the log, license and flags directories below: PROGRAMDATA, or the working
	 * directory, followed by the configured directory name.
	 */
	public static Path NCHECK_PROGRAMDATA_DIRECTORY;
	public static final Path LOG_DIRECTORY;
	public static final Path LICENSE_DIRECTORY;
	public static final Path FLAGS_DIRECTORY;
	/**
	 * Archive opened by createZipFile and appended to by addFileToZipWithPassword. It is shared by
	 * every caller in the JVM, so two interleaved sequences of these calls write into whichever
	 * archive was opened last.
	 */
	private static ZipFile zipFile;

	static {
		final String directoryName;
		String tempDirectoryName = "NCheck";
		ObjectMapper mapper = new ObjectMapper();

		// Falls back to "NCheck" both when the config has no directoryName and when reading or
		// parsing fails, so a bad config never stops class loading.
		Resource resource = new ClassPathResource("static/config/product.config.json");
		AppData data;
		try {
			data = (AppData)mapper.readValue(resource.getInputStream(), AppData.class);
			tempDirectoryName = data.getDirectoryName() != null ? data.getDirectoryName() : "NCheck";
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Cannot parse json string ", e);
		}
		directoryName = tempDirectoryName;
		// PROGRAMDATA is normally set only on Windows; elsewhere the directories go under the
		// process working directory.
		String programData = System.getenv("PROGRAMDATA");
		if (programData == null) {
			NCHECK_PROGRAMDATA_DIRECTORY = Paths.get(getCurrentDirectory() + File.separator + directoryName);
		} else {
			NCHECK_PROGRAMDATA_DIRECTORY = Paths.get(programData + File.separator + directoryName);
		}
		LOG_DIRECTORY = Paths.get(NCHECK_PROGRAMDATA_DIRECTORY + File.separator + "log" + File.separator + "service");
		LICENSE_DIRECTORY = NCHECK_PROGRAMDATA_DIRECTORY.resolve("License");
		FLAGS_DIRECTORY = Paths.get(NCHECK_PROGRAMDATA_DIRECTORY + File.separator + "flags");
		// createDirectories also creates missing parents and does nothing for directories that
		// already exist. A failure is only printed, so the constants are still set even when the
		// folders could not be made.
		try {
			Files.createDirectories(NCHECK_PROGRAMDATA_DIRECTORY);
			Files.createDirectories(LOG_DIRECTORY);
			Files.createDirectories(LICENSE_DIRECTORY);
			Files.createDirectories(FLAGS_DIRECTORY);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private FileUtil() {
		// hidden constructor of utility class
	}

	private static boolean isNullOrEmpty(String value) {
		return value == null || "".equals(value);
	}

	/**
	 * To get the current running directory path from system
	 * 
	 * @return the current running directory path as string
	 */
	public static String getCurrentDirectory() {
		return System.getProperty("user.dir");
	}

	/**
	 * To get the list of files from the specified directory
	 * 
	 * @param directory
	 *            to list the files
	 * @return array of files in the specified directory
	 */
	public static File[] getFiles(File directory) {
		return directory.listFiles();
	}

	/**
	 * To get the content of the file
	 * 
	 * @param file
	 *            to get the content
	 * @return as string
	 * @throws IOException
	 */
	public static String getContent(File file) throws IOException {
		String content = null;
		// IOUtils.toString without a charset decodes with the platform default charset;
		// try-with-resources closes the stream even when reading fails.
		try (FileInputStream inputStream = new FileInputStream(file);) {
			content = IOUtils.toString(inputStream);
		}
		return content;
	}

	/**
	 * To create a zip file and return as byte Array
	 * 
	 * @param dataFiles
	 * @return byte array of zipped file
	 */
	public static byte[] zipFiles(List<DataFile> dataFiles) {
		// Stays empty when any entry fails, so callers get a zero-length array rather than an
		// exception. A repeated file name, for instance, makes putNextEntry throw and yields an
		// empty result.
		byte[] data = new byte[0];
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);) {
			for (DataFile dataFile : dataFiles) {
				ZipEntry zipEntry = new ZipEntry(dataFile.getFileName());
				zipOutputStream.putNextEntry(zipEntry);
				// Reads each DataFile stream to its end; the stream itself is left open for its
				// owner.
				zipOutputStream.write(IOUtils.toByteArray(dataFile.getInputStream()));
				zipOutputStream.closeEntry();
			}
			// Closing before toByteArray is needed because the zip central directory is written
			// only on close, so bytes taken earlier would form an incomplete archive. The second
			// close from try-with-resources has no further effect.
			zipOutputStream.close();
			data = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Exception on creating zip file", e);
		}
		return data;
	}

	public static List<DataFile> unzipFiles(byte[] zippedByteArray) {
		List<DataFile> dataFiles = new ArrayList<DataFile>();
		// On a read error the entries collected so far are still returned, so the list can be
		// partial.
		try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zippedByteArray));) {
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null) {
				ByteArrayOutputStream byteArrayoutputStream = new ByteArrayOutputStream();
				byte byteBuff[] = new byte[4096];
				int bytesRead = 0;
				// read returns -1 at the end of the current entry, not of the whole archive;
				// getNextEntry then moves on to the next entry.
				while ((bytesRead = zipStream.read(byteBuff)) != -1) {
					byteArrayoutputStream.write(byteBuff, 0, bytesRead);
				}
				// Each entry is fully buffered in memory and wrapped in a fresh stream, so the
				// returned DataFiles stay readable after the zip stream closes.
				dataFiles.add(new DataFile(entry.getName(), new ByteArrayInputStream(byteArrayoutputStream.toByteArray())));
				byteArrayoutputStream.close();
			}
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Exception on extracting content from zip file", e);
		}
		return dataFiles;
	}

	/**
	 * Writes sourcePath into the archive at destinationFilePath using deflate at the highest level
	 * and 256-bit AES under the given password. It returns false only on ZipException.
	 */
	public static boolean zipFilesWithPassword(String sourcePath, String destinationFilePath, String password) {
		LoggerUtil.log(TAG, "Source path : " + sourcePath);
		LoggerUtil.log(TAG, "Destination file path : " + destinationFilePath);

		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
		zipParameters.setEncryptFiles(true);
		zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		zipParameters.setPassword(password);
		try {
			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(destinationFilePath);
			zipFile.addFile(new File(sourcePath), zipParameters);
			return true;
		} catch (ZipException e) {
			LoggerUtil.logError(TAG, "Error occurred while creating zip file", e);
			return false;
		}

	}

	/**
	 * Only stores a zip4j handle for the path in the shared zipFile field. The method returns
	 * false when zip4j rejects the path.
	 */
	public static boolean createZipFile(String destinationFilePath) {
		LoggerUtil.log(TAG, "Destination file path : " + destinationFilePath);
		try {
			zipFile = new net.lingala.zip4j.core.ZipFile(destinationFilePath);
			return true;
		} catch (ZipException e) {
			LoggerUtil.logError(TAG, "Error occurred while creating zip file", e);
			return false;
		}

	}

	/**
	 * Requires a prior successful createZipFile, since it adds to the shared zipFile. Each call
	 * appends one more encrypted file, with its own password.
	 */
	public static boolean addFileToZipWithPassword(String sourcePath, String password) {
		LoggerUtil.log(TAG, "Source path : " + sourcePath);
		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
		zipParameters.setEncryptFiles(true);
		zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		zipParameters.setPassword(password);

		try {

			zipFile.addFile(new File(sourcePath), zipParameters);
			return true;
		} catch (ZipException e) {
			LoggerUtil.logError(TAG, "Error occurred while adding files to zip file", e);
			return false;
		}
	}

	public static boolean unzipFilesWithPassword(String sourceZipFilePath, String extractedZipFilePath, String password) {

		try {

			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(sourceZipFilePath);
			// The password is applied only to encrypted archives; for a plain archive it is
			// ignored.
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(password);
			}

			// Every header is checked before extractAll runs, so one entry that would land outside
			// the target directory aborts the whole extraction with nothing written. For example,
			// with target /out the entry ../x.txt normalizes to /x.txt, which does not start with
			// /out, so it is refused.
			Path baseDirectory = Paths.get(extractedZipFilePath).toAbsolutePath().normalize();
			for (Object header : zipFile.getFileHeaders()) {
				String entryName = ((FileHeader) header).getFileName();
				if (!isInsideDirectory(baseDirectory, entryName)) {
					throw new ZipException("Zip entry is outside of the target directory: " + entryName);
				}
			}

			zipFile.extractAll(extractedZipFilePath);
			return true;
		} catch (ZipException e) {
			LoggerUtil.logError(TAG, "Error occurred while extracting from zip file", e);
			return false;
		}

	}

	/**
	 * Resolves the entry against the normalized base and compares the two paths after
	 * normalization. Null names and names the file system cannot parse both count as outside.
	 * Path.startsWith compares whole name elements, so /outside is not treated as inside /out.
	 */
	private static boolean isInsideDirectory(Path baseDirectory, String entryName) {
		if (entryName == null) {
			return false;
		}
		try {
			return baseDirectory.resolve(entryName).normalize().startsWith(baseDirectory);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Builds an export file name from a type prefix plus today's date, written as day, month
	 * without a leading zero and four-digit year, with no extension. Null and any unlisted type
	 * both get the Export_data_ prefix.
	 */
	public static String getFileName(ImportDataType importDataType) {

		if (importDataType == null) {
			return "Export_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
		}

		switch (importDataType) {
			case PERSON:
				return "User_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case USER_GROUP:
				return "Usergroup_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case MEMBERSHIP:
				return "Usergroup_membership_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case GROUP_ADMIN:
				return "Usergroup_admin_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case TASK:
				return "Shift_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case ROSTER:
				return "Roster_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case ROSTER_ITEM:
				return "Roster_item_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case ROSTERITEM_PERSON_GROUP:
				return "Rosteritem_person_group_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case HOLIDAY:
				return "Holiday_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case LEAVE:
				return "Leave_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case LOCATION_RESTRICTION_PERSON:
				return "User_location_restriction_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case LOCATION_RESTRICTION_USERGROUP:
				return "Usergroup_location_restriction_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case EVENTLOGS :
				return "Eventlog_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case PERSON_LEAVE_ENTITLEMENT:
				return "Person_leave_entitlement_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case HOLIDAY_CONFIGURATION:
				return "Holiday_configuration_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case EXCLUDED_LEAVE_DAY:
				return "Excluded_leave_day_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			case DESIGNATION:
				return "Designation_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
			default:
				return "Export_data_" + new SimpleDateFormat("dd-M-yyyy").format(new Date());
		}

	}
}
