/*
 * Serves the reseller-only REST endpoints, reachable under both a web and an api prefix, for
 * customers, plans, customer plan assignment, customer and reseller images, and reseller settings.
 * Each handler first resolves the calling reseller from the Authentication through
 * OAuth2UserService and passes it into its customer, plan, file and settings lookups, scoping the
 * work to that reseller. Most results are wrapped in an NCheckResponse that carries a status and a
 * message. The two image downloads instead write JPEG bytes straight to the servlet response.
 * Exceptions thrown by these handlers end in handleError, which turns them into a response status.
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResellerFileDataName;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.VisitPlan;
import com.pelnenor.ncheck.bo.setting.ResellerSettings;
import com.pelnenor.ncheck.bo.view.CustomerPlanView;
import com.pelnenor.ncheck.bo.view.CustomerView;
import com.pelnenor.ncheck.bo.view.PlanView;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.repository.CustomerPlanRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.PeripheralConfigurationRepository;
import com.pelnenor.ncheck.repository.PlanRepository;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.util.BinaryUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.exceptions.TooManyRequestException;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The role check applies to every endpoint of this class under both path prefixes.
 */
@RestController
@Secured("ROLE_RESELLER")
@RequestMapping({"/web/reseller", "/api/reseller"})
public class ResellerController {

	// Log tag used by every error log call in this controller.
	private static final String TAG = ResellerController.class.getSimpleName();

	@Autowired
	private CustomerRepository customerRepository;
	@Autowired
	private PlanRepository planRepository;
	@Autowired
	private PeripheralConfigurationRepository peripheralConfigurationRepository;
	@Autowired
	private CustomerPlanRepository customerPlanRepository;
	@Autowired
	private OAuth2UserService oAuth2UserService;
	@Autowired
	private CustomerService customerService;
	@Autowired
	private CustomerPlanService customerPlanService;
	@Autowired
	private ResellerService resellerService;
	@Autowired
	private SettingsService settingsService;
	@Autowired
	private NotificationService notificationService;

