/*
 * JPA entity holding one configuration JSON string for a customer and a CustomDataType. Unlike
 * CustomData, it keeps the text as-is and never parses it.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "customdataconfig")
public class CustomDataConfig implements Serializable {

    public CustomDataConfig() {
    }

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long customDataConfigId;

    @Column
    private CustomDataType customDataType;

    /**
     * The owning customer is hidden from JSON output.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /**
     * Stored as a large object and required, so saving with null config text fails.
     */
    @Lob
    @Column(nullable = false)
    private String configJson;

    public Long getCustomDataConfigId() {
        return customDataConfigId;
    }

    public void setCustomDataConfigId(Long customDataConfigId) {
        this.customDataConfigId = customDataConfigId;
    }

    public CustomDataType getCustomDataType() {
        return customDataType;
    }

    public void setCustomDataType(CustomDataType customDataType) {
        this.customDataType = customDataType;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }
}
