CREATE PROCEDURE EventLogReportDailyCount(
	IN customerparam BIGINT,
	IN groupparam BIGINT,
	IN personparam BIGINT,
	IN taskparam BIGINT,
	IN fromparam DATE,
	IN toparam DATE,
	IN daystartparam BIGINT,
	IN shift_start_grouping BOOLEAN,
	IN persontypeparam VARCHAR(32))
BEGIN
	/*
	 One row per day of cloud_date_table from fromparam to toparam with the number of
	 events of that day and how many of them are errors. The day of an event is its
	 shift_start (shift_start_grouping set) or its local time (event_time plus
	 event_time_zone), moved back by daystartparam seconds. An error is a check-in or
	 check-out that is not paired, no event points to it and it points to no event.
	 Person, group, task and person type filter as in EventLogReport.
	 */
	DECLARE v_daystart BIGINT DEFAULT 0;
	DECLARE v_range_start DATETIME;
	DECLARE v_range_end DATETIME;

	SET v_daystart = COALESCE(daystartparam, 0);
	SET v_range_start = DATE_ADD(CAST(fromparam AS DATETIME), INTERVAL v_daystart SECOND);
	SET v_range_end = DATE_ADD(DATE_ADD(CAST(toparam AS DATETIME), INTERVAL 1 DAY), INTERVAL v_daystart SECOND);

	SELECT CD.event_day,
		COALESCE(E.event_count, 0) AS event_count,
		COALESCE(E.error_count, 0) AS error_count
	FROM (SELECT DISTINCT DATE(C.cloud_date) AS event_day
			FROM cloud_date_table C
			WHERE C.cloud_date >= fromparam
				AND C.cloud_date < DATE_ADD(toparam, INTERVAL 1 DAY)) CD
		LEFT JOIN (SELECT EV.event_date,
				COUNT(*) AS event_count,
				SUM(EV.error_event) AS error_count
			FROM (SELECT DATE(DATE_SUB(CASE WHEN shift_start_grouping THEN CO.shift_start
						ELSE DATE_ADD(CO.event_time, INTERVAL COALESCE(CO.event_time_zone, 0) SECOND) END,
						INTERVAL v_daystart SECOND)) AS event_date,
					(CASE WHEN CO.event_type < 2
						AND NOT EXISTS (SELECT 1 FROM eventlog CI WHERE CI.next_event = CO.event_id AND CI.is_deleted = 0)
						AND NOT EXISTS (SELECT 1 FROM eventlog COUT WHERE COUT.event_id = CO.next_event AND COUT.is_deleted = 0)
						THEN 1 ELSE 0 END) AS error_event
				FROM eventlog CO
					INNER JOIN person P ON P.person_id = CO.person_id
					LEFT JOIN task T ON T.task_id = CO.task_id
				WHERE CO.is_deleted = 0
					AND P.is_deleted = 0
					AND P.customer_id = customerparam
					AND (P.person_type = persontypeparam OR (persontypeparam = 'EMPLOYEE' AND P.person_type IS NULL))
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
						OR (taskparam > 0 AND CO.task_id = taskparam AND T.is_deleted = 0))) EV
			GROUP BY EV.event_date) E
		ON E.event_date = CD.event_day
	ORDER BY CD.event_day;
END
