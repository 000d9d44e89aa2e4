package com.pelnenor.ncheck.controller;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.visit.MultiVisitRequestResponse;
import com.pelnenor.ncheck.bo.view.visit.MultipleVisitRequestView;
import com.pelnenor.ncheck.bo.view.visit.VisitPersonIdData;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestAppointmentView;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestResponse;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestView;
import com.pelnenor.ncheck.bo.view.visit.VisitResponseAppointmentView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin-only endpoints for booking visitor appointments. The same handlers serve both the
 * /web/admin and /api/admin prefixes.
 */
@RestController
@Secured({"ROLE_ADMIN" })
@RequestMapping(value = {"/web/admin", "/api/admin"})
public class AdminController extends AdminAuditorController{

	private static final String TAG = AdminController.class.getSimpleName();

	@Autowired
	private OAuth2UserService oAuth2UserService;

	@Autowired
	private PersonService personService;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private VisitService visitService;

	@Autowired
	private CustomerService customerService;

	// Books one appointment for a visitor, creating or updating the visitor and their pass first.
	// A request with no positive visit job id is rejected only at the end, after the person
	// lookups have run, but before anything is written.
	@RequestMapping(method = RequestMethod.POST, value = "/visit/visit_request")
	public NCheckResponse<VisitRequestResponse> requestVisit(@Valid @RequestBody VisitRequestView visitRequest, Authentication auth){
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		VisitRequestResponse response = new VisitRequestResponse();
		Visit visit = null;
		VisitAppointment visitAppointment = null;
		Person existingVisitor = null;
		// When an appointment id is given, its visit and appointment are reused and overwritten
		// below instead of new ones being created.
		if (visitRequest.getAppointmentId() != null) {
			visitAppointment = visitService.getVisitAppointments(visitRequest.getAppointmentId(), customer);
			if (visitAppointment == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
			visit = visitAppointment.getVisit();
			// If the appointment's visitor has been deleted, this yields null and the personId
			// from the request is tried instead.
			existingVisitor = personService.getNotDeletedPersonByPersonId(customer, visit.getVisitor().getPersonId());
		}
		// The request's personId is consulted only when the appointment supplied no live visitor.
		if (existingVisitor == null && visitRequest.getPersonId() != null) {
			existingVisitor = personService.getNotDeletedPersonByPersonId(customer, visitRequest.getPersonId());
			if (existingVisitor == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		// If a visit job id is provided, then we can create an appointment
		if (visitRequest.getVisitJobId() != null && visitRequest.getVisitJobId() > 0) {
			VisitJob visitJob = visitService.getVisitJob(visitRequest.getVisitJobId(), customer);
			if (visitJob == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
			if (visitRequest.getRosterItemId() == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
			RosterItem visitRosterItem = taskService.getRosterItem(visitRequest.getRosterItemId(), customer);
			if (visitRosterItem == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}

			// The limit is checked against the start shifted by the request's timezone offset. The
			// appointment itself stores the unshifted visitStart.
			Date appointmentStart = DateUtil.addTime(visitRequest.getVisitStart(), -1 * visitRequest.getTimezone());
			// Check Appointment Count
			if (customerService.getAppointmentLimit(customer) <= visitService.getAppointmentCountOn(customer, appointmentStart)){
				LoggerUtil.logWarn(TAG, "Appointment Limit exceeds on " + appointmentStart);
				return new NCheckResponse<>(NCheckResponseStatus.APPOINTMENT_COUNT_EXCEEDS);
			}

			// An existing visitor's contact fields are all overwritten from the request, including
			// with nulls.
			if (existingVisitor != null) {
				existingVisitor.setFirstName(visitRequest.getFirstName());
				existingVisitor.setLastName(visitRequest.getLastName());
				existingVisitor.setEmail(visitRequest.getEmail());
				existingVisitor.setAddress1(visitRequest.getAddress1());
				existingVisitor.setAddress2(visitRequest.getAddress2());
				existingVisitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
				existingVisitor.setCity(visitRequest.getCity());
				existingVisitor.setCountry(visitRequest.getCountry());
				existingVisitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
				String passCode = null;
				// Make sure there is a pass
				if (visitService.getVisitorPass(existingVisitor, customer).isEmpty()) {
					passCode = CryptoUtil.getRandomAlphaNumericString(10);
					existingVisitor.setBarCode(passCode);
					existingVisitor.setRfid(passCode);
				}
				// The saved person returned here is what the pass and the enrolments are attached
				// to, so it must be saved first.
				existingVisitor = personService.updatePerson(customer, existingVisitor, null);
				if (visitRequest.getPersonCustomdataJson() != null) {
					personService.updateCustomData(existingVisitor, visitRequest.getPersonCustomdataJson());
				}
				if (passCode != null) {
					VisitorPass pass = new VisitorPass();
					pass.setCustomer(customer);
					pass.setPassCode(passCode);
					pass.setVisitor(existingVisitor);
					visitService.createPass(pass, customer);
				}
			}
			else {
				if (visitRequest.getEmployeeCode() != null){
					// Uniqueness is checked only for a caller-supplied code. Generated codes are
					// not checked.
					Person test = personService.getPerson(visitRequest.getEmployeeCode(), customer, false); 
					if (test != null) {
						return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE,"Visitor Code already exists");
					}
				}
				// A new visitor uses one code as employee code, barcode, RFID and pass code.
				String passCode = visitRequest.getEmployeeCode()!= null ? visitRequest.getEmployeeCode() : CryptoUtil.getRandomAlphaNumericString(10);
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
				newVisitor.setEmployeeCode(passCode);
				newVisitor.setBarCode(passCode);
				newVisitor.setRfid(passCode);
				existingVisitor = personService.updatePerson(customer, newVisitor, null);
				if (visitRequest.getPersonCustomdataJson() != null) {
					personService.updateCustomData(existingVisitor, visitRequest.getPersonCustomdataJson());
				}
				VisitorPass pass = new VisitorPass();
				pass.setCustomer(customer);
				pass.setPassCode(passCode);
				pass.setVisitor(existingVisitor);
				visitService.createPass(pass, customer);
			}
			// Entries without raw bytes are skipped. Enrolment runs after the visitor is saved so
			// it targets a persisted person.
			if (visitRequest.getIdentificationData() != null) {
				for (VisitPersonIdData personIddata : visitRequest.getIdentificationData()) {
					byte[] image = personIddata.getByteRawData();
					if (image != null) {
						IdentificationData idData = new IdentificationData(image, null); 					
						authenticationService.enroll(customer, idData,
								IdDataSubType.getBiometricType(personIddata.getDataType()), existingVisitor, false);					
					}
				}
			}
			response.setJobName(visitJob.getJobName());
			response.setJobDescription(visitJob.getJobDescription());
			response.setPassCode(existingVisitor.getEmployeeCode());
			// A visit reached through appointmentId keeps its system id, but its start, end and
			// visitor are replaced.
			if (visit == null) {
				visit = new Visit();
				visit.setCustomer(customer);
				visit.setSystemId(UUID.randomUUID().toString());
			}
			visit.setVisitStart(visitRequest.getVisitStart());
			visit.setVisitEnd(visitRequest.getVisitEnd());
			visit.setVisitor(existingVisitor);
			visitService.updateVisit(visit);
			if (visitAppointment == null) {
				visitAppointment = new VisitAppointment();
				visitAppointment.setCustomer(customer);
				visitAppointment.setSystemId(UUID.randomUUID().toString());
				visitAppointment.setVisit(visit);
			}
			visitAppointment.setVisitJob(visitJob);
			visitAppointment.setAttendantRosterItem(visitRosterItem);
			visitAppointment.setAppointmentStart(visitRequest.getVisitStart());
			visitAppointment.setAppointmentEnd(visitRequest.getVisitEnd());
			visitAppointment.setSlotIndex(visitRequest.getSlotNumber());
			visitAppointment.setTimeZone(visitRequest.getTimezone());
			//Auto Approve the Appointment All the time.
			visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.APPROVED);
			// The sequence number is one more than the highest approved sequence for the same
			// roster item, slot and day. For example, existing indexes 1 and 3 give 4, and none
			// gives 1. It is computed before the save below.
			List<VisitAppointment> appointments = visitService.getApprovedVisitAppointments(visitRosterItem, customer, visitRequest.getSlotNumber(), DateUtil.getZeroDay(visitRequest.getVisitStart()));
			int max = 0;
			if(appointments!=null){
				for(VisitAppointment appointment:appointments){
					max=Math.max(appointment.getSequenceIndex(), max);
				}
			}
			visitAppointment.setSequenceIndex(max+1);
			// Custom data is attached to the saved appointment returned here, not to the unsaved
			// instance.
			visitAppointment = visitService.updateAppointment(visitAppointment);
			if (visitRequest.getAppointmentCustomData() != null) {
				visitService.updateAppointmentCustomData(visitAppointment, visitRequest.getAppointmentCustomData());
			}
			response.setAppointmentStart(visitAppointment.getAppointmentStart());
			response.setAppointmentEnd(visitAppointment.getAppointmentEnd());
			response.setSequenceNumber(visitAppointment.getSequenceIndex());
			response.setSlotIndex(visitAppointment.getSlotIndex());

			//Send Notification
			if (visitAppointment.getVisit().getVisitor().getEmail() != null) {
				List<RosterNotificationConfiguration> notificationConfigurations = new ArrayList<>();
				notificationConfigurations.addAll(taskService.getNotificationConfigurations(visitRosterItem.getRoster(), RosterNotificationConfiguration.EventType.ON_APPOINTMENT_ACCEPT));
				notificationConfigurations.addAll(taskService.getNotificationConfigurations(visitRosterItem.getRoster(), RosterNotificationConfiguration.EventType.ON_APPOINTMENT_START));
				notificationConfigurations.addAll(taskService.getNotificationConfigurations(visitRosterItem.getRoster(), RosterNotificationConfiguration.EventType.ON_APPOINTMENT_END));
				visitService.scheduleSendAppointmentNotification(visitAppointment, notificationConfigurations);
			}
			return new NCheckResponse<>(response, NCheckResponseStatus.SUCCESS);
		}
		return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);	
	}

	// Books several appointments for one visitor under a single new visit, one appointment per
	// entry in appointmentViews. The visit itself gets no start or end.
	@RequestMapping(method = RequestMethod.POST, value = "/visit/multiple_visit_request")
	public NCheckResponse<MultiVisitRequestResponse> requestMultipleVisit(@Valid @RequestBody  MultipleVisitRequestView visitRequest, Authentication auth){
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		MultiVisitRequestResponse response = new MultiVisitRequestResponse();
		response.setVisitResponseAppointmentViewList(new ArrayList<>());
		Person existingVisitor = null;
		if (visitRequest.getPersonId() != null) {
			existingVisitor = personService.getNotDeletedPersonByPersonId(customer, visitRequest.getPersonId());
			if (existingVisitor == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		// If a visit job id is provided, then we can create an appointment
		if (visitRequest.getVisitJobId() != null && visitRequest.getVisitJobId() > 0) {
			VisitJob visitJob = visitService.getVisitJob(visitRequest.getVisitJobId(), customer);
			if (visitJob == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
			// Validate appointment views
			if (visitRequest.getAppointmentViews() == null || visitRequest.getAppointmentViews().isEmpty()) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
			// Every roster item is resolved before anything is saved, so one unknown id rejects
			// the whole request without side effects. Each distinct id is looked up once.
			Map<Long, RosterItem> rosterItemMap = new HashMap<Long, RosterItem>();
			for (VisitRequestAppointmentView visitRequestAppointmentView : visitRequest.getAppointmentViews()) {
				if (!rosterItemMap.containsKey(visitRequestAppointmentView.getRosterItemId())) {
					RosterItem visitRosterItem = taskService.getRosterItem(visitRequestAppointmentView.getRosterItemId(), customer);
					if (visitRosterItem == null) {
						return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
					}
					rosterItemMap.put(visitRequestAppointmentView.getRosterItemId(), visitRosterItem);
				}
			}
			if (existingVisitor != null) {
				existingVisitor.setFirstName(visitRequest.getFirstName());
				existingVisitor.setLastName(visitRequest.getLastName());
				existingVisitor.setEmail(visitRequest.getEmail());
				existingVisitor.setAddress1(visitRequest.getAddress1());
				existingVisitor.setAddress2(visitRequest.getAddress2());
				existingVisitor.setZipOrPostalCode(visitRequest.getZipOrPostalCode());
				existingVisitor.setCity(visitRequest.getCity());
				existingVisitor.setCountry(visitRequest.getCountry());
				existingVisitor.setPrimaryTelephone(visitRequest.getPrimaryTelephone());
				String passCode = null;
				// Make sure there is a pass
				if (visitService.getVisitorPass(existingVisitor, customer).isEmpty()) {
					passCode = CryptoUtil.getRandomAlphaNumericString(10);
					existingVisitor.setBarCode(passCode);
					existingVisitor.setRfid(passCode);
				}
				// The saved person returned here is what the pass, the enrolments and the visit
				// are attached to.
				existingVisitor = personService.updatePerson(customer, existingVisitor, null);
				if (visitRequest.getPersonCustomdataJson() != null) {
					personService.updateCustomData(existingVisitor, visitRequest.getPersonCustomdataJson());
				}
				if (passCode != null) {
					VisitorPass pass = new VisitorPass();
					pass.setCustomer(customer);
					pass.setPassCode(passCode);
					pass.setVisitor(existingVisitor);
					visitService.createPass(pass, customer);
				}
			}
			else {
				if (visitRequest.getEmployeeCode() != null){
					// Uniqueness is checked only for a caller-supplied code.
					Person test = personService.getPerson(visitRequest.getEmployeeCode(), customer, false); 
					if (test != null) {
						return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE,"Visitor Code already exists");
					}
				}
				// A new visitor uses one code as employee code, barcode, RFID and pass code.
				String passCode = visitRequest.getEmployeeCode()!= null ? visitRequest.getEmployeeCode() : CryptoUtil.getRandomAlphaNumericString(10);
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
				newVisitor.setEmployeeCode(passCode);
				newVisitor.setBarCode(passCode);
				newVisitor.setRfid(passCode);
				existingVisitor = personService.updatePerson(customer, newVisitor, null);
				if (visitRequest.getPersonCustomdataJson() != null) {
					personService.updateCustomData(existingVisitor, visitRequest.getPersonCustomdataJson());
				}
				VisitorPass pass = new VisitorPass();
				pass.setCustomer(customer);
				pass.setPassCode(passCode);
				pass.setVisitor(existingVisitor);
				visitService.createPass(pass, customer);
			}
			if (visitRequest.getIdentificationData() != null) {
				for (VisitPersonIdData personIddata : visitRequest.getIdentificationData()) {
					byte[] image = personIddata.getByteRawData();
					if (image != null) {
						IdentificationData idData = new IdentificationData(image, null); 					
						authenticationService.enroll(customer, idData,
								IdDataSubType.getBiometricType(personIddata.getDataType()), existingVisitor, false);					
					}
				}
			}
			response.setJobName(visitJob.getJobName());
			response.setJobDescription(visitJob.getJobDescription());
			response.setPassCode(existingVisitor.getEmployeeCode());

			Visit visit = new Visit();
			visit.setCustomer(customer);
			visit.setSystemId(UUID.randomUUID().toString());
			visit.setVisitor(existingVisitor);
			// The visit is saved before any appointment references it.
			visitService.updateVisit(visit);
			for (VisitRequestAppointmentView visitRequestAppointmentView : visitRequest.getAppointmentViews()) {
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
				VisitScheduleConfig visitScheduleConfig = rosterItem!=null?taskService.getVisitScheduleConfig(rosterItem.getRoster()):null;
				// A schedule config on the roster decides approval. The job's autoSchedule flag
				// applies only when the roster has no config. Unlike the single-visit endpoint,
				// appointments here can stay REQUESTED.
				if ((visitScheduleConfig == null && visitJob.isAutoSchedule()) || (visitScheduleConfig != null && visitScheduleConfig.isAutoSchedule())) {
					visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.APPROVED);
				}
				else {
					visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.REQUESTED);
				}
				if (rosterItem!=null) {
					// Each appointment is saved before the next one is numbered. If the service's
					// query returns approved appointments saved earlier in this loop, several
					// entries in one request for the same roster item, slot and day get
					// consecutive numbers.
					List<VisitAppointment> appointments = visitService.getApprovedVisitAppointments(rosterItem, customer, visitRequestAppointmentView.getSlotNumber(), DateUtil.getZeroDay(visitRequestAppointmentView.getVisitStart()));
					int max = 0;
					if(appointments!=null){
						for(VisitAppointment appointment:appointments){
							max=Math.max(appointment.getSequenceIndex(), max);
						}
					}
					visitAppointment.setSequenceIndex(max+1);
				}
				else {
					visitAppointment.setSequenceIndex(-1);					
				}
				// Custom data is attached to the saved appointment returned here.
				visitAppointment = visitService.updateAppointment(visitAppointment);
				if (visitRequestAppointmentView.getAppointmentCustomData() != null) {
					visitService.updateAppointmentCustomData(visitAppointment, visitRequestAppointmentView.getAppointmentCustomData());
				}
				VisitResponseAppointmentView responseAppointmentView = new VisitResponseAppointmentView();
				responseAppointmentView.setAppointmentStart(visitAppointment.getAppointmentStart());
				responseAppointmentView.setAppointmentEnd(visitAppointment.getAppointmentEnd());
				responseAppointmentView.setSequenceNumber(visitAppointment.getSequenceIndex());
				responseAppointmentView.setSlotIndex(visitAppointment.getSlotIndex());
				response.getVisitResponseAppointmentViewList().add(responseAppointmentView);
			}
			return new NCheckResponse<>(response, NCheckResponseStatus.SUCCESS);
		}
		return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);	
	}

}
