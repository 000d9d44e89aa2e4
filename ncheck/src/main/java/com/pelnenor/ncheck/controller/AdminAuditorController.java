/*
 * Serves read-only auditor queries over one customer's persons, groups, rosters, leave, devices,
 * event logs, reports, visits and jobs. Most endpoints resolve the caller's customer from the
 * Authentication, check any ids against that customer, parse dates and build a Spring PageRequest.
 * They then either call a service directly or delegate to the RequestHandler that
 * getRequestHandler picks on each call. Results come back wrapped in NCheckResponse with a status,
 * while image and file endpoints write bytes straight to the HttpServletResponse. POST and DELETE
 * under the base paths are refused, and handleError turns thrown exceptions into status responses.
 */
package com.pelnenor.ncheck.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.GeoLocation;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Person.PersonType;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.ReportType;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.Roster.RosterCreator;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.SystemSetting.SystemSettingKey;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;
import com.pelnenor.ncheck.bo.TemplateDataObjectType;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.GroupSettings;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.AdditionalEmployeeView;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics;
import com.pelnenor.ncheck.bo.view.DeviceSetting;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.LeaveAndHolidayView;
import com.pelnenor.ncheck.bo.view.LeaveAndMissionView;
import com.pelnenor.ncheck.bo.view.LeaveView;
import com.pelnenor.ncheck.bo.view.PersonLeaveEntitlementView;
import com.pelnenor.ncheck.bo.view.PersonLeaveView;
import com.pelnenor.ncheck.bo.view.ReplacementView;
import com.pelnenor.ncheck.bo.view.TaskRosterItemView;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookSyncEmployee;
import com.pelnenor.ncheck.bo.view.report.AbsenteeReport;
import com.pelnenor.ncheck.bo.view.report.AppointmentTrendView;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.OverTimeView;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.bo.view.report.ReportScheduleView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.WorkReport;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.bo.view.visit.VisitScheduleView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitAppointment.RequestStatus;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.controller.handler.EmployeeAdminHandler;
import com.pelnenor.ncheck.controller.handler.GroupAdminHandler;
import com.pelnenor.ncheck.controller.handler.RequestHandler;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.QuickbookService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.util.BinaryUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.MIMEUtil;
import com.pelnenor.ncheck.util.exceptions.TooManyRequestException;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.LongStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mapping.PropertyReferenceException;
import org.springframework.http.HttpStatus;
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

@RestController
@Secured({ "ROLE_ADMIN_AUDITOR", "ROLE_GROUP_ADMIN_AUDITOR" })
@RequestMapping(value = { "/web/admin_audit", "/api/admin_audit" })
public class AdminAuditorController {

	// Log tag passed to every LoggerUtil call in this controller; it is the simple class name, so
	// log lines can be traced back to these endpoints.
	private static final String TAG = AdminAuditorController.class.getSimpleName();

	@Autowired
	private OAuth2UserService oAuth2UserService;

	@Autowired
	private PersonService personService;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private EventService eventService;

	@Autowired
	private UserGroupService userGroupService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private ReportScheduleService reportScheduleService;

	@Autowired
	private LocationService locationService;

	@Autowired
	private CustomerService customerService;

	@Autowired
	private CustomerCustomDataConfigService customerCustomDataConfigService;

	@Autowired
	private SystemSettingService systemSettingService;

	@Autowired
	private DeviceService deviceService;

	@Autowired
	private ReportService reportService;

	@Autowired
	private VisitService visitService;

	@Autowired
	private QuickbookService quickbookService;

	// Handler used for callers with no group-admin record; getRequestHandler falls back to it
	// whenever getOAuth2GroupAdmin yields null.
	@Autowired
	private EmployeeAdminHandler empAdminHandler;

	// Handler used when the caller resolves to an AdminGroup. Endpoints that delegate never choose
	// between the two handlers themselves; they always go through getRequestHandler.
	@Autowired
	private GroupAdminHandler groupAdminHandler;

	// Chooses the RequestHandler for the current caller. A non-null AdminGroup from
	// getOAuth2GroupAdmin selects groupAdminHandler, and null selects empAdminHandler. The lookup
	// runs on every call instead of being stored in a field. Most endpoints first validate ids
	// against the customer here and then pass the resolved entities to whichever handler this
	// returns, so both handlers must accept the same arguments.
	protected RequestHandler getRequestHandler(final Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if (adminGroup != null) {
			return groupAdminHandler;
		} else {
			return empAdminHandler;
		}
	}

	// Streams the caller's customer thumbnail as JPEG, or a sample company image when the service
	// returns no bytes. The content type and no-cache headers are set before the body, because
	// servlet headers can no longer change once output is committed. An IOException is only
	// logged, and the client keeps whatever was already written.
	@RequestMapping(method = RequestMethod.GET, value = "/thumbnail")
	public void getCustomerThumbnail(final Authentication auth, final HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		response.setContentType("image/jpeg");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		try {
			// The thumbnail is fetched inside the try, so a write failure on either branch reaches
			// the same catch.
			byte[] thumbnail = customerService.getCustomerThumbnail(customer);
			if (thumbnail != null) {
				response.getOutputStream().write(thumbnail);
			} else {
				ImageUtil.getSampleCompanyImage(response.getOutputStream());
			}
		} catch (IOException ex) {
			LoggerUtil.logError(TAG, "Invalid image on get customer thumbnail", ex);
		}
	}

	// Returns the customer bound to the OAuth2 user. A user without a customer gets ERROR with a
	// null body rather than an exception.
	@RequestMapping(method = RequestMethod.GET, value = "/")
	public NCheckResponse<Customer> customerInfo(final Authentication auth) {
		OAuth2User oAuth2User = oAuth2UserService.getOAuth2User(auth);
		if (oAuth2User.getCustomer() == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Customer is not assigned");
		}
		return new NCheckResponse<>(oAuth2User.getCustomer(), NCheckResponseStatus.SUCCESS, "Customer exists");
	}

