package com.pelnenor.ncheck.controller;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataObjectType;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.StringUtil;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin-only endpoints, reachable under both the web and api prefixes. Every lookup is scoped to
 * the customer resolved from the caller's authentication, so an id that belongs to another
 * customer is reported as invalid.
 */
@RestController
@Secured("ROLE_ADMIN")
@RequestMapping({"/web/admin","/api/admin"})
public class AdminController extends AdminAuditorController {

    @Autowired
    private OAuth2UserService oAuth2UserService;
    @Autowired
    private PersonService personService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private LocationService locationService;
    @Autowired
    private VisitService visitService;
    @Autowired
    private CustomerService customerService;

    // Creates or updates a visit together with its visitor. A new visitor also gets a visitor pass
    // whose code is the visitor's employee code.
    @RequestMapping(method = RequestMethod.POST, value = "/visit")
    public NCheckResponse<Visit> updateVisit(@RequestBody Visit visit, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // A supplied id must resolve for this customer. The stored systemId is kept, so a client
        // cannot change it; a new visit always gets a fresh random UUID.
        if (visit.getId() != null) {
            Visit existingVisit = visitService.getVisit(visit.getId(), customer);
            if (existingVisit == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

            }
            visit.setSystemId(existingVisit.getSystemId());
        } else {
            visit.setSystemId(UUID.randomUUID().toString());
        }
        // The customer always comes from the authentication, overriding whatever the request body
        // carried.
        visit.setCustomer(customer);

        if (visit.getVisitor() == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Visitor should be included");
        }
        Person visitor = null;
        // An existing visitor must not be deleted and must be of type VISITOR. This stops a visit
        // from being attached to an employee record.
        if (visit.getVisitor().getPersonId() != null) {
            visitor = personService.getNotDeletedPersonByPersonId(customer, visit.getVisitor().getPersonId());
            if (visitor == null || visitor.getPersonType() != Person.PersonType.VISITOR) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        } else {
            // A supplied employee code must not already be in use for this customer. This is
            // checked before the new person is built.
            if (visit.getVisitor().getEmployeeCode() != null) {
                Person test = personService.getPerson(visit.getVisitor().getEmployeeCode(), customer, false);
                if (test != null) {
                    return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE, "Visitor Code already exists");
                }
            }
            visitor = new Person();
            visitor.setCustomer(customer);
            visitor.setPersonType(Person.PersonType.VISITOR);
            visitor.setPersonRole(PersonRole.NONE);
            // When no code is supplied, a random 10-character alphanumeric code is used. It is not
            // looked up against existing codes.
            visitor.setEmployeeCode(visit.getVisitor().getEmployeeCode() != null
                    ? visit.getVisitor().getEmployeeCode()
                    : CryptoUtil.getRandomAlphaNumericString(10));
        }
        // Only these contact fields are copied from the payload. Type, role and code stay as set
        // above, so a client cannot promote a visitor through this endpoint.
        Person updatedVisitor = visit.getVisitor();
        visitor.setFirstName(updatedVisitor.getFirstName());
        visitor.setLastName(updatedVisitor.getLastName());
        visitor.setEmail(updatedVisitor.getEmail());
        visitor.setAddress1(updatedVisitor.getAddress1());
        visitor.setAddress2(updatedVisitor.getAddress2());
        visitor.setCity(updatedVisitor.getCity());
        visitor.setZipOrPostalCode(updatedVisitor.getZipOrPostalCode());
        visitor.setCountry(updatedVisitor.getCountry());
        visitor.setPrimaryTelephone(updatedVisitor.getPrimaryTelephone());

        // The person is saved before custom data is written, so the custom data attaches to the
        // persisted record. The JSON is passed on as received.
        visitor = personService.updatePerson(customer, visitor, auth);
        if (updatedVisitor.getCustomData() != null && updatedVisitor.getCustomData().getJson() != null) {
            personService.updateCustomData(visitor,updatedVisitor.getCustomData().getJson());
        }

        // A pass is only created for a visitor made in this call. Its pass code equals the
        // visitor's employee code.
        if (updatedVisitor.getPersonId() == null) {
            VisitorPass pass = new VisitorPass();
            pass.setCustomer(customer);
            pass.setPassCode(visitor.getEmployeeCode());
            pass.setVisitor(visitor);
            visitService.createPass(pass,customer);
        }
        // The persisted visitor replaces the payload copy before the visit is saved.
        visit.setVisitor(visitor);

        visit = visitService.updateVisit(visit);

