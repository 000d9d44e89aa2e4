/*
 * Immutable bundle of a CustomerPlan with counts of users, appointments and licenses, all fixed in
 * the constructor. The plan is held by reference, not copied, so later changes to that
 * CustomerPlan object show through getCustomerPlan.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.payment.CustomerPlan;

public class CustomerPlanInfo {
	private final CustomerPlan customerPlan;
	private final long userCount;
	private final long appointmentCount;
	private final long licenseCount;

	public CustomerPlanInfo(CustomerPlan customerPlan, long userCount, long appointmentCount, long licenseCount) {
		this.customerPlan = customerPlan;
		this.userCount = userCount;
		this.appointmentCount = appointmentCount;
		this.licenseCount = licenseCount;
	}

	public CustomerPlan getCustomerPlan() {
		return customerPlan;
	}

	public long getUserCount() {
		return userCount;
	}

	public long getAppointmentCount() {
		return appointmentCount;
	}

	public long getLicenseCount() {
		return licenseCount;
	}

}
