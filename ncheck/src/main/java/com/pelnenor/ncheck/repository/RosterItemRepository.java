/*
 * Looks up roster items by customer, roster, task, sync time and location. Most of these queries
 * skip items that carry a deletedDate.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.Task;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface RosterItemRepository extends JpaRepository<RosterItem, Long>, JpaSpecificationExecutor<RosterItem> {

    /**
     * A null rosterCreator marks an employee roster here. The string literal is compared with the
     * enum field in the query below.
     */
    @Transactional(readOnly = true)
    @Query("select r from RosterItem r where r.customer = ?1 and r.deletedDate is null AND r.roster.rosterCreator IS NULL")
    List<RosterItem> findEmployeeRosterItems(Customer customer);

    @Transactional(readOnly = true)
    @Query("select r from RosterItem r where r.customer = ?1 and r.deletedDate is null AND r.roster.rosterCreator  = 'VISIT_JOB'")
    List<RosterItem> findVisitorRosterItems(Customer customer);

    @Transactional(readOnly = true)
    @Query("select ri from RosterItem ri where ri.roster=?1 and ri.deletedDate is null")
    List<RosterItem> findByRoster(Roster roster);

    /**
     * Returns null when the id belongs to another customer or the item is soft-deleted.
     */
    @Transactional(readOnly = true)
    @Query("select ri from RosterItem ri where ri.rosterItemId=?1 and ri.customer=?2 and ri.deletedDate is null")
    RosterItem findByRosterItemIdAndCustomer(long id, Customer customer);

    @Transactional(readOnly = true)
    List<RosterItem> findByCustomerAndTaskAndDeletedDateIsNull(Customer customer, Task task);

    /**
     * Has no deletedDate filter, so soft-deleted items modified after the checkpoint are returned
     * too. The comparison is strict: a row modified exactly at the checkpoint is left out.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ri FROM RosterItem ri WHERE ri.customer=?1 AND ri.modifiedAt > ?2")
    Set<RosterItem> findUpdatedRosterItems(Customer c, Date modifiedAt);

    /**
     * MAX returns null when the customer has no roster items.
     */
    @Query("SELECT MAX(r.modifiedAt) FROM RosterItem r WHERE r.customer = ?1")
    Date findLastModifiedRecord(Customer customer);

    RosterItem findBySystemIdAndCustomer(String systemId, Customer customer);

    List<RosterItem> findByJobLocation(PhysicalLocation jobLocation);

    /**
     * Selects only the customData association, without returning the whole item.
     */
    @Query("SELECT r.customData FROM RosterItem  r WHERE r=?1")
    CustomData findCustomDataByRosterItem(RosterItem rosterItem);

}
