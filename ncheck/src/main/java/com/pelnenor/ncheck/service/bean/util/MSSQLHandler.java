/*
 * Runs the SQL Server versions of the application's report queries and schema upgrades through the
 * JPA EntityManager, as a Spring bean that replaces the MySQLHandler behaviour when the SQL Server
 * driver is configured. Query text comes from three places: named stored procedures, inline
 * strings, or .sql resources read once at startup into fields. Placeholders such as :GROUP_FILTER
 * are swapped for SQL fragments before the native query is created, and a named parameter is bound
 * only when the fragment that uses it was inserted. Report rows are mapped through named result
 * set mappings, and several methods turn query failures into empty results. The upgradeToVersion
 * methods and addIndexes run DDL and data changes inside TransactionTemplate callbacks, in a fixed
 * order, because later statements drop columns that earlier statements read.
 */
package com.pelnenor.ncheck.service.bean.util;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.ReportType;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.internal.CloudDateTable;
import com.pelnenor.ncheck.bo.view.AppointmentStatistics;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.view.PersonDTO;
import com.pelnenor.ncheck.bo.view.report.AbsenteeReport;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.bo.view.visit.VisitShiftInstanceView;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ResourceUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The bean exists only when spring.datasource.driver-class-name equals the SQL Server JDBC driver
 * class. It extends MySQLHandler and overrides its methods with T-SQL forms such as DATEADD,
 * CONVERT and OFFSET/FETCH.
 */
@Component
@ConditionalOnProperty(name = "spring.datasource.driver-class-name", havingValue = "com.microsoft.sqlserver.jdbc.SQLServerDriver")
public class MSSQLHandler extends MySQLHandler {

	/**
	 * Log tag passed to LoggerUtil by every error and failure message here.
	 */
	private static final String TAG = MSSQLHandler.class.getSimpleName();
	/**
	 * Used for every query and update; upgrade statements reach it from inside TransactionTemplate
	 * callbacks.
	 */
	@Autowired
	private EntityManager entityManager;
	/**
	 * Gives each upgrade step its own programmatic transaction, so a step commits or rolls back as
	 * one unit.
	 */
	@Autowired
	private TransactionTemplate transactionTemplate;

	/**
	 * Buckets each row into calendar-month periods counted from :fromparam. For a row two month
	 * boundaries after :fromparam, period_start is :fromparam plus two months, and period_end is
	 * one month after that, minus one day.
	 */
	private static final String MONTH_GROUPING = " CONVERT(DATE,DATEADD(MONTH,(DATEDIFF(MONTH,:fromparam,cloud_date)),:fromparam)) as period_start, CONVERT(DATE,DATEADD(DAY,-1,DATEADD(MONTH,1,DATEADD(MONTH,(DATEDIFF(MONTH,:fromparam,cloud_date)),:fromparam)))) as period_end, ";
	/**
	 * Buckets rows into 7-day blocks counted from :fromparam by integer division. A row 9 days
	 * after :fromparam gives 9/7=1, so period_start is :fromparam+7 and period_end is
	 * :fromparam+13.
	 */
	private static final String WEEK_GROUPING = " CONVERT(DATE,DATEADD(DAY,(DATEDIFF(DAY,:fromparam,cloud_date) / 7)*7,:fromparam)) AS period_start, CONVERT(DATE,DATEADD(DAY,(DATEDIFF(DAY,:fromparam,cloud_date) / 7)*7 + 6,:fromparam)) AS period_end, ";
	/**
	 * Each row's own date is both the start and the end of its period.
	 */
	private static final String DAY_GROUPING = " CONVERT(DATE,cloud_date) AS period_start, CONVERT(DATE,cloud_date) AS period_end, ";
	/**
	 * Format template: %1$d is the block length in days, filled in with String.format. With 10, a
	 * row 23 days after :fromparam falls in block 23/10=2, giving period_start :fromparam+20 and
	 * period_end :fromparam+29.
	 */
	private static final String CUSTOM_GROUPING = "  CONVERT(DATE,DATEADD(DAY,(DATEDIFF(DAY,:fromparam,cloud_date) / %1$d)*%1$d,:fromparam)) AS period_start, CONVERT(DATE,DATEADD(DAY,(DATEDIFF(DAY,:fromparam,cloud_date) / %1$d)*%1$d + (%1$d-1),:fromparam)) AS period_end,  ";

	/**
	 * The fields below hold SQL text read from classpath resources in init and kept for the bean's
	 * life. The report methods copy the text and call replace on the copy, so placeholders in the
	 * stored text are never consumed.
	 */
	private String reportAbsentee;
	private String userDetail;
	private String updatedPersons;
	private String updatedPersonsCount;
	private String eventlogPairQuery;
	private String visitAppointmentReportQuery;
	private String visitAppointmentStatisticsQuery;
	private String visitorDeviceStatisticsQuery;
	private String visitShiftInstanceViewQuery;

	/**
	 * Runs once after injection, before any report method can use the query fields. A resource
	 * that fails to load affects bean creation, not later calls.
	 */
	@PostConstruct
	private void init() {
		this.reportAbsentee = ResourceUtil.readFileToString("classpath:sql/queries/sqlserver/ReportAbsent.sql");
		this.userDetail = ResourceUtil.readFileToString("classpath:sql/queries/sqlserver/UserDetailReport.sql");
		this.updatedPersons = ResourceUtil.readFileToString("classpath:sql/queries/sqlserver/UpdatedPersons.sql");
		this.updatedPersonsCount = ResourceUtil
				.readFileToString("classpath:sql/queries/sqlserver/UpdatedPersonsCount.sql");
		this.eventlogPairQuery = ResourceUtil.readFileToString("classpath:sql/queries/sqlserver/EventlogPair.sql");
		this.visitAppointmentReportQuery = ResourceUtil
				.readFileToString("classpath:sql/queries/sqlserver/VisitAppointmentReport.sql");
		this.visitAppointmentStatisticsQuery = ResourceUtil
				.readFileToString("classpath:sql/queries/sqlserver/VisitAppointmentStatistics.sql");
		// The report query is embedded first, and its :PERSON_QRY, :ROSTER_QRY and
		// :APPOINTMENT_QRY placeholders are then cleared. This order matters: if the filters were
		// cleared before embedding, they would survive in the text. The statistics therefore cover
		// every appointment for the customer and day, with no visitor, roster or appointment
		// filter.
		this.visitAppointmentStatisticsQuery = this.visitAppointmentStatisticsQuery
				.replace(":VISIT_APPOINTMENT_REPORT", this.visitAppointmentReportQuery).replace(":PERSON_QRY", "")
				.replace(":ROSTER_QRY", "").replace(":APPOINTMENT_QRY", "");
		this.visitorDeviceStatisticsQuery = ResourceUtil
				.readFileToString("classpath:sql/queries/sqlserver/VisitorDeviceStatistics.sql");
		this.visitShiftInstanceViewQuery = ResourceUtil
				.readFileToString("classpath:sql/queries/sqlserver/VisitShiftInstanceView.sql");
	}

