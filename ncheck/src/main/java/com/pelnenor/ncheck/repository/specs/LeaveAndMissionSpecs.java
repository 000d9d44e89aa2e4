/*
 * Filters the leave and mission records of one customer that are not deleted. Optional filters
 * cover person, current group, the startDate/endDate period, the requested period and rejection.
 * filter starts from the customer and deleted tests and ANDs one lambda for each supplied
 * argument.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.criteria.Join;

import org.springframework.data.jpa.domain.Specification;

public class LeaveAndMissionSpecs {
    public static Specification<LeaveAndMission> filter(final Customer customer, final Person existingPerson, final UserGroup existingGroup, final Date start, final Date end, Date requestedStart, Date requestedEnd, boolean includeRejected) {

        // Customer is reached through person, and deleted is a boolean column negated directly.
        Specification<LeaveAndMission> specs = Specification.where
                ((Specification<LeaveAndMission> & Serializable) (root, query, cb)
                        -> cb.and(cb.equal(root.get("person").get("customer"), customer),
                        cb.not(root.get("deleted")))
                );

        if (existingPerson != null) {
            specs = specs.and((Specification<LeaveAndMission> & Serializable)
                    (root, query, cb) -> cb.equal(root.get("person"), existingPerson)
            );
        }

        if (existingGroup != null) {
            specs = specs.and((Specification<LeaveAndMission> & Serializable)
                    (root, query, cb) -> {
                        // Inner join through the person's memberships. The ON clause keeps only
                        // memberships with no endDate, so the group filter uses current
                        // membership, not membership at the time of the record.
                        Join<Person, UserGroupMembership> personUserGroupMembershipJoin = root.join("person").join("memberships");
                        personUserGroupMembershipJoin.on(cb.isNull(personUserGroupMembershipJoin.get("endDate")));

                        return cb.equal(
                                personUserGroupMembershipJoin.get("assignedGroup"), existingGroup
                        );
                    }
            );
        }

        // start and end form an overlap test, not containment: a record from the 3rd to the 10th
        // matches the range 8th to 20th, because endDate >= 8th and startDate <= 20th. Either
        // bound alone leaves the other side open.
        if (start != null) {
            specs = specs.and((Specification<LeaveAndMission> & Serializable)
                    (root, query, cb) -> cb.greaterThanOrEqualTo(root.get("endDate"), start)
            );
        }

        if (end != null) {
            specs = specs.and((Specification<LeaveAndMission> & Serializable)
                    (root, query, cb) -> cb.lessThanOrEqualTo(root.get("startDate"), end)
            );
        }

        // Applies the same overlap rule to requestedStartDate and requestedEndDate.
        if (requestedStart != null) {
            specs = specs.and((Specification<LeaveAndMission> & Serializable)
                    (root, query, cb) -> cb.greaterThanOrEqualTo(root.get("requestedEndDate"), requestedStart)
            );
        }

        if (requestedEnd != null) {
            specs = specs.and((Specification<LeaveAndMission> & Serializable)
                    (root, query, cb) -> cb.lessThanOrEqualTo(root.get("requestedStartDate"), requestedEnd)
            );
        }

        // Rejected records are left out unless includeRejected is true.
        if (!includeRejected) {
            specs = specs.and((Specification<LeaveAndMission> & Serializable)
                    (root, query, cb) -> cb.notEqual(root.get("approvalStatus"), LeaveAndMission.ApprovalStatus.REJECTED)
            );
        }

        return specs;
    }
}
