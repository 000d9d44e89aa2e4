/*
 * Builds and runs Oracle native SQL behind NativeQueryHandler: work hour, absentee, event log,
 * person and active-person reports, plus one-off schema upgrade steps, index creation and SQL
 * texts handed to other callers. Most report methods format their Date bounds as text, choose SQL
 * fragments from their filter arguments and join them into one statement. They create that
 * statement through the shared EntityManager and bind only the parameters the chosen fragments
 * contain, so each fragment condition and its setParameter condition must change together. Three
 * report methods start from SQL texts that init loads from the classpath once after injection.
 * Paging uses ROWNUM windows of rows above an offset and up to an upper index, and upgrade steps
 * run inside TransactionTemplate callbacks.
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
import com.pelnenor.ncheck.repository.CloudDateTableRepository;
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.specs.EventlogSpecs;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ResourceUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.sql.SQLException;
import java.util.ArrayList;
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
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring creates this bean only when spring.datasource.driver-class-name is
 * oracle.jdbc.OracleDriver, so every statement here may use Oracle syntax such as ROWNUM,
 * NUMTODSINTERVAL, ADD_MONTHS, MONTHS_BETWEEN and NVL.
 */
@Component
@ConditionalOnProperty(name = "spring.datasource.driver-class-name", havingValue = "oracle.jdbc.OracleDriver")
public class OracleHandler implements NativeQueryHandler {

	private static final String TAG = OracleHandler.class.getSimpleName();

	/**
	 * Only saveCloudDates writes through this repository. The report queries CROSS JOIN
	 * cloud_date_table to get one row per person per calendar day, so a day absent from that table
	 * produces no report row.
	 */
	@Autowired
	CloudDateTableRepository cloudDateTableRepository;

	@Autowired
	private EventlogRepository eventlogRepository;

	/**
	 * Runs every native query and schema statement in this class; upgrade steps call it inside
	 * transactionTemplate callbacks, while report methods call it directly.
	 */
	@Autowired
	private EntityManager entityManager;

	/**
	 * Wraps each upgrade or index step in its own transaction. A runtime exception thrown in a
	 * callback rolls back that callback's DML and reaches the calling method, which either logs it
	 * or lets it propagate.
	 */
	@Autowired
	private TransactionTemplate transactionTemplate;

	/**
	 * Runs once after injection and loads the four SQL texts that getPersonReport,
	 * getUpdatedPersons and getEventlogPairViewsForCustomerPersonAndDate build on; until it has
	 * run, those fields are null.
	 */
	@PostConstruct
	private void init() {
		userDetail = ResourceUtil.readFileToString("classpath:sql/queries/oracle/UserDetailReport.sql");
		updatedPersons = ResourceUtil.readFileToString("classpath:sql/queries/oracle/UpdatedPersons.sql");
		updatedPersonsCount = ResourceUtil.readFileToString("classpath:sql/queries/oracle/UpdatedPersonsCount.sql");
		eventlogPairQuery = ResourceUtil.readFileToString("classpath:sql/queries/oracle/EventlogPair.sql");
	}

	/**
	 * Opening part of the person report. getPersonReport appends joins, filters and a closing
	 * fragment that ends with three closing parentheses aliased P, P_G and N and a rowIndex
	 * window, so this text has to open three matching nested selects, alias the person table as P
	 * and expose rowIndex.
	 */
	private String userDetail;
	/**
	 * updatedPersons and updatedPersonsCount are run as a pair by getUpdatedPersons with the same
	 * customerparam, groupparam, update_after and person_id parameters; only the page query also
	 * takes offsetParam and countParam.
	 */
	private String updatedPersons;
	private String updatedPersonsCount;
	/**
	 * Contains the literal tokens :GROUP_FILTER and :PERSON_FILTER, which are replaced with SQL
	 * text before the query is created, and the bound parameters customerparam and fromparam.
	 */
	private String eventlogPairQuery;

	/**
	 * Builds one row per person per period with summed shift, work, productive, overtime and
	 * arrival/departure seconds. A calendar of person-days (personQuery) is LEFT JOINed to
	 * per-shift-instance totals (workHourQuery) on person and working day, grouped into buckets
	 * chosen by period, and wrapped to add person columns and custom data JSON. A positive
	 * personId overrides groupIds, and a groupIds string containing -1 applies no group filter.
	 * taskId 0 keeps events without a task, a positive taskId keeps that task and a negative
	 * taskId keeps all.
	 */
	@Override
	public List<ReportView> getWorkHourReport(Long customerId, String groupIds, Long personId, Long taskId, Date from, Date to, Long offset, Long count, Long period, Long dayStart, Boolean personLimit, int minAbsentLateParam, int maxAbsentLateParam, boolean deviceInfo) {
		// The SQL parses both bounds back with TO_DATE/TO_TIMESTAMP and the mask 'yyyy-mm-dd
		// hh24:mi:ss', so the DateUtil format used here must produce text that mask accepts.
		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);

		// Default bucket for any period value other than 1, 2 or 3: each calendar day is its own
		// period, ending 86399 seconds (one day less one second) after its start.
		String periodQuery = " CAST(cloud_date AS DATE) AS period_start,\n" +
				"CAST((cloud_date + numToDSInterval(86399, 'second')) AS DATE) AS period_end ";
		String periodGroupQuery = "CAST(cloud_date AS DATE), CAST((cloud_date + numToDSInterval(86399, 'second')) AS DATE), ";

		// period 1 makes seven-day buckets counted from fromParam, not calendar weeks. A day 9
		// days after from gives TRUNC(9/7)*7 = 7, so its bucket runs from from+7 to from+13,
		// period_end being start plus 6 days.
		if (period == 1) {
			periodQuery = " CAST((TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss') + TRUNC((CAST(cloud_date as DATE)-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'))/7)*7) AS DATE) AS period_start,\n" +
					"CAST(((TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss') + TRUNC((CAST(cloud_date as DATE)-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'))/7)*7)+6) AS DATE) AS period_end ";
			periodGroupQuery = " (CAST((TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss') + TRUNC((CAST(cloud_date as DATE)-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'))/7)*7) AS DATE)), " +
					"(CAST(((TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss') + TRUNC((CAST(cloud_date as DATE)-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'))/7)*7)+6) AS DATE)), ";
		}
		// period 2 makes month buckets anchored on from's day of month. For from on the 15th and a
		// day about one and a half months later, MONTHS_BETWEEN is about 1.6 and TRUNC gives 1, so
		// the bucket starts at from plus one month and ends one day before from plus two months.
		if (period == 2) {
			periodQuery = " ADD_MONTHS(TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'),TRUNC(MONTHS_BETWEEN(CAST(cloud_date AS date), TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')))) AS period_start,\n" +
					" (ADD_MONTHS(TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'),TRUNC(MONTHS_BETWEEN(CAST(cloud_date AS date), TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')))+1)-1) AS period_end ";
			periodGroupQuery = " ADD_MONTHS(TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'),TRUNC(MONTHS_BETWEEN(CAST(cloud_date AS date), TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')))), (ADD_MONTHS(TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'),TRUNC(MONTHS_BETWEEN(CAST(cloud_date AS date), TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')))+1)-1),  ";
		}
		// period 3 makes one bucket for the whole range. dayDifference is computed in Java and
		// inlined as a number; if getDaysDifference returns 29 for a 30-day range, dayDifference
		// is 30, every day offset k from 0 to 29 gives TRUNC(k/30) = 0, and the single bucket runs
		// from from to from+29.
		if (period == 3) {
			int dayDifference = DateUtil.getDaysDifference(from, to) + 1;
			periodQuery = " (TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')+TRUNC((CAST(cloud_date AS DATE)-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')) / " + dayDifference + ")*" + dayDifference + ") AS period_start,\n ((TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')+TRUNC((CAST(cloud_date AS DATE)-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')) / " + dayDifference + ")*" + dayDifference + ")+" + (dayDifference - 1) + ") AS period_end ";
			periodGroupQuery = " (TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')+TRUNC((CAST(cloud_date AS DATE)-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')) / " + dayDifference + ")*" + dayDifference + "),  ((TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')+TRUNC((CAST(cloud_date AS DATE)-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')) / " + dayDifference + ")*" + dayDifference + ")+" + (dayDifference - 1) + "), ";
		}

		// Chooses which ROWNUM the window applies to. With personLimit it filters the numbering of
		// persons, so a page holds whole persons with all their days; otherwise it filters the
		// numbering of person-day rows. countParam is an upper index, not a size: offset 20 and
		// count 40 keep rows 21 to 40.
		String personLimitQuery = " ";
		String dateLimitQuery = "           WHERE rowindex > :offsetParam AND rowindex <= :countParam \n";
		if (personLimit) {
			personLimitQuery = "            AND rowindex > :offsetParam AND rowindex <= :countParam \n";
			dateLimitQuery = " ";
		}

		String selectQuery = " SELECT P.person_id, period_start, period_end, ";
		// All durations are seconds, since subtracting two DATE values gives days and the result
		// is multiplied by 24*60*60. over_time caps ot_a + ot_b + LEAST(time beyond
		// shift_work_hours, ot_c) at max_ot, a negative max_ot meaning no cap (2147483647).
		// Example: ot_a 600, ot_b 1200, productive 30000, shift_work 28800 and ot_c 900 give 600 +
		// 1200 + LEAST(1200, 900) = 2700, cut to 1800 when max_ot is 1800. The two absent-late
		// columns count shift rows whose late arrival exceeds each threshold.
		selectQuery += "(SUM((CAST(shift_end AS DATE) - CAST(shift_start AS DATE))*24*60*60)) AS shift_hours, \n" +
				"SUM(shift_work_hours) AS shift_work_hours, \n" +
				"SUM(workhours) AS work_hours,\n" +
				"(SUM((CAST(lastcheckout AS DATE) - CAST(firstcheckin AS DATE))*24*60*60)) AS in_out_time, \n" +
				"SUM(productivehours) AS productive_hours, \n" +
				"SUM(LEAST(shift_work_hours, productivehours)) AS productive_work_hours, \n" +
				"(SUM(LEAST((CASE WHEN max_ot <0 THEN 2147483647 ELSE max_ot END) ,(ot_a + ot_b + LEAST(GREATEST(0, productivehours - shift_work_hours), ot_c))))) AS over_time, \n" +
				"(SUM(GREATEST((CAST(shift_start AS DATE) - CAST(firstcheckin AS DATE))*24*60*60, 0))) AS early_arrival, \n" +
				"(SUM(GREATEST((CAST(firstcheckin AS DATE) - CAST(shift_start AS DATE))*24*60*60, 0))) AS late_arrival, \n" +
				"(SUM(GREATEST((CAST(shift_end AS DATE) - CAST(lastcheckout AS DATE))*24*60*60, 0))) AS early_depature, \n" +
				"(SUM(GREATEST((CAST(lastcheckout AS DATE) - CAST(shift_end AS DATE))*24*60*60, 0))) AS late_depature, \n" +
				"MIN(firstcheckin) AS first_checkin, \n" +
				"MAX(lastcheckout) AS last_checkout, \n" +
				"SUM(CASE WHEN (GREATEST((CAST(firstcheckin AS DATE) - CAST(shift_start AS DATE))*24*60*60, 0) > :minabsentlateparam) THEN 1 ELSE 0 END) as min_absent_late_count, \n" +
				"SUM(CASE WHEN (GREATEST((CAST(firstcheckin AS DATE) - CAST(shift_start AS DATE))*24*60*60, 0) > :maxabsentlateparam) THEN 1 ELSE 0 END) as max_absent_late_count \n";
		selectQuery += "FROM ";
		// groupQuery limits which event rows feed the totals (it is joined inside workHourQuery),
		// while personFilterQuery limits which persons get calendar rows; both start as all
		// non-deleted persons of the customer and are always replaced together.
		String groupQuery = " \n  (SELECT person_id\n" +
				"   FROM person\n" +
				"   WHERE customer_id = :customerParam\n" +
				"     AND is_deleted = 0) ";
		String personFilterQuery = " \nWHERE PA.customer_id = :customerParam\n" +
				"  AND PA.is_deleted = 0 ";
		// A positive personId takes precedence over groupIds; personParam is bound further down
		// under the same condition.
		if (personId > 0) {
			groupQuery = " \n  (SELECT person_id\n" +
					"   FROM person\n" +
					"   WHERE customer_id = :customerParam\n" +
					"     AND is_deleted = 0\n" +
					"     AND person_id = :personParam) ";
			personFilterQuery = " \nWHERE PA.customer_id = :customerParam\n" +
					"  AND PA.is_deleted = 0\n" +
					"  AND PA.person_id = :personParam ";
		} else {
			// Otherwise only current memberships (end_date IS NULL) in the listed groups count,
			// and GROUP BY on member keeps a person who is in several listed groups from being
			// joined twice.
			if (!groupIds.contains("-1")) {
				// The group id list is inlined into the SQL, so only digits, commas and minus signs are kept
				String safeGroupIds = groupIds.replaceAll("[^0-9,\\-]", "");
				groupQuery = " (SELECT UGM.\"member\" AS person_id FROM user_group_membership UGM WHERE UGM.assigned_group_id IN ("+ safeGroupIds + ") AND UGM.end_date IS NULL GROUP BY UGM.\"member\")";
				personFilterQuery = " WHERE PA.person_id IN (SELECT UGM.\"member\" FROM user_group_membership UGM WHERE PA.customer_id = :customerParam AND PA.is_deleted = 0 AND UGM.assigned_group_id IN ("+ safeGroupIds + ") AND UGM.end_date IS NULL GROUP BY UGM.\"member\") ";
			}
		}
		// Calendar of person-days: every person passing personFilterQuery crossed with every
		// cloud_date from fromParam plus dayStart seconds up to the last second of toParam's day.
		// The inner ROWNUM numbers persons and the middle ROWNUM numbers person-day rows; the two
		// paging fragments decide which of them is filtered.
		String personQuery = "(SELECT p.*," + periodQuery + " FROM (\n" +
				"        SELECT\n" +
				"            p.person_id,\n" +
				"            pc.cloud_date,\n" +
				"            ROWNUM AS rowindex\n" +
				"        FROM\n" +
				"                 (\n" +
				"                SELECT\n" +
				"                    pa.person_id,\n" +
				"                    ROWNUM AS rowindex\n" +
				"                FROM\n" +
				"                    person pa\n" +
				personFilterQuery +
				"            ) p\n" +
				"            CROSS JOIN cloud_date_table pc\n" +
				"        WHERE\n" +
				"            pc.cloud_date BETWEEN ( to_timestamp(:fromParam, 'yyyy-mm-dd hh24:mi:ss') + numtodsinterval(:dayStartParam, 'second') )\n" +
				"            AND ( to_timestamp(:toParam, 'yyyy-mm-dd hh24:mi:ss') + numtodsinterval(86399, 'second') )\n" +
				personLimitQuery +
				"    ) p\n" +
				dateLimitQuery +
				")";

