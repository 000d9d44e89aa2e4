/*
 * Groups the event logs that a sync changed, as updated pairs and as deleted entries. toString
 * gives a short count of each list for logging.
 */
package com.pelnenor.ncheck.bo.view.sync;

import com.pelnenor.ncheck.bo.view.EventlogPairView;

import java.util.List;

public class SyncUpdatedEventlogsView {

	private List<EventlogPairView> updatedEventlogs;
	private List<SyncEventlogView> deletedEventlogs;

	public List<EventlogPairView> getUpdatedEventlogs() {
		return updatedEventlogs;
	}

	public void setUpdatedEventlogs(List<EventlogPairView> updatedEventlogs) {
		this.updatedEventlogs = updatedEventlogs;
	}

	public List<SyncEventlogView> getDeletedEventlogs() {
		return deletedEventlogs;
	}

	public void setDeletedEventlogs(List<SyncEventlogView> deletedEventlogs) {
		this.deletedEventlogs = deletedEventlogs;
	}

	@Override
	public String toString() {
		// A null list counts as 0, so three updated and a null deleted list give "Updated : 3
		// Deleted: 0".
		return "Updated : " +  (updatedEventlogs != null ? updatedEventlogs.size() : 0) + " Deleted: " + (deletedEventlogs != null ? deletedEventlogs.size() : 0);
	}
}
