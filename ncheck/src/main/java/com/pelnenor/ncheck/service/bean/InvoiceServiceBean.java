/*
 * Handles billing and payments for customer plans: it turns billing-procedure rows into bill views
 * with due dates, builds temporary or pending payments whose details carry promotion discounts,
 * and completes payments from PayPal return data, PayPal IPN messages, AliPay callbacks or manual
 * calls. The completion paths save the payment, clear the current plan's extension, then call
 * updateCustomerStatus, which recomputes the bill and due date to block, unblock or remind the
 * customer. Recurring PayPal billing runs in order: getAgreementDetails and createAgreement set up
 * a plan and an agreement awaiting approval, handlePaypalAgreementApproveResponse executes it, and
 * later IPN messages record the initial and monthly payments. All PayPal REST calls share one
 * APIContext built at startup, and validated IPN maps and every AliPay map are stored as
 * IPNMessage records.
 */
package com.pelnenor.ncheck.service.bean;

import ch.digitalfondue.vatchecker.EUVatCheckResponse;
import ch.digitalfondue.vatchecker.EUVatChecker;

import com.amazonaws.services.route53domains.model.CountryCode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.IPNMessage;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.PayPalAgreement;
import com.pelnenor.ncheck.bo.payment.PayPalPlan;
import com.pelnenor.ncheck.bo.payment.Payment;
import com.pelnenor.ncheck.bo.payment.PaymentDetail;
import com.pelnenor.ncheck.bo.payment.PlanPromotion;
import com.pelnenor.ncheck.bo.payment.VisitPlan;
import com.pelnenor.ncheck.bo.util.EUVatRates;
import com.pelnenor.ncheck.bo.util.VATNumber;
import com.pelnenor.ncheck.bo.view.BillPaymentView;
import com.pelnenor.ncheck.bo.view.BillView;
import com.pelnenor.ncheck.bo.view.PaypalAgreementView;
import com.pelnenor.ncheck.bo.view.PromotionPaymentDetailView;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.config.AliPayConfig;
import com.pelnenor.ncheck.repository.CustomerPlanRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.IPNMessageRepository;
import com.pelnenor.ncheck.repository.LicenseRepository;
import com.pelnenor.ncheck.repository.PayPalAgreementRepository;
import com.pelnenor.ncheck.repository.PayPalPlanRepository;
import com.pelnenor.ncheck.repository.PaymentDetailRepository;
import com.pelnenor.ncheck.repository.PaymentRepository;
import com.pelnenor.ncheck.repository.PlanPromotionRepository;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.InvoiceService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.bean.util.NativeQueryHandler;
import com.pelnenor.ncheck.service.util.PayPalUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.JsonUtil;
import com.paypal.api.payments.Agreement;
import com.paypal.api.payments.AgreementDetails;
import com.paypal.api.payments.Links;
import com.paypal.api.payments.Plan;
import com.paypal.base.rest.APIContext;
import com.paypal.base.rest.PayPalRESTException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.transaction.Transactional;

import net.andreinc.aleph.AlephFormatter;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Spring service behind InvoiceService; apart from the injected collaborators, its only state is
 * the PayPal configuration strings and the shared APIContext.
 */
@Service
public class InvoiceServiceBean implements InvoiceService {
	private static final Logger LOGGER = LogManager.getLogger(InvoiceServiceBean.class);

	/**
	 * Monthly charge per license: a plan's monthly rate adds its max license count times this
	 * value, so 4 licenses add 20.
	 */
	public static final double LICENSE_RATE = 5;

	/**
	 * Total length of a payment reference: the payment id digits plus enough random alphanumeric
	 * characters to reach 10.
	 */
	private static final int PAYMENT_REF_LENGTH = 10;

	/**
	 * Mode, client id and client secret feed the shared APIContext built in init.
	 */
	@Value("${paypal.mode}")
	private String mode;

	/**
	 * Prefix to which the transaction id, '&at=' and the auth token are appended to ask PayPal for
	 * a one-off transaction's details.
	 */
	@Value("${paypal.notifyurl}")
	private String notifyUrl;

	@Value("${paypal.authtoken}")
	private String paypalAuthToken;

	@Value("${paypal.clientid}")
	private String paypalClientID;

	@Value("${paypal.clientsecret}")
	private String paypalClientSecret;

	/**
	 * Return URL handed to PayPal whenever a plan or an agreement is created there.
	 */
	@Value("${paypal.redirecturl}")
	private String paypalRedirectURL;

	@Autowired
	private CustomerRepository customerRepository;

	@Autowired
	private CustomerPlanRepository customerPlanRepository;

	@Autowired
	private PaymentDetailRepository paymentDetailRepository;

	@Autowired
	private PaymentRepository paymentRepository;

	@Autowired
	private LicenseRepository licenseRepository;

	@Autowired
	private IPNMessageRepository ipnMessageRepository;

	@Autowired
	private FileDataService fileDataService;

	@Autowired
	private SystemSettingService systemSettingsService;

	@Autowired
	private PayPalAgreementRepository payPalAgreementRepository;

	@Autowired
	private PayPalPlanRepository payPalPlanRepository;

	@Autowired
	private PlanPromotionRepository promotionRepository;

	/**
	 * Runs the billing procedure that yields one BillView row per customer plan to be billed up to
	 * a date.
	 */
	@Autowired
	private NativeQueryHandler queryHandler;

	@Autowired
	private CustomerPlanService customerPlanService;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private AliPayConfig aliPayConfig;

	/**
	 * Single PayPal REST context used by every plan, agreement and cancel call in this class.
	 */
	private APIContext apiContext;

	@PostConstruct
	private void init() {
		apiContext = new APIContext(paypalClientID, paypalClientSecret, mode);
	}

	/**
	 * Values compared case-insensitively with the IPN payment_status and profile_status fields.
	 */
	private static final String PAYMENT_STATUS_COMPLETED = "Completed";
	private static final String PROFILE_STATUS_ACTIVE = "Active";
	private static final String PROFILE_STATUS_CANCELLED = "Cancelled";

	/**
	 * Turns PayPal's line-based transaction reply into a map. 'key=value' lines map the key to the
	 * URL-decoded value; lines without an '=' past their first character map the whole line to
	 * "true"; empty lines are dropped. Example: 'mc_gross=10.00' gives mc_gross -> 10.00, and a
	 * bare 'SUCCESS' line gives SUCCESS -> true. A later duplicate key overwrites an earlier one.
	 */
	private Map<String, String> decodePayPalResponse(String response) {
		/*
		 * Split response into lines
		 */
		String[] lines = response.split("\\r\\n|\\n|\\r");

		/*
		 * Loop on all lines
		 */
		HashMap<String, String> retMap = new HashMap<String, String>();
		for (String line : lines) {
			/*
			 * Locate the first equal sign in a line
			 */
			int len = line.indexOf('=');
			// Blank lines, such as the one a trailing newline leaves, are ignored.
			if (line.length() > 0) {
				// Only an '=' after the first character splits the line; a line that starts with
				// '=' falls to the flag branch and is stored whole.
				if (len > 0) {
					try {
						// The split is at the first '=', so a value may itself contain '=' signs.
						retMap.put(line.substring(0, len), URLDecoder.decode(line.substring(len + 1), StandardCharsets.UTF_8.toString()));
					} catch (UnsupportedEncodingException e) {
						// A failed decode drops only this key; the rest of the reply is still
						// parsed.
						LOGGER.error("exception in parsing paypal response: " + response, e);
					}
				} else {
					retMap.put(line, "true");
				}
			}
		}
		return retMap;
	}

	/**
	 * Queues one payment reminder twice with the same payment map and the current time: once as a
	 * control panel notice for the customer's admin user and once as an email to the customer.
	 */
	private void sendPaymentReminderNotification(BillPaymentView payment, Customer customer) {
		/*
		 *Do not send reminder for resseler
		 */
		if (customer.getReseller() != null) {
			// Customers that have a reseller get no reminder of either kind; the method returns
			// before queuing anything.
			LOGGER.info("Do not send payment notifications for reseller customers");
			return;
		}
		/*
		 * Notify to CP
		 */
		final Map<String, Object> objectMap = new HashMap<>();
		objectMap.put("payment", payment);
		RecipientView cpRecipient = new RecipientView();
		// Targets the admin user's control panel with the PAYMENT notification type.
		cpRecipient.setControlPanel(customer.getAdmin().getId(), false, ControlPanelNotification.NotificationType.PAYMENT);
		notificationService.queueNotification(
				customer, customer.getReseller(),
				NotificationMessage.NotificationType.PAYMENT_REMINDER,
				customer.getCustomerId(), objectMap, null, null, cpRecipient, false, false, new java.util.Date());

		/*
		 * Notify to Email
		 */
		RecipientView emailRecipient = new RecipientView();
		// Goes to the customer's own email, with a fixed administrative address as the third
		// address argument.
		emailRecipient.setEmail(customer.getEmail(), null, "cloud_admin@company.example");
		notificationService.queueNotification(
				customer, customer.getReseller(),
				NotificationMessage.NotificationType.PAYMENT_REMINDER,
				customer.getCustomerId(), objectMap, null, null, emailRecipient, false, false, new java.util.Date());

	}

	/**
	 * Converts the outstanding amount into months and days of monthly cover and derives the due
	 * date. Monthly rate = plan rate + visit plan rate + licenses × LICENSE_RATE. A negative
	 * amount (credit) gives positive months and days; a positive amount (debt) gives negative
	 * ones. Example: rate 100 and amount -250 give 2 months and 15 days; amount 150 gives -1 month
	 * and -15 days.
	 */
	private void setDueDate(BillPaymentView billPaymentView, CustomerPlan currentPlan) {
		double totalAmount = billPaymentView.getPaymentAmount();
		double monthlyrate = (currentPlan.getPlan() != null ? currentPlan.getPlan().getRate() : 0) + (currentPlan.getVisitPlan() != null ? currentPlan.getVisitPlan().getRate() : 0) + currentPlan.getMaxLicenseCount() * LICENSE_RATE;
		// A zero monthly rate (no plan, no visit plan, no licenses) leaves due date, months and
		// days unset; updateCustomerStatus reads the missing due date as nothing due.
		if (monthlyrate != 0) {
			// The int cast truncates toward zero, so months and days keep the sign of the credit.
			int numberOfMonths = (int) (-1 * totalAmount / monthlyrate);
			// Java's % keeps the sign of the dividend, so for a debt the remainder, and with it
			// the day count, is negative too.
			double remaining = (-1 * totalAmount) % monthlyrate;
			// The remainder is scaled to a 30-day month: a remainder of 50 against a rate of 100
			// is 15 days.
			int numberOfDays = (int) ((remaining * 30) / monthlyrate);
			/*
			 *Number of days to block + Extended Days should be added from payment end date
			 */
			Date dueDate = DateUtil.addMonthsAndDays(billPaymentView.getUpto(), (int) (numberOfDays + currentPlan.getDefaultBlockingPeriod() + currentPlan.getExtension()), (int) numberOfMonths);
			// The day count passed to DateUtil also includes the default blocking period and the
			// extension, so an amount of exactly zero still gives a due date that many days after
			// upto.
			billPaymentView.setPaymentDueDate(dueDate);
			billPaymentView.setRemainingMonths((int) numberOfMonths);
			billPaymentView.setRemainingDays(numberOfDays);
		}
	}

