/*
 * Fixed record for sync that links a person's system ID to a group code through a membership ID,
 * with an end date. It is set once by the constructor and has no setters.
 */
package com.pelnenor.ncheck.bo.view.sync;

import java.util.Date;

public class SyncMembershipView {

	private Long membershipId;
	private String groupCode;
	private String personSystemId;
	private Date endDate;

	public SyncMembershipView(Long membershipId, String groupCode, String personSystemId, Date endDate) {
		this.membershipId = membershipId;
		this.groupCode = groupCode;
		this.personSystemId = personSystemId;
		this.endDate = endDate;
	}

	public Long getMembershipId() {
		return membershipId;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public String getPersonSystemId() {
		return personSystemId;
	}

	public Date getEndDate() {
		return endDate;
	}
}
