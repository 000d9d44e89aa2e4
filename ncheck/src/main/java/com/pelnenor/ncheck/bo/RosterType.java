/*
 * Enum with three constants used to classify rosters by period.
 */
package com.pelnenor.ncheck.bo;

public enum RosterType {
    DAILY, WEEKLY, MONTHLY
}
