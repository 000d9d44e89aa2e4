/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;

/**
 * Common part of a face, finger or iris: the sample a record is made from, given either as an
 * image or as a buffer of encoded image bytes. When both are set the image is used.
 */
abstract class NBiometric implements AutoCloseable {

	private volatile NImage image;
	private volatile NBuffer sampleBuffer;

	public void setImage(NImage image) {
		this.image = image;
	}

	public void setSampleBuffer(NBuffer sampleBuffer) {
		this.sampleBuffer = sampleBuffer;
	}

	abstract Features.Modality modality();

	/**
	 * Encoded bytes of the sample, or null when none was set.
	 */
	byte[] sample() {
		NImage currentImage = image;
		if (currentImage != null) {
			return currentImage.save().toByteArray();
		}
		NBuffer buffer = sampleBuffer;
		return buffer != null ? buffer.toByteArray() : null;
	}

	/**
	 * Called with the record made from this sample.
	 */
	void extracted(Features record) {
		// nothing by default
	}

	/**
	 * Holds no native resources; nothing to release.
	 */
	@Override
	public void close() {
		// nothing to release
	}
}
