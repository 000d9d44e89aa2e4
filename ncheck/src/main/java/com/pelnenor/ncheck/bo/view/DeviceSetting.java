/*
 * Pairs a settings key with its string value, and only the key decides identity.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.setting.SettingsKey;

public class DeviceSetting {

	private SettingsKey	settingKey;
	private String		settingValue;

	public DeviceSetting(SettingsKey key, String value) {
		settingKey = key;
		settingValue = value;
	}

	public SettingsKey getSettingKey() {
		return settingKey;
	}

	public String getSettingValue() {
		return settingValue;
	}

	public void setSettingKey(SettingsKey settingKey) {
		this.settingKey = settingKey;
	}

	public void setSettingValue(String settingValue) {
		this.settingValue = settingValue;
	}

	/**
	 * Both hashCode and equals read only settingKey, so settings with the same key and different
	 * values count as equal and share one slot in a hash set or map.
	 */
	public int hashCode() {
		return settingKey.hashCode();
	};

	public boolean equals(Object obj) {
		if(obj instanceof DeviceSetting) {
			DeviceSetting temp = (DeviceSetting) obj;
			return temp.settingKey.equals(settingKey);
		}
		else {
			return false;
		}
	}

}
