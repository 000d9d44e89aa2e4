/*
 * Pairs a roster item with the check-in TaskInstance built from its task for one day; the
 * three-argument constructor first moves that day next to the event date at the edges of the
 * roster cycle.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.internal.TaskInstance;
import com.pelnenor.ncheck.util.DateUtil;

import java.util.Date;

public class RosterItemStatistics {
	private final TaskInstance taskInstance;
	private final RosterItem rosterItem;

	public RosterItemStatistics(RosterItem rosterItem, Date rosterDay, Date eventDate) {
		// For roster day 0, a DateUtil.getDaysDifference result above 1 resets the day to
		// eventDate plus one. For the last day of a repetition*7-day cycle (repetition 2 gives day
		// 13), a result below -1 resets it to eventDate minus one.
		if (rosterItem.getDayNumber() == 0 && DateUtil.getDaysDifference(rosterDay, eventDate) > 1) {
			rosterDay = DateUtil.addDays(eventDate, +1);
		} else if (rosterItem.getDayNumber() == rosterItem.getRoster().getRepetition() * 7 -1 && DateUtil.getDaysDifference(rosterDay, eventDate) < -1) {
			rosterDay = DateUtil.addDays(eventDate, -1);
		}
		this.taskInstance = TaskInstance.getCheckinInstance(rosterItem.getTask(), rosterDay);
		this.rosterItem = rosterItem;
	}

	public RosterItemStatistics(RosterItem rosterItem, Date currentTime) {
		this.taskInstance = TaskInstance.getCheckinInstance(rosterItem.getTask(), currentTime);
		this.rosterItem = rosterItem;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public RosterItem getRosterItem() {
		return rosterItem;
	}
}
