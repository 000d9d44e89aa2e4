/*
 * JPA entity that links two PhysicalLocation rows through two foreign keys in
 * access_location_mappings: one in physical_location_id and one in access_location_id. It holds no
 * logic, so callers set both references before persisting.
 */
package com.pelnenor.ncheck.bo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "access_location_mappings")
public class AccessLocationMapping {

    /**
     * The provider assigns the id on persist, so it stays null on a new, unsaved mapping.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;
    @ManyToOne
    @JoinColumn(name = "physical_location_id")
    private PhysicalLocation physicalLocation;
    /**
     * This points at the same entity type as physicalLocation, so the join column name alone tells
     * the two roles apart.
     */
    @ManyToOne
    @JoinColumn(name = "access_location_id")
    private PhysicalLocation accessLocation;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PhysicalLocation getPhysicalLocation() {
        return physicalLocation;
    }

    public void setPhysicalLocation(PhysicalLocation physicalLocation) {
        this.physicalLocation = physicalLocation;
    }

    public PhysicalLocation getAccessLocation() {
        return accessLocation;
    }

    public void setAccessLocation(PhysicalLocation accessLocation) {
        this.accessLocation = accessLocation;
    }
}
