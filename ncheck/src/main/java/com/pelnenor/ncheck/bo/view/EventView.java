/*
 * Holds one event log row as a mutable bean. One constructor takes Date values already built, and
 * the other takes date strings, parses each one and passes it through DateUtil.getUTCTime. Both
 * constructors turn the numeric origin code into EventOrigin text. After construction, every field
 * is read and written through plain getters and setters, with no checks between fields, including
 * the thumbnail that no constructor fills.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;

/**
 * Flat view of one event log entry with its person, task, shift and overtime settings. Neither
 * constructor sets thumbnail, so it is set only through setThumbnail.
 */
public class EventView {

	/**
	 * Tag passed to LoggerUtil.logError when the string-date constructor fails to parse one of its
	 * dates.
	 */
	private static final String TAG = EventView.class.getSimpleName();

	private Long eventId;
	private Date eventTime;
	/**
	 * Kept as given by both constructors. Nothing in this class applies it to eventTime or to the
	 * other dates.
	 */
	private Long eventTimezone;
	private String latitude;
	private String longitude;
	private String address;
	private String description;
	private Integer faceMaskConfidence;
	private String sensorData;
	private String personSystemId;
	private String taskSystemId;
	private String employeeCode;
	private String taskName;
	private Date shiftStart;
	/**
	 * Stored beside shiftStart, but this class never combines the two. Any end-of-shift arithmetic
	 * happens outside it.
	 */
	private Long shiftSpanSeconds;
	private Long workHours;
	/**
	 * Stays false unless a constructor or setter changes it, as with the no-argument constructor.
	 */
	private boolean isOtEnabled = false;
	private Date otStart;
	private Long otSpanSeconds;
	/**
	 * A primitive flag like isOtEnabled, so it defaults to false. maxOT is stored whether or not
	 * this flag is set, because no code here links the two.
	 */
	private boolean isLimitOT = false;
	private Long maxOT;
	/**
	 * Holds the EventOrigin text, not the integer code. The constructors fill it by conversion,
	 * while setEventOrigin stores whatever string it is given.
	 */
	private String eventOrigin;
	private Long eventType;
	/**
	 * No constructor assigns this field, so it stays null until setThumbnail is called.
	 */
	private byte[] thumbnail;

	/**
	 * Leaves every reference field null and both flags false. Callers then fill the view field by
	 * field through the setters.
	 */
	public EventView() {}

	/**
	 * Stores the given Date values as they are. Only the origin code is converted.
	 */
	public EventView(Long event_id, Date event_time, Long event_time_zone, String latitude, String longitude, String address, String description,
					 Integer face_mask_confidence, String sensor_data, String person_system_id, String task_system_id, String employee_code,
					 String task_name, Date shift_start, Long shift_span_seconds, Long work_hours, boolean is_ot_enabled, Date ot_start,
					 Long ot_span_seconds, boolean is_limitot, Long maxot, Integer event_origin, Long event_type) {
		this.eventId = event_id;
		this.eventTime = event_time;
		this.eventTimezone = event_time_zone;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.description = description;
		this.faceMaskConfidence = face_mask_confidence;
		this.sensorData = sensor_data;
		this.personSystemId = person_system_id;
		this.taskSystemId = task_system_id;
		this.employeeCode = employee_code;
		this.taskName = task_name;
		this.shiftStart = shift_start;
		this.shiftSpanSeconds = shift_span_seconds;
		this.workHours = work_hours;
		this.isOtEnabled = is_ot_enabled;
		this.otStart = ot_start;
		this.otSpanSeconds = ot_span_seconds;
		this.isLimitOT = is_limitot;
		this.maxOT = maxot;
		// A null origin code leaves eventOrigin null. Otherwise the matching EventOrigin is stored
		// in its string form, so getEventOrigin returns text, not the number.
		if (event_origin != null) {
			// EventOrigin.valueOf is that type's own lookup taking the Integer code. What happens
			// for a code it does not know is decided there, not here.
			this.eventOrigin = EventOrigin.valueOf(event_origin).toString();
		}
		this.eventType = event_type;
	}

