/*
 * Builds a case-insensitive substring search over the name, company and email of signup customers.
 * The terms are combined with OR, so a signup matching any supplied term is selected, and empty or
 * null terms are skipped.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.SignupCustomer;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

public class SignupCustomerSpecs {

    public static Specification<SignupCustomer> filter(String name, String company, String email) {
        // Starting from null relies on Specification.where(null) adding no restriction, so the
        // first or(...) leaves only that term. If every argument is null or empty, the method
        // returns null.
        Specification<SignupCustomer> specs = null;
        if (name != null && !name.isEmpty()) {
            specs = Specification.where(specs).or(nameContaining(name));
        }
        if (company != null && !company.isEmpty()) {
            specs = Specification.where(specs).or(companyContaining(company));
        }
        if (email != null && !email.isEmpty()) {
            specs = Specification.where(specs).or(emailContaining(email));
        }

        return specs;
    }

    /**
     * Both the column and the term are lowercased and the term is wrapped in %, so "ann" matches
     * "Joanne". The term must be non-null, which filter ensures by skipping null values.
     */
    public static Specification<SignupCustomer> nameContaining(String term) {
        return new Specification<SignupCustomer>() {
            @Override
            public Predicate toPredicate(Root<SignupCustomer> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                return cb.like(cb.lower(root.get("name")), "%" + term.toLowerCase() + "%");
            }
        };
    }

    public static Specification<SignupCustomer> emailContaining(String term) {
        return new Specification<SignupCustomer>() {
            @Override
            public Predicate toPredicate(Root<SignupCustomer> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                return cb.like(cb.lower(root.get("email")), "%" + term.toLowerCase() + "%");
            }
        };
    }

    public static Specification<SignupCustomer> companyContaining(String term) {
        return new Specification<SignupCustomer>() {
            @Override
            public Predicate toPredicate(Root<SignupCustomer> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                return cb.like(cb.lower(root.get("company")), "%" + term.toLowerCase() + "%");
            }
        };
    }
}
