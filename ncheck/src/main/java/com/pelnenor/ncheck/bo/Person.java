package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.view.PersonDTO;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * This entity class contains a person of a customer: an employee or a visitor (personType), with
 * the employee code, names, contact and address details, the identifiers a device can read (barcode,
 * RFID, card number), the optional login (user), designation, primary group and custom data, and
 * the blocked and soft-deleted state. Group memberships and admin groups are the inverse sides,
 * owned by UserGroupMembership.member and AdminGroup.adminPerson.
 * <p>
 * The profile image is not a column: it lives in the file store (PERSON_PROFILE_IMAGE, keyed by the
 * person id), and the thumbnail field only carries it through JSON, sync and backups.
 */
@SqlResultSetMappings({
        // Backup export: the columns of the person row plus the login's username and password,
        // fed to the row constructor below in the listed order.
        @SqlResultSetMapping(name = "PersonMapping", classes = @ConstructorResult(targetClass = Person.class, columns = {
                @ColumnResult(name = "person_id", type = Long.class), @ColumnResult(name = "address1", type = String.class),
                @ColumnResult(name = "address2", type = String.class), @ColumnResult(name = "bar_code", type = String.class),
                @ColumnResult(name = "is_blocked", type = Boolean.class), @ColumnResult(name = "card_number", type = String.class),
                @ColumnResult(name = "city", type = String.class), @ColumnResult(name = "country", type = String.class),
                @ColumnResult(name = "email", type = String.class), @ColumnResult(name = "employee_code", type = String.class),
                @ColumnResult(name = "first_name", type = String.class), @ColumnResult(name = "last_name", type = String.class),
                @ColumnResult(name = "is_deleted", type = Boolean.class), @ColumnResult(name = "person_role", type = String.class),
                @ColumnResult(name = "primary_telephone", type = String.class), @ColumnResult(name = "rfid", type = String.class),
                @ColumnResult(name = "state_province_region", type = String.class), @ColumnResult(name = "system_id", type = String.class),
                @ColumnResult(name = "use_password", type = Boolean.class), @ColumnResult(name = "zip_or_postal_code", type = String.class),
                @ColumnResult(name = "designation_id", type = Long.class), @ColumnResult(name = "person_type", type = String.class),
                @ColumnResult(name = "username", type = String.class), @ColumnResult(name = "password", type = String.class)})),
        // Updated persons for device sync: the flat PersonDTO constructor, in its parameter order.
        @SqlResultSetMapping(name = "PersonDTOMapping", classes = @ConstructorResult(targetClass = PersonDTO.class, columns = {
                @ColumnResult(name = "system_id", type = String.class), @ColumnResult(name = "person_id", type = Long.class),
                @ColumnResult(name = "email", type = String.class), @ColumnResult(name = "employee_code", type = String.class),
                @ColumnResult(name = "bar_code", type = String.class), @ColumnResult(name = "rfid", type = String.class),
                @ColumnResult(name = "card_number", type = String.class), @ColumnResult(name = "first_name", type = String.class),
                @ColumnResult(name = "last_name", type = String.class), @ColumnResult(name = "primary_telephone", type = String.class),
                @ColumnResult(name = "address1", type = String.class), @ColumnResult(name = "address2", type = String.class),
                @ColumnResult(name = "city", type = String.class), @ColumnResult(name = "country", type = String.class),
                @ColumnResult(name = "state_province_region", type = String.class),
                @ColumnResult(name = "zip_or_postal_code", type = String.class),
                @ColumnResult(name = "is_deleted", type = Boolean.class), @ColumnResult(name = "is_blocked", type = Boolean.class),
                @ColumnResult(name = "modified_at", type = Date.class), @ColumnResult(name = "created_at", type = Date.class)}))})
@NamedEntityGraph(name = "PERSON_ALL_PROPERTIES", attributeNodes = {
        @NamedAttributeNode("designation"), @NamedAttributeNode("primaryGroup"), @NamedAttributeNode("user"),
        @NamedAttributeNode("customData")})
@Entity
@Table(name = "person")
public class Person extends BaseTimestampEntity implements Cloneable {

    private static final long serialVersionUID = -3206914836072315937L;

