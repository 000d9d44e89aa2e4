/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * Size of the records made from images: the side, in pixels, of the grey-scale picture a record
 * keeps.
 */
public enum NTemplateSize {
	MEDIUM(16);

	private final int side;

	NTemplateSize(int side) {
		this.side = side;
	}

	int side() {
		return side;
	}
}
