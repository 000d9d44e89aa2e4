package com.pelnenor.ncheck.bo.view;

import java.util.Map;

/**
 * This view class contains the matching details of one identification: the employee code of the
 * matched person, the best score reached, the threshold it was compared with and, where the
 * matcher collects them, the score of every matching authentication data id.
 */
public class MatchingDetail {

	private String employeeCode;
	private int score;
	private int threshold;
	/**
	 * Authentication data id mapped to its matching score. Null unless the matcher fills it.
	 */
	private Map<Long, Integer> authenticationData;

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public Map<Long, Integer> getAuthenticationData() {
		return authenticationData;
	}

	public void setAuthenticationData(Map<Long, Integer> authenticationData) {
		this.authenticationData = authenticationData;
	}

}
