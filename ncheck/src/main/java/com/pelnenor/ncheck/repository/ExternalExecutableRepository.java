/*
 * Spring Data JPA repository for ExternalExecutable entities, adding one query for their latest
 * change time.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.ExternalExecutable;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ExternalExecutableRepository extends JpaRepository<ExternalExecutable, Long>, JpaSpecificationExecutor<ExternalExecutable> {
    /**
     * Reaches the customer through peripheralConfiguration; returns null when the customer has
     * none.
     */
    @Query("SELECT MAX(e.modifiedAt) FROM ExternalExecutable e WHERE e.peripheralConfiguration.customer = :customer")
    Date findLastModifiedTimeExternalExecutable(@Param("customer") Customer customer);

}
