SELECT P.system_id,
	P.person_id,
	P.email,
	P.employee_code,
	P.bar_code,
	P.rfid,
	P.card_number,
	P.first_name,
	P.last_name,
	P.primary_telephone,
	P.address1,
	P.address2,
	P.city,
	P.country,
	P.state_province_region,
	P.zip_or_postal_code,
	(CASE WHEN P.is_deleted = 1 OR U.open_count = 0 THEN 1 ELSE 0 END) AS is_deleted,
	P.is_blocked,
	U.changed_at AS modified_at,
	P.created_at
FROM (SELECT C.person_id,
		C.open_count,
		DATE_SUB(C.changed_at, INTERVAL MICROSECOND(C.changed_at) MICROSECOND) AS changed_at
	FROM (SELECT PM.person_id,
			M.open_count,
			GREATEST(COALESCE(PM.modified_at, PM.created_at, CAST('1970-01-01' AS DATETIME(6))), M.membership_changed_at) AS changed_at
		FROM person PM
			INNER JOIN (SELECT UGM.member,
					SUM(CASE WHEN UGM.end_date IS NULL THEN 1 ELSE 0 END) AS open_count,
					MAX(GREATEST(COALESCE(UGM.modified_at, UGM.created_at, UGM.start_date, CAST('1970-01-01' AS DATETIME(6))),
						COALESCE(UGM.end_date, CAST('1970-01-01' AS DATETIME(6))))) AS membership_changed_at
				FROM user_group_membership UGM
				WHERE UGM.customer_id = :customerparam
					AND UGM.assigned_group_id = :groupparam
				GROUP BY UGM.member) M
			ON M.member = PM.person_id
		WHERE PM.customer_id = :customerparam) C) U
	INNER JOIN person P ON P.person_id = U.person_id
WHERE U.changed_at > CAST(:update_after AS DATETIME(6))
	OR (U.changed_at = CAST(:update_after AS DATETIME(6)) AND U.person_id > :person_id)
ORDER BY U.changed_at, U.person_id
LIMIT :limit OFFSET :offset
