/*
 * Builds a read-only snapshot of a VisitAppointment. The constructor copies its indexes, custom
 * data, start, end and time zone, and wraps its visit in a VisitView, which in turn wraps the
 * visitor.
 */
package com.pelnenor.ncheck.bo.view.visit;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;

import java.util.Date;

public class VisitAppointmentView {

    private final VisitView visit;

    private final Date appointmentStart;
    private final Date appointmentEnd;
    private final int timeZone;
    private final int sequenceIndex;
    private final int slotIndex;
    private final CustomData customData;

    /**
     * visitAppointment and its visit must be non-null, because VisitView dereferences the visit.
     * The Date and CustomData fields hold the references returned by the getters, and no copy is
     * made here.
     */
    public VisitAppointmentView(VisitAppointment visitAppointment) {
        this.sequenceIndex = visitAppointment.getSequenceIndex();
        this.slotIndex = visitAppointment.getSlotIndex();
        this.customData = visitAppointment.getCustomData();
        this.appointmentStart = visitAppointment.getAppointmentStart();
        this.appointmentEnd = visitAppointment.getAppointmentEnd();
        this.timeZone = visitAppointment.getTimeZone();
        this.visit = new VisitView(visitAppointment.getVisit());
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public VisitView getVisit() {
        return visit;
    }

    public Date getAppointmentStart() {
        return appointmentStart;
    }

    public Date getAppointmentEnd() {
        return appointmentEnd;
    }

    public int getTimeZone() {
        return timeZone;
    }

}
