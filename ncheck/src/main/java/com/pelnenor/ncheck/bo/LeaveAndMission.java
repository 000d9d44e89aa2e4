/*
 * Persists one leave or mission entry for a person under a customer, with its dates, approval and
 * leave-policy enums, reasons and an optional leave type. Rows arrive in one of two ways. A JPA
 * load can use the named entity graph to fetch person, leave type and excluded days together. The
 * native LeaveMapping result instead calls the eleven-argument constructor. After a JPA load, the
 * PostLoad hook turns the start-to-end range, minus the excluded days, into actualLeaveDays, the
 * transient set sent to the front end.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Fetch plan a query can request by name so that person, customerLeaveType and excludedLeaveDays
 * come loaded with the row; the PostLoad hook reads excludedLeaveDays, so it finds them already
 * fetched.
 */
@NamedEntityGraph(
    name = "LEAVE_AND_MISSION_ALL_PROPERTIES",
    attributeNodes = {
        @NamedAttributeNode("person"),
        @NamedAttributeNode("customerLeaveType"),
        @NamedAttributeNode("excludedLeaveDays")
    }
)
// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "LeaveMapping", classes = @ConstructorResult(targetClass = LeaveAndMission.class, columns = {
        @ColumnResult(name = "customer_leave_type_id", type = Long.class), @ColumnResult(name = "start_date", type = String.class),
        @ColumnResult(name = "end_date", type = String.class), @ColumnResult(name = "person_id", type = Long.class),
        @ColumnResult(name = "approval_status", type = String.class), @ColumnResult(name = "leave_policy", type = String.class),
        @ColumnResult(name = "request_reason", type = String.class), @ColumnResult(name = "approve_reason", type = String.class),
        @ColumnResult(name = "requested_start_date", type = String.class), @ColumnResult(name = "requested_end_date", type = String.class),
        @ColumnResult(name = "system_id", type = String.class)}))
@Entity
@Table(name = "leave_and_mission")
public class LeaveAndMission extends BaseTimestampEntity {

    // Log tag passed to LoggerUtil when the row constructor fails to parse a date.
    private static final String TAG = LeaveAndMission.class.getSimpleName();

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long leaveId;

    // Lazy and hidden from JSON; the row constructor leaves it null.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id", nullable = false)
    private Customer customer;

    // Person is serialized without the listed properties, while allowSetters still lets incoming
    // JSON set them.
    @JsonIgnoreProperties(
        value = {"primaryGroup", "user", "customData", "designation"},
        ignoreUnknown = true,
        allowSetters = true
    )
    @ManyToOne
    @JoinColumn(name = "person_id", nullable = false)
    private Person person;

    // Bounds used by initializeActualLeaveDays, which moves endDate one day later before building
    // the range.
    private Date startDate;
    private Date endDate;

    // Optional leave type; the join column allows null.
    @ManyToOne
    @JoinColumn(name = "customer_leave_type_id")
    private CustomerLeaveType customerLeaveType;


    // No-argument constructor needed by JPA for loading.
    public LeaveAndMission() {
    }

