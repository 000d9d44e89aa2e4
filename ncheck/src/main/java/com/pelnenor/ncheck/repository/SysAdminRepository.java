/*
 * Checks whether a login user is a system administrator and lists every linked administrator user.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SysAdminRepository extends JpaRepository<SysAdmin, Long> {

    long countByUser(OAuth2User user);

    /**
     * Rows without a user are excluded, and the Set removes duplicate users.
     */
    @Query("select s.user from SysAdmin s where s.user is not null")
    Set<OAuth2User> findByUserIsNotNull();
}
