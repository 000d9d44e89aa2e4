package com.pelnenor.ncheck.controller;

import com.google.common.base.Objects;
import com.pelnenor.ncheck.authentication.ClientType;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Application;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.CloseMatch;
import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.DeviceMode;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.bo.EventReport;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.FileData;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.LocationSource;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Person.PersonType;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.WorkHourSummary;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.setting.BiometricRequirementKey;
import com.pelnenor.ncheck.bo.setting.DeviceTokenSetting;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.AttendanceEventData;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.CheckInLimitView;
import com.pelnenor.ncheck.bo.view.CloseMatchView;
import com.pelnenor.ncheck.bo.view.DeviceSetting;
import com.pelnenor.ncheck.bo.view.DeviceView;
import com.pelnenor.ncheck.bo.view.DeviceView.DeviceContent;
import com.pelnenor.ncheck.bo.view.DeviceView.UserGroupView;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.IdDataType;
import com.pelnenor.ncheck.bo.view.IdentifiedPersonView;
import com.pelnenor.ncheck.bo.view.LicenseView;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.PersonDTO;
import com.pelnenor.ncheck.bo.view.PersonIdentifyView;
import com.pelnenor.ncheck.bo.view.PersonUpdateData;
import com.pelnenor.ncheck.bo.view.PingView;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.view.RegisterDeviceView;
import com.pelnenor.ncheck.bo.view.RegisterEventData;
import com.pelnenor.ncheck.bo.view.UnidentifiedEventlogView;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.WorkReport;
import com.pelnenor.ncheck.bo.view.sync.SyncEventIdData;
import com.pelnenor.ncheck.bo.view.sync.SyncMembershipView;
import com.pelnenor.ncheck.bo.view.sync.SyncUnIdentifiedEventlogView;
import com.pelnenor.ncheck.bo.view.sync.SyncUnIdentifiedIdDataView;
import com.pelnenor.ncheck.bo.view.sync.SyncUpdatedEventlogsView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.component.LogExecutionTime;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DataSyncService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.EventlogCacheService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.LicenseService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.service.bean.DataSyncServiceBean.SyncType;
import com.pelnenor.ncheck.service.bean.EventServiceBean;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.service.view.LocationRestrictionView;
import com.pelnenor.ncheck.util.ApplicationStatisticsStore;
import com.pelnenor.ncheck.util.BinaryUtil;
import com.pelnenor.ncheck.util.ClientVersionSyncHandler;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DateUtil.DateFormat;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.NetworkUtil;
import com.pelnenor.ncheck.util.StringUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every field is either an injected service bean or the deployment type, so the controller keeps
 * no per-request state of its own; everything a request needs is passed between the private
 * helpers as parameters.
 */
@RestController
@RequestMapping("/api/device/v5")
public class DeviceControllerV5
{

	/**
	 * Log tag passed to every LoggerUtil call in this controller, equal to the simple class name.
	 */
	private static final String TAG = DeviceControllerV5.class.getSimpleName();
	/**
	 * Upper bound on uploaded image bytes: 2 * 1024 * 1024 = 2,097,152. enrollbiometric,
	 * identifyUser and the /record variant of recordEventlog answer IMAGE_SIZE_EXCEEDS_LIMIT when
	 * the upload is larger; a file of exactly 2,097,152 bytes still passes because the test is
	 * strictly greater-than.
	 */
	private static final int MAX_IMAGE_SIZE = (int) (2 * 1024 * 1024); // 2Mb
	/**
	 * Bound from the application.instance property. Read only in updateDevice, where a
	 * BIOMETRIC_REGISTER_CLIENT may register a device only when isStandalone() is true.
	 */
	@Value("${application.instance}")
	private DeploymentType deploymentType;
	@Autowired
	private EventService eventService;
	@Autowired
	private SettingsService settingsService;
	@Autowired
	private DeviceService deviceService;
	@Autowired
	private AuthenticationService authenticationService;
	@Autowired
	private ReportService reportService;
	@Autowired
	private LocationService locationService;
	@Autowired
	private PersonService personService;
	@Autowired
	private UserGroupService userGroupService;
	@Autowired
	private OAuth2UserService oAuth2UserService;
	@Autowired
	private TokenService tokenService;
	@Autowired
	private CustomerService customerService;
	@Autowired
	private CustomerPlanService customerPlanService;
	@Autowired
	private LicenseService licenseService;
	@Autowired
	private TaskService taskService;
	@Autowired
	private DataSyncService dataSyncService;
	@Autowired
	private EventlogCacheService eventlogCacheService;
	@Autowired
	private FileDataService fileDataService;
	@Autowired
	private NotificationService notificationService;
	@Autowired
	private ResellerService resellerService;
	@Autowired
	private VisitService visitService;

	/**
	 * Applies the location-restriction rule for the guard path and returns null when the event may
	 * proceed, or a ready LOCATION_RESTRICTED response otherwise, so the caller returns any
	 * non-null result straight away. A personal device (assigned user set) checks the person's own
	 * restricted locations; a group device checks those of its assigned group within the device's
	 * customer. validateAndRecord performs the same test inline rather than calling this helper.
	 */
	private NCheckResponse<EventReport> checkLocationRestriction(final Person identifiedPerson, final Device device, final AttendanceEventData eventData)
	{
		LocationRestrictionView locationRestriction;
		if(device.getAssignedUser() != null)
			locationRestriction = locationService.isInRestrictedLocation(identifiedPerson, eventData.getLat(), eventData.getLon());
		else
			locationRestriction = locationService.isInRestrictedLocation(device.getAssignedGroup(), identifiedPerson, device.getCustomer(), eventData.getLat(), eventData.getLon());
		// The event passes when isInRestricted() is true, or when the restriction was bypassed and
		// the client sent a non-empty bypass comment. Example: isInRestricted false, isBypassed
		// true and comment "" is rejected, while the same case with comment "late" passes.
		if(!(locationRestriction.isInRestricted() || (locationRestriction.isBypassed() && (eventData.getBypassComment() != null && eventData.getBypassComment().length() != 0))))
		{
			
			// The rejected attempt is stored under the person's customer with no person or match
			// details attached, and its view is returned so the client can refer to the stored
			// event id.
			UnIdentifiedEventLog unIdentifiedImage = authenticationService.saveUnIdentified(
					identifiedPerson.getCustomer(), UnIdentifiedEventLog.ErrorEventType.LOCATION_RESTRICTED, device, eventData);
			return new NCheckResponse<>(new EventReport(unIdentifiedImage.getEventId(), new UnidentifiedEventlogView(unIdentifiedImage)),
					NCheckResponseStatus.LOCATION_RESTRICTED, "Person not in restricted location");
		}
		// Null is the signal that no restriction applies.
		return null;
	}

