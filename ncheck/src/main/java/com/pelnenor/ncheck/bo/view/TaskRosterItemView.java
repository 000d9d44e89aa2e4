/*
 * Groups one task with its roster items. The constructor stores the given list as it is, so later
 * changes the caller makes to that list show through getRosterItems.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.Task;

import java.util.List;

public class TaskRosterItemView {

	private Task task;

	private List<RosterItem> rosterItems;

	public TaskRosterItemView(Task task, List<RosterItem> rosterItems) {
		this.task = task;
		this.rosterItems = rosterItems;
	}

	public Task getTask() {
		return task;
	}

	public List<RosterItem> getRosterItems() {
		return rosterItems;
	}

}
