/*
 * JPA entity recording how much leave one person has for one customer leave type, scoped to a
 * customer. Besides normal loading, a native query using PersonLeaveEntitlementMapping builds
 * instances through the four-argument constructor, which fills only the ids and the amount.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * One entitlement row per person and customer leave type. A second insert for the same pair
 * violates the unique constraint.
 */
// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "PersonLeaveEntitlementMapping", classes = @ConstructorResult(targetClass = PersonLeaveEntitlement.class, columns = {
        @ColumnResult(name = "person_leave_entitlement_id", type = Long.class), @ColumnResult(name = "person_id", type = Long.class),
        @ColumnResult(name = "customer_leave_type_id", type = Long.class), @ColumnResult(name = "entitlement", type = Long.class)}))
@Entity
@Table(name = "person_leave_entitlement", uniqueConstraints = { @UniqueConstraint(columnNames = { "person_id", "customer_leave_type_id" }) })
public class PersonLeaveEntitlement extends BaseTimestampEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long personLeaveEntitlementId;
	// Lazy and hidden from JSON. The row constructor does not fill it, so instances built that way
	// have a null customer.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id", nullable = false)
	private Customer customer;

	// Hidden from JSON even though person_id is part of the unique key.
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "person_id", nullable = false)
	private Person person;

	// Serialized together with the entitlement, unlike person and customer.
	@ManyToOne
	@JoinColumn(name = "customer_leave_type_id", nullable = false)
	private CustomerLeaveType customerLeaveType;

	// Primitive, so a new entity holds 0 until it is set.
	@Column(nullable = false)
	private long entitlement;

	// No-argument constructor that JPA needs to instantiate loaded rows.
	public PersonLeaveEntitlement() {

	}

	// Receives the columns in the mapping's order. A null entitlement column makes the Long
	// unboxing on assignment throw a NullPointerException.
	public PersonLeaveEntitlement(Long personLeaveEntitlementId, Long personId, Long customerLeaveTypeId, Long entitlement) {
		this.personLeaveEntitlementId = personLeaveEntitlementId;
		this.entitlement = entitlement;
		// Detached stubs carrying only their ids stand in for the related rows, so every other
		// field on them is empty.
		Person person = new Person();
		person.setPersonId(personId);
		this.person = person;
		CustomerLeaveType customerLeaveType = new CustomerLeaveType();
		customerLeaveType.setCustomerLeaveTypeId(customerLeaveTypeId);
		this.customerLeaveType = customerLeaveType;
	}

	public Long getPersonLeaveEntitlementId() {
		return personLeaveEntitlementId;
	}

	public void setPersonLeaveEntitlementId(Long personLeaveEntitlementId) {
		this.personLeaveEntitlementId = personLeaveEntitlementId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public CustomerLeaveType getCustomerLeaveType() {
		return customerLeaveType;
	}

	public void setCustomerLeaveType(CustomerLeaveType customerLeaveType) {
		this.customerLeaveType = customerLeaveType;
	}

	public long getEntitlement() {
		return entitlement;
	}

	public void setEntitlement(long entitlement) {
		this.entitlement = entitlement;
	}
}
