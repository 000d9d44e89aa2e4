/*
 * Writes lists and single objects as JSON entries into a zip archive and reads them back as a
 * stream of objects. Each entry is named after a class's simple name plus ".json". Writing goes
 * create, then either startArray, appendArray and endArray or setData, then close. Reading goes
 * startDecode, startReadArray, then readNext or readNextN until null, then finishDecode. The
 * streams for each direction live in fields, so one instance handles one archive being written and
 * one being read at a time. Both directions use an introspector that reports no member as ignored,
 * so members carrying Jackson ignore markers are still written and read.
 */
package com.pelnenor.ncheck.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class JsonBackup {
	private ZipOutputStream zipOutputStream;
	private SequenceWriter sequenceWriter;
	/**
	 * Returning false from hasIgnoreMarker makes Jackson treat no field or accessor as ignored, so
	 * ignore annotations have no effect on any mapper built here.
	 */
	private JacksonAnnotationIntrospector ignoreJsonTypeInfoIntrospector = new JacksonAnnotationIntrospector() {
		private static final long serialVersionUID = 4968997650333413053L;

		public boolean hasIgnoreMarker(final AnnotatedMember m) {
			return false;
		}
	};
	private FileOutputStream fileOutputStream;
	/**
	 * Simple class name of the entry currently open for array writing; null until the first
	 * startArray.
	 */
	private String entryName = null;

	private JsonParser decodeParser;
	private InputStream decodeStream;
	private BufferedInputStream buffereddecodeStream;
	private ZipFile zipFile;

	/**
	 * Must be called before any write method, since they all write to zipOutputStream.
	 */
	public void create(String path) throws FileNotFoundException {
		fileOutputStream = new FileOutputStream(path);
		zipOutputStream = new ZipOutputStream(fileOutputStream, StandardCharsets.UTF_8);
	}

	public void close() throws IOException {
		zipOutputStream.close();
		fileOutputStream.close();

	}

	public void startArray(Class<?> cls) throws IOException {
		String name = cls.getSimpleName();

		// A repeat call with the same class name keeps writing into the entry already open instead
		// of starting a second entry with that name.
		if (!name.equals(entryName)) {
			ZipEntry zipEntry = new ZipEntry(name + ".json");
			zipEntry.setMethod(ZipEntry.DEFLATED);
			entryName = name;
			zipOutputStream.putNextEntry(zipEntry);
			JsonFactory jsonFactory = new JsonFactory();
			// Keeps the generator from closing the zip stream when the sequence writer closes, so
			// later entries can still be added to the archive.
			jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
			ObjectMapper om = new ObjectMapper(jsonFactory);
			om.setAnnotationIntrospector(ignoreJsonTypeInfoIntrospector);
			sequenceWriter = om.writer().withDefaultPrettyPrinter().writeValues(zipOutputStream);
			// Passing true wraps the written values in one JSON array, which is the shape
			// startReadArray expects when reading back.
			sequenceWriter.init(true);
		}

	}

	public <T> void appendArray(List<T> fileData) throws IOException {
		sequenceWriter.writeAll(fileData);
	}

	public void endArray() throws IOException {
		// Closing the sequence writer writes the closing bracket of the array.
		sequenceWriter.close();
	}

	/**
	 * A null or empty list writes no entry; otherwise the entry is named after the runtime class
	 * of the first element, e.g. a list of Employee objects becomes Employee.json.
	 */
	public <T> void setData(List<T> data) throws IOException {
		if (data == null || data.isEmpty()) {
			return;
		}
		T item = data.get(0);
		ZipEntry zipEntry = new ZipEntry(item.getClass().getSimpleName() + ".json");
		zipEntry.setMethod(ZipEntry.DEFLATED);
		zipOutputStream.putNextEntry(zipEntry);
		JsonFactory jsonFactory = new JsonFactory();
		jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		ObjectMapper om = new ObjectMapper(jsonFactory);
		om.setAnnotationIntrospector(ignoreJsonTypeInfoIntrospector);
		// The whole list is written as one JSON array in a single call, so it reads back through
		// startReadArray and readNext like an array from startArray.
		om.writeValue(zipOutputStream, data);
	}

	/**
	 * Names the entry after the object's runtime class and writes it as one JSON value; a null
	 * object writes nothing.
	 */
	public <T> void setData(T data) throws IOException {

		if (data == null) {
			return;
		}
		T item = data;
		ZipEntry zipEntry = new ZipEntry(item.getClass().getSimpleName() + ".json");
		zipEntry.setMethod(ZipEntry.DEFLATED);
		zipOutputStream.putNextEntry(zipEntry);
		JsonFactory jsonFactory = new JsonFactory();
		jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		ObjectMapper om = new ObjectMapper(jsonFactory);
		om.setAnnotationIntrospector(ignoreJsonTypeInfoIntrospector);
		om.writeValue(zipOutputStream, data);

	}

	public <T> boolean startDecode(String path, Class<T> cls) throws IOException {

		// The zip file stays open even when the entry is missing and false is returned;
		// finishDecode closes it.
		zipFile = new ZipFile(path);
		ZipEntry entry = zipFile.getEntry(cls.getSimpleName() + ".json");
		if (entry != null) {
			decodeStream = zipFile.getInputStream(entry);
			if (decodeStream != null) {
				// Reads through a 2,097,152-byte (2 MiB) buffer.
				buffereddecodeStream = new BufferedInputStream(decodeStream, 1024 * 1024 * 2);
				JsonFactory jsonFactory = new JsonFactory();
				decodeParser = jsonFactory
						.createParser(new InputStreamReader(buffereddecodeStream, StandardCharsets.UTF_8));
				ObjectMapper om = new ObjectMapper();
				// JSON properties with no matching member in the target class are skipped instead
				// of failing the read.
				om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				om.setAnnotationIntrospector(ignoreJsonTypeInfoIntrospector);
				// readValueAs in readNext needs this codec on the parser to bind objects.
				decodeParser.setCodec(om);

				return true;
			}
		}

		return false;
	}

	/**
	 * Same parser setup as the path version but on a caller-supplied stream; returns false only
	 * for a null stream.
	 */
	public <T> boolean startDecode(InputStream inputStream, Class<T> cls) throws IOException {

		decodeStream = inputStream;
		if (decodeStream != null) {
			buffereddecodeStream = new BufferedInputStream(decodeStream, 1024 * 1024 * 2);
			JsonFactory jsonFactory = new JsonFactory();
			decodeParser = jsonFactory.createParser(new InputStreamReader(buffereddecodeStream, StandardCharsets.UTF_8));
			ObjectMapper om = new ObjectMapper();
			om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			om.setAnnotationIntrospector(ignoreJsonTypeInfoIntrospector);
			decodeParser.setCodec(om);

			return true;
		}

		return false;
	}

	public boolean startReadArray() throws IOException {
		// Must be the first read after startDecode; returns true only when the first token opens
		// an array.
		JsonToken token = decodeParser.nextToken();
		if (token == null || !JsonToken.START_ARRAY.equals(token)) {
			return false;
		}

		return true;
	}

	public <T> T readNext(Class<T> cls) throws IOException {

		JsonToken token = decodeParser.nextToken();

		// The end of the array, the end of input (a null token) or any non-object value all return
		// null, which ends the reading loops.
		if (!JsonToken.START_OBJECT.equals(token)) {
			return null;
		}

		return decodeParser.readValueAs(cls);

	}

	/**
	 * Collects up to n objects, stopping early at the first null from readNext; e.g. n of 3 with
	 * two objects left returns a list of two, and n of 0 returns an empty list.
	 */
	public <T> List<T> readNextN(Class<T> cls, int n) throws IOException {
		List<T> listRet = new ArrayList<>();
		T ret;
		for (int i = 0; i < n && (ret = readNext(cls)) != null; i++) {
			listRet.add(ret);
		}

		return listRet;
	}

	/**
	 * Each resource is set to null after closing, so a second call does nothing.
	 */
	public void finishDecode() throws IOException {
		if (decodeParser != null) {
			decodeParser.close();
			decodeParser = null;
		}
		if (buffereddecodeStream != null) {
			buffereddecodeStream.close();
			buffereddecodeStream = null;
			decodeStream = null;
		}

		if (zipFile != null) {
			zipFile.close();
			zipFile = null;
		}
	}

}
