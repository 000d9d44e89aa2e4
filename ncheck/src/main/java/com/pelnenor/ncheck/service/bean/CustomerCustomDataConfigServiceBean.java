/*
 * Resolves per-customer configuration data: the customer's stored copy is tried first through
 * CustomDataConfigService, and a classpath resource is used when nothing is stored. Each fallback
 * that builds a path from a caller-supplied name runs it through isWithin before reading it, so
 * the cleaned path has to stay under the expected classpath folder. getConfig merges default and
 * customer arrays keyed by "name", so customer entries replace defaults. getNotificationConfig
 * searches customer entries before defaults. setCustomConfig is the only write, and it goes
 * straight to the repository.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.repository.CustomDataConfigRepository;
import com.pelnenor.ncheck.service.CustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.util.ResourceUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CustomerCustomDataConfigServiceBean implements CustomerCustomDataConfigService {

    private static final Logger LOGGER = LogManager.getLogger(CustomerCustomDataConfigServiceBean.class);

    @Autowired
    private CustomDataConfigRepository customDataConfigRepository;

    @Autowired
    private CustomDataConfigService customDataConfigService;

    @Override
    public CustomDataConfig getCustomConfig(Customer customer, CustomDataType customDatatype) {
        final CustomDataConfig customDataConfig = customDataConfigService.getCustomConfig(customer, customDatatype);

        // When nothing is stored, an unsaved config is built from a classpath file named after the
        // enum constant. For a constant X, the formatted path is "classpath:/X.json". The object
        // is not persisted and has no id. If the file cannot be read, the stored value, null, is
        // returned.
        if (customDataConfig == null) {
            final byte[] defaultConfig = ResourceUtil
                    .readFileToBytes(String.format("%s/%s", "classpath:", customDatatype.name() + ".json"));

            if (defaultConfig != null) {
                final CustomDataConfig config = new CustomDataConfig();
                config.setCustomer(customer);
                config.setConfigJson(new String(defaultConfig, StandardCharsets.UTF_8));
                config.setCustomDataType(customDatatype);
                return config;
            }
        }
        return customDataConfig;
    }

    @Override
    public CustomDataConfig setCustomConfig(Customer customer, CustomDataType customDatatype, String customDataConfig) {
        // Upsert: an existing row for this customer and type is reused, so repeated calls
        // overwrite its JSON rather than add rows. A new row gets customer and type before the
        // JSON is set, and both cases are saved.
        CustomDataConfig config = customDataConfigRepository.findByCustomerAndCustomDataType(customer, customDatatype);
        if (config == null) {
            config = new CustomDataConfig();
            config.setCustomer(customer);
            config.setCustomDataType(customDatatype);
        }
        config.setConfigJson(customDataConfig);
        config = customDataConfigRepository.save(config);
        return config;
    }

    @Override
    public byte[] getTemplate(Customer customer, String templateName, String templateType) {
        // A null customer skips the stored lookup and goes straight to the classpath default.
        if (customer != null) {
            final byte[] template = customDataConfigService.getUITemplate(customer, templateType, templateName);
            if (template != null) {
                return template;
            }
        }

        // Fallback to default config
        final String templatePath;
        // With no type, the file sits directly under the folder, e.g.
        // "classpath:config/ui_template/a.html". Otherwise the type is a subfolder, e.g.
        // "classpath:config/ui_template/email/a.html".
        if (templateType == null) {
            templatePath = String.format("%s/%s", "classpath:config/ui_template", templateName);
        } else {
            templatePath = String.format("%s/%s/%s", "classpath:config/ui_template", templateType, templateName);
        }
        // Blocks names that climb out of the folder. For templateName "../x" the path cleans to
        // "classpath:config/x", which does not start with "classpath:config/ui_template/", so null
        // is returned without reading.
        if (!isWithin("classpath:config/ui_template", templatePath)) {
            return null;
        }
        return ResourceUtil.readFileToBytes(templatePath);
    }

    /**
     * cleanPath resolves "." and ".." segments before the prefix test. Appending "/" to the base
     * stops a sibling folder such as "classpath:config/ui_template2" from matching.
     */
    private static boolean isWithin(String base, String path) {
        return StringUtils.cleanPath(path).startsWith(base + "/");
    }

    @Override
    public byte[] getLocale(Customer customer, String localeName) {
        // Same order as getTemplate: stored locale for a non-null customer, then the classpath
        // file under config/locale guarded by isWithin.
        if (customer != null) {
            final byte[] locale = customDataConfigService.getLocale(customer, localeName);
            if (locale != null) {
                return locale;
            }
        }

        // Fallback to default config
        final String localePath = String.format("%s/%s", "classpath:config/locale", localeName);
        if (!isWithin("classpath:config/locale", localePath)) {
            return null;
        }
        return ResourceUtil.readFileToBytes(localePath);
    }

    @Override
    public Collection<JsonNode> getConfig(Customer customer, String configName) {
        // Defaults are loaded first and customer entries second, so a customer entry with the same
        // name overwrites the default in the map. Example: defaults a,b and customer b,c give a
        // (default), b (customer), c. The returned values follow HashMap order, not file order.
        final String defaultConfig = ResourceUtil.readFileToString("classpath:config/ResourceConfig.json");
        final JSONObject jsonObject = new JSONObject(defaultConfig);
        JSONArray jsonArray = null;
        // A config name absent from the defaults leaves the array null, so only customer entries
        // can contribute.
        if (jsonObject.has(configName)) {
            jsonArray = jsonObject.getJSONArray(configName);
        }
        final Map<String, JsonNode> configs = new HashMap<>();
        final ObjectMapper objectMapper = new ObjectMapper();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject configObject = jsonArray.getJSONObject(i);
                // Entries without a "name" key are dropped, since the name is the merge key.
                if (configObject.has("name")) {
                    try {
                        // Each org.json object is re-parsed through its string form into a Jackson
                        // tree. A parse failure prints the trace and skips only that entry.
                        configs.put(configObject.getString("name"), objectMapper.readTree(configObject.toString()));
                    } catch (final JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The customer layer is applied after the defaults, which is what lets it override them.
        jsonArray = customDataConfigService.getConfig(customer, configName);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject configObject = jsonArray.getJSONObject(i);
                if (configObject.has("name")) {
                    try {
                        configs.put(configObject.getString("name"), objectMapper.readTree(configObject.toString()));
                    } catch (final JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return configs.values();
    }

    @Override
    public String getFileContent(Customer customer, String fileName) {
        final byte[] content = customDataConfigService.getFileContent(customer, fileName);
        if (content != null) {
            // Stored content is returned as UTF-8 text; only a null result falls through to the
            // classpath.
            return new String(content, StandardCharsets.UTF_8);
        }

        final String filePath = "classpath:config/" + fileName;
        // The base "classpath:config" becomes "classpath:config/" in isWithin, so a name like
        // "../secret" cleans outside it and yields null.
        if (!isWithin("classpath:config", filePath)) {
            return null;
        }
        return ResourceUtil.readFileToString(filePath);
    }

    @Override
    public NotificationService.NotificationTypeConfig getNotificationConfig(Customer customer,
            NotificationMessage.NotificationType notificationType, NotificationMessage.MessageType messageType) {
        final ObjectMapper objectMapper = new ObjectMapper();
        // The first customer entry matching both notificationType and messageType by enum name is
        // returned. If that entry fails to deserialize, the error is logged and the loop continues
        // with later entries, then with the defaults.
        JSONArray jsonArray = customDataConfigService.getConfig(customer, "notificationConfiguration");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject configObject = jsonArray.getJSONObject(i);
                if (configObject.has("notificationType") && configObject.getString("notificationType").equals(notificationType.name())
                        && configObject.has("messageType") && configObject.getString("messageType").equals(messageType.name())) {
                    try {
                        return objectMapper.readValue(configObject.toString(), NotificationService.NotificationTypeConfig.class);
                    } catch (final JsonProcessingException e) {
                        LOGGER.error("Failed to read notification type", e);
                    }
                }
            }
        }
        // Fallback to default config
        final String defaultConfig = ResourceUtil.readFileToString("classpath:config/ResourceConfig.json");
        final JSONObject jsonObject = new JSONObject(defaultConfig);
        jsonArray = null;
        if (jsonObject.has("notificationConfiguration")) {
            jsonArray = jsonObject.getJSONArray("notificationConfiguration");
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject configObject = jsonArray.getJSONObject(i);
                if (configObject.has("notificationType") && configObject.getString("notificationType").equals(notificationType.name())
                        && configObject.has("messageType") && configObject.getString("messageType").equals(messageType.name())) {
                    try {
                        return objectMapper.readValue(configObject.toString(), NotificationService.NotificationTypeConfig.class);
                    } catch (final JsonProcessingException e) {
                        LOGGER.error("Failed to read notification type", e);
                    }
                }
            }
        }
        // Null when neither the customer nor the defaults hold a deserializable match.
        return null;
    }

}
