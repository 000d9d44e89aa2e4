/*
 * Builds reusable JPA criteria predicates for Person queries. Each one is returned as a
 * Specification that callers combine with and/or before passing it to a repository. Most factories
 * compare a single attribute. The customer factory also brings designation, primary group and user
 * into the same query, and the group factory joins through memberships that have not ended.
 * Nothing is evaluated until the repository calls each lambda with its root, query and builder.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;

import java.io.Serializable;

import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;

import org.springframework.data.jpa.domain.Specification;

public class PersonSpecs {

    private PersonSpecs() {
    }

    /**
     * This compares with false, so under SQL null rules a person whose deleted column is null
     * matches neither this nor deleted().
     */
    public static Specification<Person> notDeleted() {
        return (Specification<Person> & Serializable) (root, query, cb) -> cb.equal(root.get("deleted"), false);
    }

    public static Specification<Person> deleted() {
        return (Specification<Person> & Serializable) (root, query, cb) -> cb.equal(root.get("deleted"), true);
    }

    public static Specification<Person> isBelongToCustomer(Customer customer) {
        return (Specification<Person> & Serializable) (root, query, cb) -> {
            // Count queries cannot use fetch joins
            if (query.getResultType() == Long.class) {
                // LEFT joins mean a missing designation, group or user does not drop the person
                // from the count.
                root.join("designation", JoinType.LEFT);
                root.join("primaryGroup", JoinType.LEFT);
                root.join("user", JoinType.LEFT);
            } else {
                // Fetching loads these associations with each Person in one select, and LEFT keeps
                // persons where any of them is null.
                root.fetch("designation", JoinType.LEFT);
                root.fetch("primaryGroup", JoinType.LEFT);
                root.fetch("user", JoinType.LEFT);
            }
            return cb.equal(root.get("customer"), customer);
        };
    }

    /**
     * This is a case-insensitive substring match, since both the column and the term are
     * lowercased and the term is wrapped in %, so "ann" finds "Joanne". The same pattern is used
     * by the three factories below, and the term must be non-null because it is lowercased when
     * the predicate is built.
     */
    public static Specification<Person> firstNameContaining(String term) {
        return (Specification<Person> & Serializable) (root, query, cb) ->
                cb.like(cb.lower(root.get("firstName")), "%" + term.toLowerCase() + "%");
    }

    public static Specification<Person> lastNameContaining(String term) {
        return (Specification<Person> & Serializable) (root, query, cb) ->
                cb.like(cb.lower(root.get("lastName")), "%" + term.toLowerCase() + "%");
    }

    public static Specification<Person> emailContaining(String term) {
        return (Specification<Person> & Serializable) (root, query, cb) ->
                cb.like(cb.lower(root.get("email")), "%" + term.toLowerCase() + "%");
    }

    public static Specification<Person> empCodeContaining(String term) {
        return (Specification<Person> & Serializable) (root, query, cb) ->
                cb.like(cb.lower(root.get("employeeCode")), "%" + term.toLowerCase() + "%");
    }

    public static Specification<Person> personType(Person.PersonType term) {
        // EMPLOYEE also matches rows whose personType is null, so untyped persons count as
        // employees, while every other type requires an exact match.
        if (term == Person.PersonType.EMPLOYEE) {
            return (Specification<Person> & Serializable) (root, query, cb) ->
                    cb.or(cb.isNull(root.get("personType")), cb.equal(root.get("personType"), term));
        }
        return (Specification<Person> & Serializable) (root, query, cb) ->
                cb.equal(root.get("personType"), term);
    }

    public static Specification<Person> inUserGroup(UserGroup group) {
        return (Specification<Person> & Serializable) (root, query, cb) -> {
            Join<Person, UserGroupMembership> personUserGroupMembershipJoin =
                    root.join("memberships", JoinType.LEFT);
            // The end-date test sits in the ON clause, so only open memberships join. Persons with
            // none get a null group and fail the equality below, and a person is returned once per
            // open membership in the group.
            personUserGroupMembershipJoin.on(cb.isNull(personUserGroupMembershipJoin.get("endDate")));
            return cb.equal(personUserGroupMembershipJoin.get("assignedGroup"), group);
        };
    }

}
