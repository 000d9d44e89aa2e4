/*
 * Request body holding a single map from SettingsKey to string value. The map reference is stored
 * and returned as given, without copying.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.setting.SettingsKey;

import java.util.Map;

public class ActionTokenRequest {
    private Map<SettingsKey, String> deviceTokenSettings;

    public Map<SettingsKey, String> getDeviceTokenSettings() {
        return deviceTokenSettings;
    }

    public void setDeviceTokenSettings(Map<SettingsKey, String> deviceTokenSettings) {
        this.deviceTokenSettings = deviceTokenSettings;
    }
}
