/*
 * Spring Data JPA repository for Eventlog records, each tied to a person and, through that person,
 * to a customer. Its queries look events up by time window, count them, find duplicates before
 * saving, follow the nextEvent and changedFrom links between events, build shift views and select
 * rows for sync. Filtering on the deleted flag varies: several queries skip soft-deleted events or
 * persons, others do not. Time bounds also mix strict and inclusive comparisons, so check each one
 * before reusing a query.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.view.CustomerEventStatistics;
import com.pelnenor.ncheck.bo.view.ShiftEventView;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface EventlogRepository extends JpaRepository<Eventlog, Long>, JpaSpecificationExecutor<Eventlog> {

    /**
     * Finds the event whose nextEvent points at the given event, which is its predecessor in the
     * chain; more than one match makes Spring Data throw IncorrectResultSizeDataAccessException.
     */
    Eventlog findByNextEvent(Eventlog evenlog);

    List<Eventlog> findByVisitAppointment(VisitAppointment visitAppointment);

    /**
     * The subquery takes the highest eventId, not the latest eventTime, among non-deleted events
     * of the device by the customer's non-deleted persons after the given time. When nothing
     * matches, MAX is null, IN matches no row, and the result is null.
     */
    @Transactional(readOnly = true)
    @Query("SELECT e FROM Eventlog e WHERE e.eventId IN (SELECT MAX(e.eventId) FROM Eventlog e INNER JOIN e.person p WHERE e.device=:device AND p.customer=:customer AND p.deleted = false AND e.deleted = false AND e.eventTime > :after)")
    Eventlog findLatestEvent(@Param("device") Device device, @Param("customer") Customer customer, @Param("after") Date after);

    /**
     * Only event types 0 and 1 are returned, and the window is after-exclusive, before-inclusive:
     * with after 08:00 and before 17:00, an event at 08:00 is left out and one at 17:00 is kept.
     * Order comes only from the Pageable's sort.
     */
    @Transactional(readOnly = true)
    @Query("SELECT e FROM Eventlog e WHERE e.person =:person AND e.eventTime >:after AND e.eventTime <=:before AND (e.eventType = 0 OR e.eventType = 1) AND e.deleted = false")
    Page<Eventlog> findLastEventlog(@Param("after") Date after, @Param("before") Date before, @Param("person") Person person, Pageable pageable);

    /**
     * Nothing filters deleted events or persons, so this is the latest time over every event of
     * the customer, or null if there is none.
     */
    @Query("SELECT MAX(e.eventTime) FROM Eventlog e INNER JOIN e.person p WHERE p.customer=:customer")
    Date findLastEventlog(@Param("customer") Customer customer);

    /**
     * The parameters run customer, to, from, and both bounds are strict: with from 09:00 and to
     * 10:00, an event at 09:30 counts but one at 09:00 does not.
     */
    @Query("SELECT COUNT(e) FROM Eventlog e INNER JOIN e.person WHERE e.person.customer=?1 AND e.deleted = false AND e.eventTime < ?2 AND e.eventTime > ?3 ")
    Long countByCustomer(Customer customer,Date to,Date from);

    /**
     * Counts deleted events too; use countByTaskAndDeleted to filter them.
     */
    @Transactional(readOnly = true)
    Long countByTask(Task task);

    @Transactional(readOnly = true)
    Long countByTaskAndDeleted(Task task, boolean deleted);

    /**
     * Scoping by customer means an id owned by another customer yields null; the named entity
     * graph fetches its attributes in the same query.
     */
    @EntityGraph("ALL_EVENTLOG_PROPERTIES")
    @Query("SELECT e FROM Eventlog e INNER JOIN e.person WHERE e.person.customer=?1  AND e.eventId =?2")
    Eventlog findEventlog(Customer customer, Long eventId);

    /**
     * Returns ids only, with both bounds inclusive and deleted events included.
     */
    @Query("SELECT e.eventId FROM Eventlog e INNER JOIN e.person WHERE e.person.customer=?1 AND e.eventTime >=?2 AND e.eventTime <= ?3")
    List<Long> findEventlogsBetween(Customer customer, Date from, Date to);

    @Query("SELECT e.eventId FROM Eventlog e INNER JOIN e.person WHERE e.person.customer=?1 AND e.task IS NULL AND e.eventTime >=?2 AND e.eventTime <= ?3")
    List<Long> findEventlogsBetweenAndDefaultTask(Customer customer, Date from, Date to);

    /**
     * The task binds to ?4 even though it comes after the dates in the signature.
     */
    @Query("SELECT e.eventId FROM Eventlog e INNER JOIN e.person WHERE e.person.customer=?1 AND e.task =?4 AND e.eventTime >=?2 AND e.eventTime <= ?3")
    List<Long> findEventlogsBetweenAndTask(Customer customer, Date from, Date to, Task task);


    /**
     * Counts events with any device set and no changedFrom link; no particular device is filtered,
     * and from and to (?2, ?3) are both strict bounds.
     */
    @Query("SELECT COUNT(e) FROM Eventlog e INNER JOIN e.person WHERE e.person.customer=?1 AND e.changedFrom IS NULL AND e.eventTime < ?3 AND e.eventTime > ?2 AND e.device IS NOT NULL")
    Long countByDeviceAndCustomer(Customer customer, Date from, Date to);

    @Query("SELECT a FROM Eventlog a INNER JOIN a.person c2 WHERE  a.person.deleted = false  and c2.customer=?1 AND a.deleted = false AND a.longitude IS NOT NULL AND a.latitude IS NOT NULL ORDER BY a.eventTime DESC")
    Page<Eventlog> findByCustomerWithLocation(Customer customer, Pageable pageable);

    /**
     * Builds one CustomerEventStatistics per customer from its event count in the strict window,
     * busiest customer first; deleted events are counted.
     */
    @Query("SELECT new com.pelnenor.ncheck.bo.view.CustomerEventStatistics(p.customer, COUNT(p.customer)) FROM Eventlog e INNER JOIN e.person p  WHERE e.eventTime > ?1  AND e.eventTime < ?2 GROUP BY p.customer ORDER BY COUNT(p.customer) DESC")
    List<CustomerEventStatistics> getCustomerStatistics(Date from, Date to);

    @EntityGraph("ALL_EVENTLOG_PROPERTIES")
    Eventlog findByDeviceAndEventId(Device device, Long eventId);

    /**
     * Matches the exact timestamp, so events a millisecond apart are not duplicates; a list is
     * returned because several rows may match.
     */
    @Transactional(readOnly = true)
    @Query("SELECT a FROM Eventlog a WHERE a.person=?1 AND a.eventTime =?2 AND a.deleted = FALSE AND a.eventType = ?3")
    List<Eventlog> findDuplicateEventlog(Person person, Date eventTime, EventType eventType);

    /**
     * Unlike the method below with DeletedFalse, this one also matches soft-deleted events.
     */
    @Transactional(readOnly = true)
    Eventlog findFirstByPersonAndEventTimeAndEventTypeAndEventTimeZoneAndTask(Person person, Date eventTime, EventType eventType, Long timeZoneOffset,Task task);

    /**
     * Half-open window [from, to) for one task; the person must not be deleted, but deleted events
     * are still returned.
     */
    @Transactional
    @Query("SELECT e FROM Eventlog e INNER JOIN e.person WHERE e.person.customer=?1 AND e.person=?2 AND e.person.deleted = FALSE AND e.task=?3  AND e.eventTime >= ?4 AND e.eventTime < ?5")
    List<Eventlog> findAttendanceEvent(Customer customer, Person person, Task task, Date fromDateTime, Date toDateTime);
    /**
     * Same as the overload above but only for events without a task.
     */
    @Transactional
    @Query("SELECT e FROM Eventlog e INNER JOIN e.person WHERE e.person.customer=?1 AND e.person=?2 AND e.person.deleted = FALSE AND e.task IS NULL AND e.eventTime >= ?3 AND e.eventTime < ?4")
    List<Eventlog> findAttendanceEvent(Customer customer, Person person, Date fromDateTime, Date toDateTime);
    /**
     * Spring Data's Between is inclusive at both ends; with several matches, which one comes first
     * is not fixed by any ordering.
     */
    @Transactional(readOnly = true)
    Eventlog findFirstByPersonAndTaskAndEventTimeBetween(Person person ,Task task, Date from, Date to);
   @Transactional(readOnly = true)
    Eventlog findFirstByPersonAndTaskIsNullAndEventTimeBetween(Person person, Date from, Date to);
    /**
     * Counts the person's non-deleted events with the time inside the inclusive window.
     */
    @Query("SELECT COUNT(e) FROM Eventlog e WHERE e.person=?1 AND e.eventTime >= ?2 AND e.eventTime <= ?3 AND e.deleted = FALSE ")
    Long countOverlappingEventlogs(Person person, Date fromDateTime, Date toDateTime);
    /**
     * Counts an event either when it has no nextEvent and sits exactly at the given time, or when
     * it and its nextEvent bracket that time: a pair 08:00 to 17:00 counts for 12:00. The LEFT
     * JOIN keeps events with no next event.
     */
    @Query("SELECT COUNT(e) FROM Eventlog e LEFT JOIN e.nextEvent f WHERE e.person=?1 AND e.deleted = FALSE AND((f.eventId IS NULL AND e.eventTime = ?2) OR  (e.eventTime <=?2 AND f.eventTime >= ?2))")
    Long countOverlappingEventlogPairs(Person person, Date fromDateTime);

    /**
     * Selects events outside the window whose changedFrom event lies inside it (inclusive); the
     * path to changedFrom is an inner join, so events with no changedFrom never match.
     */
    @Query("SELECT e FROM Eventlog e WHERE  e.person.customer=?1 AND  (e.eventTime>?3 OR e.eventTime <?2) AND (e.changedFrom.eventTime <= ?3 AND e.changedFrom.eventTime >=?2)")
    List<Eventlog> findEventlogsChangedFromAs(Customer customer, Date fromDateTime, Date toDateTime);

    /**
     * Same as above but follows nextEvent: returns events outside the window whose next event
     * falls inside it.
     */
    @Query("SELECT e FROM Eventlog e WHERE  e.person.customer=?1  AND (e.eventTime>?3 OR e.eventTime <?2) AND (e.nextEvent.eventTime >= ?2 AND e.nextEvent.eventTime <= ?3)")
    List<Eventlog> findEventlogsHasNextEventAs(Customer customer, Date fromDateTime, Date toDateTime);

    /**
     * Projects shift fields of the customer's task-less events whose shiftStart is inside the
     * inclusive window, with the deleted flag given by the caller.
     */
    @Query("SELECT   new com.pelnenor.ncheck.bo.view.ShiftEventView(e.shiftStart, e.shiftSpanSeconds, e.workHours, e.isOtEnabled, e.otStart, e.otSpanSeconds, e.isLimitOT, e.maxOT, e.breakTime)  FROM Eventlog e INNER JOIN e.person p WHERE p.customer=?1 AND e.task IS NULL AND (e.shiftStart<=?3 AND e.shiftStart >=?2) AND e.deleted =?4 ORDER BY e.eventTime ASC , e.shiftStart ASC")
    Page<ShiftEventView> findShiftViewOfTheDay( Customer customer, Date fromDateTime, Date toDateTime, boolean deleted, Pageable pageable);

    /**
     * The task alone scopes this overload; no customer is checked.
     */
    @Query("SELECT   new com.pelnenor.ncheck.bo.view.ShiftEventView(e.shiftStart, e.shiftSpanSeconds, e.workHours, e.isOtEnabled, e.otStart, e.otSpanSeconds, e.isLimitOT, e.maxOT, e.breakTime)  FROM Eventlog e WHERE e.task = ?1 AND (e.shiftStart<=?3 AND e.shiftStart >=?2) AND e.deleted =?4 ORDER BY e.eventTime ASC, e.shiftStart ASC")
    Page<ShiftEventView> findShiftViewOfTheDay( Task task, Date fromDateTime, Date toDateTime, boolean deleted, Pageable pageable);

    /**
     * ShiftStartAfter is strict, so a shift starting exactly at fromDateTime is left out.
     */
    @Transactional(readOnly = true)
    List<Eventlog> findByTaskAndShiftStartAfterAndDeleted(Task selectedTask, Date fromDateTime, boolean deleted);

    /**
     * The LEFT JOIN plus "qbp.person IS NOT NULL" keeps only persons with a QuickbookPerson row.
     * It returns type-0 events modified in (updateAfter, updateUpto], oldest change first, so the
     * caller can pass the last modifiedAt as the next updateAfter.
     */
    @Query("SELECT e FROM Eventlog e INNER JOIN e.person p LEFT JOIN QuickbookPerson qbp ON qbp.person = p WHERE p.customer = :customer AND qbp.person IS NOT NULL AND e.modifiedAt > :updateAfter  AND e.modifiedAt <= :updateUpto  AND e.eventType = 0 ORDER BY e.modifiedAt ASC")
    List<Eventlog> findQBSyncLogs(@Param("updateAfter") Date updateAfter, @Param("updateUpto") Date updateUpto, @Param("customer") Customer customer);

	@EntityGraph("ALL_EVENTLOG_PROPERTIES")
	Eventlog findFirstByPersonAndEventTimeAndEventTypeAndEventTimeZoneAndTaskAndDeletedFalse(Person person, Date eventTime, EventType eventTypeId, Long eventTimeZone, Task task);

	/**
	 * Handles a null task explicitly, matching only task-less events, and returns ids. The
	 * Pageable caps the rows, e.g. one page of size 1 is enough to test whether a duplicate
	 * exists.
	 */
	@Query("select e.eventId from Eventlog e where e.person = :person and e.eventTime = :eventtime and e.eventType = :eventtype "
			+ "and e.eventTimeZone = :eventtimezone and ((:task IS NULL AND e.task IS NULL) OR (e.task = :task)) and e.deleted = false")
	List<Long> findByPersonAndEventTimeAndEventTypeAndEventTimeZoneAndTaskAndDeletedFalse(
			@Param("person") Person person, @Param("eventtime") Date checkInTime,
			@Param("eventtype") EventType eventTypeId, @Param("eventtimezone") Long timeZoneOffset, @Param("task") Task task, Pageable pageable);

	/**
	 * Same match as above without any task criterion, so events of any task or none qualify.
	 */
	@EntityGraph("ALL_EVENTLOG_PROPERTIES")
	Eventlog findFirstByPersonAndEventTimeAndEventTypeAndEventTimeZoneAndDeletedFalse(Person uploadUser, Date checkInTime, EventType eventTypeId, Long timeZoneOffset);


}
