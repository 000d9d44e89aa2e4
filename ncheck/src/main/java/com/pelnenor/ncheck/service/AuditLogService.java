/*
 * Declares void audit hooks for login and logout, for edits of an Eventlog or a Person passed as
 * an original and edited pair, for group updates and membership changes, and for import and export
 * actions.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.List;

import org.springframework.security.core.Authentication;

public interface AuditLogService {
    public void loginActivity();

    /**
     * Unlike loginActivity, this takes the Authentication as an argument.
     */
    public void logoutActivity(Authentication authentication);

    public void eventlogEditing(Eventlog originalLog, Eventlog editedlog);

    public void personEditing(Person originalPerson, Person editedPerson);

    public void updateGroup(UserGroup group);

    public void addGroupMember(UserGroup group, List<Person> persons);

    public void removeGroupMember(UserGroup group, List<Person> persons);

    public void removeAllGroupMembers(UserGroup userGroup);

    public void importAction();

    public void exportAction();
}
