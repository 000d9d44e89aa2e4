/*
 * Summarises one day of event logs: the day, its total and error event counts, and two flags
 * derived from those counts. Both constructors turn null counts into 0 and set each flag to
 * whether its count is above zero, so the flags always match the counts.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;

public class ErrorEventLogView {

    private static final String TAG = ErrorEventLogView.class.getSimpleName();

    private final int day;
    private final boolean hasEvents; // total events
    private final boolean hasErrorEvents;
    /**
     * Unlike the other fields, this one is not final, because the string constructor can leave it
     * unassigned when parsing fails, which Java forbids for a final field.
     */
    private Date eventDay;
    private final long numberOfEvents;
    private final long numberOfErrorEvents;

    public ErrorEventLogView(Date event_day, Long event_count,
            Long error_count) {
        super();
        this.eventDay = event_day;
        this.day = DateUtil.getMonthDay(event_day);
        // For example, a null event_count and an error_count of 3 give numberOfEvents 0, hasEvents
        // false and hasErrorEvents true.
        this.numberOfEvents = event_count != null ? event_count : 0;
        this.numberOfErrorEvents =  error_count != null ? error_count : 0;
        this.hasEvents = numberOfEvents > 0;
        this.hasErrorEvents = numberOfErrorEvents > 0;
    }

    public ErrorEventLogView(String event_day, Long event_count,
            Long error_count) {
        super();
        try {
            // A null or empty string skips parsing and gives a null date; a string not in
            // YMD_FORMAT is logged and also leaves the date null, and the day below is then
            // computed from that null.
            this.eventDay = (event_day != null && !event_day.isEmpty()) ?
                    DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, event_day) : null;
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date format", e);
        }

        this.day = DateUtil.getMonthDay(eventDay);
        this.numberOfEvents = event_count != null ? event_count : 0;
        this.numberOfErrorEvents =  error_count != null ? error_count : 0;
        this.hasEvents = numberOfEvents > 0;
        this.hasErrorEvents = numberOfErrorEvents > 0;
    }

    public int getDay() {
        return day;
    }

    public boolean isHasEvents() {
        return hasEvents;
    }

    public boolean isHasErrorEvents() {
        return hasErrorEvents;
    }

    public long getNumberOfErrorEvents() {
        return numberOfErrorEvents;
    }

    public Date getEventDay() {
        return eventDay;
    }

    public long getNumberOfEvents() {
        return numberOfEvents;
    }
}
