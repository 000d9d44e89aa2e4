package com.pelnenor.ncheck.bo.view.visit;

import com.pelnenor.ncheck.bo.view.IdDataView;

import java.util.Date;
import java.util.List;

/**
 * The body of a visit request: the visitor (an existing one by personId or pass, or a new one
 * from the contact fields) and the one appointment to book on a visit job's roster item.
 * The primitive timezone and slotNumber read 0 when not sent.
 */
public class VisitRequestView {

    /**
     * Id of an existing appointment to rebook; its visit and visitor are reused.
     */
    private Long appointmentId;

    /**
     * Id of an existing visitor; null for a new visitor.
     */
    private Long personId;

    /**
     * Only a positive id books an appointment.
     */
    private Long visitJobId;

    private Long rosterItemId;

    private Date visitStart;

    private Date visitEnd;

    /**
     * Offset of the visitor's time zone in seconds.
     */
    private int timezone;

    private int slotNumber;

    /**
     * The appointment's custom data as JSON text, stored as given.
     */
    private String appointmentCustomData;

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

    public Long getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(Long appointmentId) {
        this.appointmentId = appointmentId;
    }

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

    public Long getRosterItemId() {
        return rosterItemId;
    }

    public void setRosterItemId(Long rosterItemId) {
        this.rosterItemId = rosterItemId;
    }

    public Date getVisitStart() {
        return visitStart;
    }

    public void setVisitStart(Date visitStart) {
        this.visitStart = visitStart;
    }

    public Date getVisitEnd() {
        return visitEnd;
    }

    public void setVisitEnd(Date visitEnd) {
        this.visitEnd = visitEnd;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public String getAppointmentCustomData() {
        return appointmentCustomData;
    }

    public void setAppointmentCustomData(String appointmentCustomData) {
        this.appointmentCustomData = appointmentCustomData;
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
