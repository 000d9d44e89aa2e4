/*
 * Declares the scheduling and absence contract for a customer. It covers tasks, rosters and their
 * day-numbered roster items with person or group assignment, and leaves with entitlements,
 * excluded days and notifications. It also covers holidays and recurring holiday configurations,
 * replacements and additional employees. Many lookups take the Customer as a scope argument, and
 * several queries come as overloads that differ in which filters they accept. Search methods
 * taking a PageRequest return PageData, and other queries return Lists or Sets.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.ExcludedLeaveDay;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.Replacement;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.view.PersonLeaveEntitlementView;
import com.pelnenor.ncheck.bo.view.PersonLeaveView;
import com.pelnenor.ncheck.bo.view.RosterItemStatistics;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.PageRequest;

public interface TaskService {

	void deleteTask(Task task);

	boolean hasEventlogs(Task task, boolean includeDeleted);

	Task getTask(String name, Customer customer);

	/**
	 * getTask has overloads by name with Customer, by Long id with Customer, and by Customer with
	 * a primitive long id; getTask(id, customer) and getTask(customer, id) resolve to different
	 * methods.
	 */
	Task getTask(Long id, Customer customer);

	Task getTaskBySystemId(String systemId, Customer customer);
	
	/**
	 * Takes name and description as separate strings, while searchTask takes one searchTerm; both
	 * page with a PageRequest.
	 */
	PageData<Task> findByNameAndDescription(Customer customer, String name, String description,
			PageRequest pr);
	PageData<Task> searchTask(Customer customer, String searchTerm, PageRequest pr);

	Task updateTask(Task task);

	/**
	 * updateCustomData is overloaded for Task, Roster and RosterItem, and each form takes a custom
	 * data name and returns a CustomData.
	 */
	CustomData updateCustomData(Task task, String customDataName);

	/**
	 * Customer-first variant with a primitive long id; passing a null Long here throws
	 * NullPointerException on unboxing, unlike the Long overload.
	 */
	Task getTask(Customer customer, long id);

	List<Task> getAllTasksForCustomer(Customer customer);

	/**
	 * Returns a Set, so no task appears twice by equals, while getRosterItemsForUser returns a
	 * List.
	 */
	Set<Task> getTasksForUser(Person user);

	List<RosterItem> getRosterItemsForUser(Person user);

	Set<Task> getTasksForGroup(UserGroup ug);

	boolean isShiftAvailable(Task task, Person user);

	/**
	 * Long list of adjacent Date, Integer, Long and RosterType values; rosterType and bookingPeriod share
	 * a type, so swapping them compiles.
	 */
	Roster createRoster(String name, String description, Customer customer, Date startDate,
			Date endDate, Integer repetition, RosterType rosterType, Roster.RosterCreator rosterCreator,
			Roster.PassGenerationStrategy passGenerationStrategy, RosterType bookingPeriod, Integer bookingPeriodValue,
			Long bookingStartBefore, Long bookingEndAfter, VisitScheduleConfig visitScheduleConfig);
	/**
	 * Same fields as createRoster plus shiftItems and the Roster being changed, which sits mid-list
	 * after rosterCreator rather than first.
	 */
	Roster updateRoster(String name, String description, Customer customer, Date startDate,
			Date endDate, Integer repetition, RosterType rosterType, Boolean shiftItems,
			Roster.RosterCreator rosterCreator, Roster roster,
			Roster.PassGenerationStrategy passGenerationStrategy, RosterType bookingPeriod, Integer bookingPeriodValue,
			Long bookingStartBefore, Long bookingEndAfter, VisitScheduleConfig visitScheduleConfig);

	void deleteRoster(Roster roster);
	/**
	 * Rosters are fetched by Long id or by name, each with the Customer as the second argument.
	 */
	Roster getRoster(Long rosterId, Customer customer);

	Roster getRoster(String rosterName, Customer customer);
	
	PageData<Roster> getAllRosters(Customer customer, PageRequest pr);

	/**
	 * Overload that adds a VisitJob and a RosterCreator filter before the PageRequest.
	 */
	PageData<Roster> getAllRosters(Customer customer, VisitJob job, 
			Roster.RosterCreator rosterCreator, PageRequest pr);

	/**
	 * The thumbnail is passed as a raw byte array in both directions.
	 */
	byte[] getRosterThumbnail(Roster roster);

	void updateRosterThumbnail(Roster roster, byte[] image);

	CustomData updateCustomData(Roster roster, String customDataName);

	/**
	 * Returns a list, and dayNumbers accepts several values in one call.
	 */
	List<RosterItem> createRosterItem(Roster roster, Task task, List<Integer> dayNumbers,
			Date startDate, Date endDate, VisitJob job);

	/**
	 * Each add and remove method for roster items takes the RosterItem first and returns a
	 * RosterItem.
	 */
	RosterItem addUserToRosterItem(RosterItem rosterItem, Person user);

	RosterItem addUserGroupToRosterItem(RosterItem rosterItem, UserGroup userGroup);

	RosterItem removeUserFromRosterItem(RosterItem rosterItem, Person user);

	RosterItem removeUsergroupFromRosterItem(RosterItem rosterItem, UserGroup userGroup);
	
	void deleteRosterItems(List<RosterItem> rosterItems);

	List<RosterItem> getAllRosterItems(Customer customer, Roster.RosterCreator rosterCreator);

	RosterItem getRosterItem(Long rosterItemId, Customer customer);

	/**
	 * The UserGroup and Person overloads both take an int dayNumber; a null literal as the third
	 * argument is ambiguous between them and does not compile without a cast.
	 */
	RosterItem getRosterItem(Roster roster, Task task, UserGroup userGroup, int dayNumber);

	RosterItem getRosterItem(Roster roster, Task task, Person user, int dayNumber);

	/**
	 * dayNumber is a boxed Integer here but a primitive int in the group and person overloads.
	 */
	RosterItem getRosterItem(Roster roster, Task task, Integer dayNumber);

	/**
	 * Full filter overload with customer, group, person, task, roster, job and a start Date; the
	 * overload led by UserGroup drops customer and person.
	 */
	List<RosterItem> getAllRosterItems(Customer customer, UserGroup userGroup, Person user,
			Task task, Roster roster, VisitJob job, Date startDate);

	List<RosterItem> getAllRosterItemsOfPerson(Customer customer, Person person, Task task,
			Roster roster, Date startDate);

	List<RosterItem> getAllRosterItemsOfEmployee(Customer customer, Person user);

	List<RosterItem> getAllRosterItems(UserGroup userGroup, Task task, Roster roster, VisitJob job,
			Date startDate);
	
	void removeAllRosterItems(UserGroup userGroup);
	
	/**
	 * Takes the date before the user, the reverse of searchRosterItemByPersonAndTaskAndDate.
	 */
	List<RosterItemStatistics> searchRosterItemByDate(Date date, Person user);

	boolean hasRosterItem(Task task, Person user);

	/**
	 * Takes a Date and an int time as separate arguments.
	 */
	boolean hasRosterItemOn(Task task, Person user, Date date, int time);

	/**
	 * The three overloads scope by customer alone, customer with person, or customer with group,
	 * and each takes RosterCreator last.
	 */
	List<RosterItemPersonGroup> getAllRosterItemPersonGroups(Customer customer,
			Roster.RosterCreator rosterCreator);

	List<RosterItemPersonGroup> getAllRosterItemPersonGroups(Customer customer, Person user,
			Roster.RosterCreator rosterCreator);

	List<RosterItemPersonGroup> getAllRosterItemPersonGroups(Customer customer,
			UserGroup userGroup, Roster.RosterCreator rosterCreator);

	/**
	 * Looks up by systemId string with the Customer first, unlike the Long-id overload, which
	 * takes it second.
	 */
	RosterItem getRosterItem(Customer customer, String systemId);

	CustomData updateCustomData(RosterItem rosterItem, String customDataName);

	/**
	 * CustomerLeaveType is fetched by Long id here, or by a String leaveType in a later overload.
	 */
	CustomerLeaveType getCustomerLeaveType(Customer customer, Long id);

	/**
	 * entitlement is a primitive long, so null cannot be passed.
	 */
	PersonLeaveEntitlement updateLeaveEntitlement(Customer customer, Person user,
			CustomerLeaveType leaveType, long entitlement);

	/**
	 * Overload without a Person; getLeaveEntitlement also has a person form and a Long-id form.
	 */
	PersonLeaveEntitlement getLeaveEntitlement(Customer customer,
			CustomerLeaveType leaveType);

	PersonLeaveEntitlement getLeaveEntitlement(Customer customer, Person user,
			CustomerLeaveType leaveType);

	List<PersonLeaveEntitlement> getLeaveEntitlements(Customer customer, Person user);

	List<PersonLeaveEntitlement> getLeaveEntitlements(Customer customer);

	/**
	 * Takes a Set of members and returns a Set; the same member-set pattern is used for excluded
	 * days and leaves.
	 */
	Set<PersonLeaveEntitlement> getLeaveEntitlementsForMembers(Set<Person> members);

	PersonLeaveEntitlement getLeaveEntitlement(Customer customer, Long id);

	void deleteLeaveEntitlement(PersonLeaveEntitlement entitlement);

	/**
	 * Eleven arguments including four Dates: startDate and endDate come before the leave type,
	 * startTime and endTime come last, and reason and approveReason are adjacent Strings, so swaps
	 * compile.
	 */
	LeaveAndMission addLeave(Customer customer, Person user, Date startDate, Date endDate,
			CustomerLeaveType leave, LeaveAndMission.ApprovalStatus approvalStatus, 
			LeaveAndMission.LeavePolicy leavePolicy, String reason,
			String approveReason, Date startTime, Date endTime);

	/**
	 * One notification method takes the Customer and the leave, the other takes only the leave.
	 */
	void createLeaveNotification(Customer customer, LeaveAndMission leaveAndMission);

	void createLeaveNotificationForUser(LeaveAndMission leaveAndMission);

	/**
	 * maxOt is a primitive long, passed with the MaxOTStatus for one user, task and date.
	 */
	void createOvertimeApprovalNotificationForUser(Person user, Task task, 
			Date date, long maxOt, Eventlog.MaxOTStatus maxOTStatus);

	/**
	 * Same trailing arguments as addLeave, with the existing LeaveAndMission in place of customer
	 * and user.
	 */
	LeaveAndMission updateLeave(LeaveAndMission leaveAndMission, Date startDate,
			Date endDate, CustomerLeaveType leaveType, LeaveAndMission.ApprovalStatus approvalStatus,
			LeaveAndMission.LeavePolicy leavePolicy, String reason, String approveReason, Date startTime, Date endTime);

	/**
	 * Adds a Set of dates in one call, all with the same ExcludeType; a Set holds each date once
	 * by equals.
	 */
	void addExcludedLeaveDays(LeaveAndMission leaveAndMission, Set<Date> dates, 
			ExcludedLeaveDay.ExcludeType type);

	List<ExcludedLeaveDay> getExcludedLeaveDays(Customer customer);

	List<ExcludedLeaveDay> getExcludedLeaveDaysForPerson(Person user);

	List<ExcludedLeaveDay> getExcludedLeaveDaysForMembers(Set<Person> members);

	/**
	 * Leaves are fetched by Long id alone or by Customer plus systemId.
	 */
	LeaveAndMission getLeave(Long id);
	LeaveAndMission getLeave(Customer customer, String systemId);
	
	void deleteLeave(LeaveAndMission leave);

	/**
	 * Takes Customer, Date and name; getHoliday can look one up by the same three values or by a
	 * primitive long id.
	 */
	Holiday addHoliday(Customer customer, Date date, String name);

	Holiday getHoliday(long holidayId);

	Holiday getHoliday(Customer customer, Date holiday, String description);

	void deleteHoliday(Holiday holiday);

	/**
	 * Takes the HolidayConfiguration first; dayOfMonth and month are boxed Integers, so null may
	 * be passed for either, and the from and to Dates close the list.
	 */
	HolidayConfiguration updateRecurringHoliday(
			HolidayConfiguration holidayConfiguration, Customer customer,
			HolidayConfiguration.RecurringType recurringType, Integer dayOfMonth, Integer month,
			String description, Date fromDate, Date toDate);

	HolidayConfiguration getRecurringHoliday(Customer customer, Long id);
	HolidayConfiguration getRecurringHoliday(Customer customer, String systemId);

	/**
	 * Has the same recurringType, dayOfMonth, month and date range arguments as
	 * updateRecurringHoliday, without the description.
	 */
	boolean hasHolidayConfiguration(Customer customer,
			HolidayConfiguration.RecurringType recurringType, Integer dayOfMonth, Integer month,
			Date fromDate, Date toDate);

	void deleteHolidayConfiguration(HolidayConfiguration holidayConfiguration);

	/**
	 * Takes its own fromDate and toDate, separate from those passed to updateRecurringHoliday.
	 */
	void createHolidaysForHolidayConfiguration(
			HolidayConfiguration holidayConfiguration, Date fromDate, Date toDate);

	List<HolidayConfiguration> getHolidayConfigurations(Customer customer);

	/**
	 * Two Person arguments in a row, replacedForPerson then replacedByPerson, so swapping them
	 * compiles.
	 */
	Replacement addReplacement(Customer customer, Task task, Date date, Person replacedForPerson,
			Person replacedByPerson);

	Replacement getReplacement(Long id);

	void deleteReplacement(Replacement replacement);

	List<Holiday> getHolidays(Customer customer);

	List<Holiday> getHolidays(Customer customer, Date startDate, Date endDate);

	List<Replacement> getReplacements(Customer customer, Date startDate, Date endDate);

	List<LeaveAndMission> getLeaves(Customer customer);

	/**
	 * includeRejected comes after the date range in every leave query overload, so it is passed
	 * positionally after endDate.
	 */
	List<LeaveAndMission> getLeaves(Customer customer, Date startDate, Date endDate,
			boolean includeRejected);
	
	List<LeaveAndMission> getLeaves(UserGroup userGroup, Date startDate, Date endDate,
			boolean includeRejected);

	List<LeaveAndMission> getLeaves(Customer customer, Person user, UserGroup userGroup,
			Date startDate, Date endDate, boolean includeRejected);
	
	/**
	 * Same parameters as the matching getLeaves overload, but under a different name.
	 */
	List<LeaveAndMission> getRequestedLeaves(Customer customer, Person user, UserGroup userGroup,
			Date startDate, Date endDate, boolean includeRejected);

	/**
	 * getReplacementsForPerson has a single-Date form and a start and end form;
	 * getReplacementsForReplacedForPerson takes only a single date.
	 */
	List<Replacement> getReplacementsForPerson(Customer customer, Person user, Date date);

	List<Replacement> getReplacementsForReplacedForPerson(Customer customer, Person user,
			Date date);

	List<RosterItemStatistics> searchRosterItemByPersonAndTaskAndDate(Person user, Task task, 
			Date date);

	List<LeaveAndMission> getLeavesForPerson(Customer customer, Person user, Date startDate,
			Date endDate, boolean includeRejected);

	/**
	 * Takes only the person, with no Customer or dates, as does the one-argument
	 * getLeavesForPerson.
	 */
	List<LeaveAndMission> getValidLeavesForPerson(Person user);

	List<LeaveAndMission> getRequestedLeavesForPerson(Customer customer, Person user,
			Date startDate, Date endDate, boolean includeRejected);
	
	List<LeaveAndMission> getLeavesForPerson(Person user);

	/**
	 * Returns a boxed Long count for one person and leave type.
	 */
	Long getNoOfLeavesForPersonAndLeaveType(Person currentUser, CustomerLeaveType customerLeaveType);

	List<PersonLeaveEntitlementView> getPersonLeaveEntitlementViews(Customer customer, Person user);

	List<Replacement> getReplacementsForPerson(Customer customer, Person user, Date startDate,
			Date endDate);

	/**
	 * The three deleteAll methods take only a Person, one each for leaves, replacements and
	 * additional employees.
	 */
	void deleteAllLeavesForPerson(Person person);

	void deleteAllReplacementsForPerson(Person person);

	/**
	 * Takes Customer, Task, Date, Person and a RosterItem, and returns the AdditionalEmployee.
	 */
	AdditionalEmployee addAdditionalEmployee(Customer customer, Task task, Date date, Person user,
			RosterItem rosterItem);

	AdditionalEmployee getAdditionalEmployee(Long id);

	void deleteAdditionalEmployee(AdditionalEmployee additionalEmployee);

	List<AdditionalEmployee> getAdditionalEmployees(Customer customer, Date startDate, Date endDate);

	List<AdditionalEmployee> getAdditionalEmployeesForPerson(Customer customer, Person user,
			Date startDate, Date endDate);

	List<UserGroupMembership> getAllActiveMemberships(Customer customer);

	void deleteAllAdditionalEmployeesForPerson(Person person);

	/**
	 * Single-Date overload of the start and end Date form.
	 */
	List<AdditionalEmployee> getAdditionalEmployeesForPerson(Customer customer, 
			Person user, Date date);

	/**
	 * The three getLastUpdatedDate methods each return a single Date per customer, for tasks,
	 * rosters and roster items.
	 */
	Date getLastUpdatedDateForTasks(Customer customer);
	Date getLastUpdatedDateForRosters(Customer customer);
	Date getLastUpdatedDateForRosterItems(Customer customer);

	Set<LeaveAndMission> getLeavesForMembers(Set<Person> members);

	/**
	 * Takes the Customer first, unlike getTaskBySystemId, which takes the id first.
	 */
	Task getNotDeletedTaskBySystemId(Customer customer, String id);

	Set<Holiday> getHolidaysAfter(Date date, Customer customer);

	/**
	 * The getXAfter methods take the Date first and the Customer second and return Sets; only the
	 * leave form also takes a member set.
	 */
	Set<LeaveAndMission> getLeavesAfter(Date date, Customer customer, Set<Person> members);

	Set<Roster> getRostersAfter(Date date, Customer customer);

	Set<Task> getTasksAfter(Date date, Customer customer);

	CustomerLeaveType getCustomerLeaveType(Customer customer, String leaveType);

	/**
	 * isOnRestrictedLeave and isOnLeave share one signature, so only the name selects the check.
	 */
	boolean isOnRestrictedLeave(Customer customer, Person user, Date date);
	
	boolean isOnLeave(Customer customer, Person user, Date date);

	/**
	 * Returns a primitive long count for one day, filtered by person and group.
	 */
	long getLeaveCountForDay(Customer customer, Person person, UserGroup userGroup, Date fromDate);

	/**
	 * Looks up by primitive long id with the Customer first.
	 */
	PersonLeaveView getNotDeletedPersonByPersonIdWithLeaveDetails(Customer customer, long id);

	Set<UserGroup> getAssignedGroupsForRosterItem(RosterItem rosterItem);
	Set<Person> getAssignedUsersForRosterItem(RosterItem rosterItem);
	Designation getDesignation(Customer customer, String designationName);

	/**
	 * Takes a whole list and returns a single boolean for it.
	 */
	boolean validateNotificationConfigurations(
			List<RosterNotificationConfiguration> notificationConfiguration);

	List<RosterNotificationConfiguration> getNotificationConfigurations(Roster roster);
	/**
	 * Filters by RosterNotificationConfiguration.EventType, a nested type distinct from the
	 * EventType used by the reporting service.
	 */
	List<RosterNotificationConfiguration> getNotificationConfigurations(
			Roster roster, RosterNotificationConfiguration.EventType eventType);

	/**
	 * Takes the Roster and the full list of configurations, and returns a list.
	 */
	List<RosterNotificationConfiguration> updateNotificationConfigurations(
			Roster roster, List<RosterNotificationConfiguration> notificationConfiguration);

	VisitScheduleConfig getVisitScheduleConfig(Roster roster);
	
}
