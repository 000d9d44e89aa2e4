/*
 * Spring Data JPA repository for PayPalPlan that looks up an existing plan with identical terms.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.payment.PayPalPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.VisitPlan;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PayPalPlanRepository extends JpaRepository<PayPalPlan, Long> {
    /**
     * All five values must match exactly and merchantPreferenceId must be set. This is a
     * single-result query, so it returns null when nothing matches and throws when several do.
     */
    @Query("select p from PayPalPlan p where p.plan = ?1 and p.visitPlan = ?2 and p.licenseCount = ?3 and p.taxRate = ?4 and p.deleted = ?5 and p.merchantPreferenceId is not null")
    PayPalPlan findSimilarPlan(Plan plan, VisitPlan visitPlan, Long licenseCount, Double taxRate, boolean deleted);
}
