/*
 * Describes a check-in event and its matching check-out as one row. Each side has its own id,
 * time, place, origin and the media fields that only setters fill. The person, task, shift and
 * overtime values are held once for the pair. A constructor taking Date values stores them
 * unchanged. A constructor taking strings, with its arguments in a different order, sends each
 * date through parseUtcDate, which logs a parse failure and yields null for that date only. Both
 * constructors turn each side's integer origin code into EventOrigin text.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;

/**
 * View of a check-in event paired with its check-out, with the person, task, shift and overtime
 * data they share. Neither constructor sets the thumbnails, face mask confidences or sensor data,
 * so these are set only through setters.
 */
public class EventlogPairView {

	/**
	 * Log tag used by parseUtcDate when a date string cannot be parsed.
	 */
	private static final String TAG = EventlogPairView.class.getSimpleName();

	/**
	 * The check-in fields from here and the check-out fields below mirror each other one for one.
	 * Neither constructor checks that both sides are present or that check-out follows check-in.
	 */
	private Long checkinId;
	private Date checkinTime;
	private Long checkinTimezone;
	private byte[] checkinThumbnail;
	private String checkinLatitude;
	private String checkinLongitude;
	private String checkinAddress;
	private String checkinDescription;
	private Integer checkinFaceMaskConfidence;
	private String checkinSensorData;
	private Long checkoutId;
	private Date checkoutTime;
	private Long checkoutTimezone;
	private byte[] checkoutThumbnail;
	private String checkoutLatitude;
	private String checkoutLongitude;
	private String checkoutAddress;
	private String checkoutDescription;
	private Integer checkoutFaceMaskConfidence;
	private String checkoutSensorData;
	/**
	 * The fields from here down belong to the pair as a whole and are not split per side.
	 */
	private String personSystemId;
	private String taskSystemId;
	private String employeeCode;
	private String taskName;
	private Date shiftStart;
	private Long shiftSpanSeconds;
	private Long workHours;
	/**
	 * Stays false unless a constructor or setter changes it, as with the no-argument constructor.
	 */
	private boolean isOtEnabled = false;
	private Date otStart;
	private Long otSpanSeconds;
	/**
	 * A primitive flag defaulting to false. maxOT is stored whatever this flag holds.
	 */
	private boolean isLimitOT = false;
	private Long maxOT;
	/**
	 * Set only by the string-date constructor or setAppointmentSystemId, so it is null after the
	 * other two constructors.
	 */
	private String appointmentSystemId;
	/**
	 * Both origin fields hold EventOrigin text, converted by the constructors or stored raw by the
	 * setters.
	 */
	private String checkinOrigin;
	private String checkoutOrigin;

	/**
	 * Leaves every reference field null and both flags false, for callers that fill the pair
	 * through setters.
	 */
	public EventlogPairView() {}

	/**
	 * Stores the given Date values as they are. appointmentSystemId stays null here, because only
	 * the string-date constructor sets it.
	 */
	public EventlogPairView(Long checkin_id, Date checkin_time, Long checkin_timezone, String checkin_latitude, String checkin_longitude,
	                        String checkin_address, String checkin_description, Long checkout_id, Date checkout_time, Long checkout_timezone,
	                        String checkout_latitude, String checkout_longitude, String checkout_address, String checkout_description,
	                        String person_system_id, String task_system_id, String employee_code,String task_name, Date shift_start,
	                        Long shift_span_seconds, Long work_hours, boolean is_ot_enabled, Date ot_start, Long ot_span_seconds,
	                        boolean is_limitOT, Long maxOT, Integer checkin_origin, Integer checkout_origin) {
		// Check-in values are assigned first, then check-out values, then the shared ones. This
		// follows the parameter order of this constructor only.
		this.checkinId = checkin_id;
		this.checkinTime = checkin_time;
		this.checkinTimezone = checkin_timezone;
		this.checkinLatitude = checkin_latitude;
		this.checkinLongitude = checkin_longitude;
		this.checkinAddress = checkin_address;
		this.checkinDescription = checkin_description;
		this.checkoutId = checkout_id;
		this.checkoutTime = checkout_time;
		this.checkoutTimezone = checkout_timezone;
		this.checkoutLatitude = checkout_latitude;
		this.checkoutLongitude = checkout_longitude;
		this.checkoutAddress = checkout_address;
		this.checkoutDescription = checkout_description;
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
		this.isLimitOT = is_limitOT;
		this.maxOT = maxOT;
		// Each side's origin is converted on its own. A null code leaves that side's origin null,
		// otherwise it holds the EventOrigin's string form.
		if (checkin_origin != null) {
			// EventOrigin.valueOf takes the integer code, and its own code decides the result for
			// any given value. The check-out side below is converted the same way, independently.
			this.checkinOrigin = EventOrigin.valueOf(checkin_origin).toString();
		}
		if (checkout_origin != null) {
			this.checkoutOrigin = EventOrigin.valueOf(checkout_origin).toString();
		}
	}

