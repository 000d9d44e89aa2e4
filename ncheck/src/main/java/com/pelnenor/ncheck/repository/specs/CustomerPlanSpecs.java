/*
 * Builds CustomerPlan queries. One finds active plans (no expireAt) of a reseller's customers,
 * optionally including or excluding a given plan or visit plan. The other finds any plan row that
 * has a customer. The active-plan spec also chooses between plain joins and fetch joins, depending
 * on whether the query is a count. The include flag is shared by the plan and visit-plan tests, so
 * both are either required or excluded together.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.VisitPlan;

import java.io.Serializable;

import javax.persistence.criteria.JoinType;

import org.springframework.data.jpa.domain.Specification;

public class CustomerPlanSpecs {

    private CustomerPlanSpecs() {
    }

    public static Specification<CustomerPlan> filterActiveCustomerPlansWithCustomer(
            final Reseller reseller, final Plan plan, final VisitPlan visitPlan, final boolean include) {
        // Active means that expireAt is null.
        Specification<CustomerPlan> specs = Specification.where
                ((Specification<CustomerPlan> & Serializable) (root, query, cb) -> {

                    // Do not fetch if the query is for COUNT(*)
                    if (query.getResultType() == Long.class) {
                        // Plain left joins serve only the predicates of a count query. The fetch
                        // branch loads customer, admin, plan and visit plan
                        // in the same select.
                        root.join("customer", JoinType.LEFT);
                        root.join("plan", JoinType.LEFT);
                        root.join("visitPlan", JoinType.LEFT);
                    } else {
                        root.fetch("customer", JoinType.LEFT);
                        root.fetch("customer", JoinType.LEFT).fetch("admin", JoinType.LEFT);
                        root.fetch("plan", JoinType.LEFT);
                        root.fetch("visitPlan", JoinType.LEFT);
                    }
                    return cb.isNull(root.get("expireAt"));
                });
        // A null reseller selects customers that have no reseller, not all customers.
        if (reseller != null) {
            specs = specs.and((Specification<CustomerPlan> & Serializable)
                    (root, query, cb) -> cb.equal(root.get("customer").get("reseller"), reseller));
        } else {
            specs = specs.and((Specification<CustomerPlan> & Serializable)
                    (root, query, cb) -> cb.isNull(root.get("customer").get("reseller")));
        }

        // With include true only this plan matches, and with include false every other plan
        // matches. Under SQL null rules, rows with no plan match neither way.
        if (plan != null) {
            specs = specs.and(isBelongToPlan(plan, include));
        }

        if (visitPlan != null) {
            specs = specs.and(isBelongToVisitPlan(visitPlan, include));
        }


        return specs;
    }

    /**
     * Always uses include true, so a given plan or visit plan is required. With both arguments
     * null, every row that has a customer matches, expired or not.
     */
    public static Specification<CustomerPlan> filterCustomerPlans(final Plan plan, final VisitPlan visitPlan) {
        Specification<CustomerPlan> specs = Specification.where(allPlans());

        if (plan != null) {
            specs = Specification.where(specs).and(isBelongToPlan(plan, true));
        }
        if (visitPlan != null) {
            specs = Specification.where(specs).and(isBelongToVisitPlan(visitPlan, true));
        }
        return specs;
    }

    /**
     * The base predicate requires a customer and applies no expiry test.
     */
    private static Specification<CustomerPlan> allPlans() {
        return (Specification<CustomerPlan> & Serializable)
                (root, query, cb) -> cb.isNotNull(root.get("customer"));

    }

    private static Specification<CustomerPlan> isBelongToPlan(final Plan plan, final boolean include) {
        if (include) {
            return (Specification<CustomerPlan> & Serializable)
                    (root, query, cb) -> cb.equal(root.get("plan"), plan);
        } else {
            return (Specification<CustomerPlan> & Serializable)
                    (root, query, cb) -> cb.notEqual(root.get("plan"), plan);
        }
    }

    private static Specification<CustomerPlan> isBelongToVisitPlan(final VisitPlan plan, final boolean include) {
        if (include) {
            return (Specification<CustomerPlan> & Serializable)
                    (root, query, cb) -> cb.equal(root.get("visitPlan"), plan);
        } else {
            return (Specification<CustomerPlan> & Serializable)
                    (root, query, cb) -> cb.notEqual(root.get("visitPlan"), plan);
        }
    }
}
