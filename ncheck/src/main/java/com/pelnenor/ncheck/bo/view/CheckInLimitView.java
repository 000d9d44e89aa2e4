/*
 * Immutable pair of a check-in limit and a check-in count, set once in the constructor and read
 * through getters.
 */
package com.pelnenor.ncheck.bo.view;

public class CheckInLimitView {

	private final long checkinLimit;
	private final long checkinCount;

	public CheckInLimitView(long checkinLimit, long checkinCount) {
		this.checkinLimit = checkinLimit;
		this.checkinCount = checkinCount;
	}

	public long getCheckinLimit() {
		return checkinLimit;
	}

	public long getCheckinCount() {
		return checkinCount;
	}

}
