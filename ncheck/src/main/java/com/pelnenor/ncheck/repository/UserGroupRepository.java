/*
 * Repository for UserGroup entities within a Customer. A group is live while deletedDate is null;
 * the lookups and searches return only live groups, while the timestamp queries at the end also
 * see deleted ones. The searches use JPQL LIKE in two styles.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface UserGroupRepository extends JpaRepository<UserGroup, Long> {
	
	@Transactional(readOnly = true)
	UserGroup findByGroupCodeAndCustomerAndDeletedDateIsNull(String groupCode, Customer customer);

    @Transactional(readOnly = true)
    List<UserGroup> findByCustomerAndDeletedDateIsNull(Customer customer);

    @Transactional(readOnly = true)
	UserGroup findByCustomerAndGroupIdAndDeletedDateIsNull(Customer customer, Long groupId);

	/**
	 * The %?2% form makes Spring Data wrap each argument in % wildcards, so callers pass plain
	 * text; a match on either field is enough.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT a FROM UserGroup a WHERE a.customer=?1  AND (a.groupCode LIKE %?2% OR a.description LIKE %?3%) AND a.deletedDate IS NULL")
	Page<UserGroup> findByCustomerAndGroupCodeContainingOrDescriptionContainingAndDeletedDateIsNull(Customer customer, String groupCode, String description, Pageable pageable);

	/**
	 * Here the caller supplies the whole LIKE pattern, including any wildcards, and the one
	 * pattern is tried against both fields.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT a FROM UserGroup a WHERE a.customer=?1  AND (a.groupCode LIKE ?2 OR a.description LIKE ?2) AND a.deletedDate IS NULL")
	List<UserGroup> searchGroup(Customer customer, String pattern);

	/**
	 * Lower-cases the stored fields but not the arguments, so the patterns must already be lower
	 * case for a case-insensitive match.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT a FROM UserGroup a WHERE a.customer=?1  AND (lower(a.groupCode) LIKE %?2% OR lower(a.description) LIKE %?3%) AND a.deletedDate IS NULL")
	Page<UserGroup> searchGroup(Customer customer, String groupCodePattern, String descriptionPattern, Pageable pageable);

	@Transactional(readOnly = true)
	Set<UserGroup> findByCustomerAndManager(Customer customer, Person manager);
		
	/**
	 * MAX also covers deleted groups, since deletedDate is not filtered; it returns null when the
	 * customer has no groups.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT MAX(a.modifiedAt) FROM UserGroup a WHERE a.customer=?1")
	Date findLastGroupUpdateTime(Customer customer);

	/**
	 * Also ignores deletedDate, and After means strictly later than modifiedAfter.
	 */
	List<UserGroup> findByCustomerAndModifiedAtAfter(Customer customer, Date modifiedAfter);

}
