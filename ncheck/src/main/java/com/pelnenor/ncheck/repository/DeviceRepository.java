/*
 * Queries Device rows by customer, code, assignment and owner, and updates a device's last access
 * time. A device either has an assigned Person or has none, in which case it may carry an
 * assignedGroup or neither; the counting and paging queries split devices along that line. Methods
 * marked with the DEVICE_ALL_PROPERTIES entity graph load the attributes that graph lists in the
 * same query.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Application;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface DeviceRepository extends JpaRepository<Device, Long> {

    @Deprecated
    @Transactional(readOnly = true)
    public Device findByDeviceCodeAndApplication(String deviceCode, Application application);

    /**
     * Returns only a device flagged registered; customer, application and device code bind to ?1,
     * ?2 and ?3 in that order.
     */
    @Query("select d from Device d where d.customer = ?1 and d.application = ?2 and d.deviceCode = ?3 and d.registered = TRUE")
    public Device findRegisteredDevice(Customer customer, Application application, String deviceCode);

    /**
     * Because the lookup is scoped by customer, a deviceId owned by another customer yields null.
     */
    @EntityGraph("DEVICE_ALL_PROPERTIES")
    public Device findByCustomerAndDeviceId(final Customer customer, final long deviceId);

    /**
     * Matches the username ignoring case through UPPER on both sides. A null domainReseller
     * matches only users with no domain reseller, while a non-null one must equal the user's.
     */
    @Query("select d from Device d INNER JOIN d.deviceUser o WHERE UPPER(o.username) = UPPER(:username) "
            + "AND ((:domainReseller IS NULL AND o.domainReseller IS NULL) OR (o.domainReseller = :domainReseller))")
    @EntityGraph("DEVICE_ALL_PROPERTIES")
    public Device findDeviceByUsername(@Param("username") String username, @Param("domainReseller") Reseller domainReseller);

    @Transactional(readOnly = true)
    List<Device> findByAssignedGroup(final UserGroup assignedGroup);

    @Transactional(readOnly = true)
    Long countByAssignedGroup(final UserGroup assignedGroup);

    @Transactional(readOnly = true)
    List<Device> findByAssignedUser(final Person assignedUser);

    /**
     * Counts devices whose assigned user has an open membership (endDate null) in the group; the
     * inner joins count a device once per such membership.
     */
    @Transactional(readOnly = true)
    @Query("SELECT COUNT(a) FROM Device a INNER JOIN a.assignedUser u INNER JOIN u.memberships g WHERE  g.assignedGroup=?1 AND g.endDate IS NULL")
    Long countByUserGroupUsers(final UserGroup assignedGroup);

    /**
     * Counts devices with no assigned user; countPersonalDevices covers the rest, so the two add
     * up to the customer's device count.
     */
    @Query("SELECT COUNT(d) FROM Device d WHERE d.customer = :customer AND d.assignedUser IS NULL")
    Long countGroupDevices(@Param("customer") Customer customer);

    @Query("SELECT COUNT(d) FROM Device d WHERE d.customer = :customer AND d.assignedUser IS NOT NULL")
    Long countPersonalDevices(@Param("customer") Customer customer);

    @EntityGraph("DEVICE_ALL_PROPERTIES")
    Page<Device> findByCustomer(final Customer customer, final Pageable pageable);

    @EntityGraph("DEVICE_ALL_PROPERTIES")
    Page<Device> findByCustomerAndDescriptionContainingIgnoreCase(final Customer customer, String description, final Pageable pageable);

    @Transactional(readOnly = true)
    Long countByCustomer(final Customer customer);

    /**
     * A null assignedUser becomes IS NULL in the derived query, so passing null lists the
     * customer's devices that are tied to no person.
     */
    @Transactional(readOnly = true)
    public Page<Device> findByCustomerAndRegisteredAndAssignedUser(final Customer customer, final boolean registered, final Person assignedUser, final Pageable pageable);

    @Transactional(readOnly = true)
    List<Device> findByCustomerAndRegisteredAndAssignedUser(final Customer customer, final boolean registered, final Person assignedUser);

    @Transactional(readOnly = true)
    @Query("SELECT d FROM Device d WHERE d.customer =?1 AND d.registered = ?2 AND d.assignedGroup=?3 AND d.assignedUser IS NULL")
    Page<Device> findByAssignedGroup(final Customer customer, final boolean registered, final UserGroup assignedGroup, final Pageable pageable);

    /**
     * Selects devices with neither a group nor a user assigned.
     */
    @Transactional(readOnly = true)
    @Query("SELECT d FROM Device d WHERE d.customer =?1 AND d.registered =?2  AND d.assignedGroup IS NULL AND d.assignedUser IS NULL")
    Page<Device> findByAssignedToAllUserGroup(final Customer customer, final boolean registered, final Pageable pageable);

    /**
     * Not scoped by customer; matches devices of the group or devices assigned to any Person in
     * the list.
     */
    @Transactional(readOnly = true)
    @Query("SELECT d FROM Device d where d.assignedGroup=?1 or d.assignedUser in (?2)")
    public Page<Device> findByAssignedGroupOrGroupUsers(final UserGroup assignedGroup, final List<Person> groupUsers, final Pageable pageable);

    /**
     * The description is wrapped in % for a substring LIKE, and unlike
     * findByCustomerAndDescriptionContainingIgnoreCase no case folding is applied.
     */
    @Transactional(readOnly = true)
    @Query("SELECT d FROM Device d where (d.assignedGroup=?1 or d.assignedUser in (?2)) AND d.description LIKE %?3%")
    Page<Device> findByAssignedGroupOrGroupUsersAndDescription(final UserGroup assignedGroup, final List<Person> groupUsers, final String description, final Pageable pageable);

    @EntityGraph("DEVICE_ALL_PROPERTIES")
    Device findByDeviceCodeAndCustomer(final String deviceCode, final Customer customer);

    List<Device> findByLicense(final License license);

    List<Device> findByLocation(final PhysicalLocation location);

    @Transactional
    @Modifying
    @Query("UPDATE Device d SET d.lastAccess = ?1 WHERE d.deviceId = ?2")
    void updateLastAccessTime(final Date lastAccess, final Long deviceId);
}
