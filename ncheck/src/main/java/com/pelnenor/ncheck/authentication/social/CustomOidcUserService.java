/*
 * Resolves an OpenID Connect login into an application user. loadUser lets the Spring base service
 * fetch the ID token and user info, rejects unverified emails and logins that lack a name or
 * email, then looks the account up by email. An existing account must match its stored provider
 * unless that provider is LOCAL. A new account is created only when a GOOGLE-verified signup
 * record exists for that email. Whenever a signup record is used, createCustomer builds the
 * customer with its consumer group, peripheral configuration, leave types and free plan, then
 * deletes the record. Both successful paths end in UserRoleService.assignRole, which produces the
 * returned principal.
 */
package com.pelnenor.ncheck.authentication.social;

import com.pelnenor.ncheck.authentication.UserRoleService;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.SignupCustomer;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.oauth2.AuthenticationProvider;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.repository.ConsumerGroupRepository;
import com.pelnenor.ncheck.repository.CustomerLeaveTypeRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.PeripheralConfigurationRepository;
import com.pelnenor.ncheck.repository.PlanRepository;
import com.pelnenor.ncheck.repository.SignupCustomerRepository;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.util.BinaryUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class CustomOidcUserService extends OidcUserService {
    private static final String TAG = CustomOidcUserService.class.getSimpleName();

    /**
     * Bound from the application.instance property and converted to the DeploymentType enum; it
     * decides whether a new signup also gets a customer.
     */
    @Value("${application.instance}")
    private DeploymentType deploymentType;
    @Autowired
    private OAuth2UserRepository userRepository;
    @Autowired
    private ConsumerGroupRepository consumerGroupRepository;
    @Autowired
    private CustomerRepository customerRepository;
    @Autowired
    private PeripheralConfigurationRepository peripheralConfigurationRepository;
    @Autowired
    private CustomerLeaveTypeRepository customerLeaveTypeRepository;
    @Autowired
    private PlanRepository planRepository;
    @Autowired
    private SignupCustomerRepository signupCustomerRepository;
    @Autowired
    private CustomerPlanService customerPlanService;
    @Autowired
    private UserRoleService userRoleService;
    /**
     * Label of the consumer group given to every customer created here; it is looked up by label
     * value, not by id.
     */
    private static final Integer CLUSTER_LABEL = 77;

    /**
     * The Spring base service only calls the provider's UserInfo endpoint when the access token
     * carries one of these scopes, so adding the Google profile scope lets tokens holding only
     * that scope still return the UserInfo claims that loadUser checks.
     */
    public CustomOidcUserService() {
        this.setAccessibleScopes(new HashSet<>(Arrays.asList(
                "profile", "email", "address", "phone", "https://www.googleapis.com/auth/userinfo.profile")));
    }

    /**
     * Turns a pending signup into a customer administered by the given user, seeds the defaults
     * that reference the saved customer, then consumes the signup; name and company come from the
     * signup, and the email comes from the user's username.
     */
    private Customer createCustomer(OAuth2User user, SignupCustomer signupCustomer) {
        Customer customer = new Customer();
        // Customer code from CryptoUtil's random alphanumeric generator, called with length 10.
        customer.setCode(CryptoUtil.getRandomAlphaNumericString(10));
        customer.setName(signupCustomer.getName());
        customer.setCompany(signupCustomer.getCompany());
        customer.setCustomerId(null);
        customer.setEmail(user.getUsername());
        //assign the default consumer group by its cluster label
        ConsumerGroup consumerGroup = consumerGroupRepository.findByConsumerGroupLabel(CLUSTER_LABEL);
        customer.setConsumerGroup(consumerGroup);
        customer.setUseNServer(true);
        customer.setAdmin(user);
        // Saved first because the peripheral configuration, leave types and plan all reference
        // this customer; the returned instance is the one they receive.
        customer = customerRepository.save(customer);
        // A default peripheral configuration is created only if none exists for the customer, so
        // no second default is added.
        PeripheralConfiguration peripheralConfiguration = peripheralConfigurationRepository.findByCustomerAndDefaultConfigTrue(customer);
        if (peripheralConfiguration == null) {
            peripheralConfiguration = new PeripheralConfiguration();
            // The three event types are packed into one allowed-events value by BinaryUtil.
            peripheralConfiguration.setAllowedEvents(BinaryUtil.getBinaryNumberFromSelection(Arrays.asList(EventType.CHECKIN,
                    EventType.CHECKOUT, EventType.ACCESS)));
            peripheralConfiguration.setCustomer(customer);
            peripheralConfiguration.setAuthenticationMode(PeripheralConfiguration.AuthenticationMode.IDENTIFICATION);
            peripheralConfiguration.setDefaultConfig(true);
            peripheralConfigurationRepository.save(peripheralConfiguration);
        }
        // Seeds three leave types, each using its name as its description: ANNUAL gets entitlement
        // 14, and CASUAL and MEDICAL get 7 each.
        List<String> leaveTypes = Arrays.asList("CASUAL", "MEDICAL", "ANNUAL");
        CustomerLeaveType customerLeaveType;
        for (String leaveType : leaveTypes) {
            customerLeaveType = new CustomerLeaveType();
            customerLeaveType.setCustomer(customer);
            customerLeaveType.setLeaveType(leaveType);
            customerLeaveType.setDescription(leaveType);
            if (leaveType.equalsIgnoreCase("ANNUAL"))
                customerLeaveType.setEntitlement(14L);
            else
                customerLeaveType.setEntitlement(7L);
            customerLeaveTypeRepository.save(customerLeaveType);
        }
        // Only the FREE plan with no reseller is used; if it is absent the customer gets no plan
        // and creation still succeeds. The plan's default blocking period is copied onto the
        // customer's plan.
        Plan freePlan = planRepository.findByCodeAndReseller("FREE", null);
        if (freePlan != null) {
            CustomerPlan plan = new CustomerPlan();
            plan.setPlan(freePlan);
            plan.setCustomer(customer);
            plan.setDefaultBlockingPeriod(freePlan.getDefaultBlockingPeriod());
            customerPlanService.updateCustomerPlan(plan);
        }
        // Deleting the signup last means a later login by the same user finds no signup and does
        // not create a second customer.
        signupCustomerRepository.delete(signupCustomer);
        return customer;
    }

    /**
     * Runs in one transaction, so the user, customer and defaults written during one login are
     * committed together.
     */
    @Transactional
    @Override
    public OidcUser loadUser(OidcUserRequest userRequest) throws OAuth2AuthenticationException {
        // Spring fetches the ID token, and the UserInfo claims when the scopes allow it; the
        // client registration id then selects the provider.
        OidcUser oidcUser = super.loadUser(userRequest);
        String registrationId = userRequest.getClientRegistration().getRegistrationId();
        Map<String, Object> attributes = oidcUser.getAttributes();
        OidcIdToken idtoken = oidcUser.getIdToken();
        OidcUserInfo userInfo = oidcUser.getUserInfo();
        AuthenticationProvider providerType = AuthenticationProvider.getProvider(registrationId);
        // Only QUICKBOOK, through its emailVerified claim, and GOOGLE, through the standard
        // email_verified claim, are checked here; a missing claim counts as unverified because
        // only Boolean.TRUE passes.
        if ((providerType == AuthenticationProvider.QUICKBOOK && !Boolean.TRUE.equals(userInfo.getClaimAsBoolean("emailVerified"))) ||
                (providerType == AuthenticationProvider.GOOGLE && !Boolean.TRUE.equals(userInfo.getEmailVerified()))) {
            LoggerUtil.log(TAG, "Email not verified!" + userInfo.getEmail());
            throw new OAuth2AuthenticationProcessingException("Email not verified!");
        }
        // Gets a provider-specific reader for name and email; the factory rejects providers other
        // than GOOGLE and QUICKBOOK.
        OAuth2UserInfo oAuth2UserInfo = OAuth2UserInfoFactory.getOAuth2UserInfo(providerType, attributes);
        OAuth2User user;
        if (!StringUtils.hasText(oAuth2UserInfo.getName())) {
            throw new OAuth2AuthenticationProcessingException("Name not found from OAuth2 provider");
        } else if (!StringUtils.hasText(oAuth2UserInfo.getEmail())) {
            throw new OAuth2AuthenticationProcessingException("Email not found from OAuth2 provider");
        }
        // The account is matched on email, case-insensitively.
        user = userRepository.findByUsernameIgnoreCase(oAuth2UserInfo.getEmail(), null);
        if (user != null) {
            // An existing account may only sign in through the provider it is stored with, unless
            // that provider is LOCAL; for example, an account stored as GOOGLE signing in through
            // QUICKBOOK is refused with a message naming the stored provider.
            if (!user.getAuthenticationProvider().getProviderType().equals(providerType.getProviderType()) &&
                    !user.getAuthenticationProvider().equals(AuthenticationProvider.LOCAL)) {
                throw new OAuth2AuthenticationProcessingException("Looks like you're signed up with " +
                        user.getAuthenticationProvider() + " account. Please use your " + user.getAuthenticationProvider() +
                        " account to login.");
            }

            // An existing account that has a pending GOOGLE-verified signup gets its customer now;
            // the count check skips the lookup when there is no signup.
            if(signupCustomerRepository.countByEmailIgnoreCaseAndSignupVerification(
                    oAuth2UserInfo.getEmail(), SignupCustomer.SignupVerification.GOOGLE) > 0) {
                SignupCustomer signupCustomer = signupCustomerRepository.findByEmailIgnoreCaseAndSignupVerification(
                        oAuth2UserInfo.getEmail(), SignupCustomer.SignupVerification.GOOGLE);
                createCustomer(user, signupCustomer);
                // Re-read by id so assignRole receives the stored user as it is after customer
                // creation.
                user = userRepository.findById(user.getId()).get();
            }
            return userRoleService.assignRole(user, attributes, idtoken, userInfo, providerType);
        }
        // With no account for this email, login proceeds only if a GOOGLE-verified signup exists
        // for it.
        SignupCustomer signupCustomer = signupCustomerRepository.findByEmailIgnoreCaseAndSignupVerification(
                oAuth2UserInfo.getEmail(), SignupCustomer.SignupVerification.GOOGLE);
        if (signupCustomer != null) {
            // The new account is keyed by the email, with no password and no domain reseller.
            user = new OAuth2User();
            user.setDomainReseller(null);
            user.setAuthenticationProvider(AuthenticationProvider.GOOGLE);
            user.setUsername(oAuth2UserInfo.getEmail());
            user.setPassword(null);
            user = userRepository.save(user);
            // On an ON_PREMIS deployment only the user is created; createCustomer does not run, so
            // the signup record stays stored.
            if(DeploymentType.ON_PREMIS != deploymentType) {
                createCustomer(user, signupCustomer);
                user = userRepository.findById(user.getId()).get();
                LoggerUtil.log(TAG, "Customer created!");
            }
            return userRoleService.assignRole(user, attributes, idtoken, userInfo, providerType);
        }
        // With neither an account nor a signup, the login fails with the OAuth2 error code
        // invalid_signup_user.
        throw new OAuth2AuthenticationException(new OAuth2Error("invalid_signup_user"), "Failed to find the Signup request for the user!");
    }
}
