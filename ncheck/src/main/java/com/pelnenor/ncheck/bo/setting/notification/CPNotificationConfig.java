/*
 * Mutable holder tying a user id to a notification type, a tag string and a popup flag. The
 * getters and setters store and return values without checks.
 */
package com.pelnenor.ncheck.bo.setting.notification;

import com.pelnenor.ncheck.bo.ControlPanelNotification.NotificationType;

public class CPNotificationConfig {
    private Long oauth2UserId;
    private NotificationType notificationType;
    private String notificationTag;
    /**
     * Primitive boolean, so an unset flag reads as false rather than null, unlike the three boxed
     * or object fields above.
     */
    private boolean popup;

    public Long getOauth2UserId() {
        return oauth2UserId;
    }

    public void setOauth2UserId(Long oauth2UserId) {
        this.oauth2UserId = oauth2UserId;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationTag() {
        return notificationTag;
    }

    public void setNotificationTag(String notificationTag) {
        this.notificationTag = notificationTag;
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }
}
