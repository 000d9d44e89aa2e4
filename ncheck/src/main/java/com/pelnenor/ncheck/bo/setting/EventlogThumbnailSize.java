/*
 * Three image size choices. SettingsKey stores one by name and defaults to MEDIUM.
 */
package com.pelnenor.ncheck.bo.setting;

public enum EventlogThumbnailSize {
    SMALL,
    MEDIUM,
    ORIGINAL;
}
