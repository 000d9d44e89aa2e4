/*
 * Builds Spring Data JPA Specification filters for Visit queries by ANDing a customer clause, a
 * date-window overlap clause that is always added, and an optional visitor clause.
 * isBelongToCustomer is public, so it can also be used on its own outside filter.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.visit.Visit;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.jpa.domain.Specification;

public class VisitSpecs {
    private VisitSpecs() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Missing bounds are widened to the epoch and to 9999-12-31 (the last day a SQL DATETIME
     * holds), so the range clause is always present.
     */
    public static Specification<Visit> filter(Customer customer, Date from, Date to, Person visitor) {
        Specification<Visit> specs = Specification.where(isBelongToCustomer(customer));
        // Null bounds are replaced here, before the range clause is built, so filterInRange never
        // receives null.
        if (from == null) from = new Date(0L);
        if (to == null) to = new Date(253402214400000L);
        specs = Specification.where(specs).and(filterInRange(from, to));
        if (visitor != null) {
            specs = Specification.where(specs).and(isVisitor(visitor));
        }
        return specs;
    }

    public static Specification<Visit> isBelongToCustomer(Customer customer) {
        return (Specification<Visit> & Serializable) (root, query, cb) ->
                cb.equal(root.get("customer"), customer);
    }

    private static Specification<Visit> isVisitor(final Person visitor) {
        return (Specification<Visit> & Serializable) (root, query, cb) ->
                cb.equal(root.get("visitor"), visitor);
    }

    // excludes visits lying entirely before "from" or entirely after "to"
    private static Specification<Visit> filterInRange(final Date from, final Date to) {
        // Example with from 09:00 and to 17:00: a visit from 07:00 to 08:00 has both times before
        // from and is excluded, while a visit from 08:00 to 10:00 is kept because its end is not
        // before from.
        return (Specification<Visit> & Serializable) (root, query, cb) -> cb.not(
                cb.or(
                        cb.and(
                                cb.lessThan(root.get("visitEnd"), from),
                                cb.lessThan(root.get("visitStart"), from)
                        ),
                        cb.and(
                                cb.greaterThan(root.get("visitEnd"), to),
                                cb.greaterThan(root.get("visitStart"), to)
                        )
                )
        );
    }
}