		// One row per shift instance per person, from each event_type 0 row A paired with the row
		// B that A.next_event points to. workday is shift_start, or the day before (shift_start -
		// 1) when the TO_CHAR comparison with dayStartParam fails. workhours sums B - A;
		// productivehours sums the overlap of A..B with the shift: a 09:00-17:00 shift checked in
		// at 08:30 and out at 17:30 gives workhours 32400 and productivehours 28800. ot_a counts
		// overtime-window time before the shift, ot_b after it, ot_c inside it.
		String workHourQuery = " (\n" +
				"SELECT A.person_id,\n" +
				"(CASE\n" +
				"                WHEN TO_CHAR(A.shift_start,'ssss') >= :dayStartParam THEN A.shift_start\n" +
				"                ELSE (A.shift_start - 1)\n" +
				"            END) workday, \n" +
				"       A.task_id, \n" +
				"       A.maxot AS max_ot, \n" +
				"       A.shift_start AS shift_start,\n" +
				"       A.shift_end AS shift_end,\n" +
				"       A.work_hours AS shift_work_hours,\n" +
				"(SUM((CAST(B.event_time AS DATE) - CAST(A.event_time AS DATE))*24*60*60)) AS workhours,(SUM(CASE\n" +
				"                    WHEN (A.event_time > A.shift_end\n" +
				"                          OR B.event_time < A.shift_start) THEN 0\n" +
				"                    ELSE (CAST((CASE\n" +
				"                                        WHEN B.event_time < A.shift_end THEN CASE\n" +
				"                                                                                 WHEN B.event_time < A.shift_start THEN A.shift_start\n" +
				"                                                                                 ELSE B.event_time\n" +
				"                                                                             END\n" +
				"                                        ELSE A.shift_end\n" +
				"                                    END) AS DATE) -CAST((CASE\n" +
				"                                                        WHEN A.event_time > A.shift_start THEN CASE\n" +
				"                                                                                                   WHEN A.event_time > A.shift_end THEN A.shift_end\n" +
				"                                                                                                   ELSE A.event_time\n" +
				"                                                                                               END\n" +
				"                                                        ELSE A.shift_start\n" +
				"                                                    END) AS DATE))*24*60*60\n" +
				"                END)) AS productivehours, \n" +
				"       MIN(A.event_time) AS firstcheckin, \n" +
				"       MAX(B.event_time) AS lastcheckout, \n" +
				"(SUM(CASE\n" +
				"                    WHEN (A.event_time > A.shift_start) THEN 0\n" +
				"                    ELSE CASE\n" +
				"                             WHEN (A.ot_start IS NULL) THEN 0\n" +
				"                             ELSE (GREATEST(0,(CAST(LEAST(A.ot_end, A.shift_start, B.event_time) AS DATE)-CAST(GREATEST(A.ot_start, A.event_time) AS DATE))))*24*60*60\n" +
				"                         END\n" +
				"                END)) AS ot_a,(SUM(CASE\n" +
				"                    WHEN (B.event_time < A.shift_end) THEN 0\n" +
				"                    ELSE CASE\n" +
				"                             WHEN (A.ot_start IS NULL) THEN 0\n" +
				"                             ELSE (GREATEST(0,(CAST(LEAST(A.ot_end, B.event_time) AS DATE)-CAST(GREATEST(A.ot_start, A.shift_end, A.event_time) AS DATE))))*24*60*60\n" +
				"                         END\n" +
				"                END)) AS ot_b,(SUM(CASE\n" +
				"                    WHEN (A.shift_start >= B.event_time\n" +
				"                          OR A.shift_end <= A.event_time) THEN 0\n" +
				"                    WHEN (A.ot_start IS NULL) THEN (CAST(LEAST(A.shift_end, B.event_time) AS DATE)-CAST(GREATEST(A.shift_start, A.event_time) AS DATE))*24*60*60\n" +
				"                    ELSE GREATEST(0, (CAST(LEAST(A.shift_end, B.event_time, A.ot_end) AS DATE)-CAST(GREATEST(A.shift_start, A.event_time, A.ot_start) AS DATE))*24*60*60)\n" +
				"                END)) AS ot_c " +
				" FROM (\n" +
				"SELECT AA.event_id, \n" +
				"       AA.person_id, \n" +
				"       (AA.event_time + numToDSInterval(AA.event_time_zone,'second')) AS event_time, \n" +
				"       AA.shift_start, \n" +
				"       (AA.shift_start + numToDSInterval(AA.shift_span_seconds,'second')) AS shift_end, \n" +
				"       AA.work_hours, \n" +
				"       AA.task_id, \n" +
				"       AA.next_event, \n" +
				"       (CASE WHEN AA.maxotstatus IS NULL OR AA.maxotstatus != 'REJECTED' THEN AA.maxot ELSE 0 END) AS maxot, \n" +
				"       AA.ot_start, \n" +
				"       (AA.ot_start + numToDSInterval(AA.ot_span_seconds,'second')) AS ot_end \n" +
				"FROM eventlog AA \n";
		// The inner select A adds event_time_zone seconds to event_time, derives shift_end and
		// ot_end from their span columns, and sets maxot to 0 when maxotstatus is REJECTED. Here A
		// is joined to the person set from groupQuery; taskId 0 keeps rows without a task, a
		// positive taskId keeps that task only while it is not deleted, and a negative taskId adds
		// no task condition.
		workHourQuery = workHourQuery.concat("INNER JOIN ").concat(groupQuery).concat(" AB ON AA.person_id = AB.person_id\n") + (
				taskId == 0 ?
						" AND AA.task_id IS NULL "
						: taskId > 0 ?
						" AND AA.task_id = :taskParam AND EXISTS (SELECT 1 FROM task T WHERE T.task_id = AA.task_id AND T.is_deleted=0) "
						:""
		) + " ";
		// Only non-deleted event_type 0 rows whose shift_start lies in the range are used, and the
		// INNER JOIN to B drops any A whose next_event has no matching row, so an unclosed pair
		// adds nothing. Grouping by shift_start, task and shift settings gives one row per shift
		// instance.
		workHourQuery = workHourQuery.concat(" \nAND AA.event_type = 0\n" +
				"AND AA.is_deleted = 0\n" +
				"AND AA.shift_start BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second')) ) A\n" +
				"INNER JOIN\n" +
				"  (SELECT event_id,\n" +
				"          person_id,\n" +
				"          (event_time + numToDSInterval(event_time_zone,'second')) AS event_time\n" +
				"   FROM eventlog) B " +
				"ON A.next_event=B.event_id\n" +
				"GROUP BY A.shift_start,\n" +
				"         task_id,\n" +
				"         work_hours,\n" +
				"         maxot,\n" +
				"         shift_start,\n" +
				"         shift_end,\n" +
				"         A.person_id) ");

