/*
 * Lists a customer's jobs, optionally restricted to a set of job types and to a startTime window.
 * customerJobFilter always applies the customer test and ANDs the other tests only when their
 * inputs are usable.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import org.springframework.data.jpa.domain.Specification;

public class CustomerJobSpecs {


    private CustomerJobSpecs() {
    }

    public static Specification<CustomerJob> customerJobFilter(final Customer customer, final Date from, final Date to, final Set<CustomerJob.CustomerJobType> customerJobTypes) {
        Specification<CustomerJob> specs = Specification.where(isBelongToCustomer(customer));

        // A null or empty set means all types, not none, so an empty IN list is never built.
        if (customerJobTypes != null && !customerJobTypes.isEmpty()) {
            specs = Specification.where(specs).and(jobTypeIn(customerJobTypes));
        }

        // The window needs both bounds: passing only from, or only to, applies no time filter at
        // all.
        if (from != null && to != null) {
            specs = Specification.where(specs).and(isWithinRange(from, to));
        }

        return specs;
    }


    private static Specification<CustomerJob> isBelongToCustomer(final Customer customer) {
        return (Specification<CustomerJob> & Serializable)
                (root, query, cb) -> cb.equal(root.get("customer"), customer);

    }

    private static Specification<CustomerJob> jobTypeIn(final Set<CustomerJob.CustomerJobType> customerJobTypes) {
        return (Specification<CustomerJob> & Serializable)
                (root, query, cb) -> root.get("customerJobType").in(customerJobTypes);
    }

    /**
     * Jobs without a startTime are excluded explicitly, and both bounds are inclusive.
     */
    private static Specification<CustomerJob> isWithinRange(final Date from, final Date to) {
        return (Specification<CustomerJob> & Serializable)
                (root, query, cb) -> cb.and(
                        cb.isNotNull(root.get("startTime")),
                        cb.lessThanOrEqualTo(root.get("startTime"), to),
                        cb.greaterThanOrEqualTo(root.get("startTime"), from));
    }
}
