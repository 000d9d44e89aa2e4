package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains a saved location template of a customer: the name, address and
 * coordinates of a restricted location, kept so it can be picked again (at most ten per customer,
 * the oldest by modification time being dropped). The same class also carries the recent event
 * locations listed from event logs; those are built with the location constructor and not saved.
 */
@Entity
@Table(name = "geolocation")
public class GeoLocation extends BaseTimestampEntity {

    private static final long serialVersionUID = -6403924733612398461L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long locationId;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    private String name;

    private String description;

    private String address;

    private double latitude;

    private double longitude;

    public GeoLocation() {
    }

    /**
     * A transient location of a past event; createdAt is the event's creation time.
     */
    public GeoLocation(double latitude, double longitude, String address, Date createdAt) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.createdAt = createdAt;
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
