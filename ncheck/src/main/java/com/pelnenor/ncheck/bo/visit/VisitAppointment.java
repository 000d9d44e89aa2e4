/*
 * Persists one visitor appointment in the visitor_appointments table: the visit, the job it is
 * booked against, an attendant roster item, start and end times, an integer time zone, and slot
 * and sequence indexes. It also declares the native report plumbing that runs against
 * appointments. Two named stored procedures and three constructor-based result set mappings turn
 * report rows into view objects rather than entities. The named entity graph
 * APPOINTMENT_ALL_PROPERTIES lets one query load the appointment with its own custom data, the
 * visit and the visitor's custom data, the job and its custom data, and the attendant roster item
 * with its roster, task, job, job location and custom data. Request status starts as APPROVED,
 * while appointment status stays null until set.
 */
package com.pelnenor.ncheck.bo.visit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.view.AppointmentStatistics;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.view.report.AppointmentTrendView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.NamedStoredProcedureQueries;
import javax.persistence.NamedStoredProcedureQuery;
import javax.persistence.NamedSubgraph;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.ParameterMode;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.StoredProcedureParameter;
import javax.persistence.Table;

/**
 * VisitTrendReportCount and VisitTrendReport share the same five leading IN parameters: customer,
 * schedule, group type and a from/to date range, in that order and under those names. The report
 * adds two more Long parameters, offsetparam and countparam, and maps its rows through
 * VisitTrendReportMapping. The count procedure declares no result mapping, so its result is not
 * turned into view objects.
 */
