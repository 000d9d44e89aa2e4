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
 * NativeQueryHandler for SQLite, the embedded database of the stand-alone installation. It is
 * registered only when spring.datasource.driver-class-name is org.sqlite.JDBC. SQLite has no
 * stored procedures, so the reports run as plain queries assembled from string fragments, as in
 * OracleHandler, and read their rows through the *SQLite result set mappings, which take dates
 * as text.
 * <p>
 * CustomSQLiteDialect stores every date and timestamp as text in YMD_HMSS_FORMAT2
 * ("yyyy-MM-dd HH:mm:ss"), so dates are bound as text in the same format, compared as text and
 * moved with SQLite's datetime() modifiers. Differences in seconds are taken between
 * strftime('%s', ...) values. The multi-argument min() and max() stand for LEAST and GREATEST; like
 * those, they give NULL when any argument is NULL. Each named parameter is bound only when the
 * fragment that contains it was added.
 */
@Component
@ConditionalOnProperty(name = "spring.datasource.driver-class-name", havingValue = "org.sqlite.JDBC")
public class SQLiteHandler implements NativeQueryHandler {

	private static final String TAG = SQLiteHandler.class.getSimpleName();

	/**
	 * SQLite's default limit on bound parameters in one statement is 999, so cloud dates are
	 * inserted in pages well below it.
	 */
	private static final int CLOUD_DATE_PAGE_SIZE = 500;

	/**
	 * First and last second of the reported range. A shift belongs to the day on which it starts,
	 * counted from dayStartParam seconds after midnight, so the range runs from dayStartParam
	 * seconds after fromParam to the last second before dayStartParam on the day after toParam.
	 * Example: with dayStart 14400 and from = to = 2024-03-01, shifts starting from 2024-03-01
	 * 04:00:00 to 2024-03-02 03:59:59 are reported.
	 */
	private static final String FROM_BOUND = " datetime(:fromParam, :dayStartParam || ' seconds') ";
	private static final String TO_BOUND = " datetime(:toParam, (86399 + :dayStartParam) || ' seconds') ";

	/**
	 * The days fromParam to toParam, both included, as rows of cloud_date_table, which
	 * saveCloudDates fills with one row per day at 00:00:00.
	 */
	private static final String CLOUD_DATE_RANGE = " BETWEEN datetime(date(:fromParam)) AND datetime(date(:toParam)) ";

	/**
	 * Number of roster items that expect the person P.person_id on the day P.cloud_date for the
	 * task P.task_id (0 for no task), as in the MySQL AbsenteeReport procedure: items of the
	 * customer's employee rosters (no roster_creator) that are assigned to the person, to a group
	 * the person is a member of that day, or to nobody in particular (every person). The item and
	 * its roster must be live that day (started, not ended, not deleted), and the item's
	 * day_number must equal the days since the roster start modulo 7 * repetition. Example:
	 * repetition 2 and a date 17 days after the start give 17 % 14 = 3, so only items with
	 * day_number 3 match.
	 */
	private static final String ROSTER_ITEM_COUNT = " (SELECT COUNT(DISTINCT RI.roster_item_id) FROM roster_item RI "
			+ " INNER JOIN roster RO ON RI.roster_id = RO.roster_id "
			+ " INNER JOIN rosteritem_person_group RIPG ON RI.roster_item_id = RIPG.roster_item_id "
			+ " WHERE RI.customer_id = :customerParam "
			+ " AND RO.roster_creator IS NULL "
			+ " AND IFNULL(RI.task_id, 0) = P.task_id "
			+ " AND date(RO.start_date) <= date(P.cloud_date) "
			+ " AND (RO.end_date IS NULL OR date(RO.end_date) >= date(P.cloud_date)) "
			+ " AND (RO.deleted_date IS NULL OR date(RO.deleted_date) >= date(P.cloud_date)) "
			+ " AND (RI.deleted_date IS NULL OR date(RI.deleted_date) >= date(P.cloud_date)) "
			+ " AND (RI.end_date IS NULL OR date(RI.end_date) >= date(P.cloud_date)) "
			+ " AND (RI.start_date IS NULL OR date(RI.start_date) <= date(P.cloud_date)) "
			+ " AND RI.day_number = (CAST(julianday(date(P.cloud_date)) - julianday(date(RO.start_date)) AS INTEGER) "
			+ "     % (7 * max(IFNULL(RO.repetition, 1), 1))) "
			+ " AND (RIPG.assigned_user_id = P.person_id "
			+ "     OR (RIPG.assigned_user_id IS NULL AND RIPG.assigned_group_id IS NULL) "
			+ "     OR (RIPG.assigned_group_id IS NOT NULL AND EXISTS (SELECT 1 FROM user_group_membership GM "
			+ "         WHERE GM.member = P.person_id AND GM.assigned_group_id = RIPG.assigned_group_id "
			+ "         AND (GM.start_date IS NULL OR date(GM.start_date) <= date(P.cloud_date)) "
			+ "         AND (GM.end_date IS NULL OR date(GM.end_date) > date(P.cloud_date)))))) ";

	@Autowired
	private EventlogRepository eventlogRepository;

	@Autowired
	private EntityManager entityManager;

	@Autowired
	private TransactionTemplate transactionTemplate;

	private String userDetail;
	private String updatedPersons;
	private String updatedPersonsCount;
	private String eventlogPairQuery;

	/**
	 * Runs once after injection and loads the SQL files used by getPersonReport, getUpdatedPersons
	 * and getEventlogPairViewsForCustomerPersonAndDate, as OracleHandler does with its own copies.
	 */
	@PostConstruct
	private void init() {
		userDetail = ResourceUtil.readFileToString("classpath:sql/queries/sqlite/UserDetailReport.sql");
		updatedPersons = ResourceUtil.readFileToString("classpath:sql/queries/sqlite/UpdatedPersons.sql");
		updatedPersonsCount = ResourceUtil.readFileToString("classpath:sql/queries/sqlite/UpdatedPersonsCount.sql");
		eventlogPairQuery = ResourceUtil.readFileToString("classpath:sql/queries/sqlite/EventlogPair.sql");
	}

	/**
	 * Whole seconds of a stored "yyyy-MM-dd HH:mm:ss" text, so that the difference of two of them
	 * is a duration in seconds. NULL stays NULL.
	 */
	private static String seconds(String expression) {
		return "CAST(strftime('%s', " + expression + ") AS INTEGER)";
	}

	/**
	 * The time expression moved by secondsExpression seconds, which may be negative. A NULL amount
	 * gives NULL, so callers wrap nullable columns in IFNULL.
	 */
	private static String addSeconds(String expression, String secondsExpression) {
		return "datetime(" + expression + ", (" + secondsExpression + ") || ' seconds')";
	}

	/**
	 * The day a shift is booked on: a shift starting earlier in the day than dayStartParam seconds
	 * belongs to the previous day. Example: with dayStart 14400, a shift starting at 02:00 is
	 * booked on the day before.
	 */
	private static String workday(String shiftStart) {
		return "date(" + addSeconds(shiftStart, "-:dayStartParam") + ")";
	}

	/**
	 * Whole days from fromParam to the given day, ignoring the time of day.
	 */
	private static String daysFromStart(String day) {
		return "CAST(julianday(date(" + day + ")) - julianday(date(:fromParam)) AS INTEGER)";
	}

	/**
	 * Whole months from fromParam to the given day, counted like MONTHS_BETWEEN and
	 * TIMESTAMPDIFF(MONTH): a month is complete once the day of the month of fromParam is reached.
	 * Example: from 2024-01-15, the day 2024-03-14 gives 1 and 2024-03-15 gives 2.
	 */
	private static String monthsFromStart(String day) {
		return "((CAST(strftime('%Y', " + day + ") AS INTEGER) - CAST(strftime('%Y', :fromParam) AS INTEGER)) * 12"
				+ " + CAST(strftime('%m', " + day + ") AS INTEGER) - CAST(strftime('%m', :fromParam) AS INTEGER)"
				+ " - (CASE WHEN strftime('%d', " + day + ") < strftime('%d', :fromParam) THEN 1 ELSE 0 END))";
	}

	/**
	 * First day ("yyyy-MM-dd") of the period that contains the given day. period 1 gives 7-day
	 * buckets anchored at fromParam, 2 monthly buckets anchored at fromParam's day of the month, 3
	 * buckets of dayDifference days (the whole range), and any other value single days. Example:
	 * weekly, a day 10 days after from gives 10 / 7 * 7 = 7, so the period starts at from + 7.
	 */
	private static String periodStart(Long period, int dayDifference, String day) {
		if (period == 1) {
			return "date(:fromParam, ((" + daysFromStart(day) + " / 7) * 7) || ' days')";
		}
		if (period == 2) {
			return "date(:fromParam, " + monthsFromStart(day) + " || ' months')";
		}
		if (period == 3) {
			// dayDifference is a Java int computed here, not outside input, so it is inlined.
			return "date(:fromParam, ((" + daysFromStart(day) + " / " + dayDifference + ") * " + dayDifference + ") || ' days')";
		}
		return "date(" + day + ")";
	}

	/**
	 * Last day ("yyyy-MM-dd") of the period that contains the given day, the day before the next
	 * period starts. Example: monthly from 2024-01-15, the period of 2024-02-20 ends on
	 * 2024-03-14.
	 */
	private static String periodEnd(Long period, int dayDifference, String day) {
		if (period == 1) {
			return "date(:fromParam, ((" + daysFromStart(day) + " / 7) * 7 + 6) || ' days')";
		}
		if (period == 2) {
			return "date(:fromParam, (" + monthsFromStart(day) + " + 1) || ' months', '-1 day')";
		}
		if (period == 3) {
			return "date(:fromParam, ((" + daysFromStart(day) + " / " + dayDifference + ") * " + dayDifference + " + "
					+ (dayDifference - 1) + ") || ' days')";
		}
		return "date(" + day + ")";
	}

	/**
	 * Group ids from a comma list such as "3,8". Anything that is not a number is skipped. An
	 * empty result, or a list containing -1, means no group filter.
	 */
	private static List<Long> parseGroupIds(String groupIds) {
		List<Long> ids = new ArrayList<>();
		if (groupIds == null) {
			return ids;
		}
		for (String id : groupIds.split(",")) {
			try {
				ids.add(Long.parseLong(id.trim()));
			} catch (NumberFormatException e) {
				// not a group id
			}
		}
		if (ids.contains(-1L)) {
			ids.clear();
		}
		return ids;
	}

