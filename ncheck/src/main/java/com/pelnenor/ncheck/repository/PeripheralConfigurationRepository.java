/*
 * Spring Data JPA repository for PeripheralConfiguration. It serves the customer's default
 * configuration, the configuration of a device and the modification times used to detect changes.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PeripheralConfigurationRepository extends JpaRepository<PeripheralConfiguration, Long>, JpaSpecificationExecutor<PeripheralConfiguration> {
    @Transactional(readOnly = true)
    PeripheralConfiguration findByCustomerAndDefaultConfigTrue(Customer customer);

    /**
     * Returns only the modifiedAt of the customer's default configuration and throws if more than
     * one default row exists.
     */
    @Transactional(readOnly = true)
    @Query("select p.modifiedAt from PeripheralConfiguration p where p.customer = ?1 and p.defaultConfig = true")
    Date findLastUpdatedRecord(Customer customer);

    /**
     * MAX gives null when the customer has no configuration for that device.
     */
    @Transactional(readOnly = true)
    @Query("SELECT MAX(p.modifiedAt) FROM PeripheralConfiguration p  WHERE p.customer=:customer AND p.device = :device")
    Date findLastModifiedTimeOfPeripheralConfiguration(@Param("customer")Customer customer, @Param("device") Device device);

    PeripheralConfiguration findByDevice(Device device);
}
