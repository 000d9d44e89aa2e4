/*
 * Serves a REST API under /api/ncheck for devices that sign in through OAuth2: lookup, upsert and
 * deletion of persons, enrollment and removal of biometrics, reading and changing attendance
 * events, and paged work-hour and absence reports. Every handler first resolves the calling Device
 * from the Authentication and stops with DEVICE_NOT_REGISTERED when none is found. It then limits
 * all work to that device's customer and, where one is set, its assigned user group. Persons are
 * found by employee code and checked with isInGroup before any read, change or delete. Outcomes
 * are returned as NCheckResponse status codes with messages instead of thrown exceptions, and the
 * controller keeps no state beyond its injected services.
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.bo.view.report.api.NCheckReportView;
import com.pelnenor.ncheck.bo.view.thirdparty.BiometricView;
import com.pelnenor.ncheck.bo.view.thirdparty.EventView;
import com.pelnenor.ncheck.bo.view.thirdparty.UserView;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.DataSyncService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.bean.DataSyncServiceBean;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handlers share no request state; each call re-derives customer and group from the device, so two
 * devices of the same customer may see different persons depending on their assigned groups.
 */
@RestController
@RequestMapping("/api/ncheck")
public class NCheckApiController
{
	@Autowired
	private PersonService personService;

	/**
	 * Maps the authenticated principal to its registered Device; every endpoint depends on this
	 * lookup for tenant and group scoping.
	 */
	@Autowired
	private OAuth2UserService oAuth2UserService;

	@Autowired
	private DeviceService deviceService;

	@Autowired
	private DataSyncService dataSyncService;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private EventService eventService;

	@Autowired
	private UserGroupService userGroupService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private ReportService reportService;

	/**
	 * Read only by the biometric enrollment endpoint, for the VERIFY_ON_ID_FAIL customer setting.
	 */
	@Autowired
	private SettingsService settingsService;

