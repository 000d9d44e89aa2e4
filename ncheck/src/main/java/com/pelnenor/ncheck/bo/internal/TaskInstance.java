/*
 * Turns a Task's daily time settings into concrete Date windows for one day: the shift, the
 * check-in window and the check-out window. Both factory methods build the shift and check-in
 * window the same way and differ only in where an unrestricted check-out window opens. Each time
 * is first combined with the given day, then moved a day forward or back with DateUtil.addDays, so
 * windows that wrap midnight stay ordered around the shift. The restricted check-in and check-out
 * settings are read only when the matching restrict flag is set.
 */
package com.pelnenor.ncheck.bo.internal;

import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.util.DateUtil;

import java.util.Date;

public class TaskInstance {
	private Task task;

	private Date checkInStart;
	private Date shiftStart;
	private Date checkInEnd;

	private Date checkOutStart;
	private Date shiftEnd;
	private Date checkOutEnd;

	public Date getCheckInStart() {
		return checkInStart;
	}

	public Date getShiftStart() {
		return shiftStart;
	}

	public Date getCheckInEnd() {
		return checkInEnd;
	}

	public Date getCheckOutStart() {
		return checkOutStart;
	}

	public Date getShiftEnd() {
		return shiftEnd;
	}

	public Date getCheckOutEnd() {
		return checkOutEnd;
	}

	public Task getTask() {
		return task;
	}

	public static TaskInstance getCheckinInstance(Task task, Date day) {
		TaskInstance t = new TaskInstance();
		t.task = task;

		// For example, a start of 22:00 and an end of 06:00 both land on the given day; the start
		// is after the end, so the end moves to 06:00 of the next day.
		t.shiftStart = DateUtil.combineDateAndTime(day, task.getStartTimeSeconds().intValue());
		t.shiftEnd = DateUtil.combineDateAndTime(day, task.getEndTimeSeconds().intValue());

		//shift start > end time, add one day to end time
		if (t.shiftStart.after(t.shiftEnd))
			t.shiftEnd = DateUtil.addDays(t.shiftEnd, 1);

		// Unrestricted check-in is the full 24 hours ending at shift end. Restricted check-in
		// start moves back a day when it lands after shift start, and check-in end moves forward a
		// day when it lands before shift start, so the window brackets the shift start.
		if (!task.isRestrictCheckin()) {
			t.checkInStart = DateUtil.addDays(t.shiftEnd, -1);
			t.checkInEnd = t.shiftEnd;
		} else {
			t.checkInStart = DateUtil.combineDateAndTime(day, task.getCheckinStart().intValue());

			if (t.checkInStart.after(t.shiftStart))
				t.checkInStart = DateUtil.addDays(t.checkInStart, -1);

			t.checkInEnd = DateUtil.combineDateAndTime(day, task.getCheckinEnd().intValue());

			if (t.shiftStart.after(t.checkInEnd))
				t.checkInEnd = DateUtil.addDays(t.checkInEnd, 1);
		}

		// Unrestricted check-out runs 24 hours from shift start. Restricted bounds are shifted by
		// a day so the start is not after shift end and the end is not before it.
		if (!task.isRestrictCheckout()) {
			t.checkOutStart = t.shiftStart;
			t.checkOutEnd = DateUtil.addDays(t.shiftStart, 1);
		} else {
			t.checkOutStart = DateUtil.combineDateAndTime(day, task.getCheckoutStart().intValue());

			if (t.checkOutStart.after(t.shiftEnd))
				t.checkOutStart = DateUtil.addDays(t.checkOutStart, -1);

			t.checkOutEnd = DateUtil.combineDateAndTime(day, task.getCheckoutEnd().intValue());

			if (t.shiftEnd.after(t.checkOutEnd))
				t.checkOutEnd = DateUtil.addDays(t.checkOutEnd, 1);
		}

		return t;
	}

	/**
	 * Same as getCheckinInstance, except that unrestricted check-out opens at
	 * previousCheckinLocalTime when it is non-null instead of at shift start; the window still
	 * ends one day after shift start.
	 */
	public static TaskInstance getCheckoutInstance(Task task, Date day, Date previousCheckinLocalTime) {
		TaskInstance t = new TaskInstance();
		t.task = task;

		t.shiftStart = DateUtil.combineDateAndTime(day, task.getStartTimeSeconds().intValue());
		t.shiftEnd = DateUtil.combineDateAndTime(day, task.getEndTimeSeconds().intValue());

		//shift start > end time, add one day to end time
		if (t.shiftStart.after(t.shiftEnd))
			t.shiftEnd = DateUtil.addDays(t.shiftEnd, 1);

		if (!task.isRestrictCheckin()) {
			t.checkInStart = DateUtil.addDays(t.shiftEnd, -1);
			t.checkInEnd = t.shiftEnd;
		} else {
			t.checkInStart = DateUtil.combineDateAndTime(day, task.getCheckinStart().intValue());

			if (t.checkInStart.after(t.shiftStart))
				t.checkInStart = DateUtil.addDays(t.checkInStart, -1);

			t.checkInEnd = DateUtil.combineDateAndTime(day, task.getCheckinEnd().intValue());

			if (t.shiftStart.after(t.checkInEnd))
				t.checkInEnd = DateUtil.addDays(t.checkInEnd, 1);

		}

		if (!task.isRestrictCheckout()) {
			if (previousCheckinLocalTime == null)
				t.checkOutStart = t.shiftStart;
			else
				t.checkOutStart = previousCheckinLocalTime;

			t.checkOutEnd = DateUtil.addDays(t.shiftStart, 1);
		} else {
			t.checkOutStart = DateUtil.combineDateAndTime(day, task.getCheckoutStart().intValue());

			if (t.checkOutStart.after(t.shiftEnd))
				t.checkOutStart = DateUtil.addDays(t.checkOutStart, -1);

			t.checkOutEnd = DateUtil.combineDateAndTime(day, task.getCheckoutEnd().intValue());

			if (t.shiftEnd.after(t.checkOutEnd))
				t.checkOutEnd = DateUtil.addDays(t.checkOutEnd, 1);

		}

		return t;
	}
}
