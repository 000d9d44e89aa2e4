/*
 * Read-only pairing of one LeaveAndMission record with the set of user groups supplied alongside
 * it, both stored exactly as passed to the constructor.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Set;

public class LeaveView {

    private LeaveAndMission leaveAndMission;
    private Set<UserGroup> userGroups;

    public LeaveView(LeaveAndMission leaveAndMission, Set<UserGroup> userGroups) {
        this.leaveAndMission = leaveAndMission;
        this.userGroups = userGroups;
    }

    public LeaveAndMission getLeaveAndMission() {
        return leaveAndMission;
    }

    public Set<UserGroup> getUserGroups() {
        return userGroups;
    }
}
