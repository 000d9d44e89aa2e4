/*
 * Stores a customer's license with its code, expiry, activation limit, enabled flag and the
 * devices that refer to it. Equality and hashing use licenseCode, not the generated licenseId.
 * isExpired treats a null expiry as not expired, and getEnabled treats a null flag as disabled.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "license")
public class License extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = -6060007645084150134L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long licenseId;

    private String systemId;
    private Long licenseCode;
    private String description;

    /**
     * Hidden from JSON; the backticks make Hibernate quote the column name file in generated SQL.
     */
    @JsonIgnore
    @Column(name = "`file`")
    private String file;

    @ManyToOne
    @JsonIgnore
    @JoinColumn(name = "customer_id")
    private Customer customer;
    private Date expireDate;

    private Long maxActivations;

    private Boolean enabled;

    /**
     * Inverse side of the relation: Device's license field owns the join, so changing this set
     * alone does not change the database.
     */
    @OneToMany(mappedBy = "license")
    @JsonIgnore
    private Set<Device> licenseDevices;

    @Override
    public int hashCode() {
        // A null code hashes to -1, which stays consistent with equals because all null-code
        // licenses compare equal.
        return licenseCode != null ? licenseCode.hashCode() : -1;
    }


    @Override
    public boolean equals(Object obj) {
        // instanceof also admits subclasses, and Objects.equals treats two null codes as equal, so
        // two licenses without codes are equal.
        if (obj instanceof License) {
            License object = (License) obj;
            return Objects.equals(object.getLicenseCode(), licenseCode);
        }
        return false;
    }


    public String getSystemId() {
        return systemId;
    }


    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }


    public Long getLicenseId() {
        return licenseId;
    }


    public void setLicenseId(Long licenseId) {
        this.licenseId = licenseId;
    }


    public Long getLicenseCode() {
        return licenseCode;
    }


    public void setLicenseCode(Long licenseCode) {
        this.licenseCode = licenseCode;
    }


    public String getFile() {
        return file;
    }


    public void setFile(String file) {
        this.file = file;
    }


    /**
     * @return the customer
     */
    public Customer getCustomer() {
        return customer;
    }


    /**
     * @param customer the customer to set
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }


    public Date getExpireDate() {
        return expireDate;
    }


    public void setExpireDate(final Date expiryDate) {
        this.expireDate = expiryDate;
    }


    /**
     * Compares against the current time on each call, so the result can turn true with no change
     * to the entity; a null expireDate is never expired.
     */
    public boolean isExpired() {
        if (this.expireDate != null) {
            return (expireDate.before(new Date()));
        }

        return false;
    }

    public Long getMaxActivations() {
        return maxActivations;
    }

    public void setMaxActivations(final Long maxActivations) {
        this.maxActivations = maxActivations;
    }

    /**
     * @return the licenseDevices
     */
    public Set<Device> getLicenseDevices() {
        return licenseDevices;
    }

    /**
     * @param licenseDevices the licenseDevices to set
     */
    public void setLicenseDevices(Set<Device> licenseDevices) {
        this.licenseDevices = licenseDevices;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        // A null flag reads as false, while the field itself keeps null until it is set.
        return enabled != null && enabled;
    }


    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }
}
