/*
 * A JPA entity storing one setting row in device_token_setting, linked many-to-one to an
 * ActionToken through the action_token_id column. The creation and modification timestamps and
 * their insert and update callbacks come from BaseTimestampEntity.
 */
package com.pelnenor.ncheck.bo.setting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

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

/**
 * This entity class contains one device setting carried by a registration token. When a device
 * registers with the token, each of these settings is applied to the new device's configuration.
 */
@Entity
@Table(name = "device_token_setting")
public class DeviceTokenSetting extends BaseTimestampEntity {

    private static final long serialVersionUID = -4517021185530925387L;

    /**
     * Null until the row is first persisted; the provider then assigns it under the AUTO strategy.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * Owning side of ActionToken.tokenSettings.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "action_token_id")
    private ActionToken actionToken;

    /**
     * Stored as the enum constant's name, so renaming a SettingsKey constant leaves existing rows
     * unreadable, while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private SettingsKey settingKey;

    /**
     * The column allows up to 65535 characters, far above the JPA default string length of 255.
     */
    @Column(length = 65535)
    private String settingValue;

    /**
     * JPA needs this no-argument constructor to build instances when it loads rows.
     */
    public DeviceTokenSetting() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ActionToken getActionToken() {
        return actionToken;
    }

    public void setActionToken(ActionToken actionToken) {
        this.actionToken = actionToken;
    }

    public SettingsKey getSettingKey() {
        return settingKey;
    }

    public void setSettingKey(SettingsKey settingKey) {
        this.settingKey = settingKey;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
