/*
 * Pairs one Person with a set of UserGroup objects; the constructor stores both references as
 * given, and the getters return them without copying.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Set;

public class PersonGroupsView {

	private Person person;
	private Set<UserGroup> userGroups;

	public PersonGroupsView(Person person, Set<UserGroup> userGroups) {
		this.person = person;
		this.userGroups = userGroups;
	}

	public Person getPerson() {
		return person;
	}

	public Set<UserGroup> getUserGroups() {
		return userGroups;
	}
}