	/**
	 * Builds the bill view from the billing rows up to 'to'. Without updateInfo only the rows are
	 * set, which is all the payment builders read. With updateInfo the row amounts, days and
	 * months are summed, the current plan's payment day, credit and extension periods are copied,
	 * the next payment start is taken from the current plan's row, and the due date is computed.
	 */
	private BillPaymentView billPaymentView(Customer customer, Date to, boolean updateInfo) {
		List<BillView> billItemsList = queryHandler.getBillingProcedure(customer.getCustomerId(), to);
		// The current plan is looked up for now, not for 'to', so a bill to a future date still
		// uses today's plan settings.
		CustomerPlan currentPlan = customerPlanRepository.findPlanOn(customer, new Date());
		BillPaymentView billPaymentView = new BillPaymentView();
		billPaymentView.setPlanUsage(billItemsList);
		if (updateInfo) {
			BillView currentUsage = null;
			double totalPlanUsageAmount = 0;
			double totalVisitPlanUsageAmount = 0;
			double totalLicenseUsageAmount = 0;
			long totalDays = 0;
			long totalMonths = 0;
			// Each row is matched back to its CustomerPlan to find the row of the plan in effect
			// now; if several rows match, the last one is kept.
			for (BillView billView : billPaymentView.getPlanUsage()) {
				totalDays += billView.getDays();
				totalMonths += billView.getMonths();
				totalPlanUsageAmount += billView.getPlanAmount();
				totalVisitPlanUsageAmount += billView.getVisitPlanAmount();
				totalLicenseUsageAmount += billView.getLicensePlanAmount();
				CustomerPlan cp = customerPlanRepository.findById(billView.getCustomerPlanId()).orElse(null);
				if (cp.equals(currentPlan)) {
					currentUsage = billView;
				}
			}
			billPaymentView.setPlanUsageAmount(totalPlanUsageAmount);
			billPaymentView.setVisitPlanUsageAmount(totalVisitPlanUsageAmount);
			billPaymentView.setLicenseUsageAmount(totalLicenseUsageAmount);
			billPaymentView.setPlanUsageDays(totalDays);
			billPaymentView.setPlanUsageMonths(totalMonths);
			billPaymentView.setUpto(to);
			billPaymentView.setPaymentDay(currentPlan.getStartDay());
			billPaymentView.setCreditPeriod(currentPlan.getDefaultBlockingPeriod());
			billPaymentView.setExtensionPeriod(currentPlan.getExtension());
			if (currentUsage != null) {
				// The next payment starts where the current plan was last paid up to, or at the
				// plan's start if it was never paid.
				billPaymentView.setNextPaymentStartDate(currentUsage.getPaidUntil() == null ? currentUsage.getStartAt() : currentUsage.getPaidUntil());
			}
			// Must follow setUpto and the plan fields, because the due date is counted from upto
			// using the blocking period and extension.
			setDueDate(billPaymentView, currentPlan);
		}
		return billPaymentView;
	}

	/**
	 * Replaces the detail's discount with the largest positive discount any promotion of its main
	 * plan yields. Each promotion expression is filled in by AlephFormatter with a
	 * PromotionPaymentDetailView of the detail bound as 'obj', then evaluated by the JavaScript
	 * engine; the numeric result is the discount. When no promotion yields more than zero, the
	 * discount and reason already on the detail stay. The change is made only on the object;
	 * callers decide whether it gets saved.
	 */
	private void updatePromotionDiscount(PaymentDetail paymentDetail) {
		//Discounts apply only for plans that are active
		if (paymentDetail.getCustomerplan().getExpireAt() != null) {
			LOGGER.info("CustomerPlan:\t" + paymentDetail.getCustomerplan().getCustomerPlanId() + "\tNot the current plan");
			return;
		}
		//Discount for Refund is not applicable
		if (paymentDetail.getPaymentDetailTo().before(paymentDetail.getPaymentDetailFrom())) {
			LOGGER.info("Promotions not applied for Refunds!");
			return;
		}
		//Discount for Visit & License Plans is not applicable
		if (paymentDetail.getCustomerplan().getPlan() == null) {
			// Promotions are looked up by main plan, so without one there is nothing to match.
			return;
		}
		ScriptEngineManager mgr = new ScriptEngineManager();
		ScriptEngine engine = mgr.getEngineByName("JavaScript");
		List<PlanPromotion> planPromotions = promotionRepository.findAllByPlan(paymentDetail.getCustomerplan().getPlan());
		double promotionAmount = 0;
		String promotionReason = null;
		if (planPromotions != null) {
			PromotionPaymentDetailView promotionPaymentDetailView = new PromotionPaymentDetailView(paymentDetail);
			// A promotion applies only if the plan's start date lies within its optional start and
			// end dates; a missing bound is open. Example: a promotion starting Jan 1 is skipped
			// for a plan that started Dec 15.
			for (PlanPromotion promotion : planPromotions) {
				//check start-at
				if ((promotion.getStart() != null && promotion.getStart().after(paymentDetail.getCustomerplan().getStartAt()))
						//check end-at
						|| (promotion.getEnd() != null && promotion.getEnd().before(paymentDetail.getCustomerplan().getStartAt()))) {
					continue;
				}

				//Check if discount is applicable for the payment
				//Create Expression by replacing values
				String expression = AlephFormatter.str(promotion.getExpression()).arg("obj", promotionPaymentDetailView).fmt();

				// The result is read through toString and Double.parseDouble, so an expression
				// must evaluate to something that prints as a number.
				try {
					double discount = Double.parseDouble(engine.eval(expression).toString());
					// Strictly greater: zero or negative results never apply, and a later equal
					// discount does not replace the first.
					if (discount > promotionAmount) {
						promotionAmount = discount;
						promotionReason = promotion.getPromotionCode();
						// The reason defaults to the promotion code; when a description expression
						// exists it is filled and evaluated the same way, and its text becomes the
						// reason.
						if (promotion.getDescriptionExpression() != null) {
							String reasonExpression = AlephFormatter.str(promotion.getDescriptionExpression()).arg("obj", promotionPaymentDetailView).fmt();
							promotionReason = engine.eval(reasonExpression).toString();
						}
					}
				} catch (ScriptException e) {
					// A broken expression skips only this promotion; the rest are still tried.
					LOGGER.error("Invalid Expression\n" + expression);
				}
			}
		}
		// Only a positive winner overwrites the discount that was copied from the bill row.
		if (promotionAmount > 0) {
			paymentDetail.setDiscount(promotionAmount);
			paymentDetail.setDiscountReason(promotionReason);
		}
	}

	/**
	 * Cancels the customer's PayPal agreement first and blocks the plan only when cancelAgreement
	 * returns true; otherwise the plan comes back unchanged. cancelAgreement also returns true
	 * when there is no agreement, or it is already cancelled or never approved.
	 */
	@Override
	public CustomerPlan blockCustomerPlanAndCancelAgreement(CustomerPlan customerPlan, String blockReason, Date on) {
		boolean cancelled = cancelAgreement(customerPlan.getCustomer());
		if (cancelled) {
			customerPlan = customerPlanService.blockCustomerplan(customerPlan, blockReason, on);
		}
		return customerPlan;
	}

	@Override
	public Payment getCompletedPayment(Customer customer, long paymentId) {
		return paymentRepository.findByCustomerAndPaymentIdAndCompleted(customer, paymentId, true);
	}

	@Override
	public Payment getPendingPayment(Customer customer) {
		return paymentRepository.findByCustomerAndCompletedFalse(customer);
	}

