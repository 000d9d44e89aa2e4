/*
 * Carries one event log entry for sync. The constructor fills only the event time, timezone, type,
 * shift start and the person and task system IDs. It leaves the other fields null, and the two
 * flags false. The public API has only getters, so values are fixed once built.
 */
package com.pelnenor.ncheck.bo.view.sync;

import com.pelnenor.ncheck.bo.EventType;

import java.util.Date;

public class SyncEventlogView  {

	private Long eventId;
	private Date eventTime;
	private Long eventTimezone;
	private EventType eventType;
	private String eventLatitude;
	private String eventLongitude;
	private String eventAddress;
	private String eventDescription;
	private String personSystemId;
	private String taskSystemId;

	private String employeeCode;
	private String taskName;
	private Date shiftStart;
	private Long shiftSpanSeconds;
	private Long workHours;
	/**
	 * Flags default to false; the OT start, span and maximum fields start out null.
	 */
	private boolean isOtEnabled = false;
	private Date otStart;
	private Long otSpanSeconds;
	private boolean isLimitOT = false;
	private Long maxOT;

	/**
	 * The numeric eventType is turned into an EventType by EventType.getEventType before it is
	 * stored; what an unknown code gives depends on that method.
	 */
	public SyncEventlogView(Date eventTime, Long eventTimezone, long eventType, Date shiftStart, String personSystemId, String taskSystemId) {
		this.eventType = EventType.getEventType(eventType);
		this.eventTime = eventTime;
		this.eventTimezone = eventTimezone;
		this.personSystemId = personSystemId;
		this.taskSystemId = taskSystemId;
		this.shiftStart = shiftStart;
	}

	public Long getEventId() {
		return eventId;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public Long getEventTimezone() {
		return eventTimezone;
	}

	public String getEventLatitude() {
		return eventLatitude;
	}

	public String getEventLongitude() {
		return eventLongitude;
	}

	public String getEventAddress() {
		return eventAddress;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public String getPersonSystemId() {
		return personSystemId;
	}

	public String getTaskSystemId() {
		return taskSystemId;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public String getTaskName() {
		return taskName;
	}

	public Date getShiftStart() {
		return shiftStart;
	}

	public Long getShiftSpanSeconds() {
		return shiftSpanSeconds;
	}

	public Long getWorkHours() {
		return workHours;
	}

	public boolean isOtEnabled() {
		return isOtEnabled;
	}

	public Date getOtStart() {
		return otStart;
	}

	public Long getOtSpanSeconds() {
		return otSpanSeconds;
	}

	public boolean isLimitOT() {
		return isLimitOT;
	}

	public Long getMaxOT() {
		return maxOT;
	}

	public EventType getEventType() {
		return eventType;
	}
}
