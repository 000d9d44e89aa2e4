/*
 * Spring Data JPA repository for plan promotions, listing a plan's promotions paged or whole and
 * finding one by its code.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.PlanPromotion;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PlanPromotionRepository extends JpaRepository<PlanPromotion, Long> {

    Page<PlanPromotion> findAllByPlan(Plan plan, PageRequest pageRequest);

    List<PlanPromotion> findAllByPlan(Plan plan);

    Optional<PlanPromotion> findByPromotionCode(String promotionCode);

    /**
     * Returns empty when the code exists but belongs to another plan.
     */
    Optional<PlanPromotion> findByPromotionCodeAndPlan(String promotionCode, Plan plan);
}
