/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * A fingerprint sample.
 */
public final class NFinger extends NBiometric {

	public NFinger() {
	}

	@Override
	Features.Modality modality() {
		return Features.Modality.FINGER;
	}
}
