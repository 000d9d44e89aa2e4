/*
 * Lists daily, weekly, monthly and custom grouping, each with a fixed long code from 0 to 3.
 */
package com.pelnenor.ncheck.bo.view.report;

public enum WorkHourGroupType {
	DAILY(0l), WEEKLY(1l), MONTHLY(2l), CUSTOM(3l);

	private final long value;

	WorkHourGroupType(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
