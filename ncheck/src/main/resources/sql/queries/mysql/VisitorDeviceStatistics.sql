SELECT COALESCE(SUM(CASE WHEN K.assigned_device_id IS NULL THEN 1 ELSE 0 END), 0) AS attendanceDevices,
	COALESCE(SUM(CASE WHEN K.assigned_device_id IS NOT NULL THEN 1 ELSE 0 END), 0) AS kioskDevices,
	COUNT(D.device_id) AS totalDevices
FROM device D
	LEFT JOIN (SELECT DISTINCT DS.assigned_device_id
		FROM devicesetting DS
		WHERE DS.customer_id = :customerparam
			AND DS.device_setting_key = 'KIOSK_MODE_ENABLED'
			AND LOWER(DS.device_setting_value) = 'true'
			AND DS.deleted_date IS NULL) K
	ON K.assigned_device_id = D.device_id
WHERE D.customer_id = :customerparam
	AND D.application = 'VISITOR_CONTROL'
	AND D.blocked = 0
