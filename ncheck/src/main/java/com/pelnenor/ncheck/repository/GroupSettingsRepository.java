/*
 * Spring Data JPA repository for GroupSettings, keyed by setting key and user group.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.setting.GroupSettings;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface GroupSettingsRepository extends JpaRepository<GroupSettings, Long> {
    /**
     * Returns null if the group has no row for the key; more than one row makes it throw.
     */
    @Transactional(readOnly = true)
    GroupSettings findBySettingsKeyAndUserGroup(GroupSettings.GroupSettingKey settingsKey, UserGroup userGroup);

    @Transactional(readOnly = true)
    List<GroupSettings> findByUserGroup(UserGroup userGroup);

}
