CREATE PROCEDURE VisitAppointmentReportCount(
	IN customerparam BIGINT,
	IN personparam BIGINT,
	IN appointmentparam BIGINT,
	IN scheduleparam BIGINT,
	IN fromparam DATE,
	IN toparam DATE)
BEGIN
	/*
	 Number of rows VisitAppointmentReport returns without paging for the same filters,
	 approved appointments overlapping fromparam to toparam, one visitor, appointment or
	 schedule when personparam, appointmentparam or scheduleparam is above 0.
	 */
	SELECT COUNT(*) AS row_count
	FROM visitor_appointments VA
		INNER JOIN visit V ON V.id = VA.visit_id
		INNER JOIN person P ON P.person_id = V.person_id
		LEFT JOIN roster_item RI ON RI.roster_item_id = VA.attendant_roster_item_id
		LEFT JOIN roster R ON R.roster_id = RI.roster_id
	WHERE VA.customer_id = customerparam
		AND VA.request_status = 'APPROVED'
		AND VA.appointment_start < DATE_ADD(toparam, INTERVAL 1 DAY)
		AND COALESCE(VA.appointment_end, VA.appointment_start) >= fromparam
		AND (personparam IS NULL OR personparam <= 0 OR P.person_id = personparam)
		AND (scheduleparam IS NULL OR scheduleparam <= 0 OR R.roster_id = scheduleparam)
		AND (appointmentparam IS NULL OR appointmentparam <= 0 OR VA.id = appointmentparam);
END
