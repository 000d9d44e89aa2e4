/*
 * JPA entity mapped to the designation table, linking a title to its customer and to an optional
 * custom data row through foreign keys. Native queries read through DesignationMapping pass the
 * designation_id, designation_name and description columns, by position, to the three-argument
 * constructor. The result is a partial entity without customer or custom data. clone gives a
 * field-by-field copy that keeps the same id and the same referenced objects.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;

/**
 * This entity class contains a designation (job title) of a customer that persons can carry. The
 * name is unique within the customer; the description and custom data are optional.
 */
@SqlResultSetMapping(name = "DesignationMapping", classes = @ConstructorResult(targetClass = Designation.class, columns = {
        @ColumnResult(name = "designation_id", type = Long.class), @ColumnResult(name = "designation_name", type = String.class),
        @ColumnResult(name = "description", type = String.class)}))
@Entity
@Table(name = "designation")
public class Designation extends BaseTimestampEntity implements Cloneable {

    // Fixed serial version; changing it breaks deserialization of instances serialized earlier.
    private static final long serialVersionUID = 4471629583016527120L;

    // No-argument constructor that JPA needs when loading rows.
    public Designation() {
    }

    /**
     * Row constructor of DesignationMapping (backup export); customer and custom data stay unset.
     */
    public Designation(Long designationId, String designationName, String description) {
        super();
        // Arguments arrive in the column order of DesignationMapping (id, name, description), so
        // reordering either side swaps values silently.
        this.designationId = designationId;
        this.designationName = designationName;
        this.description = description;
    }

    // Generated on first persist; a designation built by the row constructor already carries the
    // id read from the query.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long designationId;

    private String designationName;

    private String description;

    // Hidden from JSON output; a ManyToOne is fetched eagerly by default, so loading a designation
    // also loads its customer.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    // The foreign key sits in the designation table; the field is null when the designation has no
    // custom data.
    @OneToOne
    @JoinColumn(name = "custom_data_id")
    private CustomData customData;

    /**
     * Shallow copy: customer and custom data are shared with this designation.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Works only because the class implements Cloneable; the copy also keeps designationId, so
        // it refers to the same row as the original.
        return super.clone();
    }

    public Long getDesignationId() {
        return designationId;
    }

    public void setDesignationId(Long designationId) {
        this.designationId = designationId;
    }

    public String getDesignationName() {
        return designationName;
    }

    public void setDesignationName(String designationName) {
        this.designationName = designationName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }
}
