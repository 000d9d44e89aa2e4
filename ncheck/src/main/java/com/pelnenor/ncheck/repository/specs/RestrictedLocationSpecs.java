/*
 * Composes Criteria Specifications that select restricted locations for a customer, narrowed by
 * whom each restriction is assigned to and by deletion state. A location with neither an assigned
 * user nor an assigned group is what filter treats as applying to all user groups. A location with
 * no assigned user is what filterUserGroupRestrictions treats as a group-level restriction. Each
 * small factory tests one or two columns, and the two filter methods AND them together.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.UserGroup;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

public class RestrictedLocationSpecs {

    public static Specification<RestrictedLocation> filter(Customer customer, UserGroup userGroup, Person person, boolean includeDeleted) {
        Specification<RestrictedLocation> specs = Specification.where(isBelongToCustomer(customer));
        // With neither a group nor a person, only locations assigned to nobody match. If both are
        // given, both equalities must hold on the same row.
        if (userGroup == null && person == null) {
            // All user group restriction
            specs = Specification.where(specs).and(isBelongToAllUserGroup());
        }
        if (userGroup != null) {
            specs = Specification.where(specs).and(isBelongToUserGroup(userGroup));
        }
        if (person != null) {
            specs = Specification.where(specs).and(isBelongToPerson(person));
        }
        if (!includeDeleted) {
            specs = Specification.where(specs).and(isNotDeleted());
        }
        return specs;
    }

    public static Specification<RestrictedLocation> filterUserGroupRestrictions(Customer customer, UserGroup userGroup) {
        // This keeps only undeleted rows with no assigned user. With a null userGroup it returns
        // every such restriction, whether it is tied to a group or assigned to nobody.
        Specification<RestrictedLocation> specs = Specification.where(isBelongToCustomer(customer)).and(isNotDeleted()).and(isUserGroupRestriction());
        if (userGroup != null) {
            specs = specs.and(isBelongToUserGroup(userGroup));
        }
        return specs;
    }

    public static Specification<RestrictedLocation> isBelongToCustomer(Customer customer) {
        return (Specification<RestrictedLocation> & Serializable) (root, query, cb) -> cb.equal(root.get("customer"), customer);
    }

    public static Specification<RestrictedLocation> isBelongToUserGroup(UserGroup group) {
        return (Specification<RestrictedLocation> & Serializable) (root, query, cb) -> cb.equal(root.get("assignedGroup"), group);
    }

    public static Specification<RestrictedLocation> isBelongToPerson(Person person) {
        return (Specification<RestrictedLocation> & Serializable) (root, query, cb) -> cb.equal(root.get("assignedUser"), person);
    }

    public static Specification<RestrictedLocation> isUserGroupRestriction() {
        return (Specification<RestrictedLocation> & Serializable) (root, query, cb) -> cb.isNull(root.get("assignedUser"));
    }

    public static Specification<RestrictedLocation> isBelongToAllUserGroup() {
        return (Specification<RestrictedLocation> & Serializable) (root, query, cb) -> cb.and(
                cb.isNull(root.get("assignedUser")),
                cb.isNull(root.get("assignedGroup"))
        );
    }

    public static Specification<RestrictedLocation> isNotDeleted() {
        // Unlike a plain comparison with false, a null deleted column counts as not deleted here.
        return (Specification<RestrictedLocation> & Serializable) (root, query, cb) -> cb.or(
                cb.isNull(root.get("deleted")),
                cb.isFalse(root.get("deleted")));
    }

    /**
     * This is exact equality on both doubles with no tolerance, so a coordinate that differs in
     * its last digit does not match.
     */
    public static Specification<RestrictedLocation> equalLatAndLon(double lat, double lon) {
        return (Specification<RestrictedLocation> & Serializable) (root, query, cb) -> cb.and(
                cb.equal(root.get("latitude"), lat),
                cb.equal(root.get("longitude"), lon));
    }
}
