/*
 * Spring Data JPA repository for KeyStore entities, adding a lookup by alias to the inherited
 * queries.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.KeyStore;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public interface KeyStoreRepository extends JpaRepository<KeyStore, Long>, JpaSpecificationExecutor<KeyStore> {
    /**
     * Returns the first entry with the alias, or null when none exists.
     */
    @Transactional(readOnly = true)
    KeyStore findFirstByAlias(String alias);
}
