/*
 * Spring Data JPA repository for ExcludedLeaveDay rows, each belonging to a LeaveAndMission leave.
 * The read queries fetch-join the leave so it loads with each row, and the customer or person
 * queries skip leaves flagged deleted. The delete methods remove every row of a leave, or only
 * those of one exclusion type.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.ExcludedLeaveDay;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.Person;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ExcludedLeaveDayRepository extends JpaRepository<ExcludedLeaveDay, Long> {

    @Transactional(readOnly = true)
    @Query("SELECT eed FROM ExcludedLeaveDay eed INNER JOIN FETCH eed.leave WHERE eed.leave.customer=?1 AND eed.leave.deleted = FALSE")
    List<ExcludedLeaveDay> findByCustomer(Customer customer);

    @Transactional(readOnly = true)
    @Query("SELECT eed FROM ExcludedLeaveDay eed INNER JOIN FETCH eed.leave WHERE eed.leave.person=?1 AND eed.leave.deleted = FALSE")
    List<ExcludedLeaveDay> findByPerson(Person person);

    @Transactional(readOnly = true)
    @Query("SELECT eed FROM ExcludedLeaveDay eed INNER JOIN FETCH eed.leave WHERE eed.leave.person in (?1) AND eed.leave.deleted = FALSE")
    List<ExcludedLeaveDay> findByPeople(Set<Person> people);

    /**
     * A derived delete loads the matching entities and removes each one, so it needs the
     * surrounding transaction.
     */
    @Transactional
    void deleteAllByLeave(LeaveAndMission leave);

    /**
     * Does not check whether the leave is deleted.
     */
    Long countByLeaveAndDateAndExcludeType(LeaveAndMission leave,Date date, ExcludedLeaveDay.ExcludeType excludeType);

    @Transactional
    void deleteByLeaveAndExcludeType(LeaveAndMission leave, ExcludedLeaveDay.ExcludeType excludeType);

    /**
     * More than one row for the same leave, date and type makes this single-result query throw.
     */
    @Query("SELECT e FROM ExcludedLeaveDay e INNER JOIN FETCH e.leave WHERE e.leave = ?1 AND e.date = ?2 AND e.excludeType = ?3")
    @Transactional(readOnly = true)
    ExcludedLeaveDay findByLeaveAndDateAndExcludeType(LeaveAndMission leave, Date date, ExcludedLeaveDay.ExcludeType excludeType);
}
