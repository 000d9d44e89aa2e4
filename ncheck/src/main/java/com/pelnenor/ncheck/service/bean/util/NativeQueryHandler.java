/*
 * Declares the query-backed operations a service layer calls: paged report lists with count
 * methods beside them, person and activity lookups, billing, appointment and visit statistics,
 * methods that return query text instead of rows, and numbered upgrade steps. Many report methods
 * filter by a customer id plus optional group, person, task and a start/end date range, and page
 * either with offset and count or with a PageRequest. The only implemented member is isCause,
 * which walks an exception's cause chain to recognise one specific failure.
 */
package com.pelnenor.ncheck.service.bean.util;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.internal.CloudDateTable;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.ActivePersonStats;
import com.pelnenor.ncheck.bo.view.AppointmentStatistics;
import com.pelnenor.ncheck.bo.view.BillView;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.view.PersonDTO;
import com.pelnenor.ncheck.bo.view.report.AbsenteeReport;
import com.pelnenor.ncheck.bo.view.report.AppointmentTrendView;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.bo.view.visit.VisitShiftInstanceView;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.data.domain.PageRequest;

public interface NativeQueryHandler {
	/**
	 * groupIds is a String, unlike the single Long userGroupId of the other reports;
	 * minAbsentLateParam, maxAbsentLateParam and deviceInfo are primitives, so unlike the boxed
	 * filters they can never be null.
	 */
	List<ReportView> getWorkHourReport(Long customerId, String groupIds, Long personId, Long taskId, Date startTime,
			Date endTime, Long offset, Long count, Long period, Long dayStart, Boolean personLimit,
			int minAbsentLateParam,
			int maxAbsentLateParam, boolean deviceInfo);

	/**
	 * Unlike getAbsenteeReport, this count takes no taskId or period, so it filters on fewer
	 * criteria than the list it sits beside.
	 */
	Long getAbsenteeReportCount(Long customerId, Long userGroupId, Long personId, Date startDate, Date endDate,
			Long dayStart);

	List<AbsenteeReport> getAbsenteeReport(Long customerId, Long userGroupId, Long personId, Long taskId, Date startDate, Date endDate,
			Long offset, Long count, Long dayStart, Long period);

	List<NCheckAbsentView> getAbsenteeReportWithCustomData(Customer customer, Set<UserGroup> userGroups,
			Person person, WorkHourGroupType workHourGroupType, Date startDate, Date endDate, Task task,
			boolean defaultShift, PageRequest pageRequest, int minAbsentLateParam, int maxAbsentLateParam);

	/**
	 * Takes exactly the filters of getEventLogReport without offset and count.
	 */
	Long getEventLogReportCount(Long customerId, Long userGroupId, Long personId, Long taskId, Long appointmentId,
			Long rosterId, boolean errorOnly, Date startDate, Date endDate, Long dayStart, boolean shiftStartGrouping,
			List<EventType> reliableEventTypes, Person.PersonType personType);

	List<EventlogView> getEventLogReport(Long customerId, Long userGroupId, Long personId, Long taskId, Long appointmentId,
			Long rosterId, boolean errorOnly, Date startDate, Date endDate, Long offset, Long count, Long dayStart,
			boolean shiftStartGrouping, List<EventType> reliableEventTypes, Person.PersonType personType);

	List<ErrorEventLogView> getEventLogReportDailyCount(Long customerId, Long userGroupId, Long personId,
			Person.PersonType type, Long taskId, Date startDate, Date endDate, Long dayStart, boolean shiftStartGrouping);

	List<BillView> getBillingProcedure(Long customerId, Date to);

	List<Eventlog> getAttendanceEventLogsOfTheInstance(Eventlog eventlogge);

	/**
	 * Shares customer, groupIds, person, dates and period with getWorkHourReport, but not its
	 * task, dayStart, limits or paging arguments.
	 */
	Long getWorkHourReportCount(Long customerId, String groupIds, Long personId, Date startTime,
			Date endTime, Long period);

	List<PersonView> getPersonReport(Long customerId, long userGroupId, boolean includeDeleted, PageRequest request);

