/*
 * Mutable holder for one candidate match: the identified person, an authentication image, and a
 * score with a threshold. All of these are set through setters and read through getters.
 */
package com.pelnenor.ncheck.bo.view;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Person;

public class CloseMatchView {

	private Person identifiedPerson;
	@JsonIgnore
	private long authenticationDataId;
	private byte[] authenticationImage;
	private long score;
	private long threshold;


	public Person getIdentifiedPerson() {
		return identifiedPerson;
	}

	public void setIdentifiedPerson(Person identifiedPerson) {
		this.identifiedPerson = identifiedPerson;
	}

	public long getAuthenticationDataId() {
		return authenticationDataId;
	}

	public void setAuthenticationDataId(long authenticationDataId) {
		this.authenticationDataId = authenticationDataId;
	}

	public byte[] getAuthenticationImage() {
		return authenticationImage;
	}

	public void setAuthenticationImage(byte[] authenticationImage) {
		this.authenticationImage = authenticationImage;
	}

	public long getScore() {
		return score;
	}

	public void setScore(long score) {
		this.score = score;
	}

	public long getThreshold() {
		return threshold;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

}
