/*
 * Immutable result of one matching-server test, holding a success flag, an elapsed time, a
 * description and the exception text, all fixed by the single constructor with no setters.
 */
package com.pelnenor.ncheck.bo.view;

public class MatchingServerTestResults {

    private boolean success;
    private long time;
    private String description;
    private String exception;

    public MatchingServerTestResults(boolean success, long time, String description, String exception) {
        this.success = success;
        this.time = time;
        this.description = description;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public long getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    public String getException() {
        return exception;
    }
}
