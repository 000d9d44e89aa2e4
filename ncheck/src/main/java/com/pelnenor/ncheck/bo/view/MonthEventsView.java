/*
 * Mutable wrapper around one Integer-to-Boolean map, which stays null until the setter is called.
 */
package com.pelnenor.ncheck.bo.view;

import java.util.Map;

public class MonthEventsView {

    private Map<Integer, Boolean> monthEventsView;

    public Map<Integer, Boolean> getMonthEventsView() {
        return monthEventsView;
    }

    public void setMonthEventsView(Map<Integer, Boolean> monthEventsView) {
        this.monthEventsView = monthEventsView;
    }
}
