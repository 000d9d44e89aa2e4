/*
 * Builds Criteria Specifications that select a customer's roster items by assignment, task,
 * roster, visit job and date window. Assignments live in the peopleGroups collection of
 * RosterItemPersonGroup rows, each naming an assigned user, an assigned group, or neither.
 * Group-based checks continue through memberships and count only those with a null endDate. The
 * private customer predicate also requires a null deletedDate, so every filter here excludes
 * deleted items. The public filter methods AND these pieces together, one per supplied argument.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.visit.VisitJob;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;

import org.springframework.data.jpa.domain.Specification;

public class RosterItemSpecs {

    /**
     * Every non-null argument adds one AND condition. Each piece based on peopleGroups makes its
     * own inner join, so two pieces may be satisfied by different assignment rows of the same
     * item. For example, with userGroup G and person P, an item assigned to G on one row and to P
     * on another matches. These specs do not set distinct, so an item can appear once per matching
     * combination of joined rows.
     */
    public static Specification<RosterItem> filter(Customer customer,
                                                   UserGroup userGroupAndUsers,
                                                   UserGroup userGroup,
                                                   Person userGroupOfPerson,
                                                   Person person,
                                                   Task task,
                                                   Roster roster,
                                                   Boolean isDefaultGroup,
                                                   VisitJob visitJob,
                                                   Date iterationStartDate,
                                                   Date iterationEndDate) {
        Specification<RosterItem> specs = Specification.where(isBelongToCustomer(customer));
        if (userGroup != null) {
            specs = Specification.where(specs).and(isBelongToUserGroup(userGroup));
        }
        if (userGroupAndUsers != null) {
            specs = Specification.where(specs).and(isInGroup(userGroupAndUsers));
        }
        if (userGroupOfPerson != null) {
            specs = Specification.where(specs).and(isInPersonsGroup(userGroupOfPerson));
        }
        if (person != null) {
            specs = Specification.where(specs).and(isBelongToPerson(person));
        }
        if (task != null) {
            specs = Specification.where(specs).and(isBelongToTask(task));
        }
        if (roster != null) {
            specs = Specification.where(specs).and(isBelongToRoster(roster));
        }
        // Only Boolean.TRUE narrows the result to default-group items. Null and FALSE add nothing,
        // so FALSE does not exclude them.
        if (Boolean.TRUE.equals(isDefaultGroup)) {
            specs = Specification.where(specs).and(isBelongToDefaultGroup());
        }
        if (visitJob != null) {
            specs = Specification.where(specs).and(isBelongToVisitJob(visitJob));
        }
        // The window applies only when both ends are given, and a single end date is ignored. Both
        // the roster and the item must overlap the window.
        if (iterationStartDate != null && iterationEndDate != null) {
            specs = Specification.where(specs).and(isRosterWithinRange(iterationStartDate, iterationEndDate));
            specs = Specification.where(specs).and(isRosterItemWithinRange(iterationStartDate, iterationEndDate));
        }
        return specs;
    }

    /**
     * Only items of rosters with no rosterCreator. The attendant matches when assigned directly or
     * when a current member (membership with a null endDate) of the assigned group.
     */
    public static Specification<RosterItem> employeeRosterItemFilter(Customer customer, Person attendant) {
        Specification<RosterItem> specs = Specification.where(isBelongToCustomer(customer));
        specs = specs.and(filterRosterType(null));
        if (attendant != null) {
            specs = specs.and((Specification<RosterItem> & Serializable) (root, criteriaQuery, criteriaBuilder) -> {
                // The inner join on peopleGroups drops items with no assignment rows, while the
                // LEFT joins keep direct-user rows that have no group. Default rows, which have
                // neither user nor group, do not match the attendant here, unlike in
                // attendantFilter.
                Join<RosterItem, RosterItemPersonGroup> personGroupRosterItemJoin = root.join("peopleGroups");
                Join<UserGroup, UserGroupMembership> personUserGroupMembershipJoin = personGroupRosterItemJoin.join("assignedGroup", JoinType.LEFT).join("memberships", JoinType.LEFT);
                personUserGroupMembershipJoin.on(criteriaBuilder.isNull(personUserGroupMembershipJoin.get("endDate")));
                return criteriaBuilder.or(criteriaBuilder.equal(personGroupRosterItemJoin.get("assignedUser"), attendant),
                        criteriaBuilder.equal(personUserGroupMembershipJoin.get("member"), attendant));
            });
        }
        return specs;
    }

    public static Specification<RosterItem> attendantFilter(Customer customer, RosterItem rosterItem,
                                                            Person attendant) {
        Specification<RosterItem> specs = Specification.where(isBelongToCustomer(customer));
        if (rosterItem != null) {
            // Comparing the root itself to the given item matches it by entity identity.
            specs = specs.and(isBelongToRosteritem(rosterItem));
        }
        specs = specs.and(filterRosterType(Roster.RosterCreator.VISIT_JOB));
        if (attendant != null) {
            specs = specs.and((Specification<RosterItem> & Serializable) (root, criteriaQuery, criteriaBuilder) -> {
                Join<RosterItem, RosterItemPersonGroup> personGroupRosterItemJoin = root.join("peopleGroups");

                Join<UserGroup, UserGroupMembership> personUserGroupMembershipJoin =
                        personGroupRosterItemJoin.join("assignedGroup", JoinType.LEFT).join("memberships", JoinType.LEFT);
                personUserGroupMembershipJoin.on(criteriaBuilder.isNull(personUserGroupMembershipJoin.get("endDate")));
                // The attendant matches a row assigned to them, a row whose group they currently
                // belong to, or a default row with neither user nor group, which stays open to
                // anyone. For example, a visit-job item with only a default row is returned for
                // every attendant.
                return criteriaBuilder.or(criteriaBuilder.or(criteriaBuilder.equal(personGroupRosterItemJoin.get("assignedUser"), attendant),
                        criteriaBuilder.equal(personUserGroupMembershipJoin.get("member"), attendant)),
                        criteriaBuilder.and(criteriaBuilder.isNull(personGroupRosterItemJoin.get("assignedUser")),
                                criteriaBuilder.isNull(personGroupRosterItemJoin.get("assignedGroup"))));
            });
        }
        return specs;
    }

    /**
     * Null selects rosters without a creator, and any other value requires exactly that creator.
     * The path through roster is navigated as an implicit inner join.
     */
    private static Specification<RosterItem> filterRosterType(Roster.RosterCreator rosterCreator) {
        if (rosterCreator == null) {
            return (Specification<RosterItem> & Serializable) (root, query, cb) ->
                    cb.isNull(root.get("roster").get("rosterCreator"));
        }
        return (Specification<RosterItem> & Serializable) (root, query, cb) ->
                cb.equal(root.get("roster").get("rosterCreator"), rosterCreator);
    }

    private static Specification<RosterItem> isBelongToCustomer(Customer customer) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> cb.and(
                cb.equal(root.get("customer"), customer),
                cb.isNull(root.get("deletedDate")));
    }

    private static Specification<RosterItem> isBelongToTask(Task task) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> cb.equal(root.get("task"), task);
    }

    private static Specification<RosterItem> isBelongToVisitJob(VisitJob visitJob) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> cb.equal(root.get("job"), visitJob);
    }

    private static Specification<RosterItem> isBelongToRoster(Roster roster) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> cb.equal(root.get("roster"), roster);
    }

    private static Specification<RosterItem> isBelongToRosteritem(RosterItem rosterItem) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> cb.equal(root, rosterItem);
    }

    /**
     * This matches only rows that name the group directly, whereas isInGroup follows the assigned
     * person's memberships instead.
     */
    public static Specification<RosterItem> isBelongToUserGroup(UserGroup userGroup) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> {
            Join<RosterItem, RosterItemPersonGroup> personGroupRosterItemJoin = root.join("peopleGroups");
            return cb.equal(personGroupRosterItemJoin.get("assignedGroup"), userGroup);
        };
    }

    /**
     * This matches only rows that name the person directly, whereas isInPersonsGroup reaches the
     * person through the assigned group's current members.
     */
    public static Specification<RosterItem> isBelongToPerson(Person person) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> {
            Join<RosterItem, RosterItemPersonGroup> personGroupRosterItemJoin = root.join("peopleGroups");
            return cb.equal(personGroupRosterItemJoin.get("assignedUser"), person);
        };
    }

    /**
     * This selects items assigned to a person who currently belongs to the group. The inner joins
     * drop rows with no assigned user, so group-only assignments never match.
     */
    public static Specification<RosterItem> isInGroup(UserGroup group) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> {
            Join<RosterItem, RosterItemPersonGroup> personGroupRosterItemJoin = root.join("peopleGroups");
            Join<Person, UserGroupMembership> personUserGroupMembershipJoin =
                    personGroupRosterItemJoin.join("assignedUser").join("memberships");
            personUserGroupMembershipJoin.on(cb.isNull(personUserGroupMembershipJoin.get("endDate")));
            return cb.equal(personUserGroupMembershipJoin.get("assignedGroup"), group);

        };
    }

    /**
     * This selects items assigned to a group the person currently belongs to. The inner join on
     * assignedGroup drops rows that name only a user.
     */
    public static Specification<RosterItem> isInPersonsGroup(Person person) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> {
            Join<RosterItem, RosterItemPersonGroup> personGroupRosterItemJoin = root.join("peopleGroups");
            Join<UserGroup, UserGroupMembership> personUserGroupMembershipJoin =
                    personGroupRosterItemJoin.join("assignedGroup").join("memberships");
            personUserGroupMembershipJoin.on(cb.isNull(personUserGroupMembershipJoin.get("endDate")));
            return cb.equal(personUserGroupMembershipJoin.get("member"), person);
        };
    }

    public static Specification<RosterItem> isBelongToDefaultGroup() {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> {
            Join<RosterItem, RosterItemPersonGroup> personGroupRosterItemJoin = root.join("peopleGroups");
            return cb.and(cb.isNull(personGroupRosterItemJoin.get("assignedUser")),
                          cb.isNull(personGroupRosterItemJoin.get("assignedGroup")));
        };
    }

    /**
     * This is an overlap test: the roster starts on or before the window end, and it either has no
     * end or ends on or after the window start. With a window of days 10 to 20, a roster from day
     * 15 with no end matches, and one ending on day 9 does not. A roster with a null startDate
     * never matches.
     */
    public static Specification<RosterItem> isRosterWithinRange(Date iterationStartDate, Date iterationEndDate) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> cb.and(
                cb.lessThanOrEqualTo(root.get("roster").get("startDate"), iterationEndDate),
                cb.or(cb.isNull(root.get("roster").get("endDate")),
                        cb.greaterThanOrEqualTo(root.get("roster").get("endDate"), iterationStartDate)));
    }

    /**
     * Null dates count as unbounded, so an item with no start, deletion or end date passes every
     * check. The item's own span must overlap the given window.
     */
    public static Specification<RosterItem> isRosterItemWithinRange(Date iterationStartDate, Date iterationEndDate) {
        return (Specification<RosterItem> & Serializable) (root, query, cb) -> cb.and(
                //RosterItem start date is null or less than or equal to iteration end date
                cb.or(cb.isNull(root.get("startDate")),
                        cb.lessThanOrEqualTo(root.get("startDate"), iterationEndDate)),
                //RosterItem deleted date is null or greater than or equal to iteration start date
                cb.or(cb.isNull(root.get("deletedDate")),
                        cb.greaterThanOrEqualTo(root.get("deletedDate"), iterationStartDate)),
                //RosterItem end date is null or greater than or equal to iteration start date
                cb.or(cb.isNull(root.get("endDate")),
                        cb.greaterThanOrEqualTo(root.get("endDate"), iterationStartDate)));
    }
}
