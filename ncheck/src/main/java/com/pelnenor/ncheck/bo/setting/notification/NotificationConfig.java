package com.pelnenor.ncheck.bo.setting.notification;

/**
 * Notification settings stored as JSON in the NOTIFICATION_CONFIG setting of the system, a
 * reseller or a customer: the mail server, the SMS gateway and the control-panel settings. Any of
 * them may be absent (null). The passwords inside are stored encrypted.
 */
public class NotificationConfig {

    private EmailConfig emailConfig;

    private SmsConfig smsConfig;

    private CPNotificationConfig cpNotificationConfig;

    public EmailConfig getEmailConfig() {
        return emailConfig;
    }

    public void setEmailConfig(EmailConfig emailConfig) {
        this.emailConfig = emailConfig;
    }

    public SmsConfig getSmsConfig() {
        return smsConfig;
    }

    public void setSmsConfig(SmsConfig smsConfig) {
        this.smsConfig = smsConfig;
    }

    public CPNotificationConfig getCpNotificationConfig() {
        return cpNotificationConfig;
    }

    public void setCpNotificationConfig(CPNotificationConfig cpNotificationConfig) {
        this.cpNotificationConfig = cpNotificationConfig;
    }
}
