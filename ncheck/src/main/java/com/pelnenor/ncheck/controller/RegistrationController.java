/*
 * Runs a two-step self-service signup over HTTP. The create endpoint records or refreshes a
 * pending SignupCustomer, and the verify endpoint either re-sends the verification email or checks
 * the code and turns the pending record into a Customer. Both endpoints first resolve a reseller
 * from the request's domain and stop with ERROR when one is found, so every later call gets a null
 * reseller. For LOCAL verification a random 20-character code and a generated password are stored,
 * the password only in encoded form, while the plain password goes out in the queued email.
 * createCustomer builds the account, its admin login, default peripheral configuration, leave
 * types and plans, then deletes the pending record.
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SignupCustomer;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.PlanPromotion;
import com.pelnenor.ncheck.bo.payment.VisitPlan;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.repository.ConsumerGroupRepository;
import com.pelnenor.ncheck.repository.CustomerLeaveTypeRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.PeripheralConfigurationRepository;
import com.pelnenor.ncheck.repository.PlanPromotionRepository;
import com.pelnenor.ncheck.repository.PlanRepository;
import com.pelnenor.ncheck.repository.SignupCustomerRepository;
import com.pelnenor.ncheck.repository.VisitPlanRepository;
import com.pelnenor.ncheck.service.CustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.HostInstanceService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.util.BinaryUtil;
import com.pelnenor.ncheck.util.BuildConfigUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.NetworkUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/web/signup")
public class RegistrationController {

    private static final Logger LOGGER = LogManager.getLogger(RegistrationController.class);
    /**
     * Label of the consumer group that createCustomer looks up and attaches to every customer it
     * builds.
     */
    private static final Integer CLUSTER_LABEL = 77;

    @Autowired
    private CustomerRepository customerRepository;
    @Autowired
    private SignupCustomerRepository signupCustomerRepository;
    @Autowired
    private PeripheralConfigurationRepository peripheralConfigurationRepository;
    @Autowired
    private ConsumerGroupRepository consumerGroupRepository;
    @Autowired
    private CustomerLeaveTypeRepository customerLeaveTypeRepository;
    @Autowired
    private OAuth2UserService oAuth2UserService;
    @Autowired
    private PlanRepository planRepository;
    @Autowired
    private VisitPlanRepository visitPlanRepository;
    @Autowired
    private PlanPromotionRepository planPromotionRepository;
    @Autowired
    private CustomerPlanService customerPlanService;
    @Autowired
    private HostInstanceService hostInstanceService;
    @Autowired
    private ResellerService resellerService;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private CustomDataConfigService customDataConfigService;

    /**
     * Queues a SIGNUP_EMAIL_VERIFICATION notification to the signup's email, passing the signup
     * record and the plain password as template parameters and the current time as the date. It
     * returns true unconditionally, so callers set emailSent whenever the queue call does not
     * throw.
     */
    private boolean sendVerificationEmail(SignupCustomer signupCustomer, String password, Reseller domainReseller){
        LOGGER.info("Sending Verification email!");
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("signupCustomer", signupCustomer);
        parameters.put("password", password);
        RecipientView recipientView = new RecipientView();
        recipientView.setEmail(signupCustomer.getEmail(), null, null);
        notificationService.queueNotification(null, domainReseller, NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION,
                signupCustomer.getCustomerId(), parameters, null, null, recipientView, false, false, new Date());
        return true;
    }

    /**
     * Handles a signup submission, and the captcha must validate before any lookup. An email
     * already owned by a Customer is refused, an email with a pending signup refreshes that
     * record, and any other email creates a new pending record. Any exception inside the try
     * becomes a generic ERROR response.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/create")
    public NCheckResponse<SignupCustomer> signup(@RequestBody SignupCustomer signupCustomerView, @RequestParam("captcha_response") String captchaResponse, HttpServletRequest request){
        Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
        if (domainReseller != null) {
            LOGGER.warn("Domain not supported!");
            return new NCheckResponse<>(NCheckResponseStatus.ERROR);
        }

        if (this.hostInstanceService.validateCaptchaResponse(captchaResponse)) {
            try {
                if (this.customerRepository.findByEmailIgnoreCase(signupCustomerView.getEmail()) != null) {
                    return new NCheckResponse<>(NCheckResponseStatus.EMAIL_ALREADY_TAKEN, "A user with the same email exists in the system.");
                }
                SignupCustomer signupCustomer = this.signupCustomerRepository.findByEmailIgnoreCase(signupCustomerView.getEmail());
                String initialPassword = null;
                // A pending signup for this email already exists, so the submitted fields are
                // merged into it instead of creating a second record.
                if (signupCustomer != null) {
                    signupCustomer.update(signupCustomerView);
                    // Each resubmission issues a fresh code and password, so a code from an
                    // earlier email no longer matches.
                    if (signupCustomer.getSignupVerification() == SignupCustomer.SignupVerification.LOCAL) {
                        String verificationcode = CryptoUtil.getRandomAlphaNumericString(20);
                        signupCustomer.setVerificationcode(verificationcode);
                        initialPassword = CryptoUtil.getPassword();
                        signupCustomer.setInitialPassword(CryptoUtil.encodePassword(initialPassword));
                    }
                    // Saved before emailing so the new code is persisted by the time the user
                    // follows the link, then saved again to record emailSent.
                    signupCustomer = signupCustomerRepository.save(signupCustomer);
                    if(signupCustomer.getSignupVerification() == SignupCustomer.SignupVerification.LOCAL) {
                        boolean sent = sendVerificationEmail(signupCustomer, initialPassword, domainReseller);
                        if(sent) {
                            signupCustomer.setEmailSent(true);
                        }
                        signupCustomerRepository.save(signupCustomer);
                    }
                    // Cleared after the last save, so the response body does not carry the code
                    // the user must prove they received.
                    signupCustomer.setVerificationcode(null);
                    return new NCheckResponse<>(signupCustomer, NCheckResponseStatus.SUCCESS, "New user information updated.");
                }
                // Any client-supplied code or password is dropped, so only server-generated values
                // are stored.
                signupCustomerView.setVerificationcode(null);
                signupCustomerView.setInitialPassword(null);
                if (signupCustomerView.getSignupVerification() == SignupCustomer.SignupVerification.LOCAL) {
                    String verificationcode = CryptoUtil.getRandomAlphaNumericString(20);
                    signupCustomerView.setVerificationcode(verificationcode);
                    initialPassword = CryptoUtil.getPassword();
                    signupCustomerView.setInitialPassword(CryptoUtil.encodePassword(initialPassword));
                }
                // Stored lower-cased so later lookups match regardless of the case typed at
                // signup.
                signupCustomerView.setEmail(signupCustomerView.getEmail().toLowerCase());
                SignupCustomer c = signupCustomerRepository.save(signupCustomerView);
                if(c.getSignupVerification() == SignupCustomer.SignupVerification.LOCAL) {
                    boolean sent = sendVerificationEmail(signupCustomerView, initialPassword, domainReseller);
                    if(sent) {
                        c.setEmailSent(true);
                    }
                    signupCustomerRepository.save(c);
                }
                c.setVerificationcode(null);
                return new NCheckResponse<>(c, NCheckResponseStatus.SUCCESS, "New user created successfully.");

            } catch (Exception e) {
                LOGGER.error("Failed to complete sign up", e);
                return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to create a new user.");
            }
        } else {
            return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to validate captcha.");
        }
    }

    /**
     * Builds the real account from a verified signup. The password argument is stored as-is on a
     * newly made OAuth2User and is not used when a login with this email already exists for the
     * reseller. It returns null when a required FREE plan is missing. By then the customer, its
     * default configuration, its leave types and possibly its visit plan are already saved, and
     * the pending signup is not deleted.
     */
    private Customer createCustomer(SignupCustomer signupCustomer, String encryptedPassword, Reseller domainReseller){
        LOGGER.info("Creating Customer");
        Customer customer = new Customer();
        // Random 10-character code for the new customer.
        customer.setCode(CryptoUtil.getRandomAlphaNumericString(10));
        customer.setName(signupCustomer.getName());
        customer.setComment(signupCustomer.getComment());
        customer.setCompany(signupCustomer.getCompany());
        customer.setCustomerId(null);
        customer.setEmail(signupCustomer.getEmail().toLowerCase());
        customer.setCustomerId(null);
        customer.setName(signupCustomer.getName());
        // An existing login with this email becomes the customer's admin, and a new one is created
        // only when none is found.
        OAuth2User admin = this.oAuth2UserService.getOAuth2User(customer.getEmail(), domainReseller);
        if(admin == null) {
            admin = new OAuth2User();
            admin.setDomainReseller(domainReseller);
            admin.setUsername(customer.getEmail());
            admin.setPassword(encryptedPassword);
            this.oAuth2UserService.updateOAuth2User(admin);
        }
        ConsumerGroup consumerGroup = consumerGroupRepository.findByConsumerGroupLabel(CLUSTER_LABEL);
        customer.setConsumerGroup(consumerGroup);
        customer.setUseNServer(true);
        customer.setAdmin(admin);
        customer = this.customerRepository.save(customer);
        // A default peripheral configuration is added only if the customer has none yet. It allows
        // check-in, check-out and access events in identification mode.
        PeripheralConfiguration peripheralConfiguration = this.peripheralConfigurationRepository.findByCustomerAndDefaultConfigTrue(customer);
        if(peripheralConfiguration == null) {
            peripheralConfiguration = new PeripheralConfiguration();
            peripheralConfiguration.setAllowedEvents(BinaryUtil.getBinaryNumberFromSelection(Arrays.asList(EventType.CHECKIN, EventType.CHECKOUT, EventType.ACCESS)));
            peripheralConfiguration.setCustomer(customer);
            peripheralConfiguration.setAuthenticationMode(PeripheralConfiguration.AuthenticationMode.IDENTIFICATION);
            peripheralConfiguration.setDefaultConfig(true);
            this.peripheralConfigurationRepository.save(peripheralConfiguration);
        }
        // Seeds three leave types: ANNUAL gets an entitlement of 14, while CASUAL and MEDICAL get
        // 7 each.
        List<String> leaveTypes = Arrays.asList("CASUAL", "MEDICAL", "ANNUAL");
        
        for(String leaveType : leaveTypes){
            CustomerLeaveType customerLeaveType = new CustomerLeaveType();
            customerLeaveType.setCustomer(customer);
            customerLeaveType.setLeaveType(leaveType);
            customerLeaveType.setDescription(leaveType);
            if(leaveType.equalsIgnoreCase("ANNUAL")){
                customerLeaveType.setEntitlement(14L);
            }else{
                customerLeaveType.setEntitlement(7L);
            }
            this.customerLeaveTypeRepository.save(customerLeaveType);
        }
        // One customer plan holds both the visit plan and the attendance plan.
        CustomerPlan plan = new CustomerPlan();
        // Visit plan setup runs only in builds with the VISITOR component. The requested visit
        // plan code is tried first, and the reseller's FREE plan is used when the code is absent
        // or unknown.
        if(BuildConfigUtil.getComponents().contains(BuildConfigUtil.Components.VISITOR)) {
            VisitPlan newPlan = null;
            if (signupCustomer.getVisitPlanCode() != null) {
                newPlan = visitPlanRepository.findByCodeAndReseller(signupCustomer.getVisitPlanCode(), domainReseller);
                if (newPlan == null) {
                    LOGGER.warn("Invalid plan code on creating customer: {}", signupCustomer.getVisitPlanCode());
                }
            }
            if (newPlan == null) {
                newPlan = visitPlanRepository.findByCodeAndReseller("FREE", domainReseller);
            }
            if (newPlan == null) {
                LOGGER.error("FREE Plan not available in the Database");
                return null;
            }
            plan.setVisitPlan(newPlan);
            plan.setCustomer(customer);
            plan.setDefaultBlockingPeriod(newPlan.getDefaultBlockingPeriod());
            // Job types are initialized only together with the visit plan, so builds without
            // VISITOR skip this step.
            this.customerPlanService.updateCustomerPlan(plan);
            customDataConfigService.initializeJobTypes(customer);
        }

        // With BIO_ATTENDANCE the same CustomerPlan object receives the attendance plan and is
        // saved again. In a build with both components, one record therefore carries both plans
        // and takes the attendance plan's default blocking period.
        if(BuildConfigUtil.getComponents().contains(BuildConfigUtil.Components.BIO_ATTENDANCE)) {
            Plan newPlan = null;
            if (signupCustomer.getPlanCode() != null) {
                newPlan = planRepository.findByCodeAndReseller(signupCustomer.getPlanCode(), domainReseller);
                if (newPlan == null) {
                    LOGGER.warn("Invalid plan code on creating customer: {}", signupCustomer.getPlanCode());
                }
            }
            if (newPlan == null) {
                newPlan = planRepository.findByCodeAndReseller("FREE", domainReseller);
            }
            PlanPromotion planPromotion = null;
            // The promotion is looked up against the chosen plan, which may be the FREE fallback.
            // A code not tied to that plan leaves promotionCode null without failing the signup.
            if (signupCustomer.getPromotionCode() != null) {
                planPromotion = planPromotionRepository.findByPromotionCodeAndPlan(signupCustomer.getPromotionCode(), newPlan).orElse(null);
            }
            if (newPlan == null) {
                LOGGER.error("FREE Plan not available in the Database");
                return null;
            }
            plan.setPlan(newPlan);
            plan.setPromotionCode((planPromotion != null) ? planPromotion.getPromotionCode() : null);
            plan.setCustomer(customer);
            plan.setDefaultBlockingPeriod(newPlan.getDefaultBlockingPeriod());
            this.customerPlanService.updateCustomerPlan(plan);
        }
        // The pending signup is removed only after every plan step has succeeded.
        signupCustomerRepository.delete(signupCustomer);
        return customer;
    }

    /**
     * Either re-sends the verification email (action=resend, record found by email) or checks the
     * submitted code (record found by code) and creates the customer. Any exception becomes an
     * ERROR response that includes the exception message.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/verify")
    public NCheckResponse<SignupCustomer> verify(@RequestParam(value = "action", required = false) String action, @RequestBody SignupCustomer signupCustomer, HttpServletRequest request){
        Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
        if (domainReseller != null) {
            LOGGER.warn("Domain not supported!");
            return new NCheckResponse<>(NCheckResponseStatus.ERROR);
        }
        try{
            SignupCustomer sc = (action != null && action.equals("resend"))
                    ? this.signupCustomerRepository.findByEmailIgnoreCase(signupCustomer.getEmail())
                    : signupCustomerRepository.findByVerificationCode(signupCustomer.getVerificationcode());
            if(sc != null) {
                // A resend issues a new password but keeps the stored verification code, so the
                // link from an earlier email still works with the new password.
                if(action != null && action.equals("resend")) {
                    LOGGER.info("Update Initial password and Resending the verification email");
                    String initialPassword = CryptoUtil.getPassword();
                    sc.setInitialPassword(CryptoUtil.encodePassword(initialPassword));
                    this.signupCustomerRepository.save(sc);
                    sendVerificationEmail(sc, initialPassword, domainReseller);
                    return new NCheckResponse<>(NCheckResponseStatus.SUCCESS, "Re-sent verification email to " + sc.getEmail());
                }
                // The stored code must equal the submitted one exactly. Clearing it afterwards
                // changes only the in-memory record, which createCustomer then deletes.
                if(sc.getVerificationcode().equals(signupCustomer.getVerificationcode())){
                    sc.setVerificationcode(null);
                    OAuth2User user = this.oAuth2UserService.getOAuth2User(sc.getEmail(), domainReseller);
                    // A login already exists for this email, so the record is flagged existingUser
                    // for the response and createCustomer gets no password to set.
                    if(user != null) {
                        sc.setExistingUser(true);
                        if (createCustomer(sc, null, domainReseller) == null) {
                            LOGGER.info("Failed to create customer Signup Customer: " + sc.getCustomerId());
                            return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Email address verified but failed to create an account.");
                        }
                    } else {
                        // The stored initial password is already encoded, so it becomes the new
                        // login's password without being encoded again.
                        Customer customer = createCustomer(sc, sc.getInitialPassword(), domainReseller);
                        if (customer != null) {
                            LOGGER.info("Customer created: " + customer.getEmail() + " " + customer.getCustomerId());
                        } else {
                            LOGGER.info("Failed to create customer Signup Customer: " + sc.getCustomerId());
                            return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Email address verified but failed to create an account.");
                        }
                    }
                    // The response returns sc with its code cleared, and with existingUser set
                    // when a login already existed.
                    return new NCheckResponse<>(sc, NCheckResponseStatus.SUCCESS, "Email address verified. Created an account for " + sc.getCompany());
                }else{
                    return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Email address verification failed. Verification code is incorrect.");
                }
            }else{
                LOGGER.warn("Invalid Signup Verification request: Email: {} Verification Code: {}", signupCustomer.getEmail(), signupCustomer.getVerificationcode());
                return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Invalid details provided. Try to sign up again.");
            }
        }catch(Exception e){
            LOGGER.error("Failed to verify", e);
            return new NCheckResponse<>(NCheckResponseStatus.ERROR, "An error occured. Cannot complete email verification. Try again with provided link. \n" + e.getMessage());
        }
    }

}
