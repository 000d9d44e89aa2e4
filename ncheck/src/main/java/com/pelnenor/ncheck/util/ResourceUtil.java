package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.StreamUtils;

/**
 * Reads whole files from the class path ("classpath:config/x.json", also inside the packaged
 * jar), from "file:" URLs or from plain file system paths. A missing or unreadable file gives
 * null, which callers check (for example a missing UI template answers 204).
 */
public final class ResourceUtil {

    private static final String TAG = ResourceUtil.class.getSimpleName();
    private static final String CLASSPATH_PREFIX = "classpath:";
    private static final String FILE_PREFIX = "file:";

    private ResourceUtil() {
    }

    /**
     * The file's text decoded as UTF-8, or null when the path is null or the file is missing or
     * cannot be read.
     */
    public static String readFileToString(String path) {
        byte[] content = readFileToBytes(path);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    /**
     * The file's bytes, or null when the path is null or the file is missing or cannot be read.
     */
    public static byte[] readFileToBytes(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Resource resource;
        try {
            resource = getResource(path);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Invalid resource path: " + path, e);
            return null;
        }
        if (!resource.exists() || !resource.isReadable()) {
            LoggerUtil.logWarn(TAG, "Resource not found: " + path);
            return null;
        }
        try (InputStream in = resource.getInputStream()) {
            return StreamUtils.copyToByteArray(in);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Failed to read resource: " + path, e);
            return null;
        }
    }

    private static Resource getResource(String path) throws IOException {
        if (path.startsWith(CLASSPATH_PREFIX)) {
            String location = path.substring(CLASSPATH_PREFIX.length());
            while (location.startsWith("/")) {
                location = location.substring(1);
            }
            return new ClassPathResource(location);
        }
        if (path.startsWith(FILE_PREFIX)) {
            return new UrlResource(path);
        }
        return new FileSystemResource(path);
    }
}
