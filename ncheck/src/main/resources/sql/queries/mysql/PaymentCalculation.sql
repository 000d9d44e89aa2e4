SELECT B.id,
	B.name,
	B.plan_rate,
	B.visit_plan_name,
	B.visit_plan_rate,
	B.max_license_count,
	B.license_plan_rate,
	B.created_at,
	B.expire_at,
	B.billed_at,
	B.payment_detail_from,
	B.payment_detail_to,
	B.last_payment_detail_to,
	ROUND(B.plan_rate * B.usage_months, 2) AS plan_amount,
	ROUND(B.visit_plan_rate * B.usage_months, 2) AS visit_plan_amount,
	ROUND(B.license_plan_rate * B.usage_months, 2) AS license_plan_amount,
	0 AS discount,
	ROUND((B.plan_rate + B.visit_plan_rate + B.license_plan_rate) * B.usage_months, 2) AS amount,
	(CASE WHEN B.payment_detail_to >= B.payment_detail_from THEN 'pay' ELSE 'refund' END) AS payorrefund,
	B.months,
	B.days
FROM (SELECT U.*,
		(U.months + U.days / 30) AS usage_months
	FROM (SELECT M.*,
			DATEDIFF(M.payment_detail_to, DATE_ADD(M.payment_detail_from, INTERVAL M.months MONTH)) AS days
		FROM (SELECT CP.customer_plan_id AS id,
				PL.name,
				COALESCE(PL.rate, 0) AS plan_rate,
				VP.name AS visit_plan_name,
				COALESCE(VP.rate, 0) AS visit_plan_rate,
				CP.max_license_count,
				CP.max_license_count * :license_rate AS license_plan_rate,
				CP.start_at AS created_at,
				CP.expire_at,
				PAID.billed_at,
				COALESCE(PAID.paid_to, DATE(CP.start_at)) AS payment_detail_from,
				LEAST(COALESCE(DATE(CP.expire_at), :to_param), :to_param) AS payment_detail_to,
				PAID.paid_to AS last_payment_detail_to,
				TIMESTAMPDIFF(MONTH, COALESCE(PAID.paid_to, DATE(CP.start_at)),
					LEAST(COALESCE(DATE(CP.expire_at), :to_param), :to_param)) AS months
			FROM customer_plan CP
				LEFT JOIN plans PL ON PL.plan_id = CP.plan_id
				LEFT JOIN visit_plan VP ON VP.plan_id = CP.visit_plan_id
				LEFT JOIN (SELECT PD.customer_plan_id,
						MAX(PD.payment_detail_to) AS paid_to,
						MAX(PY.billed_at) AS billed_at
					FROM paymentdetail PD
						INNER JOIN payment PY ON PY.payment_id = PD.payment_id
					WHERE PY.customer_id = :customer_param
						AND PY.completed = 1
						AND PY.cancelled_at IS NULL
					GROUP BY PD.customer_plan_id) PAID
				ON PAID.customer_plan_id = CP.customer_plan_id
			WHERE CP.customer_id = :customer_param
				AND CP.start_at IS NOT NULL
				AND DATE(CP.start_at) <= :to_param) M) U) B
WHERE B.payment_detail_to <> B.payment_detail_from
ORDER BY B.created_at, B.id
