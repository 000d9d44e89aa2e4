/*
 * Read-only bean of plan attributes with no constructor arguments and no setters.
 */
package com.pelnenor.ncheck.bo.view;

public class PlanView {

	private String name;
	private String description;
	private String code;
	/**
	 * The defaults are an active status, not a test plan, a user limit of 0, a rate of 0.0 and a
	 * blocking period of 7. A Long is used so the period can also hold null.
	 */
	private boolean status = true;
	private boolean testPlan = false;
	private int userLimit = 0;
	private double rate = 0.0;
	private Long defaultBlockingPeriod = 7L;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCode() {
		return code;
	}

	public boolean isStatus() {
		return status;
	}

	public boolean isTestPlan() {
		return testPlan;
	}

	public int getUserLimit() {
		return userLimit;
	}

	public double getRate() {
		return rate;
	}

	public Long getDefaultBlockingPeriod() {
		return defaultBlockingPeriod;
	}
}