	/**
	 * Calls the named stored procedure AbsenteeReportCount. The dates are bound as DATE, so any
	 * time of day is dropped. The single result comes back as an Integer and is widened to Long.
	 */
	@Override
	public Long getAbsenteeReportCount(final Long customerId, final Long groupId, final Long personId, final Date from,
			final Date to, Long dayStart) {
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("AbsenteeReportCount")
				.setParameter("customerparam", customerId).setParameter("groupparam", groupId)
				.setParameter("personparam", personId).setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE).setParameter("daystartparam", dayStart);
		return ((Integer) sq.getSingleResult()).longValue();
	}

	/**
	 * Runs the AbsenteeReport stored procedure with offset and count for paging. The rows are
	 * returned as the procedure's result list, without copying.
	 */
	@Override
	public List<AbsenteeReport> getAbsenteeReport(final Long customerId, final Long groupId, final Long personId,
			final Long taskId, final Date from, final Date to, final Long offset, final Long count,
			Long dayStart, Long period) {
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("AbsenteeReport")
				.setParameter("customerparam", customerId).setParameter("groupparam", groupId)
				.setParameter("personparam", personId).setParameter("taskparam", taskId)
				.setParameter("fromparam", from, TemporalType.DATE).setParameter("toparam", to, TemporalType.DATE)
				.setParameter("offsetparam", offset).setParameter("countparam", count)
				.setParameter("daystartparam", dayStart);
		return sq.getResultList();
	}

	/**
	 * Builds the absentee report from the ReportAbsent.sql text. It inserts a period grouping
	 * chosen by groupType and an optional group-membership join, then binds the filters. All
	 * matching rows are fetched in one call: limit is Integer.MAX_VALUE and offset is 0. A
	 * PersistenceException is logged, and an empty list is returned.
	 */
	@Override
	public List<NCheckAbsentView> getAbsenteeReportWithCustomData(final Customer customer,
			final Set<UserGroup> userGroups, final Person person, final WorkHourGroupType groupType, final Date from,
			final Date to, final Task task, final boolean defaultShift, final PageRequest request,
			int minAbsentLateParam, int maxAbsentLateParam) {
		// If groupType has no matching case, :GROUP_TYPE_FILTER is replaced with this empty
		// string.
		String groupQuery = "";
		switch (groupType) {
		case DAILY:
			groupQuery = DAY_GROUPING;
			break;
		case WEEKLY:
			groupQuery = WEEK_GROUPING;
			break;
		case MONTHLY:
			groupQuery = MONTH_GROUPING;
			break;
		case CUSTOM:
			// The whole range becomes a single block. For example, if getDaysDifference returns 6
			// for the range, dayDiff is 7, and every row maps to :fromparam through :fromparam+6.
			int dayDiff = DateUtil.getDaysDifference(from, to) + 1;
			groupQuery = String.format(CUSTOM_GROUPING, dayDiff);
			break;
		default:
			break;
		}
		// Group ids are joined as text and written straight into the IN list, not bound. Groups 4
		// and 7 give "4,7". The "-1" default is used only when groupFilter is blank, so it never
		// reaches the SQL.
		String userGroupsParam = "-1";
		if (userGroups != null && !userGroups.isEmpty()) {
			userGroupsParam = userGroups.stream().map(UserGroup::getGroupId).map(String::valueOf)
					.collect(Collectors.joining(","));
		}
		// The join keeps only persons whose membership in one of the groups has no end_date,
		// meaning it is still current.
		String groupFilter = userGroups != null && !userGroups.isEmpty() ? String.format(
				"INNER JOIN user_group_membership UGM  ON  P.person_id = UGM.member  AND  UGM.assigned_group_id IN (%s) AND  UGM.end_date IS NULL",
				userGroupsParam) : " ";
		String query = reportAbsentee;
		// Both placeholders must be replaced before createNativeQuery, because the named
		// parameters inside the inserted fragments (:fromparam) are then bound with the rest.
		query = query.replace(":GROUP_TYPE_FILTER", groupQuery);
		query = query.replace(":GROUP_FILTER", groupFilter);
		Query queryForReportAbsent = entityManager.createNativeQuery(query, "NCheckAbsentViewMapping");
		// -1 stands for "no person filter". For taskparam, defaultShift takes priority and gives
		// 0; otherwise a missing task gives -1 and a present task gives its id.
		queryForReportAbsent.setParameter("customerparam", customer.getCustomerId())
				.setParameter("personparam", person != null ? person.getPersonId().longValue() : -1L)
				.setParameter("taskparam", defaultShift ? 0L : task == null ? -1L : task.getTaskId().longValue())
				.setParameter("fromparam", from, TemporalType.DATE).setParameter("toparam", to, TemporalType.DATE)
				.setParameter("limitparam", Integer.MAX_VALUE).setParameter("offsetparam", 0)
				.setParameter("minlate", minAbsentLateParam).setParameter("maxlate", maxAbsentLateParam);
		List<NCheckAbsentView> updatedEventList = new ArrayList<>();
		try {
			updatedEventList.addAll(queryForReportAbsent.getResultList());
		} catch (PersistenceException e) {
			LoggerUtil.logError(TAG, "Failed to Query", e);
		}
		return updatedEventList;
	}

	/**
	 * Runs the WorkHourReport1 stored procedure. groupIds is passed through as one string
	 * parameter, and the flags and late bounds go straight to procedure parameters.
	 */
	@Override
	public List<ReportView> getWorkHourReport(final Long customerId, final String groupIds, final Long personId,
			final Long taskId, final Date from, final Date to, final Long offset, final Long count, final Long period,
			Long dayStart, Boolean personLimit, int minAbsentLateParam, int maxAbsentLateParam, final boolean deviceInfo) {
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("WorkHourReport1")
				.setParameter("customerparam", customerId).setParameter("groupparam", groupIds)
				.setParameter("personparam", personId).setParameter("taskparam", taskId)
				.setParameter("fromparam", from, TemporalType.DATE).setParameter("toparam", to, TemporalType.DATE)
				.setParameter("offsetparam", offset).setParameter("countparam", count).setParameter("periodparam", period).setParameter("daystartparam",
						dayStart).setParameter("personlimitparam", personLimit).setParameter("minabsentlateparam", minAbsentLateParam).setParameter("maxabsentlateparam", maxAbsentLateParam).setParameter("deviceinfoparam", deviceInfo);
		return sq.getResultList();
	}

	/**
	 * Counts rows for the work-hour report with the WorkHourReportCount procedure; the Integer
	 * result is widened to Long.
	 */
	@Override
	public Long getWorkHourReportCount(final Long customerId, final String groupIds, final Long personId,
			final Date from, final Date to, final Long period) {
		StoredProcedureQuery sq = entityManager.createNamedStoredProcedureQuery("WorkHourReportCount")
				.setParameter("customerparam", customerId).setParameter("groupparam", groupIds)
				.setParameter("personparam", personId).setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE).setParameter("periodparam", period);
		return ((Integer) sq.getSingleResult()).longValue();
	}

	/**
	 * Builds a paged person report by appending SQL pieces to UserDetailReport.sql. The order is:
	 * optional group join, left join and WHERE, deleted filter, then ORDER BY with OFFSET/FETCH.
	 * The clauses only work in that order.
	 */
	@Override
	public List<PersonView> getPersonReport(final Long customerId, final long groupId, final boolean includeDeleted,
			final PageRequest pageRequest) {
		// Zero-based page: page 2 with size 20 gives offset 40 and count 20.
		Long offset = (long) pageRequest.getPageNumber() * pageRequest.getPageSize();
		Long count = (long) pageRequest.getPageSize();
		String groupQuery = "";
		// A groupId of zero or less means all groups. In that case neither the join nor its
		// :groupParam binding is added.
		if (groupId > 0) {
			groupQuery = " INNER JOIN user_group_membership ugm on p.person_id=ugm.member AND ugm.end_date IS NULL AND ugm.assigned_group_id=:groupParam ";
		}
		// Persons with a null person_type are treated as employees, the same as 'EMPLOYEE'.
		String leftJoinQuery = " LEFT JOIN customdata cd ON p.custom_data_id = cd.custom_data_id WHERE (p.person_type IS NULL OR p.person_type = 'EMPLOYEE') AND   p.customer_id=:customerParam ";
		String isDeletedQuery = "";
		if (!includeDeleted) {
			isDeletedQuery = " AND p.is_deleted = 0 ";
		}
		// OFFSET/FETCH needs the ORDER BY, and ordering by person_id keeps pages stable between
		// calls.
		String limitQuery = "  ORDER BY person_id OFFSET :offsetParam ROWS FETCH NEXT :countParam ROWS ONLY ";
		String query = userDetail.concat(groupQuery).concat(leftJoinQuery).concat(isDeletedQuery).concat(limitQuery);
		Query nativeQuery = entityManager.createNativeQuery(query, "PersonViewMapping");
		nativeQuery.setParameter("customerParam", customerId);
		if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}
		// Bound after the whole text is assembled, because every name must already appear in the
		// SQL.
		nativeQuery.setParameter("offsetParam", offset).setParameter("countParam", count);
		List<PersonView> result = new ArrayList<>();
		try {
			result = nativeQuery.getResultList();
		} catch (PersistenceException e) {
			// Query errors yield an empty result.
			LoggerUtil.logError(TAG, "Failed to Query", e);
		}
		return result;
	}

	/**
	 * Returns one page of persons updated after a given time. A count query runs first; the page
	 * query is skipped when nothing matches. The count query's exceptions propagate. The page
	 * query's exceptions are logged and rethrown.
	 */
	@Override
	public PageData<PersonDTO> getUpdatedPersons(long customerId, long groupId, Date updateAfter, long personId,
			PageRequest pageRequest) {
		Long offset = (long) pageRequest.getPageNumber() * pageRequest.getPageSize();
		Long count = (long) pageRequest.getPageSize();
		// The cut-off is passed as formatted text, not as a date parameter, so the SQL compares
		// against that string form.
		String updateAfterParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, updateAfter);
		Query countQuery = entityManager.createNativeQuery(updatedPersonsCount);
		countQuery.setParameter("customerparam", customerId);
		countQuery.setParameter("groupparam", groupId);
		countQuery.setParameter("update_after", updateAfterParam);
		countQuery.setParameter("person_id", personId);
		// The read-only hint asks Hibernate not to track the loaded rows for dirty checking.
		countQuery.setHint("org.hibernate.readOnly", true);
		// Cast through Number because the native count's Java type depends on the driver's column
		// type.
		int resultCount = ((Number) countQuery.getSingleResult()).intValue();
		List<PersonDTO> result = new ArrayList<>();
		if (resultCount > 0) {
			Query nativeQuery = entityManager.createNativeQuery(updatedPersons, "PersonDTOMapping");
			nativeQuery.setParameter("customerparam", customerId);
			nativeQuery.setParameter("groupparam", groupId);
			nativeQuery.setParameter("update_after", updateAfterParam);
			nativeQuery.setParameter("person_id", personId);
			nativeQuery.setParameter("limit", count);
			nativeQuery.setParameter("offset", offset);
			nativeQuery.setHint("org.hibernate.readOnly", true);
			try {
				result = nativeQuery.getResultList();
			} catch (PersistenceException e) {
				LoggerUtil.logError(TAG, "Failed to Query", e);
				throw e;
			}
		}
		// The page number is returned one-based. The total page count is a ceiling division: 45
		// results at size 20 give 1+44/20 = 3 pages, and 0 results give 0.
		return new PageData<>(result, pageRequest.getPageNumber() + 1, pageRequest.getPageSize(),
				resultCount == 0 ? 0 : 1 + ((resultCount - 1) / pageRequest.getPageSize()));
	}

	/**
	 * Inserts every date in one INSERT...SELECT statement joined with UNION ALL, and runs it in
	 * its own transaction. Each timestamp is written into the SQL as a quoted literal in
	 * Timestamp.toString form.
	 */
	@Override
	public void saveCloudDates(List<CloudDateTable> cloudDates) {
		String query = "INSERT INTO cloud_date_table (cloud_date) ";
		for (CloudDateTable cloudDate : cloudDates) {
			query = query
					.concat(" SELECT '" + new Timestamp(cloudDate.getCloudDate().getTime()) + "' UNION ALL");
		}
		// Cuts the trailing " UNION ALL" (10 characters) left by the last loop pass. Two dates end
		// up as SELECT 'a' UNION ALL SELECT 'b'.
		final String finalQuery = query.substring(0, query.length() - 10);
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(finalQuery).executeUpdate();
			}
		});
	}

	/**
	 * Returns SQL text for the caller to run. The caller binds :customerParam and :i, the row
	 * offset. Pages hold 20 rows ordered by id, and only authentication image and template
	 * directories are included.
	 */
	@Override
	public String getFileDataQuery() {
		return " SELECT * FROM filedata WHERE customer_id = :customerParam AND (file_data_directory = 'AUTHENTICATION_IMAGE' OR file_data_directory = 'AUTHENTICATION_TEMPLATE') ORDER BY id OFFSET :i ROWS FETCH NEXT 20 ROWS ONLY ";
	}

	/**
	 * Loads event-log pairs for a customer after a time, with optional group and person filters
	 * spliced into EventlogPair.sql. A PersistenceException is rethrown unless isCause matches an
	 * SQLException with "ResultSet closed"; in that case the empty list is returned.
	 */
	@Override
	public List<EventlogPairView> getEventlogPairViewsForCustomerPersonAndDate(final Customer customer,
			final UserGroup userGroup, final Person person, final Person.PersonType personType, Date eventsAfter) {
		String query = eventlogPairQuery;
		// The group filter is a subquery on current and past memberships, because end_date is not
		// checked here. member is bracketed because it is a reserved word in T-SQL.
		query = query.replace(":GROUP_FILTER", userGroup != null ? " AND P.person_id IN (SELECT DISTINCT p.person_id FROM person p INNER JOIN user_group_membership ugm ON p.person_id = ugm.[member] WHERE ugm.assigned_group_id = :groupparam AND p.customer_id = :customerparam)"
						: "");
		// When person is non-null, only the person-id condition is inserted. The person-type
		// condition is joined onto the empty string in the other branch, so it applies only when
		// person is null: a null or EMPLOYEE type selects employees, and any other type selects
		// visitors.
		query = query.replace(":PERSON_FILTER",
				person != null ? "AND P.person_id = :personparam" : ""
						+ (personType == null || personType == Person.PersonType.EMPLOYEE
								? " AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')"
								: " AND P.person_type = 'VISITOR'"));
		Query nativeQuery = entityManager.createNativeQuery(query, "EPVMapping");
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		// With no cut-off, the epoch is used, so every event qualifies.
		nativeQuery.setParameter("fromparam", eventsAfter == null ? new Date(0) : eventsAfter);
		// These bindings mirror the fragments inserted above. Binding a name that is absent from
		// the SQL, or leaving one unbound, makes the query fail.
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
			if (!isCause(SQLException.class, e, "ResultSet closed")) {
				throw e;
			}
		}
		return eventViewList;
	}

	/**
	 * Lists visit appointments for a customer on one day. A visitor, appointment or schedule id
	 * above zero adds an equality filter whose value is written into the text. Zero or a negative
	 * value leaves the filter out.
	 */
	@Override
	public List<VisitAppointmentReportView> getAppointmentReport(final Long customerId, final long visitorId,
			final long appointmentId, final long scheduleId, final Date on) {
		String query = visitAppointmentReportQuery;
		query = query.replace(":PERSON_QRY", visitorId > 0 ? " AND P.person_id =  " + visitorId : "")
				.replace(":ROSTER_QRY", scheduleId > 0 ? " AND R.roster_id = " + scheduleId : "").replace(":APPOINTMENT_QRY",
						appointmentId > 0 ? " AND VA.id = " + appointmentId : "");
		// The same "ResultSet closed" tolerance as the event-log query applies: other
		// PersistenceExceptions propagate.
		Query queryForAppointment = entityManager.createNativeQuery(query, "VisitAppointmentReportViewMapping");
		queryForAppointment.setParameter("customerparam", customerId).setParameter("onparam", on,
				TemporalType.DATE);
		List<VisitAppointmentReportView> result = new ArrayList<>();
		try {
			result = queryForAppointment.getResultList();
		} catch (PersistenceException e) {
			if (!isCause(SQLException.class, e, "ResultSet closed")) {
				throw e;
			}
		}
		return result;
	}

	/**
	 * Runs the combined statistics query built in init for one customer and day. Any exception,
	 * including no result, yields an empty AppointmentStatistics and is not logged.
	 */
	@Override
	public AppointmentStatistics getAppointmentStatistics(Long customerId, Date date) {
		Query nativeQuery = entityManager.createNativeQuery(visitAppointmentStatisticsQuery,
				"AppointmentStatisticsMapping");
		nativeQuery.setParameter("customerparam", customerId);
		nativeQuery.setParameter("onparam", date, TemporalType.DATE);
		try {
			return (AppointmentStatistics) nativeQuery.getSingleResult();
		} catch (Exception ex) {
			return new AppointmentStatistics();
		}
	}

	/**
	 * Reads one row of visitor and device counts for a customer. On any exception, it logs the
	 * error and returns an empty VisitorDeviceStatistics instead.
	 */
	@Override
	public DashBoardStatistics.VisitorDeviceStatistics getVisitorDeviceStatistics(Customer customer) {
		Query nativeQuery = entityManager.createNativeQuery(visitorDeviceStatisticsQuery,
				"VisitorDeviceStatisticsMapping");
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		try {
			return (DashBoardStatistics.VisitorDeviceStatistics) nativeQuery.getSingleResult();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to execute getVisitorStatistics", ex);
			return new DashBoardStatistics.VisitorDeviceStatistics();
		}
	}

	/**
	 * Lists visit shift instances in a date range. Optional filters are spliced into
	 * VisitShiftInstanceView.sql: roster, kiosk and public flags, period index, booking window,
	 * and employee. Parameters are then bound only for the fragments that use them.
	 */
	@Override
	public List<VisitShiftInstanceView> getVisitShiftInstanceView(Customer customer, Person employee,
			Roster roster, Boolean publicJobs, Boolean kioskJobs, Date from, Date to,
			boolean filterBookingRange, Long periodIndex) {
		String query = visitShiftInstanceViewQuery;
		// The roster id and boolean flags are written into the text. Boolean.compareTo(FALSE)
		// gives 1 for true and 0 for false, matching a bit column. A null flag leaves that filter
		// out.
		query = query.replace(":ROSTER_FILTER", roster != null ? " AND r.roster_id = " + roster.getRosterId() : "")
				.replace(":KIOSK_FILTER",
						kioskJobs != null
								? " AND vsc.kiosk_accessible  = " + kioskJobs.compareTo(Boolean.FALSE)
								: "")
				.replace(":PUBLIC_FILTER",
						publicJobs != null
								? " AND vsc.public_accessible  = " + publicJobs.compareTo(Boolean.FALSE)
								: "")
				.replace(":PERIOD_INDEX_FILTER",
						periodIndex != null ? " AND roster_instance.period_index = :periodindexparam" : "")
				.replace(":BOOKING_FILTER",
						filterBookingRange ? " AND  (roster_instance.booking_start_before IS NULL OR "
								+ " (DATEADD(DAY, (-1 * roster_instance.booking_start_before), roster_instance.period_start)) < :todayparam )  "
								+ " AND (roster_instance.booking_close_after IS NULL OR "
								+ "(DATEADD(DAY, (roster_instance.booking_close_after) , roster_instance.period_start)) > :todayparam) "
								: "")
				.replace(":EMPLOYEE_FILTER",
						employee != null
								? " AND (ugm.[member] = :employeeparam OR rpg.assigned_user_id = :employeeparam  OR (rpg.roster_item_person_group_id IS NOT NULL AND  rpg.assigned_user_id IS NULL AND rpg.assigned_group_id IS NULL)) "
								: "");
		// The booking window is open when period_start minus booking_start_before days is before
		// today, and period_start plus booking_close_after days is after today. With the period
		// starting on day 10, before=3 and after=2, it is open on days 8 through 11. A null bound
		// leaves that side open.
		Query queryForShiftInstanceView = entityManager.createNativeQuery(query, "VisitShiftInstanceViewMapping");
		queryForShiftInstanceView.setParameter("customerparam", customer.getCustomerId())
				.setParameter("fromparam", from, TemporalType.DATE)
				.setParameter("toparam", to, TemporalType.DATE);
		if (periodIndex != null) {
			queryForShiftInstanceView.setParameter("periodindexparam", periodIndex);
		}
		if (employee != null) {
			queryForShiftInstanceView.setParameter("employeeparam", employee.getPersonId());
		}
		if (filterBookingRange) {
			// Today is bound as DATE, so the booking comparison ignores the time of day.
			queryForShiftInstanceView.setParameter("todayparam", new Date(), TemporalType.DATE);
		}
		// Only a PersistenceException caused by "ResultSet closed" is swallowed, leaving this
		// empty list.
		List<VisitShiftInstanceView> result = new ArrayList<>();
		try {
			result = queryForShiftInstanceView.getResultList();
		} catch (PersistenceException e) {
			if (!isCause(SQLException.class, e, "ResultSet closed")) {
				throw e;
			}
		}
		return result;
	}

	/**
	 * No SQL Server change is made for version 1.
	 */
	@Override
	public void upgradeToVersion1() {
	}

	/**
	 * Creates five indexes in one transaction. Unlike addIndexes, an error on any statement ends
	 * the whole step and propagates.
	 */
	@Override
	public void upgradeToVersion2() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" CREATE INDEX eventlog_event_time on eventlog(event_time) ")
						.executeUpdate();
				entityManager.createNativeQuery(" CREATE INDEX eventlog_nextevent  on eventlog (next_event) ")
						.executeUpdate();
				entityManager.createNativeQuery(" CREATE INDEX filedata_data_id on filedata(data_id) ")
						.executeUpdate();
				entityManager.createNativeQuery(" CREATE INDEX filedata_directory on filedata(file_data_directory) ")
						.executeUpdate();
				entityManager
						.createNativeQuery(
								" CREATE INDEX filedata_index  on filedata (customer_id, file_data_directory, data_id) ")
						.executeUpdate();
			}
		});
	}

	/**
	 * Drops externalexecutable.parameter; the exception propagates if the column is missing.
	 */
	@Override
	public void upgradeToVersion4() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" ALTER TABLE externalexecutable DROP COLUMN parameter; ")
						.executeUpdate();
			}

		});
	}

	/**
	 * Drops eventlog.modified_by in its own transaction.
	 */
	@Override
	public void upgradeToVersion5() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" ALTER TABLE eventlog DROP COLUMN modified_by; ").executeUpdate();
			}

		});
	}

	/**
	 * Seeds four leave types for every customer, then migrates leave_and_mission rows to reference
	 * them. leave_type is dropped last, because the linking update reads it.
	 */
	@Override
	public void upgradeToVersion6() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager
						.createNativeQuery(
								" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) (SELECT 7,'Casual Leave',customer_id,'CASUAL' FROM customer); ")
						.executeUpdate();
				entityManager
						.createNativeQuery(
								" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) (SELECT 14,'Medical Leave',customer_id,'MEDICAL' FROM customer); ")
						.executeUpdate();
				entityManager
						.createNativeQuery(
								" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) (SELECT 14,'Vacation',customer_id,'VACATION' FROM customer); ")
						.executeUpdate();
				entityManager
						.createNativeQuery(
								" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) (SELECT 7,'Mission',customer_id,'MISSION' FROM customer); ")
						.executeUpdate();
				// Counts days inclusively: start and end on the same day give DATEDIFF(start,
				// end+1) = 1.
				entityManager.createNativeQuery(
						" UPDATE leave_and_mission SET leave_days = DATEDIFF(DAY,start_date,DATEADD(DAY,1,end_date)); ")
						.executeUpdate();
				// Every existing leave row is marked APPROVED, with no condition.
				entityManager.createNativeQuery(" UPDATE leave_and_mission SET approval_status='APPROVED'; ")
						.executeUpdate();
				// Links each leave row to the seeded type with the same leave_type and customer.
				// Duplicate matches would make the subquery fail.
				entityManager.createNativeQuery(
						" UPDATE leave_and_mission SET customer_leave_type_id = (SELECT customer_leave_type_id FROM customer_leave_type WHERE leave_and_mission.leave_type=customer_leave_type.leave_type AND leave_and_mission.customer_id=customer_leave_type.customer_id); ")
						.executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE leave_and_mission DROP COLUMN leave_type; ")
						.executeUpdate();
			}

		});
	}

	/**
	 * Splits each report_schedule row that has no report_type into one row per ReportType value,
	 * then deletes the original. It also backfills customerjob.cancelled. All of this runs in one
	 * TransactionTemplate callback.
	 */
	@Transactional
	@Override
	public void upgradeToVersion7() {
		// Copies a schedule row with schedule_frequency forced to 'MONTHLY' and report_type set
		// from :reportTypeParam. schedule_id is left out of the column list, so the database
		// assigns a new one.
		final String copyReportSchedules = "INSERT INTO report_schedule \n"
				+ "            ( \n" + "             created_at, \n"
				+ "             modified_at, \n" + "             emails, \n"
				+ "             from_difference, \n" + "             ftp_directory, \n"
				+ "             ftp_host, \n" + "             ftp_password, \n"
				+ "             ftp_username, \n" + "             group_type, \n"
				+ "             is_default_shift, \n" + "             schedule_frequency, \n"
				+ "             scheduled_date, \n" + "             sort_json, \n"
				+ "             timezone, \n" + "             to_difference, \n"
				+ "             customer_id, \n" + "             group_id, \n"
				+ "             person_id, \n" + "             task_id, \n"
				+ "             report_type) \n" + "SELECT \n"
				+ "       created_at, \n" + "       modified_at, \n"
				+ "       emails, \n" + "       from_difference, \n"
				+ "       ftp_directory, \n" + "       ftp_host, \n"
				+ "       ftp_password, \n" + "       ftp_username, \n"
				+ "       group_type, \n" + "       is_default_shift, \n"
				+ "       'MONTHLY' as schedule_frequency, \n"
				+ "       scheduled_date, \n" + "       sort_json, \n"
				+ "       timezone, \n" + "       to_difference, \n"
				+ "       customer_id, \n" + "       group_id, \n"
				+ "       person_id, \n" + "       task_id, \n"
				+ "       :reportTypeParam \n" + "from   report_schedule WHERE schedule_id=:scheduleIdParam ";

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Constraint checking on report_schedule is turned off while rows are copied and
				// deleted, and turned back on at the end. Re-enabling without WITH CHECK does not
				// re-validate existing rows.
				entityManager.createNativeQuery(" ALTER TABLE report_schedule NOCHECK CONSTRAINT ALL; ").executeUpdate();
				// COL_LENGTH is NULL when the column does not exist, so the ADD runs only once.
				// The DEFAULT fills existing rows so that NOT NULL can hold.
				entityManager.createNativeQuery(
						" IF COL_LENGTH('report_schedule', 'schedule_frequency') IS NULL BEGIN ALTER TABLE report_schedule ADD schedule_frequency nvarchar(255) NOT NULL DEFAULT('MONTHLY') END ")
						.executeUpdate();
				// Native queries return the id column as BigInteger, which is bound back
				// unchanged.
				List<BigInteger> reportScheduleIds = entityManager
						.createNativeQuery("SELECT schedule_id FROM report_schedule wHERE report_type IS NULL ")
						.getResultList();
				// With 3 report types and 2 untyped schedules, 6 rows are inserted and 2 deleted.
				// The copies have a report_type, so they are not selected again.
				for (BigInteger scheduleId : reportScheduleIds) {
					for (ReportType type : ReportType.values()) {
						Query nativeQuery = entityManager.createNativeQuery(copyReportSchedules);
						nativeQuery.setParameter("scheduleIdParam", scheduleId).setParameter("reportTypeParam",
								type.toString());
						nativeQuery.executeUpdate();
					}
					Query nativeQuery = entityManager
							.createNativeQuery("DELETE FROM report_schedule WHERE schedule_id=:scheduleIdParam ");
					nativeQuery.setParameter("scheduleIdParam", scheduleId);
					nativeQuery.executeUpdate();
				}
				// Sets null cancelled flags on customerjob to 0 (not cancelled).
				entityManager.createNativeQuery("UPDATE customerjob SET cancelled = 0 WHERE cancelled IS NULL ")
						.executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE report_schedule CHECK CONSTRAINT ALL; ").executeUpdate();
			}

		});
	}

	/**
	 * Moves report_schedule from from/to day offsets to stored period counts and diffs, merges
	 * ftp_host into ftp_directory, and then drops the old columns. calculations must run before
	 * dropColumns because it reads from_difference and to_difference. concatFtp must also run
	 * first because it reads ftp_host.
	 */
	@Override
	public void upgradeToVersion10() {

		// Absentee and event-detail schedules are switched to CUSTOM grouping before the
		// calculations, so they take the CUSTOM branches.
		final String changeGroupType = " UPDATE report_schedule \n" + "SET \n"
				+ "    group_type = 'CUSTOM'\n" + "WHERE\n" + "    schedule_id > 0\n"
				+ "        AND (report_type = 'ABSENTEE'\n" + "        OR report_type = 'EVENT_DETAIL'); ";

		// Start and end are the scheduled date minus from_difference and to_difference, truncated
		// to midnight. Weekly example, from_difference 20 and to_difference 1: the range is 19
		// days, so iterations are 19/7+1 = 3, param_diff is 20/7 = 2, and day_diff is 20%7 = 6.
		// end_day_diff is non-zero only for CUSTOM.
		final String calculations = " UPDATE rs\n" + "SET \n" + "rs.iterations=src.iterations,\n"
				+ "rs.send_parameter_diff=src.param_diff,\n" + "rs.send_day_diff=src.day_diff,\n"
				+ "rs.report_end_diff=src.end_day_diff,\n" + "rs.report_start_date=src.report_start_date\n"
				+ "FROM report_schedule rs\n" + "INNER JOIN\n" + "(\n"
				+ "select schedule_id,report_start_date,\n"
				+ " (CASE\n	WHEN group_type='MONTHLY' THEN DATEDIFF(MONTH, report_start_date, report_end_date) +1\n"
				+ "    WHEN group_type='WEEKLY' THEN DATEDIFF(DAY, report_start_date, report_end_date) / 7 +1\n"
				+ "    WHEN group_type='DAILY' THEN DATEDIFF(DAY, report_start_date, report_end_date)\n"
				+ "    ELSE 1\n" + "    END) AS iterations,\n" + "(CASE\n"
				+ "	WHEN group_type='MONTHLY' THEN DATEDIFF(MONTH, report_start_date, scheduled_date)\n"
				+ "    WHEN group_type='WEEKLY' THEN DATEDIFF(DAY, report_start_date, scheduled_date) / 7\n"
				+ "    ELSE DATEDIFF(DAY, report_start_date, scheduled_date)\n" + "    END) AS param_diff,\n"
				+ "(CASE\n"
				+ "	WHEN group_type='MONTHLY' THEN DATEDIFF(DAY, DATEADD(MONTH,(DATEDIFF(MONTH, report_start_date, scheduled_date)),report_start_date), scheduled_date)\n"
				+ "    WHEN group_type='WEEKLY' THEN DATEDIFF(DAY, report_start_date, scheduled_date) % 7\n"
				+ "	ELSE 0\n" + "    END) AS day_diff,\n" + "(CASE\n"
				+ "	WHEN group_type='CUSTOM' THEN DATEDIFF(DAY, report_start_date, report_end_date)\n"
				+ "	ELSE 0\n" + "    END) AS end_day_diff\n" + " FROM (SELECT schedule_id,scheduled_date , group_type,schedule_frequency,\n"
				+ "FORMAT(DATEADD(DAY,(-1 * from_difference),scheduled_date), 'yyyy-MM-dd 00:00:00') AS report_start_date,\n"
				+ "FORMAT(DATEADD(DAY,(-1 * to_difference),scheduled_date), 'yyyy-MM-dd 00:00:00') AS report_end_date\n"
				+ " FROM report_schedule) rs\n" + ") src ON rs.schedule_id=src.schedule_id WHERE rs.schedule_id>0; ";

		// Only rows with a non-empty host and a non-null directory are merged. Host h and
		// directory d give "h/d".
		final String concatFtp = " UPDATE report_schedule \n" + "SET \n"
				+ "    ftp_directory = CONCAT(ftp_host, '/', ftp_directory)\n" + "WHERE\n"
				+ "    schedule_id > 0 AND ftp_host IS NOT NULL\n"
				+ "        AND ftp_host <> ''\n"
				+ "        AND ftp_directory IS NOT NULL; ";

		final String dropColumns = " ALTER TABLE report_schedule\n" + "    DROP COLUMN from_difference,to_difference,ftp_host; ";

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" ALTER TABLE report_schedule NOCHECK CONSTRAINT ALL; ").executeUpdate();
				entityManager.createNativeQuery(changeGroupType).executeUpdate();
				entityManager.createNativeQuery(calculations).executeUpdate();
				entityManager.createNativeQuery(concatFtp).executeUpdate();
				entityManager.createNativeQuery(dropColumns).executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE report_schedule CHECK CONSTRAINT ALL; ").executeUpdate();
			}

		});

	}

	@Override
	public void upgradeToVersion11() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Both date columns become nullable datetime2(7).
				entityManager.createNativeQuery(
						" ALTER TABLE leave_and_mission ALTER COLUMN start_date datetime2(7) NULL ")
						.executeUpdate();
				entityManager.createNativeQuery(
						" ALTER TABLE leave_and_mission ALTER COLUMN end_date datetime2(7) NULL ")
						.executeUpdate();
				// Rows without a requested start get the current start and end copied in.
				// leave_days is then dropped, after this copy.
				entityManager.createNativeQuery(" UPDATE leave_and_mission\n" + "SET\n"
						+ "    requested_start_date = start_date,\n" + "    requested_end_date = end_date\n"
						+ "WHERE\n" + "    requested_start_date IS NULL ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE leave_and_mission DROP COLUMN leave_days; ")
						.executeUpdate();
			}

		});

	}

	/**
	 * Removes every sys_admin row with a positive id.
	 */
	@Override
	public void upgradeToVersion12() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" DELETE FROM sys_admin WHERE sys_admin_id > 0; ").executeUpdate();
			}
		});
	}

	/**
	 * Adding the unique constraint fails if duplicate setting_key values already exist. The
	 * exception is not caught here.
	 */
	@Override
	public void upgradeToVersion15() {

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager
						.createNativeQuery(
								" ALTER TABLE system_setting ADD CONSTRAINT system_setting_key UNIQUE (setting_key);  ")
						.executeUpdate();
			}
		});

	}

	/**
	 * Removes peripheral_configuration_id from peripheral. The named foreign key is dropped first,
	 * because SQL Server will not drop a column that a constraint still references.
	 */
	@Override
	public void upgradeToVersion16() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" ALTER TABLE peripheral NOCHECK CONSTRAINT ALL; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE peripheral DROP  CONSTRAINT FK_ib01lbue1fb1p9jvht35mvuch; ")
						.executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE peripheral DROP  COLUMN peripheral_configuration_id; ")
						.executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE peripheral CHECK CONSTRAINT ALL; ").executeUpdate();
			}
		});

	}

	/**
	 * Widens three settings columns to nvarchar(max) NOT NULL. This fails if any existing value is
	 * null.
	 */
	@Override
	public void upgradeToVersion17() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager
						.createNativeQuery(
								" ALTER TABLE customer_settings ALTER COLUMN settings_value nvarchar(max) NOT NULL; ")
						.executeUpdate();
				entityManager
						.createNativeQuery(
								" ALTER TABLE reseller_settings ALTER COLUMN settings_value nvarchar(max) NOT NULL; ")
						.executeUpdate();
				entityManager
						.createNativeQuery(
								" ALTER TABLE system_setting ALTER COLUMN setting_value nvarchar(max) NOT NULL; ")
						.executeUpdate();

			}
		});
	}

	/**
	 * Moves each roster item's assigned user and group into rosteritem_person_group before the old
	 * columns are removed. Each foreign key is dropped before the column it covers.
	 */
	@Override
	public void upgradeToVersion19() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(
						" INSERT INTO rosteritem_person_group(customer_id,roster_item_id,assigned_user_id,assigned_group_id,created_at,modified_at) (SELECT customer_id,roster_item_id,assigned_user,assigned_group,created_at,modified_at FROM roster_item WHERE roster_item_id > 0); ")
						.executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item NOCHECK CONSTRAINT ALL; ").executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  CONSTRAINT FK_54mysmadrs4e1a8bl66ggaq6f; ")
						.executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  COLUMN assigned_user; ")
						.executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  CONSTRAINT FK_qjpcq6bn0xf6y433r1brmrn35; ")
						.executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item DROP  COLUMN assigned_group; ")
						.executeUpdate();
				entityManager.createNativeQuery(" ALTER TABLE roster_item CHECK CONSTRAINT ALL; ").executeUpdate();
			}
		});
	}

	/**
	 * Makes both JSON/HTML text columns nullable nvarchar(max).
	 */
	@Override
	public void upgradeToVersion20() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" ALTER TABLE customdata ALTER COLUMN data_json nvarchar(max) NULL; ")
						.executeUpdate();
				entityManager
						.createNativeQuery(" ALTER TABLE notification ALTER COLUMN html_message nvarchar(max) NULL; ")
						.executeUpdate();
			}
		});
	}
	
	@Override
	public void upgradeToVersion21() {
		// A failure is only logged, the upgrade goes on
		try {
			// Drops visit.visit_custom_data_json. Any exception, for example when the column is
			// already gone, only logs a message without the exception.
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					entityManager
							.createNativeQuery(" ALTER TABLE visit DROP COLUMN visit_custom_data_json; ").executeUpdate();
				}
			});
		} catch (Exception e) {
			LoggerUtil.log(TAG, "Query execution failed");
		}
	}
	
	@Override
	public void upgradeToVersion22() {
		// A failure is only logged, the upgrade goes on
		String updateInvalidWorkHourRecords = "UPDATE eventlog "
				+ " SET work_hours = shift_span_seconds "
				+ " WHERE task_id " + " IS NULL AND work_hours "
				+ " < 0";
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					entityManager
							.createNativeQuery(updateInvalidWorkHourRecords)
							.executeUpdate();
				}
			});
		} catch (Exception e) {
			LoggerUtil.log(TAG, "Query execution failed");
		}
	}
	
	/**
	 * Replaces the text event names in peripheralconfiguration.events and
	 * externalexecutable.trigger_on with the numeric values written below. All seven updates share
	 * one transaction, and any failure is only logged.
	 */
	@Override
	public void upgradeToVersion23() {

		 // Format template: %d is the new number and '%s' the old text value. The values here are
		 // fixed constants, not user input.
		 String updateAllowedEvents = "UPDATE peripheralconfiguration " +
				 " SET allowed_events = %d " +
				 " WHERE peripheral_configuration_id IN (SELECT peripheral_configuration_id FROM peripheralconfiguration WHERE events = '%s')";
		 String updatetriggerOnEvents = "UPDATE externalexecutable " +
				 " SET triggeron_events = %d " +
				 " WHERE external_executable_id IN (SELECT external_executable_id FROM externalexecutable WHERE trigger_on = '%s')";
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					entityManager
							.createNativeQuery(String.format(updateAllowedEvents, 3, "ANY"))
							.executeUpdate();
					entityManager
					.createNativeQuery(String.format(updateAllowedEvents, 1,"CHECK_IN"))
					.executeUpdate();
					entityManager
					.createNativeQuery(String.format(updateAllowedEvents, 2,"CHECK_OUT"))
					.executeUpdate();
					entityManager
					.createNativeQuery(String.format(updatetriggerOnEvents, 15,"ANY"))
					.executeUpdate();
					entityManager
					.createNativeQuery(String.format(updatetriggerOnEvents, 1,"CHECK_IN"))
					.executeUpdate();
					entityManager
					.createNativeQuery(String.format(updatetriggerOnEvents, 2,"CHECK_OUT"))
					.executeUpdate();
					entityManager
					.createNativeQuery(String.format(updatetriggerOnEvents, 8,"UNIDENTIFIED"))
					.executeUpdate();
				}
			});
		} catch (Exception e) {
			LoggerUtil.log(TAG, "Query execution failed");
		}
	}
	
	@Override
	public void upgradeToVersion24() {
	}
	
	@Override
	public void upgradeToVersion25() {
		// Fills system_id from license_id and customer_id where it is null. License 5 of customer
		// 9 gets "5_9". The update runs in a callback nested inside another TransactionTemplate
		// callback.
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {  
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						entityManager
								.createNativeQuery("UPDATE license SET system_id = CONCAT(license_id ,'_',customer_id) "
										+ "WHERE system_id IS NULL")
								.executeUpdate();
					}
					});
			}
		});
	}
	
	/**
	 * No SQL Server change is made for version 26.
	 */
	@Override
	public void upgradeToVersion26() {
	}
	
	/**
	 * Creates each index in its own transaction, so one failure does not stop the rest. Any
	 * exception from a statement, such as an index that already exists, is logged with that
	 * statement, and the loop moves to the next one.
	 */
	@Override
	public void addIndexes() {
		String indexEventlogEventTime = " CREATE INDEX eventlog_event_time on eventlog(event_time) ";
		final String indexEventlogNextEvent = " CREATE INDEX eventlog_nextevent  on eventlog (next_event) ";
		final String indexEventlogShiftStart = " CREATE INDEX eventlog_shift_start_IDX ON eventlog (shift_start);";
		final String indexFileDataDataId = " CREATE INDEX filedata_data_id on filedata(data_id) ";
		final String indexFileDataDirectory = " CREATE INDEX filedata_directory on filedata(file_data_directory) ";
		final String indexFileData = " CREATE INDEX filedata_index  on filedata (customer_id, file_data_directory, data_id) ";
		// Adds eventlog_shift_start_IDX on top of the five indexes created in upgradeToVersion2.
		final String[] createIndexes = {indexEventlogEventTime, 
				indexEventlogNextEvent, 
				indexEventlogShiftStart,
				indexFileDataDataId,
				indexFileDataDirectory,
				indexFileData};
		for (final String createIndex : createIndexes) {
			try {
				transactionTemplate.execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						entityManager
								.createNativeQuery(createIndex)
								.executeUpdate();
					}
				});
			} catch (Exception e) {
				LoggerUtil.log(TAG, "Duplicate key name for : " + createIndex );
			}
		}
	}
}
