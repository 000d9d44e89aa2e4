/*
 * Builds a flat, read-only report row for one check-in/out event, adding event, task,
 * device-group, restriction-group, device, editor and optional appointment fields to the person
 * fields held by PersonView. Each constructor converts raw values such as numeric codes, enum
 * names, coordinate strings and a custom-data JSON string into typed fields. Each also derives a
 * status from whether the neighbouring event is missing. The appointment constructor first runs
 * the main constructor and then fills the appointment and scenario fields. The older string-date
 * constructor fills only a subset, leaving the device, editor and appointment fields null.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.pelnenor.ncheck.bo.Application;
import com.pelnenor.ncheck.bo.DeviceMode;
import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.LocationSource;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values are fixed at construction; the only setter is for the event log status.
 */
public class EventlogView extends PersonView {

	private static final String TAG = EventlogView.class.getSimpleName();
	private final Long eventId;
	private final Long timeZone;
	private final String description;
	/**
	 * The date-time pattern applies when Jackson serializes these two dates to JSON.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	private Date eventTime;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	private Date eventDate;
	/**
	 * Ids of the paired events; a null here drives the MISSING_CHECKOUT or MISSING_CHECKIN status.
	 */
	private final Long nextEvent;
	private final Long previousEvent;
	private Double latitude;
	private Double longitude;
	private final String address;
	private final EventType eventType;
	private final Long taskId;
	private final String taskName;
	private Eventlog.EventlogStatus eventlogStatus;
	private final EventOrigin eventOrigin;
	private final LocationSource locationSource;
	/**
	 * Custom data parsed into a map; it stays null when the constructor received no custom-data
	 * string.
	 */
	private Map<String, Object> eventCustomdata;
	/**
	 * Raw custom-data JSON as received, or "{}" when none was given.
	 */
	private final String eventCustomDataJson;
	private String sensorData;
	private final DeviceMode deviceMode;
	private final Long deviceGroupId;
	private final String deviceGroupName;
	private final String deviceGroupDescription;
	private final boolean deviceGroupDeleted;
	private final Long restrictionGroupId;
	private final String restrictionGroupName;
	private final String restrictionGroupDescription;
	private final boolean restrictionGroupDeleted;
	private Date eventCreatedAt;
	private Date eventModifiedAt;
	private String editor;
	private String editorRole;
	private String deviceCode;
	private String deviceDescription;
	private String deviceOs;
	private Application deviceApplication;
	/**
	 * Appointment and scenario fields are set only by the appointment constructor; otherwise they
	 * stay null.
	 */
	private Long appointmentId;
	private Date appointmentStart;
	private Date appointmentEnd;
	private Long appointmentTimezone;
	private Long appointmentSlotIndex;
	private Long appointmentSequenceIndex;
	private String scenarioName;
	private String scheduleName;
	private String jobLocationName;
	private Long slotTime;
	private Long slotOccupancy;