	// Lists the reseller's customer plans one page at a time, optionally narrowed to one plan code
	// and to one visit plan code; include is passed to the service unchanged and defaults to true.
	@GetMapping(value = "/customerplan/current/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<CustomerPlanView>> getCustomers(@PathVariable int pagenumber, @PathVariable int pagesize,
																   @RequestParam(value = "plancode", required = false) String plancode,
																   @RequestParam(value = "visit_plancode", required = false) String visitPlanCode,
																   @RequestParam(value = "include", required = false, defaultValue = "true") boolean include,
																   Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		// A page size or page number below 1 switches to one page holding everything: size
		// Integer.MAX_VALUE, page 1.
		if (pagesize < 1 || pagenumber < 1) {
			//getting all data
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		// Page numbers arrive 1-based and PageRequest is 0-based, so page 3 of size 20 becomes
		// PageRequest.of(2, 20), which skips the first 40 entries.
		PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
		Plan plan = null;
		// A missing code and an empty code are treated alike and apply no filter, while a code
		// that does not resolve for this reseller returns INVALID_PARAMETERS instead of an empty
		// page.
		if (plancode != null && !plancode.isEmpty()) {
			plan = customerPlanService.getPlan(plancode, reseller);
			if (plan == null) {
				return new NCheckResponse<PageData<CustomerPlanView>>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		VisitPlan visitPlan = null;
		if (visitPlanCode != null && !visitPlanCode.isEmpty()) {
			visitPlan = customerPlanService.getVisitPlan(visitPlanCode, reseller);
			if (visitPlan == null) {
				return new NCheckResponse<PageData<CustomerPlanView>>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		PageData<CustomerPlanView> retVal = customerPlanService.getCustomerPlans(reseller, plan, visitPlan, include, pageRequest);
		return new NCheckResponse<PageData<CustomerPlanView>>(retVal, NCheckResponseStatus.SUCCESS, "Get customer OK.");
	}

	// Creates a customer for the calling reseller from the posted view and starts the plan named
	// by plancode. That plan must belong to the reseller, or INVALID_PLAN_ID is returned before
	// anything is saved. It then links an admin login, adds a default peripheral configuration,
	// opens the customer plan and queues a notification, all within this method's transaction.
	@RequestMapping(method = RequestMethod.POST, value = "/customer/create")
	@Transactional
	public NCheckResponse<Customer> createCustomer(@RequestBody CustomerView customerView,
												   @RequestParam(name = "plancode") String planCode,
												   Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);

		Plan existingPlan = planRepository.findByCodeAndReseller(planCode, reseller);
		if (existingPlan == null) {
			return new NCheckResponse<Customer>(null, NCheckResponseStatus.INVALID_PLAN_ID,
					"Cannot find plan for reseller");
		}


		Customer customer = new Customer();
		// The customer code is a fresh random alphanumeric string of 10 characters.
		customer.setCode(CryptoUtil.getRandomAlphaNumericString(10));
		customer.setName(customerView.getName());
		customer.setAddress1(customerView.getAddress1());
		customer.setAddress2(customerView.getAddress2());
		customer.setCity(customerView.getCity());
		customer.setComment(customerView.getComment());
		customer.setCompany(customerView.getCompany());
		customer.setCountry(customerView.getCountry());
		customer.setCustomerId(null); // set customer id to null


		// The email is stored lower-cased, so the admin username taken from it below is lower-case
		// too.
		customer.setEmail(customerView.getEmail().toLowerCase());
		customer.setCustomerId(null);
		customer.setMobileno(customerView.getMobileno());
		customer.setName(customerView.getName());
		customer.setPhoneNo(customerView.getPhoneNo());
		customer.setZipOrPostalCode(customerView.getZipOrPostalCode());
		customer.setUseNServer(true);
		customer.setReseller(reseller);

		// The password is generated once, so the same value is stored on a new admin and sent in
		// the notification only when that admin is new.
		String password = CryptoUtil.getPassword();

		// The customer is saved once before the admin lookup and again below after the consumer
		// group and admin are attached; both writes belong to the same transaction.
		customer = customerRepository.save(customer);

		// An existing login with this email for this reseller is reused as the admin and keeps its
		// own password; only a missing one is created with the generated password.
		OAuth2User admin = oAuth2UserService.getOAuth2User(customer.getEmail(), reseller);
		boolean newAdmin = admin == null;
		if (admin == null) {
			admin = new OAuth2User();
			admin.setDomainReseller(reseller);
			admin.setUsername(customer.getEmail());
			admin.setEncryptedPassword(password);
			admin = oAuth2UserService.updateOAuth2User(admin);
		}
		// The customer joins whichever consumer group the service reports as having the fewest
		// customers.
		customer.setConsumerGroup(customerService.getConsumerGroupWithMinNoOfCustomers());
		customer.setUseNServer(true);
		customer.setAdmin(admin);
		customer = customerRepository.save(customer);

		// A default configuration is created only when the customer has none; it allows check-in,
		// check-out and access events and uses identification as the authentication mode.
		PeripheralConfiguration peripheralConfiguration = peripheralConfigurationRepository.findByCustomerAndDefaultConfigTrue(customer);

		if (peripheralConfiguration == null) {
			peripheralConfiguration = new PeripheralConfiguration();
			peripheralConfiguration.setAllowedEvents(BinaryUtil.getBinaryNumberFromSelection(Arrays.asList(
					EventType.CHECKIN, EventType.CHECKOUT, EventType.ACCESS)));
			peripheralConfiguration.setCustomer(customer);
			peripheralConfiguration.setAuthenticationMode(PeripheralConfiguration.AuthenticationMode.IDENTIFICATION);
			peripheralConfiguration.setDefaultConfig(true);
			peripheralConfigurationRepository.save(peripheralConfiguration);
		}

		// Any plan still open, meaning it has no expiry, is closed with the current time before
		// the new customer plan is added.
		CustomerPlan existingCustomerPlan = customerPlanRepository.findByCustomerAndExpireAtIsNull(customer);
		//invalidate existing plan
		if (existingCustomerPlan != null) {
			existingCustomerPlan.setExpireAt(new Date());
			customerPlanRepository.save(existingCustomerPlan);
		}

		CustomerPlan plan = new CustomerPlan();
		plan.setPlan(existingPlan);
		plan.setCustomer(customer);
		// The new customer plan starts with the chosen plan's default blocking period.
		plan.setDefaultBlockingPeriod(existingPlan.getDefaultBlockingPeriod());

		customerPlanService.updateCustomerPlan(plan);

		Map<String, Object> parameters = new HashMap<>();
		parameters.put("password", newAdmin ? password : null);
		parameters.put("new_customer", customer);

		RecipientView recipientView = new RecipientView();
		recipientView.setEmail(customer.getEmail(), null, null);
		// The new customer, and the plain password when the admin is new, go to the customer's
		// email through the queued notification.
		notificationService.queueNotification(null, reseller, NotificationMessage.NotificationType.RESELLER_NEW_CUSTOMER,
				customer.getCustomerId(), parameters, null, null, recipientView, false, false, new Date());

		return new NCheckResponse<Customer>(customer, NCheckResponseStatus.SUCCESS,
				"Account created successfully. You can now login to the system using email and password.");
	}

	// Updates the stored customer whose id is in the body, looked up within the calling reseller;
	// an id not found for that reseller gives ERROR. Only name, address lines, city, country,
	// postal code, phone numbers and comment are copied from the body, so code, company and the
	// other stored fields keep their values.
	@Transactional
	@RequestMapping(method = RequestMethod.POST, value = "/customer/update")
	public NCheckResponse<Customer> updateCustomer(@Validated @RequestBody Customer updatedCustomer, Authentication auth) {
		if (updatedCustomer == null) {
			return new NCheckResponse<Customer>(null, NCheckResponseStatus.INVALID_PARAMETERS,
					"Null value for customer");
		}
		Customer customer;
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		// Truncation runs on the incoming object before any of its values are copied onto the
		// stored customer.
		updatedCustomer.truncateCustomer();
		customer = customerService.getCustomer(updatedCustomer.getCustomerId(), reseller);
		if (customer != null) {
			customer.setAddress1(updatedCustomer.getAddress1());
			customer.setAddress2(updatedCustomer.getAddress2());
			customer.setCity(updatedCustomer.getCity());
			customer.setComment(updatedCustomer.getComment());
			customer.setCountry(updatedCustomer.getCountry());
			customer.setMobileno(updatedCustomer.getMobileno());
			customer.setPhoneNo(updatedCustomer.getPhoneNo());
			customer.setName(updatedCustomer.getName());
			customer.setZipOrPostalCode(updatedCustomer.getZipOrPostalCode());
			customer = customerService.updateCustomer(customer);
			if ((updatedCustomer.getEmail() != null) && (updatedCustomer.getEmail().length() > 0)
					&& (!updatedCustomer.getEmail().equalsIgnoreCase(customer.getEmail()))) {
				oAuth2UserService.updateOAuth2UserForCustomer(customer, updatedCustomer.getEmail());
			}
		} else {
			return new NCheckResponse<Customer>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
		}
		return new NCheckResponse<Customer>(customer, NCheckResponseStatus.SUCCESS, "Customer Updated.");
	}

	// Returns every customer of the calling reseller as one list, without paging.
	@RequestMapping(method = RequestMethod.GET, value = "/customer")
	public NCheckResponse<List<Customer>> getCustomers(Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		return new NCheckResponse<List<Customer>>(customerRepository.findByReseller(reseller), NCheckResponseStatus.SUCCESS, "Customer get ok");
	}

	// Creates or updates a plan, keyed by its code within the calling reseller. When the code
	// already exists, the stored plan id is passed to updatePlan; otherwise the id is null. In
	// both cases every field is taken from the posted view rather than merged with the stored
	// plan.
	@Transactional
	@RequestMapping(method = RequestMethod.POST, value = "/plan")
	public NCheckResponse<Plan> updatePlan(@Validated @RequestBody PlanView plan, Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		Plan existingPlan = customerPlanService.getPlan(plan.getCode(), reseller);
		Plan updatedPlan = new Plan();
		updatedPlan.setCode(plan.getCode());
		updatedPlan.setDefaultBlockingPeriod(plan.getDefaultBlockingPeriod());
		updatedPlan.setDescription(plan.getDescription());
		updatedPlan.setName(plan.getName());
		updatedPlan.setRate(plan.getRate());
		updatedPlan.setStatus(plan.isStatus());
		updatedPlan.setTestPlan(plan.isTestPlan());
		updatedPlan.setUserLimit(plan.getUserLimit());
		updatedPlan.setReseller(reseller);
		if (existingPlan == null) {
			updatedPlan.setPlanId(null);
		} else {
			updatedPlan.setPlanId(existingPlan.getPlanId());
		}
		Plan p = customerPlanService.updatePlan(updatedPlan);
		return new NCheckResponse<Plan>(p, NCheckResponseStatus.SUCCESS, "Plan saved.");
	}

	@RequestMapping(method = RequestMethod.GET, value = "/plan")
	public NCheckResponse<List<Plan>> getPlans(Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		return new NCheckResponse<List<Plan>>(planRepository.findByReseller(reseller), NCheckResponseStatus.SUCCESS, "Plan get ok");
	}

	// Moves a customer to another plan of the same reseller. An unknown customer gives
	// INVALID_CUSTOMER_ID and an unknown plan gives INVALID_PLAN_ID, and both checks run before
	// anything changes. The customer's open plan is then expired now, and a new one is started
	// with the plan's default blocking period, following the same steps as createCustomer.
	@Transactional
	@RequestMapping(method = RequestMethod.POST, value = "/assign/{customer_id}/{plan_code}")
	public NCheckResponse<CustomerPlan> updateCustomer(@PathVariable long customer_id, @PathVariable String plan_code, Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);

		Customer existingCustomer = customerRepository.findByCustomerIdAndReseller(customer_id, reseller);
		if (existingCustomer == null) {
			return new NCheckResponse<CustomerPlan>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID,
					"Cannot find customer for reseller");
		}

		Plan existingPlan = planRepository.findByCodeAndReseller(plan_code, reseller);
		if (existingPlan == null) {
			return new NCheckResponse<CustomerPlan>(null, NCheckResponseStatus.INVALID_PLAN_ID,
					"Cannot find plan for reseller");
		}

		CustomerPlan existingCustomerPlan = customerPlanRepository.findByCustomerAndExpireAtIsNull(existingCustomer);

		//invalidate existing plan
		if (existingCustomerPlan != null) {
			existingCustomerPlan.setExpireAt(new Date());
			customerPlanRepository.save(existingCustomerPlan);
		}

		CustomerPlan plan = new CustomerPlan();
		plan.setPlan(existingPlan);
		plan.setCustomer(existingCustomer);
		plan.setDefaultBlockingPeriod(existingPlan.getDefaultBlockingPeriod());

		customerPlanService.updateCustomerPlan(plan);

		// The response carries the object built here, not a value returned from
		// updateCustomerPlan.
		return new NCheckResponse<CustomerPlan>(plan, NCheckResponseStatus.SUCCESS, "Customer plan Updated.");
	}

	// Stores the uploaded bytes as the thumbnail of a customer of the calling reseller. A missing
	// image, or one whose bytes cannot be read, gives ERROR together with the unchanged customer.
	@RequestMapping(method = RequestMethod.POST, value = "/thumbnail/customer/{customer_id}")
	public NCheckResponse<Customer> setCustomerThumbnail(@PathVariable long customer_id, @RequestParam("imagefile") MultipartFile image,
														 Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		Customer existingCustomer = customerService.getCustomer(customer_id, reseller);
		if (existingCustomer == null) {
			return new NCheckResponse<Customer>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID,
					"Invalid customer id.");
		}
		if (image != null) {
			try {
				customerService.updateCustomerThumbnail(existingCustomer, image.getBytes());
				return new NCheckResponse<Customer>(existingCustomer, NCheckResponseStatus.SUCCESS,
						"Save thumbnail is ok.");
			} catch (IOException e) {
				LoggerUtil.logError(TAG, "Invalid image", e);
			}
		}
		return new NCheckResponse<Customer>(existingCustomer, NCheckResponseStatus.ERROR, "Invalid image.");
	}

	// Writes the customer's thumbnail to the response, falling back to a sample company image when
	// none is stored. For a customer not found for this reseller, it returns without setting a
	// content type or writing a body.
	@RequestMapping(method = RequestMethod.GET, value = "/thumbnail/customer/{customer_id}")
	public void getCustomerThumbnail(@PathVariable long customer_id, Authentication auth, HttpServletResponse response) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		Customer existingCustomer = customerService.getCustomer(customer_id, reseller);
		if (existingCustomer == null) {
			return;
		}
		// Headers must be set before the body is written, because writing can commit the response;
		// the no-cache headers keep clients from reusing an older image after an upload.
		response.setContentType("image/jpeg");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		try {
			byte[] thumbnail = customerService.getCustomerThumbnail(existingCustomer);
			if (thumbnail != null) {
				response.getOutputStream().write(thumbnail);
			} else {
				//getting logo
				ImageUtil.getSampleCompanyImage(response.getOutputStream());
			}
		} catch (IOException ex) {
			// An I/O failure is only logged, so the client receives whatever had been written
			// before it.
			LoggerUtil.logError(TAG, "Invalid image on get customer thumbnail", ex);
		}
	}

