/*
 * Flattens a PaymentDetail into the plan id, the plan rate and four dates. Each date is formatted
 * as a string with the same DateUtil pattern, and all values are fixed at construction.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.payment.PaymentDetail;
import com.pelnenor.ncheck.util.DateUtil;

import java.util.Date;

public class PromotionPaymentDetailView {

	private final Long planId;
	private final String planStart;
	private final String paymentDate;
	private final String paymentFrom;
	private final String paymentTo;
	private final double planAmount;

	public PromotionPaymentDetailView(PaymentDetail paymentDetail){
		// Follows paymentDetail to its customer plan and then to the plan. A null at any step
		// throws NullPointerException from the constructor.
		this.planId = paymentDetail.getCustomerplan().getPlan().getPlanId();
		this.planAmount = paymentDetail.getCustomerplan().getPlan().getRate();
		this.planStart = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, paymentDetail.getCustomerplan().getStartAt());
		// This value is the moment of construction, not a date read from paymentDetail. Two views
		// of the same detail built at different times therefore differ in this field.
		this.paymentDate = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date());
		this.paymentFrom = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, paymentDetail.getPaymentDetailFrom());
		this.paymentTo = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, paymentDetail.getPaymentDetailTo());
	}
	
	public Long getPlanId() {
		return planId;
	}

	public String getPlanStart() {
		return planStart;
	}

	public String getPaymentDate() {
		return paymentDate;
	}

	public String getPaymentFrom() {
		return paymentFrom;
	}

	public String getPaymentTo() {
		return paymentTo;
	}

	public double getPlanAmount() {
		return planAmount;
	}

}
