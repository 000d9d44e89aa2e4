/*
 * Carries customer profile fields from a request as plain strings, with one getter and one setter
 * per field. Nothing here checks, trims or fills in defaults, so any field the request leaves out
 * is null.
 */
package com.pelnenor.ncheck.bo.view;

/**
 * This view class contains the customer details a request body may carry when a customer updates
 * its profile or a reseller creates a customer: name, company, contact and address fields and a
 * comment. Ids, codes and the reseller are never taken from it.
 */
public class CustomerView {

    /**
     * Any of these may arrive null or empty, and nothing in this class tells the two apart or
     * rejects either.
     */
    private String name;
    private String company;
    private String email;
    private String address1;
    private String address2;
    private String city;
    /**
     * Region and postal code are free text, with no format tied to the country.
     */
    private String stateProvinceRegion;
    private String zipOrPostalCode;
    private String country;
    private String phoneNo;
    /**
     * Bound under the property name mobileno, all lower case, following its getter and unlike
     * phoneNo, so a client must send mobileno; mobileNo does not bind to this field.
     */
    private String mobileno;
    private String comment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateProvinceRegion() {
        return stateProvinceRegion;
    }

    public void setStateProvinceRegion(String stateProvinceRegion) {
        this.stateProvinceRegion = stateProvinceRegion;
    }

    public String getZipOrPostalCode() {
        return zipOrPostalCode;
    }

    public void setZipOrPostalCode(String zipOrPostalCode) {
        this.zipOrPostalCode = zipOrPostalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getMobileno() {
        return mobileno;
    }

    public void setMobileno(String mobileno) {
        this.mobileno = mobileno;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Stores the text as given, so an empty string and null stay distinct.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
}
