/*
 * Declares queries on running host instances, database status, triggered alarms and the lead
 * instance, plus captcha response validation.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.view.RDSStatistics;

import java.util.List;

public interface HostInstanceService
{
	/**
	 * The List<?> return leaves the element type open, so callers read elements as Object.
	 */
	public List<?> getInstanceStatuses();
	
	public RDSStatistics getRDSStatus();

	public String getInstanceId();

	public boolean isLeadInstance();

	public String getLeadInstanceId();

	public List<?> getAlarmsTriggered();

	public boolean validateCaptchaResponse(String response);
}
