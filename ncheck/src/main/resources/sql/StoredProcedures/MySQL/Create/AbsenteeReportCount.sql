CREATE PROCEDURE AbsenteeReportCount(
	IN customerparam BIGINT,
	IN groupparam BIGINT,
	IN personparam BIGINT,
	IN fromparam DATE,
	IN toparam DATE,
	IN daystartparam BIGINT)
BEGIN
	/*
	 Number of person-days the absentee report covers, the employees of the customer
	 (one person when personparam is above 0, the open members of groupparam when it is
	 above 0) times the days of cloud_date_table from fromparam to toparam. The days are
	 whole dates, daystartparam only moves which shifts belong to a day, so it does not
	 change the count.
	 */
	SELECT COUNT(*) AS row_count
	FROM person P
		CROSS JOIN (SELECT DISTINCT DATE(C.cloud_date) AS work_day
			FROM cloud_date_table C
			WHERE C.cloud_date >= fromparam
				AND C.cloud_date < DATE_ADD(toparam, INTERVAL 1 DAY)) CD
	WHERE P.customer_id = customerparam
		AND P.is_deleted = 0
		AND (P.person_type IS NULL OR P.person_type = 'EMPLOYEE')
		AND (personparam IS NULL OR personparam <= 0 OR P.person_id = personparam)
		AND (groupparam IS NULL OR groupparam <= 0 OR EXISTS (SELECT 1 FROM user_group_membership UGM
			WHERE UGM.member = P.person_id
				AND UGM.assigned_group_id = groupparam
				AND UGM.end_date IS NULL));
END