	/**
	 * A code that does not exist and a code that exists outside the device's group both get
	 * USER_NOT_AVAILABLE with the same message, so the response does not show whether the person
	 * exists elsewhere in the customer.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/user")
	public NCheckResponse<UserView> getPerson(@RequestParam(value = "code") String code, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Customer customer = device.getCustomer();

		Person existingPerson = personService.getPerson(code, customer, false);
		if (existingPerson == null)
		{
			return new NCheckResponse<UserView>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found");
		}
		// Group scoping comes from the device; how a device with no assigned group is treated is
		// decided entirely by isInGroup.
		if (!userGroupService.isInGroup(device.getAssignedGroup(), existingPerson))
		{
			return new NCheckResponse<UserView>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found");
		}
		return new NCheckResponse<UserView>(personService.getUserView(existingPerson),
				NCheckResponseStatus.SUCCESS, "Successfully get the person");
	}

	/**
	 * Every filter is optional: with no code the event service gets a null person and queries the
	 * whole customer/group scope, and a missing or empty from/to leaves that bound null.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/event")
	public NCheckResponse<List<EventView>> getEvents(@RequestParam(value = "code", required = false) String code,
			@RequestParam(value = "from", required = false) String from,
			@RequestParam(value = "to", required = false) String to,
			@RequestParam(value = "timeZone", required = false, defaultValue = "0") int timeZone,
			@RequestParam(value = "isupdatedtime", required = false, defaultValue = "false") boolean isupdatedtime,
			Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Customer customer = device.getCustomer();
		UserGroup assignedGroup = device.getAssignedGroup();
		Person existingPerson = null;

		// An empty code is treated the same as an absent one, so "?code=" returns events for
		// everyone in scope, not an error.
		if (code != null && !code.isEmpty())
		{
			existingPerson = personService.getPerson(code, customer, false);
			if (existingPerson == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found");
			}
			if (!userGroupService.isInGroup(device.getAssignedGroup(), existingPerson))
			{
				return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found");
			}
		}

		try
		{
			Date start = null;
			Date end = null;
			// Each bound is parsed in YMD_HMSS_FORMAT2 and then shifted by the timeZone parameter
			// through getUTCTime, so callers send local times plus an offset; with the default 0
			// the parsed value is passed on as is.
			if (from != null && !from.isEmpty())
			{
				start = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, from), timeZone);
			}

			if (to != null && !to.isEmpty())
			{
				end = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, to), timeZone);
			}

			return new NCheckResponse<>(eventService.getAttendanceEventView(customer, assignedGroup, existingPerson,
					start, end, isupdatedtime), NCheckResponseStatus.SUCCESS, "Successfully get the event logs");
		} catch (ParseException ex)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
		}
	}

	/**
	 * Dates are plain YMD_FORMAT days with no time-zone shift; paging parameters are one-based and
	 * optional, and groupcodes narrows the report only for devices without an assigned group.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/report/workhour")
	public NCheckResponse<PageData<NCheckReportView>> getWorkHours(@RequestParam(value = "from") String from,
			@RequestParam(value = "to") String to,
			@RequestParam(value = "grouptype") WorkHourGroupType groupType,
			@RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
			@RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
			@RequestParam(value = "shiftname", required = false, defaultValue = "") String shiftName,
			@RequestParam(value = "defaultshift", required = false, defaultValue = "false") boolean defaultShift,
			@RequestParam(value = "groupcodes", required = false, defaultValue = "") List<String> groupCodes,
			Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Customer customer = device.getCustomer();
		UserGroup assignedGroup = device.getAssignedGroup();
		Task task = null;
		// An empty shift name means no task filter; a non-empty name that matches no task for this
		// customer fails the request instead of being ignored.
		if (!shiftName.isEmpty())
		{
			task = taskService.getTask(shiftName, customer);
			if (task == null)
			{
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid task id");
			}
		}

		// A group-bound device may not choose groups itself, so any explicit group codes are
		// rejected rather than intersected with the assigned group.
		if (assignedGroup != null && !groupCodes.isEmpty())
		{
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user group codes id");
		}

		// A set, so a repeated group code adds that group once; it stays empty when the device has
		// no group and no codes were given, and the report service decides what that empty scope
		// means.
		Set<UserGroup> selectedGroups = new HashSet<>();

		if (!groupCodes.isEmpty())
		{
			// The loop is all-or-nothing: the first unknown code returns INVALID_PARAMETERS naming
			// that code, and no report is built.
			for (String groupCode : groupCodes)
			{
				UserGroup userGroup = userGroupService.getUserGroup(customer, groupCode);
				if (userGroup == null)
				{
					return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS,
							"Invalid user group code : " + groupCode);
				}

				selectedGroups.add(userGroup);
			}
		} else
		{
			if (assignedGroup != null)
			{
				selectedGroups.add(assignedGroup);
			}
		}

		try
		{
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
			// Either paging value below 1 turns paging off by asking for one page as large as
			// possible; for example pagenumber=2 with pagesize=0 becomes page 1 of size
			// Integer.MAX_VALUE.
			if (pagesize < 1 || pagenumber < 1)
			{
				pagesize = Integer.MAX_VALUE;
				pagenumber = 1;
			}
			// PageRequest counts pages from zero while the API counts from one, so pagenumber=3,
			// pagesize=20 becomes index 2 and covers rows 40 to 59.
			PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
			PageData<ReportView> workHourReport = reportService.getWorkHourReportWithCustomData(customer, selectedGroups,
					null, groupType, start, end, task, defaultShift, pageRequest);
			List<NCheckReportView> ncheckReport = new ArrayList<>();
			// The result wrapper holds the same list object that the loop below fills, and copies
			// the page number, page size and total pages straight from the service result.
			PageData<NCheckReportView> ncheckWorkhourReport = new PageData<>(ncheckReport,
					workHourReport.getPageNumber(), workHourReport.getPageSize(), workHourReport.getTotalPages());
			// A null data list from the service gives an empty but still successful page instead
			// of a NullPointerException.
			if (workHourReport.getData() != null)
			{
				for (ReportView reportView : workHourReport.getData())
				{
					ncheckReport.add(new NCheckReportView(reportView));
				}
			}
			return new NCheckResponse<>(ncheckWorkhourReport, NCheckResponseStatus.SUCCESS);
		} catch (ParseException ex)
		{
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	/**
	 * Follows the same shift, group-code, date and paging rules as the work-hour report; the
	 * service already returns NCheckAbsentView rows, so no per-row conversion is needed.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/report/absent")
	public NCheckResponse<PageData<NCheckAbsentView>> getAbsentReport(@RequestParam(value = "from") String from,
			@RequestParam(value = "to") String to,
			@RequestParam(value = "grouptype") WorkHourGroupType groupType,
			@RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
			@RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
			@RequestParam(value = "shiftname", required = false, defaultValue = "") String shiftName,
			@RequestParam(value = "defaultshift", required = false, defaultValue = "false") boolean defaultShift,
			@RequestParam(value = "groupcodes", required = false, defaultValue = "") List<String> groupCodes,
			Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Customer customer = device.getCustomer();
		UserGroup assignedGroup = device.getAssignedGroup();
		Task task = null;
		if (!shiftName.isEmpty())
		{
			task = taskService.getTask(shiftName, customer);
			if (task == null)
			{
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid task id");
			}
		}

		if (assignedGroup != null && !groupCodes.isEmpty())
		{
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user group codes id");
		}

		Set<UserGroup> selectedGroups = new HashSet<>();
		if (!groupCodes.isEmpty())
		{
			for (String groupCode : groupCodes)
			{
				UserGroup userGroup = userGroupService.getUserGroup(customer, groupCode);
				if (userGroup == null)
				{
					return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS,
							"Invalid user group code : " + groupCode);
				}

				selectedGroups.add(userGroup);
			}
		} else
		{
			if (assignedGroup != null)
			{
				selectedGroups.add(assignedGroup);
			}
		}

		try
		{
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
			// The same paging rule as the work-hour report applies: any value below 1 means one
			// page holding every row.
			if (pagesize < 1 || pagenumber < 1)
			{
				pagesize = Integer.MAX_VALUE;
				pagenumber = 1;
			}
			PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
			PageData<NCheckAbsentView> ncheckAbsentReport = reportService.getAbsentReportWithCustomData(customer,
					selectedGroups, null, groupType, start, end, task, defaultShift, pageRequest);
			return new NCheckResponse<>(ncheckAbsentReport, NCheckResponseStatus.SUCCESS);
		} catch (ParseException ex)
		{
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	/**
	 * The path template ends with a slash, and the person must belong to the device's customer and
	 * pass the group check before anything is removed.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/user/{code}/")
	public NCheckResponse<UserView> deletePerson(@PathVariable("code") String code, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Customer customer = device.getCustomer();

		Person existingPerson = personService.getPerson(code, customer, false);
		if (existingPerson == null)
		{
			return new NCheckResponse<UserView>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found");
		}
		if (!userGroupService.isInGroup(device.getAssignedGroup(), existingPerson))
		{
			return new NCheckResponse<UserView>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found");
		}
		// Deletion is delegated to the device service with the customer for scoping; the
		// controller does not check an outcome from this call.
		deviceService.deleteThirdPartyPerson(customer, existingPerson);

		// The returned view is built from the Person object loaded before the delete, so it shows
		// the person as it was just removed.
		return new NCheckResponse<UserView>(personService.getUserView(existingPerson),
				NCheckResponseStatus.SUCCESS, "Successfully deleted the person");
	}

	/**
	 * Acts as an upsert keyed by employee code: an unknown code creates a person, a known code in
	 * the device's scope updates that person.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/user")
	public NCheckResponse<UserView> updatePerson(@RequestBody UserView userView, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		Customer customer = device.getCustomer();

		// The trim makes a code of only spaces count as empty, but the untrimmed code is what is
		// used for the lookup below.
		if (userView.getEmployeeCode() == null || userView.getEmployeeCode().trim().isEmpty())
		{
			return new NCheckResponse<UserView>(NCheckResponseStatus.INVALID_EMPCODE, "Employee code cannot be empty");
		}

		Person existingPerson = personService.getPerson(userView.getEmployeeCode(), customer, false);
		// Only an existing person outside the device's group is rejected here; a code with no
		// match goes on to the create path.
		if (existingPerson != null && !userGroupService.isInGroup(device.getAssignedGroup(), existingPerson))
		{
			return new NCheckResponse<UserView>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found");
		}
		// Builds the person to save by applying the request view onto the existing record, or onto
		// a new one when existingPerson is null.
		Person newPerson = personService.getPersonFromUserView(userView, existingPerson, customer);
		// Each known validation status gets its own message and any other non-success status gets
		// a generic one; nothing is synced until validation returns SUCCESS.
		NCheckResponseStatus validationStatus = personService.validateFields(newPerson, customer);
		if (validationStatus != NCheckResponseStatus.SUCCESS)
		{
			if (validationStatus == NCheckResponseStatus.INVALID_EMAIL)
			{
				return new NCheckResponse<UserView>(validationStatus, "Email address is invalid");
			} else if (validationStatus == NCheckResponseStatus.FIRST_NAME_EMPTY)
			{
				return new NCheckResponse<UserView>(validationStatus, "First name is empty");
			} else if (validationStatus == NCheckResponseStatus.LAST_NAME_EMPTY)
			{
				return new NCheckResponse<UserView>(validationStatus, "Last name is empty");
			} else if (validationStatus == NCheckResponseStatus.INVALID_EMPCODE)
			{
				return new NCheckResponse<UserView>(validationStatus, "Employee code is already used");
			} else if (validationStatus == NCheckResponseStatus.USER_NOT_AVAILABLE)
			{
				return new NCheckResponse<UserView>(validationStatus, "User is not found");
			} else
			{
				return new NCheckResponse<UserView>(validationStatus, "Invalid fields! Check the user details");
			}
		}

		// The synced person replaces newPerson because the membership step below needs the
		// instance returned by the sync.
		newPerson = dataSyncService.syncPerson(customer, newPerson, DataSyncServiceBean.SyncType.ANY, false, false, false);
		// Only group-bound devices add a new person to a group; an update (already checked to be in
		// the group) and other devices leave memberships untouched.
		if (device.getAssignedGroup() != null && existingPerson == null)
		{
			userGroupService.addMembership(customer, device.getAssignedGroup(), newPerson);
		}
		// The response echoes the request's UserView, not a view built from the synced person, so
		// values set on the server during sync are not returned.
		return new NCheckResponse<>(userView, NCheckResponseStatus.SUCCESS, "Successfully updated the person");
	}

	/**
	 * Removes every stored biometric for the person at once; any result other than
	 * AuthenticationError.OK is reported only as DELETE_ERROR, without the specific error.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/biometric/{code}/")
	public NCheckResponse<Void> deleteBiometric(@PathVariable("code") String code, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		Person existingPerson = personService.getPerson(code, device.getCustomer(), false);
		if (existingPerson == null)
		{
			return new NCheckResponse<Void>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found");
		}
		if (!userGroupService.isInGroup(device.getAssignedGroup(), existingPerson))
		{
			return new NCheckResponse<Void>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found");
		}
		AuthenticationError response = authenticationService.deleteAll(device.getCustomer(), existingPerson);

		if (response != AuthenticationError.OK)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DELETE_ERROR, "Failed to delete biometrics for person");
		}

		return new NCheckResponse<>(NCheckResponseStatus.SUCCESS, "Successfully deleted all biometrics for person");
	}

	/**
	 * Enrolls each submitted biometric separately and returns one inner response per item in
	 * request order; the outer status is SUCCESS even when some or all items fail.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/biometric")
	public NCheckResponse<List<NCheckResponse<AuthenticationError>>> updateBiometricForPerson(
			@RequestBody List<BiometricView> biometricList, @RequestParam(value = "code") String code,
			@RequestParam(value = "duplicateCheck", required = false, defaultValue = "true") boolean duplicateCheck,
			Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		// An empty body is rejected before the person lookup, so INVALID_PARAMETERS takes
		// precedence over USER_NOT_AVAILABLE.
		if (biometricList.isEmpty())
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid data is found");
		}

		Person existingPerson = personService.getPerson(code, device.getCustomer(), false);
		if (existingPerson == null || !userGroupService.isInGroup(device.getAssignedGroup(), existingPerson))
		{
			return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "User not found");
		}

		// The duplicate check stays on only if the client asks for it and VERIFY_ON_ID_FAIL is not
		// "true"; a missing setting parses as false through Boolean.parseBoolean, so the request
		// value is kept.
		duplicateCheck = !Boolean.parseBoolean(settingsService.getCustomerSettings(device.getCustomer(), SettingsKey.VERIFY_ON_ID_FAIL))
				&& duplicateCheck;

		List<NCheckResponse<AuthenticationError>> responses = new ArrayList<NCheckResponse<AuthenticationError>>();
		for (BiometricView bv : biometricList)
		{
			AuthenticationData data = new AuthenticationData();
			// The modality string must match a BiometricType constant name exactly, including
			// case; any other value makes valueOf throw IllegalArgumentException instead of adding
			// a per-item failure.
			data.setModality(BiometricType.valueOf(bv.getModality()));
			data.setRawData(bv.getImage());
			data.setTemplateData(bv.getTemplate());
			// Image and template are both passed to enroll, so either one may be null depending on
			// what the client sends.
			IdentificationData iData = new IdentificationData(bv.getImage(), bv.getTemplate());
			AuthenticationResult<AuthenticationData> authenticationResult = authenticationService
					.enroll(device.getCustomer(), iData, BiometricType.valueOf(bv.getModality()), existingPerson,
							duplicateCheck);
			// Only OK and EXTRACTION_ERROR get their own statuses; any other enrollment error
			// becomes ENROLL_FAILED, and the raw AuthenticationError stays in each item's data.
			switch (authenticationResult.getStatus())
			{
				case OK:
					responses.add(new NCheckResponse<>(authenticationResult.getStatus(), NCheckResponseStatus.SUCCESS, "Successfully Enrolled"));
					break;
				case EXTRACTION_ERROR:
					responses.add(new NCheckResponse<>(authenticationResult.getStatus(), NCheckResponseStatus.FAILED_TO_EXTRACT, "Failed to Extract"));
					break;
				default:
					responses.add(new NCheckResponse<>(authenticationResult.getStatus(), NCheckResponseStatus.ENROLL_FAILED, "Failed to enroll"));
			}
		}

		return new NCheckResponse<>(responses, NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Deletion and group scoping of each event are done by the event service, which returns one
	 * response per submitted event; the outer SUCCESS only means the batch was accepted.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/event")
	public NCheckResponse<List<NCheckResponse<EventView>>> deleteEventlog(@RequestBody List<EventView> eventList,
			Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		if (eventList.isEmpty())
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid data is found");
		}
		return new NCheckResponse<>(eventService.deleteEvents(device.getCustomer(), eventList, device.getAssignedGroup()),
				NCheckResponseStatus.SUCCESS, "Deleting events successful");
	}

	/**
	 * Same contract as event deletion: the device's customer and assigned group bound the update,
	 * and each event's own outcome is in the returned list.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/event")
	public NCheckResponse<List<NCheckResponse<EventView>>> updateEventlog(@RequestBody List<EventView> eventList,
			Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		if (eventList.isEmpty())
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid data is found");
		}

		return new NCheckResponse<>(eventService.updateEventlog(device.getCustomer(), eventList, device.getAssignedGroup()),
				NCheckResponseStatus.SUCCESS, "Successfully updated event logs");
	}

}
