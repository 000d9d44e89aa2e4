CREATE PROCEDURE VisitTrendReport(
	IN customerparam BIGINT,
	IN scheduleparam BIGINT,
	IN grouptypeparam BIGINT,
	IN fromparam DATE,
	IN toparam DATE,
	IN offsetparam BIGINT,
	IN countparam BIGINT)
BEGIN
	/*
	 Visit trend per period and visit schedule (rosters created for visit jobs), rows
	 offsetparam+1 to countparam ordered by period and schedule. Periods come from the
	 days of cloud_date_table, grouptypeparam 0 daily, 1 weekly (7-day blocks from
	 fromparam), 2 monthly (months from fromparam), 3 custom (the whole range).
	 scheduleparam above 0 selects one schedule. appointmentCount counts the appointments
	 that were not rejected and start on a day of the period, attendanceCount their
	 check-in and check-out events, accessCount their access events and presentCount the
	 appointments with at least one check-in.
	 */
	DECLARE v_offset BIGINT DEFAULT 0;
	DECLARE v_count BIGINT DEFAULT 0;

	SET v_offset = GREATEST(COALESCE(offsetparam, 0), 0);
	SET v_count = GREATEST(COALESCE(countparam, 0) - v_offset, 0);

	SELECT PS.period_start AS periodStart,
		PS.period_end AS periodEnd,
		PS.roster_id AS scheduleId,
		PS.roster_name AS scheduleName,
		PS.roster_description AS scheduleDescription,
		COUNT(A.id) AS appointmentCount,
		COALESCE(SUM(A.attendance_count), 0) AS attendanceCount,
		COALESCE(SUM(A.access_count), 0) AS accessCount,
		COALESCE(SUM(CASE WHEN A.checkin_count > 0 THEN 1 ELSE 0 END), 0) AS presentCount
	FROM (SELECT PR.period_start, PR.period_end, R.roster_id, R.roster_name, R.roster_description
			FROM (SELECT DISTINCT
					(CASE grouptypeparam
						WHEN 1 THEN DATE_ADD(fromparam, INTERVAL (DATEDIFF(C.cloud_date, fromparam) DIV 7) * 7 DAY)
						WHEN 2 THEN DATE_ADD(fromparam, INTERVAL TIMESTAMPDIFF(MONTH, fromparam, DATE(C.cloud_date)) MONTH)
						WHEN 3 THEN fromparam
						ELSE DATE(C.cloud_date) END) AS period_start,
					(CASE grouptypeparam
						WHEN 1 THEN DATE_ADD(fromparam, INTERVAL (DATEDIFF(C.cloud_date, fromparam) DIV 7) * 7 + 6 DAY)
						WHEN 2 THEN DATE_SUB(DATE_ADD(fromparam, INTERVAL TIMESTAMPDIFF(MONTH, fromparam, DATE(C.cloud_date)) + 1 MONTH), INTERVAL 1 DAY)
						WHEN 3 THEN toparam
						ELSE DATE(C.cloud_date) END) AS period_end
				FROM cloud_date_table C
				WHERE C.cloud_date >= fromparam
					AND C.cloud_date < DATE_ADD(toparam, INTERVAL 1 DAY)) PR
				CROSS JOIN roster R
			WHERE R.customer_id = customerparam
				AND R.roster_creator = 'VISIT_JOB'
				AND (R.deleted_date IS NULL OR R.deleted_date >= fromparam)
				AND (scheduleparam IS NULL OR scheduleparam <= 0 OR R.roster_id = scheduleparam)
			ORDER BY PR.period_start, R.roster_id
			LIMIT v_offset, v_count) PS
		LEFT JOIN (SELECT VA.id,
				RI.roster_id,
				DATE(VA.appointment_start) AS appointment_day,
				(SELECT COUNT(*) FROM eventlog E
					WHERE E.visit_appointment = VA.id AND E.is_deleted = 0 AND E.event_type IN (0, 1)) AS attendance_count,
				(SELECT COUNT(*) FROM eventlog E
					WHERE E.visit_appointment = VA.id AND E.is_deleted = 0 AND E.event_type = 2) AS access_count,
				(SELECT COUNT(*) FROM eventlog E
					WHERE E.visit_appointment = VA.id AND E.is_deleted = 0 AND E.event_type = 0) AS checkin_count
			FROM visitor_appointments VA
				INNER JOIN roster_item RI ON RI.roster_item_id = VA.attendant_roster_item_id
			WHERE VA.customer_id = customerparam
				AND VA.request_status <> 'REJECTED'
				AND VA.appointment_start >= fromparam
				AND VA.appointment_start < DATE_ADD(toparam, INTERVAL 1 DAY)) A
		ON A.roster_id = PS.roster_id
			AND A.appointment_day BETWEEN PS.period_start AND PS.period_end
	GROUP BY PS.period_start, PS.period_end, PS.roster_id, PS.roster_name, PS.roster_description
	ORDER BY PS.period_start, PS.roster_id;
END
