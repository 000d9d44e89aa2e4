package com.pelnenor.ncheck.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of the files the server mails as attachments or inline parts (CSV, Excel and PDF
 * reports, images, text and archives), and the lookup of a file name's type by its extension.
 */
public final class MimeTypeConstants {

    public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String TEXT_CSV = "text/csv";
    public static final String TEXT_HTML = "text/html";
    public static final String TEXT_CSS = "text/css";
    public static final String TEXT_JAVASCRIPT = "text/javascript";
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_XML = "application/xml";
    public static final String APPLICATION_PDF = "application/pdf";
    public static final String APPLICATION_ZIP = "application/zip";
    public static final String APPLICATION_MS_EXCEL = "application/vnd.ms-excel";
    public static final String APPLICATION_EXCEL_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String APPLICATION_MS_WORD = "application/msword";
    public static final String APPLICATION_WORD_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String IMAGE_JPEG = "image/jpeg";
    public static final String IMAGE_PNG = "image/png";
    public static final String IMAGE_GIF = "image/gif";
    public static final String IMAGE_BMP = "image/bmp";
    public static final String IMAGE_SVG = "image/svg+xml";
    public static final String IMAGE_ICON = "image/x-icon";

    private static final Map<String, String> BY_EXTENSION;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("txt", TEXT_PLAIN);
        map.put("log", TEXT_PLAIN);
        map.put("csv", TEXT_CSV);
        map.put("htm", TEXT_HTML);
        map.put("html", TEXT_HTML);
        map.put("css", TEXT_CSS);
        map.put("js", TEXT_JAVASCRIPT);
        map.put("json", APPLICATION_JSON);
        map.put("xml", APPLICATION_XML);
        map.put("pdf", APPLICATION_PDF);
        map.put("zip", APPLICATION_ZIP);
        map.put("xls", APPLICATION_MS_EXCEL);
        map.put("xlsx", APPLICATION_EXCEL_XLSX);
        map.put("doc", APPLICATION_MS_WORD);
        map.put("docx", APPLICATION_WORD_DOCX);
        map.put("jpg", IMAGE_JPEG);
        map.put("jpeg", IMAGE_JPEG);
        map.put("png", IMAGE_PNG);
        map.put("gif", IMAGE_GIF);
        map.put("bmp", IMAGE_BMP);
        map.put("svg", IMAGE_SVG);
        map.put("ico", IMAGE_ICON);
        BY_EXTENSION = Collections.unmodifiableMap(map);
    }

    private MimeTypeConstants() {
    }

    /**
     * The type for the file name's extension, ignoring case ("Report.CSV" gives text/csv). A null
     * name, a name without an extension or an unknown extension gives application/octet-stream,
     * so the result can always be used for a mail part.
     */
    public static String getMimeType(String fileName) {
        if (fileName == null) {
            return APPLICATION_OCTET_STREAM;
        }
        int dot = fileName.lastIndexOf('.');
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (dot < 0 || dot < separator || dot == fileName.length() - 1) {
            return APPLICATION_OCTET_STREAM;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return BY_EXTENSION.getOrDefault(extension, APPLICATION_OCTET_STREAM);
    }
}
