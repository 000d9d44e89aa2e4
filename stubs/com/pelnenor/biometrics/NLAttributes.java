/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import java.awt.Rectangle;

/**
 * One object found in a face image. This stand-in finds no features inside an image, so the
 * object found is the whole decoded image and its bounding rectangle is 0, 0, width, height in
 * image pixels.
 */
public final class NLAttributes {

	private final Rectangle boundingRect;

	NLAttributes(Rectangle boundingRect) {
		this.boundingRect = new Rectangle(boundingRect);
	}

	/**
	 * A copy of the object's bounding rectangle, in pixels of the source image.
	 */
	public Rectangle getBoundingRect() {
		return new Rectangle(boundingRect);
	}
}
