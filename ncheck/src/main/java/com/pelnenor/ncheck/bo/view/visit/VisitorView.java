package com.pelnenor.ncheck.bo.view.visit;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Person;

/**
 * This view class contains the visitor of a visit as shown with an appointment: ids, name,
 * contact details and custom data. Every field is copied once from the person; a null person
 * leaves them all null.
 */
public class VisitorView {

    private final Long personId;
    private final String employeeCode;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String primaryTelephone;
    private final CustomData customData;

    public VisitorView(Person visitor) {
        if (visitor != null) {
            this.personId = visitor.getPersonId();
            this.employeeCode = visitor.getEmployeeCode();
            this.firstName = visitor.getFirstName();
            this.lastName = visitor.getLastName();
            this.email = visitor.getEmail();
            this.primaryTelephone = visitor.getPrimaryTelephone();
            this.customData = visitor.getCustomData();
        } else {
            this.personId = null;
            this.employeeCode = null;
            this.firstName = null;
            this.lastName = null;
            this.email = null;
            this.primaryTelephone = null;
            this.customData = null;
        }
    }

    public Long getPersonId() {
        return personId;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPrimaryTelephone() {
        return primaryTelephone;
    }

    public CustomData getCustomData() {
        return customData;
    }
}
