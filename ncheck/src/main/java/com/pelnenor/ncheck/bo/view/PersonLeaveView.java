/*
 * Groups a person, turned into a PersonDTO, with a list of LeaveAndMission entries and the date
 * the view refers to. The list and date are stored by reference.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.Person;

import java.util.Date;
import java.util.List;

public class PersonLeaveView {

	private final Date currentDate;
	private final PersonDTO person;
	private final List<LeaveAndMission> leaves;
	
	public PersonLeaveView(Date currentDate, Person person, List<LeaveAndMission> leaves){
		this.currentDate = currentDate;
		this.person = new PersonDTO(person);
		this.leaves = leaves;
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public PersonDTO getPerson() {
		return person;
	}

	public List<LeaveAndMission> getLeaves() {
		return leaves;
	}
}
