/*
 * Reads CustomerPlan rows, each tying a customer to a plan over a time window, and answers which
 * plans are in force at a given moment. Most date queries treat a plan as active over a half-open
 * window: startAt at or before the instant and expireAt either null, meaning open-ended, or
 * strictly after it. The counting queries use the database's CURRENT_TIMESTAMP instead of a date
 * argument, so their results move with the clock.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extending JpaSpecificationExecutor lets callers filter CustomerPlan with Specification criteria
 * beyond these fixed queries.
 */
public interface CustomerPlanRepository extends JpaRepository<CustomerPlan, Long>, JpaSpecificationExecutor<CustomerPlan> {

    /**
     * Find the customer plan of a customer that has no expiry date
     *
     * @param customer
     * @return
     */
    CustomerPlan findByCustomerAndExpireAtIsNull(final Customer customer);

    /**
     * Find all customer plans for the given customer
     *
     * @param customer
     * @return
     */
    @Transactional(readOnly = true)
    List<CustomerPlan> findByCustomer(final Customer customer);

    /**
     * Find all customer plans for the given customer
     *
     * @param customer
     * @param pageable
     * @return
     */
    @Transactional(readOnly = true)
    Page<CustomerPlan> findByCustomer(final Customer customer, final Pageable pageable);

    /**
     * Find a given customer plan using the customer and customer plan id
     *
     * @param customer
     * @param customerPlanId
     * @return
     */
    @Transactional(readOnly = true)
    CustomerPlan findByCustomerAndCustomerPlanId(final Customer customer, final long customerPlanId);

    /**
     * Find the customer plan of a customer that is active on the specified date
     *
     * @param customer
     * @param ondate
     * @return
     */
    @Query("SELECT cp FROM CustomerPlan cp "
            + "WHERE cp.customer = :customer AND cp.startAt <=:ondate AND ((cp.expireAt IS NOT NULL AND cp.expireAt > :ondate) OR cp.expireAt IS NULL)")
    CustomerPlan findPlanOn(@Param("customer") final Customer customer,
            @Param("ondate") Date ondate);

    /**
     * Returns only the blocked flag of the plan active on ondate, using the same window as
     * findPlanOn: a plan expiring exactly at ondate no longer counts, and one starting exactly at
     * ondate does.
     */
    @Query("SELECT cp.blocked FROM CustomerPlan cp "
            + "WHERE cp.customer = :customer AND cp.startAt <=:ondate AND ((cp.expireAt IS NOT NULL AND cp.expireAt > :ondate) OR cp.expireAt IS NULL)")
    boolean isCustomerBlockedOn(@Param("customer") final Customer customer,
            @Param("ondate") Date ondate);

    /**
     * Find all customer plans active on the specified date
     *
     * @param ondate
     * @return
     */
    @Query("SELECT cp FROM CustomerPlan cp "
            + " WHERE  ((cp.startAt <= :ondate AND cp.expireAt IS NOT NULL AND cp.expireAt > :ondate) OR (cp.startAt < :ondate AND cp.expireAt IS NULL))")
    List<CustomerPlan> findPlansOn(@Param("ondate") Date ondate);

    /**
     * Find all paid customer plans active on the specified date
     *
     * @param ondate
     * @return
     */
    @Query("SELECT cp FROM CustomerPlan cp LEFT JOIN cp.plan pl LEFT JOIN cp.visitPlan vpl "
            + " WHERE  ((cp.startAt <= :ondate AND cp.expireAt IS NOT NULL AND cp.expireAt > :ondate) OR (cp.startAt < :ondate AND cp.expireAt IS NULL)) "
            + " AND ((pl IS NOT NULL AND pl.rate >0) OR (vpl IS NOT NULL AND vpl.rate >0) OR cp.maxLicenseCount>0) ")
    List<CustomerPlan> findPaidPlansOn(@Param("ondate") Date ondate);

    /**
     * In this paged form, startAt <= ondate applies to both branches, so an open-ended plan
     * starting exactly at ondate is included.
     */
    @Query("SELECT cp FROM CustomerPlan cp "
            + " WHERE  cp.startAt <= :ondate AND ((cp.expireAt IS NOT NULL AND cp.expireAt > :ondate) OR (cp.expireAt IS NULL))")
    Page<CustomerPlan> findPlansOn(@Param("ondate") Date ondate, Pageable pageable);

