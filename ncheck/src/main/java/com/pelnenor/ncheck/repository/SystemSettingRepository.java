/*
 * Looks up a single system setting by its enum key.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.SystemSetting;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface SystemSettingRepository extends JpaRepository<SystemSetting, Long> {

    /**
     * Returns null when the key has no row, and errors when more than one row has it.
     */
    @Transactional
    SystemSetting findBySettingKey(SystemSetting.SystemSettingKey settingKey);

}
