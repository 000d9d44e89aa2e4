-- Number of current members of the group (groupparam) of the customer (customerparam) changed
-- after update_after, or changed exactly then with a person id above person_id. Read by
-- SQLiteHandler.getUpdatedPersons; must select the same persons as UpdatedPersons.sql.
SELECT COUNT(*)
FROM person P
WHERE P.customer_id = :customerparam
  AND P.person_id IN (SELECT UGM.member
                      FROM user_group_membership UGM
                      WHERE UGM.assigned_group_id = :groupparam
                        AND UGM.end_date IS NULL)
  AND (P.modified_at > :update_after OR (P.modified_at = :update_after AND P.person_id > :person_id))
