/*
 * Exposes REST endpoints that let a system administrator manage customers, plans, payments,
 * sign-ups, biometric data jobs, system and customer settings, sysadmin accounts, resellers and
 * AliPay trade checks, under both a web and an api prefix restricted to ROLE_SYS_ADMIN. Most
 * customer-scoped handlers first load the customer through CustomerService and answer with an
 * error NCheckResponse when it is missing, then hand the work to an injected service and wrap its
 * result with a status and message. Plan and payment edits often end with
 * InvoiceService.updateCustomerStatus so the customer's status is recomputed right after the
 * change. Biometric maintenance runs through a CustomerJob created with a random alphanumeric ID
 * and passed to AuthenticationService; that ID is returned and is the key the cancel endpoint
 * uses. The injected services are the only state the handlers share.
 */
package com.pelnenor.ncheck.controller;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.IPNMessage;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SignupCustomer;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.custom.CustomConfigParam;
import com.pelnenor.ncheck.bo.custom.CustomConfigParamKey;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.PayPalAgreement;
import com.pelnenor.ncheck.bo.payment.Payment;
import com.pelnenor.ncheck.bo.payment.PaymentDetail;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.PlanPromotion;
import com.pelnenor.ncheck.bo.payment.VisitPlan;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.NotificationView;
import com.pelnenor.ncheck.bo.view.PlanView;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.view.VisitPlanView;
import com.pelnenor.ncheck.config.AliPayConfig;
import com.pelnenor.ncheck.service.ApplicationLogService;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.InvoiceService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.SysAdminService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.TemplateDataService;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.service.view.EnrollView;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.FileUtil;
import com.pelnenor.ncheck.util.Validator;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import freemarker.template.Configuration;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * System admin operations
 */
@RestController
@Secured("ROLE_SYS_ADMIN")
@RequestMapping(value = {"/web/sys_admin", "/api/sys_admin"})
public class SysAdminController extends SysAdminAuditorController {
    // Log tag given to every LoggerUtil call in this controller, so log lines from these admin
    // endpoints can be picked out by the simple class name.
    private static final String TAG = SysAdminController.class.getSimpleName();

    // FreeMarker configuration used here only by checkSendingMails, which loads
    // payment_verification.ftl or test_email.ftl from it and renders them with a sample model into
    // an HTML body.
    @Autowired
    private Configuration freemarkerConfiguration;
    @Autowired
    private OAuth2UserService oAuth2UserService;
    @Autowired
    private InvoiceService invoiceService;
    @Autowired
    private ReportScheduleService reportScheduleService;
    @Autowired
    private ApplicationLogService applicationLogService;
    @Autowired
    private CustomerService customerService;
    @Autowired
    private CustomerPlanService customerPlanService;
    @Autowired
    private PersonService personService;
    @Autowired
    private EventService eventService;
    @Autowired
    private AuthenticationService authenticationService;
    // Named systemSettingsService although its type is SystemSettingService; besides global keys
    // such as the admin report day, the statistics CC list and the free-account event log expiry,
    // it also writes and resets per-customer CustomConfigParam values.
    @Autowired
    private SystemSettingService systemSettingsService;
    @Autowired
    private SysAdminService sysAdminService;
    @Autowired
    private ResellerService resellerService;
    @Autowired
    private FileDataService fileDataService;
    @Autowired
    private TemplateDataService templateDataService;
    // Supplies the default AlipayClient for both AliPay trade-query endpoints; each call builds a
    // new query request but takes the client from this config every time.
    @Autowired
    private AliPayConfig aliPayConfig;
    @Autowired
    private NotificationService notificationService;
    // This service takes the uploaded custom files and the visit scenario initialisation, while
    // customerCustomDataConfigService below stores the per-customer JSON config keyed by
    // CustomDataType; the two handle different data.
    @Autowired
    private CustomDataConfigService customDataConfigService;
    @Autowired
    private CustomerCustomDataConfigService customerCustomDataConfigService;
    // Read only in identifyPerson, where the customer's RECOGNITION_ACCURACY setting is fetched as
    // a string and parsed into the int handed to the identification call.
    @Autowired
    private SettingsService settingsService;

    /**
     * Updates custom config of a customer
     * @param id        Customer ID
     * @param custom_type   Config type
     * @param config    Config json
     * @return          Response
     */
    @PostMapping(value = "/customer/{id}/customconfig/{custom_type}/")
    public NCheckResponse<CustomDataConfig> updateCustomDataConfig(@PathVariable long id,
                                                                   @PathVariable CustomDataType custom_type,
                                                                   @RequestBody String config) {
        // The customer found by the path ID is handed, together with the config type and the raw
        // request body text, to setCustomConfig; whatever that service returns becomes the
        // payload, and the status is SUCCESS unless the call throws.
        Customer customer = customerService.getCustomer(id);
        return new NCheckResponse<>(
                customerCustomDataConfigService.setCustomConfig(customer, custom_type, config),
                NCheckResponseStatus.SUCCESS,
                "Update custom config");
    }

