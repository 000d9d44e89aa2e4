/*
 * Declares reads and writes of key-value settings at reseller, group, customer and device scope.
 * Getters take an owner and a key and return the value as a String, while update methods take a
 * String value and return a settings object. Device settings are read either as a merged set or as
 * a single merged value. The reset and remove methods take only the owner.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.setting.AllowDefaultShift;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.DeviceConfiguration;
import com.pelnenor.ncheck.bo.setting.DeviceTokenSetting;
import com.pelnenor.ncheck.bo.setting.GroupSettings;
import com.pelnenor.ncheck.bo.setting.ResellerSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.DeviceSetting;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface SettingsService {

	String getResellerSetting(Reseller reseller, ResellerSettings.ResellerSettingKey key);

	ResellerSettings updateResellerSetting(Reseller reseller, ResellerSettings.ResellerSettingKey setting, 
			String value);

	List<GroupSettings> getGroupSettings(UserGroup userGroup);

	String getGroupSetting(UserGroup userGroup, GroupSettings.GroupSettingKey setting);

	GroupSettings updateGroupSetting(UserGroup userGroup, GroupSettings.GroupSettingKey key, String value);

	void resetGroupSettings(UserGroup userGroup);

	/**
	 * Both merged-settings methods take only a Device and return a Set<DeviceSetting>; they differ
	 * by name alone.
	 */
	Set<DeviceSetting> getMergedDeviceSettingsOld(Device device);
	Set<DeviceSetting> getMergedDeviceSettings(Device device);

	Date lastDeviceSettingsUpdatedTime(Device device);

	String getMergedDeviceSetting(Device device, SettingsKey key);

	Task getDefaultTask(Customer customer);

	/**
	 * Overloaded: with a key it returns one String value, and without a key it returns the full
	 * CustomerSettings list.
	 */
	String getCustomerSettings(Customer customer, SettingsKey key);

	List<CustomerSettings> getCustomerSettings(Customer customer);

	List<CustomerSettings> getUserSettings(Customer customer);

	/**
	 * Takes the key first and the Customer last, the reverse of the getters' owner-then-key order.
	 */
	CustomerSettings updateSetting(SettingsKey key, String value, Customer customer);

	void resetSettings(Customer customer);

	AllowDefaultShift allowDefaultShiftWhanOtherShiftsAvailable(Customer customer);

	boolean isLicensesEnabled(Device device);

	/**
	 * Takes both the Device and a Customer along with the key and String value.
	 */
	DeviceConfiguration setDeviceConfiguration(Device device, Customer customer, SettingsKey key,
			String value);

	void removeDeviceConfigurations(Device device);

	List<DeviceTokenSetting> getTokenSettings(ActionToken actionToken);

}
