/*
 * Stores one customer setting as a key/value row. The key is a SettingsKey saved by its name, and
 * the value is a string of up to 65535 characters. The link to the customer is loaded lazily and
 * left out of JSON. Hashing and equality use only the key, so a hash-based collection keeps at
 * most one entry per key, whatever the customer or id.
 */
package com.pelnenor.ncheck.bo.setting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Holds all the setting for each customer
 */
@Entity
@Table(name = "customer_settings")
public class CustomerSettings extends BaseTimestampEntity {

    /**
     * Five keys grouped as user settings: day start time, week start day, month start date, date
     * format and time format.
     */
    public static SettingsKey[] userSettings = {SettingsKey.DAY_START_TIME,
            SettingsKey.WEEK_START_DAY, SettingsKey.MONTH_START_DATE, SettingsKey.DATE_FORMAT,SettingsKey.TIME_FORMAT};

    /**
     * Id of the setting
     */
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    private Long settingsId;

    /**
     * Customer that this setting belongs to
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id",nullable = false)
    private Customer customer;

    /**
     * Setting key
     */
    @NotNull(message = "Key  is required.")
    @Enumerated(EnumType.STRING)
    private SettingsKey settingsKey;

    /**
     * Value of the setting
     */
    @Column(length = 65535)
    @NotNull(message = "Value is required")
    private String settingsValue;

    public Long getSettingsId() {
        return settingsId;
    }

    public void setSettingsId(Long settingsId) {
        this.settingsId = settingsId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public SettingsKey getSettingsKey() {
        return settingsKey;
    }

    public void setSettingsKey(SettingsKey settingsKey) {
        this.settingsKey = settingsKey;
    }

    public String getSettingsValue() {
        return settingsValue;
    }

    public void setSettingsValue(String settingsValue) {
        this.settingsValue = settingsValue;
    }

    @Override
    public int hashCode() {
        // Hashes by key alone to match equals. Any row without a key hashes to -1, so all keyless
        // rows land in the same bucket.
        return settingsKey != null ? settingsKey.hashCode() : -1;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof check and returns false.
        if(obj instanceof CustomerSettings){
            CustomerSettings compareObject = (CustomerSettings) obj;
            // Only keys are compared, so two rows with the same key are equal even when their
            // customer, id or value differ.
            return (compareObject.getSettingsKey().equals(this.settingsKey));
        } else {
            return false;
        }
    }
}
