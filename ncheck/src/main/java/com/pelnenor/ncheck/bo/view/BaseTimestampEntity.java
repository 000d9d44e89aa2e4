package com.pelnenor.ncheck.bo.view;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Base of the persisted entities: holds the creation and last modification times, stored in the
 * created_at and modified_at columns of each entity's table. Both are plain JSON properties, so
 * backups carry them. created_at is written on insert only, so an update keeps the stored creation
 * time whatever the saved entity (for example one built from a request body) holds.
 * <p>
 * On insert, a creation time that was set beforehand (for example one restored from a backup) is
 * kept; otherwise the current time is used. The modification time is set to the current time on
 * every insert and update.
 * <p>
 * clone gives a shallow copy: the copy shares every referenced object (dates, associations,
 * collections) with the original.
 * <p>
 * JSON leaves out the own properties of a lazily loaded proxy, so a proxy is written as its entity.
 */
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@MappedSuperclass
public abstract class BaseTimestampEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 2862318374516407235L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", updatable = false)
    protected Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "modified_at")
    protected Date modifiedAt;

    @PrePersist
    protected void onCreate() {
        Date now = new Date();
        if (createdAt == null) {
            createdAt = now;
        }
        modifiedAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        modifiedAt = new Date();
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
