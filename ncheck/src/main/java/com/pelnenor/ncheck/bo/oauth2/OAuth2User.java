package com.pelnenor.ncheck.bo.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.CryptoUtil;

import java.io.Serializable;
import java.util.HashSet;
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
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;

/**
 * This entity class contains a login account: the user name (an email, a device user name or
 * "admin"), the BCrypt hash of its password, the provider it signs in with and the reseller domain
 * it belongs to (null for the main domain; a user name is unique per domain).
 * <p>
 * The account can serve several roles at once. The collections list every record that points at
 * it (persons, customers it administers, resellers, admin groups, devices and system admin
 * records). The single links (customer, reseller, adminGroup, user, currentDevice and
 * currentSysAdmin) hold the role the account is currently signed in as; UserRoleService and
 * UserDetailUtil choose them, and they are stored so the choice survives the next login.
 */
@SqlResultSetMappings({
        // Backup: "SELECT userName,password FROM oauth2user ..." feeds the two-argument
        // constructor.
        @SqlResultSetMapping(name = "OAuth2UserMapping", classes = @ConstructorResult(targetClass = OAuth2User.class, columns = {
                @ColumnResult(name = "username", type = String.class),
                @ColumnResult(name = "password", type = String.class)})),
        // Backup: "SELECT id,username,password FROM oauth2user ..." feeds the three-argument
        // constructor.
        @SqlResultSetMapping(name = "OAuth2UserMapping2", classes = @ConstructorResult(targetClass = OAuth2User.class, columns = {
                @ColumnResult(name = "id", type = Long.class),
                @ColumnResult(name = "username", type = String.class),
                @ColumnResult(name = "password", type = String.class)}))
})
// Loads every link and collection with the account, so the account kept in the security context
// can be read after the loading transaction has ended.
@NamedEntityGraph(name = "ALL_OAUTH2USER_PROPERTIES",
        attributeNodes = {
                @NamedAttributeNode("domainReseller"),
                @NamedAttributeNode("reseller"),
                @NamedAttributeNode("customer"),
                @NamedAttributeNode("adminGroup"),
                @NamedAttributeNode("user"),
                @NamedAttributeNode("currentDevice"),
                @NamedAttributeNode("currentSysAdmin"),
                @NamedAttributeNode("devices"),
                @NamedAttributeNode("sysAdmins"),
                @NamedAttributeNode("superuserCustomers"),
                @NamedAttributeNode("resellers"),
                @NamedAttributeNode("adminGroups"),
                @NamedAttributeNode("users")})
