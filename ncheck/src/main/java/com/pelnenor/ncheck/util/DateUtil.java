package com.pelnenor.ncheck.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DurationFieldType;
import org.joda.time.Interval;
import org.joda.time.PeriodType;

/**
 * The Class DateUtil.
 */
public class DateUtil {

    /**
     * The Enum DateFormat.
     */
    public enum DateFormat {
        
        /** The ymd format. */
        YMD_FORMAT("yyyy-MM-dd"),
        
        /** Date time formats with the 'T' separator. */
        OLD_YMD_HMSS_FORMAT("yyyy-MM-dd'T'HH:mm:ss"), FULL_FORMAT("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        
        /** The HMS formate. */
        HMS_FORMAT("HH:mm:ss"),
        
        /** The HMS MDY Format. */
        HMS_MDY_FORMAT("HH:mm:ss MMM dd, yyyy ZZZ"),
        
        /** Date time format with a space separator. */
        YMD_HMSS_FORMAT2("yyyy-MM-dd HH:mm:ss");

        /** The format. */
        private final String format;

        /**
         * Instantiates a new date format.
         *
         * @param format the format
         */
        private DateFormat(final String format) {
            this.format = format;
        }

        /**
         * Gets the format.
         *
         * @return the format
         */
        public String getFormat() {
            return format;
        }
    }


    /** The Constant SCHEDULE_10_SEC. */
    public static final int SCHEDULE_10_SEC = 10 * 1000;

    /** The Constant SCHEDULE_30_SEC. */
    public static final int SCHEDULE_30_SEC = 30 * 1000;

    /** The Constant SCHEDULE_1_MIN. */
    public static final int SCHEDULE_1_MIN = 60 * 1000;

    /** The Constant SCHEDULE_15_MIN. */
    public static final int SCHEDULE_15_MIN = 15 * 60 * 1000;

    /** The Constant SCHEDULE_1_HOUR. */
    public static final int SCHEDULE_1_HOUR = 60 * 60 * 1000;

    /** The Constant SCHEDULE_1_DAY. */
    public static final int SCHEDULE_1_DAY = 24 * 60 * 60 * 1000;

    /** The Constant MINUTE_SECONDS. */
    public static final int MINUTE_SECONDS = 60;

    /** The Constant HOUR_SECONDS. */
    public static final int HOUR_SECONDS = MINUTE_SECONDS * 60;

    /** The Constant DAY_SECONDS. */
    public static final int DAY_SECONDS = HOUR_SECONDS * 24;

    /** The Constant WEEK_SECONDS. */
    public static final int WEEK_SECONDS = DAY_SECONDS * 7;

    /** The Constant MONTH_SECONDS. */
    public static final int MONTH_SECONDS = DAY_SECONDS * 30;

    /**
     * 86,400,000 ms per day, which still fits in an int.
     */
    public static final int DAY_MILLI_SECONDS = HOUR_SECONDS * 24 * 1000;

    /**
     * Last second of a day (86,399). It makes the end of the isOnTheDay window inclusive.
     */
    public static final int DAY_SECONDS_M1 = HOUR_SECONDS * 24 - 1;

    /**
     * Epoch instant. formatDate clamps earlier dates to it.
     */
    public static final Date zeroDate = new Date(0L);

    /** The Constant EMPTY_STRING. */
    private static final String EMPTY_STRING = "";

    /** The system time zone. */
    public static TimeZone systemTimeZone;

    /**
     * Instantiates a new date util.
     */
    private DateUtil() {
        super();
    }

    /**
     * Initialize.
     */
    public static void initialize() {
        // Captures the JVM default zone once. getSystemTime falls back to the live default if this
        // was never called.
        systemTimeZone = TimeZone.getDefault();
    }

    /**
     * Parses the date.
     *
     * @param format the format
     * @param value the value
     * @return the date
     * @throws ParseException the parse exception
     */
    public static Date parseDate(final DateFormat format, final String value) throws ParseException {
        // Null or empty input yields null instead of a ParseException.
        if (value == null || value.isEmpty()) {
            return null;
        }
        // A new formatter is built per call because SimpleDateFormat keeps mutable state. It
        // parses in the JVM default zone and leniently, and it may stop before the end of the
        // text.
        return new SimpleDateFormat(format.getFormat()).parse(value);
    }

    /**
     * Format date.
     *
     * @param format the format
     * @param value the value
     * @return the string
     */
    public static String formatDate(final DateFormat format, Date value) {
        if (value == null) return EMPTY_STRING;
        // Dates before the epoch are formatted as the epoch.
        if (value.before(zeroDate)) value = zeroDate;
        return new SimpleDateFormat(format.getFormat()).format(value);
    }

