package com.pelnenor.ncheck.controller;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.ImportDataType;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.view.report.ReportScheduleView;
import com.pelnenor.ncheck.service.AuditLogService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.util.CSVUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Admin-only endpoints served under both the web and API prefixes. Each one resolves the caller's
 * customer, looks up any referenced record with that customer, rejects a failed lookup with its
 * own status, and only then passes the call to the handler from getRequestHandler(auth).
 */
@RestController
@Secured("ROLE_ADMIN")
@RequestMapping({ "/web/admin", "/api/admin" })
public class AdminController extends AdminAuditorController {
	private static final String TAG = AdminController.class.getSimpleName();

	@Autowired
	private OAuth2UserService oAuth2UserService;

	@Autowired
	private PersonService personService;

	@Autowired
	private UserGroupService userGroupService;

	@Autowired
	private ReportScheduleService reportScheduleService;

	@Autowired
	private LocationService locationService;

	@Autowired
	private AuditLogService auditLogService;

	@Value("${application.instance}")
	private DeploymentType deploymentType;

	@DeleteMapping("restrictedlocation/{locationId}")
	public NCheckResponse<Boolean> deleteRestrictedLocations(@PathVariable Long locationId, Authentication auth) {
		// The customer comes from the authentication, so the location is looked up for the
		// caller's customer only.
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		RestrictedLocation existingLocation = locationService.getRestrictedLocation(customer, locationId);
		if (existingLocation == null) {
			return new NCheckResponse<>(false, NCheckResponseStatus.INVALID_LOCATION_ID, "Failed to delete location.");
		}

		return getRequestHandler(auth).deleteRestrictedLocations(existingLocation, auth);
	}

