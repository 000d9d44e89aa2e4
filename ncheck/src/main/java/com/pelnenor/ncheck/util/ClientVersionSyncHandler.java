package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;

import java.util.ArrayList;
import java.util.Collection;

public class ClientVersionSyncHandler {

   public static Collection<RosterItem> handleRosterItemList(Collection<RosterItem> rosterItems, String deviceVersion) {
        if (deviceVersion != null && VersionUtil.difference(deviceVersion, "5.1.9.0") > 0) {
            return rosterItems;
        }
        Collection<RosterItem> rosterItemCollection = new ArrayList<>();
        for (RosterItem ri : rosterItems) {
            // An item with null or empty people groups yields no output, so it is dropped from the
            // flattened result.
            if (ri.getPeopleGroups() != null) {
                for (RosterItemPersonGroup ripg : ri.getPeopleGroups()) {
                    // Copies the parent's fields into a new item, leaving the parent untouched.
                    RosterItem rosterItem = new RosterItem();
                    rosterItem.setRosterItemId(ri.getRosterItemId());
                    rosterItem.setDayNumber(ri.getDayNumber());
                    rosterItem.setTask(ri.getTask());
                    rosterItem.setRoster(ri.getRoster());
                    rosterItem.setStartDate(ri.getStartDate());
                    rosterItem.setEndDate(ri.getEndDate());
					rosterItem.setModifiedAt(ri.getModifiedAt());
					rosterItem.setCreatedAt(ri.getCreatedAt());                    
                    if (ripg.getAssignedUser() != null) {
                        rosterItem.setAssignedUser(ripg.getAssignedUser());
                        // An assigned user takes priority over a group, and the new item takes the
                        // user's systemId.
                        rosterItem.setSystemId(ripg.getAssignedUser().getSystemId());
                    } else if (ripg.getAssignedGroup() != null) {
                        rosterItem.setAssignedGroup(ripg.getAssignedGroup());
                        // A group entry's systemId combines, with +, the parent's systemId and the
                        // group's code. This keeps the copies distinct when a parent lists several
                        // groups.
                        rosterItem.setSystemId(ri.getSystemId() + ripg.getAssignedGroup().getGroupCode());
                    } else {
                        // An entry with neither a user nor a group keeps the parent's systemId.
                        rosterItem.setSystemId(ri.getSystemId());
                    }
                    rosterItemCollection.add(rosterItem);
                }
            }
        }
        return rosterItemCollection;
    }
}
