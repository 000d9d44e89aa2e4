-- One page of the persons counted by UpdatedPersonsCount.sql, in change order, for the
-- PersonDTOMapping result set mapping. countParam is the page size and offsetParam the number
-- of rows skipped.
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
       P.is_deleted,
       P.is_blocked,
       P.modified_at,
       P.created_at
FROM person P
WHERE P.customer_id = :customerparam
  AND P.person_id IN (SELECT UGM.member
                      FROM user_group_membership UGM
                      WHERE UGM.assigned_group_id = :groupparam
                        AND UGM.end_date IS NULL)
  AND (P.modified_at > :update_after OR (P.modified_at = :update_after AND P.person_id > :person_id))
ORDER BY P.modified_at ASC, P.person_id ASC
LIMIT :countParam OFFSET :offsetParam
