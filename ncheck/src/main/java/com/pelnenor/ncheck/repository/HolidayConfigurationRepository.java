/*
 * Spring Data JPA repository for HolidayConfiguration entities per customer. Lookups mostly skip
 * soft-deleted rows, and two count overloads detect a recurring day and month already configured.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.HolidayConfiguration;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface HolidayConfigurationRepository extends JpaRepository<HolidayConfiguration, Long> {

    @Transactional(readOnly = true)
    HolidayConfiguration findByCustomerAndHolidayConfigurationIdAndDeletedFalse(Customer customer, Long holidayConfigurationId);

    /**
     * Has no deleted filter, so it also finds soft-deleted configurations.
     */
    @Transactional(readOnly = true)
    HolidayConfiguration findByCustomerAndSystemId(Customer customer, String systemId);

    @Transactional(readOnly = true)
    long countByCustomerAndRecurringTypeAndDayAndMonthAndDeletedFalse(Customer customer, HolidayConfiguration.RecurringType recurringTYpe, Integer day, Integer month);

    /**
     * Adds a range-overlap test: a configuration counts when endDate >= from and startDate <= to.
     * One spanning days 1–90 overlaps a query of days 80–100, but not one of days 91–100.
     */
    @Transactional(readOnly = true)
    @Query("SELECT COUNT(hc) from HolidayConfiguration hc where hc.customer=?1 AND hc.recurringType=?2 AND hc.day=?3 AND hc.month=?4 AND (hc.endDate >= ?5 AND hc.startDate <= ?6) AND hc.deleted=FALSE")
    long countByCustomerAndRecurringTypeAndDayAndMonthAndDeletedFalse(Customer customer, HolidayConfiguration.RecurringType recurringType, Integer day, Integer month, Date from, Date to);

    @Transactional(readOnly = true)
    List<HolidayConfiguration> findByCustomerAndDeletedFalse(Customer customer);
}
