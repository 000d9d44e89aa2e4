/*
 * Builds a read-only view of notification settings from a NotificationConfig. The mail and SMS
 * parts are copied field by field without their passwords, while the control-panel settings are
 * passed through as the same object.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.setting.notification.CPNotificationConfig;
import com.pelnenor.ncheck.bo.setting.notification.EmailConfig;
import com.pelnenor.ncheck.bo.setting.notification.NotificationConfig;
import com.pelnenor.ncheck.bo.setting.notification.SmsConfig;

/**
 * The effective notification settings as shown to a customer. The mail and SMS settings are
 * copies without their passwords; a part missing from the source (or a null source) stays null.
 */
public class NotificationConfigView {

	private final EmailConfig emailConfig;

	private final SmsConfig smsConfig;

	private final CPNotificationConfig cpNotificationConfig;

	/**
	 * Each part is handled on its own. For example, a source holding only an SMS config yields
	 * null mail settings, an SMS copy with host, port and user name, and whatever control-panel
	 * settings the source has.
	 */
	public NotificationConfigView(NotificationConfig notificationConfig) {
		EmailConfig email = notificationConfig != null ? notificationConfig.getEmailConfig() : null;
		SmsConfig sms = notificationConfig != null ? notificationConfig.getSmsConfig() : null;
		this.emailConfig = email != null ? copyWithoutPassword(email) : null;
		this.smsConfig = sms != null ? copyWithoutPassword(sms) : null;
		this.cpNotificationConfig = notificationConfig != null ? notificationConfig.getCpNotificationConfig() : null;
	}

	/**
	 * Builds a new object instead of clearing the source's password, so the stored config keeps
	 * its encrypted password and the copy's password stays null. A field later added to
	 * EmailConfig is dropped unless it is copied here too.
	 */
	private static EmailConfig copyWithoutPassword(EmailConfig source) {
		EmailConfig copy = new EmailConfig();
		copy.setHost(source.getHost());
		copy.setPort(source.getPort());
		copy.setUserName(source.getUserName());
		copy.setSender(source.getSender());
		copy.setSslEnabled(source.isSslEnabled());
		copy.setAuthentication(source.isAuthentication());
		return copy;
	}

	/**
	 * Copies only host, port and user name, leaving the new object's password null and the source
	 * untouched.
	 */
	private static SmsConfig copyWithoutPassword(SmsConfig source) {
		SmsConfig copy = new SmsConfig();
		copy.setHost(source.getHost());
		copy.setPort(source.getPort());
		copy.setUserName(source.getUserName());
		return copy;
	}

	public EmailConfig getEmailConfig() {
		return emailConfig;
	}

	public SmsConfig getSmsConfig() {
		return smsConfig;
	}

	/**
	 * Returns the source's own object, so any change made through it reaches the source config.
	 */
	public CPNotificationConfig getCpNotificationConfig() {
		return cpNotificationConfig;
	}
}
