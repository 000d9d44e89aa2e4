package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PhysicalLocation;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

/**
 * Static factories for PhysicalLocation criteria. Every filter is scoped to one customer.
 */
public class PhysicalLocationSpecs {
    private PhysicalLocationSpecs() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The customer's locations, narrowed by searchTerm when it is neither null nor blank. The term
     * is matched as a case-insensitive substring of the code, name or description.
     */
    public static Specification<PhysicalLocation> filter(Customer customer, String searchTerm) {
        Specification<PhysicalLocation> specs = Specification.where(isBelongToCustomer(customer));
        if (searchTerm != null && !searchTerm.trim().isEmpty()) {
            specs = Specification.where(specs).and(searchTermContaining(searchTerm.trim()));
        }
        return specs;
    }

    public static Specification<PhysicalLocation> isBelongToCustomer(Customer customer) {
        return (Specification<PhysicalLocation> & Serializable) (root, query, cb) ->
                cb.equal(root.get("customer"), customer);
    }

    /**
     * Any % or _ inside term keeps its LIKE meaning.
     */
    public static Specification<PhysicalLocation> searchTermContaining(String term) {
        return (Specification<PhysicalLocation> & Serializable) (root, query, cb) -> {
            String pattern = "%" + term.toLowerCase() + "%";
            return cb.or(
                    cb.like(cb.lower(root.get("locationCode")), pattern),
                    cb.like(cb.lower(root.get("name")), pattern),
                    cb.like(cb.lower(root.get("description")), pattern));
        };
    }
}
