/*
 * Mutable holder for sync that describes an event that could not be matched to a person. It holds
 * the error type, an optional person system ID, the attendance data of the event and the ID data
 * that failed to match. Callers fill it through setters, and the class sets no default values or
 * checks.
 */
package com.pelnenor.ncheck.bo.view.sync;

import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.view.AttendanceEventData;

import java.util.Collection;

public class SyncUnIdentifiedEventlogView {

	private UnIdentifiedEventLog.ErrorEventType errorEventType;
	private String personSytemId;
	private AttendanceEventData attendanceEventData;
	/**
	 * Null until set; the setter keeps the caller's collection itself rather than a copy.
	 */
	private Collection<SyncUnIdentifiedIdDataView> unIdentifiedIdData;

	public String getPersonSytemId() {
		return personSytemId;
	}

	public void setPersonSytemId(String personSytemId) {
		this.personSytemId = personSytemId;
	}

	public AttendanceEventData getAttendanceEventData() {
		return attendanceEventData;
	}

	public void setAttendanceEventData(AttendanceEventData attendanceEventData) {
		this.attendanceEventData = attendanceEventData;
	}

	public Collection<SyncUnIdentifiedIdDataView> getUnIdentifiedIdData() {
		return unIdentifiedIdData;
	}

	public void setUnIdentifiedIdData(Collection<SyncUnIdentifiedIdDataView> unIdentifiedIdData) {
		this.unIdentifiedIdData = unIdentifiedIdData;
	}

	public UnIdentifiedEventLog.ErrorEventType getErrorEventType() {
		return errorEventType;
	}

	public void setErrorEventType(UnIdentifiedEventLog.ErrorEventType errorEventType) {
		this.errorEventType = errorEventType;
	}
}
