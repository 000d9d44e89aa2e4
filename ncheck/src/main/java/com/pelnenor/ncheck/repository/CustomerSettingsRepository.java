/*
 * Looks up a customer's settings, either one by SettingsKey or all at once, and the latest time
 * any of them changed.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface CustomerSettingsRepository extends JpaRepository<CustomerSettings,Long> {

    @Transactional(readOnly = true)
    CustomerSettings findBySettingsKeyAndCustomer(final SettingsKey settingsKey, final Customer customer);

    @Transactional(readOnly = true)
    List<CustomerSettings> findByCustomer(final Customer customer );
    
    /**
     * MAX over modifiedAt gives the newest change among the customer's settings, and null when the
     * customer has none, so callers must handle a null Date.
     */
    @Query("SELECT MAX(a.modifiedAt) FROM CustomerSettings a WHERE a.customer=?1")
    Date getLastUpdatedTime(final Customer customer);
}
