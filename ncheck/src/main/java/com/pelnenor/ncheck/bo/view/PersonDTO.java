/*
 * Immutable transfer copy of a Person, including the creation and modification timestamps passed
 * to BaseTimestampDTO. One constructor takes each value as an argument; the other copies them from
 * a Person entity. Neither path carries a password: the field is always null.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Person;

import java.util.Date;

public class PersonDTO extends BaseTimestampDTO {

    private final String systemId;
    private final Long personId;
    private final String email;
    private final String password;
    private final Boolean usePassword;
    private final String employeeCode;
    private final String barCode;
    private final String rfid;
    private final String cardNumber;
    private final String firstName;
    private final String lastName;
    private final String primaryTelephone;
    private final String address1;
    private final String address2;
    private final String city;
    private final String country;
    private final String stateProvinceRegion;
    private final String zipOrPostalCode;

    private final byte[] thumbnail;
    private final boolean deleted;
    private final boolean blocked;

    /**
     * Its parameters end with modifiedAt before createdAt, yet super receives createdAt first, so
     * callers must follow this parameter order. This path always sets usePassword to false and
     * thumbnail to null.
     */
    public PersonDTO(String systemId, Long personId, String email, String employeeCode, String barCode, String rfid, String cardNumber, String firstName, String lastName, String primaryTelephone, String address1, String address2, String city, String country, String stateProvinceRegion, String zipOrPostalCode, Boolean deleted, Boolean blocked, Date modifiedAt, Date createdAt) {
        super(createdAt, modifiedAt);
        this.systemId = systemId;
        this.personId = personId;
        this.email = email;
        // Set to null in both constructors, so getPassword always returns null.
        this.password = null;
        this.usePassword = false;
        this.employeeCode = employeeCode;
        this.barCode = barCode;
        this.rfid = rfid;
        this.cardNumber = cardNumber;
        this.firstName = firstName;
        this.lastName = lastName;
        this.primaryTelephone = primaryTelephone;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.country = country;
        this.stateProvinceRegion = stateProvinceRegion;
        this.zipOrPostalCode = zipOrPostalCode;
        this.thumbnail = null;
        // The Boolean arguments are unboxed into primitive fields, so passing null for deleted or
        // blocked throws NullPointerException.
        this.deleted = deleted;
        this.blocked = blocked;
    }

    /**
     * Copies every field from the entity except the password, including the thumbnail array
     * reference as returned by getThumbnail.
     */
    public PersonDTO(Person person) {
        super(person.getCreatedAt(), person.getModifiedAt());
        this.systemId = person.getSystemId();
        this.personId = person.getPersonId();
        this.email = person.getEmail();
        this.password = null;
        // Taken as returned by the entity, so this may be null here, unlike the false fixed by the
        // other constructor.
        this.usePassword = person.getUsePassword();
        this.employeeCode = person.getEmployeeCode();
        this.barCode = person.getBarCode();
        this.rfid = person.getRfid();
        this.cardNumber = person.getCardNumber();
        this.firstName = person.getFirstName();
        this.lastName = person.getLastName();
        this.primaryTelephone = person.getPrimaryTelephone();
        this.address1 = person.getAddress1();
        this.address2 = person.getAddress2();
        this.city = person.getCity();
        this.country = person.getCountry();
        this.stateProvinceRegion = person.getStateProvinceRegion();
        this.zipOrPostalCode = person.getZipOrPostalCode();
        this.thumbnail = person.getThumbnail();
        this.deleted = person.isDeleted();
        this.blocked = person.isBlocked();
    }

    public String getSystemId() {
        return systemId;
    }

    public Long getPersonId() {
        return personId;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public Boolean getUsePassword() {
        return usePassword;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public String getBarCode() {
        return barCode;
    }

    public String getRfid() {
        return rfid;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPrimaryTelephone() {
        return primaryTelephone;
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

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
