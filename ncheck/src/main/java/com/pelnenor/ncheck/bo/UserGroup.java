/*
 * JPA entity for a user group, owned lazily by a customer, with an optional manager and custom
 * data record. The inverse sides of memberships, devices, restricted locations, admin groups,
 * roster links and primary-group persons are mapped by the child entities and hidden from JSON. A
 * row constructor builds a detached group from flat values, parsing the deleted date from text.
 * Identity for equals and hashCode is the generated group id, with a customer comparison for
 * groups not yet saved.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * This object represents a user group that assists with organizing and assigning users into certain categories . A user group
 * can have devices, restricted locations and members assigned to it.
 *
 */
@Entity
@Table(name = "usergroup")
public class UserGroup extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = -5084118772008859198L;

    private static final String TAG = UserGroup.class.getSimpleName();

    public UserGroup() {
    }

    /**
     * Row constructor: a non-empty deletedDate is parsed with YMD_HMSS_FORMAT2 and passed through
     * DateUtil.getUTCTime; null or empty gives null, and a ParseException is logged and leaves the
     * field null. The manager becomes a Person stub carrying only its id. Field initializers run
     * before this body, so description first gets the " " default and is then overwritten
     * directly, bypassing setDescription's empty check.
     */
    public UserGroup(Long groupId, String deletedDate, String description, String groupCode, Long managerId) {
        super();
        this.groupId = groupId;
        this.description = description;
        this.groupCode = groupCode;
        try {
            this.deletedDate = deletedDate != null && !deletedDate.isEmpty() ? DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, deletedDate)) : null;
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date format", e);
        }

        if (managerId != null) {
            Person manager = new Person();
            manager.setPersonId(managerId);
            this.manager = manager;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long groupId;

    /**
     * The single-space default keeps the NOT NULL column satisfied; because setDescription ignores
     * null and empty input, a group never given a description keeps " ".
     */
    @NotNull
    @Column(nullable = false)
    private String description = " ";

    @NotNull
    @Column(nullable = false)
    private String groupCode;

    /**
     * Loaded lazily and hidden from JSON; equals still reads it when both ids are null.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    private Date deletedDate;

    @OneToOne
    @JoinColumn(name = "custom_data_id")
    private CustomData customData;

    /**
     * When writing the manager to JSON its primaryGroup property is skipped, but it is still
     * accepted on input, and unknown manager properties are tolerated.
     */
    @JsonIgnoreProperties(value = "primaryGroup", ignoreUnknown = true, allowSetters = true)
    @ManyToOne
    @JoinColumn(name = "manager")
    private Person manager;

    /**
     * Each inverse collection below is mappedBy a field on the child entity, so changes must be
     * made on the child to reach the database.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "assignedGroup")
    private Set<RosterItemPersonGroup> peopleGroups;

    @JsonIgnore
    @OneToMany(mappedBy = "assignedGroup")
    private Set<Device> assignedDevice;

    @JsonIgnore
    @OneToMany(mappedBy = "adminGroup")
    private Set<AdminGroup> adminGroups;

    @JsonIgnore
    @OneToMany(mappedBy = "assignedGroup")
    private Set<RestrictedLocation> restrictedLocations;

    @JsonIgnore
    @OneToMany(mappedBy = "assignedGroup")
    private Set<UserGroupMembership> memberships;

    @JsonIgnore
    @OneToMany(mappedBy = "primaryGroup")
    private Set<Person> primaryGroupPersons;

    /**
     * Uses the id's hash, or -1 for every unsaved group, so the hash value changes when an id is
     * first assigned.
     */
    @Override
    public int hashCode() {
        return (groupId != null) ? groupId.hashCode() : -1;
    }

    /**
     * With ids on both sides, groups compare by id. Two unsaved groups are equal only if this one
     * has a customer equal to the other's, e.g. both null ids and the same customer gives true,
     * while a null customer here gives false. An unsaved group never equals a saved one, and a
     * non-UserGroup argument gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserGroup) {
            UserGroup object = (UserGroup) obj;
            if (groupId == null && object.getGroupId() == null) {
                return (customer != null) ? customer.equals(object.getCustomer()) : false;
            } else if (groupId != null) {
                return groupId.equals(object.getGroupId());
            }
        }
        return false;
    }

    public Set<Device> getAssignedDevice() {
        return assignedDevice;
    }

    public Set<AdminGroup> getAdminGroups() {
        return adminGroups;
    }

    public void setAdminGroups(Set<AdminGroup> adminGroups) {
        this.adminGroups = adminGroups;
    }

    public void setAssignedDevice(Set<Device> assignedDevice) {
        this.assignedDevice = assignedDevice;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null or empty input is ignored and the previous description is kept.
     */
    public void setDescription(String description) {
        if (description != null && !description.isEmpty())
            this.description = description;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Set<RestrictedLocation> getRestrictedLocations() {
        return restrictedLocations;
    }

    public void setRestrictedLocations(Set<RestrictedLocation> restrictedLocations) {
        this.restrictedLocations = restrictedLocations;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    public void setDeletedDate(Date deletedDate) {
        this.deletedDate = deletedDate;
    }

    public Date getDeletedDate() {
        return deletedDate;
    }

    public Set<UserGroupMembership> getMemberships() {
        return memberships;
    }

    public void setMemberships(Set<UserGroupMembership> memberships) {
        this.memberships = memberships;
    }

    public Person getManager() {
        return manager;
    }

    public void setManager(Person manager) {
        this.manager = manager;
    }

    public Set<RosterItemPersonGroup> getPeopleGroups() {
        return peopleGroups;
    }

    public void setPeopleGroups(Set<RosterItemPersonGroup> peopleGroups) {
        this.peopleGroups = peopleGroups;
    }

    public Set<Person> getPrimaryGroupPersons() {
        return primaryGroupPersons;
    }

    public void setPrimaryGroupPersons(Set<Person> primaryGroupPersons) {
        this.primaryGroupPersons = primaryGroupPersons;
    }
}
