/*
 * Reads and removes per-device configuration values held for a customer, and reports when that
 * device's configuration last changed.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.setting.DeviceConfiguration;
import com.pelnenor.ncheck.bo.setting.SettingsKey;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DeviceConfigurationRepository extends JpaRepository<DeviceConfiguration, Long> {

    DeviceConfiguration findByAssignedDeviceAndCustomerAndDeviceSettingKey(final Device assignedDevice,
            final Customer customer, final SettingsKey deviceSettingKey);

    void deleteByCustomerAndAssignedDevice(final Customer customer, final Device assignedDevice);

    List<DeviceConfiguration> findByAssignedDeviceAndCustomerAndDeletedDateIsNull(final Device assignedDevice, final Customer customer);
    
    /**
     * Returns null when the device has no configuration rows for the customer; rows with a
     * deletedDate still take part in the MAX.
     */
    @Query("SELECT MAX(a.modifiedAt) FROM DeviceConfiguration a WHERE a.assignedDevice =?1 AND a.customer=?2")
    Date getLastUpdatedTime(final Device assignedDevice, final Customer customer);
}
