/*
 * Pairs a person with two authentication data counts, a total and a successful count, as one
 * enrollment report row. Both counts are stored as given, with no check that the successful count
 * stays within the total.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.pelnenor.ncheck.bo.Person;

public class PersonEnrollmentView {

	private Person person;
	private long totalAuthenticationDataCount;
	private long successAuthenticationDataCount;

	public PersonEnrollmentView(Person person, long totalAuthenticationDataCount, long successAuthenticationDataCount) {
		this.person = person;
		this.totalAuthenticationDataCount = totalAuthenticationDataCount;
		this.successAuthenticationDataCount = successAuthenticationDataCount;
	}

	public Person getPerson() {
		return person;
	}

	public long getTotalAuthenticationDataCount() {
		return totalAuthenticationDataCount;
	}

	public long getSuccessAuthenticationDataCount() {
		return successAuthenticationDataCount;
	}

}
