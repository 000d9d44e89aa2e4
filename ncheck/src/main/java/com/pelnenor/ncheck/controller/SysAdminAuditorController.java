/*
 * Serves a REST controller under two base paths that lets callers holding the sys-admin auditor
 * role inspect customers, plans, payments, jobs, logs, settings, host instances and biometric
 * matching servers. Most GET handlers first resolve a Customer, Reseller or Plan from a path or
 * query value, then pass it to a service and wrap the result in an NCheckResponse with a status
 * and message. Paged endpoints share one convention: page numbers in the URL are 1-based, and a
 * page size or number below 1 means the whole result as a single page. Every POST reaching this
 * controller is answered with OPERATION_NOT_ALLOWED, and any exception thrown by a handler is
 * turned into a SYSTEM_ERROR response by the local exception handler.
 */
package com.pelnenor.ncheck.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.ncheck.bo.ApplicationLog;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SignupCustomer;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.custom.CustomConfigParam;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Payment;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.PlanPromotion;
import com.pelnenor.ncheck.bo.payment.VisitPlan;
import com.pelnenor.ncheck.bo.view.BiometricServerView;
import com.pelnenor.ncheck.bo.view.BiometricService;
import com.pelnenor.ncheck.bo.view.CustomerEventStatistics;
import com.pelnenor.ncheck.bo.view.CustomerPlanView;
import com.pelnenor.ncheck.bo.view.CustomerStatistics;
import com.pelnenor.ncheck.bo.view.MatchingServerTestResults;
import com.pelnenor.ncheck.bo.view.RDSStatistics;
import com.pelnenor.ncheck.repository.ConsumerGroupRepository;
import com.pelnenor.ncheck.repository.ConsumerInstanceRepository;
import com.pelnenor.ncheck.service.ApplicationLogService;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.HostInstanceService;
import com.pelnenor.ncheck.service.InvoiceService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.SysAdminService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mapping.PropertyReferenceException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The role check applies to every handler in the class, and each mapping is reachable under both
 * the /web and the /api prefix, so the same handler answers browser and API clients alike.
 */
@RestController
@Secured("ROLE_SYS_ADMIN_AUDITOR")
@RequestMapping({"/web/sys_admin_audit","/api/sys_admin_audit"})
@SuppressWarnings("Duplicates")
public class SysAdminAuditorController {

    // Log entries written by this controller are tagged with the simple name of
    // SysAdminController, not of this class, so searching logs by this class name will not find
    // them.
    private static final String TAG = SysAdminController.class.getSimpleName();

    @Autowired
    private DeviceService deviceService;

    @Autowired
    private InvoiceService invoiceService;


    @Autowired
    private ApplicationLogService applicationLogService;

    @Autowired
    private HostInstanceService hostInstanceService;

    @Autowired
    private CustomerService customerService;

    @Autowired
    private CustomerCustomDataConfigService customerCustomDataConfigService;

    @Autowired
    private CustomerPlanService customerPlanService;

    @Autowired
    private PersonService personService;

    @Autowired
    private EventService eventService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private SysAdminService sysAdminService;

    @Autowired
    private SystemSettingService systemSettingsService;

    // The two consumer repositories are queried directly rather than through a service; they back
    // the Kafka consumer-group listings and the sweep over all matching servers.
    @Autowired
    private ConsumerGroupRepository consumerGroupRepository;

    @Autowired
    private ConsumerInstanceRepository consumerInstanceRepository;

    @Autowired
    private FileDataService fileDataService;

    @Autowired
    private ResellerService resellerService;

    // Deprecated endpoint kept only for compatibility.
    @Deprecated
    @GetMapping("/customer/{id}/skybiometrycount")
    public NCheckResponse<Long> getSkyBiometryCallCount(@PathVariable long id,
                                                        @RequestParam("from") String from,
                                                        @RequestParam("to") String to,
                                                        @RequestParam(value = "successful_only", required = false, defaultValue ="false") boolean successful_only){
        // Ignores the customer id, the date range and the successful_only flag entirely: every
        // call gets a count of 0 with BAD_REQUEST, so clients must not read the 0 as a real count.
        return new NCheckResponse<>(0l, NCheckResponseStatus.BAD_REQUEST, "Request not supported!");

    }

