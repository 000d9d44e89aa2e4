/*
 * Spring Data JPA repository for GeoLocation entities, all looked up, counted, paged or removed
 * per customer.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.GeoLocation;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface GeoLocationRepository extends JpaRepository<GeoLocation, Long> {
    @Transactional(readOnly = true)
    GeoLocation findByLocationIdAndCustomer(Long locationId, Customer customer);

    @Transactional(readOnly = true)
    List<GeoLocation> findByCustomer(Customer customer);

    @Transactional(readOnly = true)
    List<GeoLocation> findByCustomerAndName(Customer customer, String name);

    /**
     * Returns the removed entities; every location of the customer with that name is removed.
     */
    @Transactional
    List<GeoLocation> removeByCustomerAndName(Customer customer, String name);

    long countByCustomer(Customer customer);

    /**
     * Paged variant of findByCustomer above.
     */
    Page<GeoLocation> findByCustomer(Customer customer, Pageable pageable);

}
