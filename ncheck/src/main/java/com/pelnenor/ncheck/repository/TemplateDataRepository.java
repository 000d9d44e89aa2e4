/*
 * Loads a template data record only when it belongs to the given customer.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.TemplateData;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface TemplateDataRepository extends JpaRepository<TemplateData, Long>, JpaSpecificationExecutor<TemplateData> {

    /**
     * Returns null when the id exists but belongs to another customer.
     */
    TemplateData findByCustomerAndTemplateDataId(Customer customer, Long templateDataId);

}