	/**
	 * The WHERE clause that selects the persons of a work-hour report (alias PA): all non-deleted
	 * employees of the customer (a NULL person_type counts as an employee), narrowed to personParam when personId is positive, otherwise to
	 * current members (end_date IS NULL) of the groupParam list when it is not empty.
	 */
	private static String workHourPersonFilter(Long personId, List<Long> groupIdList) {
		String personFilterQuery = " WHERE PA.customer_id = :customerParam AND PA.is_deleted = 0 "
				+ " AND (PA.person_type IS NULL OR PA.person_type = 'EMPLOYEE') ";
		if (personId > 0) {
			personFilterQuery += " AND PA.person_id = :personParam ";
		} else if (!groupIdList.isEmpty()) {
			personFilterQuery += " AND PA.person_id IN (SELECT UGM.member FROM user_group_membership UGM "
					+ "WHERE UGM.assigned_group_id IN (:groupParam) AND UGM.end_date IS NULL) ";
		}
		return personFilterQuery;
	}

	/**
	 * Work-hour report, one row per person and period. personId > 0 wins over groupIds. offset and
	 * count are the bounds (offset, count] of a page; count is the end index, not a page size.
	 * With personLimit they page persons, and each person comes with all periods. Without it they
	 * page the person-period rows, ordered by person and period start, which is what
	 * getWorkHourReportCount counts.
	 */
	@Override
	public List<ReportView> getWorkHourReport(Long customerId, String groupIds, Long personId, Long taskId, Date from, Date to, Long offset, Long count, Long period, Long dayStart, Boolean personLimit, int minAbsentLateParam, int maxAbsentLateParam, boolean deviceInfo) {
		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);
		int dayDifference = DateUtil.getDaysDifference(from, to) + 1;
		List<Long> groupIdList = personId > 0 ? new ArrayList<>() : parseGroupIds(groupIds);
		boolean limitPersons = personLimit != null && personLimit;

		String personFilterQuery = workHourPersonFilter(personId, groupIdList);

		// The grid of every listed person times every day of the range. A person's rowindex is
		// used only with personLimit.
		String personQuery = " SELECT PL.person_id, PC.cloud_date, "
				+ periodStart(period, dayDifference, "PC.cloud_date") + " AS period_start, "
				+ periodEnd(period, dayDifference, "PC.cloud_date") + " AS period_end "
				+ " FROM (SELECT PA.person_id, ROW_NUMBER() OVER (ORDER BY PA.person_id) AS rowindex FROM person PA "
				+ personFilterQuery + ") PL "
				+ " CROSS JOIN cloud_date_table PC "
				+ " WHERE PC.cloud_date " + CLOUD_DATE_RANGE
				+ (limitPersons ? " AND PL.rowindex > :offsetParam AND PL.rowindex <= :countParam " : "");

		// One row per person and shift, built from type 0 events (A) joined to the event their
		// next_event points at (B). Event times are moved to local time by their time zone, like
		// shift_start, which is stored local. productivehours clips each A–B pair to the shift
		// window; a pair wholly outside the shift adds 0. ot_a counts time before shift start
		// inside the overtime window, only for pairs that begin at or before shift start. ot_b
		// counts time after shift end inside the window, only for pairs that end at or after shift
		// end. ot_c is in-shift time, clipped to the overtime window when ot_start is set. All
		// values are seconds.
		String workHourQuery = " SELECT A.person_id, " + workday("A.shift_start") + " AS workday, "
				+ " A.task_id, A.maxot AS max_ot, A.shift_start, A.shift_end, A.work_hours AS shift_work_hours, "
				+ " SUM(" + seconds("B.event_time") + " - " + seconds("A.event_time") + ") AS workhours, "
				+ " SUM(CASE WHEN (A.event_time > A.shift_end OR B.event_time < A.shift_start) THEN 0 "
				+ "     ELSE " + seconds("min(B.event_time, A.shift_end)") + " - " + seconds("max(A.event_time, A.shift_start)") + " END) AS productivehours, "
				+ " MIN(A.event_time) AS firstcheckin, "
				+ " MAX(B.event_time) AS lastcheckout, "
				+ " SUM(CASE WHEN (A.event_time > A.shift_start OR A.ot_start IS NULL) THEN 0 "
				+ "     ELSE max(0, " + seconds("min(A.ot_end, A.shift_start, B.event_time)") + " - " + seconds("max(A.ot_start, A.event_time)") + ") END) AS ot_a, "
				+ " SUM(CASE WHEN (B.event_time < A.shift_end OR A.ot_start IS NULL) THEN 0 "
				+ "     ELSE max(0, " + seconds("min(A.ot_end, B.event_time)") + " - " + seconds("max(A.ot_start, A.shift_end, A.event_time)") + ") END) AS ot_b, "
				+ " SUM(CASE WHEN (A.shift_start >= B.event_time OR A.shift_end <= A.event_time) THEN 0 "
				+ "     WHEN A.ot_start IS NULL THEN " + seconds("min(A.shift_end, B.event_time)") + " - " + seconds("max(A.shift_start, A.event_time)")
				+ "     ELSE max(0, " + seconds("min(A.shift_end, B.event_time, A.ot_end)") + " - " + seconds("max(A.shift_start, A.event_time, A.ot_start)") + ") END) AS ot_c "
				+ " FROM (SELECT AA.event_id, AA.person_id, "
				+ addSeconds("AA.event_time", "IFNULL(AA.event_time_zone, 0)") + " AS event_time, "
				+ " AA.shift_start, "
				+ addSeconds("AA.shift_start", "IFNULL(AA.shift_span_seconds, 0)") + " AS shift_end, "
				+ " AA.work_hours, AA.task_id, AA.next_event, "
				+ " (CASE WHEN AA.maxotstatus IS NULL OR AA.maxotstatus != 'REJECTED' THEN AA.maxot ELSE 0 END) AS maxot, "
				+ " AA.ot_start, "
				+ addSeconds("AA.ot_start", "IFNULL(AA.ot_span_seconds, 0)") + " AS ot_end "
				+ " FROM eventlog AA INNER JOIN person PA ON AA.person_id = PA.person_id "
				+ personFilterQuery
				+ " AND AA.event_type = 0 AND AA.is_deleted = 0 "
				+ " AND AA.shift_start BETWEEN " + FROM_BOUND + " AND " + TO_BOUND
				// taskId 0 limits to events with no task, a positive taskId to that task, and a
				// negative taskId adds no task condition.
				+ (taskId == 0 ? " AND AA.task_id IS NULL " : taskId > 0 ? " AND AA.task_id = :taskParam " : "")
				+ " ) A "
				+ " INNER JOIN (SELECT event_id, " + addSeconds("event_time", "IFNULL(event_time_zone, 0)") + " AS event_time "
				+ "   FROM eventlog WHERE is_deleted = 0) B ON A.next_event = B.event_id "
				+ " GROUP BY A.person_id, A.shift_start, A.task_id, A.work_hours, A.maxot, A.shift_end ";

		// The LEFT JOIN keeps every person-day of the grid, including days without shifts. Rows
		// are then summed per person and period. over_time per shift is ot_a + ot_b + the lesser
		// of ot_c and the productive time beyond the shift work hours, capped at max_ot; a NULL or
		// negative max_ot means no cap. The two late counts add 1 per shift whose late arrival in
		// seconds is strictly greater than the given threshold.
		String query = " SELECT P.person_id, P.period_start, P.period_end, "
				+ " SUM(" + seconds("Q.shift_end") + " - " + seconds("Q.shift_start") + ") AS shift_hours, "
				+ " SUM(Q.shift_work_hours) AS shift_work_hours, "
				+ " SUM(Q.workhours) AS work_hours, "
				+ " SUM(" + seconds("Q.lastcheckout") + " - " + seconds("Q.firstcheckin") + ") AS in_out_time, "
				+ " SUM(Q.productivehours) AS productive_hours, "
				+ " SUM(min(Q.shift_work_hours, Q.productivehours)) AS productive_work_hours, "
				+ " SUM(min((CASE WHEN Q.max_ot IS NULL OR Q.max_ot < 0 THEN 2147483647 ELSE Q.max_ot END), "
				+ "     (Q.ot_a + Q.ot_b + min(max(0, Q.productivehours - Q.shift_work_hours), Q.ot_c)))) AS over_time, "
				+ " SUM(max(" + seconds("Q.shift_start") + " - " + seconds("Q.firstcheckin") + ", 0)) AS early_arrival, "
				+ " SUM(max(" + seconds("Q.firstcheckin") + " - " + seconds("Q.shift_start") + ", 0)) AS late_arrival, "
				+ " SUM(max(" + seconds("Q.shift_end") + " - " + seconds("Q.lastcheckout") + ", 0)) AS early_depature, "
				+ " SUM(max(" + seconds("Q.lastcheckout") + " - " + seconds("Q.shift_end") + ", 0)) AS late_depature, "
				+ " MIN(Q.firstcheckin) AS first_checkin, "
				+ " MAX(Q.lastcheckout) AS last_checkout, "
				+ " SUM(CASE WHEN max(" + seconds("Q.firstcheckin") + " - " + seconds("Q.shift_start") + ", 0) > :minabsentlateparam THEN 1 ELSE 0 END) AS min_absent_late_count, "
				+ " SUM(CASE WHEN max(" + seconds("Q.firstcheckin") + " - " + seconds("Q.shift_start") + ", 0) > :maxabsentlateparam THEN 1 ELSE 0 END) AS max_absent_late_count, "
				+ " ROW_NUMBER() OVER (ORDER BY P.person_id, P.period_start) AS rowindex "
				+ " FROM (" + personQuery + ") P "
				+ " LEFT JOIN (" + workHourQuery + ") Q ON P.person_id = Q.person_id AND date(P.cloud_date) = Q.workday "
				+ " GROUP BY P.person_id, P.period_start, P.period_end ";

		// The outer query adds person details and custom data to each work-hour row. Column names
		// must match the WorkHourReportSQLiteMapping result set mapping.
		String personWorkHourQuery = " SELECT P.employee_code, P.first_name, P.last_name, P.email, P.primary_telephone, "
				+ " P.address1, P.address2, P.city, P.country, P.state_province_region, P.zip_or_postal_code, P.is_blocked, "
				+ " CD.data_json AS customdata, WH.* "
				+ " FROM (" + query + ") WH "
				+ " LEFT JOIN person P ON WH.person_id = P.person_id "
				+ " LEFT JOIN customdata CD ON CD.custom_data_id = P.custom_data_id "
				+ (limitPersons ? "" : " WHERE WH.rowindex > :offsetParam AND WH.rowindex <= :countParam ")
				+ " ORDER BY WH.person_id, WH.period_start ";

