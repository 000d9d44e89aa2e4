/*
 * Names the biometric backends that a BiometricServerView can be tied to.
 */
package com.pelnenor.ncheck.bo.view;

public enum BiometricService {
	NSERVER, SKYBIOMETRY, NSERVER_KAFKA;
}
