/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * Outcome of a biometric operation: success, then faults of the call itself, then reasons an
 * image gives no usable template, then matching outcomes.
 */
public enum NBiometricStatus {
	/** Nothing had to be done (for example, the subject already had its template). */
	NONE,
	OK,

	OPERATION_NOT_SUPPORTED,
	OPERATION_NOT_ACTIVATED,
	SOURCE_ERROR,
	CAPTURE_ERROR,
	COMMUNICATION_ERROR,
	INTERNAL_ERROR,

	OBJECT_NOT_FOUND,
	BAD_OBJECT,
	BAD_DYNAMIC_RANGE,
	BAD_EXPOSURE,
	BAD_SHARPNESS,
	TOO_NOISY,
	BAD_CONTRAST,
	BAD_LIGHTING,
	OCCLUSION,
	BAD_POSE,
	SPOOF_DETECTED,
	MASK_DETECTED,

	MATCH_NOT_FOUND,
	ID_NOT_FOUND
}
