/*
 * Looks up customer jobs by customer, job id, type and status.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface CustomerJobRepository extends JpaRepository<CustomerJob, Long>, JpaSpecificationExecutor<CustomerJob> {

    List<CustomerJob> findByCustomer(Customer customer);

    /**
     * Job ids are strings and are looked up within the customer only.
     */
    CustomerJob findByCustomerAndJobId(Customer customer, String jobId);

    List<CustomerJob> findByCustomerAndCustomerJobTypeAndStatus(Customer customer, CustomerJob.CustomerJobType customerJobType, CustomerJob.CustomerJobStatus status);

    List<CustomerJob> findByCustomerAndCustomerJobType(Customer customer, CustomerJob.CustomerJobType customerJobType);

    /**
     * Spans all customers and returns jobs whose cancelled field has never been set.
     */
    List<CustomerJob> findByCancelledIsNull();
}
