/*
 * Bundles the collections that accompany a person update: authentication data, roster items,
 * restricted locations, and leave and mission entries. Each has a getter and a setter, so a caller
 * can add to the default list or replace it whole.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.RosterItem;

import java.util.ArrayList;
import java.util.Collection;

public class PersonUpdateData {

	/**
	 * Each collection starts as an empty ArrayList, so a getter returns an empty, modifiable list
	 * when no setter was called. A setter swaps the reference, and passing null makes the matching
	 * getter return null.
	 */
	private Collection<AuthenticationData> authenticationData = new ArrayList<>();
	private Collection<RosterItem> rosterItems = new ArrayList<>();
	private Collection<RestrictedLocation> restrictedLocations = new ArrayList<>();
	private Collection<LeaveAndMission> leaveAndMissions = new ArrayList<>();

	public Collection<AuthenticationData> getAuthenticationData() {
		return authenticationData;
	}

	public void setAuthenticationData(Collection<AuthenticationData> authenticationData) {
		this.authenticationData = authenticationData;
	}

	public Collection<RosterItem> getRosterItems() {
		return rosterItems;
	}

	public void setRosterItems(Collection<RosterItem> rosterItems) {
		this.rosterItems = rosterItems;
	}

	public Collection<RestrictedLocation> getRestrictedLocations() {
		return restrictedLocations;
	}

	public void setRestrictedLocations(Collection<RestrictedLocation> restrictedLocations) {
		this.restrictedLocations = restrictedLocations;
	}

	public Collection<LeaveAndMission> getLeaveAndMissions() {
		return leaveAndMissions;
	}

	public void setLeaveAndMissions(Collection<LeaveAndMission> leaveAndMissions) {
		this.leaveAndMissions = leaveAndMissions;
	}

}
