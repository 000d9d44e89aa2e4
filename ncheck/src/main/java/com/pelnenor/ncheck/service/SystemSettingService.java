/*
 * Declares two settings stores: system-wide values keyed by SystemSettingKey and per-customer
 * custom parameters keyed by CustomConfigParamKey.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.custom.CustomConfigParam;
import com.pelnenor.ncheck.bo.custom.CustomConfigParamKey;

import java.util.List;

public interface SystemSettingService {
	
	String getSetting(SystemSetting.SystemSettingKey key);

	List<SystemSetting> getAllSetting();

	void setSetting(SystemSetting.SystemSettingKey key, String value);

	String getCustomSettings(Customer customer, CustomConfigParamKey key);

	List<CustomConfigParam> getCustomSettings(Customer customer);
	
	/**
	 * Takes the key first and the Customer last, while the getters take the Customer first.
	 */
	CustomConfigParam updateCustomSetting(CustomConfigParamKey key, String value, Customer customer);

	void resetCustomSettings(Customer customer);


}
