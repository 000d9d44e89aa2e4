/*
 * Spring Data JPA repository for a customer's replacements within a date range. It can filter by
 * the replacing person, the replaced person, or either. JpaSpecificationExecutor adds dynamic
 * criteria queries.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Replacement;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ReplacementRepository extends JpaRepository<Replacement, Long>, JpaSpecificationExecutor<Replacement> {

	/**
	 * Derived Between includes both ends, so a record dated exactly endDate is returned.
	 */
	@Transactional(readOnly = true)
	public List<Replacement> findByCustomerAndDateBetween(Customer customer, Date startDate, Date endDate);

	@Transactional(readOnly = true)
	public List<Replacement> findByCustomerAndReplacedByPersonAndDateBetween(Customer customer,
			Person replaceByPerson, Date startDate, Date endDate);

	@Transactional(readOnly = true)
	public List<Replacement> findByCustomerAndReplacedForPersonAndDateBetween(Customer customer,
			Person replaceForPerson, Date startDate, Date endDate);

	/**
	 * Matches the person on either side of the replacement, with the same inclusive date range.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT re from Replacement re where re.customer=?1 and (re.replacedForPerson=?2 or re.replacedByPerson=?2) and (re.date between ?3 and ?4)")
	public List<Replacement> findByCustomerAndPersonAndDate(Customer customer, Person person, Date startDate,
			Date endDate);

	/**
	 * The JPQL query runs here, not a name-derived one. It has no customer or date filter and
	 * matches the person on either side.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT re from Replacement re where re.replacedForPerson=?1 or re.replacedByPerson=?1")
	List<Replacement> findAllByReplacedByPersonOrReplacedForPerson(Person person);
}
