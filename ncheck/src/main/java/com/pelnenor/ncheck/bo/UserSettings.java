/*
 * Deprecated JPA entity storing one setting per row for an OAuth2 user, as an enum key with a
 * string value. getDefaultValue supplies the fallback text for a key.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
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

@Deprecated
@Entity
@Table(name = "user_settings")
public class UserSettings extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long settingId;

    /**
     * Required link to the user through a column named id.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "id", nullable = false)
    private OAuth2User user;

    /**
     * Stored by constant name, so renaming PAGE_SIZE breaks existing rows.
     */
    @NotNull(message = "Key  is required.")
    @Enumerated(EnumType.STRING)
    private Settings settingsKey;

    /**
     * Values are kept as text whatever the key, e.g. a page size is stored as "20".
     */
    @NotNull(message = "Value is required")
    private String settingsValue;

    public static enum Settings {
        PAGE_SIZE;
    }

    public Long getSettingId() {
        return settingId;
    }

    public void setSettingId(Long settingId) {
        this.settingId = settingId;
    }

    public OAuth2User getUser() {
        return user;
    }

    public void setUser(OAuth2User user) {
        this.user = user;
    }

    public Settings getSettingsKey() {
        return settingsKey;
    }

    public void setSettingsKey(Settings settingsKey) {
        this.settingsKey = settingsKey;
    }

    public String getSettingsValue() {
        return settingsValue;
    }

    public void setSettingsValue(String settingsValue) {
        this.settingsValue = settingsValue;
    }

    /**
     * Returns "20" for PAGE_SIZE and null for any other key, of which there are none yet; a null
     * argument throws NullPointerException from the switch.
     */
    public static String getDefaultValue(Settings settings) {
        switch (settings){
            case PAGE_SIZE:
                return String.valueOf(20);
        }

        return null;
    }
}
