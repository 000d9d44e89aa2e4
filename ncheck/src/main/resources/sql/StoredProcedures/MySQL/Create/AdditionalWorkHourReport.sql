CREATE PROCEDURE AdditionalWorkHourReport(
	IN customerparam BIGINT,
	IN groupparam BIGINT,
	IN personparam BIGINT,
	IN taskparam BIGINT,
	IN periodparam BIGINT,
	IN daystartparam BIGINT,
	IN fromparam DATE,
	IN toparam DATE,
	IN offsetparam BIGINT,
	IN countparam BIGINT,
	IN personlimitparam BOOLEAN)
BEGIN
	/*
	 Work hours worked as an additional employee, per person and period, computed like WorkHourReport but only over
	 the days and tasks of additional_employee rows (a row without a task matches work
	 without a task). Only persons and periods with such days are listed. Periods are
	 0 daily, 1 weekly (7-day blocks from fromparam), 2 monthly (months from fromparam),
	 3 custom (the whole range). personparam above 0 selects one person, otherwise
	 groupparam above 0 the open members of that group. taskparam 0 keeps work without a
	 task, above 0 one task, below 0 all. Late counts use a threshold of 0 seconds.
	 Paging keeps rows offsetparam+1 to countparam, over persons when personlimitparam is
	 set, otherwise over person-period rows. Durations are in seconds.
	 */
	DECLARE v_offset BIGINT DEFAULT 0;
	DECLARE v_count BIGINT DEFAULT 0;
	DECLARE v_person_offset BIGINT DEFAULT 0;
	DECLARE v_person_count BIGINT DEFAULT 0;
	DECLARE v_row_offset BIGINT DEFAULT 0;
	DECLARE v_row_count BIGINT DEFAULT 0;
	DECLARE v_daystart BIGINT DEFAULT 0;
	DECLARE minabsentlateparam INT DEFAULT 0;
	DECLARE maxabsentlateparam INT DEFAULT 0;
	DECLARE deviceinfoparam BOOLEAN DEFAULT FALSE;
	DECLARE v_range_start DATETIME;
	DECLARE v_range_end DATETIME;
	DECLARE v_nolimit BIGINT DEFAULT 9223372036854775807;

	SET v_offset = GREATEST(COALESCE(offsetparam, 0), 0);
	SET v_count = GREATEST(COALESCE(countparam, 0) - v_offset, 0);
	SET v_daystart = COALESCE(daystartparam, 0);
	SET v_range_start = DATE_ADD(CAST(fromparam AS DATETIME), INTERVAL v_daystart SECOND);
	SET v_range_end = DATE_ADD(DATE_ADD(CAST(toparam AS DATETIME), INTERVAL 1 DAY), INTERVAL v_daystart SECOND);
	IF personlimitparam THEN
		SET v_person_offset = v_offset;
		SET v_person_count = v_count;
		SET v_row_offset = 0;
		SET v_row_count = v_nolimit;
	ELSE
		SET v_person_offset = 0;
		SET v_person_count = v_nolimit;
		SET v_row_offset = v_offset;
		SET v_row_count = v_count;
	END IF;

	DROP TEMPORARY TABLE IF EXISTS tmp_aw_person;
	CREATE TEMPORARY TABLE tmp_aw_person (
		person_id BIGINT NOT NULL,
		PRIMARY KEY (person_id));
	INSERT INTO tmp_aw_person (person_id)
	SELECT P.person_id
	FROM person P
	WHERE P.customer_id = customerparam
		AND P.is_deleted = 0
		AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')
		AND ((personparam > 0 AND P.person_id = personparam)
			OR (personparam <= 0 AND (groupparam IS NULL OR groupparam <= 0
				OR EXISTS (SELECT 1 FROM user_group_membership UGM
					WHERE UGM.member = P.person_id
						AND UGM.end_date IS NULL
						AND UGM.assigned_group_id = groupparam))))
		AND EXISTS (SELECT 1 FROM additional_employee RX
				WHERE RX.customer_id = customerparam
					AND RX.additional_person_id = P.person_id
					AND RX.`date` >= fromparam
					AND RX.`date` < DATE_ADD(toparam, INTERVAL 1 DAY)
					AND (taskparam < 0 OR (taskparam = 0 AND RX.task_id IS NULL) OR (taskparam > 0 AND RX.task_id = taskparam)))
	ORDER BY P.person_id
	LIMIT v_person_offset, v_person_count;

	DROP TEMPORARY TABLE IF EXISTS tmp_aw_period;
	CREATE TEMPORARY TABLE tmp_aw_period (
		period_start DATE NOT NULL,
		period_end DATE NOT NULL,
		PRIMARY KEY (period_start));
	INSERT INTO tmp_aw_period (period_start, period_end)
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

	DROP TEMPORARY TABLE IF EXISTS tmp_aw_page;
	CREATE TEMPORARY TABLE tmp_aw_page (
		person_id BIGINT NOT NULL,
		period_start DATE NOT NULL,
		period_end DATE NOT NULL,
		PRIMARY KEY (person_id, period_start));
	INSERT INTO tmp_aw_page (person_id, period_start, period_end)
	SELECT WP.person_id, PR.period_start, PR.period_end
	FROM tmp_aw_person WP
		CROSS JOIN tmp_aw_period PR
	WHERE EXISTS (SELECT 1 FROM additional_employee RX
				WHERE RX.customer_id = customerparam
					AND RX.additional_person_id = WP.person_id
					AND DATE(RX.`date`) BETWEEN PR.period_start AND PR.period_end
					AND RX.`date` >= fromparam
					AND RX.`date` < DATE_ADD(toparam, INTERVAL 1 DAY)
					AND (taskparam < 0 OR (taskparam = 0 AND RX.task_id IS NULL) OR (taskparam > 0 AND RX.task_id = taskparam)))
	ORDER BY WP.person_id, PR.period_start
	LIMIT v_row_offset, v_row_count;

	DROP TEMPORARY TABLE IF EXISTS tmp_aw_day;
	CREATE TEMPORARY TABLE tmp_aw_day (
		person_id BIGINT NOT NULL,
		work_day DATE NOT NULL,
		period_start DATE NOT NULL,
		period_end DATE NOT NULL,
		is_holiday INT NOT NULL,
		is_leave INT NOT NULL,
		attended INT NOT NULL,
		PRIMARY KEY (person_id, work_day));
	INSERT INTO tmp_aw_day (person_id, work_day, period_start, period_end, is_holiday, is_leave, attended)
	SELECT PG.person_id, CD.work_day, PG.period_start, PG.period_end,
		(CASE WHEN EXISTS (SELECT 1 FROM holiday H
			WHERE H.customer_id = customerparam
				AND (H.is_deleted IS NULL OR H.is_deleted = 0)
				AND DATE(H.`date`) = CD.work_day) THEN 1 ELSE 0 END),
		(CASE WHEN EXISTS (SELECT 1 FROM leave_and_mission LAM
			WHERE LAM.person_id = PG.person_id
				AND (LAM.is_deleted IS NULL OR LAM.is_deleted = 0)
				AND LAM.approval_status <> 'REJECTED'
				AND CD.work_day BETWEEN DATE(LAM.start_date) AND DATE(LAM.end_date)
				AND NOT EXISTS (SELECT 1 FROM excluded_leave_day ELD
					WHERE ELD.leave_id = LAM.leave_id
						AND DATE(ELD.`date`) = CD.work_day)) THEN 1 ELSE 0 END),
		(CASE WHEN EXISTS (SELECT 1 FROM eventlog E
			WHERE E.person_id = PG.person_id
				AND E.event_type = 0
				AND E.is_deleted = 0
				AND E.shift_start >= DATE_ADD(CAST(CD.work_day AS DATETIME), INTERVAL v_daystart SECOND)
				AND E.shift_start < DATE_ADD(DATE_ADD(CAST(CD.work_day AS DATETIME), INTERVAL 1 DAY), INTERVAL v_daystart SECOND)
				AND (taskparam < 0 OR (taskparam = 0 AND E.task_id IS NULL) OR (taskparam > 0 AND E.task_id = taskparam))
				AND EXISTS (SELECT 1 FROM additional_employee RX
				WHERE RX.customer_id = customerparam
					AND RX.additional_person_id = E.person_id
					AND DATE(RX.`date`) = CD.work_day
					AND ((RX.task_id IS NULL AND E.task_id IS NULL) OR RX.task_id = E.task_id)
					AND (taskparam < 0 OR (taskparam = 0 AND RX.task_id IS NULL) OR (taskparam > 0 AND RX.task_id = taskparam)))) THEN 1 ELSE 0 END)
	FROM tmp_aw_page PG
		INNER JOIN (SELECT DISTINCT DATE(C.cloud_date) AS work_day
			FROM cloud_date_table C
			WHERE C.cloud_date >= fromparam
				AND C.cloud_date < DATE_ADD(toparam, INTERVAL 1 DAY)) CD
		ON CD.work_day BETWEEN PG.period_start AND PG.period_end
	WHERE EXISTS (SELECT 1 FROM additional_employee RX
				WHERE RX.customer_id = customerparam
					AND RX.additional_person_id = PG.person_id
					AND DATE(RX.`date`) = CD.work_day
					AND (taskparam < 0 OR (taskparam = 0 AND RX.task_id IS NULL) OR (taskparam > 0 AND RX.task_id = taskparam)));

	DROP TEMPORARY TABLE IF EXISTS tmp_aw_pair;
	CREATE TEMPORARY TABLE tmp_aw_pair (
		person_id BIGINT NOT NULL,
		work_day DATE NOT NULL,
		task_id BIGINT NULL,
		device_id BIGINT NULL,
		shift_start DATETIME(6) NOT NULL,
		shift_end DATETIME(6) NOT NULL,
		shift_work_hours BIGINT NOT NULL,
		max_ot BIGINT NOT NULL,
		ot_start DATETIME(6) NULL,
		ot_end DATETIME(6) NULL,
		in_time DATETIME(6) NOT NULL,
		out_time DATETIME(6) NOT NULL,
		break_time BIGINT NULL);
	INSERT INTO tmp_aw_pair (person_id, work_day, task_id, device_id, shift_start, shift_end, shift_work_hours,
		max_ot, ot_start, ot_end, in_time, out_time, break_time)
	SELECT A.person_id,
		DATE(DATE_SUB(A.shift_start, INTERVAL v_daystart SECOND)),
		A.task_id,
		A.device_id,
		A.shift_start,
		DATE_ADD(A.shift_start, INTERVAL GREATEST(COALESCE(A.shift_span_seconds, 0), 0) SECOND),
		COALESCE(A.work_hours, 0),
		(CASE WHEN A.maxotstatus = 'REJECTED' THEN 0 ELSE COALESCE(A.maxot, -1) END),
		A.ot_start,
		(CASE WHEN A.ot_start IS NULL THEN NULL
			ELSE DATE_ADD(A.ot_start, INTERVAL GREATEST(COALESCE(A.ot_span_seconds, 0), 0) SECOND) END),
		DATE_ADD(A.event_time, INTERVAL COALESCE(A.event_time_zone, 0) SECOND),
		DATE_ADD(B.event_time, INTERVAL COALESCE(B.event_time_zone, 0) SECOND),
		B.total_breaktime
	FROM eventlog A
		INNER JOIN (SELECT DISTINCT person_id FROM tmp_aw_page) WP ON WP.person_id = A.person_id
		INNER JOIN eventlog B ON B.event_id = A.next_event
			AND B.is_deleted = 0
			AND B.event_type = 1
	WHERE A.event_type = 0
		AND A.is_deleted = 0
		AND A.shift_start >= v_range_start
		AND A.shift_start < v_range_end
		AND A.event_time IS NOT NULL
		AND B.event_time IS NOT NULL
		AND (taskparam < 0 OR (taskparam = 0 AND A.task_id IS NULL) OR (taskparam > 0 AND A.task_id = taskparam))
		AND EXISTS (SELECT 1 FROM additional_employee RX
				WHERE RX.customer_id = customerparam
					AND RX.additional_person_id = A.person_id
					AND DATE(RX.`date`) = DATE(DATE_SUB(A.shift_start, INTERVAL v_daystart SECOND))
					AND ((RX.task_id IS NULL AND A.task_id IS NULL) OR RX.task_id = A.task_id)
					AND (taskparam < 0 OR (taskparam = 0 AND RX.task_id IS NULL) OR (taskparam > 0 AND RX.task_id = taskparam)));

	DROP TEMPORARY TABLE IF EXISTS tmp_aw_shift;
	CREATE TEMPORARY TABLE tmp_aw_shift (
		person_id BIGINT NOT NULL,
		work_day DATE NOT NULL,
		shift_hours BIGINT NOT NULL,
		shift_work_hours BIGINT NOT NULL,
		work_hours BIGINT NOT NULL,
		in_out_time BIGINT NOT NULL,
		productive_hours BIGINT NOT NULL,
		productive_work_hours BIGINT NOT NULL,
		over_time BIGINT NOT NULL,
		early_arrival BIGINT NOT NULL,
		late_arrival BIGINT NOT NULL,
		early_depature BIGINT NOT NULL,
		late_depature BIGINT NOT NULL,
		first_checkin DATETIME(6) NOT NULL,
		last_checkout DATETIME(6) NOT NULL,
		min_late INT NOT NULL,
		max_late INT NOT NULL,
		break_time BIGINT NULL,
		first_device BIGINT NULL);
	INSERT INTO tmp_aw_shift (person_id, work_day, shift_hours, shift_work_hours, work_hours, in_out_time,
		productive_hours, productive_work_hours, over_time, early_arrival, late_arrival, early_depature,
		late_depature, first_checkin, last_checkout, min_late, max_late, break_time, first_device)
	SELECT S.person_id,
		S.work_day,
		TIMESTAMPDIFF(SECOND, S.shift_start, S.shift_end),
		S.shift_work_hours,
		S.work_hours,
		TIMESTAMPDIFF(SECOND, S.first_checkin, S.last_checkout),
		S.productive_hours,
		LEAST(S.shift_work_hours, S.productive_hours),
		LEAST((CASE WHEN S.max_ot < 0 THEN 2147483647 ELSE S.max_ot END),
			S.ot_a + S.ot_b + LEAST(GREATEST(0, S.productive_hours - S.shift_work_hours), S.ot_c)),
		GREATEST(TIMESTAMPDIFF(SECOND, S.first_checkin, S.shift_start), 0),
		GREATEST(TIMESTAMPDIFF(SECOND, S.shift_start, S.first_checkin), 0),
		GREATEST(TIMESTAMPDIFF(SECOND, S.last_checkout, S.shift_end), 0),
		GREATEST(TIMESTAMPDIFF(SECOND, S.shift_end, S.last_checkout), 0),
		S.first_checkin,
		S.last_checkout,
		(CASE WHEN GREATEST(TIMESTAMPDIFF(SECOND, S.shift_start, S.first_checkin), 0) > minabsentlateparam THEN 1 ELSE 0 END),
		(CASE WHEN GREATEST(TIMESTAMPDIFF(SECOND, S.shift_start, S.first_checkin), 0) > maxabsentlateparam THEN 1 ELSE 0 END),
		S.break_time,
		S.first_device
	FROM (SELECT X.person_id,
			X.work_day,
			X.shift_start,
			MAX(X.shift_end) AS shift_end,
			MAX(X.shift_work_hours) AS shift_work_hours,
			MAX(X.max_ot) AS max_ot,
			SUM(TIMESTAMPDIFF(SECOND, X.in_time, X.out_time)) AS work_hours,
			SUM(GREATEST(0, TIMESTAMPDIFF(SECOND, GREATEST(X.in_time, X.shift_start), LEAST(X.out_time, X.shift_end)))) AS productive_hours,
			SUM(CASE WHEN X.in_time > X.shift_start OR X.ot_start IS NULL THEN 0
				ELSE GREATEST(0, TIMESTAMPDIFF(SECOND, GREATEST(X.ot_start, X.in_time), LEAST(X.ot_end, X.shift_start, X.out_time))) END) AS ot_a,
			SUM(CASE WHEN X.out_time < X.shift_end OR X.ot_start IS NULL THEN 0
				ELSE GREATEST(0, TIMESTAMPDIFF(SECOND, GREATEST(X.ot_start, X.shift_end, X.in_time), LEAST(X.ot_end, X.out_time))) END) AS ot_b,
			SUM(CASE WHEN X.shift_start >= X.out_time OR X.shift_end <= X.in_time THEN 0
				WHEN X.ot_start IS NULL THEN TIMESTAMPDIFF(SECOND, GREATEST(X.shift_start, X.in_time), LEAST(X.shift_end, X.out_time))
				ELSE GREATEST(0, TIMESTAMPDIFF(SECOND, GREATEST(X.shift_start, X.in_time, X.ot_start), LEAST(X.shift_end, X.out_time, X.ot_end))) END) AS ot_c,
			MIN(X.in_time) AS first_checkin,
			MAX(X.out_time) AS last_checkout,
			SUM(X.break_time) AS break_time,
			CAST(SUBSTRING_INDEX(GROUP_CONCAT(X.device_id ORDER BY X.in_time SEPARATOR ','), ',', 1) AS SIGNED) AS first_device
		FROM tmp_aw_pair X
		GROUP BY X.person_id, X.work_day, X.task_id, X.shift_start) S;

	SELECT P.employee_code,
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
		DV.description AS device_description,
		DV.assigned_user_id AS device_user,
		DV.assigned_group_id AS device_group,
		CDATA.data_json AS customdata,
		WH.person_id,
		WH.period_start,
		WH.period_end,
		DV.device_id AS device_id,
		WH.shift_hours,
		WH.shift_work_hours,
		WH.work_hours,
		WH.in_out_time,
		WH.productive_hours,
		WH.productive_work_hours,
		WH.over_time,
		WH.early_arrival,
		WH.late_arrival,
		WH.early_depature,
		WH.late_depature,
		WH.first_checkin,
		WH.last_checkout,
		WH.min_absent_late_count,
		WH.max_absent_late_count,
		WH.holiday,
		WH.leave_and_mission,
		WH.total_attendance_count,
		WH.total_valid_attendance_count,
		WH.attendance_on_holiday,
		WH.attendance_on_leave,
		WH.break_time
	FROM (SELECT D.person_id,
			D.period_start,
			D.period_end,
			SUM(DS.shift_hours) AS shift_hours,
			SUM(DS.shift_work_hours) AS shift_work_hours,
			SUM(DS.work_hours) AS work_hours,
			SUM(DS.in_out_time) AS in_out_time,
			SUM(DS.productive_hours) AS productive_hours,
			SUM(DS.productive_work_hours) AS productive_work_hours,
			SUM(DS.over_time) AS over_time,
			SUM(DS.early_arrival) AS early_arrival,
			SUM(DS.late_arrival) AS late_arrival,
			SUM(DS.early_depature) AS early_depature,
			SUM(DS.late_depature) AS late_depature,
			MIN(DS.first_checkin) AS first_checkin,
			MAX(DS.last_checkout) AS last_checkout,
			COALESCE(SUM(DS.min_late), 0) AS min_absent_late_count,
			COALESCE(SUM(DS.max_late), 0) AS max_absent_late_count,
			SUM(D.is_holiday) AS holiday,
			SUM(D.is_leave) AS leave_and_mission,
			SUM(CASE WHEN D.attended = 1 OR DS.person_id IS NOT NULL THEN 1 ELSE 0 END) AS total_attendance_count,
			SUM(CASE WHEN DS.person_id IS NOT NULL THEN 1 ELSE 0 END) AS total_valid_attendance_count,
			SUM(CASE WHEN D.is_holiday = 1 AND (D.attended = 1 OR DS.person_id IS NOT NULL) THEN 1 ELSE 0 END) AS attendance_on_holiday,
			SUM(CASE WHEN D.is_leave = 1 AND (D.attended = 1 OR DS.person_id IS NOT NULL) THEN 1 ELSE 0 END) AS attendance_on_leave,
			SUM(DS.break_time) AS break_time,
			(CASE WHEN deviceinfoparam THEN
				CAST(SUBSTRING_INDEX(GROUP_CONCAT(DS.first_device ORDER BY DS.first_checkin SEPARATOR ','), ',', 1) AS SIGNED)
				ELSE NULL END) AS device_id
		FROM tmp_aw_day D
			LEFT JOIN (SELECT SH.person_id,
					SH.work_day,
					SUM(SH.shift_hours) AS shift_hours,
					SUM(SH.shift_work_hours) AS shift_work_hours,
					SUM(SH.work_hours) AS work_hours,
					SUM(SH.in_out_time) AS in_out_time,
					SUM(SH.productive_hours) AS productive_hours,
					SUM(SH.productive_work_hours) AS productive_work_hours,
					SUM(SH.over_time) AS over_time,
					SUM(SH.early_arrival) AS early_arrival,
					SUM(SH.late_arrival) AS late_arrival,
					SUM(SH.early_depature) AS early_depature,
					SUM(SH.late_depature) AS late_depature,
					MIN(SH.first_checkin) AS first_checkin,
					MAX(SH.last_checkout) AS last_checkout,
					SUM(SH.min_late) AS min_late,
					SUM(SH.max_late) AS max_late,
					SUM(SH.break_time) AS break_time,
					CAST(SUBSTRING_INDEX(GROUP_CONCAT(SH.first_device ORDER BY SH.first_checkin SEPARATOR ','), ',', 1) AS SIGNED) AS first_device
				FROM tmp_aw_shift SH
				GROUP BY SH.person_id, SH.work_day) DS
			ON DS.person_id = D.person_id AND DS.work_day = D.work_day
		GROUP BY D.person_id, D.period_start, D.period_end) WH
		INNER JOIN person P ON P.person_id = WH.person_id
		LEFT JOIN customdata CDATA ON CDATA.custom_data_id = P.custom_data_id
		LEFT JOIN device DV ON DV.device_id = WH.device_id
	ORDER BY WH.person_id, WH.period_start;

	DROP TEMPORARY TABLE IF EXISTS tmp_aw_shift;
	DROP TEMPORARY TABLE IF EXISTS tmp_aw_pair;
	DROP TEMPORARY TABLE IF EXISTS tmp_aw_day;
	DROP TEMPORARY TABLE IF EXISTS tmp_aw_page;
	DROP TEMPORARY TABLE IF EXISTS tmp_aw_period;
	DROP TEMPORARY TABLE IF EXISTS tmp_aw_person;
END
