/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * An iris sample.
 */
public final class NIris extends NBiometric {

	public NIris() {
	}

	@Override
	Features.Modality modality() {
		return Features.Modality.IRIS;
	}
}
