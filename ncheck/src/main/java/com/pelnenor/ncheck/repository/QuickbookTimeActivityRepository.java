/*
 * Spring Data JPA repository for time activity records, listed page by page per customer or found
 * by their check-in event.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.QuickbookTimeActivity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface QuickbookTimeActivityRepository extends JpaRepository<QuickbookTimeActivity, Long> {

    Page<QuickbookTimeActivity> findByCustomer(Customer customer, Pageable pageable);

    /**
     * Returns null when no record references the event.
     */
    QuickbookTimeActivity findByCheckInEvent(Eventlog event);
}
