/*
 * Lists the three biometric service choices: NSERVER, SKYBIOMETRY and NSERVER_KAFKA.
 */
package com.pelnenor.ncheck.service.biometric;

public enum BiometricService {
    NSERVER, SKYBIOMETRY, NSERVER_KAFKA
}
