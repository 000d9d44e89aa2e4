/*
 * Mutable bean for one requested visit appointment: start and end dates, a time zone, a slot
 * number, an optional roster item id and custom data kept as a raw string.
 */
package com.pelnenor.ncheck.bo.view.visit;

import java.util.Date;

public class VisitRequestAppointmentView {

    private Date visitStart;
    private Date visitEnd;
    /**
     * timezone and slotNumber are primitives, so an unset value reads as 0 rather than null.
     * rosterItemId is different: it stays null until set.
     */
    private int timezone;
    private int slotNumber;
    private Long rosterItemId;
    /**
     * Custom data stays unparsed text here, whereas VisitAppointmentView holds a CustomData
     * object.
     */
    private String appointmentCustomData;

    public String getAppointmentCustomData() {
        return appointmentCustomData;
    }

    public void setAppointmentCustomData(String appointmentCustomData) {
        this.appointmentCustomData = appointmentCustomData;
    }

    public Date getVisitStart() {
        return visitStart;
    }

    public void setVisitStart(Date visitStart) {
        this.visitStart = visitStart;
    }

    public Date getVisitEnd() {
        return visitEnd;
    }

    public void setVisitEnd(Date visitEnd) {
        this.visitEnd = visitEnd;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public Long getRosterItemId() {
        return rosterItemId;
    }

    public void setRosterItemId(Long rosterItemId) {
        this.rosterItemId = rosterItemId;
    }

}
