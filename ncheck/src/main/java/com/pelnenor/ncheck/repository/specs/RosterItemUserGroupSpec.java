/*
 * Builds Criteria Specifications over the rows that link a roster item to a user, a group or
 * neither, filtered by customer and optional narrowing arguments. Every predicate tests a column
 * of the row itself with no joins, and filter ANDs them, so all conditions must hold on the same
 * row.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.UserGroup;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

public class RosterItemUserGroupSpec {

    public static Specification<RosterItemPersonGroup> filter(Customer customer, RosterItem rosterItem, Person person, UserGroup userGroup, Boolean isDefaultGroup) {
        Specification<RosterItemPersonGroup> specs = Specification.where(isBelongToCustomer(customer));
        if (rosterItem != null) {
            specs = Specification.where(specs).and(isBelongsToRosterItem(rosterItem));
        }
        if (userGroup != null) {
            specs = Specification.where(specs).and(isBelongToUserGroup(userGroup));
        }
        // Giving both a person and a group matches only rows naming both. This differs from
        // RosterItemSpecs.filter, where separate joins let different rows satisfy each condition.
        if (person != null) {
            specs = Specification.where(specs).and(isBelongToPerson(person));
        }
        // Only a true value narrows the result to default rows, and null or false leaves them
        // included.
        if (isDefaultGroup != null && (boolean) isDefaultGroup) {
            specs = Specification.where(specs).and(isBelongToDefaultGroup());
        }
        return specs;
    }

    public static Specification<RosterItemPersonGroup> isBelongToCustomer(Customer customer) {
        return (Specification<RosterItemPersonGroup> & Serializable) (root, query, cb) -> cb.equal(root.get("customer"), customer);
    }

    public static Specification<RosterItemPersonGroup> isBelongsToRosterItem(RosterItem rosterItem) {
        return (Specification<RosterItemPersonGroup> & Serializable) (root, query, cb) -> cb.equal(root.get("rosterItem"), rosterItem);
    }

    public static Specification<RosterItemPersonGroup> isBelongToUserGroup(UserGroup group) {
        return (Specification<RosterItemPersonGroup> & Serializable) (root, query, cb) -> cb.equal(root.get("assignedGroup"), group);
    }

    public static Specification<RosterItemPersonGroup> isBelongToPerson(Person person) {
        return (Specification<RosterItemPersonGroup> & Serializable) (root, query, cb) -> cb.equal(root.get("assignedUser"), person);
    }

    /**
     * A row with neither an assigned user nor an assigned group counts as the default group.
     */
    public static Specification<RosterItemPersonGroup> isBelongToDefaultGroup() {
        return (Specification<RosterItemPersonGroup> & Serializable) (root, query, cb) -> cb.and(
                cb.isNull(root.get("assignedUser")),
                cb.isNull(root.get("assignedGroup")));
    }
}
