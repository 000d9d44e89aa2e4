SELECT COUNT(*) AS total_appointments,
	COALESCE(SUM(CASE WHEN VAR.appointment_status IS NULL
		AND VAR.last_attendance_event IS NULL
		AND VAR.appointment_end >= NOW() THEN 1 ELSE 0 END), 0) AS pending_appointments,
	COALESCE(SUM(CASE WHEN VAR.appointment_status IS NULL
		AND VAR.last_attendance_event IS NULL
		AND VAR.appointment_end < NOW() THEN 1 ELSE 0 END), 0) AS not_attended_appointments,
	COALESCE(SUM(CASE WHEN VAR.appointment_status IS NULL
		AND VAR.last_attendance_event = 0 THEN 1 ELSE 0 END), 0) AS progress_appointments,
	COALESCE(SUM(CASE WHEN VAR.appointment_status = 'COMPLETED'
		OR (VAR.appointment_status IS NULL AND VAR.last_attendance_event = 1) THEN 1 ELSE 0 END), 0) AS completed_appointments,
	COALESCE(SUM(CASE WHEN VAR.appointment_status = 'CANCELED' THEN 1 ELSE 0 END), 0) AS canceled_appointments
FROM (
:VISIT_APPOINTMENT_REPORT
) VAR
