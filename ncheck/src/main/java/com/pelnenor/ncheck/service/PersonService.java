/*
 * Declares person management within a customer. People are found by numeric id, system id,
 * employee code, name or an IdDataSubType value, with separate calls that do or do not skip
 * deleted people. Other calls cover update, delete and recover, field validation, search and
 * filter paging, thumbnails, custom data, primary group, invitations and designations.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.thirdparty.UserView;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.Authentication;

public interface PersonService {

    /**
     * This is the only lookup by numeric id that takes no Customer; getPersonByPersonId and
     * getNotDeletedPersonByPersonId scope the id to a customer.
     */
    Person getPerson(long personId);

    /**
     * isDeleted is a boxed Boolean, unlike the primitive deleted flags elsewhere, so the signature
     * admits null.
     */
    Person getPerson(String employeeCode, Customer customer, Boolean isDeleted);

	UserView getUserView(Person person);

	/**
	 * Returns a primitive long, while the counting calls further down return a boxed Long.
	 */
	long remainingPersonLimit(Customer customer);

	Person getNotDeletedPersonByPersonId(Customer customer, long personId);

	Person getPersonByPersonId(Customer customer, long personId);

	List<Person> getPerson(Customer customer, String name, boolean deleted);

	Person findPerson(IdDataSubType idType, String value, Customer customer);

	Person getNotDeletedPersonBySystemId(Customer customer, String systemId);

	Person getPersonBySystemId(Customer customer, String systemId);

	List<Person> getPersons(Customer customer);

	/**
	 * The only update that also receives the Authentication of the caller, alongside the customer.
	 */
	Person updatePerson(Customer customer, Person person, Authentication authentication);

	void updateModifiedDate(Person person);

	Person recoverPerson(Customer customer, Person person);

	Person updateAdminStatusForPerson(Person person, PersonRole personRole);

	Person updatePersonThumbnail(Person person, byte[] data);

	/**
	 * This form has no deleted flag; the overload below adds one.
	 */
	NCheckResponseStatus validateFields(Person person, Customer customer);

	/**
	 * This is the overload with an explicit deleted flag. The form above does not take one.
	 */
	NCheckResponseStatus validateFields(Person person, boolean deleted, Customer customer);
	
	NCheckResponseStatus validateRecover(Customer customer);

	Person deletePerson(Customer customer, Person person);

	/**
	 * filterBy matches separate first name, last name, email and employee-code fields, whereas
	 * searchBy takes one search term. Both narrow by group, deleted flag and PersonType.
	 */
	PageData<Person> filterBy(Customer customer, String firstName, String lastName, String email, String empCode, UserGroup group, boolean deleted, Person.PersonType personType, PageRequest pageable);

	PageData<Person> searchBy(Customer customer, String searchTerm, UserGroup userGroup, boolean deleted, Person.PersonType personType, PageRequest pageable);

	/**
	 * Same criteria as the paged searchBy but with no PageRequest, returning a plain List.
	 */
	List<Person> searchBy(Customer customer, String searchTerm, UserGroup userGroup, boolean deleted, Person.PersonType personType);

	Long getNonDeletedUserCount(Customer customer);

	Long getNonDeletedUserCount(Customer customer, UserGroup group);

	CustomData updateCustomData(Person personBo, String jsonData);

	List<Person> searchPerson(Customer customer, UserGroup group, String searchTerm);

	byte[] getSmallThumbnail(Person person);

	byte[] getThumbnail(Person person);

	Long getEmployeeCount(Customer customer);

	/**
	 * This is the only count that takes no Customer argument.
	 */
	Long getPersonCount();

	/**
	 * Takes both a UserView and a Person; getUserView goes the other way, from Person to UserView.
	 */
	Person getPersonFromUserView(UserView userView, Person person, Customer customer);

	List<Person> getUpdatedPersons(Customer customer, Date lastSync);

	UserGroup getPrimaryGroupForPerson(Customer customer, Person person);

	UserGroup updatePersonPrimaryGroup(Person person, UserGroup group);

	/**
	 * sendToken is passed through as a flag alongside the password.
	 */
	void sendInvitation(Person person, Customer customer, String password, boolean sendToken);

    /**
     * Takes an existing Designation and a new one together with the customer.
     */
    Designation updatePersonDesignation(Customer customer, Designation existingDesignation, Designation designation);

	/**
	 * Designations are found either by numeric id or by name, both within one customer.
	 */
	Designation getDesignation(Customer customer, Long designationId);

	Designation getDesignation(Customer customer, String designationName);

	void deleteDesignation(Designation oldDesignation);

	List<Designation> getDesignations(Customer customer);
}
