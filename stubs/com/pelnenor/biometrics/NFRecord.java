/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * A fingerprint record of a template.
 */
public final class NFRecord extends NRecord {

	NFRecord(Features features) {
		super(features);
	}
}
