package com.pelnenor.ncheck.bo.view.thirdparty;

/**
 * This view class contains one biometric sample sent by a third-party client: the modality name
 * (a BiometricType constant name) and the image and template bytes (Base64 text in JSON).
 */
public class BiometricView {

	private String modality;
	private byte[] image;
	private byte[] template;

	public String getModality() {
		return modality;
	}

	public void setModality(String modality) {
		this.modality = modality;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public byte[] getTemplate() {
		return template;
	}

	public void setTemplate(byte[] template) {
		this.template = template;
	}

}
