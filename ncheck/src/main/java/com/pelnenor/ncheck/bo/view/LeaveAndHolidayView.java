/*
 * Mutable holder pairing one day with a leave count and the Holiday entries for that day, filled
 * either by the full constructor or by the no-argument constructor and setters.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Holiday;

import java.util.Date;
import java.util.List;

public class LeaveAndHolidayView {


    private Date day;
    /**
     * A primitive long, so it reads 0 rather than null until a count is supplied.
     */
    private long leaveCount;
    private List<Holiday> holidays;

    public LeaveAndHolidayView() {
    }

    public LeaveAndHolidayView(Date day, long leaveCount, List<Holiday> holidays) {
        this.day = day;
        this.leaveCount = leaveCount;
        this.holidays = holidays;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public long getLeaveCount() {
        return leaveCount;
    }

    public void setLeaveCount(long leaveCount) {
        this.leaveCount = leaveCount;
    }

    public List<Holiday> getHolidays() {
        return holidays;
    }

    public void setHolidays(List<Holiday> holidays) {
        this.holidays = holidays;
    }
}
