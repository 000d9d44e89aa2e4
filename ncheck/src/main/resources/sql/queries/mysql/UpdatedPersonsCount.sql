SELECT COUNT(*) AS person_count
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
WHERE U.changed_at > CAST(:update_after AS DATETIME(6))
	OR (U.changed_at = CAST(:update_after AS DATETIME(6)) AND U.person_id > :person_id)
