/*
 * JPA entity linking one person to one user group under a required customer, with optional start
 * and end dates. The UGMMapping result-set mapping lets a native query build instances through the
 * four-argument constructor, which turns ids into id-only UserGroup and Person stubs and parses
 * the date strings.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Assignment of one person to one group, optionally bounded by start and end dates; a customer is
 * required by the column.
 */
// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "UGMMapping", classes = @ConstructorResult(targetClass = UserGroupMembership.class, columns = {
        @ColumnResult(name = "assigned_group_id", type = Long.class), @ColumnResult(name = "member", type = Long.class),
        @ColumnResult(name = "start_date", type = String.class), @ColumnResult(name = "end_date", type = String.class)}))
@Entity
@Table(name = "user_group_membership")
public class UserGroupMembership extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = 3034231975391028449L;

    private static final String TAG = UserGroupMembership.class.getSimpleName();

    public UserGroupMembership() {
    }

    // Creates the stubs even when an id is null, giving an object with a null id rather than a
    // null reference. Dates use YMD_HMSS_FORMAT2 followed by getUTCTime; null or empty strings
    // give null. Both parses share one try block: if the start date fails, the end date is never
    // parsed and both stay null, while a start that parses followed by a bad end keeps the start
    // and leaves the end null.
    public UserGroupMembership(Long assignedGroupId, Long member, String startDate, String endDate) {
        super();
        UserGroup userGroup = new UserGroup();
        userGroup.setGroupId(assignedGroupId);
        this.assignedGroup = userGroup;
        Person person = new Person();
        person.setPersonId(member);
        this.setMember(person);
        try {
            this.startDate = startDate != null && !startDate.isEmpty() ? DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, startDate)) : null;
            this.endDate = endDate != null && !endDate.isEmpty() ? DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, endDate)) : null;
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date format", e);
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long userGroupMembershipId;

    // NOT NULL at the column level; the row constructor leaves it null, so a customer must be set
    // before such an instance is persisted.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id", nullable = false)
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "assigned_group_id")
    private UserGroup assignedGroup;

    // The backticks make the persistence provider quote the column name in generated SQL.
    @ManyToOne
    @JoinColumn(name = "`member`")
    private Person member;

    private Date startDate;

    private Date endDate;

    public Long getUserGroupMembershipId() {
        return userGroupMembershipId;
    }

    public void setUserGroupMembershipId(Long userGroupMembershipId) {
        this.userGroupMembershipId = userGroupMembershipId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public UserGroup getAssignedGroup() {
        return assignedGroup;
    }

    public void setAssignedGroup(UserGroup assignedGroup) {
        this.assignedGroup = assignedGroup;
    }

    public Person getMember() {
        return member;
    }

    public void setMember(Person member) {
        this.member = member;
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

}
