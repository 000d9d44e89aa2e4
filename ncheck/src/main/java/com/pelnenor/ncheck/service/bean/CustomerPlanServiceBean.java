/*
 * Manages subscription plans: the per-reseller catalog of Plan and VisitPlan, the dated
 * CustomerPlan records held by a customer, license limits, blocking, and promotions. Most methods
 * pass straight through to repositories. The logic lives in the license checks, plan switching,
 * current-period usage and the block/unblock pair. The plan in force is found with findPlanOn and
 * a date, using the current time where callers give none. Blocking keeps the plan's blocked flag
 * and a BlockHistory row in step, and each is saved in the same call.
 */
package com.pelnenor.ncheck.service.bean;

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
import com.pelnenor.ncheck.repository.BlockHistoryRepository;
import com.pelnenor.ncheck.repository.CustomerPlanRepository;
import com.pelnenor.ncheck.repository.LicenseRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.PlanPromotionRepository;
import com.pelnenor.ncheck.repository.PlanRepository;
import com.pelnenor.ncheck.repository.VisitAppointmentRepository;
import com.pelnenor.ncheck.repository.VisitPlanRepository;
import com.pelnenor.ncheck.repository.specs.CustomerPlanSpecs;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class CustomerPlanServiceBean implements CustomerPlanService {

	private static final Logger LOGGER = LogManager.getLogger(CustomerPlanServiceBean.class);

	@Autowired
	private LicenseRepository licenseRepository;
	
	@Autowired
	private CustomerPlanRepository customerPlanRepository;
	
	@Autowired
	private PersonRepository personRepository;
	
	@Autowired
	private VisitAppointmentRepository visitAppointmentRepository;
	
	@Autowired
	private PlanRepository planRepository;
	
	@Autowired
	private VisitPlanRepository visitPlanRepository;
	
	@Autowired
	private BlockHistoryRepository blockHistoryRepository;
	
	@Autowired
	private PlanPromotionRepository promotionRepository;
	
	@Override
	public boolean canChangeMaxLicenseCount(Customer customer, long maxCount) {
		// Allows a limit equal to the current count. With 5 active licenses, max 5 gives true and
		// max 4 gives false.
		return getCurrentActiveLicenses(customer) <= maxCount;
	}
	
	@Override
	public boolean canObtainNewLicense(Customer customer) {
		// Without a plan in force, or with a blocked one, no license can be issued.
		CustomerPlan plan = getPlanOnDate(customer, new Date());
		if(plan == null || plan.isBlocked())
			return false;
		// Strictly greater: with max 5 and 5 active, the answer is false.
		return plan.getMaxLicenseCount() > getCurrentActiveLicenses(customer);
	}
	
	@Override
	public Long getCurrentActiveLicenses(Customer customer) {
		// Only licenses whose expire date is after the current instant are counted as active.
		return licenseRepository.countByCustomerAndExpireDateAfter(customer, new Date());
	}

	@Override
	public Plan updatePlan(Plan plan) {
		return planRepository.save(plan);
	}

	@Override
	public VisitPlan updateVisitPlan(VisitPlan plan) {
		return visitPlanRepository.save(plan);
	}

	@Override
	public void deleteVisitPlan(VisitPlan existingPlan) {
		visitPlanRepository.delete(existingPlan);
	}
	
	@Override
	public void deletePlan(Plan existingPlan) {
		planRepository.delete(existingPlan);
		
	}

	@Override
	public Plan getPlan(String code , Reseller reseller) {
		return planRepository.findByCodeAndReseller(code , reseller);
	}
	 


	@Override
	public VisitPlan getVisitPlan(String code , Reseller reseller) {
		return visitPlanRepository.findByCodeAndReseller(code, reseller);
	}
	
	@Override
	public List<Plan> getPlans(boolean includeInactive , Reseller reseller) {
		// Without includeInactive, only plans with status true are returned.
		if(includeInactive)
			return planRepository.findByReseller(reseller);
		return planRepository.findByStatusAndReseller(true , reseller);

	}
	 


	@Override
	public List<VisitPlan> getVisitPlans(boolean includeInactive , Reseller reseller) {
		if(includeInactive)
			return visitPlanRepository.findByReseller(reseller);
		return visitPlanRepository.findByStatusAndReseller(true , reseller);
	}

	@Override
	public CustomerPlan updateCustomerPlan(CustomerPlan plan) {
		return customerPlanRepository.save(plan);
	}

	@Override
	public CustomerPlan changeToNewPlan(Customer customer, Plan plan, VisitPlan visitPlan, int licenseCount) {
		// Ends the plan in force and starts the new one at the same zero-day instant, so the two
		// periods meet with no gap. A plan must be in force now, because its expiry is set without
		// a null check.
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		//Expire current plan
		CustomerPlan currentPlan = getPlanOnDate(customer, now);
		Date zeroDay = DateUtil.getZeroDay(now);
		currentPlan.setExpireAt(zeroDay);
		//Create a new plan
		CustomerPlan newCustomerplan = new CustomerPlan();
		newCustomerplan.setCustomer(customer);
		newCustomerplan.setStartAt(zeroDay);
		// The billing start day is today's day of month, taken from the calendar set to now.
		newCustomerplan.setStartDay(cal.get(Calendar.DAY_OF_MONTH));
		newCustomerplan.setMaxLicenseCount(currentPlan.getMaxLicenseCount());
		// A null plan gives a 7-day default blocking period; otherwise the plan's own value is
		// used.
		newCustomerplan.setDefaultBlockingPeriod(plan != null ? plan.getDefaultBlockingPeriod().longValue() : 7L);
		newCustomerplan.setPlan(plan);
		newCustomerplan.setVisitPlan(visitPlan);
		// licenseCount is what the new plan keeps, because this set replaces the count copied from
		// the current plan just above.
		newCustomerplan.setMaxLicenseCount(licenseCount);
		// The old plan is saved with its new expiry before the new plan is saved and returned.
		customerPlanRepository.save(currentPlan);
		return customerPlanRepository.save(newCustomerplan);
	}

	@Override
	public void deleteCustomerplan(long id) {
		customerPlanRepository.deleteById(id);
	}
	
	@Override
	public CustomerPlan getCurrentPlan(Customer customer, Date date) {
		// The date is passed unchanged here, while getPlanOnDate substitutes now for a null date.
		return customerPlanRepository.findPlanOn(customer, date);
	}
	
	@Override
	public CustomerPlan getPlanOnDate(Customer customer, Date date) {
		return customerPlanRepository.findPlanOn(customer, date != null ? date : new Date());
	}

	@Override
	public CustomerPlanInfo getCurrentPlanInfo(Customer customer) {
		// Usage is counted over a monthly window anchored on the plan's start day, and the current
		// time of day is kept. Example: start day 10, today the 25th: start is the 10th of this
		// month and end is the 11th of next month. A day past the month's length rolls forward, by
		// lenient Calendar rules.
		CustomerPlan currentPlan = customerPlanRepository.findPlanOn(customer, new Date());
		int day = DateUtil.getMonthDay(currentPlan.getStartAt());
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.DAY_OF_MONTH, day);
		Date startDate = cal.getTime();
		cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.add(Calendar.DATE, 1);
		Date endDate = cal.getTime();
		// Three counts feed the info: persons not deleted, appointments starting inside the
		// window, and licenses expiring after now.
		long userCount = personRepository.countByCustomerAndDeletedFalse(customer);
		long monthlyAppointmentCount = visitAppointmentRepository.countByAppointmentStartBetweenAndCustomer(startDate, endDate, customer);
		long licenseCount = licenseRepository.countByCustomerAndExpireDateAfter(customer, new Date());
		return new CustomerPlanInfo(currentPlan, userCount, monthlyAppointmentCount, licenseCount);
	}

	@Override
	public CustomerPlan getCustomerplan(Customer customer, long planId) {
		return customerPlanRepository.findByCustomerAndCustomerPlanId(customer, planId);
	}
	
	@Override
	public Boolean isFreePlan(Customer customer, Date date) {
		CustomerPlan currentPlan = getCurrentPlan(customer, date);
		// True when no plan is in force on the date, or the plan's code is "FREE" in any case. A
		// customer plan with no Plan attached counts as not free.
		return (currentPlan == null) || (currentPlan.getPlan() != null && currentPlan.getPlan().getCode().equalsIgnoreCase("FREE"));
	}
	
	@Override
	public PageData<CustomerPlan> getCustomerPlans(Customer customer, PageRequest pageRequest) {
		Page<CustomerPlan> planList = customerPlanRepository.findByCustomer(customer, pageRequest);
		// Page number and size in the result come from the request; only the content and total
		// pages come from the query.
		return new PageData<>(planList.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), planList.getTotalPages());
	}
	
	@Override
	public PageData<CustomerPlanView> getCustomerPlans(Reseller reseller, Plan plan, VisitPlan visitPlan , boolean include, PageRequest pageRequest) {
		Page<CustomerPlan> customerPlans;
		List<CustomerPlanView> customerPlanViews;
		// Matching customer plans are found through the spec filter and mapped one-to-one into
		// views for the page.
		customerPlans = customerPlanRepository.findAll(CustomerPlanSpecs.filterActiveCustomerPlansWithCustomer(reseller,plan, visitPlan, include), pageRequest);
		customerPlanViews = customerPlans.getContent().stream().map(CustomerPlanView::new).collect(Collectors.toList());
		return new PageData<>(customerPlanViews, pageRequest.getPageNumber(), pageRequest.getPageSize(), customerPlans.getTotalPages());
	}
	
	@Override
	public CustomerPlan blockCustomerplan(CustomerPlan plan, String reason, Date blockDate) {
		// Looks up the history active on blockDate combined with time 0. An open record, one with
		// no unblock date, means the plan is already blocked and null is returned.
		BlockHistory blockHistory = blockHistoryRepository.findActiveBlockHistory(plan, DateUtil.combineDateAndTime(blockDate, 0));
		if (blockHistory != null && blockHistory.getUnblockDate() == null) {
			LOGGER.info("Customerplan already blocked");
			return null;
		}
		// blockDate must fall within the plan's period; a null expiry means no end date. Otherwise
		// null is returned and nothing is saved.
		if ((plan.getExpireAt() != null && plan.getExpireAt().before(blockDate)) || plan.getStartAt().after(blockDate)) {
			LOGGER.info("Invalid block date");
			return null;
		}
		// A found record that was already unblocked is reopened by clearing its unblock fields;
		// otherwise a new record is created.
		if (blockHistory == null) {
			blockHistory = new BlockHistory();
			blockHistory.setBlockDate(DateUtil.combineDateAndTime(blockDate, 0));
			blockHistory.setCustomerPlan(plan);
		}
		blockHistory.setUnblockDate(null);
		blockHistory.setUnblockReason(null);
		blockHistory.setBlockReason(reason);
		// The history is saved before the plan's flag and reason are set and the plan is saved.
		blockHistoryRepository.save(blockHistory);
		plan.setBlocked(true);
		plan.setBlockReason(reason);
		plan = customerPlanRepository.save(plan);
		return plan;
	}

	@Override
	public CustomerPlan unblockCustomerplan(CustomerPlan plan, String reason, Date unblockDate) {
		BlockHistory blockHistory = blockHistoryRepository.findActiveBlockHistory(plan, DateUtil.combineDateAndTime(unblockDate, 0));
		// Unblocking needs an open history record active on that date; otherwise null is returned.
		if (blockHistory == null || blockHistory.getUnblockDate() != null) {
			LOGGER.info("Customerplan already unblocked");
			return null;
		}
		if ((plan.getExpireAt() != null && plan.getExpireAt().before(unblockDate)) || plan.getStartAt().after(unblockDate)) {
			LOGGER.info("Invalid unblock date");
			return null;
		}
		// The raw unblockDate is stored, not the time-0 form used for the lookup.
		blockHistory.setUnblockDate(unblockDate);
		blockHistory.setUnblockReason(reason);
		blockHistoryRepository.save(blockHistory);
		// The plan's flag and reason are cleared to match the closed history record.
		plan.setBlocked(false);
		plan.setBlockReason(null);
		return customerPlanRepository.save(plan);
	}

	@Override
	public List<PublicPlanView> getPublicPlans() {
		List<Plan> publicPlans = planRepository.findPublicPlans();
		return publicPlans.stream().map(PublicPlanView::new).collect(Collectors.toList());
	}
	
	@Override
	public PageData<BlockHistory> getBlockHistory(Customer customer, PageRequest pageRequest) {
		Page<BlockHistory> blockHisotryList = blockHistoryRepository.findByCustomer(customer, pageRequest);
		return new PageData<>(blockHisotryList.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), blockHisotryList.getTotalPages());
	}
	
	@Override
	public BlockHistory currentBlockHistory(Customer customer) {
		CustomerPlan currentPlan = getPlanOnDate(customer, new Date());
		// Uses the plan in force now; the history is looked up on today's date combined with time
		// 0.
		return blockHistoryRepository.findActiveBlockHistory(currentPlan, DateUtil.combineDateAndTime(new Date(), 0));
	}
	
	@Override
	public List<BlockHistory> getBlockHistory(CustomerPlan customerplan) {
		return blockHistoryRepository.findByCustomerPlan(customerplan);
	}
	
	@Override
	public List<BlockHistory> getBlockHistory(Customer customer, Date from, Date to) {
		return blockHistoryRepository.findByCustomer(customer, from, to);
	}
	
	@Override
	public boolean isCustomerBlockedNow(Customer customer) {
		return customerPlanRepository.isCustomerBlockedOn(customer, new Date());
	}

	@Override
	public boolean customerPlanExists(Plan employeePlan, VisitPlan visitPlan) {
		// True when at least one customer plan matches the filter for these two plans.
		return customerPlanRepository.count(CustomerPlanSpecs.filterCustomerPlans(employeePlan, visitPlan)) > 0;
	}

	@Override
	public PageData<PlanPromotion> getPlanPromotions(Plan plan, PageRequest pageRequest) {
		Page<PlanPromotion> planPromotions; 
		// A null plan lists promotions for all plans.
		if(plan != null) {
			planPromotions = promotionRepository.findAllByPlan(plan, pageRequest);
		} else {
			planPromotions = promotionRepository.findAll(pageRequest);
		}
		return new PageData<>(planPromotions.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), planPromotions.getTotalPages());
	}

	@Override
	public PlanPromotion getPlanPromotion(Long promotionId) {
		// An absent promotion is returned as null rather than an empty Optional.
		return promotionRepository.findById(promotionId).orElse(null);
	}

	@Override
	public PlanPromotion getPlanPromotion(String promotionCode) {
		// Same as the id lookup: null when no promotion has this code.
		return promotionRepository.findByPromotionCode(promotionCode).orElse(null);
	}

	@Override
	public PlanPromotion updatePlanPromotion(PlanPromotion updatePromotion) {
		return promotionRepository.save(updatePromotion);
	}

}
