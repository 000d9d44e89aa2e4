/*
 * Stores one device setting as a SettingsKey saved by name plus a string value. The row is tied to
 * a customer and to the assigned device, and both links are left out of JSON. Unlike the key-based
 * setting rows, it keeps Object's equals and hashCode, so two instances are equal only if they are
 * the same object. It also holds a deleted date that the class itself only exposes through its
 * getter and setter.
 */
package com.pelnenor.ncheck.bo.setting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Assign Device configuration to Device.
 *
 */
@Entity
@Table(name = "devicesetting")
public class DeviceConfiguration extends BaseTimestampEntity implements Serializable{

    /**
     * A fixed serial version means serialization compatibility does not depend on a hash computed
     * from the class shape.
     */
    private static final long serialVersionUID = -1663267447557243466L;
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    private long id;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @ManyToOne
    @JsonIgnore
    @JoinColumn(name = "assigned_device_id")
    private Device assignedDevice;

    @Enumerated(EnumType.STRING)
    private SettingsKey deviceSettingKey;

    /**
     * No length is given here, unlike the 65535 on CustomerSettings, so the JPA default column
     * length of 255 applies.
     */
    @Column
    private String deviceSettingValue;

    private Date deletedDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Device getAssignedDevice() {
        return assignedDevice;
    }

    public void setAssignedDevice(Device assignedDevice) {
        this.assignedDevice = assignedDevice;
    }

    public SettingsKey getDeviceSettingKey() {
        return deviceSettingKey;
    }

    public void setDeviceSettingKey(SettingsKey deviceSettingKey) {
        this.deviceSettingKey = deviceSettingKey;
    }

    public String getDeviceSettingValue() {
        return deviceSettingValue;
    }

    public void setDeviceSettingValue(String deviceSettingValue) {
        this.deviceSettingValue = deviceSettingValue;
    }

    public Date getDeletedDate() {
        return deletedDate;
    }

    public void setDeletedDate(Date deletedDate) {
        this.deletedDate = deletedDate;
    }
}
