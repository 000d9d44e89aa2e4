/*
 * Serves the kiosk REST API under /web/kiosk/v5 for devices signed in through OAuth2. It lists
 * bookable visit jobs, books one or several visit appointments for a new or known visitor, looks a
 * visitor up by pass, and compares two biometric images. Each handler first turns the
 * Authentication into a registered Device and takes the Customer from it, so every lookup after
 * that is scoped to that customer; an unknown device gets DEVICE_NOT_REGISTERED. The booking
 * handlers run in a fixed order: validate the job and roster items, resolve or create the visitor
 * and its pass, enroll any supplied biometrics, then save a Visit and then the VisitAppointment
 * rows that point at it. Problems are reported as NCheckResponse statuses, not thrown, except
 * where a service or parser throws on its own.
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.PersonBiometricView;
import com.pelnenor.ncheck.bo.view.VerificationRequest;
import com.pelnenor.ncheck.bo.view.VerificationResults;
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
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Keeps no per-request state in fields; everything shared between requests lives behind the
 * injected services.
 */
@RestController
@RequestMapping("/web/kiosk/v5")
public class KioskController {

    /**
     * Log tag for LoggerUtil, used by the date-parse error in getVisitJobs and the
     * appointment-limit warning in requestVisit.
     */
    private static final String TAG = KioskController.class.getSimpleName();

    /**
     * Used only for the customer's appointment limit, which requestVisit compares with the count
     * already booked on the requested start.
     */
    @Autowired
    private CustomerService customerService;

    /**
     * Looks up, creates and updates Person rows and their custom data; lookups go by person id,
     * employee code, or an id-data subtype plus pass string.
     */
    @Autowired
    private PersonService personService;

    /**
     * Owns visit jobs, visits, appointments, visitor passes and appointment notifications; the
     * booking handlers write through it in the order Visit then VisitAppointment.
     */
    @Autowired
    private VisitService visitService;

    /**
     * Resolves the calling Device from the Spring Security Authentication; every endpoint starts
     * here and stops when it returns null.
     */
    @Autowired
    private OAuth2UserService oAuth2UserService;

    /**
     * Runs the biometric work: identify to spot returning visitors, enroll to attach images to a
     * visitor, getAuthenticationData for lookups and verifyData for the two-image check.
     */
    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Used only to resolve the optional job_location filter in getVisitJobs.
     */
    @Autowired
    private LocationService locationService;

    /**
     * Supplies rosters, roster items, the per-roster VisitScheduleConfig and the roster
     * notification configurations used when booking.
     */
    @Autowired
    private TaskService taskService;

    /**
     * Read only for the RECOGNITION_ACCURACY customer setting, which requestVisit parses as an int
     * before each identify call.
     */
    @Autowired
    private SettingsService settingsService;

