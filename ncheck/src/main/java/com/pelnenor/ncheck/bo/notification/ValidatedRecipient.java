/*
 * Entity for the validated_recipient table. Each row records, for a customer, one recipient
 * address of a given message type along with its validation state: a validated flag, an expiry
 * date, a retry count, a confirmation code and a systemId. The class holds only fields with
 * getters and setters, and timestamps come from BaseTimestampEntity. Jackson output leaves out
 * customer and confirmationCode, so serializing a ValidatedRecipient never exposes the code.
 */
package com.pelnenor.ncheck.bo.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "validated_recipient")
public class ValidatedRecipient extends BaseTimestampEntity implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 3486799834040963716L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long validatedRecipientId;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @NotNull
    private String recipient;

    /**
     * Stored by enum name; bean validation rejects a null type with the message "Type  is
     * required.".
     */
    @NotNull(message = "Type  is required.")
    @Enumerated(EnumType.STRING)
    private NotificationMessage.MessageType messageType;

    /**
     * A new instance starts unvalidated because a boolean defaults to false.
     */
    private boolean validated;

    private Date validationExpire;

    /**
     * The column defaults to 0 in the DDL, matching the Java default for a new instance.
     */
    @NotNull
    @Column(columnDefinition = "int default 0", nullable = false)
    private int retryAttempts;

    @JsonIgnore
    private String confirmationCode;

    private String systemId;

    public Long getValidatedRecipientId() {
        return validatedRecipientId;
    }

    public void setValidatedRecipientId(Long validatedRecipientId) {
        this.validatedRecipientId = validatedRecipientId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public NotificationMessage.MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(NotificationMessage.MessageType messageType) {
        this.messageType = messageType;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Date getValidationExpire() {
        return validationExpire;
    }

    public void setValidationExpire(Date validationExpire) {
        this.validationExpire = validationExpire;
    }

}
