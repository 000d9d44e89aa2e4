/*
 * Repository for VisitorEnrollStatus rows, which record per customer whether a visitor Person is
 * enrolled.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.visit.VisitorEnrollStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface VisitEnrollStatusRepository extends JpaRepository<VisitorEnrollStatus, Long> {

	/**
	 * Returns the visitor Persons rather than the status rows.
	 */
	@Query("SELECT a.visitor FROM VisitorEnrollStatus a  WHERE a.customer=?1 AND a.enrolled=?2")
	List<Person> findByCustomerAndEnrolled(Customer customer, boolean enrolled);
	
	VisitorEnrollStatus findByCustomerAndVisitor(Customer customer, Person visitor);

	/**
	 * Derived delete that removes every status row of the customer.
	 */
	void deleteByCustomer(Customer customer);
}
