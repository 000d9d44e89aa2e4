/*
 * Maps one row of additional_employee, holding the owning customer, the task and date, the added
 * person and an optional roster item, with timestamps from BaseTimestampEntity. The customer is
 * loaded lazily and kept out of JSON. Task, person and roster item use the JPA default eager fetch
 * and are written out with the entity.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains an additional employee: a person added to a shift (task) on one date
 * outside the roster, optionally tied to the roster item the extra work belongs to.
 */
@Entity
@Table(name = "additional_employee")
public class AdditionalEmployee extends BaseTimestampEntity {

	private static final long serialVersionUID = 6019446273810367125L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long additionalEmployeeId;

	/**
	 * The join column is not nullable, and JSON can neither read nor set this field, so code has
	 * to assign the customer before saving.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id", nullable = false)
	private Customer customer;

	@ManyToOne
	@JoinColumn(name = "task_id")
	private Task task;

	/**
	 * The column name is back-quoted because date is an SQL keyword.
	 */
	@Column(name = "`date`")
	private Date date;

	/**
	 * When the person is written to JSON, primaryGroup, user, customData and designation are left
	 * out. allowSetters still lets incoming JSON set them, and unknown properties are ignored.
	 */
	@JsonIgnoreProperties(value = {"primaryGroup", "user", "customData", "designation"}, ignoreUnknown = true, allowSetters = true)
	@ManyToOne
	@JoinColumn(name = "additional_person_id")
	private Person additionalPerson;

	@ManyToOne
	@JoinColumn(name = "roster_item_id")
	private RosterItem rosterItem;

	/**
	 * JPA needs this no-argument constructor to build instances from rows.
	 */
	public AdditionalEmployee() {
	}

	public Long getAdditionalEmployeeId() {
		return additionalEmployeeId;
	}

	public void setAdditionalEmployeeId(Long additionalEmployeeId) {
		this.additionalEmployeeId = additionalEmployeeId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Person getAdditionalPerson() {
		return additionalPerson;
	}

	public void setAdditionalPerson(Person additionalPerson) {
		this.additionalPerson = additionalPerson;
	}

	public RosterItem getRosterItem() {
		return rosterItem;
	}

	public void setRosterItem(RosterItem rosterItem) {
		this.rosterItem = rosterItem;
	}
}
