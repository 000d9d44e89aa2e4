package com.pelnenor.ncheck.bo.payment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains a subscription plan for employees: its code, monthly rate, the
 * number of users it allows and the days a customer may stay unpaid before being blocked. A plan
 * without a reseller is a public plan; a reseller's plans are looked up by code within that
 * reseller.
 */
@Entity
// Not named "plan", which some databases reserve.
@Table(name = "plans")
public class Plan extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long planId;

    // Unique only within one reseller (or among plans without a reseller); "FREE" marks the free
    // plan.
    @Column(nullable = false)
    private String code;

    @Column
    private String name;

    @Column
    private String description;

    // Monthly rate. A rate of 0 makes the plan free of charge for billing.
    @Column(nullable = false)
    private double rate = 0;

    // Inactive plans (false) are left out of the lists offered to customers.
    @Column(nullable = false)
    private boolean status = true;

    // Test plans are never public.
    @Column(nullable = false)
    private boolean testPlan = false;

    // The largest number of not deleted persons a customer on this plan may have.
    @Column(nullable = false)
    private int userLimit = 0;

    // Days of credit after the payment date before the customer is blocked. Copied into each new
    // customer plan.
    @Column
    private Long defaultBlockingPeriod = 7L;

    // Null for a public plan. Kept out of JSON.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "reseller_id")
    private Reseller reseller;

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean isTestPlan() {
        return testPlan;
    }

    public void setTestPlan(boolean testPlan) {
        this.testPlan = testPlan;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public void setUserLimit(int userLimit) {
        this.userLimit = userLimit;
    }

    public Long getDefaultBlockingPeriod() {
        return defaultBlockingPeriod;
    }

    public void setDefaultBlockingPeriod(Long defaultBlockingPeriod) {
        this.defaultBlockingPeriod = defaultBlockingPeriod;
    }

    public Reseller getReseller() {
        return reseller;
    }

    public void setReseller(Reseller reseller) {
        this.reseller = reseller;
    }

    /**
     * Two plans are equal when they carry the same id. A plan that is not saved yet is equal only
     * to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Plan)) {
            return false;
        }
        // Read through the getter, as the other side may be a lazy proxy.
        Plan other = (Plan) o;
        return planId != null && planId.equals(other.getPlanId());
    }

    // Constant, so the hash does not change when an unsaved plan in a set gets its id.
    @Override
    public int hashCode() {
        return Plan.class.hashCode();
    }
}
