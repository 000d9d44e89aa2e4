CREATE PROCEDURE EventLogReportCount(
	IN customerparam BIGINT,
	IN groupparam BIGINT,
	IN personparam BIGINT,
	IN taskparam BIGINT,
	IN errorparam BOOLEAN,
	IN fromparam DATE,
	IN toparam DATE,
	IN daystartparam BIGINT,
	IN shift_start_grouping BOOLEAN,
	IN rosterparam BIGINT,
	IN appointmentparam BIGINT,
	IN eventtypesparam VARCHAR(255),
	IN persontypeparam VARCHAR(32))
BEGIN
	/*
	 Number of rows EventLogReport pages over with the same filters (date range by
	 shift_start or local event time moved by daystartparam, person or group, task, visit
	 schedule, appointment, comma list of event types, person type, errors only).
	 */
	DECLARE v_types VARCHAR(255);
	DECLARE v_range_start DATETIME;
	DECLARE v_range_end DATETIME;

	SET v_types = REPLACE(COALESCE(eventtypesparam, ''), ' ', '');
	SET v_range_start = DATE_ADD(CAST(fromparam AS DATETIME), INTERVAL COALESCE(daystartparam, 0) SECOND);
	SET v_range_end = DATE_ADD(DATE_ADD(CAST(toparam AS DATETIME), INTERVAL 1 DAY), INTERVAL COALESCE(daystartparam, 0) SECOND);

	SELECT COUNT(*) AS row_count
	FROM eventlog CO
		INNER JOIN person P ON P.person_id = CO.person_id
		LEFT JOIN task T ON T.task_id = CO.task_id
		LEFT JOIN visitor_appointments VA ON VA.id = CO.visit_appointment
		LEFT JOIN roster_item VA_RI ON VA_RI.roster_item_id = VA.attendant_roster_item_id
		LEFT JOIN roster VA_R ON VA_R.roster_id = VA_RI.roster_id
	WHERE CO.is_deleted = 0
		AND P.is_deleted = 0
		AND P.customer_id = customerparam
		AND (P.person_type = persontypeparam OR (persontypeparam = 'EMPLOYEE' AND P.person_type IS NULL))
		AND (v_types = '' OR FIND_IN_SET(CO.event_type, v_types) > 0)
		AND (CASE WHEN shift_start_grouping THEN CO.shift_start
			ELSE DATE_ADD(CO.event_time, INTERVAL COALESCE(CO.event_time_zone, 0) SECOND) END) >= v_range_start
		AND (CASE WHEN shift_start_grouping THEN CO.shift_start
			ELSE DATE_ADD(CO.event_time, INTERVAL COALESCE(CO.event_time_zone, 0) SECOND) END) < v_range_end
		AND ((personparam > 0 AND P.person_id = personparam)
			OR (personparam <= 0 AND (groupparam IS NULL OR groupparam <= 0 OR EXISTS (SELECT 1
				FROM user_group_membership UGM
					INNER JOIN usergroup UG ON UG.group_id = UGM.assigned_group_id
				WHERE UGM.member = P.person_id
					AND UGM.assigned_group_id = groupparam
					AND UGM.end_date IS NULL
					AND UG.deleted_date IS NULL))))
		AND (taskparam IS NULL OR taskparam < 0
			OR (taskparam = 0 AND CO.task_id IS NULL)
			OR (taskparam > 0 AND CO.task_id = taskparam AND T.is_deleted = 0))
		AND (rosterparam IS NULL OR rosterparam <= 0 OR VA_R.roster_id = rosterparam)
		AND (appointmentparam IS NULL OR appointmentparam <= 0 OR VA.id = appointmentparam)
		AND (NOT errorparam
			OR (CO.event_type = 0 AND CO.next_event IS NULL)
			OR (CO.event_type = 1 AND NOT EXISTS (SELECT 1 FROM eventlog CI
				WHERE CI.next_event = CO.event_id AND CI.is_deleted = 0)));
END