@Entity
@Table(name = "oauth2user")
public class OAuth2User extends BaseTimestampEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = -2386518296433127145L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column(nullable = false)
    private String username;

    /**
     * The BCrypt hash (CryptoUtil.encodePassword). Null for accounts that sign in only through a
     * social provider. Write-only in JSON: requests set it, answers never carry it; backups
     * (JsonBackup, which ignores JsonIgnore) still write it.
     */
    private String password;

    /**
     * Stored by constant name. Accounts stored before this column existed read as LOCAL.
     */
    @Enumerated(EnumType.STRING)
    private AuthenticationProvider authenticationProvider = AuthenticationProvider.LOCAL;

    /**
     * The reseller whose domain the account belongs to; null for the main domain.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "domain_reseller_id")
    private Reseller domainReseller;

    /** The reseller the account is currently signed in for. */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "reseller_id")
    private Reseller reseller;

    /** The customer the account currently works in. */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /** The admin group the account currently administers. */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "admin_group_id")
    private AdminGroup adminGroup;

    /** The person the account is currently signed in as. */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "user_id")
    private Person user;

    /** The device the account belongs to, for device logins. */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "current_device_id")
    private Device currentDevice;

    /** The system admin record the account is currently signed in as. */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "current_sys_admin_id")
    private SysAdmin currentSysAdmin;

    /** Devices whose login this account is (Device.deviceUser). */
    @JsonIgnore
    @OneToMany(mappedBy = "deviceUser")
    private Set<Device> devices = new HashSet<>();

    /** System admin records linked to this account (SysAdmin.user). */
    @JsonIgnore
    @OneToMany(mappedBy = "user")
    private Set<SysAdmin> sysAdmins = new HashSet<>();

    /** Customers this account is the admin of (Customer.admin). */
    @JsonIgnore
    @OneToMany(mappedBy = "admin")
    private Set<Customer> superuserCustomers = new HashSet<>();

    /** Resellers this account is the admin of (Reseller.admin). */
    @JsonIgnore
    @OneToMany(mappedBy = "admin")
    private Set<Reseller> resellers = new HashSet<>();

    /** Admin groups assigned to this account (AdminGroup.user). */
    @JsonIgnore
    @OneToMany(mappedBy = "user")
    private Set<AdminGroup> adminGroups = new HashSet<>();

    /** Persons that sign in with this account (Person.user). */
    @JsonIgnore
    @OneToMany(mappedBy = "user")
    private Set<Person> users = new HashSet<>();

    public OAuth2User() {
    }

    /**
     * Used by the "OAuth2UserMapping" result mapping. The password is taken as stored.
     */
    public OAuth2User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Used by the "OAuth2UserMapping2" result mapping. The password is taken as stored.
     */
    public OAuth2User(Long id, String username, String password) {
        this.id = id;
        this.username = username;
        this.password = password;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The stored hash, never the plain password.
     */
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    /**
     * Sets the stored value as it is, for values that are already hashed (backups, imports). Use
     * setEncryptedPassword for a plain password.
     */
    @JsonProperty
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Hashes the plain password with CryptoUtil.encodePassword and stores the hash. A null
     * password clears it.
     */
    public void setEncryptedPassword(String plainPassword) {
        this.password = plainPassword == null ? null : CryptoUtil.encodePassword(plainPassword);
    }

    /**
     * Never null: an account without a stored provider counts as LOCAL.
     */
    public AuthenticationProvider getAuthenticationProvider() {
        return authenticationProvider != null ? authenticationProvider : AuthenticationProvider.LOCAL;
    }

    public void setAuthenticationProvider(AuthenticationProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }

    public Reseller getDomainReseller() {
        return domainReseller;
    }

    public void setDomainReseller(Reseller domainReseller) {
        this.domainReseller = domainReseller;
    }

    public Reseller getReseller() {
        return reseller;
    }

    public void setReseller(Reseller reseller) {
        this.reseller = reseller;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public AdminGroup getAdminGroup() {
        return adminGroup;
    }

    public void setAdminGroup(AdminGroup adminGroup) {
        this.adminGroup = adminGroup;
    }

    public Person getUser() {
        return user;
    }

    public void setUser(Person user) {
        this.user = user;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(Device currentDevice) {
        this.currentDevice = currentDevice;
    }

    public SysAdmin getCurrentSysAdmin() {
        return currentSysAdmin;
    }

    public void setCurrentSysAdmin(SysAdmin currentSysAdmin) {
        this.currentSysAdmin = currentSysAdmin;
    }

    public Set<Device> getDevices() {
        return devices;
    }

    public void setDevices(Set<Device> devices) {
        this.devices = devices;
    }

    public Set<SysAdmin> getSysAdmins() {
        return sysAdmins;
    }

    public void setSysAdmins(Set<SysAdmin> sysAdmins) {
        this.sysAdmins = sysAdmins;
    }

    public Set<Customer> getSuperuserCustomers() {
        return superuserCustomers;
    }

    public void setSuperuserCustomers(Set<Customer> superuserCustomers) {
        this.superuserCustomers = superuserCustomers;
    }

    public Set<Reseller> getResellers() {
        return resellers;
    }

    public void setResellers(Set<Reseller> resellers) {
        this.resellers = resellers;
    }

    public Set<AdminGroup> getAdminGroups() {
        return adminGroups;
    }

    public void setAdminGroups(Set<AdminGroup> adminGroups) {
        this.adminGroups = adminGroups;
    }

    public Set<Person> getUsers() {
        return users;
    }

    public void setUsers(Set<Person> users) {
        this.users = users;
    }

    /**
     * A shallow copy: links and collections are shared with the original. Backups clear the id of
     * the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Equality is by id, so a lazily loaded proxy equals the loaded account. Two unsaved
     * instances are equal only when they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OAuth2User)) {
            return false;
        }
        Long otherId = ((OAuth2User) obj).getId();
        return id != null && id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
