/*
 * Spring Data JPA repository for plans. Its derived finders filter by code, status, reseller or
 * test flag and run in read-only transactions. One JPQL query returns the public plans.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.payment.Plan;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface PlanRepository extends JpaRepository<Plan, Long>{
	
	@Transactional(readOnly=true)
	public Plan findByCodeAndReseller(String code, Reseller reseller);
	
	@Transactional(readOnly=true)
	public List<Plan> findByStatusAndReseller(boolean status, Reseller reseller);
	
    @Transactional(readOnly=true)
	public List<Plan> findByReseller(Reseller reseller);
    
    @Transactional(readOnly=true)
	public Set<Plan> findByTestPlan(boolean testPlan);
    
    /**
     * Public means no reseller, status true and not a test plan; unlike the finders above, this
     * query declares no read-only transaction.
     */
    @Query("select p from Plan p where p.reseller is null and p.status = true and p.testPlan = false")
    public List<Plan> findPublicPlans();
}