	/**
	 * The arguments come in a different order from the Date constructor: ids, task and person
	 * first, then all four date strings. Positional callers must follow this list. Each date
	 * string is in YMD_HMSS_FORMAT2 and goes through DateUtil.getUTCTime. is_ot_enabled and
	 * is_limitot are unboxed into primitive fields, so a null Boolean throws NullPointerException.
	 */
	public EventlogPairView(Long checkin_id, Long checkout_id, String task_system_id, String task_name, String person_system_id,
					 String employee_code, String checkin_time, String checkout_time,String shift_start, String ot_start,
					 String checkin_latitude, String checkin_longitude, String checkin_address, String checkin_description,
					 Long checkin_timezone, String checkout_latitude, String checkout_longitude, String checkout_address,
					 String checkout_description, Long checkout_timezone, Long shift_span_seconds, Long work_hours, Boolean is_ot_enabled,
					 Long ot_span_seconds, Boolean is_limitot, Long maxot, String appointment_system_id, Integer checkin_origin, Integer checkout_origin) {
		// The ids, task and person come first here, matching this constructor's own argument order
		// rather than the Date constructor's.
		this.checkinId = checkin_id;
		this.checkoutId = checkout_id;
		this.taskSystemId = task_system_id;
		this.taskName = task_name;
		this.personSystemId = person_system_id;
		this.employeeCode = employee_code;
		// The four dates are parsed one by one, in the order check-in, check-out, shift,
		// overtime. A ParseException leaves only the failing date null and is logged; the
		// other dates are still parsed.
		this.checkinTime = parseUtcDate(checkin_time);
		this.checkoutTime = parseUtcDate(checkout_time);
		this.shiftStart = parseUtcDate(shift_start);
		this.otStart = parseUtcDate(ot_start);
		this.checkinLatitude = checkin_latitude;
		this.checkinLongitude = checkin_longitude;
		this.checkinAddress = checkin_address;
		this.checkinDescription = checkin_description;
		this.checkinTimezone = checkin_timezone;
		this.checkoutLatitude = checkout_latitude;
		this.checkoutLongitude = checkout_longitude;
		this.checkoutAddress = checkout_address;
		this.checkoutDescription = checkout_description;
		this.checkoutTimezone = checkout_timezone;
		this.shiftSpanSeconds = shift_span_seconds;
		this.workHours = work_hours;
		// If either Boolean is null, the unboxing throws here, after all four dates have been
		// parsed and any parse errors logged.
		this.isOtEnabled = is_ot_enabled;
		this.otSpanSeconds = ot_span_seconds;
		this.isLimitOT = is_limitot;
		this.maxOT = maxot;
		// Only this constructor sets appointmentSystemId.
		this.appointmentSystemId = appointment_system_id;
		// The origin codes are converted per side, exactly as in the Date constructor. A null code
		// leaves that side's origin null.
		if (checkin_origin != null) {
			this.checkinOrigin = EventOrigin.valueOf(checkin_origin).toString();
		}
		if (checkout_origin != null) {
			this.checkoutOrigin = EventOrigin.valueOf(checkout_origin).toString();
		}
	}

	public Long getCheckinId() {
		return checkinId;
	}

	public void setCheckinId(Long checkinId) {
		this.checkinId = checkinId;
	}

	public Date getCheckinTime() {
		return checkinTime;
	}

	public void setCheckinTime(Date checkinTime) {
		this.checkinTime = checkinTime;
	}

	public Long getCheckinTimezone() {
		return checkinTimezone;
	}

	public void setCheckinTimezone(Long checkinTimezone) {
		this.checkinTimezone = checkinTimezone;
	}

	/**
	 * Returns the stored array itself, not a copy. Both this and the check-out thumbnail are
	 * filled only through their setters.
	 */
	public byte[] getCheckinThumbnail() {
		return checkinThumbnail;
	}
	
	/**
	 * Keeps the caller's array reference.
	 */
	public void setCheckinThumbnail(byte[] checkinThumbnail) {
		this.checkinThumbnail = checkinThumbnail;
	}
	
	public String getCheckinLatitude() {
		return checkinLatitude;
	}
	
	public void setCheckinLatitude(String checkinLatitude) {
		this.checkinLatitude = checkinLatitude;
	}
	
	public String getCheckinLongitude() {
		return checkinLongitude;
	}
	
	public void setCheckinLongitude(String checkinLongitude) {
		this.checkinLongitude = checkinLongitude;
	}
	
	public String getCheckinAddress() {
		return checkinAddress;
	}
	
