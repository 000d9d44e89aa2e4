/*
 * Fixed carrier for one shift's timing: start, span in seconds, work hours, overtime window and
 * cap, and break text. All of it is set in the constructor and only read afterwards.
 */
package com.pelnenor.ncheck.bo.view;

import java.util.Date;

public class ShiftEventView {

private final Date shiftStart;

/**
 * The boxed Long lets null mean not set; unboxing a null into a long throws NullPointerException.
 */
private final Long shiftSpanSeconds;

private final Long workHours;

private final boolean isOtEnabled;

private final Date otStart;

private final Long otSpanSeconds;

private final boolean isLimitOT;

private final Long maxOT;

/**
 * The break time stays as raw text here, unlike TaskView, which parses its break string into
 * TimePeriod entries.
 */
private final String breakTime;

public ShiftEventView(Date shiftStart, Long shiftSpanSeconds, Long workHours,
		boolean isOtEnabled, Date otStart, Long otSpanSeconds,
		boolean isLimitOT, Long maxOT, String breakTime) {
	super();
	this.shiftStart = shiftStart;
	this.shiftSpanSeconds = shiftSpanSeconds;
	this.workHours = workHours;
	this.isOtEnabled = isOtEnabled;
	this.otStart = otStart;
	this.otSpanSeconds = otSpanSeconds;
	this.isLimitOT = isLimitOT;
	this.maxOT = maxOT;
	this.breakTime = breakTime;
}

public Date getShiftStart() {
	return shiftStart;
}

public Long getShiftSpanSeconds() {
	return shiftSpanSeconds;
}

public Long getWorkHours() {
	return workHours;
}

public boolean isOtEnabled() {
	return isOtEnabled;
}

public Date getOtStart() {
	return otStart;
}

public Long getOtSpanSeconds() {
	return otSpanSeconds;
}

public boolean isLimitOT() {
	return isLimitOT;
}

public Long getMaxOT() {
	return maxOT;
}

public String getBreakTime() {
	return breakTime;
}

}
