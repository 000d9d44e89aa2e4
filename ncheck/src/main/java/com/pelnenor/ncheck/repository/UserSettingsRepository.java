/*
 * Repository for UserSettings entities, with a derived delete that removes every settings row
 * owned by the given OAuth2User.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.UserSettings;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserSettingsRepository extends JpaRepository<UserSettings, Long>{
    void deleteByUser(OAuth2User user);
}
