package com.pelnenor.ncheck.bo.quickbook;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a QuickBooks Time-Activity reply (read, create, update or delete): the activity as
 * QuickBooks holds it, with its Id and current SyncToken, and the server time of the reply.
 */
public class TimeActivityResponse {

    @JsonProperty("TimeActivity")
    private TimeActivityReqBody timeActivityBody;

    @JsonProperty("time")
    private String time;

    public TimeActivityReqBody getTimeActivityBody() {
        return timeActivityBody;
    }

    public void setTimeActivityBody(TimeActivityReqBody timeActivityBody) {
        this.timeActivityBody = timeActivityBody;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        if (timeActivityBody == null) {
            return "TimeActivityResponse{time=" + time + "}";
        }
        return "TimeActivityResponse{Id=" + timeActivityBody.getId() + ", SyncToken=" + timeActivityBody.getSyncToken()
                + ", TxnDate=" + timeActivityBody.getTxnDate() + ", StartTime=" + timeActivityBody.getStartTime()
                + ", EndTime=" + timeActivityBody.getEndTime() + ", time=" + time + "}";
    }

}
