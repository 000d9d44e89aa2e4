/*
 * Builds one row of an attendance report for a person, extending PersonView with period, task,
 * count, shift and check-in data. Three constructors fill it. The first takes typed dates for one
 * period. The second parses string dates and applies timezone offsets. The third covers a period
 * range without task or shift data. Each constructor turns null counts into 0 and then derives an
 * Availability value from those counts with the same decision tree. Date parse errors are logged
 * rather than thrown, so a row can come out with some date fields null.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;

public class AbsenteeReport extends PersonView {
	private static final String TAG = AbsenteeReport.class.getSimpleName();
	/**
	 * Holds the single period of the first two constructors; the range constructor sets it to
	 * period_start.
	 */
	private Date period;
	/**
	 * Only the range constructor sets period_start and period_end; the other two leave both null.
	 */
	private Date period_start;
	private Date period_end;
	private Long taskId;
	private String taskName;
	private String taskDescription;
	/**
	 * The counts are primitive longs, and every constructor maps a null argument to 0, so the Long
	 * getters never return null.
	 */
	private long eventlogs;
	private long replacement;
	private long additional;
	private long leaveAndMission;
	/**
	 * The first two constructors default this to "NONE" when it is null; the range constructor
	 * never sets it, so there it stays null.
	 */
	private String leavePolicy;
	private long holiday;
	private long rosterItem;
	/**
	 * Computed only in the constructors from the normalized counts; no setter changes it
	 * afterwards.
	 */
	private Availability availability;
	private Date shiftStart;
	private Date shiftEnd;
	private Date firstCheckin;
	private Long firstCheckinTimezone;
	private Long earlyArrival;
	private Long lateArrival;
	private Date lastCheckout;
	private Long lastCheckoutTimezone;
	private Long earlyDepature;
	private Long lateDepature;

	/**
	 * Stores first_checkin and last_checkout exactly as given, with no timezone shift, unlike the
	 * other two constructors.
	 */
	public AbsenteeReport(Long person_id, String employee_code, String first_name, String last_name, String email,
		String primary_telephone, String address1, String address2, String city, String country,
		String state_province_region, String zip_or_postal_code, Boolean is_blocked, String customdata, Date period,
		Long task_id, String task_name, String task_description, Long eventlogs, Long replacement, Long additional,
		Long leave_and_mission, String leave_policy, Long holiday, Long roster_item, Date shift_start,
		Date first_checkin, Long first_checkin_timezone, Long early_arrival, Long late_arrival, Date shift_end,
		Date last_checkout, Long last_checkout_timezone, Long early_depature, Long late_depature) {
		super(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city,
			country, state_province_region, zip_or_postal_code, is_blocked, customdata);
		this.period = period;
		this.taskId = task_id;
		this.taskName = task_name;
		this.taskDescription = task_description;
		this.eventlogs = eventlogs == null ? 0L : eventlogs;
		this.replacement = replacement == null ? 0L : replacement;
		this.additional = additional == null ? 0L : additional;
		this.leaveAndMission = leave_and_mission == null ? 0L : leave_and_mission;
		this.leavePolicy = leave_policy == null ? "NONE" : leave_policy;
		this.holiday = holiday == null ? 0L : holiday;
		this.rosterItem = roster_item == null ? 0L : roster_item;

		// The decision tree runs on the counts after nulls have become 0. For example,
		// eventlogs=2, rosterItem=0, replacement=0, additional=1 gives AS_ADDITIONAL.
		if (this.eventlogs > 0L) {
			// Once roster items exist, attendance is PRESENT whatever the replacement and
			// additional counts are. For example, eventlogs=1, rosterItem=3, replacement=5 gives
			// PRESENT.
			if (this.rosterItem == 0L) {
				if (this.replacement > 0L) {
					this.availability = Availability.AS_REPLACEMENT;
				} else if (this.additional > 0L) {
					this.availability = Availability.AS_ADDITIONAL;
				} else {
					this.availability = Availability.PRESENT;
				}
			} else {
				this.availability = Availability.PRESENT;
			}
		} else {
			// Leave is checked before holiday. For example, eventlogs=0, leaveAndMission=1,
			// holiday=1 gives ON_LEAVE, and all zeros give ABSENT.
			if (this.leaveAndMission > 0L) {
				this.availability = Availability.ON_LEAVE;
			} else if (this.holiday > 0L) {
				this.availability = Availability.HOLIDAY;
			} else {
				this.availability = Availability.ABSENT;
			}
		}

		this.shiftStart = shift_start;
		this.firstCheckin = first_checkin;
		this.firstCheckinTimezone = first_checkin_timezone;
		this.earlyArrival = early_arrival;
		this.lateArrival = late_arrival;

		this.shiftEnd = shift_end;
		this.lastCheckout = last_checkout;
		this.lastCheckoutTimezone = last_checkout_timezone;
		this.earlyDepature = early_depature;
		this.lateDepature = late_depature;
	}

	/**
	 * String variant: dates are parsed through DateUtil, and a ParseException is logged, not
	 * rethrown, so construction always completes.
	 */
	public AbsenteeReport(Long person_id, String employee_code, String first_name, String last_name, String email,
		String primary_telephone, String address1, String address2, String city, String country,
		String state_province_region, String zip_or_postal_code, Boolean is_blocked, String customdata, String period,
		Long task_id, String task_name, String task_description, Long eventlogs, Long replacement, Long additional,
		Long leave_and_mission, String leave_policy, Long holiday, Long roster_item, String shift_start,
		String first_checkin, Long first_checkin_timezone, Long early_arrival, Long late_arrival, String shift_end,
		String last_checkout, Long last_checkout_timezone, Long early_depature, Long late_depature) {
		super(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city,
			country, state_province_region, zip_or_postal_code, is_blocked, customdata);
		try {
			// A null or empty string gives a null period; on a parse failure the field also stays
			// null and the rest of the constructor still runs.
			this.period = (period == null || period.isEmpty()) ? null
				: DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, period);
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "Invalid date format", e);
		}
		this.taskId = task_id;
		this.taskName = task_name;
		this.taskDescription = task_description;
		this.eventlogs = eventlogs == null ? 0L : eventlogs;
		this.replacement = replacement == null ? 0L : replacement;
		this.additional = additional == null ? 0L : additional;
		this.leaveAndMission = leave_and_mission == null ? 0L : leave_and_mission;
		this.leavePolicy = leave_policy == null ? "NONE" : leave_policy;
		this.holiday = holiday == null ? 0L : holiday;
		this.rosterItem = roster_item == null ? 0L : roster_item;

		if (this.eventlogs > 0L) {
			if (this.rosterItem == 0L) {
				if (this.replacement > 0L) {
					this.availability = Availability.AS_REPLACEMENT;
				} else if (this.additional > 0L) {
					this.availability = Availability.AS_ADDITIONAL;
				} else {
					this.availability = Availability.PRESENT;
				}
			} else {
				this.availability = Availability.PRESENT;
			}
		} else {
			if (this.leaveAndMission > 0L) {
				this.availability = Availability.ON_LEAVE;
			} else if (this.holiday > 0L) {
				this.availability = Availability.HOLIDAY;
			} else {
				this.availability = Availability.ABSENT;
			}
		}
		// All four dates share one try block in this order. If shift_start fails to parse,
		// firstCheckin, shiftEnd and lastCheckout are skipped and stay null.
		try {
			this.shiftStart = (shift_start == null || shift_start.isEmpty()) ? null
				: DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, shift_start);
			// The parsed check-in is shifted by first_checkin_timezone through DateUtil.addTime; a
			// null timezone adds 0.
			this.firstCheckin = (first_checkin == null || first_checkin.isEmpty()) ? null
				: DateUtil.addTime(
					DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, first_checkin),
					first_checkin_timezone != null ? first_checkin_timezone.intValue() : 0);

			this.shiftEnd = (shift_end == null || shift_end.isEmpty()) ? null
				: DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, shift_end);
			this.lastCheckout = (last_checkout == null || last_checkout.isEmpty()) ? null
				: DateUtil.addTime(
				DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, last_checkout),
				last_checkout_timezone != null ? last_checkout_timezone.intValue() : 0);
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "Invalid date format", e);
		}
		// The raw offsets are stored even though they were already applied to firstCheckin and
		// lastCheckout, so adding them again would shift those times twice.
		this.firstCheckinTimezone = first_checkin_timezone;
		this.earlyArrival = early_arrival;
		this.lateArrival = late_arrival;

		this.lastCheckoutTimezone = last_checkout_timezone;
		this.earlyDepature = early_depature;
		this.lateDepature = late_depature;
	}

	/**
	 * Range variant: task, shift start and end, and leavePolicy are not set here and stay null.
	 */
	public AbsenteeReport(Date period_start, Date period_end, Long person_id, String employee_code, String first_name,
		String last_name, String email, String primary_telephone, String address1, String address2, String city,
		String country, String state_province_region, String zip_or_postal_code, Boolean is_blocked,
		String customdata, Long eventlogs, Long replacement, Long additional, Long leave_and_mission, Long holiday,
		Long roster_item, Date first_checkin, Long first_checkin_timezone, Long early_arrival, Long late_arrival,
		Date last_checkout, Long last_checkout_timezone, Long early_depature, Long late_depature) {
		super(person_id, employee_code, first_name, last_name, email, primary_telephone, address1, address2, city,
			country, state_province_region, zip_or_postal_code, is_blocked, customdata);
		// getPeriod returns the range start here, so callers that read only the period still get a
		// date.
		this.period = period_start;
		this.period_start = period_start;
		this.period_end = period_end;
		this.eventlogs = eventlogs == null ? 0L : eventlogs;
		this.replacement = replacement == null ? 0L : replacement;
		this.additional = additional == null ? 0L : additional;
		this.leaveAndMission = leave_and_mission == null ? 0L : leave_and_mission;
		this.holiday = holiday == null ? 0L : holiday;
		this.rosterItem = roster_item == null ? 0L : roster_item;

		if (this.eventlogs > 0L) {
			if (this.rosterItem == 0L) {
				if (this.replacement > 0L) {
					this.availability = Availability.AS_REPLACEMENT;
				} else if (this.additional > 0L) {
					this.availability = Availability.AS_ADDITIONAL;
				} else {
					this.availability = Availability.PRESENT;
				}
			} else {
				this.availability = Availability.PRESENT;
			}
		} else {
			if (this.leaveAndMission > 0L) {
				this.availability = Availability.ON_LEAVE;
			} else if (this.holiday > 0L) {
				this.availability = Availability.HOLIDAY;
			} else {
				this.availability = Availability.ABSENT;
			}
		}

		// Already a Date, so nothing is parsed; it is only shifted by the timezone offset, with 0
		// used when the offset is null.
		this.firstCheckin = (first_checkin == null) ? null :
			DateUtil.addTime(first_checkin, first_checkin_timezone != null ? first_checkin_timezone.intValue() : 0);
		this.firstCheckinTimezone = first_checkin_timezone;
		this.earlyArrival = early_arrival;
		this.lateArrival = late_arrival;
		this.lastCheckout = (last_checkout == null) ? null :
			DateUtil.addTime(last_checkout, last_checkout_timezone != null ? last_checkout_timezone.intValue() : 0);
		this.lastCheckoutTimezone = last_checkout_timezone;
		this.earlyDepature = early_depature;
		this.lateDepature = late_depature;
	}

	public Date getPeriod() {
		return period;
	}

	public Date getPeriod_start() {
		return period_start;
	}

	public Date getPeriod_end() {
		return period_end;
	}

	/**
	 * Boxes the primitive field, so the result is never null; a missing input shows up as 0.
	 */
	public Long getEventlogs() {
		return this.eventlogs;
	}

	public Long getReplacement() {
		return this.replacement;
	}

	public Long getAdditional() {
		return this.additional;
	}

	public Long getLeaveAndMission() {
		return this.leaveAndMission;
	}

	public String getLeavePolicy() {
		return this.leavePolicy;
	}

	public Long getHoliday() {
		return this.holiday;
	}

	public Long getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getTaskDescription() {
		return taskDescription;
	}

	public Long getRosterItem() {
		return rosterItem;
	}

	public Availability getAvailability() {
		return availability;
	}

	public Date getFirstCheckin() {
		return firstCheckin;
	}

	public Long getFirstCheckinTimezone() {
		return firstCheckinTimezone;
	}

	public Long getEarlyArrival() {
		return earlyArrival;
	}

	public Long getLateArrival() {
		return lateArrival;
	}

	public Date getLastCheckout() {
		return lastCheckout;
	}

	public Long getLastCheckoutTimezone() {
		return lastCheckoutTimezone;
	}

	public Long getEarlyDepature() {
		return earlyDepature;
	}

	public Long getLateDepature() {
		return lateDepature;
	}

	public Date getShiftStart() {
		return shiftStart;
	}

	public Date getShiftEnd() {
		return shiftEnd;
	}

	public enum Availability {
		AS_REPLACEMENT, AS_ADDITIONAL, PRESENT, NO_ROSTER_ITEMS, ON_LEAVE, ABSENT, HOLIDAY
	}
}