	/**
	 * Creates an event view from an event row with person, task, group and device data.
	 *
	 * @param event_id
	 * @param timezone
	 * @param eventTime
	 * @param eventDate
	 * @param eventType
	 * @param nextEvent
	 * @param previousEvent
	 * @param latitude
	 * @param longitude
	 * @param address
	 * @param description
	 * @param eventOrigin
	 * @param locationSource
	 * @param sensorData
	 * @param event_customdata
	 * @param person_id
	 * @param employee_code
	 * @param first_name
	 * @param last_name
	 * @param email
	 * @param primary_telephone
	 * @param address1
	 * @param address2
	 * @param city
	 * @param country
	 * @param state_province_region
	 * @param zip_or_postal_code
	 * @param is_blocked
	 * @param customdata
	 */
	public EventlogView(Long event_id, Long timezone, Date eventTime, Date eventDate, Long eventType, Long nextEvent, Long previousEvent, String latitude, String longitude, String address, String description, Long eventOrigin, String locationSource, String sensorData, String event_customdata, Long person_id, String employee_code, String first_name, String last_name, String email, String primary_telephone, String address1, String address2, String city, String country, String state_province_region, String zip_or_postal_code, Boolean is_blocked, String customdata, Long taskId, String taskName, String deviceMode, Long deviceGroupId, String deviceGroupCode, String deviceGroupDescription, boolean isDeviceGroupDeleted, Long restrictionGroupId, String restrictionGroupCode, String restrictionGroupDescription, boolean isRestrictionGroupDeleted, String editor, String editorRole, Date event_created_at, Date event_modified_at, String device_code, String device_description, String device_os, String device_application) {
		// Person fields go to PersonView; everything below fills the event-specific fields from
		// the same row.
		super(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city, country, state_province_region, zip_or_postal_code, is_blocked, customdata);
		this.eventId = event_id;
		this.timeZone = timezone;
		this.eventTime = eventTime;
		this.eventDate = eventDate;
		// The numeric event type is mapped through EventType.getEventType before the status check
		// below relies on it.
		this.eventType = EventType.getEventType(eventType);
		this.nextEvent = nextEvent;
		this.previousEvent = previousEvent;
		try {
			// Coordinates are parsed only when both are present. If either does not parse, both
			// stay null.
			if (latitude != null && longitude != null) {
				this.latitude = Double.parseDouble(latitude);
				this.longitude = Double.parseDouble(longitude);
			}
		} catch (NumberFormatException e) {
			// unparsable coordinates are left unset
			this.latitude = null;
			this.longitude = null;
			LoggerUtil.logError(TAG, "Invalid coordinates", e);
		}
		this.address = address;
		this.taskId = taskId;
		this.taskName = taskName;
		// A check-in without a following event is flagged MISSING_CHECKOUT and a check-out without
		// a preceding one MISSING_CHECKIN. Any other event type, or a paired event, counts as
		// VALID. Example: CHECKIN with nextEvent null gives MISSING_CHECKOUT, while CHECKIN with
		// nextEvent 42 gives VALID.
		if (this.eventType == EventType.CHECKIN && nextEvent == null) {
			setEventlogStatus(Eventlog.EventlogStatus.MISSING_CHECKOUT);
		} else if (this.eventType == EventType.CHECKOUT && previousEvent == null) {
			setEventlogStatus(Eventlog.EventlogStatus.MISSING_CHECKIN);
		} else {
			setEventlogStatus(Eventlog.EventlogStatus.VALID);
		}
		this.description = description;
		// eventOrigin must be non-null because intValue is called on it. Codes 0 to 3 map to
		// ONLINE, OFFLINE, ADMIN and GUARD, and any other code is also treated as ADMIN.
		switch (eventOrigin.intValue()) {
			case 0: this.eventOrigin = EventOrigin.ONLINE; break;
			case 1: this.eventOrigin = EventOrigin.OFFLINE; break;
			case 2: this.eventOrigin = EventOrigin.ADMIN; break;
			case 3: this.eventOrigin = EventOrigin.GUARD; break;
			default: this.eventOrigin = EventOrigin.ADMIN; break;
		}
		// A null or empty location source becomes NOT_AVAILABLE. Any other text must match a
		// LocationSource constant name exactly, since Enum.valueOf throws IllegalArgumentException
		// otherwise.
		this.locationSource = locationSource != null && !locationSource.isEmpty() ? LocationSource.valueOf(locationSource) : LocationSource.NOT_AVAILABLE;
		// Device mode text is likewise resolved by enum name; a null mode stays null.
		this.deviceMode = deviceMode != null ? DeviceMode.valueOf(deviceMode) : null;
		this.deviceGroupId = deviceGroupId;
		// A device in GROUP mode with no group id is shown under the group name "Default". In any
		// other case the given group code is used, which may be null.
		this.deviceGroupName = (this.deviceMode == DeviceMode.GROUP && deviceGroupId == null) ? "Default" : deviceGroupCode;
		this.deviceGroupDescription = deviceGroupDescription;
		this.deviceGroupDeleted = isDeviceGroupDeleted;
		this.restrictionGroupId = restrictionGroupId;
		this.restrictionGroupName = restrictionGroupCode;
		this.restrictionGroupDescription = restrictionGroupDescription;
		this.restrictionGroupDeleted = isRestrictionGroupDeleted;
		this.editor = editor;
		this.editorRole = editorRole;
		this.eventCreatedAt = event_created_at;
		this.eventModifiedAt = event_modified_at;
		// When custom data is present, the raw string is kept and its top-level keys are copied
		// into a map with their values as the JSON library returns them, so nested objects stay
		// JSONObject or JSONArray. If parsing fails partway, the error is logged and the map keeps
		// whatever keys were copied before the failure, possibly none. Either way the field then
		// points to a map rather than null.
		if (event_customdata != null) {
			this.eventCustomDataJson = event_customdata;
			Map<String, Object> map = new HashMap<String, Object>();
			try {
				JSONObject json = new JSONObject(event_customdata);
				Iterator<?> keysItr = json.keys();
				while (keysItr.hasNext()) {
					String key = keysItr.next().toString();
					Object value = json.get(key);;
					map.put(key, value);
				}
			} catch (JSONException e) {
				LoggerUtil.logError(TAG, "Custom data parsing failed", e);
			}
			eventCustomdata = map;
		} else {
			this.eventCustomDataJson = "{}";
		}
		this.sensorData = sensorData;
		this.deviceCode = device_code;
		this.deviceDescription = device_description;
		this.deviceOs = device_os;
		// The application name, when present, must match an Application constant name or valueOf
		// throws.
		if(device_application != null) {
			this.deviceApplication = Application.valueOf(device_application);
		}
	}

