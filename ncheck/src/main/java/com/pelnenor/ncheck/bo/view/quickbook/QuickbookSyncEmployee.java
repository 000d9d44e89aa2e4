package com.pelnenor.ncheck.bo.view.quickbook;

import com.pelnenor.ncheck.bo.Person;

import java.util.Date;

/**
 * Pairs a Person with a qb reference for syncing. Nothing in this class compares the two, so the
 * three flags are only what the caller sets.
 */
public class QuickbookSyncEmployee {
	private Person syncPerson;
	/**
	 * A primitive long, so an unset id reads as 0, not null. Code that means "no reference" has to
	 * treat 0 that way or use qbReference instead.
	 */
	private long qbReferenceId;
	private String qbReference;
	private Date lastUpdatedTime;
	/**
	 * All three flags start false and stay false until a setter runs.
	 */
	private boolean emptyEmployeeCode;
	private boolean differentEmployeeCode;
	private boolean differentEmail;

	public long getQbReferenceId() {
		return qbReferenceId;
	}

	public void setQbReferenceId(long qbReferenceId) {
		this.qbReferenceId = qbReferenceId;
	}

	public Person getSyncPerson() {
		return syncPerson;
	}

	public void setSyncPerson(Person syncPerson) {
		this.syncPerson = syncPerson;
	}

	/**
	 * @return the emptyEmployeeCode
	 */
	public boolean isEmptyEmployeeCode() {
		return emptyEmployeeCode;
	}

	/**
	 * @param emptyEmployeeCode
	 *            the emptyEmployeeCode to set
	 */
	public void setEmptyEmployeeCode(boolean emptyEmployeeCode) {
		this.emptyEmployeeCode = emptyEmployeeCode;
	}

	/**
	 * @return the differentEmail
	 */
	public boolean isDifferentEmail() {
		return differentEmail;
	}

	/**
	 * @param differentEmail
	 *            the differentEmail to set
	 */
	public void setDifferentEmail(boolean differentEmail) {
		this.differentEmail = differentEmail;
	}

	/**
	 * @return the qbReference
	 */
	public String getQbReference() {
		return qbReference;
	}

	/**
	 * @param qbReference
	 *            the qbReference to set
	 */
	public void setQbReference(String qbReference) {
		this.qbReference = qbReference;
	}

	/**
	 * @return the lastUpdatedTime
	 */
	public Date getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	/**
	 * @param lastUpdatedTime
	 *            the lastUpdatedTime to set
	 */
	public void setLastUpdatedTime(Date lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	/**
	 * @return the differentEmployeeCode
	 */
	public boolean isDifferentEmployeeCode() {
		return differentEmployeeCode;
	}

	/**
	 * @param differentEmployeeCode
	 *            the differentEmployeeCode to set
	 */
	public void setDifferentEmployeeCode(boolean differentEmployeeCode) {
		this.differentEmployeeCode = differentEmployeeCode;
	}
}