    /**
     * Same window as the paged query, narrowed to CustomerPlans whose plan equals the given Plan.
     */
    @Query("SELECT cp FROM CustomerPlan cp WHERE cp.plan = :plan AND cp.startAt <= :ondate AND ((cp.expireAt IS NOT NULL AND cp.expireAt > :ondate) OR (cp.expireAt IS NULL))")
    List<CustomerPlan> findPlansOnPlan(@Param("ondate") Date ondate, @Param("plan") Plan plan);

    /**
     * COUNT(cp) counts rows, so a customer holding two active rows on the plan counts twice.
     */
    @Query("SELECT COUNT(cp) FROM CustomerPlan cp WHERE cp.plan = :plan AND cp.startAt <= CURRENT_TIMESTAMP AND ((cp.expireAt IS NOT NULL AND cp.expireAt > CURRENT_TIMESTAMP) OR (cp.expireAt IS NULL))")
    long countPlansOnPlan(@Param("plan") Plan plan);

    /**
     * Counts active CustomerPlans whose plan is not in the given set, using the same window as
     * countPlansOnPlan.
     */
    @Query("SELECT COUNT(cp) FROM CustomerPlan cp WHERE cp.plan not in :plans AND cp.startAt <= CURRENT_TIMESTAMP  AND ((cp.expireAt IS NOT NULL AND cp.expireAt > CURRENT_TIMESTAMP) OR (cp.expireAt IS NULL))")
    long countPlansOnNotPlan(@Param("plans") Set<Plan> plans);

    /**
     * Counts distinct customers with an active CustomerPlan on the plan who also have at least one
     * Eventlog, through any of their Persons, created between 90 days before now and now. The
     * inner joins drop customers without such events, and DISTINCT counts a customer with many
     * events once. Here startAt must be strictly before now.
     */
    @Query("select count(distinct cp.customer) from CustomerPlan cp,Person p,Eventlog e where (cp.customer = p.customer and e.person=p) and cp.plan=:plan and cp.startAt< CURRENT_TIMESTAMP and ((cp.expireAt IS NOT NULL AND cp.expireAt > CURRENT_TIMESTAMP) OR (cp.expireAt IS NULL)) and (e.createdAt between FUNCTION('ADD_DAYS',CURRENT_TIMESTAMP  , -90) and CURRENT_TIMESTAMP)")
    long countFreePlanActiveCustomers(@Param("plan") Plan plan);

    /**
     * Same activity count as the previous query, but for customers whose active plan is not in the
     * given set.
     */
    @Query("select count(distinct cp.customer) from CustomerPlan cp,Person p,Eventlog e where (cp.customer = p.customer and e.person=p) and cp.plan not in :plans and cp.startAt< CURRENT_TIMESTAMP and ((cp.expireAt IS NOT NULL AND cp.expireAt > CURRENT_TIMESTAMP) OR (cp.expireAt IS NULL)) and (e.createdAt between FUNCTION('ADD_DAYS',CURRENT_TIMESTAMP  , -90) and CURRENT_TIMESTAMP)")
    long countNonFreePlanActiveCustomers(@Param("plans") Set<Plan> plans);

    /**
     * Counts blocked CustomerPlan rows, not distinct customers, among active plans outside the
     * given set.
     */
    @Query("select count(cp) from CustomerPlan cp where cp.plan not in :plans and cp.blocked=true and cp.startAt< CURRENT_TIMESTAMP and ((cp.expireAt IS NOT NULL AND cp.expireAt > CURRENT_TIMESTAMP) OR (cp.expireAt IS NULL))")
    long countNonFreePlanBlockedCustomers(@Param("plans") Set<Plan> plans);

    /**
     * Counts blocked active CustomerPlan rows on the given plan.
     */
    @Query("select count(cp) from CustomerPlan cp where cp.plan=:plan and cp.blocked=true and cp.startAt< CURRENT_TIMESTAMP and ((cp.expireAt IS NOT NULL AND cp.expireAt > CURRENT_TIMESTAMP) OR (cp.expireAt IS NULL))")
    long countFreePlanBlockedCustomers(@Param("plan") Plan plan);

    /**
     * Counts non-deleted Persons whose customer has any CustomerPlan in the set that has not
     * expired. There is no startAt check, so a plan starting in the future already counts. IN on
     * the subquery counts each Person once even when several plans match.
     */
    @Query("SELECT COUNT(P) FROM Person P WHERE P.customer IN (SELECT CP.customer FROM CustomerPlan CP "
            + " WHERE CP.plan IN :plans "
            + "AND (CP.expireAt IS NULL OR CP.expireAt > CURRENT_TIMESTAMP) ) AND P.deleted = FALSE")
    long countPlanPersons(@Param("plans") Set<Plan> plans);
}
