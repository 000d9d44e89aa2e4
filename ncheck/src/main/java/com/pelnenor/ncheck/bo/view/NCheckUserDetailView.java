/*
 * Builds a read-only snapshot of the signed-in account from an NCheckCloudUserDetails and its
 * granted authorities. The constructor takes the OAuth2User, copies its id, username and current
 * device, and then copies each linked reseller, customer, admin group and person into a private
 * nested view. Each is copied only when the matching ResellerUtil check accepts it for the user's
 * domain reseller. The nested views copy selected scalar fields out of the entities, so the
 * snapshot keeps no entity objects except the Device, the role values and the authorities.
 * Authorities and the current role are always set, even when there is no OAuth2User.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.AdminRole;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.service.util.ResellerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

public class NCheckUserDetailView {
    private Long id;
    private String username;
    private CustomerView customer;
    private ResellerView reseller;
    private PersonView user;
    private AdminGroupView adminGroup;
    private Device device;
    /**
     * The four sets start empty and are only ever added to inside the constructor, so they are
     * never null. The nested view classes define no equals or hashCode, so two views of the same
     * entity stay as separate elements.
     */
    private final Set<CustomerView> superuserCustomers = new HashSet<>();
    private final Set<PersonView> users = new HashSet<>();
    private final Set<AdminGroupView> adminGroups = new HashSet<>();
    private final Set<ResellerView> resellers = new HashSet<>();
    private SysAdminView sysAdmin;
    /**
     * Stored exactly as passed to the constructor, without a copy.
     */
    private final Collection<? extends GrantedAuthority> authorities;

    private final Authority currentRole;

    /**
     * When getoAuth2user() returns null, every field except authorities, currentRole and the four
     * empty sets stays null.
     */
    public NCheckUserDetailView(NCheckCloudUserDetails cloudUserDetail,
                                Collection<? extends GrantedAuthority> authorities) {
        OAuth2User oauthUser = cloudUserDetail.getoAuth2user();
        if (oauthUser != null) {
            Reseller domainReseller = oauthUser.getDomainReseller();
            this.id = oauthUser.getId();
            this.username = oauthUser.getUsername();
            this.device = oauthUser.getCurrentDevice();
            // The system-admin view is built only when the user has no domain reseller; with one,
            // sysAdmin stays null whatever getCurrentSysAdmin returns.
            if (domainReseller == null) {
                this.sysAdmin = oauthUser.getCurrentSysAdmin() != null ? new SysAdminView(oauthUser.getCurrentSysAdmin()) : null;
            }
            // The domain check runs even when getReseller() is null, so the null test inside is
            // what keeps ResellerView from being built on null; an unaccepted or absent reseller
            // leaves the field null.
            if (ResellerUtil.isResellerBelongsToResellerDomain(oauthUser.getReseller(), domainReseller)) {
                this.reseller = oauthUser.getReseller() != null ? new ResellerView(oauthUser.getReseller()) : null;
            }

            // Both conditions must hold; a customer that exists but is outside the domain leaves
            // the field null, the same as having no customer.
            if (oauthUser.getCustomer() != null && ResellerUtil.isCustomerBelongsToResellerDomain(oauthUser.getCustomer(), domainReseller)) {
                this.customer = oauthUser.getCustomer() != null ? new CustomerView(oauthUser.getCustomer()) : null;
            }
            if (oauthUser.getAdminGroup() != null && ResellerUtil.isAdminGroupBelongsToResellerDomain(oauthUser.getAdminGroup(), domainReseller)) {
                this.adminGroup = oauthUser.getAdminGroup() != null ? new AdminGroupView(oauthUser.getAdminGroup()) : null;
            }

            // Same pattern as the customer: the person view is built only when a person exists and
            // the domain check accepts it.
            if (oauthUser.getUser() != null && ResellerUtil.isPersonBelongsToResellerDomain(oauthUser.getUser(), domainReseller)) {
                this.user = oauthUser.getUser() != null ? new PersonView(oauthUser.getUser()) : null;
            }

            // Each plural collection is filtered one element at a time with the same domain check
            // as its single counterpart. For example, three linked resellers of which the check
            // accepts two yield a set of two views. A null collection is skipped and leaves the
            // set empty.
            if (oauthUser.getResellers() != null) {
                for (Reseller r : oauthUser.getResellers()) {
                    if (ResellerUtil.isResellerBelongsToResellerDomain(r, domainReseller)) {
                        this.resellers.add (new ResellerView(r));
                    }
                }
            }
            if (oauthUser.getSuperuserCustomers() != null) {
                for (Customer r : oauthUser.getSuperuserCustomers()) {
                    if (ResellerUtil.isCustomerBelongsToResellerDomain(r, domainReseller)) {
                        this.superuserCustomers.add (new CustomerView(r));
                    }
                }
            }

            if (oauthUser.getAdminGroups() != null) {
                for (AdminGroup r : oauthUser.getAdminGroups()) {
                    if (ResellerUtil.isAdminGroupBelongsToResellerDomain(r, domainReseller)) {
                        this.adminGroups.add(new AdminGroupView(r));
                    }
                }
            }

            if (oauthUser.getUsers() != null) {
                for (Person r : oauthUser.getUsers()) {
                    if(ResellerUtil.isPersonBelongsToResellerDomain(r, domainReseller)) {
                        this.users.add(new PersonView(r));
                    }
                }
            }
        }
        // Set outside the OAuth2User branch, so these two final fields are assigned on every path.
        this.authorities = authorities;
        this.currentRole = cloudUserDetail.currentRole();
    }

    /**
     * Returns the live internal set, so a caller can change the snapshot's contents through it.
     */
    public Set<CustomerView> getSuperuserCustomers() {
        return superuserCustomers;
    }

    public Set<PersonView> getUsers() {
        return users;
    }

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public CustomerView getCustomer() {
        return customer;
    }

    public PersonView getUser() {
        return user;
    }

    public AdminGroupView getAdminGroup() {
        return adminGroup;
    }

    public Device getDevice() {
        return device;
    }

    public Set<AdminGroupView> getAdminGroups() {
        return adminGroups;
    }

    public SysAdminView getSysAdmin() {
        return sysAdmin;
    }

    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    public Authority getCurrentRole() {
        return currentRole;
    }

    public ResellerView getReseller() {
        return reseller;
    }

    public Set<ResellerView> getResellers() {
        return resellers;
    }

    /**
     * The nested views are private inner classes, so code outside this class cannot name their
     * types and reaches them only through the outer getters. Each instance also keeps a reference
     * to the enclosing snapshot.
     */
    private class SysAdminView {
        private final Long sysAdminId;
        private final String email;
        private final String firstName;
        private final String lastName;
        private final AdminRole sysAdminRole;

        /**
         * A null entity throws NullPointerException; the caller builds this view only when
         * getCurrentSysAdmin() is not null.
         */
        public SysAdminView(SysAdmin sysAdminEntity) {
            this.sysAdminId = sysAdminEntity.getSysAdminId();
            this.email = sysAdminEntity.getEmail();
            this.firstName = sysAdminEntity.getFirstName();
            this.lastName = sysAdminEntity.getLastName();
            this.sysAdminRole = sysAdminEntity.getSysAdminRole();
        }

        public Long getSysAdminId() {
            return sysAdminId;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public AdminRole getSysAdminRole() {
            return sysAdminRole;
        }
    }
    /**
     * Copies six descriptive fields of a Reseller, used both for the single reseller and for each
     * accepted element of the resellers set.
     */
    private class ResellerView {
        private final Long resellerId;
        private final String name;
        private final String description;
        private final String resellerCode;
        private final String email;
        private final String domainName;

        public ResellerView(Reseller resellerEntity) {
            this.resellerId = resellerEntity.getResellerId();
            this.name = resellerEntity.getName();
            this.description = resellerEntity.getDescription();
            this.resellerCode = resellerEntity.getResellerCode();
            this.email = resellerEntity.getEmail();
            this.domainName = resellerEntity.getDomainName();
        }

        public Long getResellerId() {
            return resellerId;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getResellerCode() {
            return resellerCode;
        }

        public String getEmail() {
            return email;
        }

        public String getDomainName() {
            return domainName;
        }
    }
    /**
     * Copies the contact and address fields of a Customer. PersonView and UserGroupView build one
     * of their own for a nested customer, so the same customer can appear as several separate
     * objects.
     */
    private class CustomerView {
        private final Long customerId;
        private final String name;
        private final String company;
        private final String comment;
        private final String address1;
        private final String address2;
        private final String city;
        private final String country;
        private final String stateProvinceRegion;
        private final String zipOrPostalCode;
        private final String phoneNo;
        private final String mobileno;
        private final String email;
        private final String code;

        public CustomerView(Customer customer) {
            this.customerId = customer.getCustomerId();
            this.name = customer.getName();
            this.company = customer.getCompany();
            this.comment = customer.getComment();
            this.address1 = customer.getAddress1();
            this.address2 = customer.getAddress2();
            this.city = customer.getCity();
            this.country = customer.getCountry();
            this.stateProvinceRegion = customer.getStateProvinceRegion();
            this.zipOrPostalCode = customer.getZipOrPostalCode();
            this.phoneNo = customer.getPhoneNo();
            this.mobileno = customer.getMobileno();
            this.email = customer.getEmail();
            this.code = customer.getCode();
        }

        public Long getCustomerId() {
            return customerId;
        }

        public String getName() {
            return name;
        }

        public String getCompany() {
            return company;
        }

        public String getComment() {
            return comment;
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

        public String getPhoneNo() {
            return phoneNo;
        }

        public String getMobileno() {
            return mobileno;
        }

        public String getEmail() {
            return email;
        }

        public String getCode() {
            return code;
        }
    }

    private class PersonView {

        private final Long personId;
        private final String systemId;
        private final CustomerView customer;
        private final PersonRole personRole;
        private final String email;
        private final String employeeCode;
        private final String firstName;
        private final String lastName;

        public PersonView(Person person) {
            this.personId = person.getPersonId();
            this.systemId = person.getSystemId();
            // A person without a customer gets a null customer view; no domain check is applied to
            // this nested customer.
            this.customer = person.getCustomer() != null ? new CustomerView(person.getCustomer()) : null;
            this.personRole = person.getPersonRole();
            this.email = person.getEmail();
            this.employeeCode = person.getEmployeeCode();
            this.firstName = person.getFirstName();
            this.lastName = person.getLastName();
        }

        public Long getPersonId() {
            return personId;
        }

        public String getSystemId() {
            return systemId;
        }

        public CustomerView getCustomer() {
            return customer;
        }

        public PersonRole getPersonRole() {
            return personRole;
        }

        public String getEmail() {
            return email;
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
    }

    /**
     * Used only inside AdminGroupView, to flatten the UserGroup that an admin group points to.
     */
    private class UserGroupView {
        private final Long groupId;
        private final String description;
        private final String groupCode;
        private final NCheckUserDetailView.CustomerView customerView;

        public UserGroupView(UserGroup userGroup) {
            this.groupId = userGroup.getGroupId();
            this.description = userGroup.getDescription();
            this.groupCode = userGroup.getGroupCode();
            // A null customer leaves customerView null rather than failing.
            this.customerView = userGroup.getCustomer() != null ? new CustomerView(userGroup.getCustomer()) : null;
        }

        public Long getGroupId() {
            return groupId;
        }

        public String getDescription() {
            return description;
        }

        public String getGroupCode() {
            return groupCode;
        }

        public CustomerView getCustomerView() {
            return customerView;
        }
    }

    /**
     * Flattens an AdminGroup link into its id, the managed group, the admin person and the
     * read-write flag. Either nested entity may be absent, and then its view is null.
     */
    private class AdminGroupView {
        private final Long id;
        private final UserGroupView adminGroup;
        private final PersonView adminPerson;
        private final boolean readwrite;

        public AdminGroupView(AdminGroup adminGroupEntity) {
            this.id = adminGroupEntity.getId();
            this.adminGroup = adminGroupEntity.getAdminGroup() != null ? new UserGroupView(adminGroupEntity.getAdminGroup()) : null;
            this.adminPerson = adminGroupEntity.getAdminPerson() != null ? new PersonView(adminGroupEntity.getAdminPerson()) : null;
            // Copied from isReadWrite as a primitive, so it reads false whenever the entity
            // reports false.
            this.readwrite = adminGroupEntity.isReadWrite();
        }

        public Long getId() {
            return id;
        }

        public UserGroupView getAdminGroup() {
            return adminGroup;
        }

        public PersonView getAdminPerson() {
            return adminPerson;
        }

        public boolean isReadwrite() {
            return readwrite;
        }
    }
}