	/**
	 * Takes the dates as YMD_HMSS_FORMAT2 strings and passes each parsed value through
	 * DateUtil.getUTCTime before storing it. is_ot_enabled and is_limitot are unboxed into
	 * primitive fields, so a null Boolean throws NullPointerException.
	 */
	public EventView(Long event_id, String event_time, Long event_time_zone, String latitude, String longitude, String address, String description,
					 Integer face_mask_confidence, String sensor_data, String person_system_id, String task_system_id, String employee_code,
					 String task_name, String shift_start, Long shift_span_seconds, Long work_hours, Boolean is_ot_enabled,
					 String ot_start, Long ot_span_seconds, Boolean is_limitot, Long maxot, Integer event_origin, Long event_type) {
		// The id is assigned before any parsing, so it is set even when a later date fails to
		// parse.
		this.eventId = event_id;
		// The three dates are parsed in separate try blocks, in the order event, shift, overtime. A
		// ParseException leaves only the failing date null and is only logged. The other dates and
		// the assignments after the blocks still run.
		try {
			// The string must be in YMD_HMSS_FORMAT2. The parsed Date goes through getUTCTime
			// before it is stored, which differs from the Date constructor, where values are
			// stored untouched.
			this.eventTime = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, event_time));
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "error occurred while parsing dates", e);
		}
		try {
			this.shiftStart = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, shift_start));
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "error occurred while parsing dates", e);
		}
		try {
			this.otStart = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, ot_start));
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "error occurred while parsing dates", e);
		}
		// The plain assignments run only after all three parse blocks, so they see no effect from
		// a failed date.
		this.eventTimezone = event_time_zone;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.description = description;
		this.faceMaskConfidence = face_mask_confidence;
		this.sensorData = sensor_data;
		this.personSystemId = person_system_id;
		this.taskSystemId = task_system_id;
		this.employeeCode = employee_code;
		this.taskName = task_name;
		this.shiftSpanSeconds = shift_span_seconds;
		this.workHours = work_hours;
		// If either Boolean is null, the unboxing throws here. By then all three dates have been
		// parsed, so any parse errors have already been logged.
		this.isOtEnabled = is_ot_enabled;
		this.otSpanSeconds = ot_span_seconds;
		this.isLimitOT = is_limitot;
		this.maxOT = maxot;
		// This is the same conversion as in the Date constructor. A null code skips it and leaves
		// eventOrigin null.
		if (event_origin != null) {
			this.eventOrigin = EventOrigin.valueOf(event_origin).toString();
		}
		this.eventType = event_type;
	}

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	public Long getEventTimezone() {
		return eventTimezone;
	}

	public void setEventTimezone(Long eventTimezone) {
		this.eventTimezone = eventTimezone;
	}
	
	public String getLatitude() {
		return latitude;
	}
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getLongitude() {
		return longitude;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}


	public String getPersonSystemId() {
		return personSystemId;
	}

	public void setPersonSystemId(String personSystemId) {
		this.personSystemId = personSystemId;
	}

	public String getTaskSystemId() {
		return taskSystemId;
	}

	public void setTaskSystemId(String taskSystemId) {
		this.taskSystemId = taskSystemId;
	}

	public Date getShiftStart() {
		return shiftStart;
	}

	public void setShiftStart(Date shiftStart) {
		this.shiftStart = shiftStart;
	}

	public Long getShiftSpanSeconds() {
		return shiftSpanSeconds;
	}

	public void setShiftSpanSeconds(Long shiftSpanSeconds) {
		this.shiftSpanSeconds = shiftSpanSeconds;
	}

	public Long getWorkHours() {
		return workHours;
	}

	public void setWorkHours(Long workHours) {
		this.workHours = workHours;
	}

	public boolean isOtEnabled() {
		return isOtEnabled;
	}

	public void setOtEnabled(boolean otEnabled) {
		isOtEnabled = otEnabled;
	}

	public Date getOtStart() {
		return otStart;
	}

	public void setOtStart(Date otStart) {
		this.otStart = otStart;
	}

	public Long getOtSpanSeconds() {
		return otSpanSeconds;
	}

	public void setOtSpanSeconds(Long otSpanSeconds) {
		this.otSpanSeconds = otSpanSeconds;
	}

	public boolean isLimitOT() {
		return isLimitOT;
	}

	public void setLimitOT(boolean limitOT) {
		isLimitOT = limitOT;
	}

	public Long getMaxOT() {
		return maxOT;
	}

	public void setMaxOT(Long maxOT) {
		this.maxOT = maxOT;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Integer getFaceMaskConfidence() {
		return faceMaskConfidence;
	}

	public void setFaceMaskConfidence(Integer faceMaskConfidence) {
		this.faceMaskConfidence = faceMaskConfidence;
	}

	public String getSensorData() {
		return sensorData;
	}

	public void setSensorData(String sensorData) {
		this.sensorData = sensorData;
	}

	/**
	 * Returns the text stored by a constructor or by setEventOrigin, never the numeric code.
	 */
	public String getEventOrigin() {
		return eventOrigin;
	}

	/**
	 * No conversion is done here. To match what the constructors store, pass the EventOrigin
	 * string form rather than a numeric code as text.
	 */
	public void setEventOrigin(String eventOrigin) {
		this.eventOrigin = eventOrigin;
	}

	public Long getEventType() {
		return eventType;
	}

	public void setEventType(Long eventType) {
		this.eventType = eventType;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its bytes show up in this
	 * view.
	 */
	public byte[] getThumbnail() {
		return thumbnail;
	}

	/**
	 * Keeps the caller's array reference, without taking a copy.
	 */
	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

}