        return new NCheckResponse<>(visit, NCheckResponseStatus.SUCCESS);
    }


    @RequestMapping(method = RequestMethod.DELETE, value = "/visit/{visitId}")
    public NCheckResponse<Void> deleteVisit(@PathVariable long visitId,
                                            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Visit existingVisit = visitService.getVisit(visitId, customer);
        if (existingVisit == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        }

        visitService.deleteVisit(existingVisit);
        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
    }

    // Creates an unassigned pass. A pass code that already exists for this customer is rejected
    // rather than reused.
    @RequestMapping(method = RequestMethod.POST, value = "/visitor_pass")
    public NCheckResponse<VisitorPass> createVisitorPass(@RequestParam(name = "pass_code") String passCode,
                                                         Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        VisitorPass existingPass = visitService.getVisitorPass(passCode,customer);
        if (existingPass != null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        VisitorPass visitorPass = new VisitorPass();
        visitorPass.setCustomer(customer);
        visitorPass.setPassCode(passCode);

        return new NCheckResponse<>(visitService.createPass(visitorPass,customer), NCheckResponseStatus.SUCCESS);
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/visitor_pass")
    public NCheckResponse<VisitorPass> deleteVisitorPass(@RequestParam(name = "pass_code") String passCode,
                                                         Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        VisitorPass existingPass = visitService.getVisitorPass(passCode,customer);
        if (existingPass == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        visitService.deletePass(existingPass);

        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
    }

    // Assigns a pass to a visitor, creating the pass first if the code is unknown. A person_id
    // that is absent or not positive (default -1) passes a null visitor to assignPass.
    @RequestMapping(method = RequestMethod.POST, value = "/visitor_pass/assign")
    public NCheckResponse<VisitorPass> assignVisitorPass(@RequestParam(name = "pass_code") String passCode,
                                                         @RequestParam(name = "person_id", required = false, defaultValue = "-1") Long personId,
                                                         Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (passCode == null || passCode.isEmpty()) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        Person visitor = null;
        // A positive id must name a non-deleted person of type VISITOR.
        if (personId > 0) {
            visitor = personService.getNotDeletedPersonByPersonId(customer, personId);
            if (visitor == null || visitor.getPersonType() != Person.PersonType.VISITOR) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        VisitorPass visitorPass = visitService.getVisitorPass(passCode,customer);
        if (visitorPass == null) {
            visitorPass = new VisitorPass();
            visitorPass.setCustomer(customer);
            visitorPass.setPassCode(passCode);
            visitorPass = visitService.createPass(visitorPass, customer);
        }

        return new NCheckResponse<>(visitService.assignPass(visitor,visitorPass), NCheckResponseStatus.SUCCESS);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/visit_job/custom/{visitJobId}/")
    public NCheckResponse<CustomData> setVisitJobCustomData(@PathVariable long visitJobId,
                                                            @RequestBody String data,
                                                            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        VisitJob visitJob = visitService.getVisitJob(visitJobId,customer);
        if (visitJob == null) {
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_PARAMETERS,"Invalid visitjob id");
        }
        // The visit job is only checked for ownership here. Storing the custom data is left to the
        // handler chosen for this authentication.
        return getRequestHandler(auth).setCustomData(visitJob, data,auth);
    }

    // Each optional id defaults to -1, and any value that is not positive is passed on as null.
    // slotTime and slotOccupancy are forwarded unchanged, including the -1 default.
    @RequestMapping(method = RequestMethod.POST, value = "/visit/roster_item/{rosterItemId}/")
    public NCheckResponse<RosterItem> updateRosterItemVisitJobSettings(@PathVariable long rosterItemId,
                                                                       @RequestParam(name = "job_id", required = false,defaultValue = "-1") Long jobId,
                                                                       @RequestParam(name = "location_id",required = false,defaultValue = "-1") Long locationId,
                                                                       @RequestParam(name = "slot_time",required = false,defaultValue = "-1") Long slotTime,
                                                                       @RequestParam(name = "slot_occupancy",required = false,defaultValue = "-1") Long slotOccupancy,
                                                                       Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        RosterItem existingRosterItem = taskService.getRosterItem(rosterItemId,customer);
        if (existingRosterItem == null) {
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_PARAMETERS,"Invalid roster item.");
        }

        VisitJob visitJob = null;
        if (jobId > 0) {
            visitJob = visitService.getVisitJob(jobId,customer);
            if (visitJob == null) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_PARAMETERS,"Invalid visit job.");
            }
        }

        PhysicalLocation location = null;
        if (locationId > 0) {
            location = locationService.getPhysicalLocation(customer,locationId);
            if (location == null) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_PARAMETERS,"Invalid location job.");
            }
        }

        existingRosterItem = visitService.updateRosterItemParameters(existingRosterItem,visitJob,location,slotTime,slotOccupancy);

        return new NCheckResponse<>(existingRosterItem,NCheckResponseStatus.SUCCESS);
    }

    // Creates or updates an appointment and schedules notifications based on how its statuses
    // changed.
    @RequestMapping(method = RequestMethod.POST, value = "/visit/appointment")
    public NCheckResponse<VisitAppointment> updateAppointment(@RequestBody VisitAppointment updatedAppointment,
                                                              Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        VisitJob job = null;
        // Each reference is optional, but if it carries an id that id must resolve for this
        // customer. A reference that is omitted becomes null below, which clears it on an existing
        // appointment.
        if (updatedAppointment.getVisitJob() != null && updatedAppointment.getVisitJob().getId() != null) {
            job = visitService.getVisitJob(updatedAppointment.getVisitJob().getId(), customer);
            if (job == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        Visit visit = null;
        if (updatedAppointment.getVisit() != null && updatedAppointment.getVisit().getId() != null) {
            visit = visitService.getVisit(updatedAppointment.getVisit().getId(),customer);
            if (visit == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        RosterItem rosterItem = null;
        if (updatedAppointment.getAttendantRosterItem() != null && updatedAppointment.getAttendantRosterItem().getRosterItemId() != null) {
            rosterItem = taskService.getRosterItem(updatedAppointment.getAttendantRosterItem().getRosterItemId(),customer);
            if (rosterItem == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        VisitAppointment visitAppointment = null;
        // A supplied id must name an existing appointment. Without an id a new one is created with
        // a random systemId; any systemId in the payload is ignored.
        if (updatedAppointment.getId() != null) {
            visitAppointment = visitService.getVisitAppointments(updatedAppointment.getId(),customer);
            if (visitAppointment == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        Date start = updatedAppointment.getAppointmentStart();
        Date end = updatedAppointment.getAppointmentEnd();

        if (visitAppointment == null) {
            visitAppointment = new VisitAppointment();
            visitAppointment.setSystemId(UUID.randomUUID().toString());
        }

        // The previous statuses are captured before they are overwritten so that transitions can
        // be detected. For a new appointment they are whatever a freshly constructed
        // VisitAppointment holds.
        VisitAppointment.AppointmentStatus appointmentStatus = visitAppointment.getAppointmentStatus();
        VisitAppointment.RequestStatus appointmentRequestStatus = visitAppointment.getRequestStatus();

        visitAppointment.setCustomer(customer);
        visitAppointment.setVisit(visit);
        visitAppointment.setVisitJob(job);
        visitAppointment.setAttendantRosterItem(rosterItem);
        visitAppointment.setAppointmentStart(start);
        visitAppointment.setAppointmentEnd(end);
        visitAppointment.setSequenceIndex(updatedAppointment.getSequenceIndex());
        visitAppointment.setSlotIndex(updatedAppointment.getSlotIndex());
        visitAppointment.setTimeZone(updatedAppointment.getTimeZone());

        visitAppointment.setAppointmentStatus(updatedAppointment.getAppointmentStatus());
        visitAppointment.setRequestStatus(updatedAppointment.getRequestStatus());

        visitAppointment = visitService.updateAppointment(visitAppointment);
        // Unlike person custom data, appointment custom data is stored as the UTF-8 bytes of the
        // JSON encoded by StringUtil.encodeToString.
        if (updatedAppointment.getCustomData() != null && updatedAppointment.getCustomData().getJson() != null) {
            visitService.updateAppointmentCustomData(visitAppointment,
                    StringUtil.encodeToString(updatedAppointment.getCustomData().getJson().getBytes(StandardCharsets.UTF_8)));
        }

        // Notifications are only chosen when the appointment has an attendant roster item. Without
        // one, an empty list is still passed to the scheduler.
        List<RosterNotificationConfiguration> notificationConfigurations = new ArrayList<>();
        if (visitAppointment.getAttendantRosterItem() != null) {
            Roster roster = visitAppointment.getAttendantRosterItem().getRoster();
            // A request-status change and an appointment-status change can happen in the same
            // call, so configurations for both events may be added.
            if (appointmentRequestStatus != visitAppointment.getRequestStatus()) {
                if (visitAppointment.getRequestStatus() == VisitAppointment.RequestStatus.APPROVED) {
                    notificationConfigurations.addAll(
                            taskService.getNotificationConfigurations(roster,RosterNotificationConfiguration.EventType.ON_APPOINTMENT_ACCEPT));
                }
                if (visitAppointment.getRequestStatus() == VisitAppointment.RequestStatus.REJECTED) {
                    notificationConfigurations.addAll(
                            taskService.getNotificationConfigurations(roster,RosterNotificationConfiguration.EventType.ON_APPOINTMENT_REJECT));
                }
            }
            if (appointmentStatus != visitAppointment.getAppointmentStatus()) {
                if (visitAppointment.getAppointmentStatus() == VisitAppointment.AppointmentStatus.CANCELED) {
                    notificationConfigurations.addAll(
                            taskService.getNotificationConfigurations(roster,RosterNotificationConfiguration.EventType.ON_APPOINTMENT_CANCEL));
                }
                if (visitAppointment.getAppointmentStatus() == VisitAppointment.AppointmentStatus.COMPLETED) {
                    notificationConfigurations.addAll(
                            taskService.getNotificationConfigurations(roster,RosterNotificationConfiguration.EventType.ON_APPOINTMENT_COMPLETE));
                }
            }
            // The generic update event is used whenever no transition-specific configuration was
            // found. This includes a transition whose roster has no configuration for it.
            if (notificationConfigurations.isEmpty()) {
                notificationConfigurations.addAll(
                        taskService.getNotificationConfigurations(roster,RosterNotificationConfiguration.EventType.ON_APPOINTMENT_UPDATE));
            }
        }
        visitService.scheduleSendAppointmentNotification(visitAppointment,notificationConfigurations);
        return new NCheckResponse<>(visitAppointment, NCheckResponseStatus.SUCCESS);
    }

    // With delete_visit true (the default) and this being the visit's only appointment, the whole
    // visit is deleted instead of just the appointment.
    @RequestMapping(method = RequestMethod.DELETE, value = "/visit/appointment")
    public NCheckResponse<VisitAppointment> deleteAppointment(@RequestParam(value = "appointment_id") Long appointmentId,
                                                              @RequestParam(value = "delete_visit", required = false, defaultValue = "true") boolean deleteVisit,
                                                              Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        VisitAppointment visitAppointment = visitService.getVisitAppointments(appointmentId,customer);
        if (visitAppointment == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        Visit visit = visitAppointment.getVisit();
        List<VisitAppointment> visitAppointments = visitService.getAppointments(visit,customer);
        // The size of 1 counts this appointment itself, so the visit has no other appointments.
        if (deleteVisit && visitAppointments.size() == 1) {
            visitService.deleteVisit(visit);
            return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
        }

        visitService.deleteVisitAppointment(visitAppointment);
        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);

    }

    // Schedules a notification of the given type for an appointment to the listed recipients, with
    // no template data attached.
    @RequestMapping(method = RequestMethod.POST, value = "/visit/appointment/{appointmentId}/send_notification")
    public NCheckResponse<Void> sendAppointmentNotification(@PathVariable Long appointmentId,
                                                            @RequestParam(value = "sendAt",required = false) String sendAt,
                                                            @RequestParam(value = "override",required = false, defaultValue = "true") boolean override,
                                                            @RequestParam(value = "notificationType",required = true) NotificationMessage.NotificationType notificationType,
                                                            @RequestBody List<RosterNotificationConfiguration.NotificationRecipient> notificationRecipients,
                                                            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        VisitAppointment visitAppointment = visitService.getVisitAppointments(appointmentId,customer);
        if (visitAppointment == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        // sendAt is optional and defaults to now. A value that does not parse in YMD_HMSS_FORMAT2
        // is rejected instead of falling back to now.
        Date sendOn = new Date();
        if (sendAt != null) {
            try {
                sendOn = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, sendAt);
            } catch (ParseException e) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        visitService.scheduleSendAppointmentNotification(visitAppointment,
                notificationType,null,notificationRecipients,sendOn);

        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);

    }

    // Sends a VISIT_NOTE notification for an appointment, chosen through a template data record.
    @RequestMapping(method = RequestMethod.POST, value = "/visit/appointment/templatedata/{templateDataId}/send_notification")
    public NCheckResponse<Void> sendVisitNoteNotification(@PathVariable Long templateDataId,
                                                          @RequestParam(value = "sendAt",required = false) String sendAt,
                                                          @RequestParam(value = "override",required = false, defaultValue = "true") boolean override,
                                                          @RequestBody List<RosterNotificationConfiguration.NotificationRecipient> notificationRecipients,
                                                          Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        TemplateData existingData = customerService.getTemplateData(customer,templateDataId);
        // The template data must belong to this customer and describe an appointment. Its objectId
        // is then used as the appointment id.
        if (existingData == null || existingData.getObjectType() != TemplateDataObjectType.APPOINTMENT) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        VisitAppointment visitAppointment = visitService.getVisitAppointments(existingData.getObjectId(),customer);
        if (visitAppointment == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        Date sendOn = new Date();
        if (sendAt != null) {
            try {
                sendOn = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, sendAt);
            } catch (ParseException e) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        // The template data record is handed to the scheduler with the notification. sendAt is
        // handled the same way as in sendAppointmentNotification.
        visitService.scheduleSendAppointmentNotification(visitAppointment,
                NotificationMessage.NotificationType.VISIT_NOTE,existingData,notificationRecipients,sendOn);

        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);

    }

}