	/**
	 * Creates an event view from an event row with appointment and scenario
	 * data.
	 *
	 * @param event_id
	 * @param timezone
	 * @param eventTime
	 * @param eventDate
	 * @param eventType
	 * @param nextEvent
	 * @param previousEvent
	 * @param latitude
	 * @param longitude
	 * @param address
	 * @param description
	 * @param eventOrigin
	 * @param locationSource
	 * @param sensorData
	 * @param event_customdata
	 * @param person_id
	 * @param employee_code
	 * @param first_name
	 * @param last_name
	 * @param email
	 * @param primary_telephone
	 * @param address1
	 * @param address2
	 * @param city
	 * @param country
	 * @param state_province_region
	 * @param zip_or_postal_code
	 * @param is_blocked
	 * @param customdata
	 * @param taskId
	 * @param taskName
	 * @param deviceMode
	 * @param deviceGroupId
	 * @param deviceGroupCode
	 * @param deviceGroupDescription
	 * @param isDeviceGroupDeleted
	 * @param restrictionGroupId
	 * @param restrictionGroupCode
	 * @param restrictionGroupDescription
	 * @param isRestrictionGroupDeleted
	 * @param editor
	 * @param editorRole
	 * @param event_created_at
	 * @param event_modified_at
	 * @param device_code
	 * @param device_description
	 * @param device_os
	 * @param appointment_id
	 * @param appointment_start
	 * @param appointment_end
	 * @param appointment_timezone
	 * @param appointment_slot_index
	 * @param appointment_sequence_index
	 * @param scenario_name
	 * @param schedule_name
	 * @param job_location_name
	 * @param slot_time
	 * @param slot_occupancy
	 */
	public EventlogView(Long event_id, Long timezone, Date eventTime, Date eventDate, Long eventType, Long nextEvent, Long previousEvent, String latitude, String longitude, String address, String description, Long eventOrigin, String locationSource, String sensorData, String event_customdata, Long person_id, String employee_code, String first_name, String last_name, String email, String primary_telephone, String address1, String address2, String city, String country, String state_province_region, String zip_or_postal_code, Boolean is_blocked, String customdata, Long taskId, String taskName, String deviceMode, Long deviceGroupId, String deviceGroupCode, String deviceGroupDescription, boolean isDeviceGroupDeleted, Long restrictionGroupId, String restrictionGroupCode, String restrictionGroupDescription, boolean isRestrictionGroupDeleted, String editor, String editorRole, Date event_created_at, Date event_modified_at, String device_code, String device_description, String device_os, String device_application, Long appointment_id, Date appointment_start, Date appointment_end, Long appointment_timezone, Long appointment_slot_index, Long appointment_sequence_index, String scenario_name, String schedule_name, String job_location_name, Long slot_time, Long slot_occupancy) {
		// Delegates all shared fields, including status, origin and custom-data parsing, to the
		// main constructor and then adds the appointment, scenario, schedule, job location and
		// slot values unchanged.
		this(event_id, timezone, eventTime, eventDate, eventType, nextEvent, previousEvent, latitude, longitude, address, description, eventOrigin, locationSource, sensorData, event_customdata, person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city, country, state_province_region, zip_or_postal_code, is_blocked, customdata ,taskId, taskName, deviceMode, deviceGroupId, deviceGroupCode, deviceGroupDescription, isDeviceGroupDeleted, restrictionGroupId, restrictionGroupCode, restrictionGroupDescription, isRestrictionGroupDeleted, editor, editorRole, event_created_at, event_modified_at, device_code, device_description, device_os, device_application);
		this.appointmentId = appointment_id;
		this.appointmentStart = appointment_start;
		this.appointmentEnd = appointment_end;
		this.appointmentTimezone = appointment_timezone;
		this.appointmentSlotIndex = appointment_slot_index;
		this.appointmentSequenceIndex = appointment_sequence_index;
		this.scenarioName = scenario_name;
		this.scheduleName = schedule_name;
		this.jobLocationName = job_location_name;
		this.slotTime = slot_time;
		this.slotOccupancy = slot_occupancy;
	}

