/*
 * Finds the custom data configuration a customer holds for one custom data type.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CustomDataConfigRepository extends JpaRepository<CustomDataConfig, Long> {

    CustomDataConfig findByCustomerAndCustomDataType(Customer customer, CustomDataType customDataType);

}
