package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * This entity class contains a pending password reset request: the account's email, the
 * verification code mailed to it and the reseller domain it was made in. The same class binds the
 * reset forms, whose new password is never stored.
 */
@Entity
@Table(name = "resetoauth2user")
public class ResetOAuth2User extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = 5419837025521160823L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long userId;

    /**
     * Stored lowercased by the reset request; lookups ignore case.
     */
    @Column(nullable = false)
    private String email;

    private String verificationCode;

    /**
     * The reseller of the domain the request came from; null for the main domain.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "domain_reseller_id")
    private Reseller domainReseller;

    /**
     * The new password typed in the reset form. Not persisted.
     */
    @JsonIgnore
    @Transient
    private String password;

    public ResetOAuth2User() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public Reseller getDomainReseller() {
        return domainReseller;
    }

    public void setDomainReseller(Reseller domainReseller) {
        this.domainReseller = domainReseller;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
