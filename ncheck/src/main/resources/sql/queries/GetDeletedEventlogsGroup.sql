-- Portable SQL for MySQL/MariaDB and SQLite (any database but Oracle), read by EventServiceBean
-- and mapped by SyncEventlogViewMapping. Attendance events (check-in and check-out) of the
-- customer deleted after updateafterparam and up to updatebeforeparam, that is, marked deleted
-- with a modification time in that range, oldest first.
-- Current members (end_date IS NULL) of the group usergroupparam.
SELECT E.event_time      AS eventTime,
       E.event_time_zone AS eventTimeZone,
       E.event_type      AS eventType,
       E.shift_start     AS shiftStart,
       P.system_id       AS personSystemId,
       T.system_id       AS taskSystemId
FROM eventlog E
         INNER JOIN person P ON E.person_id = P.person_id
         LEFT JOIN task T ON E.task_id = T.task_id
WHERE P.customer_id = :customerparam
  AND E.is_deleted = 1
  AND E.event_type IN (0, 1)
  AND E.modified_at > :updateafterparam
  AND E.modified_at <= :updatebeforeparam
  AND P.person_id IN (SELECT UGM.member
                      FROM user_group_membership UGM
                      WHERE UGM.assigned_group_id = :usergroupparam
                        AND UGM.end_date IS NULL)
ORDER BY E.modified_at
