/*
 * Holds two lists fixed at construction, one of Plan and one of VisitPlan. Both are kept by
 * reference and returned as given.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.VisitPlan;

import java.util.List;

public class PlanListView {

	private final List<Plan> plans;
	private final List<VisitPlan> visitPlans;

	public PlanListView(List<Plan> plans, List<VisitPlan> visitPlans) {
		this.plans = plans;
		this.visitPlans = visitPlans;
	}

	public List<Plan> getPlans() {
		return plans;
	}

	public List<VisitPlan> getVisitPlans() {
		return visitPlans;
	}
}
