/*
 * Spring Data JPA repository for PersonLeaveEntitlement. All finders are read-only and scoped by
 * customer, person, leave type or id, plus a bulk lookup for a set of people.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface PersonLeaveEntitlementRepository extends JpaRepository<PersonLeaveEntitlement, Long> {

    /**
     * Without a person filter, several matching rows make this single-result query throw.
     */
    @Transactional(readOnly = true)
    PersonLeaveEntitlement findByCustomerAndCustomerLeaveType(Customer customer, CustomerLeaveType customerLeaveType);

    @Transactional(readOnly = true)
    PersonLeaveEntitlement findByCustomerAndPersonAndCustomerLeaveType(Customer customer, Person person, CustomerLeaveType customerLeaveType);

    @Transactional(readOnly = true)
    List<PersonLeaveEntitlement> findByCustomerAndPerson(Customer customer, Person person);

    @Transactional(readOnly = true)
    List<PersonLeaveEntitlement> findByCustomer(Customer customer);

    @Transactional(readOnly = true)
    PersonLeaveEntitlement findByCustomerAndPersonLeaveEntitlementId(Customer customer, Long personLeaveEntitlementId);

    /**
     * Returns entitlements of every person in the set, with no customer or deleted filter.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ple from PersonLeaveEntitlement ple where ple.person IN (?1)")
    Set<PersonLeaveEntitlement> findByPeople(Set<Person> people);
}
