/*
 * JPA entity for the recipient table. Each row is one address that a NotificationMessage goes to.
 * It tracks whether the message was sent, a validate flag, a free-text config and a retry counter.
 * Creation and update timestamps come from BaseTimestampEntity. Every member here is a plain
 * getter or setter, so any rules about these fields live in the callers.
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
@Table(name = "recipient")
public class Recipient extends BaseTimestampEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long recipientId;

    /**
     * The message_id column is non-null, so a Recipient cannot be flushed until
     * setNotificationMessage has been given a message.
     */
    @ManyToOne
    @JoinColumn(name = "message_id", nullable = false)
    private NotificationMessage notificationMessage;

    @Column(length=65535)
    private String recipient;

    /**
     * The backticks make Hibernate quote the column name in generated SQL, so the database reads
     * validate as an identifier.
     */
    @Column(name = "`validate`")
    private boolean validate;

    private boolean sent;

    @Column(length=65535)
    private String config;

    /**
     * The DDL default of 0 means rows inserted outside JPA also start with no retries.
     */
    @NotNull
    @Column(columnDefinition = "int default 0", nullable = false)
    private int retryAttempts;

    public Long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Long recipientId) {
        this.recipientId = recipientId;
    }

    public NotificationMessage getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(NotificationMessage notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validated) {
        this.validate = validated;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }
}
