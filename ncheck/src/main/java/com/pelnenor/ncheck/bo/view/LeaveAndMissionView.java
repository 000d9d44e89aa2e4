/*
 * Read-only bundle of holidays, leave views, replacement views and additional-employee views,
 * handed over together as one result.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Holiday;

import java.util.List;

public class LeaveAndMissionView {

    private List<Holiday> holidays;
    private List<LeaveView> leaveViews;
    private List<ReplacementView> replacementViews;
    private List<AdditionalEmployeeView> additionalEmployeeViews;

    /**
     * All four lists are stored as given, with no copy and no null check, and there are no
     * setters, so these references are the ones every getter returns.
     */
    public LeaveAndMissionView(List<Holiday> holidays, List<LeaveView> leaveViews, List<ReplacementView> replacementViews, List<AdditionalEmployeeView> additionalEmployeeViews) {
        this.holidays = holidays;
        this.leaveViews = leaveViews;
        this.replacementViews = replacementViews;
        this.additionalEmployeeViews = additionalEmployeeViews;
    }

    public List<LeaveView> getLeaveViews() {
        return leaveViews;
    }

    public List<ReplacementView> getReplacementViews() {
        return replacementViews;
    }

    public List<AdditionalEmployeeView> getAdditionalEmployeeViews() {
        return additionalEmployeeViews;
    }

    public List<Holiday> getHolidays() {
        return holidays;
    }
}
