/*
 * Immutable value object holding worked seconds for a day, a week and a month, with no logic
 * beyond its getters.
 */
package com.pelnenor.ncheck.bo;

public class WorkHourSummary {

    private long workedSecondsOfTheDay;
    private long workedSecondsOfTheWeek;
    private long workedSecondsOfTheMonth;

    /**
     * Arguments are stored unchanged, with no unit conversion, in the matching seconds fields.
     */
    public WorkHourSummary(long workHourOfDay, long workHourOfWeek, long workHourOfMonth) {
        this.workedSecondsOfTheDay = workHourOfDay;
        this.workedSecondsOfTheWeek = workHourOfWeek;
        this.workedSecondsOfTheMonth = workHourOfMonth;
    }

    public long getWorkedSecondsOfTheDay() {
        return workedSecondsOfTheDay;
    }

    public long getWorkedSecondsOfTheWeek() {
        return workedSecondsOfTheWeek;
    }

    public long getWorkedSecondsOfTheMonth() {
        return workedSecondsOfTheMonth;
    }
}
