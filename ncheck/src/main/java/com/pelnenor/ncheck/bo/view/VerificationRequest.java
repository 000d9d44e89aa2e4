package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.BiometricType;

/**
 * This view class contains a verification request: two samples (Base64 text in JSON) to be
 * compared with each other and the biometric type they belong to.
 */
public class VerificationRequest {

	private byte[] image1;
	private byte[] image2;
	private BiometricType type;

	public byte[] getImage1() {
		return image1;
	}

	public void setImage1(byte[] image1) {
		this.image1 = image1;
	}

	public byte[] getImage2() {
		return image2;
	}

	public void setImage2(byte[] image2) {
		this.image2 = image2;
	}

	public BiometricType getType() {
		return type;
	}

	public void setType(BiometricType type) {
		this.type = type;
	}

}
