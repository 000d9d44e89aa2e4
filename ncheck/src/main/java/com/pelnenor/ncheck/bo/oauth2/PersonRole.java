/*
 * Enumerates the five person role values, starting with NONE.
 */
package com.pelnenor.ncheck.bo.oauth2;

public enum PersonRole {
    NONE, ADMIN_AUDITOR, ADMIN, VISITOR_ADMIN, VISITOR_ADMIN_AUDITOR
}
