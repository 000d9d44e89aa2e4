/*
 * Result object for an event, carrying either an Eventlog with its WorkHourSummary or an error
 * event id with an UnidentifiedEventlogView. Optional check-in limit, visit and location data can
 * be attached afterwards through setters. The constructor chosen decides which group is filled:
 * the error constructor leaves the event log and summary null, while the other two leave
 * errorEventId at -1 and the unidentified view null. The nested EventlogView copies the fields of
 * an Eventlog into final fields for output.
 */
package com.pelnenor.ncheck.bo;

import com.pelnenor.ncheck.bo.view.CheckInLimitView;
import com.pelnenor.ncheck.bo.view.PersonDTO;
import com.pelnenor.ncheck.bo.view.UnidentifiedEventlogView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.bo.visit.VisitorPass;

import java.util.Date;
import java.util.List;

public class EventReport {

    private Eventlog eventLog;

    private WorkHourSummary workHourSummary;

    /**
     * Starts at -1 and changes only through the error constructor or setErrorEventId.
     */
    private long errorEventId = -1;

    private UnidentifiedEventlogView unidentifiedEventlogView;

    /**
     * The check-in limit view can also be given to a constructor; the visit and location fields
     * below it are set only through setters and are null until then.
     */
    private CheckInLimitView checkInLimitView;
    private VisitAppointment visitAppointment;
    private Visit visit;
    private PhysicalLocation currentLocation;
    private List<RestrictedLocation> visitLocations;
    private VisitorPass visitorPass;
    private VisitScheduleConfig visitScheduleConfig;

    /**
     * Success form without a check-in limit view, which stays null unless set later.
     */
    public EventReport(final Eventlog eventlog, final WorkHourSummary workHourSummary) {
        this.eventLog = eventlog;
        this.workHourSummary = workHourSummary;
    }

    /**
     * Same as the two-argument success form, also storing the check-in limit view.
     */
    public EventReport(Eventlog eventlog, WorkHourSummary workHourSummary, CheckInLimitView checkInLimitView) {
        this.eventLog = eventlog;
        this.workHourSummary = workHourSummary;
        this.checkInLimitView = checkInLimitView;
    }

    /**
     * Error form: eventLog, workHourSummary and checkInLimitView stay null.
     */
    public EventReport(final long errorEventId, final UnidentifiedEventlogView unidentifiedEventlogView) {
        this.errorEventId = errorEventId;
        this.unidentifiedEventlogView = unidentifiedEventlogView;
    }

    public Eventlog getEventLog() {
        return eventLog;
    }

    public WorkHourSummary getWorkHourSummary() {
        return workHourSummary;
    }

    public long getErrorEventId() {
        return errorEventId;
    }

    public UnidentifiedEventlogView getUnidentifiedEventlogView() {
        return unidentifiedEventlogView;
    }

    public CheckInLimitView getCheckInLimitView() {
        return checkInLimitView;
    }

