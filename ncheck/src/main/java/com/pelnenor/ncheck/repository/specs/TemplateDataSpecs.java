/*
 * Selects template data rows of one customer, narrowed by template name, object type and object id
 * when each is supplied. Each optional argument that is non-null adds one AND equality, and a null
 * one leaves that column unfiltered.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataObjectType;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

public class TemplateDataSpecs {

    private TemplateDataSpecs() {
        // Throwing here blocks instantiation even through reflection.
        throw new IllegalStateException("Utility class");
    }

    public static Specification<TemplateData> filter(Customer customer, String templateName,
                                                     TemplateDataObjectType templateDataObjectType, Long objectId) {
        Specification<TemplateData> specs = Specification.where((Specification<TemplateData> & Serializable)
                (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.equal(root.get("customer"), customer));

        // The name is compared to the template attribute by exact equality.
        if (templateName != null) {
            specs = specs.and((Specification<TemplateData> & Serializable) (root, criteriaQuery, criteriaBuilder) ->
                    criteriaBuilder.equal(root.get("template"), templateName));
        }

        if (templateDataObjectType != null) {
            specs = specs.and((Specification<TemplateData> & Serializable) (root, criteriaQuery, criteriaBuilder) ->
                    criteriaBuilder.equal(root.get("objectType"), templateDataObjectType));
        }

        // Object id and object type are separate filters, so an id alone matches rows of any
        // object type that share that id.
        if (objectId != null) {
            specs = specs.and((Specification<TemplateData> & Serializable) (root, criteriaQuery, criteriaBuilder) ->
                    criteriaBuilder.equal(root.get("objectId"), objectId));
        }

        return specs;
    }

}
