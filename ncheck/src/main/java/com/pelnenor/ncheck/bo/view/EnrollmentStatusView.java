/*
 * Reports the result of an enrollment attempt; the status and any duplicate data are fixed at
 * construction, while a quality score and a collection of close matches may accompany them.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.AuthenticationData;

import java.util.Collection;

public class EnrollmentStatusView {

    private final AuthenticationError enrollmentStatus;
    /**
     * Stays -1 when the two-argument constructor is used; the three-argument one chains to it and
     * then overwrites this with the given quality.
     */
    private int quality = -1;
    private final AuthenticationData duplicateData;
    /**
     * The only mutable field, null until setCloseMatches is called.
     */
    private Collection<MatchingDetail> closeMatches;

    public EnrollmentStatusView(AuthenticationError status, AuthenticationData duplicateData) {
        this.enrollmentStatus = status;
        this.duplicateData = duplicateData;
    }

    public EnrollmentStatusView(AuthenticationError status, AuthenticationData duplicateData, int quality) {
        this(status, duplicateData);
        this.quality = quality;
    }

    public AuthenticationError getEnrollmentStatus() {
        return enrollmentStatus;
    }

    public AuthenticationData getDuplicateData() {
        return duplicateData;
    }

    public Collection<MatchingDetail> getCloseMatches() {
        return closeMatches;
    }

    public void setCloseMatches(Collection<MatchingDetail> closeMatches) {
        this.closeMatches = closeMatches;
    }

    public int getQuality() {
        return quality;
    }

}