    // Returns the bundled sample company image, the same picture a customer without a thumbnail
    // receives.
    @GetMapping("/thumbnail")
    public void getCustomerThumbnail(HttpServletResponse response) {
        // Content type and no-cache headers are set before anything is written, because headers
        // can no longer change once the output stream has been written to and the response is
        // committed.
        response.setContentType("image/jpeg");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        try {
            ImageUtil.getSampleCompanyImage(response.getOutputStream());
        } catch (IOException ex) {
            // A failed write is only logged; since the content type is already set, the client may
            // receive a truncated or empty JPEG body rather than an error response.
            LoggerUtil.logError(TAG, "Invalid image", ex);
        }
    }

    @GetMapping("/customerplan/current/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<CustomerPlanView>> getCustomers(
            @PathVariable int pagenumber,
            @PathVariable int pagesize,
            @RequestParam(value = "resellercode", required = false) String resellerCode,
            @RequestParam(value = "plancode", required = false) String plancode,
            @RequestParam(value = "visit_plancode", required = false) String visitPlanCode,
            @RequestParam(value = "include", required = false, defaultValue = "true") boolean include) {

        // Out-of-range paging falls back to everything in one page: pagenumber 0 with pagesize 20
        // becomes page 1 of size Integer.MAX_VALUE, which then turns into PageRequest.of(0,
        // MAX_VALUE).
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }
        // Converts the 1-based page number from the URL into the zero-based index PageRequest
        // expects, so page 3 of size 10 asks for index 2.
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
        // A null or empty reseller code means no reseller filter; a non-empty code that matches no
        // reseller is rejected instead of silently dropping the filter.
        Reseller reseller = null;
        if(resellerCode!=null && !resellerCode.isEmpty()){
            reseller = resellerService.getResellerByCode(resellerCode);
            if(reseller==null)
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        }
        // The plan and visit-plan codes are looked up within the reseller resolved above, or with
        // null when no reseller was given, which is why the reseller has to be resolved first.
        Plan plan = null;
        if(plancode!=null && !plancode.isEmpty()){
            plan = customerPlanService.getPlan(plancode, reseller);
            if(plan==null)
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        VisitPlan visitPlan = null;
        if(visitPlanCode!=null && !visitPlanCode.isEmpty()){
            visitPlan = customerPlanService.getVisitPlan(visitPlanCode, reseller);
            if(visitPlan==null)
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }


        // Any filter left null is passed through as null; the include flag defaults to true and is
        // forwarded unchanged for the service to interpret.
        PageData<CustomerPlanView> retVal = customerPlanService.getCustomerPlans(reseller, plan, visitPlan, include, pageRequest);
        return new NCheckResponse<>(retVal, NCheckResponseStatus.SUCCESS, "Get customer OK.");
    }

    // The customer is returned as found, with SUCCESS status even when no customer matches the id.
    @GetMapping("/customer/{id}")
    public NCheckResponse<Customer> getCustomer(@PathVariable long id) {
        Customer customer = customerService.getCustomer(id);
        return new NCheckResponse<>(customer, NCheckResponseStatus.SUCCESS, "Get user OK.");
    }

    @GetMapping("/customer/{id}/currentplan")
    public NCheckResponse<CustomerPlan> getCustomerCurrentPlan(@PathVariable long id) {
        Customer customer = customerService.getCustomer(id);
        // Asks for the plan in force at the moment of the request, using the current server time.
        return new NCheckResponse<>(customerPlanService.getPlanOnDate(customer, new Date()), NCheckResponseStatus.SUCCESS, "Get user OK.");
    }

    // The custom_type path segment is bound to the CustomDataType enum, so an unknown name fails
    // conversion before the handler runs and is answered by the local exception handler.
    @GetMapping("/customer/{id}/customconfig/{custom_type}/")
    public NCheckResponse<CustomDataConfig> getCustomDataConfig(@PathVariable long id, @PathVariable CustomDataType custom_type) {
        Customer customer = customerService.getCustomer(id);
        return new NCheckResponse<>(
                customerCustomDataConfigService.getCustomConfig(customer, custom_type),
                NCheckResponseStatus.SUCCESS, "Get custom config");
    }

