/*
 * Mutable holder for one matcher test: its AuthenticationError status, a test time and an average
 * time; the two times are primitive longs that read 0 until set.
 */
package com.pelnenor.ncheck.bo.view;

public class MatcherView {

    private AuthenticationError testStatus;
    private long testTime;
    private long averageTime;

    public MatcherView() {

    }

    public AuthenticationError getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(AuthenticationError testStatus) {
        this.testStatus = testStatus;
    }

    public long getTestTime() {
        return testTime;
    }

    public void setTestTime(long testTime) {
        this.testTime = testTime;
    }

    public long getAverageTime() {
        return averageTime;
    }

    public void setAverageTime(long averageTime) {
        this.averageTime = averageTime;
    }
}
