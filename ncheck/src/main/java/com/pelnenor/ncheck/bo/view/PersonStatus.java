/*
 * Mutable pair of a person's EventType and a WorkHourSummary, set and read through plain accessors
 * with no checks.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.WorkHourSummary;

public class PersonStatus {

	private EventType eventType;
	private WorkHourSummary workSummary;

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	public WorkHourSummary getWorkSummary() {
		return workSummary;
	}

	public void setWorkSummary(WorkHourSummary workSummary) {
		this.workSummary = workSummary;
	}
}
