package com.pelnenor.ncheck.bo.payment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Calendar;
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
 * This entity class contains one period of a customer's subscription: the employee plan, the
 * visit plan and the number of licenses it covers, from startAt up to (not including) expireAt. A
 * null expireAt means the period is the current one and has no end. Changing plan expires the
 * current row and starts a new one.
 */
@Entity
@Table(name = "customer_plan")
public class CustomerPlan extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long customerPlanId;

    // Kept out of JSON; CustomerPlanView copies the customer's details where they are needed.
    // Loaded with the plan, since the billing and statistics jobs read it outside a transaction.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    // Null when the customer has only a visit plan or licenses.
    @ManyToOne
    @JoinColumn(name = "plan_id")
    private Plan plan;

    @ManyToOne
    @JoinColumn(name = "visit_plan_id")
    private VisitPlan visitPlan;

    // Number of licenses paid for each month in this period.
    @Column(nullable = false)
    private long maxLicenseCount = 0;

    // Promotion code given at sign-up, if any.
    @Column
    private String promotionCode;

    // Set to the time of the first save when left empty (see onCreate).
    @Column
    private Date startAt;

    @Column
    private Date expireAt;

    // Day of month on which payments fall due. Taken from startAt on the first save when left 0.
    @Column(nullable = false)
    private int startDay = 0;

    @Column(nullable = false)
    private boolean blocked = false;

    @Column
    private String blockReason;

    // Personal plan-related message shown to the customer.
    @Column
    private String message;

    // Days of credit after the due date before the customer is blocked.
    @Column(nullable = false)
    private long defaultBlockingPeriod = 7;

    // Extra days granted on top of the blocking period; cleared when a payment arrives.
    @Column(nullable = false)
    private long extension = 0;

    /**
     * Runs on the first save through the superclass's pre-persist callback. A plan saved without a
     * start begins at its creation time, and one without a payment day takes the start's day of
     * month, so that the plan lookups by date find it at once.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        if (startAt == null) {
            startAt = createdAt;
        }
        if (startDay == 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startAt);
            startDay = cal.get(Calendar.DAY_OF_MONTH);
        }
    }

    public Long getCustomerPlanId() {
        return customerPlanId;
    }

    public void setCustomerPlanId(Long customerPlanId) {
        this.customerPlanId = customerPlanId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public VisitPlan getVisitPlan() {
        return visitPlan;
    }

    public void setVisitPlan(VisitPlan visitPlan) {
        this.visitPlan = visitPlan;
    }

    public long getMaxLicenseCount() {
        return maxLicenseCount;
    }

    public void setMaxLicenseCount(long maxLicenseCount) {
        this.maxLicenseCount = maxLicenseCount;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public void setPromotionCode(String promotionCode) {
        this.promotionCode = promotionCode;
    }

    public Date getStartAt() {
        return startAt;
    }

    public void setStartAt(Date startAt) {
        this.startAt = startAt;
    }

    public Date getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(Date expireAt) {
        this.expireAt = expireAt;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getBlockReason() {
        return blockReason;
    }

    public void setBlockReason(String blockReason) {
        this.blockReason = blockReason;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDefaultBlockingPeriod() {
        return defaultBlockingPeriod;
    }

    public void setDefaultBlockingPeriod(long defaultBlockingPeriod) {
        this.defaultBlockingPeriod = defaultBlockingPeriod;
    }

    public long getExtension() {
        return extension;
    }

    public void setExtension(long extension) {
        this.extension = extension;
    }

    /**
     * Two customer plans are equal when they carry the same id, so copies loaded in different
     * sessions compare equal. One that is not saved yet is equal only to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomerPlan)) {
            return false;
        }
        // Read through the getter, as the other side may be a lazy proxy.
        CustomerPlan other = (CustomerPlan) o;
        return customerPlanId != null && customerPlanId.equals(other.getCustomerPlanId());
    }

    // Constant, so the hash does not change when an unsaved plan in a set gets its id.
    @Override
    public int hashCode() {
        return CustomerPlan.class.hashCode();
    }
}
