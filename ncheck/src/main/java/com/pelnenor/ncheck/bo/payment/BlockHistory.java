/*
 * Maps one row of the block_history table to a bean. The persistence provider fills the id and,
 * through the base class, the timestamps. Callers set the plan, the dates and the reasons through
 * the accessors.
 */
package com.pelnenor.ncheck.bo.payment;

import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains one period in which a customer plan was blocked: from blockDate
 * through unblockDate, both inclusive, with the reasons given. A null unblockDate means the block
 * is still open.
 */
@Entity
@Table(name = "block_history")
public class BlockHistory extends BaseTimestampEntity {

    /**
     * Null until the first save, which assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long blockHistoryId;

    /**
     * Required: the join column is not nullable, so a row saved without a plan fails at the
     * database. One plan may have many block rows, one per period.
     */
    @ManyToOne
    @JoinColumn(name = "customer_plan_id", nullable = false)
    private CustomerPlan customerPlan;

    /**
     * Also required; the period starts on this date.
     */
    @Column(nullable = false)
    private Date blockDate;

    @Column
    private String blockReason;

    @Column
    private Date unblockDate;

    @Column
    private String unblockReason;

    public Long getBlockHistoryId() {
        return blockHistoryId;
    }

    public void setBlockHistoryId(Long blockHistoryId) {
        this.blockHistoryId = blockHistoryId;
    }

    public CustomerPlan getCustomerPlan() {
        return customerPlan;
    }

    public void setCustomerPlan(CustomerPlan customerPlan) {
        this.customerPlan = customerPlan;
    }

    public Date getBlockDate() {
        return blockDate;
    }

    public void setBlockDate(Date blockDate) {
        this.blockDate = blockDate;
    }

    public String getBlockReason() {
        return blockReason;
    }

    public void setBlockReason(String blockReason) {
        this.blockReason = blockReason;
    }

    public Date getUnblockDate() {
        return unblockDate;
    }

    /**
     * Setting this on an open row closes its period.
     */
    public void setUnblockDate(Date unblockDate) {
        this.unblockDate = unblockDate;
    }

    public String getUnblockReason() {
        return unblockReason;
    }

    public void setUnblockReason(String unblockReason) {
        this.unblockReason = unblockReason;
    }
}
