/*
 * JPA entity for one roster_item row: a task placed on a day number of a roster, with an optional
 * job and job location, a start and end date, slot settings, custom data and a set of person/group
 * assignment rows. Besides the no-arg constructor JPA uses, a nine-argument constructor serves the
 * RosterItemMapping native-query result, turning raw id columns into id-only stub objects and date
 * strings into Dates. Identity rests on rosterItemId alone, so a stub and a fully loaded item with
 * the same id compare equal.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

/**
 * Each ColumnResult feeds the row constructor by position, so this list and that parameter list
 * must stay in the same order; the two date columns arrive as text and are parsed there.
 */
@SqlResultSetMappings({
        @SqlResultSetMapping(name = "RosterItemMapping", classes = @ConstructorResult(targetClass = RosterItem.class, columns = {
                @ColumnResult(name = "roster_item_id", type = Long.class), @ColumnResult(name = "day_number", type = Integer.class),
                @ColumnResult(name = "task_id", type = Long.class), @ColumnResult(name = "roster_id", type = Long.class),
                @ColumnResult(name = "system_id", type = String.class), @ColumnResult(name = "start_date", type = String.class),
                @ColumnResult(name = "end_date", type = String.class), @ColumnResult(name = "job_location_id", type = Long.class),
                @ColumnResult(name = "job_id", type = Long.class)}))})
@Entity
@Table(name = "roster_item")
public class RosterItem extends BaseTimestampEntity {

    // Tag passed to LoggerUtil when date parsing fails.
    private static final String TAG = RosterItem.class.getSimpleName();

    public RosterItem() {
        super();
    }

    // Task and roster stubs are always built, even from a null id, while job and job location stay
    // null when their id is null; customer, custom data and peopleGroups are not in the mapping
    // and stay unset.
    public RosterItem(Long rosterItemId, Integer dayNumber, Long taskId, Long rosterId, String systemId,
                      String startDate, String endDate, Long jobLocationId, Long jobId) {
        super();
        this.rosterItemId = rosterItemId;
        this.dayNumber = dayNumber;
        Task taskT = new Task();
        taskT.setTaskId(taskId);
        this.task = taskT;
        Roster rosterT = new Roster();
        rosterT.setRosterId(rosterId);
        this.roster = rosterT;
        this.systemId = systemId;
        // The mapping carries no deleted_date column, so every item built by this constructor has
        // a null deletedDate.
        this.deletedDate = null;
        // Both dates must match YMD_HMSS_FORMAT2; if the start string fails, the end is never
        // parsed and both stay null, while a failing end string leaves a parsed start in place.
        // The error is logged, not thrown, so callers get a half-filled item.
        try {
            this.startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, startDate);
            this.endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, endDate);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "error occurred while parsing dates", ex);
        }
        if (jobLocationId != null) {
            PhysicalLocation physicalLocation = new PhysicalLocation();
            physicalLocation.setId(jobLocationId);
            this.jobLocation = physicalLocation;
        }
        if (jobId != null) {
            VisitJob visitJob = new VisitJob();
            visitJob.setId(jobId);
            this.job = visitJob;
        }
    }

    @Override
    public int hashCode() {
        if (rosterItemId != null) {
            return rosterItemId.hashCode();
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RosterItem) {
            RosterItem obj = (RosterItem) o;
            // True only for a RosterItem with the same non-null id, so an item with id 5 equals
            // the id-only stub with id 5 built in RosterItemPersonGroup; an unsaved item compares
            // false to everything and hashes to -1.
            return rosterItemId != null && rosterItemId.equals(obj.getRosterItemId());
        } else {
            return false;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long rosterItemId;

    // Mapped as a NOT NULL column; the row constructor copies it straight from system_id.
    @Column(nullable = false)
    private String systemId;

    // Loaded lazily and left out of JSON, yet still required by the NOT NULL customer_id column.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id", nullable = false)
    private Customer customer;

    // When the roster is written to JSON its customData property is dropped, and unknown roster
    // properties in incoming JSON are ignored; allowSetters lets customData still be read from
    // input.
    @JsonIgnoreProperties(value = "customData", ignoreUnknown = true, allowSetters = true)
    @ManyToOne
    @JoinColumn(name = "roster_id", nullable = false)
    private Roster roster;

    @ManyToOne
    @JoinColumn(name = "task_id", nullable = false)
    private Task task;

    // Checked non-null by bean validation; the column also defaults to 0 at database level.
    @NotNull
    @Column(columnDefinition = "int default 0", nullable = false)
    private Integer dayNumber;

    private Date deletedDate;

    private Date startDate;

    private Date endDate;

    @ManyToOne
    @JoinColumn(name = "job_id")
    private VisitJob job;

    @ManyToOne
    @JoinColumn(name = "job_location_id")
    private PhysicalLocation jobLocation;

    // Both slot fields start at 0 for every instance, including ones built by the row constructor,
    // since that constructor does not touch them.
    private Integer slotTime = 0;

    private Integer slotOccupancy = 0;

    @OneToOne
    @JoinColumn(name = "custom_data_id")
    private CustomData customData;

    // Transient, so not stored in roster_item; the persisted person and group links are the
    // peopleGroups rows.
    @Deprecated
    @Transient
    private Person assignedUser;

    @Deprecated
    @Transient
    private UserGroup assignedGroup;

    // Inverse side of RosterItemPersonGroup.rosterItem: the link is stored by that entity, so
    // adding to this set alone writes nothing; the set is fetched together with every item.
    @OneToMany(mappedBy = "rosterItem", fetch = FetchType.EAGER)
    private Set<RosterItemPersonGroup> peopleGroups;

    public Long getRosterItemId() {
        return rosterItemId;
    }

    public void setRosterItemId(Long rosterItemId) {
        this.rosterItemId = rosterItemId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Roster getRoster() {
        return roster;
    }

    public void setRoster(Roster roster) {
        this.roster = roster;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Integer getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    public Date getDeletedDate() {
        return deletedDate;
    }

    public void setDeletedDate(Date deletedDate) {
        this.deletedDate = deletedDate;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public VisitJob getJob() {
        return job;
    }

    public void setJob(VisitJob job) {
        this.job = job;
    }

    public PhysicalLocation getJobLocation() {
        return jobLocation;
    }

    public void setJobLocation(PhysicalLocation jobLocation) {
        this.jobLocation = jobLocation;
    }

    public Integer getSlotTime() {
        return slotTime;
    }

    public void setSlotTime(Integer slotTime) {
        this.slotTime = slotTime;
    }

    public Integer getSlotOccupancy() {
        return slotOccupancy;
    }

    public void setSlotOccupancy(Integer slotOccupancy) {
        this.slotOccupancy = slotOccupancy;
    }

    public Set<RosterItemPersonGroup> getPeopleGroups() {
        return peopleGroups;
    }

    public void setPeopleGroups(Set<RosterItemPersonGroup> peopleGroups) {
        this.peopleGroups = peopleGroups;
    }

    public Person getAssignedUser() {
        return assignedUser;
    }

    public void setAssignedUser(Person assignedUser) {
        this.assignedUser = assignedUser;
    }

    public UserGroup getAssignedGroup() {
        return assignedGroup;
    }

    public void setAssignedGroup(UserGroup assignedGroup) {
        this.assignedGroup = assignedGroup;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

}
