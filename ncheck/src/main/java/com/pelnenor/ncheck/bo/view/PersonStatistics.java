/*
 * Mutable bean of counters for a statistics summary. It covers total, checked-in and checked-out
 * users, restricted and non-restricted leave counts, four categories of unidentified events and a
 * check-in limit. Each value has an independent getter and setter, and nothing here computes or
 * checks one value against another.
 */
package com.pelnenor.ncheck.bo.view;

public class PersonStatistics {

	/**
	 * Every field is a primitive long, so a statistic that is never set reads back as 0 rather
	 * than null, and an unset value cannot be told apart from a real zero.
	 */
	private long totalUsers;
	private long checkedInUsers;
	private long checkedOutUsers;
	private long restrictedLeaveCount;
	private long nonRestrictedLeaveCount;
	/**
	 * The next four counters keep unidentified events apart by category. The class never adds them
	 * up, so any total must be computed by the caller from the four getters.
	 */
	private long locationRestrictedUnidentifiedEventCount;
	private long blackListedUnidentifiedEventCount;
	private long restrictedLeaveUnidentifiedEventCount;
	private long otherUnidentifiedEventCount;
	/**
	 * This is a limit rather than a count. The class does not compare it with checkedInUsers.
	 */
	private long maxCheckInLimit;

	public long getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(long totalUsers) {
		this.totalUsers = totalUsers;
	}

	public long getCheckedInUsers() {
		return checkedInUsers;
	}

	public void setCheckedInUsers(long checkedInUsers) {
		this.checkedInUsers = checkedInUsers;
	}

	public long getCheckedOutUsers() {
		return checkedOutUsers;
	}

	public void setCheckedOutUsers(long checkedOutUsers) {
		this.checkedOutUsers = checkedOutUsers;
	}

	public long getRestrictedLeaveCount() {
		return restrictedLeaveCount;
	}

	public void setRestrictedLeaveCount(long restrictedLeaveCount) {
		this.restrictedLeaveCount = restrictedLeaveCount;
	}

	public long getNonRestrictedLeaveCount() {
		return nonRestrictedLeaveCount;
	}

	public void setNonRestrictedLeaveCount(long nonRestrictedLeaveCount) {
		this.nonRestrictedLeaveCount = nonRestrictedLeaveCount;
	}

	public long getLocationRestrictedUnidentifiedEventCount() {
		return locationRestrictedUnidentifiedEventCount;
	}

	public void setLocationRestrictedUnidentifiedEventCount(long locationRestrictedUnidentifiedEventCount) {
		this.locationRestrictedUnidentifiedEventCount = locationRestrictedUnidentifiedEventCount;
	}

	public long getBlackListedUnidentifiedEventCount() {
		return blackListedUnidentifiedEventCount;
	}

	public void setBlackListedUnidentifiedEventCount(long blackListedUnidentifiedEventCount) {
		this.blackListedUnidentifiedEventCount = blackListedUnidentifiedEventCount;
	}

	public long getRestrictedLeaveUnidentifiedEventCount() {
		return restrictedLeaveUnidentifiedEventCount;
	}

	public void setRestrictedLeaveUnidentifiedEventCount(long restrictedLeaveUnidentifiedEventCount) {
		this.restrictedLeaveUnidentifiedEventCount = restrictedLeaveUnidentifiedEventCount;
	}

	public long getOtherUnidentifiedEventCount() {
		return otherUnidentifiedEventCount;
	}

	public void setOtherUnidentifiedEventCount(long otherUnidentifiedEventCount) {
		this.otherUnidentifiedEventCount = otherUnidentifiedEventCount;
	}

	public long getMaxCheckInLimit() {
		return maxCheckInLimit;
	}

	public void setMaxCheckInLimit(long maxCheckInLimit) {
		this.maxCheckInLimit = maxCheckInLimit;
	}
}
