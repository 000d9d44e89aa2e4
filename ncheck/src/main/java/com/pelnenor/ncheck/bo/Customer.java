package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * This entity class contains a customer (tenant): its code, name, company and contact details,
 * the login that administers it, the reseller it was sold through (none for direct customers),
 * whether its biometric matching runs on the matching server and the consumer group that serves
 * it. Persisted to the customer table; identity rests solely on the generated customerId.
 */
// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "CustomerMapping", classes = @ConstructorResult(targetClass = Customer.class, columns = {
        @ColumnResult(name = "name", type = String.class), @ColumnResult(name = "company", type = String.class),
        @ColumnResult(name = "address1", type = String.class), @ColumnResult(name = "address2", type = String.class),
        @ColumnResult(name = "city", type = String.class), @ColumnResult(name = "country", type = String.class),
        @ColumnResult(name = "state_province_region", type = String.class), @ColumnResult(name = "zip_or_postal_code", type = String.class),
        @ColumnResult(name = "phone_no", type = String.class), @ColumnResult(name = "mobileno", type = String.class),
        @ColumnResult(name = "email", type = String.class)}))
@Entity
@Table(name = "customer")
public class Customer extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = 4217735620934576128L;

    /**
     * Longest value each text column takes; truncateCustomer cuts longer values to this length.
     */
    public static final int MAX_TEXT_LENGTH = 255;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long customerId;

    /**
     * Random alphanumeric code given when the customer is created.
     */
    @Column(length = MAX_TEXT_LENGTH)
    private String code;

    @NotNull(message = "Name is required")
    @Column(name = "`name`", length = MAX_TEXT_LENGTH)
    private String name;

    @Column(length = MAX_TEXT_LENGTH)
    private String company;

    @Column(name = "`comment`", length = MAX_TEXT_LENGTH)
    private String comment;

    /**
     * May be empty (the default on-premises customer has ""); looked up ignoring case.
     */
    @Column(length = MAX_TEXT_LENGTH)
    private String email;

    @Column(length = MAX_TEXT_LENGTH)
    private String address1;

    @Column(length = MAX_TEXT_LENGTH)
    private String address2;

    @Column(length = MAX_TEXT_LENGTH)
    private String city;

    @Column(length = MAX_TEXT_LENGTH)
    private String country;

    @Column(length = MAX_TEXT_LENGTH)
    private String stateProvinceRegion;

    @Column(length = MAX_TEXT_LENGTH)
    private String zipOrPostalCode;

    @Column(length = MAX_TEXT_LENGTH)
    private String phoneNo;

    @Column(length = MAX_TEXT_LENGTH)
    private String mobileno;

    /**
     * The login that administers this customer. Left out of JSON output, so the admin account
     * never appears in serialized customers.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "admin_id")
    private OAuth2User admin;

    /**
     * Null for a customer that does not belong to a reseller.
     */
    @ManyToOne
    @JoinColumn(name = "reseller_id")
    private Reseller reseller;

    /**
     * Primitive, so an unset flag is stored as false.
     */
    @Column(nullable = false)
    private boolean useNServer;

    @ManyToOne
    @JoinColumn(name = "consumer_group_id")
    private ConsumerGroup consumerGroup;

    public Customer() {
    }

    public Customer(String name, String company, String address1, String address2, String city, String country,
            String stateProvinceRegion, String zipOrPostalCode, String phoneNo, String mobileno, String email) {
        this.name = name;
        this.company = company;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.country = country;
        this.stateProvinceRegion = stateProvinceRegion;
        this.zipOrPostalCode = zipOrPostalCode;
        this.phoneNo = phoneNo;
        this.mobileno = mobileno;
        this.email = email;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public OAuth2User getAdmin() {
        return admin;
    }

    public void setAdmin(OAuth2User admin) {
        this.admin = admin;
    }

    public Reseller getReseller() {
        return reseller;
    }

    public void setReseller(Reseller reseller) {
        this.reseller = reseller;
    }

    public boolean isUseNServer() {
        return useNServer;
    }

    public void setUseNServer(boolean useNServer) {
        this.useNServer = useNServer;
    }

    public ConsumerGroup getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(ConsumerGroup consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    /**
     * Cuts every text field longer than its column down to MAX_TEXT_LENGTH characters. Null and
     * shorter values are left as they are.
     */
    public void truncateCustomer() {
        code = truncate(code);
        name = truncate(name);
        company = truncate(company);
        comment = truncate(comment);
        email = truncate(email);
        address1 = truncate(address1);
        address2 = truncate(address2);
        city = truncate(city);
        country = truncate(country);
        stateProvinceRegion = truncate(stateProvinceRegion);
        zipOrPostalCode = truncate(zipOrPostalCode);
        phoneNo = truncate(phoneNo);
        mobileno = truncate(mobileno);
    }

    private static String truncate(String value) {
        if (value == null || value.length() <= MAX_TEXT_LENGTH) {
            return value;
        }
        return value.substring(0, MAX_TEXT_LENGTH);
    }

    /**
     * Every customer without an id hashes to -1, and the hash changes once the id is assigned, so
     * add customers to hash sets only after saving.
     */
    @Override
    public int hashCode() {
        return customerId != null ? customerId.hashCode() : -1;
    }

    /**
     * Matches only when both carry the same non-null id; an instance without an id matches
     * nothing. The other side's id is read through its getter so lazy proxies compare correctly.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Customer) {
            Customer c = (Customer) obj;
            return (c.getCustomerId() != null && c.getCustomerId().equals(customerId));
        }
        return false;
    }

    /**
     * Prints only the id, or "null" for a customer without one.
     */
    @Override
    public String toString() {
        return String.valueOf(customerId);
    }
}
