CREATE PROCEDURE AbsenteeReport(
	IN customerparam BIGINT,
	IN groupparam BIGINT,
	IN personparam BIGINT,
	IN taskparam BIGINT,
	IN fromparam DATE,
	IN toparam DATE,
	IN offsetparam BIGINT,
	IN countparam BIGINT,
	IN daystartparam BIGINT,
	IN periodparam BIGINT)
BEGIN
	/*
	 Attendance against expectation per person and period (0 daily, 1 weekly from
	 fromparam, 2 monthly from fromparam, 3 the whole range), over the days of
	 cloud_date_table. For each day it counts the attendance events of the shifts of that
	 day (shift_start moved back by daystartparam seconds), the roster items that expect
	 the person that day (employee rosters only, assigned to the person, to a group the
	 person belongs to that day, or to everybody), and flags replacement and additional
	 work, approved or pending leave (excluded leave days left out) and holidays. Arrival
	 and departure are taken per shift from the first check-in and the last check-out in
	 local time, early and late values are summed in seconds. first_checkin and
	 last_checkout are returned as stored (UTC) with their event_time_zone, which the
	 report row adds back. groupparam and personparam
	 below 1 mean all, taskparam 0 keeps work without a task, above 0 one task, below 0
	 all. Rows offsetparam+1 to countparam are returned, ordered by period and person.
	 */
	DECLARE v_offset BIGINT DEFAULT 0;
	DECLARE v_count BIGINT DEFAULT 0;
	DECLARE v_daystart BIGINT DEFAULT 0;
	DECLARE v_range_start DATETIME;
	DECLARE v_range_end DATETIME;

	SET v_offset = GREATEST(COALESCE(offsetparam, 0), 0);
	SET v_count = GREATEST(COALESCE(countparam, 0) - v_offset, 0);
	SET v_daystart = COALESCE(daystartparam, 0);
	SET v_range_start = DATE_ADD(CAST(fromparam AS DATETIME), INTERVAL v_daystart SECOND);
	SET v_range_end = DATE_ADD(DATE_ADD(CAST(toparam AS DATETIME), INTERVAL 1 DAY), INTERVAL v_daystart SECOND);

	DROP TEMPORARY TABLE IF EXISTS tmp_ab_person;
	CREATE TEMPORARY TABLE tmp_ab_person (
		person_id BIGINT NOT NULL,
		PRIMARY KEY (person_id));
	INSERT INTO tmp_ab_person (person_id)
	SELECT P.person_id
	FROM person P
	WHERE P.customer_id = customerparam
		AND P.is_deleted = 0
		AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')
		AND (personparam IS NULL OR personparam <= 0 OR P.person_id = personparam)
		AND (groupparam IS NULL OR groupparam <= 0 OR EXISTS (SELECT 1 FROM user_group_membership UGM
			WHERE UGM.member = P.person_id
				AND UGM.assigned_group_id = groupparam
				AND UGM.end_date IS NULL));

	DROP TEMPORARY TABLE IF EXISTS tmp_ab_period;
	CREATE TEMPORARY TABLE tmp_ab_period (
		period_start DATE NOT NULL,
		period_end DATE NOT NULL,
		PRIMARY KEY (period_start));
	INSERT INTO tmp_ab_period (period_start, period_end)
	SELECT DISTINCT
		(CASE periodparam
			WHEN 1 THEN DATE_ADD(fromparam, INTERVAL (DATEDIFF(C.cloud_date, fromparam) DIV 7) * 7 DAY)
			WHEN 2 THEN DATE_ADD(fromparam, INTERVAL TIMESTAMPDIFF(MONTH, fromparam, DATE(C.cloud_date)) MONTH)
			WHEN 3 THEN fromparam
			ELSE DATE(C.cloud_date) END),
		(CASE periodparam
			WHEN 1 THEN DATE_ADD(fromparam, INTERVAL (DATEDIFF(C.cloud_date, fromparam) DIV 7) * 7 + 6 DAY)
			WHEN 2 THEN DATE_SUB(DATE_ADD(fromparam, INTERVAL TIMESTAMPDIFF(MONTH, fromparam, DATE(C.cloud_date)) + 1 MONTH), INTERVAL 1 DAY)
			WHEN 3 THEN toparam
			ELSE DATE(C.cloud_date) END)
	FROM cloud_date_table C
	WHERE C.cloud_date >= fromparam
		AND C.cloud_date < DATE_ADD(toparam, INTERVAL 1 DAY);

	DROP TEMPORARY TABLE IF EXISTS tmp_ab_page;
	CREATE TEMPORARY TABLE tmp_ab_page (
		person_id BIGINT NOT NULL,
		period_start DATE NOT NULL,
		period_end DATE NOT NULL,
		PRIMARY KEY (person_id, period_start));
	INSERT INTO tmp_ab_page (person_id, period_start, period_end)
	SELECT AP.person_id, PR.period_start, PR.period_end
	FROM tmp_ab_person AP
		CROSS JOIN tmp_ab_period PR
	ORDER BY PR.period_start, AP.person_id
	LIMIT v_offset, v_count;

	DROP TEMPORARY TABLE IF EXISTS tmp_ab_shift;
	CREATE TEMPORARY TABLE tmp_ab_shift (
		person_id BIGINT NOT NULL,
		work_day DATE NOT NULL,
		event_count BIGINT NOT NULL,
		shift_start DATETIME(6) NULL,
		shift_end DATETIME(6) NULL,
		first_checkin DATETIME(6) NULL,
		first_checkin_timezone BIGINT NULL,
		last_checkout DATETIME(6) NULL,
		last_checkout_timezone BIGINT NULL);
	INSERT INTO tmp_ab_shift (person_id, work_day, event_count, shift_start, shift_end, first_checkin,
		first_checkin_timezone, last_checkout, last_checkout_timezone)
	SELECT X.person_id,
		X.work_day,
		COUNT(*),
		X.shift_start,
		MAX(X.shift_end),
		MIN(CASE WHEN X.event_type = 0 THEN X.local_time END),
		CAST(SUBSTRING_INDEX(GROUP_CONCAT(CASE WHEN X.event_type = 0 THEN X.event_time_zone END ORDER BY X.local_time SEPARATOR ','), ',', 1) AS SIGNED),
		MAX(CASE WHEN X.event_type = 1 THEN X.local_time END),
		CAST(SUBSTRING_INDEX(GROUP_CONCAT(CASE WHEN X.event_type = 1 THEN X.event_time_zone END ORDER BY X.local_time DESC SEPARATOR ','), ',', 1) AS SIGNED)
	FROM (SELECT E.person_id,
			DATE(DATE_SUB(E.shift_start, INTERVAL v_daystart SECOND)) AS work_day,
			E.task_id,
			E.event_type,
			E.shift_start,
			DATE_ADD(E.shift_start, INTERVAL GREATEST(COALESCE(E.shift_span_seconds, 0), 0) SECOND) AS shift_end,
			DATE_ADD(E.event_time, INTERVAL COALESCE(E.event_time_zone, 0) SECOND) AS local_time,
			COALESCE(E.event_time_zone, 0) AS event_time_zone
		FROM eventlog E
			INNER JOIN (SELECT DISTINCT person_id FROM tmp_ab_page) PG ON PG.person_id = E.person_id
		WHERE E.is_deleted = 0
			AND E.event_type IN (0, 1)
			AND E.event_time IS NOT NULL
			AND E.shift_start >= v_range_start
			AND E.shift_start < v_range_end
			AND (taskparam < 0 OR (taskparam = 0 AND E.task_id IS NULL) OR (taskparam > 0 AND E.task_id = taskparam))) X
	GROUP BY X.person_id, X.work_day, X.task_id, X.shift_start;

	DROP TEMPORARY TABLE IF EXISTS tmp_ab_day;
	CREATE TEMPORARY TABLE tmp_ab_day (
		person_id BIGINT NOT NULL,
		work_day DATE NOT NULL,
		period_start DATE NOT NULL,
		period_end DATE NOT NULL,
		replacement INT NOT NULL,
		additional INT NOT NULL,
		leave_and_mission INT NOT NULL,
		holiday INT NOT NULL,
		roster_item BIGINT NOT NULL,
		PRIMARY KEY (person_id, work_day));
	INSERT INTO tmp_ab_day (person_id, work_day, period_start, period_end, replacement, additional,
		leave_and_mission, holiday, roster_item)
	SELECT PG.person_id, CD.work_day, PG.period_start, PG.period_end,
		(CASE WHEN EXISTS (SELECT 1 FROM replacement R
			WHERE R.customer_id = customerparam
				AND R.replaced_by_person_id = PG.person_id
				AND DATE(R.`date`) = CD.work_day
				AND (taskparam < 0 OR (taskparam = 0 AND R.task_id IS NULL) OR (taskparam > 0 AND R.task_id = taskparam))) THEN 1 ELSE 0 END),
		(CASE WHEN EXISTS (SELECT 1 FROM additional_employee AE
			WHERE AE.customer_id = customerparam
				AND AE.additional_person_id = PG.person_id
				AND DATE(AE.`date`) = CD.work_day
				AND (taskparam < 0 OR (taskparam = 0 AND AE.task_id IS NULL) OR (taskparam > 0 AND AE.task_id = taskparam))) THEN 1 ELSE 0 END),
		(CASE WHEN EXISTS (SELECT 1 FROM leave_and_mission LAM
			WHERE LAM.person_id = PG.person_id
				AND (LAM.is_deleted IS NULL OR LAM.is_deleted = 0)
				AND LAM.approval_status <> 'REJECTED'
				AND CD.work_day BETWEEN DATE(LAM.start_date) AND DATE(LAM.end_date)
				AND NOT EXISTS (SELECT 1 FROM excluded_leave_day ELD
					WHERE ELD.leave_id = LAM.leave_id
						AND DATE(ELD.`date`) = CD.work_day)) THEN 1 ELSE 0 END),
		(CASE WHEN EXISTS (SELECT 1 FROM holiday H
			WHERE H.customer_id = customerparam
				AND (H.is_deleted IS NULL OR H.is_deleted = 0)
				AND DATE(H.`date`) = CD.work_day) THEN 1 ELSE 0 END),
		(SELECT COUNT(DISTINCT RI.roster_item_id)
			FROM roster_item RI
				INNER JOIN roster RO ON RO.roster_id = RI.roster_id
				INNER JOIN rosteritem_person_group RPG ON RPG.roster_item_id = RI.roster_item_id
			WHERE RI.customer_id = customerparam
				AND RO.roster_creator IS NULL
				AND DATE(RO.start_date) <= CD.work_day
				AND (RO.end_date IS NULL OR DATE(RO.end_date) >= CD.work_day)
				AND (RO.deleted_date IS NULL OR DATE(RO.deleted_date) >= CD.work_day)
				AND (RI.deleted_date IS NULL OR DATE(RI.deleted_date) >= CD.work_day)
				AND (RI.end_date IS NULL OR DATE(RI.end_date) >= CD.work_day)
				AND (RI.start_date IS NULL OR DATE(RI.start_date) <= CD.work_day)
				AND RI.day_number = MOD(DATEDIFF(CD.work_day, DATE(RO.start_date)), 7 * GREATEST(COALESCE(RO.repetition, 1), 1))
				AND (taskparam < 0 OR (taskparam > 0 AND RI.task_id = taskparam))
				AND (RPG.assigned_user_id = PG.person_id
					OR (RPG.assigned_user_id IS NULL AND RPG.assigned_group_id IS NULL)
					OR (RPG.assigned_group_id IS NOT NULL AND EXISTS (SELECT 1 FROM user_group_membership GM
						WHERE GM.member = PG.person_id
							AND GM.assigned_group_id = RPG.assigned_group_id
							AND (GM.start_date IS NULL OR DATE(GM.start_date) <= CD.work_day)
							AND (GM.end_date IS NULL OR DATE(GM.end_date) > CD.work_day)))))
	FROM tmp_ab_page PG
		INNER JOIN (SELECT DISTINCT DATE(C.cloud_date) AS work_day
			FROM cloud_date_table C
			WHERE C.cloud_date >= fromparam
				AND C.cloud_date < DATE_ADD(toparam, INTERVAL 1 DAY)) CD
		ON CD.work_day BETWEEN PG.period_start AND PG.period_end;

	SELECT AB.period_start,
		AB.period_end,
		P.person_id,
		P.employee_code,
		P.first_name,
		P.last_name,
		P.email,
		P.primary_telephone,
		P.address1,
		P.address2,
		P.city,
		P.country,
		P.state_province_region,
		P.zip_or_postal_code,
		P.is_blocked,
		CDATA.data_json AS customdata,
		AB.eventlogs,
		AB.replacement,
		AB.additional,
		AB.leave_and_mission,
		AB.holiday,
		AB.roster_item,
		DATE_SUB(AB.first_checkin, INTERVAL COALESCE(AB.first_checkin_timezone, 0) SECOND) AS first_checkin,
		AB.first_checkin_timezone,
		AB.early_arrival,
		AB.late_arrival,
		DATE_SUB(AB.last_checkout, INTERVAL COALESCE(AB.last_checkout_timezone, 0) SECOND) AS last_checkout,
		AB.last_checkout_timezone,
		AB.early_depature,
		AB.late_depature
	FROM (SELECT D.person_id,
			D.period_start,
			D.period_end,
			COALESCE(SUM(DS.event_count), 0) AS eventlogs,
			SUM(D.replacement) AS replacement,
			SUM(D.additional) AS additional,
			SUM(D.leave_and_mission) AS leave_and_mission,
			SUM(D.holiday) AS holiday,
			SUM(D.roster_item) AS roster_item,
			MIN(DS.first_checkin) AS first_checkin,
			CAST(SUBSTRING_INDEX(GROUP_CONCAT(DS.first_checkin_timezone ORDER BY DS.first_checkin SEPARATOR ','), ',', 1) AS SIGNED) AS first_checkin_timezone,
			SUM(DS.early_arrival) AS early_arrival,
			SUM(DS.late_arrival) AS late_arrival,
			MAX(DS.last_checkout) AS last_checkout,
			CAST(SUBSTRING_INDEX(GROUP_CONCAT(DS.last_checkout_timezone ORDER BY DS.last_checkout DESC SEPARATOR ','), ',', 1) AS SIGNED) AS last_checkout_timezone,
			SUM(DS.early_depature) AS early_depature,
			SUM(DS.late_depature) AS late_depature
		FROM tmp_ab_day D
			LEFT JOIN (SELECT S.person_id,
					S.work_day,
					SUM(S.event_count) AS event_count,
					MIN(S.first_checkin) AS first_checkin,
					CAST(SUBSTRING_INDEX(GROUP_CONCAT(S.first_checkin_timezone ORDER BY S.first_checkin SEPARATOR ','), ',', 1) AS SIGNED) AS first_checkin_timezone,
					SUM(CASE WHEN S.first_checkin IS NULL THEN 0 ELSE GREATEST(TIMESTAMPDIFF(SECOND, S.first_checkin, S.shift_start), 0) END) AS early_arrival,
					SUM(CASE WHEN S.first_checkin IS NULL THEN 0 ELSE GREATEST(TIMESTAMPDIFF(SECOND, S.shift_start, S.first_checkin), 0) END) AS late_arrival,
					MAX(S.last_checkout) AS last_checkout,
					CAST(SUBSTRING_INDEX(GROUP_CONCAT(S.last_checkout_timezone ORDER BY S.last_checkout DESC SEPARATOR ','), ',', 1) AS SIGNED) AS last_checkout_timezone,
					SUM(CASE WHEN S.last_checkout IS NULL THEN 0 ELSE GREATEST(TIMESTAMPDIFF(SECOND, S.last_checkout, S.shift_end), 0) END) AS early_depature,
					SUM(CASE WHEN S.last_checkout IS NULL THEN 0 ELSE GREATEST(TIMESTAMPDIFF(SECOND, S.shift_end, S.last_checkout), 0) END) AS late_depature
				FROM tmp_ab_shift S
				GROUP BY S.person_id, S.work_day) DS
			ON DS.person_id = D.person_id AND DS.work_day = D.work_day
		GROUP BY D.person_id, D.period_start, D.period_end) AB
		INNER JOIN person P ON P.person_id = AB.person_id
		LEFT JOIN customdata CDATA ON CDATA.custom_data_id = P.custom_data_id
	ORDER BY AB.period_start, AB.person_id;

	DROP TEMPORARY TABLE IF EXISTS tmp_ab_day;
	DROP TEMPORARY TABLE IF EXISTS tmp_ab_shift;
	DROP TEMPORARY TABLE IF EXISTS tmp_ab_page;
	DROP TEMPORARY TABLE IF EXISTS tmp_ab_period;
	DROP TEMPORARY TABLE IF EXISTS tmp_ab_person;
END
