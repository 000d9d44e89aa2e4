/*
 * Declares per-customer lookups and one setter for custom configuration, templates, locale bytes,
 * JSON config nodes, file text and notification settings, each keyed by a Customer plus a type or
 * name.
 */
package com.pelnenor.ncheck.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;

import java.util.Collection;

public interface CustomerCustomDataConfigService {
    CustomDataConfig getCustomConfig(Customer customer, CustomDataType customDatatype);

    /**
     * Takes the config as a raw String and returns a CustomDataConfig.
     */
    public CustomDataConfig setCustomConfig(Customer customer, CustomDataType type, String customDataConfig);

    public byte[] getTemplate(Customer customer, String templateName, String templateType);

    public byte[] getLocale(Customer customer, String name);

    /**
     * Returns Jackson JsonNode items, where CustomDataConfigService.getConfig returns an org.json
     * JSONArray.
     */
    public Collection<JsonNode> getConfig(Customer customer, String name);

    public String getFileContent(Customer customer, String name);

    /**
     * Any NotificationType and MessageType may be passed, whatever the parameter names suggest.
     */
    public NotificationService.NotificationTypeConfig getNotificationConfig(Customer customer, NotificationMessage.NotificationType notificationType,
                                                                            NotificationMessage.MessageType messageType);
}
