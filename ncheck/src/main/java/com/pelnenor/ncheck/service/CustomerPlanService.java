/*
 * Declares the plan and licensing contract: license checks for a Customer, lookup and upkeep of
 * Plan and VisitPlan scoped by code and Reseller, and a Customer's CustomerPlan history with paged
 * and date-based lookups. It also covers blocking and unblocking with BlockHistory records, public
 * plan listing and PlanPromotion management. A plan change takes a Plan and a VisitPlan together,
 * as changeToNewPlan and customerPlanExists both do.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.PublicPlanView;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.payment.BlockHistory;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.PlanPromotion;
import com.pelnenor.ncheck.bo.payment.VisitPlan;
import com.pelnenor.ncheck.bo.view.CustomerPlanInfo;
import com.pelnenor.ncheck.bo.view.CustomerPlanView;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.PageRequest;

public interface CustomerPlanService {

    /**
     * The proposed maximum is passed as a long, while changeToNewPlan takes its license count as
     * an int.
     */
    public boolean canChangeMaxLicenseCount(Customer customer, long maxLicenseCount);

    public boolean canObtainNewLicense(Customer customer);

    /**
     * The result is a boxed Long, so unboxing a null result would throw NullPointerException.
     */
    public Long getCurrentActiveLicenses(Customer customer);

    /**
     * Plans and visit plans are looked up by String code within a Reseller, and the list methods
     * below are also scoped by Reseller.
     */
    public Plan getPlan(String code, Reseller reseller);

    public VisitPlan getVisitPlan(String code, Reseller reseller);

    public Plan updatePlan(Plan plan);

    public VisitPlan updateVisitPlan(VisitPlan plan);

    /**
     * Deletes VisitPlan
     */
    public void deleteVisitPlan(VisitPlan plan);

    /**
     * Deletes Plan
     */
    void deletePlan(Plan plan);

    /**
     * Gets Plans
     */
    public List<Plan> getPlans(boolean includeInactive, Reseller reseller);

    /**
     * Gets VisitPlans
     */
    public List<VisitPlan> getVisitPlans(boolean includeInactive, Reseller reseller);

    /**
     * Updates CustomerPlan
     */
    public CustomerPlan updateCustomerPlan(CustomerPlan customerPlan);

    /**
     * Change to new Plan
     *
     * @param licenseCount Number of licenses
     */
    public CustomerPlan changeToNewPlan(Customer customer, Plan newPlan, VisitPlan newVisitPlan, int licenseCount);

    /**
     * Deletes customer plan
     */
    public void deleteCustomerplan(long customerPlanId);

    /**
     * Gets current active plan of customer
     */
    public CustomerPlan getCurrentPlan(Customer customer, Date date);

    /**
     * Takes the same Customer and Date arguments as getCurrentPlan, so both resolve a plan for a
     * date the caller supplies.
     */
    public CustomerPlan getPlanOnDate(Customer customer, Date date);

    public CustomerPlanInfo getCurrentPlanInfo(Customer customer);

    public CustomerPlan getCustomerplan(Customer customer, long id);

    /**
     * Returns a boxed Boolean, and unboxing a null result would throw NullPointerException.
     */
    public Boolean isFreePlan(Customer customer, Date date);

    public PageData<CustomerPlan> getCustomerPlans(Customer customer, PageRequest pageRequest);

    /**
     * Returns active customer plans of the reseller, keeping (include true) or excluding (include false) the given plan and visit plan
     */
    public PageData<CustomerPlanView> getCustomerPlans(Reseller reseller, Plan plan, VisitPlan visitPlan, boolean include, PageRequest pageRequest);

    /**
     * Takes a reason and a date alongside the CustomerPlan, in the same shape as
     * unblockCustomerplan, and returns a CustomerPlan.
     */
    public CustomerPlan blockCustomerplan(CustomerPlan cp, String reason, Date date);

    public CustomerPlan unblockCustomerplan(CustomerPlan cp, String reason, Date date);

    public List<PublicPlanView> getPublicPlans();

    /**
     * The getBlockHistory overloads differ in their inputs and results: one pages by Customer, one
     * lists by CustomerPlan, and one lists a Customer's entries between a start and end date.
     */
    public PageData<BlockHistory> getBlockHistory(Customer customer, PageRequest pageRequest);

    public BlockHistory currentBlockHistory(Customer customer);

    public List<BlockHistory> getBlockHistory(CustomerPlan customerPlan);

    public List<BlockHistory> getBlockHistory(Customer customer, Date startOfDay, Date endOfDay);

    public boolean isCustomerBlockedNow(Customer customer);

    boolean customerPlanExists(Plan plan, VisitPlan visitPlan);

    PageData<PlanPromotion> getPlanPromotions(Plan plan, PageRequest pageRequest);

    /**
     * A PlanPromotion can be fetched by its Long id here or by its String code in the overload
     * below.
     */
    PlanPromotion getPlanPromotion(Long id);

    PlanPromotion getPlanPromotion(String code);

    PlanPromotion updatePlanPromotion(PlanPromotion promotion);
}
