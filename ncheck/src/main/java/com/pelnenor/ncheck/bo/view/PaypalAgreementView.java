/*
 * Mutable summary of a payment agreement: the schedule start date, the initial Payment, the
 * current CustomerPlan and three separate usage amounts, all set through setters. The three
 * amounts are primitive doubles that start at 0.0, so any amount not set adds nothing to the
 * total.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Payment;

import java.util.Date;

public class PaypalAgreementView {

    private Date scheduleStartDate;
    private Payment initialPayment;
    private CustomerPlan currentPlan;
    private double planUsageAmount;
    private double visitPlanUsageAmount;
    private double licenseUsageAmount;


    public Date getScheduleStartDate() {
        return scheduleStartDate;
    }

    public void setScheduleStartDate(Date scheduleStartDate) {
        this.scheduleStartDate = scheduleStartDate;
    }

    public Payment getInitialPayment() {
        return initialPayment;
    }

    public void setInitialPayment(Payment initialPayment) {
        this.initialPayment = initialPayment;
    }

    public CustomerPlan getCurrentPlan() {
        return currentPlan;
    }

    public void setCurrentPlan(CustomerPlan currentPlan) {
        this.currentPlan = currentPlan;
    }

    public double getPlanUsageAmount() {
        return planUsageAmount;
    }

    public void setPlanUsageAmount(double planUsageAmount) {
        this.planUsageAmount = planUsageAmount;
    }

    public double getVisitPlanUsageAmount() {
        return visitPlanUsageAmount;
    }

    public void setVisitPlanUsageAmount(double visitPlanUsageAmount) {
        this.visitPlanUsageAmount = visitPlanUsageAmount;
    }

    public double getLicenseUsageAmount() {
        return licenseUsageAmount;
    }

    public void setLicenseUsageAmount(double licenseUsageAmount) {
        this.licenseUsageAmount = licenseUsageAmount;
    }

    /**
     * Computed on every call from the three current amounts rather than stored. For example, plan
     * 10.0, visit plan 2.5 and license 1.5 give 14.0. The sum is plain double addition, so binary
     * rounding can show up in the result.
     */
    public double getTotalAmount() {
        return planUsageAmount + visitPlanUsageAmount + licenseUsageAmount;
    }
}
