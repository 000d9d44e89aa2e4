/*
 * Repository for VisitPlan entities, each queried within a Reseller by code, by status flag, or
 * all together.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.payment.VisitPlan;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VisitPlanRepository extends JpaRepository<VisitPlan, Long>{
    /**
     * Single result, so more than one plan with the same code for a reseller makes the call fail.
     */
    VisitPlan findByCodeAndReseller(String code,Reseller reseller);

    List<VisitPlan> findByStatusAndReseller(boolean status, Reseller reseller);

    List<VisitPlan> findByReseller(Reseller reseller);
}
