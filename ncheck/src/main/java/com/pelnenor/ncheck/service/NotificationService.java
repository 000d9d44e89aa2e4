/*
 * Declares notification handling. It queues messages for a customer or reseller or for admins,
 * sends the queued notifications, reads and updates ControlPanelNotification records per
 * OAuth2User, and loads templates and settings. NotificationTypeConfig groups the options kept per
 * notification type: timing, on/off state, header and content templates, schedule and filter
 * parameters, and message type.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.setting.notification.NotificationConfig;
import com.pelnenor.ncheck.bo.view.RecipientView;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Service class for notifications
 */
public interface NotificationService {

    /**
     * Lombok generates a getter and setter for every field. As a class nested in an interface, it
     * is implicitly public and static, so it can be created without an implementing instance.
     */
    @Getter
    @Setter
    class NotificationTypeConfig {
        private NotificationMessage.NotificationType notificationType;

        private boolean scheduled; //real time or scheduled

        private boolean enabled; //enable disable

        /**
         * Header and content templates are kept apart as two strings, so the header and body of
         * one notification type can be set separately.
         */
        private String headerTemplate;

        private String contentTemplate;

        /**
         * Both parameter maps hold string values keyed by string names; no typed values are kept
         * here.
         */
        private Map<String, String> scheduleParameters;

        private Map<String, String> filterParameters;

        private NotificationMessage.MessageType messageType;
    }

	void sendNotifications();
	
	NotificationConfig getNotificationSettings(Customer customer, Reseller reseller);

	/**
	 * isRead is a String here, while getCPNotificationsCount takes it as a boolean, so the two
	 * calls do not accept the same argument type.
	 */
	List<ControlPanelNotification> getCPNotifications(OAuth2User oAuth2User, String isRead, boolean isDeleted, ControlPanelNotification.NotificationType notificationType);

	ControlPanelNotification getCPNotification(Long notificationId, OAuth2User oAuth2User);

	ControlPanelNotification updateCPNotification(ControlPanelNotification entity, boolean isRead);

	void deleteCPNotification(ControlPanelNotification notification);

    void deleteCPNotifications(OAuth2User oAuth2User);

	/**
	 * isRead and isDeleted are passed as separate flags. The count is returned as a boxed
	 * Long.
	 */
	Long getCPNotificationsCount(OAuth2User oAuth2User, boolean isRead, boolean isDeleted);

    /**
     * Takes a user and a single read flag and returns a List of ControlPanelNotification.
     */
    List<ControlPanelNotification> updateCPNotifications(OAuth2User oAuth2User, boolean isRead);

	boolean updateValidatedRecipient(String systemId, String email, String hash);

	void deleteOldNotificationDataAsync();

	/**
	 * Returns template content as a String, chosen by path, template name and MessageType for the
	 * customer.
	 */
	String getTemplateDataFileContent(Customer customer, String path, String template, NotificationMessage.MessageType messageType);

	void cancelNotifications(NotificationMessage.NotificationType notificationType, Long objectId);

	/**
	 * The admin form takes an explicit subject, content and recipient list and no Customer or
	 * Reseller, unlike queueNotification.
	 */
	void queueAdminEmailNotification(String subject, String content, NotificationMessage.MessageFormat messageFormat, NotificationMessage.NotificationType notificationType, List<FileDataService.DataFile> dataFiles, List<RecipientView> recipients);

	/**
	 * contentParams holds Object values keyed by name. objectId is a boxed Long, and
	 * override and validateRecipient are independent flags.
	 */
	void queueNotification(Customer customer, Reseller reseller, NotificationMessage.NotificationType notificationType, Long objectId, Map<String, Object> contentParams, String path,
						   List<FileDataService.DataFile> dataFiles, RecipientView recipientView, boolean validateRecipient, boolean override, Date sendAt);
}
