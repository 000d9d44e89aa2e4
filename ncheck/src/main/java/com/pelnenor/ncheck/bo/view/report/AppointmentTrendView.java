/*
 * Carries one period's counts for a schedule in an appointment trend report. All fields are final
 * and set only by the constructor, so an instance cannot change after it is built. The values are
 * stored exactly as given, nulls included.
 */
package com.pelnenor.ncheck.bo.view.report;

import java.util.Date;

public class AppointmentTrendView {
	private final Date periodStart;
	private final Date periodEnd;
	private final Long scheduleId;
	private final String scheduleName;
	private final String scheduleDescription;
	private final Long appointmentCount;
	private final Long attendanceCount;
	private final Long accessCount;
	private final Long presentCount;

	/**
	 * The argument order puts attendanceCount before accessCount; callers must pass them in that
	 * order, even though the assignments are listed the other way.
	 */
	public AppointmentTrendView(Date periodStart, Date periodEnd, Long scheduleId, String scheduleName,
			String scheduleDescription, Long appointmentCount,
			Long attendanceCount, Long accessCount, Long presentCount) {
		this.periodStart = periodStart;
		this.periodEnd = periodEnd;
		this.scheduleId = scheduleId;
		this.scheduleName = scheduleName;
		this.scheduleDescription = scheduleDescription;
		this.appointmentCount = appointmentCount;
		this.accessCount = accessCount;
		this.attendanceCount = attendanceCount;
		this.presentCount = presentCount;
	}

	public Date getPeriodStart() {
		return periodStart;
	}

	public Date getPeriodEnd() {
		return periodEnd;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public Long getAppointmentCount() {
		return appointmentCount;
	}

	public Long getAccessCount() {
		return accessCount;
	}

	public Long getAttendanceCount() {
		return attendanceCount;
	}

	public String getScheduleDescription() {
		return scheduleDescription;
	}

	public Long getPresentCount() {
		return presentCount;
	}
}
