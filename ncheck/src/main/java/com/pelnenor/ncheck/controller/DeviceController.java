/*
 * Serves the REST calls that attendance devices make, always starting from the Device that
 * oAuth2UserService resolves from the caller's Authentication. Most handlers then branch on
 * whether that device has an assigned person (a personal device) or only an assigned group (a
 * shared device). Biometric attendance runs along a chain: identifyReport builds an
 * AttendanceEventData and hands it to matchValidateAndRecord, which identifies the person, then
 * validateAndRecord checks blocking, device ownership and location, then recordEvent applies the
 * duplicate window and writes the Eventlog. The report endpoint joins that chain at
 * validateAndRecord, while verifyReport repeats the same steps inline for one known person. Failed
 * attempts are stored as UnIdentifiedEventLog entries through authenticationService. The
 * controller holds no mutable state of its own, and three exception handlers turn uncaught
 * exceptions into NCheckResponse statuses.
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.bo.EventReport;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.LocationSource;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.WorkHourSummary;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.AttendanceEventData;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.DeviceRegistrationStatus;
import com.pelnenor.ncheck.bo.view.GroupView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.IdentifiedPersonView;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.PersonStatus;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.LicenseService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.bean.EventServiceBean;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.service.view.LocationRestrictionView;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Both path prefixes map to the same handler set, so every endpoint below answers under
 * /api/device and under /web/device. The injected fields are the only instance state, so
 * concurrent requests share nothing held by this class.
 */
@RestController
@RequestMapping({"/api/device", "/web/device"})
public class DeviceController {

	// Tag passed as the first argument to each LoggerUtil call in this class.
	private static final String TAG = DeviceController.class.getSimpleName();

	// 2 * 1024 * 1024 = 2,097,152 bytes. The upload handlers reject an image only when its length
	// is strictly greater than this value, so an image of exactly 2,097,152 bytes is accepted.
	private static final int MAX_IMAGE_SIZE = 2 * 1024 * 1024;

	// Collaborators injected by Spring. The controller coordinates them and keeps no state of its
	// own between requests.
	@Autowired
	private CustomerService       customerService;
	@Autowired
	private AuthenticationService authenticationService;
	@Autowired
	private EventService          eventService;
	@Autowired
	private ReportService         reportService;
	@Autowired
	private OAuth2UserService     oAuth2UserService;
	@Autowired
	private SettingsService       settingsService;
	@Autowired
	private PersonService         personService;
	@Autowired
	private UserGroupService      groupService;
	@Autowired
	private DeviceService         deviceService;
	@Autowired
	private CustomerPlanService   customerPlanService;
	@Autowired
	private LicenseService        licenseService;
	@Autowired
	private LocationService       locationService;
	@Autowired
	private TaskService           taskService;

