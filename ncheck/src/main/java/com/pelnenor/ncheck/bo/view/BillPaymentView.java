/*
 * Mutable holder for one billing summary: coverage and due dates, credit and extension periods,
 * remaining days and months, payment day, three usage amounts, usage day and month counts, and a
 * list of BillView lines. getPaymentAmount is the only derived value; every other property is a
 * plain field set by callers.
 */
package com.pelnenor.ncheck.bo.view;

import java.util.Date;
import java.util.List;

public class BillPaymentView {
    private Date upto;
    private Date paymentDueDate;
    private Date nextPaymentStartDate;
    /**
     * Boxed Long, so an unset credit or extension period stays null, while the primitive int and
     * long counts below default to 0.
     */
    private Long creditPeriod;
    private Long extensionPeriod;
    private int remainingDays;
    private int remainingMonths;
    private int paymentDay;
    /**
     * These three boxed Doubles default to null and all feed getPaymentAmount, so each needs a
     * setter call before the total is read.
     */
    private Double planUsageAmount;
    private Double visitPlanUsageAmount;
    private Double licenseUsageAmount;
    private long planUsageDays;
    private long planUsageMonths;
    
    /**
     * The list reference is stored and returned as given, without copying.
     */
    private List <BillView> planUsage;
    
    /**
     * Sums the three amounts on every call, e.g. 100.0 + 20.5 + 30.0 gives 150.5. Each operand is
     * unboxed, so if any of them is still null this throws NullPointerException. Double addition
     * can show binary rounding, such as 0.1 + 0.2 giving 0.30000000000000004.
     */
    public Double getPaymentAmount() {
        return planUsageAmount + visitPlanUsageAmount + licenseUsageAmount;
    }

    public Date getUpto() {
        return upto;
    }

    public void setUpto(Date upto) {
        this.upto = upto;
    }

    public List<BillView> getPlanUsage() {
        return planUsage;
    }

    public void setPlanUsage(List<BillView> planUsage) {
        this.planUsage = planUsage;
    }

    public Date getPaymentDueDate() {
        return paymentDueDate;
    }

    public void setPaymentDueDate(Date paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    public Date getNextPaymentStartDate() {
        return nextPaymentStartDate;
    }

    public void setNextPaymentStartDate(Date nextPaymentStartDate) {
        this.nextPaymentStartDate = nextPaymentStartDate;
    }

    public Long getCreditPeriod() {
        return creditPeriod;
    }

    public void setCreditPeriod(Long creditPeriod) {
        this.creditPeriod = creditPeriod;
    }

    public Long getExtensionPeriod() {
        return extensionPeriod;
    }

    public void setExtensionPeriod(Long extensionPeriod) {
        this.extensionPeriod = extensionPeriod;
    }

    public int getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(int remainingDays) {
        this.remainingDays = remainingDays;
    }

    public int getRemainingMonths() {
        return remainingMonths;
    }

    public void setRemainingMonths(int remainingMonths) {
        this.remainingMonths = remainingMonths;
    }

    public int getPaymentDay() {
        return paymentDay;
    }

    public void setPaymentDay(int paymentDay) {
        this.paymentDay = paymentDay;
    }

    public Double getPlanUsageAmount() {
        return planUsageAmount;
    }

    public void setPlanUsageAmount(Double planUsageAmount) {
        this.planUsageAmount = planUsageAmount;
    }

    public Double getLicenseUsageAmount() {
        return licenseUsageAmount;
    }

    public void setLicenseUsageAmount(Double licenseUsageAmount) {
        this.licenseUsageAmount = licenseUsageAmount;
    }

    public long getPlanUsageDays() {
        return planUsageDays;
    }

    public void setPlanUsageDays(long planUsageDays) {
        this.planUsageDays = planUsageDays;
    }

    public long getPlanUsageMonths() {
        return planUsageMonths;
    }

    public void setPlanUsageMonths(long planUsageMonths) {
        this.planUsageMonths = planUsageMonths;
    }

    public Double getVisitPlanUsageAmount() {
        return visitPlanUsageAmount;
    }

    public void setVisitPlanUsageAmount(Double visitPlanUsageAmount) {
        this.visitPlanUsageAmount = visitPlanUsageAmount;
    }
}
