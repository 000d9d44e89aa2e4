/*
 * Enumerates the two admin role values, ADMIN_AUDITOR and ADMIN.
 */
package com.pelnenor.ncheck.bo.oauth2;

public enum AdminRole {
    ADMIN_AUDITOR, ADMIN
}