	@PostMapping("restrictedlocation/{locationId}")
	public NCheckResponse<RestrictedLocation> updateRestrictedLocation(@PathVariable Long locationId, @Validated @RequestBody RestrictedLocation restrictedLocation, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		RestrictedLocation existingLocation = locationService.getRestrictedLocation(customer, locationId);
		if (existingLocation == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LOCATION_ID, "Invalid location id.");
		}
		// Name must be non-empty, and the coordinate bounds are inclusive. For example, latitude
		// 90 and longitude -180 pass, but latitude 90.5 is rejected.
		if (restrictedLocation.getName() == null || restrictedLocation.getName().length() == 0 ||
				restrictedLocation.getLatitude() < -90 || restrictedLocation.getLatitude() > 90 ||
				restrictedLocation.getLongitude() < -180 || restrictedLocation.getLongitude() > 180) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LOCATION_DETAILS, "Invalid location details.");
		}

		return getRequestHandler(auth).updateRestrictedLocation(existingLocation, restrictedLocation, auth);
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/physical_location/{location_id}")
	public NCheckResponse<Boolean> deletePhysicalLocations(@PathVariable Long location_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		PhysicalLocation existingLocation = locationService.getPhysicalLocation(customer, location_id);
		if (existingLocation == null) {
			return new NCheckResponse<>(false, NCheckResponseStatus.INVALID_LOCATION_ID, "Failed to delete location.");
		}

		return getRequestHandler(auth).deletePhysicalLocation(existingLocation, auth);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/physical_location")
	public NCheckResponse<PhysicalLocation> updatePhysicalLocations(@RequestBody PhysicalLocation physicalLocation, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// A non-null id means an update of an existing location, and a null id means creation.
		if (physicalLocation.getId() != null) {
			PhysicalLocation existingLocation = locationService.getPhysicalLocation(customer, physicalLocation.getId());
			if (existingLocation == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_LOCATION_ID, "Failed to get location.");
			}
			// An existing location always keeps its stored code, so any code sent in the body is
			// overwritten.
			physicalLocation.setLocationCode(existingLocation.getLocationCode());
		} else {
			// A new location, one with a null id, gets a fresh 10-character random alphanumeric
			// code.
			physicalLocation.setLocationCode(CryptoUtil.getRandomAlphaNumericString(10));
		}
		// The owner always comes from the authenticated customer, never from the request body.
		physicalLocation.setCustomer(customer);
		return getRequestHandler(auth).updatePhysicalLocation(physicalLocation, auth);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/physical_location/{jobLocationId}/accesslocation/{accessLocationId}")
	public NCheckResponse<PhysicalLocation> updateJobAccessLocation(@PathVariable Long jobLocationId, @PathVariable Long accessLocationId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// Both locations must resolve for the current customer before the access link is created.
		PhysicalLocation jobLocation = locationService.getPhysicalLocation(customer, jobLocationId);
		if (jobLocation == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid job location id");
		}
		PhysicalLocation accessLocation = locationService.getPhysicalLocation(customer, accessLocationId);
		if (accessLocation == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid physical location id");
		}

		return getRequestHandler(auth).updateJobAccessLocation(jobLocation, accessLocation, auth);
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/physical_location/{jobLocationId}/accesslocation/{accessLocationId}")
	public NCheckResponse<PhysicalLocation> removeJobAccessLocation(@PathVariable Long jobLocationId, @PathVariable Long accessLocationId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// Both locations must resolve for the current customer before the access link is removed.
		PhysicalLocation jobLocation = locationService.getPhysicalLocation(customer, jobLocationId);
		if (jobLocation == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid job location id");
		}
		PhysicalLocation accessLocation = locationService.getPhysicalLocation(customer, accessLocationId);
		if (accessLocation == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid physical location id");
		}

		return getRequestHandler(auth).deleteJobAccessLocation(jobLocation, accessLocation, auth);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/report/schedule")
	public NCheckResponse<ReportScheduleView> createReportSchedule(@Validated @RequestBody ReportScheduleView scheduleView, Authentication auth) {
		// At least one destination must be non-null. A local directory counts as a destination
		// only on a standalone deployment. Only null is checked, so an empty list or blank string
		// still passes.
		if (scheduleView == null || scheduleView.getGroupType() == null || scheduleView.getScheduleFrequency() == null ||
				(!deploymentType.isStandalone() && scheduleView.getEmails() == null && scheduleView.getUrl() == null && scheduleView.getRecipientUsers() == null && scheduleView.getRecipientGroups() == null) ||
				(deploymentType.isStandalone() && scheduleView.getEmails() == null && scheduleView.getUrl() == null && scheduleView.getLocalDirectory() == null && scheduleView.getRecipientUsers() == null && scheduleView.getRecipientGroups() == null)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid schedule");
		}

		return getRequestHandler(auth).createReportSchedule(scheduleView, auth);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/report/schedule/{id}")
	public NCheckResponse<ReportScheduleView> updateReportSchedule(@PathVariable Long id, @Validated @RequestBody ReportScheduleView scheduleView, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// The schedule must exist for the current customer. The body itself is not checked here,
		// unlike on creation.
		ReportSchedule existingSchedule = reportScheduleService.getReportSchedule(customer, id);
		if (existingSchedule == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_SCHEDULE_ID, "Invalid schedule");
		}

		return getRequestHandler(auth).updateReportSchedule(scheduleView, existingSchedule, auth);
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/report/schedule/{id}")
	public NCheckResponse<ReportSchedule> deleteReportSchedule(@PathVariable Long id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		ReportSchedule schedule = reportScheduleService.getReportSchedule(customer, id);
		if (schedule == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_SCHEDULE_ID, "Invalid schedule");
		}

		return getRequestHandler(auth).deleteReportSchedule(schedule, auth);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/import/userlist/")
	public NCheckResponse<List<Person>> importUserList(@RequestParam("uploadfile") MultipartFile uploadfile, Authentication auth) {
		// A null upload is rejected here. A missing "uploadfile" part is normally refused by the
		// required @RequestParam before this method runs.
		if (uploadfile == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "empty CSV file");
		}
		byte[] csvData = null;
		try {
			// Both reading the upload and parsing the CSV can throw IOException. Either one ends
			// in the ERROR response below, with no import and no audit entry.
			csvData = uploadfile.getBytes();
			// Each CSV row is read by header name into a new Person. Only first name, last name,
			// employee code and email are filled.
			List<Person> users = CSVUtil.parseObject(csvData, parameters -> {
				Person p = new Person();
				p.setFirstName(parameters.get(Person.PersonHeaders.FIRST_NAME.getName()));
				p.setLastName(parameters.get(Person.PersonHeaders.LAST_NAME.getName()));
				p.setEmployeeCode(parameters.get(Person.PersonHeaders.EMP_CODE.getName()));
				p.setEmail(parameters.get(Person.PersonHeaders.EMAIL.getName()));
				return p;
			});
			NCheckResponse<List<Person>> response = getRequestHandler(auth).importUserList(users, auth);
			// The import is audited only when the handler reports SUCCESS.
			if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
				auditLogService.importAction();
			}
			return response;
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Failed to import userlist", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
		}

	}

	@PostMapping("/import_selected/file")
	public NCheckResponse<Object> importSelectedDataFromFile(@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
															 @RequestParam(value = "password", required = false) String password,
															 @RequestParam("datatypes") String[] datatypes,
															 @RequestParam("uploadfile") MultipartFile uploadfile,
															 @RequestParam(value = "invite", required = false, defaultValue = "false") boolean invite,
															 @RequestParam(value = "send_token", required = false, defaultValue = "false") boolean sendToken,
															 Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		UserGroup group = null;
		// Ids of 0 or below, including the default -1, mean "no group". A positive id that does
		// not resolve for this customer is rejected rather than ignored.
		if (group_id > 0) {
			group = userGroupService.getUserGroup(customer, group_id);
			if (group == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}

		if (uploadfile == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "empty zip file");
		}

		List<ImportDataType> importDataTypes = new LinkedList<>();
		for (String datatype : datatypes) {
			// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
			// and nothing here catches it.
			importDataTypes.add(ImportDataType.valueOf(datatype));
		}
		// Reached only when the datatypes array is empty.
		if (importDataTypes.isEmpty()) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Empty Import data types");
		}
		// MEMBERSHIP cannot be combined with a group filter, so a request with both is refused.
		if (importDataTypes.contains(ImportDataType.MEMBERSHIP) && group != null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Membership & Group cannot be specified in same request!");
		}

		NCheckResponse<Object> response = getRequestHandler(auth).importMultipleData(auth, group, importDataTypes, uploadfile, password, invite, sendToken);
		if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
			auditLogService.importAction();
		}
		return response;
	}

	@RequestMapping(method = RequestMethod.POST, value = "/import_selected/ftp")
	public NCheckResponse<Object> importSelectedDataFromFTP(@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
															@RequestParam(value = "password", required = false) String password,
															@RequestParam("ftp_host") String ftpHost,
															@RequestParam("ftp_username") String ftpUsername,
															@RequestParam("ftp_password") String ftpPassword,
															@RequestParam("ftp_location") String ftpLocation,
															@RequestParam("datatypes") String[] datatypes,
															@RequestParam(value = "invite", required = false, defaultValue = "false") boolean invite,
															@RequestParam(value = "send_token", required = false, defaultValue = "false") boolean send_token,
															Authentication auth) {

		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		UserGroup group = null;
		if (group_id > 0) {
			group = userGroupService.getUserGroup(customer, group_id);
			if (group == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}

		List<ImportDataType> importDataTypes = new ArrayList<>();
		for (String datatype : datatypes) {
			importDataTypes.add(ImportDataType.valueOf(datatype));
		}
		// remove(Object) drops only the first LEAVE. Its four replacements are appended in this
		// fixed order, with LEAVE after the leave types and entitlements. For example, [LEAVE,
		// PERSON] becomes [PERSON, CUSTOMER_LEAVE_TYPE, PERSON_LEAVE_ENTITLEMENT, LEAVE,
		// EXCLUDED_LEAVE_DAY].
		if (importDataTypes.contains(ImportDataType.LEAVE)) {
			importDataTypes.remove(ImportDataType.LEAVE);
			importDataTypes.addAll(Arrays.asList(ImportDataType.CUSTOMER_LEAVE_TYPE, ImportDataType.PERSON_LEAVE_ENTITLEMENT, ImportDataType.LEAVE, ImportDataType.EXCLUDED_LEAVE_DAY));
		}
		if (importDataTypes.contains(ImportDataType.HOLIDAY)) {
			// HOLIDAY is moved to the end, with HOLIDAY_CONFIGURATION placed just before it.
			importDataTypes.remove(ImportDataType.HOLIDAY);
			importDataTypes.addAll(Arrays.asList(ImportDataType.HOLIDAY_CONFIGURATION, ImportDataType.HOLIDAY));
		}
		if (importDataTypes.contains(ImportDataType.ROSTER_ITEM)) {
			// ROSTER_ITEM stays in place, and ROSTERITEM_PERSON_GROUP is appended after everything
			// added so far.
			importDataTypes.add(ImportDataType.ROSTERITEM_PERSON_GROUP);
		}

		if (importDataTypes.contains(ImportDataType.PERSON)) {
			// DESIGNATION is inserted at index 0 so that it comes first in the list. Continuing
			// the example above, the list becomes [DESIGNATION, PERSON, CUSTOMER_LEAVE_TYPE, …].
			importDataTypes.add(0, ImportDataType.DESIGNATION);
		}

		NCheckResponse<Object> response = getRequestHandler(auth).importMultipleData(auth, group, importDataTypes, password, ftpHost, ftpUsername, ftpPassword, ftpLocation, invite, send_token);
		if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
			auditLogService.importAction();
		}
		return response;
	}


	// The request body is read as the raw export password string.
	@RequestMapping(method = RequestMethod.POST, value = "/export_selected/file")
	public void exportSelectedDataToFile(@RequestBody String password,
										 @RequestParam("datatypes") String[] datatypes,
										 @RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
										 @RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
										 @RequestParam(name = "eventlogs_from", required = false) String eventlogs_from,
										 Authentication auth, HttpServletResponse response) {

		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person person = null;
		// Here 0 is a real person id that gets looked up. Only negative values, including the
		// default -1, mean "no person".
		if (person_id >= 0) {
			person = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (person == null) {
				// An unknown person or group ends the call with HTTP 204 and no body, and nothing
				// is exported.
				response.setStatus(HttpStatus.NO_CONTENT.value());
				return;
			}
		}
		UserGroup group = null;
		if (group_id > 0) {
			group = userGroupService.getUserGroup(customer, group_id);
			if (group == null) {
				response.setStatus(HttpStatus.NO_CONTENT.value());
				return;
			}
		}

		List<ImportDataType> importDataTypes = new ArrayList<>();
		for (String datatype : datatypes) {
			importDataTypes.add(ImportDataType.valueOf(datatype));
		}
		if (importDataTypes.contains(ImportDataType.PERSON)) {
			// DESIGNATION is appended at the end here, unlike the FTP import, which puts it first.
			importDataTypes.add(ImportDataType.DESIGNATION);
		}
		getRequestHandler(auth).exportData(auth, importDataTypes, response, password, person, eventlogs_from, group);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/export_selected/ftp")
	public NCheckResponse<Void> exportSelectedDataToFTP(@RequestBody String password,
														@RequestParam("ftp_host") String ftpHost,
														@RequestParam("datatypes") String[] datatypes,
														@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
														@RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
														@RequestParam(name = "eventlogs_from", required = false) String eventlogs_from,
														@RequestParam("ftp_username") String ftpUsername,
														@RequestParam("ftp_password") String ftpPassword,
														@RequestParam("ftp_location") String ftpLocation,
														Authentication auth) {

		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person person = null;
		// Here 0 is a real person id that gets looked up. Only negative values, including the
		// default -1, mean "no person".
		if (person_id >= 0) {
			person = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (person == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
			}
		}

		UserGroup group = null;
		if (group_id > 0) {
			group = userGroupService.getUserGroup(customer, group_id);
			if (group == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}

		List<ImportDataType> importDataTypes = new ArrayList<>();
		for (String datatype : datatypes) {
			importDataTypes.add(ImportDataType.valueOf(datatype));
		}
		if (importDataTypes.contains(ImportDataType.PERSON)) {
			importDataTypes.add(ImportDataType.DESIGNATION);
		}
		NCheckResponse<Void> retVal = getRequestHandler(auth).exportData(auth, importDataTypes, password, person, eventlogs_from, group, ftpHost, ftpUsername, ftpPassword, ftpLocation);
		// The export is audited only when the handler reports SUCCESS.
		if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
			auditLogService.exportAction();
		}
		return retVal;
	}

}
