/*
 * Collects the de-duplication results of one person across their authentication data. Each
 * setDeDuplicationView call stores one view in a map keyed by data id and folds its scores into
 * running values: the highest self score, the lowest self score, and the best match with another
 * person. Those running values depend on every view passed in, not only on what remains in the
 * map.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.view.report.DeDuplicationView.AuthenticationDataScore;

import java.util.HashMap;
import java.util.Map;

public class DeDuplicationReport {

	private final Long personId;
	private final String personEmployeeCode;
	private AuthenticationDataScore selfMaxScore;
	private AuthenticationDataScore selfMinScore;
	private Long matchingPersonId;
	private String matchingPersonEmployeeCode;
	private AuthenticationDataScore matchingAuthData;
	private Map<Long, DeDuplicationView> deDuplicationView;

	public DeDuplicationReport(Person person) {
		super();
		this.personId = person.getPersonId();
		this.personEmployeeCode = person.getEmployeeCode();
		this.deDuplicationView = new HashMap<Long, DeDuplicationView>();
	}

	public Map<Long, DeDuplicationView> getDeDuplicationView() {
		return deDuplicationView;
	}

	public Long getPersonId() {
		return personId;
	}

	public String getPersonEmployeeCode() {
		return personEmployeeCode;
	}

	public AuthenticationDataScore getSelfMaxScore() {
		return selfMaxScore;
	}

	public AuthenticationDataScore getSelfMinScore() {
		return selfMinScore;
	}

	public Long getMatchingPersonId() {
		return matchingPersonId;
	}

	public String getMatchingPersonEmployeeCode() {
		return matchingPersonEmployeeCode;
	}

	public AuthenticationDataScore getMatchingAuthData() {
		return matchingAuthData;
	}

	/**
	 * The self maximum is replaced only on a strictly higher score, so ties keep the earlier
	 * value. The first call always sets the match, even to a null maxScore, and a null match is
	 * replaced on the next call. For example, match scores of 70 and then 90 leave the 90 match
	 * with its person. A repeated data id replaces the map entry, but the running scores already
	 * folded in from the earlier view stay.
	 */
	public void setDeDuplicationView(AuthenticationData authData, DeDuplicationView deDuplicationView) {
		this.deDuplicationView.put(authData.getDataId(), deDuplicationView);
		if (deDuplicationView.getSelfMaxScore() != null
			&& (this.selfMaxScore == null || this.selfMaxScore.getScore() < deDuplicationView.getSelfMaxScore().getScore()))
			this.selfMaxScore = deDuplicationView.getSelfMaxScore();
		if (deDuplicationView.getSelfMinScore() != null
			&& (this.selfMinScore == null || this.selfMinScore.getScore() > deDuplicationView.getSelfMinScore().getScore()))
			this.selfMinScore = deDuplicationView.getSelfMinScore();
		if (this.matchingAuthData == null
			|| (deDuplicationView.getMaxScore() != null && this.matchingAuthData.getScore() < deDuplicationView.getMaxScore()
			.getScore())) {
			this.matchingAuthData = deDuplicationView.getMaxScore();
			this.matchingPersonId = deDuplicationView.getMaxMatchingPersonId();
			this.matchingPersonEmployeeCode = deDuplicationView.getMaxMatchingPersonEmpCode();
		}
	}
}
