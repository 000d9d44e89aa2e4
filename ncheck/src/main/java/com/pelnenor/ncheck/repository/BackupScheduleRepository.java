/*
 * Looks up backup schedules by customer, by id within a customer, and by scheduled date.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.BackupSchedule;
import com.pelnenor.ncheck.bo.Customer;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BackupScheduleRepository extends JpaRepository<BackupSchedule, Long> {

    List<BackupSchedule> findByCustomer(Customer customer);

    /**
     * Requiring the customer keeps an id from reaching another customer's schedule.
     */
    BackupSchedule findByCustomerAndScheduleId(Customer customer, Long backupId);

    /**
     * Before is strict, so a schedule set exactly at date is not returned.
     */
    List<BackupSchedule> findByScheduledDateBefore(Date date);

}
