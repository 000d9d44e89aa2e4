/*
 * Spring Data JPA repository for UnIdentifiedEventLog rows keyed by Long. It combines derived
 * finder methods, explicit JPQL queries and, through JpaSpecificationExecutor, criteria-built
 * queries. Most reads are scoped to one Customer or UserGroup and run in read-only transactions.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface UnIdentifiedImageRepository  extends JpaRepository<UnIdentifiedEventLog, Long>,JpaSpecificationExecutor<UnIdentifiedEventLog> {

	@Transactional(readOnly = true)
    Page<UnIdentifiedEventLog> findByCustomer(Customer customer, Pageable pageable);
	
	@Transactional(readOnly = true)
	UnIdentifiedEventLog findByCustomerAndEventId(Customer customer, Long eventId);

	List<UnIdentifiedEventLog> findByPerson(Person person);

	/**
	 * Counts by createdAt rather than serverTime and ignores the deleted flag, so soft-deleted
	 * logs are counted too.
	 */
	long countByCustomerAndCreatedAtBetween(Customer customer, Date createdAtStart, Date createdAtEnd);

	/**
	 * Returns only non-deleted logs that have both latitude and longitude set, newest serverTime
	 * first, one page at a time.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT a FROM UnIdentifiedEventLog a  WHERE a.customer=?1 AND a.deleted = false " +
			"AND a.longitude IS NOT NULL AND a.latitude IS NOT NULL ORDER BY a.serverTime DESC")
	Page<UnIdentifiedEventLog> findByCustomerWithLocation(Customer customer, Pageable pageable);

	List<UnIdentifiedEventLog> findByCustomerAndDeletedAndUserGroup(Customer customer, boolean deleted, UserGroup userGroup);

	/**
	 * BETWEEN includes both ends, so a log whose serverTime equals startTime or endTime is
	 * returned. Passing isDeleted true returns only soft-deleted logs.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT u from UnIdentifiedEventLog u where u.customer = ?1 AND (u.serverTime between ?2 and ?3) AND u.deleted = ?4")
	List<UnIdentifiedEventLog> findByCustomerAndTimeBetweenAndIsDeleted(Customer customer, Date startTime, Date endTime, boolean isDeleted);

	/**
	 * Uses the same time and deletion filter as the customer variant, but is scoped by userGroup
	 * alone, with no customer check.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT u from UnIdentifiedEventLog u where u.userGroup = ?1 AND (u.serverTime between ?2 and ?3) AND u.deleted = ?4")
	List<UnIdentifiedEventLog> findByUserGroupAndTimeBetweenAndIsDeleted(UserGroup userGroup, Date startTime, Date endTime, boolean isDeleted);
}
