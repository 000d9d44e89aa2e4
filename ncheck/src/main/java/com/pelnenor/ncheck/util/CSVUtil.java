/*
 * Helpers that read CSV bytes into objects and write objects out as CSV, using Apache Commons CSV.
 * The conversion per record is delegated to caller-supplied converter interfaces.
 */
package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

public class CSVUtil {
	/**
	 * U+FEFF is the Unicode byte order mark, written as the first character of the output.
	 */
	private static final char UNICODE_PREFIX = 0xFEFF;

	private static final String LOG_TAG = CSVUtil.class.getSimpleName();

	/**
	 * Parses the file to the given {@link CSVConvertible} provided here.
	 */
	public static <T> List<T> parseObject(byte[] data, CSVConvertible<T> converter) {
		List<T> list = new ArrayList<>();
		// BOMInputStream with false drops a leading byte order mark, so it does not end up in the
		// first header name. The first record is taken as the header, header names are matched
		// without case, and values are trimmed.
		try (BufferedReader bfReader = new BufferedReader(new InputStreamReader(new BOMInputStream(new ByteArrayInputStream(data), false), StandardCharsets.UTF_8));
				CSVParser csvParser = new CSVParser(bfReader, CSVFormat.DEFAULT.withFirstRecordAsHeader().withIgnoreHeaderCase().withTrim())) {
			for (CSVRecord csvRecord : csvParser) {
				// Keys are the header names, so a converter looks up columns by name, not by
				// position.
				Map<String, String> values = csvRecord.toMap();
				list.add(converter.parseFromCSV(values));
			}
		} catch (IOException e) {
			// The error is only logged, and the records parsed before the failure are still
			// returned.
			LoggerUtil.logError(LOG_TAG, "IO Exception in parsing", e);
		}
		return list;
	}

	/**
	 * Writes the list onto the provided writer with the converter declared.
	 */
	public static <T> void write(Writer writer, List<T> objList, CSVToConvertible<T> converter) throws IOException {
		// write unicode prefix to support non-english/utf characters in output
		writer.write(UNICODE_PREFIX);

		// The converter's headers are written as the first row, ahead of every record.
		String[] headers = new String[converter.getHeaders().size()];
		headers = converter.getHeaders().toArray(headers);
		CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(headers));
		for (T t : objList) {
			List<String> parameters = converter.parseToCSVStrings(t);
			csvPrinter.printRecord(parameters);
		}
		csvPrinter.flush();
		// Closing the printer also closes the caller's writer, so the writer cannot be reused
		// afterwards.
		csvPrinter.close();
	}

	/**
	 * Builds one object from a map of header name to cell value.
	 */
	public interface CSVConvertible<T> {
		T parseFromCSV(Map<String, String> map);
	}

	/**
	 * Supplies the header row and one row of cell strings per object. Each row should list its
	 * cells in header order.
	 */
	public interface CSVToConvertible<T> {

		List<String> parseToCSVStrings(T t);

		List<String> getHeaders();
	}
}
