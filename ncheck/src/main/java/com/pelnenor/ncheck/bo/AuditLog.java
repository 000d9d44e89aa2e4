/*
 * JPA entity for one audit entry: the customer, the user row and the username behind an action,
 * the AuditAction kind, and optional before and after text snapshots with a description. Creation
 * time comes from BaseTimestampEntity. Bean validation requires a username and an action, and the
 * class itself only stores values.
 */
package com.pelnenor.ncheck.bo;

import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "audit_log")
public class AuditLog extends BaseTimestampEntity {

    /**
     * Constants are stored by name (see auditAction), so adding new ones is harmless, but renaming
     * one leaves existing rows unreadable as that value.
     */
    public static enum AuditAction {

        LOGIN,
        LOGOUT,
        ADD_EVENTLOG,
        MODIFY_EVENTLOG,
        DELETE_EVENTLOG,
        ADD_PERSON,
        MODIFY_PERSON,
        DELETE_PERSON,
        UPDATE_GROUP,
        ADD_GROUP_MEMBER,
        REMOVE_GROUP_MEMBER,
        REMOVE_ALL_GROUP_MEMBERS,
        EXPORT,
        IMPORT,
    }

    /**
     * The id is generated on persist and is null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long auditLogId;

    /**
     * Many entries may share one customer, and the link may be null because the join column is not
     * declared non-null.
     */
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /**
     * The username is kept in its own column as well, so an entry still names who acted even when
     * this link is null.
     */
    @OneToOne
    @JoinColumn(name = "user_id")
    private OAuth2User user;

    @NotNull(message = "Username  is required.")
    private String username;

    @NotNull(message = "Role  is required.")
    @Enumerated(EnumType.STRING)
    private AuditAction auditAction;

    /**
     * Both snapshot columns are sized at 2048 characters, so callers must keep the text within
     * that length.
     */
    @Column(length = 2048)
    private String beforeAction;

    @Column(length = 2048)
    private String afterAction;

    /**
     * This has no length setting, so the provider's default column size applies.
     */
    private String description;

    public Long getAuditLogId() {
        return auditLogId;
    }

    public void setAuditLogId(Long auditLogId) {
        this.auditLogId = auditLogId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public AuditAction getAuditAction() {
        return auditAction;
    }

    public void setAuditAction(AuditAction auditAction) {
        this.auditAction = auditAction;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBeforeAction() {
        return beforeAction;
    }

    public void setBeforeAction(String beforeAction) {
        this.beforeAction = beforeAction;
    }

    public String getAfterAction() {
        return afterAction;
    }

    public void setAfterAction(String afterAction) {
        this.afterAction = afterAction;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public OAuth2User getUser() {
        return user;
    }

    public void setUser(OAuth2User user) {
        this.user = user;
    }

}
