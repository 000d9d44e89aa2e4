package com.pelnenor.ncheck.bo.setting;

/**
 * Stored by name in GPS_REQUIREMENT, default ALWAYS_GPS. That key is in the device-overridable
 * set.
 */
public enum GPSRequirementKey {
    ALWAYS_GPS,           // GPS pop up will be displayed every time when scanning biometric credentials
    GPS_PREFERED,         // After a GPS location is set and device has no connection, a dialog appears asking the user to choose a predefined location.
    ALWAYS_PREDEFINED    //Only available predefined locations along with setting a GPS location will be displayed.
}
