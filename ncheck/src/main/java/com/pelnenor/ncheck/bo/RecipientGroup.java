/*
 * JPA entity linking one user group to a report schedule as recipients of that schedule's report;
 * ReportSchedule loads these rows eagerly through its recipientGroups set.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "recipient_group")
public class RecipientGroup extends BaseTimestampEntity implements Serializable {

	private static final long serialVersionUID = 1705254699343972881L;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long recipientGroupId;
	
	/**
	 * Nullable group_id join; the group is included when the row is serialized.
	 */
	@ManyToOne
	@JoinColumn(name = "group_id")
	private UserGroup userGroup;

	/**
	 * Owning side of ReportSchedule.recipientGroups; setting this field writes the link. It is
	 * hidden from JSON so the back reference to the schedule stays out of the output.
	 */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "report_schedule_id")
	private ReportSchedule reportSchedule;

	public Long getRecipientGroupId() {
		return recipientGroupId;
	}

	public void setRecipientGroupId(Long recipientGroupId) {
		this.recipientGroupId = recipientGroupId;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public ReportSchedule getReportSchedule() {
		return reportSchedule;
	}

	public void setReportSchedule(ReportSchedule reportSchedule) {
		this.reportSchedule = reportSchedule;
	}	
}
