/*
 * Pairs a last-update date with a last-updated id; both are set only in the constructor and have
 * no setters, so an instance never changes.
 */
package com.pelnenor.ncheck.bo.internal;

import java.util.Date;

public class LastUpdateTimeAndId {
	private Date lastUpdatedDate;
	private long lastUpdatedId;

	public LastUpdateTimeAndId(Date lastUpdatedDate, long lastUpdatedId) {
		this.lastUpdatedDate = lastUpdatedDate;
		this.lastUpdatedId = lastUpdatedId;
	}

	public Date getLastUpdatedDate() {
		return lastUpdatedDate;
	}

	public long getLastUpdatedId() {
		return lastUpdatedId;
	}
}