    // Builds a detached copy from text columns: related entities become stubs carrying only their
    // ids, dates go through DateUtil parsing and UTC conversion, and deleted is forced to false.
    public LeaveAndMission(Long customerLeaveTypeId, String startDate, String endDate,
                           Long personId, String approvalStatus,
                           String leavePolicy, String requestReason, String approveReason,
                           String requestedStartDate, String requestedEndDate, String systemId) {
        // Stub holding only the id, so the copy keeps the foreign key without loading the leave
        // type.
        CustomerLeaveType clType = new CustomerLeaveType();
        clType.setCustomerLeaveTypeId(customerLeaveTypeId);
        this.customerLeaveType = clType;
        // One try covers all four dates: if, say, endDate fails to parse, startDate is already
        // set, endDate and both requested dates stay null, and construction continues.
        try {
            this.startDate = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, startDate));
            this.endDate = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, endDate));
            this.requestedStartDate = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, requestedStartDate));
            this.requestedEndDate = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, requestedEndDate));
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "error occurred while parsing dates", e);
        }
        // Same stub approach as the leave type: only personId is set.
        Person p = new Person();
        p.setPersonId(personId);
        this.person = p;
        // valueOf needs an exact constant name, so a null or unknown status column throws instead
        // of falling back to NONE.
        this.approvalStatus = ApprovalStatus.valueOf(approvalStatus);
        // Unlike approvalStatus, a null policy column becomes NONE; non-null values must still
        // match a constant name.
        this.leavePolicy = (leavePolicy == null) ? LeavePolicy.NONE :
                LeavePolicy.valueOf(leavePolicy);
        // The result mapping has no is_deleted column, so the copy is always marked not deleted.
        this.setDeleted(false);
        this.requestReason = requestReason;
        this.approveReason = approveReason;
        this.systemId = systemId;
    }

    // Both enums are stored by name through the Enumerated fields, so renaming a constant breaks
    // existing rows and the row constructor's valueOf.
    public enum ApprovalStatus {
        APPROVED, NONE, REJECTED
    }
    public enum LeavePolicy {
        NONE, RESTRICTED
    }

    // New instances start at NONE; the column holds the constant's name, not its ordinal.
    @Enumerated(EnumType.STRING)
    private ApprovalStatus approvalStatus = ApprovalStatus.NONE;

    @Enumerated(EnumType.STRING)
    private LeavePolicy leavePolicy = LeavePolicy.NONE;


    // Maps to is_deleted; setDeleted and the row constructor are the only shown writers.
    @Column(name = "is_deleted")
    private boolean deleted = false;

    private String requestReason;

    private String approveReason;

    // Requested bounds are kept apart from startDate and endDate, and only startDate and endDate
    // feed actualLeaveDays.
    private Date requestedStartDate;
    private Date requestedEndDate;

    private String systemId;

    // here, we will only store excluded dates;
    @JsonIgnore
    @OneToMany(mappedBy = "leave")
    private Set<ExcludedLeaveDay> excludedLeaveDays;

    // this is what we will send to the front end
    @Transient
    private Set<Date> actualLeaveDays;

    // after loading, keep only the days in the range that are not excluded
    @PostLoad
    private void initializeActualLeaveDays() {
        // The end is passed one day later to DateUtil.getDateRange; for a leave from the 3rd to
        // the 5th the call receives the 3rd and the 6th.
        Set<Date> datesInRange = DateUtil.getDateRange(this.getStartDate(),
                DateUtil.addDays(this.getEndDate(), 1));
        // Each excluded day is copied into a plain java.util.Date from its millisecond value, so
        // removeAll matches range entries by time value alone, whatever Date subclass getDate
        // returns.
        Set<Date> excludedDates = this.excludedLeaveDays.stream().map(
                d -> new Date(d.getDate().getTime())
        ).collect(Collectors.toSet());
        // Removes in place from the set DateUtil returned; an excluded day outside the range
        // changes nothing.
        datesInRange.removeAll(excludedDates);
        this.actualLeaveDays = datesInRange;
    }

    public Long getLeaveId() {
        return leaveId;
    }

    public void setLeaveId(Long leaveId) {
        this.leaveId = leaveId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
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

    public CustomerLeaveType getCustomerLeaveType() {
        return customerLeaveType;
    }

    public void setCustomerLeaveType(CustomerLeaveType customerLeaveType) {
        this.customerLeaveType = customerLeaveType;
    }

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public LeavePolicy getLeavePolicy() {
        return leavePolicy;
    }

    public void setLeavePolicy(LeavePolicy leavePolicy) {
        this.leavePolicy = leavePolicy;
    }

    public String getRequestReason() {
        return requestReason;
    }

    public void setRequestReason(String requestReason) {
        this.requestReason = requestReason;
    }

    public String getApproveReason() {
        return approveReason;
    }

    public void setApproveReason(String approveReason) {
        this.approveReason = approveReason;
    }

    public Date getRequestedStartDate() {
        return requestedStartDate;
    }

    public void setRequestedStartDate(Date requestedStartDate) {
        this.requestedStartDate = requestedStartDate;
    }

    public Date getRequestedEndDate() {
        return requestedEndDate;
    }

    public void setRequestedEndDate(Date requestedEndDate) {
        this.requestedEndDate = requestedEndDate;
    }

    public Set<ExcludedLeaveDay> getExcludedLeaveDays() {
        return excludedLeaveDays;
    }

    public void setExcludedLeaveDays(Set<ExcludedLeaveDay> excludedLeaveDays) {
        this.excludedLeaveDays = excludedLeaveDays;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    // Null on instances built in code or by the row constructor, since only the PostLoad hook
    // fills it, and no setter exists.
    public Set<Date> getActualLeaveDays() {
        return actualLeaveDays;
    }

    // Identity is leaveId alone; an instance without a leaveId equals only itself.
    // Two rows with the same id are equal whatever their other fields hold.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LeaveAndMission that = (LeaveAndMission) o;
        return leaveId != null && leaveId.equals(that.leaveId);
    }

    @Override
    public int hashCode() {
        // Matches equals: every id-less instance hashes to 0, and the hash changes once leaveId is
        // assigned.
        return leaveId == null ? 0 : leaveId.hashCode();
    }
}
