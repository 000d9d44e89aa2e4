/*
 * JPA entity holding one row of per-customer usage figures in the customerstatistic table, tied
 * one-to-one to a Customer through a required customer_id column. Timestamp handling is inherited
 * from BaseTimestampEntity, and this class adds only fields and accessors with no logic of their
 * own. Any calculation of the counts, dates or flags therefore happens in whatever code fills and
 * saves the entity.
 */
package com.pelnenor.ncheck.bo;

import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * This entity class contains customer statistic data.
 */
@Entity
@Table(name = "customerstatistic")
public class CustomerStatistic extends BaseTimestampEntity {

    /**
     * The persistence provider assigns this key on persist, so it stays null on a new instance
     * until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long customerStatisticId;

    /**
     * Owning side of the one-to-one link to the customer; saving with a null customer violates the
     * non-null join column.
     */
    @OneToOne
    @JoinColumn(name = "customer_id", nullable = false)
    private Customer customer;

    /**
     * The three flags map to non-null columns and start as false, so a new statistic is not on the
     * free plan, not blocked and has no feedback sent until a setter changes them.
     */
    @Column(nullable = false)
    private boolean isFreePlan = false;

    @Column(nullable = false)
    private boolean blocked = false;

    @Column(nullable = false)
    private boolean feedbackSent = false;

    /**
     * The date and count fields are nullable and have no defaults, so readers must handle null
     * where a figure was never filled in.
     */
    @Column
    private Date lastActivity;

    @Column
    private Date customerSignupDate;

    /**
     * Boxed Long, so a count that was never set reads as null rather than zero.
     */
    @Column
    private Long numberOfUsers;

    @Column
    private Long numberOfEventsLastMonth;

    @Column
    private Long numberOfEventsLastWeek;

    public Long getCustomerStatisticId() {
        return customerStatisticId;
    }

    public void setCustomerStatisticId(Long customerStatisticId) {
        this.customerStatisticId = customerStatisticId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isFreePlan() {
        return isFreePlan;
    }

    public void setFreePlan(boolean isFreePlan) {
        this.isFreePlan = isFreePlan;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isFeedbackSent() {
        return feedbackSent;
    }

    public void setFeedbackSent(boolean feedbackSent) {
        this.feedbackSent = feedbackSent;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public Date getCustomerSignupDate() {
        return customerSignupDate;
    }

    public void setCustomerSignupDate(Date customerSignupDate) {
        this.customerSignupDate = customerSignupDate;
    }

    public Long getNumberOfUsers() {
        return numberOfUsers;
    }

    public void setNumberOfUsers(Long numberOfUsers) {
        this.numberOfUsers = numberOfUsers;
    }

    public Long getNumberOfEventsLastMonth() {
        return numberOfEventsLastMonth;
    }

    public void setNumberOfEventsLastMonth(Long numberOfEventsLastMonth) {
        this.numberOfEventsLastMonth = numberOfEventsLastMonth;
    }

    public Long getNumberOfEventsLastWeek() {
        return numberOfEventsLastWeek;
    }

    public void setNumberOfEventsLastWeek(Long numberOfEventsLastWeek) {
        this.numberOfEventsLastWeek = numberOfEventsLastWeek;
    }

}
