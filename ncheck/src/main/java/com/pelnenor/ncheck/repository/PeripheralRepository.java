/*
 * Spring Data JPA repository for Peripheral rows attached to a Device, looked up by code or listed
 * per device.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Peripheral;

import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public interface PeripheralRepository extends JpaRepository<Peripheral, Long>, JpaSpecificationExecutor<Peripheral> {
    @Transactional(readOnly = true)
    Peripheral findByPeripheralCodeAndDevice(String peripheralCode, Device device);

    /**
     * The paged overload is for listing, and the Set overload without Pageable returns every
     * peripheral of the device.
     */
    @Transactional(readOnly = true)
    Page<Peripheral> findByDevice(Device device, Pageable pageable);

    @Transactional(readOnly = true)
    Set<Peripheral> findByDevice(Device device);
}
