/*
 * Kinds of custom data, each with an explicit index that currently equals its ordinal, running
 * from 0 to 18 in declaration order.
 */
package com.pelnenor.ncheck.bo;

public enum CustomDataType {
    PERSON_CUSTOM_DATA(0),
    GROUP_CUSTOM_DATA(1),
    DEVICE_CUSTOM_DATA(2),
    REPORT_COLUMN(3),
    EVENTLOG_CUSTOM_DATA(4),
    /**
     * The deprecated constants stay in place so that later constants keep their ordinals, which
     * CustomData and CustomDataConfig store.
     */
    @Deprecated
    WORK_HOUR_REPORT(5),
    @Deprecated
    ABSENTEE_REPORT(6),
    SHIFT_CUSTOM_DATA(7),
    VISIT_CUSTOM_DATA(8),
    DESIGNATION_CUSTOM_DATA(9),
    UI_CONFIG(10),
    GRID_CONFIG(11),
    JOB_CONFIG(12),
    CUSTOM_EXTERNAL_EXE_PARAMS(13),
    VISITOR_CUSTOM_DATA(14),

    APPOINTMENT_CUSTOM_DATA(15),

    ROSTER_ITEM_CUSTOM_DATA(16),
    VISIT_JOB_CUSTOM_DATA(17),
    ROSTER_CUSTOM_DATA(18);

    private final int index;

    private CustomDataType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
