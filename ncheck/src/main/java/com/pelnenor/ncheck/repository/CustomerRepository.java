package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Query methods returning a single Customer expect at most one matching row.
 */
public interface CustomerRepository extends JpaRepository<Customer, Long> {

    /**
     * Find a customer using the customer email
     *
     * @param email
     * @return
     */
    @Transactional
    public Customer findByEmailIgnoreCase(final String email);

    /**
     * An exact, case-sensitive match, unlike the email lookup.
     */
    @Transactional
    @Query("SELECT c FROM Customer  c wHERE c.name = ?1")
    public Customer findByName(final String name);

    /**
     * Find all customers created after the specified date
     *
     * @param createdAt
     * @return
     */
    @Transactional
    public List<Customer> findByCreatedAtAfter(final Date createdAt);

    /**
     * Customer rows are already distinct entities, so this equals the total row count. The result
     * is narrowed to int.
     */
    @Transactional(readOnly = true)
    @Query("SELECT COUNT(distinct c) FROM Customer c")
    int countAllCustomers();

    /**
     * Find all customers (returns a page)
     *
     * @param pageable
     * @return
     */
    @Transactional(readOnly = true)
    @Query("SELECT c FROM Customer  c")
    public Page<Customer> findByPage(Pageable pageable);

    /**
     * No sort is given, so which named customer comes back is not specified.
     */
    @Transactional(readOnly = true)
    public Customer findTopByNameIsNotNull();

    /**
     * Find all customers for the given reseller
     *
     * @param reseller
     * @return
     */
    @Transactional
    List<Customer> findByReseller(final Reseller reseller);

    /**
     * Returns null when the customer exists but belongs to another reseller, which scopes lookups
     * to one reseller.
     */
    @Transactional
    public Customer findByCustomerIdAndReseller(final long customerId, final Reseller reseller);

    /**
     * Find all customers with the given NServer usage
     *
     * @param useNServer
     * @return
     */
    @Transactional(readOnly = true)
    public Page<Customer> findByUseNServer(final Boolean useNServer, final Pageable pageable);

    /**
     * Find all customers in the given consumer group
     *
     * @param consumerGroup
     * @return
     */
    @Transactional(readOnly = true)
    public Page<Customer> findByConsumerGroup(final ConsumerGroup consumerGroup, final Pageable pageable);

    /**
     * Find the total number of customers with the given NServer usage in the given consumer group
     *
     * @param useNServer
     * @param consumerGroup
     * @return
     */
    public Long countByUseNServerAndConsumerGroup(final Boolean useNServer, final ConsumerGroup consumerGroup);

    /**
     * Retrieves the customer IDs of all customers.
     *
     * @return A list of customer IDs.
     */
    @Query("SELECT c.customerId FROM Customer c")
    List<Long> findAllCustomerIds();

    /**
     * Loads only the reseller association. Returns null for an unknown id or a customer without a
     * reseller.
     */
    @Query("SELECT c.reseller FROM Customer c WHERE c.customerId =?1")
    Reseller getReseller(Long customerId);

    /**
     * Number of customers whose admin is the given user.
     */
    public long countByAdmin(OAuth2User admin);
    
    /**
     * Exact match on code. A single result is expected.
     */
    public Customer findByCode(String code);
}
