/*
 * Finds and deletes DeviceTokenSetting rows by their ActionToken, for one token or a list; the
 * derived deletes declare no transaction, so callers supply one.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.setting.DeviceTokenSetting;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DeviceTokenSettingsRepository extends JpaRepository<DeviceTokenSetting,Long>{

    void deleteByActionToken(final ActionToken actionToken);

    void deleteByActionTokenIn(final List<ActionToken> actionTokens);

    List<DeviceTokenSetting> findByActionToken(final ActionToken actionToken);
    
}
