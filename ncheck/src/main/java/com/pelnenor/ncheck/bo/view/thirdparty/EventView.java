/*
 * Carries one employee attendance event: check-in and check-out times, a shift name and a
 * time-zone offset. The full constructor passes both times through DateUtil.addTime with that
 * offset, while the setters store values unchanged.
 */
package com.pelnenor.ncheck.bo.view.thirdparty;

import com.pelnenor.ncheck.util.DateUtil;

import java.util.Date;

import javax.validation.constraints.NotNull;

public class EventView {

    /**
     * The NotNull checks on employeeCode and tzOffset apply only when a Bean Validation validator
     * runs; neither constructor enforces them.
     */
    @NotNull(message = "Employee code  is required.")
    private String employeeCode;
    private Date inTime;
    private Date outTime;
    private String shiftName;
    @NotNull(message = "Time zone is required.")
    private Long tzOffset;

    public EventView() { }

    public EventView(String employeeCode, Date checkinTime, Date checkoutTime, String shiftName,
                     Long eventTimeZone) {
        this.employeeCode = employeeCode;
        // eventTimeZone must be non-null, or intValue throws NullPointerException. The Long is
        // narrowed to int, so values beyond int range wrap.
        this.inTime = DateUtil.addTime(checkinTime, eventTimeZone.intValue());
        this.outTime = DateUtil.addTime(checkoutTime, eventTimeZone.intValue());
        this.shiftName = shiftName;
        this.tzOffset = eventTimeZone;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public Date getInTime() {
        return inTime;
    }

    public void setInTime(Date inTime) {
        this.inTime = inTime;
    }

    public Date getOutTime() {
        return outTime;
    }

    public void setOutTime(Date outTime) {
        this.outTime = outTime;
    }

    public String getShiftName() {
        return shiftName;
    }

    public void setShiftName(String shiftName) {
        this.shiftName = shiftName;
    }

    public Long getTzOffset() {
        return tzOffset;
    }

    public void setTzOffset(Long tzOffset) {
        this.tzOffset = tzOffset;
    }

}
