/*
 * Repository for VisitJob entities, looked up by id, name, location or customer, with count and
 * specification queries.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.visit.VisitJob;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public interface VisitorJobRepository extends JpaRepository<VisitJob, Long>, JpaSpecificationExecutor<VisitJob> {
	
	VisitJob findByIdAndCustomer(Long id, Customer customer);
	
	VisitJob findByJobNameAndCustomer(String jobName, Customer customer);
	
	/**
	 * Not scoped to a customer; matches on location only.
	 */
	List<VisitJob> findByVisitJobLocation(PhysicalLocation physicalLocation);

    /**
     * findFirst returns one match instead of failing when several jobs share all four values. With
     * no sort given, which of them is returned is not fixed.
     */
    @Transactional(readOnly = true)
    VisitJob findFirstByCustomerAndVisitJobLocationAndJobNameAndJobDescription(Customer customer, PhysicalLocation location, String jobName, String jobDescription);

	long countByCustomer(Customer customer);

	Collection<VisitJob> findByCustomer(Customer customer);
	
}
