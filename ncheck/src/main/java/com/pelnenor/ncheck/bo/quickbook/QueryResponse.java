package com.pelnenor.ncheck.bo.quickbook;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The QueryResponse of a QuickBooks employee query: one page of employees with its start position
 * (1-based) and size. QuickBooks leaves out the Employee list when the page is empty, so it may be
 * null.
 */
public class QueryResponse {

    @JsonProperty("Employee")
    private List<QuickbookEmployee> employee;

    @JsonProperty("startPosition")
    private int startPosition;

    @JsonProperty("maxResults")
    private int maxResults;

    public List<QuickbookEmployee> getEmployee() {
        return employee;
    }

    public void setEmployee(List<QuickbookEmployee> employee) {
        this.employee = employee;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

}
