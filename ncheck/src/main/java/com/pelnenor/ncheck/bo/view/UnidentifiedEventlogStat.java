package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;

public class UnidentifiedEventlogStat {

/**
 * valueOf needs the exact constant name; any other text throws IllegalArgumentException, and null
 * throws NullPointerException.
 */
public UnidentifiedEventlogStat(String error_event_type, long log_count) {

	super();
	this.errorEventType = UnIdentifiedEventLog.ErrorEventType
			.valueOf(error_event_type);
	this.count = log_count;
}

private final UnIdentifiedEventLog.ErrorEventType errorEventType;

private final Long count;

public UnIdentifiedEventLog.ErrorEventType getErrorEventType() {
	return errorEventType;
}

public Long getCount() {
	return count;
}

}
