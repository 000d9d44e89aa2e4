SELECT R.period_start,
	R.period_end,
	R.ri_count,
	R.event_count,
	R.min_late_count,
	R.max_late_count,
	R.not_attended_roster_count,
	R.attended_roster_count,
	R.not_attended_no_roster_count,
	R.attended_no_roster_count,
	P.person_id,
	P.employee_code,
	P.first_name,
	P.last_name,
	CDATA.data_json AS customdata,
	R.task_id,
	T.name AS task_name,
	TDATA.data_json AS customdata_task
FROM (SELECT :GROUP_TYPE_FILTER
		X.person_id,
		X.task_id,
		SUM(X.ri_count) AS ri_count,
		SUM(X.event_count) AS event_count,
		SUM(CASE WHEN X.late_seconds > :minlate THEN 1 ELSE 0 END) AS min_late_count,
		SUM(CASE WHEN X.late_seconds > :maxlate THEN 1 ELSE 0 END) AS max_late_count,
		SUM(CASE WHEN X.ri_count > 0 AND X.event_count = 0 THEN 1 ELSE 0 END) AS not_attended_roster_count,
		SUM(CASE WHEN X.ri_count > 0 AND X.event_count > 0 THEN 1 ELSE 0 END) AS attended_roster_count,
		SUM(CASE WHEN X.ri_count = 0 AND X.event_count = 0 THEN 1 ELSE 0 END) AS not_attended_no_roster_count,
		SUM(CASE WHEN X.ri_count = 0 AND X.event_count > 0 THEN 1 ELSE 0 END) AS attended_no_roster_count
	FROM (SELECT PD.person_id,
			PD.cloud_date,
			TL.task_id,
			COALESCE(EV.event_count, 0) AS event_count,
			(CASE WHEN EV.first_checkin IS NULL THEN 0
				ELSE GREATEST(TIMESTAMPDIFF(SECOND, EV.shift_start, EV.first_checkin), 0) END) AS late_seconds,
			(SELECT COUNT(DISTINCT RI.roster_item_id)
				FROM roster_item RI
					INNER JOIN roster RO ON RO.roster_id = RI.roster_id
					INNER JOIN rosteritem_person_group RPG ON RPG.roster_item_id = RI.roster_item_id
				WHERE RI.customer_id = :customerparam
					AND RI.task_id = TL.task_id
					AND RO.roster_creator IS NULL
					AND DATE(RO.start_date) <= DATE(PD.cloud_date)
					AND (RO.end_date IS NULL OR DATE(RO.end_date) >= DATE(PD.cloud_date))
					AND (RO.deleted_date IS NULL OR DATE(RO.deleted_date) >= DATE(PD.cloud_date))
					AND (RI.deleted_date IS NULL OR DATE(RI.deleted_date) >= DATE(PD.cloud_date))
					AND (RI.end_date IS NULL OR DATE(RI.end_date) >= DATE(PD.cloud_date))
					AND (RI.start_date IS NULL OR DATE(RI.start_date) <= DATE(PD.cloud_date))
					AND RI.day_number = MOD(DATEDIFF(PD.cloud_date, DATE(RO.start_date)), 7 * GREATEST(COALESCE(RO.repetition, 1), 1))
					AND (RPG.assigned_user_id = PD.person_id
						OR (RPG.assigned_user_id IS NULL AND RPG.assigned_group_id IS NULL)
						OR (RPG.assigned_group_id IS NOT NULL AND EXISTS (SELECT 1 FROM user_group_membership GM
							WHERE GM.member = PD.person_id
								AND GM.assigned_group_id = RPG.assigned_group_id
								AND (GM.start_date IS NULL OR DATE(GM.start_date) <= DATE(PD.cloud_date))
								AND (GM.end_date IS NULL OR DATE(GM.end_date) > DATE(PD.cloud_date)))))) AS ri_count
		FROM (SELECT DISTINCT P.person_id, C.cloud_date
				FROM person P
					:GROUP_FILTER
					CROSS JOIN cloud_date_table C
				WHERE P.customer_id = :customerparam
					AND P.is_deleted = 0
					AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')
					AND (:personparam < 0 OR P.person_id = :personparam)
					AND C.cloud_date >= :fromparam
					AND C.cloud_date < DATE_ADD(:toparam, INTERVAL 1 DAY)) PD
			CROSS JOIN (SELECT 0 AS task_id
				UNION ALL
				SELECT TK.task_id FROM task TK
				WHERE TK.customer_id = :customerparam
					AND TK.is_deleted = 0) TL
			LEFT JOIN (SELECT E.person_id,
					DATE(E.shift_start) AS shift_day,
					COALESCE(E.task_id, 0) AS task_id,
					COUNT(*) AS event_count,
					MIN(E.shift_start) AS shift_start,
					MIN(DATE_ADD(E.event_time, INTERVAL COALESCE(E.event_time_zone, 0) SECOND)) AS first_checkin
				FROM eventlog E
					INNER JOIN person EP ON EP.person_id = E.person_id
				WHERE EP.customer_id = :customerparam
					AND E.is_deleted = 0
					AND E.event_type = 0
					AND E.event_time IS NOT NULL
					AND E.shift_start >= :fromparam
					AND E.shift_start < DATE_ADD(:toparam, INTERVAL 1 DAY)
				GROUP BY E.person_id, DATE(E.shift_start), COALESCE(E.task_id, 0)) EV
			ON EV.person_id = PD.person_id
				AND EV.shift_day = DATE(PD.cloud_date)
				AND EV.task_id = TL.task_id
		WHERE (:taskparam < 0 OR TL.task_id = :taskparam)) X
	GROUP BY period_start, period_end, X.person_id, X.task_id
	HAVING X.task_id = 0
		OR :taskparam > 0
		OR SUM(X.ri_count) > 0
		OR SUM(X.event_count) > 0) R
	INNER JOIN person P ON P.person_id = R.person_id
	LEFT JOIN customdata CDATA ON CDATA.custom_data_id = P.custom_data_id
	LEFT JOIN task T ON T.task_id = R.task_id
	LEFT JOIN customdata TDATA ON TDATA.custom_data_id = T.custom_data_id
ORDER BY R.period_start, P.person_id, R.task_id
LIMIT :limitparam OFFSET :offsetparam