    @GetMapping("/customer/{id}/thumbnail")
    public void getCustomerThumbnail(@PathVariable long id, HttpServletResponse response) {
        Customer customer = customerService.getCustomer(id);
        response.setContentType("image/jpeg");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        try {
            byte[] thumbnail = customerService.getCustomerThumbnail(customer);
            // A customer without a stored thumbnail gets the sample company image, so this
            // endpoint always tries to send some JPEG.
            if (thumbnail != null) {
                response.getOutputStream().write(thumbnail);
            } else {
                ImageUtil.getSampleCompanyImage(response.getOutputStream());
            }
        } catch (IOException ex) {
            LoggerUtil.logError(TAG, "Invalid image", ex);
        }
    }

    @GetMapping("/customer/{id}/users/count")
    public NCheckResponse<Long> getCustomerUsersCount(@PathVariable long id) {
        Customer customer = customerService.getCustomer(id);
        // Counts only persons that are not marked deleted, whereas the users listing below returns
        // whatever getPersons yields for the customer.
        long numberOfUsers = personService.getNonDeletedUserCount(customer);
        return new NCheckResponse<>(numberOfUsers, NCheckResponseStatus.SUCCESS, "Get user count OK.");
    }

    @GetMapping("/customer/{id}/users")
    public NCheckResponse<List<Person>> getCustomerUsers(@PathVariable long id) {
        Customer customer = customerService.getCustomer(id);
        List<Person> persons = personService.getPersons(customer);
        return new NCheckResponse<>(persons, NCheckResponseStatus.SUCCESS, "Get users  OK.");
    }

    // Passes null as the second filter argument, so devices are listed without that extra
    // restriction and paged with the shared 1-based convention.
    @GetMapping("/customer/{id}/device/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<Device>> getCustomerDevices(@PathVariable long id,
                                                               @PathVariable int pagenumber,
                                                               @PathVariable int pagesize) {
        Customer customer = customerService.getCustomer(id);

        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
        PageData<Device> devices = deviceService.getRegisteredDevicesForCustomer(customer, null, pageRequest);
        return new NCheckResponse<>(devices, NCheckResponseStatus.SUCCESS, "Get devices OK.");
    }


