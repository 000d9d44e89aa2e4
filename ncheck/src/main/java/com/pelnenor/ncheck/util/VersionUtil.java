package com.pelnenor.ncheck.util;

/**
 * Compares dotted version numbers such as "5.1.9.0".
 */
public class VersionUtil {

    private VersionUtil() {
    }

    /**
     * Compares two versions part by part, a missing part counting as 0. Returns the difference of
     * the first parts that differ: positive when the first version is newer, negative when it is
     * older and 0 when both are equal.
     */
    public static int difference(String version, String otherVersion) {
        String[] parts = version.trim().split("\\.");
        String[] otherParts = otherVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i].trim()) : 0;
            if (part != otherPart) {
                return part - otherPart;
            }
        }
        return 0;
    }
}
