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
 * This entity class contains a subscription plan for visitors: its code, monthly rate and the
 * number of appointments a customer may book in a month. A customer plan may carry one next to its
 * employee plan. Visit plans without a reseller are the public ones.
 */
@Entity
@Table(name = "visit_plan")
public class VisitPlan extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long planId;

    // Unique only within one reseller; "FREE" marks the free visit plan.
    @Column(nullable = false)
    private String code;

    @Column
    private String name;

    @Column
    private String description;

    // Monthly rate, added to the employee plan's rate when billing.
    @Column(nullable = false)
    private double rate = 0;

    // Inactive visit plans (false) are left out of the lists offered to customers.
    @Column(nullable = false)
    private boolean status = true;

    // The largest number of appointments per month.
    @Column(nullable = false)
    private int appointmentLimit = 0;

    // Days of credit before blocking, copied into a customer plan that is made from this visit
    // plan alone.
    @Column
    private Long defaultBlockingPeriod = 7L;

    // Null for a public visit plan. Kept out of JSON.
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

    public int getAppointmentLimit() {
        return appointmentLimit;
    }

    public void setAppointmentLimit(int appointmentLimit) {
        this.appointmentLimit = appointmentLimit;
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
     * Two visit plans are equal when they carry the same id. One that is not saved yet is equal
     * only to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VisitPlan)) {
            return false;
        }
        // Read through the getter, as the other side may be a lazy proxy.
        VisitPlan other = (VisitPlan) o;
        return planId != null && planId.equals(other.getPlanId());
    }

    // Constant, so the hash does not change when an unsaved plan in a set gets its id.
    @Override
    public int hashCode() {
        return VisitPlan.class.hashCode();
    }
}