    /**
     * Stored by name in person_type. Queries count a null value as EMPLOYEE.
     */
    public enum PersonType {
        EMPLOYEE, VISITOR
    }

    /**
     * Column headers of the user list CSV export and import.
     */
    public enum PersonHeaders {
        FIRST_NAME("First Name"), LAST_NAME("Last Name"), EMP_CODE("Employee Code"), EMAIL("Email");

        private final String name;

        PersonHeaders(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Longest value kept by truncateValues for the text columns.
     */
    public static final int MAX_TEXT_LENGTH = 255;

    public Person() {
    }

    /**
     * Row constructor of PersonMapping. The designation is a stub holding only its id, and the login
     * a stub holding only the username and the stored password (none when the username is null).
     * A null or unknown person_role gives NONE, a null or unknown person_type gives EMPLOYEE.
     */
    public Person(Long personId, String address1, String address2, String barCode, Boolean blocked, String cardNumber,
            String city, String country, String email, String employeeCode, String firstName, String lastName,
            Boolean deleted, String personRole, String primaryTelephone, String rfid, String stateProvinceRegion,
            String systemId, Boolean usePassword, String zipOrPostalCode, Long designationId, String personType,
            String username, String password) {
        super();
        this.personId = personId;
        this.address1 = address1;
        this.address2 = address2;
        this.barCode = barCode;
        this.blocked = blocked != null && blocked;
        this.cardNumber = cardNumber;
        this.city = city;
        this.country = country;
        this.email = email;
        this.employeeCode = employeeCode;
        this.firstName = firstName;
        this.lastName = lastName;
        this.deleted = deleted != null && deleted;
        this.personRole = parseEnum(PersonRole.class, personRole, PersonRole.NONE);
        this.primaryTelephone = primaryTelephone;
        this.rfid = rfid;
        this.stateProvinceRegion = stateProvinceRegion;
        this.systemId = systemId;
        this.usePassword = usePassword != null && usePassword;
        this.zipOrPostalCode = zipOrPostalCode;
        if (designationId != null) {
            Designation stub = new Designation();
            stub.setDesignationId(designationId);
            this.designation = stub;
        }
        this.personType = parseEnum(PersonType.class, personType, PersonType.EMPLOYEE);
        if (username != null) {
            OAuth2User login = new OAuth2User();
            login.setUsername(username);
            login.setPassword(password);
            this.user = login;
        }
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long personId;

    /**
     * Random identifier assigned on creation; devices and sync match persons by it.
     */
    private String systemId;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @Enumerated(EnumType.STRING)
    @Column(name = "person_type")
    private PersonType personType = PersonType.EMPLOYEE;

    @Enumerated(EnumType.STRING)
    @Column(name = "person_role")
    private PersonRole personRole = PersonRole.NONE;

    private String employeeCode;

    private String firstName;

    private String lastName;

    private String email;

    private String primaryTelephone;

    private String address1;

    private String address2;

    private String city;

    private String country;

    private String stateProvinceRegion;

    private String zipOrPostalCode;

    private String barCode;

    private String rfid;

    private String cardNumber;

    @Column(name = "use_password")
    private Boolean usePassword = false;

    @Column(name = "is_blocked")
    private boolean blocked;

    @Column(name = "is_deleted")
    private boolean deleted;

    @Temporal(TemporalType.TIMESTAMP)
    private Date deletedAt;

    /**
     * The login of this person. Several persons may share one login.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private OAuth2User user;

    @ManyToOne
    @JoinColumn(name = "designation_id")
    private Designation designation;

    /**
     * The group the person is shown under; independent of the memberships below.
     */
    @JsonIgnoreProperties(value = {"manager", "customData"}, ignoreUnknown = true, allowSetters = true)
    @ManyToOne
    @JoinColumn(name = "primary_group_id")
    private UserGroup primaryGroup;

    @OneToOne
    @JoinColumn(name = "custom_data_id")
    private CustomData customData;

    /**
     * Password given with a create or edit request; write-only and never stored here (the login
     * keeps the stored form).
     */
    @Transient
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    /**
     * Profile image carried in JSON, sync and backups only; stored in the file store.
     */
    @Transient
    private byte[] thumbnail;

    @JsonIgnore
    @OneToMany(mappedBy = "member")
    private Set<UserGroupMembership> memberships;

    @JsonIgnore
    @OneToMany(mappedBy = "adminPerson")
    private Set<AdminGroup> adminGroups;

    /**
     * Copies the editable fields of an incoming person (request body or sync copy) onto this one:
     * names, employee code, email, contact and address details, barcode, RFID, card number,
     * designation, blocked state and the password of the request. The id, system id, customer,
     * person type, role, login, primary group, custom data and the deleted state stay as they are.
     */
    public void updateWith(Person person) {
        if (person == null || person == this) {
            return;
        }
        this.firstName = person.getFirstName();
        this.lastName = person.getLastName();
        this.employeeCode = person.getEmployeeCode();
        this.email = person.getEmail();
        this.primaryTelephone = person.getPrimaryTelephone();
        this.address1 = person.getAddress1();
        this.address2 = person.getAddress2();
        this.city = person.getCity();
        this.country = person.getCountry();
        this.stateProvinceRegion = person.getStateProvinceRegion();
        this.zipOrPostalCode = person.getZipOrPostalCode();
        this.barCode = person.getBarCode();
        this.rfid = person.getRfid();
        this.cardNumber = person.getCardNumber();
        this.designation = person.getDesignation();
        this.blocked = person.isBlocked();
        this.password = person.getPassword();
    }

    /**
     * Cuts the text fields to MAX_TEXT_LENGTH characters, so that validation sees the values that
     * will be stored. Null values stay null; nothing else is changed.
     */
    public void truncateValues() {
        this.systemId = truncate(systemId);
        this.employeeCode = truncate(employeeCode);
        this.firstName = truncate(firstName);
        this.lastName = truncate(lastName);
        this.email = truncate(email);
        this.primaryTelephone = truncate(primaryTelephone);
        this.address1 = truncate(address1);
        this.address2 = truncate(address2);
        this.city = truncate(city);
        this.country = truncate(country);
        this.stateProvinceRegion = truncate(stateProvinceRegion);
        this.zipOrPostalCode = truncate(zipOrPostalCode);
        this.barCode = truncate(barCode);
        this.rfid = truncate(rfid);
        this.cardNumber = truncate(cardNumber);
    }

    private static String truncate(String value) {
        if (value == null || value.length() <= MAX_TEXT_LENGTH) {
            return value;
        }
        return value.substring(0, MAX_TEXT_LENGTH);
    }

    /**
     * Shallow copy: references (customer, login, designation, groups) are shared with this person.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Unsaved persons all hash to -1; saved ones by id.
     */
    @Override
    public int hashCode() {
        return (personId != null) ? personId.hashCode() : -1;
    }

    /**
     * Saved persons compare by id. An unsaved person equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Person) {
            Person other = (Person) obj;
            return personId != null && personId.equals(other.getPersonId());
        }
        return false;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public PersonType getPersonType() {
        return personType;
    }

    public void setPersonType(PersonType personType) {
        this.personType = personType;
    }

    public PersonRole getPersonRole() {
        return personRole;
    }

    public void setPersonRole(PersonRole personRole) {
        this.personRole = personRole;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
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

    public String getPrimaryTelephone() {
        return primaryTelephone;
    }

    public void setPrimaryTelephone(String primaryTelephone) {
        this.primaryTelephone = primaryTelephone;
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

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Boolean getUsePassword() {
        return usePassword;
    }

    public void setUsePassword(Boolean usePassword) {
        this.usePassword = usePassword;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public OAuth2User getUser() {
        return user;
    }

    public void setUser(OAuth2User user) {
        this.user = user;
    }

    public Designation getDesignation() {
        return designation;
    }

    public void setDesignation(Designation designation) {
        this.designation = designation;
    }

    public UserGroup getPrimaryGroup() {
        return primaryGroup;
    }

    public void setPrimaryGroup(UserGroup primaryGroup) {
        this.primaryGroup = primaryGroup;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Set<UserGroupMembership> getMemberships() {
        return memberships;
    }

    public void setMemberships(Set<UserGroupMembership> memberships) {
        this.memberships = memberships;
    }

    public Set<AdminGroup> getAdminGroups() {
        return adminGroups;
    }

    public void setAdminGroups(Set<AdminGroup> adminGroups) {
        this.adminGroups = adminGroups;
    }
}
