package com.pelnenor.ncheck.bo.quickbook;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The QueryResponse of a QuickBooks "SELECT COUNT(*)" query.
 */
public class QueryCount {

    @JsonProperty("totalCount")
    private int totalCount;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

}
