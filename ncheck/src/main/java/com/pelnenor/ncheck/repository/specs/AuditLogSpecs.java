/*
 * Combines audit-log filters for one customer: a createdAt window that is always applied, plus
 * optional username and action tests. filter is the entry point, and isBelongToCustomer is also
 * public for use on its own.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.AuditLog;
import com.pelnenor.ncheck.bo.Customer;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.jpa.domain.Specification;

public class AuditLogSpecs {

    public static Specification<AuditLog> isBelongToCustomer(final Customer customer) {
        return (Specification<AuditLog> & Serializable)
                (root, query, cb) -> cb.equal(root.get("customer"), customer);
    }


    /**
     * Wraps the lowered term in % on both sides, so 'ann' matches the usernames 'Ann' and
     * 'joanne'; a % or _ inside term still acts as a wildcard.
     */
    private static Specification<AuditLog> usernameContaining(final String term) {
        return (Specification<AuditLog> & Serializable)
                (root, query, cb) -> cb.like(cb.lower(root.get("username")), "%" + term.toLowerCase() + "%");
    }

    private static Specification<AuditLog> auditAction(final AuditLog.AuditAction term) {
        return (Specification<AuditLog> & Serializable)
                (root, query, cb) -> cb.equal(root.get("auditAction"), term);
    }

    private static Specification<AuditLog> isWithinRange(final Date from, final Date to) {
        return (Specification<AuditLog> & Serializable)
                (root, query, cb) -> cb.and(
                        cb.lessThanOrEqualTo(root.get("createdAt"), to),
                        cb.greaterThanOrEqualTo(root.get("createdAt"), from));
    }

    public static Specification<AuditLog> filter(final Customer customer, final String username, final AuditLog.AuditAction action, final Date from,
                                                 final Date to) {
        // from and to are not null-checked here, unlike username and action, so callers pass both;
        // both ends of the window are inclusive.
        Specification<AuditLog> specs = Specification.where(isBelongToCustomer(customer)).and(isWithinRange(from, to));

        if (username != null && !username.isEmpty()) {
            specs = Specification.where(specs).and(usernameContaining(username));
        }

        // A null action means any action.
        if (action != null) {
            specs = Specification.where(specs).and(auditAction(action));
        }


        return specs;
    }
}
