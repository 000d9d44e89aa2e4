/*
 * JPA entity mapped to control_panel_notification, holding one notification for the user
 * referenced by the user_id column. It carries plain and HTML text, a type stored by enum name,
 * and read and deleted flags held in the is_read and is_deleted columns. The class has no logic
 * beyond its accessors, so every rule about these fields lives in the code that sets them.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains a notification shown in the control panel of one user. The text is
 * kept either as plain text (message) or as HTML (htmlMessage). Reading only sets the read flag,
 * deleting only sets the deleted flag.
 */
@Entity
@Table(name = "control_panel_notification")
public class ControlPanelNotification extends BaseTimestampEntity {

	/**
	 * Fixed serial version; changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 3175528491092876140L;

	/**
	 * What a notification is about; stored by name.
	 */
	public enum NotificationType {
		ADMIN,
		LEAVE,
		RESTRICTED_LEAVE,
		OVER_TIME,
		PAYMENT
	}

	/**
	 * Filled in by the persistence provider on first persist and null until then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long notificationId;

	/**
	 * Left out of JSON output, and loaded lazily, so the user row is read only when this field is
	 * first accessed inside a persistence context.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id")
	private OAuth2User oauth2User;

	/**
	 * The length only sizes the column when the schema is generated; it does not check the value
	 * in Java.
	 */
	@Column(length = 65535)
	private String message;

	@Column(length = 65535)
	private String htmlMessage;

	/**
	 * Stored by constant name, so renaming a constant orphans existing rows while reordering the
	 * constants is harmless.
	 */
	@Enumerated(EnumType.STRING)
	private NotificationType notificationType;

	/**
	 * Primitive, so a new notification starts unread.
	 */
	@Column(name = "is_read")
	private boolean read;

	/**
	 * Primitive, so a new notification starts not deleted.
	 */
	@Column(name = "is_deleted")
	private boolean deleted;

	/**
	 * No-argument constructor that JPA needs to create instances when loading rows.
	 */
	public ControlPanelNotification() {
	}

	public Long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(Long notificationId) {
		this.notificationId = notificationId;
	}

	public OAuth2User getOauth2User() {
		return oauth2User;
	}

	public void setOauth2User(OAuth2User oauth2User) {
		this.oauth2User = oauth2User;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getHtmlMessage() {
		return htmlMessage;
	}

	public void setHtmlMessage(String htmlMessage) {
		this.htmlMessage = htmlMessage;
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
