/*
 * Spring Data JPA repository for a customer's restricted locations. Person restrictions have
 * assignedUser set; group restrictions have none. The JPQL finders treat a deleted flag of null or
 * 0 as live and skip other rows. Two MAX(modifiedAt) queries give the latest change times, and
 * bulk deletes clear person or group restrictions per customer.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface RestrictedLocationRepository extends JpaRepository<RestrictedLocation, Long>, JpaSpecificationExecutor<RestrictedLocation>{

	@Transactional(readOnly = true)
	@Query("SELECT rl from RestrictedLocation rl where rl.assignedUser IS NOT NULL AND rl.customer=?1 AND (rl.deleted IS NULL OR rl.deleted =0)")
	public List<RestrictedLocation> findPersonRestrictions(Customer customer);

	@Transactional(readOnly = true)
	@Query("SELECT rl from RestrictedLocation rl where rl.assignedUser IS NULL AND rl.customer=?1 AND (rl.deleted IS NULL OR rl.deleted =0)")  
	public List<RestrictedLocation> findGroupRestrictions(Customer customer);

	@Transactional(readOnly = true)
	@Query("SELECT rl from RestrictedLocation rl where rl.locationId =?1 AND rl.customer =?2  AND (rl.deleted IS NULL OR rl.deleted =0)")
	public RestrictedLocation findByLocationIdAndCustomer(Long id, Customer customer);

	/**
	 * Includes deleted rows. Returns null when the group has no rows for the customer, since MAX
	 * over no rows is null.
	 */
	@Query("SELECT MAX(a.modifiedAt) FROM RestrictedLocation a WHERE a.assignedGroup =?1 AND a.customer=?2")
	public Date findLastUpdateTimeByAssignedGroupAndCustomer(UserGroup group, Customer customer);

	/**
	 * Covers rows assigned to neither a group nor a user; returns null if there are none.
	 */
	@Query("SELECT MAX(a.modifiedAt) FROM RestrictedLocation a WHERE a.assignedGroup IS NULL AND a.assignedUser IS NULL AND a.customer=?1")
	public Date findLastUpdateTimeByAllUserGroup(Customer customer);

	/**
	 * Compares coordinates as exact doubles, so a value off in the last digit finds nothing. A
	 * null group or user becomes IS NULL in the derived query. Deleted rows are not filtered out.
	 */
	public List<RestrictedLocation> findByAssignedGroupAndAssignedUserAndCustomerAndLatitudeAndLongitude(
			UserGroup assignedGroup, 
			Person assignedUser, 
			Customer customer, 
			double lat, 
			double lng);

	/**
	 * Returns the number removed, counting rows of any deleted state.
	 */
	@Transactional
	public Long deleteByCustomerAndAssignedUserIsNotNull(Customer customer);

	@Transactional
	public Long deleteByCustomerAndAssignedGroupIsNotNull(Customer customer);

    /**
     * Has no customer filter, so it returns live restrictions of any of the given people across
     * all customers.
     */
    @Transactional(readOnly = true)
    @Query("SELECT rl from RestrictedLocation rl where rl.assignedUser IN (?1) AND (rl.deleted IS NULL OR rl.deleted =0)")
    public List<RestrictedLocation> findByAssignedUserIn(Set<Person> users);
}
