/*
 * JPA entity linking one person to a report schedule as a recipient; ReportSchedule loads these
 * rows eagerly through its recipientUsers set.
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
@Table(name = "recipient_user")
public class RecipientUser extends BaseTimestampEntity implements Serializable {

	private static final long serialVersionUID = 2923462388528640472L;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long recipientUserId;
	
	/**
	 * Nullable person_id join; the person is included in JSON output.
	 */
	@ManyToOne
	@JoinColumn(name = "person_id")
	private Person person;

	/**
	 * Owning side of ReportSchedule.recipientUsers: setting this field, not adding to that set,
	 * writes the link. It is hidden from JSON so the back reference stays out of the output.
	 */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "report_schedule_id")
	private ReportSchedule reportSchedule;

	public Long getRecipientUserId() {
		return recipientUserId;
	}

	public void setRecipientUserId(Long recipientUserId) {
		this.recipientUserId = recipientUserId;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public ReportSchedule getReportSchedule() {
		return reportSchedule;
	}

	public void setReportSchedule(ReportSchedule reportSchedule) {
		this.reportSchedule = reportSchedule;
	}
}