	@RequestMapping(method = RequestMethod.GET, value = "/settings")
	public NCheckResponse<List<ResellerSettings>> getSettings(Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		return new NCheckResponse<List<ResellerSettings>>(resellerService.getResellerSettings(reseller),
				NCheckResponseStatus.SUCCESS, "");
	}

	// Sets one reseller setting: key must match a ResellerSettingKey constant, and value is passed
	// as a string; the result is the setting returned by the service.
	@RequestMapping(method = RequestMethod.POST, value = "/settings")
	public NCheckResponse<ResellerSettings> updateSettings(@RequestParam(name = "key", required = true) ResellerSettings.ResellerSettingKey key,
														   @RequestParam(name = "value", required = true) String value, Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		return new NCheckResponse<ResellerSettings>(settingsService.updateResellerSetting(reseller, key, value),
				NCheckResponseStatus.SUCCESS, "");
	}

	// Serves the reseller's own stored file selected by the ResellerFileDataName parameter as
	// JPEG. It uses the same no-cache headers and sample-image fallback as the customer thumbnail
	// download.
	@RequestMapping(method = RequestMethod.GET, value = "/file")
	public void getResellerFile(Authentication auth,
								@RequestParam(name = "file", required = true) ResellerFileDataName resellerFile, HttpServletResponse response) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		response.setContentType("image/jpeg");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		try {
			byte[] thumbnail = resellerService.getResellerFile(reseller, resellerFile);
			if (thumbnail != null) {
				response.getOutputStream().write(thumbnail);
			} else {
				ImageUtil.getSampleCompanyImage(response.getOutputStream());
			}
		} catch (IOException ex) {
			LoggerUtil.logError(TAG, "Invalid image on get reseller thumbnail", ex);
		}
	}

	// Replaces the selected reseller file with the uploaded bytes; as with the customer thumbnail
	// upload, a missing or unreadable upload gives ERROR.
	@RequestMapping(method = RequestMethod.POST, value = "/file")
	public NCheckResponse<Void> setResellerFile(@RequestParam(name = "file", required = true) ResellerFileDataName resellerFile,
												@RequestParam("imagefile") MultipartFile image, Authentication auth) {
		Reseller reseller = oAuth2UserService.getOAuth2CurrentReseller(auth);
		if (image != null) {
			try {
				resellerService.updateResellerFile(reseller, resellerFile, image.getBytes());
				return new NCheckResponse<Void>(null, NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
			} catch (IOException e) {
				LoggerUtil.logError(TAG, "Invalid image", e);
			}
		}
		return new NCheckResponse<Void>(null, NCheckResponseStatus.ERROR, "Invalid image.");
	}


	// Handles exceptions thrown by this controller's handlers. A TooManyRequestException becomes
	// HTTP 429 with OPERATION_NOT_ALLOWED and is not logged. Any other exception is logged with
	// the request URI and answered as SYSTEM_ERROR, without setting an HTTP status here.
	@ExceptionHandler(Exception.class)
	public NCheckResponse<Object> handleError(HttpServletRequest req, HttpServletResponse response, Exception ex) {
		if (ex instanceof TooManyRequestException) {
			response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
			return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Too many requests");
		}
		LoggerUtil.logError(TAG, (req != null ? req.getRequestURI() : " Empty request URL"), ex);
		return new NCheckResponse<Object>(null, NCheckResponseStatus.SYSTEM_ERROR, "System error");
	}
}
