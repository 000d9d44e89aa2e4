/*
 * Declares employee and event-log synchronization for a customer. It reads the last employee
 * update and last event-log sync dates, sets per-person membership, syncs a list of employees and
 * returns a status, pages the employees to sync, and syncs event logs over a date range.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookEmployeeSyncStatus;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookSyncEmployee;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.Authentication;

public interface QuickbookService {

	Date getLastEmployeeUpdate(Customer customer);

	Date getLastEventlogSync(Customer customer);

	void changeQuickbookMembership(Person person, boolean isMember);

	QuickbookEmployeeSyncStatus syncEmployees(List<QuickbookSyncEmployee> employeeList, Customer customer);

	/**
	 * The three boolean check flags are passed alongside the date range, customer and
	 * Authentication.
	 */
	PageData<QuickbookSyncEmployee> getSyncEmployees(PageRequest pageRequest, Date startDate, Date endDate, boolean matchCheck, boolean syncCheck, boolean quickbookCheck, Customer customer, Authentication authentication);

	/**
	 * Also takes a UserGroup and a CustomerJob, and returns nothing.
	 */
	void syncEventlogs(Date startDate, Date endDate, Customer customer, UserGroup userGroup, Authentication authentication, CustomerJob customerJob);
}
