/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * How a probe matched one enrolled template.
 */
public final class NMatchingDetails {

	private final int facesMatchedIndex;

	NMatchingDetails(int facesMatchedIndex) {
		this.facesMatchedIndex = facesMatchedIndex;
	}

	/**
	 * Index, among the probe's face records, of the record that matched best; -1 when no face
	 * record was compared.
	 */
	public int getFacesMatchedIndex() {
		return facesMatchedIndex;
	}
}
