/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * Operations a biometric client can run, in the order a task runs them.
 */
public enum NBiometricOperation {
	CREATE_TEMPLATE,
	ENROLL,
	IDENTIFY,
	DELETE
}