    /**
     * Returns the customer's visit jobs inside a date window, optionally narrowed by roster, job
     * location, employee and search term. schedule_id and employee_id default to -1, and only
     * positive values are looked up, so zero or a negative value means no filter. A supplied id
     * that does not resolve for this customer rejects the whole request with INVALID_PARAMETERS.
     * It does not fall back to the unfiltered list.
     */
    @GetMapping("/visit_job")
    public NCheckResponse<List<VisitScheduleView>> getVisitJobs(@RequestParam(value = "schedule_id", required = false, defaultValue = "-1") long rosterId,
                                                                @RequestParam(value = "job_location", required = false) Long jobLocationId,
                                                                @RequestParam(value = "search_term", required = false) String searchTerm,
                                                                @RequestParam(value = "employee_id", required = false, defaultValue = "-1") long employeeId,
                                                                @RequestParam(value = "from", required = false) String from,
                                                                @RequestParam(value = "to", required = false) String to,
                                                                @RequestParam(value = "include_appointments", required = false, defaultValue = "false") boolean includeAppointments,
                                                                Authentication auth) {
        Device device = oAuth2UserService.getOAuth2Device(auth);
        if (device == null) {
            return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
        }
        Customer customer = device.getCustomer();
        if (customer == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        // The default window runs from now to one calendar month later, so a request with neither
        // from nor to covers the next month.
        Date start = new Date(), end = DateUtil.addMonths(start, 1);
        try {
            // An empty string counts as absent, so from= keeps the default start instead of
            // failing the parse.
            if (from != null && !from.isEmpty()) {
                start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            }
            if (to != null && !to.isEmpty()) {
                end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
            }
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date format", e);
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        // Only one bound may be given, and the other keeps its default. For example, to=2000-01-01
        // alone leaves start at now, which is after that end, so the request is rejected here.
        if (start.after(end)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        Person employee = null;
        // The person must exist, not be deleted and be of type EMPLOYEE; a visitor's id passed as
        // employee_id is rejected.
        if (employeeId > 0) {
            employee = personService.getNotDeletedPersonByPersonId(customer, employeeId);
            if (employee == null || employee.getPersonType() != Person.PersonType.EMPLOYEE) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        Roster roster = null;
        // getRoster takes the customer, so a roster id belonging to another customer resolves to
        // null and is rejected.
        if (rosterId > 0) {
            roster = taskService.getRoster(rosterId, customer);
            if (roster == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        PhysicalLocation jobLocation = null;
        // Unlike the two long ids, job_location is a nullable Long, so any supplied value, zero
        // included, is looked up.
        if (jobLocationId != null) {
            jobLocation = locationService.getPhysicalLocation(customer, jobLocationId);
            if (jobLocation == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        // Each filter reaches the service as the resolved entity, or null when it was not
        // supplied; searchTerm is passed through as given.
        return new NCheckResponse<>(visitService.getVisitJobs(customer, start, end, employee, roster, searchTerm, null, true, jobLocation, includeAppointments, true), NCheckResponseStatus.SUCCESS);
    }

    /**
     * Books one appointment on a visit job for either an existing visitor (personId given) or a
     * new visitor created on the spot with a visitor pass. Checks that can reject the request run
     * before the visitor is created or updated. After that it enrolls the supplied images, saves a
     * Visit and one VisitAppointment with the next sequence number, and may schedule e-mail
     * notifications. The response carries the job name, the pass code and the appointment's times,
     * slot and sequence.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/visit_request")
    public NCheckResponse<VisitRequestResponse> requestVisit(@Valid @RequestBody VisitRequestView visitRequest, Authentication auth) {
        Device device = oAuth2UserService.getOAuth2Device(auth);
        if (device == null) {
            return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
        }
        Customer customer = device.getCustomer();
        VisitRequestResponse response = new VisitRequestResponse();
        // A missing or non-positive visit job id skips everything and ends in INVALID_PARAMETERS
        // at the bottom of the method.
        if (visitRequest.getVisitJobId() != null && visitRequest.getVisitJobId() > 0L) {
            VisitJob visitJob = visitService.getVisitJob(visitRequest.getVisitJobId(), customer);
            if (visitJob == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }

            // Validate Customer Limit
            Date appointmentStart = DateUtil.addTime(visitRequest.getVisitStart(), -1 * visitRequest.getTimezone());
            // The start is moved back by the request's timezone value before counting. When the
            // count on that moment already equals or exceeds the limit, for example a limit of 20
            // with 20 booked, the request fails before anything is written.
            if (customerService.getAppointmentLimit(customer) <= visitService.getAppointmentCountOn(customer, appointmentStart)) {
                LoggerUtil.logWarn(TAG, "Appointment Limit exceeds on " + appointmentStart);
                return new NCheckResponse<>(NCheckResponseStatus.APPOINTMENT_COUNT_EXCEEDS);
            }

            RosterItem visitRosterItem = null;
            // The roster item is mandatory and must belong to this customer. It supplies the
            // attendant, the schedule config and the notification settings later on.
            if (visitRequest.getRosterItemId() == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
            visitRosterItem = taskService.getRosterItem(visitRequest.getRosterItemId(), customer);
            if (visitRosterItem == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }

            Person visitor;
            String passCode = null;
            // Existing-visitor path: the person must be a non-deleted VISITOR, and only request
            // fields that are non-null overwrite stored ones, so omitted fields keep their saved
            // values.
            if (visitRequest.getPersonId() != null) {
                visitor = personService.getNotDeletedPersonByPersonId(customer, visitRequest.getPersonId());
                if (visitor == null || visitor.getPersonType() != Person.PersonType.VISITOR) {
                    return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
                }
                if (visitRequest.getFirstName() != null) {
                    visitor.setFirstName(visitRequest.getFirstName());
                }
                if (visitRequest.getLastName() != null) {
                    visitor.setLastName(visitRequest.getLastName());
                }
                if (visitRequest.getEmail() != null) {
                    visitor.setEmail(visitRequest.getEmail());
                }
                if (visitRequest.getAddress1() != null) {
                    visitor.setAddress1(visitRequest.getAddress1());
                }
                if (visitRequest.getAddress2() != null) {
                    visitor.setAddress2(visitRequest.getAddress2());
                }
                if (visitRequest.getZipOrPostalCode() != null) {
                    visitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
                }
                if (visitRequest.getCity() != null) {
                    visitor.setCity(visitRequest.getCity());
                }
                if (visitRequest.getCountry() != null) {
                    visitor.setCountry(visitRequest.getCountry());
                }
                if (visitRequest.getPrimaryTelephone() != null) {
                    visitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
                }
                if (passCode != null) {
                    visitor.setBarCode(passCode);
                    visitor.setRfid(passCode);
                }
                // The saved instance returned by updatePerson replaces the local one, so custom
                // data, enrollment and the Visit below all refer to the persisted person.
                visitor = personService.updatePerson(customer, visitor, null);

                if (visitRequest.getPersonCustomdataJson() != null) {
                    personService.updateCustomData(visitor, visitRequest.getPersonCustomdataJson());
                }
            } else {

                // The supplied employee code must not already exist for this customer. It is used
                // only for this check: the new visitor's employee code is set to the pass code
                // further down.
                if (visitRequest.getEmployeeCode() != null) {
                    Person test = personService.getPerson(visitRequest.getEmployeeCode(), customer, false);
                    if (test != null) {
                        return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE, "Visitor Code already exists");
                    }
                }

                // Before a new visitor is created, each supplied image is matched against the
                // customer's enrolled people so that a returning visitor cannot take a second
                // approved slot on this job.
                if (visitRequest.getIdentificationData() != null) {
                    Set<Person> visitors = new HashSet<>();
                    for (VisitPersonIdData personIddata : visitRequest.getIdentificationData()) {
                        byte[] image = personIddata.getByteRawData();
                        if (image == null) {
                            continue;
                        }
                        IdentificationData idData = new IdentificationData(image, null);
                        // The accuracy setting is read and parsed again for every image, so a
                        // change to it between images would apply to the later ones.
                        int identificationFar = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.RECOGNITION_ACCURACY));
                        AuthenticationResult<Person> identifiedVisitors = authenticationService.identify(customer, idData,  IdDataSubType.getBiometricType(personIddata.getDataType()), null, identificationFar);
                        if (identifiedVisitors != null) {
                            // A single confident match counts only if that person is a VISITOR. A
                            // matched employee is ignored and does not block the booking.
                            if (identifiedVisitors.getStatus() == AuthenticationError.OK && identifiedVisitors.getData() != null) {
                                if (identifiedVisitors.getData().getPersonType() == Person.PersonType.VISITOR) {
                                    visitors.add(identifiedVisitors.getData());
                                }
                            } else if (identifiedVisitors.getStatus() == AuthenticationError.MULTIPLE_MATCHES_FOUND && !identifiedVisitors.getCloseMatches().isEmpty()) {
                                for (MatchingDetail matchingDetail : identifiedVisitors.getCloseMatches()) {
                                    Person matchedVisitor = personService.getPerson(matchingDetail.getEmployeeCode(), customer, false);
                                    if (matchedVisitor != null) {
                                        visitors.add(matchedVisitor);
                                    }
                                }
                            }
                        }
                    }
                    // Any collected person with an APPROVED appointment on this job between the
                    // requested start and end rejects the whole request with
                    // ALREADY_HAS_APPOINTMENTS, and nothing has been saved at this point.
                    for (Person identifiedVisitor : visitors) {
                        List<VisitAppointment> appointments = visitService.getVisitAppointments(visitJob, null, identifiedVisitor, null, null, null, visitRequest.getVisitStart(), visitRequest.getVisitEnd(), null, VisitAppointment.RequestStatus.APPROVED, customer);
                        if (appointments != null && !appointments.isEmpty()) {
                            return new NCheckResponse<>(NCheckResponseStatus.ALREADY_HAS_APPOINTMENTS);
                        }
                    }
                }

                // Without an existing pass, a random 10-character alphanumeric code becomes the
                // visitor's pass.
                if (visitRequest.getExistingPass() == null) {
                    passCode = CryptoUtil.getRandomAlphaNumericString(10);
                } else {
                    // The pass's template bytes are turned into a string with the platform default
                    // charset. That string is the code compared with stored people and passes.
                    String visitPass = new String(visitRequest.getExistingPass().getTemplateData());
                    // A pass counts as taken if a person already holds it under the given id-data
                    // subtype or a VisitorPass row already maps it to a visitor. Either way the
                    // request fails with VISITOR_PASS_ALREADY_ASSIGNED.
                    Person existingVisitor = personService.findPerson(visitRequest.getExistingPass().getIdDataSubType(), visitPass, customer);
                    if (existingVisitor == null) {
                        VisitorPass visitorPass = visitService.getVisitorPass(visitPass, customer);
                        if (visitorPass != null) {
                            existingVisitor = visitorPass.getVisitor();
                        }
                    }
                    if (existingVisitor != null) {
                        return new NCheckResponse<>(NCheckResponseStatus.VISITOR_PASS_ALREADY_ASSIGNED);
                    }
                    passCode = visitPass;
                }
                // New visitor, role NONE, with the pass code as employee code, barcode and RFID. A
                // scan of the pass in any of those forms therefore finds this person.
                visitor = new Person();
                visitor.setCustomer(customer);
                visitor.setPersonType(Person.PersonType.VISITOR);
                visitor.setPersonRole(PersonRole.NONE);
                visitor.setFirstName(visitRequest.getFirstName());
                visitor.setLastName(visitRequest.getLastName());
                visitor.setEmail(visitRequest.getEmail());
                visitor.setAddress1(visitRequest.getAddress1());
                visitor.setAddress2(visitRequest.getAddress2());
                visitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
                visitor.setCity(visitRequest.getCity());
                visitor.setCountry(visitRequest.getCountry());
                visitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
                visitor.setEmployeeCode(passCode);
                visitor.setBarCode(passCode);
                visitor.setRfid(passCode);
                visitor = personService.updatePerson(customer, visitor, null);

                if (visitRequest.getPersonCustomdataJson() != null) {
                    personService.updateCustomData(visitor, visitRequest.getPersonCustomdataJson());
                }

                // The pass row is created after the person is saved so that it references the
                // persisted visitor.
                VisitorPass pass = new VisitorPass();
                pass.setCustomer(customer);
                pass.setPassCode(passCode);
                pass.setVisitor(visitor);
                visitService.createPass(pass, customer);
            }
            // Enrollment runs on both paths, after the visitor exists, using the same images as
            // the identification step; entries with no image bytes are skipped.
            if (visitRequest.getIdentificationData() != null) {
                for (VisitPersonIdData personIddata : visitRequest.getIdentificationData()) {
                    byte[] image = personIddata.getByteRawData();
                    if (image == null) {
                        continue;
                    }
                    IdentificationData idData = new IdentificationData(image, null);
                    authenticationService.enroll(customer, idData,  IdDataSubType.getBiometricType(personIddata.getDataType()), visitor, false);
                }
            }

            response.setJobName(visitJob.getJobName());
            response.setJobDescription(visitJob.getJobDescription());
            // For a new visitor this is the new pass code. For an existing visitor it is whatever
            // employee code that person already has.
            response.setPassCode(visitor.getEmployeeCode());

            // The Visit gets a fresh UUID system id and is saved before the appointment that
            // references it.
            Visit visit = new Visit();
            visit.setCustomer(customer);
            visit.setSystemId(UUID.randomUUID().toString());
            visit.setVisitStart(visitRequest.getVisitStart());
            visit.setVisitEnd(visitRequest.getVisitEnd());
            visit.setVisitor(visitor);
            visitService.updateVisit(visit);

            VisitAppointment visitAppointment = new VisitAppointment();
            visitAppointment.setSystemId(UUID.randomUUID().toString());
            visitAppointment.setCustomer(customer);
            visitAppointment.setVisit(visit);
            visitAppointment.setVisitJob(visitJob);
            visitAppointment.setAttendantRosterItem(visitRosterItem);
            visitAppointment.setAppointmentStart(visitRequest.getVisitStart());
            visitAppointment.setAppointmentEnd(visitRequest.getVisitEnd());
            visitAppointment.setSlotIndex(visitRequest.getSlotNumber());
            visitAppointment.setTimeZone(visitRequest.getTimezone());
            // A schedule config on the item's roster decides on its own, and the job's flag is
            // used only when the roster has none. For example, a config with auto-schedule off and
            // a job with it on gives REQUESTED.
            VisitScheduleConfig visitScheduleConfig = taskService.getVisitScheduleConfig(visitRosterItem.getRoster());
            if ((visitScheduleConfig == null && visitJob.isAutoSchedule()) || (visitScheduleConfig != null && visitScheduleConfig.isAutoSchedule())) {
                visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.APPROVED);
            } else {
                visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.REQUESTED);
            }

            // The new sequence number is one more than the highest among approved appointments for
            // the same roster item, slot and day of the visit start. With existing numbers 1, 2
            // and 4 the new one is 5; with none it is 1.
            List<VisitAppointment> appointments = visitService.getApprovedVisitAppointments(visitRosterItem, customer, visitRequest.getSlotNumber(), DateUtil.getZeroDay(visitRequest.getVisitStart()));
            int max = 0;
            if (appointments != null) {
                for (VisitAppointment appointment: appointments) {
                    max = Math.max(appointment.getSequenceIndex(), max);
                }
            }
            visitAppointment.setSequenceIndex(max + 1);
            // Reassigned to the saved appointment so the custom data and response fields below use
            // the persisted values.
            visitAppointment = visitService.updateAppointment(visitAppointment);

            if (visitRequest.getAppointmentCustomData() != null) {
                visitService.updateAppointmentCustomData(visitAppointment, visitRequest.getAppointmentCustomData());
            }

            response.setAppointmentStart(visitAppointment.getAppointmentStart());
            response.setAppointmentEnd(visitAppointment.getAppointmentEnd());
            response.setSequenceNumber(visitAppointment.getSequenceIndex());
            response.setSlotIndex(visitAppointment.getSlotIndex());

            // Notifications are scheduled only when the visitor has an e-mail address on record.
            if (visitAppointment.getVisit().getVisitor().getEmail() != null) {
                List<RosterNotificationConfiguration> notificationConfigurations = new ArrayList<>();
                // An approved appointment collects the roster's accept, start and end notification
                // configurations. A merely requested one collects only the request configuration.
                notificationConfigurations.addAll(
                        taskService.getNotificationConfigurations(visitRosterItem.getRoster(),
                                visitAppointment.getRequestStatus() == VisitAppointment.RequestStatus.APPROVED ? RosterNotificationConfiguration.EventType.ON_APPOINTMENT_ACCEPT : RosterNotificationConfiguration.EventType.ON_APPOINTMENT_REQUEST));
                if (visitAppointment.getRequestStatus() == VisitAppointment.RequestStatus.APPROVED) {
                    notificationConfigurations.addAll(
                            taskService.getNotificationConfigurations(visitRosterItem.getRoster(),
                                    RosterNotificationConfiguration.EventType.ON_APPOINTMENT_START));
                    notificationConfigurations.addAll(
                            taskService.getNotificationConfigurations(visitRosterItem.getRoster(),
                                    RosterNotificationConfiguration.EventType.ON_APPOINTMENT_END));
                }
                visitService.scheduleSendAppointmentNotification(visitAppointment, notificationConfigurations);
            }

            // Only a positive job id that passed every check above reaches SUCCESS.
            return new NCheckResponse<>(response, NCheckResponseStatus.SUCCESS);
        }
        return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
    }


    /**
     * Books several appointments on one visit job under a single Visit for one visitor. The first
     * loop only validates and caches roster items: every distinct item must exist for this
     * customer, and all must share one roster. A bad item therefore fails the request before any
     * person, pass or visit is written. This path makes no appointment-limit or biometric
     * duplicate check and schedules no notifications. Each appointment still gets its own approval
     * status and sequence number.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/multiple_visit_request")
    public NCheckResponse<MultiVisitRequestResponse> multipleRequestVisit(@Valid @RequestBody MultipleVisitRequestView visitRequest, Authentication auth) {
        // The response and its list are built before the device check, but error returns do not
        // carry them.
        MultiVisitRequestResponse response = new MultiVisitRequestResponse();
        response.setVisitResponseAppointmentViewList(new ArrayList<>());
        Device device = oAuth2UserService.getOAuth2Device(auth);
        if (device == null) {
            return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
        }
        Customer customer = device.getCustomer();

        if (customer == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        if (visitRequest.getVisitJobId() != null && visitRequest.getVisitJobId() > 0L) {
            VisitJob visitJob = visitService.getVisitJob(visitRequest.getVisitJobId(), customer);
            if (visitJob == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }

            // Validation Loop
            Map<Long, RosterItem> rosterItemMap = new HashMap<>();
            // schedule holds the roster of the first distinct item; a later item on a different
            // roster id rejects the request.
            Roster schedule = null;
            for (VisitRequestAppointmentView visitRequestAppointmentView : visitRequest.getAppointmentViews()) {
                // Each distinct roster item id is fetched once. For example, appointment views on
                // items 5, 5 and 7 cause two lookups, and the map then serves all three
                // appointments.
                if (!rosterItemMap.containsKey(visitRequestAppointmentView.getRosterItemId())) {
                    RosterItem visitRosterItem = taskService.getRosterItem(visitRequestAppointmentView.getRosterItemId(), customer);
                    if (visitRosterItem == null) {
                        return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
                    }
                    if (schedule == null) {
                        schedule = visitRosterItem.getRoster();
                    } else if (!schedule.getRosterId().equals(visitRosterItem.getRoster().getRosterId())) {
                        return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
                    }
                    rosterItemMap.put(visitRequestAppointmentView.getRosterItemId(), visitRosterItem);
                }
            }
            // A null schedule means no appointment view went through the loop, so an empty
            // appointment list is rejected here.
            if (schedule == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }

            Person visitor;
            String passCode = null;
            // Existing-visitor path, matching requestVisit: a non-deleted VISITOR, with only
            // non-null request fields overwriting stored ones.
            if (visitRequest.getPersonId() != null) {
                visitor = personService.getNotDeletedPersonByPersonId(customer, visitRequest.getPersonId());
                if (visitor == null || visitor.getPersonType() != Person.PersonType.VISITOR) {
                    return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
                }
                if (visitRequest.getFirstName() != null) {
                    visitor.setFirstName(visitRequest.getFirstName());
                }
                if (visitRequest.getLastName() != null) {
                    visitor.setLastName(visitRequest.getLastName());
                }
                if (visitRequest.getEmail() != null) {
                    visitor.setEmail(visitRequest.getEmail());
                }
                if (visitRequest.getAddress1() != null) {
                    visitor.setAddress1(visitRequest.getAddress1());
                }
                if (visitRequest.getAddress2() != null) {
                    visitor.setAddress2(visitRequest.getAddress2());
                }
                if (visitRequest.getZipOrPostalCode() != null) {
                    visitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
                }
                if (visitRequest.getCity() != null) {
                    visitor.setCity(visitRequest.getCity());
                }
                if (visitRequest.getCountry() != null) {
                    visitor.setCountry(visitRequest.getCountry());
                }
                if (visitRequest.getPrimaryTelephone() != null) {
                    visitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
                }
                if (passCode != null) {
                    visitor.setBarCode(passCode);
                    visitor.setRfid(passCode);
                }
                visitor = personService.updatePerson(customer, visitor, null);

                if (visitRequest.getPersonCustomdataJson() != null) {
                    personService.updateCustomData(visitor, visitRequest.getPersonCustomdataJson());
                }
            } else {

                // The supplied employee code only has to be unused. The new visitor takes the pass
                // code as employee code instead.
                if (visitRequest.getEmployeeCode() != null) {
                    Person test = personService.getPerson(visitRequest.getEmployeeCode(), customer, false);
                    if (test != null) {
                        return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE, "Visitor Code already exists");
                    }
                }

                // Pass handling follows requestVisit: a random 10-character code, or an existing
                // pass that is rejected when a person or VisitorPass row already holds it.
                if (visitRequest.getExistingPass() == null) {
                    passCode = CryptoUtil.getRandomAlphaNumericString(10);
                } else {
                    String visitPass = new String(visitRequest.getExistingPass().getTemplateData());
                    Person existingVisitor = personService.findPerson(visitRequest.getExistingPass().getIdDataSubType(), visitPass, customer);
                    if (existingVisitor == null) {
                        VisitorPass visitorPass = visitService.getVisitorPass(visitPass, customer);
                        if (visitorPass != null) {
                            existingVisitor = visitorPass.getVisitor();
                        }
                    }
                    if (existingVisitor != null) {
                        return new NCheckResponse<>(NCheckResponseStatus.VISITOR_PASS_ALREADY_ASSIGNED);
                    }
                    passCode = visitPass;
                }
                // The pass code becomes employee code, barcode and RFID, and the VisitorPass row
                // is created only after the person is saved.
                visitor = new Person();
                visitor.setCustomer(customer);
                visitor.setPersonType(Person.PersonType.VISITOR);
                visitor.setPersonRole(PersonRole.NONE);
                visitor.setFirstName(visitRequest.getFirstName());
                visitor.setLastName(visitRequest.getLastName());
                visitor.setEmail(visitRequest.getEmail());
                visitor.setAddress1(visitRequest.getAddress1());
                visitor.setAddress2(visitRequest.getAddress2());
                visitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
                visitor.setCity(visitRequest.getCity());
                visitor.setCountry(visitRequest.getCountry());
                visitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
                visitor.setEmployeeCode(passCode);
                visitor.setBarCode(passCode);
                visitor.setRfid(passCode);
                visitor = personService.updatePerson(customer, visitor, null);

                if (visitRequest.getPersonCustomdataJson() != null) {
                    personService.updateCustomData(visitor, visitRequest.getPersonCustomdataJson());
                }

                VisitorPass pass = new VisitorPass();
                pass.setCustomer(customer);
                pass.setPassCode(passCode);
                pass.setVisitor(visitor);
                visitService.createPass(pass, customer);
            }
            // Images are enrolled for the visitor once, before any appointment is written; entries
            // without bytes are skipped.
            if (visitRequest.getIdentificationData() != null) {
                for (VisitPersonIdData personIddata : visitRequest.getIdentificationData()) {
                    byte[] image = personIddata.getByteRawData();
                    if (image == null) {
                        continue;
                    }
                    IdentificationData idData = new IdentificationData(image, null);
                    authenticationService.enroll(customer, idData,  IdDataSubType.getBiometricType(personIddata.getDataType()), visitor, false);
                }
            }

            response.setJobName(visitJob.getJobName());
            response.setJobDescription(visitJob.getJobDescription());
            response.setPassCode(visitor.getEmployeeCode());

            // This Visit gets no start or end of its own; each appointment below carries its own
            // times.
            Visit visit = new Visit();
            visit.setCustomer(customer);
            visit.setSystemId(UUID.randomUUID().toString());
            visit.setVisitor(visitor);
            visitService.updateVisit(visit);

            // Every appointment view becomes one VisitAppointment on the shared Visit, with the
            // roster item taken from the map filled by the validation loop.
            for (VisitRequestAppointmentView visitRequestAppointmentView : visitRequest.getAppointmentViews()) {
                RosterItem rosterItem =  rosterItemMap.get(visitRequestAppointmentView.getRosterItemId());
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

                // All items share one roster, so each iteration looks up the same schedule config.
                // The config-first rule from requestVisit then picks APPROVED or REQUESTED.
                VisitScheduleConfig visitScheduleConfig = rosterItem != null ? taskService.getVisitScheduleConfig(rosterItem.getRoster()) : null;
                if ((visitScheduleConfig == null && visitJob.isAutoSchedule()) || (visitScheduleConfig != null && visitScheduleConfig.isAutoSchedule())) {
                    visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.APPROVED);
                } else {
                    visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.REQUESTED);
                }

                // The sequence number is the highest approved index for this item, slot and day
                // plus one. It is read fresh per view, so two views for the same item, slot and
                // day number 1 then 2 only when the first one was saved as APPROVED.
                if (rosterItem !=null) {
                    List<VisitAppointment> appointments = visitService.getApprovedVisitAppointments(rosterItem, customer, visitRequestAppointmentView.getSlotNumber(), DateUtil.getZeroDay(visitRequestAppointmentView.getVisitStart()));
                    int max = 0;
                    if (appointments != null) {
                        for (VisitAppointment appointment : appointments) {
                            max = Math.max(appointment.getSequenceIndex(), max);
                        }
                    }
                    visitAppointment.setSequenceIndex(max + 1);
                }
                else {
                    // A roster item missing from the map gets sequence index -1 instead of a
                    // computed number.
                    visitAppointment.setSequenceIndex(-1);
                }
                visitAppointment = visitService.updateAppointment(visitAppointment);

                if (visitRequestAppointmentView.getAppointmentCustomData() != null) {
                    visitService.updateAppointmentCustomData(visitAppointment, visitRequestAppointmentView.getAppointmentCustomData());
                }

                // The response entry is copied from the saved appointment, so it reports stored
                // values, not the request's.
                VisitResponseAppointmentView responseAppointmentView = new VisitResponseAppointmentView();
                responseAppointmentView.setAppointmentStart(visitAppointment.getAppointmentStart());
                responseAppointmentView.setAppointmentEnd(visitAppointment.getAppointmentEnd());
                responseAppointmentView.setSequenceNumber(visitAppointment.getSequenceIndex());
                responseAppointmentView.setSlotIndex(visitAppointment.getSlotIndex());
                response.getVisitResponseAppointmentViewList().add(responseAppointmentView);
            }
            // The job name, description and pass code are set once for the whole batch, and each
            // appointment adds one entry to the list.
            return new NCheckResponse<>(response, NCheckResponseStatus.SUCCESS);
        }
        return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
    }

    /**
     * Resolves a scanned visitor pass to its visitor and returns that person together with their
     * stored authentication data. The template bytes are read as a pass string with the default
     * charset. That string is tried first as a person's identifier of the given subtype and then
     * as a VisitorPass code.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/visitor")
    public NCheckResponse<PersonBiometricView> identifyExistingVisitor(@RequestBody EventIdData idData, Authentication auth) {
        Device device = oAuth2UserService.getOAuth2Device(auth);
        if (device == null) {
            return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
        }
        Customer customer = device.getCustomer();
        if (customer == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        String visitPass = new String(idData.getTemplateData());
        Person visitPassPerson = personService.findPerson(idData.getIdDataSubType(), visitPass, customer);
        if (visitPassPerson == null) {
            VisitorPass visitorPass = visitService.getVisitorPass(visitPass, customer);
            if (visitorPass != null) {
                visitPassPerson = visitorPass.getVisitor();
            }
        }
        // A match that is not a VISITOR, such as an employee badge, is reported the same way as no
        // match: NO_VALID_VISIT_FOUND.
        if (visitPassPerson == null || visitPassPerson.getPersonType() != Person.PersonType.VISITOR) {
            return new NCheckResponse<>(NCheckResponseStatus.NO_VALID_VISIT_FOUND);
        }
        // getAuthenticationData is requested for the resolved visitor so the kiosk receives the
        // enrolled data together with the person.
        return new NCheckResponse<>(new PersonBiometricView(visitPassPerson, authenticationService.getAuthenticationData(visitPassPerson)), NCheckResponseStatus.SUCCESS);
    }

    /**
     * Compares two images of the given biometric type for the device's customer without touching
     * any person record. Only a registered device is required.
     */
    @PostMapping("/verify")
    public NCheckResponse<AuthenticationResult<VerificationResults>> verifyID(@RequestBody VerificationRequest verificationRequest, Authentication auth) {
        Device device = oAuth2UserService.getOAuth2Device(auth);
        if (device == null) {
            return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
        }
        IdentificationData data1 = new IdentificationData(verificationRequest.getImage1(), null);
        IdentificationData data2 = new IdentificationData(verificationRequest.getImage2(), null);
        // The status is SUCCESS whenever verification returns, so the kiosk reads the match
        // outcome from the AuthenticationResult itself.
        return new NCheckResponse<>(authenticationService.verifyData(device.getCustomer(), data1, data2, verificationRequest.getType()), NCheckResponseStatus.SUCCESS);
    }
}