    /**
     * Gets the time zone format.
     *
     * @param seconds the timezone offset in seconds
     * @return the time zone format
     */
    public static String getTimeZoneFormat(final Long seconds) {
        if (seconds == null) return EMPTY_STRING;
        // Hours keep the sign and minutes are made positive. For example, 19800 gives "+5:30".
        // Minutes are padded with a space, not a zero.
        int sec = seconds.intValue();
        int hours = sec / 3600;
        int minutes = Math.abs((sec / (MINUTE_SECONDS))) % 60;
        return String.format("%+2d:%2d", hours, minutes);
    }

    /**
     * Gets the UTC time.
     *
     * @param date the date
     * @param offsetSeconds the offset in seconds
     * @return the UTC time
     */
    public static Date getUTCTime(final Date date, final int offsetSeconds) {
        // Subtracts the offset, so a local 10:00 with offset 19800 becomes 04:30.
        return addTime(date, -1 * offsetSeconds);
    }

    /**
     * Gets the UTC time.
     *
     * @param serverTime the server time
     * @return the UTC time
     */
    public static Date getUTCTime(final Date serverTime) {
        // Uses the raw offset of the default zone, so daylight-saving shifts are not included.
        return addTime(serverTime, TimeZone.getDefault().getRawOffset() / 1000);
    }

    /**
     * Gets the zero day.
     *
     * @param date the date
     * @return the zero day
     */
    public static Date getZeroDay(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Combines date and time of the day.
     *
     * @param date the date
     * @param timeInSeconds seconds after day start
     * @return combined date time
     */
    public static Date combineDateAndTime(final Date date, final int timeInSeconds) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(getZeroDay(date));
        // Seconds may exceed one day and roll forward. For example, 90000 gives 01:00 on the next
        // day.
        cal.add(Calendar.SECOND, timeInSeconds);
        return cal.getTime();
    }

    /**
     * Adds the time.
     *
     * @param date the date
     * @param timeInSeconds the time in seconds
     * @return the date
     */
    public static Date addTime(final Date date, final int timeInSeconds) {
        // Null passes through as null. The three-argument overload has no such check.
        if (date == null) return null;
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, timeInSeconds);
        return cal.getTime();
    }

