/*
 * Mutable holder that pairs one Person with four lists of Long ids: invalid, duplicate, success
 * and pending. Every field starts null, and each field is filled only through its setter. Each
 * getter hands back the same list object its setter received, so callers share that list.
 */
package com.pelnenor.ncheck.service.view;

import com.pelnenor.ncheck.bo.Person;

import java.util.List;

public class EnrollView {
	private Person person;
	/**
	 * The four id lists are kept separately, and nothing here checks that an id appears in only
	 * one of them.
	 */
	private List<Long> invalidDataIds;
	private List<Long> duplicateDataIds;
	private List<Long> successDataIds;
	private List<Long> pendingDataIds;

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public List<Long> getInvalidDataIds() {
		return invalidDataIds;
	}

	public void setInvalidDataIds(List<Long> invalidDataIds) {
		this.invalidDataIds = invalidDataIds;
	}

	public List<Long> getDuplicateDataIds() {
		return duplicateDataIds;
	}

	public void setDuplicateDataIds(List<Long> duplicateDataIds) {
		this.duplicateDataIds = duplicateDataIds;
	}

	public List<Long> getSuccessDataIds() {
		return successDataIds;
	}

	public void setSuccessDataIds(List<Long> successDataIds) {
		this.successDataIds = successDataIds;
	}

	public List<Long> getPendingDataIds() {
		return pendingDataIds;
	}

	public void setPendingDataIds(List<Long> pendingDataIds) {
		this.pendingDataIds = pendingDataIds;
	}
}
