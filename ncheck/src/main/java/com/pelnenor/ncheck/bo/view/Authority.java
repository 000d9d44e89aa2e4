/*
 * Ten authority values, including NONE and two third-party roles.
 */
package com.pelnenor.ncheck.bo.view;

public enum Authority {
    SYSADMIN, EMP_ADMIN, VISITOR_ADMIN, USER, CLIENT, REGISTERCLIENT, RESELLER, NONE, THIRD_PARTY_ADMIN, THIRD_PARTY_AUDITOR
}
