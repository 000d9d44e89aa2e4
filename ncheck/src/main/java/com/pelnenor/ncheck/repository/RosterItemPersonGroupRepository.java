/*
 * Queries the rows that assign a roster item to a person, to a user group, or to nobody. Many
 * methods return the linked roster item instead of the row itself. A row whose assignedUser and
 * assignedGroup are both null is open to everyone, so most person and group lookups also accept
 * that case through an OR. Date lookups find where a date falls in a roster's repeating cycle of
 * 7*repetition days and match items by their dayNumber. The query methods run in read-only
 * transactions, and the last two methods run in ordinary ones.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.view.RosterItemStatistics;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface RosterItemPersonGroupRepository extends JpaRepository<RosterItemPersonGroup, Long>, JpaSpecificationExecutor<RosterItemPersonGroup> {

    /**
     * The roster.rosterCreator path is an implicit inner join, so a row whose item or roster is
     * missing is dropped. Only the roster's soft-delete date is checked; the item's own
     * deletedDate is not.
     */
    @Transactional(readOnly = true)
    @Query("select r from RosterItemPersonGroup r where r.customer = ?1  AND r.rosterItem.roster.deletedDate IS NULL AND  r.rosterItem.roster.rosterCreator = ?2")
    List<RosterItemPersonGroup> findByCustomer(Customer customer, Roster.RosterCreator rosterCreator);

    /**
     * Matches only rows assigned directly to the person. Unassigned rows and group rows are not
     * included here.
     */
    @Transactional(readOnly = true)
    @Query("select r from RosterItemPersonGroup r where r.customer = ?1 AND r.assignedUser = ?2 AND r.rosterItem.roster.deletedDate IS NULL AND  r.rosterItem.roster.rosterCreator = ?3")
    List<RosterItemPersonGroup> findByPerson(Customer customer, Person person, Roster.RosterCreator rosterCreator);

    @Transactional(readOnly = true)
    @Query("select r from RosterItemPersonGroup r where r.customer = ?1 AND r.assignedGroup = ?2 AND r.rosterItem.roster.deletedDate IS NULL AND  r.rosterItem.roster.rosterCreator = ?3")
    List<RosterItemPersonGroup> findByUserGroup(Customer customer, UserGroup userGroup, Roster.RosterCreator rosterCreator);


    /**
     * Declared to return a single item, so at most one row may match. Both the person's own row
     * and an unassigned row for the same roster, task and day can satisfy the OR, and Spring Data
     * raises an error when more than one result comes back.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg.rosterItem from RosterItemPersonGroup ripg where ripg.rosterItem.roster=?1 and ripg.rosterItem.task=?2 and ripg.customer=?5 AND (ripg.assignedUser=?3 OR (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL)) and ripg.rosterItem.dayNumber=?4 and ripg.rosterItem.deletedDate is null")
    RosterItem findByRosterAndTaskAndAssignedUserAndDayNumberAndDeletedDateIsNull(Roster roster, Task task, Person person, int dayNumber, Customer customer);

    /**
     * Works the same way as the person variant, but matches on the group. The same single-result
     * precondition applies.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg.rosterItem from RosterItemPersonGroup ripg where ripg.rosterItem.roster=?1 and ripg.rosterItem.task=?2 and ripg.customer=?5 AND (ripg.assignedGroup=?3 OR (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL)) and ripg.rosterItem.dayNumber=?4 and ripg.rosterItem.deletedDate is null")
    RosterItem findByRosterAndTaskAndAssignedGroupAndDayNumberAndDeletedDateIsNull(Roster roster, Task task, UserGroup assignedGroup, int dayNumber, Customer customer);

    /**
     * The Set removes duplicates by the entity's equals. The deletedDate check is on the roster
     * item, not on the row.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg from RosterItemPersonGroup ripg where ripg.rosterItem=?1 and ripg.rosterItem.deletedDate is null")
    Set<RosterItemPersonGroup> findByRosterItemAndDeletedDateIsNull(RosterItem rosterItem);

    /**
     * This overload has no customer or rosterCreator filter, so it returns the person's live items
     * from every customer.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg.rosterItem FROM RosterItemPersonGroup ripg WHERE ripg.assignedUser=?1 And ripg.rosterItem.deletedDate is NULL")
    List<RosterItem> findByPerson(Person assignedUser);

    /**
     * Returns roster items belonging to the person or to the default group.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg.rosterItem FROM RosterItemPersonGroup ripg WHERE ripg.customer=?1 AND (ripg.assignedUser=?2 OR (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL)) And ripg.rosterItem.deletedDate is null")
    List<RosterItem> findBelongToPersonOrDefaultGroup(Customer customer, Person assignedUser);


    /**
     * Returns roster items belonging to the person, to one of the given groups or to the default group.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg.rosterItem FROM RosterItemPersonGroup ripg WHERE ripg.customer=?1 AND (ripg.assignedUser=?2 OR ripg.assignedGroup IN(?3) OR (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL)) AND ripg.rosterItem.deletedDate IS NULL")
    List<RosterItem> findBelongToPersonOrDefaultGroup(Customer customer, Person assignedUser, Set<UserGroup> assignedGroups);

    /**
     * Only the group is filtered. Items are returned whatever their deletedDate or customer.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg.rosterItem FROM RosterItemPersonGroup ripg WHERE ripg.assignedGroup=?1")
    List<RosterItem> findByAssignedGroup(UserGroup assignedGroup);

    /**
     * Only rows assigned directly to the person count. Unassigned rows and group rows are not
     * included.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg.rosterItem FROM RosterItemPersonGroup ripg WHERE ripg.assignedUser=?1 AND ripg.rosterItem.task=?2 AND ripg.rosterItem.deletedDate IS NULL")
    List<RosterItem> findByAssignedUserAndTaskAndDeletedDateIsNull(Person assignedUser, Task task);

    /**
     * Only rows assigned to the group count. A roster item linked by several matching rows appears
     * once per row.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg.rosterItem FROM RosterItemPersonGroup ripg WHERE ripg.customer=?1 AND ripg.assignedGroup=?2 AND ripg.rosterItem.deletedDate IS NULL")
    List<RosterItem> findByCustomerAndAssignedGroupAndDeletedDateIsNull(Customer customer, UserGroup assignedGroup);


    /**
     * Let d = MOD(DATEDIFF(?4, startDate), 7*repetition). An item matches when its dayNumber is d,
     * d-1 or d+1, with the cycle wrapping at both ends. For example, with repetition 2 the cycle
     * is 14 days: d=0 matches days 0, 13 and 1, and d=13 matches 13, 12 and 0. The roster must
     * also be active on ?1. The second constructor argument shifts ?4 by dayNumber-d days, and the
     * third is ?4 itself.
     */
    @Transactional(readOnly = true)
    @Query("SELECT new com.pelnenor.ncheck.bo.view.RosterItemStatistics(ripg.rosterItem, FUNCTION('ADD_DAYS',?4 , (ripg.rosterItem.dayNumber - MOD(FUNCTION('DATEDIFF',?4, r.startDate),7*r.repetition))),FUNCTION('ADD_DAYS',?4, 0))from RosterItemPersonGroup ripg inner join ripg.rosterItem.roster r where (r.startDate<= ?1 AND (r.endDate is null OR  r.endDate >=?1)) and r.deletedDate is null and ripg.rosterItem.dayNumber in(MOD(FUNCTION('DATEDIFF',?4, r.startDate),7*r.repetition), case when (MOD(FUNCTION('DATEDIFF',?4, r.startDate),7*r.repetition)=0) then (r.repetition*7-1) else (MOD(FUNCTION('DATEDIFF',?4, r.startDate),7*r.repetition)-1) end , case when (MOD(FUNCTION('DATEDIFF',?4, r.startDate),7*r.repetition)=r.repetition*7-1) then 0 else (MOD(FUNCTION('DATEDIFF',?4, r.startDate),7*r.repetition)+1) end) and ripg.customer=?5 and (ripg.assignedUser=?2 or ripg.assignedGroup in (?3) OR (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL)) and ripg.rosterItem.deletedDate is null")
    List<RosterItemStatistics> findByDate(Date date, Person person, Set<UserGroup> userGroups, String timeZoneId, Customer customer);

    /**
     * Uses the same three-day window as the group overload but takes no groups. Only the person's
     * rows and unassigned rows count.
     */
    @Transactional(readOnly = true)
    @Query("SELECT new com.pelnenor.ncheck.bo.view.RosterItemStatistics(ripg.rosterItem, FUNCTION('ADD_DAYS',?3 , (ripg.rosterItem.dayNumber - MOD(FUNCTION('DATEDIFF',?3, r.startDate),7*r.repetition))),FUNCTION('ADD_DAYS',?3, 0))from RosterItemPersonGroup ripg inner join ripg.rosterItem.roster r where (r.startDate<= ?1 AND (r.endDate is null OR  r.endDate >=?1)) and r.deletedDate is null and ripg.rosterItem.dayNumber in(MOD(FUNCTION('DATEDIFF',?3, r.startDate),7*r.repetition), case when (MOD(FUNCTION('DATEDIFF',?3, r.startDate),7*r.repetition)=0) then (r.repetition*7-1) else (MOD(FUNCTION('DATEDIFF',?3, r.startDate),7*r.repetition)-1) end , case when (MOD(FUNCTION('DATEDIFF',?3, r.startDate),7*r.repetition)=r.repetition*7-1) then 0 else (MOD(FUNCTION('DATEDIFF',?3, r.startDate),7*r.repetition)+1) end) and ripg.customer=?4 and (ripg.assignedUser=?2 OR (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL)) and ripg.rosterItem.deletedDate is null")
    List<RosterItemStatistics> findByDate(Date date, Person person, String timeZoneId, Customer customer);

    /**
     * Unlike findByDate, only the exact cycle day d matches, with no neighbouring days. Parameters
     * 1, 4 and 5 play the same roles as in findByDate.
     */
    @Transactional(readOnly = true)
    @Query("select ripg.rosterItem from RosterItemPersonGroup ripg inner join ripg.rosterItem.roster r where (r.startDate<= ?1 AND (r.endDate is null OR  r.endDate >=?1)) and r.deletedDate is null and ripg.rosterItem.dayNumber = MOD(FUNCTION('DATEDIFF',?4, r.startDate),7*r.repetition) and ripg.customer=?5 and (ripg.assignedUser=?2 or ripg.assignedGroup in (?3) OR (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL)) and ripg.rosterItem.deletedDate is null")
    List<RosterItem> findByEventDate(Date date, Person person, Set<UserGroup> userGroups, String timeZoneId, Customer customer);

    /**
     * Exact-day match as in the group overload, limited to the person's rows and unassigned rows.
     */
    @Transactional(readOnly = true)
    @Query("select ripg.rosterItem from RosterItemPersonGroup ripg inner join ripg.rosterItem.roster r where (r.startDate<= ?1 AND (r.endDate is null OR  r.endDate >=?1)) and r.deletedDate is null and ripg.rosterItem.dayNumber = MOD(FUNCTION('DATEDIFF',?3, r.startDate),7*r.repetition) and ripg.customer=?4 and (ripg.assignedUser=?2 OR (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL)) and ripg.rosterItem.deletedDate is null")
    List<RosterItem> findByEventDate(Date date, Person person, String timeZoneId, Customer customer);

    /**
     * Matches only unassigned rows and has no customer filter. Like the methods above, it expects
     * at most one row.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ripg.rosterItem from RosterItemPersonGroup ripg where ripg.rosterItem.roster=?1 and ripg.rosterItem.task=?2 and (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL) and ripg.rosterItem.dayNumber=?3 and ripg.rosterItem.deletedDate is null")
    RosterItem findByRosterAndTaskAndDayNumberAndDeletedDateIsNull(Roster roster, Task task, int dayNumber);

    /**
     * Only the exact cycle day d matches. The customer is taken from the roster item, not from the
     * row. Both date arguments of the result are built from ?5.
     */
    @Transactional(readOnly = true)
    @Query("SELECT new com.pelnenor.ncheck.bo.view.RosterItemStatistics(ripg.rosterItem, FUNCTION('ADD_DAYS',?5 , (ripg.rosterItem.dayNumber - MOD(FUNCTION('DATEDIFF',?5, r.startDate),7*r.repetition))),FUNCTION('ADD_DAYS',?5 , 0))from RosterItemPersonGroup ripg inner join ripg.rosterItem.roster r where (r.startDate<= ?1 AND (r.endDate is null OR  r.endDate >=?1)) and r.deletedDate is null and ripg.rosterItem.dayNumber = MOD(FUNCTION('DATEDIFF',?5, r.startDate),7*r.repetition) and (ripg.assignedUser=?2 OR (ripg.assignedUser IS NULL AND ripg.assignedGroup IS NULL)) and ripg.rosterItem.customer=?3 and ripg.rosterItem.task=?4 and ripg.rosterItem.deletedDate is null")
    List<RosterItemStatistics> findUsingDateAndPersonAndCustomerAndTask(Date date, Person person, Customer customer, Task task, String timeZoneId);


    /**
     * A derived delete loads the matching rows and removes them one by one, so it needs an active
     * read-write transaction. That is why this method is not marked read-only.
     */
    @Transactional
    void deleteByRosterItem(RosterItem rosterItem);


    /**
     * Returns the first match, or null when there is none. In derived queries Spring Data turns a
     * null argument into an IS NULL test, so passing null for both user and group finds the
     * unassigned row.
     */
    @Transactional
    RosterItemPersonGroup findFirstByCustomerAndRosterItemAndAssignedUserAndAssignedGroup(Customer rosterItemPersonGroup, RosterItem rosterItem, Person assginedUser, UserGroup assignedGroup);
}
