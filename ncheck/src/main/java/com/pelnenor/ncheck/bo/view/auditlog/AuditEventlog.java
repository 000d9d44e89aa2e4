/*
 * Copies one Eventlog into a flat, read-only record for the audit log. Related device, person and
 * task objects are reduced to their id and code or name. All other values are taken over field by
 * field. The object is filled once, in the constructor, and only getters follow, so it stays
 * unchanged after it is built. A missing device, person or task leaves its two fields null rather
 * than failing.
 */
package com.pelnenor.ncheck.bo.view.auditlog;

import com.pelnenor.ncheck.bo.Application;
import com.pelnenor.ncheck.bo.DeviceMode;
import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.LocationSource;

import java.util.Date;

public class AuditEventlog {
	private Long eventId;
	/**
	 * The constructor assigns this from the log unconditionally, so the ONLINE initializer is
	 * replaced by whatever the log returns, null included.
	 */
	private EventOrigin eventOrigin = EventOrigin.ONLINE;
	private Long deviceId;
	private String deviceCode;
	private Application applicationType;
	private DeviceMode deviceMode;
	private Long personId;
	private String employeeCode;
	private Long taskId;
	private String taskName;
	private Date eventTime;
	private Long eventTimezone;
	private EventType eventType;
	private Date shiftStart;
	private Long shiftSpanSeconds;
	private Long workHours;
	private boolean isOtEnabled;
	private Date otStart;
	private Long otSpanSeconds;
	private boolean isLimitOT;
	private Long maxOT;
	private String latitude;
	private String longitude;
	private String address;
	private LocationSource locationSource = LocationSource.NOT_AVAILABLE;
	private String description;

	/**
	 * The log must be non-null, because it is dereferenced on the first statement.
	 */
	public AuditEventlog(Eventlog log) {
		this.eventId = log.getEventId();
		this.eventOrigin = log.getEventOrigin();
		// Without a device, deviceId and deviceCode stay null, so readers of this record must
		// allow for null device fields.
		if (log.getDevice() != null) {
			this.deviceId = log.getDevice().getDeviceId();
			this.deviceCode = log.getDevice().getDeviceCode();
		}
		this.applicationType = log.getApplicationType();
		this.deviceMode = log.getDeviceMode();
		// The same rule applies to the person: no person means null personId and employeeCode.
		if (log.getPerson() != null) {
			this.personId = log.getPerson().getPersonId();
			this.employeeCode = log.getPerson().getEmployeeCode();
		}

		// A log without a task leaves taskId and taskName null.
		if (log.getTask() != null) {
			this.taskId = log.getTask().getTaskId();
			this.taskName = log.getTask().getName();
		}
		this.eventTime = log.getEventTime();
		this.eventTimezone = log.getEventTimeZone();
		this.eventType = log.getEventType();
		this.shiftStart = log.getShiftStart();
		this.shiftSpanSeconds = log.getShiftSpanSeconds();
		this.workHours = log.getWorkHours();
		// Both overtime flags are primitive booleans, so they are always true or false, never
		// null.
		this.isOtEnabled = log.isOtEnabled();
		this.otStart = log.getOtStart();
		this.otSpanSeconds = log.getOtSpanSeconds();
		this.isLimitOT = log.isLimitOT();
		this.maxOT = log.getMaxOT();
		this.latitude = log.getLatitude();
		this.longitude = log.getLongitude();
		this.address = log.getAddress();
		// This also replaces the NOT_AVAILABLE initializer with the log's value, even when that
		// value is null.
		this.locationSource = log.getLocationSource();
		this.description = log.getDescription();
	}

	public Long getEventId() {
		return eventId;
	}

	public EventOrigin getEventOrigin() {
		return eventOrigin;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public Application getApplicationType() {
		return applicationType;
	}

	public DeviceMode getDeviceMode() {
		return deviceMode;
	}

	public Long getPersonId() {
		return personId;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public Long getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public Long getEventTimezone() {
		return eventTimezone;
	}

	public EventType getEventType() {
		return eventType;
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

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public LocationSource getLocationSource() {
		return locationSource;
	}

	public String getDescription() {
		return description;
	}
}
