/*
 * Repository for UserGroupMembership rows, each linking a Person member to an assigned UserGroup
 * within a Customer. A membership is active while its endDate is null, and most queries filter on
 * that, so ending a membership is distinct from deleting it. Several queries return members,
 * groups or lightweight views instead of entities. The later queries compare modifiedAt timestamps
 * so callers can fetch only what changed after a given time, and the MAX queries return the time
 * to use as that bound.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.internal.LastUpdateTimeAndId;
import com.pelnenor.ncheck.bo.view.sync.SyncMembershipView;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface UserGroupMembershipRepository extends JpaRepository<UserGroupMembership, Long> {
	
	@Transactional(readOnly = true)
    List<UserGroupMembership> findByCustomerAndEndDateIsNull(Customer customer);

	/**
	 * Returns the groups the member currently belongs to; because the result is a Set, a group
	 * reached through two active memberships appears once.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT ugm.assignedGroup FROM UserGroupMembership ugm WHERE ugm.customer=?1 and ugm.member =?2 and ugm.endDate is null")
	Set<UserGroup>  findByCustomerAndMember(Customer customer, Person member);
	
	@Transactional(readOnly = true)
	@Query("SELECT ugm FROM UserGroupMembership ugm WHERE ugm.customer=?1 and ugm.member =?2 and ugm.endDate is null")
	Set<UserGroupMembership>  findMembershipByCustomerAndMember(Customer customer, Person member);

	@Transactional(readOnly = true)
	List<UserGroupMembership> findByCustomerAndAssignedGroupAndEndDateIsNull(Customer customer, UserGroup assignedGroup);

	/**
	 * Overload for several members: it returns the union of their active groups, deduplicated by
	 * the Set.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT ugm.assignedGroup FROM UserGroupMembership ugm WHERE ugm.customer=?1 and ugm.member IN (?2) and ugm.endDate is null")
	Set<UserGroup>  findByCustomerAndMember(Customer customer, Set<Person> members);

	/**
	 * Excludes members whose Person record is soft-deleted, unlike the paged overload below.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT ugm.member FROM UserGroupMembership ugm WHERE ugm.customer=?1 and ugm.assignedGroup =?2 and ugm.endDate is null and ugm.member.deleted = false")
    Set<Person> findMembersByCustomerAndAssignedGroupAndEndDateIsNull(Customer customer, UserGroup assignedGroup);

	/**
	 * Complements the previous query by returning active memberships whose member Person is
	 * deleted, limited to deletions strictly after deletedAfter.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT ugm.member FROM UserGroupMembership ugm WHERE ugm.customer=?1 AND ugm.assignedGroup =?2 AND ugm.endDate IS NULL " +
			"AND ugm.member.deleted = true AND ugm.member.deletedAt > ?3")
	Set<Person> findMembersByCustomerAndAssignedGroupAndEndDateIsNullAndIsDeletedTrue(Customer customer , UserGroup assignedGroup, Date deletedAfter);
	
	@Transactional(readOnly = true)
	UserGroupMembership findByCustomerAndAssignedGroupAndMemberAndEndDateIsNull(Customer customer, UserGroup assignedGroup, Person member);

    /**
     * Paged variant that, unlike the Set version, does not filter out deleted members.
     */
    @Transactional(readOnly = true)
    @Query("SELECT ugm.member from UserGroupMembership ugm where ugm.customer=?1 and ugm.assignedGroup=?2 and ugm.endDate is null")
    Page<Person> findMembersByCustomerAndAssignedGroupAndEndDateIsNull(Customer customer, UserGroup assignedGroup, Pageable pageable);
    
    Long countByCustomerAndAssignedGroupAndMemberAndEndDateIsNull(Customer customer, UserGroup assignedGroup, Person member);

    /**
     * Counts only non-deleted members, matching the Set query above rather than the paged one.
     */
    @Transactional(readOnly = true)
    @Query("SELECT COUNT(ugm.member) FROM UserGroupMembership ugm WHERE ugm.customer=?1 and ugm.assignedGroup =?2 and ugm.endDate is null and ugm.member.deleted = false")
    Long countByCustomerAndAssignedGroupAndEndDateIsNull(Customer customer, UserGroup assignedGroup);

    /**
     * Orders by the member's modifiedAt and then personId, both descending, so a Pageable of size
     * one yields the most recently changed active member. personId breaks ties between equal
     * timestamps.
     */
    @Transactional(readOnly = true)
    @Query("SELECT new com.pelnenor.ncheck.bo.internal.LastUpdateTimeAndId(ugm.member.modifiedAt, ugm.member.personId) FROM UserGroupMembership ugm WHERE ugm.customer=?1 AND ugm.assignedGroup =?2 AND ugm.endDate IS NULL ORDER BY ugm.member.modifiedAt DESC, ugm.member.personId DESC")
    List<LastUpdateTimeAndId> findLastUpdatedActiveMemberView(Customer customer, UserGroup assignedGroup, Pageable pageable);
    
    /**
     * Uses the same ordering on the membership's own modifiedAt. It includes ended memberships,
     * because endDate is not filtered.
     */
    @Transactional(readOnly = true)
    @Query("SELECT new com.pelnenor.ncheck.bo.internal.LastUpdateTimeAndId(ugm.modifiedAt, ugm.member.personId) FROM UserGroupMembership ugm WHERE ugm.customer=?1 and ugm.assignedGroup =?2 ORDER BY ugm.modifiedAt DESC, ugm.member.personId DESC")
    List<LastUpdateTimeAndId> findLastUpdatedMembershipView(Customer customer, UserGroup assignedGroup, Pageable pageable);
        
    /**
     * Returns a membership when either its person or the membership itself changed after
     * modifiedAfter; ended memberships are included.
     */
    @Transactional(readOnly = true)
	@Query("SELECT ugm FROM UserGroupMembership ugm WHERE ugm.customer=?1 and ugm.assignedGroup =?2 AND (ugm.member.modifiedAt > ?3 OR ugm.modifiedAt >?3)")
	List<UserGroupMembership> findUpdatedPersons(Customer customer, UserGroup assignedGroup,Date modifiedAfter);

    
    /**
     * Selects changed memberships in any group for every person who has ever been in
     * assignedGroup, since the subquery ignores endDate. Note the parameter positions: ?1 is the
     * group and ?2 the date.
     */
    @Transactional(readOnly = true)
	@Query("SELECT new com.pelnenor.ncheck.bo.view.sync.SyncMembershipView(ugm.userGroupMembershipId, ugm.assignedGroup.groupCode, ugm.member.systemId, ugm.endDate) "
			+ " FROM UserGroupMembership ugm WHERE ugm.modifiedAt >?2 AND ugm.member IN (SELECT ugma.member FROM UserGroupMembership ugma WHERE ugma.assignedGroup =?1)")
    List<SyncMembershipView> findByGroupPersonsGroups(UserGroup assignedGroup, Date modifiedAfter);

    
    /**
     * Customer-wide form of the previous sync query, with no group restriction.
     */
    @Transactional(readOnly = true)
	@Query("SELECT new com.pelnenor.ncheck.bo.view.sync.SyncMembershipView(ugm.userGroupMembershipId, ugm.assignedGroup.groupCode, ugm.member.systemId, ugm.endDate) "
			+ " FROM UserGroupMembership ugm WHERE ugm.modifiedAt >?2 AND ugm.customer=?1")
	List<SyncMembershipView> findByGroupPersonsAllUserGroups(Customer customer, Date modifiedAfter);

	/**
	 * Returns the latest modifiedAt over the same rows as findByGroupPersonsGroups, so the result
	 * can serve as the next modifiedAfter. MAX over no rows yields null.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT MAX(ugm.modifiedAt) FROM UserGroupMembership ugm WHERE ugm.member IN (SELECT ugma.member FROM UserGroupMembership ugma WHERE ugma.assignedGroup =?1)")
	Date findLastUpdateGroupPersonsGroups(UserGroup assignedGroup);
	
	/**
	 * Returns the latest modifiedAt over the customer's memberships, matching
	 * findByGroupPersonsAllUserGroups; the result is null when there are none.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT MAX(ugm.modifiedAt) FROM UserGroupMembership ugm WHERE ugm.customer=?1")
	Date findLastUpdateGroupPersonsAllUserGroups(Customer customer);
	
}
