/*
 * JPA entity for one assignment row tying a roster item to a person and/or a user group for a
 * customer. It is the owning side of RosterItem.peopleGroups, so the roster_item_id stored here is
 * what links an assignment to its item. The four-argument constructor turns raw id columns into
 * id-only stub entities.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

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
 * Links one roster item to a person, a group, or both; neither assignment column is required.
 */
// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "RosterItemPersonGroupMapping", classes = @ConstructorResult(targetClass = RosterItemPersonGroup.class, columns = {
        @ColumnResult(name = "roster_item_person_group_id", type = Long.class), @ColumnResult(name = "assigned_user_id", type = Long.class),
        @ColumnResult(name = "assigned_group_id", type = Long.class), @ColumnResult(name = "roster_item_id", type = Long.class)}))
@Entity
@Table(name = "rosteritem_person_group")
public class RosterItemPersonGroup extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long rosterItemPersonGroupId;

    // Required by the NOT NULL customer_id column but absent from the row mapping, so rows built
    // by the four-argument constructor carry no customer.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id", nullable = false)
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "assigned_group_id")
    private UserGroup assignedGroup;

    @ManyToOne
    @JoinColumn(name = "assigned_user_id")
    private Person assignedUser;

    // Left out of JSON because RosterItem serializes its peopleGroups, which point back here;
    // without this the two would recurse.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "roster_item_id")
    private RosterItem rosterItem;

    // No-arg constructor that JPA needs to instantiate loaded rows.
    public RosterItemPersonGroup() {

    }

    // Each non-null id becomes a stub holding only that id and a null id leaves the reference
    // null; for example (9, 4, null, 12) yields row 9 linking person 4 to roster item 12 with no
    // group.
    public RosterItemPersonGroup(Long rosterItemPersonGroupId, Long assignedUserId, Long assignedGroupId, Long rosterItemId) {
        this.rosterItemPersonGroupId = rosterItemPersonGroupId;
        if (assignedUserId != null) {
            Person p = new Person();
            p.setPersonId(assignedUserId);
            this.assignedUser = p;
        }
        if (assignedGroupId != null) {
            UserGroup ug = new UserGroup();
            ug.setGroupId(assignedGroupId);
            this.assignedGroup = ug;
        }
        if (rosterItemId != null) {
            RosterItem ri = new RosterItem();
            ri.setRosterItemId(rosterItemId);
            this.rosterItem = ri;
        }
    }

    public Long getRosterItemPersonGroupId() {
        return rosterItemPersonGroupId;
    }

    public void setRosterItemPersonGroupId(Long rosterItemPersonGroupId) {
        this.rosterItemPersonGroupId = rosterItemPersonGroupId;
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

    public Person getAssignedUser() {
        return assignedUser;
    }

    public void setAssignedUser(Person assignedUser) {
        this.assignedUser = assignedUser;
    }

    public RosterItem getRosterItem() {
        return rosterItem;
    }

    public void setRosterItem(RosterItem rosterItem) {
        this.rosterItem = rosterItem;
    }

}
