/*
 * Lists the possible results of validating an event log entry, with VALID last.
 */
package com.pelnenor.ncheck.bo.view;

public enum EventLogValidationStatus {
	TASK_NOT_ASSIGNED,
	OTHER_TASKS_ASSIGNED,
	NO_SHEDULES,
	NO_SHEDULES_TODAY,
	CHECKIN_CHECKOUT_RESTRICTED,
	VALID;
}
