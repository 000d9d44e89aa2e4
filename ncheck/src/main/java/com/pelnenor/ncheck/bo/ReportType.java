/*
 * Enumerates the report kinds a report can be requested for, and groups four visitor kinds as
 * appointment reports.
 */
package com.pelnenor.ncheck.bo;

public enum ReportType {

    USER_DETAIL,
    WORK_HOUR,
    PRODUCTIVITY,
    ABSENTEE,
    EVENT_DETAIL,
    ABSENTEE_NEW,
    INCOMING_VISITORS,
    CHECKED_IN_VISITORS,
    CHECKED_OUT_VISITORS,
    CURRENT_VISITOR_LIST,
    VISITOR_STATS;

    /**
     * Returns false for null and for VISITOR_STATS.
     */
    public static boolean isAppointmentReport(ReportType reportType) {
        return reportType == INCOMING_VISITORS || reportType == CHECKED_IN_VISITORS || reportType == CHECKED_OUT_VISITORS
                || reportType == CURRENT_VISITOR_LIST;
    }
}