    public void setCheckInLimitView(CheckInLimitView checkInLimitView) {
        this.checkInLimitView = checkInLimitView;
    }

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    public PhysicalLocation getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(PhysicalLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    public List<RestrictedLocation> getVisitLocations() {
        return visitLocations;
    }

    public void setVisitLocations(List<RestrictedLocation> visitLocations) {
        this.visitLocations = visitLocations;
    }

    public void setEventLog(Eventlog eventLog) {
        this.eventLog = eventLog;
    }

    public void setWorkHourSummary(WorkHourSummary workHourSummary) {
        this.workHourSummary = workHourSummary;
    }

    public void setErrorEventId(long errorEventId) {
        this.errorEventId = errorEventId;
    }

    public void setUnidentifiedEventlogView(UnidentifiedEventlogView unidentifiedEventlogView) {
        this.unidentifiedEventlogView = unidentifiedEventlogView;
    }

    public VisitorPass getVisitorPass() {
        return visitorPass;
    }

    public void setVisitorPass(VisitorPass visitorPass) {
        this.visitorPass = visitorPass;
    }

    public VisitAppointment getVisitAppointment() {
        return visitAppointment;
    }

    public void setVisitAppointment(VisitAppointment visitAppointment) {
        this.visitAppointment = visitAppointment;
    }

    public VisitScheduleConfig getVisitScheduleConfig() {
        return visitScheduleConfig;
    }

    public void setVisitScheduleConfig(VisitScheduleConfig visitScheduleConfig) {
        this.visitScheduleConfig = visitScheduleConfig;
    }

    /**
     * Output view of an Eventlog whose final fields are each assigned once in the constructor, so
     * the view does not follow later reassignment of the entity's fields.
     */
    static public class EventlogView {
        private final Long eventId;
        private final EventOrigin eventOrigin;
        private final PersonDTO person;
        private final Task task;
        private final Date eventTimeLocal;
        private final Date eventTime;
        private final Long eventTimeZone;
        private final Date serverTime;
        private final EventType eventType;
        private final Date shiftStart;
        private final Long shiftSpanSeconds;
        private final Long workHours;
        private final boolean isOtEnabled;
        private final Date otStart;
        private final Long otSpanSeconds;
        private final boolean isLimitOT;
        private final Long maxOT;
        private final String latitude;
        private final String longitude;
        private final String address;
        private final String description;
        private final byte[] thumbnail;
        private final Integer faceMaskConfidence;
        private final String sensorData;

        /**
         * Reads every field from the given Eventlog, which must not be null. The person becomes a
         * PersonDTO, and both it and the thumbnail are null when the event has no person.
         */
        public EventlogView(final Eventlog eventlog) {
            this.eventId = eventlog.getEventId();
            this.eventOrigin = eventlog.getEventOrigin();
            this.person = eventlog.getPerson() != null ? new PersonDTO(eventlog.getPerson())
                    : null;
            this.task = eventlog.getTask();
            this.eventTimeLocal = eventlog.getEventTimeLocal();
            this.eventTime = eventlog.getEventTime();
            this.eventTimeZone = eventlog.getEventTimeZone();
            this.serverTime = eventlog.getServerTime();
            this.eventType = eventlog.getEventType();
            this.shiftStart = eventlog.getShiftStart();
            this.shiftSpanSeconds = eventlog.getShiftSpanSeconds();
            this.workHours = eventlog.getWorkHours();
            // Both overtime flags are primitive booleans taken from the entity's boolean getters.
            this.isOtEnabled = eventlog.isOtEnabled();
            this.otStart = eventlog.getOtStart();
            this.otSpanSeconds = eventlog.getOtSpanSeconds();
            this.isLimitOT = eventlog.isLimitOT();
            this.maxOT = eventlog.getMaxOT();
            this.latitude = eventlog.getLatitude();
            this.longitude = eventlog.getLongitude();
            this.address = eventlog.getAddress();
            this.description = eventlog.getDescription();
            // The thumbnail comes from the person, not from the event, so an event with no person
            // has no thumbnail.
            this.thumbnail = eventlog.getPerson() != null ? eventlog.getPerson().getThumbnail() : null;
            this.faceMaskConfidence = eventlog.getFaceMaskConfidence();
            this.sensorData = eventlog.getSensorData();
        }

        public Task getTask() {
            return task;
        }

        public Long getEventId() {
            return eventId;
        }

        public EventOrigin getEventOrigin() {
            return eventOrigin;
        }

        public PersonDTO getPerson() {
            return person;
        }

        public Date getEventTimeLocal() {
            return eventTimeLocal;
        }

        public Date getEventTime() {
            return eventTime;
        }

        public Long getEventTimeZone() {
            return eventTimeZone;
        }

        public Date getServerTime() {
            return serverTime;
        }

        public EventType getEventType() {
            return eventType;
        }

        public Date getShiftStart() {
            return shiftStart;
        }

        public Long getShiftSpanSeconds() {
            return shiftSpanSeconds;
        }

        public Long getWorkHours() {
            return workHours;
        }

        public boolean isOtEnabled() {
            return isOtEnabled;
        }

        public Date getOtStart() {
            return otStart;
        }

        public Long getOtSpanSeconds() {
            return otSpanSeconds;
        }

        public boolean isLimitOT() {
            return isLimitOT;
        }

        public Long getMaxOT() {
            return maxOT;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getAddress() {
            return address;
        }

        public String getDescription() {
            return description;
        }

        public byte[] getThumbnail() {
            return thumbnail;
        }

        public Integer getFaceMaskConfidence() {
            return faceMaskConfidence;
        }

        public String getSensorData() {
            return sensorData;
        }

    }
}