	// Identifies the person behind each entry of registrationData, then hands the agreed person to
	// validateAndRecord. Any status other than OK ends the request at once with the matching
	// NCheckResponseStatus, and most of those paths store an UnIdentifiedEventLog. When
	// verifyPerson is not null, the identified person must equal it. The only caller,
	// identifyReport, passes a one-element list and a null verifyPerson.
	private NCheckResponse<EventReport> matchValidateAndRecord(
			Customer customer,
			Person verifyPerson,
			Device device,
			AttendanceEventData eventData,
			List<EventIdData> registrationData,
			IdDataSubType idDatasubType) {

		// Holds the person from the first OK result. Every later OK result has to match it, so
		// several samples act as one combined identification.
		Person identifiedPerson = null;
		for (EventIdData data : registrationData) {

			IdentificationData idData = data.getIdentificationData();

			// The setting is read again for each entry and parsed as an int. A value that is not
			// numeric throws NumberFormatException, which handleError answers with SYSTEM_ERROR.
			int identificationFar = Integer.parseInt(settingsService.getCustomerSettings(
					customer,
					SettingsKey.RECOGNITION_ACCURACY));
			// The search is limited to the device's assigned group, so a person enrolled only in
			// another group cannot come back as OK here.
			AuthenticationResult<Person> ar = authenticationService.identify(
					customer,
					idData,
					IdDataSubType.getBiometricType(idDatasubType),
					device.getAssignedGroup(),
					identificationFar);
			switch (ar.getStatus()) {
			case OK:
				Person p = ar.getData();
				// Two entries that identify different people cancel each other. For example, entry
				// one gives person A and entry two gives person B, so the result is NO_MATCH_FOUND
				// and no unidentified log is written.
				if (identifiedPerson != null && !identifiedPerson.equals(p)) {
					return new NCheckResponse<>(null, NCheckResponseStatus.NO_MATCH_FOUND, "Person not found");
				}
				// This check is skipped when verifyPerson is null. Otherwise an OK match for
				// anyone else counts as a failed match, not as a success for the other person.
				if (verifyPerson != null && !verifyPerson.equals(p)) {
					return new NCheckResponse<>(null, NCheckResponseStatus.NO_MATCH_FOUND, "Person not found");
				}
				// Only the first match is kept. Later equal matches leave it unchanged.
				if (identifiedPerson == null) {
					identifiedPerson = p;
				}
				break;
			case USER_NOT_FOUND:
			case NO_MATCHING:
			case MULTIPLE_MATCHES_FOUND:
			// No acceptable match. The attempt is stored as UNIDENTIFIED, together with any
			// near-miss candidates, so that it can be reviewed later.
			case DUPLICATE_FOUND: {
				UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(
						customer,
						UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED,
						device,
						eventData);
				// Close matches are saved only when the result supplies a non-empty collection. A
				// null or empty collection skips the call.
				Collection<MatchingDetail> closeMatches = ar.getCloseMatches();

				if (closeMatches != null && !closeMatches.isEmpty()) {
					authenticationService.saveCloseMatchPersons(closeMatches, unidentifiedImage);
				}
				// The UnIdentifiedIdData is reassigned to the value returned by
				// updateUnidentifiedIdData, because the response and the async upload use that
				// instance's data id.
				UnIdentifiedIdData unIdentifiedIdData = new UnIdentifiedIdData();
				unIdentifiedIdData.setPeripheral(data.getPeripheral());
				unIdentifiedIdData.setIdDataSubType(idDatasubType);
				unIdentifiedIdData = authenticationService.updateUnidentifiedIdData(
						unidentifiedImage,
						unIdentifiedIdData);
				// The biometric payload is uploaded in the background, and only when a raw image
				// or a template is present. The response does not wait for that upload.
				if (data.getRawData() != null || data.getTemplateData() != null) {
					authenticationService.updateUnidentifiedEventlogDataAsync(
							customer,
							unIdentifiedIdData.getDataId(),
							data.getRawData(),
							data.getTemplateData());
				}
				// On this path the report carries the UnIdentifiedIdData data id, not the event id
				// of the saved log. The BIOMETRIC_TYPE_NOT_SUPPORTED branch below returns the
				// event id instead.
				return new NCheckResponse<>(
						new EventReport(unIdentifiedIdData.getDataId(), null),
						NCheckResponseStatus.NO_MATCH_FOUND,
						ar.getStatus().toString());
			}
			case ACTIVATION_ERROR:
			case EXTRACTION_ERROR:
			// The engine could not process the sample. The log type is FAILED_TO_EXTRACT, the
			// peripheral is set to null and close matches are not saved; otherwise the storage
			// steps are the same as the no-match branch.
			case INITIALIZING_ERROR: {
				UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer,
						UnIdentifiedEventLog.ErrorEventType.FAILED_TO_EXTRACT,
						device,
						eventData);
				UnIdentifiedIdData unIdentifiedIdData = new UnIdentifiedIdData();
				unIdentifiedIdData.setPeripheral(null);
				unIdentifiedIdData.setIdDataSubType(idDatasubType);
				unIdentifiedIdData = authenticationService.updateUnidentifiedIdData(unidentifiedImage, unIdentifiedIdData);
				if (data.getRawData() != null || data.getTemplateData() != null) {
					authenticationService.updateUnidentifiedEventlogDataAsync(
							customer,
							unIdentifiedIdData.getDataId(),
							data.getRawData(),
							data.getTemplateData());
				}
				return new NCheckResponse<>(
						new EventReport(unIdentifiedIdData.getDataId(), null),
						NCheckResponseStatus.FAILED_TO_EXTRACT,
						ar.getStatus().toString());
			}
			// Only the event log is stored here, with no UnIdentifiedIdData and no payload upload,
			// so the report holds that log's event id.
			case BIOMETRIC_TYPE_NOT_SUPPORTED: {
				UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(
						customer,
						UnIdentifiedEventLog.ErrorEventType.UNSUPPORTED_MODALITY,
						device,
						eventData);
				return new NCheckResponse<>(
						new EventReport(unidentifiedImage.getEventId(), null),
						NCheckResponseStatus.UNSUPPORTED_MODALITY,
						ar.getStatus().toString());

			}
			// A spoof result stores nothing and returns no report, only the status and its text.
			case SPOOF_DETECTED: {
				return new NCheckResponse<>(NCheckResponseStatus.SPOOF_DETECTED, ar.getStatus().toString());
			}
			// Any other status is returned as a generic ERROR carrying the raw status name, and
			// nothing is stored.
			default:
				return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, ar.getStatus().toString());
			}
		}

		// This point is reached only when every entry returned OK, because every other case
		// returns inside the loop. The first entry's identification data is passed on and later
		// supplies the thumbnail image.
		IdentificationData firstData = registrationData.get(0).getIdentificationData();
		BiometricType biometricType = IdDataSubType.getBiometricType(idDatasubType);

		// A subtype that maps to no BiometricType ends with INVALID_PARAMETERS before validation,
		// even though identification has already run.
		if (biometricType == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid biometric type "
					+ idDatasubType);
		}
		return validateAndRecord(identifiedPerson, customer, device, eventData, biometricType, firstData);
	}

	// Writes the attendance event for a person who has already been validated. First it rejects a
	// repeat inside the customer's duplicate window, then it asks eventService which task and
	// event type come next, and then it records the event. A location restriction group is
	// attached when one is supplied. An image thumbnail and a work-hour summary are added when
	// available.
	private NCheckResponse<EventReport> recordEvent(Person identifiedPerson,
			Customer customer,
			Device device,
			AttendanceEventData eventData,
			BiometricType modality,
			IdentificationData idData,
			LocationRestrictionView locationRestriction) {

		// The event time from eventData drives both the duplicate window and the choice of the
		// next task.
		Date now = eventData.getEventTime();
		Eventlog previousLog = eventService.getPreviousAttendanceLog(identifiedPerson, now);
		// The timeout is read from the person's customer settings and treated as seconds, which is
		// why the comparison below multiplies it by 1000.
		int timeout = Integer.parseInt(settingsService.getCustomerSettings(identifiedPerson.getCustomer(),
				SettingsKey.DUPLICATE_EVENT_TIMEOUT));

		// Worked example: the timeout is 60, the previous CHECKIN is at 08:00:00 and now is
		// 08:00:45. The gap is 45,000 ms, which is below 60,000, so the result is ALREADY_CHECKIN
		// and nothing is recorded. Any previous type other than CHECKIN reports ALREADY_CHECKOUT.
		// With no previous log the check is skipped.
		if (previousLog != null && (now.getTime() - previousLog.getEventTime().getTime()) < 1000 * timeout) {
			return new NCheckResponse<>(null,
					previousLog.getEventType() == EventType.CHECKIN ? NCheckResponseStatus.ALREADY_CHECKIN
							: NCheckResponseStatus.ALREADY_CHECKOUT,
					"Not allowed to make attendance before timeout");
		}
		// The previous log is passed in so that eventService can choose the next task and event
		// type from it. A null result means no task fits this time.
		EventServiceBean.NextTaskAndEvent nextTaskAndEvent = eventService.getNextTaskAndEvent(identifiedPerson,
				now,
				eventData.getEventTimeZone(),
				previousLog);

		// Having no applicable task is stored as a TASK_NOT_AVAILABLE unidentified log, and the
		// report returns that log's event id.
		if (nextTaskAndEvent == null) {
			UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(
					customer,
					UnIdentifiedEventLog.ErrorEventType.TASK_NOT_AVAILABLE,
					device,
					eventData);
			return new NCheckResponse<>(
					new EventReport(unidentifiedImage.getEventId(), null),
					NCheckResponseStatus.TASK_NOT_AVAILABLE,
					"Task not available");
		}

		// Online events always record LocationSource.NOT_AVAILABLE, EventOrigin.ONLINE and
		// EventTypeSource.AUTOMATIC. The bypass comment from eventData is stored as given, and the
		// restriction group is included only when a restriction view exists.
		Eventlog eventLog = eventService.recordEvent(nextTaskAndEvent,
				now,
				eventData.getClientEventTime(),
				eventData.getEventTimeZone(),
				identifiedPerson,
				device,
				eventData.getLat(),
				eventData.getLon(),
				eventData.getAddress(),
				LocationSource.NOT_AVAILABLE,
				EventOrigin.ONLINE,
				eventData.getBypassComment(),
				locationRestriction != null ? locationRestriction.getRestrictionGroup() : null,
				Eventlog.EventTypeSource.AUTOMATIC,
				null,
				null,
				null,
				null);

		// A thumbnail is produced only from an image. A template-only request records the event
		// with no thumbnail.
		if (idData != null && idData.getImage() != null) {
			eventService.updateThumbnailAsync(customer, eventLog, idData.getImage());
		}

		WorkHourSummary workHourSummary = null;

		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other
		// setting value leaves the summary null.
		if (Boolean.parseBoolean(settingsService.getMergedDeviceSetting(device, SettingsKey.SHOW_WORK_HOURS_CLIENT))) {
			workHourSummary = reportService.calculateWorkHourSummary(
					identifiedPerson,
					eventLog.getEventTime(),
					eventLog.getEventTimeZone().intValue());
		}
		EventReport report = new EventReport(eventLog, workHourSummary);
		return new NCheckResponse<>(report, NCheckResponseStatus.SUCCESS, "Successfully identified!");
	}

	// Runs the person-level gates before recording. A null person is stored as FAILED_TO_EXTRACT,
	// and a blocked person is refused. A personal device accepts only its assigned person and
	// checks that person's own location rules. A shared device requires membership of its group
	// and checks the group's location rules. Only when the location gate passes does control reach
	// recordEvent.
	private NCheckResponse<EventReport> validateAndRecord(Person identifiedPerson,
			Customer customer,
			Device device,
			AttendanceEventData eventData,
			BiometricType modality,
			IdentificationData idData) {

		// The report endpoint always passes a person found by id, so this branch is reached only
		// from the identification path.
		if (identifiedPerson == null) {
			UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer,
					UnIdentifiedEventLog.ErrorEventType.FAILED_TO_EXTRACT,
					device,
					eventData);
			return new NCheckResponse<>(
					new EventReport(unidentifiedImage.getEventId(), null),
					NCheckResponseStatus.FAILED_TO_EXTRACT,
					"Failed to identify");
		}

		// A blocked person is refused before any ownership or location check, and no unidentified
		// log is written.
		if (identifiedPerson.isBlocked()) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Device not registered to any person");
		}

		LocationRestrictionView locationRestriction = null;

		// On a personal device the identified person must be the assigned user. Location is then
		// checked against that person alone.
		if (device.getAssignedUser() != null) {
			if (!device.getAssignedUser().equals(identifiedPerson)) {
				return new NCheckResponse<>(null, NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Person not registerd to device");
			}

			locationRestriction = locationService.isInRestrictedLocation(
					identifiedPerson,
					eventData.getLat(),
					eventData.getLon());
		}
		else {
			// On a shared device the person must belong to the device's group. Location is then
			// checked with the group, the person and the customer.
			if (!groupService.isInGroup(device.getAssignedGroup(), identifiedPerson)) {
				return new NCheckResponse<>(null, NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Person not belongs to group");
			}
			locationRestriction = locationService.isInRestrictedLocation(
					device.getAssignedGroup(),
					identifiedPerson,
					customer,
					eventData.getLat(),
					eventData.getLon());
		}

		// The gate rejects the event when isInRestricted() is false, unless isBypassed() is true
		// and a non-empty bypass comment was sent. Example: isInRestricted false, isBypassed true,
		// comment "site visit" passes; the same case with comment "" is rejected. When
		// isInRestricted() is true the event passes whatever the comment.
		if (!locationRestriction.isInRestricted() && (!locationRestriction.isBypassed() || eventData.getBypassComment() == null ||
				eventData.getBypassComment().length() == 0)) {
			// The rejection log is stored under the person's customer, not under the customer
			// parameter.
			UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(
					identifiedPerson.getCustomer(),
					UnIdentifiedEventLog.ErrorEventType.LOCATION_RESTRICTED,
					device,
					eventData);

			return new NCheckResponse<>(
					new EventReport(unidentifiedImage.getEventId(), null),
					NCheckResponseStatus.LOCATION_RESTRICTED,
					"Person not in restricted location");
		}
		return recordEvent(identifiedPerson, customer, device, eventData, modality, idData, locationRestriction);
	}

	// Maps InternalAuthenticationServiceException from any handler in this controller to
	// DEVICE_NOT_REGISTERED after logging it.
	@ExceptionHandler({ InternalAuthenticationServiceException.class })
	public NCheckResponse<Object> authenticationErrorHandler(InternalAuthenticationServiceException ex) {
		LoggerUtil.logError(TAG, "authenticationErrorHandler", ex);
		return new NCheckResponse<Object>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered!");
	}

	// Spring chooses the most specific matching handler, so a NullPointerException lands here with
	// DEVICE_NOT_REGISTERED, not in handleError.
	@ExceptionHandler({ NullPointerException.class })
	public NCheckResponse<Object> authenticationErrorHandler(NullPointerException ex) {
		LoggerUtil.logError(TAG, "authenticationErrorHandler", ex);
		return new NCheckResponse<Object>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered!");
	}

	// Reports whether the calling device is bound to a customer. The full status comes from
	// deviceService only when a device and its customer are both present.
	@RequestMapping(method = RequestMethod.POST, value = "/check_status")
	public NCheckResponse<DeviceRegistrationStatus> checkRegistrationStatus(Authentication auth) {
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);

		// The default status says the device is not registered. Both early returns send it, so the
		// client always gets a body with registered set to false on failure.
		DeviceRegistrationStatus status = new DeviceRegistrationStatus();
		status.setRegistered(false);

		if (existingDevice == null) {
			return new NCheckResponse<>(status, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Empty device");
		}
		if (existingDevice.getCustomer() == null) {
			return new NCheckResponse<>(status, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered");
		}
		status = deviceService.getRegistrationStatus(existingDevice);
		return new NCheckResponse<>(status, NCheckResponseStatus.SUCCESS, "Device already registered");
	}

	// Returns the customer that owns the calling device. A device with no customer gets ERROR.
	@RequestMapping(method = RequestMethod.GET, value = "/customer")
	public NCheckResponse<Customer> customerInfo(Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}
		Customer customer = device.getCustomer();
		if (customer != null) {
			return new NCheckResponse<>(customer, NCheckResponseStatus.SUCCESS,
					"Get customer OK.");
		}

		return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Get group failed.");
	}

	// Enrolls the first biometric sample for the person assigned to a personal device. A shared
	// device has no assigned user and gets USER_NOT_FOUND as the payload with ERROR status.
	@Transactional
	@RequestMapping(method = RequestMethod.POST, value = "/user/biometric/{modality}")
	public NCheckResponse<AuthenticationError> enrollbiometric(
			@PathVariable BiometricType modality,
			@RequestParam(value = "imagefile", required = false) MultipartFile image,
			@RequestParam(value = "template", required = false) MultipartFile template,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		Person existingPerson = device.getAssignedUser();

		if (existingPerson == null) {
			return new NCheckResponse<>(AuthenticationError.USER_NOT_FOUND, NCheckResponseStatus.ERROR, "Invalid user.");
		}

		byte[] imageData = null;
		byte[] nTemplate = null;
		try {
			if (image != null) {
				imageData = image.getBytes();
				// A limit of 2,097,152 bytes: an image of 2,097,153 bytes or more is refused
				// before any template is read.
				if (imageData.length > 2 * 1024 * 1024) {
					return new NCheckResponse<>(null, NCheckResponseStatus.IMAGE_SIZE_EXCEEDS_LIMIT, "Image size exceed the limit (2Mb)");
				}
			}
			if (template != null) {
				nTemplate = template.getBytes();
			}
			// At least one of image and template must be present. Either one alone is enough.
			if (imageData == null && nTemplate == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No templates or images sent by client");
			}
		}
		catch (IOException e) {
			LoggerUtil.logError(TAG, "Invalid image", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
		}

		IdentificationData idData = new IdentificationData(imageData, nTemplate);
		// Enrollment happens only while the person has no authentication data at all. A person who
		// already has any gets ALREADY_HAVE_TEMPLATE and nothing is changed.
		int numberOfTemplates = authenticationService.getAuthenticationDataCount(existingPerson);

		if (numberOfTemplates == 0) {
			AuthenticationResult<AuthenticationData> ar = authenticationService.enroll(device.getCustomer(),
					idData,
					modality,
					existingPerson,
					true);

			// The AuthenticationError is always returned as the payload. Only OK and
			// BIOMETRIC_TYPE_NOT_SUPPORTED get their own response statuses; everything else
			// becomes ERROR.
			if (ar.getStatus() == AuthenticationError.OK) {
				return new NCheckResponse<>(ar.getStatus(), NCheckResponseStatus.SUCCESS, "Enrollement OK.");
			}
			else if (ar.getStatus() == AuthenticationError.BIOMETRIC_TYPE_NOT_SUPPORTED) {
				return new NCheckResponse<>(ar.getStatus(), NCheckResponseStatus.UNSUPPORTED_MODALITY, "Enrollment failed");
			}
			else {
				return new NCheckResponse<>(ar.getStatus(), NCheckResponseStatus.ERROR, "Enrollment failed");
			}
		}
		else {
			return new NCheckResponse<>(null, NCheckResponseStatus.ALREADY_HAVE_TEMPLATE, "User already has a template");
		}
	}

	/**
	 * @deprecated Please use {@link DeviceController#findEventsUser(java.lang.String, java.lang.String, int, int, java.lang.String, java.lang.String, org.springframework.security.core.Authentication)
	 * } instead.
	 */
	@Deprecated
	@RequestMapping(method = RequestMethod.GET, value = "/user/event/{from}/{to}/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Eventlog>> findEvents(@PathVariable String from,
			@PathVariable String to,
			@PathVariable int pagenumber,
			@PathVariable int pagesize,
			@RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "eventTime") String property,
			Authentication auth) {

		// The path-variable form just forwards to findEventsUser, so paging, sorting and date
		// rules are the same for both.
		return findEventsUser(from, to, pagenumber, pagesize, sort, property, auth);
	}

	// Pages through the attendance events of the personal device's assigned person between two
	// dates in YMD format, sorted by the given property and direction.
	@RequestMapping(method = RequestMethod.GET, value = "/user/event/")
	public NCheckResponse<PageData<Eventlog>> findEventsUser(
			@RequestParam(value = "from", required = true) String from,
			@RequestParam(value = "to", required = true) String to,
			@RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
			@RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
			@RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort,
			@RequestParam(value = "property", required = false, defaultValue = "eventTime") String property,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);

		if (device == null) {

			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		Person currentPerson = device.getAssignedUser();

		if (currentPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to user");
		}

		// A page number or page size below 1 turns paging off: it becomes one page of
		// Integer.MAX_VALUE rows. For example, pagenumber=-1 and pagesize=20 returns every
		// matching event on page 1.
		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		// Page numbers from the client start at 1, while PageRequest counts from 0. For example,
		// pagenumber=2 and pagesize=20 becomes PageRequest.of(1, 20), which covers rows 20 to 39.
		// Sort.Direction.fromString accepts ASC or DESC in any letter case; any other value throws
		// IllegalArgumentException, which handleError answers with SYSTEM_ERROR.
		PageRequest pageRequest = PageRequest.of(
				pagenumber - 1,
				pagesize,
				Sort.Direction.fromString(sort),
				property);

		try {
			// Either date failing to parse returns ERROR with "Invalid date format" before any
			// query runs.
			Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
			// The search is tied to the assigned person and that person's customer, so a device
			// can list only its own user's events.
			PageData<Eventlog> pageData = eventService.getEventsForCustomer(
					currentPerson.getCustomer(),
					start,
					end,
					currentPerson,
					null, null, false, pageRequest);
			return new NCheckResponse<>(pageData, NCheckResponseStatus.SUCCESS, "Success");
		}
		catch (ParseException ex) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	// Resolves the device and its assigned person only to choose the status. On success the
	// payload is always a new empty list.
	@Deprecated
	@RequestMapping(method = RequestMethod.GET, value = "/group/admin")
	public NCheckResponse<List<UserGroup>> getAdminGropus(Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);

		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");

		}
		Person currentPerson = device.getAssignedUser();
		if (currentPerson == null) {

			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Person not assigned.");
		}
		return new NCheckResponse<>(new ArrayList<UserGroup>(), NCheckResponseStatus.SUCCESS, "Get the admin groups");
	}

	// Streams the customer's logo as JPEG. When there is no device or no customer, it returns with
	// no body written.
	@RequestMapping(method = RequestMethod.GET, value = "/customer/thumbnail")
	public void getCustomerThumbnail(Authentication auth, HttpServletResponse response) {
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return;
		}
		Customer customer = device.getCustomer();
		if (customer == null) {
			return;
		}
		try {
			// The content type and no-cache headers are set before anything is written, because
			// headers cannot change once the body starts.
			response.setContentType("image/jpeg");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");

			byte[] thumbnail = customerService.getCustomerThumbnail(customer);

			if (thumbnail != null) {
				response.getOutputStream().write(thumbnail);
			}
			else {
				// A customer with no stored thumbnail gets the sample company image, so the client
				// always receives an image.
				ImageUtil.getSampleCompanyImage(response.getOutputStream());
			}
		}
		catch (IOException e) {
			LoggerUtil.logError(TAG, "Invalid image", e);
		}
	}

	// Streams the thumbnail of one event, but only when that event belongs to the person assigned
	// to the calling device. In every other case the response body stays empty.
	@RequestMapping(method = RequestMethod.GET, value = "/event/{eventlog_id}/thumbnail")
	public void getEventLogThumbnail(@PathVariable long eventlog_id, Authentication auth, HttpServletResponse response) {
		Device device = oAuth2UserService.getOAuth2Device(auth);

		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return;
		}

		Person existingPerson  = device.getAssignedUser();
		// The lookup is limited to the device's customer, so an id from another customer does not
		// resolve here.
		Eventlog eventlog = eventService.findOne(device.getCustomer(), eventlog_id);

		// The ownership test compares the event's person with the device's assigned user. If it
		// fails, no headers or body are written.
		if (eventlog != null && eventlog.getPerson().equals(existingPerson)) {
			try {
				response.setContentType("image/jpeg");
				response.setHeader("Pragma", "no-cache");
				response.setHeader("Cache-Control", "no-cache");

				byte[] thumbnail = eventService.getThumbnail(device.getCustomer(), eventlog);

				if (thumbnail != null) {
					// A stored thumbnail is resized before sending, while a missing one is
					// replaced by the sample face image.
					response.getOutputStream().write(ImageUtil.resizeImage(thumbnail));
				}
				else {
					ImageUtil.getSampleImage(BiometricType.face, response.getOutputStream());
				}
			}
			catch (IOException e) {
				LoggerUtil.logError(TAG, "Invalid image", e);
			}
		}
	}

	// Returns the group assigned to the calling device, or ERROR when it has none.
	@RequestMapping(method = RequestMethod.GET, value = "/group")
	public NCheckResponse<UserGroup> getGroup(Authentication auth) {
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}
		UserGroup currentGroup = device.getAssignedGroup();
		if (currentGroup != null) {
			return new NCheckResponse<>(currentGroup, NCheckResponseStatus.SUCCESS,
					"Get group OK.");
		}
		return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Get group failed.");
	}

	// Lists the tasks of the device's assigned group. A device with no group gets ERROR.
	@Deprecated
	@RequestMapping(method = RequestMethod.GET, value = "/group/task")
	public NCheckResponse<Set<Task>> getGroupShifts(Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}
		UserGroup currentGroup = device.getAssignedGroup();
		if (currentGroup != null) {
			Set<Task> tasks = taskService.getTasksForGroup(currentGroup);

			return new NCheckResponse<>(tasks, NCheckResponseStatus.SUCCESS,
					"Get group OK.");
		}
		return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Get group failed.");
	}

	// Pages through the employees of a shared device's group. The paging rule is the same as in
	// findEventsUser: values below 1 mean one page of Integer.MAX_VALUE, and pages count from 1.
	@RequestMapping(method = RequestMethod.GET, value = "/group/user/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Person>> getGroupUsers(@PathVariable int pagenumber,
			@PathVariable int pagesize,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		if (pagesize < 1 || pagenumber < 1) {
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}

		// Only a device with no assigned user and with a customer qualifies. A personal device, or
		// a device without a customer, gets INVALID_PARAMETERS.
		if (device.getAssignedUser() == null && device.getCustomer() != null) {
			UserGroup currentGroup = device.getAssignedGroup();

			// Converts to a 0-based page with no sort. For example, pagenumber=3 and pagesize=10
			// becomes PageRequest.of(2, 10).
			PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);

			PageData<Person> personPage = personService.searchBy(device.getCustomer(),
					null,
					currentGroup,
					false,
					Person.PersonType.EMPLOYEE,
					pageRequest);
			return new NCheckResponse<>(personPage, NCheckResponseStatus.SUCCESS,
					"Get group OK.");
		}
		return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Personal devices doesn't support!");
	}

	// Streams the small thumbnail of any non-deleted person in the device's customer, looked up by
	// id. An unknown id writes nothing.
	@RequestMapping(method = RequestMethod.GET, value = "/user/{personid}/thumbnail")
	public void getIdentifiedUserThumbnail(@PathVariable long personid,
			Authentication auth,
			HttpServletResponse response) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return;
		}
		Customer customer = device.getCustomer();
		// Looking the person up by customer and id keeps persons of other customers out of reach.
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, personid);
		if (existingPerson == null) {
			return;
		}

		// These headers are set outside the try, before the thumbnail is loaded, so they are in
		// place even when the sample image is written instead.
		response.setContentType("image/jpeg");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");

		try {
			byte[] thumbnail = personService.getSmallThumbnail(existingPerson);

			if (thumbnail != null) {
				response.getOutputStream().write(thumbnail);
			}
			else {
				ImageUtil.getSampleUserImage(response.getOutputStream());
			}
		}
		catch (IOException e) {
			LoggerUtil.logError(TAG, "Invalid image", e);
		}
	}

	// Returns the license file for the calling device. A null result from licenseService means the
	// customer may not generate licenses, and is reported as OPERATION_NOT_ALLOWED.
	@RequestMapping(method = RequestMethod.GET, value = "/license")
	public NCheckResponse<String> getLicense(Authentication auth) {

		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if (existingDevice == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}
		License license = licenseService.getLicenseForDevice(existingDevice.getCustomer(), existingDevice);

		if (license == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Customer not allowed to generate licenses");
		}
		else {
			return new NCheckResponse<>(license.getFile(), NCheckResponseStatus.SUCCESS, "License generated");
		}
	}

	// Streams the small thumbnail of the device's own assigned person, falling back to the sample
	// user image. When there is no device or no assigned user, nothing is written.
	@RequestMapping(method = RequestMethod.GET, value = "/user/thumbnail")
	public void getUserThumbnail(Authentication auth, HttpServletResponse response) {
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return;
		}
		Person existingPerson = device.getAssignedUser();
		if (existingPerson == null) {
			return;
		}

		response.setContentType("image/jpeg");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");

		try {
			byte[] thumbnail = personService.getSmallThumbnail(existingPerson);
			if (thumbnail != null) {
				response.getOutputStream().write(thumbnail);
			}
			else {
				ImageUtil.getSampleUserImage(response.getOutputStream());
			}
		}
		catch (IOException e) {
			LoggerUtil.logError(TAG, "Invalid image", e);
		}
	}

	// Returns the work-hour summary of the device's assigned person as of the current server time.
	@RequestMapping(method = RequestMethod.GET, value = "/user/report")
	public NCheckResponse<WorkHourSummary> getWorkHourSummary(
			@RequestParam(value = "timezone", required = false, defaultValue = "0") int timezone,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);

		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}
		Person currentPerson = device.getAssignedUser();
		if (currentPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid user.");
		}

		// The timezone comes from the request and defaults to 0 when absent, so clients outside
		// that zone should send it.
		WorkHourSummary workHourSummary = reportService.calculateWorkHourSummary(
				currentPerson,
				new Date(System.currentTimeMillis()),
				timezone);

		return new NCheckResponse<>(workHourSummary, NCheckResponseStatus.SUCCESS, "Success");
	}

	/**
	 * @deprecated Please use {@link DeviceController#getGroup(org.springframework.security.core.Authentication)
	 * } instead.
	 */
	@Deprecated
	@RequestMapping(method = RequestMethod.GET, value = "/group/info")
	public NCheckResponse<GroupView> groupInfo(Authentication auth) {
		// With no device, the call on the next line throws NullPointerException. The
		// NullPointerException handler answers it with DEVICE_NOT_REGISTERED.
		Device device = oAuth2UserService.getOAuth2Device(auth);

		UserGroup currentGroup = device.getAssignedGroup();
		if (currentGroup != null) {
			return new NCheckResponse<>(new GroupView(currentGroup), NCheckResponseStatus.SUCCESS, "Get group OK.");
		}
		return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Get group failed.");
	}

	// Fallback for any exception that no more specific handler claims. The exception is logged and
	// the client receives SYSTEM_ERROR with no detail.
	@ExceptionHandler(Exception.class)
	public NCheckResponse<Object> handleError(Exception ex) {
		LoggerUtil.logError(TAG, "handleError", ex);
		return new NCheckResponse<>(null, NCheckResponseStatus.SYSTEM_ERROR, "System error");
	}

	// Identifies whoever is in the uploaded sample and records their attendance. Several gates run
	// first, in order: the device must exist and have a customer, the device must not be blocked,
	// the customer's plan must not be blocked now, the time must parse, and an image or template
	// within the size limit must be present.
	@Deprecated
	@RequestMapping(method = RequestMethod.POST, value = "/identifyreport/{modality}/")
	public NCheckResponse<EventReport> identifyReport(
			@PathVariable BiometricType modality,
			@RequestParam("time") String time,
			@RequestParam("timezone") int timezone,
			@RequestParam(value = "lat", required = false, defaultValue = "1000") double lat,
			@RequestParam(value = "lon", required = false, defaultValue = "1000") double lon,
			@RequestParam(value = "address", required = false, defaultValue = "") String address,
			@RequestParam(value = "location_source", required = false, defaultValue = "NOT_AVAILABLE")
			LocationSource location_source,
			@RequestParam(value = "bypass", required = false, defaultValue = "") String bypass,
			@RequestParam(value = "imagefile", required = false) MultipartFile image,
			@RequestParam(value = "template", required = false) MultipartFile template,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}
		Customer customer = device.getCustomer();
		if (customer == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered for group!");
		}
		// A blocked device is refused before the customer plan is checked, so a blocked device
		// under a blocked customer reports ATTENDANCE_NOT_ALLOWED.
		if (device.isBlocked()) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Device not registered to any person");
		}
		if (customerPlanService.isCustomerBlockedNow(customer)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_BLOCKED, "Customer is blocked");
		}
		Date clientTime = null;
		byte[] imageData = null;
		byte[] nTemplate = null;
		try {
			// The client time uses the OLD_YMD_HMSS format. A parse failure returns
			// INVALID_TIME_FORMAT, while recordUnIdentified and verifyReport return
			// INVALID_CLIENT_TIME for the same failure.
			clientTime = DateUtil.parseDate(DateUtil.DateFormat.OLD_YMD_HMSS_FORMAT, time);
		}
		catch (ParseException e) {
			LoggerUtil.logError(TAG, "Invalid time format", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid time format");
		}

		try {
			if (image != null) {
				imageData = image.getBytes();
				if (imageData.length > 2 * 1024 * 1024) {
					return new NCheckResponse<>(null, NCheckResponseStatus.IMAGE_SIZE_EXCEEDS_LIMIT, "Image size exceed the limit (2Mb)");
				}
			}
			if (template != null) {
				nTemplate = template.getBytes();
			}

			if (imageData == null && nTemplate == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No templates or images sent by client");
			}
		}
		catch (IOException e) {
			LoggerUtil.logError(TAG, "Invalid image", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
		}

		// A fresh server Date is passed next to the parsed client time. The location source is
		// always LocationSource.NOT_AVAILABLE, and the lat, lon, address and bypass values are
		// carried through.
		AttendanceEventData eventData = new AttendanceEventData(new Date(), clientTime, timezone,
				lat, lon, address, LocationSource.NOT_AVAILABLE, bypass,
				null, null, null, null);

		// The single entry holds the raw image and the template, with no peripheral, which gives
		// matchValidateAndRecord exactly one identification pass.
		List<EventIdData> registerEventDataList = new ArrayList<>();
		EventIdData registerEventIdData = new EventIdData();
		registerEventIdData.setPeripheral(null);
		registerEventIdData.setRawData(imageData);
		registerEventIdData.setTemplateData(nTemplate);

		registerEventDataList.add(registerEventIdData);

		// A null verifyPerson makes this a pure identification: any OK match from the device's
		// group is accepted.
		return matchValidateAndRecord(customer, null,
				device, eventData, registerEventDataList,
				IdDataSubType.getRegisterEventDataSubType(modality));
	}

	// Runs identification over one image against the whole assigned group and returns the views
	// for everyone found. Nothing is recorded as attendance, and any status other than OK becomes
	// ERROR with the status name.
	@RequestMapping(method = RequestMethod.POST, value = "/identify/multi_face/{modality}/")
	public NCheckResponse<List<IdentifiedPersonView>> identifyUsersInGroup(
			@PathVariable BiometricType modality,
			@RequestParam("imagefile") MultipartFile image,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		UserGroup group = device.getAssignedGroup();

		if (device.isBlocked()) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Device not registered to any person");
		}

		Customer customer = device.getCustomer();

		if (customerPlanService.isCustomerBlockedNow(customer)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_BLOCKED, "Customer is blocked");
		}

		byte[] imageData = null;
		try {
			imageData = image.getBytes();
		}
		catch (IOException e) {
			LoggerUtil.logError(TAG, "Invalid image", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
		}

		IdentificationData data = new IdentificationData(imageData, null);
		// Only the image is sent; the template slot is null because this endpoint takes no
		// template.
		AuthenticationResult<List<IdentifiedPersonView>> ar = authenticationService.identifyGroup(
				customer,
				group,
				data);

		if (ar.getStatus() == AuthenticationError.OK) {
			return new NCheckResponse<>(ar.getData(), NCheckResponseStatus.SUCCESS, "Successfully verified!");
		}
		else {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, ar.getStatus().toString());
		}
	}

	// Older path form in which the time is part of the URL. It forwards to identifyReport with no
	// template, an empty bypass and the NOT_AVAILABLE location source.
	@Deprecated
	@RequestMapping(method = RequestMethod.POST, value = "/identifyreport/{modality}/{time}/")
	public NCheckResponse<EventReport> identifyWithReport(
			@PathVariable BiometricType modality,
			@PathVariable String time,
			@RequestParam(value = "timezone", required = false, defaultValue = "0") int timezone,
			@RequestParam(value = "lat", required = false, defaultValue = "1000") double lat,
			@RequestParam(value = "lon", required = false, defaultValue = "1000") double lon,
			@RequestParam(value = "address", required = false, defaultValue = "") String address,
			@RequestParam("imagefile") MultipartFile image,
			@RequestParam(value = "origin", required = false, defaultValue = "ONLINE") EventOrigin origin,
			Authentication auth) {

		return identifyReport(modality, time, timezone, lat, lon, address, LocationSource.NOT_AVAILABLE, "", image, null, auth);
	}

	// Stores an attempt the client could not resolve itself as an UNIDENTIFIED log, with no
	// identification or attendance. Success means only that the record was saved.
	@RequestMapping(method = RequestMethod.POST, value = "/unidentified/{modality}/")
	public NCheckResponse<Object> recordUnIdentified(@PathVariable BiometricType modality,
			@RequestParam("time") String time,
			@RequestParam("timezone") int timezone,
			@RequestParam(value = "lat", required = false, defaultValue = "1000") double lat,
			@RequestParam(value = "lon", required = false, defaultValue = "1000") double lon,
			@RequestParam(value = "address", required = false, defaultValue = "") String address,
			@RequestParam(value = "bypass", required = false, defaultValue = "") String bypass,
			@RequestParam(value = "imagefile", required = false) MultipartFile image,
			@RequestParam(value = "template", required = false) MultipartFile template,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);

		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		Customer customer = device.getCustomer();
		Date clientTime = null;

		byte[] imageData = null;
		byte[] nTemplate = null;

		try {
			// An unparseable time returns INVALID_CLIENT_TIME before the files are read.
			clientTime = DateUtil.parseDate(DateUtil.DateFormat.OLD_YMD_HMSS_FORMAT, time);
		}
		catch (ParseException e) {
			LoggerUtil.logError(TAG, "Invalid time", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CLIENT_TIME, "Invalid time format");
		}
		try {
			if (image != null) {
				imageData = image.getBytes();
				if (imageData.length > 2 * 1024 * 1024) {
					return new NCheckResponse<>(null, NCheckResponseStatus.IMAGE_SIZE_EXCEEDS_LIMIT, "Image size exceed the limit (2Mb)");
				}
			}

			if (template != null) {
				nTemplate = template.getBytes();
			}

			if (imageData == null && nTemplate == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No templates or images sent by client");
			}
		}
		catch (IOException e) {
			LoggerUtil.logError(TAG, "Invalid image", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
		}

		IdentificationData idData = new IdentificationData(imageData, nTemplate);
		// The log is stamped with the client's time and timezone, not a server time, since there
		// is no event for it to join.
		authenticationService.saveUnIdentified(
				customer,
				UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED,
				idData,
				device,
				clientTime,
				timezone,
				lat,
				lon,
				address);

		return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Unidentified record stored to database");
	}

	// Records attendance for a person chosen by id, with no biometric matching. The device and
	// plan gates match identifyReport, and the person then goes through validateAndRecord, so
	// blocking, device ownership, group membership and location rules still apply.
	@RequestMapping(method = RequestMethod.POST, value = "/report/")
	public NCheckResponse<EventReport> report(@RequestParam("personId") long personId,
			@RequestParam("time") String time,
			@RequestParam("timezone") int timezone,
			@RequestParam(value = "lat", required = false, defaultValue = "1000") double lat,
			@RequestParam(value = "lon", required = false, defaultValue = "1000") double lon,
			@RequestParam(value = "address", required = false, defaultValue = "") String address,
			@RequestParam(value = "bypass", required = false, defaultValue = "") String bypass,
			@RequestParam(value = "imagefile", required = false) MultipartFile image,
			@RequestParam(value = "template", required = false) MultipartFile template,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);

		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		Customer customer = device.getCustomer();
		if (customer == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered for group!");
		}

		if (device.isBlocked()) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Device not registered to any person");
		}

		if (customerPlanService.isCustomerBlockedNow(customer)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_BLOCKED, "Customer is blocked");
		}

		Date clientTime = null;
		byte[] imageData = null;
		byte[] nTemplate = null;

		try {
			clientTime = DateUtil.parseDate(DateUtil.DateFormat.OLD_YMD_HMSS_FORMAT,
					time);
		}
		catch (ParseException e) {
			LoggerUtil.logError(TAG, "Invalid time format", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid time format");
		}

		// Neither file is required here. With both absent the event is still validated and
		// recorded, and recordEvent just skips the thumbnail.
		try {
			if (image != null) {
				imageData = image.getBytes();
				if (imageData.length > 2 * 1024 * 1024) {
					return new NCheckResponse<>(null, NCheckResponseStatus.IMAGE_SIZE_EXCEEDS_LIMIT, "Image size exceed the limit (2Mb)");
				}
			}
			if (template != null) {
				nTemplate = template.getBytes();
			}
		}
		catch (IOException e) {
			LoggerUtil.logError(TAG, "Invalid image", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
		}

		// Only a non-deleted person of the device's own customer can be found. Any other id
		// returns ATTENDANCE_NOT_ALLOWED.
		Person person = personService.getNotDeletedPersonByPersonId(device.getCustomer(), personId);

		if (person == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Cannot find person");
		}

		AttendanceEventData eventData = new AttendanceEventData(new Date(), clientTime, timezone,
				lat, lon, address, LocationSource.NOT_AVAILABLE, bypass,
				null, null, null, null);
		// The modality is fixed to face, and the uploaded data is wrapped only so that recordEvent
		// can take a thumbnail from it.
		return validateAndRecord(person,
				customer,
				device,
				eventData,
				BiometricType.face,
				new IdentificationData(imageData, nTemplate));
	}

	// Attaches a thumbnail to an event after it was created. The event must belong to the calling
	// device and be very recent.
	@RequestMapping(method = RequestMethod.POST, value = "/event/{event_id}/thumbnail")
	public NCheckResponse<Void> setEventThumbnail(@PathVariable long event_id,
			@RequestParam("imagefile") MultipartFile image,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null || device.getCustomer() == null) {

			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		Eventlog eventlog = eventService.findOne(device.getCustomer(), event_id);

		// The upload must come within 10,000 ms of the event's creation. Example: created at
		// 12:00:00.000, an upload at 12:00:09.500 is 9,500 ms old and accepted, while one at
		// 12:00:10.001 is 10,001 ms old and refused.
		if (eventlog == null || !eventlog.getDevice().equals(device) || System.currentTimeMillis() - eventlog.getCreatedAt().getTime() > 10000) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Save thumbnail is failed.");
		}
		byte[] imageData = null;

		if (image != null) {
			try {
				imageData = image.getBytes();
				// Unlike the async call in recordEvent, this update runs before the response is
				// returned.
				eventService.updateThumbnail(device.getCustomer(), eventlog, imageData);
				return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
			}
			catch (IOException e) {
				LoggerUtil.logError(TAG, "Invalid image for user thumbnail", e);
			}
		}
		// A missing image and an IOException both end here with the same failure response.
		return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Save thumbnail is failed.");
	}

	// Supplies the image for an unidentified attempt after the fact. The attempt's log must come
	// from the calling device, and the image is queued for background storage.
	@RequestMapping(method = RequestMethod.POST, value = "/unidentified/{event_id}/thumbnail")
	public NCheckResponse<Void> setUnIdentifiedThumbnail(@PathVariable long event_id,
			@RequestParam("imagefile") MultipartFile image,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		// The path id is handed to getUnIdentifiedIdData, so it names an UnIdentifiedIdData
		// record, not an Eventlog.
		UnIdentifiedIdData unidentifiedIdData = authenticationService.getUnIdentifiedIdData(event_id);
		if (unidentifiedIdData != null && unidentifiedIdData.getUnIdentifiedEventlog().getDevice().equals(device)) {

			if (image != null) {
				try {
					byte[] imageData = image.getBytes();
					// The image travels as raw data with a null template, and SUCCESS is returned
					// before the background update finishes.
					authenticationService.updateUnidentifiedEventlogDataAsync(
							device.getCustomer(),
							unidentifiedIdData.getDataId(),
							imageData,
							null);
					return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
				}
				catch (IOException e) {
					LoggerUtil.logError(TAG, "Invalid image for user thumbnail", e);
				}
			}
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Save thumbnail is failed.");
		}
		else {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Save thumbnail is failed.");
		}
	}

	// Replaces the thumbnail of the personal device's assigned person and returns the updated
	// person.
	@RequestMapping(method = RequestMethod.POST, value = "/user/thumbnail")
	public NCheckResponse<Person> setUserThumbnail(@RequestParam("imagefile") MultipartFile image, Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {

			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		Person existingPerson  = device.getAssignedUser();
		if (existingPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person");
		}

		byte[] imageData = null;

		if (image != null) {
			try {
				imageData = image.getBytes();
			}
			catch (IOException e) {
				LoggerUtil.logError(TAG, "Invalid image for user thumbnail", e);
				return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
			}
		}

		// With no image part, imageData stays null and is still passed to updatePersonThumbnail.
		existingPerson = personService.updatePersonThumbnail(existingPerson, imageData);
		return new NCheckResponse<>(existingPerson, NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
	}

	// Kept for old clients. It ignores every parameter and does not look up the device: each call
	// logs and returns DEVICE_NOT_REGISTERED.
	@Deprecated
	@RequestMapping(method = RequestMethod.POST, value = "/syncofflineevent/{modality}/")
	public NCheckResponse<Object> syncOfflineRecord(
			@PathVariable BiometricType modality,
			@RequestParam("time") String time,
			@RequestParam("timezone") int timezone,
			@RequestParam(value = "lat", required = false, defaultValue = "1000") double lat,
			@RequestParam(value = "lon", required = false, defaultValue = "1000") double lon,
			@RequestParam(value = "address", required = false, defaultValue = "") String address,
			@RequestParam(value = "location_source", required = false, defaultValue = "NOT_AVAILABLE")
			LocationSource location_source,
			@RequestParam(value = "bypass", required = false, defaultValue = "") String bypass,
			@RequestParam(value = "personid", required = false, defaultValue = "-1") long personId,
			@RequestParam(value = "groupid", required = false, defaultValue = "-1") long groupid,
			@RequestParam(value = "imagefile", required = false) MultipartFile image,
			@RequestParam(value = "template", required = false) MultipartFile template,
			Authentication auth) {

		LoggerUtil.log(TAG, "Offine Sync failed: Device not registered!");
		return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");

	}

	// Unregisters a personal device. A device with no assigned person is reported as not
	// registered and left unchanged.
	@RequestMapping(method = RequestMethod.POST, value = "/unregister")
	public NCheckResponse<Device> unRegisterUserDevice(Authentication auth) {
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);

		if (existingDevice == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}
		Person currentPerson = existingDevice.getAssignedUser();

		if (currentPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device is not registered.");
		}
		existingDevice = deviceService.unregisterDevice(existingDevice);
		return new NCheckResponse<>(existingDevice, NCheckResponseStatus.SUCCESS, "Device is unregistered.");
	}

	// Lets the person bound to a personal device update their own record, inside one transaction.
	@Transactional
	@RequestMapping(method = RequestMethod.POST, value = "/user")
	public NCheckResponse<Person> updateuser(@Validated @RequestBody Person person, Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {

			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		Person existingPerson  = device.getAssignedUser();
		// The posted person must equal the device's assigned user, so a device can edit only its
		// own person.
		if (existingPerson == null || person == null || !existingPerson.equals(person)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device user information is not found.");
		}
		// Values are truncated before the id is pinned to the existing person, so validation and
		// update both see the shortened fields under the stored id.
		person.truncateValues();
		person.setPersonId(existingPerson.getPersonId());

		// Any status other than SUCCESS from validation is returned to the client unchanged, and
		// no update is made.
		NCheckResponseStatus validationStatus = personService.validateFields(person, device.getCustomer());
		if (validationStatus != NCheckResponseStatus.SUCCESS) {
			return new NCheckResponse<>(null, validationStatus, "Validation failed");
		}
		existingPerson = personService.updatePerson(device.getCustomer(), person, auth);

		return new NCheckResponse<>(existingPerson, NCheckResponseStatus.SUCCESS, "User Updated.");
	}

	// Returns the person assigned to the calling device, or ERROR for a shared device.
	@RequestMapping(method = RequestMethod.GET, value = "/user")
	public NCheckResponse<Person> userInfo(Authentication auth) {
		Device device = oAuth2UserService.getOAuth2Device(auth);

		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}
		Person currentPerson = device.getAssignedUser();

		if (currentPerson != null) {
			return new NCheckResponse<>(currentPerson, NCheckResponseStatus.SUCCESS,
					"Get user OK.");
		}

		return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Get user failed.");
	}

	// Combines the assigned person's work-hour summary as of now with the type of their latest
	// attendance event.
	@RequestMapping(method = RequestMethod.GET, value = "/user/status")
	public NCheckResponse<PersonStatus> userStatus(@RequestParam(value = "timezone", required = false, defaultValue = "0") int timezone,
			Authentication auth) {
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}
		Person currentPerson = device.getAssignedUser();
		if (currentPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid user.");
		}
		PersonStatus status = new PersonStatus();
		WorkHourSummary workHourSummary = reportService.calculateWorkHourSummary(currentPerson, new Date(System.currentTimeMillis()), timezone);

		status.setWorkSummary(workHourSummary);

		// With no earlier attendance event, the event type is left unset in the status.
		Eventlog lastLog = eventService.findLatestAttendanceEvent(currentPerson);
		if (lastLog != null) {
			status.setEventType(lastLog.getEventType());
		}
		return new NCheckResponse<>(status, NCheckResponseStatus.SUCCESS, "Success");
	}

	/**
	 * @deprecated Please use {@link DeviceController#userStatus(int, org.springframework.security.core.Authentication)
	 * } instead.
	 */
	@Deprecated
	@RequestMapping(method = RequestMethod.GET, value = "/user/info")
	public NCheckResponse<ActivePerson> userStatusInfo(Authentication auth) {
		// With no device, the next line throws NullPointerException, which the
		// NullPointerException handler answers with DEVICE_NOT_REGISTERED.
		Device device = oAuth2UserService.getOAuth2Device(auth);
		Person currentPerson = device.getAssignedUser();
		if (currentPerson == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid user.");
		}
		Eventlog lastLog = eventService.findLatestAttendanceEvent(currentPerson);

		List<RestrictedLocation> restrictedLocations = locationService.getAllLocations(currentPerson);

		ActivePerson person = new ActivePerson(currentPerson, lastLog, restrictedLocations);

		return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS, "Success");
	}

	// Verifies a sample against the personal device's own person and records attendance. It
	// repeats the steps of validateAndRecord and recordEvent inline, with two differences: the
	// location result is read directly, and every failure log is written through the
	// saveUnIdentified form that takes explicit time and coordinates.
	@Deprecated
	@RequestMapping(method = RequestMethod.POST, value = "/verifyreport/{modality}/")
	public NCheckResponse<EventReport> verifyReport(
			@PathVariable BiometricType modality,
			@RequestParam("time") String time,
			@RequestParam("timezone") int timezone,
			@RequestParam(value = "lat", required = false, defaultValue = "1000") double lat,
			@RequestParam(value = "lon", required = false, defaultValue = "1000") double lon,
			@RequestParam(value = "address", required = false, defaultValue = "") String address,
			@RequestParam(value = "location_source", required = false, defaultValue = "NOT_AVAILABLE")
			LocationSource location_source,
			@RequestParam(value = "bypass", required = false, defaultValue = "") String bypass,
			@RequestParam(value = "imagefile", required = false) MultipartFile image,
			@RequestParam(value = "template", required = false) MultipartFile template,
			Authentication auth) {

		Device device = oAuth2UserService.getOAuth2Device(auth);

		if (device == null) {
			LoggerUtil.log(TAG, "Device not registered!");
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any customer!");
		}

		Person person = device.getAssignedUser();
		if (person == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to any person");
		}
		// A blocked person or a blocked device is refused before the customer plan is checked.
		if (person.isBlocked() || device.isBlocked()) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "User or device is blocked");
		}
		if (customerPlanService.isCustomerBlockedNow(person.getCustomer())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOMER_BLOCKED, "Customer is blocked");
		}

		Date clientTime = null;
		try {
			clientTime = DateUtil.parseDate(DateUtil.DateFormat.OLD_YMD_HMSS_FORMAT, time);
		}
		catch (ParseException e) {
			LoggerUtil.logError(TAG, "Invalid time", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_CLIENT_TIME, "Invalid time format");
		}
		Date eventTime = new Date();

		IdentificationData idData = null;

		byte[] imageData = null;
		byte[] nTemplate = null;
		try {
			if (image != null) {
				imageData = image.getBytes();
				if (imageData.length > 2 * 1024 * 1024) {
					return new NCheckResponse<>(null, NCheckResponseStatus.IMAGE_SIZE_EXCEEDS_LIMIT, "Image size exceed the limit (2Mb)");
				}
			}
			if (template != null) {
				nTemplate = template.getBytes();
			}
		}
		catch (IOException e) {
			LoggerUtil.logError(TAG, "Invalid image", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
		}

		if (imageData == null && nTemplate == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No templates or images sent by client");
		}
		idData = new IdentificationData(imageData, nTemplate);

		// A person with no enrolled data cannot be verified, so the attempt is stored as
		// UNIDENTIFIED and reported as NO_TEMPLATES_AVAILABLE with that log's event id.
		if (authenticationService.getAuthenticationDataCount(person) == 0) {
			UnIdentifiedEventLog unidentified = authenticationService.saveUnIdentified(
					person.getCustomer(),
					UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED,
					idData,
					device,
					eventTime,
					timezone,
					lat,
					lon,
					address);
			return new NCheckResponse<>(
					new EventReport(unidentified.getEventId(), null),
					NCheckResponseStatus.NO_TEMPLATES_AVAILABLE,
					"No faces enrolled");
		}

		// Matching is one-to-one against the assigned person only, not a search of a group.
		AuthenticationResult<Person> ar = authenticationService.verify(device.getCustomer(), idData, modality, person);
		if (ar.getStatus() == AuthenticationError.OK) {
			LocationRestrictionView personRestriction = locationService.isInRestrictedLocation(person, lat, lon);

			String comment = null;

			// When isInRestricted() is false, the event goes ahead only if isBypassed() is true
			// and the bypass text is not empty. That text then becomes the stored comment.
			// Example: bypassed with bypass "client site" records the event with that comment,
			// while bypassed with "" is refused as LOCATION_RESTRICTED.
			if (!personRestriction.isInRestricted()) {
				if (!personRestriction.isBypassed()) {
					authenticationService.saveUnIdentified(
							person.getCustomer(),
							UnIdentifiedEventLog.ErrorEventType.LOCATION_RESTRICTED,
							idData,
							device,
							eventTime,
							timezone,
							lat,
							lon,
							address);
					return new NCheckResponse<>(null, NCheckResponseStatus.LOCATION_RESTRICTED, ar.getStatus().toString());
				}
				else if (bypass != null && bypass.length() > 0) {
					comment = bypass;
				}
				else {
					authenticationService.saveUnIdentified(
							person.getCustomer(),
							UnIdentifiedEventLog.ErrorEventType.LOCATION_RESTRICTED,
							idData,
							device,
							eventTime,
							timezone,
							lat,
							lon,
							address);
					return new NCheckResponse<>(null, NCheckResponseStatus.LOCATION_RESTRICTED, "Location restricted");
				}
			}
			// The duplicate window and the task choice use this fresh server time, while the event
			// is stored with eventTime, which was captured earlier in the request.
			Date now = new Date();
			Eventlog previousLog = eventService.getPreviousAttendanceLog(person, now);
			int timeout = Integer.parseInt(settingsService.getCustomerSettings(person.getCustomer(),
					SettingsKey.DUPLICATE_EVENT_TIMEOUT));
			// The duplicate check works as in recordEvent: a gap shorter than timeout seconds
			// after the previous log returns ALREADY_CHECKIN or ALREADY_CHECKOUT.
			if (previousLog != null && (now.getTime() - previousLog.getEventTime().getTime()) < 1000 * timeout) {
				return new NCheckResponse<>(null,
						previousLog.getEventType() == EventType.CHECKIN ? NCheckResponseStatus.ALREADY_CHECKIN
								: NCheckResponseStatus.ALREADY_CHECKOUT,
						"Not allowed to make attendance before timeout");
			}
			// The request timezone picks the next task, where recordEvent uses the zone carried in
			// eventData.
			EventServiceBean.NextTaskAndEvent nextTaskAndEvent = eventService.getNextTaskAndEvent(person,
					now,
					timezone,
					previousLog);

			if (nextTaskAndEvent == null) {
				authenticationService.saveUnIdentified(
						person.getCustomer(),
						UnIdentifiedEventLog.ErrorEventType.TASK_NOT_AVAILABLE,
						idData,
						device,
						eventTime,
						timezone,
						lat,
						lon,
						address);
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, ar.getStatus().toString());
			}

			// The stored comment is null unless a bypass was accepted above, and the restriction
			// group comes straight from the location check.
			Eventlog eventLog = eventService.recordEvent(nextTaskAndEvent,
					eventTime,
					clientTime,
					timezone,
					person,
					device,
					lat,
					lon,
					address,
					LocationSource.NOT_AVAILABLE,
					EventOrigin.ONLINE,
					comment,
					personRestriction.getRestrictionGroup(),
					Eventlog.EventTypeSource.AUTOMATIC,
					null,
					null,
					null,
					null);

			if (imageData != null) {
				eventService.updateThumbnailAsync(device.getCustomer(), eventLog, imageData);
			}
			WorkHourSummary workHourSummary = null;

			// Boolean.valueOf gives true only for "true" in any letter case, so the summary is
			// added only when the merged device setting says so.
			if (Boolean.valueOf(settingsService.getMergedDeviceSetting(device, SettingsKey.SHOW_WORK_HOURS_CLIENT))) {
				workHourSummary = reportService.calculateWorkHourSummary(person,
						eventLog.getEventTime(),
						eventLog.getEventTimeZone().intValue());
			}

			EventReport report = new EventReport(eventLog, workHourSummary);
			return new NCheckResponse<>(report, NCheckResponseStatus.SUCCESS, "Successfully verified!");
		}
		else {
			// Three failure statuses count as no match and keep close-match candidates.
			// DUPLICATE_FOUND, ACTIVATION_ERROR and INITIALIZING_ERROR are not listed here, so
			// they fall to the generic ERROR branch below.
			if (ar.getStatus() == AuthenticationError.NO_MATCHING || ar.getStatus() == AuthenticationError.USER_NOT_FOUND
					|| ar.getStatus() == AuthenticationError.MULTIPLE_MATCHES_FOUND) {
				UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(
						person.getCustomer(),
						UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED,
						idData,
						device,
						eventTime,
						timezone,
						lat,
						lon,
						address);
				// When saveUnIdentified returns null, close matches are not saved and
				// NO_MATCH_FOUND is returned with no report.
				if (unidentifiedImage != null) {
					Collection<MatchingDetail> closeMatches = ar.getCloseMatches();
					if (closeMatches != null && !closeMatches.isEmpty()) {
						authenticationService.saveCloseMatchPersons(closeMatches, unidentifiedImage);
					}
					return new NCheckResponse<>(
							new EventReport(unidentifiedImage.getEventId(), null),
							NCheckResponseStatus.NO_MATCH_FOUND,
							ar.getStatus().toString());
				}
				return new NCheckResponse<>(null, NCheckResponseStatus.NO_MATCH_FOUND, ar.getStatus().toString());
			}
			else if (ar.getStatus() == AuthenticationError.EXTRACTION_ERROR) {
				authenticationService.saveUnIdentified(
						person.getCustomer(),
						UnIdentifiedEventLog.ErrorEventType.FAILED_TO_EXTRACT,
						idData,
						device,
						eventTime,
						timezone,
						lat,
						lon,
						address);
				return new NCheckResponse<>(null, NCheckResponseStatus.FAILED_TO_EXTRACT, ar.getStatus().toString());
			}
			else if (ar.getStatus() == AuthenticationError.BIOMETRIC_TYPE_NOT_SUPPORTED) {
				authenticationService.saveUnIdentified(
						person.getCustomer(),
						UnIdentifiedEventLog.ErrorEventType.UNSUPPORTED_MODALITY,
						idData,
						device,
						eventTime,
						timezone,
						lat,
						lon,
						address);
				return new NCheckResponse<>(null, NCheckResponseStatus.UNSUPPORTED_MODALITY, ar.getStatus().toString());
			}
			// Any remaining status is logged with error type ERROR, and the raw status name is
			// returned to the client.
			authenticationService.saveUnIdentified(
					person.getCustomer(),
					UnIdentifiedEventLog.ErrorEventType.ERROR,
					idData,
					device,
					eventTime,
					timezone,
					lat,
					lon,
					address);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, ar.getStatus().toString());
		}
	}

	// Older path form in which the time is part of the URL. It forwards to verifyReport with no
	// template and the NOT_AVAILABLE location source. The lat and lon defaults of -1 are passed
	// through as given.
	@Deprecated
	@RequestMapping(method = RequestMethod.POST, value = "/verifyreport/{modality}/{time}/")
	public NCheckResponse<EventReport> verifyWithReport(@PathVariable BiometricType modality,
			@PathVariable String time,
			@RequestParam(value = "timezone", required = false, defaultValue = "0") int timezone,
			@RequestParam(value = "lat", required = false, defaultValue = "-1") double lat,
			@RequestParam(value = "lon", required = false, defaultValue = "-1") double lon,
			@RequestParam(value = "address", required = false, defaultValue = "") String address,
			@RequestParam(value = "bypass", required = false, defaultValue = "") String bypass,
			@RequestParam("imagefile") MultipartFile image,
			@RequestParam(value = "origin", required = false, defaultValue = "ONLINE") EventOrigin origin,
			Authentication auth) {

		return verifyReport(modality, time, timezone, lat, lon, address, LocationSource.NOT_AVAILABLE, bypass, image, null, auth);
	}
}
