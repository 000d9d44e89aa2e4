/*
 * Stand-in for the licence manager of the biometric SDK, which no package registry serves.
 * Written from the calls the server makes; it is not the licence manager's code or API.
 */
package com.pelnenor.licensing;

/**
 * Information on an obtained licence.
 */
public final class NLicenseInfo {

	private final Integer sequenceID;

	NLicenseInfo(Integer sequenceID) {
		this.sequenceID = sequenceID;
	}

	/**
	 * The licence's sequence id; null when no licence was obtained (always, here).
	 */
	public Integer getSequenceID() {
		return sequenceID;
	}
}
