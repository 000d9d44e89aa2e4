/*
 * Four states that stored authentication data moves through around enrollment and deletion.
 */
package com.pelnenor.ncheck.bo.view;

public enum AuthenticationDataStatus {
    PENDING_ENROLLMENT, PENDING_DELETION, FAILED_ENROLLMENT, SUCCESS_ENROLLMENT
}
