/*
 * Builds the recipient description for one notification channel. Each setter records the channel
 * in messageType and adds channel-specific string entries to one shared map, which getRecipient
 * returns. Setters never clear the map, so calling several on one instance keeps the earlier keys
 * alongside the new ones. Only the last messageType survives.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.util.CryptoUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecipientView {

    private static final Logger LOGGER = LogManager.getLogger(RecipientView.class);

    private NotificationMessage.MessageType messageType;
	private final Map<String, String> recipient = new HashMap<>();

	/**
	 * Splits on semicolons and rejoins only the non-empty parts, so "a@x;;b@x" becomes "a@x;b@x".
	 * A null argument would throw, which is why the callers check for null first.
	 */
	private String formatEmails(String to) {
		return Arrays.stream(to.split(";"))
			.filter(a -> a != null && !a.isEmpty())
			.collect(Collectors.joining(";"));
	}
	
	public void setEmail(String to, String cc, String bcc) {
		messageType = NotificationMessage.MessageType.EMAIL;
		if (to != null) {
			recipient.put("to", formatEmails(to));
		}
		if (cc != null) {
			recipient.put("cc", formatEmails(cc));
		}
		if (bcc != null) {
			recipient.put("bcc", formatEmails(bcc));
		}
	}

	public void setEmail(String to) {
		messageType = NotificationMessage.MessageType.EMAIL;
		if (to != null) {
			recipient.put("to", formatEmails(to));
		}
	}

	/**
	 * The directory must be a full URL whose host and path are stored as separate entries. A
	 * malformed string throws MalformedURLException before any entry is added, although
	 * messageType is already FTP by then. The password is stored after CryptoUtil.encryptString.
	 */
	public void setFTP(String directory, String username, String password, Long customerId) throws MalformedURLException {
		messageType = NotificationMessage.MessageType.FTP;
		URL url = new URL(directory);
		recipient.put("host", url.getHost());
		recipient.put("directory", url.getPath());
		recipient.put("userName", username);
		recipient.put("password", CryptoUtil.encryptString(password));
		recipient.put("customerId", String.valueOf(customerId));
	}
	
	public void setLocalDirectory(String directory) {
		messageType = NotificationMessage.MessageType.LOCAL_DIRECTORY;
        recipient.put("directory", directory);
    }

	public void setSMS(String to) {
		messageType = NotificationMessage.MessageType.SMS;
		if (to != null) {
			recipient.put("to", to);
		}
	}

	/**
	 * The id, flag and type are stored as text, so a null id or type becomes the string "null".
	 */
	public void setControlPanel(Long oauth2UserId, boolean popup, ControlPanelNotification.NotificationType type) {
	    messageType = NotificationMessage.MessageType.CONTROL_PANEL;
        recipient.put("to", String.valueOf(oauth2UserId));
        recipient.put("popup", String.valueOf(popup));
        recipient.put("type", String.valueOf(type));
    }

	public NotificationMessage.MessageType getMessageType() {
		return messageType;
	}
	
	public Map<String, String> getRecipient() {
		return recipient;
	}
}
