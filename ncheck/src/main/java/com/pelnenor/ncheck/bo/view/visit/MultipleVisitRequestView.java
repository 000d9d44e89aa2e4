package com.pelnenor.ncheck.bo.view.visit;

import com.pelnenor.ncheck.bo.view.IdDataView;

import java.util.List;

/**
 * The body of a multiple visit request: the visitor (an existing one by personId or pass, or a
 * new one from the contact fields) and several appointments to book on one visit job.
 */
public class MultipleVisitRequestView {

    /**
     * Id of an existing visitor; null for a new visitor.
     */
    private Long personId;

    /**
     * Only a positive id books the appointments.
     */
    private Long visitJobId;

    /**
     * One entry per appointment to book; all are booked under one new visit.
     */
    private List<VisitRequestAppointmentView> appointmentViews;

    private String firstName;

    private String lastName;

    private String email;

    private String address1;

    private String address2;

    private String zipOrPostalCode;

    private String city;

    private String country;

    private String primaryTelephone;

    /**
     * Visitor code of a new visitor, also used as its pass code. When null, a random code is given.
     */
    private String employeeCode;

    /**
     * The visitor's custom data as JSON text, stored as given.
     */
    private String personCustomdataJson;

    /**
     * Images (Base64) enrolled for the visitor.
     */
    private List<VisitPersonIdData> identificationData;

    /**
     * A pass the visitor already holds, read at a kiosk, by which an existing visitor is found.
     */
    private IdDataView existingPass;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getVisitJobId() {
        return visitJobId;
    }

    public void setVisitJobId(Long visitJobId) {
        this.visitJobId = visitJobId;
    }

    public List<VisitRequestAppointmentView> getAppointmentViews() {
        return appointmentViews;
    }

    public void setAppointmentViews(List<VisitRequestAppointmentView> appointmentViews) {
        this.appointmentViews = appointmentViews;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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

    public String getZipOrPostalCode() {
        return zipOrPostalCode;
    }

    public void setZipOrPostalCode(String zipOrPostalCode) {
        this.zipOrPostalCode = zipOrPostalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPrimaryTelephone() {
        return primaryTelephone;
    }

    public void setPrimaryTelephone(String primaryTelephone) {
        this.primaryTelephone = primaryTelephone;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public String getPersonCustomdataJson() {
        return personCustomdataJson;
    }

    public void setPersonCustomdataJson(String personCustomdataJson) {
        this.personCustomdataJson = personCustomdataJson;
    }

    public List<VisitPersonIdData> getIdentificationData() {
        return identificationData;
    }

    public void setIdentificationData(List<VisitPersonIdData> identificationData) {
        this.identificationData = identificationData;
    }

    public IdDataView getExistingPass() {
        return existingPass;
    }

    public void setExistingPass(IdDataView existingPass) {
        this.existingPass = existingPass;
    }
}
