/*
 * Serves the public endpoints for app branding data, visit schedule listings and thumbnails,
 * single and multi-slot visit booking, visitor lookup by pass, and per-customer templates and
 * locale files. Most handlers resolve the tenant the same way. They take the OAuth2 customer of
 * the caller if there is one, and otherwise use the customer_code cookie; on on-premises
 * deployments any non-empty cookie selects the single on-premise customer. The booking handlers
 * then check a captcha for anonymous cloud callers, find or create a visitor Person and
 * VisitorPass, and enroll any supplied biometrics. Finally they persist a Visit with its
 * VisitAppointment rows through the visit and task services. getTemplate is the only handler here
 * that sets the customer_code cookie the others read.
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.PersonBiometricView;
import com.pelnenor.ncheck.bo.view.visit.MultiVisitRequestResponse;
import com.pelnenor.ncheck.bo.view.visit.MultipleVisitRequestView;
import com.pelnenor.ncheck.bo.view.visit.VisitPersonIdData;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestAppointmentView;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestResponse;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestView;
import com.pelnenor.ncheck.bo.view.visit.VisitResponseAppointmentView;
import com.pelnenor.ncheck.bo.view.visit.VisitScheduleView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.HostInstanceService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.TemplateDataService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.MIMEUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import com.pelnenor.ncheck.util.web.AppData;
import com.pelnenor.ncheck.util.web.AppDataView;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Both the "/web/public" and "/api/public" prefixes map to the same handlers, so every path below
 * is reachable under either.
 */
@RestController
@RequestMapping(value = { "/web/public", "/api/public" })
public class PublicController {

    // Log tag passed to LoggerUtil, equal to the simple class name.
    private static final String TAG = PublicController.class.getSimpleName();

    // Injected from the application.instance property. Comparing it to DeploymentType.ON_PREMIS
    // decides two things: whether the customer comes from the cookie's code or from the single
    // on-premise customer, and whether anonymous callers must pass a captcha.
    @Value("${application.instance}")
    private DeploymentType deploymentType;

    @Autowired
    private TemplateDataService templateDataService;
    @Autowired
    private PersonService personService;
    @Autowired
    private VisitService visitService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private CustomerService customerService;
    @Autowired
    private CustomerCustomDataConfigService customerCustomDataConfigService;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private SettingsService settingsService;
    // Resolves the customer bound to the request's Authentication (and, in getTemplate, the
    // device). Every handler except getAppData and isVisitorCodeExists asks it first.
    @Autowired
    private OAuth2UserService oAuth2UserService;
    // Used here only to validate captcha responses from anonymous callers outside on-premises
    // deployments.
    @Autowired
    private HostInstanceService hostInstanceService;

