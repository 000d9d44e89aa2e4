/*
 * Wraps an NSubject and keeps a reference to each face, finger, iris, template, image and buffer
 * handed to it, so that one close() releases all of them. The face, finger and iris setters add to
 * the subject's collections and setTemplate sets it on the subject, while the image and buffer are
 * only held for closing. Fields keep just the last object set, so a repeated setter call leaves
 * earlier objects in the subject but not in these fields.
 */
package com.pelnenor.ncheck.service.biometric;

import com.pelnenor.biometrics.NFace;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NIris;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.NTemplate;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;

import java.io.Closeable;
import java.io.IOException;

public class NCheckSubject implements Closeable {

	/**
	 * Created with the wrapper, so it is never null here, and close() always reaches it first.
	 */
	private NSubject subject = new NSubject();
	private NFace face;
	private NFinger finger;
	private NIris iris;
	private NTemplate template;
	private NImage image;
	private NBuffer buffer;

	public void setFace(NFace nFace) {
		this.face = nFace;
		subject.getFaces().add(nFace);
	}

	public void setFinger(NFinger finger) {
		this.finger = finger;
		subject.getFingers().add(finger);
	}

	public void setIris(NIris iris) {
		this.iris = iris;
		subject.getIrises().add(iris);
	}

	public void setTemplate(NTemplate template) {
		this.template = template;
		subject.setTemplate(template);
	}

	/**
	 * The image is not attached to the subject; it is only tracked so that close() can release it.
	 */
	public void setImage(NImage image) {
		this.image = image;
	}

	public void setBuffer(NBuffer buffer) {
		this.buffer = buffer;
	}

	public NSubject getSubject() {
		return subject;
	}

	@Override
	public void close() throws IOException {
		if (subject != null) {
			subject.close();
		}
		if (face != null) {
			face.close();
		}
		if (finger != null) {
			finger.close();
		}
		if (iris != null) {
			iris.close();
		}
		if (template != null) {
			template.close();
		}
		if (image != null) {
			image.close();
		}
		if (buffer != null) {
			buffer.close();
		}
	}
}
