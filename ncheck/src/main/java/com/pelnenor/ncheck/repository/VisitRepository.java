/*
 * Repository for Visit entities, with lookups scoped to a Customer by systemId, by id or by
 * visitor, plus specification queries.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.visit.Visit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface VisitRepository extends JpaRepository<Visit, Long>, JpaSpecificationExecutor<Visit> {
	
	Visit findBySystemIdAndCustomer(String systemId, Customer customer);

	Visit findByIdAndCustomer(Long id, Customer customer);

	/**
	 * A list, since one visitor can have several visits.
	 */
	List<Visit> findByCustomerAndVisitor(Customer customer, Person visitor);
	
}
