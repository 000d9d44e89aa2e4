/*
 * Stores which roster event (per customer and schedule) triggers notifications, when to send them
 * and to whom. The send-time strategy and the recipient list are each kept twice: as a JSON text
 * column and as a transient object. Each setter rewrites the other side with a fresh Jackson
 * ObjectMapper. Because both JSON columns use property access, Hibernate loads them through
 * setSendTimeStrategyJson and setNotificationRecipientsJson, and those setters rebuild the
 * transient objects after a load. Jackson output hides customer and both raw strings, so API
 * responses carry the decoded objects instead.
 */
package com.pelnenor.ncheck.bo.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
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
import javax.persistence.Transient;

@Entity
@Table(name = "notifications_configuration")
public class RosterNotificationConfiguration extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long notificationConfigurationId;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /**
     * The monitor flag is true for ON_APPOINTMENT_START and ON_APPOINTMENT_END and false for every
     * other event.
     */
    public enum EventType {
        ON_APPOINTMENT_REQUEST(false),
        ON_APPOINTMENT_ACCEPT(false),
        ON_APPOINTMENT_REJECT(false),
        ON_APPOINTMENT_CANCEL(false),
        ON_APPOINTMENT_UPDATE(false),
        ON_APPOINTMENT_COMPLETE(false),
        ON_APPOINTMENT_START(true),
        ON_APPOINTMENT_END(true),
        ON_VISITOR_ARRIVAL(false),
        ON_VISIT_NOTE_ADD(false),
        ON_VISIT_NOTE_UPDATE(false);

        private final boolean monitor;

        EventType(boolean monitor) {
            this.monitor = monitor;
        }

        public boolean isMonitor() {
            return monitor;
        }
    }

    /**
     * Jackson maps this to the JSON object {"time": value}; its getter and setter name the single
     * property.
     */
    public static class SendTimeStrategy {
        private Long time;

        public Long getTime() {
            return time;
        }

        public void setTime(Long time) {
            this.time = time;
        }
    }

    /**
     * One element of the recipient JSON list, with the properties messageType, notifyVisitor and
     * notifyOthers, named from the getters.
     */
    public static class NotificationRecipient {
        private NotificationMessage.MessageType messageType;
        private boolean notifyVisitor;
        private String notifyOthers;

        public NotificationMessage.MessageType getMessageType() {
            return messageType;
        }

        public void setMessageType(NotificationMessage.MessageType messageType) {
            this.messageType = messageType;
        }

        public boolean isNotifyVisitor() {
            return notifyVisitor;
        }

        public void setNotifyVisitor(boolean notifyVisitor) {
            this.notifyVisitor = notifyVisitor;
        }

        public String getNotifyOthers() {
            return notifyOthers;
        }

        public void setNotifyOthers(String notifyOthers) {
            this.notifyOthers = notifyOthers;
        }
    }

    @ManyToOne
    @JoinColumn(name = "schedule_id")
    private Roster schedule;

    /**
     * Stored by constant name, so renaming an EventType constant leaves saved rows unreadable.
     */
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private EventType eventType;

    /**
     * Property access makes Hibernate read and write this column through the getter and setter, so
     * loading a row runs the parsing setter.
     */
    @JsonIgnore
    @Column(name = "send_time_strategy", length=65535)
    @Access(AccessType.PROPERTY)
    private String sendTimeStrategyJson;

    @Transient
    private SendTimeStrategy sendTimeStrategy;

    @JsonIgnore
    @Column(name = "recipient_json", length=65535)
    @Access(AccessType.PROPERTY)
    private String notificationRecipientsJson;

    /**
     * Transient, so only the JSON column is persisted; changing this list in place does not update
     * notificationRecipientsJson until the setter is called again.
     */
    @Transient
    private List<NotificationRecipient> notificationRecipients;

    public Long getNotificationConfigurationId() {
        return notificationConfigurationId;
    }

    public void setNotificationConfigurationId(Long notificationConfigurationId) {
        this.notificationConfigurationId = notificationConfigurationId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getSendTimeStrategyJson() {
        return sendTimeStrategyJson;
    }

    /**
     * A null argument clears the JSON but leaves sendTimeStrategy as it was. If parsing fails, the
     * stack trace is printed and the previous object is kept, so the two fields may then disagree.
     */
    public void setSendTimeStrategyJson(String sendTimeStrategyJson) {
        this.sendTimeStrategyJson = sendTimeStrategyJson;
        if (sendTimeStrategyJson != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                this.sendTimeStrategy = mapper.readValue(sendTimeStrategyJson, SendTimeStrategy.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public SendTimeStrategy getSendTimeStrategy() {
        return sendTimeStrategy;
    }

    /**
     * A non-null strategy is written back as JSON, and a serialization error is rethrown
     * unchecked. A null strategy leaves the old JSON string in place.
     */
    public void setSendTimeStrategy(SendTimeStrategy sendTimeStrategy) {
        this.sendTimeStrategy = sendTimeStrategy;
        if (sendTimeStrategy != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                this.sendTimeStrategyJson = mapper.writeValueAsString(sendTimeStrategy);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Roster getSchedule() {
        return schedule;
    }

    public void setSchedule(Roster schedule) {
        this.schedule = schedule;
    }

    public String getNotificationRecipientsJson() {
        return notificationRecipientsJson;
    }

    /**
     * A JsonProcessingException is swallowed silently, which keeps the previous list while the
     * new, unparsable text is stored.
     */
    public void setNotificationRecipientsJson(String notificationRecipientsJson) {
        this.notificationRecipientsJson = notificationRecipientsJson;
        if (notificationRecipientsJson != null) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                notificationRecipients = objectMapper.readValue(notificationRecipientsJson,
                        new TypeReference<List<NotificationRecipient>>() {
                        });
            } catch (JsonProcessingException e) {
            }
        }
    }

    public List<NotificationRecipient> getNotificationRecipients() {
        return notificationRecipients;
    }

    /**
     * There is no null check here. Jackson writes a null list as the text "null", and reading that
     * back yields a null list. A serialization error leaves the old JSON unchanged.
     */
    public void setNotificationRecipients(List<NotificationRecipient> notificationRecipients) {
        this.notificationRecipients = notificationRecipients;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            notificationRecipientsJson = objectMapper.writeValueAsString(notificationRecipients);
        } catch (JsonProcessingException e) {
        }
    }

}
