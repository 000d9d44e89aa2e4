/*
 * Mutable bean describing a visit schedule built around one roster. It holds the roster's identity
 * and texts, how passes are generated, the booking period and booking window, and schedule custom
 * data and configuration. It also holds the customer, a visit job with its configuration string,
 * and the list of shift instances offered for visits. Fields are filled through setters and
 * returned as stored, with no checks or derived values.
 */
package com.pelnenor.ncheck.bo.view.visit;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.view.CustomerContent;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;

import java.util.List;

public class VisitScheduleView {

    /**
     * Primitive long, so an unset roster id reads as 0, while the boxed fields below read as null
     * until set.
     */
    private long rosterId;
    private String rosterName;
    private String rosterDescription;
    private Roster.PassGenerationStrategy passGenerationStrategy;

    /**
     * Defaults to RosterType.DAILY on creation. Calling setBookingPeriod(null) replaces that
     * default with null, so readers cannot rely on a non-null value.
     */
    private RosterType bookingPeriod = RosterType.DAILY;
    /**
     * Boxed with no default, so it stays null until set, independent of bookingPeriod's DAILY
     * default.
     */
    private Integer bookingPeriodValue;

    /**
     * Both window bounds are Long values with no unit or range checked here; null means unset.
     */
    private Long bookingStartBefore;
    private Long bookingCloseAfter;
    private CustomData scheduleCustomData;
    private VisitScheduleConfig visitScheduleConfig;

    private CustomerContent customer;
    private VisitJob visitJob;
    /**
     * The job configuration is kept as raw text beside the VisitJob object and is not parsed or
     * checked against it here.
     */
    private String visitJobConfig;

    /**
     * The list is stored and returned by reference, so changes a caller makes to it after
     * setVisitShiftInstances show through getVisitShiftInstances.
     */
    private List<VisitShiftInstanceView> visitShiftInstances;

    public long getRosterId() {
        return rosterId;
    }

    public void setRosterId(long rosterId) {
        this.rosterId = rosterId;
    }

    public String getRosterName() {
        return rosterName;
    }

    public void setRosterName(String rosterName) {
        this.rosterName = rosterName;
    }

    public String getRosterDescription() {
        return rosterDescription;
    }

    public void setRosterDescription(String rosterDescription) {
        this.rosterDescription = rosterDescription;
    }

    public VisitScheduleConfig getVisitScheduleConfig() {
        return visitScheduleConfig;
    }

    public void setVisitScheduleConfig(VisitScheduleConfig visitScheduleConfig) {
        this.visitScheduleConfig = visitScheduleConfig;
    }

    public CustomerContent getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerContent customer) {
        this.customer = customer;
    }

    public VisitJob getVisitJob() {
        return visitJob;
    }

    public void setVisitJob(VisitJob visitJob) {
        this.visitJob = visitJob;
    }

    public String getVisitJobConfig() {
        return visitJobConfig;
    }

    public void setVisitJobConfig(String visitJobConfig) {
        this.visitJobConfig = visitJobConfig;
    }

    public List<VisitShiftInstanceView> getVisitShiftInstances() {
        return visitShiftInstances;
    }

    public void setVisitShiftInstances(List<VisitShiftInstanceView> visitShiftInstances) {
        this.visitShiftInstances = visitShiftInstances;
    }

    public CustomData getScheduleCustomData() {
        return scheduleCustomData;
    }

    public void setScheduleCustomData(CustomData scheduleCustomData) {
        this.scheduleCustomData = scheduleCustomData;
    }

    public Roster.PassGenerationStrategy getPassGenerationStrategy() {
        return passGenerationStrategy;
    }

    public void setPassGenerationStrategy(Roster.PassGenerationStrategy passGenerationStrategy) {
        this.passGenerationStrategy = passGenerationStrategy;
    }

    public RosterType getBookingPeriod() {
        return bookingPeriod;
    }

    public void setBookingPeriod(RosterType bookingPeriod) {
        this.bookingPeriod = bookingPeriod;
    }

    public Integer getBookingPeriodValue() {
        return bookingPeriodValue;
    }

    public void setBookingPeriodValue(Integer bookingPeriodValue) {
        this.bookingPeriodValue = bookingPeriodValue;
    }

    public Long getBookingStartBefore() {
        return bookingStartBefore;
    }

    public void setBookingStartBefore(Long bookingStartBefore) {
        this.bookingStartBefore = bookingStartBefore;
    }

    public Long getBookingCloseAfter() {
        return bookingCloseAfter;
    }

    public void setBookingCloseAfter(Long bookingCloseAfter) {
        this.bookingCloseAfter = bookingCloseAfter;
    }

}
