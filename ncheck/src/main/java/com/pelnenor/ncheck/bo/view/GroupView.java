/*
 * Holds a user group together with its restricted locations. The set is captured once in the
 * constructor, so the view keeps whatever set the group returned at that moment. A null group
 * throws.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Set;

public class GroupView {
	
	private UserGroup userGroup;
	
	private Set<RestrictedLocation> restrictedLocations;
	
	public GroupView(UserGroup userGroup) {
		this.userGroup = userGroup;
		this.restrictedLocations = userGroup.getRestrictedLocations();
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public Set<RestrictedLocation> getRestrictedLocations() {
		return restrictedLocations;
	}
	
}
