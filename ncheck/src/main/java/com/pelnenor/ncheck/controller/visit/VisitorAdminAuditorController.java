/*
 * Serves read-only GET endpoints for visitor administration auditing, for callers holding one of
 * three auditor roles. Every handler forwards to the injected AdminAuditorController, which loads
 * the data and writes the reply. This class adds visitor-only limits on top of that delegate. For
 * biometric and thumbnail requests tied to a person, it first resolves the caller's Customer
 * through OAuth2UserService and loads the person or authentication record under that customer. It
 * stops early when that record is missing or not a VISITOR. Listing calls pin the person type to
 * VISITOR, the roster creator to VISIT_JOB, or fixed -1L arguments, and the class keeps no mutable
 * state of its own.
 */
package com.pelnenor.ncheck.controller.visit;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.ReportType;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;
import com.pelnenor.ncheck.bo.TemplateDataObjectType;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics;
import com.pelnenor.ncheck.bo.view.DeviceSetting;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.report.AppointmentTrendView;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.visit.VisitScheduleView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.controller.AdminAuditorController;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Secured({"ROLE_ADMIN_AUDITOR","ROLE_GROUP_ADMIN_AUDITOR","ROLE_VISITOR_ADMIN_AUDITOR"})
@RequestMapping(value = {"/web/visit_admin_audit", "/api/visit_admin_audit"})

public class VisitorAdminAuditorController {
	
	// Delegate that carries out every request; the methods below only narrow or fix its arguments
	// before calling it with the same Authentication.
	@Autowired
	private AdminAuditorController adminAuditorController;
	
	// Only used to load a person for the visitor check in getBiometricIds and getPersonThumbnail.
	@Autowired
	private PersonService personService;
	
	// Turns the Authentication into the caller's Customer, so the guard lookups below only see
	// records of that customer.
	@Autowired
	private OAuth2UserService oAuth2UserService;
	
	// Loads an AuthenticationData by id for the visitor check before a biometric image or template
	// is streamed.
	@Autowired
	private AuthenticationService authenticationService;
	
	@RequestMapping(method = RequestMethod.GET, value = "/thumbnail")
	public void getCustomerThumbnail(Authentication auth, HttpServletResponse response) {
		// The delegate writes the image into the servlet response itself, so this handler returns
		// nothing.
		adminAuditorController.getCustomerThumbnail(auth, response);
	}
	@GetMapping("/statistics")
	public NCheckResponse<DashBoardStatistics> getStatistics(Authentication auth) {
		// The fixed -1L is the same value this class uses as the default for its optional numeric
		// query parameters.
		return adminAuditorController.getStatistics(-1L, auth);
	}
	
	// With no query parameters, the result is sorted DESC on eventTime and last_updated_time is
	// sent as an empty string.
	@GetMapping("/recent_users/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<ActivePerson>> getLastActiveUsers(
			@PathVariable int pagenumber,
            @PathVariable int pagesize, 
            @RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort, 
			@RequestParam(value = "property", required = false, defaultValue = "eventTime") String property,
			@RequestParam(value = "last_updated_time", required = false, defaultValue = "") String last_updated_time,
			Authentication auth) {
		// The person type goes to the delegate as the enum's name string, always VISITOR.
		return adminAuditorController.getLastActiveUsers(pagenumber, pagesize, sort, property, -1L, last_updated_time,
				Person.PersonType.VISITOR.name(), auth);
	}
	
	// The person lookup and the delegate call run in one transaction, so the check and the read
	// see the same data.
	@Transactional
	@RequestMapping(method = RequestMethod.GET, value = "/user/biometric/{modality}/{person_id}")
	public NCheckResponse<List<AuthenticationData>> getBiometricIds(@PathVariable String modality, @PathVariable long person_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// The lookup is limited to the resolved customer, so an id from another customer yields
		// null and takes the rejection path.
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		// Only visitors may be accessed through this controller
		if (existingPerson == null || existingPerson.getPersonType() != Person.PersonType.VISITOR) {
			// Rejection comes back as a normal response with a null payload and USER_NOT_AVAILABLE
			// status, not as an HTTP error code.
			return new NCheckResponse<List<AuthenticationData>>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid user.");
		}
		// Only reached for an existing visitor; the delegate gets the original person_id and auth,
		// not the loaded Person.
		return adminAuditorController.getBiometricIds(modality, person_id, auth);
	}
	
