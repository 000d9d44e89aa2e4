/*
 * Spring Data JPA repository for LeaveAndMission records, whose finders are built either from the
 * method names or from JPQL with positional parameters. Most queries drop soft-deleted rows
 * through the deleted flag, and some also drop rejected approvals, so callers see only live
 * requests. Date-range lookups use an interval-overlap test rather than containment. Loading
 * through a Specification is overridden to apply a named entity graph.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.Person;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.lang.NonNull;
import org.springframework.transaction.annotation.Transactional;

public interface LeaveAndMissionRepository extends JpaRepository<LeaveAndMission, Long>, JpaSpecificationExecutor<LeaveAndMission> {
    @Transactional(readOnly = true)
    List<LeaveAndMission> findByCustomerAndDeletedFalse(Customer customer);

    List<LeaveAndMission> findAllByPersonAndDeletedFalse(Person person);

    /**
     * Filters on the leave type as well as the person, keeping only rows that are not deleted and
     * not REJECTED.
     */
    @Transactional(readOnly = true)
    @Query("SELECT lam from LeaveAndMission lam where lam.person=?1 AND lam.customerLeaveType=?2 AND lam.deleted=FALSE AND lam.approvalStatus <> 'REJECTED'")
    List<LeaveAndMission> findByPerson(Person person, CustomerLeaveType customerLeaveType);

    /**
     * Single-result derived query: Spring Data returns null when nothing matches and throws when
     * more than one row matches.
     */
    LeaveAndMission findByCustomerAndStartDateAndEndDateAndPersonAndCustomerLeaveTypeAndDeletedFalse(Customer customer, Date startDate, Date endDate, Person person, CustomerLeaveType customerLeaveType);

    /**
     * Incremental sync: returns rows changed after the cutoff for the given people, except rows
     * both created and deleted after it. Example with cutoff 10:00: created 10:05 and deleted
     * 10:10 is skipped; created 09:00 and deleted 10:10 is returned.
     */
    @Transactional(readOnly = true)
    @Query("SELECT lam FROM LeaveAndMission lam WHERE lam.customer=?1 AND lam.modifiedAt > ?2 AND lam.person IN (?3) AND NOT(lam.createdAt >= ?2 AND lam.deleted = TRUE)")
    Set<LeaveAndMission> findByCustomerAndPeopleAndModifiedAtAfter(Customer customer, Date modifiedAfter, Set<Person> people);

    @Transactional(readOnly = true)
    @Query("SELECT lam from LeaveAndMission lam where lam.person IN (?1) AND lam.deleted=FALSE")
    Set<LeaveAndMission> findByPeople(Set<Person> people);

    /**
     * Overlap test, where ?3 is the start and ?4 the end: a request for days 5–9 against a range
     * of 8–12 matches because 5 <= 12 and 9 >= 8.
     */
    @Transactional(readOnly = true)
    @Query("SELECT lam from LeaveAndMission lam where lam.customer=?1 and lam.person=?2 and (lam.requestedStartDate <= ?4 AND lam.requestedEndDate >= ?3) AND lam.deleted=FALSE")
    List<LeaveAndMission> findByCustomerAndPersonAndRequestedDate(Customer customer, Person person, Date startDate, Date endDate);

    @Transactional(readOnly = true)
    @Query("SELECT lam from LeaveAndMission lam where lam.customer=?1 and lam.person=?2 and (lam.requestedStartDate <= ?4 AND lam.requestedEndDate >= ?3) AND lam.deleted=FALSE AND lam.approvalStatus <> 'REJECTED'")
    List<LeaveAndMission> findByCustomerAndPersonAndRequestedDateAndApprovalStatusIsNotRejected(Customer customer, Person person, Date startDate, Date endDate);

    /**
     * Uses endDate >= fromDate, so a leave that started earlier but is still running counts.
     */
    @Transactional(readOnly = true)
    @Query("SELECT lam from LeaveAndMission lam where lam.person=?1 AND  lam.deleted=FALSE AND lam.approvalStatus <> 'REJECTED' AND lam.endDate >= ?2")
    List<LeaveAndMission> findFutureValidLeaves(Person person, Date fromDate);

    LeaveAndMission findFirstBySystemId(String leaveID);

    LeaveAndMission findFirstBySystemIdAndCustomer(String systemId, Customer customer);

    /**
     * Applies the named entity graph so that Specification searches fetch related properties in
     * the same query.
     */
    @EntityGraph("LEAVE_AND_MISSION_ALL_PROPERTIES")
    @Override
    @NonNull
    List<LeaveAndMission> findAll(Specification<LeaveAndMission> spec);
}
