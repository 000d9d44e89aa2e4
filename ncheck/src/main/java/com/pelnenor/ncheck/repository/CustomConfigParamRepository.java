/*
 * Reads customer-specific configuration parameters inside read-only transactions.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.custom.CustomConfigParam;
import com.pelnenor.ncheck.bo.custom.CustomConfigParamKey;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface CustomConfigParamRepository extends JpaRepository<CustomConfigParam, Long>
{

    /**
     * Returns null when the customer has no value for the key; more than one row for the pair
     * throws.
     */
    @Transactional(readOnly = true)
    CustomConfigParam findBySettingsKeyAndCustomer(CustomConfigParamKey key, Customer customer);

    @Transactional(readOnly = true)
    List<CustomConfigParam> findByCustomer(Customer customer);

}
