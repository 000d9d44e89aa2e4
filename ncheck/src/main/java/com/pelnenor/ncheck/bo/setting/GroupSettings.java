/*
 * Stores one user-group setting as a key/value row. The key comes from the nested GroupSettingKey
 * enum and is saved by its name. The group link uses the default eager fetch and is left out of
 * JSON. Unlike CustomerSettings, no value length is set. Hashing and equality use only the key, so
 * a hash-based collection keeps one entry per key across groups.
 */
package com.pelnenor.ncheck.bo.setting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Holds all the setting for each user group
 */
@Entity
@Table(name = "group_settings")
public class GroupSettings extends BaseTimestampEntity {

    /**
     * Id of the setting
     */
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    private Long settingsId;

    /**
     * User group that this setting belongs to
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "group_id",nullable = false)
    private UserGroup userGroup;

    /**
     * Setting key
     */
    @NotNull(message = "Key  is required.")
    @Enumerated(EnumType.STRING)
    private GroupSettingKey settingsKey;

    /**
     * Value of the setting
     */
    @NotNull(message = "Value is required")
    private String settingsValue;

    /**
     * Keys allowed for group settings. Each one carries a default value as a string.
     */
    public enum GroupSettingKey{
        /**
         * The default is the string "-1", not a number, so callers must parse it the same way as a
         * stored value.
         */
        MAX_CHECKIN_LIMIT("-1");

        /**
         * Set once in the constructor and read through getDefaultValue. A key with no stored row
         * can use this default.
         */
        private final String defaultValue;

        GroupSettingKey(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    public Long getSettingsId() {
        return settingsId;
    }

    public void setSettingsId(Long settingsId) {
        this.settingsId = settingsId;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public GroupSettingKey getSettingsKey() {
        return settingsKey;
    }

    public void setSettingsKey(GroupSettingKey settingsKey) {
        this.settingsKey = settingsKey;
    }

    public String getSettingsValue() {
        return settingsValue;
    }

    public void setSettingsValue(String settingsValue) {
        this.settingsValue = settingsValue;
    }

    @Override
    public int hashCode() {
        // Hashes by key alone to match equals. Any row without a key hashes to -1.
        return settingsKey != null ? settingsKey.hashCode() : -1;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof GroupSettings){
            GroupSettings compareObject = (GroupSettings) obj;
            // Only keys are compared, so settings for different groups with the same key are
            // equal.
            return compareObject.getSettingsKey().equals(settingsKey);
        } else {
            return false;
        }
    }
}
