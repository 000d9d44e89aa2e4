package com.pelnenor.ncheck.bo.view;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body that assigns people and groups to a roster item: users holds person ids and groups
 * holds group ids, where a group id of zero or less stands for all user groups. A list missing
 * from the body is read as empty.
 */
public class RosterItemUserView {

	private List<Long> users = new ArrayList<>();

	private List<Long> groups = new ArrayList<>();

	public RosterItemUserView() {
	}

	public List<Long> getUsers() {
		return users;
	}

	public void setUsers(List<Long> users) {
		this.users = users != null ? users : new ArrayList<>();
	}

	public List<Long> getGroups() {
		return groups;
	}

	public void setGroups(List<Long> groups) {
		this.groups = groups != null ? groups : new ArrayList<>();
	}
}
