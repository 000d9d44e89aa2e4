/*
 * A plain bean of seven fields, each with a getter and a setter; nothing is checked or derived, so
 * the two int fields read 0 and the other five null until a setter runs.
 */
package com.pelnenor.ncheck.bo.view.visit;

import java.util.Date;

/**
 * The answer to a visit request: the visit job booked, the visitor's pass code and the booked
 * appointment's start, end, slot and sequence number within that slot and day.
 */
public class VisitRequestResponse {

    private String jobName;
    private String jobDescription;
    private String passCode;
    /**
     * The setters and getters pass the same Date objects in and out, so changing a Date after
     * setting it also changes this response.
     */
    private Date appointmentStart;
    private Date appointmentEnd;
    /**
     * An int that is never set reads 0, so a response can't tell a missing sequence number or slot
     * from a real 0.
     */
    private int sequenceNumber;
    private int slotIndex;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public Date getAppointmentStart() {
        return appointmentStart;
    }

    public void setAppointmentStart(Date appointmentStart) {
        this.appointmentStart = appointmentStart;
    }

    public Date getAppointmentEnd() {
        return appointmentEnd;
    }

    public void setAppointmentEnd(Date appointmentEnd) {
        this.appointmentEnd = appointmentEnd;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }
}
