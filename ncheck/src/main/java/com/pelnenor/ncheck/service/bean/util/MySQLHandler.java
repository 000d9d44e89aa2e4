/*
 * Runs the MySQL-specific data access for reports, person and activity lookups, backup SQL text
 * and schema upgrades. Report methods take one of two paths. Some call a named stored procedure
 * and bind its parameters. Others take SQL text loaded from classpath files at startup, replace
 * its colon-prefixed placeholders with filter fragments using String.replace, and then bind the
 * named parameters that remain. For that second path, every bound name must match a placeholder
 * still present in the final text. Upgrade methods run raw SQL inside TransactionTemplate
 * callbacks, and later versions rely on columns that earlier ones changed: version 11 drops the
 * leave_days column that version 6 fills.
 */
package com.pelnenor.ncheck.service.bean.util;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.ReportType;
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
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.specs.EventlogSpecs;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ResourceUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring creates this bean only when spring.datasource.driver-class-name equals the MySQL
 * Connector/J driver class, so with any other driver value this handler is absent from the
 * context.
 */
@Component
@ConditionalOnProperty(name = "spring.datasource.driver-class-name", havingValue = "com.mysql.cj.jdbc.Driver")
public class MySQLHandler implements NativeQueryHandler {
	/**
	 * Log tag passed to every LoggerUtil call in this class.
	 */
	private static final String TAG = MySQLHandler.class.getSimpleName();

	/**
	 * SELECT-list fragment that buckets rows by the calendar day of cloud_date. period_start is
	 * that date; period_end is the next day minus one second, which DATE truncates back to the
	 * same date. The trailing comma means more select items must follow wherever it is spliced in.
	 */
	private static final String DAY_GROUPING = " DATE(cloud_date) AS period_start, "
			+ "DATE(DATE_SUB(DATE_ADD(cloud_date , INTERVAL 1 DAY), INTERVAL 1 SECOND))" + " AS period_end, ";
	
	/**
	 * Weekly buckets are counted from :fromparam, not from calendar weeks. Example: a cloud_date
	 * 10 days after fromparam gives DATEDIFF 10, 10 DIV 7 = 1, times 7 = 7. So period_start is
	 * fromparam plus 7 days, and period_end is fromparam plus 14 days minus one second, which DATE
	 * shows as fromparam plus 13 days.
	 */
	private static final String WEEK_GROUPING = " DATE(DATE_ADD(:fromparam, INTERVAL ( DATEDIFF( cloud_date, :fromparam) DIV 7)*7 DAY)) AS period_start,  "
			+ "DATE(DATE_SUB(DATE_ADD(:fromparam, INTERVAL ( DATEDIFF( cloud_date, :fromparam) DIV 7)*7 + 7 DAY) , INTERVAL 1 SECOND))" + " AS period_end,  ";
	
	/**
	 * TIMESTAMPDIFF(MONTH) counts whole months elapsed since :fromparam, so buckets start on
	 * fromparam's day of the month. A cloud_date one month and ten days after fromparam gives 1,
	 * so period_start is fromparam plus one month and period_end is fromparam plus two months
	 * minus one second, as a date.
	 */
	private static final String MONTH_GROUPING = " DATE(DATE_ADD(:fromparam, INTERVAL TIMESTAMPDIFF(MONTH, :fromparam ,cloud_date) MONTH ))"
			+ " AS period_start, DATE(DATE_SUB(DATE_ADD(:fromparam, INTERVAL TIMESTAMPDIFF(MONTH, :fromparam ,cloud_date) + 1 MONTH ), "
			+ "INTERVAL 1 SECOND)) AS period_end ,";

	/**
	 * String.format fills every %1$d with the same bucket length in days. With a length of 10 and
	 * a cloud_date 23 days after fromparam, 23 DIV 10 = 2. That gives period_start at fromparam
	 * plus 20 days and period_end at fromparam plus 29 days.
	 */
	private static final String CUSTOM_GROUPING = "  DATE(DATE_ADD(:fromparam, INTERVAL ( DATEDIFF( cloud_date, :fromparam) DIV %1$d)*%1$d DAY)) AS period_start,  "
			+ "DATE(DATE_SUB(DATE_ADD(:fromparam, INTERVAL ( DATEDIFF( cloud_date, :fromparam) DIV %1$d)*%1$d + %1$d DAY) , INTERVAL 1 SECOND)) AS period_end,   ";

	/**
	 * The fragments ending in 1 compute the same buckets as the ones above but end without a
	 * comma, so they fit as the last items of a select list.
	 */
	private static final String DAY_GROUPING1 = " DATE(cloud_date) AS period_start, "
			+ "DATE(DATE_SUB(DATE_ADD(cloud_date , INTERVAL 1 DAY), INTERVAL 1 SECOND)) AS period_end ";

	private static final String WEEK_GROUPING1 = " DATE(DATE_ADD(:fromparam, INTERVAL ( DATEDIFF( cloud_date, :fromparam) DIV 7)*7 DAY)) AS period_start,  "
			+ "DATE(DATE_SUB(DATE_ADD(:fromparam, INTERVAL ( DATEDIFF( cloud_date, :fromparam) DIV 7)*7 + 7 DAY) , INTERVAL 1 SECOND)) AS period_end  ";

	private static final String MONTH_GROUPING1 = " DATE(DATE_ADD(:fromparam, INTERVAL TIMESTAMPDIFF(MONTH, :fromparam ,cloud_date) MONTH ))"
			+ " AS period_start, DATE(DATE_SUB(DATE_ADD(:fromparam, INTERVAL TIMESTAMPDIFF(MONTH, :fromparam ,cloud_date) + 1 MONTH ), "
			+ "INTERVAL 1 SECOND)) AS period_end ";

	private static final String CUSTOM_GROUPING1 = "  DATE(DATE_ADD(:fromparam, INTERVAL ( DATEDIFF( cloud_date, :fromparam) DIV %1$d)*%1$d DAY)) AS period_start,  "
			+ "DATE(DATE_SUB(DATE_ADD(:fromparam, INTERVAL ( DATEDIFF( cloud_date, :fromparam) DIV %1$d)*%1$d + %1$d DAY) , INTERVAL 1 SECOND)) AS period_end   ";


	/**
	 * Shared EntityManager used by every native and stored-procedure query here. Statements join
	 * whatever transaction is active on the calling thread.
	 */
	@Autowired
	private EntityManager entityManager;
	/**
	 * Only the attendance-log lookup goes through this Spring Data repository and its
	 * specifications.
	 */
	@Autowired
	private EventlogRepository eventlogRepository;
	/**
	 * Runs upgrade steps in programmatic transactions: an execute call commits when the callback
	 * returns normally and rolls back when it throws.
	 */
	@Autowired
	private TransactionTemplate transactionTemplate;

	/**
	 * These fields hold SQL text read once in init. Edits to the .sql files take effect only when
	 * the bean is created again.
	 */
	private String reportAbsentee;
	private String userDetail;
	private String updatedPersons;
	private String updatedPersonsCount;
	private String paymentCalculation;
	private String visitAppointmentReportQuery;
	private String visitAppointmentStatisticsQuery;
	private String visitorDeviceStatisticsQuery;
	private String visitShiftInstanceViewQuery;
	private String eventlogPairQuery;

	/**
	 * Runs once after injection. Every method that reads one of the query fields depends on this
	 * having completed, and a file that fails to load surfaces here, at startup.
	 */
	@PostConstruct
	private void init() {
		reportAbsentee = ResourceUtil.readFileToString("classpath:sql/queries/mysql/ReportAbsent.sql");
		userDetail = ResourceUtil.readFileToString("classpath:sql/queries/mysql/UserDetailReport.sql");
		updatedPersons = ResourceUtil.readFileToString("classpath:sql/queries/mysql/UpdatedPersons.sql");
		updatedPersonsCount = ResourceUtil.readFileToString("classpath:sql/queries/mysql/UpdatedPersonsCount.sql");
		eventlogPairQuery = ResourceUtil.readFileToString("classpath:sql/queries/mysql/EventlogPair.sql");
		paymentCalculation = ResourceUtil.readFileToString("classpath:sql/queries/mysql/PaymentCalculation.sql");
		visitAppointmentReportQuery = ResourceUtil.readFileToString("classpath:sql/queries/mysql/VisitAppointmentReport.sql");
		visitAppointmentStatisticsQuery = ResourceUtil.readFileToString("classpath:sql/queries/mysql/VisitAppointmentStatistics.sql");
		// The report query is embedded first so that its own :PERSON_QRY, :ROSTER_QRY and
		// :APPOINTMENT_QRY placeholders are among those blanked next. The statistics therefore
		// never carry the per-visitor, per-schedule or per-appointment filters that
		// getAppointmentReport can add.
		visitAppointmentStatisticsQuery = visitAppointmentStatisticsQuery
				.replace(":VISIT_APPOINTMENT_REPORT", visitAppointmentReportQuery)
				.replace(":PERSON_QRY", "")
				.replace(":ROSTER_QRY", "")
				.replace(":APPOINTMENT_QRY", "");
		visitorDeviceStatisticsQuery = ResourceUtil.readFileToString("classpath:sql/queries/mysql/VisitorDeviceStatistics.sql");
		visitShiftInstanceViewQuery = ResourceUtil.readFileToString("classpath:sql/queries/mysql/VisitShiftInstanceView.sql");
	}

