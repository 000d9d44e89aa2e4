/*
 * JPA entity for a reseller row holding name, description, code, email and domain plus a link to
 * its admin OAuth2User, extending BaseTimestampEntity. Identity rests wholly on the generated
 * resellerId: hashCode, equals and toString all read only that field.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "reseller")
public class Reseller extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = -6542709018239063578L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long resellerId;
    private String name;
    private String description;
    private String resellerCode;
    private String email;
    private String domainName;

    /**
     * Many resellers may point at one admin user; the reference is left out of JSON output so the
     * user record is not serialized with the reseller.
     */
    @ManyToOne
    @JsonIgnore
    @JoinColumn(name = "admin_id")
    private OAuth2User admin;

    public Long getResellerId() {
        return resellerId;
    }

    public void setResellerId(Long resellerId) {
        this.resellerId = resellerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResellerCode() {
        return resellerCode;
    }

    public void setResellerCode(String resellerCode) {
        this.resellerCode = resellerCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public OAuth2User getAdmin() {
        return admin;
    }

    public void setAdmin(OAuth2User admin) {
        this.admin = admin;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public int hashCode() {
        // Unsaved resellers all hash to -1, so they share one bucket until an id is assigned.
        return resellerId != null ? resellerId.hashCode() : -1;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when obj is a Reseller whose id is non-null and matches this id; ids 7 and 7
        // match whatever the names, and an unsaved reseller compares false to any object.
        if (obj instanceof Reseller) {
            Reseller p = (Reseller) obj;
            return (p.getResellerId() != null && p.getResellerId().equals(resellerId));
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints just the id, or the text null before the entity is saved.
        return String.valueOf(resellerId);
    }

}
