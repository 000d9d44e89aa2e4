/*
 * Collects similarity scores of other authentication data against one reference record, as input
 * for duplicate detection. The constructor fixes the reference record and its person, then each
 * setScore call sends a scored record one of two ways. Records of the same person update the self
 * maximum and minimum. Records of other persons update a best-score-per-employee-code map and one
 * overall best match. Callers read the results through the getters once all candidates have been
 * scored.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.pelnenor.ncheck.bo.AuthenticationData;

import java.util.HashMap;
import java.util.Map;

public class DeDuplicationView {

	private final Long authenticationDataId;
	private final Long authenticationDataPersonId;
	/**
	 * Highest and lowest scores among the reference person's other records; both stay null until
	 * such a record is scored.
	 */
	private AuthenticationDataScore selfMaxScore;
	private AuthenticationDataScore selfMinScore;

	/**
	 * Person id and employee code of the record held in maxScore; all three are replaced together
	 * in setScore.
	 */
	private Long maxMatchingPersonId; // max matching from other person
	private String maxMatchingPersonEmpCode;
	private AuthenticationDataScore maxScore;

	/**
	 * Non-static inner class, so each instance is tied to an enclosing view; it copies the matched
	 * record's data id, person id and employee code at construction.
	 */
	public class AuthenticationDataScore {

		private Long authDataId;
		private Long personId; // id of matched person
		private String employeeCode; // employee code of matched person
		private int score;

		public AuthenticationDataScore(AuthenticationData authData, int score) {
			super();
			this.authDataId = authData.getDataId();
			this.personId = authData.getPerson().getPersonId();
			this.employeeCode = authData.getPerson().getEmployeeCode();
			this.score = score;
		}

		public Long getPersonId() {
			return personId;
		}

		public String getEmployeeCode() {
			return employeeCode;
		}

		public Long getAuthDataId() {
			return authDataId;
		}

		public int getScore() {
			return score;
		}
	}

	/**
	 * Keyed by employee code, one entry per other person, holding that person's highest score; the
	 * getter hands out this same map.
	 */
	private Map<String, AuthenticationDataScore> matchingScore = new HashMap<>();

	public DeDuplicationView(AuthenticationData authData) {
		this.authenticationDataId = authData.getDataId();
		this.authenticationDataPersonId = authData.getPerson().getPersonId();
	}

	public Long getAuthenticationDataId() {
		return authenticationDataId;
	}

	public AuthenticationDataScore getSelfMaxScore() {
		return selfMaxScore;
	}

	public AuthenticationDataScore getSelfMinScore() {
		return selfMinScore;
	}

	public Map<String, AuthenticationDataScore> getMatchingScore() {
		return matchingScore;
	}

	public AuthenticationDataScore getMaxScore() {
		return maxScore;
	}

	public Long getMaxMatchingPersonId() {
		return maxMatchingPersonId;
	}

	public String getMaxMatchingPersonEmpCode() {
		return maxMatchingPersonEmpCode;
	}

	/**
	 * Comparisons are strict, so on equal scores the entry seen first is kept. Example: reference
	 * person P scores 80 against another of P's records, then 60 and 90 against person A, then 90
	 * against person B; selfMax and selfMin are both the 80 entry, the map holds A at 90 and B at
	 * 90, and maxScore stays A's 90.
	 */
	public void setScore(AuthenticationData authData, int score) {
		if (authData.getPerson().getPersonId().equals(authenticationDataPersonId)) {
			// Skips the reference record itself, so it never counts as its own self match.
			if (!authData.getDataId().equals(authenticationDataId)) {
				// The first same-person score sets both the maximum and the minimum.
				if (selfMaxScore == null || score > selfMaxScore.getScore()) {
					this.selfMaxScore = new AuthenticationDataScore(authData, score);
				}
				if (selfMinScore == null || score < selfMinScore.getScore()) {
					this.selfMinScore = new AuthenticationDataScore(authData, score);
				}
			}
		} else {
			AuthenticationDataScore personScore = matchingScore.get(authData.getPerson().getEmployeeCode());
			if (personScore == null || personScore.getScore() < score) {
				matchingScore.put(authData.getPerson().getEmployeeCode(), new AuthenticationDataScore(authData, score));
			}
			if (maxScore == null || maxScore.getScore() < score) {
				this.maxMatchingPersonEmpCode = authData.getPerson().getEmployeeCode();
				this.maxMatchingPersonId = authData.getPerson().getPersonId();
				this.maxScore = new AuthenticationDataScore(authData, score);

			}
		}
	}
}
