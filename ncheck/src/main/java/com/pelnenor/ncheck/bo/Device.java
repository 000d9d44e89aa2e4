/*
 * JPA entity for a device in the device table, linking it to a customer, a login user, an assigned
 * person or group, custom data, a license, a location and its peripherals. The class also declares
 * a native-query result mapping that builds DashBoardStatistics.VisitorDeviceStatistics from three
 * Long columns, and a named entity graph that loads the listed associations in one fetch. Equality
 * and hashing depend only on deviceId. getDeviceMode derives user or group enrollment from the
 * registered flag and from whether a person is assigned.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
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
import javax.validation.constraints.NotNull;

/**
 * This entity class contains registered devices.
 */
@SqlResultSetMappings({
        // A native query using this mapping must return columns aliased attendanceDevices,
        // kioskDevices and totalDevices, and they are passed to the VisitorDeviceStatistics
        // constructor in that order; renaming an alias or reordering the constructor breaks the
        // mapping.
        @SqlResultSetMapping(
                name = "VisitorDeviceStatisticsMapping",
                classes = @ConstructorResult(
                        targetClass = DashBoardStatistics.VisitorDeviceStatistics.class,
                        columns = {
                                @ColumnResult(name = "attendanceDevices", type = Long.class),
                                @ColumnResult(name = "kioskDevices", type = Long.class),
                                @ColumnResult(name = "totalDevices", type = Long.class)
                        }
                )
        )
})
@NamedEntityGraph(name = "DEVICE_ALL_PROPERTIES",
        attributeNodes = {
                @NamedAttributeNode("customer"),
                @NamedAttributeNode("assignedUser"),
                @NamedAttributeNode("assignedGroup"),
                @NamedAttributeNode("customData"),
                @NamedAttributeNode("license"),
                @NamedAttributeNode("location"),
                @NamedAttributeNode("peripherals")})
@Entity
@Table(name = "device")
public class Device extends BaseTimestampEntity implements Serializable {

    // Device is Serializable; changing this value makes previously serialized instances
    // unreadable.
    private static final long serialVersionUID = -1742568445012643291L;

    // Generated on persist; until then equals and hashCode treat the device as having no identity.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long deviceId;

    // Required column; generateDeviceUsername returns this value as it is.
    @Column(nullable = false)
    private String deviceCode;
    
    private String description;
    
    private String hardwareId;

    private String operatingSystem;
    
    private String osVersion;

    private String networkid;
    
    private String appVersion;
    
    @Deprecated
    private DeviceStatus status = DeviceStatus.ENABLED;

    // Starts as false, and while it is false getDeviceMode returns null.
    private boolean registered = false;
    
    @Deprecated
    private boolean isThirdPartyClient = false;

    /**
     * Marks the device as a third party access client.
     */
    @Enumerated(EnumType.STRING)
    private ThirdParty thirdpartyAccess;

    // Persisted by constant name in the thirdpartyAccess column, so renaming a constant leaves
    // existing rows unreadable; a null column reads as NONE through the getter.
    public enum ThirdParty {
        NONE,
        THIRD_PARTY_ADMIN,
        THIRD_PARTY_AUDITOR
    }
    
    
    // Non-null column that defaults to false for new devices.
    @Column(nullable = false)
    private boolean blocked = false;
    
    // Stored by enum name and starts as BIO_ATTENDANCE, so validation only fails if a caller sets
    // it to null.
    @NotNull(message = "Key  is required.")
    @Enumerated(EnumType.STRING)
    private Application application = Application.BIO_ATTENDANCE;
    
    // Lazy and excluded from JSON, so serializing a device never reads the customer association.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    // Login account of the device itself; also lazy and left out of JSON output.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private OAuth2User deviceUser;

    // Loaded eagerly by the ManyToOne default; JSON output drops the listed Person properties, but
    // because allowSetters is true they are still accepted when reading JSON.
    @JsonIgnoreProperties(value = {"primaryGroup", "user", "customData", "designation"}, ignoreUnknown = true, allowSetters = true)
    @ManyToOne
    @JoinColumn(name = "assigned_user_id")
    private Person assignedUser;

    // Same treatment for the group: manager and customData are hidden in output but settable from
    // input.
    @JsonIgnoreProperties(value = {"manager", "customData"}, ignoreUnknown = true, allowSetters = true)
    @ManyToOne
    @JoinColumn(name = "assigned_group_id")
    private UserGroup assignedGroup;

    @OneToOne
    @JoinColumn(name = "custom_data_id")
    private CustomData customData;

    @ManyToOne
    @JoinColumn(name = "license_id")
    private License license;

    @ManyToOne
    @JoinColumn(name = "physical_location_id")
    private PhysicalLocation location;

    // Nullable dates with no default; this class sets them only through their setters.
    private Date lastAccess;

    private Date lastUpdated;

    // Eager and mapped by the device field of Peripheral, so the peripherals load with every
    // device and the Peripheral side holds the foreign key.
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "device")
    private Set<Peripheral> peripherals;

    // All unsaved devices hash to -1, so in a hash set they share one bucket and are told apart
    // only by equals.
    @Override
    public int hashCode() {
        return deviceId == null ? -1 : deviceId.hashCode();
    }

    // Two devices are equal only when the other has a non-null id equal to this one's, so an
    // unsaved device compares unequal to every object, itself included.
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Device) {
            Device o = (Device) obj;
            return o.getDeviceId() != null && o.getDeviceId().equals(deviceId);
        }
        return false;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public OAuth2User getDeviceUser() {
        return deviceUser;
    }

    public void setDeviceUser(OAuth2User deviceUser) {
        this.deviceUser = deviceUser;
    }

    public Person getAssignedUser() {
        return assignedUser;
    }

    public void setAssignedUser(Person assignedUser) {
        this.assignedUser = assignedUser;
    }

    public UserGroup getAssignedGroup() {
        return assignedGroup;
    }

    public void setAssignedGroup(UserGroup assignedGroup) {
        this.assignedGroup = assignedGroup;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public String getNetworkid() {
        return networkid;
    }

    public void setNetworkid(String networkid) {
        this.networkid = networkid;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    // The device login name is the device code unchanged, with no prefix or other transformation.
    public String generateDeviceUsername() {
        return deviceCode;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public Date getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(Date lastAccess) {
        this.lastAccess = lastAccess;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public Set<Peripheral> getPeripherals() {
        return peripherals;
    }

    public void setPeripherals(Set<Peripheral> peripherals) {
        this.peripherals = peripherals;
    }

    // Returns NONE when the field is null, so callers never see null; the setter still stores null
    // if it is given null.
    public ThirdParty getThirdpartyAccess() {
        return thirdpartyAccess == null ? ThirdParty.NONE : thirdpartyAccess;
    }

    public void setThirdpartyAccess(ThirdParty thirdpartyAccess) {
        this.thirdpartyAccess = thirdpartyAccess;
    }

    public PhysicalLocation getLocation() {
        return location;
    }

    public void setLocation(PhysicalLocation location) {
        this.location = location;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    // A registered device is in USER mode when a person is assigned and GROUP mode otherwise, even
    // if assignedGroup is also null; an unregistered device gives null. Example: registered=true
    // and assignedUser=null gives GROUP.
    public DeviceMode getDeviceMode() {
        if (isRegistered()) {
            return assignedUser != null ? DeviceMode.USER : DeviceMode.GROUP;
        }
        return null;
    }

}
