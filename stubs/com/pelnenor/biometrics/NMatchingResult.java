/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

/**
 * One enrolled template that a probe matched: its subject id and the score.
 */
public final class NMatchingResult {

	private final String id;
	private final int score;
	private final NMatchingDetails matchingDetails;

	NMatchingResult(String id, int score, NMatchingDetails matchingDetails) {
		this.id = id;
		this.score = score;
		this.matchingDetails = matchingDetails;
	}

	public String getId() {
		return id;
	}

	/**
	 * Similarity score (see Features); higher is more alike.
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Null unless the client was set to match with details.
	 */
	public NMatchingDetails getMatchingDetails() {
		return matchingDetails;
	}
}