	/**
	 * Deprecated constructor taking event time and date as strings.
	 * @param event_id
	 * @param timezone
	 * @param eventTime
	 * @param eventDate
	 * @param eventType
	 * @param nextEvent
	 * @param previousEvent
	 * @param latitude
	 * @param longitude
	 * @param address
	 * @param eventOrigin
	 * @param event_customdata
	 * @param person_id
	 * @param employee_code
	 * @param first_name
	 * @param last_name
	 * @param email
	 * @param primary_telephone
	 * @param address1
	 * @param address2
	 * @param city
	 * @param country
	 * @param state_province_region
	 * @param zip_or_postal_code
	 * @param is_blocked
	 * @param customdata
	 * @param taskId
	 * @param taskName
	 */
	@Deprecated
	public EventlogView(Long event_id, Long timezone, String eventTime, String eventDate, Long eventType, Long nextEvent, Long previousEvent, Double latitude, Double longitude, String address, String description, Long eventOrigin, String event_customdata, Long person_id, String employee_code, String first_name, String last_name, String email, String primary_telephone, String address1, String address2, String city, String country, String state_province_region, String zip_or_postal_code, Boolean is_blocked, String customdata, Long taskId, String taskName, String deviceMode, Long deviceGroupId, String deviceGroupCode, String deviceGroupDescription, boolean isDeviceGroupDeleted, Long restrictionGroupId, String restrictionGroupCode, String restrictionGroupDescription, boolean isRestrictionGroupDeleted) {
		// Older variant: dates arrive as strings and coordinates as Doubles, and no location
		// source, sensor data, editor, timestamps or device fields are passed. Those fields remain
		// null, except locationSource, which is fixed to NOT_AVAILABLE.
		super(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city, country, state_province_region, zip_or_postal_code, is_blocked, customdata);
		this.eventId = event_id;
		this.timeZone = timezone;
		try {
			// Empty or null date strings give null dates. If the event time fails to parse, the
			// exception skips the event date line, so both stay null. If only the event date
			// fails, the parsed event time is kept. The failure is logged, not rethrown.
			this.eventTime = eventTime != null && !eventTime.isEmpty() ? DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, eventTime) : null;
			this.eventDate = eventDate != null && !eventDate.isEmpty() ? DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, eventDate) : null;
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "Invalid date format", e);
		}
		this.eventType = EventType.getEventType(eventType);
		this.nextEvent = nextEvent;
		this.previousEvent = previousEvent;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.taskId = taskId;
		this.taskName = taskName;
		if (this.eventType == EventType.CHECKIN && nextEvent == null) {
			setEventlogStatus(Eventlog.EventlogStatus.MISSING_CHECKOUT);
		} else if (this.eventType == EventType.CHECKOUT && previousEvent == null) {
			setEventlogStatus(Eventlog.EventlogStatus.MISSING_CHECKIN);
		} else {
			setEventlogStatus(Eventlog.EventlogStatus.VALID);
		}
		this.description = description;
		// No case for code 2 is needed here, since 2 falls to the default, which is ADMIN as in
		// the main constructor.
		switch (eventOrigin.intValue()) {
			case 0: this.eventOrigin = EventOrigin.ONLINE; break;
			case 1: this.eventOrigin = EventOrigin.OFFLINE; break;
			case 3: this.eventOrigin = EventOrigin.GUARD; break;
			default: this.eventOrigin = EventOrigin.ADMIN; break;
		}
		this.locationSource = LocationSource.NOT_AVAILABLE;
		this.deviceMode = deviceMode != null ? DeviceMode.valueOf(deviceMode) : null;
		this.deviceGroupId = deviceGroupId;
		this.deviceGroupName = (this.deviceMode == DeviceMode.GROUP && deviceGroupId == null) ? "Default" : deviceGroupCode;
		this.deviceGroupDescription = deviceGroupDescription;
		this.deviceGroupDeleted = isDeviceGroupDeleted;
		this.restrictionGroupId = restrictionGroupId;
		this.restrictionGroupName = restrictionGroupCode;
		this.restrictionGroupDescription = restrictionGroupDescription;
		this.restrictionGroupDeleted = isRestrictionGroupDeleted;
		// Same custom-data handling as in the main constructor: the raw text is kept, top-level
		// keys are copied, a parse error is logged, and null input leaves the map null with "{}"
		// as the JSON text.
		if (event_customdata != null) {
			this.eventCustomDataJson = event_customdata;
			Map<String, Object> map = new HashMap<String, Object>();
			try {
				JSONObject json = new JSONObject(event_customdata);
				Iterator<?> keysItr = json.keys();
				while (keysItr.hasNext()) {
					String key = keysItr.next().toString();
					Object value = json.get(key);;
					map.put(key, value);
				}
			} catch (JSONException e) {
				LoggerUtil.logError(TAG, "Custom data parsing failed", e);
			}
			eventCustomdata = map;
		} else {
			this.eventCustomDataJson = "{}";
		}
	}

	public Long getEventId() {
		return eventId;
	}

	public Long getTimeZone() {
		return timeZone;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public EventType getEventType() {
		return eventType;
	}

	public Long getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public Long getNextEvent() {
		return nextEvent;
	}

	public Long getPreviousEvent() {
		return previousEvent;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public Eventlog.EventlogStatus getEventlogStatus() {
		return eventlogStatus;
	}

	/**
	 * Called by the constructors to set the derived status; a later call replaces it.
	 */
	public void setEventlogStatus(Eventlog.EventlogStatus eventlogStatus) {
		this.eventlogStatus = eventlogStatus;
	}

	public String getDescription() {
		return description;
	}

	public EventOrigin getEventOrigin() {
		return eventOrigin;
	}

	public DeviceMode getDeviceMode() {
		return deviceMode;
	}

	public Long getDeviceGroupId() {
		return deviceGroupId;
	}

	public String getDeviceGroupName() {
		return deviceGroupName;
	}

	public String getDeviceGroupDescription() {
		return deviceGroupDescription;
	}

	public boolean isDeviceGroupDeleted() {
		return deviceGroupDeleted;
	}

	public Long getRestrictionGroupId() {
		return restrictionGroupId;
	}

	public String getRestrictionGroupName() {
		return restrictionGroupName;
	}

	public String getRestrictionGroupDescription() {
		return restrictionGroupDescription;
	}

	public boolean isRestrictionGroupDeleted() {
		return restrictionGroupDeleted;
	}

	public static String getTag() {
		return TAG;
	}

	/**
	 * Returns the map built at construction itself, or null when no custom data was given.
	 */
	public Map<String, Object> getEventCustomdata() {
		return eventCustomdata;
	}

	public String getEventCustomDataJson() {
		return eventCustomDataJson;
	}

	public LocationSource getLocationSource() {
		return locationSource;
	}

	public String getEditor() {
		return editor;
	}

	public String getEditorRole() {
		return editorRole;
	}

	public String getSensorData() {
		return sensorData;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public String getDeviceDescription() {
		return deviceDescription;
	}

	public String getDeviceOs() {
		return deviceOs;
	}

	public Application getDeviceApplication() {
		return deviceApplication;
	}

	public Date getEventCreatedAt() {
		return eventCreatedAt;
	}

	public Date getEventModifiedAt() {
		return eventModifiedAt;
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
}
