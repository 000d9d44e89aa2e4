/*
 * Static string helpers. Runs of whitespace become underscores, byte arrays convert to and from
 * standard Base64 with null passed through as null, and #{...} placeholders in a template are
 * filled from the bean properties of one object.
 */
package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;

public class StringUtil {

    private static final String LOG_TAG = StringUtil.class.getSimpleName();

    private StringUtil() {
    }

    public static final String EMPTY_STRING = "";

    public static final String IMAGE_SIZE_EXEEDS = "Image size exceed the limit (2Mb)";

    public static final String DEVICE_NOT_REGISTERED = "Device not registered!";

    private static final Base64.Encoder encoder = Base64.getEncoder();
    private static final Base64.Decoder decoder = Base64.getDecoder();

    public static String replaceSpaces(String text) {
        return text.replaceAll("\\s+", "_");
    }

    public static String encodeToString(byte[] data) {
        return data == null ? null : encoder.encodeToString(data);
    }

    public static byte[] decodeFromString(String data) {
        return data == null ? null : decoder.decode(data);
    }

    /**
     * Each #{...} match is found lazily and loses its first 3 plus objName.length() characters
     * (the "#{", the name and the dot) and its closing brace; for example, "#{user.name}" with
     * objName "user" gives "name", which PropertyUtils resolves on obj. A failed lookup is logged
     * and, like a null value, replaced by empty text.
     */
    public static String replaceProperties(String expression, String objName, Object obj) {
        String pattern = "(#\\{.+?})";
        Pattern r = Pattern.compile(pattern);
        Matcher matcher = r.matcher(expression);
        String modified = expression;
        while (matcher.find()) {
            String match = matcher.group(1);
            String property = match.substring(3 + objName.length(), match.length() - 1);
            Object propertyObj = null;
            try {
                propertyObj = PropertyUtils.getProperty(obj, property);
            } catch (Exception e) {
                LoggerUtil.log(LOG_TAG, "Failed to replace property!", e);
            }
            modified = modified.replace(match, propertyObj != null ? String.valueOf(propertyObj) : "");
        }
        return modified;
    }
}
