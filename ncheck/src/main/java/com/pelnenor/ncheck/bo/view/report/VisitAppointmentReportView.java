/*
 * Carries one person's visit appointment for reporting: the appointment's time window, slot and
 * sequence indexes and status, the scenario, schedule and job location names with slot time and
 * occupancy, and the first check-in and last check-out with their timezones, devices and
 * locations, plus an access count, the last attendance event and time spent. All fields are final
 * and set once by the single constructor, which converts the status string and event code to enum
 * values; the getters return them as stored.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;

import java.util.Date;

public class VisitAppointmentReportView extends PersonView {

	/**
	 * Fields are final and have getters but no setters, so a view cannot change after
	 * construction.
	 */
	private final Long appointmentId;
	private final Date appointmentStart;
	private final Date appointmentEnd;
	private final Long appointmentTimezone;
	private final Long appointmentSlotIndex;
	private final Long appointmentSequenceIndex;
	private final VisitAppointment.AppointmentStatus appointmentStatus;

	private final String scenarioName;
	private final String scheduleName;
	private final String jobLocationName;
	/**
	 * Slot time and occupancy are stored as given, with no default for null.
	 */
	private final Long slotTime;
	private final Long slotOccupancy;

	private final Date firstCheckin;
	private final Long firstCheckinTimezone;
	private final String firstCheckinDevice;
	private final String firstCheckinLocation;
	private final Date lastCheckout;
	private final Long lastCheckoutTimezone;
	private final String lastCheckoutDevice;
	private final String lastCheckoutLocation;
	private final Long accessCount;
	private final EventType lastAttendanceEvent;
	private final Long spentTime;

	/**
	 * Takes raw column values and converts only two of them; every other argument, nulls included,
	 * is stored as given.
	 */
	public VisitAppointmentReportView(Long person_id, String employee_code, String first_name, String last_name,
	        String email, String primary_telephone, String address1, String address2, String city, String country,
	        String state_province_region, String zip_or_postal_code, Boolean is_blocked, String customdata,
	        Long appointment_id, Date appointment_start, Date appointment_end, Long appointment_timezone,
	        Long appointment_slot_index, Long appointment_sequence_index, String appointment_status,
	        String scenario_name, String schedule_name, String job_location, Long slot_time, Long slot_occupancy,
	        Date first_checkin_time, Long first_checkin_timezone, String first_checkin_device,
	        String first_checkin_location, Date last_checkout_time, Long last_checkout_timezone,
	        String last_checkout_device, String last_checkout_location, Long access_count, Long last_attendance_event,
	        Long spent_time) {
		super(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city,
		        country, state_province_region, zip_or_postal_code, is_blocked, customdata);
		appointmentId = appointment_id;
		appointmentStart = appointment_start;
		appointmentEnd = appointment_end;
		appointmentTimezone = appointment_timezone;
		appointmentSlotIndex = appointment_slot_index;
		appointmentSequenceIndex = appointment_sequence_index;
		// valueOf needs the exact constant name and throws IllegalArgumentException for any other
		// non-null string, which aborts construction; null gives a null status.
		appointmentStatus = appointment_status != null ? VisitAppointment.AppointmentStatus.valueOf(appointment_status)
		        : null;

		scenarioName = scenario_name;
		scheduleName = schedule_name;
		jobLocationName = job_location;
		slotTime = slot_time;
		slotOccupancy = slot_occupancy;

		// Check-in and check-out times keep their own timezone, device and location values,
		// separate from the appointment's timezone.
		firstCheckin = first_checkin_time;
		firstCheckinTimezone = first_checkin_timezone;
		firstCheckinDevice = first_checkin_device;
		firstCheckinLocation = first_checkin_location;
		lastCheckout = last_checkout_time;
		lastCheckoutTimezone = last_checkout_timezone;
		lastCheckoutDevice = last_checkout_device;
		lastCheckoutLocation = last_checkout_location;
		accessCount = access_count;
		// A null code gives a null event; non-null codes are resolved by EventType.getEventType.
		lastAttendanceEvent = last_attendance_event == null ? null
		        : EventType.getEventType(last_attendance_event.longValue());
		// Spent time is stored as given; nothing here derives it from the check-in and check-out
		// times.
		spentTime = spent_time;
	}

	public Long getAppointmentId() {
		return appointmentId;
	}

	public Date getAppointmentStart() {
		return appointmentStart;
	}

	public Date getAppointmentEnd() {
		return appointmentEnd;
	}

	public Long getAppointmentTimezone() {
		return appointmentTimezone;
	}

	public Long getAppointmentSlotIndex() {
		return appointmentSlotIndex;
	}

	public Long getAppointmentSequenceIndex() {
		return appointmentSequenceIndex;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public String getJobLocationName() {
		return jobLocationName;
	}

	public Long getSlotTime() {
		return slotTime;
	}

	public Long getSlotOccupancy() {
		return slotOccupancy;
	}

	public Date getFirstCheckin() {
		return firstCheckin;
	}

	public String getFirstCheckinDevice() {
		return firstCheckinDevice;
	}

	public String getFirstCheckinLocation() {
		return firstCheckinLocation;
	}

	public Date getLastCheckout() {
		return lastCheckout;
	}

	public String getLastCheckoutDevice() {
		return lastCheckoutDevice;
	}

	public String getLastCheckoutLocation() {
		return lastCheckoutLocation;
	}

	public Long getAccessCount() {
		return accessCount;
	}

	public Long getFirstCheckinTimezone() {
		return firstCheckinTimezone;
	}

	public Long getLastCheckoutTimezone() {
		return lastCheckoutTimezone;
	}

	public VisitAppointment.AppointmentStatus getAppointmentStatus() {
		return appointmentStatus;
	}

	public EventType getLastAttendanceEvent() {
		return lastAttendanceEvent;
	}

	public Long getSpentTime() {
		return spentTime;
	}

}