    /**
     * Adds the day and time.
     *
     * @param date the date
     * @param days number of days
     * @param timeInSeconds the time in seconds
     * @return the date
     */
    public static Date addTime(final Date date, final int days, final int timeInSeconds) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Days are added as calendar days before the seconds, so the wall-clock time survives a
        // daylight-saving change.
        cal.add(Calendar.DATE, days);
        cal.add(Calendar.SECOND, timeInSeconds);
        return cal.getTime();
    }

    /**
     * Checks where the date lies relative to the given day.
     *
     * @param date the date
     * @param day the day
     * @param dayStartTime delay in seconds to start day calculation
     * @return 0 if day on dayCycle, -1 before, 1 after
     */
    public static int isOnTheDay(final Date date, final Date day, final int dayStartTime) {
        // The window runs from day start to day start plus 86,399 s, both inclusive. With
        // dayStartTime 21600 it runs from 06:00:00 to 05:59:59.000 on the next day. A moment at
        // 05:59:59.500 returns 1.
        final Date startTime = combineDateAndTime(day, dayStartTime);
        final Date endTime = combineDateAndTime(day, dayStartTime + DAY_SECONDS_M1);
        if (startTime.getTime() <= date.getTime() && date.getTime() <= endTime.getTime()) return 0;
        if (startTime.getTime() > date.getTime()) return -1;
        return 1;
    }

    /**
     * Gets the day start. Need to check the beginning of the day if its after or before current time.
     *
     * @param date the date
     * @param startOfDay the start of day
     * @return the day start
     */
    public static Date getDayStart(final Date date, final int startOfDay) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(getZeroDay(date));
        cal.add(Calendar.SECOND, startOfDay);
        // A day start later than the date belongs to the previous cycle. With startOfDay 21600,
        // 03:00 maps to 06:00 on the day before.
        if (cal.getTime().after(date)) cal.add(Calendar.DATE, -1);

        return cal.getTime();
    }

    /**
     * Gets the day start ignore time.
     *
     * @param date the date
     * @param startOfDay the start of day
     * @return the day start ignore time
     */
    public static Date getDayStartIgnoreTime(final Date date, final int startOfDay) {
        // Unlike getDayStart, this never steps back a day, even when the result is after the date.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(getZeroDay(date));
        cal.add(Calendar.SECOND, startOfDay);
        return cal.getTime();
    }

    /**
     * Gets the week start.
     *
     * @param date the date
     * @param startDayOfWeek the start day of week
     * @return the week start
     */
    public static Date getWeekStart(final Date date, final int startDayOfWeek) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // startDayOfWeek uses Calendar constants (Sunday 1 to Saturday 7). The date moves within
        // its locale week, which can be forward, and the time of day is kept.
        cal.set(Calendar.DAY_OF_WEEK, startDayOfWeek);
        return cal.getTime();
    }

    /**
     * Gets the week start.
     *
     * @param date                      the date
     * @param startDayOfWeek            the start day of week
     * @param dayStartTime              the day start time in seconds
     * @return the week start
     */
    public static Date getWeekStart(final Date date, final int startDayOfWeek, final int dayStartTime) {
        final Date weekStart = getWeekStart(getDayStartIgnoreTime(date, dayStartTime), startDayOfWeek);
        // Setting the weekday can land after the date, so the result steps back one week to the
        // start of the enclosing week.
        if (weekStart.after(date)) return addDays(weekStart, -7);
        return weekStart;
    }

    /**
     * Adds the days.
     *
     * @param date the date
     * @param days the days
     * @return the date
     */
    public static Date addDays(final Date date, final int days) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Adds the months and days.
     *
     * @param date the date
     * @param days the days
     * @param months the months
     * @return the date
     */
    public static Date addMonthsAndDays(final Date date, final int days, final int months) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Months are added first, and the day clamps to the month length before days are added.
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Adds the months.
     *
     * @param date the date
     * @param month the month
     * @return the date
     */
    public static Date addMonths(final Date date, final int month) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, month);
        return cal.getTime();
    }

    /**
     * Gets the month start.
     *
     * @param date the date
     * @param startDateOfMonth the start date of month
     * @return the month start
     */
    public static Date getMonthStart(final Date date, final int startDateOfMonth) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The Calendar is lenient, so a day past the month length rolls into the next month. For
        // example, 31 in a 30-day month gives the 1st of the next month.
        cal.set(Calendar.DATE, startDateOfMonth);
        return cal.getTime();
    }

    /**
     * Gets the month start.
     *
     * @param date the date
     * @param startDateOfMonth the start date of month
     * @param dayStartTime the day start time in seconds
     * @return the month start
     */
    public static Date getMonthStart(final Date date, final int startDateOfMonth, final int dayStartTime) {

        final Date monthStart = getMonthStart(getDayStartIgnoreTime(date, dayStartTime), startDateOfMonth);
        // Steps back a month when the start day lies after the date. This keeps the date inside
        // the returned cycle.
        if (monthStart.after(date)) return addMonths(monthStart, -1);
        return monthStart;
    }

    /**
     * Gets the month end.
     *
     * @param date the date
     * @param monthStartDate the month start date
     * @return the month end
     */
    public static Date getMonthEnd(final Date date, final int monthStartDate) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(getMonthStart(date, monthStartDate));
        // Start plus one month minus one day, keeping the time of day. For start day 15 the end is
        // the 14th of the following month.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    /**
     * Gets the week day.
     *
     * @param date the date
     * @param daystarttime the day start time
     * @return the week day: Sunday 1, Monday, 2, Saturday 7
     */
    public static int getWeekDay(final Date date, final int daystarttime) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Shifting back by the day start time makes early hours count as the previous weekday.
        // With 21600, Monday 03:00 returns 1 (Sunday).
        cal.add(Calendar.SECOND, -1 * daystarttime);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Checks if is on same day.
     *
     * @param date1 the date1
     * @param date2 the date2
     * @return true, if is on same day
     */
    public static boolean isOnSameDay(Date date1, Date date2) {
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);

        // Compares the calendar day in the default zone, not a 24-hour distance.
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Gets the seconds of the day.
     *
     * @param timestamp the timestamp
     * @return the seconds of the day
     */
    public static int getSecondsOfTheDay(final Date timestamp) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);
        // Wall-clock seconds since midnight, from 0 to 86,399.
        return ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND));
    }

    /**
     * Gets the date from a local date
     * @param localDate the local date
     * @return Date
     */
    public static Date fromLocalDate(final LocalDate localDate) {
        // Gives midnight of that date in the default zone.
        return java.sql.Date.valueOf(localDate);
    }

    /**
     * Gets the local date from date
     *
     * @param d the date
     * @return the LocalDate
     */
    public static LocalDate toLocalDate(final Date d) {
        // Uses the calendar date in the default zone, so the time of day is dropped.
        final java.sql.Date sqlDate = new java.sql.Date(d.getTime());
        return sqlDate.toLocalDate();
    }

    /**
     * Gets the number of whole months between from and to date
     *
     * @param fromDate the from date
     * @param toDate the to date
     * @return the month difference
     */
    public static int getMonthDifference(final LocalDate fromDate, final LocalDate toDate) {
        Period intervalPeriod = Period.between(fromDate, toDate);
        // Counts whole months only. A span one day short of a month gives 0, and a reversed range
        // gives a negative value.
        return intervalPeriod.getYears() * 12 + intervalPeriod.getMonths();
    }

    /**
     * Gets the number of whole months between from and to date
     *
     * @param fromDate the from date
     * @param toDate the to date
     * @return the month difference
     */
    public static int getMonthDifference(final Date fromDate, final Date toDate) {
        return getMonthDifference(toLocalDate(fromDate), toLocalDate(toDate));
    }

    public static int[] getPeriod(Date fromDate, Date toDate) {
        // Only a strictly increasing range is measured. An equal or reversed range yields {0, 0,
        // 0}. The result order is years, months, days.
        if (fromDate.before(toDate)) {
            Interval interval = new Interval(fromDate.getTime(), toDate.getTime());
            org.joda.time.Period period = interval.toPeriod(PeriodType.yearMonthDay());
            return new int[] { period.get(DurationFieldType.years()), period.get(DurationFieldType.months()), period.get(DurationFieldType.days()) };
        }
        return new int[] { 0, 0, 0 };
    }

    public static int getDaysDifference(final Date fromDate, final Date toDate) {
        // Counts calendar days in the default zone and ignores the time. 23:59 to 00:01 the next
        // day gives 1.
        return (int) ChronoUnit.DAYS.between(toLocalDate(fromDate), toLocalDate(toDate));
    }
    
    public static int getDaysBetween(final Date fromDate, final Date toDate) {
    	long diff = toDate.getTime() - fromDate.getTime();
    	// Counts elapsed 24-hour blocks, truncating toward zero. 47 hours gives 1, and a 23-hour
    	// daylight-saving day gives 0.
    	return (int)(diff / DAY_MILLI_SECONDS);
    }
    
    /**
     * Gets the month day
     * @param date the date
     * @return the day of the month
     */
    public static int getMonthDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * Gets the month days
     * @param date the date
     * @return the number of days in the month
     */
    public static int getMonthDays(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Returns 28 to 31, depending on the month and year.
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Gets the formatted time
     *
     * @param timestamp the time in seconds
     * @return the time string
     */
    public static String getFormattedTime(Long timestamp) {
        if (timestamp == null)
            return EMPTY_STRING;
        // Hours do not wrap at 24, so 90061 gives "25:01:01".
        int hours = (int) (timestamp / 3600);
        int minutes = (int) ((timestamp % 3600) / 60);
        int seconds = (int) (timestamp % 60);
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
    public static int getTimeFromFormattedString(String time) {
    	// Expects exactly H:M:S. Fewer parts throw ArrayIndexOutOfBoundsException, and non-numeric
    	// parts throw NumberFormatException.
    	String[] values = time.split(":");
    	int hours = Integer.parseInt(values[0]);
    	int min = Integer.parseInt(values[1]);
    	int sec = Integer.parseInt(values[2]);
    	return (hours * 60 + min) * 60 + sec;
    }
    
	public static Long getTimeInSeconds(String timeString) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.YMD_HMSS_FORMAT2.getFormat());
		// Parsing against the epoch day in UTC makes the result equal seconds after midnight.
		// "01:00:00" gives 3600.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date = sdf.parse("1970-01-01 " + timeString);
		return date.getTime() / 1000;
	}
	
	 public static String getSystemTime(Date date) {
	        SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy HH.mm.ss z");
	        // Falls back to the live default zone when initialize was not called.
	        dateformat.setTimeZone(systemTimeZone != null ? systemTimeZone : TimeZone.getDefault());
	        return dateformat.format(date);
	    }

    public static boolean equalTime(Date first, Date second) {
        // Returns false if either value is null, including when both are null.
        if (first == null || second == null) {
            return false;
        }
        // Milliseconds are dropped, so instants within the same second compare equal.
        final long firstTime = (first.getTime() / 1000);
        final long secondTime = (second.getTime() / 1000);
        return firstTime == secondTime;
    }
    
    public static Set<Date> getDateRange(final Date start, final Date end) {
        // The HashSet has no order. The start is included, the end is excluded, and every entry
        // keeps the start's time of day. The set is empty unless start is before end.
        Set<Date> datesInRange = new HashSet<>();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(start);
        Calendar endCalendar = new GregorianCalendar();
        endCalendar.setTime(end);

        while (calendar.before(endCalendar)) {
            Date result = calendar.getTime();
            datesInRange.add(result);
            calendar.add(Calendar.DATE, 1);
        }
        return datesInRange;
    }
    
    public static int getHourOfCurrentTime() {
        Calendar cal = Calendar.getInstance();
        // Hour 0 to 23 in the default zone.
        return cal.get(Calendar.HOUR_OF_DAY);
    }
}
