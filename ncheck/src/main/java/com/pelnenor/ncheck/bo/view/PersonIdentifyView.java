/*
 * Mutable bean for the outcome of one identification attempt: the matched Person, the captured
 * image bytes, a score with its threshold, and a collection of CloseMatchView entries. Callers
 * fill it through setters. The image array and the collection are kept by reference, so later
 * changes by the caller show through the getters.
 */
package com.pelnenor.ncheck.bo.view;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Person;

import java.util.Collection;

public class PersonIdentifyView {

	private Person identifiedPerson;

	/**
	 * Jackson ignores this property when writing or reading JSON, so the id reaches server code
	 * through the getter but never appears in the payload.
	 */
	@JsonIgnore
	private long authenticationDataId;
	
	private byte[] authenticationImage;
	private long score;
	private long threshold;
	private Collection<CloseMatchView> closeMatches;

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

	public Collection<CloseMatchView> getCloseMatches() {
		return closeMatches;
	}

	public void setCloseMatches(Collection<CloseMatchView> closeMatches) {
		this.closeMatches = closeMatches;
	}
}
