package com.pelnenor.ncheck.bo.setting;

/**
 * Stored by name in the BIOMETRIC_REQUIREMENT setting, which defaults to PRIORITY. Renaming a
 * constant changes the stored string.
 */
public enum BiometricRequirementKey {
    STRICT,         // If no devices with biometric capability
                    // is currently available types in person cannot Check-In/Check-Out until a connection with a biometric capable device is established.
    PRIORITY,       // If at the current time of the Check-In/Check-Out there isn't a connected biometric capable device
                    // the person can check in/check out by typing in his/hers name available for the currently selected client.
    OPTIONAL        // All types of Check-In/Check-Out is available, can both use a biometric capable device and type in.

}
