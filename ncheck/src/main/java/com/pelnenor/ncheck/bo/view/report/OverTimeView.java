/*
 * Holds one person's overtime report row for a period, adding period bounds, the overtime amount,
 * the first check-in, the last check-out and a max-overtime status with its limit and task to the
 * PersonView fields. The full constructor fills everything. The short constructor carries only the
 * max-overtime status, limit and task, leaving the period and person data unset.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Task;

import java.util.Date;

public class OverTimeView extends PersonView {

	private Date periodStart;
	private Date periodEnd;
	private Long overtime;
	private Date firstCheckin;
	private Date lastCheckout;
	private Eventlog.MaxOTStatus maxOTStatus;
	private Long maxOt;
	private Task task;

	public OverTimeView(Long personId, String employeeCode, String firstName, String lastName, String email, String primaryTelephone, String address1, String address2, String city, String country, String stateProvinceRegion, String zipOrPostalCode, Boolean isBlocked, String customData, Date period_start, Date period_end, Long overtime, Date first_checkin, Date last_checkout, Eventlog.MaxOTStatus maxOTStatus, Long maxOt, Task task) {
		super(personId, employeeCode, firstName, lastName, email, primaryTelephone, address1, address2, city, country, stateProvinceRegion, zipOrPostalCode, isBlocked, customData);
		this.periodStart = period_start;
		this.periodEnd = period_end;
		// A missing overtime value is stored as 0, so rows from the full constructor never return
		// null here.
		this.overtime = overtime != null ? overtime : 0L;
		this.firstCheckin = first_checkin;
		this.lastCheckout = last_checkout;
		this.maxOTStatus = maxOTStatus;
		this.maxOt = maxOt;
		this.task = task;
	}

	/**
	 * Uses PersonView's no-argument constructor. Period, check-in, check-out and overtime stay
	 * null here; overtime is null, not 0, unlike in the full constructor.
	 */
	public OverTimeView(Eventlog.MaxOTStatus maxOTStatus, Long maxOt, Task task) {
		this.maxOTStatus = maxOTStatus;
		this.maxOt = maxOt;
		this.task = task;
	}

	public Date getPeriodStart() {
		return periodStart;
	}

	public Date getPeriodEnd() {
		return periodEnd;
	}

	public Long getOvertime() {
		return overtime;
	}

	public Date getFirstCheckin() {
		return firstCheckin;
	}

	public Date getLastCheckout() {
		return lastCheckout;
	}

	public Eventlog.MaxOTStatus getMaxOTStatus() {
		return maxOTStatus;
	}

	public Long getMaxOt() {
		return maxOt;
	}

	public Task getTask() {
		return task;
	}

}
