package com.pelnenor.ncheck.bo.payment;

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
 * This entity class contains a billing plan registered at PayPal for one combination of employee
 * plan, visit plan, license count and tax rate, so that customers with the same combination share
 * it. planId and merchantPreferenceId are the ids PayPal gave the plan; a plan without a
 * merchantPreferenceId is not reused.
 */
@Entity
@Table(name = "paypal_plan")
public class PayPalPlan extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "plan_id")
    private Plan plan;

    @ManyToOne
    @JoinColumn(name = "visit_plan_id")
    private VisitPlan visitPlan;

    @Column
    private Long licenseCount;

    // Percentage, e.g. 20 for 20%.
    @Column
    private Double taxRate;

    @Column
    private String name;

    @Column
    private String description;

    // Monthly amount before tax.
    @Column(nullable = false)
    private double amount;

    // PayPal's id of the billing plan.
    @Column(name = "paypal_plan_id")
    private String planId;

    @Column
    private String merchantPreferenceId;

    @Column(nullable = false)
    private boolean deleted = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getLicenseCount() {
        return licenseCount;
    }

    public void setLicenseCount(Long licenseCount) {
        this.licenseCount = licenseCount;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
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

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getMerchantPreferenceId() {
        return merchantPreferenceId;
    }

    public void setMerchantPreferenceId(String merchantPreferenceId) {
        this.merchantPreferenceId = merchantPreferenceId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
