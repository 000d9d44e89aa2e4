/*
 * Reads rosters per customer for paging, lookup and sync, and selects single associations of a
 * roster.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;

import java.util.Date;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface RosterRepository extends JpaRepository<Roster, Long>, JpaSpecificationExecutor<Roster> {

    /**
     * Returns null for soft-deleted rosters and for rosters of another customer.
     */
    @Transactional(readOnly = true)
    Roster findByRosterIdAndCustomerAndDeletedDateIsNull(long id, Customer customer);

    @Transactional(readOnly = true)
    Page<Roster> findByCustomerAndDeletedDateIsNull(Customer customer, Pageable pageable);

    /**
     * Names are not unique here. The first live match is returned, or null.
     */
    Roster findFirstByRosterNameAndCustomerAndDeletedDateIsNull(String name, Customer customer);

    Roster findBySystemIdAndCustomer(String systemId, Customer customer);

    /**
     * Returns null when the customer has no rosters.
     */
    @Query("SELECT MAX(r.modifiedAt) FROM Roster r WHERE r.customer = ?1")
    Date findLastModifiedRecord(Customer customer);

    /**
     * Returns rosters changed after the checkpoint T but drops those both created and deleted
     * after it. For example, a roster created at T+1 and deleted at T+2 is skipped, while one
     * created before T and deleted after T is returned so that its deletion is seen.
     */
    @Transactional(readOnly = true)
    @Query("SELECT r FROM Roster r WHERE r.customer = ?1 AND r.modifiedAt > ?2 AND NOT(r.createdAt >= ?2 AND r.deletedDate IS NOT NULL)")
    Set<Roster> findByCustomerAndModifiedAtAfter(Customer customer, Date modifiedAt);

    /**
     * The parameter is a Roster entity, despite its name.
     */
    @Query("SELECT r.visitScheduleConfig FROM Roster  r WHERE r = ?1")
    VisitScheduleConfig findScheduleConfigByRoster(Roster rosterId);

    @Query("SELECT r.customData FROM Roster  r WHERE r=?1")
    CustomData findCustomDataByRoster(Roster roster);

}
