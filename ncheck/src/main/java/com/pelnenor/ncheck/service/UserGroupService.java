/*
 * Declares the operations on user groups belonging to a Customer: lookup by id or code, create,
 * update and delete, search, thumbnails, membership of persons, admin and manager roles, custom
 * data, and change-tracking queries by date for syncing. Most lookups take the Customer as a scope
 * argument, while several mutators take only the UserGroup or the Person. Memberships come back as
 * UserGroupMembership entities, admin assignments as AdminGroup, and sync changes as
 * SyncMembershipView rows or LastUpdateTimeAndId pairs.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.internal.LastUpdateTimeAndId;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.view.sync.SyncMembershipView;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.PageRequest;

public interface UserGroupService {
    /**
     * Looks a group up by numeric id; the overload below finds it by its group code instead, both
     * within the given Customer.
     */
    UserGroup getUserGroup(Customer customer, long id);

    UserGroup getUserGroup(Customer customer, String userGroupCode);

    /**
     * Returns only a boolean verdict on the code for this Customer, not the group itself.
     */
    boolean validateGroupCode(Customer customer, String userGroupCode);

    UserGroup addUsergroup(Customer customer, UserGroup usergroup);

    UserGroup updateUserGroup(UserGroup usergroup);

    void deleteUserGroup(UserGroup usergroup);

    /**
     * The paged variant returns PageData; the overload below returns the whole list with the same
     * groupCodeTerm and descriptionTerm filters.
     */
    PageData<UserGroup> searchUserGroup(Customer customer, String groupCodeTerm, String descriptionTerm, PageRequest pageRequest);

    List<UserGroup> searchUserGroup(Customer customer, String groupCodeTerm, String descriptionTerm);

    List<UserGroup> getUserGroups(Customer customer);

    void updateGroupThumbnail(UserGroup usergroup, byte[] image);

    byte[] getGroupThumbnail(UserGroup usergroup);

    boolean isInGroup(UserGroup usergroup, Person person);

    /**
     * Returns the groups of one person as a Set; the overload further down accepts a Set of
     * persons.
     */
    Set<UserGroup> getMembershipGroups(Customer customer, Person person);

    Set<UserGroupMembership> getMembershipsForPerson(Customer customer, Person person);

    List<UserGroupMembership> getMembershipsForGroup(Customer customer, UserGroup group);

    Set<UserGroup> getMembershipGroups(Customer customer, Set<Person> persons);

    List<Person> getAdmins(UserGroup usergroup);

    AdminGroup getAdminGroup(Long id);

    /**
     * The readWrite flag is given per admin assignment and the result is an AdminGroup, whereas
     * addPersonAsManager returns the UserGroup.
     */
    AdminGroup addPersonAsAdmin(UserGroup usergroup, Person person, boolean readWrite);

    List<AdminGroup> getAdminGroupsForPerson(Customer customer, Person person);

    List<AdminGroup> getAdminGroupsForGroup(Customer customer, UserGroup group);

    List<AdminGroup> getGroupAdmins(Customer customer);

    UserGroup addPersonAsManager(UserGroup usergroup, Person person);

    void removePersonFromAdmin(UserGroup usergroup, Person person);

    void removePersonFromManager(UserGroup usergroup, Person person);

    /**
     * This overload takes only the Person and no group argument, unlike the two-argument form
     * above.
     */
    void removePersonFromManager(Person person);

    void removeFromAllUserGroups(Person person);

    void removeFromAllAdmingroups(Person person);

    CustomData updateCustomData(UserGroup usergroup, String customData);

    Set<Person> getGroupMembers(Customer customer, UserGroup usergroup);

    /**
     * Takes a deletedAfter cutoff Date in addition to the group, unlike getGroupMembers.
     */
    Set<Person> getDeletedGroupMembers(Customer customer, UserGroup usergroup, Date deletedAfter);

    /**
     * Paged overload of getGroupMembers that returns PageData instead of a Set.
     */
    PageData<Person> getGroupMembers(Customer customer, UserGroup usergroup, PageRequest pageRequest);

    void addMembership(Customer customer, UserGroup usergroup, Person person);

    void removeMembership(Customer customer, UserGroup usergroup, Person member);

    void removeAllMemberships(UserGroup userGroup);

    Long getGroupMemberCount(Customer customer, UserGroup usergroup);

    /**
     * Returns a combined time and id pair rather than a bare Date like the two methods below.
     */
    LastUpdateTimeAndId getLastUpdatedDate(Customer customer, UserGroup usergroup);

    Date getLastUpdatedGroupDate(Customer customer);

    Date getLastUpdatedMembershipByGroupDate(UserGroup group, Customer customer);

    /**
     * Returns SyncMembershipView rows for the group and date, whereas
     * getLastUpdatedMembershipByGroupDate above returns only a Date.
     */
    List<SyncMembershipView> getLastUpdatedMembershipByGroup(UserGroup group, Customer customer, Date date);

    List<UserGroupMembership> getUpdatedGroupMembers(Customer customer, UserGroup usergroup, Date since);

    List<UserGroup> getUpdatedGroups(Customer customer, Date since);
}