	/**
	 * Saves a biometric failure as an unidentified event and, when the submitted data carries an
	 * image, attaches one UnIdentifiedIdData row for the peripheral and subtype, then queues the
	 * image and template for asynchronous storage under that row's data id. A template-only
	 * capture therefore produces the event record without an id-data row. Used by
	 * handleVisitorEvent for biometric outcomes that end the visit check; biometricData and its
	 * IdentificationData must be non-null.
	 */
	private EventReport recordUnidentifiedEventWithIdData(Device device, Peripheral peripheral, Customer customer, AttendanceEventData attendanceEventData, EventIdData biometricData, UnIdentifiedEventLog.ErrorEventType errorEventType)
	{
		UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(
				customer, errorEventType, device, attendanceEventData, null, null);
		if (biometricData.getIdentificationData().getImage() != null)
		{
			UnIdentifiedIdData unidentifiedIdData = new UnIdentifiedIdData();
			unidentifiedIdData.setPeripheral(peripheral);
			unidentifiedIdData.setIdDataSubType(biometricData.getIdDataSubType());
			unidentifiedIdData = authenticationService.updateUnidentifiedIdData(unidentifiedImage, unidentifiedIdData);
			if (biometricData.getIdentificationData().getImage() != null || biometricData.getIdentificationData().getTemplate() != null)
			{
				authenticationService.updateUnidentifiedEventlogDataAsync(device.getCustomer(), unidentifiedIdData.getDataId(), biometricData.getIdentificationData().getImage(), biometricData.getIdentificationData().getTemplate());
			}
		}
		return new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage));
	}

	/**
	 * Handles events from VISITOR_CONTROL devices. idDate holds ID-type entries (a visit pass
	 * code) and verifyData holds biometric entries; only the first of each list is used. The
	 * visitor is resolved from the pass, from the biometric, or from both, which must then agree;
	 * the visitor's current appointments then decide whether the device location permits
	 * attendance or only access, and the matching log type is recorded. Pass misses and
	 * pass/biometric disagreements end without storing an unidentified event.
	 */
	private NCheckResponse<EventReport> handleVisitorEvent(final List<EventIdData> idDate, final List<EventIdData> verifyData, final AttendanceEventData attendanceEventData, final Device device)
	{
		Customer customer = device.getCustomer();
		Person visitPassPerson = null;
		Person biometricPerson = null;
		// Neither a pass nor a biometric was submitted, so there is nothing to identify the
		// visitor with.
		if(idDate.isEmpty() && verifyData.isEmpty())
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}

		// perform Visitor identify tasks
		EventIdData visitPassData = null;
		if(!idDate.isEmpty())
			visitPassData = idDate.get(0);
		EventIdData biometricData = null;
		if(!verifyData.isEmpty())
			biometricData = verifyData.get(0);

		/*
		 * Visit Pass
		 */
		if(visitPassData != null)
		{
			// The pass code travels as template bytes and is turned back into text with the
			// platform default charset before lookup.
			String visitPass = new String(visitPassData.getTemplateData());
			// A person whose ID data of this subtype equals the code wins; only when none exists
			// is the code tried as a VisitorPass, whose visitor is then used.
			visitPassPerson = personService.findPerson(visitPassData.getIdDataSubType(), visitPass, customer);
			if(visitPassPerson == null)
			{
				VisitorPass visitorPass = visitService.getVisitorPass(visitPass, customer);
				if(visitorPass != null)
				{
					visitPassPerson = visitorPass.getVisitor();
				}
			}
		}
		// A submitted pass that resolves to nobody stops here, before any biometric work, and no
		// unidentified event is stored.
		if(visitPassData != null && visitPassPerson == null)
		{
			LoggerUtil.log(TAG, "Visit code doesn't match with any visitor");
			return new NCheckResponse<>(NCheckResponseStatus.NO_MATCH_FOUND);
		}
		
		/*
		 * Persons identified based on the biometric sent from the client
		 */
		BiometricRequirementKey biometricRequirement = BiometricRequirementKey.valueOf(settingsService.getMergedDeviceSetting(device, SettingsKey.BIOMETRIC_REQUIREMENT));
		// The merged device setting BIOMETRIC_REQUIREMENT is read just above through
		// BiometricRequirementKey.valueOf, which throws IllegalArgumentException for a value that
		// is not a constant name. Under STRICT a pass alone is not enough; any other value lets a
		// pass-only visitor continue without biometrics.
		if(biometricData == null && biometricRequirement == BiometricRequirementKey.STRICT)
		{
			LoggerUtil.log(TAG, "Biometric Requirement: STRICT and Biometric data empty");
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}
		// With a resolved pass holder the biometric is verified one-to-one against that visitor;
		// without a pass it is identified one-to-many across the whole customer (group null) at
		// the RECOGNITION_ACCURACY threshold.
		if(biometricData != null)
		{
			AuthenticationResult<Person> ar;
			if(visitPassPerson != null)
			{
				// A visitor with zero enrolled templates may self-enroll from this very capture,
				// but only when ENABLE_SELF_ENROLLMENT is true and raw image data is present;
				// otherwise the attempt is stored as NO_TEMPLATES_AVAILABLE. After a successful
				// enrollment the verify call below compares the capture with the template it just
				// produced.
				if(authenticationService.getAuthenticationDataCount(visitPassPerson) == 0)
				{
					if(!Boolean.parseBoolean(settingsService.getMergedDeviceSetting(device, SettingsKey.ENABLE_SELF_ENROLLMENT)) || biometricData.getRawData() == null)
					{
						return new NCheckResponse<>(
								recordUnidentifiedEventWithIdData(device, biometricData.getPeripheral(), customer, attendanceEventData, biometricData,
										UnIdentifiedEventLog.ErrorEventType.NO_TEMPLATES_AVAILABLE),
								NCheckResponseStatus.NO_TEMPLATES_AVAILABLE);
					}
					LoggerUtil.log(TAG, "Visitor doesn't have any biometric enrolled");
					IdentificationData idData = new IdentificationData(biometricData.getRawData(), biometricData.getTemplateData());
					AuthenticationResult<AuthenticationData> enrollStatus = authenticationService
							.enroll(customer, idData, IdDataSubType.getBiometricType(biometricData.getIdDataSubType()), visitPassPerson, true);
					LoggerUtil.log(TAG, "Self enroll status: " + enrollStatus.getStatus());
					if(enrollStatus.getStatus() != AuthenticationError.OK)
					{
						LoggerUtil.log(TAG, "Face doesn't match with any visitor");
						return new NCheckResponse<>(NCheckResponseStatus.NO_MATCH_FOUND);
					}
				}
				// verify and identify
				ar = authenticationService.verify(customer, biometricData.getIdentificationData(), IdDataSubType.getBiometricType(biometricData.getPeripheral().getPeripheralType()), visitPassPerson);
				if(ar.getStatus() == AuthenticationError.OK)
				{
					biometricPerson = ar.getData();
				}
			}
			else
			{
				int identificationFar = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.RECOGNITION_ACCURACY));
				ar = authenticationService.identify(customer, biometricData.getIdentificationData(), IdDataSubType.getBiometricType(biometricData.getPeripheral().getPeripheralType()), null, identificationFar);
			}
			// Every non-OK status returns here: MULTIPLE_MATCHES_FOUND and NO_MATCHING store an
			// unidentified event with the id data, SPOOF_DETECTED answers without storing
			// anything, and any other status is stored as FAILED_TO_EXTRACT. Only OK falls
			// through, with biometricPerson set from the result.
			switch(ar.getStatus())
			{
			case OK:
				biometricPerson = ar.getData();
				break;
			case MULTIPLE_MATCHES_FOUND:
				return new NCheckResponse<>(
						recordUnidentifiedEventWithIdData(device, biometricData.getPeripheral(), customer, attendanceEventData, biometricData,
								UnIdentifiedEventLog.ErrorEventType.MULTIPLE_MATCHING),
						NCheckResponseStatus.MULTIPLE_MATCHING);
			case NO_MATCHING:
				return new NCheckResponse<>(
						recordUnidentifiedEventWithIdData(device, biometricData.getPeripheral(), customer, attendanceEventData, biometricData,
								UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED),
						NCheckResponseStatus.NO_MATCH_FOUND);
			case SPOOF_DETECTED:
				return new NCheckResponse<>(NCheckResponseStatus.SPOOF_DETECTED, ar.getStatus().toString());
			default:
				return new NCheckResponse<>(
						recordUnidentifiedEventWithIdData(device, biometricData.getPeripheral(), customer, attendanceEventData, biometricData,
								UnIdentifiedEventLog.ErrorEventType.FAILED_TO_EXTRACT),
						NCheckResponseStatus.FAILED_TO_EXTRACT);
			}
		}
		// Reached after the switch only when an OK result carried no person. Self-enrollment is
		// then attempted under the same conditions as above: the setting must be on, a pass holder
		// must exist and must still have zero templates; anything else is NO_MATCH_FOUND.
		if(biometricData != null && biometricPerson == null)
		{
			if(!Boolean.parseBoolean(settingsService.getMergedDeviceSetting(device, SettingsKey.ENABLE_SELF_ENROLLMENT)) || visitPassPerson == null
					|| authenticationService.getAuthenticationDataCount(visitPassPerson) != 0)
			{
				LoggerUtil.log(TAG, "Face doesn't match with any visitor");
				return new NCheckResponse<>(NCheckResponseStatus.NO_MATCH_FOUND);
			}
			
			LoggerUtil.log(TAG, "Visitor doesn't have any biometric enrolled");
			IdentificationData idData = new IdentificationData(biometricData.getRawData(), biometricData.getTemplateData());
			AuthenticationResult<AuthenticationData> ar = authenticationService
					.enroll(customer, idData, IdDataSubType.getBiometricType(biometricData.getIdDataSubType()), visitPassPerson, true);
			LoggerUtil.log(TAG, "Self enroll status: " + ar.getStatus());
			if(ar.getStatus() != AuthenticationError.OK)
			{
				LoggerUtil.log(TAG, "Face doesn't match with any visitor");
				return new NCheckResponse<>(NCheckResponseStatus.NO_MATCH_FOUND);
			}
		}

		/*
		 * check both visitor and biometric identified person are the same.
		 */
		if(visitPassData != null && biometricData != null)
		{
			// When both a pass and a biometric were sent they must name the same person; Guava's
			// Objects.equal treats two nulls as equal and null versus non-null as different.
			if(!Objects.equal(visitPassPerson, biometricPerson))
			{
				LoggerUtil.log(TAG, "Face doesn't match with identified Visitor");
				return new NCheckResponse<>(NCheckResponseStatus.NO_MATCH_FOUND);
			}
		}
		Person visitPerson = null;
		if(visitPassPerson == null && biometricPerson == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.NO_VALID_VISIT_FOUND);
		}
		else if(visitPassPerson != null && biometricPerson != null)
		{
			if(!visitPassPerson.equals(biometricPerson))
			{
				return new NCheckResponse<>(NCheckResponseStatus.NO_VALID_VISIT_FOUND);
			}
		}
		// The pass holder is preferred; when both are set they are already known to be equal.
		visitPerson = visitPassPerson != null ? visitPassPerson : biometricPerson;

		/*
		 * check person have a currently valid with the correct location
		 */
		List<VisitAppointment> visitAppointments = visitService.getCurrentAppointments(customer, visitPerson, attendanceEventData.getEventTime());
		// Appointments valid at the server-side event time; a visitor without one cannot use the
		// device at all.
		if(visitAppointments.isEmpty())
			return new NCheckResponse<>(NCheckResponseStatus.NO_VALID_VISIT_FOUND);
		
		VisitAppointment selectedAppointment = null;
		boolean attendanceAllowed = false;
		boolean accessAllowed = false;
		// Picks the first appointment that fits the device location. Attendance is allowed when
		// the appointment's attendant roster item has no job location, the device has no location,
		// or the two are equal; failing that, access is allowed when the device sits at one of the
		// job location's access locations. Example: job location L1 with access locations [L2, L3]
		// and a device at L3 yields access only. selectedAppointment keeps the appointment that
		// ended the loop, and when nothing fits the method returns before using it.
		for(VisitAppointment appointment: visitAppointments)
		{
			selectedAppointment = appointment;
			PhysicalLocation location = appointment.getAttendantRosterItem() != null ? appointment.getAttendantRosterItem().getJobLocation() : null;
			if(location == null || device.getLocation() == null || device.getLocation().equals(location))
			{
				attendanceAllowed = true;
				break;
			}
			// Both location and the device location are non-null here, since either being null
			// already set attendanceAllowed and broke out above.
			List<PhysicalLocation> accessLocations = locationService.getAccessLocations(location);
			for(PhysicalLocation accessLocation: accessLocations)
			{
				if(device.getLocation().equals(accessLocation))
				{
					accessAllowed = true;
					break;
				}
			}
			if(accessAllowed)
				break;
		}
		
		// Record attendance
		Eventlog eventlog;
		// Attendance records a visitor log against the appointment's visit job; access-only
		// records an access log. A device outside every appointment's locations gets
		// LOCATION_RESTRICTED without any stored record.
		if(attendanceAllowed)
			eventlog = eventService.recordVisitorLog(attendanceEventData, visitPerson, selectedAppointment.getVisitJob(), selectedAppointment, device);
		else if(accessAllowed)
			eventlog = eventService.recordVisitorAccessLog(attendanceEventData, visitPerson, selectedAppointment, device);
		else
		{
			LoggerUtil.log(TAG, "User not allowed to use the device with the location");
			return new NCheckResponse<>(NCheckResponseStatus.LOCATION_RESTRICTED);
		}

		// Only the first FACE entry of the biometric list is kept with the event, and only when it
		// carries raw data: its id-data row is saved synchronously, while the bytes and the
		// thumbnail are written asynchronously.
		EventIdData data = verifyData.stream().filter(eid -> eid.getIdDataSubType() == IdDataSubType.FACE).findFirst().orElse(null);		
		if (data != null && data.getRawData() != null)
		{
			byte[] rawData = data.getRawData();
			byte[] template = data.getTemplateData();
			EventIdData eventIdData = eventService.updateEventIdData(eventlog, data);
			eventService.updateEventlogDataAsync(customer, eventIdData.getDataId(), rawData, template);
			if (data.getIdDataSubType()==IdDataSubType.FACE)
				eventService.updateThumbnailAsync(customer, eventlog, rawData);
		}
		// The report has no work-hour summary; it carries the visit, the chosen appointment, the
		// device location and, when the appointment has an attendant roster item, the schedule
		// configuration of that item's roster.
		EventReport eventReport = new EventReport(eventlog, null); 
		eventReport.setVisit(selectedAppointment.getVisit());
		eventReport.setVisitAppointment(selectedAppointment);
		eventReport.setCurrentLocation(device.getLocation());
		if(selectedAppointment.getAttendantRosterItem() != null)
			eventReport.setVisitScheduleConfig(taskService.getVisitScheduleConfig(selectedAppointment.getAttendantRosterItem().getRoster()));
		return new NCheckResponse<>(eventReport, NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Stores an event the client itself classified as a failure, keeping the client's person and
	 * matching details. The response is SUCCESS once stored, since the error type is carried in
	 * the stored record and its view rather than in the status.
	 */
	private NCheckResponse<EventReport> recordUnidentifiedEvent(final AttendanceEventData eventData, final Person person, final UnIdentifiedEventLog.ErrorEventType errorEventtype, final MatchingDetail[] matchingDetails, final  Customer customer, final Device device)
	{
		UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, errorEventtype, device, eventData, person, matchingDetails);
		EventReport eventReport = new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage));
		return new NCheckResponse<>(eventReport, NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Records an event for a guard-chosen person on a GUARD-origin request, where the person comes
	 * from an employee code rather than biometrics. Unlike recordEvent there is no duplicate-event
	 * timeout and no peripheral rule: after the location check the next task is resolved with the
	 * manual-event lookup, and the client's matching details are saved on the Eventlog with type
	 * source MANUAL.
	 */
	private NCheckResponse<EventReport> recordGuardEvent(final Person identifiedPerson, final Customer customer, final Device device, final AttendanceEventData eventData, final List<EventIdData> eventIdData, final MatchingDetail[] matchingDetails)
	{
		NCheckResponse<EventReport> locationRestrictions = checkLocationRestriction(identifiedPerson, device, eventData);
		if(locationRestrictions != null)
			return locationRestrictions;

		Date eventTime = eventData.getEventTime();
		Eventlog previousLog = eventService.getPreviousAttendanceLog(identifiedPerson, eventTime);
		EventServiceBean.NextTaskAndEvent nextTaskAndEvent = eventService.getNextTaskAndEventForManualEvents(identifiedPerson, eventTime, eventData.getEventTimeZone(), previousLog, eventData.getEventType());

		// No task fits the person at this time, so the attempt is stored as TASK_NOT_AVAILABLE and
		// its view returned.
		if(nextTaskAndEvent == null)
		{
			UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.TASK_NOT_AVAILABLE, device, eventData);
			return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.TASK_NOT_AVAILABLE);
		}

		Eventlog eventLog = eventService.recordEvent(nextTaskAndEvent, eventTime, eventData.getClientEventTime(), eventData
				.getEventTimeZone(), identifiedPerson, device, eventData.getLat(), eventData.getLon(), eventData.getAddress(), eventData.getLocationSource(), EventOrigin.GUARD, eventData.getBypassComment(), null, Eventlog.EventTypeSource.MANUAL, eventData.getFaceMaskConfidence(), eventData.getSensorData(), eventData.getCustomData(), matchingDetails);
		// The first FACE entry with raw data becomes the event thumbnail, written asynchronously;
		// the id data itself is not stored by this method.
		if (eventIdData != null && !eventIdData.isEmpty())
		{
			EventIdData data = eventIdData.stream().filter(eid -> eid.getIdDataSubType() == IdDataSubType.FACE).findFirst().orElse(null);
			if (data != null && data.getRawData() != null)
			{
				eventService.updateThumbnailAsync(customer, eventLog, data.getRawData());
			}
		}
		WorkHourSummary workHourSummary = null;
		// Boolean.valueOf yields true only for the string "true" ignoring case, so a missing or
		// malformed setting skips the summary. The summary call unboxes the event time zone with
		// intValue(), so the recorded Eventlog must carry one.
		if(Boolean.TRUE.equals(Boolean.valueOf(settingsService.getMergedDeviceSetting(device, SettingsKey.SHOW_WORK_HOURS_CLIENT))))
			workHourSummary = reportService.calculateWorkHourSummary(identifiedPerson, eventLog.getEventTime(), eventLog.getEventTimeZone().intValue());
		EventReport report = new EventReport(eventLog, workHourSummary);
		return new NCheckResponse<>(report, NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Writes an attendance event for an already validated person. It first suppresses repeats: an
	 * earlier attendance log closer than DUPLICATE_EVENT_TIMEOUT seconds answers ALREADY_CHECKIN
	 * or ALREADY_CHECKOUT according to that log's type. It then finds the next task and event
	 * type, records the Eventlog with origin ONLINE, queues a FACE thumbnail, and adds the
	 * optional work-hour summary and check-in limit to the report.
	 */
	private NCheckResponse<EventReport> recordEvent(final Person identifiedPerson, final Customer customer, final Device device, final AttendanceEventData eventData, final List<EventIdData> eventIdData)
	{
		Date eventTime = eventData.getEventTime();
		Eventlog previousLog = eventService.getPreviousAttendanceLog(identifiedPerson, eventTime);
		int timeout = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.DUPLICATE_EVENT_TIMEOUT));
		// timeout * 1000L widens to long before multiplying. Example: timeout 60, previous log at
		// 09:00:00 and new event at 09:00:45 gives 45000 < 60000, so the event is refused as a
		// repeat; at 09:01:05 the gap is 65000 and it proceeds.
		if(previousLog != null && (eventTime.getTime() - previousLog.getEventTime().getTime()) < (timeout * 1000L))
		{
			return new NCheckResponse<>((previousLog.getEventType() == EventType.CHECKIN) ? NCheckResponseStatus.ALREADY_CHECKIN : NCheckResponseStatus.ALREADY_CHECKOUT);
		}
		EventServiceBean.NextTaskAndEvent nextTaskAndEvent;
		// Without a client-chosen event type the service derives the next event from the previous
		// log; a chosen type, including one validateAndRecord filled in from the peripheral
		// configuration, goes through the manual-event lookup instead.
		if(eventData.getEventType() == null)
			nextTaskAndEvent = eventService.getNextTaskAndEvent(identifiedPerson, eventTime, eventData.getEventTimeZone(), previousLog);
		else
			nextTaskAndEvent = eventService.getNextTaskAndEventForManualEvents(identifiedPerson, eventTime, eventData.getEventTimeZone(), previousLog, eventData.getEventType());
		
		if(nextTaskAndEvent == null)
		{
			UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.TASK_NOT_AVAILABLE, device, eventData);
			return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.TASK_NOT_AVAILABLE);
		}
		// The type source is MANUAL exactly when an event type was supplied, otherwise AUTOMATIC;
		// no matching details are stored on this path.
		Eventlog eventLog = eventService.recordEvent(nextTaskAndEvent, eventTime, eventData.getClientEventTime(),
				eventData.getEventTimeZone(), identifiedPerson, device, eventData.getLat(), eventData.getLon(), eventData.getAddress(),
				eventData.getLocationSource(), EventOrigin.ONLINE, eventData.getBypassComment(), null,
				(eventData.getEventType() != null) ? Eventlog.EventTypeSource.MANUAL : Eventlog.EventTypeSource.AUTOMATIC,eventData.getFaceMaskConfidence(), eventData.getSensorData(), eventData.getCustomData(), null );
		if (eventIdData != null && !eventIdData.isEmpty())
		{
			EventIdData data = eventIdData.stream().filter(eid -> eid.getIdDataSubType() == IdDataSubType.FACE).findFirst().orElse(null);
			if (data != null && data.getRawData()!=null)
			{
				eventService.updateThumbnailAsync(customer, eventLog, data.getRawData());
			}
		}
		WorkHourSummary workHourSummary = null;
		if(Boolean.TRUE.equals(Boolean.valueOf(settingsService.getMergedDeviceSetting(device, SettingsKey.SHOW_WORK_HOURS_CLIENT))))
			workHourSummary = reportService.calculateWorkHourSummary(identifiedPerson, eventLog.getEventTime(), eventLog.getEventTimeZone().intValue());
		// A check-in limit view, when the service returns one, selects the three-argument
		// EventReport constructor.
		CheckInLimitView checkInLimitView = eventService.getCheckInLimitView(identifiedPerson);

		EventReport report = checkInLimitView == null ? new EventReport(eventLog, workHourSummary) : new EventReport(eventLog, workHourSummary, checkInLimitView);
		return new NCheckResponse<>(report, NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Gatekeeper reached from registerEvent, matchValidateAndRecord and both recordEventlog
	 * endpoints. A null person is stored as FAILED_TO_EXTRACT; a blocked person, anyone other than
	 * a personal device's owner, or a person outside a group device's group gets
	 * ATTENDANCE_NOT_ALLOWED with nothing stored. It then applies the location and
	 * restricted-leave rules, narrows the event type from the peripheral configuration and passes
	 * the request to recordEvent; eventIdData is only forwarded for the thumbnail.
	 */
	private NCheckResponse<EventReport> validateAndRecord(Person identifiedPerson, Customer customer, Device device, AttendanceEventData eventData, final List<EventIdData> eventIdData)
	{
		if(identifiedPerson == null)
		{
			UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.FAILED_TO_EXTRACT, device, eventData);
			return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.FAILED_TO_EXTRACT, "Failed to identify");
		}
		else if(identifiedPerson.isBlocked())
		{
			return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED);
		}
		else
		{
			// Every branch below either assigns locationRestriction or returns, so it is non-null
			// at the check that follows.
			LocationRestrictionView locationRestriction = null;
			if(device.getAssignedUser() != null)
			{
				if(!device.getAssignedUser().equals(identifiedPerson))
					return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED);
				locationRestriction = locationService.isInRestrictedLocation(identifiedPerson, eventData.getLat(), eventData.getLon());
			}
			else
			{
				if(userGroupService.isInGroup(device.getAssignedGroup(), identifiedPerson))
				{
					locationRestriction = locationService.isInRestrictedLocation(device.getAssignedGroup(), identifiedPerson, customer, eventData.getLat(), eventData.getLon());
				}
				else
				{
					return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED);
				}
			}
			// Same rule as checkLocationRestriction: the event passes when isInRestricted() is
			// true or when a bypass is accompanied by a non-empty comment.
			if(!(locationRestriction.isInRestricted() || (locationRestriction.isBypassed() && (eventData.getBypassComment() != null && eventData.getBypassComment().length() != 0))))
			{
				
				UnIdentifiedEventLog unIdentifiedImage = authenticationService.saveUnIdentified(
						identifiedPerson.getCustomer(), UnIdentifiedEventLog.ErrorEventType.LOCATION_RESTRICTED, device, eventData);
				return new NCheckResponse<>(new EventReport(unIdentifiedImage.getEventId(), new UnidentifiedEventlogView(unIdentifiedImage)),
						NCheckResponseStatus.LOCATION_RESTRICTED, "Person not in restricted location");
			}
		}

		// A person on restricted leave at the event time is refused: the attempt is stored as
		// RESTRICTED_LEAVE and, if configured, the manager of the person's primary group is told.
		boolean restrictedLeave = taskService.isOnRestrictedLeave(customer, identifiedPerson, eventData.getEventTime());
		if (restrictedLeave)
		{
			UnIdentifiedEventLog unIdentifiedImage = authenticationService.saveUnIdentified(
					identifiedPerson.getCustomer(), UnIdentifiedEventLog.ErrorEventType.RESTRICTED_LEAVE, device, eventData);
			UserGroup primaryGroup = identifiedPerson.getPrimaryGroup();
			Person groupManager = null;
			if (primaryGroup!=null)
				groupManager = primaryGroup.getManager();
			// Notifications need a primary group whose manager has an email, plus the customer
			// setting NOTIFY_ON_RESTRICTED_LEAVE; SEND_EMAIL and SEND_NOTIFICATION then each queue
			// one CHECK_IN_RESTRICTED_LEAVE message sharing the same parameter map, so zero, one
			// or two messages are queued.
			if(groupManager != null && groupManager.getEmail() != null && Boolean.TRUE.equals(Boolean.valueOf(settingsService.getCustomerSettings(customer, SettingsKey.NOTIFY_ON_RESTRICTED_LEAVE))))
			{
				Map<String, Object> parameters = new HashMap<>();
				parameters.put("eventData", eventData);
				parameters.put("device", device);
				parameters.put("person", identifiedPerson);
				if(Boolean.TRUE.equals(Boolean.valueOf(settingsService.getCustomerSettings(customer, SettingsKey.SEND_EMAIL))))
				{
					RecipientView recipientView = new RecipientView();
					recipientView.setEmail(groupManager.getEmail());
					notificationService.queueNotification(customer, customer.getReseller(),
							NotificationMessage.NotificationType.CHECK_IN_RESTRICTED_LEAVE,
							identifiedPerson.getPersonId(), parameters, null, null, recipientView, false, false,
							new Date());
				}
				if(Boolean.TRUE.equals(Boolean.valueOf(settingsService.getCustomerSettings(customer, SettingsKey.SEND_NOTIFICATION))))
				{
					RecipientView recipientView = new RecipientView();
					// The control-panel recipient is the manager's user id, so this branch expects
					// the manager to have a linked user.
					recipientView.setControlPanel(groupManager.getUser().getId(), false, ControlPanelNotification.NotificationType.RESTRICTED_LEAVE);
					notificationService.queueNotification(customer, customer.getReseller(),
							NotificationMessage.NotificationType.CHECK_IN_RESTRICTED_LEAVE,
							identifiedPerson.getPersonId(), parameters, null, null, recipientView, false, false,
							new Date());
				}
			}
			return new NCheckResponse<>(new EventReport(unIdentifiedImage.getEventId(), new UnidentifiedEventlogView(unIdentifiedImage)),
					NCheckResponseStatus.IS_ON_RESTRICTED_LEAVE, "Person is on restricted leave");
		}

		// Check the device and the customer settings
		PeripheralConfiguration peripheralConfig = deviceService.getConfiguration(device);
		// A forced event type is derived only when the configuration allows exactly one of CHECKIN
		// and CHECKOUT. Example: allowed set {CHECKIN} gives CHECKIN; {CHECKIN, CHECKOUT} or
		// neither leaves it null and imposes nothing.
		EventType peripheralEventtype = null;
		if(peripheralConfig != null)
		{
			// getAllowedEvents() is a bit selection over EventType.values(), decoded by BinaryUtil
			// into the list of allowed constants.
			List<EventType> allowedEventTypes = BinaryUtil.getSelectionFromBinarySelection(peripheralConfig.getAllowedEvents(), EventType.values());
			if(allowedEventTypes.contains(EventType.CHECKIN) && !allowedEventTypes.contains(EventType.CHECKOUT))
			{
				peripheralEventtype = EventType.CHECKIN;
			}
			if(allowedEventTypes.contains(EventType.CHECKOUT) && !allowedEventTypes.contains(EventType.CHECKIN))
			{
				peripheralEventtype = EventType.CHECKOUT;
			}
		}
		// A manual event type that contradicts the peripheral's single allowed type is refused
		// before anything is recorded.
		if(peripheralEventtype != null && eventData.getEventType() != null)
		{
			if(!peripheralEventtype.equals(eventData.getEventType()))
			{
				return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Manual event doesn't match with peripheral event");
			}
		}
		// Filling the missing type mutates eventData, so recordEvent then takes the manual-event
		// lookup and marks the event type source MANUAL.
		if(peripheralEventtype != null && eventData.getEventType() == null)
			eventData.setEventType(peripheralEventtype);
		return recordEvent(identifiedPerson, customer, device, eventData, eventIdData);
	}

	/**
	 * Matches each biometric entry against the device's assigned group and reduces the results to
	 * at most one person, who is then handed to validateAndRecord. verifyPerson, when given (the
	 * personal device owner or a person found by ID data), switches the threshold to
	 * VERIFICATION_ACCURACY and lets that person be picked out of a close-match set. The request
	 * ends early on the first entry that yields multiple matches without a verified choice, an
	 * unsupported modality or an error status.
	 */
	private NCheckResponse<EventReport> matchValidateAndRecord(final Customer customer, Person verifyPerson, final Device device, final AttendanceEventData eventData,
												 final List<EventIdData> registrationData)
	{
		// The threshold setting is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException.
		int identificationFar = Integer.parseInt(settingsService
				.getCustomerSettings(customer, (verifyPerson == null) ? SettingsKey.RECOGNITION_ACCURACY : SettingsKey.VERIFICATION_ACCURACY));

		// A HashSet, so two modalities identifying the same person (by Person.equals) count once;
		// two different persons make the request fail below.
		Set<Person> identifiedPersons = new HashSet<>();
		AuthenticationResult<Person> ar;
		for(EventIdData data : registrationData)
		{
			LoggerUtil.log(TAG, "Identifying for : " + data.getIdDataSubType());
			IdentificationData idData = data.getIdentificationData();
			ar = authenticationService.identify(customer, idData, IdDataSubType.getBiometricType(data.getPeripheral().getPeripheralType()), device.getAssignedGroup(),
					identificationFar);
			switch(ar.getStatus())
			{
			// OK adds the identified person and moves on to the next entry.
			case OK:
				// user is already identified against current biometric, add to the list to verify
				Person p = ar.getData();
				LoggerUtil.log(TAG, "Person identified: " + p.getEmployeeCode());
				identifiedPersons.add(p);
				break;
			// Several candidates: with a verifyPerson, a close match carrying the same employee
			// code settles it on that person. Without one the attempt is stored as
			// MULTIPLE_MATCHING; with a verifyPerson absent from the close matches it is stored as
			// UNIDENTIFIED and answered NO_MATCH_FOUND. Either way the close matches are saved
			// with the stored event and the remaining entries are not examined.
			case MULTIPLE_MATCHES_FOUND:
				Collection<MatchingDetail> closeMatches = ar.getCloseMatches();
				LoggerUtil.log(TAG, "Close matches found");
				boolean matchInCloseMatch = false;
				if(verifyPerson != null)
				{
					for(MatchingDetail matchingDetail: closeMatches)
					{
						if(verifyPerson.getEmployeeCode().equals(matchingDetail.getEmployeeCode()))
						{
							identifiedPersons.add(verifyPerson);
							matchInCloseMatch = true;
							break;
						}
					}
				}
				if(matchInCloseMatch)
				{
					LoggerUtil.log(TAG, "Person identified from close match set by verification: " + verifyPerson.getEmployeeCode());
				}
				else
				{
					if(verifyPerson == null)
					{
						LoggerUtil.log(TAG, "Close matches available, no verification data to select from close match");
						UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.MULTIPLE_MATCHING, device, eventData);
						
						Collection<CloseMatch> closeMatchesList = new ArrayList<>();
						if(closeMatches !=null && !closeMatches.isEmpty())
							closeMatchesList = authenticationService.saveCloseMatchPersons(closeMatches, unidentifiedImage);
						unidentifiedImage.setCloseMatches(new HashSet<>(closeMatchesList));
						UnidentifiedEventlogView unidentifiedEventlogView = new UnidentifiedEventlogView(unidentifiedImage);
						return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), unidentifiedEventlogView), NCheckResponseStatus.MULTIPLE_MATCHING, ar.getStatus().toString());
					}
					else
					{
						UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED, device, eventData);
						
						Collection<CloseMatch> closeMatchesList = new ArrayList<>();
						if(closeMatches != null && !closeMatches.isEmpty())
							closeMatchesList = authenticationService.saveCloseMatchPersons(closeMatches, unidentifiedImage);
						unidentifiedImage.setCloseMatches(new HashSet<>(closeMatchesList));

						LoggerUtil.log(TAG, "Id data from close matches and verification data are not matching");
						return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(
								unidentifiedImage)), NCheckResponseStatus.NO_MATCH_FOUND, ar.getStatus().toString());
					}
				}
				break;
			// A modality with no match neither adds nor rejects anyone, so another entry can still
			// decide. Example: face identifies A and fingerprint finds nothing, the set is {A} and
			// the event proceeds for A.
			case NO_MATCHING:
				LoggerUtil.log(TAG, "No match found!");
				break;
			// An unsupported modality is stored as UNSUPPORTED_MODALITY and ends the request.
			case BIOMETRIC_TYPE_NOT_SUPPORTED:
				UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.UNSUPPORTED_MODALITY, device, eventData);
				return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.UNSUPPORTED_MODALITY, ar.getStatus().toString());
			// Remaining statuses are grouped by AuthenticationError sets: extraction errors are
			// stored with the type from mapExtractionErrors(), matcher errors as
			// BIOMETRIC_MATCHER_ERROR, and anything else returns ERROR without storing an event.
			default:
				LoggerUtil.log(TAG, "Default case: " + ar.getStatus());
				if(AuthenticationError.EXTRACTION_ERRORS.contains(ar.getStatus()))
				{
					// unidentifiedImage is the local declared in the BIOMETRIC_TYPE_NOT_SUPPORTED
					// case; all case labels share one block scope, so it is assigned here rather
					// than redeclared.
					unidentifiedImage = authenticationService.saveUnIdentified(customer, ar.getStatus().mapExtractionErrors(), device, eventData);
					return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.FAILED_TO_EXTRACT, ar.getStatus().toString());
				}
				else if(AuthenticationError.MATCHER_ERRORS.contains(ar.getStatus()))
				{
					unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.BIOMETRIC_MATCHER_ERROR, device, eventData);
					return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.MATCHING_SERVER_ERROR, ar.getStatus().toString());
				}
				else
				{
					return new NCheckResponse<>(NCheckResponseStatus.ERROR, ar.getStatus().toString());
				}
			}
		}

		// Two distinct persons identified by different entries is treated as unidentified rather
		// than picking one.
		if(identifiedPersons.size() > 1)
		{
			LoggerUtil.log(TAG, "Different persons identified with different ID Data!");
			UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED, device, eventData);
			return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.NO_MATCH_FOUND, "Person not found");
		}

		// The set holds zero or one person at this point.
		Person identifiedPerson = identifiedPersons.stream().findFirst().orElse(null);
		if(identifiedPerson != null)
		{
			// A person found by biometrics must be the one the device or ID data named, otherwise
			// the attempt is stored as UNIDENTIFIED; a blocked identified person is stored through
			// saveBlacklist, which records the person, and refused.
			if(verifyPerson != null && !verifyPerson.equals(identifiedPerson))
			{
				// could not identify, save it as unidentified
				UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED, device, eventData);
				LoggerUtil.log(TAG, String.format("Identified with %s , Verification is for %s", identifiedPerson.getEmployeeCode(), verifyPerson.getEmployeeCode()));
				return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.NO_MATCH_FOUND);
			}
			else if(identifiedPerson.isBlocked())
			{
				// could not identify, save personal unidentified
				UnIdentifiedEventLog unidentifiedImage = authenticationService.saveBlacklist(customer, identifiedPerson, device, eventData);
				LoggerUtil.log(TAG, "Identified person is blocked : " + identifiedPerson.getEmployeeCode());
				UnidentifiedEventlogView unidentifiedEventlogView = new UnidentifiedEventlogView(unidentifiedImage);
				return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), unidentifiedEventlogView), NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED);
			}
			LoggerUtil.log(TAG, "Successful Identified person: " + identifiedPerson.getEmployeeCode());
			// The biometric entries are passed on so recordEvent can take the FACE thumbnail from
			// them.
			return validateAndRecord(identifiedPerson, customer, device, eventData, registrationData);
		}
		else
		{
			// Nobody identified, which also covers an empty registrationData list. The event is
			// stored as UNIDENTIFIED; if a verifyPerson exists but has zero enrolled templates the
			// answer is NO_TEMPLATES_AVAILABLE, separating missing enrollment from a plain
			// mismatch.
			UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED, device, eventData);

			if(verifyPerson != null)
			{
				// check if no of templates available for Person
				long count = authenticationService.getAuthenticationDataCount(verifyPerson);
				if(count == 0)
				{
					return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(
							unidentifiedImage)), NCheckResponseStatus.NO_TEMPLATES_AVAILABLE);
				}
			}
			return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.NO_MATCH_FOUND);
		}
	}

	/**
	 * Registers the event
	 *
	 */
	@PostMapping("registerevent")
	public NCheckResponse<EventReport> registerEvent(@RequestBody RegisterEventData registerEventData, Authentication auth)
	{
		// Main attendance endpoint. After the device and customer checks it converts the request
		// into AttendanceEventData and takes the first applicable route: a client-declared error
		// is stored as is, a GUARD-origin event goes to recordGuardEvent, a VISITOR_CONTROL device
		// goes to handleVisitorEvent, and otherwise ID data, the device owner and biometrics
		// decide between validateAndRecord and matchValidateAndRecord. The finally block records
		// timing statistics and, on success, refreshes the person's event-log cache.
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Customer customer = device.getCustomer();
		if(customerPlanService.isCustomerBlockedNow(customer))
		{
			return new NCheckResponse<>(NCheckResponseStatus.CUSTOMER_BLOCKED);
		}

		Person identifiedPerson = null;
		// On a personal device the owner is reloaded through personService by person id; on group
		// devices devicePerson stays null and identity must come from ID data or biometrics.
		Person devicePerson = (device.getAssignedUser() != null) ? personService.getPerson(device.getAssignedUser().getPersonId()) : null;
		long time = System.currentTimeMillis();
		// retVal starts as SYSTEM_ERROR and is what the catch and finally blocks see. Branches
		// that return a new response without assigning it (for example handleVisitorEvent or
		// recordUnidentifiedEvent) are counted in the statistics as non-success and do not trigger
		// the cache refresh, since finally inspects only retVal.
		NCheckResponse<EventReport> retVal = new NCheckResponse<>(NCheckResponseStatus.SYSTEM_ERROR);

		try
		{
			if(device.isBlocked())
			{
				retVal = new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Device is blocked");
				return retVal;
			}
			else
			{
				Date clientTime = registerEventData.getTime();
				long timeDiff = 0;

				if(registerEventData.getRecordTime() != null && clientTime != null)
				{
					timeDiff = registerEventData.getRecordTime().getTime() - registerEventData.getTime().getTime();
				}
				// Server-side event time: the current time shifted back by the client's gap
				// between getRecordTime() and getTime(), then truncated to whole seconds. Example:
				// record time 10:00:05.000 and time 10:00:00.000 give timeDiff 5000 ms; with the
				// server clock at 10:00:07.250 the result is 10:00:02.250, truncated to
				// 10:00:02.000. If either client value is null timeDiff stays 0 and the current
				// second is used.
				Date serverTime = new Date(((System.currentTimeMillis() - timeDiff) / 1000) * 1000);
				// The server-derived time becomes the event time while the client's own time is
				// kept alongside as the client event time.
				final AttendanceEventData eventData = new AttendanceEventData(serverTime, clientTime, registerEventData
						.getTimezone(), registerEventData.getLat(), registerEventData.getLon(), registerEventData.getAddress(),
						registerEventData.getLocationSource(), registerEventData.getBypass(), registerEventData.getEventType(),
						registerEventData.getFaceMaskConfidence(), registerEventData.getSensorData(), registerEventData.getCustomData());
				List<EventIdData> idData = new ArrayList<>();
				List<EventIdData> verifyData = new ArrayList<>();

				// make sure the error event type is null when all the following validations are passed
				if (registerEventData.getErrorEventType() != null)
				{
					// A client-declared error type short-circuits everything else, including the
					// peripheral checks: the event is stored with that type, the client's matching
					// details and the person looked up by employee code when one was sent.
					Person person = null;
					if (registerEventData.getEmployeeCode() != null)
					{
						String employeeCode = registerEventData.getEmployeeCode();
						person = personService.getPerson(employeeCode, customer, false);
					}
					return recordUnidentifiedEvent(eventData, person, registerEventData.getErrorEventType(), registerEventData.getMatchingDetails(), customer, device);
				}

				if(registerEventData.getEventOrigin() == EventOrigin.GUARD)
				{
					// GUARD-origin events skip biometric matching: the employee code must resolve
					// within the customer and, on a device with an assigned group, to a member of
					// that group, before recordGuardEvent takes over.
					if(registerEventData.getEmployeeCode() == null)
					{
						return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
					}
					Person person = personService.getPerson(registerEventData.getEmployeeCode(), customer, false);
					if(person == null)
					{
						// hackers sent emp code which is not available on its customer
						LoggerUtil.logWarn(TAG, "Guard client sent employee code which not available in the group: " + registerEventData.getEmployeeCode());
						return new NCheckResponse<>(NCheckResponseStatus.NO_MATCH_FOUND, "Invalid emp code");
					}
					else if(device.getAssignedGroup() != null && !userGroupService.isInGroup(device.getAssignedGroup(), person))
					{
						// hackers sent emp code which is not available on this device not belongs to this user
						LoggerUtil.logWarn(TAG, "Guard client sent employee code which not available in the group: " + person.getEmployeeCode());
						return new NCheckResponse<>(NCheckResponseStatus.NO_MATCH_FOUND, "User not available in the group");
					}
					// The id data array is wrapped as a list, or null when absent;
					// recordGuardEvent uses it only for the FACE thumbnail.
					retVal = recordGuardEvent(person, customer, device, eventData, registerEventData.getRegisterEventIdData() != null ? Arrays.asList(registerEventData.getRegisterEventIdData()) : null, registerEventData.getMatchingDetails());
					return retVal;
				}

				// Fetched once and used both for the peripheral checks below and for the NONE-mode
				// routing further down.
				PeripheralConfiguration peripheralConfiguration = deviceService.getConfiguration(device);

				// Check the peripherals allowed for user/group
				if (registerEventData.getRegisterEventIdData() != null && registerEventData.getRegisterEventIdData().length > 0)
				{
					// Each submitted entry must name a peripheral registered on this device and
					// not blocked; the stored Peripheral replaces the client's copy, and its id
					// type sorts the entry into idData (ID type) or verifyData (anything else).
					for(EventIdData data : registerEventData.getRegisterEventIdData()) 
					{
						if(data.getPeripheral() == null)
						{
							retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE);
							return retVal;
						}
						Peripheral peripheral = deviceService.getPeripheral(device, data.getPeripheral().getPeripheralCode());
						if(peripheral == null)
						{
							retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE);
							return retVal;
						}
						else if(peripheral.isBlocked())
						{
							retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE);
							return retVal;
						}
						data.setPeripheral(peripheral);
						if(peripheral.getPeripheralType().getIdType() == IdDataType.ID)
						{
							idData.add(data);
						}
						else
						{
							verifyData.add(data);
						}
					}
					// The authentication-mode rules below run only when id data was sent, and then
					// a peripheral configuration is required.
					if(peripheralConfiguration == null)
					{
						LoggerUtil.logWarn(TAG, "Validation Failed! Peripheral configuration not available");
						retVal = new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED);
						return retVal;
					}
					// NONE needs an ID entry or a personal device owner; VERIFICATION needs both a
					// claimed identity (ID entry or owner) and a biometric; IDENTIFICATION needs a
					// biometric. Example: a group device in VERIFICATION mode sending only a face
					// is refused because no identity is claimed.
					if(peripheralConfiguration.getAuthenticationMode() == PeripheralConfiguration.AuthenticationMode.NONE && idData.isEmpty() && devicePerson == null)
					{
						retVal = new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED);
						return retVal;
					}
					else if(peripheralConfiguration.getAuthenticationMode() == PeripheralConfiguration.AuthenticationMode.VERIFICATION
							&& (((idData.isEmpty() && devicePerson == null) || verifyData.isEmpty())))
					{
						retVal = new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED);
						return retVal;
					}
					else if(peripheralConfiguration.getAuthenticationMode() == PeripheralConfiguration.AuthenticationMode.IDENTIFICATION
							&& verifyData.isEmpty())
					{
						retVal = new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED);
						return retVal;
					}
				}

				// Handle Visitor Control Event
				if(device.getApplication() == Application.VISITOR_CONTROL)
					return handleVisitorEvent(idData, verifyData, eventData, device);

				// Manage Identified Events
				if (!idData.isEmpty())
				{
					// VISITOR_CONTROL devices already returned through handleVisitorEvent, so only
					// other applications reach this loop. Every ID entry must resolve to the same
					// person, looked up by peripheral type and the template bytes read as
					// default-charset text; a miss or a different person clears identifiedPerson
					// and stops. Example: card gives A and PIN gives A, result A; card gives A and
					// PIN gives B, result null.
					for (EventIdData data : idData)
					{
						Person p = personService.findPerson(data.getPeripheral().getPeripheralType(), new String(data.getTemplateData()), customer);
						if (p != null && (identifiedPerson == null || identifiedPerson.equals(p)))
						{
							identifiedPerson = p;
						}
						else
						{
							identifiedPerson = null;
							break;
						}
					}
				}

				// Save unidentified when identified person was not avaible and id data was available
				if (!idData.isEmpty() && identifiedPerson == null)
				{
					// ID data that did not settle on one person is stored as UNIDENTIFIED with one
					// id-data row per ID entry; for ID-type subtypes the raw bytes are also kept
					// as UTF-8 text, and raw or template bytes are written asynchronously.
					UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, UnIdentifiedEventLog.ErrorEventType.UNIDENTIFIED, device, eventData);
					for (EventIdData data : idData)
					{
						UnIdentifiedIdData unIdentifiedIdData = new UnIdentifiedIdData();
						unIdentifiedIdData.setPeripheral(data.getPeripheral());
						unIdentifiedIdData.setEnrolled(false);
						unIdentifiedIdData.setIdDataSubType(data.getIdDataSubType());
						if(data.getIdDataSubType().getIdType() == IdDataType.ID && data.getRawData() != null)
							unIdentifiedIdData.setStrData(new String(data.getRawData(), StandardCharsets.UTF_8));
						unIdentifiedIdData = authenticationService.updateUnidentifiedIdData(unidentifiedImage, unIdentifiedIdData);
						if (data.getRawData() != null || data.getTemplateData() != null)
						{
							authenticationService.updateUnidentifiedEventlogDataAsync(device.getCustomer(), unIdentifiedIdData.getDataId(), data.getRawData(), data.getTemplateData());
						}
					}
					return new NCheckResponse<>(new EventReport(unidentifiedImage.getEventId(), new UnidentifiedEventlogView(unidentifiedImage)), NCheckResponseStatus.NO_MATCH_FOUND, "Failed to identify");
				}
				else if(identifiedPerson != null && devicePerson != null && !identifiedPerson.equals(devicePerson))
				{
					// Different persons identified but personal device.. Person not found
					LoggerUtil.log(TAG, "Registered person and id person are different");
					return new NCheckResponse<>(NCheckResponseStatus.NO_MATCH_FOUND);
				}
				else if((identifiedPerson != null || devicePerson != null) && peripheralConfiguration != null && peripheralConfiguration.getAuthenticationMode() == PeripheralConfiguration.AuthenticationMode.NONE)
				{
					// In NONE mode a known person, from ID data or else the device owner, is
					// recorded without any biometric check, and an empty id-data list is passed so
					// no thumbnail is taken.
					retVal = validateAndRecord(identifiedPerson != null ? identifiedPerson : devicePerson, customer, device, eventData, new ArrayList<>());
					return retVal;
				}
				else if(!verifyData.isEmpty())
				{
					// Biometrics present: the device owner is preferred as the person to verify,
					// then the ID-data person; with neither, matching runs as pure identification.
					// This branch assigns retVal and falls through to the final return after
					// finally.
					retVal = matchValidateAndRecord(customer, devicePerson != null ? devicePerson : identifiedPerson, device, eventData, verifyData);
				}
				else
				{
					// Enabled allow without biometric when ID data not available to identify.
					if(identifiedPerson == null && devicePerson != null && Boolean.TRUE.equals(Boolean.valueOf(settingsService
							.getMergedDeviceSetting(device, SettingsKey.ALLOW_WITHOUT_BIOMETRIC))))
					{
						// With no biometric and no ID person, a personal device owner is accepted
						// only when ALLOW_WITHOUT_BIOMETRIC is true.
						LoggerUtil.log(TAG, "Allow without biometric enabled!");
						identifiedPerson = devicePerson;
					}
					// Otherwise identifiedPerson may still be null here, in which case
					// validateAndRecord stores the attempt as FAILED_TO_EXTRACT.
					retVal = validateAndRecord(identifiedPerson, customer, device, eventData, new ArrayList<>());
					return retVal;
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception is logged with the customer id and answered with the current retVal,
			// SYSTEM_ERROR unless a branch had already assigned it.
			LoggerUtil.logError(TAG, "Failed register event!  Customer: " + (customer != null ? customer.getCustomerId() : "null"), ex);
			return retVal;
		}
		finally
		{
			// Runs for every exit from the try block: elapsed milliseconds and whether retVal is
			// SUCCESS feed ApplicationStatisticsStore.
			ApplicationStatisticsStore.updateRegisterEventStats(System.currentTimeMillis() - time, (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS));
			// On a successful event the peripheral list of the returned Eventlog's device is
			// cleared, so the serialized report carries no peripherals, and the person's
			// last-eventlog time is refreshed in eventlogCacheService.
			if(retVal.getStatusCode() == NCheckResponseStatus.SUCCESS && retVal.getReturnValue() != null && retVal.getReturnValue().getEventLog() != null)
			{
				if(retVal.getReturnValue().getEventLog() != null)
				{
					Eventlog e = retVal.getReturnValue().getEventLog();
					if(e.getDevice() != null)
						e.getDevice().setPeripherals(null);
				}
				Person p = retVal.getReturnValue().getEventLog().getPerson();
				eventlogCacheService.updateLastEventlogUpdatedTime(p, customer, true);
			}
		}

		return retVal;
	}

	/**
	 * Lets a device enroll the first biometric template for its own person when
	 * ENABLE_SELF_ENROLLMENT is on: the visitor of the given visit code on VISITOR_CONTROL
	 * devices, otherwise the device's assigned user. At least one of image and template must be
	 * sent, and an image larger than MAX_IMAGE_SIZE is refused. Enrollment happens only while the
	 * person has zero templates; afterwards the answer is ALREADY_HAVE_TEMPLATE.
	 */
	@Transactional
	@RequestMapping(method = RequestMethod.POST, value = "/user/biometric/{modality}")
	public NCheckResponse<AuthenticationError> enrollbiometric(@PathVariable IdDataSubType modality, @RequestParam(value = "visit_code", required = false) String visitCode, @RequestParam(value = "imagefile", required = false)
			MultipartFile image, @RequestParam(value = "template", required = false) MultipartFile template, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		
		if(!Boolean.parseBoolean(settingsService.getMergedDeviceSetting(device, SettingsKey.ENABLE_SELF_ENROLLMENT)))
		{
			return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Settings not enabled");
		}

		Person existingPerson = null;
		// On VISITOR_CONTROL devices the visit code is mandatory; on others the assigned user is
		// taken, which is null on group devices and leads to USER_NOT_FOUND.
		if(device.getApplication() == Application.VISITOR_CONTROL)
		{
			if(visitCode == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}

			Visit visit = visitService.getVisitByCode(visitCode, device.getCustomer());
			existingPerson = visit.getVisitor();
		}
		else
		{
			existingPerson = device.getAssignedUser();
		}
		
		
		if(existingPerson == null)
		{
			return new NCheckResponse<>(AuthenticationError.USER_NOT_FOUND, NCheckResponseStatus.ERROR, "Invalid user.");
		}
		
		byte[] imageData = null;
		byte[] nTemplate = null;
		try
		{
			if(image != null)
			{
				imageData = image.getBytes();
				if(imageData.length > MAX_IMAGE_SIZE)
				{
					return new NCheckResponse<>(NCheckResponseStatus.IMAGE_SIZE_EXCEEDS_LIMIT, "Image size exceed the limit (2Mb)");
				}
			}
			if(template != null)
			{
				nTemplate = template.getBytes();
			}
			
			if(imageData == null && nTemplate == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "No templates or images sent by client");
			}
		}
		catch(IOException e)
		{
			LoggerUtil.logError(TAG, "Invalid image", e);
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, e.getMessage());
		}
		IdentificationData idData = new IdentificationData(imageData, nTemplate);

		// check if no of templates available for user
		int numberOfTemplates = authenticationService.getAuthenticationDataCount(existingPerson);
		if(numberOfTemplates == 0)
		{
			// The modality from the path is mapped to a biometric type; an unsupported one answers
			// UNSUPPORTED_MODALITY and any other failure ERROR, each carrying the
			// AuthenticationError.
			AuthenticationResult<AuthenticationData> ar = authenticationService.enroll(device.getCustomer(), idData, IdDataSubType.getBiometricType(modality), existingPerson, true);
			if(ar.getStatus() == AuthenticationError.OK)
				return new NCheckResponse<>(ar.getStatus(), NCheckResponseStatus.SUCCESS);
			else if(ar.getStatus() == AuthenticationError.BIOMETRIC_TYPE_NOT_SUPPORTED)
				return new NCheckResponse<>(ar.getStatus(), NCheckResponseStatus.UNSUPPORTED_MODALITY);
			else
				return new NCheckResponse<>(ar.getStatus(), NCheckResponseStatus.ERROR, "Enrollment failed");
		}
		else
		{
			return new NCheckResponse<>(NCheckResponseStatus.ALREADY_HAVE_TEMPLATE, "User already has a template");
		}
	}
	
	/**
	 * Same self-enrollment rules as enrollbiometric, but the sample comes from an unidentified
	 * event stored for this customer: the first FACE id-data row of that event supplies the raw
	 * image and template. An event without a FACE row answers ERROR, and a person who already has
	 * a template gets ALREADY_HAVE_TEMPLATE.
	 */
	@Transactional
	@RequestMapping(method = RequestMethod.POST, value = "/user/biometric/event/{unidentified_event_id}")
	public NCheckResponse<AuthenticationError> enrollBiometricFromUnidentified(@PathVariable long unidentified_event_id, @RequestParam(value = "visit_code", required = false) String visitCode, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		
		if(!Boolean.parseBoolean(settingsService.getMergedDeviceSetting(device, SettingsKey.ENABLE_SELF_ENROLLMENT)))
		{
			return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Settings not enabled");
		}

		Person existingPerson = null;
		if(device.getApplication() == Application.VISITOR_CONTROL)
		{
			if(visitCode == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}

			Visit visit = visitService.getVisitByCode(visitCode, device.getCustomer());
			existingPerson = visit.getVisitor();
		}
		else
		{
			existingPerson = device.getAssignedUser();
		}
		
		if(existingPerson == null)
		{
			return new NCheckResponse<>(AuthenticationError.USER_NOT_FOUND, NCheckResponseStatus.ERROR, "Invalid user.");
		}
		
		UnIdentifiedEventLog unIdentifiedEventLog = authenticationService.getUnIdentifiedImage(device.getCustomer(), unidentified_event_id);
		if (unIdentifiedEventLog == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid unidentified event id");
		}
		// First in the order getUnIdentifiedIdData() returns; non-FACE rows are ignored.
		List<UnIdentifiedIdData> unIdentifiedIdDatas = unIdentifiedEventLog.getUnIdentifiedIdData().stream().filter(id -> id.getIdDataSubType() == IdDataSubType.FACE).collect(Collectors.toList());
		if (unIdentifiedIdDatas.isEmpty()) 
		{
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Enrollment failed");
		}
		UnIdentifiedIdData unIdentifiedImage = unIdentifiedIdDatas.get(0);
		// The row's stored raw image and template are read back through the authentication service
		// to build the enrollment sample.
		IdentificationData idData = new IdentificationData(authenticationService.getUnIdentifiedIdRawData(device.getCustomer(), unIdentifiedImage), authenticationService.getUnIdentifiedIdTemplateData(device.getCustomer(), unIdentifiedImage));
		
		// check if no of templates available for user
		int numberOfTemplates = authenticationService.getAuthenticationDataCount(existingPerson);
		if (numberOfTemplates == 0)
		{
			AuthenticationResult<AuthenticationData> ar = authenticationService.enroll(device.getCustomer(), idData, IdDataSubType.getBiometricType(unIdentifiedImage.getIdDataSubType()), existingPerson, true);
			if (ar.getStatus() == AuthenticationError.OK)
				return new NCheckResponse<>(ar.getStatus(), NCheckResponseStatus.SUCCESS);
			else if (ar.getStatus() == AuthenticationError.BIOMETRIC_TYPE_NOT_SUPPORTED)
				return new NCheckResponse<>(ar.getStatus(), NCheckResponseStatus.UNSUPPORTED_MODALITY,"Enrollment failed");
			else
				return new NCheckResponse<>(ar.getStatus(), NCheckResponseStatus.ERROR,"Enrollment failed");
		} 
		else 
		{
			return new NCheckResponse<>(NCheckResponseStatus.ALREADY_HAVE_TEMPLATE, "User already has a template");
		}
	}
	
	/**
	 * Returns the licence file and expiry date assigned to this device; a null licence means the
	 * customer may not generate licences.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/license")
	public NCheckResponse<LicenseView> getLicense(Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		License license = licenseService.getLicenseForDevice(existingDevice.getCustomer(), existingDevice);
		if(license == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Customer not allowed to generate licenses");
		}

		LicenseView licenseView = new LicenseView();
		licenseView.setFile(license.getFile());
		licenseView.setExpireDate(license.getExpireDate());
		return new NCheckResponse<>(licenseView, NCheckResponseStatus.SUCCESS);
	}
	
	/**
	 * Releases the device's licence if it has one; the response is SUCCESS either way, so repeated
	 * calls give the same answer.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/license")
	public NCheckResponse<Void> releaseLicense(Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		License license = licenseService.getLicenseForDevice(existingDevice.getCustomer(), existingDevice);
		if(license != null)
		{
			licenseService.removeLicenseFromDevice(existingDevice);
		}
		return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
	}	

	/**
	 * Attaches one id-data row to an unidentified event after the fact. The peripheral code must
	 * name a peripheral of this device, and the event must exist for the customer and have been
	 * stored by this same device; otherwise ERROR.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/unidentified/{id}/iddata")
	public NCheckResponse<Void> setUnIdentifiedIdData(@PathVariable Long id, @RequestBody UnIdentifiedIdData unidentifiedIdData, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		if (unidentifiedIdData.getPeripheral() == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Device not registered to any customer!");
		}
		Peripheral peripheral = deviceService.getPeripheral(device, unidentifiedIdData.getPeripheral().getPeripheralCode());
		if (peripheral == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.ERROR);
		} else {
			unidentifiedIdData.setPeripheral(peripheral);
		}
		UnIdentifiedEventLog unIdentifiedImage = authenticationService.getUnIdentifiedImage(device.getCustomer(), id);
		if(unIdentifiedImage != null && device.equals(unIdentifiedImage.getDevice()))
		{
			// The bytes are read before updateUnidentifiedIdData because the variable is then
			// replaced by the saved row, whose data id keys the asynchronous write.
			byte[] rawData = unidentifiedIdData.getRawData();
			byte[] templateData = unidentifiedIdData.getTemplateData();
			unidentifiedIdData = authenticationService.updateUnidentifiedIdData(unIdentifiedImage, unidentifiedIdData);
			if(rawData != null || templateData != null)
			{
				authenticationService.updateUnidentifiedEventlogDataAsync(device.getCustomer(), unidentifiedIdData.getDataId(), rawData, templateData);
			}
			return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
		}
		return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Save unidentified id data is failed.");
	}

	/**
	 * Adds id data to an already recorded event during sync. A positive id selects the event by
	 * device and id; otherwise it is found by the sample eventlog's person system id, time, time
	 * zone and type. A missing event or a duplicate row is logged and answered SUCCESS without
	 * writing, so the client gets the same answer as for a stored row.
	 */
	@LogExecutionTime
	@PostMapping("/eventlog/{id}/iddata")
	public NCheckResponse<Void> setEventlogIdData(@PathVariable Long id, @RequestBody SyncEventIdData syncEventIdData, Authentication auth)
	{
			LoggerUtil.log(TAG, "Synchronizing EventID Data");
			Device device = oAuth2UserService.getOAuth2Device(auth);
			if(device == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
			}
			if(syncEventIdData == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Null Sync Event ID Data");
			}
			if(syncEventIdData.getPeripheral() == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Device not registered to any customer!");
			}
			Peripheral peripheral = deviceService.getPeripheral(device, syncEventIdData.getPeripheral().getPeripheralCode());
			if(peripheral == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Save unidentified id data is failed.");
			}
			EventIdData eventIdData = new EventIdData();
			eventIdData.setPeripheral(peripheral);
			
			Eventlog eventlog = null;
			if(id > 0)
				eventlog = eventService.getEventLog(device, id);
			else
			{
				Eventlog sampleEvent = syncEventIdData.getEventlog();
				if(sampleEvent != null)
				{
					if(sampleEvent.getPerson() != null)
					{
						Person existingPerson = personService.getPersonBySystemId(device.getCustomer(), sampleEvent.getPerson().getSystemId());
						if(existingPerson == null)
						{
							LoggerUtil.logError(TAG, "Invalid person system ID\t" + device.getCustomer().getCustomerId() + "\t" + sampleEvent.getPerson().getSystemId());
							return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Invalid person system id");
						}
						// Matches on the server person plus the sample's time, time zone and event
						// type; a miss is only logged and ends in the SUCCESS answer below.
						eventlog = eventService.getSimilarEventlog(existingPerson, sampleEvent.getEventTime(), sampleEvent.getEventTimeZone(), sampleEvent.getEventType());
						if(eventlog == null)
							LoggerUtil.logWarn(TAG, "Cannot find similar event log: Person: " + existingPerson.getEmployeeCode() + " Time: " + sampleEvent.getEventTime() + " TimeZone: " + sampleEvent.getEventTimeZone() + " EventType: " + sampleEvent.getEventType());
					}
				}
			}
			if(eventlog == null)
			{
				LoggerUtil.logWarn(TAG, "Cannot find eventlog for the event id data");
				return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
			}
			
			// Duplicates are detected by the client's event id reference when it is positive,
			// otherwise by peripheral and peripheral type on the same event.
			EventIdData duplicateIdData = null;
			if(syncEventIdData.getEventIdReference() > 0)
				duplicateIdData = eventService.getDuplicateEventIdData(eventlog, syncEventIdData.getEventIdReference());
			else
				duplicateIdData = eventService.getDuplicateEventIdData(eventlog, peripheral, peripheral.getPeripheralType());
				
			if(duplicateIdData != null)
			{
				LoggerUtil.logWarn(TAG, "Duplicate ID data\tEventlog ID: " + eventlog.getEventId());
				return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
			}
			if(syncEventIdData.getEventIdReference() > 0)
				eventIdData.setEventIdReference(syncEventIdData.getEventIdReference());
			eventIdData.setIdDataSubType(syncEventIdData.getIdDataSubType());
			eventIdData = eventService.updateEventIdData(eventlog, eventIdData);
			if(syncEventIdData.getRawData() != null || syncEventIdData.getTemplateData() != null)
			{
				eventService.updateEventlogDataAsync(device.getCustomer(), eventIdData.getDataId(), syncEventIdData.getRawData(), syncEventIdData.getTemplateData());
			}
			// A FACE row with raw data also refreshes the event thumbnail.
			if (eventIdData.getIdDataSubType()==IdDataSubType.FACE && syncEventIdData.getRawData() != null)
				eventService.updateThumbnailAsync(device.getCustomer(), eventlog, syncEventIdData.getRawData());
			LoggerUtil.log(TAG, "IdData Synchronized");
			return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Identification-only lookup for GUARD devices without an assigned user; any other device, or
	 * none, answers DEVICE_NOT_REGISTERED. It checks device and customer blocking and the upload
	 * size, runs identifyWithCloseMatch within the assigned group and records nothing. On success
	 * the enrolled authentication image, read from AUTHENTICATION_IMAGE by authentication data id,
	 * is attached to the single identified person when there is one, otherwise to each close
	 * match.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/identify/guard")
	public NCheckResponse<PersonIdentifyView> identifyUser(@RequestParam(value = "imagefile", required = false) MultipartFile image,
			@RequestParam(value = "template", required = false) MultipartFile template, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device != null && device.getApplication() == Application.GUARD && device.getAssignedUser() == null)
		{
			UserGroup group = device.getAssignedGroup();
			if (device.isBlocked())
			{
				return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED);
			}
			Customer customer = device.getCustomer();
			if (customerPlanService.isCustomerBlockedNow(customer))
			{
				return new NCheckResponse<>(NCheckResponseStatus.CUSTOMER_BLOCKED);
			}
			byte[] imageData = null;
			byte[] nTemplate = null;
			try
			{
				if(image != null)
				{
					imageData = image.getBytes();
					if(imageData.length > MAX_IMAGE_SIZE)
					{
						return new NCheckResponse<>(NCheckResponseStatus.IMAGE_SIZE_EXCEEDS_LIMIT, "Image size exceed the limit (2Mb)");
					}
				}
				if(template != null)
				{
					nTemplate = template.getBytes();
				}
				if(imageData == null && nTemplate == null)
				{
					return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "No templates or images sent by client");
				}
			}
			catch(IOException e)
			{
				LoggerUtil.logError(TAG, "Invalid image", e);
				return new NCheckResponse<>(NCheckResponseStatus.ERROR, e.getMessage());
			}

			IdentificationData data = new IdentificationData(imageData, nTemplate);
			final AuthenticationResult<PersonIdentifyView> identificationResults = authenticationService.identifyWithCloseMatch(customer, group, data);
			if(identificationResults.getStatus() == AuthenticationError.OK && identificationResults.getData() != null)
			{
				PersonIdentifyView personIdentifyView = identificationResults.getData();
				if (personIdentifyView.getIdentifiedPerson()!=null)
				{
					// Assign the authentication image to the Person identify view object
					byte[] authImage = fileDataService.getFile(customer, FileDataDirectory.AUTHENTICATION_IMAGE, String
							.valueOf(personIdentifyView.getAuthenticationDataId()));
					personIdentifyView.setAuthenticationImage(authImage);
				} else {
					// Assign the authentication image to the identified persons list in person identify view object
					for(CloseMatchView closeMatchView: personIdentifyView.getCloseMatches())
					{
						byte[] authImage = fileDataService.getFile(customer, FileDataDirectory.AUTHENTICATION_IMAGE, String.valueOf(closeMatchView.getAuthenticationDataId()));
						closeMatchView.setAuthenticationImage(authImage);
					}
				}
				return new NCheckResponse<>(personIdentifyView, NCheckResponseStatus.SUCCESS);
			}
			return new NCheckResponse<>(NCheckResponseStatus.NO_MATCH_FOUND);
		}
		return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
	}
	
	/**
	 * Identifies every face in one uploaded image against the device's assigned group, provided
	 * the device and customer are not blocked and MULTIFACE_MODE is true. The image is sent
	 * without a template and nothing is recorded; a non-OK status comes back as ERROR with the
	 * status name.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/identify/multi_face")
	public NCheckResponse<List<IdentifiedPersonView>> identifyUsersInGroup(@RequestParam("imagefile") MultipartFile image,
			Authentication auth)
	{

		Device device = oAuth2UserService.getOAuth2Device(auth);
		
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		
		if(device.isBlocked()) {
			return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Device not registered to any person");
		}
		Customer customer = device.getCustomer();
		if (customerPlanService.isCustomerBlockedNow(customer))
		{
			return new NCheckResponse<>(NCheckResponseStatus.CUSTOMER_BLOCKED);
		}
		
		if(! Boolean.parseBoolean(settingsService.getMergedDeviceSetting(device, SettingsKey.MULTIFACE_MODE)))
		{
			return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Multiface not enabled");
		}
		
		UserGroup group = device.getAssignedGroup();

		byte[] imageData;
		try
		{
			imageData = image.getBytes();
		}
		catch(IOException e)
		{
			LoggerUtil.logError(TAG, "Invalid image", e);
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, e.getMessage());
		}
		IdentificationData data = new IdentificationData(imageData, null);
		AuthenticationResult<List<IdentifiedPersonView>> ar = authenticationService.identifyGroup(customer, group, data);
		if(ar.getStatus() == AuthenticationError.OK)
		{
			return new NCheckResponse<>(ar.getData(), NCheckResponseStatus.SUCCESS);
		}
		return new NCheckResponse<>(NCheckResponseStatus.ERROR, ar.getStatus().toString());
	}

	/**
	 * Records an event for a person the client has already chosen by person id, with id data in
	 * the body. Each entry's peripheral must belong to the device and not be blocked, and a
	 * peripheral configuration must exist whenever at least one entry is sent; an empty list skips
	 * these checks. After validateAndRecord succeeds each entry is saved on the Eventlog, its
	 * bytes written asynchronously, and the person's event cache refreshed.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/record/event")
	public NCheckResponse<EventReport> recordEventlog(@RequestParam("personId") long personId, @RequestParam("time") String time, @RequestParam("timezone") int timezone,
													  @RequestParam(value = "lat", required = false, defaultValue = "1000") double lat, @RequestParam(value = "lon", required = false, defaultValue = "1000") double lon,
													  @RequestParam(value = "address", required = false, defaultValue = "") String address, @RequestParam(value = "location_source", required = false, defaultValue = "NOT_AVAILABLE") LocationSource locationSource,
													  @RequestParam(value = "bypass", required = false, defaultValue = "") String bypass, @RequestParam(value = "eventtype", required = false) EventType eventType, @RequestBody List<EventIdData> eventIdData, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		// Fetched before the loop, but a missing configuration is reported only after an entry's
		// peripheral has passed its own checks.
		PeripheralConfiguration peripheralConfig = deviceService.getConfiguration(device);
		for(EventIdData data : eventIdData)
		{
			if(data.getPeripheral() == null)
			{
				NCheckResponse<EventReport> retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Empty peripheral");
				return retVal;
			}
			Peripheral peripheral = deviceService.getPeripheral(device, data.getPeripheral().getPeripheralCode());
			if(peripheral == null)
			{
				NCheckResponse<EventReport> retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Invalid peripheral ID");
				return retVal;
			}
			else if(peripheral.isBlocked())
			{
				NCheckResponse<EventReport> retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Peripheral blocked");
				return retVal;
			}
			else if(peripheralConfig == null)
			{
				NCheckResponse<EventReport> retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_CONFIGURATION_NOT_AVAILABLE, "Invalid peripheral ID");
				return retVal;
			}
			data.setPeripheral(peripheral);
		}
		Customer customer = device.getCustomer();
		if(customer == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered for group!");
		}
		if(device.isBlocked())
		{
			return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Device not registered to any person");
		}
		if(customerPlanService.isCustomerBlockedNow(customer))
		{
			return new NCheckResponse<>(NCheckResponseStatus.CUSTOMER_BLOCKED, "Customer is blocked");
		}
		Date clientTime = null;
		try
		{
			clientTime = DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, time);
		}
		catch(ParseException e)
		{
			LoggerUtil.logError(TAG, "Invalid time format", e);
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid time format");
		}

		// Deleted persons are not found, so they cannot receive new events through this endpoint.
		Person person = personService.getNotDeletedPersonByPersonId(device.getCustomer(), personId);
		if(person == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Cannot find person");
		}
		// The server clock supplies the event time and the parsed client time is kept as the
		// client time; face-mask confidence, sensor and custom data are absent on this endpoint.
		AttendanceEventData eventData = new AttendanceEventData(new Date(), clientTime, timezone, lat, lon, address, locationSource, bypass, eventType, null, null, null);
		NCheckResponse<EventReport> report = validateAndRecord(person, customer, device, eventData, eventIdData);
		if(report.getStatusCode() == NCheckResponseStatus.SUCCESS && report.getReturnValue() != null)
		{
			Eventlog eventlog = report.getReturnValue().getEventLog();
			// Entries without raw or template bytes still get a row; only the asynchronous byte
			// write is skipped.
			for(EventIdData idData : eventIdData)
			{
				byte[] rawData = idData.getRawData();
				byte[] templateData = idData.getTemplateData();
				idData = eventService.updateEventIdData(eventlog, idData);
				if(rawData == null && templateData == null)
						continue;
				eventService.updateEventlogDataAsync(customer,idData.getDataId(), rawData, templateData);
			}
			eventlogCacheService.updateLastEventlogUpdatedTime(person, customer, true);
		}
		return report;
	}
	
	/**
	 * Stores a client-reported unidentified event with its id-data rows, using the same
	 * peripheral, device, customer and time checks as /record/event. personId defaults to -1,
	 * meaning no person; a positive id must resolve to a non-deleted person or USER_NOT_AVAILABLE
	 * is returned. The error type defaults to UNIDENTIFIED.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/record/unidentified")
	public NCheckResponse<Void> recordUnidentifiedEventlog(@RequestParam(value = "personId", required = false, defaultValue = "-1") long personId, @RequestParam("time") String time,
														   @RequestParam("timezone") int timezone, @RequestParam(value = "lat", required = false, defaultValue = "1000") double lat, @RequestParam(value = "lon", required = false, defaultValue = "1000") double lon,
														   @RequestParam(value = "address", required = false, defaultValue = "") String address, @RequestParam(value = "location_source", required = false, defaultValue = "NOT_AVAILABLE") LocationSource locationSource,
														   @RequestParam(value = "bypass", required = false, defaultValue = "") String bypass, @RequestParam(value = "eventtype", required = false) EventType eventType, @RequestParam(value = "unidentifiedtype", required = false, defaultValue = "UNIDENTIFIED") UnIdentifiedEventLog.ErrorEventType errorEventType,
														   @RequestBody List<UnIdentifiedIdData> unidentifiedIdData, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		PeripheralConfiguration peripheralConfig = deviceService.getConfiguration(device);
		for(UnIdentifiedIdData data : unidentifiedIdData)
		{
			if(data.getPeripheral() == null)
			{
				NCheckResponse<Void> retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Empty peripheral");
				return retVal;
			}
			Peripheral peripheral = deviceService.getPeripheral(device, data.getPeripheral().getPeripheralCode());
			if(peripheral == null)
			{
				NCheckResponse<Void> retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Invalid peripheral ID");
				return retVal;
			}
			else if(peripheral.isBlocked())
			{
				NCheckResponse<Void> retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Peripheral blocked");
				return retVal;
			}
			else if(peripheralConfig == null)
			{
				NCheckResponse<Void> retVal = new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_CONFIGURATION_NOT_AVAILABLE, "Invalid peripheral ID");
				return retVal;
			}
			data.setPeripheral(peripheral);
		}
		Customer customer = device.getCustomer();
		if(customer == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered for group!");
		}
		if(device.isBlocked())
		{
			return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Device not registered to any person");
		}
		if(customerPlanService.isCustomerBlockedNow(customer))
		{
			return new NCheckResponse<>(NCheckResponseStatus.CUSTOMER_BLOCKED, "Customer is blocked");
		}
		Date clientTime;
		try
		{
			clientTime = DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, time);
		}
		catch(ParseException e)
		{
			LoggerUtil.logError(TAG, "Invalid time format", e);
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid time format");
		}

		Person person = null;
		if(personId > 0)
		{
			person = personService.getNotDeletedPersonByPersonId(device.getCustomer(), personId);
			if(person == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "Cannot find person");
			}
		}

		AttendanceEventData eventData = new AttendanceEventData(new Date(), clientTime, timezone, lat, lon, address, locationSource, bypass, eventType, null, null, null);
		UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(customer, errorEventType, device, eventData, person, null);
		// Rows are attached only if the stored event is tied to this device.
		if(unidentifiedImage != null && device.equals(unidentifiedImage.getDevice()))
		{
			for(UnIdentifiedIdData idData : unidentifiedIdData)
			{
				byte[] rawData = idData.getRawData();
				byte[] templateData = idData.getTemplateData();
				idData = authenticationService.updateUnidentifiedIdData(unidentifiedImage, idData);
				if(rawData == null && templateData == null)
					continue;
				authenticationService.updateUnidentifiedEventlogDataAsync(device.getCustomer(), idData.getDataId(), rawData, templateData);
			}
			return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
		}
		return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Save unidentified id data is failed.");
	}

	/**
	 * Multipart variant recording one event with at most one image and one template from a single
	 * peripheral code. The id data subtype defaults to FACE and neither file is required. After a
	 * successful validateAndRecord the id-data row and bytes are stored only if some bytes were
	 * sent, while the event cache is refreshed on any success.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/record")
	public NCheckResponse<EventReport> recordEventlog(@RequestParam("peripheral_code") String peripheral_code, @RequestParam("personId") long personId, @RequestParam("time") String time,
													  @RequestParam("timezone") int timezone, @RequestParam(value = "lat", required = false, defaultValue = "1000") double lat, @RequestParam(value = "lon", required = false, defaultValue = "1000") double lon,
													  @RequestParam(value = "address", required = false, defaultValue = "") String address, @RequestParam(value = "location_source", required = false, defaultValue = "NOT_AVAILABLE") LocationSource locationSource,
													  @RequestParam(value = "bypass", required = false, defaultValue = "") String bypass, @RequestParam(value = "iddatatype", required = false, defaultValue = "FACE") IdDataSubType iddatatype, @RequestParam(value = "eventtype", required = false) EventType eventType,
													  @RequestParam(value = "imagefile", required = false) MultipartFile image, @RequestParam(value = "template", required = false) MultipartFile template, Authentication auth)
	{

		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Peripheral peripheral = deviceService.getPeripheral(device, peripheral_code);
		if(peripheral == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Invalid peripheral ID");
		}
		else if(peripheral.isBlocked())
		{
			return new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Peripheral blocked");
		}
		Customer customer = device.getCustomer();
		if(customer == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered for group!");
		}
		if(device.isBlocked())
		{
			return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Device not registered to any person");
		}
		if(customerPlanService.isCustomerBlockedNow(customer))
		{
			return new NCheckResponse<>(NCheckResponseStatus.CUSTOMER_BLOCKED, "Customer is blocked");
		}
		Date clientTime = null;
		try
		{
			clientTime = DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, time);
		}
		catch(ParseException e)
		{
			LoggerUtil.logError(TAG, "Invalid time format", e);
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid time format");
		}

		byte[] imageData = null;
		byte[] nTemplate = null;
		try
		{
			if(image != null)
			{
				imageData = image.getBytes();
				if(imageData.length > MAX_IMAGE_SIZE)
				{
					return new NCheckResponse<>(NCheckResponseStatus.IMAGE_SIZE_EXCEEDS_LIMIT, "Image size exceed the limit (2Mb)");
				}
			}
			if(template != null)
			{
				nTemplate = template.getBytes();
			}
		}
		catch(IOException e)
		{
			LoggerUtil.logError(TAG, "Invalid image", e);
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, e.getMessage());
		}

		Person person = personService.getNotDeletedPersonByPersonId(device.getCustomer(), personId);
		if(person == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Cannot find person");
		}
		AttendanceEventData eventData = new AttendanceEventData(new Date(), clientTime, timezone, lat, lon, address, locationSource, bypass, eventType, null, null, null);
		EventIdData idData = new EventIdData();
		idData.setPeripheral(peripheral);
		idData.setRawData(imageData);
		idData.setTemplateData(nTemplate);
		idData.setIdDataSubType(iddatatype);
		NCheckResponse<EventReport> report = validateAndRecord(person, customer, device, eventData, Collections.singletonList(idData));
		if(report.getStatusCode() == NCheckResponseStatus.SUCCESS)
		{
			if(report.getReturnValue() != null && (imageData != null || nTemplate != null))
			{
				EventIdData savedIdData = eventService.updateEventIdData(report.getReturnValue().getEventLog(), idData);
				eventService.updateEventlogDataAsync(customer, savedIdData.getDataId(), imageData, nTemplate);
			}
			eventlogCacheService.updateLastEventlogUpdatedTime(person, customer, true);
		}
		return report;
	}

	/**
	 * Lists employee members of a group device's group, optionally filtered by search text; an
	 * empty search text is passed to the service as null.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/group/user/{pagenumber}/{pagesize}")
	public NCheckResponse<PageData<Person>> getGroupUsers(@PathVariable int pagenumber, @PathVariable int pagesize, @RequestParam(value = "search", required = false, defaultValue = "")
			String searchTerm, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		// Page numbers are 1-based. A page number or size below 1 means everything in one page:
		// size Integer.MAX_VALUE at page 1. Example: pagenumber 2 and pagesize 20 become
		// PageRequest.of(1, 20).
		if(pagesize < 1 || pagenumber < 1)
		{
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		// Personal devices, and devices without a customer, fall to the INVALID_PARAMETERS branch.
		if(device.getAssignedUser() == null && device.getCustomer() != null)
		{
			UserGroup currentGroup = device.getAssignedGroup();
			PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
			PageData<Person> personPage = personService.searchBy(device.getCustomer(),
					(searchTerm == null || searchTerm.length() == 0) ? null : searchTerm, currentGroup, false, PersonType.EMPLOYEE, pageRequest);
			return new NCheckResponse<>(personPage,
					NCheckResponseStatus.SUCCESS);
		}
		else
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Personal devices doesn't support!");
		}
	}


	/**
	 * Pages through a person's Eventlogs between two YMD dates. The person must be the personal
	 * device's owner or, on a group device, a member of its group; otherwise
	 * DEVICE_NOT_REGISTERED. sort must be a Sort.Direction name (Spring's fromString throws
	 * IllegalArgumentException otherwise), and property names the sort field, eventTime by
	 * default.
	 */
	@GetMapping("/user/{person_id}/event/")
	public NCheckResponse<PageData<Eventlog>> findEventsUser(@PathVariable long person_id, @RequestParam("from") String from, @RequestParam("to") String to, @RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber, @RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize, @RequestParam(value = "sort", required = false, defaultValue = "DESC") String sort, @RequestParam(value = "property", required = false, defaultValue = "eventTime") String property, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		Person currentPerson = personService.getNotDeletedPersonByPersonId(device.getCustomer(), person_id);
		if(currentPerson == null || (device.getAssignedUser() != null && !device.getAssignedUser().equals(currentPerson)) || (device.getAssignedUser() == null && !userGroupService.isInGroup(device.getAssignedGroup(), currentPerson)))
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to user");
		}
		if(pagesize < 1 || pagenumber < 1)
		{
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.fromString(sort), property);
		try
		{
			Date start = DateUtil.parseDate(DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateFormat.YMD_FORMAT, to);
			PageData<Eventlog> pageData = eventService.getEventsForCustomer(currentPerson.getCustomer(), start, end,
					currentPerson, null, null, false, pageRequest);
			return new NCheckResponse<>(pageData, NCheckResponseStatus.SUCCESS);
		}
		catch(ParseException ex)
		{
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	/**
	 * Same access rule, paging and date parsing as findEventsUser, but returns EventlogView report
	 * rows limited to CHECKIN and CHECKOUT events of EMPLOYEE persons.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/person/{person_id}/event/")
	public NCheckResponse<PageData<EventlogView>> findEventViewUser(@PathVariable long person_id, @RequestParam("from") String from,
																	@RequestParam("to") String to, @RequestParam(value = "pagenumber", required = false,
			defaultValue = "-1") int pagenumber, @RequestParam(value = "pagesize", required = false,
			defaultValue = "-1") int pagesize, @RequestParam(value = "sort", required = false,
			defaultValue = "DESC") String sort, @RequestParam(value = "property",
			required = false, defaultValue = "eventTime") String property, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		Person currentPerson = personService.getNotDeletedPersonByPersonId(device.getCustomer(), person_id);
		if(currentPerson == null || (device.getAssignedUser() != null && !device.getAssignedUser().equals(currentPerson)) || (device.getAssignedUser() == null && !userGroupService.isInGroup(device.getAssignedGroup(), currentPerson)))
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered to user");
		}
		if(pagesize < 1 || pagenumber < 1)
		{
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.fromString(sort), property);
		try
		{
			Date start = DateUtil.parseDate(DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateFormat.YMD_FORMAT, to);
			PageData<EventlogView> pageData = reportService.getEventlogReport(currentPerson, null, currentPerson.getCustomer(), null, false, null, null, false, start, end, false, Arrays.asList(EventType.CHECKIN, EventType.CHECKOUT), PersonType.EMPLOYEE, pageRequest);
			return new NCheckResponse<>(pageData, NCheckResponseStatus.SUCCESS);
		}
		catch(ParseException ex)
		{
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	/**
	 * Handles DELETE of the device's most recent event after DateUtil.addTime(now, -20), passing
	 * it to modifyLog with its person and shift start under the labels "DEVICE" and "Client".
	 * Returns that event's id, or SUCCESS with no id when nothing qualifies.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/lasteventlog")
	public NCheckResponse<Long> deleteLastEventlog(Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Date date = DateUtil.addTime(new Date(), -20);
		Eventlog lastEventlog = eventService.getLastEvent(device, date, device.getCustomer());
		if(lastEventlog == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
		}
		eventService.modifyLog(lastEventlog, lastEventlog.getPerson(), null, true, lastEventlog.getShiftStart(), "DEVICE", "Client");
		return new NCheckResponse<>(lastEventlog.getEventId(), NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Work-hour report for a personal device's owner between two YMD dates; group devices get
	 * INVALID_PARAMETERS. shift_id selects the task filter: a positive id must name a task of the
	 * customer, and shift_id == 0 is passed as a flag. Example: -1 (default) gives task null and
	 * flag false, 0 gives task null and flag true, 5 gives task 5 and flag false. Hours use the
	 * DECIMAL format.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/report/workhour/{from}/{to}")
	public NCheckResponse<PageData<ReportView>> getWorkedHourReport(@PathVariable String from, @PathVariable String to, @RequestParam(value = "group_type", required = false,
			defaultValue = "DAILY") WorkHourGroupType group_type, @RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber, @RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize, @RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Person existingPerson = device.getAssignedUser();
		if(existingPerson == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}
		
		Task task = null;
		if(shift_id > 0L)
		{
			task = taskService.getTask(existingPerson.getCustomer(), shift_id);
			if(task == null)
			{
				return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
			}
		}
		
		try
		{
			Date start = DateUtil.parseDate(DateFormat.YMD_FORMAT, from);
			Date end = DateUtil.parseDate(DateFormat.YMD_FORMAT, to);

			if(pagesize < 1 || pagenumber < 1)
			{
				pagesize = Integer.MAX_VALUE;
				pagenumber = 1;
			}
			PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
			return new NCheckResponse<>(reportService.getWorkHourReport(existingPerson.getCustomer(), null, existingPerson, group_type, start, end, task, shift_id == 0L, WorkReport.Format.DECIMAL, -1, false, pageRequest), NCheckResponseStatus.SUCCESS, "Worked hour summary generated!");
		}
		catch(ParseException ex)
		{
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
		}
	}

	/**
	 * Returns the registration status view of the calling device.
	 */
	@Deprecated
	@RequestMapping(method = RequestMethod.GET)
	public NCheckResponse<DeviceView> getDeviceView(Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		DeviceView deviceView = deviceService.initializeRegistrationStatus(device, device.getCustomer());
		return new NCheckResponse<>(deviceView, NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Registers a new device or updates a known one. A known device is updated from the body and
	 * its status returned. An unknown caller registers by client type: a REGISTER_CLIENT presents
	 * an action token valid for the reseller of the request's domain, supplying customer,
	 * location, optional device and either a person or a group; a BIOMETRIC_REGISTER_CLIENT on a
	 * standalone deployment names an employee of the on-premise customer. Other client types get
	 * DEVICE_NOT_REGISTERED.
	 */
	@PostMapping
	@LogExecutionTime
	public NCheckResponse<DeviceView> updateDevice(@RequestBody Device device, Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			// Device is not registered yet
			ClientType clientType = oAuth2UserService.getClientType(auth);
			Person registerPerson = null;
			UserGroup registerGroup = null;
			Customer registerCustomer = null;
			PhysicalLocation registerLocation = null;
			Device registerDevice = null;
			ActionToken actionToken = null;
			RegisterDeviceView registerStatus;
			Collection<DeviceTokenSetting> deviceTokenSettings = null;
			if(ClientType.REGISTER_CLIENT.equals(clientType))
			{
				Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
				String token = auth.getPrincipal().toString();
				if(token == null)
				{
					return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Failed to register device");
				}

				// The principal string is the token; an unknown token answers
				// DEVICE_NOT_REGISTERED and one failing validateToken answers TOKEN_EXPIRED.
				actionToken = tokenService.getValidToken(token, domainReseller);
				if(actionToken == null)
				{
					return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Failed to register device");
				}
				if(!tokenService.validateToken(actionToken))
				{
					return new NCheckResponse<>(NCheckResponseStatus.TOKEN_EXPIRED, "Token expired!");
				}

				registerCustomer = actionToken.getCustomer();
				registerLocation = actionToken.getDeviceLocation();
				registerDevice = actionToken.getDevice();
				
				// A token naming a person registers a personal device; otherwise its user group is
				// used for a group device.
				if(actionToken.getPerson() != null)
				{
					registerPerson = actionToken.getPerson();
				}
				else
				{
					registerGroup = actionToken.getUserGroup();
				}
				deviceTokenSettings = settingsService.getTokenSettings(actionToken);
			}
			else if(ClientType.BIOMETRIC_REGISTER_CLIENT.equals(clientType) && deploymentType.isStandalone())
			{
				registerCustomer = customerService.getOnPremiseCustomer();
				Person person = personService.getPerson(auth.getPrincipal().toString(), registerCustomer, false);
				if(person == null)
				{
					LoggerUtil.logWarn(TAG, "No Persons found with employee code: " + auth.getPrincipal().toString());
					return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Failed to register device");
				}
				registerPerson = person;
				// A submitted device code may match a device already registered for this
				// application, which is then handed to registration.
				if(device.getDeviceCode() != null && !device.getDeviceCode().isEmpty())
				{
					registerDevice = deviceService.getRegisteredDevice(registerCustomer, device.getApplication(), device.getDeviceCode());
				}
			}
			else
			{

				return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
			}

			if(device == null || device.getDeviceCode() == null || device.getDeviceCode().trim().isEmpty())
			{
				return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Empty device");
			}
			else
			{
				// The application must allow the registration kind: personal when a person was
				// resolved, group when not.
				if(!device.getApplication().isPersonalRegistrationAllowed() && registerPerson != null)
				{
					return new NCheckResponse<>(NCheckResponseStatus.INVALID_TOKEN, "Application doesn't support Personal devices!");
				}

				if(!device.getApplication().isGroupRegistrationAllowed() && registerPerson == null)
				{
					return new NCheckResponse<>(NCheckResponseStatus.INVALID_TOKEN, "Application doesn't support Group devices!");
				}
				
				// GUARD devices additionally require the customer setting
				// ALLOW_GUARD_APPLICATION_SUPPORT; any value other than "true" (ignoring case)
				// refuses.
				if(device.getApplication() == Application.GUARD && Boolean.FALSE.equals(Boolean.parseBoolean((settingsService.getCustomerSettings(registerCustomer, SettingsKey.ALLOW_GUARD_APPLICATION_SUPPORT)))))
				{
					return new NCheckResponse<>(NCheckResponseStatus.REGISTRATION_NOT_ALLOWED, "Guard application support disabled!");
				}
				// Spaces in the device code are replaced through StringUtil, and the client's
				// device id is cleared so registration does not take an id from the request.
				device.setDeviceCode(StringUtil.replaceSpaces(device.getDeviceCode()));
				device.setDeviceId(null);
				registerStatus = deviceService.registerByTokenViewV5(registerCustomer, registerPerson, registerGroup, registerLocation, registerDevice, device, deviceTokenSettings);
				DeviceView deviceStatus = deviceService.initializeRegistrationStatus(registerStatus.getDevice(), registerCustomer);
				deviceStatus.setDeviceUsername(registerStatus.getUsername());
				deviceStatus.setDevicePassword(registerStatus.getPassword());
				// The action token is deleted only after the device is reported registered, so a
				// failed registration leaves the token usable.
				if(deviceStatus.getDevice() != null && deviceStatus.getDevice().isRegistered())
				{
					if(actionToken != null)
						tokenService.deleteToken(actionToken);
					return new NCheckResponse<>(deviceStatus, NCheckResponseStatus.SUCCESS);
				}
				else
				{
					return new NCheckResponse<>(deviceStatus, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Failed to Register device.");
				}
			}
		}

		// Registered caller: the customer is read before updateDevice replaces the reference.
		Customer customer = existingDevice.getCustomer();
		existingDevice = deviceService.updateDevice(existingDevice, device);
		DeviceView registerStatus = deviceService.initializeRegistrationStatus(existingDevice, customer);
		return new NCheckResponse<>(registerStatus, NCheckResponseStatus.SUCCESS);
	}


	/**
	 * Unregisters the calling device after reloading it by its customer and id, then answers
	 * SUCCESS.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/unregister")
	public NCheckResponse<Device> unRegisterUserDevice(Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		Device deviceToUnRegister = deviceService.getCustomerDevice(existingDevice.getCustomer(), existingDevice.getDeviceId());
		deviceService.unregisterDevice(deviceToUnRegister);

		return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Poll returning the device's pending updates; the finally block records the last access time
	 * even when building the view throws.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "ping")
	@LogExecutionTime
	public NCheckResponse<PingView> getDeviceUpdates(Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		try
		{
			PingView pingView = deviceService.initializePingView(existingDevice);
			return new NCheckResponse<>(pingView, NCheckResponseStatus.SUCCESS);
		}
		finally
		{
			deviceService.updateLastAccess(existingDevice);
		}
	}

	/**
	 * Returns the device with its peripherals for offline use; every peripheral is given the
	 * device-level configuration before serialization, so the client sees one configuration on
	 * each.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/offline/device")
	@LogExecutionTime
	public NCheckResponse<DeviceContent> getDevice(Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		PeripheralConfiguration defaultContiguration = deviceService.getConfiguration(device);
		if(device.getPeripherals() != null)
		{
			device.getPeripherals().forEach(p -> p.setPeripheralConfiguration(defaultContiguration));
		}

		return new NCheckResponse<>(new DeviceContent(device, defaultContiguration, device.getCustomer()), NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Offline person sync: persons changed after update_after for the device's group. page_number
	 * and page_size default to 0, which the page rule turns into a single page of everything;
	 * person_id is passed through to the service. Personal devices get SUCCESS with no payload.
	 */
	@GetMapping("/offline/person")
	@LogExecutionTime
	public NCheckResponse<PageData<PersonDTO>> getUpdatedPersons(@RequestParam("update_after") String updatesAfter, @RequestParam(value = "person_id", required = false, defaultValue = "0") long personId, @RequestParam(value = "page_number", required = false, defaultValue = "0") int pagenumber, @RequestParam(value = "page_size", required = false, defaultValue = "0") int pagesize, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);

		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		Date updateAfter;
		try
		{
			updateAfter = DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, updatesAfter);
		}
		catch(ParseException e)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Error parsing string value to date");
		}

		if(pagesize < 1 || pagenumber < 1)
		{
			pagesize = Integer.MAX_VALUE;
			pagenumber = 1;
		}
		PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);

		if(device.getAssignedUser() != null)
		{
			return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS);
		}
		else
		{
			return new NCheckResponse<>(deviceService.getUpdatedPersonList(device.getAssignedGroup(), device.getCustomer(), updateAfter, personId, pageRequest), NCheckResponseStatus.SUCCESS);
		}
	}

	/**
	 * Looks up a person by employee code for offline use. A personal device may fetch only its
	 * owner, a device with an assigned group only members of it, and a device with neither any
	 * person of its customer.
	 */
	@GetMapping("/offline/person/empcode/{empCode}")
	@LogExecutionTime
	public NCheckResponse<Person> getPerson(@PathVariable("empCode") String empCode, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Person person = personService.getPerson(empCode, device.getCustomer(), false);
		if(person == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE);
		}
		else if(device.getAssignedUser() != null)
		{
			// The code is compared with String.equals against the owner's, so case matters.
			if(!device.getAssignedUser().getEmployeeCode().equals(empCode))
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE);
			else
				return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS);
		}
		if(device.getAssignedGroup() != null && !userGroupService.isInGroup(device.getAssignedGroup(), person))
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE);
		}
		return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/offline/person/{system_id}/personupdate")
	@LogExecutionTime
	public NCheckResponse<PersonUpdateData> getPersonUpdates(@PathVariable String system_id, @RequestParam(value =
			"include_auth_image", required = false, defaultValue = "false") boolean includeAuthImage, @RequestParam(value =
			"include_auth_template", required = false, defaultValue = "false") boolean includeAuthTemplate, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Person existingPerson = personService.getNotDeletedPersonBySystemId(device.getCustomer(), system_id);
		DeviceMode deviceMode = device.getDeviceMode();
		// Access rule reused by several offline endpoints: the device must have a mode; in USER
		// mode the person must be the assigned user, in GROUP mode a member of the assigned group,
		// and any other mode adds no limit. Example: a GROUP device asking for a non-member gets
		// USER_NOT_AVAILABLE.
		if(existingPerson != null && deviceMode != null
				&& (deviceMode != DeviceMode.USER || existingPerson.equals(device.getAssignedUser()))
				&& (deviceMode != DeviceMode.GROUP || userGroupService.isInGroup(device.getAssignedGroup(), existingPerson)))
		{
			PersonUpdateData personUpdateData = deviceService.getUpdatedPersonData(existingPerson);
			// Images and templates are fetched per authentication entry only when asked, so the
			// default response carries metadata only.
			if (includeAuthImage)
			{
				for (AuthenticationData authData: personUpdateData.getAuthenticationData())
					authData.setRawData(authenticationService.getAuthenticationImage(device.getCustomer(), authData));
			}
			if (includeAuthTemplate)
			{
				for (AuthenticationData authData : personUpdateData.getAuthenticationData())
					authData.setTemplateData(authenticationService.getAuthenticationTemplate(device.getCustomer(), authData));
			}
			return new NCheckResponse<>(personUpdateData, NCheckResponseStatus.SUCCESS);
		}
		else
		{
			return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid Person id");
		}
	}

	/**
	 * Returns a person's small thumbnail as a string encoded by StringUtil, falling back to the
	 * generated sample user image when none is stored; same access rule as getPersonUpdates.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/person/{system_id}/thumbnail")
	@LogExecutionTime
	public NCheckResponse<String> getUserThumbnail(@PathVariable String system_id, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		DeviceMode deviceMode = device.getDeviceMode();
		Person existingPerson = personService.getNotDeletedPersonBySystemId(device.getCustomer(), system_id);
		if(existingPerson != null && deviceMode != null
				&& (deviceMode != DeviceMode.USER || existingPerson.equals(device.getAssignedUser()))
				&& (deviceMode != DeviceMode.GROUP || userGroupService.isInGroup(device.getAssignedGroup(), existingPerson)))
		{
			try
			{
				byte[] thumbnail = personService.getSmallThumbnail(existingPerson);
				if(thumbnail == null)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageUtil.getSampleUserImage(baos);
					thumbnail = baos.toByteArray();
				}
				return new NCheckResponse<>(StringUtil.encodeToString(thumbnail), NCheckResponseStatus.SUCCESS);

			}
			catch(IOException e)
			{
				LoggerUtil.logError(TAG, "Invalid image", e);
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_IMAGE, "Invalid image on loading  not registered");
			}
		}
		else
		{
			return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid Person id");
		}
	}

	/**
	 * Looks up authentication data by system id and returns its stored image, subject to the
	 * access rule applied to the data's person.
	 */
	@Deprecated
	@RequestMapping(method = RequestMethod.GET, value = "offline/auth/{system_id}/thumbnail")
	public NCheckResponse<String> getAuthImage(@PathVariable String system_id, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		DeviceMode deviceMode = device.getDeviceMode();
		AuthenticationData authData = authenticationService.getAuthenticationData(device.getCustomer(), system_id);
		if (authData == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid auth id");	
		}
		
		Person existingPerson = authData.getPerson();
		if(existingPerson != null && deviceMode != null
				&& (deviceMode != DeviceMode.USER || existingPerson.equals(device.getAssignedUser()))
				&& (deviceMode != DeviceMode.GROUP || userGroupService.isInGroup(device.getAssignedGroup(), existingPerson)))
		{
			byte[] thumbnail = authenticationService.getAuthenticationImage(device.getCustomer(), authData);
			
			if(thumbnail != null)
			{
				return new NCheckResponse<>(StringUtil.encodeToString(thumbnail), NCheckResponseStatus.SUCCESS);
			}
			else
			{
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_IMAGE, "Invalid image on loading  not registered");
			}
		}
		else
		{
			return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid Person id");
		}
	}
	
	/**
	 * Same as getAuthImage but returns the stored template; a missing template is reported with
	 * the INVALID_IMAGE status.
	 */
	@Deprecated
	@RequestMapping(method = RequestMethod.GET, value = "offline/auth/{system_id}/template")
	public NCheckResponse<String> getAuthTemplate(@PathVariable String system_id, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		DeviceMode deviceMode = device.getDeviceMode();
		AuthenticationData authData = authenticationService.getAuthenticationData(device.getCustomer(), system_id);
		if(authData == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid auth id");	
		}
		
		Person existingPerson = authData.getPerson();
		if(existingPerson != null && deviceMode != null
				&& (deviceMode != DeviceMode.USER || existingPerson.equals(device.getAssignedUser()))
				&& (deviceMode != DeviceMode.GROUP || userGroupService.isInGroup(device.getAssignedGroup(), existingPerson)))
		{
			byte[] template = authenticationService.getAuthenticationTemplate(device.getCustomer(), authData);
			
			if(template != null)
			{
				return new NCheckResponse<>(StringUtil.encodeToString(template), NCheckResponseStatus.SUCCESS);
			}
			else
			{
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_IMAGE, "Invalid image on loading  not registered");
			}
		}
		else
		{
			return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid Person id");
		}
	}

	/**
	 * Event pairs changed after update_after for the device's group; USER-mode devices get an
	 * empty view.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/offline/eventlogs")
	@LogExecutionTime
	public NCheckResponse<SyncUpdatedEventlogsView> getPersonEventlogUpdates(@RequestParam("update_after") String update_after, Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		LoggerUtil.log(TAG, "Get Eventlog update from : "+existingDevice.getDeviceCode());
		if(existingDevice.getDeviceMode() == DeviceMode.USER)
		{
			// only for group devices..
			return new NCheckResponse<>(new SyncUpdatedEventlogsView(), NCheckResponseStatus.SUCCESS);
		}
		else
		{
			try
			{
				SyncUpdatedEventlogsView syncUpdatedEventlogsView = eventService.getSyncEventlogPairs(existingDevice.getCustomer(), existingDevice.getAssignedGroup(), DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, update_after));
				LoggerUtil.log(TAG, syncUpdatedEventlogsView.toString());
				return new NCheckResponse<>(syncUpdatedEventlogsView, NCheckResponseStatus.SUCCESS);
			}
			catch(ParseException e)
			{
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Error parsing string value to date");
			}
		}
	}

	/**
	 * Tasks changed after update_after across the whole customer, not filtered by group.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/offline/task")
	@LogExecutionTime
	public NCheckResponse<Collection<Task>> getUpdatedTasks(@RequestParam("update_after") String update_after, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);

		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		Date updateAfter;
		try
		{
			updateAfter = DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, update_after);
		}
		catch(ParseException e)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Error parsing string value to date");
		}

		return new NCheckResponse<>(deviceService.getUpdatedTasks(updateAfter, device.getCustomer()), NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Rosters changed after update_after for the device's customer.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/offline/roster")
	@LogExecutionTime
	public NCheckResponse<Collection<Roster>> getUpdatedRosters(@RequestParam("update_after") String update_after, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);

		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Date updateAfter;
		try
		{
			updateAfter = DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, update_after);
		}
		catch(ParseException e)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Error parsing string value to date");
		}


		return new NCheckResponse<>(deviceService.getUpdatedRosters(updateAfter, device.getCustomer()), NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Roster items changed after update_after, adjusted by ClientVersionSyncHandler for the
	 * device's app version before returning.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/offline/roster_item")
	@LogExecutionTime
	public NCheckResponse<Collection<RosterItem>> getUpdatedRosterItems(@RequestParam("update_after") String update_after, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);

		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		Date updateAfter;
		try
		{
			updateAfter = DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, update_after);
		}
		catch(ParseException e)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Error parsing string value to date");
		}

		Collection<RosterItem> rosterItems = deviceService.getUpdatedRosterItems(updateAfter, device.getCustomer());
        rosterItems = ClientVersionSyncHandler.handleRosterItemList(rosterItems, device.getAppVersion());
		return new NCheckResponse<>(rosterItems, NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Returns the merged setting list for this device.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/offline/settings")
	@LogExecutionTime
	public NCheckResponse<Collection<DeviceSetting>> getDeviceSettings(Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		return new NCheckResponse<>(settingsService.getMergedDeviceSettings(existingDevice), NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Restricted locations for a group device's group; personal devices get an empty list.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/offline/restricted_locations")
	@LogExecutionTime
	public NCheckResponse<Collection<RestrictedLocation>> getDeviceRestrictedLocations(Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Collection<RestrictedLocation> locations;
		if(existingDevice.getAssignedUser() != null)
		{
			locations = new ArrayList<>();
		}
		else
		{
			locations = locationService.getAllLocations(existingDevice.getAssignedGroup(), existingDevice.getCustomer());
		}
		return new NCheckResponse<>(locations, NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Customer groups changed after update_after, each converted to a UserGroupView.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/offline/groups")
	@LogExecutionTime
	public NCheckResponse<List<UserGroupView>> getUpdatedGroups(@RequestParam("update_after") String update_after, Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Date updateAfter;
		try
		{
			updateAfter = DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, update_after);
		}
		catch(ParseException e)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Error parsing string value to date");
		}
		List<UserGroup> userGroups = userGroupService.getUpdatedGroups(existingDevice.getCustomer(), updateAfter);
		return new NCheckResponse<>(userGroups.stream().map(UserGroupView::new).collect(Collectors.toList()), NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Membership changes after update_after for the device's assigned group.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/offline/group_memberships")
	@LogExecutionTime
	public NCheckResponse<List<SyncMembershipView>> getUpdatedMemberships(@RequestParam("update_after") String update_after, Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		Date updateAfter;
		try
		{
			updateAfter = DateUtil.parseDate(DateFormat.YMD_HMSS_FORMAT2, update_after);
		}
		catch(ParseException e)
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Error parsing string value to date");
		}
		return new NCheckResponse<>(userGroupService.getLastUpdatedMembershipByGroup(existingDevice.getAssignedGroup(), existingDevice.getCustomer(), updateAfter), NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Updates the device from the body and returns it as getDevice does, with the refreshed
	 * configuration set on every peripheral.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/offline/device")
	public NCheckResponse<DeviceContent> updateDeviceAndPeripheral(@RequestBody Device device, Authentication auth)
	{
		Device existingDevice = oAuth2UserService.getOAuth2Device(auth);
		if(existingDevice == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}

		Customer customer = existingDevice.getCustomer();
		existingDevice = deviceService.updateDevice(existingDevice, device);

		PeripheralConfiguration defaultContiguration = deviceService.getConfiguration(existingDevice);
		if(existingDevice.getPeripherals() != null)
		{
			existingDevice.getPeripherals().forEach(p -> p.setPeripheralConfiguration(defaultContiguration));
		}

		return new NCheckResponse<>(new DeviceContent(existingDevice, defaultContiguration, customer), NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Offline person push. The person is bound to the device's customer with its id cleared, and
	 * validation must give SUCCESS or INVALID_EMPCODE before syncPerson stores it. A live person
	 * on a GROUP device is added to the group; a deleted person is removed from the assigned group
	 * when there is one. The thumbnail is cleared in the response.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/offline/person")
	public NCheckResponse<Person> updatePerson(@Validated @RequestBody Person person, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		if(person == null)
		{
			LoggerUtil.log(TAG, "person is null");
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "invalid person");
		}

		Customer customer = device.getCustomer();
		UserGroup assignedGroup = device.getAssignedGroup();

		person.truncateValues();
		person.setCustomer(customer);
		// Clearing the id leaves it to syncPerson to find the stored record.
		person.setPersonId(null); // for sync service
		DeviceMode deviceMode = device.getDeviceMode();
		NCheckResponseStatus validation = personService.validateFields(person, device.getCustomer());
		// INVALID_EMPCODE is accepted alongside SUCCESS, so an employee-code validation result
		// does not block the sync.
		if(validation == NCheckResponseStatus.SUCCESS || validation == NCheckResponseStatus.INVALID_EMPCODE)
		{
			Person updatedPerson = dataSyncService.syncPerson(customer, person, SyncType.OFFLINE_SYNC, false, false, false);
			if(!updatedPerson.isDeleted())
			{
				if(deviceMode == DeviceMode.GROUP)
				{
					deviceService.addMembership(person.getCustomer(), assignedGroup, updatedPerson);
				}
			}
			else
			{
				if(assignedGroup != null)
				{
					updatedPerson = deviceService.removeMembership(customer, assignedGroup, updatedPerson);
				}
			}
			updatedPerson.setThumbnail(null);
			return new NCheckResponse<>(updatedPerson, NCheckResponseStatus.SUCCESS);
		}
		else
		{
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Validation failed for person");
		}
	}

	/**
	 * Offline authentication data push. With deleted=true the entry named by its system id is
	 * deleted after the access check on its person; OK bumps the person's modified date,
	 * PENDING_DELETION answers SUCCESS without it, other statuses ERROR. Otherwise the entry is
	 * attached to the person named by person_system_id, synced with its image and template as
	 * FileData, and enrolled from the same bytes without saving files again; OK bumps the modified
	 * date, other statuses give ENROLL_FAILED.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/offline/authdata")
	public NCheckResponse<AuthenticationData> updateAuthData(@RequestParam(value = "deleted", required = false, defaultValue = "false") boolean deleted,
															 @RequestParam(value = "person_system_id", required = false) String personSystemId,
															 @RequestBody AuthenticationData authentication_data, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		DeviceMode deviceMode = device.getDeviceMode();
		if(deleted)
		{
			AuthenticationData authData = authenticationService.getAuthenticationData(device.getCustomer(), authentication_data.getSystemId());
			if(authData == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid system id for auth data");
			}
			Person authPerson = authData.getPerson();
			if(!(authPerson != null && deviceMode != null
					&& (deviceMode != DeviceMode.USER || authPerson.equals(device.getAssignedUser()))
					&& (deviceMode != DeviceMode.GROUP || userGroupService.isInGroup(device.getAssignedGroup(), authPerson))))
			{
				return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid system id for Person");
			}
			AuthenticationResult<AuthenticationData> deleteResult = authenticationService.delete(device.getCustomer(), authData);
			if(deleteResult.getStatus() == AuthenticationError.OK)
			{
				personService.updateModifiedDate(authData.getPerson());
				return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
			}
			else if(deleteResult.getStatus() == AuthenticationError.PENDING_DELETION)
			{
				return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
			}
			else
			{
				return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to delete");
			}
		}
		else
		{
			Person existingPerson = personService.getNotDeletedPersonBySystemId(device.getCustomer(), personSystemId);

			if(existingPerson != null && deviceMode != null
					&& (deviceMode != DeviceMode.USER || existingPerson.equals(device.getAssignedUser()))
					&& (deviceMode != DeviceMode.GROUP || userGroupService.isInGroup(device.getAssignedGroup(), existingPerson)))
			{
				// Both files are built even when a byte array is null, under the person's customer
				// in the authentication image and template directories.
				FileData imageData = new FileData();
				imageData.setCustomer(existingPerson.getCustomer());
				imageData.setFileDataDirectory(FileDataDirectory.AUTHENTICATION_IMAGE);
				imageData.setData(authentication_data.getRawData());

				FileData templateData = new FileData();
				templateData.setCustomer(existingPerson.getCustomer());
				templateData.setFileDataDirectory(FileDataDirectory.AUTHENTICATION_TEMPLATE);
				templateData.setData(authentication_data.getTemplateData());

				authentication_data.setPerson(existingPerson);
				AuthenticationData updatedData = dataSyncService.syncAuthData(device.getCustomer(), authentication_data, Arrays.asList(imageData, templateData), SyncType.OFFLINE_SYNC);
				AuthenticationResult<AuthenticationData> ar = authenticationService.enrollWithoutSavingFileData(device.getCustomer(), updatedData, new IdentificationData(imageData.getData(), templateData.getData()), existingPerson);

				if(ar.getStatus() == AuthenticationError.OK)
				{
					personService.updateModifiedDate(existingPerson);
					return new NCheckResponse<>(ar.getData(), NCheckResponseStatus.SUCCESS);
				}
				else
				{
					return new NCheckResponse<>(ar.getData(), NCheckResponseStatus.ENROLL_FAILED, "Enrollment failed");
				}
			}
			else
			{
				return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid system id for Person");
			}
		}
	}

	/**
	 * Offline unidentified push: the event is stored first, then one row per id-data view. An
	 * unknown peripheral code returns PERIPHERAL_NOT_AVAILABLE at that point, leaving the event
	 * and any rows already written in place.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/offline/unidentified")
	@LogExecutionTime
	public NCheckResponse<Void> updateUnidentifiedEventlog(@RequestBody SyncUnIdentifiedEventlogView unidentifiedData, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		LoggerUtil.log(TAG, "Sync Unidentified Data from " + device.getDeviceCode());
		UnIdentifiedEventLog unidentifiedImage = authenticationService.saveUnIdentified(device.getCustomer(), unidentifiedData.getErrorEventType(), device, unidentifiedData.getAttendanceEventData());
		for(SyncUnIdentifiedIdDataView unidentifiedIdDataView : unidentifiedData.getUnIdentifiedIdData())
		{
			UnIdentifiedIdData idData = new UnIdentifiedIdData();
			
			Peripheral peripheral = deviceService.getPeripheral(device, unidentifiedIdDataView.getPeripheralCode());
			if(peripheral == null)
			{
				return new NCheckResponse<>(NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE);
			}
			idData.setPeripheral(peripheral);
			idData.setIdDataSubType(unidentifiedIdDataView.getIdDataSubType());
			idData.setStrData(unidentifiedIdDataView.getStrData());
			idData = authenticationService.updateUnidentifiedIdData(unidentifiedImage, idData);
			if (unidentifiedIdDataView.getRawData() == null && unidentifiedIdDataView.getTemplateData() == null)
				continue;
			authenticationService.updateUnidentifiedEventlogDataAsync(device.getCustomer(), idData.getDataId(), unidentifiedIdDataView.getRawData(), unidentifiedIdDataView.getTemplateData());
		}
		return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
	}

	/**
	 * Offline event pair push. After the device, customer and person access checks, delete=false
	 * resolves the task and appointment by system id (a missing one gives an error), then runs
	 * syncEventPairView and updateEventPairView. delete=true removes the check-in and check-out
	 * events found at the pair's exact times. The event cache is refreshed on GROUP-mode sync or
	 * when something was removed.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/offline/eventlog")
	@LogExecutionTime
	public NCheckResponse<EventlogPairView> updateEventlog(@RequestParam(value = "delete", required = false, defaultValue = "false") boolean delete, @Validated @RequestBody EventlogPairView eventlogPairView, Authentication auth)
	{
		Device device = oAuth2UserService.getOAuth2Device(auth);
		if(device == null)
		{
			return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
		}
		LoggerUtil.log(TAG, "Sync eventlog from " + device.getDeviceCode());

		DeviceMode deviceMode = device.getDeviceMode();
		Customer customer = device.getCustomer();
		// Blocked devices and customers cannot push events, matching the checks the online
		// endpoints apply.
		if(device.isBlocked())
		{
			return new NCheckResponse<>(NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED, "Device not registered to any person");
		}
		if(customerPlanService.isCustomerBlockedNow(customer))
		{
			return new NCheckResponse<>(NCheckResponseStatus.CUSTOMER_BLOCKED, "Customer is blocked");
		}

		Person existingPerson = personService.getNotDeletedPersonBySystemId(customer, eventlogPairView.getPersonSystemId());
		if(existingPerson != null && deviceMode != null
				&& (deviceMode != DeviceMode.USER || existingPerson.equals(device.getAssignedUser()))
				&& (deviceMode != DeviceMode.GROUP || userGroupService.isInGroup(device.getAssignedGroup(), existingPerson)))
		{
			if(!delete)
			{
				Task task = null;
				if(eventlogPairView.getTaskSystemId() != null)
				{
					task = taskService.getNotDeletedTaskBySystemId(customer, eventlogPairView.getTaskSystemId());
					if(task == null)
						return new NCheckResponse<>(NCheckResponseStatus.TASK_NOT_AVAILABLE);
					eventlogPairView.setTaskName(task.getName());
				}
				VisitAppointment appointment = null;
				if (eventlogPairView.getAppointmentSystemId()!=null)
				{
					appointment = visitService.getVisitAppointments(eventlogPairView.getAppointmentSystemId(), customer);
					if (appointment==null)
						return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
				}
				// The employee code is taken from the stored person, replacing whatever the client
				// sent.
				eventlogPairView.setEmployeeCode(existingPerson.getEmployeeCode());
				// updateEventPairView works on the result of syncEventPairView, so these two calls
				// must run in this order.
				EventlogPairView retData = dataSyncService.syncEventPairView(customer, device, existingPerson, task, appointment, eventlogPairView, SyncType.OFFLINE_SYNC);
				retData = dataSyncService.updateEventPairView(customer, device, existingPerson, task, appointment, retData, SyncType.OFFLINE_SYNC);
				if(deviceMode == DeviceMode.GROUP)
				{
					eventlogCacheService.updateLastEventlogUpdatedTime(existingPerson, customer, true);
				}
				return new NCheckResponse<>(retData, NCheckResponseStatus.SUCCESS);
			}
			else
			{
				boolean deleted = false;
				if(eventlogPairView.getCheckinTime() != null)
				{
					// Only an event of the given type at exactly that time for this person is
					// removed.
					Eventlog log = eventService.getDuplicateEvent(eventlogPairView.getCheckinTime(), existingPerson, EventType.CHECKIN);
					if(log != null)
					{
						eventService.modifyLog(log, log.getPerson(), null, true, null, null, null);
						deleted = true;
					}
				}
				if(eventlogPairView.getCheckoutTime() != null)
				{
					Eventlog log = eventService.getDuplicateEvent(eventlogPairView.getCheckoutTime(), existingPerson, EventType.CHECKOUT);
					if(log != null)
					{
						eventService.modifyLog(log, log.getPerson(), null, true, null, null, null);
						deleted = true;
					}
				}

				if(deleted)
				{
					eventlogCacheService.updateLastEventlogUpdatedTime(existingPerson, customer, true);
				}
				return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
			}
		}
		else
		{
			return new NCheckResponse<>(NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid system id for person");
		}
	}

	/**
	 * Spring calls this for exceptions escaping any handler of this controller; registerEvent
	 * catches its own. Unreadable request bodies are logged as warnings and others as errors, and
	 * every case answers SYSTEM_ERROR in the response body.
	 */
	@ExceptionHandler(Exception.class)
	public NCheckResponse<Object> handleError(HttpServletRequest req, Exception ex)
	{
		if(ex instanceof HttpMessageNotReadableException)
		{
			LoggerUtil.logWarn(TAG, "Exception on: " + req.getRequestURI(), ex);
		}
		else
		{
			LoggerUtil.logError(TAG, "Exception on: " + req.getRequestURI(), ex);
		}

		return new NCheckResponse<>(NCheckResponseStatus.SYSTEM_ERROR, "System error");
	}
}
