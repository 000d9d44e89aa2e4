/*
 * Reads the attachments of a template data record, always scoped by customer.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface TemplateDataAttachmentRepository extends JpaRepository<TemplateDataAttachment, Long>, JpaSpecificationExecutor<TemplateDataAttachment> {

    List<TemplateDataAttachment> findByTemplateDataAndCustomer(TemplateData templateData, Customer customer);

    TemplateDataAttachment findByIdAndCustomer(Long id, Customer customer);

    /**
     * Returns one attachment by name, so names must be unique within a template data record. If
     * not, Spring Data raises an error.
     */
    TemplateDataAttachment findByCustomerAndTemplateDataAndAttachmentName(Customer customer, TemplateData templateData, String attachmentName);
}
