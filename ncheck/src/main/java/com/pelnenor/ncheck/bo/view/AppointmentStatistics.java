/*
 * Immutable set of six appointment counts. The no-argument constructor gives all zeros.
 */
package com.pelnenor.ncheck.bo.view;

public class AppointmentStatistics {
    private final int totalApproved;
    private final int inProgress;
    private final int pendingAppointments;
    private final int notAttendedAppointments;
    private final int completed;
    private final int canceled;

    public AppointmentStatistics() {
        this(0, 0, 0, 0, 0, 0);
    }

    /**
     * Parameter order differs from field order: total, pending, not attended, then in progress,
     * completed, canceled. For example, (10, 2, 1, 3, 4, 0) sets pendingAppointments to 2 and
     * inProgress to 3, so swapping arguments silently swaps counts.
     */
    public AppointmentStatistics(int total_appointments, int pending_appointments, int not_attended_appointments, int progress_appointments, int completed_appointments, int canceled_appointments) {
        // The first argument is stored as totalApproved; nothing here relates it to the other five
        // counts.
        this.totalApproved = total_appointments;
        this.pendingAppointments = pending_appointments;
        this.notAttendedAppointments = not_attended_appointments;
        this.inProgress = progress_appointments;
        this.completed = completed_appointments;
        this.canceled = canceled_appointments;
    }

    public int getTotalApproved() {
        return totalApproved;
    }

    public int getInProgress() {
        return inProgress;
    }

    public int getPendingAppointments() {
        return pendingAppointments;
    }

    public int getNotAttendedAppointments() {
        return notAttendedAppointments;
    }

    public int getCompleted() {
        return completed;
    }

    public int getCanceled() {
        return canceled;
    }

}
