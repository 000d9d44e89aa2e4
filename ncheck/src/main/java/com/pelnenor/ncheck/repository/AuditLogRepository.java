/*
 * Pages through audit entries by customer, supports specification queries, and removes entries by
 * user.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.AuditLog;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public interface AuditLogRepository extends JpaRepository<AuditLog, Long>, JpaSpecificationExecutor<AuditLog>
{

    @Transactional(readOnly = true)
    Page<AuditLog> findByCustomer(Customer customer, Pageable pageable);

    /**
     * Removes every audit entry recorded for the given OAuth2 user, loading and then removing each
     * entity.
     */
    void deleteByUser(OAuth2User user);

}
