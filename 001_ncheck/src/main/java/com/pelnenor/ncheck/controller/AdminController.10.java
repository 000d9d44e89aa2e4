package com.pelnenor.ncheck.controller;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;
import com.pelnenor.ncheck.bo.TemplateDataObjectType;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.view.DeviceView;
import com.pelnenor.ncheck.bo.view.RegisterDeviceView;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookEmployeeSyncStatus;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookSyncEmployee;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every endpoint is served under both /web/admin and /api/admin, and each one requires ROLE_ADMIN.
 */
@RestController
@RequestMapping({"/web/admin", "/api/admin"})
@Secured("ROLE_ADMIN")
public class AdminController extends AdminAuditorController {

	private static final String TAG = AdminController.class.getSimpleName();

	@Autowired
	private OAuth2UserService oAuth2UserService;

	@Autowired
	private PersonService personService;

	@Autowired
	private DeviceService deviceService;

	@Autowired
	private UserGroupService userGroupService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private VisitService visitService;

	@Autowired
	private CustomerService customerService;

	@RequestMapping(method = RequestMethod.DELETE, value = "/templatedata/{dataId}")
	public NCheckResponse<Void> deleteTemplateData(@PathVariable long dataId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		TemplateData templateData = customerService.getTemplateData(customer, dataId);
		// No template data for this id and customer means nothing is deleted.
		if (templateData == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}

		customerService.deleteTemplateData(customer, templateData);

		return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/template/data", consumes = {"application/json", "multipart/form-data"})
	public NCheckResponse<Void> updateTemplateData(@RequestPart("templatedata") TemplateData templateData,
	                                               @RequestPart("attach") List<MultipartFile> attachFiles, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Map<String, byte[]> attachmentFiles = new HashMap<>();
		// collect the content of all uploaded attachment files by file name
		for (MultipartFile multipartFile : attachFiles) {
			try {
				// Parts are keyed by original file name, so when two parts share a name only the
				// last one's content is kept.
				attachmentFiles.put(multipartFile.getOriginalFilename(), multipartFile.getBytes());
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "Cannot get the attachment content!", ex);
				// One unreadable part rejects the whole request before any template data or
				// attachment is written.
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}

		if (templateData.getTemplateDataId() != null) {
			// Looked up together with the caller's customer. An id with no match rejects the
			// request before anything is saved.
			TemplateData existingData = customerService.getTemplateData(customer, templateData.getTemplateDataId().longValue());
			if (existingData == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
			// set properties those are hidden in json
			templateData.setCustomer(customer);
			templateData.setCreatedAt(existingData.getCreatedAt()); // keep original created time
			templateData.setModifiedAt(existingData.getModifiedAt());
		}

		// Checked after the existing-data lookup but before any write, so a rejected request
		// changes nothing.
		if (templateData.getTemplate() == null || templateData.getObjectType() == null || templateData.getObjectId() == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}

		// Computed before the update call below replaces templateData, so it reflects whether the
		// request carried an id. It picks the add or the update notification event.
		boolean newTemplateData = templateData.getTemplateDataId() == null;

		// Both lists are read from the request object because templateData is replaced by the
		// service's return value on the next line.
		List<TemplateDataAttachment> attachments = templateData.getTemplateDataAttachmentList();
		List<TemplateDataAttachment> deletedAttachments = templateData.getDeletedTemplateDataAttachmentList();

		templateData = customerService.updateTemplateData(customer, templateData);

		if (attachments != null && !attachments.isEmpty()) {
			// fill templateData attachment data with the uploaded content
			for (TemplateDataAttachment templateDataAttachment : attachments) {
				// A listed attachment whose file name matched no uploaded part gets null data
				// here.
				templateDataAttachment.setData(attachmentFiles.get(templateDataAttachment.getFileName()));
			}
			// TemplateDataAttachment list for data created
			customerService.addTemplateDataAttachments(customer, templateData, attachments);
		}

		// Delete attachments from customer
		if (deletedAttachments != null && !deletedAttachments.isEmpty()) {
			customerService.deleteTemplateDataAttachments(customer, templateData, deletedAttachments);
		}

		// If the templateData is created on an appointment, schedule the notification according to NotificationConfiguration settings
		if (templateData.getObjectType() == TemplateDataObjectType.APPOINTMENT) {
			// get the configurations that are triggered on visit note events
			List<RosterNotificationConfiguration> notificationConfigurations = new ArrayList<>();
			// get the appointment to reach its attendant roster
			VisitAppointment visitAppointment = visitService.getVisitAppointments(templateData.getObjectId(), customer);
			// Without an appointment or an attendant roster item the list stays empty, and no
			// notification is scheduled.
			if (visitAppointment != null && visitAppointment.getAttendantRosterItem() != null) {
				Roster roster = visitAppointment.getAttendantRosterItem().getRoster();

				if (newTemplateData) {
					// new templateData created
					notificationConfigurations.addAll(taskService.getNotificationConfigurations(roster, RosterNotificationConfiguration.EventType.ON_VISIT_NOTE_ADD));
				} else {
					// existed templateData is updated
					notificationConfigurations.addAll(taskService.getNotificationConfigurations(roster, RosterNotificationConfiguration.EventType.ON_VISIT_NOTE_UPDATE));
				}
			}

			// schedule the notificationBody sending of each configuration
			for (RosterNotificationConfiguration notificationConfiguration : notificationConfigurations) {
				// Null entries in the returned configurations are skipped.
				if (notificationConfiguration != null) {
					// SendTimeStrategy of the configuration on eventType of the notification
					Date sendAt = visitService.generateScheduleNotificationTime(visitAppointment,
							notificationConfiguration.getEventType(),
							notificationConfiguration.getSendTimeStrategy());

					visitService.scheduleSendAppointmentNotification(visitAppointment,
							NotificationMessage.NotificationType.VISIT_NOTE,
							templateData, notificationConfiguration.getNotificationRecipients(), sendAt);
				}
			}
		}
		return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/log")
	public NCheckResponse<Object> logError(@RequestParam(required = false, name = "type", defaultValue = "log") String type, @RequestBody String message) {
		// Messages are written under the "UI Exceptions" tag and prefixed with the type, which
		// defaults to "log". For example, "error: msg".
		LoggerUtil.log("UI Exceptions", type + ": " + message);
		return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Issue is logged!");
	}


	@RequestMapping(method = RequestMethod.POST, value = "util/invitation_email")
	public NCheckResponse<Void> sendInvitationEmail(@RequestBody List<Long> personIds,
	                                                @RequestParam(value = "send_token", required = false, defaultValue = "false") boolean send_token, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		List<Person> newUsers = new ArrayList<>();
		// Any id that is unknown or belongs to a deleted person aborts the whole request, so no
		// one receives an invitation. An empty id list reaches the handler as an empty list.
		for (Long personId : personIds) {
			Person person = personService.getNotDeletedPersonByPersonId(customer, personId);
			if (person == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
			}
			newUsers.add(person);
		}
		return getRequestHandler(auth).sendInvitationEmail(auth, newUsers, send_token);
	}

	// create a device for third party
	@RequestMapping(method = RequestMethod.POST, value = "/create_device/{group_id}")
	public NCheckResponse<DeviceView> createDeviceForThirdPart(@PathVariable long group_id, @RequestParam(name = "description") String description,
	                                                           @RequestParam(name = "admin", required = false, defaultValue = "false") boolean admin, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
		// registers the new third party device
		RegisterDeviceView registerStatus = deviceService.registerDeviceForThirdParty(customer, description, existingUserGroup, admin);

		DeviceView deviceStatus = deviceService.initializeRegistrationStatus(registerStatus.getDevice(), customer);

		// The username and password come from the registration result and are put into the
		// returned view.
		deviceStatus.setDeviceUsername(registerStatus.getUsername());
		deviceStatus.setDevicePassword(registerStatus.getPassword());

		// The response status depends on the device's registered flag. The view with its
		// credentials is returned in both cases.
		if (deviceStatus.getDevice() != null && deviceStatus.getDevice().isRegistered()) {
			return new NCheckResponse<>(deviceStatus, NCheckResponseStatus.SUCCESS, "Register device  is OK");
		} else {
			return new NCheckResponse<>(deviceStatus, NCheckResponseStatus.DEVICE_NOT_REGISTERED,
					"Failed to Register device.");
		}
	}

	// Changes the device password based on the device_id and new password
	@RequestMapping(method = RequestMethod.POST, value = "/device/{device_id}/change_password/{password}")
	public NCheckResponse<DeviceView> changeThirdPartyPassword(@PathVariable long device_id, @PathVariable String password, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// get the device with current customer and device id
		Device existingDevice = deviceService.getCustomerDevice(customer, device_id);
		if (existingDevice == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Invalid device id");
		} else if (existingDevice.getThirdpartyAccess() == Device.ThirdParty.NONE) {
			return new NCheckResponse<>(null, NCheckResponseStatus.NOT_A_THIRD_PARTY_CLIENT, "Not a third party client");
		}

		// changes the password for third party devices
		RegisterDeviceView registerStatus = deviceService.changePassword(customer, existingDevice, password);
		// get the changed password to deviceStatus
		DeviceView deviceStatus = deviceService.initializeRegistrationStatus(registerStatus.getDevice(), customer);
		deviceStatus.setDeviceUsername(registerStatus.getUsername());
		deviceStatus.setDevicePassword(registerStatus.getPassword());
		return new NCheckResponse<>(deviceStatus, NCheckResponseStatus.SUCCESS, "Password changed successfully");
	}

	@PostMapping("/quickbook/eventlogs/export")
	public NCheckResponse<String> syncEventlogsToQuickbook(@RequestParam(name = "update_after", required = false) String updateAfter
			, @RequestParam(name = "update_to", required = false) String updateTo
			, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// Only one QUICKBOOK_EVENTLOG_SYNC job may be pending per customer. A second request
		// returns IN_PROGRESS without starting another.
		if (customerService.hasPendingCustomerJobs(customer, CustomerJob.CustomerJobType.QUICKBOOK_EVENTLOG_SYNC)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.IN_PROGRESS);
		}

		// A missing or empty update_after leaves the bound null. A value that fails to parse is
		// logged and also left null.
		Date from = null;
		if (updateAfter != null && !updateAfter.isEmpty()) {
			try {
				from = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, updateAfter);
			} catch (ParseException e) {
				LoggerUtil.logError(TAG, "Invalid date: Get Quickbook Person; ", e);
			}
		}

		// Same rule as the lower bound. A missing, empty or unparsable update_to stays null.
		Date to = null;
		if (updateTo != null && !updateTo.isEmpty()) {
			try {
				to = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, updateTo);
			} catch (ParseException e) {
				LoggerUtil.logError(TAG, "Invalid date: Get Quickbook Person; ", e);
			}
		}

		return getRequestHandler(auth).syncQuickbookEventlogs(from, to, null, auth);
	}

	@PostMapping("/quickbook/person/import")
	public NCheckResponse<QuickbookEmployeeSyncStatus> getQuickbookEmployees(@RequestBody List<QuickbookSyncEmployee> employees, Authentication auth) {
		return getRequestHandler(auth).syncQuickbookPersons(employees, auth);
	}

	// ------------------------------------------------------------------------------
	// Quickbook methods ends
	// ------------------------------------------------------------------------------

	@PostMapping("/job/{jobId}/cancel")
	public NCheckResponse<Boolean> cancelJob(@PathVariable String jobId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		CustomerJob customerJob = customerService.getCustomerJob(customer, jobId);
		// Only job types in ADMIN_JOBS can be cancelled here. Unknown ids and other job types get
		// INVALID_PARAMETERS.
		if (customerJob == null || !CustomerJob.CustomerJobType.ADMIN_JOBS.contains(customerJob.getCustomerJobType())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS);
		}
		return getRequestHandler(auth).cancelJob(customerJob, auth);
	}
}
