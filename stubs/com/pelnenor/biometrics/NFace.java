/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A face sample. After a template is made from it, getObjects() holds the object found in the
 * image (see NLAttributes).
 */
public final class NFace extends NBiometric {

	/**
	 * The objects found in the face image. toArray() gives an NLAttributes[].
	 */
	public static final class ObjectCollection extends ArrayList<NLAttributes> {
		private static final long serialVersionUID = 1L;

		ObjectCollection() {
		}

		@Override
		public NLAttributes[] toArray() {
			return toArray(new NLAttributes[0]);
		}
	}

	private final ObjectCollection objects = new ObjectCollection();

	public NFace() {
	}

	public ObjectCollection getObjects() {
		return objects;
	}

	@Override
	Features.Modality modality() {
		return Features.Modality.FACE;
	}

	@Override
	void extracted(Features record) {
		synchronized (objects) {
			objects.clear();
			if (record.kind == Features.PICTURE) {
				objects.add(new NLAttributes(new Rectangle(0, 0, record.sourceWidth, record.sourceHeight)));
			}
		}
	}
}
