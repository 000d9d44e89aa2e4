package com.pelnenor.ncheck.bo.quickbook;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a QuickBooks query endpoint reply: the QueryResponse, whose shape depends on the
 * query (T), and the server time of the reply.
 */
public class QuickbookResponse<T> {

    @JsonProperty("QueryResponse")
    private T queryResponse;

    @JsonProperty("time")
    private String time;

    public T getQueryResponse() {
        return queryResponse;
    }

    public void setQueryResponse(T queryResponse) {
        this.queryResponse = queryResponse;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