	/**
	 * Wraps the Spring Data page as PageData with the requested page number and size and the total
	 * page count.
	 */
	@Override
	public PageData<Payment> getPayments(Customer customer, PageRequest pageRequest) {
		Page<Payment> paymentList = paymentRepository.findByCustomer(customer, pageRequest);
		return new PageData<>(paymentList.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), paymentList.getTotalPages());
	}

	/**
	 * Latest payment by highest payment id, optionally skipping incomplete ones.
	 */
	@Override
	public Payment getLastPayment(Customer customer, boolean includePending) {
		if (includePending) {
			return paymentRepository.findFirstByCustomerOrderByPaymentIdDesc(customer);
		} else {
			return paymentRepository.findFirstByCustomerAndCompletedTrueOrderByPaymentIdDesc(customer);
		}
	}

	/**
	 * Produces a payment preview without saving anything. An existing incomplete payment is
	 * returned instead, after its details' promotion discounts are recomputed in memory only;
	 * otherwise a new unsaved Payment gets one detail per billing row up to payUpto.
	 */
	@Override
	public Payment generateTempPayment(Customer customer, Date payUpto, Payment.PaymentMethod paymentMethod) {
		//incomplete payment
		Payment incompletePayment = paymentRepository.findByCustomerAndCompletedFalse(customer);
		if (incompletePayment != null) {
			//update promotions
			for (PaymentDetail paymentDetail : incompletePayment.getPaymentDetails()) {
				updatePromotionDiscount(paymentDetail);
			}
			return incompletePayment;
		}

		BillPaymentView billPaymentView = billPaymentView(customer, payUpto, false);
		List<PaymentDetail> paymentDetails = new ArrayList<>();
		Payment tempPayment = new Payment();
		tempPayment.setCompleted(false);
		tempPayment.setCustomer(customer);
		tempPayment.setPaymentMethod(paymentMethod);
		// Each detail copies the row's rates, amounts, discount and period;
		// updatePromotionDiscount may then raise the discount.
		for (BillView billView : billPaymentView.getPlanUsage()) {
			CustomerPlan cp = customerPlanRepository.findById(billView.getCustomerPlanId()).orElse(null);
			PaymentDetail paymentDetail = new PaymentDetail();
			paymentDetail.setCustomerplan(cp);
			paymentDetail.setRate(billView.getPlanRate());
			paymentDetail.setPlanAmount(billView.getPlanAmount());
			paymentDetail.setVisitPlanRate(billView.getVisitPlanRate());
			paymentDetail.setVisitPlanAmount(billView.getVisitPlanAmount());
			paymentDetail.setLicenseRate(billView.getLicensePlanRate());
			paymentDetail.setLicensePlanAmount(billView.getLicensePlanAmount());
			paymentDetail.setDiscount(billView.getDiscount());
			paymentDetail.setAmount(billView.getAmount());
			paymentDetail.setFrom(billView.getPaymentDetailFrom());
			paymentDetail.setTo(billView.getPaymentDetailTo());
			updatePromotionDiscount(paymentDetail);
			paymentDetails.add(paymentDetail);
		}
		tempPayment.setPaymentDetails(paymentDetails);
		return tempPayment;
	}

	/**
	 * Persists a new incomplete payment with its details and a reference. The payment is saved
	 * first so it has an id, the details are saved pointing at it, then the reference is built
	 * from the id and the payment is saved again. An empty VAT number leaves the field unset.
	 * Unlike generateTempPayment it does not reuse an existing incomplete payment.
	 */
	@Override
	public Payment markAsPendingPayment(Customer customer, Date payUpto, String vatnumber, double taxRate, Payment.PaymentMethod paymentMethod) {
		Payment tempPayment = new Payment();
		tempPayment.setCompleted(false);
		tempPayment.setCustomer(customer);
		if (vatnumber != null && vatnumber.length() > 0) {
			tempPayment.setVatNumber(vatnumber);
		}
		tempPayment.setTaxRate(taxRate);
		tempPayment.setPaymentMethod(paymentMethod);
		// Saved before the details so they reference a stored payment and the generated id is
		// available for the reference.
		tempPayment = paymentRepository.save(tempPayment);
		BillPaymentView paymentView = billPaymentView(customer, payUpto, false);
		List<PaymentDetail> paymentDetails = new ArrayList<>();
		for (BillView billView : paymentView.getPlanUsage()) {
			// Uses get(), so a row whose plan id is not found throws NoSuchElementException out of
			// this method.
			CustomerPlan cp = customerPlanRepository.findById(billView.getCustomerPlanId()).get();
			PaymentDetail paymentDetail = new PaymentDetail();
			paymentDetail.setCustomerplan(cp);
			paymentDetail.setRate(billView.getPlanRate());
			paymentDetail.setPlanAmount(billView.getPlanAmount());
			paymentDetail.setVisitPlanRate(billView.getVisitPlanRate());
			paymentDetail.setVisitPlanAmount(billView.getVisitPlanAmount());
			paymentDetail.setLicenseRate(billView.getLicensePlanRate());
			paymentDetail.setLicensePlanAmount(billView.getLicensePlanAmount());
			paymentDetail.setDiscount(billView.getDiscount());
			paymentDetail.setAmount(billView.getAmount());
			paymentDetail.setFrom(billView.getPaymentDetailFrom());
			paymentDetail.setTo(billView.getPaymentDetailTo());
			paymentDetail.setPayment(tempPayment);
			updatePromotionDiscount(paymentDetail);
			paymentDetails.add(paymentDetail);
		}
		paymentDetailRepository.saveAll(paymentDetails);
		String paymentId = String.valueOf(tempPayment.getPaymentId());
		// Example: id 42 gives "42" plus 8 random alphanumeric characters, a 10-character
		// reference; AliPay's out_trade_no and the PayPal cart IPN's invoice field are matched
		// against this value.
		tempPayment.setReference(paymentId + CryptoUtil.getRandomAlphaNumericString(PAYMENT_REF_LENGTH - paymentId.length()));
		tempPayment.setBilledAt(new Date());
		tempPayment = paymentRepository.save(tempPayment);
		// The details are attached to the returned object after the final save.
		tempPayment.setPaymentDetails(paymentDetails);
		return tempPayment;
	}

	/**
	 * The bill view with totals, next payment start and due date filled in.
	 */
	@Override
	public BillPaymentView generateBillInformation(Customer customer, Date payUpto) {
		return billPaymentView(customer, payUpto, true);
	}

	/**
	 * Handles the data PayPal returns to the browser after a one-off payment. The JSON carries tx,
	 * st, amt and cc; tx is posted back to PayPal with the auth token and the line-based reply is
	 * decoded. On success the incomplete payment whose id is item_number1 is completed through
	 * processIncompletePayment; otherwise a plain-text alert with the returned values is queued to
	 * an admin address. Returns PayPal's raw reply, or null when the id matches no incomplete
	 * payment of this customer or anything throws.
	 */
	@Override
	public String handlePaypalResponse(Customer customer, String data) {
		LOGGER.info("Handling the paypal response for customer : " + customer.getCustomerId());
		RestTemplate template = new RestTemplate();
		try {
			JSONObject returnData = new JSONObject(data);
			// The URL is the notify prefix + transaction id + '&at=' + auth token, and no body is
			// posted.
			String resp = template.postForObject(notifyUrl + returnData.getString("tx") + "&at=" + paypalAuthToken, null, String.class);
			Map<String, String> result = decodePayPalResponse(resp);
			if (result.get("SUCCESS") == "true") {
				String paymentId = result.get("item_number1");
				// Long.parseLong throws on a missing item_number1, which lands in the catch and
				// returns null.
				Payment incompletePayment = paymentRepository.findByCustomerAndPaymentIdAndCompleted(customer, Long.parseLong(paymentId), false);
				if (incompletePayment == null) {
					LOGGER.warn("Invalid incomplete payment id:" + paymentId + "  CustomerID:  " + customer.getCustomerId());
					return null;
				}
				processIncompletePayment(customer, result, incompletePayment);
			} else {
				String transactionId = returnData.getString("tx");
				String status = returnData.getString("st");
				String amt = returnData.getString("amt");
				String curr = returnData.getString("cc");
				String date = new java.util.Date().toString();
				String plainText = "Notification sent from " + InetAddress.getLocalHost().getHostName()
						+ "\r\n" + "\r\n"
						+ "New payment is done from PayPal for NCheck Cloud subscription. "
						+ "NCheck Cloud could not get payment information from paypal. "
						+ "Paypal returned these values just after the payment (as URL parameters).  \r\n"
						+ "------------------------------\r\n" + "**** Data from return URL ***\r\n"
						+ "------------------------------\r\n" + "Payment Status: " + status + "\r\n"
						+ "Transaction ID: " + transactionId + "\r\n" + "Amount paid: " + curr + " " + amt + "\r\n"
						+ " Unable to send confirmation email to the customer.\r\n" + "Automatically sent from "
						+ InetAddress.getLocalHost().getHostName() + " \r\n" + "Payment made on " + date;
				LOGGER.error("Pay-Pal Payment failed: {}", transactionId);
				RecipientView recipientView = new RecipientView();
				recipientView.setEmail("cloud_admin@company.example");
				// Queued as a plain-text admin email with the PAYPAL_ERROR type.
				notificationService.queueAdminEmailNotification("Pay-Pal Payment failed", plainText, NotificationMessage.MessageFormat.PLAIN_TEXT, NotificationMessage.NotificationType.PAYPAL_ERROR, null, Collections.singletonList(recipientView));
			}
			return resp;
		} catch (Exception e) {
			LOGGER.error("Exception on processing Pay-Pal for customer : " + customer.getCustomerId(), e);
			return null;
		}
	}

	/**
	 * Processes an AliPay result. The raw map is stored as an IPN message before anything else,
	 * the signature is verified unless ignoreVerification is set, and the incomplete payment is
	 * found by out_trade_no. TRADE_SUCCESS completes it, clears the plan extension, re-evaluates
	 * block state, marks the stored message completed and emails the customer; any other status
	 * queues an admin alert. Returns true once the payment was found and handled, and false on a
	 * bad signature, an unknown reference, a missing customer or any exception.
	 */
	@Override
	public boolean handleAliPayResponse(Map<String, String> aliPayResponse, boolean ignoreVerification) {
		IPNMessage ipnMessage = createIpnMessage(IPNMessage.TransactionType.ALI_PAY_PAYMENT, aliPayResponse);
		String paymentReference = aliPayResponse.get("out_trade_no");
		try {
			// ignoreVerification short-circuits, so verifyResponse is not called at all when it is
			// true.
			boolean signVerified = ignoreVerification || aliPayConfig.verifyResponse(aliPayResponse);
			if (!signVerified) {
				LOGGER.info("Could not verify the signature" + paymentReference);
				return false;
			}
			// Only incomplete payments match, so a repeated notice for an already completed
			// payment returns false.
			Payment incompletePayment = paymentRepository.findByReferenceAndCompleted(paymentReference, false);
			if (incompletePayment == null) {
				LOGGER.info("Invalid incomplete payment reference:" + paymentReference);
				return false;
			}
			Customer customer = customerRepository.findById(incompletePayment.getCustomer().getCustomerId()).orElse(null);
			if (customer == null) {
				LOGGER.error("Payment without customer : {}", incompletePayment.getPaymentId());
				return false;
			}
			String customerEmail = customer.getEmail().trim();
			// Any status other than TRADE_SUCCESS, ignoring case, goes to the failure alert; a
			// missing trade_status throws and the method returns false.
			if (aliPayResponse.get("trade_status").equalsIgnoreCase("TRADE_SUCCESS")) {
				String transactionId = aliPayResponse.get("trade_no");
				String amt = aliPayResponse.get("total_amount");
				Date today = new java.util.Date();
				incompletePayment.setTransactionId(transactionId);
				incompletePayment.setCompleted(true);
				incompletePayment.setReceivedAt(today);
				// The payment is stored as completed before updateCustomerStatus recomputes the
				// bill from stored data below.
				incompletePayment = paymentRepository.save(incompletePayment);

				//remove the extension for the current customer plan
				CustomerPlan currentPlan = customerPlanRepository.findPlanOn(customer, today);
				// Clearing the extension removes the extra days that setDueDate adds to the due
				// date.
				currentPlan.setExtension(0L);
				customerPlanRepository.save(currentPlan);

				//update customer plan status
				updateCustomerStatus(customer, true, true, true);

				// Only the success path marks the stored message completed; the failure path
				// leaves it as created.
				updateIpnMessageStatus(ipnMessage, true);
				LOGGER.info("AliPay Payment successful: Tx_Id: {} Payment reference: {}  Amount : {}", transactionId, paymentReference, amt);
				final Map<String, Object> objectMap = new HashMap<>();
				objectMap.put("payment", incompletePayment);
				//Notification to Customer
				RecipientView recipientView = new RecipientView();
				recipientView.setEmail(customerEmail, systemSettingsService.getSetting(SystemSetting.SystemSettingKey.ACCOUNTING_CC), "cloud_admin@company.example");
				notificationService.queueNotification(customer, customer.getReseller(), NotificationMessage.NotificationType.SINGLE_PAYMENT, incompletePayment.getPaymentId(), objectMap, null, null, recipientView, false, false, new java.util.Date());
			} else {
				String transactionId = aliPayResponse.get("trade_no");
				String status = aliPayResponse.get("trade_status");
				String amt = aliPayResponse.get("total_amount");
				// The currency is fixed text; no currency field is read from the AliPay map.
				String curr = "Yuan";
				String date = new java.util.Date().toString();
				String plainText = "Notification sent from " + InetAddress.getLocalHost().getHostName()
						+ "\r\n" + "\r\n"
						+ "New payment is done from AliPAy for NCheck Cloud subscription. "
						+ "NCheck Cloud could not get payment information from AliPay. "
						+ "AliPay returned these values just after the payment.  \r\n"
						+ "------------------------------\r\n" + "**** Data from return URL ***\r\n"
						+ "------------------------------\r\n" + "Payment Status: " + status + "\r\n"
						+ "Transaction ID: " + transactionId + "\r\n" + "Amount paid: " + curr + " " + amt + "\r\n"
						+ " Unable to send confirmation email to the customer.\r\n" + "Automatically sent from "
						+ InetAddress.getLocalHost().getHostName() + " \r\n" + "Payment made on " + date;
				LOGGER.info("AliPay Payment failed: " + transactionId);
				RecipientView recipientView = new RecipientView();
				recipientView.setEmail("cloud_admin@company.example");
				notificationService.queueAdminEmailNotification("Ali Pay Payment failed", plainText, NotificationMessage.MessageFormat.PLAIN_TEXT, NotificationMessage.NotificationType.PAYPAL_ERROR, null, Collections.singletonList(recipientView));
			}
			return true;
		} catch (Exception ex) {
			LOGGER.error("Exception occurred while preparing email", ex);
			return false;
		}
	}

	/**
	 * Completes a given incomplete payment and re-evaluates the customer's block state with
	 * notify, block and unblock all on; returns null when no incomplete payment with that id
	 * belongs to the customer. Unlike processIncompletePayment it neither clears the plan
	 * extension nor queues a receipt.
	 */
	@Override
	public Payment markPaymentComplete(Customer customer, java.util.Date paidDate, String transactionId, Long incompletePaymentId) {
		Payment payment = paymentRepository.findByCustomerAndPaymentIdAndCompleted(customer, incompletePaymentId, false);
		if (payment != null) {
			payment.setCompleted(true);
			payment.setReceivedAt(paidDate);
			payment.setTransactionId(transactionId);
			payment = paymentRepository.save(payment);
			//update customer plan status
			updateCustomerStatus(customer, true, true, true);
		}
		return payment;
	}

	/**
	 * Outstanding amount as of now, taken from the full bill view.
	 */
	@Override
	public double getTotalOutstanding(Customer customer) {
		Date now = new Date();
		BillPaymentView paymentView = billPaymentView(customer, now, true);
		return paymentView.getPaymentAmount();
	}

	/**
	 * Re-evaluates one customer against the bill due on the plan's next monthly payment day. If
	 * that bill's due date has passed, the plan is blocked (when block is set) through
	 * blockCustomerPlanAndCancelAgreement. Otherwise a blocked plan is unblocked (when unblock is
	 * set) and its extension cleared, and with notify set a reminder goes out 7, 3 or 0 days
	 * before the due date when money is owed.
	 */
	@Override
	public void updateCustomerStatus(Customer customer, boolean notify, boolean block, boolean unblock) {
		Date now = new Date();
		CustomerPlan currentPlan = customerPlanRepository.findPlanOn(customer, now);
		if (currentPlan == null) {
			LOGGER.error("Empty customer plan for customer {} on {} ", customer.getCustomerId(), now);
			return;
		}
		//number of completed months from start-at till now
		int months = DateUtil.getMonthDifference(currentPlan.getStartAt(), now);
		//payment Day = start-at + months+1
		Calendar cal = Calendar.getInstance();
		// Example: start Jan 15, now Mar 20 and a month difference of 2 give Mar 15; that is
		// before now, so one more month makes Apr 15 the billing date.
		cal.setTime(currentPlan.getStartAt());
		cal.add(Calendar.MONTH, months);
		if (cal.getTime().before(now)) {
			cal.add(Calendar.MONTH, 1);
		}
		Date nextPayment = cal.getTime();
		BillPaymentView billPaymentView = generateBillInformation(customer, nextPayment);
		// A plan without a rate (FREE) has no due date.
		if (billPaymentView.getPaymentDueDate() != null && billPaymentView.getPaymentDueDate().before(now)) {
			//Due date reached
			//block customer
			LOGGER.info("Due date passed for Customer: " + customer.getCustomerId());
			// An already blocked plan is left alone, so blocking is not repeated.
			if (!currentPlan.isBlocked()) {
				if (block) {
					LOGGER.info("Blocking Customer: " + customer.getCustomerId());
					// The plan is blocked only if the agreement cancel succeeds; the returned
					// plan's blocked flag tells which happened.
					CustomerPlan blockedPlan = blockCustomerPlanAndCancelAgreement(currentPlan, "Credit period passed", now);
					if (blockedPlan != null && blockedPlan.isBlocked()) {
						LOGGER.info("Blocking customer: " + customer.getCustomerId() + " Payment Amount:" + billPaymentView.getPaymentAmount());
					} else {
						LOGGER.info("Failed to block customer: " + customer.getCustomerId());
					}
				} else {
					LOGGER.warn("Blocking flag disabled!, Customer can be blocked manually with customer id: " + customer.getCustomerId());
				}
			} else {
				LOGGER.info("Customer already blocked: " + customer.getCustomerId());
			}
		} else {
			if (currentPlan.isBlocked()) {
				if (unblock) {
					LOGGER.info("Unblocking Customer: " + customer.getCustomerId());
					// The extension is cleared after unblocking, so later due dates are computed
					// without it.
					customerPlanService.unblockCustomerplan(currentPlan, "No pending payment", now);
					//remove the extended periods
					currentPlan.setExtension(0L);
					customerPlanRepository.save(currentPlan);
				} else {
					LOGGER.info("Due date not passed, Unblocking not enabled! Customer: " + currentPlan.getCustomer().getCustomerId());
				}

			}
			// -1 stands for no due date and can never match the reminder days 7, 3 and 0;
			// otherwise the day count runs from now to the due date.
			int daysForDueDate = billPaymentView.getPaymentDueDate() == null ? -1 : DateUtil.getDaysBetween(now, billPaymentView.getPaymentDueDate());
			if (notify && (daysForDueDate == 7 || daysForDueDate == 3 || daysForDueDate == 0)) {
				LOGGER.info("Sending notification for customer: " + customer.getCustomerId() + "  Amount:" + billPaymentView.getPaymentAmount());
				// A zero or negative amount (credit) sends nothing, even on a reminder day.
				if (billPaymentView.getPaymentAmount() > 0) {
					//Send Notification
					sendPaymentReminderNotification(billPaymentView, customer);
				}
			}
		}
	}

	@Override
	public Payment getPayment(Customer customer, Long paymentId) {
		return paymentRepository.findByCustomerAndPaymentId(customer, paymentId);
	}

	@Override
	public Payment getPayment(String paymentReference) {
		return paymentRepository.findByReference(paymentReference);
	}

	/**
	 * Clearing the id makes save insert a new row instead of overwriting a stored payment; the
	 * payment is bound to the given customer.
	 */
	@Override
	public Payment addPayment(Customer customer, Payment payment) {
		payment.setPaymentId(null);
		payment.setCustomer(customer);
		return paymentRepository.save(payment);
	}

	/**
	 * Copies only the listed fields onto the stored payment; its customer, VAT number and details
	 * stay as they were.
	 */
	@Override
	public Payment updatePayment(Customer customer, Payment payment, Payment existingPayment) {
		existingPayment.setCompleted(payment.isCompleted());
		existingPayment.setBilledAt(payment.getBilledAt());
		existingPayment.setTransactionId(payment.getTransactionId());
		existingPayment.setDescription(payment.getDescription());
		existingPayment.setReceivedAt(payment.getReceivedAt());
		existingPayment.setPaymentMethod(payment.getPaymentMethod());
		existingPayment.setReference(payment.getReference());
		existingPayment.setTaxRate(payment.getTaxRate());
		return paymentRepository.save(existingPayment);
	}

	/**
	 * Details are deleted before the payment they reference.
	 */
	@Override
	public void deletePayment(Payment payment) {
		//Delete Payment Details
		paymentDetailRepository.deleteAll(payment.getPaymentDetails());
		//Delete payment
		paymentRepository.delete(payment);
	}

	/**
	 * Batch pass over every paid plan active now, calling updateCustomerStatus with blocking taken
	 * from the ENABLE_AUTO_BLOCKING setting and unblocking always off. One customer's exception is
	 * logged and the loop continues with the next plan.
	 */
	@Override
	public void blockDueCustomers(boolean notify) {
		Date now = new Date();
		List<CustomerPlan> customerPlans = customerPlanRepository.findPaidPlansOn(now);
		// Boolean.parseBoolean treats anything but "true" in any case, including a missing
		// setting, as false.
		boolean block = Boolean.parseBoolean(systemSettingsService.getSetting(SystemSetting.SystemSettingKey.ENABLE_AUTO_BLOCKING));
		for (CustomerPlan customerPlan : customerPlans) {
			try {
				Customer customer = customerRepository.findById(customerPlan.getCustomer().getCustomerId()).orElse(null);
				if (customer == null) {
					LOGGER.error("Customer plan without customer: {}", customerPlan.getCustomerPlanId());
					continue;
				}
				// unblock is false here, so this pass never unblocks; in this class unblocking
				// comes from the payment completion paths.
				updateCustomerStatus(customer, notify, block, false);
			} catch (Exception ex) {
				LOGGER.error("Exception on update customer status:" + customerPlan.getCustomer().getCustomerId(), ex);
			}
		}
	}

	@Override
	public PaymentDetail getPaymentDetail(Long id) {
		return paymentDetailRepository.findById(id).orElse(null);
	}

	/**
	 * Attaches the detail to the payment and refreshes the plan and visit plan rates from its
	 * customer plan (0 when absent); the id is cleared so save inserts. Amounts and the license
	 * rate are kept as supplied.
	 */
	@Override
	public PaymentDetail addPaymentDetail(Payment payment, PaymentDetail paymentDetail) {
		paymentDetail.setPayment(payment);
		paymentDetail.setRate(paymentDetail.getCustomerplan().getPlan() != null ? paymentDetail.getCustomerplan().getPlan().getRate() : 0);
		paymentDetail.setVisitPlanRate(paymentDetail.getCustomerplan().getVisitPlan() != null ? paymentDetail.getCustomerplan().getVisitPlan().getRate() : 0);
		paymentDetail.setPaymentDetailId(null);
		return paymentDetailRepository.save(paymentDetail);
	}

	/**
	 * Rates are recomputed from the incoming detail's customer plan, not copied: license rate =
	 * max licenses × LICENSE_RATE, so 4 licenses give 20. Amounts, deduction, discount, both
	 * reasons and the period are copied as given.
	 */
	@Override
	public PaymentDetail updatePaymentDetail(PaymentDetail paymentDetail, PaymentDetail existingPaymentDetail) {
		CustomerPlan cp = paymentDetail.getCustomerplan();
		existingPaymentDetail.setRate(cp.getPlan() != null ? cp.getPlan().getRate() : 0);
		existingPaymentDetail.setVisitPlanRate(cp.getVisitPlan() != null ? cp.getVisitPlan().getRate() : 0);
		existingPaymentDetail.setLicenseRate(cp.getMaxLicenseCount() * LICENSE_RATE);
		existingPaymentDetail.setPlanAmount(paymentDetail.getPlanAmount());
		existingPaymentDetail.setVisitPlanAmount(paymentDetail.getVisitPlanAmount());
		existingPaymentDetail.setLicensePlanAmount(paymentDetail.getLicensePlanAmount());
		existingPaymentDetail.setAmount(paymentDetail.getAmount());
		existingPaymentDetail.setDeduction(paymentDetail.getDeduction());
		existingPaymentDetail.setDiscount(paymentDetail.getDiscount());
		existingPaymentDetail.setDiscountReason(paymentDetail.getDiscountReason());
		existingPaymentDetail.setDeductionReason(paymentDetail.getDeductionReason());
		existingPaymentDetail.setFrom(paymentDetail.getFrom());
		existingPaymentDetail.setTo(paymentDetail.getTo());
		existingPaymentDetail.setCustomerplan(cp);
		return paymentDetailRepository.save(existingPaymentDetail);
	}

	@Override
	public void deletePaymentDetail(PaymentDetail paymentDetail) {
		paymentDetailRepository.delete(paymentDetail);
	}

	/**
	 * Queues a plan extension request to a support mailbox, with the customer's email as the
	 * second address and an empty object map.
	 */
	@Override
	public void requestExtension(Customer customer) {
		final Map<String, Object> objectMap = new HashMap<>();
		RecipientView recipientView = new RecipientView();
		recipientView.setEmail("support@company.example", customer.getEmail(), null);
		notificationService.queueNotification(
				customer, customer.getReseller(),
				NotificationMessage.NotificationType.PLAN_EXTENSION_REQUEST,
				customer.getCustomerId(), objectMap, null, null, recipientView, false, false, new java.util.Date());
	}

	/**
	 * Looks up VAT rates for a country in the bundled JSON resource, which is read and parsed on
	 * every call. The country string must be the exact name of a CountryCode constant, or
	 * Enum.valueOf throws IllegalArgumentException to the caller. Returns the first entry whose
	 * country_code equals that name, or null when none matches or reading or parsing fails.
	 */
	@Override
	public EUVatRates getVatRate(String country) {
		CountryCode countryCode = CountryCode.valueOf(country);
		ObjectMapper objectMapper = new ObjectMapper();
		String vatRateJson = null;
		try {
			// If reading fails the JSON text stays null; the parse below then throws, is caught,
			// and the method returns null.
			vatRateJson = IOUtils.toString(new ClassPathResource("static/css/jsonvat.json").getInputStream());
		} catch (IOException e1) {
			LOGGER.error("Failed to get vat rate", e1);
		}
		try {
			List<EUVatRates> rates = objectMapper.readValue(vatRateJson,
					new TypeReference<ArrayList<EUVatRates>>() {
					});
			for (EUVatRates rate : rates) {
				if (rate.getCountry_code().equals(countryCode.toString())) {
					return rate;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to get vat rate", e);
		}
		return null;
	}

	/**
	 * Checks the VAT number with EUVatChecker; returns null when the country or number is missing
	 * or the check throws, so null means not checked rather than invalid.
	 */
	@Override
	public EUVatCheckResponse validateVat(VATNumber data) {
		EUVatChecker service = new EUVatChecker();
		if (data.getCountry() != null && data.getNumber() != null) {
			try {
				return service.check(data.getCountry(), data.getNumber());
			} catch (Exception e) {
				LOGGER.error("Failed to validate vat", e);
			}
		}
		return null;
	}

	/**
	 * Invoice file stored per customer under PAYMENT_NT_INVOICE, named by the payment id.
	 */
	@Override
	public byte[] getNTInvoice(Payment payment) {
		return fileDataService.getFile(payment.getCustomer(), FileDataDirectory.PAYMENT_NT_INVOICE, String.valueOf(payment.getPaymentId()));
	}

	/**
	 * A null invoice deletes the stored file instead of saving one.
	 */
	@Override
	public void updateNTInvoice(Payment payment, byte[] invoice) {
		if (invoice == null) {
			fileDataService.deleteFile(payment.getCustomer(), FileDataDirectory.PAYMENT_NT_INVOICE, String.valueOf(payment.getPaymentId()));
		} else {
			fileDataService.saveFile(payment.getCustomer(), FileDataDirectory.PAYMENT_NT_INVOICE, String.valueOf(payment.getPaymentId()), invoice);
		}
	}

	@Override
	public List<License> getCurrentActiveLicenses(Customer customer, Date date) {
		return licenseRepository.findByCustomerAndExpireDateAfter(customer, date);
	}

	/**
	 * Works out what a PayPal subscription would start with: the start date of the recurring
	 * schedule, an unsaved initial payment covering the bill up to that date, and the current
	 * plan's monthly plan, visit plan and license amounts. Nothing is saved.
	 */
	@Override
	public PaypalAgreementView getAgreementDetails(Customer customer) {
		Date now = new Date();
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(now);

		PaypalAgreementView paypalAgreementView = new PaypalAgreementView();
		/*
		 *Get the current customer plan
		 */
		CustomerPlan currentPlan = customerPlanRepository.findPlanOn(customer, now);
		/*
		 * Get the amount due from start date to today (payment)
		 */
		BillPaymentView billPaymentView = billPaymentView(customer, now, true);
		Date scheduleStart;
		// No prepaid cover left (negative months, or zero months and no days): the schedule starts
		// on the plan's start day-of-month in the current month, or in the next month if that day
		// has passed. Example: a plan started on the 10th and now Mar 20 give Apr 10.
		if (billPaymentView.getRemainingMonths() < 0 || (billPaymentView.getRemainingMonths() == 0 && billPaymentView.getRemainingDays() <= 0)) {
			Calendar planStartCal = Calendar.getInstance();
			planStartCal.setTime(currentPlan.getStartAt());
			// Setting year and month keeps the plan's day-of-month; with a day such as the 31st
			// the lenient Calendar rolls into the following month.
			planStartCal.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
			planStartCal.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
			if (planStartCal.getTime().before(now)) {
				//Start in next month
				planStartCal.add(Calendar.MONTH, 1);
			}
			scheduleStart = planStartCal.getTime();
		} else {
			// Otherwise now is moved forward by the prepaid months and days, and the plan's start
			// day in that month is used. Example: now Mar 20 with 1 month 5 days left gives Apr
			// 25, and a start day of 10 gives Apr 10, which is after now and stays.
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			cal.add(Calendar.MONTH, billPaymentView.getRemainingMonths());
			cal.add(Calendar.DAY_OF_MONTH, billPaymentView.getRemainingDays());

			Calendar planStartCal = Calendar.getInstance();
			planStartCal.setTime(currentPlan.getStartAt());
			planStartCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			planStartCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			if (planStartCal.getTime().before(now)) {
				//Start in next month
				planStartCal.add(Calendar.MONTH, 1);
			}
			scheduleStart = planStartCal.getTime();
		}
		// The initial payment is the bill up to the schedule start, built like generateTempPayment
		// but never reusing an incomplete payment.
		BillPaymentView tempBillView = billPaymentView(customer, scheduleStart, false);
		List<PaymentDetail> paymentDetails = new ArrayList<>();
		Payment tempPayment = new Payment();
		tempPayment.setCompleted(false);
		tempPayment.setCustomer(customer);
		for (BillView billView : tempBillView.getPlanUsage()) {
			CustomerPlan cp = customerPlanRepository.findById(billView.getCustomerPlanId()).orElse(null);
			PaymentDetail paymentDetail = new PaymentDetail();
			paymentDetail.setCustomerplan(cp);
			paymentDetail.setRate(billView.getPlanRate());
			paymentDetail.setPlanAmount(billView.getPlanAmount());
			paymentDetail.setVisitPlanRate(billView.getVisitPlanRate());
			paymentDetail.setVisitPlanAmount(billView.getVisitPlanAmount());
			paymentDetail.setLicenseRate(billView.getLicensePlanRate());
			paymentDetail.setLicensePlanAmount(billView.getLicensePlanAmount());
			paymentDetail.setDiscount(billView.getDiscount());
			paymentDetail.setAmount(billView.getAmount());
			paymentDetail.setFrom(billView.getPaymentDetailFrom());
			paymentDetail.setTo(billView.getPaymentDetailTo());
			updatePromotionDiscount(paymentDetail);
			paymentDetails.add(paymentDetail);
		}
		tempPayment.setPaymentDetails(paymentDetails);
		paypalAgreementView.setInitialPayment(tempPayment);
		paypalAgreementView.setScheduleStartDate(scheduleStart);
		if (currentPlan.getPlan() != null) {
			paypalAgreementView.setPlanUsageAmount(currentPlan.getPlan().getRate());
		}
		if (currentPlan.getVisitPlan() != null) {
			paypalAgreementView.setVisitPlanUsageAmount(currentPlan.getVisitPlan().getRate());
		}
		// The license amount is set only for a positive license count, and the plan and visit plan
		// amounts only when those plans exist.
		if (currentPlan.getMaxLicenseCount() > 0) {
			paypalAgreementView.setLicenseUsageAmount(LICENSE_RATE * currentPlan.getMaxLicenseCount());
		}
		paypalAgreementView.setCurrentPlan(currentPlan);
		return paypalAgreementView;
	}


	/**
	 * Creates a PayPal billing agreement for the current plan and returns the stored record
	 * holding the approval URL and token, or null on PayPal, URL or encoding errors. A PayPal plan
	 * is reused when one with the same plan, visit plan, license count and tax rate exists and is
	 * not deleted; otherwise one is saved locally, created at PayPal and saved again with PayPal's
	 * ids. The customer's previous agreement record is then deleted, and a new one is saved with
	 * status NULL until approval.
	 */
	@Override
	@Transactional
	public PayPalAgreement createAgreement(Customer customer, Date startDates, String vatNumber, Double taxRate) {
		Date now = new Date();
		CustomerPlan currentPlan = customerPlanRepository.findPlanOn(customer, now);
		PaypalAgreementView paypalAgreementView = getAgreementDetails(customer);
		try {
			/*
			 *Find if similar plan is registered in pay-pal config.
			 */
			PayPalPlan paypalPlan = payPalPlanRepository.findSimilarPlan(currentPlan.getPlan(), currentPlan.getVisitPlan(), currentPlan.getMaxLicenseCount(), taxRate, false);
			if (paypalPlan == null) {
				double amount = paypalAgreementView.getTotalAmount();
				//its new combination. Set to payPalPlan
				paypalPlan = new PayPalPlan();
				// The name joins plan code, license count and visit plan code with '+', using
				// empty text for a missing plan: plan code A, 5 licenses and no visit plan give
				// 'A+5+'.
				String name = (currentPlan.getPlan() != null ? currentPlan.getPlan().getCode() : "") + "+" + currentPlan.getMaxLicenseCount() + "+" + (currentPlan.getVisitPlan() != null ? currentPlan.getVisitPlan().getCode() : "");
				String description = (currentPlan.getPlan() != null ? currentPlan.getPlan().getDescription() : "") + ", " + currentPlan.getMaxLicenseCount() + " Licenses, " + (currentPlan.getVisitPlan() != null ? currentPlan.getVisitPlan().getDescription() : "");
				paypalPlan.setPlan(currentPlan.getPlan());
				paypalPlan.setVisitPlan(currentPlan.getVisitPlan());
				paypalPlan.setLicenseCount(currentPlan.getMaxLicenseCount());
				paypalPlan.setName(name);
				paypalPlan.setDescription(description);
				paypalPlan.setAmount(amount);
				paypalPlan.setTaxRate(taxRate);
				paypalPlan.setDeleted(false);
				//save the plan
				paypalPlan = payPalPlanRepository.save(paypalPlan);
				//create the plan at pay-pal
				Plan pPlan = PayPalUtil.createPlan(paypalPlan, apiContext, paypalRedirectURL);
				// The plan is saved locally before the PayPal call and again after it, so the
				// stored row ends up with PayPal's plan id and merchant preference id.
				paypalPlan.setPlanId(pPlan.getId());
				if (pPlan.getMerchantPreferences() != null) {
					paypalPlan.setMerchantPreferenceId(pPlan.getMerchantPreferences().getId());
				}
				//save the plan
				paypalPlan = payPalPlanRepository.save(paypalPlan);
			} else {
				Plan pPlan = new Plan();
				pPlan.setId(paypalPlan.getPlanId());
			}

			/*
			 *Delete the previous agreement
			 */
			payPalAgreementRepository.deleteByCustomer(customer);

			/*
			 * Create an agreement for subscription
			 */
			PayPalAgreement paypalAgreement = new PayPalAgreement();
			/*
			 * Set agreement status to null while creating agreement,
			 * as in case of failure, the status should be "NULL" until approved by customer
			 */
			paypalAgreement.setStatus(PayPalAgreement.Status.NULL);
			paypalAgreement.setCustomer(customer);
			paypalAgreement.setName(paypalPlan.getName());
			paypalAgreement.setDescription(paypalPlan.getDescription());
			paypalAgreement.setPlan(paypalPlan);
			paypalAgreement.setStartDate(paypalAgreementView.getScheduleStartDate());
			paypalAgreement.setVatNumber(vatNumber);
			paypalAgreement.setTaxRate(taxRate);
			// The initial amount is the total of the unsaved initial payment; payInitialPayment
			// records it later only when it is above zero.
			if (paypalAgreementView.getInitialPayment() != null) {
				paypalAgreement.setInitialAmount(paypalAgreementView.getInitialPayment().getTotalAmount());
			}
			//Save the agreement
			paypalAgreement = payPalAgreementRepository.save(paypalAgreement);
			// Create an Agreement
			Agreement agreement = PayPalUtil.createAgreement(paypalAgreement, paypalAgreement.getStartDate(), paypalRedirectURL, apiContext);
			// Only the link with rel approval_url is kept; the customer approves there, and
			// handlePaypalAgreementApproveResponse then executes the agreement with the returned
			// token.
			for (Links links : agreement.getLinks()) {
				if ("approval_url".equals(links.getRel())) {
					paypalAgreement.setApprovalURL(links.getHref());
				}
			}
			paypalAgreement.setToken(agreement.getToken());
			return payPalAgreementRepository.save(paypalAgreement);
		} catch (MalformedURLException | UnsupportedEncodingException | PayPalRESTException e) {
			LOGGER.error("Failed to create agreement", e);
			return null;
		}
	}

	/**
	 * Executes the customer's stored agreement with the approval token and records PayPal's
	 * agreement id, state and next billing date. An already ACTIVE record is returned without
	 * calling PayPal. A PayPal state other than Pending or Active leaves the stored status as it
	 * was. Returns null when the customer has no stored agreement or the execution fails.
	 */
	@Override
	public PayPalAgreement handlePaypalAgreementApproveResponse(Customer customer, String token) {
		PayPalAgreement paypalAgreement = payPalAgreementRepository.findByCustomer(customer);
		Agreement agreement = null;
		if (paypalAgreement != null) {
			/*
			 * Check if already active
			 */
			if (paypalAgreement.getStatus() == PayPalAgreement.Status.ACTIVE) {
				return paypalAgreement;
			}

			try {
				agreement = PayPalUtil.executeAgreement(token, apiContext);
			} catch (PayPalRESTException e) {
				LOGGER.error("Failed to execute agreement for customer :" + customer.getCustomerId(), e);
			}
			if (agreement != null) {
				paypalAgreement.setAgreementID(agreement.getId());
				if (agreement.getState().equalsIgnoreCase(PayPalAgreement.Status.PENDING.name())) {
					paypalAgreement.setStatus(PayPalAgreement.Status.PENDING);
				} else if (agreement.getState().equalsIgnoreCase(PayPalAgreement.Status.ACTIVE.name())) {
					paypalAgreement.setStatus(PayPalAgreement.Status.ACTIVE);
				}
				AgreementDetails agreementDetails = agreement.getAgreementDetails();
				if (agreementDetails != null) {
					Date nextPaymentDate = null;
					try {
						// An unparsable next billing date is stored as null rather than failing
						// the approval.
						nextPaymentDate = DateUtil.parseDate(DateUtil.DateFormat.FULL_FORMAT, agreementDetails.getNextBillingDate());
					} catch (ParseException e) {
						LOGGER.error("Invalid date format in agreement details", e);
					}
					paypalAgreement.setNextPaymentDate(nextPaymentDate);
				}
				return payPalAgreementRepository.save(paypalAgreement);
			} else {
				LOGGER.warn("Cannot get the agreement! Customer: {}", customer.getCustomerId());
			}
		}
		return null;
	}

	/**
	 * Returns false only when PayPal rejects the cancel; no agreement, an already CANCELLED one or
	 * a NULL one all count as success. A NULL agreement is only deleted locally, with no PayPal
	 * call.
	 */
	@Override
	@Transactional
	public boolean cancelAgreement(Customer customer) {
		PayPalAgreement paypalAgreement = payPalAgreementRepository.findByCustomer(customer);
		if (paypalAgreement != null) {
			if (paypalAgreement.getStatus() != PayPalAgreement.Status.CANCELLED && paypalAgreement.getStatus() != PayPalAgreement.Status.NULL) {
				try {
					// The local status becomes CANCELLED only after PayPal accepts, so a failed
					// call leaves the stored record unchanged.
					PayPalUtil.cancelAgreement(paypalAgreement, "Canceled by the customer", apiContext);
					paypalAgreement.setStatus(PayPalAgreement.Status.CANCELLED);
					paypalAgreement.setCancelReason("Canceled by the customer");
					payPalAgreementRepository.save(paypalAgreement);
				} catch (PayPalRESTException e) {
					LOGGER.error("Failed to cancel agreement!", e);
					return false;
				}
			} else if (paypalAgreement.getStatus() == PayPalAgreement.Status.NULL) {
				LOGGER.warn("Paypal Agreement Status NULL Customer: {}", customer.getCustomerId());
				payPalAgreementRepository.delete(paypalAgreement);
			}
		}
		return true;
	}

	@Override
	public PayPalAgreement getAgreement(Customer customer) {
		return payPalAgreementRepository.findByCustomer(customer);
	}

	/**
	 * Saves at once and returns the saved entity; callers carry on with the returned object.
	 */
	@Override
	public PayPalAgreement setAgreementStatus(PayPalAgreement agreement, PayPalAgreement.Status status) {
		agreement.setStatus(status);
		return payPalAgreementRepository.save(agreement);
	}

	/**
	 * Saves at once and returns the saved entity, as payRecurringPayment and payInitialPayment
	 * rely on.
	 */
	@Override
	public PayPalAgreement setNextPaymentDateInAgreement(PayPalAgreement agreement, Date nextPaymentDate) {
		agreement.setNextPaymentDate(nextPaymentDate);
		return payPalAgreementRepository.save(agreement);
	}

	@Override
	public void deleteAgreement(PayPalAgreement agreement) {
		payPalAgreementRepository.delete(agreement);
	}

	/**
	 * A null or empty id returns null without a query.
	 */
	@Override
	public PayPalAgreement getAgreement(String agreementId) {
		if (agreementId != null && !agreementId.isEmpty()) {
			return payPalAgreementRepository.findByAgreementID(agreementId);
		}
		return null;
	}

	/**
	 * IPN transaction types that report trouble with a recurring profile; handlePaypalIPNAsync
	 * sends a developer notification for them.
	 */
	private static final List<String> RECURRING_PAYMENT_ERRORS = Arrays.asList(
			"recurring_payment_expired",
			"recurring_payment_failed",
			"recurring_payment_skipped",
			"recurring_payment_suspended");

	/**
	 * payment_status values routed to the error branch of handlePaypalIPNAsync; that branch is
	 * reached only when no earlier branch matched the transaction type.
	 */
	private static final List<String> PAYMENT_STATUS_ERRORS = Arrays.asList(
			"Denied",
			"Expired",
			"Failed",
			"Pending",
			"Refunded",
			"Voided",
			"Reversed");

	/**
	 * Names of IPN fields read by the handlers; some keys, such as next_payment_date, invoice and
	 * item_name1, are still used as literals.
	 */
	public enum IPNMap {
		PAYMENT_STATUS("payment_status"),
		INITIAL_PAYMENT_STATUS("initial_payment_status"),
		PAYMENT_DATE("payment_date"),
		SUBSCRIPTION_ID("subscr_id"),
		TRANSACTION_ID("txn_id"),
		INITIAL_PAYMENT_TRANSACTION_ID("initial_payment_txn_id"),
		PROFILE_STATUS("profile_status"),
		RECURRING_PAYMENT_ID("recurring_payment_id"),
		TIME_CREATED("time_created");

		private final String value;

		IPNMap(String string) {
			this.value = string;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Queues a recurring-payment receipt carrying the payment, agreement and detail list,
	 * referenced by the agreement id; a non-null email replaces the customer's own address, and
	 * the accounting CC setting is copied.
	 */
	private void sendPaypalRecurringPaymentNotification(Customer customer, Payment payment, List<PaymentDetail> paymentDetails, PayPalAgreement payPalAgreement, String email) throws ParseException {
		final Map<String, Object> objectMap = new HashMap<>();
		objectMap.put("payment", payment);
		objectMap.put("paypal_agreement", payPalAgreement);
		objectMap.put("payment_details", paymentDetails);
		RecipientView recipientView = new RecipientView();
		recipientView.setEmail(email != null ? email : customer.getEmail(), systemSettingsService.getSetting(SystemSetting.SystemSettingKey.ACCOUNTING_CC), "cloud_admin@company.example");
		notificationService.queueNotification(
				customer, customer.getReseller(),
				NotificationMessage.NotificationType.PAYPAL_RECURRING_PAYMENT,
				payPalAgreement.getId(), objectMap, null, null, recipientView, false, false, new java.util.Date());
	}

	/**
	 * Queues a single-payment receipt referenced by the payment id; a non-null email replaces the
	 * customer's own address, and the accounting CC setting is copied.
	 */
	private void sendPaypalPaymentNotification(Customer customer, Payment payment, String email) {
		final Map<String, Object> objectMap = new HashMap<>();
		objectMap.put("payment", payment);
		RecipientView recipientView = new RecipientView();
		recipientView.setEmail(email != null ? email : customer.getEmail(), systemSettingsService.getSetting(SystemSetting.SystemSettingKey.ACCOUNTING_CC), "cloud_admin@company.example");
		notificationService.queueNotification(
				customer, customer.getReseller(),
				NotificationMessage.NotificationType.SINGLE_PAYMENT,
				payment.getPaymentId(), objectMap, null, null, recipientView, false, false, new java.util.Date());
	}

	/**
	 * Resends the receipt that fits the payment method: PAY_PAL gets the single-payment mail,
	 * while both recurring methods need stored details and an agreement found by the map's
	 * recurring_payment_id, or nothing is sent. Other methods are only logged. Exceptions,
	 * including the one a null payment method raises in the switch, are logged and swallowed.
	 */
	@Override
	public void sendPaypalPaymentNotification(Customer customer, Payment payment, Map<String, String> ipnMap, String email) {
		try {
			switch (payment.getPaymentMethod()) {
				case PAY_PAL: {
					sendPaypalPaymentNotification(customer, payment, email);
					return;
				}
				case PAY_PAL_RECURRING_INITIAL:
				case PAY_PAL_RECURRING: {
					List<PaymentDetail> paymentDetails = paymentDetailRepository.findByPaymentAndCustomer(payment, customer);
					if (paymentDetails == null || paymentDetails.size() == 0) {
						LOGGER.warn("Payment doesn't have payment details {}", payment.getPaymentId());
						return;
					}
					PayPalAgreement agreement = getAgreement(ipnMap.get(IPNMap.RECURRING_PAYMENT_ID.getValue()));
					if (agreement == null) {
						LOGGER.warn("Invalid paypal agreement");
						// break leaves the switch and the method ends without sending.
						break;
					}
					sendPaypalRecurringPaymentNotification(customer, payment, payment.getPaymentDetails(), agreement, email);
					return;
				}
				default: {
					LOGGER.warn("Invalid payment method: {}", payment.getPaymentMethod());
					return;
				}
			}
		} catch (Exception ex) {
			LOGGER.error("Failed to send Paypal notification", ex);
		}
	}


	/**
	 * Records one completed monthly PayPal payment from a recurring_payment IPN. payment_date and
	 * next_payment_date are parsed, the agreement's next date is saved, and the period runs one
	 * month from the bill's next payment start. The detail charges the full monthly rates of the
	 * plan in effect on the payment date: plan 30, visit plan 10 and 4 licenses give 30 + 10 + 20
	 * = 60. Returns the payment reloaded by id, or null if a date cannot be parsed.
	 */
	@Transactional
	Payment payRecurringPayment(Customer customer, PayPalAgreement agreement, Map<String, String> ipnMap, IPNMessage message) {
		LOGGER.info("Processing IPN message for payment status completed");
		try {
			Date paymentDate = DateUtil.parseDate(DateUtil.DateFormat.HMS_MDY_FORMAT, ipnMap.get(IPNMap.PAYMENT_DATE.getValue()));
			Date nextPaymentDate = DateUtil.parseDate(DateUtil.DateFormat.HMS_MDY_FORMAT, ipnMap.get("next_payment_date"));
			/*
			 * Update next payment date in agreement
			 */
			agreement = setNextPaymentDateInAgreement(agreement, nextPaymentDate);
			/*
			 * Pay one month from the next payment start date
			 */
			Date payFrom = generateBillInformation(customer, new Date()).getNextPaymentStartDate();
			Date payUpTo = DateUtil.addMonths(payFrom, 1);
			/*
			 * Get the customer plan
			 */
			CustomerPlan customerPlan = customerPlanService.getCurrentPlan(customer, paymentDate);
			Payment payment = new Payment();
			payment.setPaymentMethod(Payment.PaymentMethod.PAY_PAL_RECURRING);
			payment.setBilledAt(paymentDate);
			payment.setReceivedAt(paymentDate);
			payment.setTransactionId(ipnMap.get(IPNMap.TRANSACTION_ID.getValue()));
			payment.setCustomer(customer);
			payment.setDescription("Paypal subscription recurring payment");
			payment.setVatNumber(agreement.getVatNumber());
			payment.setTaxRate(agreement.getTaxRate());
			payment.setCompleted(true);
			payment.setIpnMessage(message);
			// Saved before the detail so the detail can reference it.
			paymentRepository.save(payment);

			PaymentDetail paymentDetail = new PaymentDetail();
			paymentDetail.setCustomerplan(customerPlan);
			paymentDetail.setPayment(payment);

			com.pelnenor.ncheck.bo.payment.Plan plan = customerPlan.getPlan();
			if (plan != null) {
				paymentDetail.setRate(plan.getRate());
				paymentDetail.setPlanAmount(plan.getRate());
			}
			VisitPlan visitPlan = customerPlan.getVisitPlan();
			if (visitPlan != null) {
				paymentDetail.setVisitPlanRate(visitPlan.getRate());
				paymentDetail.setVisitPlanAmount(visitPlan.getRate());
			}
			long maxLicenseCount = customerPlan.getMaxLicenseCount();
			paymentDetail.setLicenseRate(maxLicenseCount * InvoiceServiceBean.LICENSE_RATE);
			paymentDetail.setLicensePlanAmount(maxLicenseCount * InvoiceServiceBean.LICENSE_RATE);
			paymentDetail.setAmount(paymentDetail.getPlanAmount() + paymentDetail.getVisitPlanAmount() + paymentDetail.getLicensePlanAmount());
			paymentDetail.setFrom(payFrom);
			paymentDetail.setTo(payUpTo);
			paymentDetailRepository.save(paymentDetail);
			// Reloaded by id for the caller, which reads its payment details for the receipt.
			return getPayment(customer, payment.getPaymentId());
		} catch (ParseException e) {
			LOGGER.error("Invalid date format in PAYMENT TYPE RECURRING", e);
		}
		return null;
	}

	/**
	 * Handles an activated recurring profile: marks the agreement ACTIVE, stores the next payment
	 * date and, when the agreement's initial amount is above zero, records the initial charge as a
	 * completed PAY_PAL_RECURRING_INITIAL payment billed up to the agreement start date. Returns
	 * null when there is no initial amount. A bad date throws ParseException after the status is
	 * already ACTIVE.
	 */
	@Transactional
	Payment payInitialPayment(Customer customer, PayPalAgreement payPalAgreement, Map<String, String> ipnMap, IPNMessage message) throws ParseException {
		/*
		 * Mark agreement active
		 */
		setAgreementStatus(payPalAgreement, PayPalAgreement.Status.ACTIVE);
		Date nextPaymentDate = DateUtil.parseDate(DateUtil.DateFormat.HMS_MDY_FORMAT, ipnMap.get("next_payment_date"));
		payPalAgreement = setNextPaymentDateInAgreement(payPalAgreement, nextPaymentDate);
		Payment tempPayment = null;
		if (payPalAgreement.getInitialAmount() > 0) {
			LOGGER.info("Initial payment available");
			/*
			 * Initial payment
			 */
			tempPayment = markAsPendingPayment(customer, payPalAgreement.getStartDate(), payPalAgreement.getVatNumber(), payPalAgreement.getTaxRate(), Payment.PaymentMethod.PAY_PAL_RECURRING_INITIAL);
			// markAsPendingPayment has saved a pending payment with details and a reference; here
			// it is completed with the initial transaction id and the IPN message.
			tempPayment.setCompleted(true);
			tempPayment.setTransactionId(ipnMap.get(IPNMap.INITIAL_PAYMENT_TRANSACTION_ID.getValue()));
			tempPayment.setIpnMessage(message);
			tempPayment.setReceivedAt(new java.util.Date());
			paymentRepository.save(tempPayment);
		}
		return tempPayment;
	}

	/**
	 * Processes a PayPal IPN asynchronously. After validation one branch runs, checked in this
	 * order: recurring_payment, active profile created, profile cancel, recurring error types, a
	 * completed cart payment for the subscription item, error payment statuses, and finally OTHER.
	 * Each branch stores the raw map as an IPN message, which is marked completed at the end
	 * unless the branch returned early. A message that fails validation is only logged and never
	 * stored.
	 */
	@Override
	@Async
	public void handlePaypalIPNAsync(com.paypal.ipn.IPNMessage ipnMessage) {
		if (ipnMessage.validate()) {
			LOGGER.info("IPN message validated");
			String transactionType = ipnMessage.getTransactionType();
			Map<String, String> ipnMap = ipnMessage.getIpnMap();
			IPNMessage message;
			if (transactionType.equalsIgnoreCase("recurring_payment")) {
				LOGGER.info("Processing IPN message for recurring_payment");
				message = createIpnMessage(IPNMessage.TransactionType.RECURRING_PAYMENT, ipnMessage.getIpnMap());
				// A recurring_payment with any other status is only logged; it never reaches the
				// payment-status error branch further down.
				if (ipnMap.get(IPNMap.PAYMENT_STATUS.getValue()).equalsIgnoreCase(PAYMENT_STATUS_COMPLETED)) {
					PayPalAgreement agreement = getAgreement(ipnMap.get(IPNMap.RECURRING_PAYMENT_ID.getValue()));
					if (agreement == null) {
						LOGGER.warn("Null paypal agreement " + ipnMessage.getPayload());
						return;
					}
					Customer customer = customerRepository.findById(agreement.getCustomer().getCustomerId()).orElse(null);
					if (customer == null) {
						LOGGER.error("Agreement without customer {} ", agreement.getAgreementID());
						return;
					}
					// The month is recorded first, then the receipt goes to the customer's own
					// email.
					Payment payment = payRecurringPayment(customer, agreement, ipnMap, message);
					try {
						sendPaypalRecurringPaymentNotification(customer, payment, payment.getPaymentDetails(), agreement, null);
					} catch (ParseException e) {
						throw new RuntimeException(e);
					}
				} else {
					LOGGER.warn(transactionType + " " + ipnMap.get(IPNMap.PAYMENT_STATUS.getValue()) + " " + ipnMessage.getPayload());
				}
			} else if (transactionType.equalsIgnoreCase("recurring_payment_profile_created") && ipnMap.get(IPNMap.PROFILE_STATUS.getValue()).equalsIgnoreCase(PROFILE_STATUS_ACTIVE)) {
				// A profile_created IPN whose profile_status is not Active falls through to the
				// later branches instead.
				LOGGER.info("Processing IPN message for transaction type created");
				message = createIpnMessage(IPNMessage.TransactionType.RECURRING_PAYMENT_PROFILE_CREATED, ipnMessage.getIpnMap());
				PayPalAgreement payPalAgreement = getAgreement(ipnMap.get(IPNMap.RECURRING_PAYMENT_ID.getValue()));
				if (payPalAgreement == null) {
					LOGGER.warn("Null paypal agreement " + ipnMessage.getPayload());
					return;
				}
				Customer customer = customerRepository.findById(payPalAgreement.getCustomer().getCustomerId()).orElse(null);
				if (customer == null) {
					LOGGER.error("Agreement without customer {} ", payPalAgreement.getAgreementID());
					return;
				}
				Payment tempPayment = null;
				try {
					tempPayment = payInitialPayment(customer, payPalAgreement, ipnMap, message);
					// The receipt is queued even without an initial payment, with a null payment
					// and a null detail list.
					sendPaypalRecurringPaymentNotification(customer, tempPayment, tempPayment != null ? tempPayment.getPaymentDetails() : null, payPalAgreement, null);
				} catch (ParseException e) {
					LOGGER.error("Invalid date format in PAYMENT TYPE RECURRING", e);
					return;
				}
			} else if (transactionType.equalsIgnoreCase("recurring_payment_profile_cancel")) {
				LOGGER.info("Processing IPN message for transaction type cancelled");
				message = createIpnMessage(IPNMessage.TransactionType.RECURRING_PAYMENT_PROFILE_CANCEL, ipnMessage.getIpnMap());
				// Only a profile_status of Cancelled notifies the customer and deletes the local
				// agreement record.
				if (ipnMap.get(IPNMap.PROFILE_STATUS.getValue()).equalsIgnoreCase(PROFILE_STATUS_CANCELLED)) {
					PayPalAgreement payPalAgreement = getAgreement(ipnMap.get(IPNMap.RECURRING_PAYMENT_ID.getValue()));
					if (payPalAgreement != null) {
						/*
						 *Notify customer that agreement is cancelled
						 */
						final Map<String, Object> objectMap = new HashMap<>();
						objectMap.put("paypal_agreement", payPalAgreement);
						RecipientView recipientView = new RecipientView();
						recipientView.setEmail(payPalAgreement.getCustomer().getEmail(), systemSettingsService.getSetting(SystemSetting.SystemSettingKey.ACCOUNTING_CC), "cloud_admin@company.example");
						notificationService.queueNotification(
								payPalAgreement.getCustomer(), payPalAgreement.getCustomer().getReseller(),
								NotificationMessage.NotificationType.PAYPAL_RECURRING_AGREEMENT_CANCEL,
								payPalAgreement.getId(), objectMap, null, null, recipientView, false, false, new java.util.Date());

						/*
						 * Remove the cancelled paypal agreement
						 */
						deleteAgreement(payPalAgreement);
					}
				} else {
					LOGGER.warn(transactionType + " " + ipnMap.get(IPNMap.PROFILE_STATUS.getValue()) + " " + ipnMessage.getPayload());
				}
			} else if (RECURRING_PAYMENT_ERRORS.contains(transactionType)) {
				LOGGER.error("Processing IPN message for transaction type {}", transactionType);
				message = createIpnMessage(IPNMessage.TransactionType.RECURRING_PAYMENT_ERRORS, ipnMessage.getIpnMap());
				PayPalAgreement payPalAgreement = getAgreement(ipnMap.get(IPNMap.RECURRING_PAYMENT_ID.getValue()));
				//send notification to developer
				if (payPalAgreement != null) {
					// Goes to the developer CC setting with the accounting CC; nothing is sent
					// when the agreement is unknown.
					final Map<String, Object> objectMap = new HashMap<>();
					objectMap.put("paypal_agreement", payPalAgreement);
					RecipientView recipientView = new RecipientView();
					recipientView.setEmail(systemSettingsService.getSetting(SystemSetting.SystemSettingKey.DEVELOPER_NOTIFICATION_CC), systemSettingsService.getSetting(SystemSetting.SystemSettingKey.ACCOUNTING_CC), "cloud_admin@company.example");
					notificationService.queueNotification(
							payPalAgreement.getCustomer(), payPalAgreement.getCustomer().getReseller(),
							NotificationMessage.NotificationType.PAYPAL_RECURRING_AGREEMENT_ERROR,
							payPalAgreement.getId(), objectMap, null, null, recipientView, false, false, new java.util.Date());
				}
			} else if (transactionType.equalsIgnoreCase("cart") && ipnMap.get("payment_status").equalsIgnoreCase(PAYMENT_STATUS_COMPLETED) && ipnMap.get("item_name1").contains("NCheck Cloud Subscription")) {
				/*
				 * NCheck Cloud Subscription
				 */
				LOGGER.info("Processing IPN message for instant payment completed");
				// A cart IPN is handled only when completed and the first item's name contains the
				// subscription text; its invoice field carries the reference built in
				// markAsPendingPayment.
				message = createIpnMessage(IPNMessage.TransactionType.INSTANT_PAYMENT_COMPLETED, ipnMessage.getIpnMap());
				String paymentReference = ipnMap.get("invoice");
				Payment incompletePayment = paymentRepository.findByReference(paymentReference);
				if (incompletePayment == null) {
					LOGGER.error("Invalid incomplete payment reference : " + paymentReference);
				} else {
					// if payment is already completed
					if (incompletePayment.isCompleted()) {
						// A payment already completed, for example through handlePaypalResponse on
						// the return page, only gets this message linked; it is not completed or
						// announced again.
						LOGGER.info("Payment already completed : " + paymentReference);
						incompletePayment.setIpnMessage(message);
						paymentRepository.save(incompletePayment);
					} else {
						//if not Complete
						Customer customer = customerRepository.findById(incompletePayment.getCustomer().getCustomerId()).orElse(null);
						if (customer == null) {
							LOGGER.error("Payment without customer: {}", incompletePayment.getPaymentId());
							return;
						}
						try {
							incompletePayment.setIpnMessage(message);
							// processIncompletePayment saves the payment, so the message link set
							// just before is stored with it.
							processIncompletePayment(customer, ipnMap, incompletePayment);
						} catch (Exception e) {
							LOGGER.error("Exception on processing Pay-Pal for customer : " + customer.getCustomerId(), e);
						}
					}
				}
			} else if (PAYMENT_STATUS_ERRORS.contains(ipnMap.get("payment_status"))) {
				// Reached only for transaction types that none of the earlier branches matched.
				String paymentStatus = ipnMap.get("payment_status");
				LOGGER.error("Processing IPN message for payment status {}", paymentStatus);
				message = createIpnMessage(IPNMessage.TransactionType.PAYMENT_STATUS_ERRORS, ipnMessage.getIpnMap());
				String recurringPaymentId = ipnMap.get(IPNMap.RECURRING_PAYMENT_ID.getValue());
				String invoiceNumber = ipnMap.get("invoice");
				LOGGER.error("Failed PAYMENT INFO Recurring payment ID {}  Invoice Number {}", recurringPaymentId, invoiceNumber);
				// Only failures tied to a recurring profile alert the developer mailbox, with the
				// whole IPN map as JSON; other failures are just stored and logged.
				if (recurringPaymentId != null && !recurringPaymentId.isEmpty()) {
					RecipientView recipientView = new RecipientView();
					recipientView.setEmail(systemSettingsService.getSetting(SystemSetting.SystemSettingKey.DEVELOPER_NOTIFICATION_CC), "cloud_admin@company.example", null);
					notificationService.queueAdminEmailNotification("IPN Error", JsonUtil.toJsonString(ipnMap), NotificationMessage.MessageFormat.PLAIN_TEXT, NotificationMessage.NotificationType.PAYPAL_ERROR, null, Collections.singletonList(recipientView));
				}
			} else {
				message = createIpnMessage(IPNMessage.TransactionType.OTHER, ipnMessage.getIpnMap());
			}
			// Each branch assigns a saved message, so this marks it completed whenever the branch
			// did not return early.
			if (message != null) {
				updateIpnMessageStatus(message, true);
			}
		} else {
			LOGGER.error("IPN validation failed");
		}
	}

	/**
	 * Stores the raw IPN or AliPay map together with its transaction type and returns the saved
	 * entity.
	 */
	public IPNMessage createIpnMessage(IPNMessage.TransactionType transactionType, Map<String, String> ipnMap) {
		IPNMessage ipnMessage = new IPNMessage();
		ipnMessage.setTransactionType(transactionType);
		ipnMessage.setIpnJsonMap(ipnMap);
		return ipnMessageRepository.save(ipnMessage);
	}

	@Override
	public IPNMessage updateIpnMessageStatus(IPNMessage ipnMessage, Boolean completed) {
		ipnMessage.setCompleted(completed);
		return ipnMessageRepository.save(ipnMessage);
	}

	@Override
	public IPNMessage getIpnMessage(Long id) {
		return ipnMessageRepository.findById(id).orElse(null);
	}

	@Override
	public Payment getPaymentByReference(Customer customer, String reference, boolean completed) {
		return paymentRepository.findByCustomerAndReferenceAndCompleted(customer, reference, completed);
	}

	/**
	 * Completes a one-off payment: stores txn_id from the result map, marks it completed now,
	 * clears the current plan's extension, re-evaluates block state with notify, block and unblock
	 * all on, then emails the receipt. Both the return-page path and the cart IPN path use it.
	 */
	private void processIncompletePayment(Customer customer, Map<String, String> result, Payment incompletePayment) {
		Date today = new java.util.Date();
		incompletePayment.setTransactionId(result.get("txn_id"));
		incompletePayment.setCompleted(true);
		incompletePayment.setReceivedAt(today);
		paymentRepository.save(incompletePayment);

		//remove the extension for the current customer plan
		CustomerPlan currentPlan = customerPlanRepository.findPlanOn(customer, today);
		// The extension is cleared before updateCustomerStatus, so the due date it computes no
		// longer includes extension days.
		currentPlan.setExtension(0L);
		customerPlanRepository.save(currentPlan);

		//update customer plan status
		updateCustomerStatus(customer, true, true, true);

		sendPaypalPaymentNotification(customer, incompletePayment, null);
		LOGGER.info("Pay-Pal Payment successful: Tx_Id: {}  Inv_Id: {}  Amount : {}", result.get("txn_id"), result.get("item_number1"), result.get("mc_gross"));
	}

	/**
	 * Latest end date across the payment's details; null for a null payment, null details or an
	 * empty list. Example: details ending Mar 1 and Apr 1 give Apr 1.
	 */
	@Override
	public java.util.Date getPaymentUpto(Payment payment) {
		if (payment == null || payment.getPaymentDetails() == null) {
			return null;
		}
		java.util.Date maxDate = null;
		for (PaymentDetail paymentDetails : payment.getPaymentDetails()) {
			// A detail whose end is not later than the current maximum is skipped, so ties keep
			// the first.
			if (maxDate != null && !paymentDetails.getTo().after(maxDate)) {
				continue;
			}
			maxDate = paymentDetails.getTo();
		}
		return maxDate;
	}
}
