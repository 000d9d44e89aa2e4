/*
 * Persists one outgoing notification: its channel, format, priority, title, body, optional send
 * time, cancel flag and owning customer. The nested enums define the allowed channels and
 * categories. MessageType also gives each channel a bit value, so several channels can be combined
 * into one integer. NotificationType pairs each category with a class name, and
 * notificationObjectId holds a numeric id alongside it.
 */
package com.pelnenor.ncheck.bo.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.ResetOAuth2User;
import com.pelnenor.ncheck.bo.SignupCustomer;
import com.pelnenor.ncheck.bo.payment.PayPalAgreement;
import com.pelnenor.ncheck.bo.payment.Payment;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.util.BinaryEnum;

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
@Table(name = "notification_message")
public class NotificationMessage extends BaseTimestampEntity {

	@Id @GeneratedValue (strategy = GenerationType.AUTO)
	private Long notificationMessageId;

	/**
	 * Each channel has an index equal to its declaration position, a bit value equal to 1 shifted
	 * left by that index, and a content flag. For example, EMAIL (1) and SMS (4) combine to 5.
	 */
	public enum MessageType implements BinaryEnum {
		EMAIL(0, 1, true),
		CONTROL_PANEL(1, 2, true),
		SMS(2, 4, true),
		FTP(3, 8, false),
		LOCAL_DIRECTORY(4, 16, false);

		private final int index;
		private final int binary;
		private final boolean hasContent;

		MessageType(int index, int binary, boolean hasContent) {
			this.index = index;
			this.binary = binary;
			this.hasContent = hasContent;
		}

		public int getIndex() {
			return index;
		}

		public int getBinary() {
			return binary;
		}

		public boolean hasContent() {
			return hasContent;
		}

		/**
		 * Maps an index back to its channel through a switch. The long is cast to int first, so
		 * only its low 32 bits count, and any value outside 0 to 4 throws
		 * UnsupportedOperationException.
		 */
		public static MessageType getEventType(long i) {
			switch ((int) i) {
				case 0:
					return MessageType.EMAIL;
				case 1:
					return MessageType.CONTROL_PANEL;
				case 2:
					return MessageType.SMS;
				case 3:
					return MessageType.FTP;
				case 4:
					return MessageType.LOCAL_DIRECTORY;
				default:
					throw new UnsupportedOperationException("index not mapped to an Enum");
			}
		}
	}

	public enum MessageFormat {
		PLAIN_TEXT, HTML, FILE
	}

	public enum MessagePriority {
		HIGH, MEDIUM, LOW
	}

	public enum ContentType {
		CUSTOM, PAYPAL_SUBSCRIPTION, PASSWORD_RESET, CUSTOMER_REGISTRATION, CUSTOMER_REGISTRATION_PASSWORD,
		CUSTOMER_REGISTRATION_RESEND, NEW_CUSTOMER_ACCOUNT_FOR_RESELLER,
		TEST, CREATE_RESELLER, DEVICE_REGISTRATION_TOKEN, UPDATE_OAUTH2USER_FOR_PERSON,
		UPDATE_OAUTH2USER_FOR_CUSTOMER, CREATE_UPDATE_SYSTEM_ADMIN_ACCOUNT,
		NOTIFY_RESTRICTED_CHECKIN, PAYMENT_REMINDER, PAYMENT_NOTIFICATION_PAYPAL,
		PAYMENT_NOTIFICATION_ALIPAY, REQUEST_EXTENSION, SUBSCRIPTION_PAYMENT_PAYPAL, PAYMENT_PAYPAL_ERRORS, CUSTOMER_STATISTICS_REPORT,
		CUSTOMER_FEEDBACK, REPORT_SCHEDULE_EMAIL_CONFIRMATION, ERROR_NOTIFICATION, THIRD_PARTY_API_KEY, PERSON_TOKEN, GROUP_TOKEN,
		PAYPAL_PAYMENT_FAILED, ALIPAY_PAYMENT_FAILED, SCHEDULED_REPORTS,
		VISIT_REQUEST_ACK, VISIT_REQUEST_PROCESS,
		VISIT_INVITATION, VISIT_APPOINTMENT_CANCEL, VISIT_REQUEST_SUCCESS,
		RESTRICTED_LEAVE_CHECKIN_ATTEMPT, SYS_ADMIN, REMINDER_FOR_LEAVE_APPROVALS, OVER_TIME_APPROVALS, EMAIL_CONFIRMATION, PERSON_INVITATION
	}