@NamedStoredProcedureQueries({
        // The lookup name and the database procedure name are the same string here, and every
        // parameter carries a name, so a change to the procedure's signature has to be mirrored in
        // this list.
        @NamedStoredProcedureQuery(name = "VisitTrendReportCount", procedureName = "VisitTrendReportCount",
                parameters = {
                         @StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type =  Long.class),
                         @StoredProcedureParameter(mode = ParameterMode.IN, name = "scheduleparam", type =  Long.class),
                         @StoredProcedureParameter(mode = ParameterMode.IN, name = "grouptypeparam", type =  Long.class),
                         @StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type =  Date.class),
                         @StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type =  Date.class)
                }
        ),
        @NamedStoredProcedureQuery(name = "VisitTrendReport", resultSetMappings = "VisitTrendReportMapping", procedureName = "VisitTrendReport",
                parameters = {
                        @StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type =  Long.class),
                        @StoredProcedureParameter(mode = ParameterMode.IN, name = "scheduleparam", type =  Long.class),
                        @StoredProcedureParameter(mode = ParameterMode.IN, name = "grouptypeparam", type =  Long.class),
                        @StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type =  Date.class),
                        @StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type =  Date.class),
                        @StoredProcedureParameter(mode = ParameterMode.IN, name = "offsetparam", type =  Long.class),
                        @StoredProcedureParameter(mode = ParameterMode.IN, name = "countparam", type =  Long.class)
                }
        )
})
@SqlResultSetMappings({
        // Each ConstructorResult passes the listed columns, in listed order and converted to the
        // listed types, to a constructor of the target class. A constructor with exactly that
        // parameter sequence must exist, and the native query's column aliases must match these
        // names. Here 37 columns feed VisitAppointmentReportView, nine feed AppointmentTrendView
        // and six Integer counts feed AppointmentStatistics.
        @SqlResultSetMapping(name = "VisitAppointmentReportViewMapping",
                classes = @ConstructorResult(targetClass = VisitAppointmentReportView.class,
                        columns = {
                                @ColumnResult(name = "person_id", type = Long.class),
                                @ColumnResult(name = "employee_code", type = String.class),
                                @ColumnResult(name = "first_name", type = String.class),
                                @ColumnResult(name = "last_name", type = String.class),
                                @ColumnResult(name = "email", type = String.class),
                                @ColumnResult(name = "primary_telephone", type = String.class),
                                @ColumnResult(name = "address1", type = String.class),
                                @ColumnResult(name = "address2", type = String.class),
                                @ColumnResult(name = "city", type = String.class),
                                @ColumnResult(name = "country", type = String.class),
                                @ColumnResult(name = "state_province_region", type = String.class),
                                @ColumnResult(name = "zip_or_postal_code", type = String.class),
                                @ColumnResult(name = "is_blocked", type = Boolean.class),
                                @ColumnResult(name = "customdata", type = String.class),
                                @ColumnResult(name = "appointment_id", type = Long.class),
                                @ColumnResult(name = "appointment_start", type = Date.class),
                                @ColumnResult(name = "appointment_end", type = Date.class),
                                @ColumnResult(name = "appointment_timezone", type = Long.class),
                                @ColumnResult(name = "appointment_slot_index", type = Long.class),
                                @ColumnResult(name = "appointment_sequence_index", type = Long.class),
                                @ColumnResult(name = "appointment_status", type = String.class),
                                @ColumnResult(name = "scenario_name", type = String.class),
                                @ColumnResult(name = "schedule_name", type = String.class),
                                @ColumnResult(name = "job_location", type = String.class),
                                @ColumnResult(name = "slot_time", type = Long.class),
                                @ColumnResult(name = "slot_occupancy", type = Long.class),
                                @ColumnResult(name = "first_checkin_time", type = Date.class),
                                @ColumnResult(name = "first_checkin_timezone", type = Long.class),
                                @ColumnResult(name = "first_checkin_device", type = String.class),
                                @ColumnResult(name = "first_checkin_location", type = String.class),
                                @ColumnResult(name = "last_checkout_time", type = Date.class),
                                @ColumnResult(name = "last_checkout_timezone", type = Long.class),
                                @ColumnResult(name = "last_checkout_device", type = String.class),
                                @ColumnResult(name = "last_checkout_location", type = String.class),
                                @ColumnResult(name = "access_count", type = Long.class),
                                @ColumnResult(name = "last_attendance_event", type = Long.class),
                                @ColumnResult(name = "spent_time", type = Long.class)
                        }
                )
        ),
        @SqlResultSetMapping(name = "VisitTrendReportMapping", classes = @ConstructorResult(
                targetClass = AppointmentTrendView.class,
                columns = {
                        @ColumnResult(name = "periodStart", type = Date.class),
                        @ColumnResult(name = "periodEnd", type = Date.class),
                        @ColumnResult(name = "scheduleId", type = Long.class),
                        @ColumnResult(name = "scheduleName", type = String.class),
                        @ColumnResult(name = "scheduleDescription", type = String.class),
                        @ColumnResult(name = "appointmentCount", type = Long.class),
                        @ColumnResult(name = "attendanceCount", type = Long.class),
                        @ColumnResult(name = "accessCount", type = Long.class),
                        @ColumnResult(name = "presentCount", type = Long.class)
                }
        )),
        @SqlResultSetMapping(
                name = "AppointmentStatisticsMapping",
                classes = @ConstructorResult(
                        targetClass = AppointmentStatistics.class,
                        columns = {
                                @ColumnResult(name = "total_appointments", type = Integer.class),
                                @ColumnResult(name = "pending_appointments", type = Integer.class),
                                @ColumnResult(name = "not_attended_appointments", type = Integer.class),
                                @ColumnResult(name = "progress_appointments", type = Integer.class),
                                @ColumnResult(name = "completed_appointments", type = Integer.class),
                                @ColumnResult(name = "canceled_appointments", type = Integer.class)

                        }
                )
        )
})
@NamedEntityGraph(
        name = "APPOINTMENT_ALL_PROPERTIES",
        attributeNodes = {
                @NamedAttributeNode(value = "visitJob"),
                @NamedAttributeNode(value = "customData"),
                @NamedAttributeNode(value = "visit"),
                @NamedAttributeNode(value = "visitJob"),
                @NamedAttributeNode(value = "attendantRosterItem"),
                @NamedAttributeNode(value = "visit", subgraph = "visit-subgraph"),
                @NamedAttributeNode(value = "visitJob", subgraph = "visitjob-subgraph"),
                @NamedAttributeNode(value = "attendantRosterItem", subgraph = "attendantrosteritem-subgraph"),
        },
        subgraphs = {
                @NamedSubgraph(name = "visit-subgraph",
                        attributeNodes =
                                @NamedAttributeNode(value = "visitor", subgraph = "visitor-custom-data-subgraph")),
                @NamedSubgraph(name = "visitor-custom-data-subgraph", attributeNodes = @NamedAttributeNode(value = "customData")),
                @NamedSubgraph(name = "visitjob-subgraph", attributeNodes = @NamedAttributeNode(value = "customData")),
                @NamedSubgraph(name = "attendantrosteritem-subgraph",
                        attributeNodes = {
                                @NamedAttributeNode(value = "roster"),
                                @NamedAttributeNode(value = "task"),
                                @NamedAttributeNode(value = "job"),
                                @NamedAttributeNode(value = "jobLocation"),
                                @NamedAttributeNode(value = "customData"),
                        }
                )
        }
)
@Entity
@Table(name = "visitor_appointments")
public class VisitAppointment extends BaseTimestampEntity {
    // Generated with the provider's AUTO strategy, so it stays null until the appointment is first
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column
    private String systemId;

