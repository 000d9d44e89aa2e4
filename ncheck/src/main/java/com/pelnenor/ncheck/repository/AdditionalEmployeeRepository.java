/*
 * Provides read-only lookups of additional-employee records by customer, person and date range.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface AdditionalEmployeeRepository extends JpaRepository<AdditionalEmployee, Long> {

    /**
     * Between in a derived query is inclusive at both ends, so records dated exactly fromDate or
     * toDate are returned.
     */
    @Transactional(readOnly = true)
    List<AdditionalEmployee> findByCustomerAndDateBetween(Customer customer, Date fromDate, Date toDate);

    @Transactional(readOnly = true)
    List<AdditionalEmployee> findByCustomerAndAdditionalPersonAndDateBetween(Customer customer, Person p, Date fromDate, Date toDate);

    /**
     * Returns the person's records across all customers, with no date limit.
     */
    @Transactional(readOnly = true)
    List<AdditionalEmployee> findAllByAdditionalPerson(Person p);

}
