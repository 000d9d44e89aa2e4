/*
 * Maps the replacement table. Each row ties a customer, an optional task and a date to two
 * persons: the one replaced and the one standing in. The class only holds fields with plain
 * getters and setters, which the persistence provider and Jackson fill.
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
 * This entity class contains a replacement: on the given date, replacedByPerson works the shift
 * (task) of replacedForPerson, and may check in to the replaced person's roster items.
 */
@Entity
@Table(name = "replacement")
public class Replacement extends BaseTimestampEntity {

	private static final long serialVersionUID = -2318546107399512178L;

	/**
	 * Generated by the persistence provider when the row is first saved, so it stays null on a new
	 * instance until then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long replacementId;

	/**
	 * Required: the join column is not nullable, so saving without a customer fails. It is left
	 * out of JSON, so server code must set it, and it is loaded only when first read.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id", nullable = false)
	private Customer customer;

	/**
	 * The mapping allows a null task.
	 */
	@ManyToOne
	@JoinColumn(name = "task_id")
	private Task task;

	/**
	 * The backticks make the provider quote the column name, because date is an SQL keyword.
	 */
	@Column(name = "`date`")
	private Date date;

	/**
	 * The person whose shift is taken over.
	 */
	@JsonIgnoreProperties(value = {"primaryGroup", "user", "customData", "designation"}, ignoreUnknown = true, allowSetters = true)
	@ManyToOne
	@JoinColumn(name = "replaced_for_person_id")
	private Person replacedForPerson;

	/**
	 * The person working the shift instead.
	 */
	@JsonIgnoreProperties(value = {"primaryGroup", "user", "customData", "designation"}, ignoreUnknown = true, allowSetters = true)
	@ManyToOne
	@JoinColumn(name = "replaced_by_person_id")
	private Person replacedByPerson;

	/**
	 * Needed by JPA and Jackson, which create the instance empty and then fill its fields.
	 */
	public Replacement() {
	}

	public Long getReplacementId() {
		return replacementId;
	}

	public void setReplacementId(Long replacementId) {
		this.replacementId = replacementId;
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

	public Person getReplacedForPerson() {
		return replacedForPerson;
	}

	public void setReplacedForPerson(Person replacedForPerson) {
		this.replacedForPerson = replacedForPerson;
	}

	public Person getReplacedByPerson() {
		return replacedByPerson;
	}

	public void setReplacedByPerson(Person replacedByPerson) {
		this.replacedByPerson = replacedByPerson;
	}
}
