/*
 * Looks up Designation rows scoped to one customer, by id, by name or all of them, with each query
 * derived from the method name.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Designation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DesignationRepository extends JpaRepository<Designation, Long>{

    Designation findByCustomerAndDesignationId(final Customer customer, final Long designationId);

    List<Designation> findByCustomer(final Customer customer);

    Designation findByCustomerAndDesignationName(final Customer customer, final String designationName);
}
