/*
 * Extends PersonView with the person's latest event: its type, time and timezone. The constructor
 * takes the person fields first and passes them unchanged, in the same order, to the PersonView
 * constructor. It then fills the three event fields.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.view.report.PersonView;

import java.util.Date;

public class RecentPersonView extends PersonView {
	
	private EventType lastEventType;
	private Date lastEventTime;
	private Long lastEventTimezone;
	
	public RecentPersonView(Long person_id, String employee_code, String first_name, String last_name, String email, String primary_telephone,
							String address1, String address2, String city, String country, String state_province_region, String zip_or_postal_code,
							Boolean is_blocked, String customdata, Long lastEventType, Date lastEventTime, Long lastEventTimezone) {
		super(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city, country,
				state_province_region, zip_or_postal_code, is_blocked, customdata);
		// The event type arrives as a Long code and is turned into an EventType by
		// EventType.getEventType. The time and timezone are stored as given.
		this.lastEventType = EventType.getEventType(lastEventType);
		this.lastEventTime = lastEventTime;
		this.lastEventTimezone = lastEventTimezone;
	}

	public EventType getLastEventType() {
		return lastEventType;
	}

	public Date getLastEventTime() {
		return lastEventTime;
	}

	public Long getLastEventTimezone() {
		return lastEventTimezone;
	}
}
