/*
 * Four states of the authentication service: initializing, two error states, and ready.
 */
package com.pelnenor.ncheck.bo.view;

public enum AuthenticationServiceStatus {
    INITIALIZING, LICENSING_ERROR, ENROLLING_ERROR, READY
}
