/*
 * Maps one line of a payment: it ties the payment to a customer plan, records rates and amounts
 * for the plan, visit and license parts, and carries a discount and a deduction with their reasons
 * plus a date range. Only amount, discount and deduction feed the line total and the parent
 * payment's totals; the other rate and amount fields are just stored and exposed. Usage is derived
 * by dividing amount by rate.
 */
package com.pelnenor.ncheck.bo.payment;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "paymentdetail")
public class PaymentDetail extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long paymentDetailId;

    /**
     * Both join columns are non-null, so a line must have a plan and a payment set before it is
     * flushed; the ManyToOne default loads the plan eagerly.
     */
    @ManyToOne
    @JoinColumn(name = "customer_plan_id", nullable = false)
    private CustomerPlan customerplan;

    /**
     * Owning side of Payment.paymentDetails; it is left out of JSON, so serializing a detail does
     * not recurse back into its payment.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "payment_id", nullable = false)
    private Payment payment;

    @Column
    private String description;

    @Column(nullable = false)
    private double rate;

    @Column(nullable = false)
    private double visitPlanRate;

    @Column(nullable = false)
    private double licenseRate;

    @Column(nullable = false)
    private double planAmount;

    @Column(nullable = false)
    private double visitPlanAmount;

    @Column(nullable = false)
    private double licensePlanAmount;

    @Column(nullable = false)
    private double amount;

    /**
     * Defaults to 0, so a line with no discount or deduction contributes its full amount to the
     * totals.
     */
    @Column(nullable = false)
    private double discount = 0;

    @Column()
    private String discountReason;

    @Column(nullable = false)
    private double deduction = 0;

    @Column()
    private String deductionReason;

    /**
     * Date-only columns; each is reachable through two accessor pairs, getFrom/setFrom and
     * getPaymentDetailFrom/setPaymentDetailFrom (likewise for To), which read and write the same
     * field.
     */
    @Column()
    @Temporal(TemporalType.DATE)
    private Date paymentDetailFrom;

    @Column()
    @Temporal(TemporalType.DATE)
    private Date paymentDetailTo;

    public Long getPaymentDetailId() {
        return paymentDetailId;
    }

    public void setPaymentDetailId(Long paymentDetailId) {
        this.paymentDetailId = paymentDetailId;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public CustomerPlan getCustomerplan() {
        return customerplan;
    }

    public void setCustomerplan(CustomerPlan customerplan) {
        this.customerplan = customerplan;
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

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDiscountReason() {
        return discountReason;
    }

    public void setDiscountReason(String discountReason) {
        this.discountReason = discountReason;
    }

    public double getDeduction() {
        return deduction;
    }

    public void setDeduction(double deduction) {
        this.deduction = deduction;
    }

    public String getDeductionReason() {
        return deductionReason;
    }

    public void setDeductionReason(String deductionReason) {
        this.deductionReason = deductionReason;
    }

    public Date getFrom() {
        return paymentDetailFrom;
    }

    public void setFrom(Date from) {
        this.paymentDetailFrom = from;
    }

    public Date getTo() {
        return paymentDetailTo;
    }

    public void setTo(Date to) {
        this.paymentDetailTo = to;
    }

    /**
     * Net line value, e.g. amount 100, discount 10 and deduction 5 give 85; Payment.getTotalAmount
     * repeats this formula inline instead of calling it.
     */
    public double getTotalAmount() {
        return this.amount - this.discount - this.deduction;
    }

    public double getVisitPlanRate() {
        return visitPlanRate;
    }

    public void setVisitPlanRate(double visitPlanRate) {
        this.visitPlanRate = visitPlanRate;
    }

    public double getLicenseRate() {
        return licenseRate;
    }

    public void setLicenseRate(double licenseRate) {
        this.licenseRate = licenseRate;
    }

    public double getPlanAmount() {
        return planAmount;
    }

    public void setPlanAmount(double planAmount) {
        this.planAmount = planAmount;
    }

    public double getVisitPlanAmount() {
        return visitPlanAmount;
    }

    public void setVisitPlanAmount(double visitPlanAmount) {
        this.visitPlanAmount = visitPlanAmount;
    }

    public double getLicensePlanAmount() {
        return licensePlanAmount;
    }

    public void setLicensePlanAmount(double licensePlanAmount) {
        this.licensePlanAmount = licensePlanAmount;
    }

    public Date getPaymentDetailFrom() {
        return paymentDetailFrom;
    }

    public void setPaymentDetailFrom(Date paymentDetailFrom) {
        this.paymentDetailFrom = paymentDetailFrom;
    }

    public Date getPaymentDetailTo() {
        return paymentDetailTo;
    }

    public void setPaymentDetailTo(Date paymentDetailTo) {
        this.paymentDetailTo = paymentDetailTo;
    }

    /**
     * Truncating quotient of amount by rate, e.g. 250 / 30 = 8.33 becomes 8. With rate 0 the
     * double division yields Infinity, cast to Integer.MAX_VALUE, or NaN when amount is also 0,
     * cast to 0.
     */
    public int getUsage() {
        return (int)(this.amount / this.rate);
    }
}
