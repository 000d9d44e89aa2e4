/*
 * Spring Data JPA repository for person records keyed by qboRef, looked up through the person or,
 * in JPQL, through QB.person.customer.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.QuickbookPerson;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface QuickbookPersonRepository extends JpaRepository<QuickbookPerson, Long> {

    QuickbookPerson findByPerson(Person person);

    /**
     * Single-result query: if several rows of one customer share a qboRef, Spring Data throws
     * rather than picking one.
     */
    @Query("SELECT QB FROM QuickbookPerson QB WHERE QB.person.customer =?1 AND QB.qboRef = ?2")
    QuickbookPerson findByCustomerAndQboRef(Customer customer, String qboRef);

    /**
     * Paged; any sort in the Pageable is applied to the QB alias.
     */
    @Query("SELECT QB FROM QuickbookPerson QB WHERE QB.person.customer =?1")
    Page<QuickbookPerson> findByCustomer(Customer customer, Pageable pageable);
}
