/*
 * Immutable outcome of a location check against a UserGroup restriction, with two ways to build
 * it. Either it carries an in-area flag, or it carries a distance for a position outside the area.
 */
package com.pelnenor.ncheck.service.view;

import com.pelnenor.ncheck.bo.UserGroup;

public class LocationRestrictionView {
	private boolean isInRestricted = false;
	private boolean isBypassed = false;
	private double distanceAway;
	private UserGroup restrictionGroup;

	public LocationRestrictionView(boolean isInRestricted, UserGroup restrictionGroup) {
		this.isInRestricted = isInRestricted;
		// The bypass flag copies the in-area flag, so both are true or both are false, and
		// distanceAway keeps its default of 0.0.
		this.isBypassed = isInRestricted;
		this.restrictionGroup = restrictionGroup;
	}

	/**
	 * A position outside the area is always reported as bypassed, and its distance is kept.
	 */
	public LocationRestrictionView(double distanceAway, UserGroup restrictionGroup) {
		this.isInRestricted = false;
		this.isBypassed = true;
		this.distanceAway = distanceAway;
		this.restrictionGroup = restrictionGroup;
	}

	public boolean isInRestricted() {
		return isInRestricted;
	}

	public boolean isBypassed() {
		return this.isBypassed;
	}

	public double getDistanceAway() {
		return this.distanceAway;
	}

	public UserGroup getRestrictionGroup() {
		return restrictionGroup;
	}

}