	/**
	 * Passes filters and paging straight to the WorkHourReport1 procedure. from and to are bound
	 * with TemporalType.DATE, so their time of day is dropped. groupIds is a String, unlike the
	 * single group id that the absentee methods take.
	 */
	@Override
	public List<ReportView> getWorkHourReport(Long customerId, String groupIds, Long personId, Long taskId,
			Date from, Date to, Long offset, Long count, Long period, Long dayStart, Boolean personLimit,
			int minAbsentLateParam, int maxAbsentLateParam, boolean deviceInfo) {
		// Start time for the slow-report warning in the finally block.
		long time = System.currentTimeMillis();
		try {
			StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("WorkHourReport1")
					.setParameter("customerparam", customerId)
					.setParameter("groupparam", groupIds)
					.setParameter("personparam", personId)
					.setParameter("taskparam", taskId)
					.setParameter("fromparam", from, TemporalType.DATE)
					.setParameter("toparam", to, TemporalType.DATE)
					.setParameter("offsetparam", offset)
					.setParameter("countparam", count)
					.setParameter("periodparam", period)
					.setParameter("daystartparam", dayStart)
					.setParameter("personlimitparam", personLimit)
					.setParameter("minabsentlateparam", minAbsentLateParam)
					.setParameter("maxabsentlateparam", maxAbsentLateParam)
					.setParameter("deviceinfoparam", deviceInfo);

			// The elements of this unchecked list are whatever the procedure's registered result
			// mapping produces; this code does not convert them.
			return sq.getResultList();
		} finally {
			// The finally block measures elapsed time whether the call returned or threw. It warns
			// only past 10 * 1000 ms: a 12000 ms run logs, a 9000 ms run does not.
			long timeForWorkHour = System.currentTimeMillis() - time;
			if (timeForWorkHour > 10 * 1000) {
				// The logged figure is taken again from the clock, so it can be slightly larger
				// than timeForWorkHour.
				LoggerUtil.logWarn(TAG, "Workhour report generate time for customer :  "+ customerId +"  " + (System.currentTimeMillis() - time));

			}
		}
	}

	/**
	 * Returns the total row count that matches the absentee filters, so callers can page through
	 * getAbsenteeReport.
	 */
	@Override
	public Long getAbsenteeReportCount(Long customerId, Long groupId, Long personId, Date from, Date to,
									   Long dayStart) {

		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("AbsenteeReportCount")
				.setParameter("customerparam", customerId)
				.setParameter("groupparam", groupId)
				.setParameter("personparam", personId)
				.setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE)
				.setParameter("daystartparam", dayStart);

