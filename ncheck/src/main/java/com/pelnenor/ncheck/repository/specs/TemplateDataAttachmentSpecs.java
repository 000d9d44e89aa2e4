/*
 * Selects the attachments of one customer and one template data record, optionally narrowed to an
 * exact attachment name.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

public class TemplateDataAttachmentSpecs {

    private TemplateDataAttachmentSpecs() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    public static Specification<TemplateDataAttachment> filter(Customer customer, TemplateData templateData, String attachmentName) {
        // Customer and template data are always required together in one AND predicate.
        Specification<TemplateDataAttachment> specs = Specification.where(
                (Specification<TemplateDataAttachment> & Serializable) (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.and(
                        criteriaBuilder.equal(root.get("customer"), customer),
                        criteriaBuilder.equal(root.get("templateData"), templateData)));

        // A null name adds nothing, and otherwise the name must match exactly rather than as a
        // substring.
        if (attachmentName != null) {
            specs = specs.and((Specification<TemplateDataAttachment> & Serializable) (root, criteriaQuery, criteriaBuilder) ->
                    criteriaBuilder.equal(root.get("attachmentName"), attachmentName));
        }

        return specs;
    }

}
