/*
 * Builds the AdminGroup query that lists which persons administer which user groups within one
 * customer, optionally narrowed to one group and one admin person. filterBy always starts from the
 * customer spec, which also sets up the joins. It ANDs the narrower tests only when their argument
 * is non-null.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;

import java.io.Serializable;

import javax.persistence.criteria.JoinType;

import org.springframework.data.jpa.domain.Specification;

public class AdminGroupSpecification {

    private AdminGroupSpecification() {
    }

    public static Specification<AdminGroup> filterBy(final Customer customer, final UserGroup group, final Person person) {
        Specification<AdminGroup> specs = isBelongToCustomer(customer);

        // A null group or person means no restriction on that attribute, unlike the customer,
        // which is always compared.
        if (group != null) {
            specs = Specification.where(specs).and(byUserGroup(group));
        }

        if (person != null) {
            specs = Specification.where(specs).and(byAdminPerson(person));
        }

        return specs;
    }

    /**
     * Both the group and the admin person must belong to the given customer, so an assignment that
     * crosses customers is excluded.
     */
    private static Specification<AdminGroup> isBelongToCustomer(final Customer customer) {
        return (Specification<AdminGroup> & Serializable) (root, query, cb) -> {

            // Do not fetch if the query is for COUNT(*)
            if (query.getResultType() == Long.class) {
                // Inner joins keep the count consistent with the fetched page: rows lacking an
                // adminGroup or adminPerson drop out of both queries.
                root.join("user", JoinType.LEFT);
                root.join("adminGroup", JoinType.INNER);
                root.join("adminPerson", JoinType.INNER);
            } else {
                root.fetch("user", JoinType.LEFT);
                root.fetch("adminGroup", JoinType.INNER);
                root.fetch("adminPerson", JoinType.INNER);
            }

            return cb.and(
                    cb.equal(root.get("adminGroup").get("customer"), customer),
                    cb.equal(root.get("adminPerson").get("customer"), customer)
            );
        };
    }

    private static Specification<AdminGroup> byAdminPerson(final Person adminPerson) {
        return (Specification<AdminGroup> & Serializable) (root, query, cb) ->
                cb.equal(root.get("adminPerson"), adminPerson);
    }

    private static Specification<AdminGroup> byUserGroup(final UserGroup userGroup) {
        return (Specification<AdminGroup> & Serializable) (root, query, cb) ->
                cb.equal(root.get("adminGroup"), userGroup);
    }

}
