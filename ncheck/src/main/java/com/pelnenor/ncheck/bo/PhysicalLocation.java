package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;

/**
 * This entity class contains a physical location of a customer: a named place with coordinates,
 * used as the location of a device, a roster item's job location, a visit job's location and the
 * access locations mapped to a job location. locationCode identifies the location within the
 * customer across backups and imports.
 */
@SqlResultSetMappings({
        // Backup export: the columns are passed in this order to the row constructor below.
        @SqlResultSetMapping(name = "PhysicalLocationMapping", classes = @ConstructorResult(targetClass = PhysicalLocation.class, columns = {
                @ColumnResult(name = "id", type = Long.class), @ColumnResult(name = "location_code", type = String.class),
                @ColumnResult(name = "name", type = String.class), @ColumnResult(name = "description", type = String.class),
                @ColumnResult(name = "latitude", type = Double.class), @ColumnResult(name = "longitude", type = Double.class)}))})
@Entity
@Table(name = "physical_locations")
public class PhysicalLocation extends BaseTimestampEntity implements Cloneable {

    private static final long serialVersionUID = -1766339452710214570L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    private String locationCode;

    private String name;

    private String description;

    private Double latitude;

    private Double longitude;

    public PhysicalLocation() {
    }

    /**
     * Row constructor of PhysicalLocationMapping. The customer is not set.
     */
    public PhysicalLocation(Long id, String locationCode, String name, String description, Double latitude, Double longitude) {
        this.id = id;
        this.locationCode = locationCode;
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Shallow copy: the customer is shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // Locations with an id are equal when the ids match, so a location loaded in another session
    // (or as a proxy) equals the same row; a location without an id equals only itself.
    @Override
    public int hashCode() {
        Long locationId = getId();
        return locationId != null ? locationId.hashCode() : System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhysicalLocation)) {
            return false;
        }
        Long locationId = getId();
        return locationId != null && locationId.equals(((PhysicalLocation) o).getId());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