		// The LEFT OUTER JOIN keeps person-days with no shift instance, so such persons still
		// appear, with NULL sums. Q rows are matched on the day they count for (workday) and then
		// grouped into the buckets computed in personQuery.
		String query = selectQuery.concat(personQuery).concat(" P\nLEFT OUTER JOIN ").concat(workHourQuery).concat(" Q ON P.person_id = Q.person_id\n" +
				"AND CAST(P.cloud_date AS DATE) = Q.workday\n" +
				"GROUP BY " +
				"         period_start," +
				"period_end," +
				"         P.person_id ");
		// Wraps the aggregate to add person columns and custom data JSON; the LEFT JOINs keep
		// every aggregate row even when the custom data row is missing.
		String personWorkHourQuery = " SELECT P.employee_code,\n" +
				"       P.first_name,\n" +
				"       P.last_name,\n" +
				"       P.email,\n" +
				"       P.primary_telephone,\n" +
				"       P.address1,\n" +
				"       P.address2,\n" +
				"       P.city,\n" +
				"       P.country,\n" +
				"       P.state_province_region,\n" +
				"       P.zip_or_postal_code,\n" +
				"       P.is_blocked,\n" +
				"       CD.data_json AS customdata,\n" +
				"       WH.*\n" +
				"FROM ( ".concat(query).concat(" ) WH\n") +
				"LEFT JOIN person P ON WH.person_id = P.person_id\n" +
				"LEFT JOIN customdata CD ON CD.custom_data_id = P.custom_data_id ";
		// The named result set mapping reads columns by their aliases, so an alias renamed in the
		// SQL above has to be renamed in that mapping too.
		Query nativeQuery = entityManager.createNativeQuery(personWorkHourQuery, "WorkHourReportSQLiteMapping");
		// Each of these names occurs in every variant of the query: fromParam in every bucket
		// expression and range, and offsetParam/countParam in whichever paging fragment
		// personLimit chose. JPA's setParameter rejects a name the query does not contain, so the
		// optional names below are bound under exactly the conditions that added their fragments.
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
		}
		return nativeQuery.getResultList();
	}

	/**
	 * Counts person-days, not persons. A non-positive groupId adds no membership join and a non-positive
	 * personId adds no person filter. The date range here ends exactly at toParam with no dayStart
	 * shift.
	 */
	@Override
	public Long getAbsenteeReportCount(Long customerId, Long groupId, Long personId, Date from, Date to, Long dayStart) {
		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);
		// Counts rows of person crossed with cloud_date_table, one per matching person per day;
		// the optional membership join sits between FROM person PA and the CROSS JOIN, and the
		// person condition is appended after the WHERE clause.
		String selectQuery = " SELECT COUNT(PC.cloud_date)\n" +
				"FROM person PA ";

		String groupQuery;

		if (groupId <= 0) {
			groupQuery = " ";
		} else {
			groupQuery = " \nINNER JOIN user_group_membership UGM ON PA.person_id = UGM.\"member\"\n" +
					"AND UGM.end_date IS NULL\n" +
					"AND UGM.assigned_group_id = :groupParam ";
		}

		String personQuery;
		if (personId <= 0) {
			personQuery = " ";
		} else {
			personQuery = " AND PA.person_id = :personParam  ";
		}

		String joinQuery = " \nCROSS JOIN cloud_date_table PC\n" +
				"WHERE PA.customer_id = :customerParam\n" +
				"  AND PA.is_deleted = 0\n" +
				"  AND PC.cloud_date BETWEEN TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') AND TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') ";

		StringBuilder query = new StringBuilder();
		query.append(selectQuery)
				.append(groupQuery)
				.append(joinQuery)
				.append(personQuery);

		Query nativeQuery = entityManager.createNativeQuery(query.toString());

		nativeQuery.setParameter("customerParam", customerId)
				.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam);

		if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}

		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		}

		// COUNT comes back as a driver-specific numeric object, so the value is read through its
		// string form.
		return Long.parseLong(nativeQuery.getSingleResult().toString());
	}

	/**
	 * Builds one row per day, person and task bucket for a page of person-days, flagging roster
	 * assignment, replacement, additional employee, leave and holiday, and attaching first
	 * check-in and last check-out with early and late seconds. Task bucket 0 stands for events
	 * without a task: taskId 0 selects only that bucket, a positive taskId one task and a negative
	 * taskId all buckets. The statement is assembled from qry1, qry2, qry4 and qry3 around two
	 * copies of the group filter.
	 */
	@Override
	public List<AbsenteeReport> getAbsenteeReport(Long customerId, Long groupId, Long personId, Long taskId, Date from, Date to, Long offset, Long count, Long dayStart, Long period) {

		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);

		// P, the aggregated inner select, has one row per cloud_date, person_id and task_id.
		// roster_item scores 0 to 3, one point each for a direct roster match (P_RI), a group
		// match (G_RI) and an all-user match (AG_RI), averaged when the joins duplicate a row.
		// event_logs adds the day's event counts only where the event task equals the row's task
		// bucket.
		String qry1 = " SELECT PER.person_id,\n" +
				"       PER.employee_code,\n" +
				"       PER.first_name,\n" +
				"       PER.last_name,\n" +
				"       PER.email,\n" +
				"       PER.primary_telephone,\n" +
				"       PER.address1,\n" +
				"       PER.address2,\n" +
				"       PER.city,\n" +
				"       PER.country,\n" +
				"       PER.state_province_region,\n" +
				"       PER.zip_or_postal_code,\n" +
				"       PER.is_blocked,\n" +
				"       CD.data_json AS customdata,\n" +
				"       P.cloud_date AS period,\n" +
				"       T.task_id,\n" +
				"       T.name                               AS task_name,\n" +
				"       T.description                        AS task_description,\n" +
				"       P.event_logs                         AS eventlogs,\n" +
				"       (CASE WHEN R.replacement_id IS NOT NULL THEN 1 ELSE 0 END)         AS replacement,\n" +
				"       (CASE WHEN A.additional_employee_id IS NOT NULL THEN 1 ELSE 0 END) AS additional,\n" +
				"       (CASE WHEN LAM.leave_id IS NOT NULL THEN 1 ELSE 0 END)             AS leave_and_mission,\n" +
				"       LAM.leave_policy             AS leave_policy,\n" +
				"       (CASE WHEN H.holiday_id IS NOT NULL THEN 1 ELSE 0 END)             AS holiday,\n" +
				"       P.roster_item,\n" +
				"       ARRIVAL_DEPATURE.shift_start,\n" +
				"       ARRIVAL_DEPATURE.first_checkin,\n" +
				"       ARRIVAL_DEPATURE.first_checkin_timezone,\n" +
				"       ARRIVAL_DEPATURE.early_arrival,\n" +
				"       ARRIVAL_DEPATURE.late_arrival,\n" +
				"       ARRIVAL_DEPATURE.shift_end,\n" +
				"       ARRIVAL_DEPATURE.last_checkout,\n" +
				"       ARRIVAL_DEPATURE.last_checkout_timezone,\n" +
				"       ARRIVAL_DEPATURE.early_depature,\n" +
				"       ARRIVAL_DEPATURE.late_depature\n" +
				"FROM   (\n" +
				"              SELECT R.cloud_date,\n" +
				"                     R.person_id,\n" +
				"                     R.task_id,\n" +
				"                     (AVG(R.roster_item)) AS roster_item,\n" +
				"SUM(\n" +
				"                     CASE\n" +
				"                            WHEN R.task_id != E.task_id THEN 0\n" +
				"                            ELSE E.event_logs\n" +
				"                     END) AS event_logs\n" +
				"              FROM   (\n" +
				"                            SELECT P.*,\n" +
				"                                   ((CASE WHEN p_ri.task_id IS NOT NULL THEN 1 ELSE 0 END) + (CASE WHEN g_ri.task_id IS NOT NULL THEN 1 ELSE 0 END) + (CASE WHEN ag_ri.task_id IS NOT NULL THEN 1 ELSE 0 END)) AS roster_item\n" +
				"                            FROM   (SELECT * FROM(\n" +
				"                                          SELECT *\n" +
				"                                          FROM   (\n" +
				"                                                        SELECT PC.cloud_date,\n" +
				"                                                               PA.person_id, rowNum as rowIndex\n" +
				"                                                        FROM   person PA ";

		// This fragment is inserted twice, once into each paged person-day list; both copies use
		// :groupParam, so the single binding below serves both.
		String groupQuery;

		if (groupId <= 0) {
			groupQuery = " ";
		} else {
			groupQuery = " \nINNER JOIN user_group_membership UGM ON PA.person_id = UGM.\"member\"\n" +
					"AND UGM.end_date IS NULL\n" +
					"AND UGM.assigned_group_id = :groupParam ";
		}

		String personQuery;

		if (personId <= 0) {
			personQuery = " ";
		} else {
			personQuery = " AND PA.person_id = :personParam ";
		}
		// Ends the first person-day list: days from fromParam plus dayStart to the end of
		// toParam's day, numbered by ROWNUM and cut to rows above offset and up to count. The list
		// is then crossed with the task buckets: a boolean_table row with value 0 yields bucket 0,
		// any other row yields each task of the customer, and NULL task ids from a customer
		// without tasks are dropped.
		String qry4 = " AND\n" +
				"PC.cloud_date BETWEEN ( to_timestamp(:fromParam, 'yyyy-mm-dd hh24:mi:ss') + numtodsinterval(:dayStartParam, 'second') )\n" +
				"AND\n" +
				"( to_timestamp(:toParam, 'yyyy-mm-dd hh24:mi:ss') + numtodsinterval(86399, 'second') ) " +
				"ORDER BY PC.cloud_date, PA.person_id ) PD " +
				"WHERE rowIndex > :offsetParam AND rowIndex <= :countParam) PD  CROSS JOIN\n" +
				"(\n" +
				"         SELECT   task_id\n" +
				"         FROM     (\n" +
				"                            SELECT    (\n" +
				"                                      CASE\n" +
				"                                                WHEN value=0 THEN 0\n" +
				"                                                ELSE task_id\n" +
				"                                      END) AS task_id\n" +
				"                            FROM      boolean_table B\n" +
				"                            LEFT JOIN task T\n" +
				"                            ON        T.customer_id = :customerParam\n" +
				"                            GROUP BY  value,\n" +
				"                                      task_id) T\n" +
				"         WHERE    task_id IS NOT NULL\n";
		// Narrows the task buckets: taskId 0 keeps only bucket 0, a positive taskId only that
		// task, and a negative taskId every bucket.
		qry4 += (
				taskId == 0 ?
						" AND T.task_id = 0 "
						: taskId > 0 ?
						" AND T.task_id = :taskParam "
						:""
		);
		// Three LEFT JOINs test whether a roster item covers the row: P_RI for items assigned to a
		// user, G_RI for items assigned to a group expanded through memberships valid that day,
		// AG_RI for items with neither, which apply to every person of the customer. An item
		// counts on a day when it is not deleted or ended before it, has started by the day's end,
		// and its roster is active with day_number = MOD(days since roster start, 7 * repetition);
		// a roster started 10 days earlier with repetition 1 matches day_number 3.
		qry4 += "         GROUP BY task_id) T) P LEFT JOIN\n" +
				"(\n" +
				"       SELECT RI.cloud_date,\n" +
				"              RI.task_id,\n" +
				"              RI.ri_person\n" +
				"       FROM   (\n" +
				"                        SELECT    CD_RI.cloud_date,\n" +
				"                                  CD_RI.assigned_user AS ri_person,\n" +
				"                                  CD_RI.task_id,\n" +
				"                                  (CASE WHEN RO.roster_id IS NOT NULL THEN 1 ELSE 0 END) AS available\n" +
				"                        FROM      (\n" +
				"                                             SELECT     *\n" +
				"                                             FROM       cloud_date_table CD\n" +
				"                                             CROSS JOIN\n" +
				"                                                        (\n" +
				"                                                               SELECT RI.*, RIPG.assigned_user_id as assigned_user, RIPG.assigned_group_id as assigned_group\n" +
				"                                                               FROM   roster_item RI LEFT JOIN rosteritem_person_group RIPG on RI.roster_item_id=RIPG.roster_item_id\n" +
				"                                                               WHERE  RI.customer_id = :customerParam) RI\n" +
				"                                             WHERE      CD.cloud_date BETWEEN ( to_timestamp(:fromParam, 'yyyy-mm-dd hh24:mi:ss') + numtodsinterval(:dayStartParam, 'second') ) AND\n" +
				"                                        ( to_timestamp(:toParam, 'yyyy-mm-dd hh24:mi:ss') + numtodsinterval(86399, 'second') )\n" +
				"                                             AND        RI.assigned_user IS NOT NULL\n" +
				"                                             AND        (RI.deleted_date IS NULL OR RI.deleted_date >= CD.cloud_date)" +
				"                                             AND        (RI.end_date IS NULL OR RI.end_date >= CD.cloud_date)" +
				"                                             AND        (RI.start_date IS NULL OR RI.start_date < (CD.cloud_date + numToDSInterval(86399, 'second')))" +
				"   ) CD_RI\n" +
				"                        LEFT JOIN roster RO\n" +
				"                        ON        CD_RI.roster_id = RO.roster_id\n" +
				"                        AND       RO.start_date <= CD_RI.cloud_date\n" +
				"                        AND       (\n" +
				"                                            RO.end_date IS NULL\n" +
				"                                  OR        RO.end_date >= CD_RI.cloud_date)\n" +
				"                        AND       CD_RI.day_number = MOD(((CAST(CD_RI.cloud_date AS DATE)-CAST(RO.start_date AS DATE))) , 7 * RO.repetition)) RI\n" +
				"       WHERE  RI.available > 0) P_RI ON P.cloud_date = P_RI.cloud_date\n" +
				"AND\n" +
				"P.person_id = P_RI.ri_person\n" +
				"AND\n" +
				"P.task_id = P_RI.task_id LEFT JOIN\n" +
				"(\n" +
				"           SELECT     RI.cloud_date,\n" +
				"                      RI.task_id,\n" +
				"                      UGM.\"member\" AS ri_group_person\n" +
				"           FROM       (\n" +
				"                                SELECT    CD_RI.cloud_date,\n" +
				"                                          CD_RI.assigned_group AS ri_group,\n" +
				"                                          CD_RI.task_id,\n" +
				"                                          (CASE WHEN RO.roster_id IS NOT NULL THEN 1 ELSE 0 END) AS available\n" +
				"                                FROM      (\n" +
				"                                                     SELECT     *\n" +
				"                                                     FROM       cloud_date_table CD\n" +
				"                                                     CROSS JOIN\n" +
				"                                                                (\n" +
				"                                                                       SELECT RI.*, RIPG.assigned_user_id as assigned_user, RIPG.assigned_group_id as assigned_group\n" +
				"                                                                       FROM   roster_item RI LEFT JOIN rosteritem_person_group RIPG on RI.roster_item_id=RIPG.roster_item_id\n" +
				"                                                                       WHERE  RI.customer_id = :customerParam) RI\n" +
				"                                                     WHERE      CD.cloud_date BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND      " +
				" (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))\n" +
				"                                                     AND        RI.assigned_group IS NOT NULL\n" +
				"                                             AND        (RI.deleted_date IS NULL OR RI.deleted_date >= CD.cloud_date)" +
				"                                             AND        (RI.end_date IS NULL OR RI.end_date >= CD.cloud_date)" +
				"                                             AND        (RI.start_date IS NULL OR RI.start_date < (CD.cloud_date + numToDSInterval(86399, 'second')))" +
				"   ) CD_RI\n" +
				"                                LEFT JOIN roster RO\n" +
				"                                ON        CD_RI.roster_id = RO.roster_id\n" +
				"                                AND       RO.start_date <= CD_RI.cloud_date\n" +
				"                                AND       (\n" +
				"                                                    RO.end_date IS NULL\n" +
				"                                          OR        RO.end_date >= CD_RI.cloud_date)\n" +
				"                                AND       CD_RI.day_number = MOD(((CAST(CD_RI.cloud_date AS DATE)-CAST(RO.start_date AS DATE))) , 7 * RO.repetition))  RI\n" +
				"           INNER JOIN user_group_membership UGM\n" +
				"           ON         ri_group = UGM.assigned_group_id\n" +
				"           AND        UGM.start_date <= RI.cloud_date\n" +
				"           AND        (\n" +
				"                                 UGM.end_date > RI.cloud_date\n" +
				"                      OR         UGM.end_date IS NULL)\n" +
				"           AND        RI.available > 0) G_RI ON P.cloud_date = G_RI.cloud_date\n" +
				"AND\n" +
				"P.person_id = G_RI.ri_group_person\n" +
				"AND\n" +
				"P.task_id = G_RI.task_id LEFT JOIN\n" +
				"(\n" +
				"           SELECT     RI.cloud_date,\n" +
				"                      RI.task_id,\n" +
				"                      P.person_id AS ri_alluser_person\n" +
				"           FROM       (\n" +
				"                                SELECT    CD_RI.cloud_date,\n" +
				"                                          CD_RI.assigned_group AS ri_group,\n" +
				"                                          CD_RI.task_id,\n" +
				"                                          (CASE WHEN RO.roster_id IS NOT NULL THEN 1 ELSE 0 END) AS available\n" +
				"                                FROM      (\n" +
				"                                                     SELECT     *\n" +
				"                                                     FROM       cloud_date_table CD\n" +
				"                                                     CROSS JOIN\n" +
				"                                                                (\n" +
				"                                                                       SELECT RI.*, RIPG.assigned_user_id as assigned_user, RIPG.assigned_group_id as assigned_group\n" +
				"                                                                       FROM   roster_item RI LEFT JOIN rosteritem_person_group RIPG on RI.roster_item_id=RIPG.roster_item_id\n" +
				"                                                                       WHERE  RI.customer_id = :customerParam) RI\n" +
				"                                                     WHERE      CD.cloud_date BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND    " +
				"     (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))\n" +
				"                                                     AND        RI.assigned_group IS NULL\n" +
				"                                                     AND        RI.assigned_user IS NULL\n" +
				"                                             AND        (RI.deleted_date IS NULL OR RI.deleted_date >= CD.cloud_date)" +
				"                                             AND        (RI.end_date IS NULL OR RI.end_date >= CD.cloud_date)" +
				"                                             AND        (RI.start_date IS NULL OR RI.start_date < (CD.cloud_date + numToDSInterval(86399, 'second')))" +
				"   ) CD_RI\n" +
				"                                LEFT JOIN roster RO\n" +
				"                                ON        CD_RI.roster_id = RO.roster_id\n" +
				"                                AND       RO.start_date <= CD_RI.cloud_date\n" +
				"                                AND       (\n" +
				"                                                    RO.end_date IS NULL\n" +
				"                                          OR        RO.end_date >= CD_RI.cloud_date)\n" +
				"                                AND       CD_RI.day_number = MOD(((CAST(CD_RI.cloud_date AS DATE)-CAST(RO.start_date AS DATE))) , 7 * RO.repetition)) RI\n" +
				"           CROSS JOIN person P\n" +
				"           WHERE      P.customer_id = :customerParam\n" +
				"           AND        RI.available > 0) AG_RI ON P.cloud_date = AG_RI.cloud_date\n" +
				"AND\n" +
				"P.person_id = AG_RI.ri_alluser_person\n" +
				"AND\n" +
				"P.task_id = AG_RI.task_id) R CROSS JOIN\n" +
				"(\n" +
				"       SELECT P.*, (\n" +
				"              CASE\n" +
				"                     WHEN E.event_logs IS NULL THEN 0\n" +
				"                     ELSE E.event_logs\n" +
				"              END) AS event_logs, (\n" +
				"              CASE\n" +
				"                     WHEN E.task_id IS NULL THEN 0\n" +
				"                     ELSE E.task_id\n" +
				"              END) AS task_id\n" +
				"       FROM   (SELECT * FROM (\n" +
				"                     SELECT PC.cloud_date,\n" +
				"                            PA.person_id, rowNum as rowIndex\n" +
				"                     FROM   person PA ";

		// Opens the second person-day list, joined to R on day and person in a WHERE clause, so it
		// acts as an inner join. It carries the count of non-deleted events per person, task and
		// working day, where an event counts on the previous day when the TO_CHAR comparison of
		// its shift_start with dayStartParam fails, the same rule as the work hour report.
		String qry3 = " CROSS JOIN cloud_date_table PC WHERE PA.is_deleted = 0\n" +
				"AND\n" +
				"PA.customer_id = :customerParam\n" +
				"AND\n" +
				"PC.cloud_date BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second'))\n" +
				"AND\n" +
				"(TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))" +
				" ORDER BY PC.cloud_date, PA.person_id ) P " +
				"WHERE rowIndex > :offsetParam AND rowIndex <= :countParam ) P LEFT JOIN\n" +
				"(\n" +
				"           SELECT     COUNT(E.event_id) AS event_logs,\n" +
				"                      P.person_id,\n" +
				"                      E.task_id,\n" +
				"                      (\n" +
				"                      CASE\n" +
				"                                 WHEN TO_CHAR(E.shift_start,'ssss') >= :dayStartParam THEN E.shift_start\n" +
				"                                 ELSE (E.shift_start -1)\n" +
				"                      END) AS event_date\n" +
				"           FROM       eventlog E\n" +
				"           INNER JOIN person P\n" +
				"           ON         E.person_id = P.person_id\n" +
				"           AND        P.customer_id = :customerParam\n" +
				"           AND        E.is_deleted = 0\n" +
				"           AND        E.shift_start BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND    " +
				"    (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))\n";

		// Limits the event counts: taskId 0 counts only events with no task, a positive taskId
		// only that task, and a negative taskId every event.
		qry3 += (
				taskId == 0 ?
						" AND task_id IS NULL "
						: taskId > 0 ?
						" AND task_id = :taskParam "
						:""
		);
		// ARRIVAL_DEPATURE gives, per person-day and task bucket, the earliest event_type 0 time
		// (CHECKIN) and the latest event_type 1 time (CHECKOUT) of each shift instance. Event
		// times get event_time_zone seconds added before they are compared with the shift bounds:
		// shift_start 09:00 and first_checkin 08:50 with zone 3600 gives local 09:50, so
		// late_arrival is 3000 and early_arrival 0. Only person-days with at least one of the two
		// times are kept.
		qry3 += "           GROUP BY   E.shift_start,\n" +
				"                      P.person_id,\n" +
				"                      E.task_id) E ON P.person_id = E.person_id\n" +
				"AND\n" +
				"CAST(P.cloud_date AS DATE) = E.event_date) E WHERE CAST(R.cloud_date AS DATE) = CAST(E.cloud_date AS DATE)\n" +
				"AND\n" +
				"R.person_id = E.person_id GROUP BY R.cloud_date, R.person_id, R.task_id) P LEFT JOIN\n" +
				"(\n" +
				"           SELECT     PD.*,\n" +
				"                      T.*,\n" +
				"                      CHECKIN.shift_start AS shift_start,\n" +
				"                      CHECKOUT.shift_end  AS shift_end,\n" +
				"                      CHECKIN.first_checkin,\n" +
				"                      CHECKIN.event_time_zone AS first_checkin_timezone,\n" +
				"                      (GREATEST((CAST(CHECKIN.shift_start AS DATE) - CAST((CHECKIN.first_checkin + numToDSInterval(CHECKIN.event_time_zone,'second'))AS DATE))*24*60*60, 0)) AS early_arrival,\n" +
				"                      (GREATEST(((CAST(CHECKIN.first_checkin + numToDSInterval(CHECKIN.event_time_zone,'second') AS DATE) - CAST(CHECKIN.shift_start AS DATE))*24*60*60), 0)) AS late_arrival,\n" +
				"                      CHECKOUT.last_checkout,\n" +
				"                      CHECKOUT.event_time_zone AS last_checkout_timezone,\n" +
				"                      (GREATEST((CAST(CHECKOUT.shift_end AS DATE) - CAST((CHECKOUT.last_checkout + numToDSInterval(CHECKOUT.event_time_zone,'second')) AS DATE))*24*60*60, 0)) AS early_depature,\n" +
				"                      (GREATEST(((CAST(CHECKOUT.last_checkout + numToDSInterval(CHECKOUT.event_time_zone,'second') AS DATE) - CAST(CHECKOUT.shift_end AS DATE))*24*60*60), 0)) AS late_depature\n" +
				"           FROM       (\n" +
				"                                 SELECT     PC.cloud_date,\n" +
				"                                            PA.person_id\n" +
				"                                 FROM       person PA\n" +
				"                                 CROSS JOIN cloud_date_table PC\n" +
				"                                 WHERE      PA.is_deleted = 0\n" +
				"                                 AND        PA.customer_id = :customerParam\n" +
				"                                 AND        PC.cloud_date BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND   " +
				"      (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))\n" +
				"                                 ORDER BY   PC.cloud_date,\n" +
				"                                            PA.person_id ) PD\n" +
				"           CROSS JOIN\n" +
				"                      (\n" +
				"                               SELECT   task_id\n" +
				"                               FROM     (\n" +
				"                                                  SELECT    (\n" +
				"                                                            CASE\n" +
				"                                                                      WHEN value = 0 THEN 0\n" +
				"                                                                      ELSE task_id\n" +
				"                                                            END) AS task_id\n" +
				"                                                  FROM      boolean_table B\n" +
				"                                                  LEFT JOIN task T\n" +
				"                                                  ON        T.customer_id = :customerParam\n" +
				"                                                  GROUP BY  value,\n" +
				"                                                            task_id) T\n" +
				"                               WHERE    task_id IS NOT NULL\n";
		// Same task bucket rule as in qry4, applied to the bucket list inside ARRIVAL_DEPATURE.
		qry3 += (
				taskId == 0 ?
						" AND T.task_id = 0 "
						: taskId > 0 ?
						" AND T.task_id = :taskParam "
						: ""
		);
		// CHECKIN and CHECKOUT map a NULL event task to bucket 0 so they can join the bucket list,
		// and match the shift date to the calendar day directly, without the dayStart rule. The
		// remaining joins flag a replacement, an additional employee, a leave covering the day
		// that is not REJECTED and a customer holiday on that day; rows come out ordered by day,
		// person and task.
		qry3 += "                               GROUP BY task_id) T\n" +
				"           LEFT JOIN\n" +
				"                      (\n" +
				"                                 SELECT     E.person_id, (\n" +
				"                                            CASE\n" +
				"                                                       WHEN E.task_id IS NULL THEN 0\n" +
				"                                                       ELSE E.task_id\n" +
				"                                            END) AS task_id,\n" +
				"                                            E.shift_start,\n" +
				"                                            (E.shift_start + numToDSInterval(E.shift_span_seconds, 'second')) AS shift_end,\n" +
				"                                            CAST(E.shift_start AS DATE)      AS event_date,\n" +
				"                                            CIN.first_checkin        AS first_checkin,\n" +
				"                                            E.event_time_zone\n" +
				"                                 FROM       eventlog E\n" +
				"                                 INNER JOIN person P\n" +
				"                                 ON         E.person_id = P.person_id\n" +
				"                                 LEFT JOIN\n" +
				"                                            (\n" +
				"                                                       SELECT     E.person_id,\n" +
				"                                                                  E.task_id,\n" +
				"                                                                  MIN(E.event_time) first_checkin\n" +
				"                                                       FROM       eventlog E\n" +
				"                                                       INNER JOIN person P\n" +
				"                                                       ON         E.person_id = P.person_id\n" +
				"                                                       WHERE      P.customer_id = :customerParam\n" +
				"                                                       AND        E.shift_start BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND    " +
				"    (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))\n" +
				"                                                       AND        E.event_type = 0\n" +
				"                                                       AND        E.is_deleted = 0\n" +
				"                                                       GROUP BY   E.person_id,\n" +
				"                                                                  E.task_id,\n" +
				"                                                                  E.shift_start) CIN\n" +
				"                                 ON         E.person_id = CIN.person_id\n" +

				"                                 AND        ((\n" +
				"                                                                  E.task_id IS NULL\n" +
				"                                                       AND        CIN.task_id IS NULL)\n" +
				"                                            OR         E.task_id = CIN.task_id)\n" +

				"                                 AND        E.event_time = CIN.first_checkin\n" +
				"                                 WHERE      P.customer_id = :customerParam\n" +
				"                                 AND        E.shift_start BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND    " +
				"    (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))\n" +
				"                                 AND        E.is_deleted = 0\n" +
				"                                 AND        CIN.first_checkin IS NOT NULL) CHECKIN\n" +
				"           ON         CHECKIN.person_id = PD.person_id\n" +
				"           AND        CHECKIN.task_id = T.task_id\n" +
				"           AND        CAST(CHECKIN.event_date AS DATE) = CAST(PD.cloud_date AS DATE)\n" +
				"           LEFT JOIN\n" +
				"                      (\n" +
				"                                 SELECT     E.person_id, (\n" +
				"                                            CASE\n" +
				"                                                       WHEN E.task_id IS NULL THEN 0\n" +
				"                                                       ELSE E.task_id\n" +
				"                                            END) AS task_id,\n" +
				"                                            E.shift_start,\n" +
				"                                            (E.shift_start +numToDSInterval(E.shift_span_seconds,'second')) AS shift_end,\n" +
				"                                            CAST(E.shift_start AS DATE)      AS event_date,\n" +
				"                                            COUT.last_checkout       AS last_checkout,\n" +
				"                                            E.event_time_zone\n" +
				"                                 FROM       eventlog E\n" +
				"                                 INNER JOIN person P\n" +
				"                                 ON         E.person_id = P.person_id\n" +
				"                                 LEFT JOIN\n" +
				"                                            (\n" +
				"                                                       SELECT     E.person_id,\n" +
				"                                                                  E.task_id,\n" +
				"                                                                  MAX(E.event_time) last_checkout\n" +
				"                                                       FROM       eventlog E\n" +
				"                                                       INNER JOIN person P\n" +
				"                                                       ON         E.person_id = P.person_id\n" +
				"                                                       WHERE      P.customer_id = :customerParam\n" +
				"                                                       AND        E.shift_start BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND    " +
				"    (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))\n" +
				"                                                       AND        E.event_type = 1\n" +
				"                                                       AND        E.is_deleted = 0\n" +
				"                                                       GROUP BY   E.person_id,\n" +
				"                                                                  E.task_id,\n" +
				"                                                                  E.shift_start) COUT\n" +
				"                                 ON         E.person_id = COUT.person_id\n" +

				"                                 AND        ((\n" +
				"                                                                  E.task_id IS NULL\n" +
				"                                                       AND        COUT.task_id IS NULL)\n" +
				"                                            OR         E.task_id = COUT.task_id)\n" +

				"                                 AND        E.event_time = COUT.last_checkout\n" +
				"                                 WHERE      P.customer_id = :customerParam\n" +
				"                                 AND        E.shift_start BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND    " +
				"    (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))\n" +
				"                                 AND        E.is_deleted = 0\n" +
				"                                 AND        COUT.last_checkout IS NOT NULL) CHECKOUT\n" +
				"           ON         CHECKOUT.person_id = PD.person_id\n" +
				"           AND        CHECKOUT.task_id = T.task_id\n" +
				"           AND        CAST(CHECKOUT.event_date AS DATE) = CAST(PD.cloud_date AS DATE)\n" +
				"           WHERE      (\n" +
				"                                 first_checkin IS NOT NULL\n" +
				"                      OR         last_checkout IS NOT NULL)) ARRIVAL_DEPATURE ON ARRIVAL_DEPATURE.person_id = P.person_id\n" +
				"AND\n" +
				"ARRIVAL_DEPATURE.task_id = P.task_id\n" +
				"AND\n" +
				"ARRIVAL_DEPATURE.cloud_date = P.cloud_date LEFT JOIN replacement R ON R.replaced_by_person_id = P.person_id\n" +
				"AND\n" +
				"R.\"date\" = P.cloud_date\n" +
				"AND\n" +
				"P.task_id = R.task_id LEFT JOIN additional_employee A ON A.additional_person_id = P.person_id\n" +
				"AND\n" +
				"A.\"date\" = P.cloud_date\n" +
				"AND\n" +
				"P.task_id = A.task_id LEFT JOIN leave_and_mission LAM ON LAM.person_id = P.person_id\n" +
				"AND\n" +
				"(\n" +
				"  LAM.start_date <= P.cloud_date\n" +
				"  AND\n" +
				"  LAM.end_date >= P.cloud_date AND LAM.end_date >= P.cloud_date AND LAM.approval_status != 'REJECTED') \n\n" +
				"LEFT JOIN holiday H ON H.customer_id = :customerParam\n" +
				"AND\n" +
				"H.\"date\" = P.cloud_date LEFT JOIN person PER ON P.person_id = PER.person_id LEFT JOIN customdata CD ON PER.custom_data_id = CD.custom_data_id LEFT JOIN task T ON T.task_id = P.task_id  ORDER BY P.cloud_date, P.person_id, P.task_id ";

		// Starts the WHERE of the first person-day list; personQuery is appended right after it,
		// so its leading AND attaches here.
		String qry2 = " CROSS JOIN cloud_date_table PC WHERE PA.is_deleted = 0\n" +
				"AND\n" +
				"PA.customer_id = :customerParam ";

		// Order matters: qry1 opens the first person list, groupQuery joins memberships, qry2
		// starts its WHERE, personQuery narrows it, and qry4 adds the range, paging, buckets and
		// roster joins and opens the second person list. The second groupQuery joins memberships
		// for that list and qry3 finishes. The person filter lands only in the first list; a row
		// missing from the second list is dropped by the WHERE join between R and E.
		String query = qry1 + groupQuery + qry2 + personQuery + qry4 + groupQuery + qry3;

		Query nativeQuery = entityManager.createNativeQuery(query, "AbsenteeReportSQLiteMapping");
		nativeQuery.setParameter("customerParam", customerId)
				.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam)
				.setParameter("dayStartParam", dayStart)
				.setParameter("offsetParam", offset)
				.setParameter("countParam", count);

		// groupParam, personParam and taskParam are bound only when their fragments were added,
		// under the same conditions.
		if (groupId > 0L) {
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

	@Override
	public List<NCheckAbsentView> getAbsenteeReportWithCustomData(Customer customer, Set<UserGroup> userGroups, Person person, WorkHourGroupType groupType, Date from, Date to, Task task, boolean defaultShift, PageRequest pageRequest, int minAbsentLateParam, int maxAbsentLateParam) {
		return null;
	}

	/**
	 * Counts the rows getEventLogReport pages over, using the same inner select and filters
	 * without the device, editor and appointment detail columns; the two WHERE clauses must change
	 * together for page totals to match the pages.
	 */
	@Override
	public Long getEventLogReportCount(Long customerId, Long groupId, Long personId, Long taskId, Long appointmentId, Long rosterId, boolean errorOnly, Date from, Date to, Long dayStart, boolean shiftStartGrouping, List<EventType> eventTypes, Person.PersonType personType) {

		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);

		// Each EventType is bound by its index; the list goes into CO.event_type IN
		// (:eventtypesParam), which JPA expands to one placeholder per element.
		List<Integer> eventTypesParameter = eventTypes.stream().map(EventType::getIndex).collect(Collectors.toList());

		// For an event_type 1 row, CheckinIndex is the id of the row whose next_event points to
		// it; for an event_type 0 row, CheckoutIndex is its own next_event. Either is NULL when
		// the partner is missing, which is what errorOnly selects; rows of any other type get
		// their own id in both and are never errors. The membership joins and group condition
		// appear only when personId <= 0 and groupId > 0. shiftStartGrouping decides whether
		// shift_start or the zone-adjusted event time is tested against the window.
		String Qry1 = "SELECT count(*) \n " +
				"FROM " +
				" (SELECT CO.event_id,\n" +
				"         CO.event_time_zone,\n" +
				"         CO.event_time AS event_time,\n" +
				"         CO.shift_start,\n" +
				"         CO.event_type,\n" +
				"           (CASE WHEN CO.event_type=1 THEN NULL ELSE CO.next_event END) next_event, \n" +
				"           (CASE WHEN CO.event_type=0 THEN NULL ELSE CI.event_id END) previous_event,\n" +
                "   		CO.latitude,\n"+
                "          CO.longitude,\n"+
                "          CO.address,\n" +
				"          CO.description,\n" +
				"          CO.event_origin,\n" +
				"          CDE.data_json AS event_customdata ,\n" +
				"          P.person_id,\n" +
				"          P.employee_code,\n" +
				"          P.first_name,\n" +
				"          P.last_name,\n" +
				"          P.email,\n" +
				"          P.primary_telephone,\n" +
				"          P.address1,\n" +
				"          P.address2,\n" +
				"          P.city,\n" +
				"          P.country,\n" +
				"          P.state_province_region,\n" +
				"          P.zip_or_postal_code,\n" +
				"          P.is_blocked,\n" +
				"          CDU.data_json AS customdata,\n" +
				"          CO.task_id,\n" +
				"          T.name AS task_name,\n" +
				"          CO.device_mode ,\n" +
				"          DG.group_id AS device_group_id,\n" +
				"          DG.group_code AS device_group_code,\n" +
				"          DG.description AS device_group_description,\n" +
				"          (CASE WHEN DG.group_id IS NOT NULL AND DG.deleted_date IS NOT NULL THEN 1 ELSE 0 END) device_group_deleted ,\n" +
				"          RG.group_id AS restriction_group_id,\n" +
				"          RG.group_code AS restriction_group_code,\n" +
				"          RG.description AS restriction_group_description,\n" +
				"          (CASE WHEN RG.group_id IS NOT NULL AND RG.deleted_date IS NOT NULL THEN 1 ELSE 0 END) restriction_group_deleted ,\n" +
				"           (CASE WHEN CO.event_type=1 THEN CI.event_id ELSE CO.event_id END) CheckinIndex, \n" +
				"               (CASE WHEN CO.event_type=0 THEN CO.next_event ELSE CO.event_id END) CheckoutIndex " +
				"  FROM eventlog CO   \n" +
				"  INNER JOIN person P ON CO.person_id=P.person_id\n" +
				"  LEFT JOIN customdata CDU ON P.custom_data_id = CDU.custom_data_id\n" +
				(personId <= 0 && groupId > 0 ? " INNER JOIN user_group_membership UGM ON P.person_id=UGM.\"member\" INNER JOIN usergroup UG ON UGM.assigned_group_id=UG.group_id " : "") +
				" LEFT JOIN task T ON CO.task_id=T.task_id " +
				"    LEFT JOIN usergroup DG ON CO.device_group_id = DG.group_id\n" +
				"  LEFT JOIN usergroup RG ON CO.restriction_group_id = RG.group_id\n" +
				"  LEFT JOIN customdata CDE ON CO.custom_data_id = CDE.custom_data_id\n" +
				"  LEFT JOIN eventlog CI ON CO.event_id=CI.next_event\n" +
				"  LEFT JOIN visitor_appointments VA ON CO.visit_appointment  = VA.id " +
				"    LEFT JOIN roster_item VA_RI ON VA.attendant_roster_item_id  = VA_RI.roster_item_id " +
				"  WHERE CO.is_deleted=0\n" +
				(rosterId > 0 ? " AND VA_RI.roster_id = :rosterParam" : " ") +
				(appointmentId > 0 ? " AND VA.id = :appointmentParam" : "") +
                " AND CO.event_type IN(:eventtypesParam) " +
				"    AND P.is_deleted =0\n" +
				"    AND P.customer_id= :customerParam \n" +
				"    AND (CASE WHEN :shiftStartGroupingParam = 1 THEN CO.shift_start ELSE (CO.event_time + numToDSInterval(CO.event_time_zone, 'second')) END) BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))" +
				(personId > 0 ? " AND P.person_id=:personParam " : "") +
				" AND P.person_type ='"+ personType.name() + "'" +
				(personId <= 0 && groupId > 0 ? " AND UGM.assigned_group_id=:groupParam AND UGM.end_date IS NULL AND UG.deleted_date IS NULL " : "") +
                ( taskId == 0 ? " AND T.task_id IS NULL " :
                        taskId > 0 ? " AND T.task_id = :taskParam AND T.is_deleted=0 " : "")+
				") "+(errorOnly ? " WHERE CheckinIndex IS NULL OR CheckoutIndex IS NULL " : "");

    	Query nativeQuery = entityManager.createNativeQuery(Qry1);

		nativeQuery
				.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam)
				.setParameter("dayStartParam", dayStart)
				.setParameter("shiftStartGroupingParam", shiftStartGrouping)
				.setParameter("customerParam", customerId)
                .setParameter("eventtypesParam", eventTypesParameter);

		if (taskId > 0) {
			nativeQuery.setParameter("taskParam", taskId);
		}
		if (rosterId > 0) {
			nativeQuery.setParameter("rosterParam", rosterId);
		}
		if (appointmentId > 0) {
			nativeQuery.setParameter("appointmentParam", appointmentId);
		}
		// Mirrors the fragment rule: personParam takes precedence, and groupParam is bound only
		// when no person was given.
		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		} else if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}

		return Long.parseLong(nativeQuery.getSingleResult().toString());
	}

	/**
	 * Pages the event rows that getEventLogReportCount counts, adding device, editor, creation and
	 * modification time and visitor appointment columns. The inner select is filtered, cut to
	 * unpaired rows when errorOnly is set and ordered by event_time; ROWNUM is taken one level
	 * above that ordered select, so rowIndex follows event time, and the outer level keeps
	 * rowIndex above offset and up to count.
	 */
	@Override
	public List<EventlogView> getEventLogReport(Long customerId, Long groupId, Long personId, Long taskId, Long appointmentId, Long rosterId, boolean errorOnly, Date from, Date to, Long offset, Long count, Long dayStart, boolean shiftStartGrouping, List<EventType> eventTypes, Person.PersonType personType) {
        List<Integer> eventTypesParameter = eventTypes.stream().map(EventType::getIndex).collect(Collectors.toList());

		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);

		// person_type is compared with the enum constant name inlined as a quoted literal, so rows
		// whose person_type is NULL are not listed here or counted by getEventLogReportCount,
		// which uses the same test.
		String Qry1 = "SELECT T.* FROM (\n" +
				"SELECT T.*, rowNum as rowIndex FROM (" +
				"SELECT * FROM " +
				" (SELECT CO.event_id," +
				"         CO.event_time_zone," +
				"         TO_TIMESTAMP(co.event_time," +
				"                      'DD-MON-RR HH.MI.SSXFF AM') AS event_time," +
				"          TO_TIMESTAMP(co.shift_start," +
				"                       'DD-MON-RR HH.MI.SSXFF AM') AS shift_start," +
				"          CO.event_type," +
				"            (CASE WHEN CO.event_type=1 THEN NULL ELSE CO.next_event END) next_event, " +
				"             (CASE WHEN CO.event_type=0 THEN NULL ELSE CI.event_id END) previous_event," +
                "   		CO.latitude,"+
                "           CO.longitude,"+
               	"           CO.address,"+
				"           CO.description," +
				"           CO.event_origin," +
                "           CO.location_source," +
				"           CO.sensor_data," +
				"           CDE.data_json AS event_customdata ," +
				"           P.person_id," +
				"           P.employee_code," +
				"           P.first_name," +
				"           P.last_name," +
				"           P.email," +
				"           P.primary_telephone," +
				"           P.address1," +
				"           P.address2," +
				"           P.city," +
				"           P.country," +
				"           P.state_province_region," +
				"           P.zip_or_postal_code," +
				"           P.is_blocked," +
				"           CDU.data_json AS customdata," +
				"           CO.task_id," +
				"           T.name AS task_name," +
				"           CO.device_mode ," +
				"           DG.group_id AS device_group_id," +
				"           DG.group_code AS device_group_code," +
				"           DG.description AS device_group_description," +
				"           (CASE WHEN DG.group_id IS NOT NULL AND DG.deleted_date IS NOT NULL THEN 1 ELSE 0 END) device_group_deleted ,\n" +
                "           RG.group_id AS restriction_group_id," +
				"           RG.group_code AS restriction_group_code," +
				"           RG.description AS restriction_group_description," +
				"           (CASE WHEN RG.group_id IS NOT NULL AND RG.deleted_date IS NOT NULL THEN 1 ELSE 0 END) restriction_group_deleted ,\n" +
				" 			CO.editor AS editor, CO.editor_role AS editor_role, " +
				" 			 TO_TIMESTAMP(CO.created_at, 'DD-MON-RR HH.MI.SSXFF AM') AS event_created_at, " +
				" TO_TIMESTAMP(CO.modified_at," +
				"              'DD-MON-RR HH.MI.SSXFF AM') AS event_modified_at, " +
				"            (CASE WHEN CO.event_type=1 THEN CI.event_id ELSE CO.event_id END) CheckinIndex, " +
				"                 (CASE WHEN CO.event_type=0 THEN CO.next_event ELSE CO.event_id END) CheckoutIndex, " +
				"              DEV.device_code AS device_code, DEV.description AS device_description, DEV.operating_system AS device_os, DEV.application AS device_application," +
				" VA.id AS appointment_id, TO_TIMESTAMP(VA.appointment_start, 'DD-MON-RR HH.MI.SSXFF AM')  AS appointment_start, TO_TIMESTAMP(VA.appointment_end, 'DD-MON-RR HH.MI.SSXFF AM')  AS appointment_end, VA.time_zone AS appointment_timezone, VA.slot_index AS appointment_slot_index, VA.sequence_index AS appointment_sequence_index, VA_J.job_name  AS scenario_name, VA_R.roster_name  AS schedule_name, VA_LOC.name AS job_location_name, VA_RI.slot_time AS slot_time, VA_RI.slot_occupancy  AS slot_occupancy  " +
				"   FROM eventlog CO   " +
				"      INNER JOIN person P ON CO.person_id=P.person_id" +
				"   LEFT JOIN customdata CDU ON P.custom_data_id = CDU.custom_data_id " +
				(personId <= 0 && groupId > 0 ? " INNER JOIN user_group_membership UGM ON P.person_id=UGM.\"member\" INNER JOIN usergroup UG ON UGM.assigned_group_id=UG.group_id " : "") +
				" LEFT JOIN task T ON CO.task_id=T.task_id " +
				"    LEFT JOIN usergroup DG ON CO.device_group_id = DG.group_id" +
                "   LEFT JOIN usergroup RG ON CO.restriction_group_id = RG.group_id" +
                "   LEFT JOIN customdata CDE ON CO.custom_data_id = CDE.custom_data_id" +
				"   LEFT JOIN eventlog CI ON CO.event_id=CI.next_event" +
				"   LEFT JOIN device DEV ON CO.device_id=DEV.device_id" +
				"   LEFT JOIN visitor_appointments VA ON CO.visit_appointment  = VA.id " +
				"    LEFT JOIN roster_item VA_RI ON VA.attendant_roster_item_id  = VA_RI.roster_item_id  " +
				"    LEFT JOIN roster VA_R ON VA_RI.roster_id  = VA_R.roster_id " +
				"    LEFT JOIN visit_job VA_J ON VA.visit_job_id  = VA_J.id " +
				"    LEFT JOIN physical_locations VA_LOC  ON VA_RI.job_location_id  = VA_LOC.id   " +

				"   WHERE CO.is_deleted=0 " +
				(rosterId > 0 ? " AND VA_R.roster_id = :rosterParam" : " ") +
				(appointmentId > 0 ? " AND VA.id = :appointmentParam" : "") +
                " AND CO.event_type IN(:eventtypesParam) " +
				"    AND P.is_deleted =0  " +
                "    AND P.customer_id= :customerParam  " +
                "      AND (CASE WHEN :shiftStartGroupingParam = 1 THEN CO.shift_start ELSE (CO.event_time + numToDSInterval(CO.event_time_zone, 'second')) END) BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(86399, 'second'))" +
                (personId > 0 ? " AND P.person_id=:personParam " : "") +
				" AND P.person_type ='"+ personType.name() + "'" +
				(personId <= 0 && groupId > 0 ? " AND UGM.assigned_group_id=:groupParam AND UGM.end_date IS NULL  AND UG.deleted_date IS NULL " : "") +
				( taskId == 0 ? " AND T.task_id IS NULL " :
				taskId > 0 ? " AND T.task_id = :taskParam AND T.is_deleted=0 " : "")+
				") "+(errorOnly ? " WHERE CheckinIndex IS NULL OR CheckoutIndex IS NULL " : "")+
				" ORDER BY event_time )T)T\n" +
				"WHERE rowIndex > :offsetParam AND rowIndex <= :countParam ";

		Query nativeQuery = entityManager.createNativeQuery(Qry1, "EventLogViewMapping1");
		nativeQuery.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam)
				.setParameter("offsetParam", offset)
				.setParameter("countParam", count)
				.setParameter("dayStartParam", dayStart)
				.setParameter("shiftStartGroupingParam", shiftStartGrouping)
				.setParameter("customerParam", customerId)
                .setParameter("eventtypesParam", eventTypesParameter);

		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		} else if (groupId > 0) {
			nativeQuery.setParameter("groupParam", groupId);
		}
        if (taskId > 0){
            nativeQuery.setParameter("taskParam", taskId);
        }
		if (rosterId > 0) {
			nativeQuery.setParameter("rosterParam", rosterId);
		}
		if (appointmentId > 0) {
			nativeQuery.setParameter("appointmentParam", appointmentId);
		}

		return nativeQuery.getResultList();
	}

	/**
	 * Returns one row for every cloud_date between from and to with the number of matching events
	 * and of unpaired events counted on that day; NVL turns days without events into zeros.
	 */
	@Override
    public List<ErrorEventLogView> getEventLogReportDailyCount(Long customerId, Long groupId, Long personId, Person.PersonType personType, Long taskId, Date from, Date to, Long dayStart, boolean shiftStartGrouping) {
        String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
        String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);

        // event_date moves the chosen time back by dayStart seconds before TRUNC, so early-morning
        // events belong to the previous day: with dayStart 14400, an event at 02:00 local becomes
        // 22:00 the day before. error_event marks event_type 0 or 1 rows that no row points to
        // through next_event and whose own next_event has no row. EMPLOYEE also matches a NULL
        // person_type. The window ends at toParam plus 86399 + dayStart seconds, 100799 in that
        // example, so the last shifted day is complete.
        String qry = " SELECT CAST(CD.cloud_date as DATE) AS event_day, NVL(E.event_count, 0) AS event_count, NVL(E.error_count, 0) AS error_count FROM " +
                "cloud_date_table CD " +
                "LEFT JOIN " +
                "(SELECT evt.event_date , COUNT(evt.event_id) AS event_count, SUM(evt.error_event) AS error_count " +
                "  FROM ( SELECT" +
                "    TRUNC(CASE WHEN :shiftStartGroupingParam = 1 THEN TO_TIMESTAMP((CO.shift_start + numToDSInterval((-:dayStartParam), 'second')),'DD-MON-RR HH.MI.SSXFF AM') " +
                "           ELSE TO_TIMESTAMP((CO.event_time + numToDSInterval((CO.event_time_zone - :dayStartParam), 'second')),'DD-MON-RR HH.MI.SSXFF AM') END) AS event_date, "+
                " CO.event_id, "+
                " (CASE WHEN (CO.event_type < 2 AND CI.event_id IS NULL AND COUT.event_id IS NULL) THEN 1 ELSE 0 END) AS error_event " +
                "  FROM eventlog CO " +
                "  INNER JOIN person P ON CO.person_id=P.person_id\n" +
                (personId <= 0 && groupId > 0 ? " INNER JOIN user_group_membership UGM ON P.person_id=UGM.\"member\" INNER JOIN usergroup UG ON UGM.assigned_group_id=UG.group_id " : "") +
                "  LEFT JOIN task T ON CO.task_id=T.task_id\n" +
                "  LEFT JOIN eventlog CI ON CO.event_id=CI.next_event " +
                "  LEFT JOIN eventlog COUT ON CO.next_event=COUT.event_id " +
                " WHERE CO.is_deleted=0\n" +
                "    AND P.is_deleted =0\n" +
                "    AND P.customer_id= :customerParam \n" +
                (personId > 0 ? " AND P.person_id=:personParam " : "") +
				" AND ((:persontypeparam = 'EMPLOYEE' AND P.person_type IS NULL ) OR (P.person_type = :persontypeparam)) " +
                (personId <= 0 && groupId > 0 ? " AND UGM.assigned_group_id=:groupParam AND UGM.end_date IS NULL  " +
                "  AND UG.deleted_date IS NULL " : "") +
                (taskId == 0 ? " AND T.task_id IS NULL " :
                        taskId > 0 ? " AND T.task_id = :taskParam AND T.is_deleted=0 " : "")+
                "    AND (CASE WHEN :shiftStartGroupingParam = 1 THEN CO.shift_start ELSE (CO.event_time + numToDSInterval(CO.event_time_zone, 'second')) END) BETWEEN (TO_TIMESTAMP(:fromParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval(:dayStartParam, 'second')) AND (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss') + numToDSInterval((86399+ :dayStartParam ), 'second'))\n" +
                "    ) evt GROUP BY evt.event_date) E " +
                " ON CAST(CD.cloud_date AS DATE) = E.event_date WHERE CAST(CD.cloud_date AS DATE) BETWEEN TO_TIMESTAMP"+
				"(:fromParam,'yyyy-mm-dd hh24:mi:ss') AND (TO_TIMESTAMP(:toParam,'yyyy-mm-dd hh24:mi:ss')) "+
                "ORDER BY CD.cloud_date ";

        Query nativeQuery = entityManager.createNativeQuery(qry, "ErrorEventLogViewSQLiteMapping");
        nativeQuery
                .setParameter("fromParam", fromParam)
                .setParameter("toParam", toParam)
                .setParameter("dayStartParam", dayStart)
                .setParameter("shiftStartGroupingParam", shiftStartGrouping)
                .setParameter("customerParam", customerId)
				.setParameter("persontypeparam", personType.name());

        // Same precedence as the fragments: a person filter replaces the group filter.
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

	@Override
	public List<BillView> getBillingProcedure(Long customerId, Date to) {
		return null;
	}

	/**
	 * Uses the repository specification instead of native SQL and returns the matching rows
	 * ordered by eventTime ascending.
	 */
	@Override
	public List<Eventlog> getAttendanceEventLogsOfTheInstance(Eventlog eventlog) {
		return eventlogRepository.findAll(EventlogSpecs.isSameShiftInstanceAttendanceLog(eventlog),
				Sort.by(Sort.Direction.ASC, "eventTime"));
	}

	/**
	 * Counts the distinct person and period pairs over the person-day calendar, using the same
	 * bucket formulas as getWorkHourReport. The calendar here runs from fromParam to toParam
	 * exactly, without the dayStart offset or end-of-day extension the report uses, and no task
	 * condition is applied.
	 */
	@Override
	public Long getWorkHourReportCount(Long customerId, String groupIds, Long personId, Date from, Date to, Long period) {
		String fromParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
		String toParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);

		// Default for any period value other than 1, 2 or 3: one period per day.
		String periodQuery = " CAST(cloud_date AS date) AS period ";

		if (period == 1) {
			periodQuery = " TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss') + TRUNC((CAST(cloud_date as DATE)-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'))/7)*7 AS period ";
		}
		if (period == 2) {
			periodQuery = " ADD_MONTHS(TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'),TRUNC(MONTHS_BETWEEN(CAST(cloud_date AS date), TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')))) AS period ";
		}
		// period 3 computes the range length in SQL as toParam - fromParam + 1 days instead of
		// inlining it; for bounds 29 days apart at the same time of day that is 30, so every day
		// falls in one bucket.
		if (period == 3) {
			periodQuery = " TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss') + (TRUNC(((CAST(cloud_date AS date) -TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss'))) / (TO_DATE(:toParam,'yyyy-mm-dd hh24:mi:ss')-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss') + 1)))*((TO_DATE(:toParam,'yyyy-mm-dd hh24:mi:ss')-TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss')) + 1) AS period ";
		}

		// GROUP BY person_id, period collapses each person's days into one row per bucket, and the
		// outer COUNT(*) counts those rows.
		String personQuery = "SELECT t.* FROM" +
				"( SELECT PA.person_id, "
				.concat(periodQuery)
				.concat(" \n" +
						"FROM person PA\n" +
						"CROSS JOIN cloud_date_table PC\n" +
						"WHERE PA.customer_id = :customerParam\n" +
						"  AND PA.is_deleted = 0\n" +
						"  AND PC.cloud_date BETWEEN TO_TIMESTAMP(:fromParam, 'yyyy-mm-dd hh24:mi:ss') AND TO_TIMESTAMP(:toParam, 'yyyy-mm-dd hh24:mi:ss')\n" +
						") t " +
						"GROUP BY person_id,\n" +
						"         period ");

		// A positive personId takes precedence over groupIds; personParam is bound below under the
		// same condition.
		if (personId > 0) {

			personQuery = "SELECT t.* FROM( SELECT PA.person_id, "
					.concat(periodQuery)
					.concat(" \n" +
							"FROM person PA\n" +
							"CROSS JOIN cloud_date_table PC\n" +
							"WHERE PA.customer_id = :customerParam\n" +
							"  AND PA.is_deleted = 0\n" +
							"  AND PA.person_id = :personParam\n" +
							"  AND PC.cloud_date BETWEEN TO_TIMESTAMP(:fromParam, 'yyyy-mm-dd hh24:mi:ss') AND TO_TIMESTAMP(:toParam, 'yyyy-mm-dd hh24:mi:ss')\n" +
							") t " +
							"GROUP BY person_id,\n" +
							"         period ");

		} else {
			// Only current memberships in the listed groups count; a person in several listed
			// groups yields duplicate day rows, which the GROUP BY collapses into one per bucket.
			if (!groupIds.contains("-1")) {
				// The group id list is inlined into the SQL, so only digits, commas and minus signs are kept
				String safeGroupIds = groupIds.replaceAll("[^0-9,\\-]", "");
				personQuery = "SELECT t.* FROM( SELECT PA.person_id, "
						.concat(periodQuery)
						.concat(" \n" +
								"FROM person PA\n" +
								"INNER JOIN user_group_membership PB ON PA.person_id = PB.\"member\"\n" +
								"AND PB.end_date IS NULL\n" +
								"CROSS JOIN cloud_date_table PC\n" +
								"WHERE PA.customer_id = :customerParam\n" +
								"  AND PA.is_deleted = 0\n" +
								"  AND PB.assigned_group_id in (" + safeGroupIds + ")\n" +
								"  AND PB.end_date IS NULL\n" +
								"  AND PC.cloud_date BETWEEN TO_TIMESTAMP(:fromParam, 'yyyy-mm-dd hh24:mi:ss') AND TO_TIMESTAMP(:toParam, 'yyyy-mm-dd hh24:mi:ss')\n" +
								") t " +
								"GROUP BY person_id,\n" +
								"         period ");
			}
		}

		String query = " SELECT COUNT(*) FROM ( ".concat(personQuery).concat( " )");

		Query nativeQuery = entityManager.createNativeQuery(query);
		nativeQuery.setParameter("customerParam", customerId)
				.setParameter("fromParam", fromParam)
				.setParameter("toParam", toParam);

		if (personId > 0) {
			nativeQuery.setParameter("personParam", personId);
		}

		return Long.parseLong(nativeQuery.getSingleResult().toString());
	}

	/**
	 * Pages employees of a customer (person_type NULL or EMPLOYEE) with their current group
	 * memberships, optionally only current members of groupId and optionally including deleted
	 * persons.
	 */
	@Override
	public List<PersonView> getPersonReport(Long customerId, long groupId, boolean includeDeleted, PageRequest pageRequest) {
		// offset and count bound a ROWNUM window rather than size it: page 2 with page size 25
		// gives offset 50 and count 75, keeping rows 51 to 75.
		Long offset = (long) pageRequest.getPageNumber() * pageRequest.getPageSize();
		Long count = (long) pageRequest.getPageNumber() * pageRequest.getPageSize() + pageRequest.getPageSize();

		String groupQuery = "";
		// Restricts to current members of groupId; groupParam is bound below under the same
		// condition.
		if (groupId > 0) {
			groupQuery = " INNER JOIN user_group_membership UGM ON P.person_id = UGM.\"member\" AND UGM.end_date IS NULL AND UGM.assigned_group_id = :groupParam ";
		}

		String whereQuery = " WHERE P.customer_id = :customerParam AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')";
		String isDeletedQuery = "";
		if (!includeDeleted) {
			isDeletedQuery = " AND P.is_deleted = 0 ";
		}
		// Closes the three selects opened in userDetail: memberships with end_date NULL are joined
		// and grouped per person (P_G), person and custom data are joined back, and the outer
		// level keeps the rowIndex window. A person with no membership row still passes, since the
		// unmatched end_date reads as NULL.
		String leftJoinQuery = " ) P LEFT JOIN user_group_membership UGM ON P.person_id = UGM.\"member\" LEFT JOIN usergroup G ON UGM.assigned_group_id = G.group_id WHERE UGM.end_date IS NULL GROUP BY P.person_id) P_G LEFT JOIN person P ON P_G.person_id = P.person_id LEFT JOIN customdata CD ON P.custom_data_id = CD.custom_data_id  ) N WHERE rowIndex > :offsetParam AND rowIndex <= :countParam ";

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
	 * Runs the count query first and the page query only when the count is positive, and returns a
	 * PageData with a one-based page number and the number of pages.
	 */
	@Override
	public PageData<PersonDTO> getUpdatedPersons(long customerId, long groupId, Date updateAfter, long personId, PageRequest pageRequest) {

		Long offset = (long) pageRequest.getPageNumber() * pageRequest.getPageSize();
		// Unlike getPersonReport, count here is the page size, so the updatedPersons SQL has to
		// treat countParam as a row count, not an upper index.
		Long count = (long) pageRequest.getPageSize();
		String updateAfterParam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, updateAfter);

		Query countQuery = entityManager.createNativeQuery(updatedPersonsCount);
		countQuery.setParameter("customerparam", customerId);
		countQuery.setParameter("groupparam", groupId);
		countQuery.setParameter("update_after", updateAfterParam);
		countQuery.setParameter("person_id", personId);
		// The read-only hint tells Hibernate not to keep snapshots of loaded entities for dirty
		// checking, since these queries only read.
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
			// Failures are logged with TAG and rethrown unchanged.
			try {
				result = nativeQuery.getResultList();
			} catch (PersistenceException e) {
				LoggerUtil.logError(TAG, "Failed to Query", e);
				throw e;
			}
		}

		// The page count is a ceiling division: 51 rows with page size 25 gives 1 + 50/25 = 3, and
		// no rows gives 0 without dividing. The page number is returned one-based.
		return new PageData<>(result, pageRequest.getPageNumber() + 1, pageRequest.getPageSize(), resultCount == 0 ? 0 : (1 + (resultCount - 1) / pageRequest.getPageSize()));

	}

	@Override
	public void upgradeToVersion1() {
	}

	@Override
	public void upgradeToVersion2() {
	}

	@Override
	public void upgradeToVersion3() {
	}

	@Override
	public void upgradeToVersion4() {
	}

	@Override
	public void upgradeToVersion5() {
	}

	@Override
	public void upgradeToVersion6() {
	}

	@Override
	public void upgradeToVersion7() {
	}

	@Override
	public void upgradeToVersion8() {
	}


	@Override
	public void upgradeToVersion9() {
	}

	@Override
	public void upgradeToVersion10() {
	}

	@Override
	public void upgradeToVersion11() {
	}

	@Override
	public void upgradeToVersion12() {
	}

	@Override
	public void upgradeToVersion13() {
	}

	@Override
	public void upgradeToVersion14() {
	}

	@Override
	public void upgradeToVersion15() {
	}

	@Override
	public void upgradeToVersion16() {
	}

	@Override
	public void upgradeToVersion17() {
	}

	@Override
	public void upgradeToVersion18() {
	}

	@Override
	public void upgradeToVersion19() {
	}

	/**
	 * Changes customdata.data_json and notification.html_message to CLOB by adding a CLOB column,
	 * copying the data, dropping the old column and renaming the new one to the old name, so the
	 * columns keep their names. Each table runs in its own callback and no exception is caught
	 * here, so a failure propagates to the caller.
	 */
	@Override
	public void upgradeToVersion20() {

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {

			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
			    // Oracle commits each DDL statement on its own, so a failure in a later statement
			    // does not undo the earlier ones; a rerun after a partial run meets an existing
			    // data_json_temp column.
			    entityManager.createNativeQuery(" ALTER TABLE customdata ADD (data_json_temp CLOB) ").executeUpdate();
			    entityManager.createNativeQuery(" UPDATE customdata SET data_json_temp = data_json ").executeUpdate();
			    entityManager.createNativeQuery(" ALTER TABLE customdata DROP COLUMN data_json ").executeUpdate();
			    entityManager.createNativeQuery(" ALTER TABLE customdata RENAME COLUMN data_json_temp TO data_json ").executeUpdate();
			}
		});

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {

			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
			    entityManager.createNativeQuery(" ALTER TABLE notification ADD (html_message_temp CLOB) ").executeUpdate();
			    entityManager.createNativeQuery(" UPDATE notification SET html_message_temp = html_message ").executeUpdate();
			    entityManager.createNativeQuery(" ALTER TABLE notification DROP COLUMN html_message ").executeUpdate();
			    entityManager.createNativeQuery(" ALTER TABLE notification RENAME COLUMN html_message_temp TO html_message ").executeUpdate();
			}
		});

	}

	/**
	 * Drops visit.visit_custom_data_json; any failure, such as the column already being absent, is
	 * logged and the method returns normally.
	 */
	@Override
	public void upgradeToVersion21() {
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {

				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					entityManager.createNativeQuery(" ALTER TABLE visit DROP COLUMN visit_custom_data_json ").executeUpdate();
				}
			});
		} catch (Exception e) {
			LoggerUtil.log(TAG, "Query execution failed");
		}
	}

	@Override
	public void upgradeToVersion22() {
		// Rows without a task and with a negative work_hours get work_hours set to their
		// shift_span_seconds; rows with a task or a non-negative value are left untouched. Any
		// failure is logged and the method returns normally.
		String updateInvalidWorkHourRecords = "UPDATE eventlog  SET work_hours = shift_span_seconds  WHERE task_id  IS NULL AND work_hours  < 0";
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {

				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					entityManager.createNativeQuery(updateInvalidWorkHourRecords).executeUpdate();
				}
			});
		} catch (Exception e) {
			LoggerUtil.log(TAG, "Query execution failed");
		}
	}

	@Override
	public void upgradeToVersion23() {

		// Replaces the old text values of peripheralconfiguration.events and
		// externalexecutable.trigger_on with the number passed to String.format next to each
		// value, written into allowed_events and triggeron_events; rows with other text values
		// stay as they are. Only these constants are formatted in. All seven updates share one
		// transaction, so a failure rolls them all back before it is logged.
		String updateAllowedEvents = "UPDATE peripheralconfiguration  SET allowed_events = %d  WHERE peripheral_configuration_id IN (SELECT peripheral_configuration_id FROM peripheralconfiguration WHERE events = '%s')";
		String updatetriggerOnEvents = "UPDATE externalexecutable  SET triggeron_events = %d  WHERE external_executable_id IN (SELECT external_executable_id FROM externalexecutable WHERE trigger_on = '%s')";
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {

				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					entityManager.createNativeQuery(String.format(updateAllowedEvents, 3, "ANY")).executeUpdate();
					entityManager.createNativeQuery(String.format(updateAllowedEvents, 1, "CHECK_IN")).executeUpdate();
					entityManager.createNativeQuery(String.format(updateAllowedEvents, 2, "CHECK_OUT")).executeUpdate();
					entityManager.createNativeQuery(String.format(updatetriggerOnEvents, 15, "ANY")).executeUpdate();
					entityManager.createNativeQuery(String.format(updatetriggerOnEvents, 1, "CHECK_IN")).executeUpdate();
					entityManager.createNativeQuery(String.format(updatetriggerOnEvents, 2, "CHECK_OUT")).executeUpdate();
					entityManager.createNativeQuery(String.format(updatetriggerOnEvents, 8, "UNIDENTIFIED")).executeUpdate();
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
	}
	@Override
	public void upgradeToVersion26() {
	}

	/**
	 * Creates six indexes, each in its own transaction, so a failure on one, for example because
	 * it already exists, is logged and the loop goes on with the next. The same message is logged
	 * whatever the cause of the failure.
	 */
	@Override
	public void addIndexes() {
		String indexEventlogEventTime = " CREATE INDEX eventlog_event_time on eventlog(event_time) ";
		String indexEventlogNextEvent = " CREATE INDEX eventlog_nextevent  on eventlog (next_event) ";
		String indexEventlogShiftStart = " CREATE INDEX eventlog_shiftstart  on eventlog (shift_start) ";
		String indexFileDataDataId = " CREATE INDEX filedata_data_id on filedata(data_id) ";
		String indexFileDataDirectory = " CREATE INDEX filedata_directory on filedata(file_data_directory) ";
		String indexFileData = " CREATE INDEX filedata_index  on filedata (customer_id, file_data_directory, data_id) ";

		String[] createIndexes = { indexEventlogEventTime, indexEventlogNextEvent, indexEventlogShiftStart, indexFileDataDataId, indexFileDataDirectory, indexFileData };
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

	/**
	 * Returns SQL text for the caller to run with :customerParam bound; the name column is quoted
	 * as an identifier.
	 */
	@Override
	public String getBackupCustomerQuery() {
		return "SELECT  " +
				"\"name\",company,address1,address2,city,country,state_province_region,zip_or_postal_code,phone_no,mobileno,email from customer where customer_id = :customerParam";
	}

	/**
	 * Only current memberships (end_date IS NULL) of the customer are exported.
	 */
	@Override
	public String getBackupMembershipQuery() {
		return " SELECT user_group_membership_id,start_date,end_date,assigned_group_id,\"member\"" +
				" FROM user_group_membership " +
				" WHERE end_date IS NULL AND customer_id = :customerParam";
	}

	/**
	 * Only non-deleted holidays of the customer are exported; the description and date columns are
	 * quoted identifiers.
	 */
	@Override
	public String getBackupHolidayQuery() {
		return "SELECT \"description\",\"date\",holiday_configuration_id FROM holiday WHERE is_deleted = 0 AND customer_id = :customerParam ";
	}

	/**
	 * Excluded leave days are identified through their leave's system_id, and only days belonging
	 * to non-deleted leaves of the customer are exported.
	 */
	@Override
	public String getBackupExcludedLeaveDayQuery() {
		return "SELECT lam.system_id, \"date\", exclude_type FROM excluded_leave_day eld INNER JOIN leave_and_mission lam on eld.leave_id=lam.leave_id WHERE lam.is_deleted = 0 AND lam.customer_id = :customerParam ";
	}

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

	/**
	 * The report queries find calendar days only in cloud_date_table, so the dates saved here
	 * bound which days they can report.
	 */
	@Override
	public void saveCloudDates(List<CloudDateTable> cloudDates) {
		cloudDateTableRepository.saveAll(cloudDates);
	}

	@Override
	public List<EventlogPairView> getEventlogPairViewsForCustomerPersonAndDate(Customer customer, UserGroup userGroup, Person person, Person.PersonType personType, Date eventsAfter) {
		String query = eventlogPairQuery;
		// String.replace substitutes every occurrence of the token. With a group, persons are
		// limited to members of that group, whether or not the membership has ended, and the
		// fragment brings in :groupparam, which is bound below only in that case.
		query = query.replace(":GROUP_FILTER", userGroup != null ? " AND P.person_id IN (SELECT DISTINCT p.person_id FROM person p INNER JOIN user_group_membership ugm ON p.person_id = ugm.\"member\" WHERE ugm.assigned_group_id = :groupparam AND p.customer_id = :customerparam)" : "");
		// A given person adds a person_id condition. A NULL or EMPLOYEE personType matches persons
		// whose type is NULL or EMPLOYEE; any other type matches VISITOR only.
		query = query.replace(":PERSON_FILTER", (person != null ? "AND P.person_id = :personparam" : "") + (personType == null || personType == Person.PersonType.EMPLOYEE ? " AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')" : " AND P.person_type = 'VISITOR'"));
		Query nativeQuery = entityManager.createNativeQuery(query, "EPVMapping");
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		// A null eventsAfter binds the epoch, Date(0), so every event after the epoch qualifies.
		nativeQuery.setParameter("fromparam", eventsAfter == null ? new Date(0) : eventsAfter);
		if (userGroup != null) {
			nativeQuery.setParameter("groupparam", userGroup.getGroupId());
		}
		if (person != null) {
			nativeQuery.setParameter("personparam", person.getPersonId());
		}

        // A PersistenceException that isCause traces to an SQLException with the message ResultSet
        // closed is dropped and the list is returned empty, because getResultList threw before
        // addAll ran; any other PersistenceException propagates.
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
	 * Lists non-deleted persons of the customer with the given person type, together with the
	 * time, zone and type of their latest event after a bound.
	 */
	@Override
	public List<ActivePerson> getActivePersonsAfter(Date after, Person.PersonType personType, Customer customer) {
		String joinQuery = " INNER JOIN ";
		// Without a bound, events of the last seven days are examined and the LEFT JOIN keeps
		// persons without such events, with NULL event columns; with a bound, the INNER JOIN keeps
		// only persons who have an event after it.
		if (after == null) {
			after = DateUtil.addDays(new Date(), -7);
			joinQuery = " LEFT JOIN ";
		}

		// MAX_EVENT finds each person's latest event time after the bound; joining it back to
		// eventlog on person and time returns that row, or several rows when a person has more
		// than one event at that exact time. customdata is always NULL here. person_type must
		// equal the enum name, so persons with a NULL type are not listed.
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
				" (\t\t  SELECT E.* FROM ( SELECT MAX(E.event_time) AS event_time, E.person_id FROM eventlog E INNER JOIN person P ON E.person_id = P.person_id WHERE E.event_time > TO_DATE(:fromparam,'yyyy-mm-dd hh24:mi:ss') AND " +
				" P.customer_id = :customerparam AND " +
				" E.is_deleted != 1 AND " +
				" P.is_deleted != 1 AND P.person_type =:persontypeparam GROUP BY E.person_id ) MAX_EVENT LEFT JOIN eventlog E ON MAX_EVENT.event_time = E.event_time AND " +
				" MAX_EVENT.person_id = E.person_id AND E.is_deleted != 1" +
				"\t\t  ) E \n " +
				"              ON P.person_id = E.person_id \n" +
				"WHERE  P.customer_id = :customerparam \n" +
				"       AND P.is_deleted = 0 " +
				" AND P.person_type = :persontypeparam ";

		Query nativeQuery = entityManager.createNativeQuery(query, "ActivePersonViewMapping");
		nativeQuery.setParameter("fromparam", DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, after));
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		nativeQuery.setParameter("persontypeparam", personType.name());
		// Any failure is logged and yields an empty list.
		try {
			return nativeQuery.getResultList();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to Query", ex);
			return new ArrayList<>();
		}
	}

	/**
	 * Works like the person-type variant, but the persons are the current members of group, with
	 * GROUP BY member removing duplicate memberships, and no person type is tested.
	 */
	@Override
	public List<ActivePerson> getActivePersonsAfter(Date after, UserGroup group, Customer customer) {
		String joinQuery = " INNER JOIN ";
		if (after == null) {
			after = DateUtil.addDays(new Date(), -7);
			joinQuery = " LEFT JOIN ";
		}

		// The LEFT JOIN to person leaves member ids of other customers or without a person row
		// with NULL columns, which the final customer_id condition then removes.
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
				"        FROM   (SELECT \"member\" " +
				" FROM   user_group_membership UGM \n" +
				"                WHERE UGM.end_date IS NULL" +
				"                       AND UGM.customer_id = :customerparam \n" +
				"                       AND UGM.assigned_group_id = :groupparam \n" +
				"                GROUP  BY \"member\" ) UGM \n" +
				"               LEFT JOIN person P \n" +
				"                      ON UGM.\"member\" = P.person_id \n" +
				"                         AND P.customer_id = :customerparam) P \n" +
				joinQuery +
				" (\t\t  SELECT E.* FROM ( SELECT MAX(E.event_time) AS event_time, E.person_id FROM eventlog E INNER JOIN person P ON E.person_id = P.person_id WHERE E.event_time > TO_DATE(:fromparam,'yyyy-mm-dd hh24:mi:ss') AND " +
				" P.customer_id = :customerparam AND " +
				" E.is_deleted != 1 AND " +
				" P.is_deleted != 1 GROUP BY E.person_id ) MAX_EVENT LEFT JOIN eventlog E ON MAX_EVENT.event_time = E.event_time AND " +
				" MAX_EVENT.person_id = E.person_id AND E.is_deleted != 1" +
				") E \n " +
				"              ON P.person_id = E.person_id \n" +
				"WHERE  P.customer_id = :customerparam \n" +
				"       AND P.is_deleted = 0 ";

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
	 * Counts persons by the type of their latest event after the bound, seven days back when after
	 * is null, limited to persons whose type is NULL or EMPLOYEE. A person with two events at the
	 * same latest time is counted once per event.
	 */
	@Override
	public List<ActivePersonStats> getActivePersonsStats(Date after, Customer customer) {
		if (after == null) {
			after = DateUtil.addDays(new Date(), -7);
		}

		String query = " SELECT\n" +
				"            E.event_type,\n" +
				"			COUNT(E.event_id) AS user_count \n" +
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
				"                  E.event_time > TO_DATE(:fromparam,'yyyy-mm-dd hh24:mi:ss') \n" +
				"                  AND P.customer_id = :customerparam " +
				" AND ( P.person_type IS NULL OR P.person_type = 'EMPLOYEE') \n" +
				"                  AND E.is_deleted != 1 \n" +
				"                  AND P.is_deleted != 1 \n" +
				"               GROUP BY\n" +
				"                  E.person_id \n" +
				"            )\n" +
				"            MAX_EVENT \n" +
				"            LEFT JOIN\n" +
				"               eventlog E \n" +
				"               ON MAX_EVENT.event_time = E.event_time \n" +
				"               AND MAX_EVENT.person_id = E.person_id \n" +
				"               AND E.is_deleted != 1 \n" +
				"			   \n" +
				"			   GROUP BY E.event_type";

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

	@Override
	public List<VisitShiftInstanceView> getVisitShiftInstanceView(Customer customer, Person employee, Roster roster, Boolean publicJobs, Boolean kioskJobs, Date from, Date to, boolean filterBookingRange, Long periodIndex) {
		return null;
	}

	/**
	 * Returns SQL text that pages a customer's authentication images and templates 20 rows at a
	 * time from the caller-bound :i: with :i = 40 the window is rowIndex 41 to 60.
	 */
	@Override
	public String getFileDataQuery() {
		return "SELECT T.* FROM ( \n" +
				"SELECT T.*, rowNum as rowIndex\n" +
				"FROM (\n" +
				"    SELECT * FROM filedata WHERE customer_id = :customerParam AND (file_data_directory = 'AUTHENTICATION_IMAGE' OR file_data_directory = 'AUTHENTICATION_TEMPLATE')\n" +
				")T)T\n" +
				"WHERE rowIndex > :i AND rowIndex <= 20 + :i ";
	}

	/**
	 * Returns SQL text selecting a customer's event_type 2 rows with person system id, employee
	 * code and task name. The fromParam condition is added only when from is non-empty, so the
	 * caller has to bind fromParam exactly in that case; customerParam is always needed. The from
	 * text itself is never put into the SQL.
	 */
	@Override
	public String getEventViewQuery(String from) {
		String query = " SELECT \n" +
				"    event.event_id,\n" +
				"    event.event_time,\n" +
				"    event.event_time_zone,\n" +
				"    event.latitude,\n" +
				"    event.longitude,\n" +
				"    event.address,\n" +
				"    event.description,\n" +
				"    event.face_mask_confidence,\n" +
				"    event.sensor_data,\n" +
				"    event.person_system_id,\n" +
				"    t.system_id AS task_system_id,\n" +
				"    event.employee_code,\n" +
				"    t.name AS task_name,\n" +
				"    event.shift_start,\n" +
				"    event.shift_span_seconds,\n" +
				"    event.work_hours,\n" +
				"    event.is_ot_enabled,\n" +
				"    event.ot_start,\n" +
				"    event.ot_span_seconds,\n" +
				"    event.is_limitot,\n" +
				"    event.maxot,\n" +
				"    event.event_origin,\n" +
				"    event.event_type\n" +
				"FROM\n" +
				"    (SELECT \n" +
				"        e.*,\n" +
				"            p.system_id AS person_system_id,\n" +
				"            p.employee_code AS employee_code\n" +
				"    FROM\n" +
				"        eventlog e\n" +
				"    INNER JOIN person p ON e.person_id = p.person_id\n" +
				"    WHERE\n" +
				"        e.event_type = 2 AND p.customer_id = :customerParam\n" +
				(from != null && !from.isEmpty() ? " AND e.event_time > TO_DATE(:fromParam,'yyyy-mm-dd hh24:mi:ss') " : " ") +
				") event\n" +
				"        LEFT JOIN\n" +
				"    task t ON event.task_id = t.task_id ";
		return query;
	}

}
