CREATE PROCEDURE WorkHourReportCount(
	IN customerparam BIGINT,
	IN groupparam VARCHAR(4000),
	IN personparam BIGINT,
	IN fromparam DATE,
	IN toparam DATE,
	IN periodparam BIGINT)
BEGIN
	/*
	 Number of person-period rows WorkHourReport returns without paging, with the same
	 person selection (one person, the members of a comma list of groups, or every
	 employee of the customer when the list contains -1) and the same periods
	 (0 daily, 1 weekly, 2 monthly, 3 the whole range) over the days of cloud_date_table.
	 */
	DECLARE v_groups VARCHAR(4000);
	DECLARE v_persons BIGINT DEFAULT 0;
	DECLARE v_periods BIGINT DEFAULT 0;

	SET v_groups = REPLACE(COALESCE(groupparam, '-1'), ' ', '');

	SELECT COUNT(*) INTO v_persons
	FROM person P
	WHERE P.customer_id = customerparam
		AND P.is_deleted = 0
		AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')
		AND ((personparam > 0 AND P.person_id = personparam)
			OR (personparam <= 0 AND (FIND_IN_SET('-1', v_groups) > 0
				OR EXISTS (SELECT 1 FROM user_group_membership UGM
					WHERE UGM.member = P.person_id
						AND UGM.end_date IS NULL
						AND FIND_IN_SET(UGM.assigned_group_id, v_groups) > 0))));

	SELECT COUNT(DISTINCT (CASE periodparam
			WHEN 1 THEN DATE_ADD(fromparam, INTERVAL (DATEDIFF(C.cloud_date, fromparam) DIV 7) * 7 DAY)
			WHEN 2 THEN DATE_ADD(fromparam, INTERVAL TIMESTAMPDIFF(MONTH, fromparam, DATE(C.cloud_date)) MONTH)
			WHEN 3 THEN fromparam
			ELSE DATE(C.cloud_date) END)) INTO v_periods
	FROM cloud_date_table C
	WHERE C.cloud_date >= fromparam
		AND C.cloud_date < DATE_ADD(toparam, INTERVAL 1 DAY);

	SELECT CAST(v_persons * v_periods AS UNSIGNED) AS row_count;
END
