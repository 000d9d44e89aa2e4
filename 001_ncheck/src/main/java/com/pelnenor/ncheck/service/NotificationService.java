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
     * Lombok generates a getter and setter for every field. A class declared inside an interface
     * is implicitly public and static.
     */
    @Getter
    @Setter
    class NotificationTypeConfig {
        private NotificationMessage.NotificationType notificationType;

        private boolean scheduled; //real time or scheduled

        private boolean enabled; //enable disable

        private String headerTemplate;

        private String contentTemplate;

        /**
         * Both parameter maps are String to String, so numbers or dates must be stored as text.
         */
        private Map<String, String> scheduleParameters;

        private Map<String, String> filterParameters;

        private NotificationMessage.MessageType messageType;
    }

	void sendNotifications();
	
	NotificationConfig getNotificationSettings(Customer customer, Reseller reseller);

	List<ControlPanelNotification> getCPNotifications(OAuth2User oAuth2User, String language, boolean unreadOnly, ControlPanelNotification.NotificationType notificationType);

	ControlPanelNotification getCPNotification(Long noticationId, OAuth2User oAuth2User);

	ControlPanelNotification updateCPNotification(ControlPanelNotification entity, boolean markRead);

	void deleteCPNotification(ControlPanelNotification notification);

    void deleteCPNotifications(OAuth2User oAuth2User);

	/**
	 * markRead and markedReadOnly are passed as separate flags. The count is returned as a boxed
	 * Long.
	 */
	Long getCPNotificationsCount(OAuth2User authentication, boolean markRead, boolean markedReadOnly);

    List<ControlPanelNotification> updateCPNotifications(OAuth2User oAuth2User, boolean markRead);

	boolean updateValidatedRecipient(String emailId, String code, String status);

	void deleteOldNotificationDataAsync();

	String getTemplateDataFileContent(Customer customer, String language, String fileName, NotificationMessage.MessageType messageFormat);

	void cancelNotifications(NotificationMessage.NotificationType notificationType, Long referenceId);

	/**
	 * Recipients are given explicitly, and no Customer or Reseller is passed in.
	 */
	void queueAdminEmailNotification(String subject, String contentKey, NotificationMessage.MessageFormat messageFormat, NotificationMessage.NotificationType notificationType, List<FileDataService.DataFile> dataFiles, List<RecipientView> recipients);

	/**
	 * contentParams holds Object values keyed by name. notificationDataId is a boxed Long, and
	 * cpNotification and useErrorMessage are independent flags.
	 */
	void queueNotification(Customer customer, Reseller reseller, NotificationMessage.NotificationType notificationType, Long notificationDataId, Map<String, Object> contentParams, String language,
						   List<FileDataService.DataFile> dataFiles, RecipientView deliveryInfo, boolean useErrorMessage, boolean cpNotification, Date alertDate);
}
