package com.pelnenor.ncheck.bo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains the link between a person and a QuickBooks Online employee: the
 * employee's QuickBooks id (qboRef, null until the person has been synced) and the QuickBooks
 * last-updated time of the employee at the last sync. The customer is the person's customer.
 */
@Entity
@Table(name = "quickbook_person")
public class QuickbookPerson implements Serializable {

	private static final long serialVersionUID = 4611937421653908013L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * One link per person is kept by the service; the person is required.
	 */
	@ManyToOne
	@JoinColumn(name = "person_id", nullable = false)
	private Person person;

	private String qboRef;

	private Date lastUpdatedAt;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public String getQboRef() {
		return qboRef;
	}

	public void setQboRef(String qboRef) {
		this.qboRef = qboRef;
	}

	public Date getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public void setLastUpdatedAt(Date lastUpdatedAt) {
		this.lastUpdatedAt = lastUpdatedAt;
	}

}
