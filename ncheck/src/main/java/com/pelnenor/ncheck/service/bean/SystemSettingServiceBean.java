/*
 * Spring service that reads and writes two kinds of key/value settings: system-wide SystemSetting
 * rows and per-customer CustomConfigParam rows. For both kinds, a missing row resolves to the
 * default value declared on its key. The NOTIFICATION_CONFIG setting holds JSON that goes through
 * a Jackson round trip on each path. When it is written, the email and SMS passwords are encrypted
 * before saving. When all settings are listed, those passwords are set to null. The two private
 * JSON helpers are used only by setSetting and getAllSetting.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.custom.CustomConfigParam;
import com.pelnenor.ncheck.bo.custom.CustomConfigParamKey;
import com.pelnenor.ncheck.bo.setting.notification.EmailConfig;
import com.pelnenor.ncheck.bo.setting.notification.NotificationConfig;
import com.pelnenor.ncheck.bo.setting.notification.SmsConfig;
import com.pelnenor.ncheck.repository.CustomConfigParamRepository;
import com.pelnenor.ncheck.repository.SystemSettingRepository;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemSettingServiceBean implements SystemSettingService {

    private static final String TAG = SystemSettingServiceBean.class.getSimpleName();

    @Autowired
    private SystemSettingRepository systemSettingRepository;

    @Autowired
    private CustomConfigParamRepository customConfigParamRepository;

    /**
     * Falls back to the key's own default when no row exists, so a missing setting returns that
     * default instead of null.
     */
    @Override
    public String getSetting(SystemSetting.SystemSettingKey settingKey) {
        SystemSetting settings = systemSettingRepository.findBySettingKey(settingKey);
        if(settings == null) {
          return settingKey.getDefaultValue();
        }
        return settings.getSettingValue();
    }

    /**
     * In the returned list the NOTIFICATION_CONFIG passwords are set to null, and a stored value
     * that cannot be parsed comes back as an empty string. All other settings are returned as
     * stored.
     */
    @Override
    public List<SystemSetting> getAllSetting() {
        List<SystemSetting> systemSettings = systemSettingRepository.findAll();
        for(SystemSetting ss : systemSettings) {
            if(ss.getSettingKey() == SystemSetting.SystemSettingKey.NOTIFICATION_CONFIG && ss.getSettingValue() != null && !ss.getSettingValue().isEmpty()) {
                ss.setSettingValue(getNotificationConfigWithoutPassword(ss.getSettingValue()));
            }
        }
        return systemSettings;
    }

    /**
     * Creates the row when the key is new and otherwise overwrites its value. On both branches, a
     * NOTIFICATION_CONFIG parse failure throws before save is reached, so nothing is written.
     */
    @Override
    @Transactional
    public void setSetting(SystemSetting.SystemSettingKey key, String value) {
        SystemSetting setting = systemSettingRepository.findBySettingKey(key);
        if(setting == null) {
            setting = new SystemSetting();
            setting.setSettingKey(key);
            //encrypt password in NOTIFICATION_CONFIG
            if (key == SystemSetting.SystemSettingKey.NOTIFICATION_CONFIG) {
                value = getNotificationConfigWithEncryptedPassword(value);
            }
            setting.setSettingValue(value);
        }
        else {
            //encrypt password in NOTIFICATION_CONFIG
            if (setting.getSettingKey() == SystemSetting.SystemSettingKey.NOTIFICATION_CONFIG) {
                // The JSON is parsed and written out again. Properties NotificationConfig does not
                // map are dropped, empty input is stored as an empty string, and unparseable input
                // is refused.
                value = getNotificationConfigWithEncryptedPassword(value);
            }
            setting.setSettingValue(value);
        }
        systemSettingRepository.save(setting);
    }

    /**
     * Returns the customer's stored value if a row exists, otherwise the key's default. A customer
     * with no row for a key therefore behaves as if that key had been reset.
     */
    @Override
    public String getCustomSettings(Customer customer, CustomConfigParamKey key) {
        CustomConfigParam customSetting = customConfigParamRepository.findBySettingsKeyAndCustomer(key, customer);
        if (customSetting != null) {
            return customSetting.getSettingsValue();
        }
        return key.getDefaultValue();
    }

    /**
     * Returns only the rows stored for this customer. Keys that were never set are absent from the
     * list rather than filled in with defaults.
     */
    @Override
    public List<CustomConfigParam> getCustomSettings(Customer customer) {
        List<CustomConfigParam> customSettings = customConfigParamRepository.findByCustomer(customer);
        return customSettings;
    }

    /**
     * A null value is replaced by the key's default before storing, so passing null resets a
     * single key. The row is created for this customer and key when it is missing.
     */
    @Override
    @Transactional
    public CustomConfigParam updateCustomSetting(CustomConfigParamKey key, String value, Customer customer) {
        if (value == null) {
            value = key.getDefaultValue();
        }
        CustomConfigParam customSettings = customConfigParamRepository.findBySettingsKeyAndCustomer(key, customer);
        if (customSettings == null) {
            customSettings = new CustomConfigParam();
            customSettings.setCustomer(customer);
            customSettings.setSettingsKey(key);
        }
        customSettings.setSettingsValue(value);
        return customConfigParamRepository.save(customSettings);
    }

    /**
     * Only keys that already have a row are rewritten to their defaults. Keys without a row
     * already resolve to defaults through getCustomSettings, so no rows are created here.
     */
    @Override
    @Transactional
    public void resetCustomSettings(Customer customer) {
        List<CustomConfigParam> customSettings = customConfigParamRepository.findByCustomer(customer);
        customSettings.forEach(setting -> setting.setSettingsValue(setting.getSettingsKey().getDefaultValue()));
        customConfigParamRepository.saveAll(customSettings);
    }

    /**
     * Parses the JSON into NotificationConfig, replaces each email and SMS password that is
     * present with its CryptoUtil encryption, and serializes the object again. Unknown JSON
     * properties are ignored instead of causing a failure.
     */
    private String getNotificationConfigWithEncryptedPassword(String notificationConfigString) {
        ObjectMapper objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            if (notificationConfigString == null || notificationConfigString.isEmpty()) {
                return "";
            }
            NotificationConfig notificationConfig = objectMapper.readValue(notificationConfigString, NotificationConfig.class);
            // Jackson returns null for the JSON literal null; that input is stored as an empty
            // string, the same as empty input.
            if (notificationConfig == null) {
                return "";
            }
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
            LoggerUtil.logError(TAG, "Failed to parse the json string", e);
            throw new IllegalArgumentException("Invalid notification configuration", e);
        }
    }

    /**
     * Same parse-and-rewrite steps as the encrypting helper, but it sets both passwords to null so
     * getAllSetting does not expose them.
     */
    private String getNotificationConfigWithoutPassword(String settingsValue) {
        ObjectMapper objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            if (settingsValue == null || settingsValue.isEmpty()) {
                return "";
            }
            NotificationConfig notificationConfig = objectMapper.readValue(settingsValue, NotificationConfig.class);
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
            LoggerUtil.logError(TAG, "Failed to parse the json string", e);
            return "";
        }
    }
}
