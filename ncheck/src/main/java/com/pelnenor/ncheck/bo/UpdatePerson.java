package com.pelnenor.ncheck.bo;

import java.util.List;

/**
 * Request body of the create/edit person endpoints: the person itself, the login name to use in
 * standalone deployments, the primary group and the full list of groups the person should be a
 * member of (null leaves the memberships unchanged).
 */
public class UpdatePerson {

    private Person person;

    private String username;

    private UserGroup primaryGroup;

    private List<UserGroup> groupMemberships;

    public UpdatePerson() {
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public UserGroup getPrimaryGroup() {
        return primaryGroup;
    }

    public void setPrimaryGroup(UserGroup primaryGroup) {
        this.primaryGroup = primaryGroup;
    }

    public List<UserGroup> getGroupMemberships() {
        return groupMemberships;
    }

    public void setGroupMemberships(List<UserGroup> groupMemberships) {
        this.groupMemberships = groupMemberships;
    }
}
