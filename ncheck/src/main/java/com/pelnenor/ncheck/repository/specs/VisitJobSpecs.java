/*
 * Builds Spring Data JPA Specification filters for VisitJob queries scoped to one customer. There
 * are two filter overloads: one matches name and description exactly; the other searches a
 * free-text term across both fields and can also narrow by job type code and by a specific job id.
 * Both accept an optional location. Each clause is a private factory returning a serializable
 * lambda that is ANDed onto the customer clause.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.visit.VisitJob;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

public class VisitJobSpecs {
    private VisitJobSpecs() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Null or empty name and description are skipped; any given value must equal the stored field
     * exactly, with no wildcard matching.
     */
    public static Specification<VisitJob> filter(Customer customer, String name, String description,
                                                 PhysicalLocation jobLocation) {
        Specification<VisitJob> specs = Specification.where(isBelongToCustomer(customer));
        if (name != null && !name.isEmpty()) {
            specs = specs.and(filterByName(name));
        }
        if (description != null && !description.isEmpty()) {
            specs = specs.and(filterByDescription(description));
        }
        if (jobLocation != null) {
            specs = specs.and(jobWithLocation(jobLocation));
        }
        return specs;
    }

    public static Specification<VisitJob> filter(Customer customer, String term, String jobTypeCode,
                                                 PhysicalLocation jobLocation, VisitJob visitJob) {
        Specification<VisitJob> specs = Specification.where(isBelongToCustomer(customer));

        // Only null skips the term; an empty string still adds the clause, and its pattern %%
        // matches any non-null name or description.
        if (term != null) {
            specs = Specification.where(specs).and(searchTermContaining(term));
        }

        if (jobTypeCode != null && !jobTypeCode.isEmpty()) {
            specs = Specification.where(specs).and(jobType(jobTypeCode));
        }

        // Only the job's id is compared, and a job whose id is null adds no clause.
        if (visitJob != null && visitJob.getId() != null) {
            specs = Specification.where(specs).and(isVisitJob(visitJob.getId()));
        }

        if (jobLocation != null) {
            specs = Specification.where(specs).and(jobWithLocation(jobLocation));
        }

        return specs;
    }

    private static Specification<VisitJob> isBelongToCustomer(Customer customer) {
        return (Specification<VisitJob> & Serializable) (root, query, cb) ->
                cb.equal(root.get("customer"), customer);
    }

    private static Specification<VisitJob> isVisitJob(Long visitJob) {
        return (Specification<VisitJob> & Serializable) (root, query, cb) ->
                cb.equal(root.get("id"), visitJob);
    }

    private static Specification<VisitJob> searchTermContaining(String term) {
        // The term is wrapped as %term%, so "pump" matches any job whose name or description
        // contains pump anywhere; a match in either field is enough.
        return (Specification<VisitJob> & Serializable) (root, query, cb) -> cb.or(
                cb.like(root.get("jobName"), "%" + term + "%"),
                cb.like(root.get("jobDescription"), "%" + term + "%")
        );
    }

    private static Specification<VisitJob> filterByName(String name) {
        return (Specification<VisitJob> & Serializable) (root, query, cb) ->
                cb.equal(root.get("jobName"), name);

    }

    private static Specification<VisitJob> filterByDescription(String description) {
        return (Specification<VisitJob> & Serializable) (root, query, cb) ->
                cb.equal(root.get("jobDescription"), description);

    }

    private static Specification<VisitJob> jobWithLocation(PhysicalLocation jobLocation) {
        return (Specification<VisitJob> & Serializable) (root, query, cb) ->
                cb.equal(root.get("visitJobLocation"), jobLocation);
    }

    private static Specification<VisitJob> jobType(String jobType) {
        // Compares the code of the job's visitJobType, not the type entity itself.
        return (Specification<VisitJob> & Serializable) (root, query, cb) ->
                cb.equal(root.get("visitJobType").get("code"), jobType);
    }
}
