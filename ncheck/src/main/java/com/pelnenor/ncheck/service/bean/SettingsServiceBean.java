/*
 * Stores and resolves settings for resellers, user groups, customers and devices, and builds a
 * default shift task from customer settings. Device values are resolved in layers: a code or
 * configured default, then the customer row, then a device row that has not been soft-deleted.
 * getMergedDeviceSetting does this one key at a time, and the getMergedDeviceSettings methods do
 * it for a whole set. Writes insert a new row or update the existing one for the key. Notification
 * configuration JSON goes through Jackson, which encrypts passwords on write and blanks them in
 * getCustomerSettings(Customer) results.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Application;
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
import com.pelnenor.ncheck.bo.setting.notification.EmailConfig;
import com.pelnenor.ncheck.bo.setting.notification.NotificationConfig;
import com.pelnenor.ncheck.bo.setting.notification.SmsConfig;
import com.pelnenor.ncheck.bo.view.DeviceSetting;
import com.pelnenor.ncheck.repository.CustomerSettingsRepository;
import com.pelnenor.ncheck.repository.DeviceConfigurationRepository;
import com.pelnenor.ncheck.repository.DeviceTokenSettingsRepository;
import com.pelnenor.ncheck.repository.GroupSettingsRepository;
import com.pelnenor.ncheck.repository.ResellerSettingsRepository;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SettingsServiceBean implements SettingsService {

    /**
     * Log tag passed to LoggerUtil when notification JSON cannot be parsed or written.
     */
    private static final String TAG = SettingsServiceBean.class.getSimpleName();

    /**
     * Injected from the map.apikey property; getDefaultValue returns it for MAP_API_KEY instead of
     * the enum default.
     */
    @Value("${map.apikey}")
    private String mapApiKey;

    /**
     * Injected from the map.type property; getDefaultValue returns it as the default for MAP_TYPE.
     */
    @Value("${map.type}")
    private String mapRegion;

    @Autowired
    private CustomerSettingsRepository customerSettingsRepository;

    @Autowired
    private ResellerSettingsRepository resellerSettingsRepository;

    @Autowired
    private GroupSettingsRepository groupSettingsRepository;

    @Autowired
    private DeviceConfigurationRepository deviceConfigurationRepository;

    @Autowired
    private DeviceTokenSettingsRepository deviceTokenSettingsRepository;

    /**
     * Mutates the merged set in place and returns nothing, so it must run before the device layer
     * is applied; a device-level MANUAL_CAPTURE_START then still wins. It only acts for
     * BIO_ATTENDANCE devices and a non-null set.
     */
    private void overrideCustomerDefaultSettings(final Device device,
            final Set<DeviceSetting> deviceSettings) {
        if (deviceSettings != null && device.getApplication() == Application.BIO_ATTENDANCE) {
            // A missing ENABLE_MANUAL_EVENTS entry defaults to "false", so the capture-mode rule
            // also applies when the key is absent.
            DeviceSetting enableManualEvent = deviceSettings.parallelStream()
                    .filter(setting -> setting.getSettingKey() == SettingsKey.ENABLE_MANUAL_EVENTS).findFirst()
                    .orElse(new DeviceSetting(
                            SettingsKey.ENABLE_MANUAL_EVENTS,
                            Boolean.FALSE.toString()));
            // When manual events are off, a MANUAL_CAPTURE_START entry found in the set is forced
            // to SELECT_START_BUTTON, whatever the customer chose.
            if (!Boolean.parseBoolean(enableManualEvent.getSettingValue())) {
                DeviceSetting manualCaptureMode = deviceSettings.parallelStream()
                        .filter(setting -> setting.getSettingKey() == SettingsKey.MANUAL_CAPTURE_START).findFirst()
                        .orElse(new DeviceSetting(
                                SettingsKey.MANUAL_CAPTURE_START,
                                SettingsKey.ManualCaptureStartTypes.SELECT_START_BUTTON.name()));
                manualCaptureMode.setSettingValue(SettingsKey.ManualCaptureStartTypes.SELECT_START_BUTTON.name());
            }
        }
    }

    @Override
    public String getResellerSetting(final Reseller reseller, final ResellerSettings.ResellerSettingKey key) {
        // Returns the stored reseller value, or the key's own default when no row exists; the
        // default is not persisted.
        ResellerSettings settings = resellerSettingsRepository.findBySettingsKeyAndReseller(key, reseller);
        if (settings != null) {
            return settings.getSettingsValue();
        }
        return key.getDefaultValue();
    }

    @Override
    public ResellerSettings updateResellerSetting(final Reseller reseller, final ResellerSettings.ResellerSettingKey key, String value) {
        // Upsert: an existing row for this reseller and key is updated, otherwise a new row is
        // created and bound to both.
        ResellerSettings resellerSettings = resellerSettingsRepository.findBySettingsKeyAndReseller(key, reseller);
        if (resellerSettings == null) {
            resellerSettings = new ResellerSettings();
            resellerSettings.setReseller(reseller);
            resellerSettings.setSettingsKey(key);
        }
        // The stored notification JSON keeps the email and SMS passwords only in encrypted form.
        // An empty value is stored as an empty string; an unparseable one is refused.
        if (resellerSettings.getSettingsKey() == ResellerSettings.ResellerSettingKey.NOTIFICATION_CONFIG) {
            value = getNotificationConfigWithEncryptedPassword(value);
        }

        resellerSettings.setSettingsValue(value);
        return resellerSettingsRepository.save(resellerSettings);
    }

    @Override
    public List<GroupSettings> getGroupSettings(final UserGroup userGroup) {
        return groupSettingsRepository.findByUserGroup(userGroup);
    }

    @Override
    public String getGroupSetting(final UserGroup userGroup, final GroupSettings.GroupSettingKey key) {
        // Stored value if present, else the key's default; nothing is written.
        GroupSettings settings = groupSettingsRepository.findBySettingsKeyAndUserGroup(key, userGroup);
        if (settings != null) {
            return settings.getSettingsValue();
        }
        return key.getDefaultValue();
    }

    @Override
    public GroupSettings updateGroupSetting(final UserGroup userGroup, final GroupSettings.GroupSettingKey key, final String value) {
        GroupSettings groupSettings = groupSettingsRepository.findBySettingsKeyAndUserGroup(key, userGroup);
        if (groupSettings == null) {
            groupSettings = new GroupSettings();
            groupSettings.setUserGroup(userGroup);
            groupSettings.setSettingsKey(key);
        }
        // A null value stores the key default rather than null, so the row always carries a
        // concrete value.
        if (value == null) {
            groupSettings.setSettingsValue(key.getDefaultValue());
        } else {
            groupSettings.setSettingsValue(value);
        }
        return groupSettingsRepository.save(groupSettings);
    }

    @Override
    public void resetGroupSettings(final UserGroup userGroup) {
        // Only rows that already exist are reset; keys without a row are untouched and still
        // resolve to the default through getGroupSetting.
        List<GroupSettings> groupSettings = groupSettingsRepository.findByUserGroup(userGroup);
        groupSettings.forEach(setting -> setting.setSettingsValue(setting.getSettingsKey().getDefaultValue()));
        groupSettingsRepository.saveAll(groupSettings);
    }

    @Override
    public Task getDefaultTask(final Customer customer) {
        // Both settings are parsed as seconds; a non-numeric stored value makes Long.valueOf throw
        // NumberFormatException.
        Long shiftStartTime = Long.valueOf(getCustomerSettings(customer, SettingsKey.SHIFT_START_TIME));
        Long shiftEndTime = Long.valueOf(getCustomerSettings(customer, SettingsKey.SHIFT_END_TIME));

        Task task = new Task();
        task.setName("default");
        task.setDescription("default task");
        task.setStartTimeSeconds(shiftStartTime);
        task.setRestrictCheckin(false);
        task.setEndTimeSeconds(shiftEndTime);
        task.setCheckinStart(shiftStartTime);
        task.setCheckinEnd(task.getEndTimeSeconds());
        task.setCheckoutStart(task.getStartTimeSeconds());
        task.setRestrictCheckout(false);
        task.setCheckoutEnd(task.getEndTimeSeconds());
        // A start later than the end means the shift crosses midnight, so a day is added. Example:
        // start 79200 (22:00), end 21600 (06:00) gives 86400 + (21600 - 79200) = 28800, eight
        // hours.
        task.setWorkHours(((shiftStartTime.longValue() > shiftEndTime.longValue()) ? (24 * 60 * 60) : 0)
                + (shiftEndTime - shiftStartTime));
        task.setLimitOT(false);
        task.setRestrictOT(false);
        task.setMaxOT(0L);
        // Overtime starts and ends at the shift end and maxOT is 0, so the default task allows no
        // overtime window.
        task.setOtStart(task.getEndTimeSeconds());
        task.setOtEnd(task.getEndTimeSeconds());
        return task;
    }

    @Override
    public boolean isLicensesEnabled(final Device device) {
        // Uses the full device, customer and default precedence; any value other than "true"
        // (ignoring case) counts as disabled.
        return Boolean.parseBoolean(getMergedDeviceSetting(device, SettingsKey.LICENSE_ENABLED));
    }

    /**
     * This API retrieves devices settings with device overridable settings
     *
     * @param device the device
     * @return Set of {@link DeviceSetting}
     */
    @Override
    public Set<DeviceSetting> getMergedDeviceSettingsOld(final Device device) {
        Set<DeviceSetting> deviceSettings = new HashSet<>();
        // Initialize with default system settings
        for (SettingsKey key : SettingsKey.values()) {
            // This variant only considers keys with version below 1, at every layer.
            if (key.getVersion() < 1) {
                DeviceSetting setting = new DeviceSetting(key, getDefaultValue(key, device));
                deviceSettings.add(setting);
            }
        }

        // Override with customer default settings
        List<CustomerSettings> customerSettings = customerSettingsRepository.findByCustomer(device.getCustomer());
        for (CustomerSettings customerSetting : customerSettings) {
            if (customerSetting.getSettingsKey().getVersion() < 1) {
                DeviceSetting deviceSetting = new DeviceSetting(
                        customerSetting.getSettingsKey(),
                        customerSetting.getSettingsValue());
                // Set.add returns false when an equal setting is already present; removing it
                // first and then adding lets the later layer's value replace the earlier one.
                if (!deviceSettings.add(deviceSetting)) {
                    deviceSettings.remove(deviceSetting);
                    deviceSettings.add(deviceSetting);
                }
            }
        }

        // Runs between the customer and device layers, so device-level values can still override
        // the forced capture mode.
        overrideCustomerDefaultSettings(device, deviceSettings);

        // Override with device individual settings
        List<DeviceConfiguration> deviceConfigurations = deviceConfigurationRepository
                .findByAssignedDeviceAndCustomerAndDeletedDateIsNull(device, device.getCustomer());
        for (DeviceConfiguration deviceConfig : deviceConfigurations) {
            if (deviceConfig.getDeviceSettingKey().getVersion() < 1) {
                DeviceSetting deviceSetting = new DeviceSetting(
                        deviceConfig.getDeviceSettingKey(),
                        deviceConfig.getDeviceSettingValue());
                if (!deviceSettings.add(deviceSetting)) {
                    deviceSettings.remove(deviceSetting);
                    deviceSettings.add(deviceSetting);
                }
            }
        }
        return deviceSettings;
    }

    /**
     * This API retrieves devices settings with device overridable settings
     *
     * @param device the device
     * @return Set of {@link DeviceSetting}
     */
    @Override
    public Set<DeviceSetting> getMergedDeviceSettings(final Device device) {
        Set<DeviceSetting> deviceSettings = new HashSet<>();
        // Initialize with default system settings
        for (SettingsKey key : SettingsKey.values()) {
            // Unlike the old variant, every SettingsKey is seeded, whatever its version.
            DeviceSetting setting = new DeviceSetting(key, getDefaultValue(key, device));
            deviceSettings.add(setting);
        }

        // Override with customer default settings
        List<CustomerSettings> customerSettings = customerSettingsRepository.findByCustomer(device.getCustomer());
        for (CustomerSettings customerSetting : customerSettings) {
            DeviceSetting deviceSetting = new DeviceSetting(
                    customerSetting.getSettingsKey(),
                    customerSetting.getSettingsValue());
            if (!deviceSettings.add(deviceSetting)) {
                deviceSettings.remove(deviceSetting);
                deviceSettings.add(deviceSetting);
            }
        }

        // Override with device individual settings
        List<DeviceConfiguration> deviceConfigurations = deviceConfigurationRepository
                .findByAssignedDeviceAndCustomerAndDeletedDateIsNull(device, device.getCustomer());

        // Called after the device rows are fetched but before they are applied, so device values
        // still take precedence over the forced capture mode.
        overrideCustomerDefaultSettings(device, deviceSettings);
        for (DeviceConfiguration deviceConfig : deviceConfigurations) {
            DeviceSetting deviceSetting = new DeviceSetting(
                    deviceConfig.getDeviceSettingKey(),
                    deviceConfig.getDeviceSettingValue());
            if (!deviceSettings.add(deviceSetting)) {
                deviceSettings.remove(deviceSetting);
                deviceSettings.add(deviceSetting);
            }
        }
        return deviceSettings;
    }

    /**
     * This API retrieves the last update modified time of setting.
     *
     * @param device the device
     * @return {@link Date}
     */
    @Override
    public Date lastDeviceSettingsUpdatedTime(final Device device) {
        // Starts at the epoch, so a customer and device with no settings rows yield Date(0) rather
        // than null.
        Date maxModifiedAt = new Date(0);
        Date temp = customerSettingsRepository.getLastUpdatedTime(device.getCustomer());
        if (temp != null) {
            maxModifiedAt = temp;
        }
        temp = deviceConfigurationRepository.getLastUpdatedTime(device, device.getCustomer());
        // Keeps whichever of the customer and device timestamps is later, giving the most recent
        // change that could affect the merged settings.
        if (temp != null && temp.after(maxModifiedAt)) {
            maxModifiedAt = temp;
        }
        return maxModifiedAt;
    }

    @Override
    public String getMergedDeviceSetting(final Device device, final SettingsKey key) {
        // Device rows are consulted only for overridable keys; for other keys a device row is
        // ignored even if present.
        if (SettingsKey.getDeviceOverridableKeys().contains(key)) {
            DeviceConfiguration deviceConfiguration = deviceConfigurationRepository
                    .findByAssignedDeviceAndCustomerAndDeviceSettingKey(device, device.getCustomer(), key);
            // A row with a deletedDate is a soft-deleted override and falls through to the
            // customer value.
            if (deviceConfiguration != null && deviceConfiguration.getDeletedDate() == null) {
                return deviceConfiguration.getDeviceSettingValue();
            }
        }
        CustomerSettings customerSetting = customerSettingsRepository.findBySettingsKeyAndCustomer(key, device.getCustomer());
        if (customerSetting != null) {
            return customerSetting.getSettingsValue();
        }
        // Uses the device-aware default, so VISITOR_CONTROL devices get "true" for
        // ENABLE_SELF_ENROLLMENT.
        return getDefaultValue(key, device);
    }

    @Override
    public String getCustomerSettings(final Customer customer, final SettingsKey key) {
        CustomerSettings customerSetting = customerSettingsRepository.findBySettingsKeyAndCustomer(key, customer);
        if (customerSetting != null) {
            return customerSetting.getSettingsValue();
        }
        // Uses the default that does not depend on a device, so no application-specific default
        // applies here.
        return getDefaultValue(key);
    }

    @Override
    public List<CustomerSettings> getCustomerSettings(final Customer customer) {
        List<CustomerSettings> customerSettings = customerSettingsRepository.findByCustomer(customer);

        for (CustomerSettings cs : customerSettings) {
            // Passwords are stripped from notification JSON before it is returned; an empty value
            // is left as is.
            if (cs.getSettingsKey() == SettingsKey.NOTIFICATION_CONFIG && cs.getSettingsValue() != null && !cs.getSettingsValue().isEmpty()) {
                cs.setSettingsValue(getNotificationConfigWithoutPassword(cs.getSettingsValue()));
            }
        }
        // Adds a default entry for each key the list does not already contain according to
        // CustomerSettings equality; these default entries are not saved.
        for (SettingsKey setting : SettingsKey.values()) {
            CustomerSettings cSetting = new CustomerSettings();
            cSetting.setSettingsKey(setting);
            cSetting.setSettingsValue(getDefaultValue(setting));
            if (!customerSettings.contains(cSetting)) {
                customerSettings.add(cSetting);
            }
        }
        return customerSettings;
    }

    @Override
    public List<CustomerSettings> getUserSettings(final Customer customer) {
        List<CustomerSettings> settings = new ArrayList<>();
        // Only the keys in CustomerSettings.userSettings are returned, in that order, as the
        // stored row or an unsaved default.
        for (SettingsKey setting : CustomerSettings.userSettings) {
            CustomerSettings value = customerSettingsRepository.findBySettingsKeyAndCustomer(setting, customer);
            if (value == null) {
                value = new CustomerSettings();
                value.setSettingsKey(setting);
                value.setSettingsValue(getDefaultValue(setting));
                settings.add(value);
            } else {
                settings.add(value);
            }
        }
        return settings;
    }

    /**
     * This API updates the respective setting value of supplied settings key
     *
     * @param key Identifier of setting.
     * @param value Value of the setting.
     * @return Updated setting.
     */
    @Override
    @Transactional
    public CustomerSettings updateSetting(final SettingsKey key, String value, final Customer customer) {
        // A null value stores the key default; this happens before encryption, so a null
        // notification config becomes its default string and is then parsed.
        if (value == null) {
            value = getDefaultValue(key);
        }
        CustomerSettings customerSettings = customerSettingsRepository.findBySettingsKeyAndCustomer(key, customer);
        if (customerSettings == null) {
            customerSettings = new CustomerSettings();
            customerSettings.setCustomer(customer);
            customerSettings.setSettingsKey(key);
        }
        if (customerSettings.getSettingsKey() == SettingsKey.NOTIFICATION_CONFIG) {
            value = getNotificationConfigWithEncryptedPassword(value);
        }

        customerSettings.setSettingsValue(value);
        return customerSettingsRepository.save(customerSettings);
    }

    @Override
    @Transactional
    public void resetSettings(final Customer customer) {
        List<CustomerSettings> customerSettings = customerSettingsRepository.findByCustomer(customer);
        // Only existing rows are rewritten with defaults; the device-independent default is used.
        customerSettings.forEach(setting -> setting.setSettingsValue(getDefaultValue(setting.getSettingsKey())));
        customerSettingsRepository.saveAll(customerSettings);
    }

    @Override
    public AllowDefaultShift allowDefaultShiftWhanOtherShiftsAvailable(final Customer customer) {
        // The stored string must be an exact AllowDefaultShift constant name, otherwise valueOf
        // throws IllegalArgumentException.
        return AllowDefaultShift.valueOf(getCustomerSettings(customer, SettingsKey.DEFAULT_WITH_OTHER_SHIFTS));
    }

    /**
     * This API updates the respective setting value of supplied device specific
     * setting key
     *
     * @param key Identifier of setting.
     * @param value Value of the setting.
     * @return Updated setting.
     */
    @Override
    public DeviceConfiguration setDeviceConfiguration(
            final Device device,
            final Customer customer,
            final SettingsKey key,
            final String value) {
        // Returns null without writing when the key cannot be overridden per device.
        if (!SettingsKey.getDeviceOverridableKeys().contains(key)) {
            return null;
        }
        DeviceConfiguration deviceConfiguration = deviceConfigurationRepository
                .findByAssignedDeviceAndCustomerAndDeviceSettingKey(device, customer, key);
        // A null value removes the override by setting deletedDate rather than deleting the row;
        // lookups that check deletedDate then ignore it.
        if (value == null) {
            if (deviceConfiguration != null) {
                deviceConfiguration.setDeletedDate(new Date());
                deviceConfigurationRepository.save(deviceConfiguration);
            }
            return null;
        }
        if (deviceConfiguration == null) {
            deviceConfiguration = new DeviceConfiguration();
            deviceConfiguration.setCustomer(customer);
            deviceConfiguration.setAssignedDevice(device);
            deviceConfiguration.setDeviceSettingKey(key);
        }
        deviceConfiguration.setDeviceSettingValue(value);
        // Clearing deletedDate brings a previously soft-deleted row back into use with the new
        // value.
        deviceConfiguration.setDeletedDate(null);
        return deviceConfigurationRepository.save(deviceConfiguration);
    }

    /**
     * This API removes device configurations from repository
     *
     * @param device the device
     */
    @Override
    public void removeDeviceConfigurations(final Device device) {
        // Physically deletes all of the device's configuration rows, soft-deleted ones included,
        // unlike the null-value path of setDeviceConfiguration.
        deviceConfigurationRepository.deleteByCustomerAndAssignedDevice(device.getCustomer(), device);
    }

    @Override
    public List<DeviceTokenSetting> getTokenSettings(final ActionToken actionToken) {
        return deviceTokenSettingsRepository.findByActionToken(actionToken);
    }

    /**
     * MAP_TYPE and MAP_API_KEY take their defaults from injected properties; every other key uses
     * the enum's own default.
     */
    private String getDefaultValue(final SettingsKey key) {
        String defaultValue = "";
        if (key == SettingsKey.MAP_TYPE) {
            defaultValue = mapRegion;
        } else if (key == SettingsKey.MAP_API_KEY) {
            defaultValue = mapApiKey;
        } else {
            defaultValue = key.getDefaultValue();
        }
        return defaultValue;
    }

    /**
     * Same as the single-argument version, plus a per-application rule: self-enrollment defaults
     * to "true" for VISITOR_CONTROL devices.
     */
    private String getDefaultValue(final SettingsKey key, final Device device) {
        String defaultValue = "";
        if (key == SettingsKey.MAP_TYPE) {
            defaultValue = mapRegion;
        } else if (key == SettingsKey.MAP_API_KEY) {
            defaultValue = mapApiKey;
        } else if (key == SettingsKey.ENABLE_SELF_ENROLLMENT && device.getApplication() == Application.VISITOR_CONTROL) {
            defaultValue = String.valueOf(true);
        } else {
            defaultValue = key.getDefaultValue();
        }
        return defaultValue;
    }

    private String getNotificationConfigWithEncryptedPassword(String notificationConfigString) {
        // Unknown JSON properties are ignored, so extra fields do not cause a failure and are
        // dropped when the object is written back.
        ObjectMapper objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            if (notificationConfigString == null || notificationConfigString.isEmpty()) {
                return "";
            }
            NotificationConfig notificationConfig = objectMapper.readValue(notificationConfigString,
                    NotificationConfig.class);
            if (notificationConfig == null) {
                return "";
            }

            // Only the email and SMS sub-objects are touched; a config with neither is written
            // back without changes to any password.
            EmailConfig emailConfig = notificationConfig.getEmailConfig();
            if (emailConfig != null) {
                emailConfig.setPassword(CryptoUtil.encryptString(emailConfig.getPassword()));
                notificationConfig.setEmailConfig(emailConfig);
            }

            SmsConfig smsConfig = notificationConfig.getSmsConfig();
            if (smsConfig != null) {
                smsConfig.setPassword(CryptoUtil.encryptString(smsConfig.getPassword()));
                notificationConfig.setSmsConfig(smsConfig);
            }
            return objectMapper.writeValueAsString(notificationConfig);
        } catch (IOException e) {
            // A parse or write failure is logged and thrown, so the caller stores nothing.
            LoggerUtil.logError(TAG, "Failed to parse the json string", e);
            throw new IllegalArgumentException("Invalid notification configuration", e);
        }
    }

    /**
     * Passwords are set to null rather than removed, so the serialized JSON still carries password
     * fields with null values.
     */
    private String getNotificationConfigWithoutPassword(String settingsValue) {
        ObjectMapper objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            if (settingsValue == null || settingsValue.isEmpty()) {
                return "";
            }
            NotificationConfig notificationConfig = objectMapper.readValue(settingsValue,
                    NotificationConfig.class);
            if (notificationConfig == null) {
                return "";
            }

            EmailConfig emailConfig = notificationConfig.getEmailConfig();
            if (emailConfig != null) {
                emailConfig.setPassword(null);
                notificationConfig.setEmailConfig(emailConfig);
            }

            SmsConfig smsConfig = notificationConfig.getSmsConfig();
            if (smsConfig != null) {
                smsConfig.setPassword(null);
                notificationConfig.setSmsConfig(smsConfig);
            }
            return objectMapper.writeValueAsString(notificationConfig);
        } catch (IOException e) {
            // Unlike the encrypting path, a failure here is only logged and the method returns an
            // empty string, so one bad stored value does not fail the listing.
            LoggerUtil.logError(TAG, "Failed to parse the json string", e);
        }
        return "";
    }
}
