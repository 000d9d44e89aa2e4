package com.pelnenor.ncheck.bo;

public class IdentificationData {

	/** image of user when person is identified */
	private final byte[] image;

	/** template of person when identified */
	private final byte[] template;

	/**
	 * The arrays are stored without copying, so later changes by the caller show through the
	 * getters.
	 */
	public IdentificationData(byte[] image, byte[] template) {
		this.image = image;
		this.template = template;
	}

	public byte[] getImage() {
		return image;
	}

	public byte[] getTemplate() {
		return template;
	}
}
