/*
 * Copies the identity, contact and address fields of a Customer into final fields at construction,
 * giving a read-only view that keeps no reference to the Customer itself. Reassigning a field on
 * the Customer afterwards does not change this view. CustomerEventStatistics and CustomerPlanView
 * wrap their customers in it.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Customer;

import java.util.Date;

public class CustomerContent {


	/**
	 * Stored boxed, so a null id from the Customer passes through here instead of being unboxed.
	 */
	private final Long customerId;
	private final String code;
	private final String name;
	private final String company;
	private final String comment;
	private final String email;

	private final String address1;
	private final String address2;
	private final String city;
	private final String country;
	private final String stateProvinceRegion;
	private final String zipOrPostalCode;
	private final String phoneNo;
	private final String mobileno;

	private final Date createdAt;

	/**
	 * customer must not be null, since every field is read from it; CustomerEventStatistics and
	 * CustomerPlanView both check for null before calling this.
	 */
	public CustomerContent(Customer customer) {
		this.customerId = customer.getCustomerId();

		this.code = customer.getCode();

		this.name = customer.getName();
		this.company = customer.getCompany();
		this.comment = customer.getComment();
		this.email = customer.getEmail();

		this.createdAt = customer.getCreatedAt();

		this.address1 = customer.getAddress1();
		this.address2 = customer.getAddress2();
		this.city = customer.getCity();
		this.country = customer.getCountry();
		this.stateProvinceRegion = customer.getStateProvinceRegion();
		this.zipOrPostalCode = customer.getZipOrPostalCode();
		this.phoneNo = customer.getPhoneNo();
		this.mobileno = customer.getMobileno();
	}

	public Long getCustomerId() {
		return customerId;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getCompany() {
		return company;
	}

	public String getComment() {
		return comment;
	}

	public String getEmail() {
		return email;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getStateProvinceRegion() {
		return stateProvinceRegion;
	}

	public String getZipOrPostalCode() {
		return zipOrPostalCode;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public String getMobileno() {
		return mobileno;
	}

}
