package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data repository interface for the Holiday entity
 */
public interface HolidayRepository extends JpaRepository<Holiday, Long>, JpaSpecificationExecutor<Holiday> {

    /**
     * Find holidays by the provided customer
     * @param customer      The {@link Customer} used in the search.
     * @return              A {@link List} of {@link Holiday}
     */
    @Transactional(readOnly = true)
    List<Holiday> findByCustomerAndDeletedFalse(Customer customer);

    /**
     * @param customer  The customer
     * @param date The date of the holiday
     * @return  A {@link Holiday}
     */
    @Transactional(readOnly = true)
    Holiday findFirstByCustomerAndDateAndDeletedFalse(Customer customer, Date date);

    /**
     * Returns only the first match when several holidays share date and description.
     */
    @Transactional(readOnly = true)
    Holiday findFirstByCustomerAndDateAndDescriptionAndDeletedFalse(Customer customer, Date date, String description);

    @Transactional(readOnly = true)
    List<Holiday> findByCustomerAndDateBetweenAndDeletedFalse(Customer customer, Date from, Date to);

    /**
     * Returns holidays changed after lastSyncDate. Holidays both created and deleted since then
     * are left out, as they were never part of the synced state.
     */
    @Transactional(readOnly = true)
    @Query("SELECT h FROM Holiday h WHERE h.customer=?1 AND h.modifiedAt > ?2 AND NOT(h.createdAt >= ?2 AND h.deleted = TRUE)")
    Set<Holiday> findByCustomerAndModifiedAtAfter(Customer customer, Date lastSyncDate);

    /**
     * Returns the number of holidays removed, including already soft-deleted ones.
     */
    @Transactional
    int deleteAllByCustomerAndHolidayConfiguration(Customer customer, HolidayConfiguration holidayConfiguration);

    @Transactional(readOnly = true)
    List<Holiday> findAllByCustomerAndHolidayConfiguration(Customer customer, HolidayConfiguration holidayConfiguration);

    @Transactional(readOnly = true)
    List<Holiday> findByCustomerAndDateAndDeletedFalse(Customer customer, Date date);
}
