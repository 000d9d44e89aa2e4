/*
 * Spring Data JPA repository for reseller settings, read in read-only transactions as one key of a
 * reseller or as all of its settings.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.setting.ResellerSettings;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ResellerSettingsRepository extends JpaRepository<ResellerSettings, Long> {

    /**
     * Returns null when the reseller has no row for the key.
     */
    @Transactional(readOnly = true)
    ResellerSettings findBySettingsKeyAndReseller(ResellerSettings.ResellerSettingKey settingsKey, Reseller reseller);

    @Transactional(readOnly = true)
    List<ResellerSettings> findByReseller(Reseller reseller);
}
