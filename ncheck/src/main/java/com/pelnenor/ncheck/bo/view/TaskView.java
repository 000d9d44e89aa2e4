/*
 * Read-only view of a task's daily time window and breaks; getSpanTime works out the window length
 * in seconds.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.util.TaskUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskView {

private final String name;

private final String description;

private final Long startTimeSeconds;

private final Long endTimeSeconds;

private final List<Task.TimePeriod> breakTime;

public TaskView(String name, String description, Long startTimeSeconds,
		Long endTimeSeconds, String breakTime) {

	super();
	this.name = name;
	this.description = description;
	this.startTimeSeconds = startTimeSeconds;
	this.endTimeSeconds = endTimeSeconds;
	// A null break string gives an empty list rather than null, so callers can loop over
	// getBreakTime without a check. Any other string is parsed by TaskUtil.
	this.breakTime = breakTime == null ? new ArrayList<Task.TimePeriod>() : TaskUtil.getBreakTime(breakTime);
}

public String getName() {
	return name;
}

public String getDescription() {
	return description;
}

public Long getStartTimeSeconds() {
	return startTimeSeconds;
}

public Long getEndTimeSeconds() {
	return endTimeSeconds;
}

/**
 * Returns -1 when either end is missing. Equal start and end fall to the else branch and give
 * 86400, a full day. Example: start 79200 and end 7200 give 86400 + 7200 - 79200 = 14400.
 */
public int getSpanTime() {
	if (startTimeSeconds == null || endTimeSeconds == null) {
		return -1;
	} else if (startTimeSeconds < endTimeSeconds) {
		return (int) (endTimeSeconds - startTimeSeconds);
	} else {
		// the task spans midnight: add one day in seconds
		return (int) (86400L + endTimeSeconds - startTimeSeconds);
	}
}

public List<Task.TimePeriod> getBreakTime() {
	return breakTime;
}

}
