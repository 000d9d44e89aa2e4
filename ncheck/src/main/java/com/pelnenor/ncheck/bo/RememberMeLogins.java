/*
 * Holds one remember-me token row as a plain JPA entity with getters and setters; the generated id
 * is the key, while the series is kept unique so that a lookup by series finds at most one row.
 */
package com.pelnenor.ncheck.bo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * This entity class contains a persistent remember-me login token: the series that identifies
 * the login, the user name, the current token value and when it was last used. All tokens of a
 * user are removed together (PersistentTokenRepo.deleteByUsername).
 */
@Entity
@Table(name = "persistent_logins")
public class RememberMeLogins implements Serializable {

    private static final long serialVersionUID = -6094386254309171517L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * Unique, so two rows can never share a series; values longer than 64 characters do not fit
     * the column.
     */
    @Column(nullable = false, unique = true, length = 64)
    private String series;

    @Column(nullable = false)
    private String username;

    /**
     * Limited to 64 characters like the series; required, as are the user name and last-used time.
     */
    @Column(nullable = false, length = 64)
    private String token;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date lastUsed;

    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public RememberMeLogins() {
    }

    /**
     * Sets every column except the id, which stays null until the row is saved and an id is
     * generated.
     */
    public RememberMeLogins(String series, String username, String token, Date lastUsed) {
        this.series = series;
        this.username = username;
        this.token = token;
        this.lastUsed = lastUsed;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }
}
