/*
 * Stores one reseller setting, such as mail server details, as a key/value row. The key comes from
 * the nested ResellerSettingKey enum and is saved by its name, and values can be up to 65535
 * characters. Unlike the customer and group settings, it does not extend BaseTimestampEntity.
 * Hashing and equality use only the key.
 */
package com.pelnenor.ncheck.bo.setting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Reseller;

import javax.persistence.Column;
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
 * Reseller settings, such as SMTP server configuration
 */
@Entity
@Table(name = "reseller_settings")
public class ResellerSettings {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long settingsId;

    /**
     * Required, eagerly fetched by default, and left out of JSON.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "reseller_id", nullable = false)
    private Reseller reseller;

    @NotNull(message = "Key  is required.")
    @Enumerated(EnumType.STRING)
    private ResellerSettingKey settingsKey;

    @Column(length = 65535)
    @NotNull(message = "Value is required")
    private String settingsValue;

    /**
     * Each key carries a default string value. The port defaults to "25", SSL to "true", and every
     * other key to an empty string.
     */
    public enum ResellerSettingKey {
        EMAIL_HOST(""),
        EMAIL_PASSWORD(""),
        EMAIL_USERNAME(""),
        EMAIL_PORT("25"),
        EMAIL_SSL("true"),
        RESELLER_CONFIG(""),
        NOTIFICATION_CONFIG(""),
        REPORT_COLUMN("");

        private final String defaultValue;

        ResellerSettingKey(String defaultValue) {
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

    public Reseller getReseller() {
        return reseller;
    }

    public void setReseller(Reseller reseller) {
        this.reseller = reseller;
    }

    public ResellerSettingKey getSettingsKey() {
        return settingsKey;
    }

    public void setSettingsKey(ResellerSettingKey settingsKey) {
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
        // Any row without a key hashes to -1. Otherwise the enum's hash is used, which matches the
        // key-only equals.
        return settingsKey != null ? settingsKey.hashCode() : -1;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof check and returns false.
        if (obj instanceof ResellerSettings) {
            ResellerSettings setting = (ResellerSettings) obj;
            // Only keys are compared, so two resellers' rows with the same key count as equal.
            return setting.getSettingsKey().equals(settingsKey);
        } else {
            return false;
        }
    }
}
