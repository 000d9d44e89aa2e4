SELECT DISTINCT roster_instance.roster_id AS rosterId,
	roster_instance.shift_date AS shiftDate,
	roster_instance.period_start AS periodStart,
	roster_instance.period_end AS periodEnd,
	roster_instance.period_index AS periodIndex,
	ri.roster_item_id AS rosterItemId,
	COALESCE(ri.slot_time, vsc.slot_time, 0) AS slotTime,
	COALESCE(ri.slot_occupancy, vsc.slot_occupancy, 0) AS slotOccupancy,
	ricd.data_json AS rosterItemCustomData,
	loc.location_code AS locationCode,
	loc.name AS locationName,
	loc.description AS locationDescription,
	loc.latitude AS latitude,
	loc.longitude AS longitude,
	(CASE WHEN loc.location_code IS NULL THEN NULL ELSE 0 END) AS timezone,
	t.name AS shiftName,
	t.description AS shiftDescription,
	t.start_time_seconds AS startTimeSeconds,
	t.end_time_seconds AS endTimeSeconds,
	t.break_time_list AS breakTime
FROM (SELECT B.roster_id,
		B.shift_date,
		B.period_index,
		(CASE B.booking_period
			WHEN 'MONTHLY' THEN DATE_ADD(B.roster_start, INTERVAL B.period_index * B.period_value MONTH)
			WHEN 'WEEKLY' THEN DATE_ADD(B.roster_start, INTERVAL B.period_index * B.period_value * 7 DAY)
			ELSE DATE_ADD(B.roster_start, INTERVAL B.period_index * B.period_value DAY) END) AS period_start,
		(CASE B.booking_period
			WHEN 'MONTHLY' THEN DATE_SUB(DATE_ADD(B.roster_start, INTERVAL (B.period_index + 1) * B.period_value MONTH), INTERVAL 1 DAY)
			WHEN 'WEEKLY' THEN DATE_ADD(B.roster_start, INTERVAL (B.period_index + 1) * B.period_value * 7 - 1 DAY)
			ELSE DATE_ADD(B.roster_start, INTERVAL (B.period_index + 1) * B.period_value - 1 DAY) END) AS period_end,
		B.booking_start_before,
		B.booking_close_after
	FROM (SELECT A.*,
			(CASE A.booking_period
				WHEN 'MONTHLY' THEN TIMESTAMPDIFF(MONTH, A.roster_start, A.shift_date) DIV A.period_value
				WHEN 'WEEKLY' THEN DATEDIFF(A.shift_date, A.roster_start) DIV (7 * A.period_value)
				ELSE DATEDIFF(A.shift_date, A.roster_start) DIV A.period_value END) AS period_index
		FROM (SELECT RO.roster_id,
				DATE(RO.start_date) AS roster_start,
				DATE(C.cloud_date) AS shift_date,
				COALESCE(RO.booking_period, 'DAILY') AS booking_period,
				GREATEST(COALESCE(RO.booking_period_value, 1), 1) AS period_value,
				RO.booking_start_before,
				RO.booking_close_after
			FROM roster RO
				CROSS JOIN cloud_date_table C
			WHERE RO.customer_id = :customerparam
				AND RO.roster_creator = 'VISIT_JOB'
				AND RO.deleted_date IS NULL
				AND C.cloud_date >= :fromparam
				AND C.cloud_date < DATE_ADD(:toparam, INTERVAL 1 DAY)
				AND DATE(C.cloud_date) >= DATE(RO.start_date)
				AND (RO.end_date IS NULL OR DATE(RO.end_date) >= DATE(C.cloud_date))) A) B) roster_instance
	INNER JOIN roster r ON r.roster_id = roster_instance.roster_id
	INNER JOIN roster_item ri ON ri.roster_id = r.roster_id
		AND ri.day_number = MOD(DATEDIFF(roster_instance.shift_date, DATE(r.start_date)), 7 * GREATEST(COALESCE(r.repetition, 1), 1))
		AND (ri.deleted_date IS NULL OR DATE(ri.deleted_date) > roster_instance.shift_date)
		AND (ri.start_date IS NULL OR DATE(ri.start_date) <= roster_instance.shift_date)
		AND (ri.end_date IS NULL OR DATE(ri.end_date) >= roster_instance.shift_date)
	LEFT JOIN (SELECT RS.roster_id,
			COALESCE(SC.public_accessible, 1) AS public_accessible,
			COALESCE(SC.kiosk_accessible, 0) AS kiosk_accessible,
			SC.slot_time,
			SC.slot_occupancy
		FROM roster RS
			LEFT JOIN visit_scenario_config SC ON SC.id = RS.id
		WHERE RS.customer_id = :customerparam) vsc
	ON vsc.roster_id = r.roster_id
	LEFT JOIN rosteritem_person_group rpg ON rpg.roster_item_id = ri.roster_item_id
	LEFT JOIN user_group_membership ugm ON ugm.assigned_group_id = rpg.assigned_group_id
		AND ugm.end_date IS NULL
	LEFT JOIN task t ON t.task_id = ri.task_id
	LEFT JOIN physical_locations loc ON loc.id = ri.job_location_id
	LEFT JOIN customdata ricd ON ricd.custom_data_id = ri.custom_data_id
WHERE r.customer_id = :customerparam
	:ROSTER_FILTER
	:KIOSK_FILTER
	:PUBLIC_FILTER
	:PERIOD_INDEX_FILTER
	:BOOKING_FILTER
	:EMPLOYEE_FILTER
ORDER BY shiftDate, rosterId, rosterItemId
