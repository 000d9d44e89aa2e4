/*
 * Spring Data JPA repository for License rows scoped by customer. It counts and lists licenses by
 * expiry and finds licenses by id or systemId, a paged status projection, and usable licenses. A
 * license can also be resolved from a device id through the Device entity.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.view.LicenseStatusView;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface LicenseRepository extends JpaRepository<License, Long> {
    Long countByCustomerAndExpireDateAfter(Customer customer, Date expireAfter);
    List<License> findByCustomerAndExpireDateAfter(Customer customer, Date expireAfter);
    License findByCustomerAndLicenseId(Customer customer, Long licenseId);
    License findByCustomerAndSystemId(Customer customer, String systemId);
    List<License> findByCustomer(Customer customer);

    /**
     * The constructor expression wraps each License in a LicenseStatusView, and the explicit
     * countQuery supplies the total the Page needs.
     */
    @Query(value = "SELECT new com.pelnenor.ncheck.bo.view.LicenseStatusView(LIC) FROM License LIC  WHERE LIC.customer =?1",
            countQuery = "SELECT COUNT(LIC)  FROM License LIC  WHERE LIC.customer =?1")
    Page<LicenseStatusView> findByCustomer(Customer customer, Pageable pageable);

    /**
     * A null expireDate counts as never expiring. The left fetch join loads devices eagerly and
     * still keeps licenses that have none, oldest first.
     */
    @Query("SELECT LIC FROM License LIC LEFT JOIN FETCH LIC.licenseDevices DEV WHERE LIC.customer =?1 AND LIC.enabled = TRUE AND (LIC.expireDate IS NULL OR LIC.expireDate > CURRENT_TIMESTAMP) ORDER BY LIC.createdAt ASC")
    List<License> findFreeLicense(Customer customer);

    /**
     * Navigates from the Device to its license, so the result depends on that association being
     * set.
     */
    @Query("SELECT D.license FROM Device D WHERE D.deviceId = ?1")
    License findByDevice(Long deviceId);
}