    // Owning customer, joined through customer_id; Jackson neither writes nor reads it, so it must
    // be set in code and never appears in an appointment's JSON.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    // Many appointments can point at one visit through visit_id; the entity graph follows this
    // link on to the visit's visitor and that visitor's custom data.
    @ManyToOne
    @JoinColumn(name = "visit_id")
    private Visit visit;

    // Job the appointment is booked against, via visit_job_id; the entity graph also fetches the
    // job's custom data.
    @ManyToOne
    @JoinColumn(name = "visit_job_id")
    private VisitJob visitJob;

    // When an appointment is serialised, the roster item's peopleGroups property is dropped.
    // allowSetters keeps peopleGroups settable when JSON is read, and ignoreUnknown lets incoming
    // roster item JSON carry properties RosterItem does not declare.
    @JsonIgnoreProperties(value = {
            "peopleGroups"
    }, ignoreUnknown = true, allowSetters = true)
    @ManyToOne
    @JoinColumn(name = "attendant_roster_item_id")
    private RosterItem attendantRosterItem;

    private Date appointmentStart;
    private Date appointmentEnd;

    // Primitive int, so an appointment whose time zone was never set holds 0, and a row with a
    // null value in this column cannot be loaded into it.
    private int timeZone;

    // Persisted by constant name through requestStatus, so renaming or removing a constant breaks
    // rows already stored under the old name, while reordering the constants is harmless.
    public enum RequestStatus {
        REQUESTED, REJECTED, APPROVED
    }

    // Only these two end states exist and the field has no default, so an appointment that is
    // neither completed nor canceled carries a null appointmentStatus; stored by name like
    // RequestStatus.
    public enum AppointmentStatus {
        COMPLETED, CANCELED
    }

    // Mapped as not nullable and initialised to APPROVED, so an appointment built without touching
    // it is stored as approved; assigning null conflicts with the not-null mapping when the row is
    // written.
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private RequestStatus requestStatus = RequestStatus.APPROVED;

    @Enumerated(EnumType.STRING)
    private AppointmentStatus appointmentStatus;

    // The backticks make Hibernate treat the name as a quoted identifier, so comment reaches the
    // database as a column name rather than as keyword text.
    @Column(name = "`comment`")
    private String comment;

    // Both indexes are primitive ints defaulting to 0, so an index of 0 looks the same as one that
    // was never assigned.
    private int sequenceIndex;
    private int slotIndex;

    // This appointment's own custom data record, owned through custom_data_id and included in the
    // entity graph.
    @OneToOne
    @JoinColumn(name = "custom_data_id")
    private CustomData customData;

    // Inverse side of Eventlog's visitAppointment link: the foreign key is owned by Eventlog, so
    // adding to or removing from this set alone writes nothing to the database. It is hidden from
    // JSON in both directions.
    @JsonIgnore
    @OneToMany(mappedBy = "visitAppointment")
    private Set<Eventlog> eventlogs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    public VisitJob getVisitJob() {
        return visitJob;
    }

    public void setVisitJob(VisitJob visitJob) {
        this.visitJob = visitJob;
    }

    public RosterItem getAttendantRosterItem() {
        return attendantRosterItem;
    }

    public void setAttendantRosterItem(RosterItem attendantRosterItem) {
        this.attendantRosterItem = attendantRosterItem;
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

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public void setSequenceIndex(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public AppointmentStatus getAppointmentStatus() {
        return appointmentStatus;
    }

    public void setAppointmentStatus(AppointmentStatus appointmentStatus) {
        this.appointmentStatus = appointmentStatus;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    // Returns the entity's own set, not a copy, so callers that modify it change the collection
    // held by this appointment.
    public Set<Eventlog> getEventlogs() {
        return eventlogs;
    }

    public void setEventlogs(Set<Eventlog> eventlogs) {
        this.eventlogs = eventlogs;
    }
}
