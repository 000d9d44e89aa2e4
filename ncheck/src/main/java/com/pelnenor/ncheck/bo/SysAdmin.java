package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.oauth2.AdminRole;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains a system administrator: name, email and role (ADMIN or
 * ADMIN_AUDITOR). The login account is linked through user; its username is the admin's email.
 */
@Entity
@Table(name = "sys_admin")
public class SysAdmin extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = -3902791635371829162L;

    /** Longest text kept by truncateValues, the default length of a string column. */
    private static final int MAX_LENGTH = 255;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long sysAdminId;

    private String email;

    private String firstName;

    private String lastName;

    /**
     * Stored by constant name. A missing role gives no system admin authority at login.
     */
    @Enumerated(EnumType.STRING)
    private AdminRole sysAdminRole = AdminRole.ADMIN_AUDITOR;

    /**
     * The login account; set by OAuth2UserService.updateOAuth2UserForSysAdmin, never from JSON.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "user_id")
    private OAuth2User user;

    public SysAdmin() {
    }

    /**
     * Copies the editable fields (email, names and role) from another instance. The id and the
     * login account are kept.
     */
    public void updateWith(SysAdmin other) {
        if (other == null) {
            return;
        }
        this.email = other.getEmail();
        this.firstName = other.getFirstName();
        this.lastName = other.getLastName();
        if (other.getSysAdminRole() != null) {
            this.sysAdminRole = other.getSysAdminRole();
        }
    }

    /**
     * Trims the text fields and cuts them to the column length, so a long value from a request
     * cannot fail the insert.
     */
    public void truncateValues() {
        this.email = truncate(email);
        this.firstName = truncate(firstName);
        this.lastName = truncate(lastName);
    }

    private static String truncate(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() > MAX_LENGTH ? trimmed.substring(0, MAX_LENGTH) : trimmed;
    }

    public Long getSysAdminId() {
        return sysAdminId;
    }

    public void setSysAdminId(Long sysAdminId) {
        this.sysAdminId = sysAdminId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public AdminRole getSysAdminRole() {
        return sysAdminRole;
    }

    public void setSysAdminRole(AdminRole sysAdminRole) {
        this.sysAdminRole = sysAdminRole;
    }

    public OAuth2User getUser() {
        return user;
    }

    public void setUser(OAuth2User user) {
        this.user = user;
    }

    /**
     * Equality is by id, so a request body carrying an admin's id equals the stored admin. Two
     * unsaved instances are equal only when they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SysAdmin)) {
            return false;
        }
        Long otherId = ((SysAdmin) obj).getSysAdminId();
        return sysAdminId != null && sysAdminId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return sysAdminId != null ? sysAdminId.hashCode() : System.identityHashCode(this);
    }
}
