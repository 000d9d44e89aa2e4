/*
 * Jackson request body carrying an Id and a SyncToken, serialized under those capitalized keys by
 * the JsonProperty annotations rather than the lower-case field names.
 */
package com.pelnenor.ncheck.bo.quickbook;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TimeActivityDeleteReq {

    @JsonProperty("SyncToken")
    private String syncToken;

    @JsonProperty("Id")
    private String id;

    public String getSyncToken() {
        return syncToken;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

}
