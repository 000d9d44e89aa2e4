/*
 * REST handlers for the signed-in customer account: profile and thumbnail, person roles, audit
 * logs, plans and billing, PayPal and Alipay payments, VAT checks, background jobs, event-log
 * purges, backups and restores, leave types and device licenses. Most handlers first resolve the
 * calling Customer from the Authentication through oAuth2UserService and pass it to every later
 * service lookup, so ids from the request only match that customer's records. Results are wrapped
 * in NCheckResponse with a status code, and most failures come back as a status rather than an
 * HTTP error. The instance's DeploymentType is the only shared setting, and it decides which
 * standalone-only operations are allowed. Any exception that escapes a handler is caught by
 * handleError and returned as SYSTEM_ERROR.
 */
package com.pelnenor.ncheck.controller;

import ch.digitalfondue.vatchecker.EUVatCheckResponse;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.request.AlipayTradePagePayRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelnenor.ncheck.bo.AuditLog;
import com.pelnenor.ncheck.bo.BackupSchedule;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.ScheduleFrequency;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.payment.BlockHistory;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.PayPalAgreement;
import com.pelnenor.ncheck.bo.payment.Payment;
import com.pelnenor.ncheck.bo.payment.PaymentDetail;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.VisitPlan;
import com.pelnenor.ncheck.bo.util.EUVatRates;
import com.pelnenor.ncheck.bo.util.VATNumber;
import com.pelnenor.ncheck.bo.view.BillPaymentView;
import com.pelnenor.ncheck.bo.view.CustomerPlanInfo;
import com.pelnenor.ncheck.bo.view.CustomerView;
import com.pelnenor.ncheck.bo.view.LicenseStatusView;
import com.pelnenor.ncheck.bo.view.PaypalAgreementView;
import com.pelnenor.ncheck.bo.view.PlanListView;
import com.pelnenor.ncheck.bo.view.TradePageView;
import com.pelnenor.ncheck.bo.view.report.PersonEnrollmentView;
import com.pelnenor.ncheck.config.AliPayConfig;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.InvoiceService;
import com.pelnenor.ncheck.service.LicenseService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping({ "/web/customer", "/api/customer" })
@Secured("ROLE_CUSTOMER")
public class CustomerController {

    // Log tag passed to every LoggerUtil call in this controller.
    private static final String TAG = CustomerController.class.getSimpleName();

    // Bound by Spring from the application.instance property into the DeploymentType enum;
    // isStandalone() on it gates the email edit, re-extraction, backup schedules, backup and
    // restore.
    @Value("${application.instance}")
    private DeploymentType deploymentType;

    // Turns the request's Authentication into the owning Customer; the result scopes nearly every
    // lookup in this controller.
    @Autowired
    private OAuth2UserService oAuth2UserService;

    // Handles payments, bill calculation, VAT rates and validation, PayPal agreements and the
    // invoice PDF.
    @Autowired
    private InvoiceService invoiceService;

    // Used for the role update and for the non-deleted user count that changePlan checks against a
    // plan's user limit.
    @Autowired
    private PersonService personService;

    // Profile updates, audit logs, customer jobs, backup schedules, backup, restore and leave
    // types all go through this service.
    @Autowired
    private CustomerService customerService;

    // Used only to resolve a shift id into a Task when purging event logs.
    @Autowired
    private TaskService taskService;

    // Plan catalogue, the plan in force on a date, block history and license counts.
    @Autowired
    private CustomerPlanService customerPlanService;

    // Runs the re-extraction and de-duplication jobs and builds the enrollment report.
    @Autowired
    private AuthenticationService authenticationService;

    // Performs the permanent event-log deletion in deleteOldEventlogs.
    @Autowired
    private EventService eventService;

    // Supplies the Alipay client and a prepared page-pay request for redirectToTradePage.
    @Autowired
    private AliPayConfig aliPayConfig;

    // Reads the stored result data of a customer job.
    @Autowired
    private FileDataService fileDataService;

    // License CRUD, license history and the devices bound to a license.
    @Autowired
    private LicenseService licenseService;

    // Reads the whole uploaded part into memory and passes the bytes to updateCustomerThumbnail. A
    // null part or a failure while reading the bytes falls through to the same ERROR "Invalid
    // image." response.
    @RequestMapping(method = RequestMethod.POST, value = "/thumbnail")
    public NCheckResponse<Void> setCustomerThumbnail(@RequestParam("imagefile") MultipartFile image, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (image != null) {
            try {
                // Success is reported only after the service call returns; an IOException from
                // getBytes skips this return and is logged below.
                customerService.updateCustomerThumbnail(customer, image.getBytes());
                return new NCheckResponse<>(NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
            } catch (IOException e) {
                LoggerUtil.logError(TAG, "Invalid image", e);
            }
        }
        // Reached both when no image was given and when reading it failed.
        return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Invalid image.");
    }

    // Reuses the upload path with null bytes in place of image data, then always reports SUCCESS.
    @RequestMapping(method = RequestMethod.DELETE, value = "/thumbnail")
    public NCheckResponse<Void> deleteCustomerThumbnail(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        customerService.updateCustomerThumbnail(customer, null);
        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS, "Thumbnail removed.");
    }

    // Copies the editable fields from the validated view onto the loaded Customer and saves it in
    // one transaction. Name and company must both be non-null, or nothing is changed and
    // INVALID_PARAMETERS is returned.
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/")
    public NCheckResponse<Customer> updateCustomer(@Validated @RequestBody CustomerView updatedCustomer, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Only name and company are required; every other field below is copied as sent, so an
        // address, phone or comment missing from the body overwrites the stored value with null.
        if (updatedCustomer != null && updatedCustomer.getName() != null && updatedCustomer.getCompany() != null) {
            // Email is taken only on standalone instances; elsewhere a sent email is ignored
            // without error.
            if (deploymentType.isStandalone() && updatedCustomer.getEmail() != null) {
                customer.setEmail(updatedCustomer.getEmail());
            }
            customer.setName(updatedCustomer.getName());
            customer.setCompany(updatedCustomer.getCompany());
            customer.setAddress1(updatedCustomer.getAddress1());
            customer.setAddress2(updatedCustomer.getAddress2());
            customer.setCity(updatedCustomer.getCity());
            customer.setComment(updatedCustomer.getComment());
            customer.setCountry(updatedCustomer.getCountry());
            customer.setMobileno(updatedCustomer.getMobileno());
            customer.setPhoneNo(updatedCustomer.getPhoneNo());
            customer.setStateProvinceRegion(updatedCustomer.getStateProvinceRegion());
            customer.setZipOrPostalCode(updatedCustomer.getZipOrPostalCode());
            // Called after all setters so it works on the final values, and before the save so the
            // stored row reflects its result.
            customer.truncateCustomer();
            // The customer variable is replaced with the object returned by the service, and that
            // is what the response carries.
            customer = customerService.updateCustomer(customer);
            return new NCheckResponse<>(customer, NCheckResponseStatus.SUCCESS, "Customer Updated.");
        } else {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Body has empty parameters");
        }
    }

