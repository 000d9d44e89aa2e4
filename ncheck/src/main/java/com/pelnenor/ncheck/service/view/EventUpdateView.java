/*
 * Immutable result that pairs an outcome status with an Eventlog, both fixed by the constructor
 * and read through getters.
 */
package com.pelnenor.ncheck.service.view;

import com.pelnenor.ncheck.bo.Eventlog;

public class EventUpdateView {
    public enum EventUpdateStatus {
        SUCCESS, SHIFT_NOT_FOUND;
    }

    private EventUpdateStatus eventUpdateStatus;
    private Eventlog updatedLog;

    /**
     * Status and log are stored as given, with no check of one against the other.
     */
    public EventUpdateView(EventUpdateStatus updateStatus, Eventlog eventlog) {
        this.eventUpdateStatus = updateStatus;
        this.updatedLog = eventlog;
    }

    public EventUpdateStatus getEventUpdateStatus() {
        return eventUpdateStatus;
    }

    public Eventlog getUpdatedLog() {
        return updatedLog;
    }
}
