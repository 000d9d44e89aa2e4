/*
 * Holds one person's attendance figures for a period on top of the PersonView identity data:
 * duration totals as longs that the conversion code treats as seconds, first check-in and last
 * check-out times, min and max absent-late counts, and optional holiday, leave and device details.
 * Every constructor turns null durations into zero and derives the unproductive total and actual
 * break from the stored values once, so nothing later recomputes them from their parts.
 * convertValues rounds the durations in place for a chosen display format, and addValues sums
 * another view's durations into this one; WorkReport uses both to build per-person totals from
 * daily rows.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;

public class ReportView extends PersonView {

	private static final String TAG = ReportView.class.getSimpleName();

	/**
	 * Period bounds; the string-date constructor leaves them null for a null, empty or unparsable
	 * string.
	 */
	private Date period_start;
	private Date period_end;
	/**
	 * This and the following duration fields are never null after construction, because every
	 * constructor defaults them to zero.
	 */
	private Long shiftHours; // Shift Duration
	private Long shiftWorkHours; // Shift Work Hours
	private Long workHours; // Work Hours
	private Long inOuttime; // In Out Time = Entire day in-out time
	private Long productiveHours; // productive hours
	private Long productiveWorkHours; // productive work hours
	private Long overtime; // Over Time
	private Long earlyArrival; // Early In Time
	private Long lateArrival; // Late In Time
	private Long earlyDepature; // Early Out Time
	private Long lateDepature; // Late Out Time
	private Long totalUnProductiveHours; // Total Unproductive Hours
										// (lateArrival+earlyDepature)
	private Long actualBreakHours; // Actual Break = InOutTime-workHours
	private Date firstCheckin; // first checkin time
	private Date lastCheckout; // last checkout time
	/**
	 * Both counts become 0 when passed null.
	 */
	private Integer minAbsentLateCount;
	private Integer maxAbsentLateCount;
	/**
	 * Unlike the duration fields, stored as given with no zero default, and left null by the
	 * string-date constructor; convertValues and addValues leave it alone.
	 */
	private Long breakHours;

    /**
     * These six counts are set only by the constructors that take them and stay null otherwise,
     * including in a WorkReport.
     */
    private Integer holiday;
    private Integer leaveAndMission;
    private Integer totalAttendanceCount;
    private Integer totalValidAttendanceCount;
    private Integer attendanceOnHoliday;
    private Integer attendanceOnLeave;

	/**
	 * Set only by the constructor that also takes device description, user and group.
	 */
	private Long deviceId;

	/**
	 * Base constructor that the other Date-based overloads delegate to; it takes already computed
	 * durations and defaults null ones to zero, so the arithmetic below and in addValues never
	 * unboxes a null.
	 */
	public ReportView(Long person_id, String employee_code, String first_name, String last_name, String email,
	        String primary_telephone, String address1, String address2, String city, String country,
	        String state_province_region, String zip_or_postal_code, Boolean is_blocked, String customdata,
	        Date period_start, Date period_end, Long shift_hours, Long shift_work_hours, Long work_hours,
	        Long in_out_time, Long productive_hours, Long productive_work_hours, Long over_time, Long early_arrival,
	        Long late_arrival, Long early_depature, Long late_depature, Date first_checkin, Date last_checkout,
	        Integer min_absent_late_count, Integer max_absent_late_count, Long break_time) {
		super(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city,
		        country, state_province_region, zip_or_postal_code, is_blocked, customdata);
		this.period_start = period_start;
		this.period_end = period_end;
		// Missing values default to zero
		this.shiftHours = (shift_hours != null ? shift_hours : 0l);
		this.shiftWorkHours = (shift_work_hours != null ? shift_work_hours : 0l);
		this.workHours = (work_hours != null ? work_hours : 0l);
		this.inOuttime = (in_out_time != null ? in_out_time : 0l);
		this.productiveHours = (productive_hours != null ? productive_hours : 0l);
		this.productiveWorkHours = (productive_work_hours != null ? productive_work_hours : 0l);
		this.overtime = (over_time != null ? over_time : 0l);
		this.earlyArrival = (early_arrival != null ? early_arrival : 0l);
		this.earlyDepature = (early_depature != null ? early_depature : 0l);
		this.lateArrival = (late_arrival != null ? late_arrival : 0l);
		this.lateDepature = (late_depature != null ? late_depature : 0l);
		// Derived once here from the defaulted parts; for example 600 late plus 300 early gives
		// 900.
		this.totalUnProductiveHours = this.lateArrival + this.earlyDepature;
		// Can go negative when workHours exceeds inOuttime, e.g. 3600 - 4000 = -400; convertValue
		// then passes it through unrounded.
		this.actualBreakHours = this.inOuttime - this.workHours;
		this.firstCheckin = first_checkin;
		this.lastCheckout = last_checkout;
		this.minAbsentLateCount = (min_absent_late_count == null ? 0 : min_absent_late_count);
		this.maxAbsentLateCount = (max_absent_late_count == null ? 0 : max_absent_late_count);
		this.breakHours = break_time;
	}

	/**
	 * Parameter order differs from the other constructors: device description, user and group sit
	 * between is_blocked and customdata, and person_id follows customdata. It chains through the
	 * holiday-count constructor and only then sets the device fields.
	 */
	public ReportView(String employee_code, String first_name, String last_name, String email, String primary_telephone,
	        String address1, String address2, String city, String country, String state_province_region,
	        String zip_or_postal_code, Boolean is_blocked, String device_description, Long device_user,
	        Long device_group, String customdata, Long person_id, Date period_start, Date period_end, Long device_id,
	        Long shift_hours, Long shift_work_hours, Long work_hours, Long in_out_time, Long productive_hours,
	        Long productive_work_hours, Long over_time, Long early_arrival, Long late_arrival, Long early_depature,
	        Long late_depature, Date first_checkin, Date last_checkout, Integer min_absent_late_count,
	        Integer max_absent_late_count, Integer holiday, Integer leave_and_mission, Integer total_attendance_count,
	        Integer total_valid_attendance_count, Integer attendance_on_holiday, Integer attendance_on_leave,
	        Long break_time) {
		this(employee_code, first_name, last_name, email, primary_telephone, address1, address2, city, country,
		        state_province_region, zip_or_postal_code, is_blocked, customdata, person_id, period_start, period_end,
		        shift_hours, shift_work_hours, work_hours, in_out_time, productive_hours, productive_work_hours,
		        over_time, early_arrival, late_arrival, early_depature, late_depature, first_checkin, last_checkout,
		        min_absent_late_count, max_absent_late_count, holiday, leave_and_mission, total_attendance_count,
		        total_valid_attendance_count, attendance_on_holiday, attendance_on_leave, break_time);
		this.deviceId = device_id;
		this.deviceDescription = device_description;
		this.deviceUser = device_user;
		this.deviceGroup = device_group;
	}

	/**
	 * Adds the six holiday, leave and attendance counts on top of the base constructor, stored as
	 * given without a zero default.
	 */
	public ReportView(String employee_code, String first_name, String last_name, String email, String primary_telephone,
	        String address1, String address2, String city, String country, String state_province_region,
	        String zip_or_postal_code, Boolean is_blocked, String customdata, Long person_id, Date period_start,
	        Date period_end, Long shift_hours, Long shift_work_hours, Long work_hours, Long in_out_time,
	        Long productive_hours, Long productive_work_hours, Long over_time, Long early_arrival, Long late_arrival,
	        Long early_depature, Long late_depature, Date first_checkin, Date last_checkout,
	        Integer min_absent_late_count, Integer max_absent_late_count, Integer holiday, Integer leave_and_mission,
	        Integer total_attendance_count, Integer total_valid_attendance_count, Integer attendance_on_holiday,
	        Integer attendance_on_leave, Long break_time) {
		this(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city,
		        country, state_province_region, zip_or_postal_code, is_blocked, customdata, period_start, period_end,
		        shift_hours, shift_work_hours, work_hours, in_out_time, productive_hours, productive_work_hours,
		        over_time, early_arrival, late_arrival, early_depature, late_depature, first_checkin, last_checkout,
		        min_absent_late_count, max_absent_late_count, break_time);
		this.holiday = holiday;
		this.leaveAndMission = leave_and_mission;
		this.totalAttendanceCount = total_attendance_count;
		this.totalValidAttendanceCount = total_valid_attendance_count;
		this.attendanceOnHoliday = attendance_on_holiday;
		this.attendanceOnLeave = attendance_on_leave;
	}

	/**
	 * Variant taking dates as strings: period bounds are parsed with YMD_FORMAT and check-in and
	 * check-out with YMD_HMSS_FORMAT2. No break time is taken, so breakHours stays null along with
	 * the holiday and device fields.
	 */
	public ReportView(Long person_id, String employee_code, String first_name, String last_name, String email,
	        String primary_telephone, String address1, String address2, String city, String country,
	        String state_province_region, String zip_or_postal_code, Boolean is_blocked, String customdata,
	        String period_start, String period_end, Long shift_hours, Long shift_work_hours, Long work_hours,
	        Long in_out_time, Long productive_hours, Long productive_work_hours, Long over_time, Long early_arrival,
	        Long late_arrival, Long early_depature, Long late_depature, String first_checkin, String last_checkout,
	        Integer min_absent_late_count, Integer max_absent_late_count) {
		super(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city,
		        country, state_province_region, zip_or_postal_code, is_blocked, customdata);
		// Missing values default to zero
		this.shiftHours = (shift_hours != null ? shift_hours : 0l);
		this.shiftWorkHours = (shift_work_hours != null ? shift_work_hours : 0l);
		this.workHours = (work_hours != null ? work_hours : 0l);
		this.inOuttime = (in_out_time != null ? in_out_time : 0l);
		this.productiveHours = (productive_hours != null ? productive_hours : 0l);
		this.productiveWorkHours = (productive_work_hours != null ? productive_work_hours : 0l);
		this.overtime = (over_time != null ? over_time : 0l);
		this.earlyArrival = (early_arrival != null ? early_arrival : 0l);
		this.earlyDepature = (early_depature != null ? early_depature : 0l);
		this.lateArrival = (late_arrival != null ? late_arrival : 0l);
		this.lateDepature = (late_depature != null ? late_depature : 0l);
		this.totalUnProductiveHours = this.lateArrival + this.earlyDepature;
		this.actualBreakHours = this.inOuttime - this.workHours;
		// One try covers all four parses, so a failure stops at that field: for a bad period_end,
		// period_start keeps its value while period_end, firstCheckin and lastCheckout stay null.
		// The error is only logged and construction continues.
		try {
			// A null or empty string skips parsing and yields null.
			this.period_start = (period_start != null && !period_start.isEmpty()) ? DateUtil.parseDate(
			        DateUtil.DateFormat.YMD_FORMAT, period_start) : null;
			this.period_end = (period_end != null && !period_end.isEmpty()) ? DateUtil.parseDate(
			        DateUtil.DateFormat.YMD_FORMAT, period_end) : null;
			this.firstCheckin = (first_checkin != null && !first_checkin.isEmpty()) ? DateUtil.parseDate(
			        DateUtil.DateFormat.YMD_HMSS_FORMAT2, first_checkin) : null;
			this.lastCheckout = (last_checkout != null && !last_checkout.isEmpty()) ? DateUtil.parseDate(
			        DateUtil.DateFormat.YMD_HMSS_FORMAT2, last_checkout) : null;
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "Invalid date format", e);
		}
		// Runs after the catch, so the counts are set even when a date failed to parse.
		this.minAbsentLateCount = (min_absent_late_count == null ? 0 : min_absent_late_count);
		this.maxAbsentLateCount = (max_absent_late_count == null ? 0 : max_absent_late_count);
	}

	public Long getShiftWorkHours() {
		return shiftWorkHours;
	}

	public Long getWorkHours() {
		return workHours;
	}

	public Long getInOuttime() {
		return inOuttime;
	}

	public Long getProductiveHours() {
		return productiveHours;
	}

	public Long getOvertime() {
		return overtime;
	}

	public Long getEarlyArrival() {
		return earlyArrival;
	}

	public Long getLateArrival() {
		return lateArrival;
	}

	public Long getEarlyDepature() {
		return earlyDepature;
	}

	public Long getLateDepature() {
		return lateDepature;
	}

	public Long getProductiveWorkHours() {
		return productiveWorkHours;
	}

	public Long getActualBreakHours() {
		return actualBreakHours;
	}

	public Long getShiftHours() {
		return shiftHours;
	}

	public Long getTotalUnProductiveHours() {
		return totalUnProductiveHours;
	}

	public Date getFirstCheckin() {
		return firstCheckin;
	}

	public Date getLastCheckout() {
		return lastCheckout;
	}

	public Date getPeriod_start() {
		return period_start;
	}

	public void setPeriod_start(Date period_start) {
		this.period_start = period_start;
	}

	public Date getPeriod_end() {
		return period_end;
	}

	public void setPeriod_end(Date period_end) {
		this.period_end = period_end;
	}

	public Integer getMinAbsentLateCount() {
		return minAbsentLateCount;
	}

	public void setMinAbsentLateCount(Integer minAbsentLateCount) {
		this.minAbsentLateCount = minAbsentLateCount;
	}

	public Integer getMaxAbsentLateCount() {
		return maxAbsentLateCount;
	}

	public void setMaxAbsentLateCount(Integer maxAbsentLateCount) {
		this.maxAbsentLateCount = maxAbsentLateCount;
	}

	public Integer getHoliday() {
		return holiday;
	}

	public Integer getLeaveAndMission() {
		return leaveAndMission;
	}

	public Integer getTotalAttendanceCount() {
		return totalAttendanceCount;
	}

	public Integer getTotalValidAttendanceCount() {
		return totalValidAttendanceCount;
	}

	public Integer getAttendanceOnHoliday() {
		return attendanceOnHoliday;
	}

	public Integer getAttendanceOnLeave() {
		return attendanceOnLeave;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public String getDeviceDescription() {
		return deviceDescription;
	}

	public Long getDeviceUser() {
		return deviceUser;
	}

	public Long getDeviceGroup() {
		return deviceGroup;
	}

	public Long getBreakHours() {
		return breakHours;
	}

	/**
	 * Device fields set only by the device constructor; null otherwise.
	 */
	private String deviceDescription;
	private Long deviceUser;
	private Long deviceGroup;

	/**
	 * Seconds per hour; the DECIMAL case divides by it to get hours and multiplies back to
	 * seconds.
	 */
	private static final int HOUR_SEC = 3600;

	/**
	 * Rounds one duration in seconds to the precision the format can show and returns it still in
	 * seconds; the unit never changes.
	 */
	private long convertValue(long value, WorkReport.Format format, int decimal) {
		// A decimal of zero or less turns off rounding for every format, HOUR_MIN included, and
		// zero or negative values, such as a negative actual break, come back unchanged.
		if (decimal <= 0 || value <= 0) {
			return value;
		}
		long retValue = value;
		long remainingSec;
		// Reached only with a positive value and decimal; a null format here throws
		// NullPointerException.
		switch (format) {
			case DECIMAL:
				// Round to nearest decimal
				BigDecimal roundedValue = BigDecimal.valueOf(value / (HOUR_SEC * 1d)).setScale(decimal, RoundingMode.HALF_UP);
				// For example, with value 5000 and decimal 2: 5000/3600 is about 1.3889, which
				// rounds to 1.39, and 1.39 * 3600 gives 5004. longValue truncates any fraction left
				// by the multiply.
				retValue = roundedValue.multiply(BigDecimal.valueOf(HOUR_SEC)).longValue();
				break;
			case HOUR_MIN:
				// For example 95 leaves 35, above 30, so it becomes 120; 90 leaves exactly 30 and
				// drops to 60; 125 leaves 5 and becomes 120.
				remainingSec = value % 60;
				// Round to nearest Minute
				retValue = value - remainingSec + ((remainingSec > 30) ? 60 : 0);
				break;
			// HOUR_MIN_SEC lands here and keeps full seconds.
			default: // no default required
		}
		return retValue;
	}

	/**
	 * Rounds the thirteen duration fields in place; breakHours, dates and counts are not touched.
	 * Each is rounded on its own, so the derived fields may drift from their parts: under HOUR_MIN
	 * with decimal 1, lateArrival 40 and earlyDepature 40 each become 60, while their total of 80
	 * becomes 60, not 120.
	 */
	public void convertValues(WorkReport.Format format, int decimal) {
		shiftHours = convertValue(shiftHours, format, decimal);
		shiftWorkHours = convertValue(shiftWorkHours, format, decimal);
		workHours = convertValue(workHours, format, decimal);
		inOuttime = convertValue(inOuttime, format, decimal);
		productiveHours = convertValue(productiveHours, format, decimal);
		productiveWorkHours = convertValue(productiveWorkHours, format, decimal);
		overtime = convertValue(overtime, format, decimal);
		earlyArrival = convertValue(earlyArrival, format, decimal);
		lateArrival = convertValue(lateArrival, format, decimal);
		earlyDepature = convertValue(earlyDepature, format, decimal);
		lateDepature = convertValue(lateDepature, format, decimal);
		totalUnProductiveHours = convertValue(totalUnProductiveHours, format, decimal);
		actualBreakHours = convertValue(actualBreakHours, format, decimal);
	}

	/**
	 * Adds the same thirteen durations from another view into this one, derived totals included,
	 * instead of recomputing them from the summed parts; period dates, check-in times, counts and
	 * breakHours stay as they were.
	 */
	protected void addValues(ReportView reportView) {
		shiftHours = shiftHours + reportView.getShiftHours();
		shiftWorkHours = shiftWorkHours + reportView.getShiftWorkHours();
		workHours = workHours + reportView.getWorkHours();
		inOuttime = inOuttime + reportView.getInOuttime();
		productiveHours = productiveHours + reportView.getProductiveHours();
		productiveWorkHours = productiveWorkHours + reportView.getProductiveWorkHours();
		overtime = overtime + reportView.getOvertime();
		earlyArrival = earlyArrival + reportView.getEarlyArrival();
		lateArrival = lateArrival + reportView.getLateArrival();
		earlyDepature = earlyDepature + reportView.getEarlyDepature();
		lateDepature = lateDepature + reportView.getLateDepature();
		totalUnProductiveHours = totalUnProductiveHours + reportView.getTotalUnProductiveHours();
		actualBreakHours = actualBreakHours + reportView.getActualBreakHours();
	}
}
