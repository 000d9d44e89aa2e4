package com.pelnenor.ncheck.bo.setting;

/**
 * Stored by name in ENABLE_MASK_DETECTION, default DO_NOT_DETECT. The key holds a mode, not a
 * boolean.
 */
public enum MaskDetectionMode {
    REQUIRED,           //A mask is required all the time
    DETECT,             //The mask is detected, but if not detected it will not show error message
    DO_NOT_DETECT       //The mask detection is set off
}
