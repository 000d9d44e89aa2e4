/*
 * Builds a read-only snapshot of a CustomerPlan for display. The customer is copied into a
 * CustomerContent, while the plan, visit plan and scalar fields are taken as they are. The day of
 * the month on which the plan started is worked out once, in the constructor. A missing start date
 * does not stop construction; it gets a fallback day and an error log entry.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.VisitPlan;

import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomerPlanView {

	private static final Logger LOGGER = LogManager.getLogger(CustomerPlanView.class);
	private final Long customerPlanId;
	private final CustomerContent customer;
	private final Plan plan;
	private final VisitPlan visitPlan;
	private final long maxLicenseCount;
	private final String promotionCode;
	private final Date startAt; 
	private final Date expireAt;
	private final boolean blocked;
	private final String blockReason;
	private final String message;
	/**
	 * Day of month of startAt, from 1 to 31, or 1 when startAt is null.
	 */
	private final int startDay;
	private final long defaultBlockingPeriod;
	private final long extension;
	
	public CustomerPlanView(CustomerPlan customerPlan) {
		this.customerPlanId = customerPlan.getCustomerPlanId();
		// A plan without a customer keeps customer as null rather than failing inside
		// CustomerContent.
		this.customer = customerPlan.getCustomer() != null ? new CustomerContent(customerPlan.getCustomer()) : null;
		this.plan = customerPlan.getPlan();
		this.visitPlan = customerPlan.getVisitPlan();
		this.maxLicenseCount = customerPlan.getMaxLicenseCount();
		this.promotionCode = customerPlan.getPromotionCode();
		this.startAt = customerPlan.getStartAt();
		this.expireAt = customerPlan.getExpireAt();
		this.blocked = customerPlan.isBlocked();
		this.blockReason = customerPlan.getBlockReason();
		this.message = customerPlan.getMessage();

		// Calendar.getInstance uses the default time zone, so the day is read as seen in that
		// zone: a start on the 15th gives 15, but an instant near midnight may fall on a
		// neighbouring day in another zone.
		if(customerPlan.getStartAt() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(customerPlan.getStartAt());
			this.startDay = cal.get(Calendar.DAY_OF_MONTH);
		} else {
			// The fallback day is 1, and the log entry names the customer id (or null when there
			// is no customer) and the customer plan id.
			this.startDay = 1;
			LOGGER.error("Null Start date of customer plan! for customer {} : Customer Plan {}", customerPlan.getCustomer() != null ? customerPlan.getCustomer().getCustomerId() : null, customerPlan.getCustomerPlanId());
		}
		this.defaultBlockingPeriod = customerPlan.getDefaultBlockingPeriod();
		this.extension = customerPlan.getExtension();
	}

	public Long getCustomerPlanId() {
		return customerPlanId;
	}

	public Plan getPlan() {
		return plan;
	}

	public VisitPlan getVisitPlan() {
		return visitPlan;
	}

	public long getMaxLicenseCount() {
		return maxLicenseCount;
	}

	public String getPromotionCode() {
		return promotionCode;
	}

	public Date getStartAt() {
		return startAt;
	}

	public Date getExpireAt() {
		return expireAt;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public String getBlockReason() {
		return blockReason;
	}

	public String getMessage() {
		return message;
	}

	public int getStartDay() {
		return startDay;
	}

	public long getDefaultBlockingPeriod() {
		return defaultBlockingPeriod;
	}

	public long getExtension() {
		return extension;
	}

	public CustomerContent getCustomer() {
		return customer;
	}

}
