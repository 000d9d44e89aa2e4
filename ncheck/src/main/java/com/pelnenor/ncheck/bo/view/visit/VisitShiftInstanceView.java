/*
 * Describes one shift instance of a roster offered for visits. The constructor takes flat values,
 * unboxes the ids, index and slot settings, and parses the roster item's custom data to JSON. It
 * builds the location and shift sub-views only when their key field is present. Employees, time
 * slots and appointments are attached afterwards through setters and stay null until then.
 */
package com.pelnenor.ncheck.bo.view.visit;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.view.PhysicalLocationView;
import com.pelnenor.ncheck.bo.view.TaskView;
import com.pelnenor.ncheck.util.JsonUtil;

import java.util.Date;
import java.util.List;

public class VisitShiftInstanceView {

    /**
     * These final fields are fixed by the constructor; only the three lists below can change after
     * construction.
     */
    private final long rosterId;
    private final long rosterItemId;
    private final JsonNode rosterItemCustomData;
    private final Date shiftDate;
    private final Date periodStart;
    private final Date periodEnd;
    private final long periodIndex;
    private final PhysicalLocationView jobLocation;
    private final TaskView shift;
    private final int slotTime;
    private final int slotOccupancy;

    private List<Person> employees;
    private List<VisitShiftInstanceTimeSlotView> timeSlots;
    private List<VisitAppointmentView> appointmentViewList;

    /**
     * rosterId, rosterItemId, periodIndex, slotTime and slotOccupancy are unboxed into primitives,
     * so a null in any of them throws NullPointerException. Several parameters share a type, such
     * as the Long ids and periodIndex, so swapping arguments still compiles.
     */
    public VisitShiftInstanceView(Long rosterId, Date shiftDate, Date periodStart,
            Date periodEnd, Long periodIndex, Long rosterItemId, Integer slotTime, Integer slotOccupancy,
            String rosterItemCustomData, String locationCode, String locationName,
            String locationDescription, Double latitude, Double longitude, Long timezone,
            String shiftName, String shiftDescription, Long startTimeSeconds,
            Long endTimeSeconds, String breakTime) {
        this.rosterId = rosterId;
        this.rosterItemId = rosterItemId;
        this.rosterItemCustomData = JsonUtil.toJsonNode(rosterItemCustomData);
        this.shiftDate = shiftDate;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.periodIndex = periodIndex;
        // A location is built only when locationCode is non-null, and then timezone must also be
        // non-null because longValue is called on it. Otherwise jobLocation is null even if a name
        // or coordinates were given.
        this.jobLocation = (locationCode != null)
                ? new PhysicalLocationView(locationCode, locationName, locationDescription, latitude, longitude,
                        timezone.longValue())
                : null;
        // The shift view likewise exists only when shiftName is non-null. Its description, times
        // and break are passed through as given.
        this.shift = (shiftName != null)
                ? new TaskView(shiftName, shiftDescription, startTimeSeconds, endTimeSeconds, breakTime)
                : null;
        this.slotTime = slotTime;
        this.slotOccupancy = slotOccupancy;
    }

    public void setEmployees(List<Person> employees) {
        this.employees = employees;
    }

    public void setTimeSlots(List<VisitShiftInstanceTimeSlotView> timeSlots) {
        this.timeSlots = timeSlots;
    }

    public void setAppointmentViewList(List<VisitAppointmentView> appointmentViewList) {
        this.appointmentViewList = appointmentViewList;
    }

    public long getRosterItemId() {
        return rosterItemId;
    }

    public JsonNode getRosterItemCustomData() {
        return rosterItemCustomData;
    }

    public Date getShiftDate() {
        return shiftDate;
    }

    public long getRosterId() {
        return rosterId;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public long getPeriodIndex() {
        return periodIndex;
    }

    public PhysicalLocationView getJobLocation() {
        return jobLocation;
    }

    public TaskView getShift() {
        return shift;
    }

    public int getSlotTime() {
        return slotTime;
    }

    public int getSlotOccupancy() {
        return slotOccupancy;
    }

    public List<Person> getEmployees() {
        return employees;
    }

    public List<VisitShiftInstanceTimeSlotView> getTimeSlots() {
        return timeSlots;
    }

    public List<VisitAppointmentView> getAppointmentViewList() {
        return appointmentViewList;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }

}