    /**
     * Update all (customizable) files for specified customer
     * @param id            Customer ID
     * @param zipFile       ZIP file with contents
     * @return              Response
     */
    @PostMapping(value = "/customer/{id}/customdatafiles")
    public NCheckResponse<Boolean> updateCustomDataFiles(@PathVariable long id,
                                                         @RequestParam("file") MultipartFile zipFile) {
        Customer customer = customerService.getCustomer(id);

        // Only directories that FileDataDirectory marks as customizable are accepted. The map
        // built next resolves each ZIP entry's top-level folder name to its enum in one lookup; if
        // two of these directories shared a name, Collectors.toMap would throw
        // IllegalStateException, and that happens before the try block.
        EnumSet<FileDataDirectory> customizableDirectories = FileDataDirectory.getCustomizeFileDirectories();
        // Directory name to File directory enum
        Map<String, FileDataDirectory> names = customizableDirectories.stream().collect(Collectors.toMap(FileDataDirectory::getDirectoryName, Function.identity()));

        try {
            // The whole upload is read into memory and unzipped in one go; each resulting DataFile
            // carries its full path inside the archive as its file name, which the loop below
            // splits.
            byte[] fileData = zipFile.getBytes();
            List<FileDataService.DataFile> zioFileContent = FileUtil.unzipFiles(fileData);
            for (FileDataService.DataFile file : zioFileContent) {
                LoggerUtil.log(TAG, "File name: " + file.getFileName());
                // Entries must sit exactly one folder deep, as "folder/file". For example
                // "css/site.css" splits into two parts and is kept, while "site.css" gives one
                // part and "a/b/c.png" three, and both are skipped. A bare folder entry "css/"
                // splits to one part, since String.split drops trailing empty strings, so it is
                // skipped too.
                String[] path = file.getFileName().split("/");
                if (path.length != 2) {
                    // Invalid input
                    continue;
                }

                String directory = path[0];
                String filename = path[1];
                // An unknown top-level folder is skipped rather than treated as an error, so an
                // archive with extra material still succeeds for the entries that did match a
                // customizable directory.
                if (!names.containsKey(directory)) {
                    // Invalid config
                    continue;
                }

                // The buffer is sized from available() on the entry's stream and filled with one
                // read call; the bytes are then stored for the customer under the directory enum
                // and the bare file name, without the folder part.
                byte[] targetArray = new byte[file.getInputStream().available()];
                file.getInputStream().read(targetArray);

                customDataConfigService.uploadCustomFile(customer, names.get(directory), filename, targetArray);
            }

            // Success is returned even when every entry was skipped; only one of the three caught
            // exception types, from reading, unzipping or uploading, turns the answer into false
            // with ERROR status.
            return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS);
        } catch (IllegalArgumentException | IOException | NoSuchMethodException e) {
            LoggerUtil.logError(TAG, "Failed to upload file", e);
            return new NCheckResponse<>(false, NCheckResponseStatus.ERROR);
        }
    }

    /**
     * Update customer thumbnail
     * @param id        Customer ID
     * @param image     Image file
     * @return          Response
     */
    @PostMapping("/customer/{id}/thumbnail")
    public NCheckResponse<Customer> setCustomerThumbnail(@PathVariable long id,
                                                         @RequestParam("imagefile") MultipartFile image) {
        Customer customer = customerService.getCustomer(id);
        // A missing customer ends the request with an error before the uploaded file is read at
        // all.
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid customer.");
        }

        // A null file and an IOException while reading its bytes both fall through to the same
        // "Invalid image." error; only a completed updateCustomerThumbnail returns the customer
        // with SUCCESS.
        if (image != null) {
            try {
                customerService.updateCustomerThumbnail(customer, image.getBytes());
                return new NCheckResponse<>(customer, NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
            } catch (IOException e) {
                LoggerUtil.logError(TAG, "Invalid image", e);
            }
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid image.");
    }

    // Copies a fixed set of contact fields from the request body onto the stored customer inside
    // one transaction, saves it, then moves the login email if it changed. Fields not copied
    // below, for example plans, flags or the consumer group, are never taken from the body, so
    // this endpoint cannot change them.
    @Transactional
    @PostMapping("/customer")
    public NCheckResponse<Customer> updateCustomer(@Validated @RequestBody Customer updatedCustomer) {
        if (updatedCustomer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Null value for customer");
        }
        // truncateCustomer runs on the posted body before any of its values are copied, so its
        // adjusted values are what gets stored on the customer.
        updatedCustomer.truncateCustomer();

        // The customer ID comes from the body, not the URL; an unknown or absent ID falls through
        // to the "Cannot find customer" error at the end.
        Customer customer = customerService.getCustomer(updatedCustomer.getCustomerId());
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

            // Saving happens before the email check, and the check compares against the saved
            // customer's email, which the copying above never changes.
            customer = customerService.updateCustomer(customer);

            // Email changed: update the login user of the customer
            if (updatedCustomer.getEmail() != null && updatedCustomer.getEmail().length() > 0 && !updatedCustomer.getEmail().equalsIgnoreCase(customer.getEmail())) {
                // The email change is made through OAuth2UserService rather than on the customer
                // entity. A null or empty email, or one differing from the stored one only in
                // letter case, leaves the login user untouched.
                oAuth2UserService.updateOAuth2UserForCustomer(customer, updatedCustomer.getEmail());
            }
            return new NCheckResponse<>(customer, NCheckResponseStatus.SUCCESS, "Customer Updated.");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
    }

    /**
     * Update Customer status
     *
     * @param id     Customer ID
     * @param notify Notify the customer
     * @param block  Block the customer
     * @return Response success
     */
    @PostMapping("/customer/{id}/updatestatus")
    public NCheckResponse<Object> updateCustomerStatus(@PathVariable long id,
                                               @RequestParam(value = "notify", required = false, defaultValue = "false") boolean notify,
                                               @RequestParam(value = "block", required = false, defaultValue = "false") boolean block) {

        // The block flag is passed for both of the last two arguments of updateCustomerStatus,
        // whereas the plan and payment handlers pass true for both. SUCCESS is reported whatever
        // the service decided.
        Customer customer = customerService.getCustomer(id);
        invoiceService.updateCustomerStatus(customer, notify, block, block);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Customer status updated");
    }

    /**
     * Sends notification to a specific customer
     *
     * @param customerId Customer ID - if -1 then notification will be sent to all customers
     * @return Notification tag
     */
    @PostMapping("/customer/notify")
    public NCheckResponse<String> sendNotificationToCustomers(
            @RequestParam(name = "customer_id") long customerId,
            @RequestBody NotificationView notification) {

        List<Customer> customers = new ArrayList<>();
        // Any positive customer_id targets that single customer and fails with INVALID_CUSTOMER_ID
        // if it is unknown; zero or a negative value such as -1 selects the full list from
        // getCustomersList.
        if (customerId > 0) {
            Customer customer = customerService.getCustomer(customerId);
            if (customer == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_CUSTOMER_ID);
            }
            customers.add(customer);
        }
        else {
            customers = customerService.getCustomersList();
        }

        // Create notification tag
        String notificationTag = CryptoUtil.getRandomAlphaNumericString(20);

        // One RecipientView is built per customer, aimed at that customer's admin on the control
        // panel as an ADMIN notification, using the popup flag from the request body.
        List<RecipientView> recipientViews = new ArrayList<>();

        // Send notification to all customers
        for (Customer customer : customers) {
            RecipientView recipientView = new RecipientView();

            // Notify customer's admin on control panel
            recipientView.setControlPanel(customer.getAdmin().getId(),
                    notification.isPopup(),
                    ControlPanelNotification.NotificationType.ADMIN);

            recipientViews.add(recipientView);
        }

        // Queue notification
        notificationService.queueAdminEmailNotification(
                notification.getTitle(),
                notification.getMessage(),
                notification.getMessageFormat(),
                null,
                null,
                recipientViews);

        // A single queue call carries every recipient, so sending to all customers becomes one
        // queued notification with many recipients; the caller gets back the random 20-character
        // tag made above.
        return new NCheckResponse<>(notificationTag, NCheckResponseStatus.SUCCESS);
    }

    /**
     * create or update plan
     *
     * @param plan   Plan object
     * @param delete If true, then plan will be deleted
     * @return Success is everything is fine
     */
    @Transactional
    @PostMapping("/plan/customer_plan")
    public NCheckResponse<Plan> updateCustomerPlan(@Validated @RequestBody PlanView plan,
                                           @RequestParam(name = "delete", required = false, defaultValue = "false") boolean delete) {

        // Plans are matched by code, so posting an existing code edits that plan and a new code
        // creates one; no plan ID is read from the request.
        Plan existingPlan = customerPlanService.getPlan(plan.getCode(), null);

        // Deleting needs an existing plan: for example delete=true with an unknown code returns
        // INVALID_PARAMETERS before anything else runs.
        if (existingPlan == null && delete) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Valid planID required");
        }

        if (delete) {
            // A plan still used by any customer plan cannot be deleted. Here the visit plan
            // argument is null, while updateVisitPlan passes the two arguments the other way
            // round.
            boolean exists = customerPlanService.customerPlanExists(existingPlan, null);
            if (exists) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Customers already using the plan");
            }

            customerPlanService.deletePlan(existingPlan);
            return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
        }

        // A fresh Plan is filled from the view instead of editing the loaded one, so the saved
        // values are these eight view fields plus the ID chosen below.
        Plan updatedPlan = new Plan();
        updatedPlan.setCode(plan.getCode());
        updatedPlan.setDefaultBlockingPeriod(plan.getDefaultBlockingPeriod());
        updatedPlan.setDescription(plan.getDescription());
        updatedPlan.setName(plan.getName());
        updatedPlan.setRate(plan.getRate());
        updatedPlan.setStatus(plan.isStatus());
        updatedPlan.setTestPlan(plan.isTestPlan());
        updatedPlan.setUserLimit(plan.getUserLimit());

        // A null ID marks a new plan; reusing the existing plan's ID ties the save to that stored
        // record instead of creating a second plan with the same code.
        if (existingPlan == null) {
            updatedPlan.setPlanId(null);
        } else {
            updatedPlan.setPlanId(existingPlan.getPlanId());
        }

        Plan p = customerPlanService.updatePlan(updatedPlan);
        return new NCheckResponse<>(p, NCheckResponseStatus.SUCCESS, "Plan saved.");
    }

    /**
     * create or update Visit plan
     *
     * @param plan   Visit Plan object
     * @param delete If true, then plan will be deleted
     * @return Success is everything is fine
     */
    @Transactional
    @PostMapping("/plan/visit_plan")
    public NCheckResponse<VisitPlan> updateVisitPlan(@Validated @RequestBody VisitPlanView plan,
                                           @RequestParam(name = "delete", required = false, defaultValue = "false") boolean delete) {

        // Same code-keyed create, update or delete flow as updateCustomerPlan, applied to visit
        // plans, which carry an appointment limit instead of a user limit, test flag and default
        // blocking period.
        VisitPlan existingPlan = customerPlanService.getVisitPlan(plan.getCode(), null);

        if (existingPlan == null && delete) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Valid planID required");
        }

        if (delete) {
            // The regular plan argument is null here, so only customer use of this visit plan is
            // checked before deletion is allowed.
            boolean exists = customerPlanService.customerPlanExists(null, existingPlan);
            if (exists) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Customers already using the plan");
            }

            customerPlanService.deleteVisitPlan(existingPlan);
            return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
        }

        // Six fields are copied from the view into a new VisitPlan; the ID is then taken from the
        // existing plan, or left null to create one.
        VisitPlan updatedPlan = new VisitPlan();
        updatedPlan.setCode(plan.getCode());
        updatedPlan.setDescription(plan.getDescription());
        updatedPlan.setName(plan.getName());
        updatedPlan.setRate(plan.getRate());
        updatedPlan.setStatus(plan.isStatus());
        updatedPlan.setAppointmentLimit(plan.getAppointmentLimit());

        if (existingPlan == null) {
            updatedPlan.setPlanId(null);
        } else {
            updatedPlan.setPlanId(existingPlan.getPlanId());
        }

        // The entity returned by updateVisitPlan replaces the local object and is what the
        // response carries.
        updatedPlan = customerPlanService.updateVisitPlan(updatedPlan);
        return new NCheckResponse<>(updatedPlan, NCheckResponseStatus.SUCCESS, "Plan saved.");
    }

    /**
     * Block Plan
     *
     * @param customerid  customerid
     * @param plan_id     plan_id
     * @param blockReason Block Reason
     * @return NCheckResponse
     */
    @Transactional
    @PostMapping("/customer/{customerid}/plan/{plan_id}/blockplan")
    public NCheckResponse<CustomerPlan> blockPlan(@PathVariable long customerid,
                                                  @PathVariable long plan_id,
                                                  @RequestParam(name = "on") String on,
                                                  @RequestParam(name = "block", required = false, defaultValue = "true") boolean block,
                                                  @RequestParam(name = "reason", required = false, defaultValue = "") String blockReason) {

        // The date is parsed before the customer is checked, so a malformed date returns
        // INVALID_TIME_FORMAT even when the customer ID is also unknown.
        final Customer customer = customerService.getCustomer(customerid);

        final Date dateOn;
        try {
            // The on parameter must match DateUtil's year-month-day format; on failure the
            // ParseException text becomes the response message.
            dateOn = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, on);
        } catch (ParseException ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, ex.toString());
        }

        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Cannot find customer");
        } else {
            // The customer plan is fetched by customer and plan ID together; a null result is
            // rejected as an invalid customer plan ID before any blocking is tried.
            CustomerPlan plan = customerPlanService.getCustomerplan(customer, plan_id);
            if (plan == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid customer plan id");
            }
            //block from that date
            if (block) {
                // Blocking is routed through InvoiceService and unblocking through
                // CustomerPlanService; both take the same reason text and effective date and
                // return the updated plan or null.
                plan = invoiceService.blockCustomerPlanAndCancelAgreement(plan, blockReason, dateOn);
            } else {
                //plan unblock on the given date
                plan = customerPlanService.unblockCustomerplan(plan, blockReason, dateOn);
            }

            // A null plan from either service is reported as an invalid date. The success message
            // reads the returned plan's blocked flag, not the block parameter.
            if (plan == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid date");
            }
            return new NCheckResponse<>(plan,
                    NCheckResponseStatus.SUCCESS, "Customer plan " + (plan.isBlocked() ? "Blocked" : "Unblocked"));
        }
    }

    /**
     * Update a plan associated with customer.
     *
     * @param customerid       customerid
     * @param planid           planid
     * @param defaultBlocking  Default blocking period if customer doesn't pay bill on time
     * @param extension        Contract extension
     * @param message          Personal notification (plan related) message
     * @return Updated customer plan
     */
    @Transactional
    @PostMapping("/customer/{customerid}/plan/{planid}/")
    public NCheckResponse<CustomerPlan> updatePlan(@PathVariable long customerid,
                                                   @PathVariable long planid,
                                                   @RequestParam(value = "default_blocking", required = false, defaultValue = "-1") long defaultBlocking,
                                                   @RequestParam(value = "extension", required = false, defaultValue = "-1") long extension,
                                                   @RequestParam(value = "message", required = false, defaultValue = "") String message) {
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer ID: " + customerid);
        } else {
            CustomerPlan planToModify = customerPlanService.getCustomerplan(customer, planid);
            if (planToModify == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid plan id.");
            } else {
                // The defaults -1 and empty message mean leave unchanged. For example extension=30
                // with default_blocking omitted updates only the extension, while 0 is a real
                // value that is stored.
                if (extension >= 0) {
                    // Update extension
                    planToModify.setExtension(extension);
                }

                if (defaultBlocking >= 0) {
                    // Update default blocking
                    planToModify.setDefaultBlockingPeriod(defaultBlocking);
                }

                if (message.length() > 0) {
                    // Update message
                    planToModify.setMessage(message);
                }


                // After saving, updateCustomerStatus is called with notify false and both trailing
                // flags true, the same call made after plan changes and payment edits.
                CustomerPlan newCustomerPlan = customerPlanService.updateCustomerPlan(planToModify);
                invoiceService.updateCustomerStatus(customer, false, true, true);
                return new NCheckResponse<>(newCustomerPlan, NCheckResponseStatus.SUCCESS, "Customer plan successfully updated.");
            }
        }
    }

    /**
     * change of subscription plan of a customer. Only admin have access to change subscription plan.
     *
     * @param customerid  customerid
     * @param planCode    Plan code
     * @param licenseCount this number is license Count
     * @param visitPlanCode Plan code of visit plan
     * @return Success if everything is fine
     */
    @Transactional
    @PostMapping("/customer/{customerid}/changeplan")
    public NCheckResponse<CustomerPlan> changePlan(@PathVariable long customerid,
                                                  @RequestParam(name = "plancode") String planCode,
                                                  @RequestParam(name = "visit_plancode", required = false) String visitPlanCode,
                                                  @RequestParam(name = "license_count", required = false, defaultValue = "0") int licenseCount) {
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer ID: " + customerid);
        }
        //get the new plan
        Plan newPlan = customerPlanService.getPlan(planCode, null);
        // An unknown plan code is rejected; the visit plan code is optional and only looked up,
        // and validated, when it is present.
        if (newPlan == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No such plan.");
        }

        VisitPlan newVisitorPlan = null;
        // When visit_plancode is absent, newVisitorPlan stays null and is passed as null to
        // changeToNewPlan.
        if (visitPlanCode != null) {
            newVisitorPlan = customerPlanService.getVisitPlan(visitPlanCode, null);
            if (newVisitorPlan == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No such visitor plan.");
            }
        }

        //get current subscribed plan
        CustomerPlan currentPlan = customerPlanService.getPlanOnDate(customer, new Date());
        // The current plan is the one in force at the moment of the request; with none, or with a
        // blocked one, no change is attempted.
        if (currentPlan == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No current plan");
        }
        if (currentPlan.isBlocked()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.CURRENT_PLAN_BLOCKED, "Current plan is blocked.");
        }

        //Check if there's nothing to change
        if (currentPlan.getPlan().getCode().equals(planCode) && currentPlan.getVisitPlan() != null && currentPlan.getVisitPlan().getCode().equals(visitPlanCode)
                && currentPlan.getMaxLicenseCount() == licenseCount) {
            // The no-change shortcut needs plan code, visit plan code and license count all to
            // match and the current plan to have a visit plan. For example, same plan code and
            // license count but no current visit plan still goes on to the checks below.
            return new NCheckResponse<>(currentPlan, NCheckResponseStatus.SUCCESS, "Plan doesn't have any change change.");
        }

        //check user limit, new user limit should be greater than users of the current plan.
        long currentUserCount = personService.getNonDeletedUserCount(customer);

        //user count over new plan
        if (currentUserCount > newPlan.getUserLimit()) {
            // Equal counts pass: with 10 non-deleted users, a new plan limit of 10 is accepted and
            // a limit of 9 is refused.
            return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_PLAN_NOT_SUPPORTED, "Plan user limit is smaller than the actual user count.");
        }

        //check if control panel admin set a fixed expire date for the current plan
        if (currentPlan.getExpireAt() != null) {
            // A current plan that has an expiry date set cannot be changed through this endpoint,
            // whatever the target plan is.
            return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_PLAN_NOT_SUPPORTED, "Expire date set by NT Admin");
        }

        // An agreement that exists with any status other than CANCELLED stops the change; a null
        // status also stops it, since CANCELLED.equals(null) is false.
        PayPalAgreement payPalAgreement = invoiceService.getAgreement(customer);
        if (payPalAgreement != null && !PayPalAgreement.Status.CANCELLED.equals(payPalAgreement.getStatus())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Customer has scheduled payments. Cancel before change plan");
        }

        // The switch is made only after all checks pass; license_count defaults to 0, and the
        // customer status is refreshed only when a new customer plan came back.
        CustomerPlan newCustomerPlan = customerPlanService.changeToNewPlan(customer, newPlan, newVisitorPlan, licenseCount);
        if (newCustomerPlan != null) {
            invoiceService.updateCustomerStatus(customer, false, true, true);
            return new NCheckResponse<>(newCustomerPlan, NCheckResponseStatus.SUCCESS, "Customer was subscribed to the new plan.");
        } else {
            return new NCheckResponse<>(newCustomerPlan, NCheckResponseStatus.ERROR, "Failed to subscribe to new plan!");
        }
    }

    /**
     * create a payment record of a customer visiting invoice page
     *
     * @param customerid    customerid
     * @param payment       Payment object
     * @return Success if everything is fine
     */
    @Transactional
    @PostMapping("/customer/{customerid}/payment")
    public NCheckResponse<Payment> updatePayment(@PathVariable long customerid,
                                          @RequestBody Payment payment) {
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        } else {
            // A non-null, non-negative payment ID means edit: the payment must be found for this
            // customer, and the customer status is refreshed afterwards. A null or negative ID,
            // such as -1, adds a new payment and does not refresh the status.
            if (payment.getPaymentId() != null && payment.getPaymentId() >= 0) {
                //update payment details
                Payment existingPayment = invoiceService.getPayment(customer, payment.getPaymentId());
                if (existingPayment == null) {
                    return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid payment id");
                } else {
                    payment = invoiceService.updatePayment(customer, payment, existingPayment);
                    invoiceService.updateCustomerStatus(customer, false, true, true);
                }
            } else {
                //add new payment for the customer
                payment = invoiceService.addPayment(customer, payment);
            }
            return new NCheckResponse<>(payment, NCheckResponseStatus.SUCCESS, "Get payments is success.");
        }
    }

    /**
     * delete a custom payment record of a customer visiting invoice page
     *
     * @param customerid    customerid
     * @return Success if everything is fine
     */
    @Transactional
    @DeleteMapping("/customer/{customerid}/payment/last")
    public NCheckResponse<Payment> deleteLastPayment(@PathVariable long customerid) {
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        } else {
            // The second argument to getLastPayment is true here. When no payment is found nothing
            // is deleted but SUCCESS is still returned; each call removes at most one payment.
            Payment lastPayment = invoiceService.getLastPayment(customer, true);
            if (lastPayment != null) {
                invoiceService.deletePayment(lastPayment);
            }
            return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "DELETE payments is success.");
        }
    }

    /**
     * mark a customer payment record as completed on visiting invoice page
     *
     * @param customerid    customerid
     * @return Success if everything is fine
     */
    @Transactional
    @PostMapping("/customer/{customerid}/payment/{id}")
    public NCheckResponse<Payment> payBill(@PathVariable long customerid,
                                           @PathVariable long id,
                                           @RequestParam(value = "paidat", required = true) String paidAt,
                                           @RequestParam(value = "transactionid", required = true) String transactionId
    ) {

        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        } else {
            if(paidAt != null && paidAt.length() >= 0 ) {

                try {
                    // paidat is parsed as a year-month-day date and used with the transaction ID
                    // to complete the payment; a null result from markPaymentComplete is reported
                    // as an invalid incomplete payment ID.
                    java.util.Date paidAtDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, paidAt);
                    Payment completedPayment = invoiceService.markPaymentComplete(customer, paidAtDate,
                            transactionId, id);

                    if(completedPayment == null) {
                        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid incompleted payment id");
                    } else {
                        return new NCheckResponse<>(completedPayment, NCheckResponseStatus.SUCCESS,
                                "Payment marked as completed");
                    }
                } catch (ParseException ex) {
                    return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, ex.toString());
                }
            } else {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT ,"Invalid paid date");
            }
        }
    }

    @Transactional
    @PostMapping("/customer/{customerid}/bill")
    public NCheckResponse<Payment> getBillView(@PathVariable long customerid) {
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        }

        return null;
    }

    /**
     * update payment details for a customer on visiting invoice page
     *
     * @param customerid     customerid
     * @param id             payment id
     * @param paymentDetail  payment details
     * @return Success if everything is fine
     */
    @Transactional
    @PostMapping("/customer/{customerid}/payment/{id}/paymentdetail")
    public NCheckResponse<PaymentDetail> updatePaymentDetails(@PathVariable long customerid,
                                                       @PathVariable long id,@RequestBody PaymentDetail paymentDetail) {
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        } else {
            Payment existingPayment = invoiceService.getPayment(customer, id);
            if (existingPayment == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find payment");
            } else {
                // The customer plan ID is read from the posted detail and fetched again for this
                // customer; the stored plan then replaces the posted one, so the detail is saved
                // with the stored plan.
                CustomerPlan plan = customerPlanService.getCustomerplan(customer, paymentDetail.getCustomerplan().getCustomerPlanId());
                if (plan == null) {
                    return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid customer plan id.");
                }
                paymentDetail.setCustomerplan(plan);
                // An ID of 0 or more means edit: the stored detail must exist and its payment must
                // equal the payment found above, else the request is rejected. A null or negative
                // ID adds a new detail to that payment.
                if (paymentDetail.getPaymentDetailId() != null && paymentDetail.getPaymentDetailId() >= 0) {
                    //update a paymetndetail
                    PaymentDetail pd = invoiceService.getPaymentDetail(paymentDetail.getPaymentDetailId());
                    if (pd == null || !pd.getPayment().equals(existingPayment)) {
                        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid payment detail id.");
                    } else {
                        paymentDetail = invoiceService.updatePaymentDetail(paymentDetail, pd);
                    }
                } else {
                    //new payment detail
                    paymentDetail = invoiceService.addPaymentDetail(existingPayment, paymentDetail);
                }
                return new NCheckResponse<>(paymentDetail, NCheckResponseStatus.SUCCESS, "Add/Update payment details is success.");
            }
        }
    }
    /**
     * delete payment details for a customer on visiting invoice page
     *
     * @param customerid     customerid
     * @param id             payment id
     * @param paymentdetailid Payment detail id
     * @return Success if everything is fine
     */
    @Transactional
    @DeleteMapping("/customer/{customerid}/payment/{id}/paymentdetail/{paymentdetailid}")
    public NCheckResponse<Object> deletePaymentDetails(@PathVariable long customerid,
                                                       @PathVariable long id,
                                                       @PathVariable long paymentdetailid) {
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        } else {
            Payment existingPayment = invoiceService.getPayment(customer, id);
            if (existingPayment == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find payment");
            } else {
                // Same ownership rule as in updatePaymentDetails: the detail must exist and belong
                // to the payment resolved from this customer and payment ID, so a detail of
                // another payment cannot be deleted through this URL.
                PaymentDetail pd = invoiceService.getPaymentDetail(paymentdetailid);
                if (pd == null || !pd.getPayment().equals(existingPayment)) {
                    return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid payment detail id.");
                } else {
                    invoiceService.deletePaymentDetail(pd);
                }
            }
            return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Get payment details is success.");
        }
    }

    /**
     * update promotion for plan
     *
     * @param   planPromotion       Plan promotion
     * @return  Success if everything is fine
     */
    @PostMapping("promotion")
    public NCheckResponse<PlanPromotion> updatePlanPromotions(@RequestBody PlanPromotion planPromotion) {
        PlanPromotion updatePromotion;

        // The plan in the body is used only for its code; the stored plan fetched by that code is
        // what gets attached to the promotion.
        if(planPromotion.getPlan() == null || planPromotion.getPlan().getCode() == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        // Find plan
        Plan plan = customerPlanService.getPlan(planPromotion.getPlan().getCode(), null);
        if(plan == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        // A promotion ID selects an existing promotion to overwrite and must be found; without one
        // a new promotion gets a random 10-character alphanumeric code. Existing promotions keep
        // their code.
        if(planPromotion.getPromotionId() != null) {
            updatePromotion = customerPlanService.getPlanPromotion(planPromotion.getPromotionId());
            if(updatePromotion == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        else {
            // New promotion
            updatePromotion = new PlanPromotion();
            updatePromotion.setPromotionCode(CryptoUtil.getRandomAlphaNumericString(10));
        }

        // Set members
        updatePromotion.setPlan(plan);
        // Start, end, expression, title and description are copied exactly as posted, null values
        // included, on both create and edit.
        updatePromotion.setStart(planPromotion.getStart());
        updatePromotion.setEnd(planPromotion.getEnd());
        updatePromotion.setExpression(planPromotion.getExpression());
        updatePromotion.setTitle(planPromotion.getTitle());
        updatePromotion.setDescription(planPromotion.getDescription());

        // Save promotion
        return new NCheckResponse<>(customerPlanService.updatePlanPromotion(updatePromotion), NCheckResponseStatus.SUCCESS);
    }

    /**
     * Send IPN Paypal JSON data to customer.
     *
     * @param customerId - Customer ID
     * @param paymentId - Local payment ID
     * @param email     Email address to send notification
     * @return Just status code
     */
    @PostMapping("/customer/{customerId}/payment/{paymentId}/notify")
    public NCheckResponse<Void> sendIPNPaymentNotification(@PathVariable long customerId,
                                                           @PathVariable long paymentId,
                                                           @RequestParam(name = "email", required = false) String email) {
        Customer customer = customerService.getCustomer(customerId);
        if(customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        }

        Payment existingPayment = invoiceService.getPayment(customer, paymentId);
        if (existingPayment == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid payment id");
        }

        // Only a completed payment that carries an IPN message can be sent; the message is then
        // read again by its ID to get the stored JSON.
        if (!existingPayment.isCompleted() || existingPayment.getIpnMessage() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Payment not complete or IPN not available!");
        }
        else {
            // Valid payment - send it
            if(existingPayment.getIpnMessage() != null) {
                IPNMessage ipnMessage = invoiceService.getIpnMessage(existingPayment.getIpnMessage().getMessageId());
                if(ipnMessage == null) {
                    return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid IPN message id");
                }

                    if(ipnMessage.getIpnJson() != null) {
                        ObjectMapper mapper = new ObjectMapper();
                        // Jackson's convertValue turns the stored IPN JSON into a map of strings,
                        // the form sendPaypalPaymentNotification takes.
                        Map<String, String> ipnMap = mapper.convertValue(ipnMessage.getIpnJson(), new TypeReference<Map<String, String>>(){});

                        // The optional email parameter is passed through as given, including null
                        // when it is omitted.
                        invoiceService.sendPaypalPaymentNotification(customer, existingPayment, ipnMap, email);
                    } else {
                        LoggerUtil.logError(TAG, "Ipn Message Map null");
                    }
            } else {
                LoggerUtil.logError(TAG, "Ipn Message null");
            }
        }

        // A stored IPN message without JSON is only logged, so the endpoint still answers SUCCESS
        // in that case.
        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
    }

    @PostMapping("/signup/{signupcustomerid}/changeemail")
    public NCheckResponse<SignupCustomer> changeEmail(@PathVariable long signupcustomerid,
                                                      @RequestParam(value = "email", required = true) String email) {
        //check if already exists a customer with the email. If so, return error
        Customer customer = customerService.findByEmail(email);
        // An email already owned by a registered customer is refused before the sign-up record is
        // even loaded.
        if (customer != null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Customer already exists with the same email");
        }

        SignupCustomer signupCustomer = customerService.getSignupCustomerById(signupcustomerid);
        if (signupCustomer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid signupCustomer id");
        } else {
            // The email is set on the entity and also passed to updateSignupCustomerEmail, whose
            // returned record is the payload.
            signupCustomer.setEmail(email);
            signupCustomer = customerService.updateSignupCustomerEmail(signupCustomer, email);
        }
        return new NCheckResponse<>(signupCustomer, NCheckResponseStatus.SUCCESS, "Signup customer email updated");
    }

    /**
     * Resend verification mail to user
     *
     * @param signupcustomerid  Sign-up user id.
     * @param request           Request.
     * @return Success if everything is fine.
     */
    @Transactional
    @PostMapping("/signup/{signupcustomerid}/resend")
    public NCheckResponse<Boolean> sendVerificationEmail(@PathVariable long signupcustomerid, HttpServletRequest request) {
        SignupCustomer signupCustomer = customerService.getSignupCustomerById(signupcustomerid);
        if (signupCustomer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid signupCustomer id");
        } else {
            // The current HTTP request is handed to the service along with the sign-up record; the
            // boolean result picks SUCCESS or ERROR and is also returned as the payload.
            boolean value = customerService.sendVerificationEmail(signupCustomer, request);
            if(value) {
                return new NCheckResponse<>(value, NCheckResponseStatus.SUCCESS, "Notified to the user");
            } else {
                return new NCheckResponse<>(value, NCheckResponseStatus.ERROR, "Failed to send email");
            }
        }
    }

    /**
     * Delete signup customer - the one who has not yet verified email
     * @param signupcustomerid  Signup customer ID
     * @return Success if everything is fine
     */
    @DeleteMapping("/signup/{signupcustomerid}")
    public NCheckResponse<Boolean> deleteSignupCustomer(@PathVariable long signupcustomerid) {
        SignupCustomer signupCustomer = customerService.getSignupCustomerById(signupcustomerid);
        if (signupCustomer == null) {
            return new NCheckResponse<>(false, NCheckResponseStatus.ERROR, "Invalid signupCustomer id");
        }

        // Existence is checked with a lookup first; the delete itself is then done by ID.
        customerService.deleteSignupCustomer(signupcustomerid);
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Notified to the user");
    }

    /**
     * delete all application logs before a date. This is used to remove all logs from server.
     *
     * @param date Date in year-month-day format
     * @return Success if everything is fine
     */
    @DeleteMapping("/logs/{date}")
    public NCheckResponse<Long> deleteOldLogs(@PathVariable String date) {
        final Date on;
        try {
            // The path segment must be a year-month-day date; a malformed one is logged and
            // returns ERROR before anything is deleted.
            on = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, date);
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date format", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
        }

        // The number returned by deleteLogsBefore for that date is what the response carries.
        long number = applicationLogService.deleteLogsBefore(on);
        LoggerUtil.log(TAG, "Application logs before " + on.toString() + " are deleted!");
        return new NCheckResponse<>(number, NCheckResponseStatus.SUCCESS, "logs are deleted.");
    }

    /**
     * Deleting event logs before a date. Only the date is validated; the operation is not allowed.
     *
     * @param date Date in year-month-day format
     * @return Operation not allowed, or error on invalid date
     */
    @Transactional
    @DeleteMapping("/eventlogs/{date}")
    public NCheckResponse<Void> deleteEventLogsBefore(@PathVariable String date) {
        try {
            DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, date);
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date format", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
        }

        customerService.getCustomer(1L);

        return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "deleted.");
    }

    // Starts a de-duplication job over a whole customer's authentication data unless a
    // DE_DUPLICATE job for that customer is still pending, and returns the new job ID.
    @PostMapping("authenticationdata/de_duplicate/customer/{customerId}")
    public NCheckResponse<String> deDuplicateCustomer(@PathVariable Long customerId) {
        Customer customer = customerService.getCustomer(customerId);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer  id");
        }
        // Check if de-duplication is in-progress for this customer
        if (customerService.hasPendingCustomerJobs(customer, CustomerJob.CustomerJobType.DE_DUPLICATE)) {
            // A repeated request while such a job is pending gets IN_PROGRESS with no job ID, so
            // this endpoint starts no second DE_DUPLICATE job for the customer.
            return new NCheckResponse<>(null, NCheckResponseStatus.IN_PROGRESS, "");
        }

        // The 10-character random job ID is stored on the CustomerJob before AuthenticationService
        // gets it, so the same ID can later be used with the cancel endpoint.
        String jobId = CryptoUtil.getRandomAlphaNumericString(10);
        LoggerUtil.log(TAG, "Starting initializing job: " + jobId);

        CustomerJob customerJob = customerService.createCustomerJob(customer, CustomerJob.CustomerJobType.DE_DUPLICATE, jobId);

        authenticationService.deDuplicate(customer, customerJob);

        return new NCheckResponse<>(jobId, NCheckResponseStatus.SUCCESS, "Initialization started");
    }

    /**
     * De-duplicate person's authentication data
     * @param personId  Person ID
     * @return Process job ID
     */
    @PostMapping("authenticationdata/de_duplicate/person/{personId}")
    public NCheckResponse<String> deDuplicatePerson(@PathVariable Long personId) {
        Person existingPerson = personService.getPerson(personId);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        // The pending-job check is per customer and per DE_DUPLICATE_PERSON type, so while one
        // person's job is pending, de-duplication for another person of the same customer is
        // refused too.
        if (customerService.hasPendingCustomerJobs(existingPerson.getCustomer(), CustomerJob.CustomerJobType.DE_DUPLICATE_PERSON)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.IN_PROGRESS, "");
        }

        String jobId = CryptoUtil.getRandomAlphaNumericString(10);
        LoggerUtil.log(TAG, "Starting initializing job: " + jobId);

        // The customer is fetched again through CustomerService for the de-duplication call, while
        // the job is created against the person's customer reference directly.
        Customer customer = customerService.getCustomer(existingPerson.getCustomer().getCustomerId());
        CustomerJob customerJob = customerService.createCustomerJob(existingPerson.getCustomer(), CustomerJob.CustomerJobType.DE_DUPLICATE_PERSON, jobId);

        authenticationService.deDuplicate(customer, existingPerson, customerJob);

        return new NCheckResponse<>(jobId, NCheckResponseStatus.SUCCESS, "Initialization started");
    }

    /**
     * Re-enroll authentication data for person
     * @param person_id Person ID
     * @return EnrollView
     */
    @PostMapping("authenticationdata/reload/person/{person_id}")
    public NCheckResponse<EnrollView> reloadAuthenticationDataPerson(@PathVariable long person_id) {
        Person existingPerson = personService.getPerson(person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }
        Customer customer = customerService.getCustomer(existingPerson.getCustomer().getCustomerId());

        // Calls deleteAndReload for one person and returns its EnrollView; unlike the
        // customer-wide reloads, no CustomerJob is created.
        EnrollView response = authenticationService.deleteAndReload(customer, existingPerson);
        return new NCheckResponse<>(response, NCheckResponseStatus.SUCCESS, "Reloaded");
    }

    /**
     * Re-enroll authentication data for customer
     * @param customer_id   Customer ID
     * @param faceQuality   Face quality
     * @param faceConfidence    Face confidence
     * @param cleanupRecords    Clean up records
     * @return Job ID
     */
    @PostMapping("authenticationdata/reload/customer/{customer_id}")
    public NCheckResponse<String> reloadAuthenticationDataCustomer(@PathVariable long customer_id,
                                          @RequestParam(value = "face_quality", required = false, defaultValue = "-1") long faceQuality,
                                          @RequestParam(value = "face_confidence", required = false, defaultValue = "-1") long faceConfidence,
                                          @RequestParam(value = "cleanup", required = false, defaultValue = "false") boolean cleanupRecords) {
        Customer customer = customerService.getCustomer(customer_id);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer  id");
        }

        // This job ID has 5 characters, shorter than the 10 used for de-duplication jobs; no
        // pending-job check is made before creating it.
        String jobId = CryptoUtil.getRandomAlphaNumericString(5);
        LoggerUtil.log(TAG, "Starting Initializing job: " + jobId);

        CustomerJob customerJob = customerService.createCustomerJob(customer, CustomerJob.CustomerJobType.RE_EXTRACT_ENROLLMENT, jobId);
        // The -1 defaults for face quality and face confidence, and the cleanup flag, are
        // forwarded unchanged for deleteExtractAndEnroll to interpret.
        authenticationService.deleteExtractAndEnroll(customer, customerJob, faceQuality, faceConfidence, cleanupRecords);

        return new NCheckResponse<>(jobId, NCheckResponseStatus.SUCCESS, "Initialization started");
    }

    // Starts RE_EXTRACT_ENROLLMENT for one page of the customers assigned to a consumer group; a
    // larger group needs further calls with later page_no values.
    @PostMapping("authenticationdata/reload/customer/")
    public NCheckResponse<String> reloadAuthenticationDataMultipleCustomers(@RequestParam("from_group") Integer from_group, //ConsumerGroup
                                          @RequestParam(value = "face_quality", required = false, defaultValue = "-1") long faceQuality,
                                          @RequestParam(value = "face_confidence", required = false, defaultValue = "-1") long faceConfidence,
                                          @RequestParam(value = "cleanup", required = false, defaultValue = "false") boolean cleanupRecords,
                                          @RequestParam("page_no") int page_no,
                                          @RequestParam("page_size") int page_size) {
        ConsumerGroup fromGroup = customerService.getConsumerGroup(from_group);
        if (fromGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CLUSTER_GROUP, "Invalid consumer group label");
        }

        // page_no is zero-based as in Spring Data: for example page_no=2 with page_size=50 covers
        // the group's customers at positions 100 to 149.
        PageRequest pageRequest = PageRequest.of(page_no, page_size);
        Page<Customer> customers = customerService.getCustomers(fromGroup, pageRequest);
        String jobId = CryptoUtil.getRandomAlphaNumericString(5);
        // getTotalElements counts the whole group, not just this page, so a page past the end
        // passes this check and simply starts no jobs.
        if(customers.getTotalElements() == 0) {
            return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "No customers in the selected consumer group");
        }
        // Each customer on the page gets its own CustomerJob, but all of them share the one job ID
        // made above, which is what the caller gets back.
        customers.forEach(customer->{
            LoggerUtil.log(TAG, "Starting Initializing job: " + jobId);
            CustomerJob customerJob = customerService.createCustomerJob(customer, CustomerJob.CustomerJobType.RE_EXTRACT_ENROLLMENT, jobId);
            authenticationService.deleteExtractAndEnroll(customer, customerJob, faceQuality, faceConfidence, cleanupRecords);


        });

        return new NCheckResponse<>(jobId, NCheckResponseStatus.SUCCESS, "Initialization started");
    }

    /**
     * Delete nCheck records from server
     * @param customer_id   Customer ID
     * @param server_id     Server ID (-1 - all)
     * @return Job ID
     */
    @PostMapping("authenticationdata/delete/customer/{customer_id}")
    public NCheckResponse<String> deleteAuthenticationDataCustomer(
            @PathVariable long customer_id,
            @RequestParam(value = "server_id", required = false, defaultValue = "-1") int server_id) {
        Customer customer = customerService.getCustomer(customer_id);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer  id");
        }

        ConsumerInstance consumerInstance = null;
        // Only a positive server_id names a single consumer instance, which must exist; -1 or 0
        // leaves it null, the value passed for deleting on all servers.
        if (server_id > 0) {
            consumerInstance = customerService.getConsumerInstance(server_id);
            if (consumerInstance == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CONSUMER_ID, "Server id for consumer is invalid");
            }
        }

        String jobId = CryptoUtil.getRandomAlphaNumericString(5);
        LoggerUtil.log(TAG, "Starting Initializing job: " + jobId);
        CustomerJob customerJob = customerService.createCustomerJob(customer, CustomerJob.CustomerJobType.DELETE, jobId);
        authenticationService.deleteRecordsOnServer(customer, consumerInstance, customerJob);

        return new NCheckResponse<>(jobId, NCheckResponseStatus.SUCCESS, "Deletion started");
    }

    // Switches a customer onto the matching server and assigns a consumer group, or clears the
    // group when group_id is not positive.
    @PostMapping("authenticationdata/switch/customer/{customer_id}")
    public NCheckResponse<Customer> switchMatchingServer(
            @PathVariable long customer_id,
            @RequestParam(value = "group_id", required = false, defaultValue = "-1") int group_id)
    {
        Customer customer = customerService.getCustomer(customer_id);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer  id");
        }

        ConsumerGroup consumerGroup = null;
        if (group_id > 0) {
            consumerGroup = customerService.getConsumerGroup(group_id);
            if (consumerGroup == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CLUSTER_GROUP, "Group id for cluster is invalid");
            }
        }

        // setUseNServer(true) is set whatever the group; both fields are written before one
        // updateCustomer call, and the saved customer it returns is the payload.
        customer.setUseNServer(true);
        customer.setConsumerGroup(consumerGroup);
        customer = customerService.updateCustomer(customer);

        return new NCheckResponse<>(customer, NCheckResponseStatus.SUCCESS, "Reloaded");
    }

    // Cancels the CustomerJob found by customer and job ID string; an unknown pair returns
    // INVALID_PARAMETERS. Since the multi-customer reload gives every job the same ID, each of
    // those jobs is cancelled with its own customer ID.
    @PostMapping("customer/{customerId}/job/{jobId}/cancel")
    public NCheckResponse<Boolean> cancelJob(
            @PathVariable long customerId,
            @PathVariable String jobId) {
        Customer customer = customerService.getCustomer(customerId);

        CustomerJob customerJob = customerService.getCustomerJob(customer, jobId);
        if (customerJob == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
        }

        customerService.cancelCustomerJob(customerJob);

        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Customer job cancelled");
    }

    // Values accepted by the testcase parameter of runTestMethods and listed by getTestMethods;
    // Spring binds the request text to a constant by name, for example testcase=UPDATE_CUSTOMERS.
    private enum Testcases {
        LICENSING,
        UPDATE_CUSTOMERS,
        DELETE_OLD_UNIDENTIFIED,
        DELETE_OLD_EVENTLOG,
    }

    @GetMapping("/test")
    public NCheckResponse<List<Testcases>> getTestMethods() {
        // The constants are returned in declaration order.
        return new NCheckResponse<>(Arrays.asList(Testcases.values()), NCheckResponseStatus.SUCCESS, "Get testcases");
    }

    // Runs a test identification for a customer, either against a stored authentication record,
    // using its image or its template and its modality, or against an uploaded face image.
    @PostMapping("/test/identification/{customer_id}")
    public NCheckResponse<AuthenticationResult<Person>> identifyPerson(@PathVariable long customer_id,
                                                                       @RequestParam(value = "auth_id", required = false, defaultValue = "-1") long authentication_id,
                                                                       @RequestParam(value = "use_image", required = false, defaultValue = "true") boolean useImage,
                                                                       @RequestParam(value = "imagefile", required = false) MultipartFile faceImage) {

        Customer customer = customerService.getCustomer(customer_id);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer  id");
        }

        // Face is the default modality; it is replaced only when a stored authentication record is
        // used.
        BiometricType biometricType = BiometricType.face;
        IdentificationData identificationData;
        // With a positive auth_id any upload is ignored; use_image picks the stored image, passed
        // as image bytes, or the stored template, passed as template bytes, both filed under the
        // record ID as a string name.
        if (authentication_id > 0) {
            AuthenticationData authenticationData = authenticationService.getAuthenticationData(customer, authentication_id);
            if (authenticationData == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid authentication data  id");
            }
            if (useImage) {
                // Get stored image
                byte[] data = fileDataService.getFile(customer, FileDataDirectory.AUTHENTICATION_IMAGE, String.valueOf(authentication_id));
                identificationData = new IdentificationData(data, null);
            } else {
                // Get template
                byte[] data = fileDataService.getFile(customer, FileDataDirectory.AUTHENTICATION_TEMPLATE, String.valueOf(authentication_id));
                identificationData = new IdentificationData(null, data);
            }

            biometricType = authenticationData.getModality();
        } else {
            // Without auth_id an uploaded imagefile is required; a failed byte read returns ERROR.
            if (faceImage == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid image");
            }
            try {
                byte[] identificationImage = faceImage.getBytes();
                identificationData = new IdentificationData(identificationImage, null);
            } catch (IOException e) {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid image");
            }
        }

        // Use same identification far as settings
        int identificationFar = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.RECOGNITION_ACCURACY));

        // The value passed to identify comes from the customer's RECOGNITION_ACCURACY setting
        // parsed with Integer.parseInt; a non-numeric value would throw NumberFormatException
        // before identify runs. The fourth argument is null.
        AuthenticationResult<Person> authResult = authenticationService.identify(customer, identificationData, biometricType, null, identificationFar);

        return new NCheckResponse<>(authResult, NCheckResponseStatus.SUCCESS, "");
    }

    /**
     * run the passed test cases.
     *
     * @param testcase run a test case
     * @param param    Test case parameter (customer ID where needed)
     * @return Result message
     */
    @PostMapping("/test")
    public NCheckResponse<String> runTestMethods(@RequestParam(name = "testcase") Testcases testcase,
                                                    @RequestParam(name = "param", required = false) String param) {
        // Any exception inside the switch, such as Long.parseLong throwing on a missing or
        // non-numeric param, is caught and answered with INVALID_PARAMETERS and "Invalid
        // testcase!".
        try {
            LoggerUtil.log(TAG, "Executing test method" + testcase + "  " + param);

            switch (testcase) {
                // UPDATE_CUSTOMERS ignores param and calls blockDueCustomers with false.
                case UPDATE_CUSTOMERS: {
                    invoiceService.blockDueCustomers(false);
                }
                break;

                // The two cleanup cases read param as a customer ID; an unknown ID returns
                // INVALID_PARAMETERS before any data is removed.
                case DELETE_OLD_UNIDENTIFIED: {
                    Customer customer = customerService.getCustomer(Long.parseLong(param));
                    if (customer == null) {
                        return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
                    }

                    authenticationService.deleteOldUnIdentifiedData(customer);
                }
                break;

                case DELETE_OLD_EVENTLOG: {
                    Customer customer = customerService.getCustomer(Long.parseLong(param));
                    if (customer == null) {
                        return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
                    }

                    eventService.cleanupOldEventIdData(customer);
                }
                break;
            }
        } catch (Exception ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid testcase!");
        }

        // The same success message is returned for every test case that finishes without an
        // exception.
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "test case is running!");
    }

    /**
     * mail type that will be checked in test case
     */
    public enum MailType {
        SIGNUP,
        PAYMENT,
        TEST,
    }

    /**
     * checking whether sending email works
     *
     * @param to          toAddress
     * @param subject     emailSubject
     * @param type        type of mail to be sent: SIGNUP, PAYMENT or TEST
     * @return Success if everything is fine
     */
    @GetMapping("/system_settings/send_test_mail")
    public NCheckResponse<Void> checkSendingMails(@RequestParam(name = "to") String to,
                                                  @RequestParam(name = "subject") String subject,
                                                  @RequestParam(name = "type", required = false, defaultValue = "TEST") MailType type) {
        try {
            // The model starts with reseller data from TemplateDataService and the local host
            // name, both available to either template; PAYMENT then adds fixed sample transaction
            // and invoice values.
            Map<String, Object> model = new HashMap<>();
            //put reseller data
            templateDataService.setResellerDataToEmailWithSysAdmin(model);
            // InetAddress.getLocalHost may throw UnknownHostException; like any template error, it
            // is caught below and turned into an ERROR response.
            model.put("server",InetAddress.getLocalHost().getHostName());
            String htmlText = null;
            switch (type) {
                case PAYMENT: {
                    model.put("f_name", "TestFirst");
                    model.put("l_name", "TestLast");
                    model.put("txn_id", "TRAXZ");
                    model.put("item", "test_item");

                    model.put("paymentDetails", new ArrayList<>());
                    model.put("curr", "EUR");
                    model.put("amt", 242);

                    //for invoice
                    model.put("invoice_amount", 100);
                    model.put("customer_name", "Test Customer");
                    model.put("company", "Test Company");
                    model.put("customer_address", "Test Address");
                    model.put("tax_rate", 12);
                    model.put("tax_amount", 2314);
                    model.put("vat_number", 23432432);
                    model.put("date", DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, new Date()));
                    model.put("paymentReference", "TEST2343254");
                    // The sample model is rendered through FreeMarker into the HTML body; a
                    // rendering failure lands in the catch below.
                    htmlText = FreeMarkerTemplateUtils.processTemplateIntoString(freemarkerConfiguration.getTemplate("payment_verification.ftl"), model);
                }
                break;

                // SIGNUP shares the TEST branch, so both send the test_email.ftl body.
                case SIGNUP:
                case TEST: {
                    htmlText = FreeMarkerTemplateUtils.processTemplateIntoString(freemarkerConfiguration.getTemplate("test_email.ftl"), model);
                }
                break;
            }

            // One email recipient with the given address receives the request's subject as title
            // and the rendered HTML; SUCCESS here only means the queue call returned without an
            // exception.
            RecipientView recipientView = new RecipientView();
            recipientView.setEmail(to, null, "sender@mail.example");

            notificationService.queueAdminEmailNotification(subject,
                    htmlText,
                    NotificationMessage.MessageFormat.HTML,
                    null,
                    null,
                    Collections.singletonList(recipientView));
        } catch (Exception e) {
            LoggerUtil.logError(TAG, "Failed to send mail!", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to send mail!");

        }

        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Check the mailbox!");
    }

    // Runs one scheduled job on demand, picked by name ignoring case; for example
    // SEND_ADMIN_REPORT runs sendScheduledAdminReports(true), and any other name returns ERROR
    // without running anything.
    @GetMapping("/system_settings/force_run_schedule_task")
    public NCheckResponse<Boolean> runScheduledTask(@RequestParam(name = "method_name", required = true) String methodName) {
        if (methodName.equalsIgnoreCase("delete_old_eventlogs")) {
            eventService.deleteOldEventDataAsync();
        } else if (methodName.equalsIgnoreCase("send_admin_report")) {
            reportScheduleService.sendScheduledAdminReports(true);
        } else if (methodName.equalsIgnoreCase("update_customer_statistics")) {
            reportScheduleService.updateCustomerStatistics();
        } else if (methodName.equalsIgnoreCase("send_customer_feedback_email")) {
            reportScheduleService.sendCustomerFeedbackEmail();
        } else {
            return new NCheckResponse<>(false, NCheckResponseStatus.ERROR, "Invalid parameter");
        }

        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Schedule task run");
    }

    @PostMapping("/system_settings/free_log_expiration/{months}")
    public NCheckResponse<Long> setFreeAccountEventlogExpiration(@PathVariable long months) {
        // Values of 13 or more are stored: for example 12 is refused, and 13 is saved as the
        // string "13" under FREE_ACCOUNT_EVENTLOG_EXPIRE_TIME.
        if (months < 13) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Months should be greater than 13");
        }
        systemSettingsService.setSetting(SystemSetting.SystemSettingKey.FREE_ACCOUNT_EVENTLOG_EXPIRE_TIME, String.valueOf(months));
        return new NCheckResponse<>(months, NCheckResponseStatus.SUCCESS, "Success");
    }

    /**
     * Update admin report settings (schedule and email to send)
     *
     * @param day   Day of the week
     * @param value Email address where to send admin report
     * @return Settings saved
     */
    @PostMapping("/system_settings/admin_report")
    public NCheckResponse<Void> setAdminReportSchedule(@RequestParam(name = "day", required = true) int day,
                                                       @RequestParam(name = "maillist", required = false, defaultValue = "") String value) {
        // Day must be 1 to 7 inclusive; on success both the day and the mail list are written, and
        // an omitted maillist stores an empty string.
        if (day > 0 && day <= 7) {
            //system setting update admin report
            systemSettingsService.setSetting(SystemSetting.SystemSettingKey.ADMIN_REPORT_DAY, String.valueOf(day));
            systemSettingsService.setSetting(SystemSetting.SystemSettingKey.STATISTICS_CC, value);
            return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Settings saved");
        } else {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Day should be 1-7");
        }
    }

    /**
     * update/save custom setting for user management.
     *
     * @param customerid customerid
     * @param key key string
     * @param value value of key
     * @return NCheckResponse
     */
    @PostMapping("customer/{customerid}/settings/{key}/{value}/")
    public NCheckResponse<CustomConfigParam> updateSettings(@PathVariable long customerid,
                                                    @PathVariable CustomConfigParamKey key,
                                                    @PathVariable String value) {
        // key must name a CustomConfigParamKey constant, and value is a single path segment, so it
        // cannot contain a slash.
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer  id");
        }
        return new NCheckResponse<>(systemSettingsService.updateCustomSetting(key, value, customer), NCheckResponseStatus.SUCCESS, "Update custom setting ok");
    }

    /**
     * reset custom settings for the  user management.
     *
     * @param customerid customerid
     * @param key key string
     * @return NCheckResponse
     */
    @PostMapping("customer/{customerid}/settings/reset/{key}")
    public NCheckResponse<CustomConfigParam> resetSettings(@PathVariable long customerid,
                                @PathVariable CustomConfigParamKey key) {
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer  id");
        }
        // Resetting one key is done as an update with a null value, leaving the meaning of null to
        // updateCustomSetting.
        return new NCheckResponse<>(systemSettingsService.updateCustomSetting(key, null, customer),
                NCheckResponseStatus.SUCCESS, "Reset custom setting ok");
    }

    /**
     * reset all custom settings for the  user management.
     *
     * @param customerid customerid
     * @return NCheckResponse
     */
    @PostMapping("customer/{customerid}/settings/reset/all")
    public NCheckResponse<Void> resetSettings(@PathVariable long customerid) {
        // Spring prefers the literal segment, so a request to settings/reset/all reaches this
        // method rather than the single-key reset with key "all".
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer  id");
        }
        // All of the customer's custom settings are reset in one resetCustomSettings call rather
        // than key by key.
        systemSettingsService.resetCustomSettings(customer);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Reset custom settings ok");
    }

    /**
     * Updates system administrator details
     *
     * @param sysAdmin System administrator to create or update
     */
    @PostMapping("/system_admin")
    public NCheckResponse<SysAdmin> updateSysAdmin(@Validated @RequestBody SysAdmin sysAdmin) {
        if (sysAdmin == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Empty system admin bodyt");
        }
        // Values are truncated first; the email must then be non-null and pass
        // Validator.validateEmail, otherwise INVALID_EMAIL is returned.
        sysAdmin.truncateValues();
        if (sysAdmin.getEmail() != null && Validator.validateEmail(sysAdmin.getEmail())) {
            //check if user has email address
            OAuth2User user = oAuth2UserService.getOAuth2User(sysAdmin.getEmail(), null);
            if (user != null) {
                if (user.getCurrentSysAdmin() != null) {
                    if (sysAdmin.getSysAdminId() == null) {
                        return new NCheckResponse<>(null,
                                NCheckResponseStatus.INVALID_EMAIL, "Email already taken by another sysadmin email!");
                    } else {
                        if (!user.getCurrentSysAdmin().equals(sysAdmin)) {
                            return new NCheckResponse<>(null,
                                    NCheckResponseStatus.INVALID_EMAIL, "Email already taken by another sysadmin email!");
                        }
                    }
                }
            }

            // A supplied ID must exist; this check comes after the email checks, so a taken email
            // is reported before an unknown ID.
            if (sysAdmin.getSysAdminId() != null) {
                SysAdmin existingAdmin = sysAdminService.getSysAdmin(sysAdmin.getSysAdminId());
                if (existingAdmin == null) {
                    return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Sys admin ID invalid");
                }
            }

            // The admin is saved first and the login user is linked to its email afterwards; the
            // object returned by that second call is the payload.
            sysAdmin = sysAdminService.updateSysAdmin(sysAdmin);

            sysAdmin = oAuth2UserService.updateOAuth2UserForSysAdmin(sysAdmin, sysAdmin.getEmail());
            return new NCheckResponse<>(sysAdmin, NCheckResponseStatus.SUCCESS, "Successfully get system admins!");
        } else {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_EMAIL, "Invalid email!");
        }
    }

    @DeleteMapping("/system_admin/{sys_admin_id}")
    public NCheckResponse<Void> deleteSysAdmin(@PathVariable Long sys_admin_id, Authentication auth) {
        // The caller's own sysadmin is resolved from the Authentication, and a request to delete
        // that same ID is refused.
        SysAdmin sysAdmin = oAuth2UserService.getOAuth2SysAdmin(auth);
        if (sysAdmin.getSysAdminId().equals(sys_admin_id)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Cannot delete the same sysadmin!");
        }

        SysAdmin existingAdmin = sysAdminService.getSysAdmin(sys_admin_id);
        if (existingAdmin == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Sys admin ID invalid");
        }

        // The login user is unlinked by passing a null email before the record is deleted; the
        // delete receives the object returned by that call.
        existingAdmin = oAuth2UserService.updateOAuth2UserForSysAdmin(existingAdmin, null);

        sysAdminService.deleteSysAdmin(existingAdmin);

        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Successfully deleted!");
    }

    /**
     * Updates details of any reseller
     *
     * @param reseller_id       Reseller ID
     * @param email             email
     * @param reseller_code     Reseller code
     * @param domain_name       Domain name
     * @param name              Name
     * @param description       Description
     * @param json_config       JSON config
     * @param thumbnail         Reseller thumbnail
     * @param footer_thumbnail  Reseller thumbnail on footer
     */
    @PostMapping("/reseller")
    public NCheckResponse<Reseller> updateReseller(
            @RequestParam(value = "reseller_id", required = false, defaultValue = "-1") long reseller_id,
            @RequestParam(value = "email", required = false, defaultValue = "") String email,
            @RequestParam("reseller_code") String reseller_code,
            @RequestParam("domain_name") String domain_name,
            @RequestParam(value = "name", required = false, defaultValue = "") String name,
            @RequestParam(value = "description", required = false, defaultValue = "") String description,
            @RequestParam(value = "json_config", required = false) MultipartFile json_config,
            @RequestParam(value = "thumbnail", required = false) MultipartFile thumbnail,
            @RequestParam(value = "footer_thumbnail", required = false) MultipartFile footer_thumbnail) {
        // The reseller is built from form fields, matching the multipart request that also carries
        // up to three optional files.
        Reseller reseller = new Reseller();
        // A negative reseller_id, the default -1, means create; an empty email becomes null and
        // therefore fails the email check below.
        reseller.setResellerId(reseller_id < 0 ? null : reseller_id);
        reseller.setEmail(email.isEmpty() ? null : email);
        reseller.setResellerCode(reseller_code);
        reseller.setDomainName(domain_name);
        reseller.setName(name);
        reseller.setDescription(description);

        if (reseller.getEmail() == null || !Validator.validateEmail(reseller.getEmail())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_EMAIL, "Invalid email!");
        }

        // A given ID must refer to an existing reseller; the built reseller and the three files
        // are then passed together to updateReseller.
        if (reseller.getResellerId() != null) {
            Reseller existingReseller = resellerService.getReseller(reseller.getResellerId());
            if (existingReseller == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Reseller ID invalid");
            }
        }

        return new NCheckResponse<>(resellerService.updateReseller(reseller, json_config, thumbnail, footer_thumbnail ),
                NCheckResponseStatus.SUCCESS, "Successfully updated reseller!");
    }

    /**
     * Uploads or updates reseller style sheet, flags, custom resources
     * @param reseller_id       Reseller ID
     * @param resource_file     ZIP file with contents
     * @return Success of everything is fine
     */
    @PostMapping("/reseller/{reseller_id}/resource")
    public NCheckResponse<Reseller> updateReseller(@PathVariable long reseller_id,
                                      @RequestParam("resource_file") MultipartFile resource_file) {
        // Overloads the form-based updateReseller: this one takes the reseller from the path and
        // only forwards the uploaded archive to updateResellerResource, returning a null payload.
        Reseller existingReseller = resellerService.getReseller(reseller_id);

        if (existingReseller == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Reseller ID invalid");
        }

        resellerService.updateResellerResource(existingReseller, resource_file);

        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Successfully uploaded  reseller resources to aws");
    }

    /**
     * Query AliPay trade and update the payment
     * @param reference     Payment reference
     *
     * @return NCheckResponse true or false
     */
    @PostMapping("/payment/alipay/{reference}")
    public NCheckResponse<Boolean> updatePaymentManually(@PathVariable String reference, Authentication auth) {
        // Queries AliPay for the trade whose out_trade_no is the given reference, then reshapes
        // the answer into the key set handleAliPayResponse takes, with true as its second
        // argument.
        AlipayClient alipayClient = aliPayConfig.getDefaultClient();

        AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
        // The query content is a one-key JSON object holding the reference under out_trade_no.
        request.setBizContent(new JSONObject().put("out_trade_no", reference).toString());

        try {
            AlipayTradeQueryResponse response = alipayClient.execute(request);

            if (response != null) {
                // Only a matching top-level response code goes on to update the payment; any other
                // code returns ERROR with the response's sub-code as the message.
                if (response.getCode().equalsIgnoreCase("10000")) {
                    Map<String, String> aliPayResponse = new HashMap<>();
                    aliPayResponse.put("out_trade_no", reference);
                    aliPayResponse.put("trade_status", response.getTradeStatus());
                    aliPayResponse.put("trade_no", response.getTradeNo());
                    aliPayResponse.put("buyer_id", response.getBuyerUserId());
                    aliPayResponse.put("total_amount", response.getTotalAmount());
                    // gmt_payment is the payment date's toString form, or null when the response
                    // has none; body is always null.
                    aliPayResponse.put("gmt_payment", response.getSendPayDate() == null ? null : response.getSendPayDate().toString());
                    aliPayResponse.put("body", null);

                    boolean paymentUpdated = invoiceService.handleAliPayResponse(aliPayResponse, true);
                    if (paymentUpdated) {
                        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Successfully updated the payment");
                    } else {
                        return new NCheckResponse<>(false, NCheckResponseStatus.ERROR, "Failed to update the payment");
                    }
                } else {
                    return new NCheckResponse<>(false, NCheckResponseStatus.ERROR, response.getSubCode());
                }
            }
        } catch (AlipayApiException e) {
            // An API exception, like a null response, falls through to the generic "Could not get
            // the response" error.
            LoggerUtil.logError(TAG, "Could not get the response", e);
        }

        return new NCheckResponse<>(false, NCheckResponseStatus.ERROR, "Could not get the response");
    }

    @GetMapping("/payment/alipay/{reference}")
    public NCheckResponse<AlipayTradeQueryResponse> getAliPayPaymentDetails(@PathVariable String reference, Authentication auth) {
        AlipayClient alipayClient = aliPayConfig.getDefaultClient();

        AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
        request.setBizContent(new JSONObject().put("out_trade_no", reference).toString());

        // The raw AliPay response is returned as it is; after an API exception it stays null, yet
        // the status is still SUCCESS.
        AlipayTradeQueryResponse response = null;
        try {
            response = alipayClient.execute(request);
        } catch (AlipayApiException e) {
            LoggerUtil.logError(TAG, "Could not get the response", e);
        }

        return new NCheckResponse<>(response, NCheckResponseStatus.SUCCESS, "Get ali pay trade details ok");
    }

    /**
     * Creates or updates visit scenarios in default resources
     *
     * @param customerId        Customer ID or -1 for all
     * @param resourceConfig    JSON file with default scenarios
     * @return Operation result
     */
    @PostMapping("/visitormanagement/visit_scenario")
    public NCheckResponse<Boolean> updateVisitScenarioConfig(@RequestParam(value = "customer_id", required = false, defaultValue = "-1") long customerId,
                                                             @RequestParam("resource_config") MultipartFile resourceConfig) {
        try {
            byte[] fileData = resourceConfig.getBytes();
            JSONArray visitJobs = null;

            // The upload is decoded with the platform default charset and must be a JSON object
            // holding a defaultScenarios array; without that key INVALID_PARAMETERS is returned.
            JSONObject jsonObject = new JSONObject(new String(fileData));

            if (jsonObject.has("defaultScenarios")) {
                visitJobs = jsonObject.getJSONArray("defaultScenarios");
            }

            if (visitJobs == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }

            List<Customer> customers = new ArrayList<>();
            // A positive customer_id limits the update to that customer; otherwise all customers
            // are fetched in one page of size Integer.MAX_VALUE.
            if (customerId > 0) {
                Customer customer = customerService.getCustomer(customerId);
                if (customer == null) {
                    return new NCheckResponse<>(NCheckResponseStatus.INVALID_CUSTOMER_ID);
                }

                customers.add(customer);
            }
            else {
                // All customers
                customers.addAll(customerService.getAllCustomers(PageRequest.of(0, Integer.MAX_VALUE)).getData());
            }

            // The same scenario array is applied to each selected customer in turn.
            for (Customer customer: customers) {
                customDataConfigService.initializeJobTypes(customer, visitJobs);
            }

            return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS);
        } catch (IOException e) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

    }

    /**
     * create or update plan
     *
     * @param plan   Plan object
     * @return Success is everything is fine
     */
    @Deprecated
    @Transactional
    @PostMapping("/plan")
    public NCheckResponse<Plan> updatePlan(@Validated @RequestBody PlanView plan) {
        // Older create or update path for plans: the same copy-by-code logic as
        // updateCustomerPlan, without the delete option.
        Plan existingPlan = customerPlanService.getPlan(plan.getCode(), null);
        Plan updatedPlan = new Plan();
        updatedPlan.setCode(plan.getCode());
        updatedPlan.setDefaultBlockingPeriod(plan.getDefaultBlockingPeriod());
        updatedPlan.setDescription(plan.getDescription());
        updatedPlan.setName(plan.getName());
        updatedPlan.setRate(plan.getRate());
        updatedPlan.setStatus(plan.isStatus());
        updatedPlan.setTestPlan(plan.isTestPlan());
        updatedPlan.setUserLimit(plan.getUserLimit());

        if (existingPlan == null) {
            updatedPlan.setPlanId(null);
        } else {
            updatedPlan.setPlanId(existingPlan.getPlanId());
        }

        Plan p = customerPlanService.updatePlan(updatedPlan);
        return new NCheckResponse<>(p, NCheckResponseStatus.SUCCESS, "Plan svaed.");
    }

    /**
     * change of subscription plan of a customer. Only admin have access to change subscription plan.
     *
     * @param customerid customerid
     * @param plancode   plancode
     * @return Success if everything is fine
     */
    @Deprecated
    @Transactional
    @PostMapping("/customer/{customerid}/changeplan/{plancode}/")
    public NCheckResponse<CustomerPlan> changePlan(@PathVariable long customerid,
                                                   @PathVariable String plancode) {
        // Older path-based plan change: no visit plan or license count (null and 0 are passed), no
        // agreement check, and an unknown plan returns ERROR rather than INVALID_PARAMETERS.
        final Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer ID: " + customerid);
        } else {
            //get the new plan
            Plan newPlan = customerPlanService.getPlan(plancode, null);
            if (newPlan == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "No such plan.");
            }

            //get current subscribed plan
            CustomerPlan currentPlan = customerPlanService.getPlanOnDate(customer, new Date());
            if (currentPlan == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "No current plan");
            }
            if (currentPlan.isBlocked()) {
                return new NCheckResponse<>(null, NCheckResponseStatus.CURRENT_PLAN_BLOCKED, "Current plan is blocked.");
            }
            // Only the plan code decides no-change here, unlike the newer changePlan, which also
            // compares visit plan and license count.
            if (currentPlan.getPlan().getCode().equals(plancode)) {
                return new NCheckResponse<>(currentPlan, NCheckResponseStatus.SUCCESS, "Plan doesn't change.");
            }

            //check user limit, new user limit should be greater than users of the current plan.
            long currentUserCount = personService.getNonDeletedUserCount(customer);

            //user count over new plan
            if(currentUserCount > newPlan.getUserLimit()) {
                return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_PLAN_NOT_SUPPORTED, "Plan user limit is smaller than the actual user count.");
            }
            //check if control panel admin set a fixed expire date for the current plan
            if(currentPlan.getExpireAt() != null ) {
                return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_PLAN_NOT_SUPPORTED, "Expire date set by NT Admin");
            }

            CustomerPlan newCustomerPlan = customerPlanService.changeToNewPlan(customer, newPlan, null, 0);
            if (newCustomerPlan != null) {
                invoiceService.updateCustomerStatus(customer, false, true, true);
                return new NCheckResponse<>(newCustomerPlan, NCheckResponseStatus.SUCCESS, "Customer was subscribed to the new plan.");
            } else {
                return new NCheckResponse<>(newCustomerPlan, NCheckResponseStatus.ERROR, "Failed to subscribe to new plan!");
            }
        }
    }
}