	// Streams a single biometric sample, but only when its owning person is a visitor.
	@Transactional
	@GetMapping("/user/biometric/{data_id}")
	public void getBiometric(@PathVariable long  data_id, Authentication auth, HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// The id is looked up under the caller's customer, so a missing id and a foreign one look
		// the same.
		AuthenticationData authData = authenticationService.getAuthenticationData(customer, data_id);
		if (authData == null || authData.getPerson().getPersonType() != Person.PersonType.VISITOR) {
			// A missing record and a non-visitor owner both give 204 with an empty body, so the
			// client cannot tell them apart.
			response.setStatus(HttpStatus.NO_CONTENT.value());		
			return;
		}
		// The delegate writes the sample into the response.
		adminAuditorController.getBiometric(data_id, auth, response);
	}
	
	// Same visitor guard as getBiometric, applied before the stored template for the record is
	// streamed.
	@Transactional
	@GetMapping("/user/biometric/{dataId}/template")
	public void getBiometricTemplate(@PathVariable long dataId, Authentication auth, HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AuthenticationData authData = authenticationService.getAuthenticationData(customer, dataId);
		if (authData == null || authData.getPerson().getPersonType() != Person.PersonType.VISITOR) {
			// Answers 204 and writes nothing when the record is absent or its owner is not a
			// visitor.
			response.setStatus(HttpStatus.NO_CONTENT.value());		
			return;
		}
		adminAuditorController.getBiometricTemplate(dataId, auth, response);
	}
	// The modality, error event type, from and to filters are all optional and reach the delegate
	// as null when left out.
	@Transactional
	@GetMapping("user/biometric/unidentified/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<UnIdentifiedEventLog>> getUnIdentifiedImages(@PathVariable int pagenumber,
			@PathVariable int pagesize, 
			@RequestParam(name = "modality", required = false) BiometricType modality,
			@RequestParam(name = "error_event_type", required = false) UnIdentifiedEventLog.ErrorEventType error_event_type,
			@RequestParam(name = "from", required = false) String from,
			@RequestParam(name = "to", required = false) String to,
			Authentication auth) {
		// Three fixed -1L values fill delegate parameters that this endpoint does not take from
		// the request.
		return adminAuditorController.getUnIdentifiedImages(pagenumber, pagesize, modality, error_event_type, -1L, -1L, -1L, from, to, auth);
	}
	@Transactional
	@GetMapping("user/biometric/unidentified/id_data/{data_id}")
	public void getUnIdentifiedImage(@PathVariable long data_id, Authentication auth, HttpServletResponse response) {
		 // No customer or visitor check is made here; the id goes straight to the delegate.
		 adminAuditorController.getUnIdentifiedImage(data_id, auth, response);
	}
	// Defaults page the tasks ASC by taskId, with empty-string name, description and search
	// filters.
	@GetMapping("/task/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Task>> getTasks(
			@PathVariable int pagenumber,
            @PathVariable int pagesize, 
            @RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort, 
            @RequestParam(value = "property", required = false, defaultValue = "taskId") String property,
            @RequestParam(value = "name", required = false, defaultValue = "") String name,
            @RequestParam(value = "description", required = false, defaultValue = "") String description,
            @RequestParam(value = "search", required = false, defaultValue = "") String searchTerm,
            Authentication auth) {
		return adminAuditorController.getTasks(pagenumber, pagesize, sort, property, name, description, searchTerm, auth);
	}
	// Paged roster list, sorted ASC by rosterId unless told otherwise.
	@GetMapping("/roster/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Roster>> getRoster(
			@PathVariable int pagenumber, 
            @PathVariable int pagesize, 
            @RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort, 
			@RequestParam(value = "property", required = false, defaultValue = "rosterId") String property,
			@RequestParam(value = "job_id", required = false) Long jobId,
            Authentication auth) {

		// Rosters are always requested with creator VISIT_JOB; jobId stays null when job_id is
		// absent, since it is a boxed Long with no default.
		return adminAuditorController.getRoster(pagenumber, pagesize, sort, property, Roster.RosterCreator.VISIT_JOB, jobId, auth);
	}
	@GetMapping("/roster/{roster_id}/")
	public NCheckResponse<Roster> getRoster(@PathVariable long roster_id,Authentication auth) {
		// Overloads the paged getRoster; Spring tells them apart by path, and this one needs the
		// trailing slash.
		return adminAuditorController.getRoster(roster_id, auth);
	}
	@RequestMapping(method = RequestMethod.GET, value = "/roster/{roster_id}/thumbnail")
	public void getRosterhumbnail(@PathVariable long roster_id, Authentication auth, HttpServletResponse response) {
		// The delegate writes the roster image into the response.
		adminAuditorController.getRosterhumbnail(roster_id, auth, response);
	}
	@RequestMapping(method = RequestMethod.GET, value = "/roster/{rosterId}/notification_configuration")
	public NCheckResponse<List<RosterNotificationConfiguration>> getNotificationConfigurations(@PathVariable Long rosterId, Authentication authentication) {
		// Path variable is a boxed Long and is passed on without a check here.
		return adminAuditorController.getNotificationConfigurations(rosterId, authentication);
	}
	// selected_date is required; each id filter that is left out arrives as -1.
	@GetMapping("/roster/item/{roster_id}")
	public NCheckResponse<List<RosterItem>> getRosterItems(
			@PathVariable long roster_id, 
			@RequestParam(value = "task_id", required = false, defaultValue = "-1") Long task_id, 
			@RequestParam(value = "user_id", required = false, defaultValue = "-1") Long user_id, 
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") Long group_id,
			@RequestParam(value = "job_id", required = false, defaultValue = "-1") Long jobId,
			@RequestParam("selected_date") String selected_date,Authentication auth) {
		// Arguments are passed in the delegate's order, with jobId after group_id.
		return adminAuditorController.getRosterItems(roster_id, task_id, user_id, group_id, jobId, selected_date,auth);
	}
	@RequestMapping(method = RequestMethod.GET, value = "/roster/{roster_id}/schedule_config")
	public NCheckResponse<VisitScheduleConfig> getVisitScheduleConfig(@PathVariable long roster_id, Authentication auth) {
		// Returns the visit schedule config for the given roster id.
		return adminAuditorController.getVisitScheduleConfig(roster_id, auth);
	}
	// Paged devices, DESC on lastAccess by default, so the most recently accessed come first when
	// that property orders by time.
	@GetMapping("/device/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Device>> getDevices(
			@PathVariable int pagenumber, 
            @PathVariable int pagesize, 
            @RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort, 
            @RequestParam(value = "property", required = false, defaultValue = "lastAccess") String property,
			@RequestParam(value = "search", required = false, defaultValue = "") String searchTerm,
			Authentication auth) {
		
		return adminAuditorController.getDevices(pagenumber, pagesize, sort, property, searchTerm, auth);
	}
	@GetMapping("/device/setting/device/{device_id}")
	public NCheckResponse<Set<DeviceSetting>> getDeviceSettings(@PathVariable long device_id, Authentication auth) {
		// Settings come back as a Set, so the delegate decides any duplicate handling.
		return adminAuditorController.getDeviceSettings(device_id, auth);
	}
	// Peripherals are selected by the device code in the path, not by numeric id, and are sorted
	// DESC on peripheralName by default.
	@GetMapping("/peripheral/{device_code}/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Peripheral>> getPeripherals(
			@PathVariable String device_code,
			@PathVariable int pagenumber, 
            @PathVariable int pagesize, 
			@RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "peripheralName") String property,
			Authentication auth) {
		return adminAuditorController.getPeripherals(device_code, pagenumber, pagesize, sort, property, auth);
	}
	@Transactional
	@GetMapping("/device/{deviceId}/configuration")
	public NCheckResponse<PeripheralConfiguration> getDeviceConfiguration(@PathVariable long deviceId, Authentication auth) {
		// Runs inside a transaction around the delegate's configuration read.
		return  adminAuditorController.getDeviceConfiguration(deviceId, auth);
	}
	@GetMapping("/visit/code/{visitCode}")
	public NCheckResponse<Visit> getVisit(@PathVariable String visitCode, Authentication auth) {
		// Looks a visit up by its code string instead of a numeric id.
		return adminAuditorController.getVisit(visitCode, auth);
	}
	// person_id defaults to -1; from and to are null when left out.
	@GetMapping("/visit/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Visit>> getVisits(
			@PathVariable int pagenumber,
            @PathVariable int pagesize, 
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long personId,
			@RequestParam(value = "from", required = false) String from,
			@RequestParam(value = "to", required = false) String to,
			Authentication auth) {

		return adminAuditorController.getVisits(pagenumber, pagesize, personId, from, to, auth);
	}
	// Overloaded with the person-id variant below; the paged form takes no filters or sort
	// options.
	@GetMapping("/visitor_pass/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<VisitorPass>> getVisitorPass(
			@PathVariable int pagenumber,
            @PathVariable int pagesize, 
			Authentication auth) {

		return adminAuditorController.getVisitorPass(pagenumber, pagesize, auth);
	}
	@GetMapping("/visitor_pass/visit/{person_id}")
	public NCheckResponse<VisitorPass> getVisitorPass(@PathVariable Long person_id, Authentication auth) {
		// Returns the single visitor pass found for the given person id.
		return adminAuditorController.getVisitorPass(person_id, auth);
	}
	// Paged visit jobs, optionally filtered by search_term and job_type_code, both null when
	// absent.
	@GetMapping("/visit_job/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<VisitJob>> getVisitJobs(
			@PathVariable int pagenumber, 
	        @PathVariable int pagesize, 
	        @RequestParam(name = "search_term", required = false) String searchTerm,
	        @RequestParam(name = "job_type_code", required = false) String jobTypeCode,
			Authentication auth) {
		return adminAuditorController.getVisitJobs(pagenumber, pagesize, searchTerm, jobTypeCode, auth);
	}
	@GetMapping("/visit_job/{jobId}/config")
	public NCheckResponse<String> getVisitJobConfig(@PathVariable Long jobId, Authentication auth) {
		// The job config comes back as a raw String payload.
		return adminAuditorController.getVisitJobConfig(jobId, auth);
	}
	// Overloads getVisitJobs with an unpaged list of schedule views; the schedule_id parameter
	// feeds the delegate's rosterId argument.
	@GetMapping("/visit_job_view")
	public NCheckResponse<List<VisitScheduleView>> getVisitJobs(
			@RequestParam(name = "schedule_id", required = false, defaultValue = "-1") long rosterId,
			@RequestParam(name = "search_term", required = false) String searchTerm,
			@RequestParam(name = "employee_id", required = false, defaultValue = "-1") long employeeId,
			@RequestParam(name = "from", required = false) String from,
			@RequestParam(name = "to", required = false) String to,
			@RequestParam(name = "include_appointments", required = false, defaultValue = "false") boolean includeAppointments,
			Authentication auth) {

		// includeAppointments defaults to false, so appointments are only asked for when the
		// client sets it.
		return adminAuditorController.getVisitJobs(rosterId, searchTerm, employeeId, from, to, includeAppointments, auth);
	}
	// All six id filters default to -1; from, to and request_status are null when absent, and an
	// unknown request_status fails enum binding.
	@GetMapping("/visit/appointment")
	public NCheckResponse<List<VisitAppointment>> getVisitAppointments(
			@RequestParam(value = "job_id", required = false, defaultValue = "-1") Long jobId,
			@RequestParam(value = "visit_id", required = false, defaultValue = "-1") Long visitId,
			@RequestParam(value = "visitor_id", required = false, defaultValue = "-1") Long visitorId,
			@RequestParam(value = "roster_item_id", required = false, defaultValue = "-1") Long rosterItemId,
			@RequestParam(value = "schedule_id", required = false, defaultValue = "-1") Long scheduleId,
			@RequestParam(value = "appointment_id", required = false, defaultValue = "-1") Long appointmentId,
			@RequestParam(value = "from", required = false) String visitFrom,
			@RequestParam(value = "to", required = false) String visitTo,
			@RequestParam(value = "request_status", required = false) VisitAppointment.RequestStatus requestStatus,
			Authentication auth) {
		// visitFrom and visitTo carry the from and to query values.
		return adminAuditorController.getVisitAppointments(jobId, visitId, visitorId, rosterItemId, scheduleId, appointmentId, visitFrom, visitTo, requestStatus, auth);
	}
	// on and report_type are required; the three id filters are boxed Longs and stay null when
	// left out.
	@RequestMapping(method = RequestMethod.GET, value = "/report/visit_appointments")
	public NCheckResponse<List<VisitAppointmentReportView>> getVisitorReport(
			@RequestParam("on") String on,
			@RequestParam(value = "visitor_id", required = false) Long visitorId,
			@RequestParam(value = "appointment_id", required = false) Long appointmentId,
			@RequestParam(value = "schedule_id", required = false) Long scheduleId,
			@RequestParam("report_type") ReportType reportType,
			Authentication auth) {
		return adminAuditorController.getVisitorReport(on, visitorId, appointmentId, scheduleId, reportType, auth);
	}
	// Unlike the other paged endpoints, paging here uses optional query parameters that default to
	// -1, while from and to are required path segments.
	@RequestMapping(method = RequestMethod.GET, value = "/report/appointment/{from}/{to}")
	public NCheckResponse<PageData<AppointmentTrendView>> appointmentStatistics(
			@PathVariable String from,
            @PathVariable String to, 
            @RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber, 
            @RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
            @RequestParam(value = "schedule_id", required = false, defaultValue = "-1") Long scheduleId,
            @RequestParam("grouptype") WorkHourGroupType groupType, Authentication auth) {
		// grouptype is bound to WorkHourGroupType and is required.
		return adminAuditorController.appointmentStatistics(from, to, pagenumber, pagesize, scheduleId, groupType, auth);
	}
	@GetMapping("/config/{configName}")
	public NCheckResponse<Collection<JsonNode>> getConfig(@PathVariable String configName, Authentication auth) {
		// The config is returned as a collection of Jackson JsonNode values, so its shape depends
		// on what the delegate finds under configName.
		return adminAuditorController.getConfig(configName, auth);
	}
	// Two paths share this handler; when the shorter one matches, templateType is null because its
	// path variable is optional.
	@GetMapping({"/template/{templateName}/{templateType}", "/template/{templateName}"})
	public void getTemplate(@PathVariable String templateName, @PathVariable(value = "templateType", required = false) String templateType, Authentication auth, HttpServletResponse response) {
		// The delegate writes the template into the response.
		adminAuditorController.getTemplate(templateName, templateType, auth, response);
	}
	@RequestMapping(method = RequestMethod.GET, value = "/template/data")
	public NCheckResponse<List<TemplateData>> getTemplateData(
			@RequestParam(value = "template_name", required = false) String templateName,
			@RequestParam("object_type") TemplateDataObjectType type, 
            @RequestParam("object_id") long dataId, Authentication auth){
		// object_type and object_id are required; template_name is null when absent.
		return adminAuditorController.getTemplateData(templateName, type, dataId, auth);
	}
	@RequestMapping(method = RequestMethod.GET, value = "/template/data/attachment")
	public NCheckResponse<List<TemplateDataAttachment>> getTemplateDataAttachmentList(
			@RequestParam("template_data_id") Long templateDataId,
			@RequestParam(value = "attachment_name", required = false) String attachmentName, Authentication auth) {
		// attachment_name is optional and null when absent; template_data_id is required.
		return adminAuditorController.getTemplateDataAttachmentList(templateDataId, attachmentName, auth);
	}
	@RequestMapping(method = RequestMethod.GET, value = "/template/data/attachment/{attachmentId}/data")
	public void getTemplateDataAttachment(@PathVariable long attachmentId, Authentication auth, HttpServletResponse response) {
		// Streams one attachment's content into the response.
		adminAuditorController.getTemplateDataAttachment(attachmentId, auth, response);
	}
	// Filter strings default to empty, group_id to -1, and the order to ASC on personId.
	@GetMapping("/user/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Person>> getPersons(
			@PathVariable int pagenumber,
            @PathVariable int pagesize, 
            @RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort, 
            @RequestParam(value = "property", required = false, defaultValue = "personId") String property,
            @RequestParam(value = "firstName", required = false, defaultValue = "") String firstName,
            @RequestParam(value = "lastName", required = false, defaultValue = "") String lastName,
            @RequestParam(value = "email", required = false, defaultValue = "") String email,
            @RequestParam(value = "empCode", required = false, defaultValue = "") String empCode,
            @RequestParam(value = "search", required = false, defaultValue = "") String searchTerm,
            @RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
            @RequestParam(value = "person_type", required = false, defaultValue = "EMPLOYEE") Person.PersonType personType,
            @RequestParam(value = "visit_start", required = false) String visit_start,
			@RequestParam(value = "visit_end", required = false) String visit_end,
			Authentication auth) {

		// The listing is pinned to VISITOR, so only visitors are returned no matter what
		// person_type the request carries.
		return adminAuditorController.getPersons(pagenumber, pagesize, sort, property, firstName, lastName, email, empCode, searchTerm, group_id, Person.PersonType.VISITOR, visit_start, visit_end, auth);
	}
	@GetMapping("/user/thumbnail/{person_id}/")
	public void getPersonThumbnail(@PathVariable long person_id, Authentication auth, HttpServletResponse response) {
		// Same customer-scoped visitor check as getBiometricIds, but a failure here answers 204
		// instead of a response object.
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson == null || existingPerson.getPersonType() != Person.PersonType.VISITOR) {
			// The status is set and the method returns before the delegate is called, so nothing
			// is written for non-visitors.
			response.setStatus(HttpStatus.NO_CONTENT.value());
			return;
		}
		adminAuditorController.getPersonThumbnail(person_id, auth, response);
	}
	@RequestMapping(method = RequestMethod.GET, value = "/user/designation") 
	public NCheckResponse<List<Designation>> getPersonDesignations(Authentication auth) {
		// Returns the caller's designations without any visitor filter.
		return adminAuditorController.getPersonDesignations(auth);
	}
	// The read-only transaction lets the persistence layer skip flushing changes while the group
	// members are read.
	@Transactional(readOnly = true)
	@RequestMapping(method = RequestMethod.GET, value = "/usergroup/{group_id}/user/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Person>> getgroupUsers(
			@PathVariable int pagenumber, 
            @PathVariable int pagesize, 
            @PathVariable long group_id, 
            @RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort, 
            @RequestParam(value = "property", required = false, defaultValue = "personId") String property,
            @RequestParam(value = "group_type", required = false, defaultValue = "EMPLOYEE") Person.PersonType groupType,
			Authentication auth) {

		// group_id moves to third place to match the delegate, and the person type is pinned to
		// VISITOR.
		return adminAuditorController.getgroupUsers(pagenumber, pagesize, group_id, sort, property, Person.PersonType.VISITOR, auth);
	}
	// Paged user groups, ASC by groupCode by default, with empty-string filters.
	@RequestMapping(method = RequestMethod.GET, value = "/usergroup/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<UserGroup>> getgroups(
			@PathVariable int pagenumber, 
            @PathVariable int pagesize, 
            @RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort, 
            @RequestParam(value = "property", required = false, defaultValue = "groupCode") String property,
            @RequestParam(value = "groupCode", required = false, defaultValue = "") String groupCode,
            @RequestParam(value = "description", required = false, defaultValue = "") String description,
            @RequestParam(value = "search", required = false, defaultValue = "") String searchTerm,
			Authentication auth) {

		return adminAuditorController.getgroups(pagenumber, pagesize, sort, property, groupCode, description, searchTerm, auth);
	}
	// from and to are required; the id filters default to -1, both flags to false, and
	// event_type_selection to 3, passed on as is.
	@GetMapping("/event/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<EventlogView>> getEventLogsView(
			@PathVariable int pagenumber, 
        	@PathVariable int pagesize, 
        	@RequestParam("from") String from,
			@RequestParam("to") String to, 
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			@RequestParam(value = "schedule_id", required = false, defaultValue = "-1") long scheduleId,
			@RequestParam(value = "only_error", required = false, defaultValue = "false") boolean only_error,
			@RequestParam(value = "shift_start_grouping", required = false, defaultValue = "false") boolean shift_start_grouping,
			@RequestParam(value = "event_type_selection", required = false, defaultValue = "3") int eventTypeSelection,
			@RequestParam(value = "person_type", required = false, defaultValue = "EMPLOYEE") Person.PersonType personType,
			Authentication auth) {
		// A fixed -1L goes in just before person_id, and the person type is pinned to VISITOR.
		return adminAuditorController.getEventLogsView(pagenumber, pagesize, from, to, -1L, person_id, shift_id, scheduleId, only_error, shift_start_grouping, eventTypeSelection, Person.PersonType.VISITOR, auth);
	}
	@RequestMapping(method = RequestMethod.GET, value = "/event/{eventlog_id}/thumbnail")
	public void getEventLogThumbnail(@PathVariable long eventlog_id, Authentication auth, HttpServletResponse response) {
		// The delegate writes the event log image into the response.
		adminAuditorController.getEventLogThumbnail(eventlog_id, auth, response);
	}
	// on is a path segment; person_id and shift_id default to -1.
	@GetMapping("/event/error/{on}")
	public NCheckResponse<List<ErrorEventLogView>> getErrorEvents(
			Authentication auth, 
			@PathVariable String on,  
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			@RequestParam(value = "shift_start_grouping", required = false, defaultValue = "false") boolean shift_start_grouping) {
		// The delegate takes auth first and expects VISITOR and a fixed -1L between person_id and
		// shift_id.
		return adminAuditorController.getErrorEvents(auth, on, person_id, Person.PersonType.VISITOR, -1L, shift_id, shift_start_grouping);
	}
	@GetMapping("/event/{eventlog_id}/id_data")
	public NCheckResponse<Collection<EventIdData>> getEventIdData(
			@PathVariable long eventlog_id,
			Authentication auth) {
		// Returns the identification data recorded for one event log.
		return adminAuditorController.getEventIdData(eventlog_id, auth);
	}
	@GetMapping("/event/{eventlog_id}/iddata/{event_id_data}/image")
	public void getEventIdDataImage(@PathVariable long eventlog_id, @PathVariable long event_id_data, Authentication auth, HttpServletResponse response) {
		// Both ids are passed on, so the delegate can tie the image to its event log.
		adminAuditorController.getEventIdDataImage(eventlog_id, event_id_data, auth, response);
	}
	@GetMapping("/physical_location")
	public NCheckResponse<Collection<PhysicalLocation>> getPhysicalLocations(
			@RequestParam(name = "search_term", required = false) String searchTerm,
			Authentication auth) {
		// searchTerm is null when search_term is absent.
		return adminAuditorController.getPhysicalLocations(searchTerm, auth);
	}
	@GetMapping("/physical_location/{locationId}/accessLocation")
	public NCheckResponse<Collection<PhysicalLocation>> getJobAccessLocations(@PathVariable Long locationId, Authentication auth) {
		// Returns access locations for the location id in the path.
		return adminAuditorController.getJobAccessLocations(locationId, auth);
	}
	@GetMapping("/settings/")
	public NCheckResponse<List<CustomerSettings>> getSetting(Authentication auth) {
		// Returns the customer's settings for the caller.
		return adminAuditorController.getSetting(auth);
	}
	@GetMapping("/customconfig/{custom_type}/")
	public NCheckResponse<CustomDataConfig> getCustomDataConfig(@PathVariable CustomDataType custom_type, Authentication auth) {
		// custom_type is bound to the CustomDataType enum, so an unknown value fails binding
		// before the delegate runs.
		return adminAuditorController.getCustomDataConfig(custom_type, auth);
	}
	@RequestMapping(method = RequestMethod.GET, value = "/locale/{language}/{localeName}/")
	public void getLocale(@PathVariable String language, @PathVariable String localeName, HttpServletResponse response, Authentication auth) {
		// Note the delegate's argument order: response comes before auth.
		adminAuditorController.getLocale(language, localeName, response, auth);
	}
}