    // Returns reseller-specific app data derived from the incoming request, wrapped in an
    // AppDataView.
    @RequestMapping(method = RequestMethod.GET, value = "/appdata")
    public NCheckResponse<AppDataView> getAppData(HttpServletRequest request) {
        AppData appData = templateDataService.getResellerData(request);
        if (appData != null) {
            AppDataView appDataView = new AppDataView(appData);
            return new NCheckResponse<AppDataView>(appDataView, NCheckResponseStatus.SUCCESS, "Get app data OK.");
        }
        // Null reseller data yields ERROR with a message instead of a null body marked SUCCESS.
        return new NCheckResponse<AppDataView>(null, NCheckResponseStatus.ERROR, "Failed to get app data");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/visit_job")
    public NCheckResponse<List<VisitScheduleView>> getVisitJobs(@CookieValue(value = "customer_code", required = false) String customerCodeCookie,
            @RequestParam(name = "schedule_id", required = false, defaultValue = "-1") long rosterId,
            @RequestParam(name = "search_term", required = false) String searchTerm,
            @RequestParam(name = "employee_id", required = false, defaultValue = "-1") long employeeId,
            @RequestParam(name = "from", required = false) String from,
            @RequestParam(name = "to", required = false) String to,
            @RequestParam(name = "include_appointments", required = false, defaultValue = "false") boolean includeAppointments,
            Authentication auth) {
        // Customer resolution shared with most handlers: the authenticated OAuth2 customer wins,
        // and the customer_code cookie is consulted only when there is none and the cookie is
        // non-empty. On an on-premises deployment the cookie's value is never looked up; its
        // presence alone selects the on-premise customer.
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customer == null && customerCodeCookie != null && !customerCodeCookie.isEmpty()) {
            if (deploymentType == DeploymentType.ON_PREMIS) {
                customer = customerService.getOnPremiseCustomer();
            } else {
                customer = customerService.findByCode(customerCodeCookie);
            }
        }
        // Neither the token nor the cookie produced a customer, so the request cannot be scoped to
        // a tenant.
        if (customer == null) {
            return new NCheckResponse<List<VisitScheduleView>>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        // The default window runs from the current instant to one month later. Each bound is
        // replaced independently when its parameter is non-empty, parsed in the year-month-day
        // format.
        Date start = new Date();
        Date end = DateUtil.addMonths(start, 1);
        try {
            if (from != null && !from.isEmpty()) {
                start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            }
            if (to != null && !to.isEmpty()) {
                end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
            }
        } catch (ParseException e) {
            // Any unparsable bound fails the whole request; the exception is logged under this
            // controller's tag.
            LoggerUtil.logError(TAG, "Invalid date format", e);
            return new NCheckResponse<List<VisitScheduleView>>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        // A window that ends before it starts is rejected. For example, passing only "to" with a
        // day earlier than today leaves start at now and trips this check.
        if (start.after(end)) {
            return new NCheckResponse<List<VisitScheduleView>>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        // employee_id and schedule_id default to -1, so any non-positive value means no filter and
        // leaves employee or roster null for getVisitJobs.
        Person employee = null;
        if (employeeId > 0) {
            employee = personService.getNotDeletedPersonByPersonId(customer, employeeId);
            // The person must be found as not deleted for this customer and be of type EMPLOYEE; a
            // visitor id is rejected rather than ignored.
            if (employee == null || employee.getPersonType() != Person.PersonType.EMPLOYEE) {
                return new NCheckResponse<List<VisitScheduleView>>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        Roster roster = null;
        if (rosterId > 0) {
            // getRoster receives the customer as well as the id; a null result fails the request
            // instead of listing unfiltered jobs.
            roster = taskService.getRoster(rosterId, customer);
            if (roster == null) {
                return new NCheckResponse<List<VisitScheduleView>>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        // includeAppointments is the only caller-controlled flag; the literal true flags and the
        // nulls are passed to VisitService.getVisitJobs as they stand.
        return new NCheckResponse<List<VisitScheduleView>>(
                visitService.getVisitJobs(customer, start, end, employee, roster, searchTerm, true, null, null,
                        includeAppointments, true),
                NCheckResponseStatus.SUCCESS);
    }

    // Streams a roster's thumbnail as JPEG, but only when the roster's visit schedule config marks
    // it public or kiosk accessible. Each failed lookup returns without writing a body or setting
    // a status.
    @RequestMapping(method = RequestMethod.GET, value = "/roster/{rosterId}/thumbnail")
    public void getScheduleThumbnail(@PathVariable long rosterId,
            @CookieValue(value = "customer_code", required = false) String customerCodeCookie,
            HttpServletResponse response, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customer == null && customerCodeCookie != null && !customerCodeCookie.isEmpty()) {
            if (deploymentType == DeploymentType.ON_PREMIS) {
                customer = customerService.getOnPremiseCustomer();
            } else {
                customer = customerService.findByCode(customerCodeCookie);
            }
        }
        if (customer == null) {
            // An unresolved customer ends the request with nothing written; the roster and config
            // checks below behave the same way.
            return;
        }
        Roster roster = taskService.getRoster(rosterId, customer);
        if (roster == null) {
            return;
        }
        VisitScheduleConfig visitScheduleConfig = taskService.getVisitScheduleConfig(roster);
        if (visitScheduleConfig == null) {
            return;
        }
        // Access gate: a schedule that is neither public nor kiosk accessible gets an empty
        // response even though the roster exists.
        if (visitScheduleConfig.isPublicAccessible() || visitScheduleConfig.isKioskAccessible()) {
            byte[] thumbnail = taskService.getRosterThumbnail(roster);

            try {
                response.setContentType("image/jpeg");
                response.setHeader("Pragma", "no-cache");
                response.setHeader("Cache-Control", "no-cache");
                // Rosters without a stored thumbnail get the sample job image, written to the same
                // stream.
                if (thumbnail == null) {
                    ImageUtil.getSampleJobImage(response.getOutputStream());
                } else {
                    response.getOutputStream().write(thumbnail);
                }
            } catch (Exception e) {
                // Any failure, including I/O on the output stream, is only logged; headers may
                // already have gone out.
                LoggerUtil.logError(TAG, "Cannot obtain thumbnail", e);
            }
        }
    }

    // Books one appointment for a visitor on a visit job, in this order: tenant and captcha
    // checks, job and appointment-limit checks, roster item lookup, visitor find-or-create driven
    // by the roster's pass generation strategy, biometric enrollment, then Visit and
    // VisitAppointment persistence and notification scheduling. Every early return happens before
    // the visitor is saved or created.
    @RequestMapping(method = RequestMethod.POST, value = "/visit_request")
    public NCheckResponse<VisitRequestResponse> requestVisit(
            @RequestParam(name = "captcha_response", required = false, defaultValue = "") String gRecaptchaResponse,
            @CookieValue(value = "customer_code", required = false) String customerCodeCookie,
            @Valid @RequestBody VisitRequestView visitRequest, Authentication auth) {
        // The response body is filled step by step and returned only on SUCCESS; error paths
        // return a status with no data.
        VisitRequestResponse response = new VisitRequestResponse();
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customer == null && customerCodeCookie != null && !customerCodeCookie.isEmpty()) {
            if (deploymentType == DeploymentType.ON_PREMIS) {
                customer = customerService.getOnPremiseCustomer();
            } else {
                customer = customerService.findByCode(customerCodeCookie);
            }
        }
        if (customer == null) {
            return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        // A captcha is required only for anonymous callers on deployments other than on-premises;
        // an authenticated caller or an on-premises instance skips validation. A missing
        // captcha_response arrives as an empty string because of the parameter default.
        if (deploymentType != DeploymentType.ON_PREMIS && auth == null &&
                !hostInstanceService.validateCaptchaResponse(gRecaptchaResponse)) {
            return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.ERROR, "Failed to validate captcha.");
        }

        // A missing or non-positive visit job id falls through to the INVALID_PARAMETERS return at
        // the end of the method.
        if (visitRequest.getVisitJobId() != null && visitRequest.getVisitJobId() > 0) {
            VisitJob visitJob = visitService.getVisitJob(visitRequest.getVisitJobId(), customer);
            if (visitJob == null) {
                // A job id that does not resolve for this customer is treated as bad input.
                return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
            // The limit is counted for the request start shifted by the negated timezone value,
            // not for the client's start as sent; a timezone of 2 moves the start back by 2 of the
            // units DateUtil.addTime takes.
            Date appointmentStart = DateUtil.addTime(visitRequest.getVisitStart(), -1 * visitRequest.getTimezone());
            // Existing bookings count against the limit inclusively. With a limit of 5 and 5
            // appointments already counted, the request is refused; with 4 it proceeds. Nothing
            // has been written at this point.
            if (customerService.getAppointmentLimit(customer) <= visitService.getAppointmentCountOn(customer, appointmentStart)) {
                LoggerUtil.logWarn(TAG, "Appointment Limit exceeds on " + appointmentStart);
                return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.APPOINTMENT_COUNT_EXCEEDS);
            }
            // The roster item is required here because it supplies the pass generation strategy,
            // the schedule config and the slot whose sequence numbers are computed below.
            if (visitRequest.getRosterItemId() == null) {
                return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
            RosterItem visitRosterItem = taskService.getRosterItem(visitRequest.getRosterItemId(), customer);
            if (visitRosterItem == null) {
                return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
            // Picks the existing-visitor or new-visitor path. GENERATED and REQUIRED_NO_REUSE
            // always create a new visitor, and REQUIRED_REUSE always expects an existing pass.
            // GENERATED_REUSE creates a new visitor only when no existing pass was sent. Any other
            // strategy value, including null, keeps the false default and takes the
            // existing-visitor path.
            boolean newVisitorFlag = false;
            Roster.PassGenerationStrategy passGenerationStrategy = visitRosterItem.getRoster().getPassGenerationStrategy();
            if (passGenerationStrategy == Roster.PassGenerationStrategy.GENERATED || passGenerationStrategy == Roster.PassGenerationStrategy.REQUIRED_NO_REUSE) {
                newVisitorFlag = true;
            } else if (passGenerationStrategy == Roster.PassGenerationStrategy.REQUIRED_REUSE) {
                newVisitorFlag = false;
            } else if (passGenerationStrategy == Roster.PassGenerationStrategy.GENERATED_REUSE) {
                newVisitorFlag = visitRequest.getExistingPass() == null;
            }
            String passCode;
            Person existingVisitor;
            if (!newVisitorFlag) {
                //Existing visitor
                if (visitRequest.getExistingPass() == null) {
                    // The existing-visitor path cannot proceed without a pass to look the visitor
                    // up by.
                    return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
                }

                // The pass is carried as template bytes and decoded with the platform default
                // charset. The resulting string serves as the person lookup key, the VisitorPass
                // lookup key and the returned pass code.
                String visitPass = new String(visitRequest.getExistingPass().getTemplateData());
                // Lookup order: first personService.findPerson with the pass's subtype and string,
                // then the VisitorPass record with that code. Either source is accepted, and the
                // person's type is not checked on this path.
                existingVisitor = personService.findPerson(visitRequest.getExistingPass().getIdDataSubType(), visitPass, customer);
                if (existingVisitor == null) {
                    VisitorPass visitorPass = visitService.getVisitorPass(visitPass, customer);
                    if (visitorPass != null) {
                        existingVisitor = visitorPass.getVisitor();
                    }
                }
                if (existingVisitor == null) {
                    // Neither lookup found an owner for the pass, so there is no visitor to book
                    // for.
                    return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.NO_VALID_VISIT_FOUND);
                }
                // The caller's pass is reused unchanged, so the visitor keeps the same code across
                // visits.
                passCode = visitPass;

                //Merge existing visitor data
                if (visitRequest.getFirstName() != null) {
                    // Merge rule: only fields the request sends as non-null overwrite the stored
                    // visitor. An omitted field keeps its value, while an empty string is non-null
                    // and replaces it.
                    existingVisitor.setFirstName(visitRequest.getFirstName());
                }
                if (visitRequest.getLastName() != null) {
                    existingVisitor.setLastName(visitRequest.getLastName());
                }
                if (visitRequest.getEmail() != null) {
                    existingVisitor.setEmail(visitRequest.getEmail());
                }
                if (visitRequest.getAddress1() != null) {
                    existingVisitor.setAddress1(visitRequest.getAddress1());
                }
                if (visitRequest.getAddress2() != null) {
                    existingVisitor.setAddress2(visitRequest.getAddress2());
                }
                if (visitRequest.getZipOrPostalCode() != null) {
                    existingVisitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
                }
                if (visitRequest.getCity() != null) {
                    existingVisitor.setCity(visitRequest.getCity());
                }
                if (visitRequest.getCountry() != null) {
                    existingVisitor.setCountry(visitRequest.getCountry());
                }
                if (visitRequest.getPrimaryTelephone() != null) {
                    existingVisitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
                }
                // The instance returned by updatePerson replaces the local reference, so custom
                // data, enrollment and the Visit below all attach to the saved visitor.
                existingVisitor = personService.updatePerson(customer, existingVisitor, null);
                if (visitRequest.getPersonCustomdataJson() != null) {
                    // Custom data is applied only when sent, and only after the person has been
                    // saved.
                    personService.updateCustomData(existingVisitor, visitRequest.getPersonCustomdataJson());
                }
            } else {
                //New visitor
                if (visitRequest.getEmployeeCode() != null) {
                    // A caller-chosen visitor code must not match any existing person of this
                    // customer; this check runs before anything is written.
                    Person test = personService.getPerson(visitRequest.getEmployeeCode(), customer, false);
                    if (test != null) {
                        return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.INVALID_EMPCODE, "Visitor Code already exists");
                    }
                }

                //Try find the visitor
                if (visitRequest.getIdentificationData() != null) {
                    // A Set collects every visitor the supplied biometrics identify, so a person
                    // matched by several images or close matches is checked once, as far as Person
                    // equality allows.
                    Set<Person> visitors = new HashSet<Person>();
                    for (VisitPersonIdData personIddata : visitRequest.getIdentificationData()) {
                        byte[] image = personIddata.getByteRawData();
                        if (image != null) {
                            IdentificationData idData = new IdentificationData(image, null);
                            // Recognition accuracy is read from the customer's settings for each
                            // image and parsed as an int; a non-numeric setting throws
                            // NumberFormatException out of the handler.
                            int identificationFar = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.RECOGNITION_ACCURACY));
                            // Identification runs per image against the customer's data, using the
                            // image's biometric type. It only reads; nothing is enrolled at this
                            // stage.
                            AuthenticationResult<Person> identifiedVisitors = authenticationService.identify(customer, idData,
                                    IdDataSubType.getBiometricType(personIddata.getDataType()), null, identificationFar);
                            if (identifiedVisitors != null) {
                                // A single OK match counts only when the matched person is a
                                // VISITOR, so matching an employee does not block the booking.
                                if (identifiedVisitors.getStatus() == AuthenticationError.OK &&
                                        identifiedVisitors.getData() != null &&
                                        identifiedVisitors.getData().getPersonType() == Person.PersonType.VISITOR) {
                                    visitors.add(identifiedVisitors.getData());
                                } else if (identifiedVisitors.getStatus() == AuthenticationError.MULTIPLE_MATCHES_FOUND &&
                                        !identifiedVisitors.getCloseMatches().isEmpty()) {
                                    // On MULTIPLE_MATCHES_FOUND every close match whose employee
                                    // code still resolves to a person is added, without the
                                    // VISITOR type filter used for single matches.
                                    for (MatchingDetail matchingDetail : identifiedVisitors.getCloseMatches()) {
                                        Person visitor = personService.getPerson(matchingDetail.getEmployeeCode(), customer, false);
                                        if (visitor != null) {
                                            visitors.add(visitor);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //Check uniqueness
                    for (Person visitor : visitors) {
                        // For each identified visitor, any APPROVED appointment on this visit job
                        // between the requested start and end rejects the request. This keeps one
                        // person from holding two approved bookings in the same window of the job.
                        List<VisitAppointment> appointments = visitService.getVisitAppointments(visitJob, null, visitor, null,
                                null, null,
                                visitRequest.getVisitStart(),
                                visitRequest.getVisitEnd(),
                                null, VisitAppointment.RequestStatus.APPROVED, customer);
                        //Visit exists
                        if (appointments != null && !appointments.isEmpty()) {
                            // Returned before any visitor, pass or appointment is created.
                            return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.ALREADY_HAS_APPOINTMENTS);
                        }
                    }
                }

                // With no existing pass, a fresh 10-character alphanumeric code is generated. That
                // code becomes the barcode, the RFID, the default visitor code and the VisitorPass
                // code below.
                if (visitRequest.getExistingPass() == null) {
                    passCode = CryptoUtil.getRandomAlphaNumericString(10);
                } else {
                    String visitPass = new String(visitRequest.getExistingPass().getTemplateData());
                    // A pass supplied on the new-visitor path must be unused. If it resolves to a
                    // person, or to a VisitorPass's visitor, the request fails instead of giving
                    // the pass a second owner.
                    Person existingVisitor1 = personService.findPerson(visitRequest.getExistingPass().getIdDataSubType(), visitPass, customer);
                    if (existingVisitor1 == null) {
                        VisitorPass visitorPass = visitService.getVisitorPass(visitPass, customer);
                        if (visitorPass != null) {
                            existingVisitor1 = visitorPass.getVisitor();
                        }
                    }
                    if (existingVisitor1 != null) {
                        return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.VISITOR_PASS_ALREADY_ASSIGNED);
                    }
                    passCode = visitPass;
                }

                // New visitors are always of type VISITOR with role NONE, scoped to the resolved
                // customer.
                Person newVisitor = new Person();
                newVisitor.setCustomer(customer);
                newVisitor.setPersonType(Person.PersonType.VISITOR);
                newVisitor.setPersonRole(PersonRole.NONE);
                newVisitor.setFirstName(visitRequest.getFirstName());
                newVisitor.setLastName(visitRequest.getLastName());
                newVisitor.setEmail(visitRequest.getEmail());
                newVisitor.setAddress1(visitRequest.getAddress1());
                newVisitor.setAddress2(visitRequest.getAddress2());
                newVisitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
                newVisitor.setCity(visitRequest.getCity());
                newVisitor.setCountry(visitRequest.getCountry());
                newVisitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
                // Without a caller-supplied visitor code, the pass code doubles as the employee
                // code; a generated pass "AB12CD34EF" yields employee code "AB12CD34EF".
                newVisitor.setEmployeeCode(visitRequest.getEmployeeCode() != null ? visitRequest.getEmployeeCode() : passCode);

                // Storing the pass code as both barcode and RFID gives the visitor one code for
                // either credential type.
                newVisitor.setBarCode(passCode);
                newVisitor.setRfid(passCode);
                // updatePerson saves the new person, and its return value is the instance used
                // from here on.
                existingVisitor = personService.updatePerson(customer, newVisitor, null);
                if (visitRequest.getPersonCustomdataJson() != null) {
                    personService.updateCustomData(existingVisitor, visitRequest.getPersonCustomdataJson());
                }

                // A VisitorPass row links the code to the saved visitor. The getVisitorPass
                // fallbacks in this controller rely on it when findPerson finds nobody.
                VisitorPass pass = new VisitorPass();
                pass.setCustomer(customer);
                pass.setPassCode(passCode);
                pass.setVisitor(existingVisitor);
                visitService.createPass(pass, customer);
            }
            // Enrollment runs on both paths once the visitor exists, so images sent for an
            // existing visitor are added to their biometric data. Entries without raw bytes are
            // skipped.
            if (visitRequest.getIdentificationData() != null) {
                for (VisitPersonIdData personIddata : visitRequest.getIdentificationData()) {
                    byte[] image = personIddata.getByteRawData();
                    if (image != null) {
                        IdentificationData idData = new IdentificationData(image, null);
                        authenticationService.enroll(customer, idData, IdDataSubType.getBiometricType(personIddata.getDataType()),
                                existingVisitor, false);
                    }
                }
            }

            // The job's name and description and the pass code are returned whether the
            // appointment ends up approved or only requested.
            response.setJobName(visitJob.getJobName());
            response.setJobDescription(visitJob.getJobDescription());
            response.setPassCode(passCode);
            // One Visit per request, with a random UUID as system id, spanning the requested start
            // and end and owned by the resolved visitor.
            Visit visit = new Visit();
            visit.setCustomer(customer);
            visit.setSystemId(UUID.randomUUID().toString());
            visit.setVisitStart(visitRequest.getVisitStart());
            visit.setVisitEnd(visitRequest.getVisitEnd());
            visit.setVisitor(existingVisitor);
            // The Visit is saved before the appointment that references it is built.
            visitService.updateVisit(visit);

            // The appointment gets its own UUID and ties the Visit to the job and to the roster
            // item as attendant.
            VisitAppointment visitAppointment = new VisitAppointment();
            visitAppointment.setSystemId(UUID.randomUUID().toString());
            visitAppointment.setCustomer(customer);
            visitAppointment.setVisit(visit);
            visitAppointment.setVisitJob(visitJob);

            visitAppointment.setAttendantRosterItem(visitRosterItem);

            visitAppointment.setAppointmentStart(visitRequest.getVisitStart());
            visitAppointment.setAppointmentEnd(visitRequest.getVisitEnd());
            // Slot index and timezone are stored as sent; the same slot number drives the sequence
            // lookup below.
            visitAppointment.setSlotIndex(visitRequest.getSlotNumber());
            visitAppointment.setTimeZone(visitRequest.getTimezone());
            // Auto-approval: the roster's visit schedule config decides when one exists, and the
            // job's auto-schedule flag is used only when the roster has no config. A config with
            // auto-schedule off therefore yields REQUESTED even if the job allows auto-scheduling.
            VisitScheduleConfig visitScheduleConfig = taskService.getVisitScheduleConfig(visitRosterItem.getRoster());
            if ((visitScheduleConfig == null && visitJob.isAutoSchedule()) ||
                    (visitScheduleConfig != null && visitScheduleConfig.isAutoSchedule())) {
                visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.APPROVED);
            } else {
                visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.REQUESTED);
            }
            // Sequence numbers are counted per roster item, slot and day. Approved appointments
            // for the slot on the day of the requested start, taken via DateUtil.getZeroDay, are
            // scanned for their highest sequence index, and the new appointment takes the next
            // number. With indices 1, 2 and 4 the new one gets 5; with none it gets 1. An
            // appointment left REQUESTED is numbered the same way.
            List<VisitAppointment> appointments = visitService.getApprovedVisitAppointments(
                    visitRosterItem, customer, visitRequest.getSlotNumber(), DateUtil.getZeroDay(visitRequest.getVisitStart()));
            int max = 0;
            if (appointments != null) {
                for (VisitAppointment appointment : appointments) {
                    max = Math.max(appointment.getSequenceIndex(), max);
                }
            }
            visitAppointment.setSequenceIndex(max + 1);
            // The returned instance is kept, so custom data and the response use the saved
            // appointment.
            visitAppointment = visitService.updateAppointment(visitAppointment);
            if (visitRequest.getAppointmentCustomData() != null) {
                visitService.updateAppointmentCustomData(visitAppointment, visitRequest.getAppointmentCustomData());
            }

            // Timing and sequence in the response are read back from the saved appointment, not
            // copied from the request.
            response.setAppointmentStart(visitAppointment.getAppointmentStart());
            response.setAppointmentEnd(visitAppointment.getAppointmentEnd());
            response.setSequenceNumber(visitAppointment.getSequenceIndex());
            response.setSlotIndex(visitAppointment.getSlotIndex());
            // Notifications are scheduled only for visitors who have an email address.
            if (visitAppointment.getVisit().getVisitor().getEmail() != null) {
                List<RosterNotificationConfiguration> notificationConfigurations = new ArrayList<RosterNotificationConfiguration>();
                // An approved appointment collects the ON_APPOINTMENT_ACCEPT configurations plus
                // the start and end ones. A merely requested appointment collects only
                // ON_APPOINTMENT_REQUEST. All of them come from the appointment's roster.
                notificationConfigurations.addAll(taskService.getNotificationConfigurations(visitRosterItem.getRoster(),
                        visitAppointment.getRequestStatus() == VisitAppointment.RequestStatus.APPROVED ?
                                RosterNotificationConfiguration.EventType.ON_APPOINTMENT_ACCEPT :
                                RosterNotificationConfiguration.EventType.ON_APPOINTMENT_REQUEST));
                if (visitAppointment.getRequestStatus() == VisitAppointment.RequestStatus.APPROVED) {
                    notificationConfigurations.addAll(taskService.getNotificationConfigurations(visitRosterItem.getRoster(), RosterNotificationConfiguration.EventType.ON_APPOINTMENT_START));
                    notificationConfigurations.addAll(taskService.getNotificationConfigurations(visitRosterItem.getRoster(), RosterNotificationConfiguration.EventType.ON_APPOINTMENT_END));
                }
                // The combined list goes to the visit service, which schedules the sending.
                visitService.scheduleSendAppointmentNotification(visitAppointment, notificationConfigurations);
            }

            return new NCheckResponse<VisitRequestResponse>(response, NCheckResponseStatus.SUCCESS);
        } else {
            // Reached when the visit job id is null or not positive.
            return new NCheckResponse<VisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
    }

    // Runs the same booking flow as requestVisit for one visitor and one Visit spanning several
    // appointment views. All roster items must belong to one roster, whose pass strategy applies.
    // Each appointment takes its own start, end, slot and timezone from its view, and the response
    // lists one entry per appointment. Unlike requestVisit, it does not check the appointment
    // limit, identify visitors biometrically or schedule notifications.
    @RequestMapping(method = RequestMethod.POST, value = "/multiple_visit_request")
    public NCheckResponse<MultiVisitRequestResponse> multipleRequestVisit(
            @RequestParam(name = "captcha_response", required = false, defaultValue = "") String gRecaptchaResponse,
            @CookieValue(value = "customer_code", required = false) String customerCodeCookie,
            @Valid @RequestBody MultipleVisitRequestView visitRequest, Authentication auth) {
        MultiVisitRequestResponse response = new MultiVisitRequestResponse();
        // The list is created up front so the appointment loop can append to it.
        response.setVisitResponseAppointmentViewList(new ArrayList<VisitResponseAppointmentView>());
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customer == null && customerCodeCookie != null && !customerCodeCookie.isEmpty()) {
            if (deploymentType == DeploymentType.ON_PREMIS) {
                customer = customerService.getOnPremiseCustomer();
            } else {
                customer = customerService.findByCode(customerCodeCookie);
            }
        }
        if (customer == null) {
            return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        if (deploymentType != DeploymentType.ON_PREMIS && auth == null &&
                !hostInstanceService.validateCaptchaResponse(gRecaptchaResponse)) {
            return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.ERROR, "Failed to validate captcha.");
        }

        if (visitRequest.getVisitJobId() != null && visitRequest.getVisitJobId() > 0) {
            VisitJob visitJob = visitService.getVisitJob(visitRequest.getVisitJobId(), customer);
            if (visitJob == null) {
                return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
            // At least one appointment view is required.
            if (visitRequest.getAppointmentViews() == null || visitRequest.getAppointmentViews().isEmpty()) {
                return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
            // Roster items are fetched once per distinct id and cached in the map for the
            // appointment loop. Each must belong to the same roster as the first; an unknown id or
            // an item from another roster fails the whole request before anything is written.
            Map<Long, RosterItem> rosterItemMap = new HashMap<Long, RosterItem>();
            Roster schedule = null;
            for (VisitRequestAppointmentView visitRequestAppointmentView : visitRequest.getAppointmentViews()) {
                if (!rosterItemMap.containsKey(visitRequestAppointmentView.getRosterItemId())) {
                    RosterItem visitRosterItem = taskService.getRosterItem(visitRequestAppointmentView.getRosterItemId(), customer);
                    if (visitRosterItem == null) {
                        return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
                    }
                    if (schedule == null) {
                        schedule = visitRosterItem.getRoster();
                    } else if (!schedule.getRosterId().equals(visitRosterItem.getRoster().getRosterId())) {
                        return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
                    }
                    rosterItemMap.put(visitRequestAppointmentView.getRosterItemId(), visitRosterItem);
                }
            }

            if (schedule == null) {
                return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
            }


            boolean newVisitorFlag = false;
            // The same strategy table as in requestVisit, applied to the common roster of all
            // appointment views.
            Roster.PassGenerationStrategy passGenerationStrategy = schedule.getPassGenerationStrategy();
            if (passGenerationStrategy == Roster.PassGenerationStrategy.GENERATED || passGenerationStrategy == Roster.PassGenerationStrategy.REQUIRED_NO_REUSE) {
                newVisitorFlag = true;
            } else if (passGenerationStrategy == Roster.PassGenerationStrategy.REQUIRED_REUSE) {
                newVisitorFlag = false;
            } else if (passGenerationStrategy == Roster.PassGenerationStrategy.GENERATED_REUSE) {
                newVisitorFlag = visitRequest.getExistingPass() == null;
            }
            String passCode;
            Person existingVisitor;
            if (!newVisitorFlag) {
                //Existing visitor
                if (visitRequest.getExistingPass() == null) {
                    // The existing-visitor path needs a pass to find the visitor by.
                    return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.INVALID_PARAMETERS);
                }

                // Pass bytes decode with the platform default charset; the person lookup falls
                // back to the VisitorPass record exactly as in requestVisit.
                String visitPass = new String(visitRequest.getExistingPass().getTemplateData());
                existingVisitor = personService.findPerson(visitRequest.getExistingPass().getIdDataSubType(), visitPass, customer);
                if (existingVisitor == null) {
                    VisitorPass visitorPass = visitService.getVisitorPass(visitPass, customer);
                    if (visitorPass != null) {
                        existingVisitor = visitorPass.getVisitor();
                    }
                }
                if (existingVisitor == null) {
                    // No person or VisitorPass owns the pass.
                    return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.NO_VALID_VISIT_FOUND);
                }
                passCode = visitPass;

                //Merge existing visitor data
                if (visitRequest.getFirstName() != null) {
                    // Only non-null request fields overwrite the stored visitor, as in the single
                    // request.
                    existingVisitor.setFirstName(visitRequest.getFirstName());
                }
                if (visitRequest.getLastName() != null) {
                    existingVisitor.setLastName(visitRequest.getLastName());
                }
                if (visitRequest.getEmail() != null) {
                    existingVisitor.setEmail(visitRequest.getEmail());
                }
                if (visitRequest.getAddress1() != null) {
                    existingVisitor.setAddress1(visitRequest.getAddress1());
                }
                if (visitRequest.getAddress2() != null) {
                    existingVisitor.setAddress2(visitRequest.getAddress2());
                }
                if (visitRequest.getZipOrPostalCode() != null) {
                    existingVisitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
                }
                if (visitRequest.getCity() != null) {
                    existingVisitor.setCity(visitRequest.getCity());
                }
                if (visitRequest.getCountry() != null) {
                    existingVisitor.setCountry(visitRequest.getCountry());
                }
                if (visitRequest.getPrimaryTelephone() != null) {
                    existingVisitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
                }
                // The saved instance returned by updatePerson is the one appointments and
                // enrollment attach to.
                existingVisitor = personService.updatePerson(customer, existingVisitor, null);
                if (visitRequest.getPersonCustomdataJson() != null) {
                    personService.updateCustomData(existingVisitor, visitRequest.getPersonCustomdataJson());
                }
            } else {
                //New visitor
                if (visitRequest.getEmployeeCode() != null) {
                    // The caller's visitor code must be unused in this customer.
                    Person test = personService.getPerson(visitRequest.getEmployeeCode(), customer, false);
                    if (test != null) {
                        return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.INVALID_EMPCODE, "Visitor Code already exists");
                    }
                }

                // The pass code is either generated as 10 alphanumeric characters or taken from
                // the request. A supplied pass already tied to a person or a VisitorPass is
                // refused below.
                if (visitRequest.getExistingPass() == null) {
                    passCode = CryptoUtil.getRandomAlphaNumericString(10);
                } else {
                    String visitPass = new String(visitRequest.getExistingPass().getTemplateData());
                    Person existingVisitor1 = personService.findPerson(visitRequest.getExistingPass().getIdDataSubType(), visitPass, customer);
                    if (existingVisitor1 == null) {
                        VisitorPass visitorPass = visitService.getVisitorPass(visitPass, customer);
                        if (visitorPass != null) {
                            existingVisitor1 = visitorPass.getVisitor();
                        }
                    }
                    if (existingVisitor1 != null) {
                        return new NCheckResponse<MultiVisitRequestResponse>(NCheckResponseStatus.VISITOR_PASS_ALREADY_ASSIGNED);
                    }
                    passCode = visitPass;
                }

                Person newVisitor = new Person();
                newVisitor.setCustomer(customer);
                newVisitor.setPersonType(Person.PersonType.VISITOR);
                newVisitor.setPersonRole(PersonRole.NONE);
                newVisitor.setFirstName(visitRequest.getFirstName());
                newVisitor.setLastName(visitRequest.getLastName());
                newVisitor.setEmail(visitRequest.getEmail());
                newVisitor.setAddress1(visitRequest.getAddress1());
                newVisitor.setAddress2(visitRequest.getAddress2());
                newVisitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
                newVisitor.setCity(visitRequest.getCity());
                newVisitor.setCountry(visitRequest.getCountry());
                newVisitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
                // The pass code stands in as visitor code when none is given.
                newVisitor.setEmployeeCode(visitRequest.getEmployeeCode() != null ? visitRequest.getEmployeeCode() : passCode);

                newVisitor.setBarCode(passCode);
                newVisitor.setRfid(passCode);
                // Saves the new visitor; barcode and RFID carry the pass code, as in requestVisit.
                existingVisitor = personService.updatePerson(customer, newVisitor, null);
                if (visitRequest.getPersonCustomdataJson() != null) {
                    personService.updateCustomData(existingVisitor, visitRequest.getPersonCustomdataJson());
                }

                VisitorPass pass = new VisitorPass();
                pass.setCustomer(customer);
                pass.setPassCode(passCode);
                pass.setVisitor(existingVisitor);
                // The pass record links the code to the newly saved visitor.
                visitService.createPass(pass, customer);
            }
            // Images are enrolled for the visitor on both paths; entries without raw bytes are
            // skipped.
            if (visitRequest.getIdentificationData() != null) {
                for (VisitPersonIdData personIddata : visitRequest.getIdentificationData()) {
                    byte[] image = personIddata.getByteRawData();
                    if (image != null) {
                        IdentificationData idData = new IdentificationData(image, null);
                        authenticationService.enroll(customer, idData, IdDataSubType.getBiometricType(personIddata.getDataType()),
                                existingVisitor, false);
                    }
                }
            }

            response.setJobName(visitJob.getJobName());
            response.setJobDescription(visitJob.getJobDescription());
            response.setPassCode(passCode);
            // Timing lives on the appointments below; this Visit only gets the customer, a random
            // UUID and the visitor.
            Visit visit = new Visit();
            visit.setCustomer(customer);
            visit.setSystemId(UUID.randomUUID().toString());
            visit.setVisitor(existingVisitor);
            // Saved once, before the appointment loop, so every appointment references the same
            // Visit.
            visitService.updateVisit(visit);

            for (VisitRequestAppointmentView visitRequestAppointmentView : visitRequest.getAppointmentViews()) {
                // Taken from the map built above, which holds the roster item for each id in the
                // views.
                RosterItem rosterItem = rosterItemMap.get(visitRequestAppointmentView.getRosterItemId());

                VisitAppointment visitAppointment = new VisitAppointment();
                visitAppointment.setSystemId(UUID.randomUUID().toString());
                visitAppointment.setCustomer(customer);
                visitAppointment.setVisit(visit);
                visitAppointment.setVisitJob(visitJob);

                visitAppointment.setAttendantRosterItem(rosterItem);

                visitAppointment.setAppointmentStart(visitRequestAppointmentView.getVisitStart());
                visitAppointment.setAppointmentEnd(visitRequestAppointmentView.getVisitEnd());
                visitAppointment.setSlotIndex(visitRequestAppointmentView.getSlotNumber());
                visitAppointment.setTimeZone(visitRequestAppointmentView.getTimezone());
                // The auto-approval rule matches requestVisit: the schedule config decides when
                // present, and the job's flag is used only without one.
                VisitScheduleConfig visitScheduleConfig = rosterItem != null ? taskService.getVisitScheduleConfig(rosterItem.getRoster()) : null;
                if ((visitScheduleConfig == null && visitJob.isAutoSchedule()) ||
                        (visitScheduleConfig != null && visitScheduleConfig.isAutoSchedule())) {
                    visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.APPROVED);
                } else {
                    visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.REQUESTED);
                }

                // Sequence numbers are computed per roster item, slot and day of the view's own
                // start; -1 is stored when no roster item is at hand.
                if (rosterItem != null) {
                    List<VisitAppointment> appointments = visitService.getApprovedVisitAppointments(
                            rosterItem, customer, visitRequestAppointmentView.getSlotNumber(), DateUtil.getZeroDay(visitRequestAppointmentView.getVisitStart()));
                    int max = 0;
                    if (appointments != null) {
                        for (VisitAppointment appointment : appointments) {
                            max = Math.max(appointment.getSequenceIndex(), max);
                        }
                    }
                    visitAppointment.setSequenceIndex(max + 1);
                } else {
                    visitAppointment.setSequenceIndex(-1);
                }
                // Saved before its custom data is applied and before its values are copied to the
                // response.
                visitAppointment = visitService.updateAppointment(visitAppointment);
                if (visitRequestAppointmentView.getAppointmentCustomData() != null) {
                    visitService.updateAppointmentCustomData(visitAppointment, visitRequestAppointmentView.getAppointmentCustomData());
                }
                // Each response entry mirrors the saved appointment, in the same order as the
                // request's views.
                VisitResponseAppointmentView responseAppointmentView = new VisitResponseAppointmentView();
                responseAppointmentView.setAppointmentStart(visitAppointment.getAppointmentStart());
                responseAppointmentView.setAppointmentEnd(visitAppointment.getAppointmentEnd());
                responseAppointmentView.setSequenceNumber(visitAppointment.getSequenceIndex());
                responseAppointmentView.setSlotIndex(visitAppointment.getSlotIndex());
                response.getVisitResponseAppointmentViewList().add(responseAppointmentView);
            }

            return new NCheckResponse<>(response, NCheckResponseStatus.SUCCESS);
        } else {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
    }

    // Looks up a visitor by a presented pass and returns the person with their stored
    // authentication data. Here the captcha gate runs before the customer is resolved, unlike in
    // the booking handlers.
    @RequestMapping(method = RequestMethod.POST, value = "/visitor")
    public NCheckResponse<PersonBiometricView> identifyExistingVisitor(
            @RequestParam(name = "captcha_response", required = false, defaultValue = "") String gRecaptchaResponse,
            @CookieValue(value = "customer_code", required = false) String customerCodeCookie,
            @RequestBody EventIdData idData, Authentication auth) {
        if (deploymentType != DeploymentType.ON_PREMIS && auth == null &&
                !hostInstanceService.validateCaptchaResponse(gRecaptchaResponse)) {
            return new NCheckResponse<PersonBiometricView>(NCheckResponseStatus.ERROR, "Failed to validate captcha.");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customer == null && customerCodeCookie != null && !customerCodeCookie.isEmpty()) {
            if (deploymentType == DeploymentType.ON_PREMIS) {
                customer = customerService.getOnPremiseCustomer();
            } else {
                customer = customerService.findByCode(customerCodeCookie);
            }
        }
        if (customer == null) {
            return new NCheckResponse<PersonBiometricView>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        // Template bytes decode into the pass string with the platform default charset. The
        // subtype steers findPerson, and a VisitorPass with that code is the fallback.
        String visitPass = new String(idData.getTemplateData());
        Person visitPassPerson = personService.findPerson(idData.getIdDataSubType(), visitPass, customer);
        if (visitPassPerson == null) {
            VisitorPass visitorPass = visitService.getVisitorPass(visitPass, customer);
            if (visitorPass != null) {
                visitPassPerson = visitorPass.getVisitor();
            }
        }

        // Only VISITOR persons are returned; a pass that resolves to an employee reports
        // NO_VALID_VISIT_FOUND, just like an unknown pass.
        if (visitPassPerson != null && visitPassPerson.getPersonType() == Person.PersonType.VISITOR) {
            return new NCheckResponse<PersonBiometricView>(new PersonBiometricView(visitPassPerson,
                    authenticationService.getAuthenticationData(visitPassPerson)), NCheckResponseStatus.SUCCESS);
        } else {
            return new NCheckResponse<>(NCheckResponseStatus.NO_VALID_VISIT_FOUND);
        }
    }

    // Serves a customer's stored template by name and optional type, with three URL shapes sharing
    // this handler. With a trailing customerKey, the handler sets the customer_code cookie and
    // redirects to the same URL without the key. Without it, the template bytes are written
    // directly.
    @RequestMapping(method = RequestMethod.GET, value = {
            "/template/{templateName}/{templateType}/{customerKey}",
            "/template/{templateName}/{templateType}",
            "/template/{templateName}"})
    public void getTemplate(@PathVariable String templateName, @PathVariable(value = "templateType", required = false) String templateType,
                            @PathVariable(value = "customerKey", required = false) String customerKey, Authentication auth,
                            @CookieValue(value = "customer_code", required = false) String customerCodeCookie,
                            HttpServletResponse response, HttpServletRequest request) {
        // The resolution order differs from the other handlers: OAuth2 customer, then the
        // authenticated device's customer, then the customerKey path segment, then the cookie.
        // There is no on-premises special case, and lookup exceptions are printed and treated as
        // no customer.
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device device = oAuth2UserService.getOAuth2Device(auth);
        if (customer == null && device != null) {
            customer = device.getCustomer();
        }
        if (customer == null && customerKey != null && !customerKey.isEmpty()) {
            try {
                customer = customerService.findByCode(customerKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (customer == null && customerCodeCookie != null && !customerCodeCookie.isEmpty()) {
            try {
                customer = customerService.findByCode(customerCodeCookie);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every successful resolution refreshes the customer_code cookie, marked secure and scoped
        // to the whole site; the cookie-based resolution in the other handlers reads it.
        if (customer != null) {
            Cookie cookie = new Cookie("customer_code", customer.getCode());
            cookie.setSecure(true);
            cookie.setPath("/");
            response.addCookie(cookie);
        }
        if (customer != null) {
            if (customerKey != null && !customerKey.isEmpty()) {
                try {
                    // A path carrying customerKey is redirected to itself with the last segment
                    // cut and the query string kept. For example,
                    // /api/public/template/form/html/KEY?x=1 becomes
                    // /api/public/template/form/html?x=1, and the browser comes back with the
                    // cookie set above.
                    response.sendRedirect(request.getRequestURI().substring(0, request.getRequestURI().lastIndexOf("/"))
                            + (request.getQueryString() != null ? "?" + request.getQueryString() : ""));
                } catch (IOException e) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } else {
                byte[] template = customerCustomDataConfigService.getTemplate(customer, templateName, templateType);
                if (template == null) {
                    // A missing template answers 204 No Content rather than 404.
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    return;
                }

                // The MIME type follows templateType through MIMEUtil, falling back to text/html
                // when MIMEUtil returns null.
                String mime = MIMEUtil.getMIMEType(templateType);
                if (mime == null) {
                    mime = "text/html";
                }
                response.setContentType(mime);
                // Clients may cache the template privately for 60 seconds, and intermediaries must
                // not transform it.
                response.setHeader("Cache-Control", "no-transform, private, max-age=60");

                try {
                    response.getOutputStream().write(template);
                } catch (IOException e) {
                    LoggerUtil.logError(TAG, "Failed to return the template", e);
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } else {
            // Without any customer the answer is 404; sendError then hands the response to the
            // container's error handling and commits it.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            try {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Returns a customer's locale file, keyed by language and locale name joined with a slash;
    // "en" and "common" become "en/common". The trailing slash is part of the mapped path. A
    // missing customer and a missing file both yield 204 with no body.
    @RequestMapping(method = RequestMethod.GET, value = "/locale/{language}/{localeName}/")
    public void getLocale(@PathVariable String language, @PathVariable String localeName,
                          @CookieValue(value = "customer_code", required = false) String customerCodeCookie,
                          HttpServletResponse response, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customer == null && customerCodeCookie != null && !customerCodeCookie.isEmpty()) {
            if (deploymentType == DeploymentType.ON_PREMIS) {
                customer = customerService.getOnPremiseCustomer();
            } else {
                customer = customerService.findByCode(customerCodeCookie);
            }
        }
        if (customer == null) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        byte[] locale = customerCustomDataConfigService.getLocale(customer, language + "/" + localeName);
        if (locale == null) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }

        // Served as raw bytes with caching disabled.
        response.setContentType("application/octet-stream");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");

        try {
            response.getOutputStream().write(locale);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Failed to return the template", e);
            // A write failure is logged and the status set to 500, which has no effect if the
            // response was already committed.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    // Returns the visitor custom-data configuration for the resolved customer. The status is
    // SUCCESS in every case; when no customer was resolved, null is passed to getCustomConfig.
    @RequestMapping(method = RequestMethod.GET, value = "/visitor/config")
    public NCheckResponse<CustomDataConfig> getVisitorCustomData(@CookieValue(
            value = "customer_code", required = false) String customerCodeCookie, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customer == null && customerCodeCookie != null && !customerCodeCookie.isEmpty()) {
            if (deploymentType == DeploymentType.ON_PREMIS) {
                customer = customerService.getOnPremiseCustomer();
            } else {
                customer = customerService.findByCode(customerCodeCookie);
            }
        }
        return new NCheckResponse<CustomDataConfig>(customerCustomDataConfigService.getCustomConfig(customer,
                CustomDataType.VISITOR_CUSTOM_DATA), NCheckResponseStatus.SUCCESS);
    }

    // Deprecated lookup of a visitor by a pass code taken from the URL. Only VisitorPass records
    // are searched, and the linked person's type is not checked.
    @Deprecated
    @RequestMapping(method = RequestMethod.GET, value = "/visitor/pass/{passCode}")
    public NCheckResponse<PersonBiometricView> getExistingVisitor(@PathVariable String passCode,
            @RequestParam(name = "captcha_response", required = false, defaultValue = "") String gRecaptchaResponse,
            @RequestParam(name = "customer_code", required = false, defaultValue = "") String customerCodeParam,
            @CookieValue(value = "customer_code", required = false) String customerCodeCookie, Authentication auth) {
        if (deploymentType != DeploymentType.ON_PREMIS && auth == null &&
                !hostInstanceService.validateCaptchaResponse(gRecaptchaResponse)) {
            return new NCheckResponse<PersonBiometricView>(NCheckResponseStatus.ERROR, "Failed to validate captcha.");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (customer == null && customerCodeCookie != null && !customerCodeCookie.isEmpty()) {
            if (deploymentType == DeploymentType.ON_PREMIS) {
                customer = customerService.getOnPremiseCustomer();
            } else {
                customer = customerService.findByCode(customerCodeCookie);
            }
        }
        if (customer == null) {
            return new NCheckResponse<PersonBiometricView>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        // An unknown pass reports NO_VALID_VISIT_FOUND.
        VisitorPass visitorPass = visitService.getVisitorPass(passCode, customer);
        if (visitorPass == null) {
            return new NCheckResponse<PersonBiometricView>(NCheckResponseStatus.NO_VALID_VISIT_FOUND);
        }
        Person visitor = visitorPass.getVisitor();
        if (visitor != null) {
            return new NCheckResponse<PersonBiometricView>(new PersonBiometricView(visitor,
                    authenticationService.getAuthenticationData(visitor)), NCheckResponseStatus.SUCCESS);
        }
        // A pass with no linked visitor reports USER_NOT_AVAILABLE, distinct from an unknown pass.
        return new NCheckResponse<PersonBiometricView>(NCheckResponseStatus.USER_NOT_AVAILABLE);
    }

    // Deprecated check of whether a visitor code is taken for a customer, returned as a Boolean
    // payload with SUCCESS status. It neither consults an Authentication nor requires a captcha.
    @Deprecated
    @RequestMapping(method = RequestMethod.GET, value = "/visitor/visitorCode/{visitorCode}")
    public NCheckResponse<Boolean> isVisitorCodeExists(@PathVariable String visitorCode,
            @RequestParam(name = "customer_code", required = false, defaultValue = "") String customerCodeParam,
            @CookieValue(value = "customer_code", required = false) String customerCodeCookie) {
        Customer customer = null;
        // On-premises deployments always use the on-premise customer; elsewhere the cookie takes
        // precedence over the customer_code request parameter.
        if (deploymentType == DeploymentType.ON_PREMIS) {
            customer = customerService.getOnPremiseCustomer();
        } else {
            if (customerCodeCookie != null) {
                customer = customerService.findByCode(customerCodeCookie);
            } else {
                if (customerCodeParam != null) {
                    customer = customerService.findByCode(customerCodeParam);
                } else {
                    return new NCheckResponse<Boolean>(NCheckResponseStatus.INVALID_PARAMETERS);
                }
            }
        }

        if (customer == null) {
            return new NCheckResponse<Boolean>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        // True when getPerson finds any person with this code in the customer, the same lookup the
        // booking handlers use to reject a duplicate visitor code.
        Person person = personService.getPerson(visitorCode, customer, false);
        return new NCheckResponse<Boolean>(person != null, NCheckResponseStatus.SUCCESS);
    }
}