		// The cast expects the procedure's count to arrive as a BigInteger. getEventLogReportCount
		// casts to Number instead, which accepts any numeric type.
		return ((BigInteger) sq.getSingleResult()).longValue();
	}

	@Override
	public List<AbsenteeReport> getAbsenteeReport(Long customerId, Long groupId, Long personId, Long taskId,
												  Date from, Date to, Long offset, Long count, Long dayStart, Long period) {

		// Same filters as the count procedure, plus task, offset/count paging and the period
		// length.
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("AbsenteeReportMySql")
				.setParameter("customerparam", customerId)
				.setParameter("groupparam", groupId)
				.setParameter("personparam", personId)
				.setParameter("taskparam", taskId)
				.setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE)
				.setParameter("offsetparam", offset)
				.setParameter("countparam", count)
				.setParameter("daystartparam", dayStart)
				.setParameter("periodparam", period);

		return sq.getResultList();
	}

	/**
	 * Builds the absentee report from the ReportAbsent.sql text rather than a procedure. It
	 * splices in a period-bucketing fragment and an optional group join, then returns all matching
	 * rows in one list.
	 */
	@Override
	public List<NCheckAbsentView> getAbsenteeReportWithCustomData(Customer customer,
																  Set<UserGroup> userGroups,
																  Person person,
																  WorkHourGroupType groupType,
																  Date from,
																  Date to,
																  Task task,
																  boolean defaultShift,
																  PageRequest request,
																  int minAbsentLateParam,
																  int maxAbsentLateParam) {
		String groupQuery = "";
		// Chooses the fragment for :GROUP_TYPE_FILTER. A WorkHourGroupType value with no case here
		// leaves groupQuery empty.
		switch (groupType) {
			case CUSTOM:
				// CUSTOM makes one bucket that spans the whole range. If
				// DateUtil.getDaysDifference returns 6, the length is 7, and every cloud_date from
				// 0 to 6 days after from falls into bucket 0, since n DIV 7 is 0.
				int dayDiff = DateUtil.getDaysDifference(from, to) + 1;
				groupQuery = String.format(CUSTOM_GROUPING, dayDiff);
				break;
			case DAILY:
				groupQuery = DAY_GROUPING;
				break;
			case MONTHLY:
				groupQuery = MONTH_GROUPING;
				break;
			case WEEKLY:
				groupQuery = WEEK_GROUPING;
				break;
		}


		// region Generate Groups Conditions
		String userGroupsParam = "-1";
		// Group ids are joined as decimal text, so groups 4 and 9 give "4,9". The "-1" default
		// never reaches the SQL, because groupFilter below is blank whenever there are no groups.
		if (userGroups != null && !userGroups.isEmpty()) {
			userGroupsParam = userGroups.stream().map(UserGroup::getGroupId)
					.map(String::valueOf).collect(Collectors.joining(","));
		}
		// With groups, an INNER JOIN keeps only persons that have an open membership (end_date
		// NULL) in at least one of them. Without groups the filter is a single space and no group
		// restriction applies.
		String groupFilter = userGroups != null && !userGroups.isEmpty()
				? String.format("INNER JOIN user_group_membership UGM  ON  P.person_id = UGM.member "
				+ " AND  UGM.assigned_group_id IN (%s) AND  UGM.end_date IS NULL", userGroupsParam)
				: " ";

		// endregion

		String query = this.reportAbsentee;

		// Placeholders are replaced as plain text before the query object exists. The weekly,
		// monthly and custom fragments bring their own :fromparam references, which the fromparam
		// binding below also covers.
		query = query.replace(":GROUP_TYPE_FILTER", groupQuery);
		query = query.replace(":GROUP_FILTER", groupFilter);

		Query queryForReportAbsent = entityManager.createNativeQuery(query, "NCheckAbsentViewMapping");
		// Sentinel values: no person binds -1. defaultShift binds task 0; otherwise a missing task
		// binds -1. Limit Integer.MAX_VALUE with offset 0 returns every matching row in a single
		// list.
		queryForReportAbsent.setParameter("customerparam", customer.getCustomerId())
				.setParameter("personparam", person != null ? person.getPersonId().longValue() : -1)
				.setParameter("taskparam", defaultShift ? 0 : (task == null ? -1 : task.getTaskId()))
				.setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE)
				.setParameter("limitparam", Integer.MAX_VALUE)
				.setParameter("offsetparam", 0)
				.setParameter("minlate", minAbsentLateParam)
				.setParameter("maxlate", maxAbsentLateParam);

		List<NCheckAbsentView> updatedEventList = new ArrayList<>();
		// A PersistenceException is logged and the list returned stays empty. Other runtime
		// exceptions propagate to the caller.
		try {
			updatedEventList.addAll(queryForReportAbsent.getResultList());
		} catch (PersistenceException e) {
			LoggerUtil.logError(TAG, "Failed to Query", e);
		}
		return updatedEventList;
	}

	@Override
	public Long getEventLogReportCount(Long customerId, Long groupId, Long personId, Long taskId, Long appointmentId, Long rosterId,
									   boolean errorOnly, Date from, Date to, Long dayStart, boolean shiftStartGrouping,
									   List<EventType> eventTypes, Person.PersonType personType) {

		// Event types travel as their index values joined by commas, so indexes 1 and 3 give
		// "1,3". An empty list gives an empty string.
		String eventTypesParam = StringUtils.join(eventTypes.stream().map(et -> String.valueOf(et.getIndex())).collect(Collectors.toList()), ',');

		// personType is sent as its enum constant name, and shiftStartGrouping, rosterId and
		// appointmentId pass through unchanged.
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("EventLogReportCount")
				.setParameter("customerparam", customerId)
				.setParameter("groupparam", groupId)
				.setParameter("personparam", personId)
				.setParameter("taskparam", taskId)
				.setParameter("errorparam", errorOnly)
				.setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE)
				.setParameter("daystartparam", dayStart)
				.setParameter("shift_start_grouping", shiftStartGrouping)
				.setParameter("rosterparam", rosterId)
				.setParameter("appointmentparam", appointmentId)
				.setParameter("eventtypesparam", eventTypesParam)
				.setParameter("persontypeparam", personType.name());

		// Number covers whichever numeric type the driver returns for the count.
		return ((Number) sq.getSingleResult()).longValue();
	}

	@Override
	public List<EventlogView> getEventLogReport(Long customerId, Long groupId, Long personId, Long taskId, Long appointmentId, Long rosterId,
												boolean errorOnly, Date from, Date to, Long offset, Long count, Long dayStart,
												boolean shiftStartGrouping, List<EventType> eventTypes, Person.PersonType personType) {

		// Built the same way as in getEventLogReportCount, so for the same arguments both
		// procedures receive identical filter values.
		String eventTypesParam = StringUtils.join(eventTypes.stream().map(et -> String.valueOf(et.getIndex())).collect(Collectors.toList()), ',');

		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("EventLogReport")
				.setParameter("customerparam", customerId)
				.setParameter("groupparam", groupId)
				.setParameter("personparam", personId)
				.setParameter("taskparam", taskId)
				.setParameter("errorparam", errorOnly)
				.setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE)
				.setParameter("offsetparam", offset)
				.setParameter("countparam", count)
				.setParameter("daystartparam", dayStart)
				.setParameter("shift_start_grouping", shiftStartGrouping)
				.setParameter("rosterparam", rosterId)
				.setParameter("appointmentparam", appointmentId)
				.setParameter("eventtypesparam", eventTypesParam)
				.setParameter("persontypeparam", personType.name());

		return sq.getResultList();
	}

	@Override
	public List<ErrorEventLogView> getEventLogReportDailyCount(Long customerId, Long groupId, Long personId, Person.PersonType personType,
																	Long taskId, Date from, Date to, Long dayStart, boolean shiftStartGrouping) {
		// Returns per-day event rows for the same person, group, task and date filters as the
		// event log report, with no paging.
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("EventLogReportDailyCount")
				.setParameter("customerparam", customerId)
				.setParameter("groupparam", groupId)
				.setParameter("personparam", personId)
				.setParameter("taskparam", taskId)
				.setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE)
				.setParameter("daystartparam", dayStart)
				.setParameter("shift_start_grouping", shiftStartGrouping)
				.setParameter("persontypeparam", personType.name());

		// Timing starts just before getResultList, where the procedure executes. The duration is
		// logged on every call, not only when slow.
		long time = System.currentTimeMillis();
		List<ErrorEventLogView> results = sq.getResultList();
		LoggerUtil.log(TAG, "Time for get eventlog report daily count: " + (System.currentTimeMillis() - time));
		return results;
	}

	@Override
	public List<BillView> getBillingProcedure(Long customerId, Date to) {
		// Runs the PaymentCalculation SQL with the license rate bound as the fixed value 5.0. The
		// to date is truncated to a date before binding.
		Query nativeQuery = entityManager.createNativeQuery(paymentCalculation, "BillViewMapping");
		nativeQuery.setParameter("customer_param", customerId).setParameter("to_param", to, TemporalType.DATE)
				.setParameter("license_rate", 5.0);

		List<BillView> result = new ArrayList<>();
		// Any exception, not only PersistenceException, is logged and leaves the empty list as the
		// result.
		try {
			result = nativeQuery.getResultList();
		} catch (Exception e) {
			LoggerUtil.logError(TAG, "Failed billing calc", e);
		}
		return result;
	}

	@Override
	public List<Eventlog> getAttendanceEventLogsOfTheInstance(Eventlog eventlog) {
		// The specification selects attendance logs belonging to the same shift instance as the
		// given log, and the Sort returns them oldest first by eventTime.
		return eventlogRepository.findAll(EventlogSpecs.isSameShiftInstanceAttendanceLog(eventlog), Sort.by(Sort.Direction.ASC, "eventTime"));
	}

	@Override
	public Long getWorkHourReportCount(Long customerId, String groupIds, Long personId,
									   Date from, Date to, Long period) {
		// Counts the rows the WorkHourReport1 procedure would page through for these filters; like
		// getAbsenteeReportCount it expects a BigInteger result.
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("WorkHourReportCount")
				.setParameter("customerparam", customerId)
				.setParameter("groupparam", groupIds)
				.setParameter("personparam", personId)
				.setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE)
				.setParameter("periodparam", period);

		return ((BigInteger) sq.getSingleResult()).longValue();
	}

	@Override
	public List<PersonView> getPersonReport(Long customerId, long groupId, boolean includeDeleted,
                                            PageRequest pageRequest) {
		// Zero-based paging: page 2 with size 50 gives offset 100 and count 50.
		Long offset = (long) pageRequest.getPageNumber() * pageRequest.getPageSize();
		Long count = (long) pageRequest.getPageSize();
		String groupQuery = "";
		// The group join and its :groupParam exist only for a positive groupId. Zero or a negative
		// id lists persons from all groups.
		if (groupId > 0) {
			groupQuery = " INNER JOIN user_group_membership UGM ON P.person_id = UGM.member AND UGM.end_date IS NULL AND UGM.assigned_group_id = :groupParam ";
		}
		// Only employees are listed, and a NULL person_type also counts as an employee.
		String whereQuery = " WHERE P.customer_id = :customerParam AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE') ";
		String isDeletedQuery = "";
		if (!includeDeleted) {
			isDeletedQuery = " AND P.is_deleted = 0 ";
		}
		// The text opens with a closing parenthesis and later closes a second one at P_G. The
		// UserDetailReport SQL must therefore end inside two open subqueries for the concatenation
		// to parse.
		String leftJoinQuery = " ) AS P LEFT JOIN user_group_membership UGM ON P.person_id = UGM.member" +
				" LEFT JOIN usergroup G ON UGM.assigned_group_id = G.group_id" +
				" WHERE UGM.end_date IS NULL" +
				" GROUP BY P.person_id) P_G LEFT JOIN person P ON P_G.person_id = P.person_id " +
				"LEFT JOIN customdata CD ON P.custom_data_id = CD.custom_data_id " +
				" LIMIT :countParam OFFSET :offsetParam ";
		// Pieces are appended in the order the SQL needs: group join, WHERE, deletion filter, then
		// the closing joins with LIMIT and OFFSET.
		String query = this.userDetail.concat(groupQuery).concat(whereQuery).concat(isDeletedQuery).concat(leftJoinQuery);

		Query nativeQuery = entityManager.createNativeQuery(query, "PersonViewMapping");

		nativeQuery.setParameter("customerParam", customerId);
		// groupParam is bound only when its placeholder was added. Binding a name that the query
		// lacks makes JPA throw IllegalArgumentException.
		if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}
		nativeQuery.setParameter("offsetParam", offset).setParameter("countParam", count);
		List<PersonView> result = new ArrayList<>();
		// A failed query is logged and yields an empty list.
		try {
			result = nativeQuery.getResultList();
		} catch (PersistenceException e) {
			LoggerUtil.logError(TAG, "Failed to Query", e);
		}
		return result;
	}

	@Override
	public PageData<PersonDTO> getUpdatedPersons(long customerId, long groupId, Date updateAfter, long personId, PageRequest pageRequest) {
		Long offset = (long) pageRequest.getPageNumber() * pageRequest.getPageSize();
		Long count = (long) pageRequest.getPageSize();

		// updateAfter is bound as text formatted with YMD_HMSS_FORMAT2, not as a temporal
		// parameter.
		String updateAfterParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, updateAfter);
		Query countQuery = entityManager.createNativeQuery(this.updatedPersonsCount);
		countQuery.setParameter("customerparam", customerId);
		countQuery.setParameter("groupparam", groupId);
		countQuery.setParameter("update_after", updateAfterParam);
		countQuery.setParameter("person_id", personId);
		// The Hibernate read-only hint stops loaded entities from being tracked for dirty
		// checking. Both queries here only read.
		countQuery.setHint("org.hibernate.readOnly", true);
		int resultCount = ((Number) countQuery.getSingleResult()).intValue();
		List<PersonDTO> result = new ArrayList<>();
		// When the count is zero, the page query is skipped and the result stays empty.
		if (resultCount > 0) {
			Query nativeQuery = entityManager.createNativeQuery(this.updatedPersons, "PersonDTOMapping");
			nativeQuery.setParameter("customerparam", customerId);
			nativeQuery.setParameter("groupparam", groupId);
			nativeQuery.setParameter("update_after", updateAfterParam);
			nativeQuery.setParameter("person_id", personId);
			nativeQuery.setParameter("limit", count);
			nativeQuery.setParameter("offset", offset);
			nativeQuery.setHint("org.hibernate.readOnly", true);
			try {
				result = nativeQuery.getResultList();
			} catch(PersistenceException e) {
				LoggerUtil.logError(TAG, "Failed to Query", e);
				// Unlike most query methods here, the failure is logged and then rethrown to the
				// caller.
				throw e;
			}
		}
		// The page number becomes one-based. Total pages are rounded up: 45 rows at size 20 give 1
		// + 44/20 = 3, and 0 rows give 0.
		return new PageData<>(result, pageRequest.getPageNumber()+1, pageRequest.getPageSize(),resultCount == 0 ? 0 : (1+(resultCount-1)/pageRequest.getPageSize()));
	}

	@Override
	@Transactional
	public void saveCloudDates(List<CloudDateTable> cloudDates) {
		String query = "INSERT INTO cloud_date_table (cloud_date) VALUES ";
		String joinQuery = "('%s')";
		String delimiter = ", ";
		// Rows per INSERT statement; this bounds the length of each generated SQL text.
		int pageSize = 1000;
		int startIndex = 0;
		do {
			// The subList end is capped at the list size, so the last batch may be partial: 2500
			// dates become inserts of 1000, 1000 and 500 rows.
			List<String> subList = cloudDates.subList(startIndex, Math.min(startIndex + pageSize, cloudDates.size()))
					.stream()
					.map(cloudDate -> String.format(joinQuery, DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, cloudDate.getCloudDate())))
					.collect(Collectors.toList());
			// When invoked through the Spring proxy, all batches share the one transaction that
			// @Transactional opens, so a failing batch rolls back the earlier ones too.
			entityManager.createNativeQuery(query + String.join(delimiter, subList))
					.executeUpdate();
			startIndex += pageSize;
		} while (startIndex < cloudDates.size());
	}

	@Override
	public List<ActivePerson> getActivePersonsAfter(Date after, Person.PersonType personType, Customer customer) {
		String joinQuery = " INNER JOIN ";
		// With no time given, the window is the last seven days. The join becomes LEFT JOIN, so
		// persons with no recent event still appear, with null event columns. With a time given,
		// INNER JOIN keeps only persons that have an event after it.
		if (after == null) {
			after = DateUtil.addDays(new Date(), -7);
			joinQuery = " LEFT JOIN ";
		}

		// The innermost query finds each person's MAX(event_time) after :fromparam, then joins
		// back to eventlog on person and time to recover that event's time zone and type.
		String query = " SELECT P.person_id             AS person_id, \n" +
                "       P.employee_code         AS employee_code, \n" +
                "       P.first_name            AS first_name, \n" +
                "       P.last_name             AS last_name, \n" +
                "       P.email                 AS email, \n" +
                "       P.primary_telephone     AS primary_telephone, \n" +
                "       P.address1              AS address1, \n" +
                "       P.address2              AS address2, \n" +
                "       P.city                  AS city, \n" +
                "       P.country               AS country, \n" +
                "       P.state_province_region AS state_province_region, \n" +
                "       P.zip_or_postal_code    AS zip_or_postal_code, \n" +
                "       P.is_blocked            AS is_blocked, \n" +
                "       NULL                    AS customdata, \n" +
                "       E.event_time            AS lastEventTime, \n" +
                "       E.event_time_zone       AS lastEventTimezone, \n" +
                "       E.event_type            AS lastEventType \n" +
                "FROM   person P \n" +
                joinQuery +
                " (\t\t  SELECT E.* FROM ( SELECT MAX(E.event_time) AS event_time, E.person_id FROM eventlog E INNER JOIN person P ON E.person_id = P.person_id WHERE E.event_time > :fromparam AND  P.customer_id = :customerparam AND  E.is_deleted != 1 AND  P.is_deleted != 1 AND P.person_type = :persontypeparam GROUP BY E.person_id ) AS MAX_EVENT LEFT JOIN eventlog E ON MAX_EVENT.event_time = E.event_time AND  MAX_EVENT.person_id = E.person_id AND E.is_deleted != 1\t\t  ) AS E               ON P.person_id = E.person_id \n" +
                "WHERE  P.customer_id = :customerparam \n" +
                "       AND P.is_deleted = 0  AND P.person_type = :persontypeparam ";

		Query nativeQuery = entityManager.createNativeQuery(query, "ActivePersonViewMapping");
		// :customerparam and :persontypeparam each appear several times in the SQL; one binding
		// covers every occurrence.
		nativeQuery.setParameter("fromparam", after);
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		nativeQuery.setParameter("persontypeparam", personType.name());

		try {
			// Any exception is logged and the method falls through to return an empty list.
			return nativeQuery.getResultList();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to Query", ex);
		}
		return new ArrayList<>();
	}

	@Override
	public List<ActivePerson> getActivePersonsAfter(Date after, UserGroup group, Customer customer) {
		String joinQuery = " INNER JOIN ";
		if (after == null) {
			after = DateUtil.addDays(new Date(), -7);
			joinQuery = " LEFT JOIN ";
		}

		String query = " SELECT P.person_id             AS person_id, \n" +
                "       P.employee_code         AS employee_code, \n" +
                "       P.first_name            AS first_name, \n" +
                "       P.last_name             AS last_name, \n" +
                "       P.email                 AS email, \n" +
                "       P.primary_telephone     AS primary_telephone, \n" +
                "       P.address1              AS address1, \n" +
                "       P.address2              AS address2, \n" +
                "       P.city                  AS city, \n" +
                "       P.country               AS country, \n" +
                "       P.state_province_region AS state_province_region, \n" +
                "       P.zip_or_postal_code    AS zip_or_postal_code, \n" +
                "       P.is_blocked            AS is_blocked, \n" +
                "       NULL                    AS customdata, \n" +
                "       E.event_time            AS lastEventTime, \n" +
                "       E.event_time_zone       AS lastEventTimezone, \n" +
                "       E.event_type            AS lastEventType \n" +
                "FROM   (SELECT P.* \n" +
                "        FROM   (SELECT member   FROM   user_group_membership UGM \n" +
                "                WHERE UGM.end_date IS NULL                        AND UGM.customer_id = :customerparam \n" +
                "                       AND UGM.assigned_group_id = :groupparam \n" +
                "                GROUP  BY member) AS UGM \n" +
                "               LEFT JOIN person P \n" +
                "                      ON UGM.member = P.person_id \n" +
                "                         AND P.customer_id = :customerparam) AS P \n" +
                joinQuery +
                " (\t\t  SELECT E.* FROM ( SELECT MAX(E.event_time) AS event_time, E.person_id FROM eventlog E INNER JOIN person P ON E.person_id = P.person_id WHERE E.event_time > :fromparam AND  P.customer_id = :customerparam AND  E.is_deleted != 1 AND  P.is_deleted != 1 GROUP BY E.person_id ) AS MAX_EVENT LEFT JOIN eventlog E ON MAX_EVENT.event_time = E.event_time AND  MAX_EVENT.person_id = E.person_id AND E.is_deleted != 1) AS E \n" +
                "              ON P.person_id = E.person_id \n" +
                "WHERE  P.customer_id = :customerparam AND ( P.person_type IS NULL OR P.person_type = 'EMPLOYEE') \n" +
                "       AND P.is_deleted = 0  ";

		Query nativeQuery = entityManager.createNativeQuery(query, "ActivePersonViewMapping");
		nativeQuery.setParameter("fromparam", after);
		nativeQuery.setParameter("groupparam", group.getGroupId());
		nativeQuery.setParameter("customerparam", customer.getCustomerId());

		try {
			return nativeQuery.getResultList();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to Query", ex);
		}
		return new ArrayList<>();
	}

	@Override
	public List<ActivePersonStats> getActivePersonsStats(Date after, Customer customer) {
		if (after == null) {
			after = DateUtil.addDays(new Date(), -7);
		}

		String query = " SELECT\n" +
				"            E.event_type,\n" +
				" COUNT(E.event_id) AS user_count \n" +
				"         FROM\n" +
				"            (\n" +
				"               SELECT\n" +
				"                  MAX(E.event_time) AS event_time,\n" +
				"                  E.person_id \n" +
				"               FROM\n" +
				"                  eventlog E \n" +
				"                  INNER JOIN\n" +
				"                     person P \n" +
				"                     ON E.person_id = P.person_id \n" +
				"               WHERE\n" +
				"                  E.event_time > :fromparam \n" +
				"                  AND P.customer_id = :customerparam AND ( P.person_type IS NULL OR P.person_type = 'EMPLOYEE') \n" +
				"                  AND E.is_deleted != 1 \n" +
				"                  AND P.is_deleted != 1 \n" +
				"               GROUP BY\n" +
				"                  E.person_id \n" +
				"            )\n" +
				"            AS MAX_EVENT \n" +
				"            LEFT JOIN\n" +
				"               eventlog E \n" +
				"               ON MAX_EVENT.event_time = E.event_time \n" +
				"               AND MAX_EVENT.person_id = E.person_id \n" +
				"               AND E.is_deleted != 1       GROUP BY E.event_type";

		Query nativeQuery = entityManager.createNativeQuery(query, "ActivePersonStatsViewMapping");
		nativeQuery.setParameter("fromparam", after);
		nativeQuery.setParameter("customerparam", customer.getCustomerId());

		try {
			return nativeQuery.getResultList();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to Query", ex);
		}
		return new ArrayList<>();
	}

	@Override
	public String getFileDataQuery() {
		return " SELECT * FROM filedata WHERE customer_id = :customerParam "
				+ "AND (file_data_directory = 'AUTHENTICATION_IMAGE' OR file_data_directory = 'AUTHENTICATION_TEMPLATE') "
				+ "LIMIT :i , 20 ";
	}

	@Override
	public List<EventlogPairView> getEventlogPairViewsForCustomerPersonAndDate(Customer customer, UserGroup userGroup, Person person, Person.PersonType personType, Date eventsAfter) {
		String query = this.eventlogPairQuery;
		// With a group, persons are limited to members of that group in any membership row;
		// end_date is not checked here, unlike the other group filters.
		query = query.replace(":GROUP_FILTER", userGroup != null
				? " AND P.person_id IN (SELECT DISTINCT p.person_id FROM person p "
				+ "INNER JOIN user_group_membership ugm ON p.person_id = ugm.member "
				+ "WHERE ugm.assigned_group_id = :groupparam AND p.customer_id = :customerparam)" : "");
		// A given person filters by that id alone and ignores personType. Otherwise a non-null
		// type other than EMPLOYEE selects VISITOR rows, and a null or EMPLOYEE type selects
		// employees, including a NULL person_type.
		query = query.replace(":PERSON_FILTER", person != null ? "AND P.person_id = :personparam" :
				"" + ((personType != null && personType != Person.PersonType.EMPLOYEE) ? " AND P.person_type = 'VISITOR'" : " AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')"));

		Query nativeQuery = entityManager.createNativeQuery(query, "EPVMapping");
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		// With no eventsAfter, the epoch (new Date(0)) is bound, so events of every time qualify.
		nativeQuery.setParameter("fromparam", eventsAfter == null ? new Date(0) : eventsAfter);
		// Group and person parameters are bound only when their fragments were spliced in, because
		// only then do their names exist in the SQL.
		if (userGroup != null) {
			nativeQuery.setParameter("groupparam", userGroup.getGroupId());
		}

		if (person != null) {
			nativeQuery.setParameter("personparam", person.getPersonId());
		}

		List<EventlogPairView> eventViewList = new ArrayList<>();
		try {
			eventViewList.addAll(nativeQuery.getResultList());
		} catch (PersistenceException e) {
			// A closed ResultSet is treated as an empty result
			if (!isCause(SQLException.class, e, "ResultSet closed")) {
				throw e;
			}
		}

		return eventViewList;
	}

	@Override
	public String getEventViewQuery(String from) {
		String query = " SELECT \n"
				+ "    event.event_id,\n"

				+ "    event.event_time,\n"
				+ "    event.event_time_zone,\n"

				+ "    event.latitude,\n"
				+ "    event.longitude,\n"
				+ "    event.address,\n"

				+ "    event.description,\n"
				+ "    event.face_mask_confidence,\n"
				+ "    event.sensor_data,\n"
				+ "    event.person_system_id,\n"
				+ "    t.system_id AS task_system_id,\n"
				+ "    event.employee_code,\n"
				+ "    t.name AS task_name,\n"

				+ "    event.shift_start,\n"
				+ "    event.shift_span_seconds,\n"
				+ "    event.work_hours,\n"
				+ "    event.is_ot_enabled,\n"
				+ "    event.ot_start,\n"
				+ "    event.ot_span_seconds,\n"
				+ "    event.is_limitot,\n"
				+ "    event.maxot,\n"
				+ "    event.event_origin,\n"
				+ "    event.event_type\n"
						+ "FROM\n"
						+ "    (SELECT \n"
						+ "        e.*,\n"
						+ "            p.system_id AS person_system_id,\n"
						+ "            p.employee_code AS employee_code\n"
						+ "    FROM\n"
						+ "        eventlog e\n"
						+ "    INNER JOIN person p ON e.person_id = p.person_id\n"
						+ "    WHERE\n"
						+ "        e.event_type = 2 AND p.customer_id = :customerParam\n"
						+ (from != null && !from.isEmpty() ? " AND e.event_time > :fromParam " : " ")
						+ ") event\n"
								+ "        LEFT JOIN\n"
								+ "    task t ON event.task_id = t.task_id ";
		return query;
	}

	@Override
	public void upgradeToVersion1() {
    }

	@Override
	public void upgradeToVersion2() {
		// All five indexes are created in one callback. MySQL commits implicitly around each
		// CREATE INDEX, so a failure on a later index does not undo the earlier ones. A name that
		// already exists makes the statement fail; addIndexes creates the same names with
		// per-index error handling.
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" CREATE INDEX eventlog_event_time on eventlog(event_time) ").executeUpdate();
				entityManager.createNativeQuery(" CREATE INDEX eventlog_nextevent  on eventlog (next_event) ").executeUpdate();
				entityManager.createNativeQuery(" CREATE INDEX filedata_data_id on filedata(data_id) ").executeUpdate();
				entityManager.createNativeQuery(" CREATE INDEX filedata_directory on filedata(file_data_directory) ").executeUpdate();
	            entityManager.createNativeQuery(" CREATE INDEX filedata_index  on filedata (customer_id, file_data_directory, data_id) ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion3() {
	}

	@Override
	public void upgradeToVersion4() {
		// Drops externalexecutable.parameter. ALTER TABLE commits implicitly in MySQL, so the
		// template cannot roll it back.
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" ALTER TABLE externalexecutable DROP  COLUMN parameter; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion5() {
		// Drops eventlog.modified_by, in the same way as version 4.
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" ALTER TABLE eventlog DROP  COLUMN modified_by; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion6() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Each INSERT ... SELECT takes one customer row chosen by LIMIT 1 with no ORDER
				// BY. The four leave types are therefore created for a single customer, with
				// entitlements 7, 14, 14 and 7.
				entityManager.createNativeQuery(" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) (SELECT 7,'Casual Leave',customer_id,'CASUAL' FROM customer LIMIT 1); ").executeUpdate();
				entityManager.createNativeQuery(" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) (SELECT 14,'Medical Leave',customer_id,'MEDICAL' FROM customer LIMIT 1); ").executeUpdate();
				entityManager.createNativeQuery(" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) (SELECT 14,'Vacation',customer_id,'VACATION' FROM customer LIMIT 1); ").executeUpdate();
				entityManager.createNativeQuery(" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) (SELECT 7,'Mission',customer_id,'MISSION' FROM customer LIMIT 1); ").executeUpdate();
				// Counts days inclusively: start on day 3 and end on day 5 gives DATEDIFF(day 6,
				// day 3) = 3.
				entityManager.createNativeQuery(" UPDATE leave_and_mission SET leave_days = DATEDIFF(DATE_ADD(end_date, INTERVAL 1 DAY),start_date); ").executeUpdate();
				entityManager.createNativeQuery(" UPDATE leave_and_mission SET approval_status='APPROVED'; ").executeUpdate();
				// Links each leave to the customer_leave_type whose leave_type text matches. This
				// must run before the next line drops leave_type, the column it reads.
				entityManager.createNativeQuery(" UPDATE leave_and_mission SET customer_leave_type_id = (SELECT customer_leave_type_id FROM customer_leave_type WHERE leave_and_mission.leave_type=customer_leave_type.leave_type); ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE leave_and_mission DROP COLUMN leave_type; ").executeUpdate();
			}
		});
	}

	@Override
	@Transactional
	public void upgradeToVersion7() {
		// Copies one schedule row with a given report type and a fixed MONTHLY frequency. In
		// MySQL's default SQL mode the double-quoted "MONTHLY" is a string literal.
		final String copyReportSchedules = "INSERT INTO report_schedule \n" +
				"            ( \n" +
				"             created_at, \n" +
				"             modified_at, \n" +
				"             emails, \n" +
				"             from_difference, \n" +
				"             ftp_directory, \n" +
				"             ftp_host, \n" +
				"             ftp_password, \n" +
				"             ftp_username, \n" +
				"             group_type, \n" +
				"             is_default_shift, \n" +
				"             schedule_frequency, \n" +
				"             scheduled_date, \n" +
				"             sort_json, \n" +
				"             timezone, \n" +
				"             to_difference, \n" +
				"             customer_id, \n" +
				"             group_id, \n" +
				"             person_id, \n" +
				"             task_id, \n" +
				"             report_type) \n" +
				"SELECT \n" +
				"       created_at, \n" +
				"       modified_at, \n" +
				"       emails, \n" +
				"       from_difference, \n" +
				"       ftp_directory, \n" +
				"       ftp_host, \n" +
				"       ftp_password, \n" +
				"       ftp_username, \n" +
				"       group_type, \n" +
				"       is_default_shift, \n" +
				"       \"MONTHLY\" as schedule_frequency, \n" +
				"       scheduled_date, \n" +
				"       sort_json, \n" +
				"       timezone, \n" +
				"       to_difference, \n" +
				"       customer_id, \n" +
				"       group_id, \n" +
				"       person_id, \n" +
				"       task_id, \n" +
				"       :reportTypeParam \n" +
				"from   report_schedule WHERE schedule_id=:scheduleIdParam ";

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Foreign key checks are off so that deleting the original schedules does not fail
				// on rows that reference them; they are switched back on at the end.
				entityManager.createNativeQuery(" SET FOREIGN_KEY_CHECKS=0; ").executeUpdate();
				// Only schedules with a NULL report_type are read, and that happens before
				// copying. The copies always carry a type, so they are never picked up again.
				List<BigInteger> reportScheduleIds = entityManager.
						createNativeQuery("SELECT schedule_id FROM report_schedule wHERE report_type IS NULL ")
						.getResultList();

				// Each old schedule is replaced by one copy per ReportType constant. With 2 old
				// schedules and 4 constants, this inserts 8 rows and deletes 2.
				for (BigInteger scheduleId : reportScheduleIds) {
					for (ReportType type : ReportType.values()) {
						Query nativeQuery = entityManager.createNativeQuery(copyReportSchedules);
						nativeQuery.setParameter("scheduleIdParam", scheduleId)
								.setParameter("reportTypeParam", type.toString());
						nativeQuery.executeUpdate();
					}

					Query nativeQuery = entityManager
							.createNativeQuery("DELETE FROM report_schedule WHERE schedule_id=:scheduleIdParam ");
					nativeQuery.setParameter("scheduleIdParam", scheduleId);
					nativeQuery.executeUpdate();
				}

				// Also turns NULL customerjob.cancelled flags into 0 within the same callback.
				entityManager.createNativeQuery("UPDATE customerjob SET cancelled = 0 WHERE cancelled IS NULL ")
						.executeUpdate();
				entityManager.createNativeQuery(" SET FOREIGN_KEY_CHECKS=1; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion8() {
	}

	@Override
	public void upgradeToVersion9() {
	}

	@Override
	public void upgradeToVersion10() {
		// Schedules of the ABSENTEE and EVENT_DETAIL report types are moved to CUSTOM grouping
		// first, so the CASE expressions in the next statement treat them as CUSTOM.
		final String changeGroupType = " UPDATE report_schedule \n" +
				"SET \n" +
				"    group_type = 'CUSTOM'\n" +
				"WHERE\n" +
				"    schedule_id > 0\n" +
				"        AND (report_type = 'ABSENTEE'\n" +
				"        OR report_type = 'EVENT_DETAIL'); ";

		// Derives the new schedule columns from the old from/to day offsets. Example, WEEKLY with
		// from_difference 14, to_difference 1 and scheduled_date at midnight: the start is 14 days
		// earlier and the end 1 day earlier. That gives iterations 13 DIV 7 + 1 = 2, param_diff 14
		// DIV 7 = 2, day_diff 14 % 7 = 0 and end_diff 0.
		final String calculations = " UPDATE report_schedule rps\n" +
				"        INNER JOIN\n" +
				"    (SELECT \n" +
				"        rs.schedule_id AS schedule_id, rs.report_start_date,\n" +
				"            (CASE\n" +
				"                WHEN group_type = 'MONTHLY' THEN TIMESTAMPDIFF(MONTH, report_start_date, report_end_date) + 1\n" +
				"                WHEN group_type = 'WEEKLY' THEN TIMESTAMPDIFF(DAY, report_start_date, report_end_date) DIV 7 + 1\n" +
				"                WHEN group_type = 'DAILY' THEN TIMESTAMPDIFF(DAY, report_start_date, report_end_date)\n" +
				"                ELSE 1\n" +
				"            END) AS iterations,\n" +
				"            (CASE\n" +
				"                WHEN group_type = 'MONTHLY' THEN TIMESTAMPDIFF(MONTH, report_start_date, scheduled_date)\n" +
				"                WHEN group_type = 'WEEKLY' THEN TIMESTAMPDIFF(DAY, report_start_date, scheduled_date) DIV 7\n" +
				"                ELSE TIMESTAMPDIFF(DAY, report_start_date, scheduled_date)\n" +
				"            END) AS param_diff,\n" +
				"            (CASE\n" +
				"                WHEN group_type = 'MONTHLY' THEN TIMESTAMPDIFF(DAY, DATE_ADD(report_start_date, INTERVAL (TIMESTAMPDIFF(MONTH, report_start_date, scheduled_date)) MONTH), scheduled_date)\n" +
				"                WHEN group_type = 'WEEKLY' THEN TIMESTAMPDIFF(DAY, report_start_date, scheduled_date) % 7\n" +
				"                ELSE 0\n" +
				"            END) AS day_diff,\n" +
				"            (CASE\n" +
				"                WHEN group_type = 'CUSTOM' THEN TIMESTAMPDIFF(DAY, report_start_date, report_end_date)\n" +
				"                ELSE 0\n" +
				"            END) AS end_diff\n" +
				"    FROM\n" +
				"        (SELECT \n" +
				"        schedule_id,\n" +
				"            scheduled_date,\n" +
				"            group_type,\n" +
				"            schedule_frequency,\n" +
				"            DATE_FORMAT(DATE_ADD(scheduled_date, INTERVAL (- 1 * from_difference) DAY), '%Y-%m-%d 00:00:00') AS report_start_date,\n" +
				"            DATE_FORMAT(DATE_ADD(scheduled_date, INTERVAL (- 1 * to_difference) DAY), '%Y-%m-%d 00:00:00') AS report_end_date\n" +
				"    FROM\n" +
				"        report_schedule) rs) AS src ON src.schedule_id = rps.schedule_id \n" +
				"SET \n" +
				"    rps.iterations = src.iterations,\n" +
				"    rps.send_parameter_diff = src.param_diff,\n" +
				"    rps.send_day_diff = src.day_diff,\n" +
				"    rps.report_end_diff = src.end_diff,\n" +
				"    rps.report_start_date = src.report_start_date\n" +
				"WHERE\n" +
				"    rps.schedule_id > 0; ";

		// Folds the host into the directory, so host h and directory d become "h/d". Rows with an
		// empty or NULL host, or a NULL directory, keep their directory.
		final String concatFtp = " UPDATE report_schedule \n" +
				"SET \n" +
				"    ftp_directory = CONCAT(ftp_host, '/', ftp_directory)\n" +
				"WHERE\n" +
				"    schedule_id > 0 AND ftp_host IS NOT NULL\n" +
				"        AND ftp_host <> ''\n" +
				"        AND ftp_directory IS NOT NULL; ";

		// Drops the three columns that the statements above read, so it has to come last.
		final String dropColumns = " ALTER TABLE report_schedule\n" +
				"DROP from_difference,\n" +
				"DROP to_difference,\n" +
				"DROP ftp_host; ";

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// The order is required: group types first, then calculations and the FTP merge,
				// which read the old columns, then the drop.
				entityManager.createNativeQuery(" SET FOREIGN_KEY_CHECKS=0; ").executeUpdate();
				entityManager.createNativeQuery(changeGroupType).executeUpdate();
				entityManager.createNativeQuery(calculations).executeUpdate();
				entityManager.createNativeQuery(concatFtp).executeUpdate();
				entityManager.createNativeQuery(dropColumns).executeUpdate();
				entityManager.createNativeQuery(" SET FOREIGN_KEY_CHECKS=1; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion11() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Widens start_date and end_date to datetime, then copies them into
				// requested_start_date and requested_end_date where those are still NULL.
				entityManager.createNativeQuery(" ALTER TABLE leave_and_mission MODIFY  `start_date` datetime ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE leave_and_mission MODIFY  `end_date` datetime ").executeUpdate();
				entityManager.createNativeQuery(" UPDATE leave_and_mission\n" +
						"SET\n" +
						"    requested_start_date = start_date,\n" +
						"    requested_end_date = end_date\n" +
						"WHERE\n" +
						"    requested_start_date IS NULL ").executeUpdate();
				// Removes leave_days, which version 6 filled.
				entityManager.createNativeQuery(" ALTER TABLE leave_and_mission DROP leave_days; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion12() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Deletes every sys_admin row with a positive id.
				entityManager.createNativeQuery(" DELETE FROM sys_admin WHERE sys_admin_id > 0; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion13() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Sets capture_id_first to 1 on every configuration row with a positive id.
				entityManager.createNativeQuery(" UPDATE peripheralconfiguration SET capture_id_first=1 WHERE peripheral_configuration_id > 0; ; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion14() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Deletes close matches whose event_id appears in unidentified_eventlog. The extra
				// derived table c is needed because MySQL rejects a DELETE whose subquery reads
				// the target table directly; wrapping it makes MySQL materialise the id list
				// first.
				entityManager.createNativeQuery(" DELETE FROM closematches \n" +
						"WHERE\n" +
						"    close_match_id IN (SELECT \n" +
						"        cid\n" +
						"    FROM\n" +
						"        (SELECT DISTINCT\n" +
						"            close_match_id AS cid\n" +
						"        FROM\n" +
						"            closematches cm\n" +
						"        INNER JOIN unidentified_eventlog ue ON cm.event_id = ue.event_id) AS c)\n" +
						"    AND close_match_id > 0; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion15() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Uniqueness covers only the first 255 characters of setting_key, so two keys that
				// differ only after that position count as duplicates.
				entityManager.createNativeQuery(" ALTER TABLE system_setting ADD UNIQUE (setting_key(255)); ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion16() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Each removal goes in order: drop the foreign key, then its index of the same
				// name, then the column, with key checks off in between.
				entityManager.createNativeQuery(" SET FOREIGN_KEY_CHECKS=0; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE peripheral DROP  FOREIGN KEY FK_ib01lbue1fb1p9jvht35mvuch; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE peripheral DROP  INDEX FK_ib01lbue1fb1p9jvht35mvuch; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE peripheral DROP  COLUMN peripheral_configuration_id; ").executeUpdate();
				entityManager.createNativeQuery(" SET FOREIGN_KEY_CHECKS=1; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion17() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Turns the three settings value columns into LONGTEXT NOT NULL, each by a CHANGE
				// COLUMN that keeps the same name.
				entityManager.createNativeQuery(" ALTER TABLE `customer_settings` CHANGE COLUMN `settings_value` `settings_value` LONGTEXT NOT NULL; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE `reseller_settings` CHANGE COLUMN `settings_value` `settings_value` LONGTEXT NOT NULL; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE `system_setting` CHANGE COLUMN `setting_value` `setting_value` LONGTEXT NOT NULL; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion18() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Sets person_type to EMPLOYEE on every person with a positive id.
				entityManager.createNativeQuery(" UPDATE person SET person_type = 'EMPLOYEE' WHERE person_id >0; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion19() {
		// Assignments are copied into rosteritem_person_group before roster_item loses its
		// assigned_user and assigned_group columns. Reversing that order would lose the data.
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Insert RosterItemPersonGroup
				entityManager.createNativeQuery(" INSERT INTO rosteritem_person_group(customer_id,roster_item_id,assigned_user_id,assigned_group_id, created_at, modified_at) " +
						"(SELECT customer_id,roster_item_id,assigned_user,assigned_group,created_at,modified_at FROM roster_item WHERE roster_item_id > 0); ").executeUpdate();

				//DROP assigned_user column
				entityManager.createNativeQuery(" SET FOREIGN_KEY_CHECKS=0; ").executeUpdate();
				// Each column goes in three steps: drop its foreign key, then the index of the
				// same name, then the column itself.
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  FOREIGN KEY FK_54mysmadrs4e1a8bl66ggaq6f; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  INDEX FK_54mysmadrs4e1a8bl66ggaq6f; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  COLUMN assigned_user; ").executeUpdate();

				//DROP assigned_group column
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  FOREIGN KEY FK_qjpcq6bn0xf6y433r1brmrn35; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  INDEX FK_qjpcq6bn0xf6y433r1brmrn35; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  COLUMN assigned_group; ").executeUpdate();
				entityManager.createNativeQuery(" SET FOREIGN_KEY_CHECKS=1; ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion20() {
	}

	@Override
	public void upgradeToVersion21() {
		// Any failure, such as the column already being gone, is logged without details and the
		// upgrade continues as if it had succeeded.
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					entityManager.createNativeQuery(" ALTER TABLE visit DROP  COLUMN visit_custom_data_json; ").executeUpdate();
				}
			});
		} catch(Exception ex) {
			LoggerUtil.log(TAG, "Query execution failed");
		}
	}

	@Override
	public void upgradeToVersion22() {
		// Events without a task that have negative work_hours get their shift_span_seconds as work
		// hours.
		final String updateInvalidWorkHourRecords = "UPDATE eventlog  SET work_hours = shift_span_seconds "
				+ " WHERE task_id  IS NULL AND work_hours  < 0";
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					entityManager.createNativeQuery(updateInvalidWorkHourRecords).executeUpdate();
				}
			});
		} catch(Exception ex) {
			LoggerUtil.log(TAG, "Query execution failed");
		}

	}

	@Override
	public void upgradeToVersion23() {

	}

	@Override
	public void upgradeToVersion24() {
		// Templates for mapping old text values to numbers. Rows whose text matches none of the
		// listed values keep their current number column.
		final String updateAllowedEvents = "UPDATE peripheralconfiguration SET allowed_events = %d WHERE events = '%s'";
		final String updateTriggerOnEvents =  "UPDATE externalexecutable  SET triggeron_events = %d WHERE trigger_on = '%s'";

		// All seven updates share one transaction; if any throws, none are kept and the failure is
		// only logged.
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					//AllowedEvents update
					entityManager.createNativeQuery(String.format(updateAllowedEvents, 3, "ANY")).executeUpdate();
					entityManager.createNativeQuery(String.format(updateAllowedEvents, 1, "CHECK_IN")).executeUpdate();
					entityManager.createNativeQuery(String.format(updateAllowedEvents, 2, "CHECK_OUT")).executeUpdate();

					//TriggerOnEvents update
					entityManager.createNativeQuery(String.format(updateTriggerOnEvents, 15, "ANY")).executeUpdate();
					entityManager.createNativeQuery(String.format(updateTriggerOnEvents, 1, "CHECK_IN")).executeUpdate();
					entityManager.createNativeQuery(String.format(updateTriggerOnEvents, 2, "CHECK_OUT")).executeUpdate();
					entityManager.createNativeQuery(String.format(updateTriggerOnEvents, 8, "UNIDENTIFIED")).executeUpdate();
				}
			});
		} catch(Exception ex) {
			LoggerUtil.log(TAG, "Query execution failed");
		}
	}

	@Override
	public void upgradeToVersion25() {
		// The inner template call runs inside the outer callback, so the single statement executes
		// within the transaction that the outer call opened or joined.
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {

				//add license systemId
				transactionTemplate.execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						// Builds missing system ids from two columns: license 12 of customer 3
						// gets "12_3". Rows that already have a system_id are left alone.
						entityManager.createNativeQuery("UPDATE license SET system_id = CONCAT(license_id ,'_',customer_id) WHERE system_id IS NULL").executeUpdate();
					}
				});

			}
		});
	}

	@Override
	public void upgradeToVersion26() {
		// Converts the current database, and every table in it, to utf8mb4 with the utf8mb4_bin
		// collation.
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {

				//Update db UTF8MB4
				transactionTemplate.execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						// The schema name is read from the connection itself, so the statements
						// act on whichever database the datasource points at.
						String databaseName = (String) entityManager.createNativeQuery("SELECT DATABASE()").getSingleResult();
						entityManager.createNativeQuery(String.format("ALTER DATABASE `%s` DEFAULT CHARACTER SET utf8mb4 DEFAULT COLLATE utf8mb4_bin ", databaseName)).executeUpdate();

						// Generates one ALTER TABLE ... ENGINE=InnoDB statement per MyISAM table,
						// then runs each; engines change before character sets.
						List<String> queries = entityManager.createNativeQuery(String.format("SELECT CONCAT('ALTER TABLE ',TABLE_NAME,' ENGINE=InnoDB ') FROM INFORMATION_SCHEMA.TABLES WHERE ENGINE='MyISAM' AND table_schema = '%s'", databaseName)).getResultList();
						for (String query : queries) {
							entityManager.createNativeQuery(query).executeUpdate();
						}

						// The list is generated again, this time for every table in the schema,
						// and each CONVERT TO CHARACTER SET runs on its own.
						queries = entityManager.createNativeQuery(String.format("SELECT CONCAT('ALTER TABLE ',TABLE_NAME,'  CONVERT TO CHARACTER SET utf8mb4 COLLATE utf8mb4_bin  ')" +
								"FROM INFORMATION_SCHEMA.TABLES WHERE  table_schema = '%s'", databaseName)).getResultList();
						for (String query : queries) {
							entityManager.createNativeQuery(query).executeUpdate();
						}
					}
				});

			}
		});
	}

	@Override
	public void addIndexes() {
		final String indexEventlogEventTime = " CREATE INDEX eventlog_event_time on eventlog(event_time); ";
		final String indexEventlogNextEvent = " CREATE INDEX eventlog_nextevent  on eventlog (next_event); ";
		final String indexEventlogShiftStart = " CREATE INDEX eventlog_shift_start_IDX ON eventlog (shift_start);";
		final String indexFileDataDataId = " CREATE INDEX filedata_data_id on filedata(data_id(255)); ";
		final String indexFileDataDirectory = " CREATE INDEX filedata_directory on filedata(file_data_directory(255)); ";
		final String indexFileData = " CREATE INDEX filedata_index  on filedata (customer_id, file_data_directory(255), data_id(255)); ";

		List<String> createIndexes = Arrays.asList(
				indexEventlogEventTime,
				indexEventlogNextEvent,
				indexEventlogShiftStart,
				indexFileDataDataId,
				indexFileDataDirectory,
				indexFileData);

		// An index that cannot be created, for any reason, is logged as a duplicate key name, and
		// the loop moves on to the next one.
		for (final String createIndex : createIndexes) {
			try {

				transactionTemplate.execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						entityManager.createNativeQuery(createIndex).executeUpdate();
					}
				});
			} catch (Exception e) {
				LoggerUtil.log(TAG, "Duplicate key name for : " + createIndex);
			}
		}
	}

	@Override
	public String getBackupCustomerQuery() {
		return "SELECT name,company,address1,address2,city,country,state_province_region,zip_or_postal_code,phone_no,mobileno,email from customer where customer_id = :customerParam";
	}

	@Override
	public String getBackupMembershipQuery() {
		// Only open memberships, those with a NULL end_date, are backed up.
		String query = " SELECT user_group_membership_id,start_date,end_date,assigned_group_id,member FROM user_group_membership " +
				" WHERE end_date IS NULL AND customer_id = :customerParam";
		return query;
	}

	@Override
	public String getBackupHolidayQuery() {
		// Deleted holidays are excluded.
		String query = "SELECT description,date,holiday_configuration_id FROM holiday WHERE is_deleted = 0 AND customer_id = :customerParam ";
		return query;
	}

	@Override
	public String getBackupExcludedLeaveDayQuery() {
		// Excluded days are joined to their leave so that each row carries the leave's system_id;
		// days of deleted leaves are left out.
		String query = "SELECT lam.system_id, date, exclude_type FROM excluded_leave_day eld INNER JOIN leave_and_mission lam on eld.leave_id=lam.leave_id WHERE lam.is_deleted = 0 AND lam.customer_id = :customerParam ";
		return query;
	}

	@Override
	public List<VisitAppointmentReportView> getAppointmentReport(Long customerId, long visitorId,
																 long appointmentId, long scheduleId, Date on) {
		String query = this.visitAppointmentReportQuery;
		// Ids are concatenated as numbers, and only values above 0 add a filter, so passing 0
		// means no restriction on that id.
		query = query
				.replace(":PERSON_QRY", visitorId > 0 ? " AND P.person_id =  " + visitorId : "")
				.replace(":ROSTER_QRY", scheduleId > 0 ? " AND R.roster_id = " + scheduleId : "")
				.replace(":APPOINTMENT_QRY", appointmentId > 0 ? " AND VA.id = " + appointmentId : "");

		Query queryForAppointment = entityManager.createNativeQuery(query, "VisitAppointmentReportViewMapping");
		queryForAppointment
				.setParameter("customerparam", customerId)
				.setParameter("onparam", on, TemporalType.DATE);

		List<VisitAppointmentReportView> result = new ArrayList<>();
		try {
			result = queryForAppointment.getResultList();
		} catch (PersistenceException e) {
			// A "ResultSet closed" cause, as matched by isCause, returns the empty list; other
			// persistence failures propagate.
			if (!isCause(SQLException.class, e, "ResultSet closed")) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public long getAppointmentTrendReportCount(Long customerId,
											   long scheduleId,
											   WorkHourGroupType groupType,
											   Date start,
											   Date end) {
		// The group type goes to the procedure as its numeric value widened to long.
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("VisitTrendReportCount")
				.setParameter("customerparam", customerId)
				.setParameter("scheduleparam", scheduleId)
				.setParameter("grouptypeparam", (long) groupType.getValue())
				.setParameter("fromparam", start, TemporalType.DATE)
				.setParameter("toparam", end, TemporalType.DATE);

		return ((Number) sq.getSingleResult()).longValue();
	}

	@Override
	public List<AppointmentTrendView> getAppointmentTrendReport(Long customerId,
																long scheduleId,
																WorkHourGroupType groupType,
																Date start,
																Date end,
																long offset,
																long count) {
		// Same parameters as the count procedure, plus offset and count for paging.
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("VisitTrendReport")
				.setParameter("customerparam", customerId)
				.setParameter("scheduleparam", scheduleId)
				.setParameter("grouptypeparam", (long) groupType.getValue())
				.setParameter("fromparam", start, TemporalType.DATE)
				.setParameter("toparam", end, TemporalType.DATE)
				.setParameter("offsetparam", offset)
				.setParameter("countparam", count);

		return sq.getResultList();
	}

	@Override
	public AppointmentStatistics getAppointmentStatistics(Long customerId, Date date) {
		Query nativeQuery = entityManager.createNativeQuery(this.visitAppointmentStatisticsQuery,
				"AppointmentStatisticsMapping");
		nativeQuery.setParameter("customerparam", customerId);
		nativeQuery.setParameter("onparam", date, TemporalType.DATE);

		try {
			// Any failure is ignored without logging, and an empty AppointmentStatistics is
			// returned instead.
			return (AppointmentStatistics) nativeQuery.getSingleResult();
		} catch (Exception ex) {
		}
		return new AppointmentStatistics();
	}

	@Override
	public DashBoardStatistics.VisitorDeviceStatistics getVisitorDeviceStatistics(Customer customer) {
		Query nativeQuery = entityManager.createNativeQuery(this.visitorDeviceStatisticsQuery,
				"VisitorDeviceStatisticsMapping");
		nativeQuery.setParameter("customerparam", customer.getCustomerId());

		try {
			// Failures are logged, and an empty VisitorDeviceStatistics is returned instead.
			return (DashBoardStatistics.VisitorDeviceStatistics) nativeQuery.getSingleResult();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to execute getVisitorStatistics", ex);
		}
		return new DashBoardStatistics.VisitorDeviceStatistics();
	}

	@Override
	public List<VisitShiftInstanceView> getVisitShiftInstanceView(Customer customer,
																  Person employee, Roster roster,
																  Boolean publicJobs, Boolean kioskJobs,
																  Date from, Date to,
																  boolean filterBookingRange, Long periodIndex) {
		String query = this.visitShiftInstanceViewQuery;
		// Booleans are concatenated as true or false, which MySQL reads as 1 or 0. The booking
		// filter keeps instances inside their booking window: with booking_start_before 3 and
		// booking_close_after 2, an instance qualifies once period_start minus 3 days is before
		// today, and until period_start plus 2 days is after today. An employee matches through
		// group membership, direct assignment, or an entry that names neither a user nor a group.
		query = query
				.replace(":ROSTER_FILTER",  roster != null ? " AND r.roster_id = " + roster.getRosterId() : "")
				.replace(":KIOSK_FILTER", kioskJobs != null ? " AND vsc.kiosk_accessible  = " + kioskJobs : "")
				.replace(":PUBLIC_FILTER", publicJobs != null ? " AND vsc.public_accessible  = " + publicJobs : "")
				.replace(":PERIOD_INDEX_FILTER", periodIndex != null ? " AND roster_instance.period_index = :periodindexparam" : "")
				.replace(":BOOKING_FILTER", filterBookingRange
						? " AND  (roster_instance.booking_start_before IS NULL OR  (DATE_ADD(roster_instance.period_start, INTERVAL (-1 * roster_instance.booking_start_before) DAY)) < :todayparam )" +
						"   AND (roster_instance.booking_close_after IS NULL OR (DATE_ADD(roster_instance.period_start, INTERVAL (roster_instance.booking_close_after) DAY)) > :todayparam) " : "")
				.replace(":EMPLOYEE_FILTER", employee != null ? " AND (ugm.member = :employeeparam OR rpg.assigned_user_id = :employeeparam OR (rpg.roster_item_person_group_id IS " +
						"NOT NULL AND  rpg.assigned_user_id IS NULL AND rpg.assigned_group_id IS NULL)) " : "");

		// customerparam, fromparam and toparam are always bound, because the base SQL references
		// them whatever filters were chosen.
		Query queryForShiftInstanceView = entityManager.createNativeQuery(query, "VisitShiftInstanceViewMapping");
		queryForShiftInstanceView
				.setParameter("customerparam", customer.getCustomerId())
				.setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE);

		// Each optional parameter is bound only when its fragment was spliced in above, so the
		// names line up with the text.
		if (periodIndex != null) {
			queryForShiftInstanceView.setParameter("periodindexparam", periodIndex);
		}

		if (employee != null) {
			queryForShiftInstanceView.setParameter("employeeparam", employee.getPersonId());
		}

		if (filterBookingRange) {
			// Today is bound as a date, so the booking window is checked per day, not per hour.
			queryForShiftInstanceView.setParameter("todayparam", new Date(), TemporalType.DATE);
		}

		List<VisitShiftInstanceView> result = new ArrayList<>();
		try {
			result = queryForShiftInstanceView.getResultList();
		} catch (PersistenceException e) {
			// As in getAppointmentReport, a closed ResultSet yields the empty list, and any other
			// failure is rethrown.
			if (!isCause(SQLException.class, e, "ResultSet closed")) {
				throw e;
			}
		}
		return result;
	}
}
