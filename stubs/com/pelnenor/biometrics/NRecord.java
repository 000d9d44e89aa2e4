/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * Common part of the face, finger and iris records: the features made from one sample.
 */
abstract class NRecord {

	final Features features;

	NRecord(Features features) {
		this.features = features;
	}

	/**
	 * 0..100: for a decoded image, the contrast of its grey-scale picture (standard deviation of
	 * the grey levels; 40 or more gives 100); for data kept as a digest, the entropy of its bytes.
	 */
	public int getQuality() {
		return features.quality;
	}
}