    @GetMapping("/customer/{id}/statistics")
    public NCheckResponse<CustomerStatistics> getCustomerStatistics(@PathVariable long id) {
        // Unlike most handlers here, a missing customer is reported explicitly with
        // INVALID_CUSTOMER_ID instead of being passed on to the service.
        Customer customer = customerService.getCustomer(id);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CUSTOMER_ID, "Invalid customer id.");
        }
        CustomerStatistics statistics = sysAdminService.getCustomerStatistics(customer);
        return new NCheckResponse<>(statistics, NCheckResponseStatus.SUCCESS, "Get statistics OK.");
    }

    @GetMapping("/customer/statistics/event")
    public NCheckResponse<List<CustomerEventStatistics>> getCustomerEventStatistics(@RequestParam(name = "from") String from,
                                                                                    @RequestParam(name = "to") String to) {
        try {
            // Both bounds use the year-month-day format; a malformed value raises ParseException,
            // which is logged and answered with ERROR.
            Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
            // Shifts the parsed end, which is the start of the 'to' day, back by one unit of
            // addTime, so the range ends just before that day begins and the 'to' day itself is
            // excluded.
            end = DateUtil.addTime(end, -1);
            List<CustomerEventStatistics> summary = eventService.getCustomerEventlogSummary(start, end);
            return new NCheckResponse<>(summary, NCheckResponseStatus.SUCCESS, "Success");
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date format. Customer event statistics", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
        }
    }

    // Spring binds path variables by name, so pagesize and pagenumber are matched correctly even
    // though they are declared in the opposite order to the URL template.
    @GetMapping("/customer/{id}/plans/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<CustomerPlan>> getCustomerPlans(@PathVariable long id,
                                                                    @PathVariable int pagesize,
                                                                    @PathVariable int pagenumber) {
        Customer customer = customerService.getCustomer(id);
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }
        // Plans are sorted newest first by createdAt before paging, so page 1 holds the most
        // recently created plans.
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.DESC, "createdAt");
        PageData<CustomerPlan> customerPlans = customerPlanService.getCustomerPlans(customer, pageRequest);
        // A null result from the service is reported as ERROR; an empty page is still SUCCESS.
        if (customerPlans != null) {
            return new NCheckResponse<>(customerPlans, NCheckResponseStatus.SUCCESS, "Get customer plans OK.");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Get customer plan failed.");
    }

    @GetMapping("/customer/{id}/plan/{plan_id}")
    public NCheckResponse<CustomerPlan> getCustomerPlan(@PathVariable long id,
                                                        @PathVariable long plan_id) {
        Customer customer = customerService.getCustomer(id);
        // The plan is looked up together with the customer, so the service can match plan_id
        // within that customer; when nothing matches, ERROR is returned.
        CustomerPlan customerPlan = customerPlanService.getCustomerplan(customer, plan_id);
        if (customerPlan != null) {
            return new NCheckResponse<>(customerPlan, NCheckResponseStatus.SUCCESS, "Get customer plan OK.");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Get customer plan failed.");
    }

    // Each search term defaults to an empty string rather than null, so an omitted filter reaches
    // the service as "".
    @GetMapping("/signup/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<SignupCustomer>> getSignupCustomers(
            @RequestParam(value = "name", required = false, defaultValue = "") String nameSearchTerm,
            @RequestParam(value = "company", required = false, defaultValue = "") String companySearchTerm,
            @RequestParam(value = "email", required = false, defaultValue = "") String emailSearchTerm,
            @PathVariable int pagenumber, @PathVariable int pagesize) {
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
        try {
            Page<SignupCustomer> signupCustomers = customerService.getPendingSignupRequestsByFilter(
                    nameSearchTerm, companySearchTerm, emailSearchTerm, pageRequest);
            // The response page echoes the 1-based page number and the size as normalized above,
            // plus the total page count from Spring's Page, rather than Spring's zero-based index.
            PageData<SignupCustomer> retVal = new PageData<SignupCustomer>(
                    signupCustomers.getContent(), pagenumber, pagesize, signupCustomers.getTotalPages());
            return new NCheckResponse<>(retVal, NCheckResponseStatus.SUCCESS, "SignupCustomers get is OK.");
        } catch (PropertyReferenceException ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, ex.getMessage());
        }
    }

    @Deprecated
    @GetMapping("/test/matchingserver")
    public NCheckResponse<MatchingServerTestResults> checkKafkaServer(
            @RequestParam(name = "operation") NBiometricOperation operation,
            @RequestParam(name = "group_id", required = false, defaultValue = "-1") int group_id) {

        // The operation parameter is bound to the NBiometricOperation enum, and a group_id of -1
        // is what the service receives whenever the caller omits it.
        return new NCheckResponse<>(authenticationService.testBiometricServer(operation, group_id), NCheckResponseStatus.SUCCESS, "");

    }

    @Deprecated
    @GetMapping("/test/matchservers")
    public NCheckResponse<List<BiometricServerView>> checkMatchingServers(){
            List<BiometricServerView> retVal = new ArrayList<>();
            // Runs one test per biometric service value: NSERVER_KAFKA is tested once for every
            // stored consumer group, by its label, and every other service value is tested once
            // with group 0.
            for(BiometricService biometricService : BiometricService.values()){
                if(biometricService == BiometricService.NSERVER_KAFKA){
                    // With no consumer groups stored, the Kafka service adds nothing to the
                    // results, so the list can be shorter than the number of service values.
                    List<ConsumerGroup> consumerGroups = consumerGroupRepository.findAll();
                    for(ConsumerGroup consumerGroup: consumerGroups){
                        retVal.add(authenticationService.testBiometricServer(consumerGroup.getConsumerGroupLabel()));
                    }
                }else {
                    retVal.add(authenticationService.testBiometricServer(Integer.valueOf(0)));
                }
            }
            return new NCheckResponse<>(retVal, NCheckResponseStatus.SUCCESS,"Test completed");
    }


    // Tests one matching server; when group_id is omitted, the default given in the annotation is
    // used.
    @GetMapping("/test/matchserver")
    public NCheckResponse<BiometricServerView> checkMatchServer(@RequestParam(name = "group_id", required = false, defaultValue = "77") Integer group_id) {

        BiometricServerView serverTestView = authenticationService.testBiometricServer(group_id);
        return new NCheckResponse<>(serverTestView, NCheckResponseStatus.SUCCESS);
    }

    @GetMapping("/test/s3/upload")
    public NCheckResponse<Boolean> checkS3Upload(@RequestParam(value = "operation", required = false, defaultValue = "UPLOAD") String s3_operation) {
        return new NCheckResponse<>(authenticationService.testS3Operations(s3_operation), NCheckResponseStatus.SUCCESS, "Test completed");
    }

    @GetMapping("kafka/consumergrouops")
    public NCheckResponse<List<ConsumerGroup>> getConsumerGroups() {
        return new NCheckResponse<>(consumerGroupRepository.findAll(), NCheckResponseStatus.SUCCESS);
    }

    @GetMapping("kafka/consumergrouops/{groupId}/instance")
    public NCheckResponse<List<ConsumerInstance>> getConsumerInstances(@PathVariable long groupId) {
        // findById yields an Optional; mapping an absent group to null lets an unknown id return
        // INVALID_PARAMETERS instead of throwing.
        ConsumerGroup consumerGroup = consumerGroupRepository.findById(groupId).orElse(null);
        if (consumerGroup == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        return new NCheckResponse<>(consumerInstanceRepository.findByConsumerGroup(consumerGroup), NCheckResponseStatus.SUCCESS);
    }

    @GetMapping("/plan/customer_plan")
    public NCheckResponse<List<Plan>> getCustomerPlans(@RequestParam(value = "resellercode", required = false) String resellerCode) {
        Reseller reseller = null;
        // Same reseller resolution as the customer-plan listing: a blank code means no reseller,
        // an unknown code is rejected.
        if(resellerCode!=null && !resellerCode.isEmpty()){
            reseller = resellerService.getResellerByCode(resellerCode);
            if(reseller==null)
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        }
        // The true flag is passed unchanged to the service, as in the other plan listings in this
        // class.
        List<Plan> plans = customerPlanService.getPlans(true, reseller);
        return new NCheckResponse<>(plans, NCheckResponseStatus.SUCCESS, "Get plans success.");
    }

    @GetMapping("/plan/visit_plan")
    public NCheckResponse<List<VisitPlan>> getVisitorPlans(@RequestParam(value = "resellercode", required = false) String resellerCode) {
        Reseller reseller = null;
        if(resellerCode!=null && !resellerCode.isEmpty()){
            reseller = resellerService.getResellerByCode(resellerCode);
            if(reseller==null)
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        }
        List<VisitPlan> plans = customerPlanService.getVisitPlans(true, reseller);
        return new NCheckResponse<>(plans, NCheckResponseStatus.SUCCESS, "Get plans success.");
    }

    // Runs inside a transaction, so the customer lookup and the payment query share one
    // persistence context for the duration of the call.
    @Transactional
    @GetMapping("/customer/{customerid}/payments/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<Payment>> getPayments(@PathVariable long customerid, @PathVariable int pagenumber,
                                                         @PathVariable int pagesize, Authentication auth) {
        Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        }
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }
        // Payments are paged newest first by createdAt, using the shared out-of-range fallback.
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.DESC, "createdAt");
        PageData<Payment> retVal = invoiceService.getPayments(customer, pageRequest);
        return new NCheckResponse<>(retVal, NCheckResponseStatus.SUCCESS, "Get payments is success.");
    }

    @Transactional
    @GetMapping("/customer/{customerid}/payment/{id}")
    public NCheckResponse<Payment> getPayment(@PathVariable long customerid, @PathVariable long id,
                                              Authentication auth) {
        Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        }
        // Looks up only completed payments for this customer; a null result still comes back as
        // SUCCESS with an empty payload.
        Payment payment = invoiceService.getCompletedPayment(customer, id);
        return new NCheckResponse<>(payment, NCheckResponseStatus.SUCCESS, "Get payments is success.");
    }

    @Transactional
    @GetMapping("/customer/{customerid}/payment/last")
    public NCheckResponse<Payment> getLastPayment(@PathVariable long customerid, Authentication auth) {
        Customer customer = customerService.getCustomer(customerid);
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        }
        // The true flag is forwarded to getLastPayment unchanged; its meaning lies in the invoice
        // service.
        Payment lastPayment = invoiceService.getLastPayment(customer, true);
        return new NCheckResponse<>(lastPayment, NCheckResponseStatus.SUCCESS, "Get payments is success.");
    }


    @GetMapping("/customer/{customerid}/payment/{id}/nt_invoice")
    public void getNTInvoice(@PathVariable long customerid, @PathVariable long id,
                             HttpServletResponse response) {
        Customer customer = customerService.getCustomer(customerid);
        // When the customer or the completed payment is missing, the method returns without
        // setting headers or writing a body, so the client gets an empty response with the
        // servlet's default status.
        if (customer == null) {
            return;
        }
        Payment payment = invoiceService.getCompletedPayment(customer, id);
        if (payment == null) {
            return;
        }

        // PDF headers are set only after both lookups succeed; if the invoice bytes are null, the
        // response carries these headers but an empty body.
        response.setContentType("application/pdf");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        try {
            byte[] invoice = invoiceService.getNTInvoice(payment);
            if (invoice != null) {
                response.getOutputStream().write(invoice);
            }
        } catch (IOException ex) {
            LoggerUtil.logError(TAG, "Invalid image on get customer thumbnail", ex);
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "/customer/{customerid}/payment/{id}/nt_invoice")
    public NCheckResponse<Object> updateNTInvoice(@PathVariable long customerid, @PathVariable long id,
                                                  @RequestParam("invoicefile") MultipartFile invoice) {
        // Uploading an invoice is refused: the file is never read, and the response is the same
        // OPERATION_NOT_ALLOWED that the catch-all POST mapping gives.
        return invalidEndpoint();
    }

    @GetMapping("promotion/{pageNumber}/{pageSize}")
    public NCheckResponse<PageData<PlanPromotion>> getPlanPromotions(
            @PathVariable int pageNumber,
            @PathVariable int pageSize,
            @RequestParam(name = "plan_code", required = false) String planCode
    ) {
        if (pageSize < 1 || pageNumber < 1) {
            pageSize = Integer.MAX_VALUE;
            pageNumber = 1;
        }
        // Promotions are paged newest first using the shared 1-based convention with fallback to a
        // single page.
        PageRequest pageRequest = PageRequest.of(pageNumber - 1, pageSize, Sort.Direction.DESC, "createdAt");
        Plan plan = null;
        // Without plan_code the plan stays null; unlike the plan-code handling in the
        // customer-plan listing, a code that matches no plan is not rejected here and the lookup
        // result is passed on as is.
        if (planCode != null) {
            plan = customerPlanService.getPlan(planCode, null);
        }
        return new NCheckResponse<>(customerPlanService.getPlanPromotions(plan, pageRequest),
                NCheckResponseStatus.SUCCESS);
    }


    @GetMapping("customer/{customerId}/job/{jobId}")
    public NCheckResponse<CustomerJob> getCustomerJob(@PathVariable long customerId, @PathVariable String jobId) {
        Customer customer = customerService.getCustomer(customerId);
        // The job id is a string matched within the given customer; when nothing matches,
        // INVALID_PARAMETERS is returned with an empty message.
        CustomerJob customerJob = customerService.getCustomerJob(customer, jobId);
        if (customerJob == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
        }
        return new NCheckResponse<>(customerJob, NCheckResponseStatus.SUCCESS);
    }

    @GetMapping("customer/{customerId}/job")
    public NCheckResponse<List<CustomerJob>> getCustomerJobs(@PathVariable long customerId,
                                                             @RequestParam(name = "job_type", required = false) CustomerJob.CustomerJobType jobType,
                                                             @RequestParam(name = "from", required = false) String from,
                                                             @RequestParam(name = "to", required = false) String to) {
        Customer customer = customerService.getCustomer(customerId);
        // The default window is the 24 hours before the request, from now minus one day up to now,
        // and it is used unless both from and to are given; a single bound on its own is ignored.
        Date jobsFrom = DateUtil.addDays(new Date(), -1);
        Date jobsTo = new Date();
        if (from != null && to != null) {
            try {
                jobsFrom = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
                jobsTo = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
                // Moves the end from midnight of the 'to' day to its last second: 60 * 60 * 24 - 1
                // = 86399 seconds, so the whole 'to' day is included, unlike the event statistics
                // range.
                jobsTo = DateUtil.addTime(jobsTo, 60 * 60 * 24 - 1);    // Add the day with all seconds.
            } catch (Exception ex) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }

        // A missing job_type becomes a null set, leaving the type unfiltered; a given type becomes
        // a one-element EnumSet.
        return new NCheckResponse<>(customerService.getCustomerJobs(customer, jobType == null ? null : EnumSet.of(jobType), jobsFrom, jobsTo),
                NCheckResponseStatus.SUCCESS);
    }

    @GetMapping("customer/{customerId}/job/{job_id}/data")
    public NCheckResponse<JsonNode> getCustomerJobData(@PathVariable long customerId, @PathVariable String job_id) {
        Customer customer = customerService.getCustomer(customerId);
        CustomerJob customerJob = customerService.getCustomerJob(customer, job_id);
        if (customerJob == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
        }
        // Job data is stored in the customer's CUSTOMER_JOB_DATA directory under the job's own id
        // converted to a string, not under the job_id text from the path.
        byte[] jobData = fileDataService.getFile(customer, FileDataDirectory.CUSTOMER_JOB_DATA, String.valueOf(customerJob.getId()));
        if (jobData == null) {
            LoggerUtil.log(TAG,"No Job data available!");
            // A job without stored data is still SUCCESS, but with no payload, so clients must
            // handle an empty data field.
            return new NCheckResponse<>( NCheckResponseStatus.SUCCESS);
        }
        try {
            // The bytes are decoded as UTF-8 and parsed into a generic JsonNode tree, so any valid
            // JSON shape is returned without binding to a type; invalid JSON is logged and
            // reported as ERROR.
            ObjectMapper mapper = new ObjectMapper();
            String jsonData=new String(jobData,StandardCharsets.UTF_8);
            JsonNode json = mapper.readTree(jsonData);
            return new NCheckResponse<>(json, NCheckResponseStatus.SUCCESS);
        } catch (Exception e) {
            LoggerUtil.logError(TAG,"Failed to convert job data into json",e);
            return new NCheckResponse<>(NCheckResponseStatus.ERROR,"Failed to read data into Json");
        }
    }

    @GetMapping("/aws/instance_status")
    public NCheckResponse<List<?>> getInstanceStatus() {
        // Returns the statuses as an untyped list and puts this instance's id and its lead flag
        // into the message text instead of the payload.
        List<?> instanceStatuses = hostInstanceService.getInstanceStatuses();
        boolean isLeadinstance = hostInstanceService.isLeadInstance();
        String instanceId = hostInstanceService.getInstanceId();
        return new NCheckResponse<>(instanceStatuses, NCheckResponseStatus.SUCCESS,
                "Successfully get the instance statuses, InstanceId:" + instanceId + " IsLeadInstance:" + isLeadinstance);
    }

    @GetMapping("/aws/leadinstance")
    public NCheckResponse<Boolean> isLeadInstance() {
        boolean isLeadinstance = hostInstanceService.isLeadInstance();
        String instanceId = hostInstanceService.getInstanceId();
        // Logs and returns both this instance's id and the current lead's id, so callers can see
        // which instance leads even when the answer is false.
        String leadinstance = hostInstanceService.getLeadInstanceId();
        LoggerUtil.log(TAG, "InstanceId:" + instanceId + "  LeadInstance:" + leadinstance);
        return new NCheckResponse<>(isLeadinstance, NCheckResponseStatus.SUCCESS,
                "InstanceId:" + instanceId + " Lead instanceId:" + leadinstance);
    }

    @GetMapping("/aws/alarm_history")
    public NCheckResponse<List<?>> getAlarmHistory() {
        // Returns the triggered alarms as an untyped list, with whatever element type the host
        // service provides.
        List<?> alarmHistory = hostInstanceService.getAlarmsTriggered();
        return new NCheckResponse<>(alarmHistory, NCheckResponseStatus.SUCCESS,
                "Successfully get the alarm history");
    }

    @GetMapping("/aws/rds")
    public NCheckResponse<RDSStatistics> getRDSStatus() {
        // The RDS statistics object is passed through unchanged; this handler adds no checks of
        // its own.
        RDSStatistics db = hostInstanceService.getRDSStatus();
        return new NCheckResponse<>(db, NCheckResponseStatus.SUCCESS,
                "Successfully get the db status");
    }


    @GetMapping("/plans")
    public NCheckResponse<List<Plan>> getPlans() {
        // Lists plans with the same true flag and no reseller filter.
        List<Plan> plans = customerPlanService.getPlans(true, null);
        // A null or empty list is reported as ERROR, but the list itself is still returned as the
        // payload.
        if (plans != null && !plans.isEmpty()) {
            return new NCheckResponse<>(plans, NCheckResponseStatus.SUCCESS, "Get plans success.");
        }
        return new NCheckResponse<>(plans, NCheckResponseStatus.ERROR, "Get plans failed.");
    }

    @GetMapping("/logs/levels")
    public NCheckResponse<List<ApplicationLog.Level>> getLogLevels() {
        // Lists every constant of ApplicationLog.Level in declaration order, so clients can offer
        // the choices the level parameter of the log search accepts.
        return new NCheckResponse<>(Arrays.asList(ApplicationLog.Level.values()),
                NCheckResponseStatus.SUCCESS, "Get logs is success.");
    }

    @GetMapping("/logs/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<ApplicationLog>> getLogs(@PathVariable int pagenumber, @PathVariable int pagesize,
                                                            @RequestParam(value = "from", required = false) String from,
                                                            @RequestParam(value = "to", required = false) String to,
                                                            @RequestParam(value = "message", required = false, defaultValue = "") String message,
                                                            @RequestParam(value = "logger", required = false, defaultValue = "") String logger,
                                                            @RequestParam(value = "level") ApplicationLog.Level level) {

        // The level parameter is required and bound to the enum; from, to, message and logger are
        // optional, and the text filters default to "".
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }
        Date fromDate = null;
        Date toDate = null;
        try {
            // Each bound is parsed only when present, so either one can be left open as null; a
            // malformed bound returns INVALID_PARAMETERS before any query runs.
            if (from != null) {
                fromDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
            }
            if (to != null) {
                toDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);
            }
        } catch (ParseException e) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        // Logs are paged newest first by createdAt, following the shared paging fallback.
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.DESC, "createdAt");
        return new NCheckResponse<>(applicationLogService.getAllLogs(level, logger, message, fromDate, toDate, pageRequest),
                NCheckResponseStatus.SUCCESS, "Get logs is success.");
    }

    @GetMapping("/system_settings")
    public NCheckResponse<List<SystemSetting>> getSystemSettings() {
        // Returns every system setting; no filtering or paging is done here.
        return new NCheckResponse<>(systemSettingsService.getAllSetting(), NCheckResponseStatus.SUCCESS, "Get settings");
    }

    @GetMapping("customer/{customerid}/settings")
    public NCheckResponse<List<CustomConfigParam>> getSetting(@PathVariable long customerid) {
        Customer customer = customerService.getCustomer(customerid);
        // A missing customer is reported as ERROR before the custom settings are read.
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer");
        }

        return new NCheckResponse<>(systemSettingsService.getCustomSettings(customer),
                NCheckResponseStatus.SUCCESS, "Get custom settings ok");
    }

    @GetMapping("/system_admin")
    public NCheckResponse<List<SysAdmin>> getSystemAdmins() {
        // Both listings delegate straight to the sys-admin service and always report SUCCESS.
        return new NCheckResponse<>(sysAdminService.getSysAdmins(),
                NCheckResponseStatus.SUCCESS, "Successfully get system admins!");
    }

    @GetMapping("/reseller")
    public NCheckResponse<List<Reseller>> getResellers() {
        return new NCheckResponse<>(sysAdminService.getResellers(),
                NCheckResponseStatus.SUCCESS, "Successfully get resellers!");
    }

    // Catches any exception thrown by a handler in this controller, logs the full exception, and
    // gives the client only a generic SYSTEM_ERROR message, so details stay in the log.
    @ExceptionHandler(Exception.class)
    public NCheckResponse<Object> handleError(Exception ex) {
        LoggerUtil.logError(TAG, ex.toString(), ex);
        return new NCheckResponse<>(null, NCheckResponseStatus.SYSTEM_ERROR, "System error");
    }

    // Acts as the fallback for every POST under the base paths that no more specific mapping
    // claims; Spring prefers more specific patterns, and the one explicit POST handler delegates
    // here as well, so no POST request in this controller changes anything.
    @RequestMapping(method = RequestMethod.POST, value = "/**")
    public NCheckResponse<Object> invalidEndpoint() {
        return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
    }
}