	public void setCheckinAddress(String checkinAddress) {
		this.checkinAddress = checkinAddress;
	}
	
	public String getCheckinDescription() {
		return checkinDescription;
	}
	
	public void setCheckinDescription(String checkinDescription) {
		this.checkinDescription = checkinDescription;
	}
	
	public Long getCheckoutId() {
		return checkoutId;
	}

	public void setCheckoutId(Long checkoutId) {
		this.checkoutId = checkoutId;
	}

	public Date getCheckoutTime() {
		return checkoutTime;
	}

	public void setCheckoutTime(Date checkoutTime) {
		this.checkoutTime = checkoutTime;
	}

	public Long getCheckoutTimezone() {
		return checkoutTimezone;
	}

	public void setCheckoutTimezone(Long checkoutTimezone) {
		this.checkoutTimezone = checkoutTimezone;
	}

	/**
	 * Returns the stored array reference, like the check-in thumbnail.
	 */
	public byte[] getCheckoutThumbnail() {
		return checkoutThumbnail;
	}
	
	/**
	 * Keeps the caller's array reference.
	 */
	public void setCheckoutThumbnail(byte[] checkoutThumbnail) {
		this.checkoutThumbnail = checkoutThumbnail;
	}
	
	public String getCheckoutLatitude() {
		return checkoutLatitude;
	}
	
	public void setCheckoutLatitude(String checkoutLatitude) {
		this.checkoutLatitude = checkoutLatitude;
	}
	
	public String getCheckoutLongitude() {
		return checkoutLongitude;
	}
	
	public void setCheckoutLongitude(String checkoutLongitude) {
		this.checkoutLongitude = checkoutLongitude;
	}
	
	public String getCheckoutAddress() {
		return checkoutAddress;
	}
	
	public void setCheckoutAddress(String checkoutAddress) {
		this.checkoutAddress = checkoutAddress;
	}
	
	public String getCheckoutDescription() {
		return checkoutDescription;
	}
	
	public void setCheckoutDescription(String checkoutDescription) {
		this.checkoutDescription = checkoutDescription;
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

	public Integer getCheckinFaceMaskConfidence() {
		return checkinFaceMaskConfidence;
	}

	public void setCheckinFaceMaskConfidence(Integer checkinFaceMaskConfidence) {
		this.checkinFaceMaskConfidence = checkinFaceMaskConfidence;
	}

	public Integer getCheckoutFaceMaskConfidence() {
		return checkoutFaceMaskConfidence;
	}

	public void setCheckoutFaceMaskConfidence(Integer checkoutFaceMaskConfidence) {
		this.checkoutFaceMaskConfidence = checkoutFaceMaskConfidence;
	}

	public String getCheckinSensorData() {
		return checkinSensorData;
	}

	public void setCheckinSensorData(String checkinSensorData) {
		this.checkinSensorData = checkinSensorData;
	}

	public String getCheckoutSensorData() {
		return checkoutSensorData;
	}

	public void setCheckoutSensorData(String checkoutSensorData) {
		this.checkoutSensorData = checkoutSensorData;
	}

	/**
	 * Returns EventOrigin text or whatever setCheckinOrigin last stored. It never returns a
	 * numeric code.
	 */
	public String getCheckinOrigin() {
		return checkinOrigin;
	}

	/**
	 * Stores the string as given, without converting it. Pass the EventOrigin string form to stay
	 * consistent with the constructors.
	 */
	public void setCheckinOrigin(String checkinOrigin) {
		this.checkinOrigin = checkinOrigin;
	}

	public String getCheckoutOrigin() {
		return checkoutOrigin;
	}

	/**
	 * Stores the string as given, like setCheckinOrigin.
	 */
	public void setCheckoutOrigin(String checkoutOrigin) {
		this.checkoutOrigin = checkoutOrigin;
	}

	/**
	 * This setter and the string-date constructor are the only code here that gives
	 * appointmentSystemId a value.
	 */
	public void setAppointmentSystemId(String appointmentSystemId) {
		this.appointmentSystemId = appointmentSystemId;
	}

	public String getAppointmentSystemId() {
		return appointmentSystemId;
	}

	/**
	 * Only the string-date constructor calls this helper. It is static and reads no instance
	 * state, so it can run at any point in that constructor. It parses the value with
	 * YMD_HMSS_FORMAT2 and passes the result through DateUtil.getUTCTime. Only a ParseException is
	 * caught, so any other exception from DateUtil propagates out of the constructor.
	 */
	private static Date parseUtcDate(String value) {
		try {
			return DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, value));
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "error occurred while parsing dates", e);
			// The constructor stores this null directly, so a date that fails to parse reads back
			// as null from its getter.
			return null;
		}
	}

}
