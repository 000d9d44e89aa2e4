-- Portable SQL for MySQL/MariaDB and SQLite (any database but Oracle), read by EventServiceBean
-- and mapped by EventPairViewMapping. Each row is a check-in (type 0) with the check-out its
-- next_event points at, or, in the second part, a check-out (type 1) that no check-in points at.
-- Only non-deleted events of non-deleted persons of the customer are listed. Times are stored
-- UTC values compared with text parameters in the yyyy-MM-dd HH.mm.ss form of YMD_HMSS_FORMAT2,
-- which both databases compare correctly with their datetime values.
-- Pairs changed since the device last synchronised, listed when either event was modified
-- after updateafterparam and the first event happened at or after mintimeparam, the oldest time a
-- device is sent.
-- Current members (end_date IS NULL) of the group usergroupparam.
SELECT CI.event_id                                          AS checkin_id,
       CI.event_time                                        AS checkin_time,
       CI.event_time_zone                                   AS checkin_timezone,
       CI.latitude                                          AS checkin_latitude,
       CI.longitude                                         AS checkin_longitude,
       CI.address                                           AS checkin_address,
       CI.description                                       AS checkin_description,
       CO.event_id                                          AS checkout_id,
       CO.event_time                                        AS checkout_time,
       CO.event_time_zone                                   AS checkout_timezone,
       CO.latitude                                          AS checkout_latitude,
       CO.longitude                                         AS checkout_longitude,
       CO.address                                           AS checkout_address,
       CO.description                                       AS checkout_description,
       P.system_id                                          AS person_system_id,
       T.system_id                                          AS task_system_id,
       P.employee_code                                      AS employee_code,
       T.name                                               AS task_name,
       CI.shift_start                                       AS shift_start,
       CI.shift_span_seconds                                AS shift_span_seconds,
       CI.work_hours                                        AS work_hours,
       (CASE WHEN CI.is_ot_enabled = 1 THEN 1 ELSE 0 END)   AS is_ot_enabled,
       CI.ot_start                                          AS ot_start,
       CI.ot_span_seconds                                   AS ot_span_seconds,
       (CASE WHEN CI.is_limitot = 1 THEN 1 ELSE 0 END)      AS is_limitOT,
       CI.maxot                                             AS maxOT,
       CI.event_origin                                      AS checkin_origin,
       CO.event_origin                                      AS checkout_origin,
       CI.event_time                                        AS pair_time
FROM eventlog CI
         INNER JOIN person P ON CI.person_id = P.person_id
         LEFT JOIN eventlog CO ON CI.next_event = CO.event_id AND CO.is_deleted = 0
         LEFT JOIN task T ON CI.task_id = T.task_id
WHERE P.customer_id = :customerparam
  AND P.is_deleted = 0
  AND CI.event_type = 0
  AND CI.is_deleted = 0
  AND P.person_id IN (SELECT UGM.member
                      FROM user_group_membership UGM
                      WHERE UGM.assigned_group_id = :usergroupparam
                        AND UGM.end_date IS NULL)
  AND (CI.modified_at > :updateafterparam OR CO.modified_at > :updateafterparam)
  AND CI.event_time >= :mintimeparam
UNION ALL
SELECT NULL                                                 AS checkin_id,
       NULL                                                 AS checkin_time,
       NULL                                                 AS checkin_timezone,
       NULL                                                 AS checkin_latitude,
       NULL                                                 AS checkin_longitude,
       NULL                                                 AS checkin_address,
       NULL                                                 AS checkin_description,
       CO.event_id                                          AS checkout_id,
       CO.event_time                                        AS checkout_time,
       CO.event_time_zone                                   AS checkout_timezone,
       CO.latitude                                          AS checkout_latitude,
       CO.longitude                                         AS checkout_longitude,
       CO.address                                           AS checkout_address,
       CO.description                                       AS checkout_description,
       P.system_id                                          AS person_system_id,
       T.system_id                                          AS task_system_id,
       P.employee_code                                      AS employee_code,
       T.name                                               AS task_name,
       CO.shift_start                                       AS shift_start,
       CO.shift_span_seconds                                AS shift_span_seconds,
       CO.work_hours                                        AS work_hours,
       (CASE WHEN CO.is_ot_enabled = 1 THEN 1 ELSE 0 END)   AS is_ot_enabled,
       CO.ot_start                                          AS ot_start,
       CO.ot_span_seconds                                   AS ot_span_seconds,
       (CASE WHEN CO.is_limitot = 1 THEN 1 ELSE 0 END)      AS is_limitOT,
       CO.maxot                                             AS maxOT,
       NULL                                                 AS checkin_origin,
       CO.event_origin                                      AS checkout_origin,
       CO.event_time                                        AS pair_time
FROM eventlog CO
         INNER JOIN person P ON CO.person_id = P.person_id
         LEFT JOIN task T ON CO.task_id = T.task_id
WHERE P.customer_id = :customerparam
  AND P.is_deleted = 0
  AND CO.event_type = 1
  AND CO.is_deleted = 0
  AND NOT EXISTS (SELECT 1 FROM eventlog PCI WHERE PCI.next_event = CO.event_id AND PCI.is_deleted = 0 AND PCI.event_type = 0)
  AND P.person_id IN (SELECT UGM.member
                      FROM user_group_membership UGM
                      WHERE UGM.assigned_group_id = :usergroupparam
                        AND UGM.end_date IS NULL)
  AND CO.modified_at > :updateafterparam
  AND CO.event_time >= :mintimeparam
ORDER BY pair_time
