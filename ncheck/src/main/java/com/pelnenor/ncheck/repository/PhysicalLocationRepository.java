/*
 * Spring Data JPA repository for PhysicalLocation. It offers Specification queries and finds
 * locations by id, customer or location code.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PhysicalLocation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public interface PhysicalLocationRepository extends JpaRepository<PhysicalLocation, Long>, JpaSpecificationExecutor<PhysicalLocation> {
    /**
     * Adding the customer condition means an id from another customer yields null.
     */
    @Transactional(readOnly = true)
    PhysicalLocation findByIdAndCustomer(Long locationId, Customer customer);

    @Transactional(readOnly = true)
    List<PhysicalLocation> findByCustomer(Customer customer);

    /**
     * Single result, so duplicate codes for one customer make it throw.
     */
    @Transactional(readOnly = true)
    PhysicalLocation findByCustomerAndLocationCode(Customer customer, String locationCode);
}
