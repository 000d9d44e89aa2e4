CREATE PROCEDURE EventLogReport(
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
	IN offsetparam BIGINT,
	IN countparam BIGINT,
	IN eventtypesparam VARCHAR(255),
	IN persontypeparam VARCHAR(32))
BEGIN
	/*
	 Event log rows of the customer ordered by event time, rows offsetparam+1 to
	 countparam. An event is in range when its shift_start (shift_start_grouping set) or
	 its local time (event_time plus event_time_zone) lies from fromparam to the end of
	 toparam, both moved by daystartparam seconds. personparam above 0 selects one person,
	 otherwise groupparam above 0 the open members of that group. taskparam 0 keeps events
	 without a task, above 0 one task, below 0 all. rosterparam and appointmentparam above
	 0 keep events of that visit schedule or appointment. eventtypesparam is a comma list
	 of event type indexes (an empty list keeps all types). EMPLOYEE also matches persons
	 without a person type. previous_event is the check-in whose next_event is a
	 check-out, next_event the check-out of a check-in. errorparam keeps only check-ins
	 without check-out and check-outs without check-in.
	 */
	DECLARE v_offset BIGINT DEFAULT 0;
	DECLARE v_count BIGINT DEFAULT 0;
	DECLARE v_types VARCHAR(255);
	DECLARE v_range_start DATETIME;
	DECLARE v_range_end DATETIME;

	SET v_offset = GREATEST(COALESCE(offsetparam, 0), 0);
	SET v_count = GREATEST(COALESCE(countparam, 0) - v_offset, 0);
	SET v_types = REPLACE(COALESCE(eventtypesparam, ''), ' ', '');
	SET v_range_start = DATE_ADD(CAST(fromparam AS DATETIME), INTERVAL COALESCE(daystartparam, 0) SECOND);
	SET v_range_end = DATE_ADD(DATE_ADD(CAST(toparam AS DATETIME), INTERVAL 1 DAY), INTERVAL COALESCE(daystartparam, 0) SECOND);

	SELECT CO.event_id,
		CO.event_time_zone,
		CO.event_time,
		CO.shift_start,
		CO.event_type,
		(CASE WHEN CO.event_type = 1 THEN NULL ELSE CO.next_event END) AS next_event,
		(CASE WHEN CO.event_type = 0 THEN NULL ELSE (SELECT MIN(CI.event_id) FROM eventlog CI
			WHERE CI.next_event = CO.event_id AND CI.is_deleted = 0) END) AS previous_event,
		CO.latitude,
		CO.longitude,
		CO.address,
		CO.description,
		COALESCE(CO.event_origin, 0) AS event_origin,
		CO.location_source,
		CO.sensor_data,
		CDE.data_json AS event_customdata,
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
		CDU.data_json AS customdata,
		CO.task_id,
		T.name AS task_name,
		CO.device_mode,
		DG.group_id AS device_group_id,
		DG.group_code AS device_group_code,
		DG.description AS device_group_description,
		(CASE WHEN DG.group_id IS NOT NULL AND DG.deleted_date IS NOT NULL THEN 1 ELSE 0 END) AS device_group_deleted,
		RG.group_id AS restriction_group_id,
		RG.group_code AS restriction_group_code,
		RG.description AS restriction_group_description,
		(CASE WHEN RG.group_id IS NOT NULL AND RG.deleted_date IS NOT NULL THEN 1 ELSE 0 END) AS restriction_group_deleted,
		CO.editor,
		CO.editor_role,
		CO.created_at AS event_created_at,
		CO.modified_at AS event_modified_at,
		DEV.device_code,
		DEV.description AS device_description,
		DEV.operating_system AS device_os,
		DEV.application AS device_application,
		VA.id AS appointment_id,
		VA.appointment_start,
		VA.appointment_end,
		VA.time_zone AS appointment_timezone,
		VA.slot_index AS appointment_slot_index,
		VA.sequence_index AS appointment_sequence_index,
		VA_J.job_name AS scenario_name,
		VA_R.roster_name AS schedule_name,
		VA_LOC.name AS job_location_name,
		VA_RI.slot_time,
		VA_RI.slot_occupancy
	FROM eventlog CO
		INNER JOIN person P ON P.person_id = CO.person_id
		LEFT JOIN customdata CDU ON CDU.custom_data_id = P.custom_data_id
		LEFT JOIN task T ON T.task_id = CO.task_id
		LEFT JOIN usergroup DG ON DG.group_id = CO.device_group_id
		LEFT JOIN usergroup RG ON RG.group_id = CO.restriction_group_id
		LEFT JOIN customdata CDE ON CDE.custom_data_id = CO.custom_data_id
		LEFT JOIN device DEV ON DEV.device_id = CO.device_id
		LEFT JOIN visitor_appointments VA ON VA.id = CO.visit_appointment
		LEFT JOIN roster_item VA_RI ON VA_RI.roster_item_id = VA.attendant_roster_item_id
		LEFT JOIN roster VA_R ON VA_R.roster_id = VA_RI.roster_id
		LEFT JOIN visit_job VA_J ON VA_J.id = VA.visit_job_id
		LEFT JOIN physical_locations VA_LOC ON VA_LOC.id = VA_RI.job_location_id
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
				WHERE CI.next_event = CO.event_id AND CI.is_deleted = 0)))
	ORDER BY CO.event_time, CO.event_id
	LIMIT v_offset, v_count;
END
