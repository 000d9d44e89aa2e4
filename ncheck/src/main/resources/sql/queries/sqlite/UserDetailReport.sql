-- Person report for SQLite, read by SQLiteHandler.getPersonReport. The text ends inside the
-- innermost FROM, and the handler appends the group join, the WHERE on person P and the tail that
-- closes both derived tables and adds the current group codes, custom data and paging.
SELECT P.person_id,
       P.employee_code,
       P.first_name,
       P.last_name,
       P.email,
       P.primary_telephone,
       P.address1,
       P.address2,
       P.city,
       P.country,
       P.state_province_region,
       P.zip_or_postal_code,
       P.is_blocked,
       CD.data_json AS customdata,
       P_G.membership
FROM (
    SELECT P.person_id,
           group_concat(G.group_code, ',') AS membership
    FROM (
        SELECT P.person_id
        FROM person P
