/*
 * Holds one read-only bill row for a customer plan. The base plan, visit plan and license plan
 * each carry a rate and an amount, alongside the plan, billing and payment-period dates, a
 * discount, a total amount and a month and day count. The constructor takes boxed values in a
 * fixed positional order, so it can be fed nullable columns. It turns null rates, amounts, license
 * count, discount, months and days into zero, while dates and names pass through and may stay
 * null. After construction the object only exposes getters.
 */
package com.pelnenor.ncheck.bo.view;

import java.util.Date;

public class BillView {

	private final long customerPlanId;
	private final String planName;
	private final double planRate;
	private final double planAmount;
	private final String visitPlanName;
	private final double visitPlanRate;
	private final double visitPlanAmount;
	private final long maxLicenseCount;
	private final double licensePlanRate;
	private final double licensePlanAmount;
	private final Date startAt;
	private final Date expireAt;
	private final Date billedAt;
	private final Date paymentDetailFrom;
	private final Date paymentDetailTo;
	private final Date paidUntil;

	private final double discount;
	private final double amount;
	private final boolean isPay;
	private final int months;
	private final int days;

	/**
	 * Parameters are positional, so callers must keep exactly this order: several neighbours share
	 * a type, such as the Date payment fields or the Double rates and amounts, and a swap would
	 * still compile. id must not be null because it is unboxed into a long, and payorrefund must
	 * not be null because equalsIgnoreCase is called on it.
	 */
	public BillView(Long id, String name, Double plan_rate, String visit_plan_name, Double visit_plan_rate, Long max_license_count, Double license_plan_rate, Date created_at,
			Date expire_at, Date billed_at, Date payment_detail_from, Date payment_detail_to, Date last_payment_detail_to, Double plan_amount, Double visit_plan_amount,
			Double license_plan_amount, Double discount, Double amount, String payorrefund, Long months, Long days) {
		this.customerPlanId = id;
		this.planName = name;
		this.planRate = (plan_rate != null) ? plan_rate : 0.0;
		this.planAmount = (plan_amount != null) ? plan_amount : 0.0;
		this.visitPlanName = visit_plan_name;
		this.visitPlanRate = (visit_plan_rate != null) ? visit_plan_rate : 0.0;
		this.visitPlanAmount = (visit_plan_amount != null) ? visit_plan_amount : 0.0;
		this.maxLicenseCount = max_license_count == null ? 0 : max_license_count;
		this.licensePlanRate = license_plan_rate != null ? license_plan_rate : 0.0;
		this.licensePlanAmount = license_plan_amount != null ? license_plan_amount : 0.0;
		this.discount = discount == null ? 0 : discount;
		this.startAt = created_at;
		this.expireAt = expire_at;
		this.billedAt = billed_at;
		this.paymentDetailFrom = payment_detail_from;
		this.paymentDetailTo = payment_detail_to;
		// paidUntil comes from last_payment_detail_to, a separate input from payment_detail_to.
		this.paidUntil = last_payment_detail_to;
		this.amount = amount == null ? 0 : amount;
		// Only the text "pay" in any letter case sets isPay, so "PAY" gives true and any other
		// text gives false.
		this.isPay = payorrefund.equalsIgnoreCase("pay");
		// Long.intValue keeps only the low 32 bits, so months and days are expected to fit in an
		// int; null becomes 0.
		this.months = months == null ? 0 : months.intValue();
		this.days = days == null ? 0 : days.intValue();

	}

	public long getCustomerPlanId() {
		return customerPlanId;
	}

	public String getPlanName() {
		return planName;
	}

	public double getPlanRate() {
		return planRate;
	}

	public Date getStartAt() {
		return startAt;
	}

	public Date getExpireAt() {
		return expireAt;
	}

	public Date getBilledAt() {
		return billedAt;
	}

	public Date getPaymentDetailFrom() {
		return paymentDetailFrom;
	}

	public Date getPaymentDetailTo() {
		return paymentDetailTo;
	}

	public Date getPaidUntil() {
		return paidUntil;
	}

	public double getAmount() {
		return amount;
	}

	public boolean isPay() {
		return isPay;
	}

	public int getMonths() {
		return months;
	}

	public int getDays() {
		return days;
	}

	public double getPlanAmount() {
		return planAmount;
	}

	public String getVisitPlanName() {
		return visitPlanName;
	}

	public double getVisitPlanRate() {
		return visitPlanRate;
	}

	public double getVisitPlanAmount() {
		return visitPlanAmount;
	}

	public long getMaxLicenseCount() {
		return maxLicenseCount;
	}

	public double getLicensePlanRate() {
		return licensePlanRate;
	}

	public double getLicensePlanAmount() {
		return licensePlanAmount;
	}

	public double getDiscount() {
		return discount;
	}

}