    // The person is looked up only among this customer's non-deleted persons, so an id owned by
    // another customer or a deleted person gives USER_NOT_AVAILABLE; otherwise the role is applied
    // and the updated person returned.
    @RequestMapping(method = RequestMethod.POST, value = "/person/{person_id}/role")
    public NCheckResponse<Person> updatePerosnRole(@PathVariable long person_id, @RequestParam("role") PersonRole role, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person person = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (person == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }
        person = personService.updateAdminStatusForPerson(person, role);
        return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS, "Person Role updated!");
    }

    // Returns a page of audit logs, newest first by createdAt, limited to the from/to day range
    // and optionally filtered by username and action, which are passed on as null when absent.
    @RequestMapping(method = RequestMethod.GET, value = "/auditlog/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<AuditLog>> getAuditLogs(@PathVariable int pagenumber, @PathVariable int pagesize,
                                                           @RequestParam(value = "username", required = false) String username,
                                                           @RequestParam(value = "action", required = false) AuditLog.AuditAction action,
                                                           @RequestParam("from") String from,
                                                           @RequestParam("to") String to,
                                                           Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Any page number or size below 1 switches to a single page holding everything: pagenumber
        // 0 with pagesize 20 becomes page 1 of size Integer.MAX_VALUE.
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }

        Date logsFrom;
        Date upto;

        try {
            // Any parse failure on either date, not only a ParseException, becomes
            // INVALID_TIME_FORMAT.
            logsFrom = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            // One day is added to "to" so the whole last day is included: from A and to B give the
            // range from the start of A up to the start of B+1.
            upto = DateUtil.addDays(DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to), 1);
        } catch (Exception ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        // Clients count pages from 1 but PageRequest counts from 0: pagenumber 3 with pagesize 20
        // becomes index 2, which covers rows 40 to 59.
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.DESC, "createdAt");
        PageData<AuditLog> page = customerService.getAuditLogs(pageRequest, customer, username, action, logsFrom, upto);
        return new NCheckResponse<>(page, NCheckResponseStatus.SUCCESS, "Get auditlog is success.");
    }

    // Both catalogues are read with the same false flag and filtered by the customer's reseller,
    // then returned together in one PlanListView.
    @RequestMapping(method = RequestMethod.GET, value = "/plans")
    public NCheckResponse<PlanListView> getPlanList(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        List<Plan> plans = customerPlanService.getPlans(false, customer.getReseller());
        List<VisitPlan> visitPlans = customerPlanService.getVisitPlans(false, customer.getReseller());
        return new NCheckResponse<>(new PlanListView(plans, visitPlans), NCheckResponseStatus.SUCCESS, "Getting plans.");
    }


    // Looks up the plan in force right now. Having no plan is not an error: the response is still
    // SUCCESS, with null data and a different message, so callers must check the data.
    @Transactional
    @RequestMapping(method = RequestMethod.GET, value = "/payment/customerplan/currentplan")
    public NCheckResponse<CustomerPlan> customerPlan(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        CustomerPlan currentCustomerPlan = customerPlanService.getPlanOnDate(customer, new Date());
        if (currentCustomerPlan != null) {
            return new NCheckResponse<>(currentCustomerPlan, NCheckResponseStatus.SUCCESS, "Active plan found.");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "No active plan.");
    }

    // Same contract as customerPlan: null info still comes back as SUCCESS, and only the message
    // says there is no active plan.
    @Transactional
    @RequestMapping(method = RequestMethod.GET, value = "/payment/customerplan/info")
    public NCheckResponse<CustomerPlanInfo> customerPlanInfo(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        CustomerPlanInfo currentCustomerPlan = customerPlanService.getCurrentPlanInfo(customer);
        if (currentCustomerPlan != null) {
            return new NCheckResponse<>(currentCustomerPlan, NCheckResponseStatus.SUCCESS, "Active plan found.");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "No active plan.");
    }

    // Page and size follow the same 1-based rule as the other paged endpoints. The sort string
    // goes through Sort.Direction.fromString, which accepts asc or desc in any case and throws
    // otherwise; that exception reaches handleError as SYSTEM_ERROR. The property name is passed
    // unchecked as the sort field.
    @RequestMapping(method = RequestMethod.GET, value = "/history/customerplan/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<CustomerPlan>> getCustomerPlans(Authentication auth, @PathVariable int pagenumber, @PathVariable int pagesize,
                                                                   @RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
                                                                   @RequestParam(value = "property", required = false, defaultValue = "startAt") String property) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }

        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.fromString(sort), property);
        PageData<CustomerPlan> customerPlans = customerPlanService.getCustomerPlans(customer, pageRequest);
        return new NCheckResponse<>(customerPlans, NCheckResponseStatus.SUCCESS, "Get customer plans OK.");
    }

    // Same paging and sorting rules as the plan history, with createdAt as the default sort field
    // and licenseService as the source.
    @RequestMapping(method = RequestMethod.GET, value = "/history/license/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<LicenseStatusView>> getLicenses(Authentication auth, @PathVariable int pagenumber, @PathVariable int pagesize,
                                                                   @RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
                                                                   @RequestParam(value = "property", required = false, defaultValue = "createdAt") String property) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }

        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.fromString(sort), property);
        PageData<LicenseStatusView> customerPlans = licenseService.getLicenses(customer, pageRequest);
        return new NCheckResponse<>(customerPlans, NCheckResponseStatus.SUCCESS, "Get customer licenses OK.");
    }

    // Returns the current active license count straight from the plan service, without checks.
    @RequestMapping(method = RequestMethod.GET, value = "/license/count")
    public NCheckResponse<Long> getLicenseCount(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        return new NCheckResponse<>(customerPlanService.getCurrentActiveLicenses(customer), NCheckResponseStatus.SUCCESS, "Get customer licenses OK.");
    }


    // Block history across all of the customer's plans, paged and sorted like the other history
    // endpoints, with blockDate as the default sort field.
    @RequestMapping(method = RequestMethod.GET, value = "/history/block/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<BlockHistory>> getBlockHistory(Authentication auth,
                                                                  @PathVariable int pagenumber,
                                                                  @PathVariable int pagesize,
                                                                  @RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
                                                                  @RequestParam(value = "property", required = false, defaultValue = "blockDate") String property) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }

        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.fromString(sort), property);
        PageData<BlockHistory> blockHisotry = customerPlanService.getBlockHistory(customer, pageRequest);
        return new NCheckResponse<>(blockHisotry, NCheckResponseStatus.SUCCESS, "Get customer licenses OK.");
    }

    // Payments are always ordered newest first by createdAt; the client chooses only page and
    // size.
    @Transactional
    @RequestMapping(method = RequestMethod.GET, value = "/payment/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<Payment>> getPayments(@PathVariable int pagenumber, @PathVariable int pagesize,
                                                         Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }

        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.DESC, "createdAt");
        PageData<Payment> page = invoiceService.getPayments(customer, pageRequest);
        return new NCheckResponse<>(page, NCheckResponseStatus.SUCCESS, "Get invoices is success.");
    }

    // Only completed payments are returned; a payment that exists but is not completed gets the
    // same ERROR as an unknown id.
    @Transactional
    @RequestMapping(method = RequestMethod.GET, value = "/payment/{paymentid}")
    public NCheckResponse<Payment> getPayment(@PathVariable long paymentid, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Payment payment = invoiceService.getCompletedPayment(customer, paymentid);
        if (payment == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find the payment");
        }
        return new NCheckResponse<>(payment, NCheckResponseStatus.SUCCESS, "Get invoices is success.");
    }

    // Runs the completed-payment lookup and the read of its detail list in one transaction, then
    // returns the list as stored on the payment.
    @Transactional
    @RequestMapping(method = RequestMethod.GET, value = "/payment/{paymentid}/paymentdetail")
    public NCheckResponse<List<PaymentDetail>> getPaymentPaymentDetails(@PathVariable long paymentid, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Payment payment = invoiceService.getCompletedPayment(customer, paymentid);
        if (payment == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find the payment");
        }
        List<PaymentDetail> paymentDetails = payment.getPaymentDetails();
        return new NCheckResponse<>(paymentDetails, NCheckResponseStatus.SUCCESS, "Get payments details is success.");
    }

    // Calculates the bill up to the given day. Unlike the audit log, "to" is used as parsed with
    // no extra day, and the customer id and raw date string are logged before the calculation.
    @Transactional
    @GetMapping("/payment/calculate")
    public NCheckResponse<BillPaymentView> getBillView(@RequestParam("to") String to,
                                                       Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Date upto;

        try {
            upto = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
        } catch (Exception ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        LoggerUtil.log(TAG, "Generating Bill information for : " + customer.getCustomerId() + "\t" + to);
        return new NCheckResponse<>(invoiceService.generateBillInformation(customer, upto), NCheckResponseStatus.SUCCESS);
    }

    // Builds a payment for the period up to "to" with the chosen method, PAY_PAL by default.
    // Unlike markAsPending, it makes no pending-payment or last-payment checks before calling the
    // service.
    @Transactional
    @GetMapping("/payment/temp")
    public NCheckResponse<Payment> getTempPayment(Authentication auth,
                                                  @RequestParam("to") String to,
                                                  @RequestParam(value = "payment_method", required = false, defaultValue = "PAY_PAL") Payment.PaymentMethod payment_method) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Date upto = null;
        try {
            upto = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
        } catch (Exception ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        return new NCheckResponse<>(invoiceService.generateTempPayment(customer, upto, payment_method), NCheckResponseStatus.SUCCESS);
    }

    // Hands the request to the invoice service and always answers SUCCESS; the service result is
    // not inspected.
    @RequestMapping(method = RequestMethod.GET, value = "/payment/request_extension")
    public NCheckResponse<Object> requestExtension(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        invoiceService.requestExtension(customer);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Extension will be forwarded to admin");
    }

    // The plan id must belong to the caller, otherwise INVALID_PARAMETERS; the block history is
    // then read for that single plan.
    @Transactional
    @RequestMapping(method = RequestMethod.GET, value = "/payment/customerplan/{id}/blockhistory")
    public NCheckResponse<List<BlockHistory>> getBlockhistoryForPlan(Authentication auth,
                                                                     @PathVariable Long id) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        CustomerPlan currentCustomerPlan = customerPlanService.getCustomerplan(customer, id);
        if (currentCustomerPlan == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid plan id");
        }
        return new NCheckResponse<>(customerPlanService.getBlockHistory(currentCustomerPlan), NCheckResponseStatus.SUCCESS, "Get block history");
    }

    // Derives a time window from the license instead of using a plan id: it runs from the
    // license's creation to its expiry date when that date is still in the future, and otherwise
    // to now. A license expiring next month gives creation to expiry; one already expired, or with
    // no expiry, gives creation to now.
    @Transactional
    @RequestMapping(method = RequestMethod.GET, value = "/payment/license/{id}/blockhistory")
    public NCheckResponse<List<BlockHistory>> getBlockhistoryForLicnese(Authentication auth,
                                                                        @PathVariable Long id) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        License license = licenseService.getLicense(customer, id);
        if (license == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid license id");
        }
        return new NCheckResponse<>(customerPlanService.getBlockHistory(customer, license.getCreatedAt(), license.getExpireDate() != null && license.getExpireDate().after(new Date()) ? license.getExpireDate() : new Date()), NCheckResponseStatus.SUCCESS, "Get block history");
    }

    // The only handler here, apart from validateVat, that does not resolve the customer. The
    // country string is passed on unchanged, and a null result from the service is reported as an
    // invalid EU country.
    @RequestMapping(method = RequestMethod.GET, value = "/payment/vat/get_rate/{country}")
    public NCheckResponse<EUVatRates> getVatRate(@PathVariable String country,
                                                 Authentication auth) {

        if (country != null) {
            EUVatRates vat = invoiceService.getVatRate(country);
            if (vat != null) {
                return new NCheckResponse<>(vat, NCheckResponseStatus.SUCCESS, "Get vat rate success");
            } else {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid EU Country");
            }
        } else {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Country code required.");
        }
    }

    // Switches the customer to a new base plan, visit plan and license count, or any mix of them.
    // Every check runs before the PayPal agreement is cancelled, so a rejected request leaves the
    // agreement and the current plan untouched. The checks are: each given code resolves to an
    // active plan, the user count fits, at least one plan is chosen, the license count is allowed,
    // a current unblocked plan exists, and no expiry date is set on it.
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/payment/customerplan/changeplan")
    public NCheckResponse<CustomerPlan> changePlan(@RequestParam(name = "plancode", required = false) String plancode,
                                                   @RequestParam(name = "visit_plancode", required = false) String visitPlanCode,
                                                   @RequestParam(name = "license_count", required = false, defaultValue = "0") int licenseCount,
                                                   Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Plan newPlan = null;
        if (plancode != null) {
            // Base plans are resolved within the customer's reseller, while the visit plan below
            // is looked up with a null reseller.
            newPlan = customerPlanService.getPlan(plancode, customer.getReseller());
            if (newPlan == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "No such plan.");
            }
            if (newPlan.isStatus() == false) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Plan is not active");
            }

            long currentUserCount = personService.getNonDeletedUserCount(customer);
            // The new plan must hold every non-deleted user: with 12 users, a plan with a user
            // limit of 10 is refused, while a limit of 12 is accepted.
            if (currentUserCount > newPlan.getUserLimit()) {
                return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_PLAN_NOT_SUPPORTED, "Plan user limit is smaller than the actual user count.");
            }
        }

        VisitPlan newVisitorPlan = null;
        if (visitPlanCode != null) {
            newVisitorPlan = customerPlanService.getVisitPlan(visitPlanCode, null);
            if (newVisitorPlan == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No such visitor plan.");
            }
            if (newVisitorPlan.isStatus() == false) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Visitor Plan is not active");
            }
        }

        // Both codes are optional, but a request with neither is refused here, after any given
        // code has already been validated.
        if (newPlan == null && newVisitorPlan == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "At-least one plan should be selected!");
        }
        // The requested license count, default 0, is checked against the licenses the customer
        // already has before anything else about the current plan is read.
        if (!customerPlanService.canChangeMaxLicenseCount(customer, licenseCount)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.LIMIT_EXCEEDS, "Already have active licensees");
        }
        CustomerPlan currentPlan = customerPlanService.getPlanOnDate(customer, new Date());
        if (currentPlan == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "No current plan");
        }
        if (currentPlan.isBlocked()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.CURRENT_PLAN_BLOCKED, "Your current plan is blocked.");
        }
        // Reports no change only when the current plan has both a base and a visit plan whose
        // codes equal the requested ones and the same license count. If the current plan has no
        // visit plan, this test fails even when the codes match, and the change goes ahead.
        if (currentPlan.getPlan() != null && currentPlan.getPlan().getCode().equals(plancode)
                && currentPlan.getVisitPlan() != null && currentPlan.getVisitPlan().getCode().equals(visitPlanCode)
                && currentPlan.getMaxLicenseCount() == licenseCount) {
            return new NCheckResponse<>(currentPlan, NCheckResponseStatus.SUCCESS, "Plan doesn't change.");
        }
        // A plan with an expiry date set on it cannot be changed from this endpoint.
        if (currentPlan.getExpireAt() != null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_PLAN_NOT_SUPPORTED, "Expire date set by NT Admin");
        }

        // The agreement is cancelled before the new plan is created; if the cancel fails, no new
        // plan is made and ERROR is returned.
        if (!invoiceService.cancelAgreement(customer)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to cancel paypal agreement");
        }

        // A null result from the service is turned into an ERROR response with no data.
        CustomerPlan newCustomerPlan = customerPlanService.changeToNewPlan(customer, newPlan, newVisitorPlan, licenseCount);
        if (newCustomerPlan != null) {
            return new NCheckResponse<>(newCustomerPlan, NCheckResponseStatus.SUCCESS, "Customer was subscribed to the new plan.");
        }
        return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to subscribe to new plan!");
    }

    // Creates the pending payment that covers the period up to "to", with VAT number, tax rate and
    // method defaulting to empty, 0 and PAY_PAL. Only one pending payment may exist, and "to" must
    // not come before the end of the last payment.
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/payment/temp")
    public NCheckResponse<Payment> markAsPending(Authentication auth,
                                                 @RequestParam("to") String to,
                                                 @RequestParam(value = "vat", required = false, defaultValue = "") String vat,
                                                 @RequestParam(value = "payment_method", required = false, defaultValue = "PAY_PAL") Payment.PaymentMethod payment_method,
                                                 @RequestParam(value = "tax_rate", required = false, defaultValue = "0") double tax_rate) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);


        Date upto;

        try {
            upto = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
        } catch (Exception ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        // A second pending payment is refused; the client must call DELETE /payment/pending first.
        Payment pendingPayment = invoiceService.getPendingPayment(customer);
        if (pendingPayment != null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Already there is a pending payment. Cancel it before paying new payment");
        }

        // Skipped when there is no earlier payment, or when the service gives that payment no end
        // date.
        Payment lastPayment = invoiceService.getLastPayment(customer, false);
        if (lastPayment != null) {
            Date lastPaymentUpto = invoiceService.getPaymentUpto(lastPayment);
            // after() is strict, so a new end equal to the last payment's end is accepted: if the
            // last payment covered up to day 10, "to" of day 10 passes and day 9 is refused.
            if (lastPaymentUpto != null && lastPaymentUpto.after(upto))
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Upto date should be after the last paymnent date!");
        }


        return new NCheckResponse<>(invoiceService.markAsPendingPayment(customer, upto, vat, tax_rate, payment_method), NCheckResponseStatus.SUCCESS, "Success");
    }

    // Returns SUCCESS whether or not a pending payment existed, so calling it twice does no harm.
    @Transactional
    @RequestMapping(method = RequestMethod.DELETE, value = "/payment/pending")
    public NCheckResponse<Object> deletePendingPayment(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Payment incompletePayment = invoiceService.getPendingPayment(customer);
        if (incompletePayment != null) {
            invoiceService.deletePayment(incompletePayment);
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Pending payment deleted");
    }

    // The raw request body is passed to the invoice service as it is; a null body or a null
    // service result both give the same ERROR.
    @RequestMapping(method = RequestMethod.POST, value = "/payment/paypal/auto_return")
    public NCheckResponse<String> paypalAutoReturnHandler(HttpServletResponse response, @RequestBody String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        if (data != null) {
            String resp = invoiceService.handlePaypalResponse(customer, data);
            if (resp != null) {
                return new NCheckResponse<>(resp, NCheckResponseStatus.SUCCESS, "Successfully get payment info from paypal.");
            }
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Operation interrupted with errors.");
    }

    // Renders the Alipay page-pay form for a payment of this customer. It writes HTML straight to
    // the response instead of returning NCheckResponse, so on any failure the client gets an empty
    // body rather than an error status.
    @RequestMapping(method = RequestMethod.POST, value = "/payment/alipay/trade_page")
    public void redirectToTradePage(@ModelAttribute @Validated TradePageView tradePageView, HttpServletResponse response, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The reference must match one of this customer's payments, looked up with the false flag;
        // an unknown reference is only logged.
        Payment tempPayment = invoiceService.getPaymentByReference(customer, tradePageView.getReference(), false);
        if (tempPayment == null) {
            LoggerUtil.logError(TAG, "Invalid payment reference : " + tradePageView.getReference());
            return;
        }
        AlipayClient alipayClient = aliPayConfig.getDefaultClient();
        AlipayTradePagePayRequest alipayRequest = aliPayConfig.getTradePageRequest();

        try {
            // Builds biz_content as a Jackson JSON object, so each value is escaped. Every value
            // is converted with String.valueOf, so a null reference, amount or content would be
            // sent as the text null.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode bizContent = mapper.createObjectNode();
            bizContent.put("out_trade_no", String.valueOf(tradePageView.getReference()));
            // The amount and the body text come from the submitted view; the payment found above
            // is used only to confirm the reference.
            bizContent.put("total_amount", String.valueOf(tradePageView.getTotalAmount()));
            bizContent.put("subject", "Subscription Payment for NCheck Cloud");
            bizContent.put("body", String.valueOf(tradePageView.getContent()));
            bizContent.put("product_code", "FAST_INSTANT_TRADE_PAY");
            // The request object from aliPayConfig already holds its other settings; only
            // biz_content is set here.
            alipayRequest.setBizContent(mapper.writeValueAsString(bizContent));

            // pageExecute returns the auto-submitting HTML form as the response body, and that
            // form is written out unchanged.
            String form = alipayClient.pageExecute(alipayRequest).getBody();
            // The content type with its charset is set before getWriter is called, as the servlet
            // API needs for the charset to take effect on the writer.
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(form);
            response.getWriter().flush();
            response.getWriter().close();
        } catch (AlipayApiException | IOException e) {
            LoggerUtil.logError(TAG, "Could not request the trade page", e);
        }
    }

    // The body is required by Spring; a null result from the service is reported as a failed
    // validation.
    @RequestMapping(method = RequestMethod.POST, value = "/payment/vat/validate")
    public NCheckResponse<EUVatCheckResponse> validateVat(@RequestBody(required = true) VATNumber data, Authentication auth) {
        if (data != null) {
            EUVatCheckResponse reg = invoiceService.validateVat(data);
            if (reg != null) {
                return new NCheckResponse<>(reg, NCheckResponseStatus.SUCCESS, "VAT validation success");
            } else {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "VAT validation failed");
            }
        } else {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid information received");
        }
    }

    // Streams the invoice PDF for any of the caller's payments, not only completed ones. An
    // unknown id returns an empty response with none of the headers below.
    @RequestMapping(method = RequestMethod.GET, value = "/payment/{paymentid}/nt_invoice")
    public void getNTInvoice(@PathVariable long paymentid,
                             Authentication auth,
                             HttpServletResponse response) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Payment payment = invoiceService.getPayment(customer, paymentid);
        if (payment == null) {
            return;
        }

        // The PDF and no-cache headers are set before the body is fetched, so a null invoice still
        // returns an empty response typed as a PDF.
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


    // Creates a recurring PayPal agreement that starts at the end of the given day: adding
    // 60*60*24-1 = 86399 seconds to midnight gives 23:59:59. vat_number defaults to empty and
    // tax_rate to 0.
    @RequestMapping(method = RequestMethod.POST, value = "/payment/paypal/recur_agreement")
    public NCheckResponse<PayPalAgreement> generateAgreement(@RequestParam("start_date") String start_date,
                                                             @RequestParam(value = "vat_number", defaultValue = "") String vat_number,
                                                             @RequestParam(value = "tax_rate", defaultValue = "0") Double tax_rate,
                                                             Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Date startDate;
        try {
            // last second of the given day
            startDate = DateUtil.addTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date), 60 * 60 * 24 - 1);
        } catch (ParseException e) {
            // Only ParseException is caught here; any other exception from the date helpers goes
            // to handleError.
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        PayPalAgreement payPalAgreement = invoiceService.createAgreement(customer, startDate, vat_number, tax_rate);
        if (payPalAgreement != null) {
            return new NCheckResponse<>(payPalAgreement, NCheckResponseStatus.SUCCESS, "Agreement Generated");
        } else {
            return new NCheckResponse<>(null, NCheckResponseStatus.FAILED_TO_CREATE_AGREEMENT, "Failed to create the agreement");
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/payment/paypal/recur_agreement/detail")
    public NCheckResponse<PaypalAgreementView> getAgreementDetail(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // The service result is returned as SUCCESS even when it is null.
        return new NCheckResponse<>(invoiceService.getAgreementDetails(customer), NCheckResponseStatus.SUCCESS, "Agreement get ok");
    }


    @RequestMapping(method = RequestMethod.GET, value = "/payment/paypal/recur_agreement")
    public NCheckResponse<PayPalAgreement> getAgreement(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // As with the detail view, a customer with no agreement gets SUCCESS with null data.
        return new NCheckResponse<>(invoiceService.getAgreement(customer), NCheckResponseStatus.SUCCESS, "Agreement get ok");
    }

    // Finishes the agreement with the token sent back after the customer approves it; a null
    // result from the service gives ERROR.
    @RequestMapping(method = RequestMethod.POST, value = "/payment/paypal/recur_agreement/approve")
    public NCheckResponse<PayPalAgreement> paypalAgreementApproveReturnHandler(@RequestParam("token") String token, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        if (token != null) {
            PayPalAgreement payPalAgreement = invoiceService.handlePaypalAgreementApproveResponse(customer, token);
            if (payPalAgreement != null) {
                return new NCheckResponse<>(payPalAgreement, NCheckResponseStatus.SUCCESS, "Successfully executed the agreement");
            }
        }

        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Operation interrupted with errors.");
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/payment/paypal/recur_agreement")
    public NCheckResponse<Object> cancelAgreement(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The boolean result is returned as the data as well as mapped to SUCCESS or ERROR.
        boolean cancelled = invoiceService.cancelAgreement(customer);
        if (cancelled) {
            return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Agreement Cancelled");
        } else {
            return new NCheckResponse<>(false, NCheckResponseStatus.ERROR, "Failed to cancel the agreement");
        }
    }

    // Jobs are looked up by their string job id within the caller's account; an unknown id gives
    // INVALID_PARAMETERS with an empty message.
    @GetMapping("/job/{jobId}")
    public NCheckResponse<CustomerJob> getCustomerJob(@PathVariable String jobId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        CustomerJob customerJob = customerService.getCustomerJob(customer, jobId);
        if (customerJob == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
        }
        return new NCheckResponse<>(customerJob, NCheckResponseStatus.SUCCESS);
    }

    // Lists the caller's jobs, optionally of one type. Without dates the window is the last 24
    // hours up to now. Both from and to must be given to change it; if only one is sent, it is
    // ignored and the default window is used.
    @GetMapping("/job")
    public NCheckResponse<List<CustomerJob>> getCustomerJobs(@RequestParam(name = "job_type", required = false) CustomerJob.CustomerJobType jobType,
                                                             @RequestParam(name = "from", required = false) String from,
                                                             @RequestParam(name = "to", required = false) String to,
                                                             Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Date jobsFrom = DateUtil.addDays(new Date(), -1);
        Date jobsTo = new Date();
        if (from != null && to != null) {
            try {
                jobsFrom = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
                // last second of the given day
                jobsTo = DateUtil.addTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to), 60 * 60 * 24 - 1);
            } catch (Exception ex) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }
        // A missing job type is passed as null rather than as an empty set.
        return new NCheckResponse<>(customerService.getCustomerJobs(customer, jobType == null ? null : EnumSet.of(jobType), jobsFrom, jobsTo), NCheckResponseStatus.SUCCESS);
    }

    // Returns the stored result of a job parsed as JSON. The file is keyed by the job's numeric id
    // in CUSTOMER_JOB_DATA, not by the string job id in the path.
    @GetMapping("/job/{job_id}/data")
    public NCheckResponse<JsonNode> getCustomerJobData(@PathVariable String job_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        CustomerJob customerJob = customerService.getCustomerJob(customer, job_id);
        if (customerJob == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
        }
        byte[] jobData = fileDataService.getFile(customer, FileDataDirectory.CUSTOMER_JOB_DATA,
                String.valueOf(customerJob.getId()));
        // A job with no stored data is not an error: the response is SUCCESS with no data.
        if (jobData == null) {
            LoggerUtil.log(TAG, "No Job data available!");
            return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            // The stored bytes are decoded as UTF-8 before parsing; bytes that do not parse as
            // JSON give ERROR.
            String jsonData = new String(jobData, StandardCharsets.UTF_8);
            JsonNode json = mapper.readTree(jsonData);
            return new NCheckResponse<>(json, NCheckResponseStatus.SUCCESS);
        } catch (Exception e) {
            LoggerUtil.logError(TAG, "Failed to convert job data into json", e);
            return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to read data into Json");
        }
    }

    // Only the caller's own jobs can be cancelled; the service call's result is not checked and
    // the response always carries true.
    @PostMapping("/job/{jobId}/cancel")
    public NCheckResponse<Boolean> cancelJob(@PathVariable String jobId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        CustomerJob customerJob = customerService.getCustomerJob(customer, jobId);
        if (customerJob == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
        }

        customerService.cancelCustomerJob(customerJob);
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Customer job cancelled");
    }


    // Starts a re-extraction job on standalone instances only, checked before the customer is even
    // resolved. The -1 defaults for quality and confidence and the cleanup flag are passed on
    // unchanged.
    @PostMapping("/authenticationdata/re_extract")
    public NCheckResponse<String> reEnroll(@RequestParam(value = "face_quality", required = false, defaultValue = "-1") long faceQuality,
                                           @RequestParam(value = "face_confidence", required = false, defaultValue = "-1") long faceConfidence,
                                           @RequestParam(value = "cleanup", required = false, defaultValue = "false") boolean cleanupRecords,
                                           Authentication auth) {

        if (!deploymentType.isStandalone()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Can't re extract");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Only one re-extraction job may be pending for a customer; another request gets
        // IN_PROGRESS with no job id.
        if (customerService.hasPendingCustomerJobs(customer, CustomerJob.CustomerJobType.RE_EXTRACT_ENROLLMENT)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.IN_PROGRESS, "");
        }

        // A random 5-character alphanumeric id names the job; the client polls /job/{jobId} with
        // it.
        String jobId = CryptoUtil.getRandomAlphaNumericString(5);
        LoggerUtil.log(TAG, "Starting initializing job: " + jobId);

        // The job record is created before the work is started, so the service receives the record
        // it will report progress on.
        CustomerJob customerJob = customerService.createCustomerJob(customer, CustomerJob.CustomerJobType.RE_EXTRACT_ENROLLMENT, jobId);
        authenticationService.deleteExtractAndEnroll(customer, customerJob, faceQuality, faceConfidence, cleanupRecords);
        return new NCheckResponse<>(jobId, NCheckResponseStatus.SUCCESS, "Initialization started");
    }

    // Same single-pending-job pattern as reEnroll, for DE_DUPLICATE jobs, but with no deployment
    // check, so it also runs outside standalone instances.
    @PostMapping("/authenticationdata/de_duplicate")
    public NCheckResponse<String> deDuplicate(Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customerService.hasPendingCustomerJobs(customer, CustomerJob.CustomerJobType.DE_DUPLICATE)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.IN_PROGRESS, "");
        }

        String jobId = CryptoUtil.getRandomAlphaNumericString(5);
        LoggerUtil.log(TAG, "Starting initializing job: " + jobId);

        CustomerJob customerJob = customerService.createCustomerJob(customer, CustomerJob.CustomerJobType.DE_DUPLICATE, jobId);
        authenticationService.deDuplicate(customer, customerJob);
        return new NCheckResponse<>(jobId, NCheckResponseStatus.SUCCESS, "Initialization started");
    }

    // Pages the enrollment statistics with the usual 1-based page rule; no sort is given to the
    // PageRequest.
    @Transactional
    @GetMapping("/authenticationdata/report/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<PersonEnrollmentView>> getEnrollmentReport(@PathVariable int pagenumber, @PathVariable int pagesize, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }

        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
        return new NCheckResponse<>(authenticationService.getAuthenticationDataStatistics(customer, pageRequest), NCheckResponseStatus.SUCCESS);
    }

    // Permanently deletes event logs, or by default only their images, in a date range, optionally
    // limited to one shift.
    @PostMapping("/tasks/delete_eventlogs")
    public NCheckResponse<Void> deleteOldEventlogs(@RequestParam(value = "only_images", required = false, defaultValue = "true") boolean imageOnly,
                                                   @RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shiftId,
                                                   @RequestParam(value = "from", required = false, defaultValue = "") String from,
                                                   @RequestParam(value = "to", required = true) String to,
                                                   Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Date fromDate, toDate;

        try {
            // An empty "from" means no lower bound: it becomes new Date(0), so everything up to
            // "to" is selected.
            if (from.isEmpty()) {
                fromDate = new Date(0);
            } else {
                fromDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            }
            // Unlike the audit-log range, "to" is not extended by a day, so it marks the start of
            // that day.
            toDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
            // after() is strict, so equal from and to dates are accepted.
            if (fromDate.after(toDate)) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "To should be after from");
            }
        } catch (ParseException ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        // shift id 0 selects the default task, a positive id a specific task
        boolean defaultTask = (shiftId == 0);
        // Negative ids, including the default -1, leave defaultTask false and task null, so
        // neither the default task nor any one task is chosen.
        Task task = null;
        if (shiftId > 0) {
            task = taskService.getTask(customer, shiftId);
            if (task == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid shift id");
            }
        }

        // Called only after both dates parse and any positive shift id has resolved to one of this
        // customer's tasks.
        eventService.permenentDeleteLogs(fromDate, toDate, imageOnly, defaultTask, task, customer);

        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);


    }

    // Available only on standalone instances; elsewhere OPERATION_NOT_ALLOWED comes back before
    // the customer is resolved.
    @RequestMapping(method = RequestMethod.GET, value = "/backup/schedule")
    public NCheckResponse<List<BackupSchedule>> getBackupSchedules(Authentication auth) {
        if (!deploymentType.isStandalone()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not supported in cloud");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        return new NCheckResponse<>(customerService.getBackupSchedules(customer), NCheckResponseStatus.SUCCESS, "");
    }

    // Builds a BackupSchedule owned by the caller and passes it to the service to save. The target
    // directory is the raw request body, and the FTP fields are optional and stored as given.
    @RequestMapping(method = RequestMethod.POST, value = "/backup/schedule")
    public NCheckResponse<BackupSchedule> createBackupSchedule(@RequestParam(value = "ftp_host", required = false) String ftpHost,
                                                               @RequestParam(value = "ftp_username", required = false) String ftpUsername,
                                                               @RequestParam(value = "ftp_password", required = false) String ftpPassword,
                                                               @RequestBody String location,
                                                               @RequestParam("schedule_date") String scheduleDate,
                                                               @RequestParam("schedule_frequency") ScheduleFrequency scheduleFrequency,
                                                               @RequestParam("password") String password,
                                                               @RequestParam("eventlogs_from") String eventlogs_from,
                                                               Authentication auth) {
        if (!deploymentType.isStandalone()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not supported in cloud");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Date scheduleOn = null;
        try {
            // The schedule date must parse; a bad value gives INVALID_TIME_FORMAT before anything
            // is built.
            scheduleOn = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, scheduleDate);
        } catch (Exception ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        Date eventlogsFrom = null;
        // eventlogs_from is a required parameter but may be empty, in which case the schedule
        // keeps a null start date for event logs.
        if (eventlogs_from != null && !eventlogs_from.isEmpty()) {
            try {
                eventlogsFrom = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, eventlogs_from);
            } catch (Exception ex) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }

        BackupSchedule backupSchedule = new BackupSchedule();
        backupSchedule.setCustomer(customer);
        backupSchedule.setScheduledDate(scheduleOn);
        backupSchedule.setDirectory(location);
        backupSchedule.setFtpHost(ftpHost);
        backupSchedule.setFtpUsername(ftpUsername);
        backupSchedule.setFtpPassword(ftpPassword);
        backupSchedule.setScheduleFrequency(scheduleFrequency);
        backupSchedule.setPassword(password);
        backupSchedule.setEventlogsFrom(eventlogsFrom);
        return new NCheckResponse<>(customerService.createBackupSchedule(backupSchedule), NCheckResponseStatus.SUCCESS, "");
    }

    // The schedule id must belong to the caller, otherwise INVALID_PARAMETERS; on standalone
    // instances only.
    @RequestMapping(method = RequestMethod.DELETE, value = "/backup/schedule/{schedule_id}")
    public NCheckResponse<Void> deleteBackupSchedule(@PathVariable("schedule_id") Long scheduleId, Authentication auth) {
        if (!deploymentType.isStandalone()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not supported in cloud");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        BackupSchedule backupSchedule = customerService.getBackupSchedule(customer, scheduleId);
        if (backupSchedule == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid schedule id");
        }
        customerService.deleteBackupSchedule(backupSchedule);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "");
    }


    // Starts a backup on standalone instances. Destination and password come from the JSON body
    // map, and a missing key gives null. Only one BACKUP job may be pending at a time.
    @RequestMapping(method = RequestMethod.POST, value = "/backup")
    public NCheckResponse<Void> backupDatabase(@RequestBody Map<String, String> data,
                                               @RequestParam(value = "includeEvents", required = false, defaultValue = "false") boolean includeEvents,
                                               @RequestParam(value = "include_eventid_data", required = false, defaultValue = "false") boolean includeEventIdData,
                                               @RequestParam(value = "include_profile_images", required = false, defaultValue = "false") boolean includeProfileImages,
                                               @RequestParam(value = "from", required = false) String from,
                                               @RequestParam(value = "ftp_host", required = false) String ftpHost,
                                               @RequestParam(value = "ftp_username", required = false) String ftpUsername,
                                               @RequestParam(value = "ftp_password", required = false) String ftpPassword,
                                               @RequestParam(value = "ftp_location", required = false) String ftpLocation,
                                               Authentication auth) {
        if (!deploymentType.isStandalone()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not supported in cloud");
        }

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        String destination = data.get("destination");
        String password = data.get("password");

        if (customerService.hasPendingCustomerJobs(customer, CustomerJob.CustomerJobType.BACKUP)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.IN_PROGRESS, "");
        }

        // The generated job id is only logged and passed to backupDB; unlike reEnroll, the
        // response does not include it.
        String jobId = CryptoUtil.getRandomAlphaNumericString(5);
        LoggerUtil.log(TAG, "Starting initializing job: " + jobId);

        // "from" is passed as the raw string without being parsed here.
        customerService.backupDB(customer, destination, password, includeEvents, includeEventIdData, includeProfileImages, from, jobId,
                ftpHost, ftpUsername, ftpPassword, ftpLocation);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Backup started");
    }

    // Restores from the source given in the JSON body on standalone instances, with the same
    // one-pending-job rule as backup.
    @RequestMapping(method = RequestMethod.POST, value = "/restore")
    public NCheckResponse<Void> restoreDatabase(@RequestBody Map<String, String> data, Authentication auth) {
        if (!deploymentType.isStandalone()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not supported in cloud");
        }

        String source = data.get("source");
        String password = data.get("password");

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customerService.hasPendingCustomerJobs(customer, CustomerJob.CustomerJobType.RESTORE)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.IN_PROGRESS, "");
        }

        String jobId = CryptoUtil.getRandomAlphaNumericString(5);
        LoggerUtil.log(TAG, "Starting initializing job: " + jobId);

        // The service's own NCheckResponse is returned unchanged, so its status and message reach
        // the client directly.
        return customerService.restoreDB(customer, source, password, jobId);
    }

    // Passes the validated body to the service together with the caller; a null result is reported
    // as ERROR.
    @RequestMapping(method = RequestMethod.POST, value = "/leave_type")
    public NCheckResponse<CustomerLeaveType> updateCustomerLeaveType(@Validated @RequestBody CustomerLeaveType customerLeaveType,
                                                                     Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        customerLeaveType = customerService.updateLeaveType(customer, customerLeaveType);
        if (customerLeaveType != null) {
            return new NCheckResponse<>(customerLeaveType, NCheckResponseStatus.SUCCESS, "Customer leave type updated!");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to update customer leave type");
    }

    // The leave type must belong to the caller; the boolean from the service is returned as the
    // data under SUCCESS.
    @RequestMapping(method = RequestMethod.DELETE, value = "/leave_type/{leave_type_id}")
    public NCheckResponse<Boolean> deleteCustomerLeaveType(@PathVariable long leave_type_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        CustomerLeaveType existingLeaveType = customerService.getCustomerLeaveType(customer, leave_type_id);

        if (existingLeaveType == null) {
            return new NCheckResponse<>(false, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid leave type");
        }

        return new NCheckResponse<>(customerService.deleteCustomerLeaveType(existingLeaveType), NCheckResponseStatus.SUCCESS, "Successfully deleted leave type");

    }

    // include_deleted defaults to false and is passed on without checks.
    @RequestMapping(method = RequestMethod.GET, value = "/leave_type")
    public NCheckResponse<List<CustomerLeaveType>> getCustomerLeaveTypes(@RequestParam(value = "include_deleted", required = false, defaultValue = "false") boolean include_deleted,
                                                                         Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        return new NCheckResponse<>(customerService.getCustomerLeaveTypes(customer, include_deleted), NCheckResponseStatus.SUCCESS,
                "Successfully get the leave types");

    }


    // Same data as /history/license but with no sort parameters: the PageRequest has only page and
    // size, with the usual 1-based page rule.
    @RequestMapping(method = RequestMethod.GET, value = "/licenses/{pageNumber}/{pageSize}")
    public NCheckResponse<PageData<LicenseStatusView>> getLicenses(@PathVariable int pageNumber, @PathVariable int pageSize, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (pageSize < 1 || pageNumber < 1) {
            pageSize = Integer.MAX_VALUE;
            pageNumber = 1;
        }

        PageRequest pageRequest = PageRequest.of(pageNumber - 1, pageSize);
        PageData<LicenseStatusView> licenses = licenseService.getLicenses(customer, pageRequest);
        return new NCheckResponse<>(licenses, NCheckResponseStatus.SUCCESS, "Get customer licenses OK.");
    }

    // Registers an uploaded license file under a new random 10-character system id, enabled from
    // the start. The file is stored as UTF-8 text. The optional expiry uses YMD_HMSS_FORMAT2, not
    // the day-only format of the other endpoints.
    @RequestMapping(method = RequestMethod.POST, value = "/licenses")
    public NCheckResponse<License> addLicense(@RequestParam("maxActivations") int maxActivations,
                                              @RequestParam(name = "expireDate", required = false) String expireDate,
                                              @RequestParam(name = "description", required = false) String description,
                                              @RequestParam("licensefile") MultipartFile licenseFile,
                                              Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (licenseFile != null) {
            try {
                License license = new License();
                license.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
                license.setMaxActivations((long) maxActivations);
                license.setDescription(description);
                license.setEnabled(true);
                if (expireDate != null) {
                    // Parsing happens before addLicense, so a bad date saves nothing and ends in
                    // INVALID_PARAMETERS.
                    license.setExpireDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, expireDate));
                }
                license.setFile(new String(licenseFile.getBytes(), StandardCharsets.UTF_8));

                license = licenseService.addLicense(customer, license);
                return new NCheckResponse<>(license, NCheckResponseStatus.SUCCESS, "Save license is ok.");
            } catch (IOException e) {
                // Read and parse failures are only logged; the caller sees INVALID_PARAMETERS with
                // no message.
                LoggerUtil.logError(TAG, "Invalid file", e);
            } catch (ParseException e) {
                LoggerUtil.logError(TAG, "Invalid date", e);
            }
        }
        return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
    }

    // Updates a license's activation limit, description, enabled flag and expiry. Lowering the
    // limit below the number of devices already bound is refused: with 5 devices, maxActivations 3
    // gives INVALID_PARAMETERS, while 5 is accepted.
    @RequestMapping(method = RequestMethod.POST, value = "/licenses/{licenseId}")
    public NCheckResponse<License> updateLicense(@PathVariable long licenseId,
                                                 @RequestParam("maxActivations") int maxActivations,
                                                 @RequestParam(name = "expireDate", required = false) String expireDate,
                                                 @RequestParam(name = "description", required = false) String description,
                                                 @RequestParam(name = "enabled", required = false) Boolean enabled,
                                                 Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        License existingLicense = licenseService.getLicense(customer, licenseId);
        if (existingLicense == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        if (licenseService.getDevices(existingLicense).size() > maxActivations) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        existingLicense.setMaxActivations((long) maxActivations);
        // The description is always overwritten, so leaving it out clears it; enabled is changed
        // only when sent.
        existingLicense.setDescription(description);
        if (enabled != null) {
            existingLicense.setEnabled(enabled);
        }
        try {
            if (expireDate != null) {
                existingLicense.setExpireDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, expireDate));
            }
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date", e);
        }

        return new NCheckResponse<>(licenseService.updateLicense(existingLicense), NCheckResponseStatus.SUCCESS);
    }

    // A license can be deleted only while no device is bound to it. When getLicenseDevices() is
    // null, the device check is skipped.
    @RequestMapping(method = RequestMethod.DELETE, value = "/licenses/{licenseId}")
    public NCheckResponse<Void> deleteLicense(@PathVariable long licenseId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        License license = licenseService.getLicense(customer, licenseId);
        if (license == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        if (license.getLicenseDevices() != null && !licenseService.getDevices(license).isEmpty()) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        licenseService.deleteLicense(license);
        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
    }

    // The license must belong to the caller; its devices come from the service, not from the
    // entity.
    @RequestMapping(method = RequestMethod.GET, value = "/licenses/{licenseId}/device")
    public NCheckResponse<Collection<Device>> licenseDevices(@PathVariable long licenseId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        License license = licenseService.getLicense(customer, licenseId);
        if (license == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        return new NCheckResponse<>(licenseService.getDevices(license), NCheckResponseStatus.SUCCESS);
    }

    // Catches exceptions thrown by any handler in this controller, logs them with the stack trace,
    // and returns a generic SYSTEM_ERROR in the usual response shape instead of an error page.
    @ExceptionHandler({Exception.class})
    public NCheckResponse<Object> handleError(Exception ex) {
        LoggerUtil.logError(TAG, ex.toString(), ex);
        return new NCheckResponse<>(null, NCheckResponseStatus.SYSTEM_ERROR, "System error");
    }
}
