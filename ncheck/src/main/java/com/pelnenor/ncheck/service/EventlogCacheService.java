/*
 * Declares reads and updates of a last-eventlog-updated Date, kept per UserGroup or Person within
 * a Customer; each update method takes an isRoot flag.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Date;

public interface EventlogCacheService {

	public Date getLastEventlogUpdatedTime(UserGroup group, Customer customer);

	public void updateLastEventlogUpdatedTime(UserGroup group, Customer customer, boolean isRoot);

	public void updateGroupLastEventlogUpdatedTime(UserGroup userGroup, Customer customer, boolean isRoot);

	public void updateLastEventlogUpdatedTime(Person employee, Customer customer, boolean isRoot);

}
