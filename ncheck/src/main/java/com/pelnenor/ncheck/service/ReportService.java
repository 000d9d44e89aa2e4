/*
 * Declares the reporting contract. Each method takes a Customer or Person scope, optional filters
 * such as groups, task, roster or appointment, and in most cases a Date range, then returns report
 * rows or column configuration. Every method that accepts a PageRequest returns a PageData
 * wrapper. The appointment, error-event and column methods return plain lists or JSON instead. No
 * shared state or call order is declared, and everything passes through parameters.
 */
package com.pelnenor.ncheck.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.ReportType;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.WorkHourSummary;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.report.AbsenteeReport;
import com.pelnenor.ncheck.bo.view.report.AppointmentTrendView;
import com.pelnenor.ncheck.bo.view.report.ColumnConfig;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.WorkReport;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.springframework.data.domain.PageRequest;

public interface ReportService {

	/**
	 * Takes one Person, a single start Date and an int timezone instead of a date range, and
	 * returns one WorkHourSummary rather than a page.
	 */
	WorkHourSummary calculateWorkHourSummary(Person user, 
			Date startDate, int timezone);
	/**
	 * Adds WorkReport.Format, an int decimal and a deviceInfo flag to the filter list shared with
	 * the custom-data variants; the two booleans defaultShift and deviceInfo are separated only by
	 * format and decimal, so swapping them compiles.
	 */
	PageData<ReportView> getWorkHourReport(Customer customer, Set<UserGroup> userGroupSet,
			Person user, WorkHourGroupType groupType, Date startDate, Date endDate, 
			Task task, boolean defaultShift, WorkReport.Format format, int decimal,
			boolean deviceInfo, PageRequest pr);



	/**
	 * Same filter list as getWorkHourReport up to defaultShift, without the format, decimal and
	 * deviceInfo arguments.
	 */
	PageData<ReportView> getWorkHourReportWithCustomData(Customer customer, Set<UserGroup> userGroupSet,
			Person user, WorkHourGroupType groupType, Date startDate, Date endDate, 
			Task task, boolean defaultShift, PageRequest pr);

	/**
	 * Takes exactly the parameters of getWorkHourReportWithCustomData but returns NCheckAbsentView
	 * pages.
	 */
	PageData<NCheckAbsentView> getAbsentReportWithCustomData(Customer customer, Set<UserGroup> userGroupSet,
			Person user, WorkHourGroupType groupType, Date startDate, Date endDate, 
			Task task, boolean defaultShift, PageRequest pr);

	/**
	 * Returns WorkReport pages and, unlike getWorkHourReport, has no deviceInfo flag and places
	 * the PageRequest before the final reportType argument.
	 */
	PageData<WorkReport> getSummaryReport(Customer customer, Set<UserGroup> userGroupSet,
			Person user, WorkHourGroupType groupType, Date startDate, Date endDate, 
			Task task, boolean defaultShift, WorkReport.Format format, int decimal, 
			PageRequest pr, WorkReport.WorkHourReportType reportType);

	/**
	 * Unlike the work-hour reports this takes a single UserGroup rather than a Set, and places the
	 * dates after defaultShift instead of before Task.
	 */
	PageData<AbsenteeReport> getAbsenteeReport(Customer customer, UserGroup userGroup,
			Person user, Task task, boolean defaultShift, Date startDate, Date endDate,
			WorkHourGroupType groupType, PageRequest pr);

	/**
	 * Several boolean flags sit among these parameters; the compiler catches no mix-up between
	 * defaultShift, errorOnly and shiftStartGrouping.
	 */
	PageData<EventlogView> getEventlogReport(Person user, 
			UserGroup userGroup, Customer customer, Task task,
			boolean defaultShift, VisitAppointment visitAppointment, Roster roster,
			boolean errorOnly, Date startDate, Date endDate, 
			boolean shiftStartGrouping,
			List<EventType> eventTypes, Person.PersonType personType, 
			PageRequest pr);

	/**
	 * Scopes by a single UserGroup and an includeDeleted flag, with no date range.
	 */
	PageData<PersonView> getPersonReport(Customer customer,
			UserGroup userGroup, boolean includeDeleted, PageRequest pr);

	/**
	 * Returns a boxed Long count over a date range, with no paging.
	 */
	Long getEventlogCount(Customer customer, Date startDate, Date endDate);
	/**
	 * Takes a single onDate instead of a range and returns a plain List, so all matches come back
	 * in one call; personType sits right after person here, while in getEventlogReport it follows
	 * eventTypes.
	 */
	List<ErrorEventLogView> findErrorEventView(Person person,
			Person.PersonType personType,
			UserGroup userGroup,
			Customer customer,
			Task task, 
			boolean defaultShift,
			Date onDate, 
			boolean shiftStartGrouping);
	
	/**
	 * Takes the group type, customer, user, group set and date range used by the work-hour
	 * reports, in a different order, and returns a boxed Boolean rather than a primitive.
	 */
	Boolean exceedsMaxLimit(WorkHourGroupType groupType, Customer customer,
			Person user, Set<UserGroup> userGroupSet, Date startDate, Date endDate);

	/**
	 * The two getColumnConfig overloads use different JSON libraries: this one yields an org.json
	 * JSONArray per ReportType, the Customer-only one a Jackson JsonNode.
	 */
	JSONArray getColumnConfig(Customer customer, ReportType reportType);

	/**
	 * Same arguments as the JSONArray overload but returns typed ColumnConfig objects.
	 */
	List<ColumnConfig> getColumnConfigList(Customer customer, ReportType reportType);

	JsonNode getColumnConfig(Customer customer);

	/**
	 * Takes one Date and a ReportType and returns every match as an unpaged List.
	 */
	List<VisitAppointmentReportView> getAppointmentReport(Customer customer, 
			Person person, VisitAppointment visitAppointment, 
			Roster roster, ReportType reportType, Date date);

	/**
	 * Uses fromDate and toDate, and takes its WorkHourGroupType after the dates, while the
	 * work-hour reports take it before them.
	 */
	public PageData<AppointmentTrendView> getAppointmentTrendReport(Customer customer,
			Roster roster, Date fromDate, Date toDate, WorkHourGroupType group, PageRequest pr);

}
