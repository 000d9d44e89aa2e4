/*
 * Spring Data JPA repository for RememberMeLogins, which finds a token by series and deletes all
 * tokens of a username.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.RememberMeLogins;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PersistentTokenRepo extends JpaRepository<RememberMeLogins, Long> {
    void deleteByUsername(String username);

    RememberMeLogins findBySeries(String series);
}
