/*
 * Read-only summary of one person's entitlement for one CustomerLeaveType, with the person reduced
 * to a PersonDTO. It can be built from a PersonLeaveEntitlement or from separate values that
 * include the amount used.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;

public class PersonLeaveEntitlementView {

	private final PersonDTO person;
	private final CustomerLeaveType customerLeaveType;
	private final long entitlement;
	/**
	 * This is the only non-final field because the first constructor never assigns it.
	 */
	private long used;

	/**
	 * Takes person, type and entitlement from the entity. The used amount keeps the long default
	 * of 0 here.
	 */
	public PersonLeaveEntitlementView(PersonLeaveEntitlement personLeaveEntitlement) {
		this.person = new PersonDTO(personLeaveEntitlement.getPerson());
		this.customerLeaveType = personLeaveEntitlement.getCustomerLeaveType();
		this.entitlement = personLeaveEntitlement.getEntitlement();
	}

	public PersonLeaveEntitlementView(Person person, CustomerLeaveType customerLeaveType, long entitlement, long used){
		this.person = new PersonDTO(person);
		this.customerLeaveType = customerLeaveType;
		this.entitlement = entitlement;
		this.used = used;
	}
	
	public PersonDTO getPerson() {
		return person;
	}

	public CustomerLeaveType getCustomerLeaveType() {
		return customerLeaveType;
	}

	public long getEntitlement() {
		return entitlement;
	}

	public long getUsed() {
		return used;
	}
}
