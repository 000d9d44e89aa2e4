CREATE PROCEDURE VisitTrendReportCount(
	IN customerparam BIGINT,
	IN scheduleparam BIGINT,
	IN grouptypeparam BIGINT,
	IN fromparam DATE,
	IN toparam DATE)
BEGIN
	/*
	 Number of period and visit schedule rows VisitTrendReport returns without paging,
	 periods from the days of cloud_date_table (grouptypeparam 0 daily, 1 weekly,
	 2 monthly, 3 the whole range) times the visit schedules of the customer
	 (one schedule when scheduleparam is above 0).
	 */
	DECLARE v_periods BIGINT DEFAULT 0;
	DECLARE v_schedules BIGINT DEFAULT 0;

	SELECT COUNT(DISTINCT (CASE grouptypeparam
			WHEN 1 THEN DATE_ADD(fromparam, INTERVAL (DATEDIFF(C.cloud_date, fromparam) DIV 7) * 7 DAY)
			WHEN 2 THEN DATE_ADD(fromparam, INTERVAL TIMESTAMPDIFF(MONTH, fromparam, DATE(C.cloud_date)) MONTH)
			WHEN 3 THEN fromparam
			ELSE DATE(C.cloud_date) END)) INTO v_periods
	FROM cloud_date_table C
	WHERE C.cloud_date >= fromparam
		AND C.cloud_date < DATE_ADD(toparam, INTERVAL 1 DAY);

	SELECT COUNT(*) INTO v_schedules
	FROM roster R
	WHERE R.customer_id = customerparam
		AND R.roster_creator = 'VISIT_JOB'
		AND (R.deleted_date IS NULL OR R.deleted_date >= fromparam)
		AND (scheduleparam IS NULL OR scheduleparam <= 0 OR R.roster_id = scheduleparam);

	SELECT v_periods * v_schedules AS row_count;
END
