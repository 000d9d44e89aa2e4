SELECT PAIRS.checkin_id,
	PAIRS.checkout_id,
	T.system_id AS task_system_id,
	T.name AS task_name,
	P.system_id AS person_system_id,
	P.employee_code,
	DATE_FORMAT(CI.event_time, '%Y-%m-%d %H:%i:%s') AS checkin_time,
	DATE_FORMAT(CO.event_time, '%Y-%m-%d %H:%i:%s') AS checkout_time,
	DATE_FORMAT(SE.shift_start, '%Y-%m-%d %H:%i:%s') AS shift_start,
	DATE_FORMAT(SE.ot_start, '%Y-%m-%d %H:%i:%s') AS ot_start,
	CI.latitude AS checkin_latitude,
	CI.longitude AS checkin_longitude,
	CI.address AS checkin_address,
	CI.description AS checkin_description,
	CI.event_time_zone AS checkin_timezone,
	CO.latitude AS checkout_latitude,
	CO.longitude AS checkout_longitude,
	CO.address AS checkout_address,
	CO.description AS checkout_description,
	CO.event_time_zone AS checkout_timezone,
	SE.shift_span_seconds,
	SE.work_hours,
	SE.is_ot_enabled,
	SE.ot_span_seconds,
	SE.is_limitot,
	SE.maxot,
	VA.system_id AS appointment_system_id,
	CI.event_origin AS checkin_origin,
	CO.event_origin AS checkout_origin
FROM (SELECT E.event_id AS checkin_id,
		(SELECT N.event_id FROM eventlog N
			WHERE N.event_id = E.next_event
				AND N.is_deleted = 0
				AND N.event_type = 1) AS checkout_id,
		E.event_id AS shift_event_id,
		E.event_time AS sort_time
	FROM eventlog E
		INNER JOIN person P ON P.person_id = E.person_id
	WHERE P.customer_id = :customerparam
		AND E.is_deleted = 0
		AND E.event_type = 0
		AND E.event_time > :fromparam
		:GROUP_FILTER
		:PERSON_FILTER
	UNION ALL
	SELECT NULL AS checkin_id,
		E.event_id AS checkout_id,
		E.event_id AS shift_event_id,
		E.event_time AS sort_time
	FROM eventlog E
		INNER JOIN person P ON P.person_id = E.person_id
	WHERE P.customer_id = :customerparam
		AND E.is_deleted = 0
		AND E.event_type = 1
		AND E.event_time > :fromparam
		AND NOT EXISTS (SELECT 1 FROM eventlog B
			WHERE B.next_event = E.event_id
				AND B.is_deleted = 0
				AND B.event_type = 0)
		:GROUP_FILTER
		:PERSON_FILTER) PAIRS
	INNER JOIN eventlog SE ON SE.event_id = PAIRS.shift_event_id
	INNER JOIN person P ON P.person_id = SE.person_id
	LEFT JOIN eventlog CI ON CI.event_id = PAIRS.checkin_id
	LEFT JOIN eventlog CO ON CO.event_id = PAIRS.checkout_id
	LEFT JOIN task T ON T.task_id = SE.task_id
	LEFT JOIN visitor_appointments VA ON VA.id = SE.visit_appointment
ORDER BY PAIRS.sort_time, PAIRS.shift_event_id
