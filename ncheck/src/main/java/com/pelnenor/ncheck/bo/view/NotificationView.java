/*
 * Mutable notification holder carrying a title, message text, message format, popup flag and
 * notification type, filled only through setters after the implicit no-argument constructor.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;

public class NotificationView {

    private String title;
    private String message;
    private NotificationMessage.MessageFormat messageFormat;
    /**
     * A primitive boolean, so a notification counts as not a popup unless setPopup(true) is
     * called.
     */
    private boolean popup;
    /**
     * Left null until setNotificationType is called, the same as the other object fields.
     */
    private ControlPanelNotification.NotificationType notificationType;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public NotificationMessage.MessageFormat getMessageFormat() {
        return messageFormat;
    }

    public void setMessageFormat(NotificationMessage.MessageFormat messageFormat) {
        this.messageFormat = messageFormat;
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public ControlPanelNotification.NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(ControlPanelNotification.NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
