package com.pelnenor.ncheck.bo.view;

import java.util.Date;

/**
 * Read-only base of the DTOs copied from timestamped entities: the creation time and the last
 * modification time, both fixed at construction.
 */
public abstract class BaseTimestampDTO {

    private final Date createdAt;
    private final Date modifiedAt;

    protected BaseTimestampDTO(Date createdAt, Date modifiedAt) {
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }
}
