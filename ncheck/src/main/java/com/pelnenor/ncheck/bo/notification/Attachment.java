/*
 * Stores one file attached to a NotificationMessage: its name, its raw bytes and an inline flag,
 * linked to the message through message_id.
 */
package com.pelnenor.ncheck.bo.notification;

import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "attachment")
public class Attachment extends BaseTimestampEntity {
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long attachmentId;

	@ManyToOne
	@JoinColumn(name = "message_id")
	private NotificationMessage notificationMessage;

	@NotNull
	private String fileName;

	/**
	 * The length sets the column size used in schema generation, so content up to 16777215 bytes
	 * fits; both name and content must be non-null to pass validation.
	 */
	@NotNull
	@Column(length = 16777215)
	private byte[] content;

	private Boolean inline = false;

	public Long getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(Long attachmentId) {
		this.attachmentId = attachmentId;
	}

	public NotificationMessage getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(NotificationMessage notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Returns false rather than null when inline was set to null, so callers can unbox the result
	 * directly.
	 */
	public Boolean getInline() {
		return inline != null && inline;
	}

	public void setInline(Boolean inline) {
		this.inline = inline;
	}
}
