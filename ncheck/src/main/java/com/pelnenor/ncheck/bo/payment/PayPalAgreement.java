package com.pelnenor.ncheck.bo.payment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains a customer's recurring payment agreement at PayPal: the PayPal plan
 * it subscribes to, the date billing starts, the initial amount due, the tax applied and the
 * agreement's state. A customer has at most one; a new one replaces the old.
 */
@Entity
@Table(name = "paypal_agreement")
public class PayPalAgreement extends BaseTimestampEntity {

    /**
     * NULL: created but not yet approved by the customer; PENDING and ACTIVE follow PayPal's
     * state after approval; CANCELLED once cancelled. Stored by name.
     */
    public enum Status {
        NULL, PENDING, ACTIVE, CANCELLED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    // Kept out of JSON, so it is set in code only.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "paypal_plan_id")
    private PayPalPlan plan;

    @Column
    private String name;

    @Column
    private String description;

    // PayPal's id of the executed agreement; null until the customer approved it.
    @Column
    private String agreementID;

    // Approval token PayPal returned when the agreement was created.
    @Column
    private String token;

    // Where the customer is sent to approve the agreement.
    @Column(length = 1000)
    private String approvalURL;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Status status = Status.NULL;

    @Column
    private Date startDate;

    @Column
    private Date nextPaymentDate;

    // Amount charged as set-up fee when the agreement starts, before tax.
    @Column(nullable = false)
    private double initialAmount = 0;

    @Column
    private String vatNumber;

    // Percentage, e.g. 20 for 20%.
    @Column
    private Double taxRate;

    @Column
    private String cancelReason;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public PayPalPlan getPlan() {
        return plan;
    }

    public void setPlan(PayPalPlan plan) {
        this.plan = plan;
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

    public String getAgreementID() {
        return agreementID;
    }

    public void setAgreementID(String agreementID) {
        this.agreementID = agreementID;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getApprovalURL() {
        return approvalURL;
    }

    public void setApprovalURL(String approvalURL) {
        this.approvalURL = approvalURL;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getNextPaymentDate() {
        return nextPaymentDate;
    }

    public void setNextPaymentDate(Date nextPaymentDate) {
        this.nextPaymentDate = nextPaymentDate;
    }

    public double getInitialAmount() {
        return initialAmount;
    }

    public void setInitialAmount(double initialAmount) {
        this.initialAmount = initialAmount;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }
}
