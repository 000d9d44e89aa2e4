/*
 * Spring Data JPA repository for OAuth2User, used for login lookup by username within a reseller
 * domain and for a bulk purge of users.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface OAuth2UserRepository extends JpaRepository<OAuth2User, Long> {
    /**
     * Compares the uppercased values of both sides. A null reseller matches only users with no
     * domainReseller, while a non-null reseller matches users of that reseller.
     */
    @EntityGraph("ALL_OAUTH2USER_PROPERTIES")
    @Transactional(readOnly = true)
    @Query("SELECT o FROM OAuth2User o WHERE UPPER(o.username) = UPPER(:username) AND ((:reseller IS NULL AND o.domainReseller IS NULL) OR (o.domainReseller = :reseller))")
    OAuth2User findByUsernameIgnoreCase(@Param("username") String userName, @Param("reseller") Reseller reseller);

    /**
     * A bulk JPQL delete runs as one statement, so JPA cascades are skipped and entities already
     * loaded are not updated. Only rows whose username differs from 'admin' are removed.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM OAuth2User  o WHERE o.username <> 'admin'")
    void deleteExceptAdmin();
}
