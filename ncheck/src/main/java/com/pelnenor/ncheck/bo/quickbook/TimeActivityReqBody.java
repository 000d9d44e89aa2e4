/*
 * Jackson body holding a transaction date, a NameOf value, an employee reference and start and end
 * times, written under the capitalized JSON keys set by JsonProperty. Dates and times are plain
 * strings, so their format is whatever the caller supplies; nothing here parses or checks them.
 */
package com.pelnenor.ncheck.bo.quickbook;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TimeActivityReqBody {

    @JsonProperty("TxnDate")
    private String txnDate;

    @JsonProperty("NameOf")
    private String nameOf;

    /**
     * Serialized as a nested JSON object by EmployeeRef's own mapping.
     */
    @JsonProperty("EmployeeRef")
    private EmployeeRef employeeRef;

    @JsonProperty("StartTime")
    private String startTime;

    @JsonProperty("EndTime")
    private String endTime;

    /**
     * Carries the same SyncToken and Id keys as TimeActivityDeleteReq.
     */
    @JsonProperty("SyncToken")
    private String syncToken;

    @JsonProperty("Id")
    private String id;

    public String getNameOf() {
        return nameOf;
    }

    public void setNameOf(String nameOf) {
        this.nameOf = nameOf;
    }


    public EmployeeRef getEmployeeRef() {
        return employeeRef;
    }

    public void setEmployeeRef(EmployeeRef employeeRef) {
        this.employeeRef = employeeRef;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTxnDate() {
        return txnDate;
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


}
