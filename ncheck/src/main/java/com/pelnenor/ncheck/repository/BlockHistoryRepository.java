/*
 * Records the periods in which a customer plan is blocked, where a null unblockDate means the
 * block is still open. The queries test that interval against single dates or date ranges.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.payment.BlockHistory;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BlockHistoryRepository extends JpaRepository<BlockHistory, Long> {

    /**
     * Returns blocks that are still open and began strictly before the given date.
     */
    @Query("SELECT bh FROM BlockHistory bh WHERE bh.customerPlan = :customerplan AND bh.blockDate < :before AND  bh.unblockDate IS NULL")
    List<BlockHistory> findPreviousBlockHistory(@Param("customerplan") CustomerPlan customerPlan, @Param("before") Date before);

    /**
     * Single-result lookup, so more than one open block for a plan makes it throw.
     */
    BlockHistory findByCustomerPlanAndUnblockDateIsNull(CustomerPlan customerPlan);

    /**
     * Both ends are inclusive: a block from day 1 unblocked on day 10 is active when on is day 10
     * but not day 11. More than one active block throws.
     */
    @Query("SELECT bh FROM BlockHistory bh WHERE bh.customerPlan = :customerplan AND bh.blockDate <= :on AND  (bh.unblockDate IS NULL OR bh.unblockDate >= :on)")
    BlockHistory findActiveBlockHistory(@Param("customerplan") CustomerPlan customerPlan, @Param("on") Date on);

    List<BlockHistory> findByCustomerPlan(CustomerPlan customerPlan);

    /**
     * This is an overlap test with from..to: a block counts if it began by to and had not ended
     * before from, so blocks spanning the whole range are included.
     */
    @Query("SELECT bh FROM BlockHistory bh WHERE bh.customerPlan.customer = :customer AND bh.blockDate <= :to AND  (bh.unblockDate IS NULL OR bh.unblockDate >= :from)")
    List<BlockHistory> findByCustomer(@Param("customer") Customer customer, @Param("from") Date from, @Param("to") Date to);

    /**
     * Pages every block of every plan of the customer, without any date filter.
     */
    @Query("SELECT bh FROM BlockHistory bh WHERE bh.customerPlan.customer = :customer")
    Page<BlockHistory> findByCustomer(@Param("customer") Customer customer, Pageable pageable);

}