	/**
	 * Each constant records the simple class name passed to its constructor; several constants
	 * share the same name, so the name alone does not identify a constant.
	 */
	public enum NotificationType {
		REQUEST_STATUS_SUMMARY(VisitAppointment.class.getSimpleName()),
		APPOINTMENT(VisitAppointment.class.getSimpleName()),
		WELCOME(VisitAppointment.class.getSimpleName()),
		REMINDER(VisitAppointment.class.getSimpleName()),
		VISIT_NOTE(VisitAppointment.class.getSimpleName()),
		ACTION_TOKEN_PERSON(ActionToken.class.getSimpleName()),
		ACTION_TOKEN_GROUP(ActionToken.class.getSimpleName()),
		API_KEY(Device.class.getSimpleName()),
		ATTENDANCE_REPORTS(ReportSchedule.class.getSimpleName()),
		SIGNUP_EMAIL_VERIFICATION(SignupCustomer.class.getSimpleName()),
		PASSWORD_RESET(ResetOAuth2User.class.getSimpleName()),
		RESELLER_NEW_CUSTOMER(Customer.class.getSimpleName()),
		CHECK_IN_RESTRICTED_LEAVE(Person.class.getSimpleName()),
		NEW_EMPLOYEE(Person.class.getSimpleName()),
		EMPLOYEE_PASSWORD_UPDATE(Person.class.getSimpleName()),
		NO_ACTIVITY_CUSTOMER_FEEDBACK(Customer.class.getSimpleName()),
		PAYMENT_REMINDER(Customer.class.getSimpleName()),
		SINGLE_PAYMENT(Payment.class.getSimpleName()),
		PAYPAL_RECURRING_PAYMENT(Payment.class.getSimpleName()),
		PAYPAL_RECURRING_AGREEMENT_CANCEL(PayPalAgreement.class.getSimpleName()),
		PAYPAL_RECURRING_AGREEMENT_ERROR(PayPalAgreement.class.getSimpleName()),
		PAYPAL_ERROR(Customer.class.getSimpleName()),
		ALIPAY_ERROR(Customer.class.getSimpleName()),
		PLAN_EXTENSION_REQUEST(Customer.class.getSimpleName()),
		SCHEDULED_EMAIL_APPROVAL(ValidatedRecipient.class.getSimpleName()),
		CUSTOMER_STATISTICS(Customer.class.getSimpleName());

		private final String objectType;

		NotificationType(String objectType) {
			this.objectType = objectType;
		}

		public String getObjectType() {
			return this.objectType;
		}
	}

	/**
	 * Format, priority, type and content type are stored by constant name, so renaming a constant
	 * leaves stored rows unmapped while reordering constants does not.
	 */
	@NotNull(message = "Format  is required.")
	@Enumerated(EnumType.STRING)
	private MessageFormat messageFormat = MessageFormat.PLAIN_TEXT;

	@NotNull(message = "Priority  is required.")
	@Enumerated(EnumType.STRING)
	private MessagePriority messagePriority = MessagePriority.HIGH;

	/**
	 * Left null by the no-argument constructor, so it must be set, or the MessageType constructor
	 * used, before validation passes.
	 */
	@NotNull(message = "Type  is required.")
	@Enumerated(EnumType.STRING)
	private MessageType messageType;

	@Deprecated
	@Enumerated(EnumType.STRING)
	private ContentType contentType = ContentType.CUSTOM;

	private String title;

	/**
	 * The length sets the column size used in schema generation.
	 */
	@Column(length = 65535)
	private String message;

	/**
	 * A nullable Boolean that getCanceled returns as is, unlike Attachment.getInline, so callers
	 * must handle null.
	 */
	private Boolean canceled;

	/**
	 * Hidden from JSON output; the join column allows null, so a message need not belong to a
	 * customer.
	 */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "customer_id")
	private Customer customer;

	private Date sendAt;

	private NotificationType notificationType;

	/**
	 * Stored as a plain number rather than a mapped relation, so no join or cascade applies to it.
	 */
	private Long notificationObjectId;

	public NotificationMessage() {
	}

	/**
	 * Sets only the channel; format, priority and content type keep their field defaults.
	 */
	public NotificationMessage(MessageType messageType) {
		this.messageType = messageType;
	}

	public Long getNotificationMessageId() {
		return notificationMessageId;
	}

	public void setNotificationMessageId(Long notificationMessageId) {
		this.notificationMessageId = notificationMessageId;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public MessageFormat getMessageFormat() {
		return messageFormat;
	}

	public void setMessageFormat(MessageFormat messageFormat) {
		this.messageFormat = messageFormat;
	}

	public MessagePriority getMessagePriority() {
		return messagePriority;
	}

	public void setMessagePriority(MessagePriority messagePriority) {
		this.messagePriority = messagePriority;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getSendAt() {
		return sendAt;
	}

	public void setSendAt(Date sendAt) {
		this.sendAt = sendAt;
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}

	public Long getNotificationObjectId() {
		return notificationObjectId;
	}

	public void setNotificationObjectId(Long notificationObjectId) {
		this.notificationObjectId = notificationObjectId;
	}

	public Boolean getCanceled() {
		return canceled;
	}

	public void setCanceled(Boolean canceled) {
		this.canceled = canceled;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	@Deprecated
	public ContentType getContentType() {
		return contentType;
	}

	@Deprecated
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}
}
