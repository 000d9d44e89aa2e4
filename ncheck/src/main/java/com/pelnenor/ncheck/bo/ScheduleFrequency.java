/*
 * Enum with the same three period constants as RosterType, for schedules.
 */
package com.pelnenor.ncheck.bo;

public enum ScheduleFrequency {

    DAILY,
    WEEKLY,
    MONTHLY

}
