/*
 * Repository for VisitorPass entities scoped to a Customer: a paged listing, a lookup by pass
 * code, and all passes of one visitor.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.visit.VisitorPass;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface VisitorPassRepository extends JpaRepository<VisitorPass, Long> {
	
	Page<VisitorPass> findByCustomer(Customer customer, Pageable pageable);

	/**
	 * Single result, so two passes with the same passCode for one customer make the call fail.
	 */
	VisitorPass findByCustomerAndPassCode(Customer customer, String passCode);

	List<VisitorPass> findByVisitorAndCustomer(Person visitor, Customer customer);
}
