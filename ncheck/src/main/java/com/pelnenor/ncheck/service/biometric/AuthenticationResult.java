/*
 * Carries the outcome of a biometric operation: an AuthenticationError status, a typed payload
 * and, optionally, a collection of close matches.
 */
package com.pelnenor.ncheck.service.biometric;

import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.MatchingDetail;

import java.util.Collection;

public class AuthenticationResult<T> {
    private T data;
    private AuthenticationError status;
    private Collection<MatchingDetail> closeMatches;

    /**
     * This constructor leaves closeMatches null, and no setter exists, so getCloseMatches returns
     * null for such results.
     */
    public AuthenticationResult(AuthenticationError status, T data) {
        this.status = status;
        this.data = data;
    }

    public AuthenticationResult(AuthenticationError status, T data, Collection<MatchingDetail> closeMatches) {
        this.status = status;
        this.data = data;
        this.closeMatches = closeMatches;
    }

    public AuthenticationError getStatus() {
        return status;
    }

    public void setStatus(AuthenticationError status) {
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Collection<MatchingDetail> getCloseMatches() {
        return closeMatches;
    }
}
