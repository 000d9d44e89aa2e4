-- Check-in/check-out pairs of the customer (customerparam) for the EPVMapping result set
-- mapping, read by SQLiteHandler.getEventlogPairViewsForCustomerPersonAndDate. The first part
-- lists each check-in (type 0) after fromparam with the check-out its next_event points at, if
-- any; the second lists each check-out (type 1) after fromparam that no check-in points at.
-- Times are the stored text. The GROUP_FILTER and PERSON_FILTER placeholders are replaced as
-- text before the query is created.
SELECT CI.event_id                                          AS checkin_id,
       CO.event_id                                          AS checkout_id,
       T.system_id                                          AS task_system_id,
       T.name                                               AS task_name,
       P.system_id                                          AS person_system_id,
       P.employee_code                                      AS employee_code,
       CI.event_time                                        AS checkin_time,
       CO.event_time                                        AS checkout_time,
       CI.shift_start                                       AS shift_start,
       CI.ot_start                                          AS ot_start,
       CI.latitude                                          AS checkin_latitude,
       CI.longitude                                         AS checkin_longitude,
       CI.address                                           AS checkin_address,
       CI.description                                       AS checkin_description,
       CI.event_time_zone                                   AS checkin_timezone,
       CO.latitude                                          AS checkout_latitude,
       CO.longitude                                         AS checkout_longitude,
       CO.address                                           AS checkout_address,
       CO.description                                       AS checkout_description,
       CO.event_time_zone                                   AS checkout_timezone,
       CI.shift_span_seconds                                AS shift_span_seconds,
       CI.work_hours                                        AS work_hours,
       (CASE WHEN CI.is_ot_enabled = 1 THEN 1 ELSE 0 END)   AS is_ot_enabled,
       CI.ot_span_seconds                                   AS ot_span_seconds,
       (CASE WHEN CI.is_limitot = 1 THEN 1 ELSE 0 END)      AS is_limitot,
       CI.maxot                                             AS maxot,
       VA.system_id                                         AS appointment_system_id,
       CI.event_origin                                      AS checkin_origin,
       CO.event_origin                                      AS checkout_origin,
       CI.event_time                                        AS pair_time
FROM eventlog CI
         INNER JOIN person P ON CI.person_id = P.person_id
         LEFT JOIN eventlog CO ON CI.next_event = CO.event_id AND CO.is_deleted = 0
         LEFT JOIN task T ON CI.task_id = T.task_id
         LEFT JOIN visitor_appointments VA ON CI.visit_appointment = VA.id
WHERE P.customer_id = :customerparam
  AND CI.event_type = 0
  AND CI.is_deleted = 0
  AND CI.event_time > :fromparam
  :GROUP_FILTER
  :PERSON_FILTER
UNION ALL
SELECT NULL                                                 AS checkin_id,
       CO.event_id                                          AS checkout_id,
       T.system_id                                          AS task_system_id,
       T.name                                               AS task_name,
       P.system_id                                          AS person_system_id,
       P.employee_code                                      AS employee_code,
       NULL                                                 AS checkin_time,
       CO.event_time                                        AS checkout_time,
       CO.shift_start                                       AS shift_start,
       CO.ot_start                                          AS ot_start,
       NULL                                                 AS checkin_latitude,
       NULL                                                 AS checkin_longitude,
       NULL                                                 AS checkin_address,
       NULL                                                 AS checkin_description,
       NULL                                                 AS checkin_timezone,
       CO.latitude                                          AS checkout_latitude,
       CO.longitude                                         AS checkout_longitude,
       CO.address                                           AS checkout_address,
       CO.description                                       AS checkout_description,
       CO.event_time_zone                                   AS checkout_timezone,
       CO.shift_span_seconds                                AS shift_span_seconds,
       CO.work_hours                                        AS work_hours,
       (CASE WHEN CO.is_ot_enabled = 1 THEN 1 ELSE 0 END)   AS is_ot_enabled,
       CO.ot_span_seconds                                   AS ot_span_seconds,
       (CASE WHEN CO.is_limitot = 1 THEN 1 ELSE 0 END)      AS is_limitot,
       CO.maxot                                             AS maxot,
       VA.system_id                                         AS appointment_system_id,
       NULL                                                 AS checkin_origin,
       CO.event_origin                                      AS checkout_origin,
       CO.event_time                                        AS pair_time
FROM eventlog CO
         INNER JOIN person P ON CO.person_id = P.person_id
         LEFT JOIN task T ON CO.task_id = T.task_id
         LEFT JOIN visitor_appointments VA ON CO.visit_appointment = VA.id
WHERE P.customer_id = :customerparam
  AND CO.event_type = 1
  AND CO.is_deleted = 0
  AND CO.event_time > :fromparam
  AND NOT EXISTS (SELECT 1 FROM eventlog PCI WHERE PCI.next_event = CO.event_id AND PCI.is_deleted = 0 AND PCI.event_type = 0)
  :GROUP_FILTER
  :PERSON_FILTER
ORDER BY pair_time
