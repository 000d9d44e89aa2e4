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
 * This entity class contains the QuickBooks Online Time-Activity made from one check-in event
 * (with its checkout): the activity's QuickBooks id (qboRef, null for a deleted check-in that
 * never reached QuickBooks) and the modification time of the check-in when it was last synced.
 */
@Entity
@Table(name = "quickbook_time_activity")
public class QuickbookTimeActivity implements Serializable {

	private static final long serialVersionUID = -2390126634508512706L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@ManyToOne
	@JoinColumn(name = "customer_id", nullable = false)
	private Customer customer;

	/**
	 * One activity per check-in event is kept by the service; the event is required.
	 */
	@ManyToOne
	@JoinColumn(name = "check_in_event_id", nullable = false)
	private Eventlog checkInEvent;

	private String qboRef;

	private Date lastUpdatedAt;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Eventlog getCheckInEvent() {
		return checkInEvent;
	}

	public void setCheckInEvent(Eventlog checkInEvent) {
		this.checkInEvent = checkInEvent;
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