	/**
	 * Pages through a PageRequest and returns PageData instead of a bare list; the primitive ids
	 * cannot be passed as null.
	 */
	PageData<PersonDTO> getUpdatedPersons(long customerId, long userGroupId, Date date, long personId, PageRequest pageRequest);

	void saveCloudDates(List<CloudDateTable> cloudDates);

	/**
	 * Overloaded: this form narrows by PersonType and the next by UserGroup, both with the same
	 * cutoff date and customer.
	 */
	List<ActivePerson> getActivePersonsAfter(Date after, Person.PersonType personType, Customer customer);

	List<ActivePerson> getActivePersonsAfter(Date after, UserGroup userGroup, Customer customer);

	List<ActivePersonStats> getActivePersonsStats(Date after, Customer customer);

	/**
	 * Returns query text as a String rather than result rows; getEventViewQuery below does the
	 * same from a caller-supplied from string.
	 */
	String getFileDataQuery();

	List<EventlogPairView> getEventlogPairViewsForCustomerPersonAndDate(Customer customer, UserGroup usergroup, Person person,
			Person.PersonType personType, Date date);

	String getEventViewQuery(String from);

	/**
	 * Each upgrade step is its own method, numbered 1 to 26; nothing in the interface itself makes
	 * callers run them in sequence.
	 */
	void upgradeToVersion1();

	void upgradeToVersion2();

	void upgradeToVersion3();

	void upgradeToVersion4();

	void upgradeToVersion5();

	void upgradeToVersion6();

	void upgradeToVersion7();

	void upgradeToVersion8();

	void upgradeToVersion9();

	void upgradeToVersion10();

	void upgradeToVersion11();

	void upgradeToVersion12();

	void upgradeToVersion13();

	void upgradeToVersion14();

	void upgradeToVersion15();

	void upgradeToVersion16();
	
	void upgradeToVersion17();
	
	void upgradeToVersion18();
	
	void upgradeToVersion19();
	
	void upgradeToVersion20();
	
	void upgradeToVersion21();
	
	void upgradeToVersion22();
	
	void upgradeToVersion23();
	
	void upgradeToVersion24();
	
	void upgradeToVersion25();
	
	void upgradeToVersion26();

	void addIndexes();

	/**
	 * The backup methods also return query text, not data.
	 */
	String getBackupCustomerQuery();
	String getBackupMembershipQuery();
	String getBackupHolidayQuery();
	String getBackupExcludedLeaveDayQuery();

	/**
	 * Only customerId is boxed here; the visitor, appointment and schedule ids are primitives and
	 * cannot be null.
	 */
	List<VisitAppointmentReportView> getAppointmentReport(Long customerId, long visitorId, long appointmentId, long scheduleId, Date on);

	long getAppointmentTrendReportCount(Long customerId, long scheduleId, WorkHourGroupType workHourGroupType, Date startDate, Date endDate);

	List<AppointmentTrendView> getAppointmentTrendReport(Long customerId, long scheduleId, WorkHourGroupType groupType,
														 Date startTime, Date endDate, long offset, long count);

	AppointmentStatistics getAppointmentStatistics( Long customerId, Date date);

	DashBoardStatistics.VisitorDeviceStatistics getVisitorDeviceStatistics(Customer customer);

	List<VisitShiftInstanceView> getVisitShiftInstanceView(Customer customer, Person person, Roster roster,Boolean publicJobs, Boolean kioskJobs,
                                                           Date startDate, Date endDate, boolean filterBookingRange, Long periodIndex);

	/**
	 * Because && binds tighter than ||, the result is true when exc is an expCause with a message
	 * equal to expMessage, otherwise the call recurses into exc.getCause(). A null exc fails both
	 * sides and returns false, which ends the walk at the bottom of the chain. Example: a
	 * RuntimeException wrapping an SQLException with message "x", checked with
	 * (SQLException.class, e, "x"), fails at the top level, recurses once and matches.
	 * Objects.equals compares messages exactly, so a null expMessage matches only a null message.
	 */
	default boolean isCause(Class<? extends Throwable> expCause, Throwable exc, String expMessage) {
		return expCause.isInstance(exc) && Objects.equals(exc.getMessage(), expMessage) || exc != null && this.isCause(expCause, exc.getCause(), expMessage);
	}

}