		Query nativeQuery = entityManager.createNativeQuery(personWorkHourQuery, "WorkHourReportSQLiteMapping");
		nativeQuery.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam)
				.setParameter("offsetParam", offset)
				.setParameter("countParam", count)
				.setParameter("dayStartParam", dayStart)
				.setParameter("customerParam", customerId)
				.setParameter("minabsentlateparam", minAbsentLateParam)
				.setParameter("maxabsentlateparam", maxAbsentLateParam);
		if (taskId > 0) {
			nativeQuery.setParameter("taskParam", taskId);
		}
		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		} else if (!groupIdList.isEmpty()) {
			nativeQuery.setParameter("groupParam", groupIdList);
		}
		return nativeQuery.getResultList();
	}

	/**
	 * Counts person-days over the days fromParam to toParam, the rows getAbsenteeReport pages
	 * over. Only employees count; a NULL person_type counts as an employee. A groupId or personId that is not positive adds no filter.
	 */
	@Override
	public Long getAbsenteeReportCount(Long customerId, Long groupId, Long personId, Date from, Date to, Long dayStart) {
		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);

		String query = " SELECT COUNT(PC.cloud_date) FROM person PA "
				+ (groupId > 0 ? " INNER JOIN user_group_membership UGM ON PA.person_id = UGM.member "
						+ " AND UGM.end_date IS NULL AND UGM.assigned_group_id = :groupParam " : "")
				+ " CROSS JOIN cloud_date_table PC "
				+ " WHERE PA.customer_id = :customerParam AND PA.is_deleted = 0 "
				+ " AND (PA.person_type IS NULL OR PA.person_type = 'EMPLOYEE') "
				+ (personId > 0 ? " AND PA.person_id = :personParam " : "")
				+ " AND PC.cloud_date " + CLOUD_DATE_RANGE;

		Query nativeQuery = entityManager.createNativeQuery(query);
		nativeQuery.setParameter("customerParam", customerId)
				.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam);
		if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}
		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		}
		return ((Number) nativeQuery.getSingleResult()).longValue();
	}

	/**
	 * Absentee report, one row per person, day and task (task 0 for work without a task) in the
	 * page. The page is (offset, count] over the person-days ordered by day and person, as counted
	 * by getAbsenteeReportCount; each person-day is then checked once for no-task work and once
	 * per task of the customer, or only for the task taskId selects (0: no task, positive: that
	 * task). It combines roster expectations, event counts, first check-in and last check-out, and
	 * replacement, additional-employee, leave and holiday flags.
	 */
	@Override
	public List<AbsenteeReport> getAbsenteeReport(Long customerId, Long groupId, Long personId, Long taskId, Date from, Date to, Long offset, Long count, Long dayStart, Long period) {
		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);

		String personDayQuery = " SELECT PC.cloud_date, PA.person_id, "
				+ " ROW_NUMBER() OVER (ORDER BY PC.cloud_date, PA.person_id) AS rowindex "
				+ " FROM person PA "
				+ (groupId > 0 ? " INNER JOIN user_group_membership UGM ON PA.person_id = UGM.member "
						+ " AND UGM.end_date IS NULL AND UGM.assigned_group_id = :groupParam " : "")
				+ " CROSS JOIN cloud_date_table PC "
				+ " WHERE PA.customer_id = :customerParam AND PA.is_deleted = 0 "
				+ " AND (PA.person_type IS NULL OR PA.person_type = 'EMPLOYEE') "
				+ (personId > 0 ? " AND PA.person_id = :personParam " : "")
				+ " AND PC.cloud_date " + CLOUD_DATE_RANGE;

		// Task 0 stands for work without a task; the customer's tasks follow.
		String taskQuery = " SELECT 0 AS task_id UNION ALL SELECT task_id FROM task WHERE customer_id = :customerParam AND is_deleted = 0 ";

		String pageQuery = " SELECT PD.cloud_date, PD.person_id, T.task_id "
				+ " FROM (" + personDayQuery + ") PD CROSS JOIN (" + taskQuery + ") T "
				+ " WHERE PD.rowindex > :offsetParam AND PD.rowindex <= :countParam "
				+ (taskId == 0 ? " AND T.task_id = 0 " : taskId > 0 ? " AND T.task_id = :taskParam " : "");

		// Earliest check-in and latest check-out per person, task and day of the range. SQLite
		// takes the bare columns of a MIN or MAX aggregate from the row holding that minimum or
		// maximum, so shift_start and event_time_zone belong to the chosen event.
		String checkinQuery = " SELECT E.person_id, IFNULL(E.task_id, 0) AS task_id, " + workday("E.shift_start") + " AS workday, "
				+ " MIN(E.event_time) AS first_checkin, E.shift_start AS shift_start, E.event_time_zone AS event_time_zone "
				+ " FROM eventlog E INNER JOIN person PE ON E.person_id = PE.person_id "
				+ " WHERE PE.customer_id = :customerParam AND E.event_type = 0 AND E.is_deleted = 0 "
				+ " AND E.shift_start BETWEEN " + FROM_BOUND + " AND " + TO_BOUND
				+ " GROUP BY E.person_id, IFNULL(E.task_id, 0), " + workday("E.shift_start");
		String checkoutQuery = " SELECT E.person_id, IFNULL(E.task_id, 0) AS task_id, " + workday("E.shift_start") + " AS workday, "
				+ " MAX(E.event_time) AS last_checkout, "
				+ addSeconds("E.shift_start", "IFNULL(E.shift_span_seconds, 0)") + " AS shift_end, "
				+ " E.event_time_zone AS event_time_zone "
				+ " FROM eventlog E INNER JOIN person PE ON E.person_id = PE.person_id "
				+ " WHERE PE.customer_id = :customerParam AND E.event_type = 1 AND E.is_deleted = 0 "
				+ " AND E.shift_start BETWEEN " + FROM_BOUND + " AND " + TO_BOUND
				+ " GROUP BY E.person_id, IFNULL(E.task_id, 0), " + workday("E.shift_start");

		// roster_item counts the roster items that expect the person that day. Check-in and check-out times stay UTC;
		// early and late values compare them, moved by their time zone, with the local shift
		// times, clamped at 0. Example: a local check-in 600 seconds after shift start gives
		// late_arrival 600 and early_arrival 0. Leave counts when the day lies between its start
		// and end dates, approval_status is not 'REJECTED' and the day is not one of its excluded
		// leave days.
		String query = " SELECT PER.person_id, PER.employee_code, PER.first_name, PER.last_name, PER.email, "
				+ " PER.primary_telephone, PER.address1, PER.address2, PER.city, PER.country, "
				+ " PER.state_province_region, PER.zip_or_postal_code, PER.is_blocked, "
				+ " CD.data_json AS customdata, "
				+ " date(P.cloud_date) AS period, "
				+ " P.task_id, TK.name AS task_name, TK.description AS task_description, "
				+ " (SELECT COUNT(E.event_id) FROM eventlog E WHERE E.person_id = P.person_id AND E.is_deleted = 0 "
				+ "    AND IFNULL(E.task_id, 0) = P.task_id "
				+ "    AND E.shift_start BETWEEN " + FROM_BOUND + " AND " + TO_BOUND
				+ "    AND " + workday("E.shift_start") + " = date(P.cloud_date)) AS eventlogs, "
				+ " (CASE WHEN EXISTS (SELECT 1 FROM replacement R WHERE R.customer_id = :customerParam AND R.replaced_by_person_id = P.person_id "
				+ "    AND date(R.date) = date(P.cloud_date) AND IFNULL(R.task_id, 0) = P.task_id) THEN 1 ELSE 0 END) AS replacement, "
				+ " (CASE WHEN EXISTS (SELECT 1 FROM additional_employee AE WHERE AE.customer_id = :customerParam AND AE.additional_person_id = P.person_id "
				+ "    AND date(AE.date) = date(P.cloud_date) AND IFNULL(AE.task_id, 0) = P.task_id) THEN 1 ELSE 0 END) AS additional, "
				+ " (CASE WHEN LAM.leave_id IS NOT NULL THEN 1 ELSE 0 END) AS leave_and_mission, "
				+ " LAM.leave_policy AS leave_policy, "
				+ " (CASE WHEN EXISTS (SELECT 1 FROM holiday H WHERE H.customer_id = :customerParam AND IFNULL(H.is_deleted, 0) = 0 "
				+ "    AND date(H.date) = date(P.cloud_date)) THEN 1 ELSE 0 END) AS holiday, "
				+ ROSTER_ITEM_COUNT + " AS roster_item, "
				+ " CI.shift_start AS shift_start, "
				+ " CI.first_checkin AS first_checkin, "
				+ " CI.event_time_zone AS first_checkin_timezone, "
				+ " max(" + seconds("CI.shift_start") + " - " + seconds(addSeconds("CI.first_checkin", "IFNULL(CI.event_time_zone, 0)")) + ", 0) AS early_arrival, "
				+ " max(" + seconds(addSeconds("CI.first_checkin", "IFNULL(CI.event_time_zone, 0)")) + " - " + seconds("CI.shift_start") + ", 0) AS late_arrival, "
				+ " CO.shift_end AS shift_end, "
				+ " CO.last_checkout AS last_checkout, "
				+ " CO.event_time_zone AS last_checkout_timezone, "
				+ " max(" + seconds("CO.shift_end") + " - " + seconds(addSeconds("CO.last_checkout", "IFNULL(CO.event_time_zone, 0)")) + ", 0) AS early_depature, "
				+ " max(" + seconds(addSeconds("CO.last_checkout", "IFNULL(CO.event_time_zone, 0)")) + " - " + seconds("CO.shift_end") + ", 0) AS late_depature "
				+ " FROM (" + pageQuery + ") P "
				+ " LEFT JOIN (" + checkinQuery + ") CI ON CI.person_id = P.person_id AND CI.task_id = P.task_id AND CI.workday = date(P.cloud_date) "
				+ " LEFT JOIN (" + checkoutQuery + ") CO ON CO.person_id = P.person_id AND CO.task_id = P.task_id AND CO.workday = date(P.cloud_date) "
				+ " LEFT JOIN leave_and_mission LAM ON LAM.leave_id = (SELECT L.leave_id FROM leave_and_mission L "
				+ "    WHERE L.person_id = P.person_id AND IFNULL(L.is_deleted, 0) = 0 "
				+ "    AND date(L.start_date) <= date(P.cloud_date) AND date(L.end_date) >= date(P.cloud_date) "
				+ "    AND L.approval_status != 'REJECTED' "
				+ "    AND NOT EXISTS (SELECT 1 FROM excluded_leave_day ELD WHERE ELD.leave_id = L.leave_id "
				+ "        AND date(ELD.date) = date(P.cloud_date)) "
				+ "    ORDER BY L.leave_id LIMIT 1) "
				+ " LEFT JOIN person PER ON P.person_id = PER.person_id "
				+ " LEFT JOIN customdata CD ON PER.custom_data_id = CD.custom_data_id "
				+ " LEFT JOIN task TK ON TK.task_id = P.task_id "
				+ " ORDER BY P.cloud_date, P.person_id, P.task_id ";

		Query nativeQuery = entityManager.createNativeQuery(query, "AbsenteeReportSQLiteMapping");
		nativeQuery.setParameter("customerParam", customerId)
				.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam)
				.setParameter("dayStartParam", dayStart)
				.setParameter("offsetParam", offset)
				.setParameter("countParam", count);
		if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}
		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		}
		if (taskId > 0) {
			nativeQuery.setParameter("taskParam", taskId);
		}
		return nativeQuery.getResultList();
	}

	/**
	 * As in OracleHandler, the absentee report with custom data has no SQLite query; it returns an
	 * empty list, which the caller pages as no rows.
	 */
	@Override
	public List<NCheckAbsentView> getAbsenteeReportWithCustomData(Customer customer, Set<UserGroup> userGroups, Person person, WorkHourGroupType groupType, Date from, Date to, Task task, boolean defaultShift, PageRequest pageRequest, int minAbsentLateParam, int maxAbsentLateParam) {
		return new ArrayList<>();
	}

	/**
	 * The inner query of the event log report and its count, so both apply the same filters. CO
	 * is each event and CI the lowest-id non-deleted event whose next_event points at CO, its
	 * predecessor. For type 1
	 * rows CheckinIndex is that predecessor's id and CheckoutIndex is CO itself; for type 0 rows
	 * CheckinIndex is CO and CheckoutIndex is next_event. errorOnly keeps the rows where one of
	 * the two is NULL, the type 0 or 1 events missing their partner. The date range tests
	 * shift_start when shiftStartGroupingParam is 1, otherwise the event's local time
	 * (event_time + event_time_zone). Person type EMPLOYEE also matches rows whose person_type is
	 * NULL. personId > 0 wins over groupId; only current memberships of undeleted groups qualify.
	 */
	private static String getEventLogReportQuery(Long groupId, Long personId, Long taskId, Long appointmentId, Long rosterId, boolean errorOnly) {
		return " SELECT * FROM ( SELECT CO.event_id, CO.event_time_zone, CO.event_time, CO.shift_start, CO.event_type, "
				+ " (CASE WHEN CO.event_type = 1 THEN NULL ELSE CO.next_event END) AS next_event, "
				+ " (CASE WHEN CO.event_type = 0 THEN NULL ELSE CI.event_id END) AS previous_event, "
				+ " CO.latitude, CO.longitude, CO.address, CO.description, CO.event_origin, CO.location_source, CO.sensor_data, "
				+ " CDE.data_json AS event_customdata, "
				+ " P.person_id, P.employee_code, P.first_name, P.last_name, P.email, P.primary_telephone, P.address1, "
				+ " P.address2, P.city, P.country, P.state_province_region, P.zip_or_postal_code, P.is_blocked, "
				+ " CDU.data_json AS customdata, "
				+ " CO.task_id, T.name AS task_name, CO.device_mode, "
				+ " DG.group_id AS device_group_id, DG.group_code AS device_group_code, DG.description AS device_group_description, "
				+ " (CASE WHEN DG.group_id IS NOT NULL AND DG.deleted_date IS NOT NULL THEN 1 ELSE 0 END) AS device_group_deleted, "
				+ " RG.group_id AS restriction_group_id, RG.group_code AS restriction_group_code, RG.description AS restriction_group_description, "
				+ " (CASE WHEN RG.group_id IS NOT NULL AND RG.deleted_date IS NOT NULL THEN 1 ELSE 0 END) AS restriction_group_deleted, "
				+ " CO.editor AS editor, CO.editor_role AS editor_role, CO.created_at AS event_created_at, CO.modified_at AS event_modified_at, "
				+ " (CASE WHEN CO.event_type = 1 THEN CI.event_id ELSE CO.event_id END) AS CheckinIndex, "
				+ " (CASE WHEN CO.event_type = 0 THEN CO.next_event ELSE CO.event_id END) AS CheckoutIndex, "
				+ " DEV.device_code AS device_code, DEV.description AS device_description, DEV.operating_system AS device_os, "
				+ " DEV.application AS device_application, "
				+ " VA.id AS appointment_id, VA.appointment_start AS appointment_start, VA.appointment_end AS appointment_end, "
				+ " VA.time_zone AS appointment_timezone, VA.slot_index AS appointment_slot_index, VA.sequence_index AS appointment_sequence_index, "
				+ " VA_J.job_name AS scenario_name, VA_R.roster_name AS schedule_name, VA_LOC.name AS job_location_name, "
				+ " VA_RI.slot_time AS slot_time, VA_RI.slot_occupancy AS slot_occupancy "
				+ " FROM eventlog CO "
				+ " INNER JOIN person P ON CO.person_id = P.person_id "
				+ " LEFT JOIN customdata CDU ON P.custom_data_id = CDU.custom_data_id "
				+ (personId <= 0 && groupId > 0 ? " INNER JOIN user_group_membership UGM ON P.person_id = UGM.member "
						+ " INNER JOIN usergroup UG ON UGM.assigned_group_id = UG.group_id " : "")
				+ " LEFT JOIN task T ON CO.task_id = T.task_id "
				+ " LEFT JOIN usergroup DG ON CO.device_group_id = DG.group_id "
				+ " LEFT JOIN usergroup RG ON CO.restriction_group_id = RG.group_id "
				+ " LEFT JOIN customdata CDE ON CO.custom_data_id = CDE.custom_data_id "
				+ " LEFT JOIN (SELECT next_event, MIN(event_id) AS event_id FROM eventlog "
				+ "   WHERE is_deleted = 0 AND next_event IS NOT NULL GROUP BY next_event) CI ON CO.event_id = CI.next_event "
				+ " LEFT JOIN device DEV ON CO.device_id = DEV.device_id "
				+ " LEFT JOIN visitor_appointments VA ON CO.visit_appointment = VA.id "
				+ " LEFT JOIN roster_item VA_RI ON VA.attendant_roster_item_id = VA_RI.roster_item_id "
				+ " LEFT JOIN roster VA_R ON VA_RI.roster_id = VA_R.roster_id "
				+ " LEFT JOIN visit_job VA_J ON VA.visit_job_id = VA_J.id "
				+ " LEFT JOIN physical_locations VA_LOC ON VA_RI.job_location_id = VA_LOC.id "
				+ " WHERE CO.is_deleted = 0 "
				+ (rosterId > 0 ? " AND VA_RI.roster_id = :rosterParam " : "")
				+ (appointmentId > 0 ? " AND VA.id = :appointmentParam " : "")
				+ " AND CO.event_type IN (:eventtypesParam) "
				+ " AND P.is_deleted = 0 "
				+ " AND P.customer_id = :customerParam "
				+ " AND (CASE WHEN :shiftStartGroupingParam = 1 THEN CO.shift_start ELSE "
				+ addSeconds("CO.event_time", "IFNULL(CO.event_time_zone, 0)") + " END) "
				+ "     BETWEEN " + FROM_BOUND + " AND " + TO_BOUND
				+ (personId > 0 ? " AND P.person_id = :personParam " : "")
				+ " AND ((:persontypeparam = 'EMPLOYEE' AND P.person_type IS NULL) OR P.person_type = :persontypeparam) "
				+ (personId <= 0 && groupId > 0 ? " AND UGM.assigned_group_id = :groupParam AND UGM.end_date IS NULL AND UG.deleted_date IS NULL " : "")
				+ (taskId == 0 ? " AND CO.task_id IS NULL " : taskId > 0 ? " AND CO.task_id = :taskParam AND T.is_deleted = 0 " : "")
				+ " ) EL "
				+ (errorOnly ? " WHERE CheckinIndex IS NULL OR CheckoutIndex IS NULL " : "");
	}

	/**
	 * Binds the parameters of getEventLogReportQuery that its fragments contain.
	 */
	private static void setEventLogReportParameters(Query nativeQuery, Long customerId, Long groupId, Long personId, Long taskId, Long appointmentId, Long rosterId, Date from, Date to, Long dayStart, boolean shiftStartGrouping, List<EventType> eventTypes, Person.PersonType personType) {
		// Each EventType is passed as its index in the IN list. An empty list matches no rows.
		List<Integer> eventTypesParameter = eventTypes.stream().map(EventType::getIndex).collect(Collectors.toList());
		if (eventTypesParameter.isEmpty()) {
			eventTypesParameter.add(-1);
		}
		nativeQuery.setParameter("fromParam", DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from))
				.setParameter("toParam", DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to))
				.setParameter("dayStartParam", dayStart)
				.setParameter("shiftStartGroupingParam", shiftStartGrouping ? 1 : 0)
				.setParameter("customerParam", customerId)
				.setParameter("eventtypesParam", eventTypesParameter)
				.setParameter("persontypeparam", personType.name());
		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		} else if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}
		if (taskId > 0) {
			nativeQuery.setParameter("taskParam", taskId);
		}
		if (rosterId > 0) {
			nativeQuery.setParameter("rosterParam", rosterId);
		}
		if (appointmentId > 0) {
			nativeQuery.setParameter("appointmentParam", appointmentId);
		}
	}

	/**
	 * Number of event rows that getEventLogReport pages over with the same filters.
	 */
	@Override
	public Long getEventLogReportCount(Long customerId, Long groupId, Long personId, Long taskId, Long appointmentId, Long rosterId, boolean errorOnly, Date from, Date to, Long dayStart, boolean shiftStartGrouping, List<EventType> eventTypes, Person.PersonType personType) {
		String query = " SELECT COUNT(*) FROM (" + getEventLogReportQuery(groupId, personId, taskId, appointmentId, rosterId, errorOnly) + ") C ";
		Query nativeQuery = entityManager.createNativeQuery(query);
		setEventLogReportParameters(nativeQuery, customerId, groupId, personId, taskId, appointmentId, rosterId, from, to, dayStart,
				shiftStartGrouping, eventTypes, personType);
		return ((Number) nativeQuery.getSingleResult()).longValue();
	}

	/**
	 * Event rows ordered by event time, (offset, count] of them: offset 50 and count 75 return rows
	 * 51 to 75.
	 */
	@Override
	public List<EventlogView> getEventLogReport(Long customerId, Long groupId, Long personId, Long taskId, Long appointmentId, Long rosterId, boolean errorOnly, Date from, Date to, Long offset, Long count, Long dayStart, boolean shiftStartGrouping, List<EventType> eventTypes, Person.PersonType personType) {
		String query = getEventLogReportQuery(groupId, personId, taskId, appointmentId, rosterId, errorOnly)
				+ " ORDER BY event_time, event_id LIMIT max(:countParam - :offsetParam, 0) OFFSET :offsetParam ";
		Query nativeQuery = entityManager.createNativeQuery(query, "EventLogViewMapping1");
		setEventLogReportParameters(nativeQuery, customerId, groupId, personId, taskId, appointmentId, rosterId, from, to, dayStart,
				shiftStartGrouping, eventTypes, personType);
		nativeQuery.setParameter("offsetParam", offset)
				.setParameter("countParam", count);
		return nativeQuery.getResultList();
	}

	/**
	 * One row per day from fromParam to toParam with the number of events and of error events;
	 * days without events give 0 counts. An event's day is its local time (or its shift start
	 * with shift-start grouping) moved back by dayStart seconds, so an event before dayStart lands
	 * on the previous day. Example: dayStart 14400 and a local event at 03:00 count for the day
	 * before. An event counts as an error when its type is below 2, no event points to it and it
	 * points to no event. Person type EMPLOYEE also matches rows whose person_type is NULL.
	 */
	@Override
	public List<ErrorEventLogView> getEventLogReportDailyCount(Long customerId, Long groupId, Long personId, Person.PersonType personType, Long taskId, Date from, Date to, Long dayStart, boolean shiftStartGrouping) {
		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);

		String query = " SELECT date(CD.cloud_date) AS event_day, IFNULL(E.event_count, 0) AS event_count, IFNULL(E.error_count, 0) AS error_count "
				+ " FROM cloud_date_table CD "
				+ " LEFT JOIN (SELECT evt.event_date, COUNT(evt.event_id) AS event_count, SUM(evt.error_event) AS error_count "
				+ "   FROM (SELECT date(CASE WHEN :shiftStartGroupingParam = 1 THEN " + addSeconds("CO.shift_start", "-:dayStartParam")
				+ "          ELSE " + addSeconds("CO.event_time", "IFNULL(CO.event_time_zone, 0) - :dayStartParam") + " END) AS event_date, "
				+ "     CO.event_id, "
				+ "     (CASE WHEN (CO.event_type < 2 AND CI.event_id IS NULL AND COUT.event_id IS NULL) THEN 1 ELSE 0 END) AS error_event "
				+ "     FROM eventlog CO "
				+ "     INNER JOIN person P ON CO.person_id = P.person_id "
				+ (personId <= 0 && groupId > 0 ? " INNER JOIN user_group_membership UGM ON P.person_id = UGM.member "
						+ " INNER JOIN usergroup UG ON UGM.assigned_group_id = UG.group_id " : "")
				+ "     LEFT JOIN task T ON CO.task_id = T.task_id "
				+ "     LEFT JOIN (SELECT next_event, MIN(event_id) AS event_id FROM eventlog "
				+ "       WHERE is_deleted = 0 AND next_event IS NOT NULL GROUP BY next_event) CI ON CO.event_id = CI.next_event "
				+ "     LEFT JOIN eventlog COUT ON CO.next_event = COUT.event_id AND COUT.is_deleted = 0 "
				+ "     WHERE CO.is_deleted = 0 AND P.is_deleted = 0 AND P.customer_id = :customerParam "
				+ (personId > 0 ? " AND P.person_id = :personParam " : "")
				+ "     AND ((:persontypeparam = 'EMPLOYEE' AND P.person_type IS NULL) OR P.person_type = :persontypeparam) "
				+ (personId <= 0 && groupId > 0 ? " AND UGM.assigned_group_id = :groupParam AND UGM.end_date IS NULL AND UG.deleted_date IS NULL " : "")
				+ (taskId == 0 ? " AND CO.task_id IS NULL " : taskId > 0 ? " AND CO.task_id = :taskParam AND T.is_deleted = 0 " : "")
				+ "     AND (CASE WHEN :shiftStartGroupingParam = 1 THEN CO.shift_start ELSE "
				+ addSeconds("CO.event_time", "IFNULL(CO.event_time_zone, 0)") + " END) "
				+ "         BETWEEN " + FROM_BOUND + " AND " + TO_BOUND
				+ "   ) evt GROUP BY evt.event_date) E ON date(CD.cloud_date) = E.event_date "
				+ " WHERE CD.cloud_date " + CLOUD_DATE_RANGE
				+ " ORDER BY CD.cloud_date ";

		Query nativeQuery = entityManager.createNativeQuery(query, "ErrorEventLogViewSQLiteMapping");
		nativeQuery.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam)
				.setParameter("dayStartParam", dayStart)
				.setParameter("shiftStartGroupingParam", shiftStartGrouping ? 1 : 0)
				.setParameter("customerParam", customerId)
				.setParameter("persontypeparam", personType.name());
		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		} else if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}
		if (taskId > 0) {
			nativeQuery.setParameter("taskParam", taskId);
		}
		return nativeQuery.getResultList();
	}

	/**
	 * Billing runs on the cloud service only; as in OracleHandler there is no SQLite query, and no
	 * bill rows are returned.
	 */
	@Override
	public List<BillView> getBillingProcedure(Long customerId, Date to) {
		return new ArrayList<>();
	}

	/**
	 * All attendance events of the same shift instance as the given event, oldest first.
	 */
	@Override
	public List<Eventlog> getAttendanceEventLogsOfTheInstance(Eventlog eventlog) {
		return eventlogRepository.findAll(EventlogSpecs.isSameShiftInstanceAttendanceLog(eventlog),
				Sort.by(Sort.Direction.ASC, "eventTime"));
	}

	/**
	 * Counts distinct person-period pairs over the days fromParam to toParam, the rows
	 * getWorkHourReport pages over. The periods are those of getWorkHourReport.
	 */
	@Override
	public Long getWorkHourReportCount(Long customerId, String groupIds, Long personId, Date from, Date to, Long period) {
		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);
		int dayDifference = DateUtil.getDaysDifference(from, to) + 1;
		List<Long> groupIdList = personId > 0 ? new ArrayList<>() : parseGroupIds(groupIds);

		String query = " SELECT COUNT(*) FROM (SELECT PA.person_id, "
				+ periodStart(period, dayDifference, "PC.cloud_date") + " AS period "
				+ " FROM person PA CROSS JOIN cloud_date_table PC "
				+ workHourPersonFilter(personId, groupIdList)
				+ " AND PC.cloud_date " + CLOUD_DATE_RANGE
				+ " GROUP BY PA.person_id, period) T ";

		Query nativeQuery = entityManager.createNativeQuery(query);
		nativeQuery.setParameter("customerParam", customerId)
				.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam);
		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		} else if (!groupIdList.isEmpty()) {
			nativeQuery.setParameter("groupParam", groupIdList);
		}
		return ((Number) nativeQuery.getSingleResult()).longValue();
	}

	/**
	 * Employees of the customer (a NULL person_type counts as an employee) with their custom data
	 * and the codes of their current groups, ordered by person id. offset and count are the
	 * (offset, count] bounds: page 2 of size 25 gives offset 50 and count 75, which returns rows
	 * 51 to 75. The UserDetailReport file ends inside an open FROM, so the group join and WHERE
	 * can follow, and leftJoinQuery closes what the file leaves open.
	 */
	@Override
	public List<PersonView> getPersonReport(Long customerId, long groupId, boolean includeDeleted, PageRequest pageRequest) {
		Long offset = (long) pageRequest.getPageNumber() * pageRequest.getPageSize();
		Long count = (long) pageRequest.getPageNumber() * pageRequest.getPageSize() + pageRequest.getPageSize();

		String groupQuery = "";
		if (groupId > 0) {
			groupQuery = " INNER JOIN user_group_membership UGM ON P.person_id = UGM.member AND UGM.end_date IS NULL AND UGM.assigned_group_id = :groupParam ";
		}
		String whereQuery = " WHERE P.customer_id = :customerParam AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE') ";
		String isDeletedQuery = "";
		if (!includeDeleted) {
			isDeletedQuery = " AND P.is_deleted = 0 ";
		}
		// Only current memberships of undeleted groups are listed; the conditions sit in the ON
		// clauses so persons without such a group are kept. GROUP BY person_id gives one row per
		// person even with several groups.
		String leftJoinQuery = " GROUP BY P.person_id ) P "
				+ " LEFT JOIN user_group_membership UGM ON P.person_id = UGM.member AND UGM.end_date IS NULL "
				+ " LEFT JOIN usergroup G ON UGM.assigned_group_id = G.group_id AND G.deleted_date IS NULL "
				+ " GROUP BY P.person_id) P_G "
				+ " LEFT JOIN person P ON P_G.person_id = P.person_id "
				+ " LEFT JOIN customdata CD ON P.custom_data_id = CD.custom_data_id "
				+ " ORDER BY P.person_id "
				+ " LIMIT max(:countParam - :offsetParam, 0) OFFSET :offsetParam ";

		String query = userDetail
				.concat(groupQuery)
				.concat(whereQuery)
				.concat(isDeletedQuery)
				.concat(leftJoinQuery);

		Query nativeQuery = entityManager.createNativeQuery(query, "PersonViewMapping");
		nativeQuery.setParameter("customerParam", customerId);
		if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}
		nativeQuery.setParameter("offsetParam", offset)
				.setParameter("countParam", count);
		return nativeQuery.getResultList();
	}

	/**
	 * Current members of the group changed after updateAfter, or changed exactly then with a
	 * person id above personId, in change order; the same rule as the customer-wide
	 * PersonRepository.getUpdatedPersons. countParam is the page size here.
	 */
	@Override
	public PageData<PersonDTO> getUpdatedPersons(long customerId, long groupId, Date updateAfter, long personId, PageRequest pageRequest) {
		Long offset = (long) pageRequest.getPageNumber() * pageRequest.getPageSize();
		Long count = (long) pageRequest.getPageSize();
		String updateAfterParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, updateAfter);

		// The count runs first, and the data query is skipped when it is 0. Parameter names are
		// lowercase and must match the SQL files exactly.
		Query countQuery = entityManager.createNativeQuery(updatedPersonsCount);
		countQuery.setParameter("customerparam", customerId);
		countQuery.setParameter("groupparam", groupId);
		countQuery.setParameter("update_after", updateAfterParam);
		countQuery.setParameter("person_id", personId);
		countQuery.setHint("org.hibernate.readOnly", true);
		int resultCount = ((Number) countQuery.getSingleResult()).intValue();
		List<PersonDTO> result = new ArrayList<>();

		if (resultCount > 0) {
			Query nativeQuery = entityManager.createNativeQuery(updatedPersons, "PersonDTOMapping");
			nativeQuery.setParameter("customerparam", customerId);
			nativeQuery.setParameter("groupparam", groupId);
			nativeQuery.setParameter("update_after", updateAfterParam);
			nativeQuery.setParameter("person_id", personId);
			nativeQuery.setParameter("countParam", count);
			nativeQuery.setParameter("offsetParam", offset);
			nativeQuery.setHint("org.hibernate.readOnly", true);
			try {
				result = nativeQuery.getResultList();
			} catch (PersistenceException e) {
				LoggerUtil.logError(TAG, "Failed to Query", e);
				throw e;
			}
		}

		// Page number is reported 1-based. Total pages is ceiling(resultCount / pageSize).
		// Example: 51 results at size 25 give 1 + 50 / 25 = 3. No results give 0 pages.
		return new PageData<>(result, pageRequest.getPageNumber() + 1, pageRequest.getPageSize(), resultCount == 0 ? 0 : (1 + (resultCount - 1) / pageRequest.getPageSize()));
	}

	/**
	 * Inserts the dates in pages of CLOUD_DATE_PAGE_SIZE rows, each one multi-row INSERT whose
	 * values are bound as YMD_HMSS_FORMAT2 text, the form CustomSQLiteDialect stores timestamps
	 * in.
	 */
	@Override
	@Transactional
	public void saveCloudDates(List<CloudDateTable> cloudDates) {
		for (int startIndex = 0; startIndex < cloudDates.size(); startIndex += CLOUD_DATE_PAGE_SIZE) {
			List<CloudDateTable> page = cloudDates.subList(startIndex, Math.min(startIndex + CLOUD_DATE_PAGE_SIZE, cloudDates.size()));
			StringBuilder query = new StringBuilder("INSERT INTO cloud_date_table (cloud_date) VALUES ");
			for (int i = 0; i < page.size(); i++) {
				query.append(i == 0 ? "" : ", ").append("(:date").append(i).append(')');
			}
			Query nativeQuery = entityManager.createNativeQuery(query.toString());
			for (int i = 0; i < page.size(); i++) {
				nativeQuery.setParameter("date" + i, DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, page.get(i).getCloudDate()));
			}
			nativeQuery.executeUpdate();
		}
	}

	/**
	 * Persons of the type with their latest non-deleted event after the given time. With a null
	 * after, the window becomes the last 7 days and a LEFT JOIN lists every person of the type,
	 * with or without events; with a given after, the INNER JOIN lists only persons with an event
	 * after it. Each person's latest event is found by MAX time and rejoined on that time, so two
	 * events at the same instant give two rows. Any exception yields an empty list.
	 */
	@Override
	public List<ActivePerson> getActivePersonsAfter(Date after, Person.PersonType personType, Customer customer) {
		String joinQuery = " INNER JOIN ";
		if (after == null) {
			after = DateUtil.addDays(new Date(), -7);
			joinQuery = " LEFT JOIN ";
		}

		String query = " SELECT P.person_id AS person_id, P.employee_code AS employee_code, P.first_name AS first_name, "
				+ " P.last_name AS last_name, P.email AS email, P.primary_telephone AS primary_telephone, "
				+ " P.address1 AS address1, P.address2 AS address2, P.city AS city, P.country AS country, "
				+ " P.state_province_region AS state_province_region, P.zip_or_postal_code AS zip_or_postal_code, "
				+ " P.is_blocked AS is_blocked, NULL AS customdata, "
				+ " E.event_time AS lastEventTime, E.event_time_zone AS lastEventTimezone, E.event_type AS lastEventType "
				+ " FROM person P "
				+ joinQuery
				+ " (SELECT E.* FROM (SELECT MAX(E.event_time) AS event_time, E.person_id FROM eventlog E "
				+ "   INNER JOIN person P ON E.person_id = P.person_id "
				+ "   WHERE E.event_time > :fromparam AND P.customer_id = :customerparam AND E.is_deleted != 1 "
				+ "   AND P.is_deleted != 1 AND P.person_type = :persontypeparam GROUP BY E.person_id) MAX_EVENT "
				+ "  LEFT JOIN eventlog E ON MAX_EVENT.event_time = E.event_time AND MAX_EVENT.person_id = E.person_id AND E.is_deleted != 1 "
				+ " ) E ON P.person_id = E.person_id "
				+ " WHERE P.customer_id = :customerparam AND P.is_deleted = 0 AND P.person_type = :persontypeparam ";

		Query nativeQuery = entityManager.createNativeQuery(query, "ActivePersonViewMapping");
		nativeQuery.setParameter("fromparam", DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, after));
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		nativeQuery.setParameter("persontypeparam", personType.name());
		try {
			return nativeQuery.getResultList();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to Query", ex);
			return new ArrayList<>();
		}
	}

	/**
	 * Same rules as the person-type variant, restricted to current members of the group who are
	 * employees (a NULL person_type counts as an employee). GROUP BY on the member removes
	 * duplicate memberships.
	 */
	@Override
	public List<ActivePerson> getActivePersonsAfter(Date after, UserGroup group, Customer customer) {
		String joinQuery = " INNER JOIN ";
		if (after == null) {
			after = DateUtil.addDays(new Date(), -7);
			joinQuery = " LEFT JOIN ";
		}

		String query = " SELECT P.person_id AS person_id, P.employee_code AS employee_code, P.first_name AS first_name, "
				+ " P.last_name AS last_name, P.email AS email, P.primary_telephone AS primary_telephone, "
				+ " P.address1 AS address1, P.address2 AS address2, P.city AS city, P.country AS country, "
				+ " P.state_province_region AS state_province_region, P.zip_or_postal_code AS zip_or_postal_code, "
				+ " P.is_blocked AS is_blocked, NULL AS customdata, "
				+ " E.event_time AS lastEventTime, E.event_time_zone AS lastEventTimezone, E.event_type AS lastEventType "
				+ " FROM (SELECT P.* FROM (SELECT member FROM user_group_membership UGM "
				+ "   WHERE UGM.end_date IS NULL AND UGM.customer_id = :customerparam AND UGM.assigned_group_id = :groupparam "
				+ "   GROUP BY member) UGM "
				+ "  LEFT JOIN person P ON UGM.member = P.person_id AND P.customer_id = :customerparam) P "
				+ joinQuery
				+ " (SELECT E.* FROM (SELECT MAX(E.event_time) AS event_time, E.person_id FROM eventlog E "
				+ "   INNER JOIN person P ON E.person_id = P.person_id "
				+ "   WHERE E.event_time > :fromparam AND P.customer_id = :customerparam AND E.is_deleted != 1 "
				+ "   AND P.is_deleted != 1 GROUP BY E.person_id) MAX_EVENT "
				+ "  LEFT JOIN eventlog E ON MAX_EVENT.event_time = E.event_time AND MAX_EVENT.person_id = E.person_id AND E.is_deleted != 1 "
				+ " ) E ON P.person_id = E.person_id "
				+ " WHERE P.customer_id = :customerparam AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE') "
				+ " AND P.is_deleted = 0 ";

		Query nativeQuery = entityManager.createNativeQuery(query, "ActivePersonViewMapping");
		nativeQuery.setParameter("fromparam", DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, after));
		nativeQuery.setParameter("groupparam", group.getGroupId());
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		try {
			return nativeQuery.getResultList();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to Query", ex);
			return new ArrayList<>();
		}
	}

	/**
	 * For each event type, the number of employees whose latest non-deleted event since after is
	 * of that type. A null after means the last 7 days. Any exception yields an empty list.
	 */
	@Override
	public List<ActivePersonStats> getActivePersonsStats(Date after, Customer customer) {
		if (after == null) {
			after = DateUtil.addDays(new Date(), -7);
		}

		String query = " SELECT E.event_type, COUNT(E.event_id) AS user_count "
				+ " FROM (SELECT MAX(E.event_time) AS event_time, E.person_id FROM eventlog E "
				+ "   INNER JOIN person P ON E.person_id = P.person_id "
				+ "   WHERE E.event_time > :fromparam AND P.customer_id = :customerparam "
				+ "   AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE') "
				+ "   AND E.is_deleted != 1 AND P.is_deleted != 1 "
				+ "   GROUP BY E.person_id) MAX_EVENT "
				+ " LEFT JOIN eventlog E ON MAX_EVENT.event_time = E.event_time AND MAX_EVENT.person_id = E.person_id "
				+ "   AND E.is_deleted != 1 "
				+ " GROUP BY E.event_type ";

		Query nativeQuery = entityManager.createNativeQuery(query, "ActivePersonStatsViewMapping");
		nativeQuery.setParameter("fromparam", DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, after));
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		try {
			return nativeQuery.getResultList();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to Query", ex);
			return new ArrayList<>();
		}
	}

	/**
	 * The caller binds customerParam and :i and gets 20 rows starting at offset i. Only
	 * authentication images and templates are returned.
	 */
	@Override
	public String getFileDataQuery() {
		return " SELECT * FROM filedata WHERE customer_id = :customerParam "
				+ "AND (file_data_directory = 'AUTHENTICATION_IMAGE' OR file_data_directory = 'AUTHENTICATION_TEMPLATE') "
				+ "ORDER BY id LIMIT 20 OFFSET :i ";
	}

	/**
	 * Check-in/check-out pairs of the customer's persons whose check-in (or, for a check-out
	 * without check-in, the check-out) is after eventsAfter. :GROUP_FILTER and :PERSON_FILTER are
	 * text placeholders in the SQL file, replaced here before the query is created, so they are
	 * never bound as parameters. A given person gets only the person_id match; without a person, a
	 * type other than EMPLOYEE selects visitors, and a null type or EMPLOYEE selects employees,
	 * counting a NULL person_type as an employee.
	 */
	@Override
	public List<EventlogPairView> getEventlogPairViewsForCustomerPersonAndDate(Customer customer, UserGroup userGroup, Person person, Person.PersonType personType, Date eventsAfter) {
		String query = eventlogPairQuery;
		query = query.replace(":GROUP_FILTER", userGroup != null
				? " AND P.person_id IN (SELECT DISTINCT p.person_id FROM person p "
				+ "INNER JOIN user_group_membership ugm ON p.person_id = ugm.member "
				+ "WHERE ugm.assigned_group_id = :groupparam AND p.customer_id = :customerparam)" : "");
		query = query.replace(":PERSON_FILTER", person != null ? " AND P.person_id = :personparam"
				: (personType != null && personType != Person.PersonType.EMPLOYEE) ? " AND P.person_type = 'VISITOR'"
				: " AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')");

		Query nativeQuery = entityManager.createNativeQuery(query, "EPVMapping");
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		// A null eventsAfter becomes the epoch, so every event is considered.
		nativeQuery.setParameter("fromparam", DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, eventsAfter == null ? new Date(0) : eventsAfter));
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
			// A closed ResultSet is treated as an empty result; every other error is rethrown.
			if (!isCause(SQLException.class, e, "ResultSet closed")) {
				throw e;
			}
		}
		return eventViewList;
	}

	/**
	 * Returns SQL for type 2 events of a customer with their task. A non-empty from only adds the
	 * time condition; the caller must then bind fromParam as well as customerParam.
	 */
	@Override
	public String getEventViewQuery(String from) {
		return " SELECT event.event_id, event.event_time, event.event_time_zone, event.latitude, event.longitude, "
				+ " event.address, event.description, event.face_mask_confidence, event.sensor_data, event.person_system_id, "
				+ " t.system_id AS task_system_id, event.employee_code, t.name AS task_name, event.shift_start, "
				+ " event.shift_span_seconds, event.work_hours, event.is_ot_enabled, event.ot_start, event.ot_span_seconds, "
				+ " event.is_limitot, event.maxot, event.event_origin, event.event_type "
				+ " FROM (SELECT e.*, p.system_id AS person_system_id, p.employee_code AS employee_code "
				+ "   FROM eventlog e INNER JOIN person p ON e.person_id = p.person_id "
				+ "   WHERE e.event_type = 2 AND p.customer_id = :customerParam "
				+ (from != null && !from.isEmpty() ? " AND e.event_time > :fromParam " : " ")
				+ " ) event LEFT JOIN task t ON event.task_id = t.task_id ";
	}

	/**
	 * Runs each statement in its own transaction. A statement that fails, for example because an
	 * older database never had the column it drops, is logged and the rest still run, so a
	 * database that already has the newer layout passes through the step.
	 */
	private void executeUpgradeStatements(String... statements) {
		for (final String statement : statements) {
			try {
				transactionTemplate.execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						entityManager.createNativeQuery(statement).executeUpdate();
					}
				});
			} catch (Exception e) {
				LoggerUtil.log(TAG, "Query execution failed : " + statement);
			}
		}
	}

	@Override
	public void upgradeToVersion1() {
	}

	@Override
	public void upgradeToVersion2() {
		addIndexes();
	}

	@Override
	public void upgradeToVersion3() {
	}

	/**
	 * SQLite drops columns from version 3.35 on; an older library or a database without the column
	 * only logs the failure.
	 */
	@Override
	public void upgradeToVersion4() {
		executeUpgradeStatements(" ALTER TABLE externalexecutable DROP COLUMN parameter ");
	}

	@Override
	public void upgradeToVersion5() {
		executeUpgradeStatements(" ALTER TABLE eventlog DROP COLUMN modified_by ");
	}

	/**
	 * Adds the four default leave types to the first customer, fills leave_days (both ends
	 * counted: a leave from day 1 to day 3 gives 3), approves every leave and links each leave to
	 * its type through leave_type before that column is dropped.
	 */
	@Override
	public void upgradeToVersion6() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) SELECT 7,'Casual Leave',customer_id,'CASUAL' FROM customer LIMIT 1 ").executeUpdate();
				entityManager.createNativeQuery(" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) SELECT 14,'Medical Leave',customer_id,'MEDICAL' FROM customer LIMIT 1 ").executeUpdate();
				entityManager.createNativeQuery(" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) SELECT 14,'Vacation',customer_id,'VACATION' FROM customer LIMIT 1 ").executeUpdate();
				entityManager.createNativeQuery(" INSERT INTO customer_leave_type(entitlement,description,customer_id,leave_type) SELECT 7,'Mission',customer_id,'MISSION' FROM customer LIMIT 1 ").executeUpdate();
				entityManager.createNativeQuery(" UPDATE leave_and_mission SET leave_days = CAST(julianday(date(end_date, '+1 day')) - julianday(date(start_date)) AS INTEGER) ").executeUpdate();
				entityManager.createNativeQuery(" UPDATE leave_and_mission SET approval_status = 'APPROVED' ").executeUpdate();
				entityManager.createNativeQuery(" UPDATE leave_and_mission SET customer_leave_type_id = (SELECT customer_leave_type_id FROM customer_leave_type WHERE leave_and_mission.leave_type = customer_leave_type.leave_type LIMIT 1) ").executeUpdate();
			}
		});
		executeUpgradeStatements(" ALTER TABLE leave_and_mission DROP COLUMN leave_type ");
	}

	/**
	 * Each report_schedule with a NULL report_type is replaced by one copy per ReportType value,
	 * each with a MONTHLY frequency, and the original is then deleted. The id list is read before
	 * any insert, so the new copies, which carry a report_type, are never copied again.
	 */
	@Override
	public void upgradeToVersion7() {
		final String copyReportSchedules = "INSERT INTO report_schedule (created_at, modified_at, emails, from_difference, "
				+ "ftp_directory, ftp_host, ftp_password, ftp_username, group_type, is_default_shift, schedule_frequency, "
				+ "scheduled_date, sort_json, timezone, to_difference, customer_id, group_id, person_id, task_id, report_type) "
				+ "SELECT created_at, modified_at, emails, from_difference, ftp_directory, ftp_host, ftp_password, ftp_username, "
				+ "group_type, is_default_shift, 'MONTHLY', scheduled_date, sort_json, timezone, to_difference, customer_id, "
				+ "group_id, person_id, task_id, :reportTypeParam FROM report_schedule WHERE schedule_id = :scheduleIdParam ";

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				List<?> reportScheduleIds = entityManager
						.createNativeQuery("SELECT schedule_id FROM report_schedule WHERE report_type IS NULL ")
						.getResultList();

				for (Object scheduleId : reportScheduleIds) {
					long id = ((Number) scheduleId).longValue();
					for (ReportType type : ReportType.values()) {
						entityManager.createNativeQuery(copyReportSchedules)
								.setParameter("scheduleIdParam", id)
								.setParameter("reportTypeParam", type.toString())
								.executeUpdate();
					}
					entityManager.createNativeQuery("DELETE FROM report_schedule WHERE schedule_id = :scheduleIdParam ")
							.setParameter("scheduleIdParam", id)
							.executeUpdate();
				}

				// Existing NULL cancelled flags become 0.
				entityManager.createNativeQuery("UPDATE customerjob SET cancelled = 0 WHERE cancelled IS NULL ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion8() {
	}

	@Override
	public void upgradeToVersion9() {
	}

	/**
	 * ABSENTEE and EVENT_DETAIL schedules first become CUSTOM, then iterations and the send and end
	 * differences are computed from from_difference and to_difference, the FTP host is prefixed
	 * to the directory, and the three old columns are dropped. Example: from_difference 30,
	 * to_difference 10, WEEKLY: start to end is 20 days, so iterations = 20 / 7 + 1 = 3; start to
	 * scheduled is 30 days, so the parameter difference is 4 and the day difference 30 % 7 = 2.
	 */
	@Override
	public void upgradeToVersion10() {
		final String changeGroupType = " UPDATE report_schedule SET group_type = 'CUSTOM' "
				+ " WHERE report_type = 'ABSENTEE' OR report_type = 'EVENT_DETAIL' ";

		final String days = "CAST(julianday(%2$s) - julianday(%1$s) AS INTEGER)";
		final String months = "((CAST(strftime('%%Y', %2$s) AS INTEGER) - CAST(strftime('%%Y', %1$s) AS INTEGER)) * 12 "
				+ "+ CAST(strftime('%%m', %2$s) AS INTEGER) - CAST(strftime('%%m', %1$s) AS INTEGER) "
				+ "- (CASE WHEN strftime('%%d %%H:%%M:%%S', %2$s) < strftime('%%d %%H:%%M:%%S', %1$s) THEN 1 ELSE 0 END))";
		final String startToEndDays = String.format(days, "rs.report_start_date", "rs.report_end_date");
		final String startToScheduledDays = String.format(days, "rs.report_start_date", "rs.scheduled_date");
		final String startToEndMonths = String.format(months, "rs.report_start_date", "rs.report_end_date");
		final String startToScheduledMonths = String.format(months, "rs.report_start_date", "rs.scheduled_date");

		final String calculations = " UPDATE report_schedule SET "
				+ " iterations = src.iterations, send_parameter_diff = src.param_diff, send_day_diff = src.day_diff, "
				+ " report_end_diff = src.end_diff, report_start_date = src.report_start_date "
				+ " FROM (SELECT rs.schedule_id AS schedule_id, rs.report_start_date AS report_start_date, "
				+ "   (CASE WHEN rs.group_type = 'MONTHLY' THEN " + startToEndMonths + " + 1 "
				+ "         WHEN rs.group_type = 'WEEKLY' THEN " + startToEndDays + " / 7 + 1 "
				+ "         WHEN rs.group_type = 'DAILY' THEN " + startToEndDays
				+ "         ELSE 1 END) AS iterations, "
				+ "   (CASE WHEN rs.group_type = 'MONTHLY' THEN " + startToScheduledMonths
				+ "         WHEN rs.group_type = 'WEEKLY' THEN " + startToScheduledDays + " / 7 "
				+ "         ELSE " + startToScheduledDays + " END) AS param_diff, "
				+ "   (CASE WHEN rs.group_type = 'MONTHLY' THEN CAST(julianday(rs.scheduled_date) - julianday(datetime(rs.report_start_date, " + startToScheduledMonths + " || ' months')) AS INTEGER) "
				+ "         WHEN rs.group_type = 'WEEKLY' THEN " + startToScheduledDays + " % 7 "
				+ "         ELSE 0 END) AS day_diff, "
				+ "   (CASE WHEN rs.group_type = 'CUSTOM' THEN " + startToEndDays + " ELSE 0 END) AS end_diff "
				+ "   FROM (SELECT schedule_id, scheduled_date, group_type, "
				+ "     datetime(date(scheduled_date, (-1 * from_difference) || ' days')) AS report_start_date, "
				+ "     datetime(date(scheduled_date, (-1 * to_difference) || ' days')) AS report_end_date "
				+ "     FROM report_schedule) rs) AS src "
				+ " WHERE src.schedule_id = report_schedule.schedule_id ";

		// Prefixes the host to the directory only where a host is set. Host "h" and directory "d"
		// become "h/d".
		final String concatFtp = " UPDATE report_schedule SET ftp_directory = ftp_host || '/' || ftp_directory "
				+ " WHERE ftp_host IS NOT NULL AND ftp_host <> '' AND ftp_directory IS NOT NULL ";

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(changeGroupType).executeUpdate();
				entityManager.createNativeQuery(calculations).executeUpdate();
				entityManager.createNativeQuery(concatFtp).executeUpdate();
			}
		});
		executeUpgradeStatements(" ALTER TABLE report_schedule DROP COLUMN from_difference ",
				" ALTER TABLE report_schedule DROP COLUMN to_difference ",
				" ALTER TABLE report_schedule DROP COLUMN ftp_host ");
	}

	/**
	 * SQLite columns take any value, so the change of the leave dates to date-times needs no DDL;
	 * only the requested dates are filled where still NULL and leave_days is dropped.
	 */
	@Override
	public void upgradeToVersion11() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" UPDATE leave_and_mission SET requested_start_date = start_date, requested_end_date = end_date "
						+ " WHERE requested_start_date IS NULL ").executeUpdate();
			}
		});
		executeUpgradeStatements(" ALTER TABLE leave_and_mission DROP COLUMN leave_days ");
	}

	@Override
	public void upgradeToVersion12() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Removes every sys_admin row.
				entityManager.createNativeQuery(" DELETE FROM sys_admin ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion13() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" UPDATE peripheralconfiguration SET capture_id_first = 1 ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion14() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Close matches that belong to unidentified events are removed.
				entityManager.createNativeQuery(" DELETE FROM closematches WHERE close_match_id IN "
						+ " (SELECT DISTINCT cm.close_match_id FROM closematches cm "
						+ " INNER JOIN unidentified_eventlog ue ON cm.event_id = ue.event_id) ").executeUpdate();
			}
		});
	}

	@Override
	public void upgradeToVersion15() {
		executeUpgradeStatements(" CREATE UNIQUE INDEX IF NOT EXISTS system_setting_setting_key ON system_setting (setting_key) ");
	}

	@Override
	public void upgradeToVersion16() {
		executeUpgradeStatements(" ALTER TABLE peripheral DROP COLUMN peripheral_configuration_id ");
	}

	/**
	 * SQLite text columns have no length limit, so widening the settings values needs nothing.
	 */
	@Override
	public void upgradeToVersion17() {
	}

	@Override
	public void upgradeToVersion18() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Every existing person becomes an EMPLOYEE.
				entityManager.createNativeQuery(" UPDATE person SET person_type = 'EMPLOYEE' ").executeUpdate();
			}
		});
	}

	/**
	 * Moves each roster item's assigned user and group into rosteritem_person_group, then drops the
	 * two columns. The copy must run before the drops.
	 */
	@Override
	public void upgradeToVersion19() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(" INSERT INTO rosteritem_person_group(customer_id, roster_item_id, assigned_user_id, assigned_group_id, created_at, modified_at) "
						+ " SELECT customer_id, roster_item_id, assigned_user, assigned_group, created_at, modified_at FROM roster_item ").executeUpdate();
			}
		});
		executeUpgradeStatements(" ALTER TABLE roster_item DROP COLUMN assigned_user ",
				" ALTER TABLE roster_item DROP COLUMN assigned_group ");
	}

	/**
	 * SQLite text columns already hold large values, so no change to CLOB is needed.
	 */
	@Override
	public void upgradeToVersion20() {
	}

	@Override
	public void upgradeToVersion21() {
		executeUpgradeStatements(" ALTER TABLE visit DROP COLUMN visit_custom_data_json ");
	}

	@Override
	public void upgradeToVersion22() {
		// Task-less events with negative work_hours take their shift span instead.
		executeUpgradeStatements("UPDATE eventlog SET work_hours = shift_span_seconds WHERE task_id IS NULL AND work_hours < 0");
	}

	@Override
	public void upgradeToVersion23() {
	}

	/**
	 * The text values are mapped to the numbers shown; rows with any other value keep their
	 * current numbers.
	 */
	@Override
	public void upgradeToVersion24() {
		final String updateAllowedEvents = "UPDATE peripheralconfiguration SET allowed_events = :valueParam WHERE events = :nameParam";
		final String updateTriggerOnEvents = "UPDATE externalexecutable SET triggeron_events = :valueParam WHERE trigger_on = :nameParam";
		final Object[][] updates = {
				{ updateAllowedEvents, 3, "ANY" }, { updateAllowedEvents, 1, "CHECK_IN" }, { updateAllowedEvents, 2, "CHECK_OUT" },
				{ updateTriggerOnEvents, 15, "ANY" }, { updateTriggerOnEvents, 1, "CHECK_IN" }, { updateTriggerOnEvents, 2, "CHECK_OUT" },
				{ updateTriggerOnEvents, 8, "UNIDENTIFIED" } };
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					for (Object[] update : updates) {
						entityManager.createNativeQuery((String) update[0])
								.setParameter("valueParam", update[1])
								.setParameter("nameParam", update[2])
								.executeUpdate();
					}
				}
			});
		} catch (Exception ex) {
			LoggerUtil.log(TAG, "Query execution failed");
		}
	}

	@Override
	public void upgradeToVersion25() {
		// Licences without a system id get "<license_id>_<customer_id>".
		executeUpgradeStatements("UPDATE license SET system_id = license_id || '_' || customer_id WHERE system_id IS NULL");
	}

	/**
	 * SQLite stores all text as UTF-8 already; there is no character set to convert.
	 */
	@Override
	public void upgradeToVersion26() {
	}

	/**
	 * IF NOT EXISTS makes each index safe to create again. Each index is created in its own
	 * transaction, so one failure does not stop the rest.
	 */
	@Override
	public void addIndexes() {
		List<String> createIndexes = Arrays.asList(
				" CREATE INDEX IF NOT EXISTS eventlog_event_time ON eventlog (event_time) ",
				" CREATE INDEX IF NOT EXISTS eventlog_nextevent ON eventlog (next_event) ",
				" CREATE INDEX IF NOT EXISTS eventlog_shift_start_IDX ON eventlog (shift_start) ",
				" CREATE INDEX IF NOT EXISTS filedata_data_id ON filedata (data_id) ",
				" CREATE INDEX IF NOT EXISTS filedata_directory ON filedata (file_data_directory) ",
				" CREATE INDEX IF NOT EXISTS filedata_index ON filedata (customer_id, file_data_directory, data_id) ");
		executeUpgradeStatements(createIndexes.toArray(new String[0]));
	}

	@Override
	public String getBackupCustomerQuery() {
		return "SELECT name,company,address1,address2,city,country,state_province_region,zip_or_postal_code,phone_no,mobileno,email FROM customer WHERE customer_id = :customerParam";
	}

	/**
	 * Only current memberships (end_date IS NULL) are exported.
	 */
	@Override
	public String getBackupMembershipQuery() {
		return " SELECT user_group_membership_id,start_date,end_date,assigned_group_id,member FROM user_group_membership "
				+ " WHERE end_date IS NULL AND customer_id = :customerParam";
	}

	@Override
	public String getBackupHolidayQuery() {
		return "SELECT description,date,holiday_configuration_id FROM holiday WHERE is_deleted = 0 AND customer_id = :customerParam ";
	}

	@Override
	public String getBackupExcludedLeaveDayQuery() {
		return "SELECT lam.system_id, date, exclude_type FROM excluded_leave_day eld INNER JOIN leave_and_mission lam ON eld.leave_id = lam.leave_id WHERE lam.is_deleted = 0 AND lam.customer_id = :customerParam ";
	}

	/**
	 * Visit appointments are a cloud feature; as in OracleHandler there are no SQLite queries for
	 * them, so the appointment reports are empty and the statistics zero.
	 */
	@Override
	public List<VisitAppointmentReportView> getAppointmentReport(Long customerId, long visitorId, long appointmentId, long scheduleId, Date on) {
		return new ArrayList<>();
	}

	@Override
	public long getAppointmentTrendReportCount(Long customerId, long scheduleId, WorkHourGroupType groupType, Date start, Date end) {
		return 0;
	}

	@Override
	public List<AppointmentTrendView> getAppointmentTrendReport(Long customerId, long scheduleId, WorkHourGroupType groupType, Date start, Date end, long offset, long count) {
		return new ArrayList<>();
	}

	@Override
	public AppointmentStatistics getAppointmentStatistics(Long customerId, Date on) {
		return new AppointmentStatistics(0, 0, 0, 0, 0, 0);
	}

	@Override
	public DashBoardStatistics.VisitorDeviceStatistics getVisitorDeviceStatistics(Customer customer) {
		return new DashBoardStatistics.VisitorDeviceStatistics();
	}

	@Override
	public List<VisitShiftInstanceView> getVisitShiftInstanceView(Customer customer, Person employee, Roster roster, Boolean publicJobs, Boolean kioskJobs, Date from, Date to, boolean filterBookingRange, Long periodIndex) {
		return new ArrayList<>();
	}

}
