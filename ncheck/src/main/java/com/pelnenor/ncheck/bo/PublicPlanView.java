package com.pelnenor.ncheck.bo;

import com.pelnenor.ncheck.bo.payment.Plan;

/**
 * This view class contains what the public sign-up page shows of a plan: its code, name,
 * description, monthly rate and user limit. The plan's id, status, reseller and blocking period
 * are left out.
 */
public class PublicPlanView {

    private final String code;
    private final String name;
    private final String description;
    private final double rate;
    private final int userLimit;

    /**
     * Copies the values once; a null plan throws NullPointerException.
     */
    public PublicPlanView(Plan plan) {
        this.code = plan.getCode();
        this.name = plan.getName();
        this.description = plan.getDescription();
        this.rate = plan.getRate();
        this.userLimit = plan.getUserLimit();
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getRate() {
        return rate;
    }

    public int getUserLimit() {
        return userLimit;
    }
}
