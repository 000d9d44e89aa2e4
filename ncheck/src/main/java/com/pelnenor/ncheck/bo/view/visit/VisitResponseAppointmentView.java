package com.pelnenor.ncheck.bo.view.visit;

import java.util.Date;

/**
 * One booked appointment in the answer to a multiple visit request: its start and end, the slot
 * it was booked in and its sequence number within that slot and day (-1 when it has no roster
 * item).
 */
public class VisitResponseAppointmentView {

    private Date appointmentStart;
    private Date appointmentEnd;
    private int sequenceNumber;
    private int slotIndex;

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
