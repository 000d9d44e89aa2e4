CREATE PROCEDURE VisitAppointmentReport(
	IN customerparam BIGINT,
	IN personparam BIGINT,
	IN appointmentparam BIGINT,
	IN scheduleparam BIGINT,
	IN fromparam DATE,
	IN toparam DATE,
	IN offsetparam BIGINT,
	IN countparam BIGINT)
BEGIN
	/*
	 Approved visit appointments of the customer that overlap the days fromparam to
	 toparam, rows offsetparam+1 to countparam ordered by appointment start. Same
	 columns as the query file queries/mysql/VisitAppointmentReport.sql, the visitor,
	 the appointment, its scenario, schedule, location and slot, the first check-in and
	 the last check-out with device and location, the number of access events, the type
	 of the latest check-in or check-out event (0 or 1, none when the visitor has not
	 arrived) and the time spent in paired check-in and check-out events in seconds.
	 personparam, appointmentparam and scheduleparam above 0 select one visitor,
	 appointment or schedule.
	 */
	DECLARE v_offset BIGINT DEFAULT 0;
	DECLARE v_count BIGINT DEFAULT 0;

	SET v_offset = GREATEST(COALESCE(offsetparam, 0), 0);
	SET v_count = GREATEST(COALESCE(countparam, 0) - v_offset, 0);

	SELECT P.person_id,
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
		VA.id AS appointment_id,
		VA.appointment_start,
		VA.appointment_end,
		VA.time_zone AS appointment_timezone,
		VA.slot_index AS appointment_slot_index,
		VA.sequence_index AS appointment_sequence_index,
		VA.appointment_status,
		VJ.job_name AS scenario_name,
		R.roster_name AS schedule_name,
		LOC.name AS job_location,
		RI.slot_time,
		RI.slot_occupancy,
		FI.event_time AS first_checkin_time,
		FI.event_time_zone AS first_checkin_timezone,
		COALESCE(FID.description, FID.device_code) AS first_checkin_device,
		COALESCE(FIL.name, FI.address) AS first_checkin_location,
		LO.event_time AS last_checkout_time,
		LO.event_time_zone AS last_checkout_timezone,
		COALESCE(LOD.description, LOD.device_code) AS last_checkout_device,
		COALESCE(LOL.name, LO.address) AS last_checkout_location,
		(SELECT COUNT(*) FROM eventlog AE
			WHERE AE.visit_appointment = VA.id
				AND AE.is_deleted = 0
				AND AE.event_type = 2) AS access_count,
		(SELECT LE.event_type FROM eventlog LE
			WHERE LE.visit_appointment = VA.id
				AND LE.is_deleted = 0
				AND LE.event_type IN (0, 1)
			ORDER BY LE.event_time DESC, LE.event_id DESC
			LIMIT 1) AS last_attendance_event,
		(SELECT SUM(TIMESTAMPDIFF(SECOND, SI.event_time, SO.event_time)) FROM eventlog SI
			INNER JOIN eventlog SO ON SO.event_id = SI.next_event AND SO.is_deleted = 0
			WHERE SI.visit_appointment = VA.id
				AND SI.is_deleted = 0
				AND SI.event_type = 0) AS spent_time
	FROM visitor_appointments VA
		INNER JOIN visit V ON V.id = VA.visit_id
		INNER JOIN person P ON P.person_id = V.person_id
		LEFT JOIN customdata CDATA ON CDATA.custom_data_id = P.custom_data_id
		LEFT JOIN visit_job VJ ON VJ.id = VA.visit_job_id
		LEFT JOIN roster_item RI ON RI.roster_item_id = VA.attendant_roster_item_id
		LEFT JOIN roster R ON R.roster_id = RI.roster_id
		LEFT JOIN physical_locations LOC ON LOC.id = RI.job_location_id
		LEFT JOIN eventlog FI ON FI.event_id = (SELECT FE.event_id FROM eventlog FE
			WHERE FE.visit_appointment = VA.id
				AND FE.is_deleted = 0
				AND FE.event_type = 0
			ORDER BY FE.event_time, FE.event_id
			LIMIT 1)
		LEFT JOIN device FID ON FID.device_id = FI.device_id
		LEFT JOIN physical_locations FIL ON FIL.id = FI.physical_location_id
		LEFT JOIN eventlog LO ON LO.event_id = (SELECT OE.event_id FROM eventlog OE
			WHERE OE.visit_appointment = VA.id
				AND OE.is_deleted = 0
				AND OE.event_type = 1
			ORDER BY OE.event_time DESC, OE.event_id DESC
			LIMIT 1)
		LEFT JOIN device LOD ON LOD.device_id = LO.device_id
		LEFT JOIN physical_locations LOL ON LOL.id = LO.physical_location_id
	WHERE VA.customer_id = customerparam
		AND VA.request_status = 'APPROVED'
		AND VA.appointment_start < DATE_ADD(toparam, INTERVAL 1 DAY)
		AND COALESCE(VA.appointment_end, VA.appointment_start) >= fromparam
		AND (personparam IS NULL OR personparam <= 0 OR P.person_id = personparam)
		AND (scheduleparam IS NULL OR scheduleparam <= 0 OR R.roster_id = scheduleparam)
		AND (appointmentparam IS NULL OR appointmentparam <= 0 OR VA.id = appointmentparam)
	ORDER BY VA.appointment_start, VA.id
	LIMIT v_offset, v_count;
END
