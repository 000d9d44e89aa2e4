package com.pelnenor.ncheck.bo.view.quickbook;

import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.quickbook.QuickbookEmployee;

import java.util.List;

/**
 * Mutable holder for the outcome of an employee sync. Every field starts null unless the status
 * constructor sets syncStatus.
 */
public class QuickbookEmployeeSyncStatus {
	public QuickbookEmployeeSyncStatus() {
	}

	/**
	 * Only the status is set here. The synced list, the current person and the failed record stay
	 * null until their setters are called.
	 */
	public QuickbookEmployeeSyncStatus(SyncStatus status) {
		syncStatus = status;
	}

	private List<Person> syncedPerson;
	private Person currentSyncPerson;
	private SyncStatus syncStatus;
	private QuickbookEmployee failedSync;

	/**
	 * @return the syncedPerson
	 */
	public List<Person> getSyncedPerson() {
		// Returns the stored list itself, so a caller that changes it also changes this status.
		return syncedPerson;
	}

	/**
	 * @param syncedPerson
	 *            the syncedPerson to set
	 */
	public void setSyncedPerson(List<Person> syncedPerson) {
		this.syncedPerson = syncedPerson;
	}

	/**
	 * @return the syncStatus
	 */
	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	/**
	 * @param syncStatus
	 *            the syncStatus to set
	 */
	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	/**
	 * @return the failedSync
	 */
	public QuickbookEmployee getFailedSync() {
		return failedSync;
	}

	/**
	 * @param failedSync
	 *            the failedSync to set
	 */
	public void setFailedSync(QuickbookEmployee failedSync) {
		this.failedSync = failedSync;
	}

	public enum SyncStatus {
		SUCCESS, CONFLICT_EMP_CODE, LICENSE_EXCEEDS, API_CALL_FAILED
	}

	/**
	 * @return the currentSyncPerson
	 */
	public Person getCurrentSyncPerson() {
		return currentSyncPerson;
	}

	/**
	 * @param currentSyncPerson
	 *            the currentSyncPerson to set
	 */
	public void setCurrentSyncPerson(Person currentSyncPerson) {
		this.currentSyncPerson = currentSyncPerson;
	}
}