	// Dashboard statistics, optionally for one group. group_id defaults to -1. Only a positive id
	// that finds no group is rejected, so for 0 or a negative id, whatever getUserGroup returns is
	// handed to the handler.
	@RequestMapping(method = RequestMethod.GET, value = "/statistics")
	public NCheckResponse<DashBoardStatistics> getStatistics(@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		UserGroup group = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && group == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group id.");
		}
		return getRequestHandler(auth).getStatistics(auth, group);
	}

	// Pages recently active persons. Page numbers in the URL are 1-based and are converted to
	// Spring's 0-based index. For example, pagenumber 2 with pagesize 25 becomes PageRequest.of(1,
	// 25), which covers rows 25 to 49. Filter ids default to -1 for "not given", the same
	// convention used throughout this controller.
	@RequestMapping(method = RequestMethod.GET, value = "/recent_users/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<ActivePerson>> getLastActiveUsers(
			@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "eventTime") String property,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			@RequestParam(value = "last_updated_time", required = false, defaultValue = "") String last_updated_time,
			@RequestParam(value = "person_type", required = false, defaultValue = "EMPLOYEE") String personTypeVal,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// A page number or size below 1 turns the request into a single page of Integer.MAX_VALUE
		// rows, which acts as "return everything". PageRequest refuses sizes below 1, so the
		// replacement has to happen before the request is built.
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		// last_updated_time is optional. An empty string skips parsing, and an unparseable value
		// is only logged, so in both cases the handler receives a null time and the caller is told
		// nothing.
		Date lastUpdatedTime = null;
		if (!last_updated_time.isEmpty()) {
			try {
				lastUpdatedTime = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, last_updated_time);
			} catch (ParseException e) {
				LoggerUtil.logError(TAG, "Invalid date format", e);
			}
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		UserGroup group = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && group == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group id.");
		}
		// PersonType.valueOf is case-sensitive and throws IllegalArgumentException for unknown
		// text. That exception reaches handleError and is answered as SYSTEM_ERROR.
		PersonType personType = PersonType.valueOf(personTypeVal);
		// Visitors cannot be listed by group. The group lookup has already run at this point, so
		// an unknown positive group_id fails with USERGROUP_NOT_AVAILABLE before this check is
		// reached.
		if (group != null && personType == PersonType.VISITOR) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Visitors cannot be in groups");
		}
		return getRequestHandler(auth).getLastActiveUsers(pageRequest, auth, lastUpdatedTime, group, personType);
	}

	// Returns the SCHEDULED_REPORT_LIMIT setting exactly as SystemSettingService gives it, as a
	// string, without parsing it into a number.
	@RequestMapping(method = RequestMethod.GET, value = "/sys_settings/schedule_limit/")
	public NCheckResponse<String> getReportScheduleLimit() {
		return new NCheckResponse<>(systemSettingService.getSetting(SystemSettingKey.SCHEDULED_REPORT_LIMIT),
				NCheckResponseStatus.SUCCESS, "Report schedule limit");
	}

	// Default peripheral configuration for one device. The device is looked up together with the
	// caller's customer, and a null result answers INVALID_PARAMETERS before DeviceService is
	// asked for the default.
	@RequestMapping(method = RequestMethod.GET, value = "/device/{deviceId}/default_configuration")
	public NCheckResponse<PeripheralConfiguration> getDeviceDefaultConfiguration(@PathVariable long deviceId,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Device device = deviceService.getCustomerDevice(customer, deviceId);
		if (device == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
		}
		return new NCheckResponse<>(deviceService.getDefaultConfiguration(device, customer), NCheckResponseStatus.SUCCESS);
	}

	// Pure delegation: the person id is passed to the handler unresolved. getPrimaryGroup, by
	// contrast, loads the person in this controller first.
	@RequestMapping(method = RequestMethod.GET, value = "/user/{person_id}/")
	public NCheckResponse<Person> getPerson(@PathVariable long person_id, Authentication auth) {
		return getRequestHandler(auth).getPerson(person_id, auth);
	}

	// Person together with leave details. The raw id goes to the handler, which does the lookup.
	@RequestMapping(method = RequestMethod.GET, value = "/user/{person_id}/leave")
	public NCheckResponse<PersonLeaveView> getPersonWithLeaveDetails(@PathVariable long person_id, Authentication auth) {
		return getRequestHandler(auth).getPersonWithLeaveDetails(person_id, auth);
	}

	// The person must be a not-deleted person of this customer. A deleted person's id therefore
	// answers USER_NOT_AVAILABLE before the handler is called.
	@RequestMapping(method = RequestMethod.GET, value = "/user/{person_id}/primary_group")
	public NCheckResponse<UserGroup> getPrimaryGroup(@PathVariable long person_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid User.");
		}
		return getRequestHandler(auth).getPrimaryGroup(existingPerson, auth);
	}

	// Pages persons using either field filters or a free-text search term; the handler decides how
	// to combine them. The handler receives false for the deleted flag, and getDeletedPersons is
	// the same call with true. Direction.fromString accepts asc or desc in any letter case and
	// throws IllegalArgumentException otherwise, which ends in handleError.
	@RequestMapping(method = RequestMethod.GET, value = "/user/{pagenumber}/{pagesize}")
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
			@RequestParam(value = "person_type", required = false, defaultValue = "EMPLOYEE") PersonType personType,
			@RequestParam(value = "visit_start", required = false) String visit_start,
			@RequestParam(value = "visit_end", required = false) String visit_end,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		UserGroup usergroup = userGroupService.getUserGroup(customer, group_id);
		// Unlike getStatistics, an unknown positive group here answers INVALID_GROUP_CODE with the
		// message "Group not found!".
		if (group_id > 0 && usergroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Group not found!");
		}
		// The sort property is not checked here. This method does not catch
		// PropertyReferenceException, so an error raised during the handler call falls through to
		// handleError as SYSTEM_ERROR.
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		return getRequestHandler(auth).getPersons(pageRequest, firstName, lastName, email, empCode, searchTerm, usergroup, false, personType, auth);
	}

	// Same validation and paging as getPersons; the only difference is the true deleted flag
	// passed to the handler. If one endpoint gains a filter, the other has to change with it to
	// keep the two in step.
	@RequestMapping(method = RequestMethod.GET, value = "/user/deleted/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Person>> getDeletedPersons(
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
			@RequestParam(value = "person_type", required = false, defaultValue = "EMPLOYEE") PersonType personType,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		UserGroup usergroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && usergroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Group not found!");
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		return getRequestHandler(auth).getPersons(pageRequest, firstName, lastName, email, empCode, searchTerm, usergroup, true, personType, auth);
	}

	// Groups a person belongs to. The id is not checked here; the handler resolves it.
	@RequestMapping(method = RequestMethod.GET, value = "/user/groups/{person_id}/")
	public NCheckResponse<List<UserGroup>> getPersonsGroups(@PathVariable long person_id, Authentication auth) {
		return getRequestHandler(auth).getPersonsGroups(person_id, auth);
	}

	// Writes the person's thumbnail directly to the response. The controller sets neither the
	// content type nor the body, so both come from the handler.
	@RequestMapping(method = RequestMethod.GET, value = "/user/thumbnail/{person_id}/")
	public void getPersonThumbnail(@PathVariable long person_id,
								   Authentication auth,
								   HttpServletResponse response) {
		getRequestHandler(auth).getPersonThumbnail(person_id, response, auth);
	}

	// Streams the file stored in the person's custom field named by field_name. An unknown or
	// deleted person ends the request with no body and the default status, not with an error
	// payload.
	@RequestMapping(method = RequestMethod.GET, value = "/user/custom/file/{person_id}")
	public void getPersonCustomFile(@PathVariable long person_id,
								   @RequestParam("field_name") String field_name,
								   Authentication auth,
								   HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson == null) {
			return;
		}
		getRequestHandler(auth).getPersonCustomFile(existingPerson, field_name, auth, response);
	}

	// Designations available to this customer, fetched entirely through the handler.
	@RequestMapping(method = RequestMethod.GET, value = "/user/designation")
	public NCheckResponse<List<Designation>> getPersonDesignations(final Authentication auth) {
		return getRequestHandler(auth).getPersonDesignations(auth);
	}

	// Lists a person's biometric data records. The path word "all", in any letter case, becomes a
	// null modality, so the handler is not limited to one type. Any other word must match a
	// BiometricType constant exactly, because Enum.valueOf is case-sensitive, and an unknown word
	// answers INVALID_PARAMETERS after a warning log. @Transactional keeps one transaction open
	// for the whole handler call.
	@Transactional
	@RequestMapping(method = RequestMethod.GET, value = "/user/biometric/{modality}/{person_id}")
	public NCheckResponse<List<AuthenticationData>> getBiometricIds(@PathVariable String modality, @PathVariable long person_id, Authentication auth) {
		BiometricType biometricType;
		if (modality.equalsIgnoreCase("all")) {
			biometricType = null;
		} else {
			try {
				biometricType = BiometricType.valueOf(modality);
			} catch (IllegalArgumentException ex) {
				LoggerUtil.logWarn(TAG, "Invalid Modality: " + modality);
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		return getRequestHandler(auth).getBiometricData(biometricType, person_id, auth);
	}

	// Streams a single biometric data item chosen by id. The handler writes the body, inside a
	// transaction like the other biometric reads.
	@Transactional
	@RequestMapping(method = RequestMethod.GET, value = "/user/biometric/{data_id}")
	public void getBiometric(@PathVariable long data_id, Authentication auth, HttpServletResponse response) {
		getRequestHandler(auth).getBiometric(data_id, auth, response);
	}

	// Streams the template of a biometric data item. It follows the same delegation and
	// transaction pattern as getBiometric.
	@Transactional
	@RequestMapping(method = RequestMethod.GET, value = "/user/biometric/{dataId}/template")
	public void getBiometricTemplate(@PathVariable long dataId, Authentication auth, HttpServletResponse response) {
		getRequestHandler(auth).getBiometricTemplate(dataId, auth, response);
	}

	// Pages unidentified event logs. Each id filter uses -1 as "not given", and any value of 0 or
	// more must resolve for this customer or the request fails; an explicit 0 is therefore looked
	// up rather than ignored. modality and error_event_type are converted to enums by Spring and
	// stay null when absent.
	@GetMapping("user/biometric/unidentified/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<UnIdentifiedEventLog>> getUnIdentifiedImages(
			@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam(name = "modality", required = false) BiometricType modality,
			@RequestParam(name = "error_event_type", required = false) UnIdentifiedEventLog.ErrorEventType error_event_type,
			@RequestParam(value = "suggested_person_id", required = false, defaultValue = "-1") long suggested_person_id,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			@RequestParam(name = "from", required = false) String from,
			@RequestParam(name = "to", required = false) String to,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person suggestedPerson = null;
		// suggested_person_id and person_id are resolved independently of each other, so both may
		// point at the same person.
		if (suggested_person_id >= 0) {
			suggestedPerson = personService.getNotDeletedPersonByPersonId(customer, suggested_person_id);
			if (suggestedPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
			}
		}
		Person person = null;
		if (person_id >= 0) {
			person = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (person == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
			}
		}
		UserGroup usergroup = null;
		if (group_id >= 0) {
			usergroup = userGroupService.getUserGroup(customer, group_id);
			if (usergroup == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Group not found!");
			}
		}

		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		// Without both from and to, the window is the last day ending now. The two parses assign
		// one after the other inside one try. If from parses but to does not, start keeps the
		// parsed value while end stays at now, and the failure is only logged.
		Date start = DateUtil.addDays(new Date(), -1);
		Date end = new Date();
		if (from != null && to != null) {
			try {
				start = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from);
				end = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to);
			} catch (ParseException e) {
				LoggerUtil.logError(TAG, "Invalid date format", e);
			}
		}
		// Results are always sorted by createdAt, newest first; this endpoint accepts no sort
		// parameter.
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.DESC, "createdAt");
		return getRequestHandler(auth).getUnidentifiedEventlogs(start, end, error_event_type, person, suggestedPerson, usergroup, modality, pageRequest,
				auth);
	}

	// Streams one unidentified image as JPEG. The record is fetched by id alone, so this method
	// itself compares the owning event log's customer with the caller's. A missing record or a
	// customer mismatch ends with an empty response and no error status. If the raw data comes
	// back null, a sample face image is sent instead.
	@Transactional
	@RequestMapping(method = RequestMethod.GET, value = "user/biometric/unidentified/id_data/{data_id}")
	public void getUnIdentifiedImage(@PathVariable long data_id, Authentication auth, HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		UnIdentifiedIdData image = authenticationService.getUnIdentifiedIdData(data_id);
		if ((image == null) || (!image.getUnIdentifiedEventlog().getCustomer().equals(customer))) {
			return;
		}

		try {
			response.setContentType("image/jpeg");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			// Headers are set before the raw data is loaded, so the sample-image branch is also
			// served as image/jpeg.
			byte[] imageData = authenticationService.getUnIdentifiedIdRawData(customer, image);
			if (imageData != null) {
				response.getOutputStream().write(imageData);
			} else {
				ImageUtil.getSampleImage(BiometricType.face, response.getOutputStream());
			}
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Error on getting unidentified image", e);
		}
	}

	@RequestMapping(method = RequestMethod.GET, value = "/user/biometric/suggestions/unidentified/{data_id}")
	public NCheckResponse<List<Person>> getSuggestedPersons(@PathVariable long data_id,
			@RequestParam(value = "results", required = false, defaultValue = "5") int results,
			Authentication auth) {
		return new NCheckResponse<>(new ArrayList<>(), NCheckResponseStatus.SUCCESS, "Suggested persons");
	}

	// Streams a group thumbnail. A positive id without a group ends with no response body. An id
	// of 0 or below still reaches the handler with whatever getUserGroup returned for it.
	@RequestMapping(method = RequestMethod.GET, value = "/usergroup/{group_id}/thumbnail")
	public void getUserGroupThumbnail(@PathVariable long group_id,
									  Authentication auth,
									  HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		UserGroup userGroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && userGroup == null) {
			return;
		}
		getRequestHandler(auth).getUserGroupThumbnail(userGroup, auth, response);
	}

	// Group details. Ids of 0 or below are refused here, and the group itself is resolved inside
	// the handler.
	@RequestMapping(method = RequestMethod.GET, value = "/usergroup/{group_id}/")
	public NCheckResponse<UserGroup> getgroup(@PathVariable long group_id, Authentication auth) {
		if (group_id <= 0) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid group id");
		}
		return getRequestHandler(auth).getgroup(group_id, auth);
	}

	// Pages the persons of one group, filtered by group_type. A read-only transaction spans the
	// handler call. The PageRequest is built before the group lookup, so an invalid sort direction
	// throws before the group is checked.
	@Transactional(readOnly = true)
	@RequestMapping(method = RequestMethod.GET, value = "/usergroup/{group_id}/user/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Person>> getgroupUsers(
			@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@PathVariable long group_id,
			@RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "personId") String property,
			@RequestParam(value = "group_type", required = false, defaultValue = "EMPLOYEE") PersonType groupType,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		UserGroup userGroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && userGroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid group code");
		}
		return getRequestHandler(auth).getgroupUsers(pageRequest, userGroup, groupType, auth);
	}

	// Pages groups by groupCode and description, or by a free-text search term. Beyond paging,
	// every filter and all customer scoping are left to the handler.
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
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		return getRequestHandler(auth).getgroups(pageRequest, groupCode, description, searchTerm, auth);
	}

	// Admins assigned to a group. The id goes to the handler unvalidated.
	@RequestMapping(method = RequestMethod.GET, value = "/usergroup/admin/{group_id}/")
	public NCheckResponse<List<AdminGroup>> getgroupAdmins(@PathVariable long group_id, Authentication auth) {
		return getRequestHandler(auth).getgroupAdmins(group_id, auth);
	}

	// Combined search over persons and groups. The list element type is Object, so clients must
	// tell persons and groups apart by the shape of each entry.
	@RequestMapping(method = RequestMethod.GET, value = "/usersandgroups")
	public NCheckResponse<List<Object>> getUsersAndGroups(@RequestParam(value = "search", required = false, defaultValue = "") String searchTerm,
			Authentication auth) {
		return getRequestHandler(auth).getUsersAndGroups(searchTerm, auth);
	}

	// Loads the task through TaskService with the id first and the customer second; a missing task
	// answers TASK_NOT_AVAILABLE. Several report endpoints call the getTask(customer, id) overload
	// instead, with the arguments in the opposite order.
	@RequestMapping(method = RequestMethod.GET, value = "/task/{task_id}/")
	public NCheckResponse<Task> getTask(@PathVariable long task_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Task task = taskService.getTask(task_id, customer);
		if (task == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Task not found!");
		}
		return new NCheckResponse<>(task, NCheckResponseStatus.SUCCESS, "Task found!");
	}

	// Tasks assigned to one person. The person must be a not-deleted person of this customer, and
	// the handler returns the tasks as a set.
	@RequestMapping(method = RequestMethod.GET, value = "/task/person/{person_id}/")
	public NCheckResponse<Set<Task>> getTasks(@PathVariable int person_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person person = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (person == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
		}
		return getRequestHandler(auth).getTasks(person, auth);
	}

	// Pages tasks without going through a handler. An empty search term selects the name and
	// description filter; any other term uses searchTask, and name and description are then
	// ignored. A PropertyReferenceException, which Spring Data raises when the sort property is
	// not a task field, becomes ERROR carrying the exception message.
	@RequestMapping(method = RequestMethod.GET, value = "/task/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Task>> getTasks(
			@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "taskId") String property,
			@RequestParam(value = "name", required = false, defaultValue = "") String name,
			@RequestParam(value = "description", required = false, defaultValue = "") String description,
			@RequestParam(value = "search", required = false, defaultValue = "") String searchTerm,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		try {
			PageData<Task> task;
			if (searchTerm == null || searchTerm.length() == 0) {
				task = taskService.findByNameAndDescription(customer, name, description, pageRequest);
			} else {
				task = taskService.searchTask(customer, searchTerm, pageRequest);
			}
			return new NCheckResponse<>(task, NCheckResponseStatus.SUCCESS, "User get is OK.");
		} catch (PropertyReferenceException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, ex.getMessage());
		}
	}

	// Single roster by id. Unlike most endpoints, a null customer is checked explicitly and
	// answered with ERROR before any lookup.
	@RequestMapping(method = RequestMethod.GET, value = "/roster/{roster_id}/")
	public NCheckResponse<Roster> getRoster(@PathVariable long roster_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (customer == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer.");
		}
		Roster roster = taskService.getRoster(roster_id, customer);
		if (roster == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Roster not found!");
		}
		return new NCheckResponse<>(roster, NCheckResponseStatus.SUCCESS, "Roster found!");
	}

	// Pages rosters, optionally filtered by roster_creator and visit job. A null job_id means no
	// job filter, while a given id must name a visit job of this customer or the request answers
	// INVALID_PARAMETERS.
	@RequestMapping(method = RequestMethod.GET, value = "/roster/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Roster>> getRoster(
			@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "rosterId") String property,
			@RequestParam(value = "roster_creator", required = false) RosterCreator rosterCreator,
			@RequestParam(value = "job_id", required = false) Long jobId,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (customer == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer.");
		}
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		VisitJob existingJob = null;
		if (jobId != null) {
			existingJob = visitService.getVisitJob(jobId, customer);
			if (existingJob == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid Visit Job.");
			}
		}
		PageData<Roster> rosters = taskService.getAllRosters(customer, existingJob, rosterCreator, pageRequest);
		return new NCheckResponse<>(rosters, NCheckResponseStatus.SUCCESS, "Roster get is OK.");
	}

	// Streams a roster thumbnail as JPEG, or a sample job image when no bytes come back. Every
	// exception inside the block is caught and only logged. Since the headers are already set by
	// then, the client may receive them with an empty or partial body.
	@RequestMapping(method = RequestMethod.GET, value = "/roster/{roster_id}/thumbnail")
	public void getRosterhumbnail(@PathVariable long roster_id,
								  Authentication auth,
								  HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Roster roster = taskService.getRoster(roster_id, customer);
		try {
			response.setContentType("image/jpeg");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			byte[] thumbnail = taskService.getRosterThumbnail(roster);
			if (thumbnail != null) {
				response.getOutputStream().write(thumbnail);
			} else {
				ImageUtil.getSampleJobImage(response.getOutputStream());
			}
		} catch (Exception e) {
			LoggerUtil.logError(TAG, "Cannot obtain thumbnail", e);
		}
	}

	// Notification configurations of one roster. A missing customer answers ERROR; a missing
	// roster answers INVALID_PARAMETERS with no message.
	@RequestMapping(method = RequestMethod.GET, value = "/roster/{rosterId}/notification_configuration")
	public NCheckResponse<List<RosterNotificationConfiguration>> getNotificationConfigurations(
			@PathVariable Long rosterId,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (customer == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer.");
		}
		Roster roster = taskService.getRoster(rosterId, customer);
		if (roster == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}
		return new NCheckResponse<>(taskService.getNotificationConfigurations(roster), NCheckResponseStatus.SUCCESS);
	}

	// Roster items for one day, optionally narrowed by task, user or group and by visit job. The
	// filters default to -1 and are looked up only when positive. Giving both a user and a group
	// is refused before any lookup. The remaining checks run in the order task, user, group,
	// roster, date, job, so the first failing check decides the status; for example, an unknown
	// roster together with a bad date reports the roster.
	@RequestMapping(method = RequestMethod.GET, value = "/roster/item/{roster_id}")
	public NCheckResponse<List<RosterItem>> getRosterItems(
			@PathVariable long roster_id,
			@RequestParam(value = "task_id", required = false, defaultValue = "-1") Long task_id,
			@RequestParam(value = "user_id", required = false, defaultValue = "-1") Long user_id,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") Long group_id,
			@RequestParam(value = "job_id", required = false, defaultValue = "-1") Long jobId,
			@RequestParam("selected_date") String selected_date,
			Authentication auth) {
		if (group_id > 0 && user_id > 0) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Only one value is required. Specify either user or user group only.");
		}
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Task existingTask = null;
		Person existingPerson = null;
		UserGroup existingGroup = null;
		if (task_id > 0) {
			existingTask = taskService.getTask(task_id, customer);
			if (existingTask == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Task not found!");
			}
		}
		if (user_id > 0) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, user_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "User not found!");
			}
		}
		if (group_id > 0) {
			// The group lookup and its null check are written apart but act as one rule: only a
			// positive group_id that finds nothing fails.
			existingGroup = userGroupService.getUserGroup(customer, group_id);
		}
		if ((group_id > 0) && (existingGroup == null)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Group not found!");
		}
		Roster existingRoster = taskService.getRoster(roster_id, customer);
		if (existingRoster == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster id.");
		}

		// selected_date must match DateUtil's YMD_FORMAT. A mismatch is logged and answered with
		// INVALID_TIME_FORMAT.
		final Date date;
		try {
			date = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, selected_date);
		} catch (ParseException ex) {
			LoggerUtil.logError(TAG, "Date", ex);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
		}

		VisitJob job = null;
		if (jobId > 0) {
			job = visitService.getVisitJob(jobId, customer);
			if (job == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid job id.");
			}
		}
		return getRequestHandler(auth).getRosterItems(existingRoster, existingTask, existingPerson, existingGroup, date, job, auth);
	}

	// Visit schedule configuration of a roster. The roster is resolved against the customer before
	// the handler is called.
	@RequestMapping(method = RequestMethod.GET, value = "/roster/{roster_id}/schedule_config")
	public NCheckResponse<VisitScheduleConfig> getVisitScheduleConfig(
			@PathVariable long roster_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Roster existingRoster = taskService.getRoster(roster_id, customer);
		if (existingRoster == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster id.");
		}
		return getRequestHandler(auth).getVisitScheduleConfig(existingRoster, auth);
	}

	// Same checks as getRosterItems, but without a date. Task, user and group use absence (null)
	// for "not given" instead of -1, so an explicit 0 or negative id is looked up rather than
	// skipped. job_id still defaults to -1 and is resolved only when positive.
	@RequestMapping(method = RequestMethod.GET, value = "/roster/item/by_task/{roster_id}")
	public NCheckResponse<List<TaskRosterItemView>> getRosterItemsByTask(
			@PathVariable long roster_id,
			@RequestParam(value = "task_id", required = false) Long task_id,
			@RequestParam(value = "user_id", required = false) Long user_id,
			@RequestParam(value = "group_id", required = false) Long group_id,
			@RequestParam(value = "job_id", required = false, defaultValue = "-1") Long jobId,
			Authentication auth) {
		if (group_id != null && user_id != null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Only one value is required. Specify either user or user group only.");
		}
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Task existingTask = null;
		Person existingPerson = null;
		UserGroup existingGroup = null;
		if (task_id != null) {
			existingTask = taskService.getTask(task_id, customer);
			if (existingTask == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Task not found!");
			}
		}
		if (user_id != null) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, user_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "User not found!");
			}
		}
		if (group_id != null) {
			existingGroup = userGroupService.getUserGroup(customer, group_id);
		}
		if ((group_id != null) && (existingGroup == null)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Group not found!");
		}
		Roster existingRoster = taskService.getRoster(roster_id, customer);
		if (existingRoster == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster id.");
		}
		VisitJob job = null;
		if (jobId > 0) {
			job = visitService.getVisitJob(jobId, customer);
			if (job == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid job id.");
			}
		}
		return getRequestHandler(auth).getRosterItemsByTask(existingRoster, existingTask, existingPerson, existingGroup, job, auth);
	}

	// Holidays between two dates. Both path dates must parse with YMD_FORMAT, and either failure
	// answers INVALID_TIME_FORMAT. No check is made here that from comes before to.
	@RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/holiday/{from}/{to}")
	public NCheckResponse<List<Holiday>> getHolidays(@PathVariable String from, @PathVariable String to, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		final Date start;
		final Date end;
		try {
			start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
		} catch (ParseException ex) {
			LoggerUtil.logError(TAG, "Date", ex);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
		}
		return new NCheckResponse<>(taskService.getHolidays(customer, start, end), NCheckResponseStatus.SUCCESS, "Holidays get is ok");
	}

	// Recurring holiday configurations, read directly from TaskService for the caller's customer.
	@RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/holiday/recurring")
	public NCheckResponse<List<HolidayConfiguration>> getHolidayConfigurations(Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		return new NCheckResponse<>(taskService.getHolidayConfigurations(customer), NCheckResponseStatus.SUCCESS, "Holiday configuration get is ok");
	}

	// Replacements in a date range. Only the dates are parsed here; the customer is left to the
	// handler, which receives auth.
	@RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/replacement/{from}/{to}")
	public NCheckResponse<List<ReplacementView>> getReplacements(@PathVariable String from, @PathVariable String to, Authentication auth) {
		final Date start;
		final Date end;
		try {
			start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
		} catch (ParseException ex) {
			LoggerUtil.logError(TAG, "Date", ex);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
		}
		return getRequestHandler(auth).getReplacements(start, end, auth);
	}

	// Leave types of the customer. Deleted types are included only when include_deleted=true.
	@RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/leave_type")
	public NCheckResponse<List<CustomerLeaveType>> getCustomerLeaveTypes(
			@RequestParam(value = "include_deleted", required = false, defaultValue = "false") boolean include_deleted,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		return new NCheckResponse<>(customerService.getCustomerLeaveTypes(customer, include_deleted), NCheckResponseStatus.SUCCESS, "Successfully get the leave types");
	}

	// Leave entitlements of one person. person_id is required and must resolve to a not-deleted
	// person, and the handler receives both the customer and the person.
	@RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/leave/entitlement")
	public NCheckResponse<List<PersonLeaveEntitlementView>> getLeaveEntitlements(
			@RequestParam("person_id") long person_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
		}
		return getRequestHandler(auth).getLeaveEntitlements(customer, existingPerson, auth);
	}

	// Leaves in a date range for an optional person and an optional group. Both may be given
	// together, unlike the roster item queries. Ids of 0 or more are looked up, so 0 counts as a
	// real filter. Rejected leaves are included unless include_rejected=false. Person and group
	// are checked before the dates are parsed.
	@RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/leave/{from}/{to}")
	public NCheckResponse<List<LeaveView>> getLeaves(
			@PathVariable String from,
			@PathVariable String to,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			@RequestParam(value = "include_rejected", required = false, defaultValue = "true") boolean include_rejected,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = null;
		if (person_id >= 0) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
			}
		}
		UserGroup existingGroup = null;
		if (group_id >= 0) {
			existingGroup = userGroupService.getUserGroup(customer, group_id);
			if (existingGroup == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Group not found!");
			}
		}
		final Date start;
		final Date end;
		try {
			start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
		} catch (ParseException ex) {
			LoggerUtil.logError(TAG, "Date", ex);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
		}
		return getRequestHandler(auth).getLeaves(customer, existingPerson, existingGroup, start, end, include_rejected, auth);
	}

	// Additional employees in a date range. The dates are parsed here and everything else is
	// delegated.
	@RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/additional_employee/{from}/{to}")
	public NCheckResponse<List<AdditionalEmployeeView>> getAdditionalEmployees(@PathVariable String from, @PathVariable String to, Authentication auth) {
		final Date start;
		final Date end;
		try {
			start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
		} catch (ParseException ex) {
			LoggerUtil.logError(TAG, "Date", ex);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
		}
		return getRequestHandler(auth).getAdditionalEmployees(start, end, auth);
	}

	// Leaves and missions in a date range. include_rejected defaults to true, as in getLeaves.
	@RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/{from}/{to}")
	public NCheckResponse<LeaveAndMissionView> getLeaveAndMissions(
			@PathVariable String from,
			@PathVariable String to,
			@RequestParam(value = "include_rejected", required = false, defaultValue = "true") boolean include_rejected,
			Authentication auth) {
		final Date start;
		final Date end;
		try {
			start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
		} catch (ParseException ex) {
			LoggerUtil.logError(TAG, "Date", ex);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
		}
		return getRequestHandler(auth).getLeaveAndMissions(start, end, include_rejected, auth);
	}

	// Leaves and holidays on a single day, for an optional person or group. The date is parsed
	// inside the delegation call, so a parse failure drops out of the catch to a generic ERROR
	// "Invalid date" instead of the INVALID_TIME_FORMAT used by the range endpoints.
	@RequestMapping(method = RequestMethod.GET, value = "/leave_and_mission/{on}")
	public NCheckResponse<List<LeaveAndHolidayView>> getLeavesAndHolidays(@PathVariable String on,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = null;
		if (person_id >= 0) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
			}
		}
		UserGroup existingGroup = null;
		if (group_id >= 0) {
			existingGroup = userGroupService.getUserGroup(customer, group_id);
			if (existingGroup == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Group not found!");
			}
		}
		try {
			return getRequestHandler(auth).getLeavesAndHolidays(DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, on), existingPerson,
					existingGroup, auth);
		} catch (NumberFormatException | ParseException e) {
			LoggerUtil.logError(TAG, "On", e);
		}
		return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date");
	}

	// Pages devices, by default ordered by lastAccess newest first. A PropertyReferenceException
	// thrown during the handler call is answered as ERROR with its message.
	@RequestMapping(method = RequestMethod.GET, value = "/device/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Device>> getDevices(
			@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "lastAccess") String property,
			@RequestParam(value = "search", required = false, defaultValue = "") String searchTerm,
			Authentication auth) {
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		try {
			return getRequestHandler(auth).getDevices(pageRequest, searchTerm, auth);
		} catch (PropertyReferenceException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, ex.getMessage());
		}
	}

	// Devices registered for a person. The person is not looked up here; the raw id and a
	// PageRequest without sorting go to the handler.
	@RequestMapping(method = RequestMethod.GET, value = "/device/person/{person_id}/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Device>> getRegisteredDevicesForPerson(
			@PathVariable long person_id,
			@PathVariable int pagenumber,
			@PathVariable int pagesize,
			Authentication auth) {
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		return getRequestHandler(auth).getRegisteredDevicesForPerson(pageRequest, person_id, auth);
	}

	// Devices registered for a group. For group_id 0 or below, whatever getUserGroup returns is
	// passed on; only an unknown positive id is refused.
	@RequestMapping(method = RequestMethod.GET, value = "/device/group/{group_id}/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Device>> getRegisteredDevicesForGroup(
			@PathVariable long group_id,
			@PathVariable int pagenumber,
			@PathVariable int pagesize,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		UserGroup usergroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && usergroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Group not found!");
		}
		return getRequestHandler(auth).getRegisteredDevicesForGroup(pageRequest, usergroup, auth);
	}

	// Settings of one of the caller's devices. A device that is not found answers
	// INVALID_PARAMETERS.
	@RequestMapping(method = RequestMethod.GET, value = "/device/setting/device/{device_id}")
	public NCheckResponse<Set<DeviceSetting>> getDeviceSettings(@PathVariable long device_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Device device = deviceService.getCustomerDevice(customer, device_id);
		if (device == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
		}
		return getRequestHandler(auth).getDeviceSettings(device, auth);
	}

	// Pages a device's peripherals. The device is addressed by its code rather than its numeric
	// id, and an unknown code answers DEVICE_NOT_AVAILABLE before the paging input is even
	// normalised.
	@RequestMapping(method = RequestMethod.GET, value = "/peripheral/{device_code}/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Peripheral>> getPeripherals(@PathVariable String device_code, @PathVariable int pagenumber, @PathVariable int pagesize,
			@RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "peripheralName") String property,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Device existingDevice = deviceService.getDevice(device_code, customer);
		if (existingDevice == null) {
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Empty device");
		}

		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		try {
			return getRequestHandler(auth).getPeripherals(existingDevice, auth, pageRequest);
		} catch (PropertyReferenceException ex) {
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, ex.getMessage());
		}
	}

	// Current peripheral configuration, fetched through the handler. The default-configuration
	// endpoint above reads DeviceService directly instead.
	@RequestMapping(method = RequestMethod.GET, value = "/device/{deviceId}/configuration")
	public NCheckResponse<PeripheralConfiguration> getDeviceConfiguration(@PathVariable long deviceId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Device device = deviceService.getCustomerDevice(customer, deviceId);
		if (device == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
		}
		return getRequestHandler(auth).getDeviceConfiguration(device, auth);
	}

	// Pages event log views for a date range, with optional person, group, shift and schedule
	// filters. person_id is checked when it is 0 or more; group, shift and schedule are checked
	// when positive. The report-size limit is checked on every call here, even for a paged
	// request.
	@RequestMapping(method = RequestMethod.GET, value = "/event/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<EventlogView>> getEventLogsView(@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam("from") String from,
			@RequestParam("to") String to,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			@RequestParam(value = "schedule_id", required = false, defaultValue = "-1") long scheduleId,
			@RequestParam(value = "only_error", required = false, defaultValue = "false") boolean only_error,
			@RequestParam(value = "shift_start_grouping", required = false, defaultValue = "false") boolean shift_start_grouping,
			@RequestParam(value = "event_type_selection", required = false, defaultValue = "3") int eventTypeSelection,
			@RequestParam(value = "person_type", required = false, defaultValue = "EMPLOYEE") PersonType personType,
			Authentication auth) {
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person person = null;
		UserGroup userGroup = null;
		Task task = null;

		if (person_id >= 0) {
			person = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (person == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
			}
		}
		userGroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && userGroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group code.");
		}
		if (shift_id > 0) {
			task = taskService.getTask(customer, shift_id);
			if (task == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid shift id");
			}
		}
		Roster roster = null;
		if (scheduleId > 0) {
			roster = taskService.getRoster(scheduleId, customer);
			if (roster == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid schedule id");
			}
		}
		try {
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
			// exceedsMaxLimit takes a set of groups, so the single optional group is wrapped in
			// one. An empty set is passed when no group was given.
			Set<UserGroup> userGroups = new HashSet<>();
			if (userGroup != null) {
				userGroups.add(userGroup);
			}
			if (reportService.exceedsMaxLimit(null, customer, person, userGroups, start, end)) {
				return new NCheckResponse<>(null, NCheckResponseStatus.REPORT_LIMIT_EXCEEDS, "Report count exceeds max no of reports!");
			}
			// event_type_selection is turned by BinaryUtil, against every EventType constant, into
			// the list of event types passed on as the selection.
			List<EventType> selectedEventTypes = BinaryUtil.getSelectionFromBinarySelection(eventTypeSelection, com.pelnenor.ncheck.bo.EventType.values());

			// The flag shift_id == 0 separates the cases where task is null: -1 gives no task and
			// false, 0 gives no task and true, and 7 loads task 7 and gives false.
			return getRequestHandler(auth).getEventLogsView(pageRequest, start, end, userGroup, person, task, shift_id == 0, roster, only_error,
					shift_start_grouping, selectedEventTypes, personType, auth);
		} catch (NumberFormatException | ParseException ex) {
			LoggerUtil.logError(TAG, "Date", ex);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	// Thumbnail of one event log. The log must be found for this customer; otherwise the request
	// ends with no body.
	@RequestMapping(method = RequestMethod.GET, value = "/event/{eventlog_id}/thumbnail")
	public void getEventLogThumbnail(@PathVariable long eventlog_id, Authentication auth, HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Eventlog eventlog = eventService.findOne(customer, eventlog_id);
		if (eventlog == null) {
			return;
		}
		getRequestHandler(auth).getEventLogThumbnail(eventlog, auth, response);
	}

	// Latest event of one person. The person must be not-deleted, or the request answers
	// USER_NOT_AVAILABLE.
	@RequestMapping(method = RequestMethod.GET, value = "/event/user/{person_id}")
	public NCheckResponse<Eventlog> getLatestEvent(@PathVariable long person_id, Authentication auth) {

		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
		}

		return getRequestHandler(auth).getLatestEvent(existingPerson, auth);
	}

	// Error events on one day. The order of parameters has no effect on binding, which is driven
	// by the annotations. Person, group and shift follow the rules of getEventLogsView. The date
	// is parsed inside the delegation call, so a failure ends at the generic ERROR "Invalid
	// dates".
	@RequestMapping(method = RequestMethod.GET, value = "/event/error/{on}")
	public NCheckResponse<List<ErrorEventLogView>> getErrorEvents(
			Authentication auth,
			@PathVariable String on,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "person_type", required = false, defaultValue = "EMPLOYEE") PersonType personType,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			@RequestParam(value = "shift_start_grouping", required = false, defaultValue = "false") boolean shift_start_grouping) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person person = null;
		Task task = null;
		if (person_id >= 0) {
			person = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (person == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
			}
		}

		UserGroup group = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && group == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group code.");
		}

		if (shift_id > 0) {
			task = taskService.getTask(customer, shift_id);
			if (task == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
			}
		}
		try {
			return getRequestHandler(auth).getErrorEvents(auth, DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, on), person, personType, group, task,
					shift_id == 0, shift_start_grouping);
		} catch (NumberFormatException | ParseException e) {
			LoggerUtil.logError(TAG, "On", e);
		}
		return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid dates");
	}

	// Identification data of an event log. A log that is not found answers INVALID_PARAMETERS with
	// an empty message.
	@GetMapping("/event/{eventlog_id}/id_data")
	public NCheckResponse<Collection<EventIdData>> getEventIdData(@PathVariable long eventlog_id,
																  Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Eventlog eventlog = eventService.findOne(customer, eventlog_id);
		if (eventlog == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
		}
		return getRequestHandler(auth).getEventIdData(eventlog, auth);
	}

	// Image of one identification data item. The event log must belong to this customer before the
	// data id is passed to the handler.
	@RequestMapping(method = RequestMethod.GET, value = "/event/{eventlog_id}/iddata/{event_id_data}/image")
	public void getEventIdDataImage(@PathVariable long eventlog_id,
									@PathVariable long event_id_data,
									Authentication auth, HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Eventlog eventlog = eventService.findOne(customer, eventlog_id);
		if (eventlog == null) {
			return;
		}
		getRequestHandler(auth).getEventIdDataImage(eventlog, event_id_data, auth, response);
	}

	// Overtime for a single day. shift_id defaults to 0 and negative ids are refused. Paging is
	// optional here and given as query parameters.
	@RequestMapping(method = RequestMethod.GET, value = "/event/overtime/{event_date}")
	public NCheckResponse<PageData<OverTimeView>> getOverTimeReport(@PathVariable String event_date,
			@RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
			@RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			@RequestParam(value = "shift_id", defaultValue = "0") long shift_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = null;
		if (person_id >= 0) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
			}
		}
		Task task = null;
		if (shift_id > 0) {
			task = taskService.getTask(customer, shift_id);
			if (task == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
			}
		} else if (shift_id < 0) {
			return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
		} // else All shift
		UserGroup userGroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && userGroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group id");
		}
		try {
			final Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, event_date);
			// The window runs from start to start plus 86400 - 1, the seconds of one day minus
			// one, so the report covers event_date alone.
			Date end = DateUtil.addTime(start, 86400 - 1);
			// Normalisation sits inside the try and is followed by the limit check, so only an
			// unpaged request is measured against the report limit. A paged request skips the
			// check.
			if (pagesize < 1 || pagenumber < 1) {
				pagesize = Integer.MAX_VALUE;
				pagenumber = 1;
				Set<UserGroup> userGroups = new HashSet<>();
				if (userGroup != null) {
					userGroups.add(userGroup);
				}
				if (reportService.exceedsMaxLimit(WorkHourGroupType.DAILY, customer, existingPerson, userGroups, start, end)) {
					return new NCheckResponse<>(null, NCheckResponseStatus.REPORT_LIMIT_EXCEEDS, "Report count exceeds max no of reports!");
				}
			}
			PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
			return getRequestHandler(auth).getOverTimeView(pageRequest, start, end, existingPerson, userGroup, task, shift_id == 0, auth);
		} catch (ParseException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	// Same person, shift and group checks as getOverTimeReport, but it returns a count for one
	// day, with no paging and no limit check.
	@RequestMapping(method = RequestMethod.GET, value = "/event/overtime/count/{on}")
	public NCheckResponse<List<ErrorEventLogView>> getOverTimeReportCount(@PathVariable String on,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			@RequestParam(value = "shift_id", defaultValue = "0") long shift_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = null;
		if (person_id >= 0) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
			}
		}
		Task task = null;
		if (shift_id > 0) {
			task = taskService.getTask(customer, shift_id);
			if (task == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
			}
		} else if (shift_id < 0) {
			return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
		} // else All shift
		UserGroup userGroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && userGroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group id");
		}
		try {
			final Date onDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, on);
			return getRequestHandler(auth).getOverTimeViewCount(onDate, existingPerson, userGroup, task, shift_id == 0, auth);
		} catch (ParseException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	// Customer settings, fetched entirely through the handler.
	@RequestMapping(method = RequestMethod.GET, value = "/settings/")
	public NCheckResponse<List<CustomerSettings>> getSetting(Authentication auth) {
		return getRequestHandler(auth).getCustomerSettings(auth);
	}

	// Settings of one group. group_id is a boxed Long that is unboxed for the comparison. Ids of 0
	// or below pass whatever the lookup returns on to the handler.
	@RequestMapping(method = RequestMethod.GET, value = "/settings/group/{group_id}")
	public NCheckResponse<List<GroupSettings>> getGroupSettings(@PathVariable Long group_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		UserGroup existingGroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && existingGroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group id.");
		}
		return getRequestHandler(auth).getGroupSettings(existingGroup, auth);
	}

	// Custom data configuration of one type. Spring converts the path segment to a CustomDataType,
	// and an unknown name fails conversion and is handled by handleError.
	@RequestMapping(method = RequestMethod.GET, value = "/customconfig/{custom_type}/")
	public NCheckResponse<CustomDataConfig> getCustomDataConfig(@PathVariable CustomDataType custom_type,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		return new NCheckResponse<>(customerCustomDataConfigService.getCustomConfig(customer, custom_type),
				NCheckResponseStatus.SUCCESS, "Get custom config");
	}

	// All geo locations of the customer, read straight from LocationService.
	@RequestMapping(method = RequestMethod.GET, value = "/geolocation/")
	public NCheckResponse<List<GeoLocation>> getGeoLocations(Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		List<GeoLocation> customerLocations = locationService.getAllLocations(customer);
		return new NCheckResponse<>(customerLocations, NCheckResponseStatus.SUCCESS, "get Locations is OK.");
	}

	// Historical locations of the customer, read straight from LocationService.
	@RequestMapping(method = RequestMethod.GET, value = "/geolocation/history")
	public NCheckResponse<List<GeoLocation>> getEventLogLocations(Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		return new NCheckResponse<>(locationService.getHistoryLocations(customer), NCheckResponseStatus.SUCCESS, "Get history locations");
	}

	// Restricted locations of a person. The person must be a not-deleted person of this customer.
	@RequestMapping(method = RequestMethod.GET, value = "/restrictedlocation/person/{personid}")
	public NCheckResponse<List<RestrictedLocation>> getRestrictedLocationsOfPerson(@PathVariable Long personid, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, personid);
		if (existingPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id.");
		}
		return getRequestHandler(auth).getRestrictedLocationsOfPerson(existingPerson, auth);
	}

	// Restricted locations of a group. Only an unknown positive group_id is refused.
	@RequestMapping(method = RequestMethod.GET, value = "/restrictedlocation/group/{group_id}")
	public NCheckResponse<List<RestrictedLocation>> getRestrictedLocationsOfGroup(@PathVariable long group_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		UserGroup group = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && group == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group code.");
		}
		return getRequestHandler(auth).getRestrictedLocationsOfGroup(group, auth);
	}

	// Physical locations, optionally narrowed by search_term; a missing term reaches the service
	// as null.
	@GetMapping("/physical_location")
	public NCheckResponse<Collection<PhysicalLocation>> getPhysicalLocations(@RequestParam(name = "search_term", required = false) String searchTerm, Authentication
			auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		return new NCheckResponse<>(locationService.getPhysicalLocations(customer, searchTerm), NCheckResponseStatus.SUCCESS, "Get Physical locations");
	}

	// Access locations linked to a physical location. The location is resolved for the customer,
	// but the handler call receives no Authentication.
	@RequestMapping(method = RequestMethod.GET, value = "/physical_location/{locationId}/accessLocation")
	public NCheckResponse<Collection<PhysicalLocation>> getJobAccessLocations(@PathVariable Long locationId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		PhysicalLocation jobLocation = locationService.getPhysicalLocation(customer, locationId);
		if (jobLocation == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid job location id");
		}
		return getRequestHandler(auth).getAccessLocations(jobLocation);
	}

	// Report schedules of the customer, read directly from ReportScheduleService.
	@RequestMapping(method = RequestMethod.GET, value = "/report/schedule")
	public NCheckResponse<List<ReportScheduleView>> getReportSchedule(Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		List<ReportScheduleView> scheduleViews = reportScheduleService.getReportSchedules(customer);
		return new NCheckResponse<>(scheduleViews, NCheckResponseStatus.SUCCESS, "Success");
	}

	// Work-hour report for a date range, grouped by group_type, with several groups allowed.
	// device_info is forwarded to the handler. The report-size limit is enforced only when the
	// request is unpaged.
	@RequestMapping(method = RequestMethod.GET, value = "/report/workhour/{from}/{to}")
	public NCheckResponse<PageData<ReportView>> getWorkhourReport(@PathVariable String from,
			@PathVariable String to,
			@RequestParam(value = "group_type", required = true) WorkHourGroupType group_type,
			@RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
			@RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "group_ids", required = false, defaultValue = "") long[] group_ids,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			@RequestParam(value = "format", required = false, defaultValue = "DECIMAL") WorkReport.Format format,
			@RequestParam(value = "decimal", required = false, defaultValue = "-1") int decimal,
			@RequestParam(value = "device_info", required = false, defaultValue = "false") boolean deviceInfo,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// A -1 anywhere in group_ids discards the whole list, so "5,-1" behaves like no group
		// filter at all. The default value "" binds to an empty array.
		if (LongStream.of(group_ids).anyMatch(x -> x == -1)) {
			group_ids = new long[0];
		}
		Set<UserGroup> selectedGroups = new HashSet<>();
		if (group_ids != null && group_ids.length > 0) {
			// Each id is looked up. Only a positive id without a group is refused; for any other
			// id, whatever the lookup returns is added to the set.
			for (long groupId : group_ids) {
				UserGroup userGroup = userGroupService.getUserGroup(customer, groupId);
				if (groupId > 0 && userGroup == null) {
					return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group id : " + groupId);
				}
				selectedGroups.add(userGroup);
			}
		}
		Person existingPerson = null;
		if (person_id >= 0) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
			}
		}
		Task task = null;
		if (shift_id > 0) {
			task = taskService.getTask(customer, shift_id);
			if (task == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
			}
		}
		try {
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);

			// Dates are parsed before the limit check because exceedsMaxLimit needs the range; a
			// parse failure answers ERROR "Invalid date format".
			if (pagesize < 1 || pagenumber < 1) {
				pagesize = Integer.MAX_VALUE;
				pagenumber = 1;
				if (reportService.exceedsMaxLimit(group_type, customer, existingPerson, selectedGroups, start, end)) {
					return new NCheckResponse<>(null, NCheckResponseStatus.REPORT_LIMIT_EXCEEDS, "Report count exceeds max no of reports!");
				}
			}
			PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
			return getRequestHandler(auth).getWorkHourReport(pageRequest, group_type, start, end, existingPerson, selectedGroups,
					task, shift_id == 0, format, decimal, deviceInfo, auth);

		} catch (ParseException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	// Summary report. It uses the same group, person and shift handling as getWorkhourReport,
	// takes group_type from the path, has no device_info, and always sorts pages by personId
	// ascending.
	@RequestMapping(method = RequestMethod.GET, value = "/report/summary/{group_type}/{from}/{to}")
	public NCheckResponse<PageData<WorkReport>> getSummaryWorkReport(@PathVariable WorkHourGroupType group_type,
			@PathVariable String from,
			@PathVariable String to,
			@RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
			@RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "group_ids", required = false, defaultValue = "") long[] group_ids,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			@RequestParam(value = "format", required = false, defaultValue = "DECIMAL") WorkReport.Format format,
			@RequestParam(value = "decimal", required = false, defaultValue = "-1") int decimal,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (LongStream.of(group_ids).anyMatch(x -> x == -1)) {
			group_ids = new long[0];
		}
		Set<UserGroup> selectedGroups = new HashSet<>();
		if (group_ids != null && group_ids.length > 0) {
			for (long groupId : group_ids) {
				UserGroup userGroup = userGroupService.getUserGroup(customer, groupId);
				if (groupId > 0 && userGroup == null) {
					return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid usergroup id : " + groupId);
				}
				selectedGroups.add(userGroup);
			}
		}
		Person existingPerson = null;
		if (person_id >= 0) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
			}
		}
		Task task = null;
		if (shift_id > 0) {
			task = taskService.getTask(customer, shift_id);
			if (task == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
			}
		}
		try {
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
			if (pagesize < 1 || pagenumber < 1) {
				pagesize = Integer.MAX_VALUE;
				pagenumber = 1;
				if (reportService.exceedsMaxLimit(group_type, customer, existingPerson, selectedGroups, start, end)) {
					return new NCheckResponse<>(null, NCheckResponseStatus.REPORT_LIMIT_EXCEEDS, "Report count exceeds max no of reports!");
				}
			}
			PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.ASC, "personId");
			return getRequestHandler(auth).getSummaryWorkReport(pageRequest, group_type, start, end, existingPerson, selectedGroups,
					task, shift_id == 0, format, decimal, auth);

		} catch (ParseException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	// Absentee report for an optional person and an optional group; ids of 0 or more are looked
	// up. Paging is normalised before the shift lookup.
	@RequestMapping(method = RequestMethod.GET, value = "/report/absentee/{from}/{to}")
	public NCheckResponse<PageData<AbsenteeReport>> getAbsenteeReport(@PathVariable String from,
			@PathVariable String to,
			@RequestParam(value = "grouptype", required = false, defaultValue = "DAILY") WorkHourGroupType groupType,
			@RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
			@RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person existingPerson = null;
		if (person_id >= 0) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
			}
		}
		UserGroup existingGroup = null;
		if (group_id >= 0) {
			existingGroup = userGroupService.getUserGroup(customer, group_id);
			if (existingGroup == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group id");
			}
		}

		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		Task task = null;
		if (shift_id > 0) {
			task = taskService.getTask(customer, shift_id);
			if (task == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
			}
		}
		try {
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
			Set<UserGroup> userGroups = new HashSet<>();
			if (existingGroup != null) {
				userGroups.add(existingGroup);
			}
			// The limit check runs on every request, always with DAILY granularity regardless of
			// grouptype. Boolean.TRUE.equals treats any result other than true as within the
			// limit.
			if (Boolean.TRUE.equals(reportService.exceedsMaxLimit(WorkHourGroupType.DAILY, customer, existingPerson, userGroups, start, end))) {
				return new NCheckResponse<>(null, NCheckResponseStatus.REPORT_LIMIT_EXCEEDS, "Report count exceeds max no of reports!");
			}
			return getRequestHandler(auth).getAbsenteeReport(pageRequest, start, end, existingPerson, existingGroup,
					task, shift_id == 0, groupType, auth);

		} catch (ParseException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	// Absent report with the multi-group filter of getWorkhourReport. defaultShift is forwarded as
	// given instead of being derived from shift_id == 0. No report-size limit is checked. The
	// shift is resolved before the groups and the person.
	@RequestMapping(method = RequestMethod.GET, value = "/report/absent/{from}/{to}")
	public NCheckResponse<PageData<NCheckAbsentView>> getAbsentReport(@PathVariable String from,
			@PathVariable String to,
			@RequestParam(value = "grouptype", required = true) WorkHourGroupType groupType,
			@RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
			@RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			@RequestParam(value = "defaultshift", required = false, defaultValue = "false") boolean defaultShift,
			@RequestParam(value = "group_ids", required = false, defaultValue = "") long[] group_ids,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Task task = null;
		if (shift_id > 0) {
			task = taskService.getTask(customer, shift_id);
			if (task == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
			}
		}
		if (LongStream.of(group_ids).anyMatch(x -> x == -1)) {
			group_ids = new long[0];
		}
		Set<UserGroup> selectedGroups = new HashSet<>();
		if (group_ids != null && group_ids.length > 0) {
			for (long groupId : group_ids) {
				UserGroup userGroup = userGroupService.getUserGroup(customer, groupId);
				if (groupId > 0 && userGroup == null) {
					return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group id : " + groupId);
				}
				selectedGroups.add(userGroup);
			}
		}
		Person existingPerson = null;
		if (person_id >= 0) {
			existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (existingPerson == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
			}
		}
		try {
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
			if (pagesize < 1 || pagenumber < 1) {
				pagesize = Integer.MAX_VALUE;
				pagenumber = 1;
			}
			PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
			return getRequestHandler(auth).getAbsentReport(pageRequest, groupType, start, end, existingPerson, selectedGroups,
					task, defaultShift, auth);
		} catch (ParseException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	// Person report, optionally for one group and including deleted persons. For an unpaged
	// request, the limit check receives only the group set; person, dates and group type are
	// passed as null.
	@RequestMapping(method = RequestMethod.GET, value = "/report/person/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<PersonView>> getPersonReport(@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "personId") String property,
			@RequestParam(value = "include_deleted", required = false, defaultValue = "false") boolean include_deleted,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		UserGroup userGroup = null;
		userGroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && userGroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group code");
		}
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
			Set<UserGroup> userGroups = new HashSet<>();
			if (userGroup != null) {
				userGroups.add(userGroup);
			}
			if (reportService.exceedsMaxLimit(null, customer, null, userGroups, null, null)) {
				return new NCheckResponse<>(null, NCheckResponseStatus.REPORT_LIMIT_EXCEEDS, "Report count exceeds max no of reports!");
			}
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		try {
			// A PropertyReferenceException thrown during the handler call becomes ERROR with its
			// message.
			return getRequestHandler(auth).getPersonReport(pageRequest, userGroup, include_deleted, auth);
		} catch (PropertyReferenceException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, ex.getMessage());
		}
	}

	// Appointment trend for a date range, grouped by grouptype. A schedule_id that matches nothing
	// leaves the schedule null instead of failing, so the report is then requested with no
	// schedule. A bad date answers INVALID_PARAMETERS here, whereas the other reports answer
	// ERROR.
	@RequestMapping(method = RequestMethod.GET, value = "/report/appointment/{from}/{to}")
	public NCheckResponse<PageData<AppointmentTrendView>> appointmentStatistics(
			@PathVariable String from,
			@PathVariable String to,
			@RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
			@RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
			@RequestParam(value = "schedule_id", required = false, defaultValue = "-1") Long scheduleId,
			@RequestParam("grouptype") WorkHourGroupType groupType,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		Roster schedule = null;
		if (scheduleId > 0) {
			schedule = taskService.getRoster(scheduleId, customer);
		}
		try {
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
			return getRequestHandler(auth).getAppointmentTrendReport(pageRequest, start, end, groupType, schedule, auth);
		} catch (ParseException e) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid date format");
		}
	}

	// Named configuration entries of the customer, returned as JSON nodes. configName is passed to
	// the service unchecked.
	@GetMapping("/config/{configName}")
	public NCheckResponse<Collection<JsonNode>> getConfig(@PathVariable String configName,
														  Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		return new NCheckResponse<>(customerCustomDataConfigService.getConfig(customer, configName),
				NCheckResponseStatus.SUCCESS);
	}

	// Serves a customer template; templateType is optional through the second path pattern. A
	// missing template returns 204 with no body. The MIME type is derived from templateType, with
	// text/html used when MIMEUtil returns null. A write failure is logged and the status set to
	// 500, which only takes effect if the response is not yet committed.
	@RequestMapping(method = RequestMethod.GET, value = {"/template/{templateName}/{templateType}", "/template/{templateName}"})
	public void getTemplate(@PathVariable String templateName,
			@PathVariable(value = "templateType", required = false) String templateType,
			Authentication auth,
			HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		byte[] template = customerCustomDataConfigService.getTemplate(customer, templateName, templateType);

		if (template == null) {
			response.setStatus(HttpStatus.NO_CONTENT.value());
			return;
		}
		String mime = MIMEUtil.getMIMEType(templateType);
		if (mime == null) {
			mime = "text/html";
		}
		response.setContentType(mime);
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		try {
			response.getOutputStream().write(template);
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Failed to return the template", e);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	// Template data attached to an object of the given type and id. template_name optionally
	// narrows the result.
	@RequestMapping(method = RequestMethod.GET, value = "/template/data")
	public NCheckResponse<List<TemplateData>> getTemplateData(@RequestParam(value = "template_name", required = false) String templateName,
			@RequestParam("object_type") TemplateDataObjectType type,
			@RequestParam("object_id") long dataId,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		return new NCheckResponse<>(customerService.getTemplateData(customer, templateName, type, dataId), NCheckResponseStatus.SUCCESS);
	}

	// Attachments of one template data record. A record that is not found for this customer
	// answers INVALID_PARAMETERS; attachment_name optionally filters the list.
	@RequestMapping(method = RequestMethod.GET, value = "/template/data/attachment")
	public NCheckResponse<List<TemplateDataAttachment>> getTemplateDataAttachmentList(@RequestParam("template_data_id") Long templateDataId,
			@RequestParam(value = "attachment_name", required = false) String attachmentName,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		TemplateData templateData = customerService.getTemplateData(customer, templateDataId.longValue());
		if (templateData == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}
		return new NCheckResponse<>(customerService.getTemplateDataAttachments(customer, templateData, attachmentName), NCheckResponseStatus.SUCCESS);
	}

	// Streams one attachment. A missing attachment answers 204. The headers and content type come
	// from the attachment record before its bytes are loaded, so when the bytes are null the
	// status becomes 204 after the content type has already been set.
	@RequestMapping(method = RequestMethod.GET, value = "/template/data/attachment/{attachmentId}/data")
	public void getTemplateDataAttachment(@PathVariable long attachmentId,
										  Authentication auth,
										  HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		TemplateDataAttachment templateDataAttachment = customerService.getTemplateDataAttachment(customer, attachmentId);
		if (templateDataAttachment == null) {
			response.setStatus(204);
			return;
		}
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setContentType(templateDataAttachment.getMimeType());

		try {
			byte[] attachment = customerService.getTemplateDataAttachmentData(customer, attachmentId);
			if (attachment != null) {
				response.getOutputStream().write(attachment);
			} else {
				response.setStatus(204);
			}
		} catch (IOException ex) {
			LoggerUtil.logError(TAG, "Invalid image on get customer thumbnail", ex);
		}
	}

	// Serves a locale file as application/octet-stream. The key joins language and localeName with
	// a slash, so "en" and "common" give "en/common". Missing data returns 204, and a write
	// failure is logged and gives 500, as in getTemplate.
	@RequestMapping(method = RequestMethod.GET, value = "/locale/{language}/{localeName}/")
	public void getLocale(@PathVariable String language,
						  @PathVariable String localeName,
						  HttpServletResponse response,
						  Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		byte[] locale = customerCustomDataConfigService.getLocale(customer, language + "/" + localeName);
		if (locale == null) {
			response.setStatus(HttpStatus.NO_CONTENT.value());
			return;
		}
		response.setContentType("application/octet-stream");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		try {
			response.getOutputStream().write(locale);
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Failed to return the template", e);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	// Visit by its code. A code with no match answers INVALID_PARAMETERS with no message.
	@RequestMapping(method = RequestMethod.GET, value = "/visit/code/{visitCode}")
	public NCheckResponse<Visit> getVisit(@PathVariable String visitCode, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Visit visit = visitService.getVisitByCode(visitCode, customer);
		if (visit != null) {
			return new NCheckResponse<>(visit, NCheckResponseStatus.SUCCESS);
		}
		return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
	}

	// Pages visits, optionally for one visitor and a date range. A positive person_id must be a
	// not-deleted person of type VISITOR. An unparseable from or to is silently set to null, which
	// drops that bound rather than refusing the request.
	@RequestMapping(method = RequestMethod.GET, value = "/visit/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Visit>> getVisits(@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long personId,
			@RequestParam(value = "from", required = false) String from,
			@RequestParam(value = "to", required = false) String to,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		Person visitor = null;
		if (personId > 0) {
			visitor = personService.getNotDeletedPersonByPersonId(customer, personId);
			if (visitor == null || visitor.getPersonType() != PersonType.VISITOR) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		Date start = null;
		if (from != null) {
			try {
				start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			} catch (ParseException e) {
				start = null;
			}
		}
		Date end = null;
		if (to != null) {
			try {
				end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
				// The end is moved to the start of the following day and then back by one step, so
				// for to = day D the range ends just before D+1 begins and all of D is included.
				end = DateUtil.addDays(end, 1);
				end = DateUtil.addTime(end, -1);
			} catch (ParseException e) {
				end = null;
			}
		}
		return new NCheckResponse<>(visitService.getVisits(visitor, start, end, customer, pageRequest),
				NCheckResponseStatus.SUCCESS);
	}

	// Pages the customer's visitor passes, with no filter beyond paging.
	@RequestMapping(method = RequestMethod.GET, value = "/visitor_pass/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<VisitorPass>> getVisitorPass(@PathVariable int pagenumber,
			@PathVariable int pagesize,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		return new NCheckResponse<>(visitService.getVisitorPass(customer, pageRequest), NCheckResponseStatus.SUCCESS);
	}

	// Visitor pass of one person. A person_id of 0 or below skips the lookup, and the service is
	// then called with a null visitor. Only the first pass in the order the service returns is
	// sent back; a null or empty list gives SUCCESS with no body.
	@RequestMapping(method = RequestMethod.GET, value = "/visitor_pass/visit/{person_id}")
	public NCheckResponse<VisitorPass> getVisitorPass(@PathVariable Long person_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person visitor = null;
		if (person_id > 0) {
			visitor = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (visitor == null || visitor.getPersonType() != PersonType.VISITOR) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		List<VisitorPass> visitorPasses = visitService.getVisitorPass(visitor, customer);
		if (visitorPasses != null && !visitorPasses.isEmpty()) {
			return new NCheckResponse<>(visitorPasses.get(0), NCheckResponseStatus.SUCCESS);
		}
		return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
	}

	// Pages visit jobs, optionally filtered by search_term and job_type_code. Both filters reach
	// the service as null when absent.
	@RequestMapping(method = RequestMethod.GET, value = "/visit_job/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<VisitJob>> getVisitJobs(@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam(name = "search_term", required = false) String searchTerm,
			@RequestParam(name = "job_type_code", required = false) String jobTypeCode,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		return new NCheckResponse<>(visitService.getVisitJobs(searchTerm, jobTypeCode, customer, pageRequest), NCheckResponseStatus.SUCCESS);
	}

	// Configuration of one visit job, returned as the string the service produces. An unknown job
	// answers INVALID_PARAMETERS.
	@RequestMapping(method = RequestMethod.GET, value = "/visit_job/{jobId}/config")
	public NCheckResponse<String> getVisitJobConfig(@PathVariable Long jobId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		VisitJob job = visitService.getVisitJob(jobId, customer);
		if (job == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}
		String config = visitService.getVisitJobConfig(job);
		return new NCheckResponse<>(config, NCheckResponseStatus.SUCCESS);
	}

	// Visit job views over a date window. By default the window runs from now to one month later.
	// A blank from or to keeps that default, while an unparseable value or a start after end
	// answers INVALID_PARAMETERS. A positive employee_id must be a not-deleted EMPLOYEE, and a
	// positive schedule_id must resolve to a roster.
	@RequestMapping(method = RequestMethod.GET, value = "/visit_job_view")
	public NCheckResponse<List<VisitScheduleView>> getVisitJobs(
			@RequestParam(name = "schedule_id", required = false, defaultValue = "-1") long rosterId,
			@RequestParam(name = "search_term", required = false) String searchTerm,
			@RequestParam(name = "employee_id", required = false, defaultValue = "-1") long employeeId,
			@RequestParam(name = "from", required = false) String from,
			@RequestParam(name = "to", required = false) String to,
			@RequestParam(name = "include_appointments", required = false, defaultValue = "false") boolean includeAppointments,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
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
			LoggerUtil.logError(TAG, "Invalid date format", e);
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}
		if (start.after(end)) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}
		Person employee = null;
		if (employeeId > 0) {
			employee = personService.getNotDeletedPersonByPersonId(customer, employeeId);
			if (employee == null || employee.getPersonType() != PersonType.EMPLOYEE) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		Roster roster = null;
		if (rosterId > 0) {
			roster = taskService.getRoster(rosterId, customer);
			if (roster == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		// The three nulls and the final false are fixed arguments of VisitService.getVisitJobs
		// that this endpoint does not expose.
		return new NCheckResponse<>(visitService.getVisitJobs(customer, start, end, employee, roster, searchTerm,
				null, null, null, includeAppointments, false),
				NCheckResponseStatus.SUCCESS);
	}

	// Lists appointments filtered by job, visit, visitor, roster item, schedule, date range and
	// status. Each id filter defaults to -1 and is resolved only when positive, and one that does
	// not resolve answers INVALID_PARAMETERS. appointment_id is passed through unchanged,
	// including its -1 default.
	@RequestMapping(method = RequestMethod.GET, value = "/visit/appointment")
	public NCheckResponse<List<VisitAppointment>> getVisitAppointments(
			@RequestParam(value = "job_id", required = false, defaultValue = "-1") Long jobId,
			@RequestParam(value = "visit_id", required = false, defaultValue = "-1") Long visitId,
			@RequestParam(value = "visitor_id", required = false, defaultValue = "-1") Long visitorId,
			@RequestParam(value = "roster_item_id", required = false, defaultValue = "-1") Long rosterItemId,
			@RequestParam(value = "schedule_id", required = false, defaultValue = "-1") Long scheduleId,
			@RequestParam(value = "appointment_id", required = false, defaultValue = "-1") Long appointmentId,
			@RequestParam(value = "from", required = false) String visitFrom,
			@RequestParam(value = "to", required = false) String visitTo,
			@RequestParam(value = "request_status", required = false) RequestStatus requestStatus,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		VisitJob job = null;
		if (jobId > 0) {
			job = visitService.getVisitJob(jobId, customer);
			if (job == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		Visit visit = null;
		if (visitId > 0) {
			visit = visitService.getVisit(visitId, customer);
			if (visit == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		Person visitor = null;
		if (visitorId > 0) {
			visitor = personService.getNotDeletedPersonByPersonId(customer, visitorId);
			if (visitor == null || visitor.getPersonType() != PersonType.VISITOR) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		RosterItem rosterItem = null;
		if (rosterItemId > 0) {
			rosterItem = taskService.getRosterItem(rosterItemId, customer);
			if (rosterItem == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		Roster roster = null;
		if (scheduleId > 0) {
			roster = taskService.getRoster(scheduleId, customer);
			if (roster == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		Date from = null;
		Date to = null;
		try {
			if (visitFrom != null && !visitFrom.isEmpty()) {
				from = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, visitFrom);
			}
			if (visitTo != null && !visitTo.isEmpty()) {
				// to is extended by 86399 so the whole of that day counts, the same end-of-day
				// offset used in getOverTimeReport.
				to = DateUtil.addTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, visitTo), 86399);
			}
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "Invalid date format", e);
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}
		return new NCheckResponse<>(visitService.getVisitAppointments(job, visit, visitor, rosterItem, roster,
				null, from, to, appointmentId, requestStatus, customer), NCheckResponseStatus.SUCCESS);
	}

	// Visit appointment report. on is parsed with the date-time format YMD_HMSS_FORMAT2, not the
	// plain date format. Visitor, appointment and schedule are optional, and a null or
	// non-positive id skips the lookup. The report type is checked last, so a lookup failure
	// answers before an unsuitable report type does.
	@RequestMapping(method = RequestMethod.GET, value = "/report/visit_appointments")
	public NCheckResponse<List<VisitAppointmentReportView>> getVisitorReport(
			@RequestParam("on") String on,
			@RequestParam(value = "visitor_id", required = false) Long visitorId,
			@RequestParam(value = "appointment_id", required = false) Long appointmentId,
			@RequestParam(value = "schedule_id", required = false) Long scheduleId,
			@RequestParam("report_type") ReportType reportType,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

		try {
			Date reportOn = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, on);
			Person visitor = null;
			if (visitorId != null && visitorId > 0) {
				visitor = personService.getNotDeletedPersonByPersonId(customer, visitorId);
				if (visitor == null || visitor.getPersonType() != PersonType.VISITOR) {
					return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
				}
			}
			VisitAppointment visitAppointment = null;
			if (appointmentId != null && appointmentId > 0) {
				visitAppointment = visitService.getVisitAppointments(appointmentId, customer);
				if (visitAppointment == null) {
					return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
				}
			}
			Roster schedule = null;
			if (scheduleId != null && scheduleId > 0) {
				schedule = taskService.getRoster(scheduleId, customer);
				if (schedule == null) {
					return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
				}
			}
			if (!ReportType.isAppointmentReport(reportType)) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
			return getRequestHandler(auth).getVisitAppointmentReport(reportOn, visitor, visitAppointment, schedule, reportType, auth);

		} catch (ParseException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	// Exports the user list; the handler writes the export straight to the response.
	@RequestMapping(method = RequestMethod.GET, value = "/export/userlist/")
	public void exportUserList(Authentication auth, HttpServletResponse response) {
		getRequestHandler(auth).exportUserList(auth, response);
	}

	// Time of the last QuickBooks employee update, formatted with YMD_HMSS_FORMAT2. When no update
	// exists, the answer is SUCCESS with a null body.
	@GetMapping("/quickbook/employee/lastUpdated")
	public NCheckResponse<String> getQBLastUpdatedTime(Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Date lastUpdate = quickbookService.getLastEmployeeUpdate(customer);
		return new NCheckResponse<>(lastUpdate != null ? DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, lastUpdate)
                : null, NCheckResponseStatus.SUCCESS);
	}

	// Pages QuickBooks employees for import. The query names here are page_size and page_number,
	// and page_size comes first.
	@GetMapping("/quickbook/employee/import")
	public NCheckResponse<PageData<QuickbookSyncEmployee>> getQuickbookPersons(@RequestParam(name = "page_size", defaultValue = "-1") int pagesize,
																			   @RequestParam(name = "page_number", defaultValue = "-1") int pagenumber,
																			   @RequestParam(name = "update_after", required = false) String updateAfter,
																			   @RequestParam(name = "update_to", required = false) String updateTo,
																			   @RequestParam(name = "generate_emp_code", required = false, defaultValue = "false") boolean generateEmpCode,
																			   @RequestParam(name = "override_emp_code", required = false, defaultValue = "false") boolean overrideEmpCode,
																			   @RequestParam(name = "override_email", required = false, defaultValue = "false") boolean overrideEmail,
																			   Authentication auth) {
		// Sizes above 1000 are refused. A non-positive size or number falls back to page 1 of 1000
		// rows, unlike the Integer.MAX_VALUE fallback used elsewhere.
		if (pagesize > 1000) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Page size must be less than 1000");
		}
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = 1000;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize);
		Date from = null;
		// An unparseable update_after or update_to is logged and treated as absent, so that side
		// of the time range is unbounded.
		if (updateAfter != null && !updateAfter.isEmpty()) {
			try {
				from = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, updateAfter);
			} catch (ParseException e) {
				LoggerUtil.logError(TAG, "Invalid date: Get Quickbook Person; ", e);
			}
		}

		Date to = null;
		if (updateTo != null && !updateTo.isEmpty()) {
			try {
				to = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, updateTo);
			} catch (ParseException e) {
				LoggerUtil.logError(TAG, "Invalid date: Get Quickbook Person; ", e);
			}
		}
		return getRequestHandler(auth).getQuickbookEmployees(pageRequest, from, to, generateEmpCode, overrideEmpCode, overrideEmail, auth);
	}

	// Time of the last QuickBooks event log sync, formatted like the employee update time; null
	// gives SUCCESS with a null body.
	@GetMapping("/quickbook/eventlog/lastSynce")
	public NCheckResponse<String> getQBLastSyncTime(Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Date lastSync = quickbookService.getLastEventlogSync(customer);
		return new NCheckResponse<>(lastSync != null ? DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, lastSync) : null,
				NCheckResponseStatus.SUCCESS);
	}

	// One customer job, identified by a string id. Only jobs whose type is in
	// CustomerJobType.ADMIN_JOBS can be seen. A missing job and a job of another type both answer
	// INVALID_PARAMETERS with an empty message.
	@GetMapping("/job/{jobId}")
	public NCheckResponse<CustomerJob> getCustomerJob(@PathVariable String jobId,
													  Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		CustomerJob customerJob = customerService.getCustomerJob(customer, jobId);
		if ((customerJob == null) ||
				(!CustomerJob.CustomerJobType.ADMIN_JOBS.contains(customerJob.getCustomerJobType()))) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
		}
		return getRequestHandler(auth).getCustomerJob(customerJob, auth);
	}

	// Pages customer jobs, newest startTime first. A job_type, when given, must be in ADMIN_JOBS;
	// a null type reaches the handler unchanged.
	@GetMapping("/job/{pageNumber}/{pageSize}")
	public NCheckResponse<PageData<CustomerJob>> getCustomerJobs(@PathVariable int pageNumber,
																 @PathVariable int pageSize,
																 @RequestParam(name = "job_type", required = false) CustomerJob.CustomerJobType jobType,
																 Authentication auth) {
		if (jobType != null && !CustomerJob.CustomerJobType.ADMIN_JOBS.contains(jobType)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid job type");
		}
		if (pageSize < 1 || pageNumber < 1) {
			pageSize = Integer.MAX_VALUE;
			pageNumber = 1;
		}
		PageRequest pageRequest = PageRequest.of((pageNumber - 1), pageSize, Sort.by(Direction.DESC, "startTime"));
		return getRequestHandler(auth).getCustomerJobs(jobType, pageRequest, auth);
	}

	// Data of one customer job as JSON. It applies the same ADMIN_JOBS gate as getCustomerJob
	// before delegating.
	@GetMapping("/job/{job_id}/data")
	public NCheckResponse<JsonNode> getCustomerJobData(@PathVariable String job_id,
													   Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		CustomerJob customerJob = customerService.getCustomerJob(customer, job_id);
		if ((customerJob == null) ||
				(!CustomerJob.CustomerJobType.ADMIN_JOBS.contains(customerJob.getCustomerJobType()))) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
		}
		return getRequestHandler(auth).getCustomerJobData(customerJob, auth);
	}

	// Handles exceptions thrown from this controller's methods. TooManyRequestException becomes
	// HTTP 429 with OPERATION_NOT_ALLOWED. Any other exception is logged with the request URI and
	// answered as SYSTEM_ERROR. No status is set in that case, so the response keeps the default
	// status.
	@ExceptionHandler(Exception.class)
	public NCheckResponse<Object> handleError(HttpServletRequest req, HttpServletResponse response, Exception ex) {
		if (ex instanceof TooManyRequestException) {
			response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
			return new NCheckResponse<Object>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Too many requests");
		}
		LoggerUtil.logError(TAG, req != null ? req.getRequestURI() : " Empty request URL", ex);
		return new NCheckResponse<Object>(null, NCheckResponseStatus.SYSTEM_ERROR, "System error");
	}

	// No other POST mapping exists in this class, so any POST under the base paths lands here and
	// is refused with OPERATION_NOT_ALLOWED.
	@RequestMapping(method = RequestMethod.POST, value = "/**")
	public NCheckResponse<Object> invalidPostEndpoint() {
		return new NCheckResponse<Object>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	// Likewise, any DELETE under the base paths lands here and is refused with
	// OPERATION_NOT_ALLOWED.
	@RequestMapping(method = RequestMethod.DELETE, value = "/**")
	public NCheckResponse<Object> invalidDeleteEndpoint() {
		return new NCheckResponse<Object>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	// Older event log endpoint that returns raw Eventlog pages straight from EventService. It
	// bypasses the handler and the report-size limit, takes its dates in the path, and accepts a
	// sort direction and property.
	@Deprecated
	@RequestMapping(method = RequestMethod.GET, value = "/event/{from}/{to}/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Eventlog>> getEventLogs(@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@PathVariable String from,
			@PathVariable String to,
			@RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "eventTime") String property,
			@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			Authentication auth) {

		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		// The PageRequest is built before the customer is resolved, so an invalid sort direction
		// fails first and reaches handleError.
		PageRequest pageRequest = PageRequest.of((pagenumber - 1), pagesize, Direction.fromString(sort), property);
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person person = null;
		UserGroup userGroup = null;
		Task task = null;

		if (person_id >= 0) {
			person = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (person == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
			}
		}
		userGroup = userGroupService.getUserGroup(customer, group_id);
		if (group_id > 0 && userGroup == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group code");
		}
		if (shift_id > 0) {
			task = taskService.getTask(customer, shift_id);
			if (task == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid shift id");
			}
		}
		try {
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
			// The end is moved back by one DateUtil.addTime step, so the range stops before the to
			// day begins. For from D1 and to D2, the range covers D1 up to the end of the day
			// before D2.
			end = DateUtil.addTime(end, -1);
			PageData<Eventlog> events = eventService.getEventsForCustomer(customer, start, end, person, userGroup, task, shift_id == 0, pageRequest);
			return new NCheckResponse<>(events, NCheckResponseStatus.SUCCESS, "Success");

		} catch (NumberFormatException | ParseException ex) {
			LoggerUtil.logError(TAG, "Date", ex);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}
}
