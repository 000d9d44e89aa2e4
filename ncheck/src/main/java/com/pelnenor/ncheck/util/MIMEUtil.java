/*
 * Maps a file name or bare extension to a MIME type for a fixed set of web file types, returning
 * null for anything else.
 */
package com.pelnenor.ncheck.util;

import org.apache.commons.io.FilenameUtils;

public class MIMEUtil {

	public static String getMIMETypeFromExtension(String filename) {
		// Takes the text after the last dot, e.g. "logo.png" gives "png"; a name without a dot
		// gives an empty string, which maps to null.
		String extension = FilenameUtils.getExtension(filename);
		return getMIMEType(extension);
	}

	public static String getMIMEType(String type) {
		if (type == null) {
			return null;
		}

		// Comparisons are case-sensitive, so "PNG" returns null.
		if (type.equals("js")) {
			return "text/javascript";
		}

		if (type.equals("html")) {
			return "text/html";
		}

		if (type.equals("jpeg") || type.equals("jpg")) {
			return "image/jpeg";
		}

		if (type.equals("png")) {

			return "image/png";
		}

		if (type.equals("css")) {

			return "text/css";
		}

		if (type.equals("json")) {

			return "application/json";
		}
		if (type.equals("ico")) {

			return "image/x-icon";
		}
		return null;
	}

}
