/*
 * Maps one QuickBooks Online Employee record from a query reply onto a plain bean through Jackson,
 * binding each field to the capitalised JSON name QuickBooks uses. The four nested static classes
 * hold the address, phone, email and metadata objects nested inside the record, and each stays
 * null when the reply leaves it out. Ids, numbers and times stay as the text QuickBooks sent, so
 * nothing here parses or checks them.
 */
package com.pelnenor.ncheck.bo.quickbook;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A QuickBooks Online Employee as the query endpoint returns it. Only the fields the sync reads
 * are mapped; other properties are skipped by the reading mapper.
 */
public class QuickbookEmployee {

    /**
     * The employee's QuickBooks id, kept as a string although QuickBooks sends digits; an
     * EmployeeRef value refers to an employee by this id.
     */
    @JsonProperty("Id")
    private String id;

    /**
     * QuickBooks versions each entity with this token, and an update sent back must carry the
     * current token or QuickBooks rejects it as stale.
     */
    @JsonProperty("SyncToken")
    private String syncToken;

    /**
     * Held as text, so leading zeros and letters in the number survive unchanged.
     */
    @JsonProperty("EmployeeNumber")
    private String employeeNumber;

    @JsonProperty("GivenName")
    private String givenName;

    @JsonProperty("FamilyName")
    private String familyName;

    /**
     * Read as its own field; nothing here builds it from GivenName and FamilyName.
     */
    @JsonProperty("DisplayName")
    private String displayName;

    /**
     * QuickBooks marks a removed employee as inactive rather than deleting it.
     */
    @JsonProperty("Active")
    private boolean active;

    /**
     * Null when the reply has no primary address, so callers must check it before reading any
     * address line.
     */
    @JsonProperty("PrimaryAddr")
    private PhysicalAddress primaryAddress;

    @JsonProperty("PrimaryPhone")
    private TelephoneNumber primaryPhone;

    @JsonProperty("PrimaryEmailAddr")
    private EmailAddress primaryEmailAddr;

    /**
     * Null when the reply carries no MetaData, so the creation and update times are then unknown.
     */
    @JsonProperty("MetaData")
    private MetaData metaData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSyncToken() {
        return syncToken;
    }

    /**
     * Set this from the latest read before sending an update, because the token changes each time
     * QuickBooks records a change.
     */
    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The field is a primitive boolean, so a reply without Active reads as false, inactive, rather
     * than as null.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public PhysicalAddress getPrimaryAddress() {
        return primaryAddress;
    }

    public void setPrimaryAddress(PhysicalAddress primaryAddress) {
        this.primaryAddress = primaryAddress;
    }

    public TelephoneNumber getPrimaryPhone() {
        return primaryPhone;
    }

    public void setPrimaryPhone(TelephoneNumber primaryPhone) {
        this.primaryPhone = primaryPhone;
    }

    public EmailAddress getPrimaryEmailAddr() {
        return primaryEmailAddr;
    }

    public void setPrimaryEmailAddr(EmailAddress primaryEmailAddr) {
        this.primaryEmailAddr = primaryEmailAddr;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * A QuickBooks postal address.
     */
    public static class PhysicalAddress {

        /**
         * The id of the address object inside QuickBooks, separate from the employee's own Id.
         */
        @JsonProperty("Id")
        private String id;

        @JsonProperty("Line1")
        private String line1;

        @JsonProperty("Line2")
        private String line2;

        @JsonProperty("City")
        private String city;

        /**
         * The region code below country level, such as a state or province, as free text.
         */
        @JsonProperty("CountrySubDivisionCode")
        private String countrySubDivisionCode;

        @JsonProperty("PostalCode")
        private String postalCode;

        @JsonProperty("Country")
        private String country;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLine1() {
            return line1;
        }

        public void setLine1(String line1) {
            this.line1 = line1;
        }

        public String getLine2() {
            return line2;
        }

        public void setLine2(String line2) {
            this.line2 = line2;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCountrySubDivisionCode() {
            return countrySubDivisionCode;
        }

        public void setCountrySubDivisionCode(String countrySubDivisionCode) {
            this.countrySubDivisionCode = countrySubDivisionCode;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }

    /**
     * A QuickBooks telephone number, kept as free-form text.
     */
    public static class TelephoneNumber {

        /**
         * The number exactly as entered, with no split into parts and no format enforced.
         */
        @JsonProperty("FreeFormNumber")
        private String freeFormNumber;

        public String getFreeFormNumber() {
            return freeFormNumber;
        }

        public void setFreeFormNumber(String freeFormNumber) {
            this.freeFormNumber = freeFormNumber;
        }
    }

    /**
     * A QuickBooks email address.
     */
    public static class EmailAddress {

        @JsonProperty("Address")
        private String address;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * Creation and last-update times of a QuickBooks entity, as ISO-8601 text with an offset.
     */
    public static class MetaData {

        /**
         * Kept as text, so a caller that compares or sorts these times must first parse them with
         * their offset.
         */
        @JsonProperty("CreateTime")
        private String createTime;

        @JsonProperty("LastUpdatedTime")
        private String lastUpdatedTime;

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getLastUpdatedTime() {
            return lastUpdatedTime;
        }

        public void setLastUpdatedTime(String lastUpdatedTime) {
            this.lastUpdatedTime = lastUpdatedTime;
        }
    }

}
