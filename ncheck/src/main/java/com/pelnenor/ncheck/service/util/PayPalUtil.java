package com.pelnenor.ncheck.service.util;

import com.pelnenor.ncheck.bo.payment.PayPalAgreement;
import com.pelnenor.ncheck.bo.payment.PayPalPlan;
import com.paypal.api.payments.Agreement;
import com.paypal.api.payments.AgreementStateDescriptor;
import com.paypal.api.payments.ChargeModels;
import com.paypal.api.payments.Currency;
import com.paypal.api.payments.MerchantPreferences;
import com.paypal.api.payments.Patch;
import com.paypal.api.payments.Payer;
import com.paypal.api.payments.PaymentDefinition;
import com.paypal.api.payments.Plan;
import com.paypal.base.rest.APIContext;
import com.paypal.base.rest.PayPalRESTException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Calls to PayPal's REST API for recurring payments: billing plans and the agreements that
 * subscribe a customer to them. Every call goes to PayPal with the given APIContext and throws
 * PayPalRESTException when PayPal cannot be reached or refuses the request.
 */
public class PayPalUtil {

    /**
     * Currency of every amount sent to PayPal.
     */
    public static final String CURRENCY = "EUR";

    private PayPalUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Formats an amount with two decimals and a dot, as PayPal expects: 12.5 gives "12.50".
     */
    static String formatAmount(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Formats a date as PayPal's ISO 8601 form in UTC, e.g. "2024-03-01T23:59:59Z".
     */
    static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Tax on an amount at a percentage rate; a null rate means no tax. 100 at 20 gives 20.
     */
    static double taxOf(double amount, Double taxRate) {
        return taxRate != null ? amount * taxRate / 100 : 0;
    }

    /**
     * Creates a monthly billing plan at PayPal with no end, charging the plan's amount plus tax
     * at its tax rate, and activates it. The customer returns to redirectURL after approving or
     * cancelling an agreement on it.
     *
     * @return the plan as PayPal created it, carrying PayPal's plan id and merchant preferences
     */
    public static Plan createPlan(PayPalPlan payPalPlan, APIContext apiContext, String redirectURL) throws PayPalRESTException {
        Plan plan = new Plan();
        plan.setName(payPalPlan.getName());
        plan.setDescription(payPalPlan.getDescription());
        plan.setType("INFINITE");

        PaymentDefinition paymentDefinition = new PaymentDefinition();
        paymentDefinition.setName("Monthly subscription");
        paymentDefinition.setType("REGULAR");
        paymentDefinition.setFrequency("MONTH");
        paymentDefinition.setFrequencyInterval("1");
        paymentDefinition.setCycles("0");
        paymentDefinition.setAmount(new Currency(CURRENCY, formatAmount(payPalPlan.getAmount())));
        double tax = taxOf(payPalPlan.getAmount(), payPalPlan.getTaxRate());
        if (tax > 0) {
            ChargeModels taxCharge = new ChargeModels();
            taxCharge.setType("TAX");
            taxCharge.setAmount(new Currency(CURRENCY, formatAmount(tax)));
            paymentDefinition.setChargeModels(Collections.singletonList(taxCharge));
        }
        plan.setPaymentDefinitions(Collections.singletonList(paymentDefinition));

        MerchantPreferences merchantPreferences = new MerchantPreferences();
        merchantPreferences.setReturnUrl(redirectURL);
        merchantPreferences.setCancelUrl(redirectURL);
        merchantPreferences.setAutoBillAmount("YES");
        merchantPreferences.setInitialFailAmountAction("CONTINUE");
        merchantPreferences.setMaxFailAttempts("0");
        plan.setMerchantPreferences(merchantPreferences);

        Plan createdPlan = plan.create(apiContext);

        // A new plan is CREATED; agreements can only be made on an ACTIVE one.
        Map<String, String> state = new HashMap<>();
        state.put("state", "ACTIVE");
        Patch patch = new Patch();
        patch.setOp("replace");
        patch.setPath("/");
        patch.setValue(state);
        List<Patch> patches = new ArrayList<>();
        patches.add(patch);
        createdPlan.update(apiContext, patches);
        createdPlan.setState("ACTIVE");
        return createdPlan;
    }

    /**
     * Creates an agreement at PayPal on the agreement's PayPal plan, billing from startDate. The
     * agreement's initial amount, with tax, is charged as set-up fee when the customer approves.
     * The returned agreement carries the approval link and token; PayPal gives it an id only when
     * it is executed.
     */
    public static Agreement createAgreement(PayPalAgreement payPalAgreement, Date startDate, String redirectURL, APIContext apiContext)
            throws PayPalRESTException, MalformedURLException, UnsupportedEncodingException {
        Agreement agreement = new Agreement();
        agreement.setName(payPalAgreement.getName());
        agreement.setDescription(payPalAgreement.getDescription());
        agreement.setStartDate(formatDate(startDate));

        Payer payer = new Payer();
        payer.setPaymentMethod("paypal");
        agreement.setPayer(payer);

        Plan plan = new Plan();
        plan.setId(payPalAgreement.getPlan().getPlanId());
        agreement.setPlan(plan);

        MerchantPreferences merchantPreferences = new MerchantPreferences();
        merchantPreferences.setReturnUrl(redirectURL);
        merchantPreferences.setCancelUrl(redirectURL);
        double initialAmount = payPalAgreement.getInitialAmount();
        if (initialAmount > 0) {
            double setupFee = initialAmount + taxOf(initialAmount, payPalAgreement.getTaxRate());
            merchantPreferences.setSetupFee(new Currency(CURRENCY, formatAmount(setupFee)));
        }
        agreement.setOverrideMerchantPreferences(merchantPreferences);

        return agreement.create(apiContext);
    }

    /**
     * Executes the agreement the customer approved, identified by the token PayPal sent back.
     */
    public static Agreement executeAgreement(String token, APIContext apiContext) throws PayPalRESTException {
        return Agreement.execute(apiContext, token);
    }

    /**
     * Cancels the executed agreement at PayPal, with the note shown to the customer.
     */
    public static void cancelAgreement(PayPalAgreement payPalAgreement, String note, APIContext apiContext) throws PayPalRESTException {
        Agreement agreement = new Agreement();
        agreement.setId(payPalAgreement.getAgreementID());
        AgreementStateDescriptor stateDescriptor = new AgreementStateDescriptor();
        stateDescriptor.setNote(note);
        agreement.cancel(apiContext, stateDescriptor);
    }
}
