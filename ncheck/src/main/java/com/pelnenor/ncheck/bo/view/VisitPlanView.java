/*
 * Holds a visit plan's name, description, code, flags, limit and rate. Without setters or a
 * constructor taking values, plain Java code sees only the defaults: status true, testPlan false,
 * limit 0, rate 0, and null strings.
 */
package com.pelnenor.ncheck.bo.view;

public class VisitPlanView {

private String name;

private String description;

private String code;

private boolean status = true;

private boolean testPlan = false;

private int appointmentLimit = 0;

private double rate = 0;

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

public int getAppointmentLimit() {
	return appointmentLimit;
}

public double getRate() {
	return rate;
}

}
