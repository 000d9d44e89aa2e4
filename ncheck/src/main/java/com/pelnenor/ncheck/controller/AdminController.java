/*
 * Checks admin requests and then hands each change to the handler returned by
 * getRequestHandler(auth). Problems found before that point come back as a status code inside the
 * response body, not as an exception; the rate-limit check in updatePerson is the one place that
 * throws. Some calls add follow-up writes after the handler reports SUCCESS, such as audit
 * entries, event-log cache timestamps and device saves. The visit, appointment, pass and
 * template-data endpoints do more of their own work: they build and save records through the
 * visit, person, task and customer services directly. Dates in request parameters are read with
 * DateUtil, mostly in YMD format.
 */
package com.pelnenor.ncheck.controller;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.ImportDataType;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Replacement;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;
import com.pelnenor.ncheck.bo.TemplateDataObjectType;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UpdatePerson;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.DeviceConfiguration;
import com.pelnenor.ncheck.bo.setting.GroupSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.ActionTokenRequest;
import com.pelnenor.ncheck.bo.view.DeviceConfigurationView;
import com.pelnenor.ncheck.bo.view.DeviceView;
import com.pelnenor.ncheck.bo.view.EnrollmentStatusView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.IdDataType;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.view.RegisterDeviceView;
import com.pelnenor.ncheck.bo.view.RosterItemUserView;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookEmployeeSyncStatus;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookSyncEmployee;
import com.pelnenor.ncheck.bo.view.report.OverTimeView;
import com.pelnenor.ncheck.bo.view.report.ReportScheduleView;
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
import com.pelnenor.ncheck.component.LicensingService;
import com.pelnenor.ncheck.service.AuditLogService;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.EventlogCacheService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.service.bean.APIRateThrottleService;
import com.pelnenor.ncheck.util.CSVUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.StringUtil;
import com.pelnenor.ncheck.util.exceptions.TooManyRequestException;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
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
 * All endpoints here need ROLE_ADMIN and answer under both the web and the API prefix. Each one
 * resolves the caller's customer first and looks records up within that customer, so an id that
 * belongs to another customer is reported as not found. The actual change is delegated to the
 * handler from getRequestHandler(auth).
 * <p>
 * Admin endpoints, served under both the web and api prefixes and open only to ROLE_ADMIN. Each
 * handler first resolves the caller's customer from the authentication. Every person and group
 * lookup is scoped to that customer, so an id belonging to another customer is reported the same
 * way as an unknown id.
 * <p>
 * Admin-only REST endpoints, served under both /web/admin and /api/admin. Each handler resolves
 * the caller's customer from the authentication and looks up every referenced entity within that
 * customer before passing it to the request handler chosen for the caller.
 * <p>
 * Administrative endpoints for editing peripherals, tokens, event logs, settings, group settings
 * and restricted locations.
 * <p>
 * Admin-only endpoints served under both the web and API prefixes. Each one resolves the caller's
 * customer, looks up any referenced record with that customer, rejects a failed lookup with its
 * own status, and only then passes the call to the handler from getRequestHandler(auth).
 * <p>
 * Admin-only endpoints for booking visitor appointments. The same handlers serve both the
 * /web/admin and /api/admin prefixes.
 * <p>
 * Admin-only endpoints, reachable under both the web and api prefixes. Every lookup is scoped to
 * the customer resolved from the caller's authentication, so an id that belongs to another
 * customer is reported as invalid.
 * <p>
 * Every endpoint is served under both /web/admin and /api/admin, and each one requires ROLE_ADMIN.
 */
@RestController
@Secured("ROLE_ADMIN")
@RequestMapping({"/web/admin", "/api/admin"})
public class AdminController extends AdminAuditorController {

    // Log tag passed to every LoggerUtil call in this controller, so log lines from these
    // endpoints share one source name.
    private static final String TAG = AdminController.class.getSimpleName();

    @Autowired
    private OAuth2UserService oAuth2UserService;

    @Autowired
    private PersonService personService;

    @Autowired
    private DeviceService deviceService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private EventService eventService;

    @Autowired
    private TokenService tokenService;

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private TaskService taskService;


    @Autowired
    private ReportScheduleService reportScheduleService;

    @Autowired
    private LocationService locationService;

    // Audit entries are written only after a handler response reports SUCCESS, so failed group,
    // event-log, import and export attempts leave no audit record from this class.
    @Autowired
    private AuditLogService auditLogService;

    // Receives "last event log updated" marks for a person or a group after changes that affect
    // event logs: event edits, deletes, re-evaluation and bulk group membership changes.
    @Autowired
    private EventlogCacheService eventlogCacheService;

    // Provides getUserLimit, which is read only in updatePerson, only in standalone deployments,
    // and only when a new person is being created.
    @Autowired
    private LicensingService licenseUtil;

    // Bound from the application.instance property. isStandalone() decides where updatePerson
    // reads the username, whether the plan user limit applies, and which destinations a new report
    // schedule may use.
    @Value("${application.instance}")
    private DeploymentType deploymentType;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private VisitService visitService;

    // Used by updatePerson alone: one tryConsumeAPI per call for the resolved customer, and a
    // false result ends the request with TooManyRequestException.
    @Autowired
    private APIRateThrottleService apiRateThrottleService;

    // Used for the appointment limit, template data and attachments, and customer job lookups.
    // These calls go straight to the service and skip the request handler.
    @Autowired
    private CustomerService customerService;

    // Creates or updates a person. Input is validated in this order: null body, rate limit,
    // existing-person and type checks, plan limit, field validation, groups, then username
    // uniqueness. Only when all of these pass does the handler receive the request, with
    // send_token passed through unchanged.
    @Transactional
    @PostMapping("/user")
    public NCheckResponse<Person> updatePerson(@Validated @RequestBody UpdatePerson updatePerson,
                                               @RequestParam(value = "send_token", required = false, defaultValue = "false") boolean send_token,
                                               Authentication auth) {

        // This runs before the customer is resolved. A missing body or person is refused without
        // using up any of the customer's rate-limit allowance.
        if (updatePerson == null || updatePerson.getPerson() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The allowance is taken before any lookup, so each call that reaches this point counts
        // against the customer, even if a later check rejects it.
        if (!apiRateThrottleService.tryConsumeAPI(customer)) {
            throw new TooManyRequestException();
        }
        // Values are truncated before validateFields and the username comparison, so both look at
        // the stored lengths and not at the raw request values.
        updatePerson.getPerson().truncateValues();

        Person existingPerson = null;
        // A non-null personId selects the update path. The id must resolve within the caller's
        // customer, and the stored person type must equal the submitted one. For example, an
        // existing EMPLOYEE sent back as VISITOR is refused.
        if (updatePerson.getPerson().getPersonId() != null) {
            existingPerson = personService.getNotDeletedPersonByPersonId(customer, updatePerson.getPerson().getPersonId());
            if (existingPerson == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid Person ID");
            }
            if (!existingPerson.getPersonType().equals(updatePerson.getPerson().getPersonType())) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Can't change Person Type");
            }
        }

        // Applies only to new persons (id null or not above zero) in standalone mode. The
        // comparison is strict and uses the count before insertion: with a user limit of 100, a
        // count of 100 still passes and a count of 101 is refused.
        if (deploymentType.isStandalone() && (updatePerson.getPerson().getPersonId() == null || updatePerson.getPerson().getPersonId() <= 0) &&
                personService.getEmployeeCount(customer) > licenseUtil.getUserLimit()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_COUNT_EXCEED_PLAN_LIMIT, "");
        }

        // Any status other than SUCCESS from validateFields is returned as the response status
        // unchanged, so callers see the exact validation code.
        NCheckResponseStatus validationStatus = personService.validateFields(updatePerson.getPerson(), customer);
        if (validationStatus != NCheckResponseStatus.SUCCESS){
            return new NCheckResponse<>(null, validationStatus, "Invalid fields! Check the user details");
        }

        // A primary group with a positive id must exist in this customer. A missing group, or one
        // with id zero or below, leaves existingGroup null.
        UserGroup existingGroup = null;
        if (updatePerson.getPrimaryGroup() != null && updatePerson.getPrimaryGroup().getGroupId() > 0) {
            existingGroup = userGroupService.getUserGroup(customer, updatePerson.getPrimaryGroup().getGroupId());
            if (existingGroup == null)
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user group for primary group.");
        }
        // The submitted group object is always replaced, either by the looked-up entity or by
        // null. Downstream code therefore never sees a client-supplied group that was not loaded
        // here.
        updatePerson.setPrimaryGroup(existingGroup);

        // Each membership entry needs a non-null id that resolves within the customer, and the
        // first bad entry ends the request. The submitted membership objects themselves are passed
        // on; only their ids are checked.
        if (updatePerson.getGroupMemberships() != null) {
            for (UserGroup group : updatePerson.getGroupMemberships()) {
                if (group.getGroupId() == null || userGroupService.getUserGroup(customer, group.getGroupId()) == null) {
                    return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user group.");
                }
            }
        }

        boolean changed = false;
        // Standalone deployments compare the explicit username field. Other deployments use the
        // person's email as the login name.
        String changedUsername = deploymentType.isStandalone() ? updatePerson.getUsername() : updatePerson.getPerson().getEmail();
        // changed becomes true for a new person, for an existing person with no linked user, or
        // when the linked username differs from the submitted one. A null username skips the
        // uniqueness check entirely.
        if (changedUsername != null) {
            if (existingPerson == null) {
                changed = true;
            } else {
                OAuth2User user = existingPerson.getUser();
                if (user == null || !user.getUsername().equals(changedUsername)) {
                    changed = true;
                }
            }
            if (changed) {
                // Searching only when the name changes means a person who keeps their own username
                // does not collide with their own record.
                List<Person> personsWithSameUsername = personService.getPerson(customer, changedUsername, false);
                if (!personsWithSameUsername.isEmpty()) {
                    LoggerUtil.logWarn(TAG, "There are other persons in the System with same username!");
                    return new NCheckResponse<>(NCheckResponseStatus.USERNAME_ALREADY_TAKEN);
                }
            }
        }

        return getRequestHandler(auth).updatePerson(updatePerson, send_token, auth);
    }


    // Sets a password for a person in the caller's customer. The raw request body is the password.
    // The person must also have a linked user account (getUser non-null), otherwise
    // INVALID_PARAMETERS is returned.
    @PostMapping("/user/{person_id}/password")
    public NCheckResponse<Person> updatePersonPassword(@PathVariable long person_id,
                                              @Validated @RequestBody String password, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);

        if (existingPerson == null || existingPerson.getUser() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS);
        }

        return getRequestHandler(auth).updatePersonPassword(existingPerson,password, auth);
    }

    // Blocks or unblocks a person. The status path segment (true or false) goes to the handler as
    // given once the person resolves within the customer.
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = {"/user/block/{status}/{person_id}/"})
    public NCheckResponse<Person> blockPerson(@PathVariable long person_id, @PathVariable boolean status, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer,person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        return getRequestHandler(auth).blockPerson(existingPerson, status,auth);
    }

    // Replaces a person's thumbnail with the uploaded bytes. The person is checked before the
    // file, and a failure reading the upload becomes an ERROR response carrying the exception
    // message.
    @RequestMapping(method = RequestMethod.POST, value = {"/user/thumbnail/{person_id}/"})
    public NCheckResponse<Person> setPersonThumbnail(@PathVariable long person_id,
                                                     @RequestParam("imagefile") MultipartFile image,
                                                     Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        // Checked after the person lookup, so an unknown person reports USER_NOT_AVAILABLE even
        // when no file was sent.
        if (image == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person id");
        }

        // The bytes go to the handler unchanged. Any resizing or format handling is up to the
        // handler.
        try {
            byte[] imageData = image.getBytes();
            return getRequestHandler(auth).setPersonThumbnail(existingPerson,imageData,auth);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Invalid image", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
        }
    }

    // Removes a thumbnail by calling the same handler method as the upload, with null image data.
    // A null array is how removal is expressed.
    @RequestMapping(method = RequestMethod.DELETE, value = {"/user/thumbnail/{person_id}/"})
    public NCheckResponse<Person> deletePersonThumbnail(@PathVariable long person_id,  Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        return getRequestHandler(auth).setPersonThumbnail(existingPerson,null,auth);
    }

    // Deletes a person of the caller's customer. The handler's second argument is fixed to false
    // on this endpoint.
    @DeleteMapping("/user/{personId}/")
    public NCheckResponse<Person> deletePerson(@PathVariable long personId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Person existingUser = personService.getNotDeletedPersonByPersonId(customer, personId);
        if (existingUser == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE);
        }

        return getRequestHandler(auth).deletePerson(existingUser, false, auth);
    }

    // Restores a person record and refreshes its fields from the body. It uses getPersonByPersonId
    // rather than the getNotDeletedPersonByPersonId lookup used by the other person endpoints
    // here.
    @RequestMapping(method = RequestMethod.POST, value = {"/user/recover"})
    public NCheckResponse<Person> recoverPerson(@Validated @RequestBody Person person, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingUser = personService.getPersonByPersonId(customer, person.getPersonId());
        if (existingUser == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid user.");
        }

        // The submitted values are truncated and validated, with validateFields' extra flag set to
        // true, before updateWith copies them into the loaded record.
        person.truncateValues();
        NCheckResponseStatus validationStatus = personService.validateFields(person, true, customer);
        if (validationStatus != NCheckResponseStatus.SUCCESS){
            return new NCheckResponse<>(null, validationStatus, "Invalid fields! Check the user details");
        }

        // The loaded entity, not the request object, goes to the handler, so the stored id and
        // customer stay in place.
        existingUser.updateWith(person);

        return getRequestHandler(auth).recoverPerson(existingUser, auth);
    }

    // Stores the raw request body as the person's custom data. No parsing or validation happens
    // here.
    @RequestMapping(method = RequestMethod.POST, value = {"/user/custom/{person_id}/"})
    public NCheckResponse<CustomData> setPersonCustomData(@PathVariable long person_id,
                                                            @RequestBody String data, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        return getRequestHandler(auth).setCustomData(existingPerson, data, auth);
    }


    // Stores an uploaded file under field_name for a person. The file part is read fully into
    // memory before the handler sees it.
    @RequestMapping(method = RequestMethod.POST, value = {"/user/custom/file/{person_id}"})
    public NCheckResponse<Boolean> updatePersonCustomFile(@PathVariable long person_id,
                                                 @RequestParam("field_name") String field_name,
                                                 @RequestParam("file") MultipartFile file, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS,"Invalid person id");
        }

        // fileData stays null when no file arrives. The check after the try turns that into an
        // "empty" INVALID_PARAMETERS response, while a read failure gives its own
        // INVALID_PARAMETERS message.
        byte[] fileData = null;
        try {
            if (file != null) {
                fileData = file.getBytes();
            }
        } catch (IOException e) {
            LoggerUtil.log(TAG, "Upload file failed: Invalid image or file!");
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Image or file has issues!");
        }
        if (fileData == null) {
            LoggerUtil.log(TAG, "Upload file failed: Image or file not available!");
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Image or file is empty!");
        }

        return getRequestHandler(auth).updatePersonCustomFile(existingPerson,field_name,fileData, auth);
    }

    // Removes the file stored under field_name. Once the person resolves, the response is true
    // with SUCCESS whatever the handler does, because its return value is not read.
    @RequestMapping(method = RequestMethod.DELETE, value = {"/user/custom/file/{person_id}"})
    public NCheckResponse<Boolean> deletePersonCustomFile(@PathVariable long person_id,
                                                 @RequestParam("field_name") String field_name, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(false, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person id");
        }

        getRequestHandler(auth).deletePersonCustomFile(existingPerson, field_name, auth);
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Invalid person id");
    }

    // Creates a designation (id null) or renames an existing one. The name must be non-empty and
    // unique within the customer.
    @RequestMapping(method = RequestMethod.POST, value = {"/user/designation"})
    public NCheckResponse<Designation> updatePersonDesignation(@Validated @RequestBody Designation designation, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        if (designation.getDesignationName() == null || designation.getDesignationName().isEmpty()){
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Designation name empty");
        }

        // A non-null id must resolve within the customer, otherwise the request stops before the
        // name check.
        Designation existingDesignation = null;
        if (designation.getDesignationId() != null) {
            existingDesignation = personService.getDesignation(customer, designation.getDesignationId());
            if (existingDesignation == null)
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid designation id");
        }
        // The name lookup finds any designation already using the name. It is a conflict unless it
        // is the record being updated. Example: renaming id 3 to a name already held by id 3
        // passes; if id 5 holds that name, the request is refused.
        Designation nameDesignation = personService.getDesignation(customer, designation.getDesignationName());
        if (nameDesignation != null && (existingDesignation == null || !existingDesignation.getDesignationId().equals(nameDesignation.getDesignationId()))) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Designation name exists");
        }

        return getRequestHandler(auth).updatePersonDesignation(existingDesignation,designation, auth);
    }


    // Deletes a designation of this customer. The handler's return value is ignored, so a found
    // designation always yields true with SUCCESS.
    @RequestMapping(method = RequestMethod.DELETE, value = {"/user/designation"})
    public NCheckResponse<Boolean> deletePersonDesignation(@RequestParam("designation_id") Long designation_id, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Designation existingDesignation = personService.getDesignation(customer, designation_id);
        if (existingDesignation == null) {
            return new NCheckResponse<>(false, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid designation id");
        }

        getRequestHandler(auth).deletePersonDesignation(existingDesignation, auth);
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Designation deleted");
    }


    /**
     * Enrolls a particular biometric (modality) of a user, or updates the secret
     * when the modality is the secret
     *
     * @param person_id     person_id to be enrolled
     * @param duplicateCheck whether a duplicate check is to be run
     * @param auth         credentials
     * @return response containing the enrollment status
     */
    @RequestMapping(method = RequestMethod.POST, value = {"/user/biometric/{modality}/{person_id}/"})
    public NCheckResponse<EnrollmentStatusView> enrollbiometric(@PathVariable long person_id,
                                                                @PathVariable BiometricType modality,
                                                                @RequestParam(value = "secret", required = false) String secret,
                                                                @RequestParam(value = "imagefile", required = false) MultipartFile image,
                                                                @RequestParam(value = "template", required = false) MultipartFile template,
                                                                @RequestParam(value = "duplicate_check", required = false, defaultValue = "true") boolean duplicateCheck,
                                                                Authentication auth) {


        // Resolved before any image work, so an unknown person never causes the upload to be
        // decoded.
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid user.");
        }

        byte[] imageData = null;
        byte[] nTemplate = null;
        // The image is decoded, turned upright using its EXIF orientation, and scaled down. Each
        // stage can fail independently, and the raw upload bytes are the last fallback.
        if (image != null) {
            BufferedImage inputImage = null;
            try {
                // ImageIO.read returns null when no reader supports the format. inputImage then
                // stays null and the raw bytes are used further down.
                inputImage = ImageIO.read(image.getInputStream());
                // A second stream is opened because the first was consumed by ImageIO.read.
                Metadata metadata = ImageMetadataReader.readMetadata(image.getInputStream());
                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                // Orientation, width and height come from the first EXIF IFD0 directory and drive
                // ImageUtil.transformImage.
                int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                int width = directory.getInt(ExifIFD0Directory.TAG_IMAGE_WIDTH);
                int height = directory.getInt(ExifIFD0Directory.TAG_IMAGE_HEIGHT);
                inputImage = ImageUtil.transformImage(inputImage,orientation,width,height);
            } catch (IOException | ImageProcessingException | MetadataException | NullPointerException ex) {
                LoggerUtil.logWarn(TAG, "Failed to get metadata from image" + ex);
            }
            try {
                // Scaling runs only when decoding produced an image. An IOException here leaves
                // imageData null so the raw bytes are used.
                if (inputImage != null) {
                    imageData = ImageUtil.scaleDownResolutionAndResize(inputImage);
                }
            } catch (IOException e) {
                LoggerUtil.logWarn(TAG, "Failed to scaleDown metadata");
            }
            // Fallback: if decoding or scaling gave nothing, the original upload bytes are stored
            // as they are. Only a failure to read those bytes rejects the request.
            if (imageData == null) {
                try {
                    imageData = image.getBytes();
                } catch (IOException ex) {
                    LoggerUtil.logError(TAG, "Failed to read image", ex);
                    return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Failed to read image");
                }
            }
        }
        // A template upload is read as-is. Unlike the image, it gets no processing and fails the
        // request outright on an IOException.
        if (template != null) {
            try {
                nTemplate = template.getBytes();
            } catch (IOException ex) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Failed to read template");
            }
        }

        // Every non-secret modality needs at least one of image or template. The secret modality
        // ignores both.
        if (imageData == null && nTemplate == null && modality != BiometricType.secret) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No templates or images sent by client");
        }

        // Biometric modalities wrap the image and template into IdentificationData. Only the
        // secret modality reaches updateSecret, with the secret parameter possibly null.
        if (modality != BiometricType.secret) {
            IdentificationData idData = new IdentificationData(imageData,nTemplate);
            return getRequestHandler(auth).enrollbiometric(existingPerson, idData, modality, duplicateCheck, auth);
        }
        return getRequestHandler(auth).updateSecret(existingPerson, secret, auth);
    }

    // Deletes one stored authentication data entry, found by id within the caller's customer. A
    // miss is reported as ERROR "Failed to delete" and not as a lookup status.
    @Transactional
    @RequestMapping(method = RequestMethod.DELETE, value = {"/user/biometric/{data_id}"})
    public NCheckResponse<AuthenticationData> deleteBiometric(@PathVariable long data_id, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        AuthenticationData authData = authenticationService.getAuthenticationData(customer,data_id);
        if (authData == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to delete");
        }
        return getRequestHandler(auth).deleteBiometric(authData, auth);
    }

    /**
     * Enrolls requested unidentified images to given person.
     *
     * @param person_id       unique person id of a person to enroll unidentified images.
     * @param duplicateCheck  parameter shows the need for duplicate check.
     * @param unidentifiedIds List of unidentified image id to be used for enroll.
     * @return response instance with status success, if images were enrolled among current person.
     * returns unsuccessfull status error otherwise.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/user/biometric/{person_id}/unidentified/")
    public NCheckResponse<Map<Long, EnrollmentStatusView>> enrollBiometricFromUnIdentifiedImages(
            @PathVariable long person_id,
            @RequestParam(value = "duplicate_check", required = false, defaultValue = "true") boolean duplicateCheck,
            @RequestBody List<Long> unidentifiedIds,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Map<Long, EnrollmentStatusView>>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "person id invalid");
        }
        // Null ids are dropped before the handler call. A list made only of nulls therefore
        // reaches the handler as an empty list, while a null or empty body gets
        // NO_TEMPLATES_SELECTED.
        if (unidentifiedIds != null && !unidentifiedIds.isEmpty()) {
            return getRequestHandler(auth).enrollBiometricFromUnIdentifiedImage(existingPerson,
                    unidentifiedIds.parallelStream().filter(Objects::nonNull).collect(Collectors.toList()), duplicateCheck, auth);
        }
        return new NCheckResponse<Map<Long, EnrollmentStatusView>>(null, NCheckResponseStatus.NO_TEMPLATES_SELECTED, "Please select templates");
    }

    /**
     * Enrolls one given unidentified image to a person.
     *
     * @param person_id             unique person id of a person to enroll unidentified images
     * @param unidentifiedIddataId  id of the unidentified image data to enroll.
     * @param duplicateCheck        parameter shows the need for duplicate check.
     * @return response instance with status success, if image was enrolled among current person.
     * returns unsuccessfull status error otherwise.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/user/biometric/{person_id}/unidentified/iddata/{unidentifiedIddataId}")
    public NCheckResponse<Boolean> enrollBiometricFromUnIdentifiedImage(
            @PathVariable long person_id,
            @PathVariable Long unidentifiedIddataId,
            @RequestParam(value = "duplicate_check", required = false, defaultValue = "true") boolean duplicateCheck,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Boolean>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "person id invalid");
        }

        // Only negative ids are refused here. Zero goes on to the lookup.
        if (unidentifiedIddataId < 0) {
            return new NCheckResponse<Boolean>(null, NCheckResponseStatus.NO_TEMPLATES_SELECTED, "Please select templates");
        }

        // This lookup takes only the id. Ownership is then checked through the customer of the
        // owning unidentified event log.
        UnIdentifiedIdData unIdentifiedImage = authenticationService.getUnIdentifiedIdData(unidentifiedIddataId);
        // An id from another customer, or one that does not exist, ends as false with
        // INVALID_PARAMETERS, the same outcome as a failed enrollment reported by this method.
        if (unIdentifiedImage != null &&
                unIdentifiedImage.getUnIdentifiedEventlog().getCustomer().equals(customer)) {
            return getRequestHandler(auth).enrollBiometricFromUnIdentifiedImage(existingPerson,
                    unIdentifiedImage, duplicateCheck, auth);
        }
        return new NCheckResponse<Boolean>(false, NCheckResponseStatus.INVALID_PARAMETERS, "Failed to enroll images");
    }

    /**
     * Delete unidentified images from database.
     *
     * @param unidentifiedId unidentified image id to be deleted.
     * @return succesful response instance with status success, if deleted suceesfully. returns response with unsucessfull status otherwise.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.DELETE, value = "/user/biometric/unidentified/{unidentifiedId}")
    public NCheckResponse<Object> deleteUnIdentifiedImage(@PathVariable long unidentifiedId, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Found by id alone. The customer comparison two steps below is what restricts deletion to
        // the caller's own data.
        final UnIdentifiedIdData idData = authenticationService.getUnIdentifiedIdData(unidentifiedId);
        if (idData == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid data id");
        }
        final UnIdentifiedEventLog eventlog = idData.getUnIdentifiedEventlog();
        // A missing event log or another customer's event log gives the same "Invalid data id" as
        // an unknown id.
        if (eventlog == null || !customer.equals(eventlog.getCustomer())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid data id");
        }
        // The handler receives the event id of the owning unidentified event log, not the id data
        // id that was requested.
        return getRequestHandler(auth).deleteUnIdentifiedImage(eventlog.getEventId(), auth);
    }

    /**
     * Returns persons suggested for the given biometric image.
     *
     * @param type    biometric type of the image.
     * @param results number of suggestions to return.
     * @param image   image file to match.
     * @param auth    authentication object.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/user/biometric/suggestions")
    public NCheckResponse<List<Person>> getSuggestedPersons(
            @RequestParam("biometric") BiometricType type,
            @RequestParam(value = "results", required = false, defaultValue = "5") int results,
            @RequestParam("imagefile") MultipartFile image,
            final Authentication auth) {
        // No customer is resolved and no lookup is done here. The handler gets the image alone
        // (template null), plus the modality, result count and auth. results defaults to 5.
        try {
            final byte[] imageData = image.getBytes();
            final IdentificationData data = new IdentificationData(imageData, null);
            return getRequestHandler(auth).getSuggestedPersons(data, type, results, auth);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Invalid image", e);
            return new NCheckResponse<List<Person>>(null, NCheckResponseStatus.ERROR, e.getMessage());
        }
    }

    /**
     * Updates the thumbnail of a user group.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/thumbnail")
    public NCheckResponse<UserGroup> updateUserGroupThumbnail(@PathVariable long group_id,
                                                              @RequestParam("imagefile") MultipartFile image,
                                                              final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // The group is checked before the image, so a wrong group id reports INVALID_GROUP_CODE
        // even when the file is also missing.
        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Wrong group code");
        }
        if (image == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid image");
        }

        try {
            final byte[] imageData = image.getBytes();
            return getRequestHandler(auth).updateUserGroupThumbnail(existingUserGroup, imageData, auth);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Group thumbnail", e);
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.ERROR, e.getMessage());
        }
    }

    /**
     * Updates and returns user group information.
     *
     * @param userGroup user group information to be updated.
     * @param auth      auth object.
     */

    @RequestMapping(method = RequestMethod.POST, value = "/usergroup")
    public NCheckResponse<UserGroup> updateGroup(@Validated @RequestBody UserGroup userGroup, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Negative group ids are refused outright. Zero and positive ids go on, and a null id
        // means a new group.
        if (userGroup.getGroupId() != null && userGroup.getGroupId() < 0) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Cannot update default group");
        }
        // Only null is refused. An empty description string passes.
        if (userGroup.getDescription() == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Description is required");
        }
        // An existing id must resolve within the customer. The submitted object, not the loaded
        // one, is what goes to the handler.
        if (userGroup.getGroupId() != null) {
            final UserGroup existingGroup = userGroupService.getUserGroup(customer, userGroup.getGroupId());
            if (existingGroup == null) {
                return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid Group ID");
            }
        }

        // The audit record is written from the handler's returned group, and only on SUCCESS.
        final NCheckResponse<UserGroup> response = getRequestHandler(auth).updateGroup(userGroup, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.updateGroup(response.getReturnValue());
        }
        return response;
    }

    // Stores the raw body as the group's custom data once the group resolves within the customer.
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/custom/{group_id}/")
    public NCheckResponse<CustomData> setGroupCustomData(@PathVariable long group_id, @RequestBody String data, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingGroup == null) {
            return new NCheckResponse<CustomData>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group id");
        }
        return getRequestHandler(auth).setCustomData(existingGroup, data, auth);
    }

    /**
     * Adds user with specified person_id to user group with specified group_id.
     *
     * @param group_id  unique user group id to add user.
     * @param person_id unique person id to be added.
     * @return response with status success, if person added among given user group successfully.
     * returns response with unsuccessful status error otherwise.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/{person_id}/")
    public NCheckResponse<Person> addGroupUser(
            @PathVariable long group_id,
            @PathVariable long person_id,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid User.");
        }

        // Only EMPLOYEE persons can be added through this path. Visitors and other types are
        // refused before the handler.
        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse<Person>(NCheckResponseStatus.INVALID_PARAMETERS, "Person and Group are diferent Type");
        }

        // The audit log records one added member after a SUCCESS response.
        final NCheckResponse<Person> response = getRequestHandler(auth).addGroupuser(existingUserGroup, existingPerson, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.addGroupMember(existingUserGroup, Collections.singletonList(existingPerson));
        }
        return response;
    }

    /**
     * Deletes specified group from database with given unique group_id.
     *
     * @param group_id unique group_id to be deleted.
     * @return response with status success, if deleted from database. returns response with error unsuccessful status otherwise.
     */

    @Transactional
    @RequestMapping(method = RequestMethod.DELETE, value = "/usergroup/{group_id}/")
    public NCheckResponse<UserGroup> deletegroup(@PathVariable long group_id, final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group.");
        }

        // After a SUCCESS delete, the returned group is written to the audit log through
        // updateGroup, the same call used for edits.
        final NCheckResponse<UserGroup> response = getRequestHandler(auth).deletegroup(existingUserGroup, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.updateGroup(response.getReturnValue());
        }
        return response;
    }

    // Removes all members of a group. On SUCCESS the audit log records a remove-all entry for that
    // group.
    @RequestMapping(method = RequestMethod.DELETE, value = "/usergroup/{group_id}/member")
    public NCheckResponse<UserGroup> deleteGroupUsers(@PathVariable long group_id, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final UserGroup existingGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group.");
        }
        final NCheckResponse<UserGroup> response = getRequestHandler(auth).deleteGroupUsers(existingGroup, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.removeAllGroupMembers(existingGroup);
        }
        return response;
    }

    // Restores a group's members. recoverAfter is optional. When present it must parse as a YMD
    // date, and it is passed on as recoverAfterDate (null when absent).
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/member")
    public NCheckResponse<UserGroup> recoverGroupUsers(@PathVariable long group_id, @RequestParam(value = "recoverAfter", required = false) final String recoverAfter, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final UserGroup existingGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group.");
        }
        Date recoverAfterDate = null;
        // A malformed date returns INVALID_PARAMETERS with no message, before the handler runs.
        if (recoverAfter != null) {
            try {
                recoverAfterDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, recoverAfter);
            } catch (ParseException e) {
                return new NCheckResponse<UserGroup>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        return getRequestHandler(auth).restoreGroupUsers(existingGroup, recoverAfterDate, auth);
    }

    /***
     * Deletes user with given group_id, person_id.
     * @param group_id unique group id, the deleting one.
     * @param person_id unique person id, the one to be deleted.
     * @return response with status success, if deleted successful.
     * returns response with status error unsuccessfull status otherwise.
     */

    @RequestMapping(method = RequestMethod.DELETE, value = "/usergroup/{group_id}/{person_id}/")
    public NCheckResponse<Person> removeGroupUser(@PathVariable long group_id, @PathVariable long person_id, final Authentication auth) {

        // Removes one person from a group. The person need not be an EMPLOYEE here, unlike the add
        // endpoints.
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid User.");
        }

        // On SUCCESS the audit log records a removal of this single person.
        final NCheckResponse<Person> response = getRequestHandler(auth).deletegroupUser(existingUserGroup, existingPerson, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.removeGroupMember(existingUserGroup, Collections.singletonList(existingPerson));
        }
        return response;
    }

    /**
     * Updates user of interest using specified group_id.
     * If passed boolean parameter isInGroup is true, the person will be added to user group.
     *
     * @param group_id  unique group id to add or remove user, depends on method
     * @param person_id unique person id, the one to be added or be removed, depends on method.
     * @param isInGroup boolean parameter, true if so, and false otherwise.
     * @param auth      authentication object.
     * @return response with returnvalue, person that is updated or success status if person added among given user group successfully.
     * returns response with unsuccessful status error otherwise.
     */

    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/{person_id}/{isInGroup}/")
    public NCheckResponse<Person> updategroupuser(
            @PathVariable long group_id,
            @PathVariable long person_id,
            @PathVariable boolean isInGroup,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid User.");
        }

        // Non-employees are refused with a bare INVALID_PARAMETERS status before any change is
        // made.
        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse<Person>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        // isInGroup picks which audit entry follows a SUCCESS: true records an addition, false a
        // removal.
        final NCheckResponse<Person> response = getRequestHandler(auth).updategroupuser(existingUserGroup, existingPerson, isInGroup, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            if (isInGroup) {
                auditLogService.addGroupMember(existingUserGroup, Collections.singletonList(existingPerson));
            } else {
                auditLogService.removeGroupMember(existingUserGroup, Collections.singletonList(existingPerson));
            }
        }
        return response;
    }

    /**
     * Sets the members of the given group from the given person id list and updates the group's eventlog cache time.
     *
     * @param group_id  group id to add persons.
     * @param offset    offset passed on to the request handler.
     * @param personIds list of person ids to be added to group.
     * @param auth      authentication object.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/")
    public NCheckResponse<UserGroup> updategroupuser(
            @PathVariable long group_id,
            @RequestParam(value = "offset", required = false, defaultValue = "0") int offset,
            @RequestBody List<Long> personIds,
            final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }
        // Every id is resolved and type-checked before the handler runs. One unknown or
        // non-employee id ends the request with nothing changed. An empty list reaches the handler
        // as an empty persons list.
        final List<Person> persons = new ArrayList<>();
        for (int i = 0; i < personIds.size(); i++) {

            final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, personIds.get(i));
            if (existingPerson == null) {
                return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "User not exist");
            }

            if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
                return new NCheckResponse<UserGroup>(NCheckResponseStatus.INVALID_PARAMETERS);
            }

            persons.add(existingPerson);
        }
        // offset is passed to the handler as received. After SUCCESS, the group's event-log update
        // time is refreshed through the cache service.
        final NCheckResponse<UserGroup> retVal = getRequestHandler(auth).updategroupuser(existingUserGroup, offset, persons, auth);
        if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            eventlogCacheService.updateGroupLastEventlogUpdatedTime(existingUserGroup, customer, true);
        }
        return retVal;
    }

    // Grants or removes group-admin rights. By default the call adds read-write rights without the
    // manager flag. A non-employee gets USER_NOT_AVAILABLE, not INVALID_PARAMETERS.
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/admin/{group_id}/{person_id}/")
    public NCheckResponse<AdminGroup> updateGroupAdmin(
            @PathVariable long group_id,
            @PathVariable long person_id,
            @RequestParam(value = "add", required = false, defaultValue = "true") boolean add,
            @RequestParam(value = "readwrite", required = false, defaultValue = "true") boolean readwrite,
            @RequestParam(value = "is_manager", required = false, defaultValue = "false") boolean is_manager,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<AdminGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<AdminGroup>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid User.");
        }

        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse<AdminGroup>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not an employee.");
        }

        return getRequestHandler(auth).updateGroupAdmin(existingUserGroup, existingPerson, add, readwrite, is_manager, auth);
    }

    // Creates or updates a task (shift). It checks name uniqueness for new tasks and the presence
    // of times, defaults the work hours, and for existing tasks applies related updates before the
    // handler runs.
    @PostMapping(value = "/task")
    public NCheckResponse<Task> updateTask(@RequestBody Task task, @RequestParam(value = "update_eventlogs_from", required = false) String update_eventlogs_from, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Name uniqueness is checked only when taskId is null. Renaming an existing task does not
        // pass through this check.
        if (task.getTaskId() == null && taskService.getTask(task.getName(), customer) != null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DUPLICATE_TASK_NAME, "Task name should be unique for customer");
        }

        // Both start and end seconds are required for new and existing tasks alike.
        if (task.getStartTimeSeconds() == null || task.getEndTimeSeconds() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Start Time or End Time cannot be null");
        }

        // A missing work-hours value is filled with the task's span time, cast to long, before
        // anything else reads it.
        if (task.getWorkHours() == null) {
            task.setWorkHours((long) task.getSpanTime());
            LoggerUtil.log(TAG, "Null work hours replaced with span time");
        }

        // update_eventlogs_from is optional. A blank value means no event-log rewrite, and a
        // malformed one returns INVALID_TIME_FORMAT.
        Date updateEventlogsFrom = null;
        try {
            if (update_eventlogs_from != null && !update_eventlogs_from.isEmpty()) {
                updateEventlogsFrom = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, update_eventlogs_from);
            }
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        Task existingTask;
        // Existing tasks must belong to the caller's customer. Report schedules and event logs are
        // then updated from the incoming task before the handler call, and whatever the handler
        // returns does not undo them.
        if (task.getTaskId() != null) {
            existingTask = taskService.getTask(task.getTaskId(), customer);
            if (existingTask == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Task not found!");
            }
            List<ReportSchedule> reportSchedules = reportScheduleService.getReportSchedules(customer, task);
            if (!reportSchedules.isEmpty()) {
                reportScheduleService.updateReportSchedulesForTask(reportSchedules, task);
            }
            if (updateEventlogsFrom != null) {
                eventService.updateEventlogsForTask(updateEventlogsFrom, task);
            }
            // The submitted values are copied onto the loaded entity, so the stored id and
            // customer link are kept.
            existingTask.updateTask(task);
        } else {
            // New tasks take the caller's customer and a random 10-character alphanumeric system
            // id before being handed on.
            existingTask = task;
            task.setCustomer(customer);
            task.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
        }

        return getRequestHandler(auth).updateTask(existingTask, auth);
    }

    // Stores the raw body as a task's custom data once the task resolves within the customer.
    @RequestMapping(value = "/task/custom/{task_id}/", method = RequestMethod.POST)
    public NCheckResponse<CustomData> setTaskCustomData(@PathVariable(value = "task_id") long task_id, @RequestBody String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Task existingTask = taskService.getTask(task_id, customer);
        if (existingTask == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid task id");

        return getRequestHandler(auth).setCustomData(existingTask, data, auth);
    }

    // Deletes a task. A task for which hasEventlogs(task, false) returns true gets
    // TASK_HAS_EVENTLOGS and is never passed to the handler.
    @RequestMapping(value = "/task/{task_id}", method = RequestMethod.DELETE)
    public NCheckResponse<Task> deleteTask(@PathVariable(value = "task_id") long task_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Task existingTask = taskService.getTask(task_id, customer);
        if (existingTask == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Task not found!");

        if (taskService.hasEventlogs(existingTask, false))
            return new NCheckResponse<>(null, NCheckResponseStatus.TASK_HAS_EVENTLOGS, "Task has eventlogs.");

        return getRequestHandler(auth).deleteTask(existingTask, auth);
    }

    // Creates or updates a roster from request parameters and an optional VisitScheduleConfig
    // body. The id, name and date range are validated here, and every other value goes to the
    // handler unchanged.
    @RequestMapping(value = "/roster", method = RequestMethod.POST)
    public NCheckResponse<Roster> updateRoster(@RequestParam(value = "roster_id", required = false, defaultValue = "-1") Long roster_id, @RequestParam("roster_name") String roster_name, @RequestParam(value = "roster_description", required = false) String roster_description, @RequestParam("start_date") String start_date, @RequestParam(value = "no_end_date", required = false, defaultValue = "true") Boolean no_end_date, @RequestParam(value = "end_date", required = false) String end_date, @RequestParam(value = "repetition", required = false, defaultValue = "1") Integer repetition, @RequestParam(value = "roster_type", required = false, defaultValue = "WEEKLY") RosterType roster_type, @RequestParam(value = "shift_items", required = false, defaultValue = "false") Boolean shift_items, @RequestParam(value = "roster_creator", required = false) Roster.RosterCreator rosterCreator, @RequestParam(value = "pass_generation_strategy", required = false) Roster.PassGenerationStrategy passGenerationStrategy
                                            , @RequestParam(value = "booking_period", required = false, defaultValue = "DAILY") RosterType bookingPeriod,
                                            @RequestParam(value = "booking_period_value", required = false, defaultValue = "1") Integer bookingPeriodValue, @RequestParam(value = "booking_start_before", required = false) Long bookingStartBefore, @RequestParam(value = "booking_end_after", required = false) Long bookingEndAfter,
                                            @RequestBody(required = false) VisitScheduleConfig visitScheduleConfig,
                                            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // roster_id defaults to -1. A negative id means a new roster, and its name must not
        // already exist for the customer.
        if (roster_id < 0 && taskService.getRoster(roster_name, customer) != null) {
            return new NCheckResponse<>(NCheckResponseStatus.DUPLICATE_ROSTER_NAME, "Roster name should be unique for customer");
        }

        Roster existingRoster = null;
        // A positive id must resolve. An id of exactly 0 passes both checks and reaches the
        // handler with existingRoster null.
        if (roster_id > 0) {
            existingRoster = taskService.getRoster(roster_id, customer);
            if (existingRoster == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid Roster.");
            }
        }

        // start_date is always parsed. end_date is parsed only when no_end_date is false, so a
        // sent end_date is ignored while no_end_date stays at its default true.
        Date startDate, endDate = null;
        try {
            startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            if (!no_end_date) {
                endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            }
        } catch (ParseException e) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        // The end must be strictly later: a start and end on the same day give compareTo 0 and are
        // refused.
        if (startDate != null && endDate != null && endDate.compareTo(startDate) <= 0) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "End date should be after the start date");
        }

        return getRequestHandler(auth).updateRoster(existingRoster, roster_name, roster_description, startDate, endDate, repetition, roster_type, shift_items, rosterCreator, passGenerationStrategy, bookingPeriod,
                bookingPeriodValue,
                bookingStartBefore,
                bookingEndAfter,
                visitScheduleConfig,
                auth);
    }

    // Deletes a roster that belongs to the caller's customer. Further checks are left to the
    // handler.
    @RequestMapping(value = "/roster/{roster_id}", method = RequestMethod.DELETE)
    public NCheckResponse<Roster> deleteRoster(@PathVariable(value = "roster_id") long roster_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Roster existingRoster = taskService.getRoster(roster_id, customer);
        if (existingRoster == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid Roster.");

        return getRequestHandler(auth).deleteRoster(existingRoster, auth);
    }

    // Stores the raw body as the roster's custom data once it resolves within the customer.
    @RequestMapping(value = "/roster/{rosterId}/custom", method = RequestMethod.POST)
    public NCheckResponse<CustomData> setRosterCustomData(@PathVariable(value = "rosterId") long rosterId, @RequestBody String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Roster roster = taskService.getRoster(rosterId, customer);
        if (roster == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item id");

        return getRequestHandler(auth).setCustomData(roster, data, auth);
    }


    // Saves a roster thumbnail straight through taskService, without the request handler, and
    // answers SUCCESS with no return value.
    @RequestMapping(value = "/roster/{roster_id}/thumbnail", method = RequestMethod.POST)
    public NCheckResponse<Void> setRosterThumbnail(@PathVariable(value = "roster_id") long roster_id, @RequestParam("imagefile") MultipartFile image, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Roster roster = taskService.getRoster(roster_id, customer);
        if (roster == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster id");

        if (image == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid image");

        try {
            byte[] imageData = image.getBytes();
            taskService.updateRosterThumbnail(roster, imageData);
            return new NCheckResponse<>(NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Invalid image", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
        }
    }

    // Creates roster items for a task on the given day numbers, optionally limited to a date
    // window inside the roster's own dates.
    @RequestMapping(value = "/roster/item/create", method = RequestMethod.POST)
    public NCheckResponse<List<RosterItem>> createRosterItems(@RequestBody List<Integer> day_numbers, @RequestParam("task_id") Long task_id, @RequestParam("roster_id") Long roster_id, @RequestParam(value = "start_date", required = false) String start_date, @RequestParam(value = "end_date", required = false) String end_date, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Roster existingRoster = taskService.getRoster(roster_id, customer);
        if (existingRoster == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster id");
        // Day numbers count from 0 across all repetitions of a week. With repetition 2 the allowed
        // range is 0 to 13, so 14 or -1 is refused and named in the message.
        for (Integer day_number : day_numbers) {
            if (day_number < 0 || day_number > (existingRoster.getRepetition() * 7) - 1) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid day number : " + day_number);
            }
        }
        Date startDate = null, endDate = null;

        // Both dates are optional and parsed independently. A malformed value in either returns
        // INVALID_TIME_FORMAT.
        try {
            if (start_date != null) {
                startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            }
            if (end_date != null) {
                endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            }
        } catch (ParseException e) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        // When both dates are given, the end must be strictly after the start. Equal dates are
        // refused.
        if (startDate != null && endDate != null && endDate.compareTo(startDate) <= 0) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "End date should be after the start date");
        }

        // && binds tighter than ||, so this is refused when the start falls before the roster
        // start, or when the end goes past a roster end date that is set. A roster with no end
        // date accepts any end.
        if (startDate != null && startDate.before(existingRoster.getStartDate()) || endDate != null && existingRoster.getEndDate() != null && endDate.after(existingRoster.getEndDate())) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid date range");
        }
        // The task is looked up only after all roster and date checks pass.
        Task existingTask = taskService.getTask(task_id, customer);


        if (existingTask == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");

          return getRequestHandler(auth).createRosterItem(existingTask, existingRoster, day_numbers, startDate, endDate, auth);

    }

    // Deletes a roster item found by id within the customer.
    @RequestMapping(value = "/roster/item/{roster_item_id}", method = RequestMethod.DELETE)
    public NCheckResponse<RosterItem> deleteRosterItem(@PathVariable(value = "roster_item_id") long roster_item_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        RosterItem existingRosterItem = taskService.getRosterItem(roster_item_id, customer);
        if (existingRosterItem == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item.");

        return getRequestHandler(auth).deleteRosterItem(existingRosterItem, auth);
    }

    // Passes the view's user and group settings for the roster item to the handler. Nothing in the
    // view is validated here.
    @RequestMapping(value = "/roster/item/{rosterItemId}/user", method = RequestMethod.POST)
    public NCheckResponse<RosterItem> updateRosterItemUserGroup(@PathVariable(value = "rosterItemId") long rosterItemId, @RequestBody RosterItemUserView rosterItemUser, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        RosterItem existingRosterItem = taskService.getRosterItem(rosterItemId, customer);
        if (existingRosterItem == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item.");

        return getRequestHandler(auth).updateRosterItemUserAndGroup(existingRosterItem, rosterItemUser, auth);
    }

    // Removes a user or a group from a roster item. user picks which kind of id remove_id holds.
    @RequestMapping(value = "/roster/item/{rosterItemId}/user", method = RequestMethod.DELETE)
    public NCheckResponse<RosterItem> deleteRosterItemUserGroup(@PathVariable(value = "rosterItemId") long rosterItemId, @RequestParam(value = "remove_id") Long removeId, @RequestParam(value = "user", required = false, defaultValue = "true") boolean user, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        RosterItem existingRosterItem = taskService.getRosterItem(rosterItemId, customer);
        if (existingRosterItem == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item.");

        // In user mode the person must resolve within the customer. The failure message is the
        // same as for an unknown roster item.
        if (user) {
            Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, removeId);
            if (existingPerson == null)
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item.");

            return getRequestHandler(auth).deleteRosterItemUser(existingRosterItem, existingPerson, auth);
        } else {
            // In group mode a remove_id of zero or below gives a null group. A positive id is
            // looked up, and the result goes to the handler whether or not a group was found.
            UserGroup existingGroup = null;
            if (removeId > 0) {
                existingGroup = userGroupService.getUserGroup(customer, removeId.longValue());
            }
            return getRequestHandler(auth).deleteRosterItemUserGroup(existingRosterItem, existingGroup, auth);
        }
    }

    // Stores the raw body as custom data on a roster item of this customer.
    @RequestMapping(value = "/roster/item/custom/{rosterItemId}/", method = RequestMethod.POST)
    public NCheckResponse<CustomData> setRosterItemCustomData(@PathVariable(value = "rosterItemId") long rosterItemId, @RequestBody String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        RosterItem rosterItem = taskService.getRosterItem(rosterItemId, customer);
        if (rosterItem == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item id");

        return getRequestHandler(auth).setCustomData(rosterItem, data, auth);
    }

    // Replaces a roster's notification configurations through taskService directly, without the
    // request handler. The body may be absent and is then passed as null to validation and update.
    @PostMapping(value = "/roster/{rosterId}/notification_configuration")
    public NCheckResponse<List<RosterNotificationConfiguration>> updateNotificationConfiguration(
            @PathVariable(value = "rosterId") long rosterId,
            @RequestBody(required = false) List<RosterNotificationConfiguration> notificationConfigurations,
            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Roster roster = taskService.getRoster(rosterId, customer);
        if (roster == null)
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        if (!taskService.validateNotificationConfigurations(notificationConfigurations))
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        // The response carries the list returned by the update, not the submitted one.
        notificationConfigurations = taskService.updateNotificationConfigurations(roster, notificationConfigurations);
        return new NCheckResponse<>(notificationConfigurations, NCheckResponseStatus.SUCCESS);
    }

    // Sets a person's entitlement for one leave type. Only EMPLOYEE persons qualify, and the leave
    // type must belong to the customer.
    @RequestMapping(value = "leave_and_mission/leave/entitlement", method = RequestMethod.POST)
    public NCheckResponse<PersonLeaveEntitlement> updateLeaveEntitlement(
            @RequestParam("person_id") Long person_id,
            @RequestParam("leave_type_id") Long leave_Type_id,
            @RequestParam("entitlement") long entitlement,
            Authentication auth
    ) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE)
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        CustomerLeaveType existingLeaveType = taskService.getCustomerLeaveType(customer, leave_Type_id);
        if (existingLeaveType == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.LEAVE_TYPE_NOT_AVAILABLE, "Invalid leave type id");

        return getRequestHandler(auth).updateLeaveEntitlement(existingPerson, existingLeaveType, entitlement, auth);
    }

    // Deletes a leave entitlement found within the caller's customer.
    @RequestMapping(value = "leave_and_mission/leave/entitlement/{entitlement_id}", method = RequestMethod.DELETE)
    public NCheckResponse<PersonLeaveEntitlement> deleteLeaveEntitlement(
            @PathVariable Long entitlement_id,
            Authentication auth
    ) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        PersonLeaveEntitlement existingLeaveEntitlement = taskService.getLeaveEntitlement(customer, entitlement_id);
        if (existingLeaveEntitlement == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ENTITLEMENT_ID, "Invalid leave entitlement id");

        return getRequestHandler(auth).deleteLeaveEntitlement(existingLeaveEntitlement, auth);
    }

    // Adds a leave for an employee after checking the leave type, both date ranges, and overlaps
    // with leaves already recorded or requested. approval_status defaults to APPROVED.
    @RequestMapping(method = RequestMethod.POST, value = "leave_and_mission/leave/add")
    public NCheckResponse<LeaveAndMission> addLeave(
            @RequestParam(value = "person_id") long person_id,
            @RequestParam(value = "start_date") String start_date,
            @RequestParam(value = "end_date") String end_date,
            @RequestParam(value = "leave_type_id") long leave_Type_id,
            @RequestParam(value = "approval_status", defaultValue = "APPROVED") LeaveAndMission.ApprovalStatus approval_status,
            @RequestParam(value = "leave_policy", defaultValue = "NONE") LeaveAndMission.LeavePolicy leave_policy,
            @RequestParam(value = "request_reason") String request_reason,
            @RequestParam(value = "approve_reason") String approve_reason,
            @RequestParam(value = "requested_start_date") String requested_start_date,
            @RequestParam(value = "requested_end_date") String requested_end_date,
            Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }
        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        final CustomerLeaveType existingLeaveType = taskService.getCustomerLeaveType(customer,leave_Type_id);
        if (existingLeaveType == null) {
            return new NCheckResponse<>(null,NCheckResponseStatus.LEAVE_TYPE_NOT_AVAILABLE,"Invalid leave type id");
        }

        Date startDate;
        Date endDate;
        try {
            // A parse failure in either date ends the request with INVALID_TIME_FORMAT before any
            // overlap query.
            startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }
        // after() is strict, so a one-day leave with equal start and end dates is accepted.
        if(startDate.after(endDate)){
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATES,"Invalid start date and end date");
        }

        Date requestedStartDate;
        Date requestedEndDate;
        try {
            // The requested range is parsed and checked on its own, separately from the effective
            // start and end dates.
            requestedStartDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_start_date);
            requestedEndDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_end_date);
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }
        if(requestedStartDate.after(requestedEndDate)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_DATES, "Invalid requested start date and requested end date");
        }

        // Any existing leave in the range blocks the add. Only the effective start and end dates
        // are used for this test, not the requested ones.
        if (!taskService.getLeavesForPerson(customer, existingPerson, startDate, endDate, false).isEmpty()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_LEAVES, "User is already on leave on selected date range");
        }

        // Pending leave requests overlapping the range also block the add. The null third argument
        // leaves that filter of getRequestedLeaves unset.
        if (!taskService.getRequestedLeaves(customer, existingPerson, null, startDate, endDate, false).isEmpty()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_REQUESTED_LEAVES, "User is already on leave on selected date range");
        }

        return getRequestHandler(auth).addLeave(existingPerson,startDate,endDate, existingLeaveType, approval_status,
                leave_policy, request_reason, approve_reason, requestedStartDate, requestedEndDate, auth);
    }

    // Either updates a leave (leave_id) or adds one for a person (person_id). The overlap checks
    // skip only the leave being updated.
    @RequestMapping(method = RequestMethod.POST, value = "leave_and_mission/leave")
    public NCheckResponse<LeaveAndMission> updateAddLeave(
            @RequestParam(value = "leave_id", required = false, defaultValue = "-1") Long leave_id,
            @RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
            @RequestParam(value = "start_date") String start_date,
            @RequestParam(value = "end_date") String end_date,
            @RequestParam(value = "leave_type_id") long leave_Type_id,
            @RequestParam(value = "approval_status", defaultValue = "APPROVED") LeaveAndMission.ApprovalStatus approval_status,
            @RequestParam(value = "leave_policy", defaultValue = "NONE") LeaveAndMission.LeavePolicy leave_policy,
            @RequestParam(value = "request_reason") String request_reason,
            @RequestParam(value = "approve_reason") String approve_reason,
            @RequestParam(value = "requested_start_date") String requested_start_date,
            @RequestParam(value = "requested_end_date") String requested_end_date,
            Authentication auth) {
        // Both ids default to -1. Both negative or both positive are refused: leave_id 5 with
        // person_id -1 updates leave 5, and leave_id -1 with person_id 7 adds for person 7.
        if ((leave_id < 0 && person_id < 0) || (leave_id > 0 && person_id > 0)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid parameters");
        }

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final CustomerLeaveType existingLeaveType = taskService.getCustomerLeaveType(customer,leave_Type_id);
        if (existingLeaveType == null) {
            return new NCheckResponse<>(null,NCheckResponseStatus.LEAVE_TYPE_NOT_AVAILABLE,"Invalid leave type id");
        }

        Person existingPerson = null;
        LeaveAndMission existingLeave = null;
        // The leave is found by id alone. Ownership is checked through the customer of the leave's
        // person, and that person becomes existingPerson.
        if (leave_id > 0) {
            existingLeave = taskService.getLeave(leave_id);
            if (existingLeave == null || !customer.equals(existingLeave.getPerson().getCustomer())) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ID, "Invalid leave id");
            }
            existingPerson = existingLeave.getPerson();
        }
        // In add mode the person must resolve within the customer and be an EMPLOYEE.
        if (person_id > 0) {
            existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
            if (existingPerson == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
            }
            if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
                return new NCheckResponse(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        Date startDate;
        Date endDate;
        Date requestedStartDate;
        Date requestedEndDate;
        // All four dates are required here and parsed together. A failure in any of them gives one
        // INVALID_TIME_FORMAT response.
        try {
            startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            requestedStartDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_start_date);
            requestedEndDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_end_date);
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }

        if(startDate.after(endDate)){
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATES,"Invalid start date and end date");
        }
        if(requestedStartDate.after(requestedEndDate)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_DATES, "Invalid requested start date and requested end date");
        }

        // A conflict exists when the first overlapping leave is not the one being updated. In add
        // mode existingLeave is null, equals(null) is false, and any overlap blocks the request.
        if (!taskService.getLeavesForPerson(customer, existingPerson, startDate, endDate, false).isEmpty() &&
                !taskService.getLeavesForPerson(customer, existingPerson, startDate, endDate, false).get(0).equals(existingLeave)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_LEAVES, "User is already on leave on selected date range");
        }

        // The same rule applies to pending requests. A request matching the leave under update is
        // allowed through.
        if (!taskService.getRequestedLeaves(customer, existingPerson, null, startDate, endDate, false).isEmpty() &&
                !taskService.getRequestedLeaves(customer, existingPerson, null, startDate, endDate, false).get(0).equals(existingLeave)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_REQUESTED_LEAVES, "User already has requested leaves on selected date range");
        }

        // leave_id decides the handler call: updateLeave for a positive id, addLeave otherwise.
        if (leave_id > 0) {
            return getRequestHandler(auth).updateLeave(existingLeave,startDate,endDate, existingLeaveType, approval_status,
                    leave_policy, request_reason, approve_reason, requestedStartDate, requestedEndDate, auth);
        } else {
            return getRequestHandler(auth).addLeave(existingPerson,startDate,endDate, existingLeaveType, approval_status,
                    leave_policy, request_reason, approve_reason, requestedStartDate, requestedEndDate, auth);
        }
    }

    // Updates a leave found by path id. Missing or blank dates keep the stored values, and
    // approval_status defaults to NONE here, not APPROVED.
    @PostMapping(value = "leave_and_mission/leave/{leaveId}")
    public NCheckResponse<LeaveAndMission> updateLeave(
            @PathVariable(value = "leaveId") Long leaveId,
            @RequestParam(value = "start_date", required = false) String start_date,
            @RequestParam(value = "end_date", required = false) String end_date,
            @RequestParam(value = "leave_type_id") Long leave_Type_id,
            @RequestParam(value = "approval_status", defaultValue = "NONE") LeaveAndMission.ApprovalStatus approval_status,
            @RequestParam(value = "leave_policy", defaultValue = "NONE") LeaveAndMission.LeavePolicy leave_policy,
            @RequestParam(value = "request_reason") String request_reason,
            @RequestParam(value = "approve_reason") String approve_reason,
            @RequestParam(value = "requested_start_date") String requested_start_date,
            @RequestParam(value = "requested_end_date") String requested_end_date,
            Authentication auth){

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Ownership is checked through the customer of the leave's person, because getLeave takes
        // only the id.
        final LeaveAndMission existingLeave = taskService.getLeave(leaveId);
        if (existingLeave == null || !customer.equals(existingLeave.getPerson().getCustomer())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ID, "Invalid leave id");
        }
        final CustomerLeaveType existingLeaveType = taskService.getCustomerLeaveType(customer,leave_Type_id);
        if (existingLeaveType == null) {
            return new NCheckResponse<>(null,NCheckResponseStatus.LEAVE_TYPE_NOT_AVAILABLE,"Invalid leave type id");
        }

        // The effective dates start from the stored values and are replaced only by non-empty
        // parameters. Sending just end_date moves only the end.
        Date startDate = existingLeave.getStartDate();
        Date endDate = existingLeave.getEndDate();
        if ((start_date != null && !start_date.isEmpty())) {
            try {
                startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            } catch (ParseException ex) {
                LoggerUtil.logError(TAG, "Date", ex);
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }
        if ((end_date != null && !end_date.isEmpty())) {
            try {
                endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            } catch (ParseException ex) {
                LoggerUtil.logError(TAG, "Date", ex);
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }

        // The requested dates follow the same keep-or-replace rule as the effective dates.
        Date requestedStartDate = existingLeave.getRequestedStartDate();
        Date requestedEndDate = existingLeave.getRequestedEndDate();
        if ((requested_start_date != null && !requested_start_date.isEmpty())) {
            try {
                requestedStartDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_start_date);
            } catch (ParseException ex) {
                LoggerUtil.logError(TAG, "Date", ex);
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }
        if ((requested_end_date != null && !requested_end_date.isEmpty())) {
            try {
                requestedEndDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_end_date);
            } catch (ParseException ex) {
                LoggerUtil.logError(TAG, "Date", ex);
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }

        // Range checks run on the merged values, so a new start later than the kept end is
        // refused.
        if(startDate.after(endDate)){
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATES,"Invalid start date and end date");
        }
        if(requestedStartDate.after(requestedEndDate)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_DATES, "Invalid requested start date and requested end date");
        }

        // Overlap is judged on the first result only: the update passes when the first overlapping
        // leave or request is this leave itself.
        List<LeaveAndMission> leaves = taskService.getLeavesForPerson(customer, existingLeave.getPerson(), startDate, endDate, false);
        if (!leaves.isEmpty() && !leaves.get(0).equals(existingLeave)){
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_LEAVES, "User is already on leave on selected date range");
        }

        List<LeaveAndMission> leaveRequests = taskService.getRequestedLeaves(customer, existingLeave.getPerson(), null, startDate, endDate, false);
        if (!leaveRequests.isEmpty() && !leaveRequests.get(0).equals(existingLeave)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_REQUESTED_LEAVES, "User already has requested leaves on selected date range");
        }

        return getRequestHandler(auth).updateLeave(existingLeave,startDate,endDate, existingLeaveType,
                approval_status, leave_policy, request_reason, approve_reason, requestedStartDate, requestedEndDate, auth);
    }

    // Deletes a leave whose person belongs to the caller's customer.
    @RequestMapping(method = RequestMethod.DELETE, value = "leave_and_mission/leave/{leave_id}")
    public NCheckResponse<LeaveAndMission> deleteLeave(
            @PathVariable Long leave_id,
            Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final LeaveAndMission existingLeave = taskService.getLeave(leave_id);
        if (existingLeave == null || !customer.equals(existingLeave.getPerson().getCustomer())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ID, "Invalid Leave id");
        }
        return getRequestHandler(auth).deleteLeave(existingLeave, auth);
    }

    // Adds a one-day holiday. Only the date format is checked here, and the customer is left for
    // the handler to take from auth.
    @RequestMapping(method = RequestMethod.POST, value = "leave_and_mission/holiday/add")
    public NCheckResponse<Holiday> addHoliday(
            @RequestParam(value = "date") String date,
            @RequestParam(value = "description", required = false) String description,
            Authentication auth) {
        Date parsedDate;
        try {
            parsedDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, date);
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }
        return getRequestHandler(auth).addHoliday(parsedDate, description, auth);
    }

    // Deletes a holiday. It is found by id and then compared with the caller's customer.
    @RequestMapping(method = RequestMethod.DELETE, value = "leave_and_mission/holiday/{holiday_id}")
    public NCheckResponse<Holiday> deleteHoliday(
            @PathVariable Long holiday_id,
            Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final Holiday existingHoliday = taskService.getHoliday(holiday_id);
        if (existingHoliday == null || !customer.equals(existingHoliday.getCustomer())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_HOLIDAY_ID, "Invalid Holiday id");
        }
        return getRequestHandler(auth).deleteHoliday(existingHoliday, auth);
    }

    // Creates or updates a recurring holiday rule. Checks date-range pairing, duplicates for new
    // rules, and the day and month bounds for each recurring type.
    @PostMapping(value = "leave_and_mission/holiday/recurring")
    public NCheckResponse<HolidayConfiguration> updateRecurringHoliday(
            @RequestParam(value = "holiday_configuration_id", required = false, defaultValue="-1") Long holiday_configuration_id,
            @RequestParam(value = "recurring_type") HolidayConfiguration.RecurringType recurring_type,
            @RequestParam(value = "day", required = false, defaultValue="-1") Integer day,
            @RequestParam(value = "month", required = false, defaultValue = "-1") Integer month,
            @RequestParam(value = "description") String description,
            @RequestParam(value = "start_date", required = false) String start_date,
            @RequestParam(value = "end_date", required = false) String end_date,
            Authentication auth) {
        // Weekly rules carry no month, so any month sent with them is overwritten with -1 before
        // checks and storage.
        if (recurring_type == HolidayConfiguration.RecurringType.WEEKLY){
            month = -1;
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Dates come as a pair: one without the other is INVALID_DATE_RANGE. Empty strings count
        // as present here but are not parsed below, so they end up as null.
        if ((start_date != null && end_date == null) || (start_date == null && end_date != null)) {
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATE_RANGE,"Invalid date range");
        }

        Date startDate = null;
        Date endDate = null;
        try {
            if ((start_date != null  && !start_date.isEmpty())) {
                startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            }
            if ((end_date != null && !end_date.isEmpty())) {
                endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            }
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }

        // Start after end is refused. Equal dates are allowed.
        if (startDate != null && endDate != null && startDate.after(endDate)) {
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATES,"Invalid start date and end date");

        }

        HolidayConfiguration existingHolidayConfiguration = null;
        // A positive id updates a rule that must exist for the customer. Otherwise the same type,
        // day, month and date range must not already be configured.
        if (holiday_configuration_id > 0) {
            existingHolidayConfiguration = taskService.getRecurringHoliday(customer, holiday_configuration_id);
            if (existingHolidayConfiguration == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_HOLIDAY_CONFIGURATION_ID, "Invalid holiday configuration id");
            }
        } else if (taskService.hasHolidayConfiguration(customer, recurring_type, day, month, startDate, endDate)) {
            return new NCheckResponse<>(null,
                    NCheckResponseStatus.ALREADY_HAS_HOLIDAY_CONFIGURATION_WITH_SAME_CONFIG,
                    "Customer already has holiday configuration with same configs");
        }

        // Weekly days must lie in 1 to 7, so day 8 or 0 is refused. The default -1 fails whenever
        // day is omitted.
        if (recurring_type == HolidayConfiguration.RecurringType.WEEKLY) {
            if (day < 1 || day > 7) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DAY_FOR_WEEKLY_HOLIDAY,"Invalid day for recurring type weekly");
            }
        }
        // Monthly days use 1 to 31 for every month. This method does not check against the length
        // of a particular month.
        if (recurring_type == HolidayConfiguration.RecurringType.MONTHLY) {
            if (day < 1 || day > 31) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DAY_FOR_MONTHLY_HOLIDAY,"Invalid day for recurring type monthly");
            }
        }
        // Yearly rules need both a day in 1 to 31 and a month in 1 to 12. Other recurring types
        // get no day or month check here.
        if (recurring_type == HolidayConfiguration.RecurringType.YEARLY) {
            if (day < 1 || day > 31) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DAY_FOR_YEARLY_HOLIDAY,"Invalid day for recurring type yearly");
            }
            if (month < 1 || month > 12) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_MONTH,"Invalid month for recurring type yearly");
            }
        }


        return getRequestHandler(auth).updateRecurringHoliday(existingHolidayConfiguration, recurring_type, day, month, description, startDate, endDate, auth);
    }

    @DeleteMapping("leave_and_mission/holiday/recurring/{recurringHolidayId}")
    public NCheckResponse<HolidayConfiguration> deleteRecurringHoliday(@PathVariable Long recurringHolidayId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        HolidayConfiguration existingHolidayConfiguration = taskService.getRecurringHoliday(customer, recurringHolidayId);
        if (existingHolidayConfiguration == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_HOLIDAY_CONFIGURATION_ID, "Invalid Holiday configuration id");
        }
        return getRequestHandler(auth).deleteHolidayConfiguration(existingHolidayConfiguration, auth);
    }

    /**
     * Adds a new replacement.
     *
     * @param task_id                  An identifier of the task
     * @param date                     Date in {@link DateUtil.DateFormat#YMD_FORMAT} format
     * @param replaced_for_person_id   An identifier of the NCheck user for whom to find replacement
     * @param replaced_by_person_id    An identifier of the NCheck user who will replace the replaced_for user
     * @return On success, the response holds a replacement object. On fail, the response status indicates the error
     */
    @RequestMapping(method = RequestMethod.POST,
            value = "leave_and_mission/replacement/add")
    public NCheckResponse<Replacement> addReplacement(@RequestParam(value = "task_id") Long task_id,
            @RequestParam(value = "date") String date,
            @RequestParam(value = "replaced_for_person_id") Long replaced_for_person_id,
            @RequestParam(value = "replaced_by_person_id") Long replaced_by_person_id,
            Authentication auth) {
        // Refused before any lookup when both ids are equal. equals compares the boxed values.
        if (replaced_by_person_id.equals(replaced_for_person_id)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.SAME_PERSON, "Can not be replaced by same person");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Task existingTask = taskService.getTask(task_id, customer);
        if (existingTask == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task.");
        }
        // Both the replaced and the replacing person must resolve within the customer and be
        // EMPLOYEE.
        Person existingReplacedForPerson = personService.getNotDeletedPersonByPersonId(customer, replaced_for_person_id);
        if (existingReplacedForPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id for replaced for person");
        }
        if (existingReplacedForPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        Person existingReplacedByPerson = personService.getNotDeletedPersonByPersonId(customer, replaced_by_person_id);
        if (existingReplacedByPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id for replaced by person");
        }
        if (existingReplacedByPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        Date parsedDate;
        try {
            parsedDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, date);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        // Refused when the replacing person (replaced_by) already has a roster item for this task
        // on the date.
        if (taskService.hasRosterItemOn(existingTask, existingReplacedByPerson, parsedDate, 0)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.REPLACED_FOR_PERSON_ALREADY_HAS_TASK, "Replaced for person already has a roster item for the task and day");
        }
        // A replaced-for person may have only one replacement per date. Any existing one blocks
        // the new entry.
        if (!taskService.getReplacementsForReplacedForPerson(customer, existingReplacedForPerson, parsedDate).isEmpty()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.REPLACED_FOR_PERSON_ALREADY_HAS_REPLACEMENT, "Replaced for person already has a replacement");
        }
        return getRequestHandler(auth).addReplacement(existingTask, parsedDate, existingReplacedForPerson, existingReplacedByPerson, auth);
    }

    /**
     * Deletes the replacement with the given id.
     *
     * @param replacement_id An identifier of the replacement
     */
    @RequestMapping(method = RequestMethod.DELETE,
            value = "leave_and_mission/replacement/{replacement_id}")
    public NCheckResponse<Replacement> deleteReplacement(@PathVariable Long replacement_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The replacement is found by id and then compared with the caller's customer.
        Replacement existingReplacement = taskService.getReplacement(replacement_id);
        if (existingReplacement == null || !customer.equals(existingReplacement.getCustomer())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_REPLACEMENT_ID, "Invalid Replacement id");
        }
        return getRequestHandler(auth).deleteReplacement(existingReplacement, auth);
    }

    /**
     * Adds a new additional employee.
     *
     * @param task_id                An identifier of the task
     * @param date                   Date in {@link DateUtil.DateFormat#YMD_FORMAT} format
     * @param additional_person_id   An identifier of the NCheck user who will be the additional employee
     * @param rosterItemId           An identifier of the roster item. Optional.
     * @return On success, the response holds an {@link AdditionalEmployee} object. On fail, the response status indicates the error.
     */
    @RequestMapping(method = RequestMethod.POST,
            value = "leave_and_mission/additional_employee/add")
    public NCheckResponse<AdditionalEmployee> addAdditionalEmployee(@RequestParam(value = "task_id") Long task_id,
            @RequestParam(value = "date") String date,
            @RequestParam(value = "additional_person_id") Long additional_person_id,
            @RequestParam(value = "roster_item_id", required = false, defaultValue = "-1") Long rosterItemId,
            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Task existingTask = taskService.getTask(task_id, customer);
        if (existingTask == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task.");
        }
        Person existingAdditionalPerson = personService.getNotDeletedPersonByPersonId(customer, additional_person_id);
        if (existingAdditionalPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id for additional person");
        }
        if (existingAdditionalPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        Date parsedDate;
        try {
            parsedDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, date);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        // Refused when the additional person already has a roster item for the task on that date.
        if (taskService.hasRosterItemOn(existingTask, existingAdditionalPerson, parsedDate, 0)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ROSTER_ITEM_ALREADY_EXIST, "User already has an roster item for the task and day");
        }
        RosterItem rosterItem = null;
        // roster_item_id is optional. The default -1 passes null, and a positive id must resolve
        // within the customer.
        if (rosterItemId > 0) {
            rosterItem = taskService.getRosterItem(rosterItemId, customer);
            if (rosterItem == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item.");
            }
        }
        return getRequestHandler(auth).addAdditionalEmployee(existingTask, parsedDate, existingAdditionalPerson, rosterItem, auth);
    }

    /**
     * Deletes the additional employee with the given id.
     *
     * @param additional_employee_id An identifier of the additional employee
     */
    @RequestMapping(method = RequestMethod.DELETE,
            value = "leave_and_mission/additional_employee/{additional_employee_id}")
    public NCheckResponse<AdditionalEmployee> deleteAdditionalEmployee(@PathVariable Long additional_employee_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Ownership is checked on the additional employee's own customer after an id-only lookup.
        AdditionalEmployee existingAdditionalEmployee = taskService.getAdditionalEmployee(additional_employee_id);
        if (existingAdditionalEmployee == null || !customer.equals(existingAdditionalEmployee.getCustomer())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_ADDITIONAL_EMPLOYEE_ID, "Invalid additional employee id");
        }
        return getRequestHandler(auth).deleteAdditionalEmployee(existingAdditionalEmployee, auth);
    }

    // Unregisters a device found by id within the caller's customer.
    @RequestMapping(method = RequestMethod.POST,
            value = "/device/unregister/{device_id}")
    public NCheckResponse<Device> unRegisterDevice(@Validated @PathVariable long device_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device existingDevice = deviceService.getCustomerDevice(customer, device_id);
        if (existingDevice == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Device not available");
        }
        return getRequestHandler(auth).unRegisterDevice(existingDevice, auth);
    }

    // Updates a device found by its device code. Only the description is taken from the body, and
    // every other submitted field is ignored.
    @RequestMapping(method = RequestMethod.POST,
            value = "/device")
    public NCheckResponse<Device> updateDevice(@Validated @RequestBody Device device, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (device != null && device.getDeviceCode() != null) {
            Device existingDevice = deviceService.getDevice(device.getDeviceCode(), customer);
            if (existingDevice == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Empty device");
            } else {
                existingDevice.setDescription(device.getDescription());
                return getRequestHandler(auth).updateDevice(existingDevice, auth);
            }
        } else {
            return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Empty device");
        }
    }

    // Assigns a physical location to a device. Both the device (by code) and the location must
    // belong to the customer.
    @RequestMapping(method = RequestMethod.POST,
            value = "/device/{device_code}/location")
    public NCheckResponse<Device> updateDeviceLocation(@PathVariable String device_code, @RequestParam("location_id") long locationId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device existingDevice = deviceService.getDevice(device_code, customer);
        if (existingDevice == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Empty device");
        }
        PhysicalLocation physicalLocation = locationService.getPhysicalLocation(customer, locationId);
        if (physicalLocation == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        return getRequestHandler(auth).setLocation(existingDevice, physicalLocation, auth);
    }

    // Clears a device's location once the device code resolves within the customer.
    @RequestMapping(method = RequestMethod.DELETE,
            value = "/device/{device_code}/location")
    public NCheckResponse<Device> deleteDeviceLocation(@PathVariable String device_code, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device existingDevice = deviceService.getDevice(device_code, customer);
        if (existingDevice == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Empty device");
        }
        return getRequestHandler(auth).removeLocation(existingDevice, auth);
    }

    /**
     * Sets custom data of a device
     *
     * @param device_id An identifier of the device
     * @param data      custom data
     * @return On success, the response holds the custom data. On fail, the response status indicates the error
     */
    @RequestMapping(method = RequestMethod.POST,
            value = "/device/custom/{device_id}/")
    public NCheckResponse<CustomData> setDeviceCustomData(@PathVariable long device_id, @RequestBody String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Stores the raw body as custom data on a device of this customer.
        Device existingDevice = deviceService.getCustomerDevice(customer, device_id);
        if (existingDevice == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Invalid device id");
        }
        return getRequestHandler(auth).setCustomData(existingDevice, data, auth);
    }

    /**
     * Blocks/Unblocks existing device
     *
     * @param device_id An identifier of the device
     * @param status    block status to set on the device
     * @return On success, the response holds a device object. On fail, the response status indicates the error
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST,
            value = "/device/block/{status}/{device_id}/")
    public NCheckResponse<Device> blockDevice(@PathVariable long device_id, @PathVariable boolean status, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Blocks or unblocks the device according to the status path segment.
        Device existingDevice = deviceService.getCustomerDevice(customer, device_id);
        if (existingDevice == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Invalid device.");
        }
        return getRequestHandler(auth).blockDevice(existingDevice, status, auth);
    }

    /**
     * Gets a token for registering a group on real device.
     *
     * @param groupId            An identifier of the group; a negative value means no group
     * @param deviceid           An identifier of the device; optional
     * @param newToken           Whether a new token is requested
     * @param locationId         An identifier of the location; optional
     * @param actionTokenRequest Parameters of the new action token
     * @return On success, the response holds a token. On fail, the response status indicates the error
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST,
            value = "/device/group_token/{groupId}/")
    public NCheckResponse<ActionToken> generateRegisterGroupToken(@PathVariable long groupId,
            @RequestParam(value = "deviceid", required = false, defaultValue = "-1") long deviceid,
            @RequestParam(value = "new", required = false, defaultValue = "false") boolean newToken,
            @RequestParam(value = "location_id", required = false, defaultValue = "-1") Long locationId,
            @RequestBody(required = false) ActionTokenRequest actionTokenRequest,
            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The lookup always runs, but a miss is an error only for ids of zero or above. A negative
        // groupId therefore sends a null group to the handler.
        UserGroup existingGroup = userGroupService.getUserGroup(customer, groupId);
        if (groupId >= 0 && existingGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check group code");
        }
        PhysicalLocation location = null;
        // Location and device are optional. Their -1 defaults skip the lookup, and positive ids
        // must resolve within the customer.
        if (locationId > 0) {
            location = locationService.getPhysicalLocation(customer, locationId);
            if (location == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid location id");
            }
        }
        Device existingDevice = null;
        if (deviceid > 0) {
            existingDevice = deviceService.getCustomerDevice(customer, deviceid);
            if (existingDevice == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Check device id");
            }
        }
        return getRequestHandler(auth).generateRegisterGroupToken(existingGroup, existingDevice, location, newToken, actionTokenRequest, auth);
    }

    /**
     * Gets a token for registering a user on real device.
     *
     * @param personId           An identifier of the NCheck user
     * @param deviceid           An identifier of the device; optional
     * @param newToken           Whether a new token is requested
     * @param locationId         An identifier of the location; optional
     * @param actionTokenRequest Parameters of the new action token
     * @return On success, the response holds a token. On fail, the response status indicates the error
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST,
            value = "/device/user_token/{personId}/")
    public NCheckResponse<ActionToken> generateRegisterUserToken(@PathVariable long personId,
            @RequestParam(value = "deviceid", required = false, defaultValue = "-1") long deviceid,
            @RequestParam(value = "new", required = false, defaultValue = "false") boolean newToken,
            @RequestParam(value = "location_id", required = false, defaultValue = "-1") Long locationId,
            @RequestBody(required = false) ActionTokenRequest actionTokenRequest,
            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The person must resolve within the customer. Location and device follow the same
        // optional rules as the group token.
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, personId);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check login Name");
        }
        PhysicalLocation location = null;
        if (locationId > 0) {
            location = locationService.getPhysicalLocation(customer, locationId);
            if (location == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid location id");
            }
        }
        Device existingDevice = null;
        if (deviceid > 0) {
            existingDevice = deviceService.getCustomerDevice(customer, deviceid);
            if (existingDevice == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Check device id");
            }
        }
        return getRequestHandler(auth).generateRegisterUserToken(existingPerson, existingDevice, location, newToken, actionTokenRequest, auth);
    }

    /**
     * Deletes an existing token
     *
     * @param token_id An identifier of the NCheck token
     * @return On success, the response holds a token. On fail, the response status indicates the error
     */
    @RequestMapping(method = RequestMethod.DELETE,
            value = "/device/token/{token_id}/")
    public NCheckResponse<ActionToken> deleteExistingToken(@PathVariable long token_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The token is found by id within the customer before deletion.
        ActionToken token = tokenService.getToken(customer, token_id);
        if (token == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid token id");
        }
        return getRequestHandler(auth).deleteExistingToken(token, auth);
    }

    /**
     * Sets value to given key for device
     *
     * @param device_id An identifier of the device
     * @param key       An identifier of the NCheck Settings. Available keys {@link SettingsKey#getDeviceOverridableKeys()}
     * @param value     Setting value
     * @return On success, the response holds a device setting. On fail, the response status indicates the error
     */
    @RequestMapping(method = RequestMethod.POST,
            value = "/device/setting/device/{device_id}")
    public NCheckResponse<DeviceConfiguration> setDeviceSettings(@PathVariable long device_id,
            @RequestParam("key") SettingsKey key,
            @RequestParam(value = "value", required = false) String value,
            Authentication auth) {
        // The key must be one of the device-overridable settings. This check runs before the
        // customer is resolved, so a wrong key never touches the device lookup.
        if (!SettingsKey.getDeviceOverridableKeys().contains(key)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid settings key");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device device = deviceService.getCustomerDevice(customer, device_id);
        if (device == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
        }
        return getRequestHandler(auth).setDeviceSetting(device, key, value, auth);
    }

    /**
     * Removes an existing device setting
     *
     * @param device_id An identifier of the device
     * @param key       An identifier of the NCheck Settings. Available keys {@link SettingsKey#getDeviceOverridableKeys()}
     * @return On success, the response holds no data. On fail, the response status indicates the error
     */
    @RequestMapping(method = RequestMethod.DELETE,
            value = "/device/setting/device/{device_id}")
    public NCheckResponse<Void> removeDeviceSettings(@PathVariable long device_id, @RequestParam("key") SettingsKey key, Authentication auth) {
        // The same overridable-key rule applies to removal.
        if (!SettingsKey.getDeviceOverridableKeys().contains(key)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid settings key");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device device = deviceService.getCustomerDevice(customer, device_id);
        if (device == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
        }
        return getRequestHandler(auth).removeDeviceSettings(device, key, auth);
    }

    // Hands the body to the handler as the device's configuration. Only the device lookup is
    // checked here.
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/device/{deviceId}/configuration")
    public NCheckResponse<Device> updateDeviceConfiguration(@PathVariable long deviceId, @RequestBody DeviceConfigurationView peripheralConfiguration, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device device = deviceService.getCustomerDevice(customer, deviceId);
        if (device == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
        }

        return getRequestHandler(auth).updateDeviceConfiguration(device, peripheralConfiguration, auth);
    }

    // Deletes a device's configuration once the device resolves within the customer.
    @RequestMapping(method = RequestMethod.DELETE, value = "/device/{deviceId}/configuration")
    public NCheckResponse<Device> deleteDeviceConfiguration(@PathVariable long deviceId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device device = deviceService.getCustomerDevice(customer, deviceId);
        if (device == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
        }

        return getRequestHandler(auth).deleteDeviceConfiguration(device, auth);
    }

    // Renames, blocks or retypes a peripheral. The device is saved again only after the handler
    // reports SUCCESS.
    @RequestMapping(method = RequestMethod.POST, value = "/peripheral/{peripheral_id}")
    public NCheckResponse<Peripheral> updatePeripheral(@PathVariable Long peripheral_id,
                                                       @RequestParam(value = "peripheral_name", required = false) String peripheral_name,
                                                       @RequestParam(value = "peripheral_type", required = false) IdDataSubType peripheralType,
                                                       @RequestParam(value = "blocked", required = false, defaultValue = "false") Boolean blocked,
                                                       Authentication auth) {
        Customer customer = this.oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The peripheral is found by id alone. Ownership comes from looking up its device within
        // the caller's customer.
        Peripheral existingPeripheral = deviceService.getPeripheralById(peripheral_id);
        if (existingPeripheral == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Invalid peripheral id");
        }

        Device existingDevice = deviceService.getCustomerDevice(customer, existingPeripheral.getDevice().getDeviceId());
        if (existingDevice == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Invalid peripheral id");
        }

        // A real type change on a non-editable peripheral is allowed only when the new type's id
        // type is IdDataType.ID. Sending the current type again skips the check.
        if (peripheralType != null && existingPeripheral.getPeripheralType() != peripheralType) {
            if (!existingPeripheral.isPeripheralTypeEditable() && peripheralType.getIdType() != IdDataType.ID) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Peripheral type is not editable");
            }
        }

        // retVal stays null if the handler throws. The finally block then saves nothing and the
        // exception propagates.
        NCheckResponse<Peripheral> retVal = null;
        try {
            retVal = getRequestHandler(auth).updatePeripheral(existingPeripheral, peripheral_name, blocked, peripheralType, auth);
            return retVal;
        } finally {
            if (retVal != null && retVal.getStatusCode() == NCheckResponseStatus.SUCCESS)
                deviceService.updateDevice(existingDevice);
        }
    }

    // Emails a token of this customer. The email parameter may be null and is passed to the
    // handler as is.
    @Transactional
    @PostMapping("/device/token/{token_id}/email")
    public NCheckResponse<ActionToken> sendTokenByEmail(@PathVariable long token_id, @RequestParam(value = "email", required = false) String email, Authentication auth) {
        Customer customer = this.oAuth2UserService.getOAuth2CurrentCustomer(auth);
        ActionToken token = tokenService.getToken(customer, token_id);
        if (token == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TOKEN, "Could not find token");
        }

        return getRequestHandler(auth).sendTokenByEmail(token, email, auth);
    }

    // Queues an API_KEY notification for a device instead of calling the handler. Username and
    // password come from the request and travel in the notification parameters.
    @Transactional
    @PostMapping("/device/{device_id}/apikey/email")
    public NCheckResponse<Void> sendAPIKeyByEmail(@PathVariable Long device_id, @RequestParam(value = "email", required = false) String email, @RequestParam(value = "username", required = false) String username, @RequestParam(value = "password", required = false) String password, Authentication auth) {
        Customer customer = this.oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device device = deviceService.getCustomerDevice(customer, device_id);
        if (device == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
        }
        // The template parameters are the raw username, password and the device entity. Nothing in
        // them is checked here.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("username", username);
        parameters.put("password", password);
        parameters.put("device", device);
        RecipientView recipientView = new RecipientView();
        // The recipient has only an email set. The other two setEmail arguments are null.
        recipientView.setEmail(email, null, null);
        // The notification is queued with the current time and the device id. SUCCESS only means
        // it was queued.
        notificationService.queueNotification(customer, customer.getReseller(), NotificationMessage.NotificationType.API_KEY, device.getDeviceId(), parameters, null, null, recipientView, false, false, new Date());

        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
    }

    /**
     * Creates a new event log or updates an existing one.
     */
    @PostMapping("event")
    public NCheckResponse<Eventlog> updateEvent(@RequestParam(name = "shift_date") String shift_date, @Validated @RequestBody Eventlog eventlog, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson;
        Eventlog existingLog = null;
        // Event type is checked first and reported as ERROR, not as INVALID_PARAMETERS.
        if (eventlog.getEventType() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid event type");
        }
        // An id of zero or above edits an existing log, which must exist and not be deleted. Its
        // person comes from the stored log, so the person in the body is ignored.
        if (eventlog.getEventId() != null && eventlog.getEventId() >= 0) {
            existingLog = eventService.findOne(customer, eventlog.getEventId());
            if (existingLog == null || existingLog.isDeleted()) {
                return new NCheckResponse<>(null, NCheckResponseStatus.EVENTLOG_NOT_AVAILABLE, "Invalid event log id");
            } else {
                existingPerson = existingLog.getPerson();
            }
        } else {
            // A negative id is cleared to null so the log is created as new, and it then needs a
            // person that resolves within the customer.
            eventlog.setEventId(null);
            if (eventlog.getPerson() == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
            } else {
                existingPerson = personService.getNotDeletedPersonByPersonId(customer, eventlog.getPerson().getPersonId());
                if (existingPerson == null) {
                    return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
                }
            }
        }

        // shift_date is parsed after the person checks. The handler receives it as a Date
        // alongside the body.
        Date shiftDate;
        try {
            shiftDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, shift_date);
        } catch (ParseException e) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        // After SUCCESS with a returned log, the audit log gets the old and new values (old is
        // null for a create) and the person's event-log cache time is refreshed.
        NCheckResponse<Eventlog> retVal = getRequestHandler(auth).updateEvent(eventlog, existingPerson, shiftDate, auth);

        if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS && retVal.getReturnValue() != null) {
            this.auditLogService.eventlogEditing(existingLog, retVal.getReturnValue());
            eventlogCacheService.updateLastEventlogUpdatedTime(existingPerson, customer, true);
        }
        return retVal;
    }

    /**
     * Approve overtime.
     *
     * @param event_date
     * @param person_id
     * @param shift_id
     * @param max_ot
     * @param max_ot_status
     * @param auth
     * @return
     */
    @RequestMapping(method = RequestMethod.POST, value = "/event/overtime")
    public NCheckResponse<OverTimeView> approveOvertime(@RequestParam(name = "event_date") String event_date, @RequestParam(name = "person_id") long person_id, @RequestParam(name = "shift_id") long shift_id, @RequestParam(name = "max_ot") long max_ot, @RequestParam(name = "max_ot_status", required = false, defaultValue = "NONE") Eventlog.MaxOTStatus max_ot_status, Authentication auth) {
        // Records an approved overtime amount for a person on a date. shift_id is optional: zero
        // or below passes a null task.
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }
        Date eventDate;
        try {
            eventDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, event_date);
        } catch (ParseException e) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        Task existingTask = null;
        if (shift_id > 0) {
            existingTask = this.taskService.getTask(customer, shift_id);
            if (existingTask == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid shift id");
            }
        }
        // max_ot goes to the handler unchanged. This endpoint does no range checks on it.
        return getRequestHandler(auth).approveOvertime(eventDate, existingPerson, existingTask, max_ot, max_ot_status, auth);
    }

    /**
     * Creates an event log from an unidentified image.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/event/image/{unidentified_image_id}")
    public NCheckResponse<Eventlog> updateEventWithUnidentifiedImage(@RequestParam(name = "shift_date", required = true) String shift_date, @Validated @RequestBody Eventlog eventlog, @PathVariable Long unidentified_image_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (eventlog.getEventType() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid event type");
        }

        // Always a create: any id in the body is cleared.
        eventlog.setEventId(null);
        if (eventlog.getPerson() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, eventlog.getPerson().getPersonId());
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }
        // Unlike the id-data endpoints, this image lookup is already limited to the customer.
        UnIdentifiedEventLog unIdentifiedImage = this.authenticationService.getUnIdentifiedImage(customer, unidentified_image_id);
        if (unIdentifiedImage == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_UNIDENTIFIED_IMAGE, "Unidentified image is not available");
        }
        Date shiftDate;
        try {
            shiftDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, shift_date);
        } catch (ParseException e) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        NCheckResponse<Eventlog> retVal = getRequestHandler(auth).updateEventWithUnidentifiedImage(eventlog, unIdentifiedImage, existingPerson, shiftDate, auth);

        // Only the cache time is refreshed after SUCCESS. This endpoint writes no audit entry.
        if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            eventlogCacheService.updateLastEventlogUpdatedTime(existingPerson, customer, true);
        }
        return retVal;
    }

    /**
     * Delete event.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/event/{eventid}/")
    public NCheckResponse<Eventlog> deleteEvent(@PathVariable long eventid, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final Eventlog existinglog = eventService.findOne(customer, eventid);
        if (existinglog == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.EVENTLOG_NOT_AVAILABLE, "Event log doesnot exist");
        }

        // On SUCCESS the audit log records the deletion with a null new value, and the cache time
        // of the log's person is refreshed.
        NCheckResponse<Eventlog> retVal = getRequestHandler(auth).deleteEvent(existinglog, auth);
        if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.eventlogEditing(existinglog, null);
            eventlogCacheService.updateLastEventlogUpdatedTime(existinglog.getPerson(), customer, true);
        }
        return retVal;
    }

    /**
     * Re-evaluate logs.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/event/{on}/")
    public NCheckResponse<Boolean> reEvaluateLogs(@PathVariable String on, @RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id, @RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id, @RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id, Authentication auth) {
        // Re-evaluates event logs from the date in the path, for a person, a group, a shift or a
        // combination, chosen by the optional ids.
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Person person = null;
        Task task = null;
        // A person_id of zero or above must resolve. The default -1 means no person filter.
        if (person_id >= 0) {

            person = personService.getNotDeletedPersonByPersonId(customer, person_id);
            if (person == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
            }
        }
        // The group is fetched for any id, but a miss is an error only for positive ids.
        final UserGroup userGroup = this.userGroupService.getUserGroup(customer, group_id);
        if (group_id > 0 && userGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group code");
        }

        // A positive shift_id must resolve. shift_id exactly 0 also becomes the boolean flag
        // passed to the handler below.
        if (shift_id > 0) {
            task = taskService.getTask(customer, shift_id);
            if (task == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid shift id");
            }
        }
        try {
            // The date is parsed after all lookups. A bad format is reported as ERROR, not
            // INVALID_TIME_FORMAT.
            Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, on);
            NCheckResponse<Boolean> retVal = getRequestHandler(auth).reEvaluateLogs(start, userGroup, person, task, (shift_id == 0), auth);
            if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                // The cache time is refreshed for the person when one was given, otherwise for the
                // group, which may be null.
                if (person != null) {
                    eventlogCacheService.updateLastEventlogUpdatedTime(person, customer, true);
                } else {
                    eventlogCacheService.updateLastEventlogUpdatedTime(userGroup, customer, true);
                }
            }
            return retVal;
        } catch (ParseException ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid date format");
        }
    }

    /**
     * Set event log custom data.
     *
     * @param eventlog_id - the id of the event log
     * @param data        - the custom data
     * @param auth        - the authentication
     * @return returns the custom data of the event
     */
    @RequestMapping(method = RequestMethod.POST, value = "/eventlog/custom/{eventlog_id}/")
    public NCheckResponse<CustomData> setEventlogCustomData(@PathVariable long eventlog_id, @RequestBody String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final Eventlog existinglog = eventService.findOne(customer, eventlog_id);
        // Deleted logs are refused the same way as unknown ones before custom data is stored.
        if (existinglog == null || existinglog.isDeleted()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.EVENTLOG_NOT_AVAILABLE, "Invalid event log  id");
        } else {
            return getRequestHandler(auth).setCustomData(existinglog, data, auth);
        }
    }

    /**
     * Set settings.
     *
     * @param key   - Customer settings.
     * @param value - value of the setting.
     * @param auth  - the Authentication object.
     * @return NCheckResponse<CustomerSettings> object.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/settings/{key}")
    public NCheckResponse<CustomerSettings> updateSettings(@PathVariable SettingsKey key, @RequestBody String value, Authentication auth) {
        // The raw body is the new setting value. The key is bound from the path, and the handler
        // takes the customer from auth.
        return getRequestHandler(auth).updateCustomerSetting(key, value, auth);
    }

    /**
     * Reset settings.
     *
     * @param key  - Customer settings.
     * @param auth - the Authentication object.
     * @return NCheckResponse<CustomerSettings> object.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/settings/reset/{key}")
    public NCheckResponse<CustomerSettings> resetSettings(@PathVariable SettingsKey key, Authentication auth) {
        // A reset is an update with a null value.
        return getRequestHandler(auth).updateCustomerSetting(key, null, auth);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/settings/reset/all")
    public NCheckResponse<Void> resetSettings(Authentication auth) {
        // Resets every customer setting through one handler call.
        return getRequestHandler(auth).resetAllCustomerSettings(auth);
    }

    /**
     * Set group settings.
     *
     * @param group_id  - the user group id.
     * @param key       - group settings key.
     * @param value     - value of the setting.
     * @param auth      - the Authentication object.
     * @return NCheckResponse<GroupSettings> object.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/settings/group/{group_id}/{key}/{value}/")
    public NCheckResponse<GroupSettings> updateSettings(@PathVariable Long group_id, @PathVariable GroupSettings.GroupSettingKey key, @PathVariable String value, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // A group id of zero or below is passed on as a null group. Only positive ids must
        // resolve.
        final UserGroup existingGroup = this.userGroupService.getUserGroup(customer, group_id);
        if (group_id > 0 && existingGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group " +
                    "id.");
        }
        return getRequestHandler(auth).updateGroupSetting(existingGroup, key, value, auth);
    }

    /**
     * Reset group settings.
     *
     * @param group_id  - the user group id.
     * @param key       - group settings key.
     * @param auth      - the Authentication object.
     * @return NCheckResponse<GroupSettings> object.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/settings/group/{group_id}/reset/{key}")
    public NCheckResponse<GroupSettings> resetGroupSettings(@PathVariable Long group_id, @PathVariable GroupSettings.GroupSettingKey key, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingGroup = this.userGroupService.getUserGroup(customer, group_id);
        if (group_id > 0 && existingGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group " +
                    "id.");
        }
        // A reset is an update with a null value for the same key.
        return getRequestHandler(auth).updateGroupSetting(existingGroup, key, null, auth);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/settings/group/{group_id}/reset/all")
    public NCheckResponse<Void> resetGroupSettings(@PathVariable Long group_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The same id rule applies: zero or below clears settings with a null group.
        UserGroup existingGroup = this.userGroupService.getUserGroup(customer, group_id);
        if (group_id > 0 && existingGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group id.");
        }
        return getRequestHandler(auth).resetAllGroupSettings(existingGroup, auth);
    }


    /**
     * Attach restricted location to person.
     *
     * @param personid           - the person id.
     * @param restrictedLocation object of the RestrictedLocation.
     * @param auth               Authentication object.
     * @return NCheckResponse<RestrictedLocation> object.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/restrictedlocation/person/{personid}")
    public NCheckResponse<RestrictedLocation> attachRestrictedLocationForPerson(@PathVariable Long personid, @Validated @RequestBody RestrictedLocation restrictedLocation, Authentication auth) {
        // Fetch customer details
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Check person detail.
        final Person existingPerson = this.personService.getNotDeletedPersonByPersonId(customer, personid);
        // The location name must be non-empty. This endpoint does not check latitude or longitude,
        // unlike the group and update endpoints.
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id.");
        }

        //Check location details.
        if (restrictedLocation.getName() == null || restrictedLocation.getName().length() == 0) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LOCATION_DETAILS, "Invalid " +
                    "location details.");
        }
        return getRequestHandler(auth).attachRestrictedLocationForPerson(existingPerson, restrictedLocation, auth);
    }

    /**
     * Attach restricted location to person group.
     *
     * @param group_id           - the group id.
     * @param restrictedLocation object of the RestrictedLocation.
     * @param auth               Authentication object.
     * @return NCheckResponse<RestrictedLocation> object.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/restrictedlocation/group/{group_id}")
    public NCheckResponse<RestrictedLocation> attachRestrictedLocationForGroup(@PathVariable long group_id, @Validated @RequestBody RestrictedLocation restrictedLocation, Authentication auth) {

        // Fetch customer details
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Check group details
        final UserGroup existingGroup = this.userGroupService.getUserGroup(customer, group_id);
        // A group id of zero or below is allowed and reaches the handler as null.
        if (group_id > 0 && existingGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group" +
                    " code.");
        }

        //Check location details
        if (restrictedLocation.getName() == null ||
                restrictedLocation.getName().length() == 0 ||
                restrictedLocation.getLatitude() < -90.0 ||
                restrictedLocation.getLatitude() > 90.0 ||
                restrictedLocation.getLongitude() < -180.0 ||
                restrictedLocation.getLongitude() > 180.0) {
            // Refused for an empty name or coordinates outside ±90 latitude or ±180 longitude.
            // Example: latitude 91.0 is refused, while exactly 90.0 passes.
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LOCATION_DETAILS, "Invalid " +
                    "location details.");
        }
        return getRequestHandler(auth).attachRestrictedLocationForGroup(existingGroup, restrictedLocation, auth);
    }

	// Deletes a restricted location of this customer. A miss returns false with
	// INVALID_LOCATION_ID.
	@DeleteMapping("restrictedlocation/{locationId}")
	public NCheckResponse<Boolean> deleteRestrictedLocations(@PathVariable Long locationId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		RestrictedLocation existingLocation = locationService.getRestrictedLocation(customer, locationId);
		if (existingLocation == null) {
			return new NCheckResponse<>(false, NCheckResponseStatus.INVALID_LOCATION_ID, "Failed to delete location.");
		}

		return getRequestHandler(auth).deleteRestrictedLocations(existingLocation, auth);
	}

	// Replaces a restricted location's details. The location id from the path is checked first,
	// then the same name and coordinate rules used for groups.
	@PostMapping("restrictedlocation/{locationId}")
	public NCheckResponse<RestrictedLocation> updateRestrictedLocation(@PathVariable Long locationId, @Validated @RequestBody RestrictedLocation restrictedLocation, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		RestrictedLocation existingLocation = locationService.getRestrictedLocation(customer, locationId);
		if (existingLocation == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LOCATION_ID, "Invalid location id.");
		}
		if (restrictedLocation.getName() == null || restrictedLocation.getName().length() == 0 ||
				restrictedLocation.getLatitude() < -90 || restrictedLocation.getLatitude() > 90 ||
				restrictedLocation.getLongitude() < -180 || restrictedLocation.getLongitude() > 180) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LOCATION_DETAILS, "Invalid location details.");
		}

		return getRequestHandler(auth).updateRestrictedLocation(existingLocation, restrictedLocation, auth);
	}

	// Deletes a physical location of this customer. A miss returns false.
	@RequestMapping(method = RequestMethod.DELETE, value = "/physical_location/{location_id}")
	public NCheckResponse<Boolean> deletePhysicalLocations(@PathVariable Long location_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		PhysicalLocation existingLocation = locationService.getPhysicalLocation(customer, location_id);
		if (existingLocation == null) {
			return new NCheckResponse<>(false, NCheckResponseStatus.INVALID_LOCATION_ID, "Failed to delete location.");
		}

		return getRequestHandler(auth).deletePhysicalLocation(existingLocation, auth);
	}

	// Creates or updates a physical location. Location code and customer are always set here, not
	// taken from the body.
	@RequestMapping(method = RequestMethod.POST, value = "/physical_location")
	public NCheckResponse<PhysicalLocation> updatePhysicalLocations(@RequestBody PhysicalLocation physicalLocation, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// An update keeps the stored location code, whatever code the body carries.
		if (physicalLocation.getId() != null) {
			PhysicalLocation existingLocation = locationService.getPhysicalLocation(customer, physicalLocation.getId());
			if (existingLocation == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_LOCATION_ID, "Failed to get location.");
			}
			physicalLocation.setLocationCode(existingLocation.getLocationCode());
		} else {
			physicalLocation.setLocationCode(CryptoUtil.getRandomAlphaNumericString(10));
		}
		physicalLocation.setCustomer(customer);
		return getRequestHandler(auth).updatePhysicalLocation(physicalLocation, auth);
	}

	// Links an access location to a job location. Both ids must resolve within the customer.
	@RequestMapping(method = RequestMethod.POST, value = "/physical_location/{jobLocationId}/accesslocation/{accessLocationId}")
	public NCheckResponse<PhysicalLocation> updateJobAccessLocation(@PathVariable Long jobLocationId, @PathVariable Long accessLocationId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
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

	// Removes the link between a job location and an access location, with the same ownership
	// checks as adding it.
	@RequestMapping(method = RequestMethod.DELETE, value = "/physical_location/{jobLocationId}/accesslocation/{accessLocationId}")
	public NCheckResponse<PhysicalLocation> removeJobAccessLocation(@PathVariable Long jobLocationId, @PathVariable Long accessLocationId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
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

	// Creates a report schedule once it has a group type, a frequency and at least one
	// destination. Standalone deployments also accept a local directory as the only destination.
	@RequestMapping(method = RequestMethod.POST, value = "/report/schedule")
	public NCheckResponse<ReportScheduleView> createReportSchedule(@Validated @RequestBody ReportScheduleView scheduleView, Authentication auth) {
		if (scheduleView == null || scheduleView.getGroupType() == null || scheduleView.getScheduleFrequency() == null ||
				(!deploymentType.isStandalone() && scheduleView.getEmails() == null && scheduleView.getUrl() == null && scheduleView.getRecipientUsers() == null && scheduleView.getRecipientGroups() == null) ||
				(deploymentType.isStandalone() && scheduleView.getEmails() == null && scheduleView.getUrl() == null && scheduleView.getLocalDirectory() == null && scheduleView.getRecipientUsers() == null && scheduleView.getRecipientGroups() == null)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid schedule");
		}

		return getRequestHandler(auth).createReportSchedule(scheduleView, auth);
	}

	// Updates a schedule found within the customer. The handler receives both the submitted view
	// and the stored schedule.
	@RequestMapping(method = RequestMethod.POST, value = "/report/schedule/{id}")
	public NCheckResponse<ReportScheduleView> updateReportSchedule(@PathVariable Long id, @Validated @RequestBody ReportScheduleView scheduleView, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		ReportSchedule existingSchedule = reportScheduleService.getReportSchedule(customer, id);
		if (existingSchedule == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_SCHEDULE_ID, "Invalid schedule");
		}

		return getRequestHandler(auth).updateReportSchedule(scheduleView, existingSchedule, auth);
	}

	// Deletes a report schedule of this customer.
	@RequestMapping(method = RequestMethod.DELETE, value = "/report/schedule/{id}")
	public NCheckResponse<ReportSchedule> deleteReportSchedule(@PathVariable Long id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		ReportSchedule schedule = reportScheduleService.getReportSchedule(customer, id);
		if (schedule == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_SCHEDULE_ID, "Invalid schedule");
		}

		return getRequestHandler(auth).deleteReportSchedule(schedule, auth);
	}

	// Imports persons from a CSV upload. Each row fills first name, last name, employee code and
	// email from the matching PersonHeaders names.
	@RequestMapping(method = RequestMethod.POST, value = "/import/userlist/")
	public NCheckResponse<List<Person>> importUserList(@RequestParam("uploadfile") MultipartFile uploadfile, Authentication auth) {
		if (uploadfile == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "empty CSV file");
		}
		byte[] csvData = null;
		try {
			csvData = uploadfile.getBytes();
			// Columns are read through the header names. A header missing from a row yields
			// whatever the parameters map returns for that name.
			List<Person> users = CSVUtil.parseObject(csvData, parameters -> {
				Person p = new Person();
				p.setFirstName(parameters.get(Person.PersonHeaders.FIRST_NAME.getName()));
				p.setLastName(parameters.get(Person.PersonHeaders.LAST_NAME.getName()));
				p.setEmployeeCode(parameters.get(Person.PersonHeaders.EMP_CODE.getName()));
				p.setEmail(parameters.get(Person.PersonHeaders.EMAIL.getName()));
				return p;
			});
			// The import audit entry is written only after the handler reports SUCCESS.
			NCheckResponse<List<Person>> response = getRequestHandler(auth).importUserList(users, auth);
			if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
				auditLogService.importAction();
			}
			return response;
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Failed to import userlist", e);
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
		}

	}

	// Imports chosen data types from an uploaded file, optionally into one group.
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
		// ImportDataType.valueOf throws IllegalArgumentException for an unknown name, so one bad
		// datatype fails the request before any import.
		for (String datatype : datatypes) {
			importDataTypes.add(ImportDataType.valueOf(datatype));
		}
		if (importDataTypes.isEmpty()) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Empty Import data types");
		}
		// MEMBERSHIP data and a target group cannot be combined. Membership imports run without
		// group_id.
		if (importDataTypes.contains(ImportDataType.MEMBERSHIP) && group != null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Membership & Group cannot be specified in same request!");
		}

		NCheckResponse<Object> response = getRequestHandler(auth).importMultipleData(auth, group, importDataTypes, uploadfile, password, invite, sendToken);
		if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
			auditLogService.importAction();
		}
		return response;
	}

	// Imports chosen data types from FTP. Before the handler call, some types are expanded into
	// the related types that come with them.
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

		// An ArrayList is used here because the PERSON expansion below inserts at index 0.
		List<ImportDataType> importDataTypes = new ArrayList<>();
		for (String datatype : datatypes) {
			importDataTypes.add(ImportDataType.valueOf(datatype));
		}
		// LEAVE is replaced by four types appended at the end. Example: [PERSON, LEAVE] becomes
		// [PERSON, CUSTOMER_LEAVE_TYPE, PERSON_LEAVE_ENTITLEMENT, LEAVE, EXCLUDED_LEAVE_DAY].
		if (importDataTypes.contains(ImportDataType.LEAVE)) {
			importDataTypes.remove(ImportDataType.LEAVE);
			importDataTypes.addAll(Arrays.asList(ImportDataType.CUSTOMER_LEAVE_TYPE, ImportDataType.PERSON_LEAVE_ENTITLEMENT, ImportDataType.LEAVE, ImportDataType.EXCLUDED_LEAVE_DAY));
		}
		// HOLIDAY is replaced by HOLIDAY_CONFIGURATION followed by HOLIDAY at the end of the list.
		if (importDataTypes.contains(ImportDataType.HOLIDAY)) {
			importDataTypes.remove(ImportDataType.HOLIDAY);
			importDataTypes.addAll(Arrays.asList(ImportDataType.HOLIDAY_CONFIGURATION, ImportDataType.HOLIDAY));
		}
		// ROSTER_ITEM stays where it is, and ROSTERITEM_PERSON_GROUP is appended.
		if (importDataTypes.contains(ImportDataType.ROSTER_ITEM)) {
			importDataTypes.add(ImportDataType.ROSTERITEM_PERSON_GROUP);
		}

		// DESIGNATION goes first. Continuing the example above, the list becomes [DESIGNATION,
		// PERSON, CUSTOMER_LEAVE_TYPE, ...].
		if (importDataTypes.contains(ImportDataType.PERSON)) {
			importDataTypes.add(0, ImportDataType.DESIGNATION);
		}

		NCheckResponse<Object> response = getRequestHandler(auth).importMultipleData(auth, group, importDataTypes, password, ftpHost, ftpUsername, ftpPassword, ftpLocation, invite, send_token);
		if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
			auditLogService.importAction();
		}
		return response;
	}


	// Writes an export of the chosen types straight into the HTTP response. The raw body is the
	// password.
	@RequestMapping(method = RequestMethod.POST, value = "/export_selected/file")
	public void exportSelectedDataToFile(@RequestBody String password,
										 @RequestParam("datatypes") String[] datatypes,
										 @RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
										 @RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
										 @RequestParam(name = "eventlogs_from", required = false) String eventlogs_from,
										 Authentication auth, HttpServletResponse response) {

		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Person person = null;
		// A person_id of zero or above must resolve. On failure, or for a missing group, the
		// response is 204 with no body and no handler call.
		if (person_id >= 0) {
			person = personService.getNotDeletedPersonByPersonId(customer, person_id);
			if (person == null) {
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
		// DESIGNATION is appended whenever PERSON is exported.
		if (importDataTypes.contains(ImportDataType.PERSON)) {
			importDataTypes.add(ImportDataType.DESIGNATION);
		}
		// The handler writes to the servlet response itself, so this method returns nothing. No
		// audit entry is written here.
		getRequestHandler(auth).exportData(auth, importDataTypes, response, password, person, eventlogs_from, group);
	}

	// Exports the chosen types to FTP, with the same person, group and DESIGNATION rules as the
	// file export. It answers with a status instead of a file.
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
		// The export audit entry is written only on SUCCESS.
		if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
			auditLogService.exportAction();
		}
		return retVal;
	}

	// Books one visitor appointment. It resolves or creates the visitor and their pass, enrolls
	// any images, creates or reuses the visit and appointment, numbers it within its slot and
	// schedules notifications. Without a positive visit job id nothing is written.
	@RequestMapping(method = RequestMethod.POST, value = "/visit/visit_request")
	public NCheckResponse<VisitRequestResponse> requestVisit(@Valid @RequestBody VisitRequestView visitRequest, Authentication auth){
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		VisitRequestResponse response = new VisitRequestResponse();
		Visit visit = null;
		VisitAppointment visitAppointment = null;
		Person existingVisitor = null;
		// An appointment id reuses that appointment, its visit and the visit's visitor. An unknown
		// id is refused.
		if (visitRequest.getAppointmentId() != null) {
			visitAppointment = visitService.getVisitAppointments(visitRequest.getAppointmentId(), customer);
			if (visitAppointment == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
			visit = visitAppointment.getVisit();
			existingVisitor = personService.getNotDeletedPersonByPersonId(customer, visit.getVisitor().getPersonId());
		}
		// personId is used only when no visitor came from the appointment. It must name a VISITOR
		// of this customer.
		if (existingVisitor == null && visitRequest.getPersonId() != null) {
			existingVisitor = personService.getNotDeletedPersonByPersonId(customer, visitRequest.getPersonId());
			if (existingVisitor == null || existingVisitor.getPersonType() != Person.PersonType.VISITOR) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}
		// If a visit job id is provided, then we can create an appointment
		if (visitRequest.getVisitJobId() != null && visitRequest.getVisitJobId() > 0) {
			// From here on the visit job and the roster item must both resolve within the
			// customer. A missing roster item id is refused too.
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

			// The start is shifted by -1 × timezone with DateUtil.addTime. This shifted time is
			// used only for the appointment count.
			Date appointmentStart = DateUtil.addTime(visitRequest.getVisitStart(), -1 * visitRequest.getTimezone());
			// Check Appointment Count
			if (customerService.getAppointmentLimit(customer) <= visitService.getAppointmentCountOn(customer, appointmentStart)){
				// Refused once the count on that date reaches the customer's limit: with a limit
				// of 20, 19 existing bookings allow one more and 20 refuse.
				LoggerUtil.logWarn(TAG, "Appointment Limit exceeds on " + appointmentStart);
				return new NCheckResponse<>(NCheckResponseStatus.APPOINTMENT_COUNT_EXCEEDS);
			}

			// An existing visitor's contact fields are overwritten with the request values,
			// including nulls.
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
					// Runs only when the visitor has no pass. The new random code becomes both
					// barcode and RFID, and a matching VisitorPass is created after the person is
					// saved.
					passCode = CryptoUtil.getRandomAlphaNumericString(10);
					existingVisitor.setBarCode(passCode);
					existingVisitor.setRfid(passCode);
				}
				// The save comes before the custom data and the pass, because both take the saved
				// person returned here.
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
				// A new visitor's employee code must not already belong to a person of this
				// customer.
				if (visitRequest.getEmployeeCode() != null){
					Person test = personService.getPerson(visitRequest.getEmployeeCode(), customer, false); 
					if (test != null) {
						return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE,"Visitor Code already exists");
					}
				}
				// The pass code is the given employee code, or a random 10-character code. The
				// same value is stored as employee code, barcode, RFID and pass code.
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
				// The saved person replaces the local reference, so the pass and the appointment
				// point at the stored record.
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
			// Each supplied image is enrolled for the visitor with the biometric type mapped from
			// its data type. Entries without bytes are skipped.
			if (visitRequest.getIdentificationData() != null) {
				for (VisitPersonIdData personIddata : visitRequest.getIdentificationData()) {
					byte[] image = personIddata.getByteRawData();
					if (image != null) {
						// Only the image is sent; the template is null. The last enroll argument
						// is false.
						IdentificationData idData = new IdentificationData(image, null); 					
						authenticationService.enroll(customer, idData,
								IdDataSubType.getBiometricType(personIddata.getDataType()), existingVisitor, false);					
					}
				}
			}
			// The response is filled as records are saved. The pass code shown is the visitor's
			// employee code.
			response.setJobName(visitJob.getJobName());
			response.setJobDescription(visitJob.getJobDescription());
			response.setPassCode(existingVisitor.getEmployeeCode());
			// A visit is created only when no appointment was reused. Either way its start, end
			// and visitor are overwritten from the request.
			if (visit == null) {
				visit = new Visit();
				visit.setCustomer(customer);
				visit.setSystemId(UUID.randomUUID().toString());
			}
			visit.setVisitStart(visitRequest.getVisitStart());
			visit.setVisitEnd(visitRequest.getVisitEnd());
			visit.setVisitor(existingVisitor);
			visitService.updateVisit(visit);
			// A reused appointment keeps its system id and visit. A new one is tied to the visit
			// saved just above.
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
			// Appointments are numbered within roster item, slot and day. The day is the zero-time
			// day of the unshifted visit start.
			List<VisitAppointment> appointments = visitService.getApprovedVisitAppointments(visitRosterItem, customer, visitRequest.getSlotNumber(), DateUtil.getZeroDay(visitRequest.getVisitStart()));
			// The next number is the highest existing sequence index plus one: existing 1, 2 and 4
			// give 5, and no appointments give 1.
			int max = 0;
			if(appointments!=null){
				for(VisitAppointment appointment:appointments){
					max=Math.max(appointment.getSequenceIndex(), max);
				}
			}
			visitAppointment.setSequenceIndex(max+1);
			// The saved appointment replaces the local one, so custom data and the response use
			// the stored values.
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
				// Notifications are scheduled only when the visitor has an email, using the
				// roster's accept, start and end configurations together.
				List<RosterNotificationConfiguration> notificationConfigurations = new ArrayList<>();
				notificationConfigurations.addAll(taskService.getNotificationConfigurations(visitRosterItem.getRoster(), RosterNotificationConfiguration.EventType.ON_APPOINTMENT_ACCEPT));
				notificationConfigurations.addAll(taskService.getNotificationConfigurations(visitRosterItem.getRoster(), RosterNotificationConfiguration.EventType.ON_APPOINTMENT_START));
				notificationConfigurations.addAll(taskService.getNotificationConfigurations(visitRosterItem.getRoster(), RosterNotificationConfiguration.EventType.ON_APPOINTMENT_END));
				visitService.scheduleSendAppointmentNotification(visitAppointment, notificationConfigurations);
			}
			return new NCheckResponse<>(response, NCheckResponseStatus.SUCCESS);
		}
		// Reached only when no positive visit job id was sent. Any visitor found earlier is left
		// unchanged.
		return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);	
	}

	// Books several appointments for one visitor under a single new visit. Each appointment may
	// use a different roster item.
	@RequestMapping(method = RequestMethod.POST, value = "/visit/multiple_visit_request")
	public NCheckResponse<MultiVisitRequestResponse> requestMultipleVisit(@Valid @RequestBody  MultipleVisitRequestView visitRequest, Authentication auth){
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		MultiVisitRequestResponse response = new MultiVisitRequestResponse();
		response.setVisitResponseAppointmentViewList(new ArrayList<>());
		Person existingVisitor = null;
		// Only an explicit personId can select an existing visitor, and it must be a VISITOR.
		// There is no appointment-reuse path here.
		if (visitRequest.getPersonId() != null) {
			existingVisitor = personService.getNotDeletedPersonByPersonId(customer, visitRequest.getPersonId());
			if (existingVisitor == null || existingVisitor.getPersonType() != Person.PersonType.VISITOR) {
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
			// Every roster item is resolved before anything is written. One unknown id refuses the
			// whole request, and repeated ids are looked up only once.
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
			// Visitor updates, pass creation and image enrollment follow the same rules as the
			// single-visit booking.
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
					Person test = personService.getPerson(visitRequest.getEmployeeCode(), customer, false); 
					if (test != null) {
						return new NCheckResponse<>(NCheckResponseStatus.INVALID_EMPCODE,"Visitor Code already exists");
					}
				}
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

			// A fresh visit with a random UUID system id is always created. It carries only the
			// customer and visitor, no start or end.
			Visit visit = new Visit();
			visit.setCustomer(customer);
			visit.setSystemId(UUID.randomUUID().toString());
			visit.setVisitor(existingVisitor);
			visitService.updateVisit(visit);
			// Each view becomes its own appointment with the view's times, slot and timezone. The
			// response lists them in request order.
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
				// The roster's schedule config, when present, decides approval. Without one, the
				// visit job's auto-schedule flag decides.
				VisitScheduleConfig visitScheduleConfig = rosterItem!=null?taskService.getVisitScheduleConfig(rosterItem.getRoster()):null;
				// Example: no config with an auto-scheduling job gives APPROVED, and a config with
				// auto-schedule off gives REQUESTED. This endpoint checks no appointment limit.
				if ((visitScheduleConfig == null && visitJob.isAutoSchedule()) || (visitScheduleConfig != null && visitScheduleConfig.isAutoSchedule())) {
					visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.APPROVED);
				}
				else {
					visitAppointment.setRequestStatus(VisitAppointment.RequestStatus.REQUESTED);
				}
				// Sequence numbers use the same highest-plus-one rule per roster item, slot and
				// day as the single booking.
				if (rosterItem!=null) {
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
				// Custom data is stored after the appointment is saved, because it is attached to
				// the saved instance.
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
			// No appointment notifications are scheduled on this path.
			return new NCheckResponse<>(response, NCheckResponseStatus.SUCCESS);
		}
		return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);	
	}

    // Creates or updates a visit together with its visitor. The visitor's contact fields are
    // copied from the body, and a pass is made for a new visitor.
    @RequestMapping(method = RequestMethod.POST, value = "/visit")
    public NCheckResponse<Visit> updateVisit(@RequestBody Visit visit, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // An existing visit keeps its stored system id. A new one gets a random UUID.
        if (visit.getId() != null) {
            Visit existingVisit = visitService.getVisit(visit.getId(), customer);
            if (existingVisit == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

            }
            visit.setSystemId(existingVisit.getSystemId());
        } else {
            visit.setSystemId(UUID.randomUUID().toString());
        }
        visit.setCustomer(customer);

        // The body must include a visitor, either as an existing id or as data for a new visitor.
        if (visit.getVisitor() == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Visitor should be included");
        }
        Person visitor = null;
        // An existing visitor id must name a VISITOR of this customer.
        if (visit.getVisitor().getPersonId() != null) {
            visitor = personService.getNotDeletedPersonByPersonId(customer, visit.getVisitor().getPersonId());
            if (visitor == null || visitor.getPersonType() != Person.PersonType.VISITOR) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        } else {
            // A new visitor's employee code must be unused. A random 10-character code is used
            // when none is given.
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
            visitor.setEmployeeCode(visit.getVisitor().getEmployeeCode() != null
                    ? visit.getVisitor().getEmployeeCode()
                    : CryptoUtil.getRandomAlphaNumericString(10));
        }
        // Contact fields are copied field by field from the submitted person, so values not listed
        // here are not taken from the body.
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

        // This save passes auth, whereas the booking endpoints pass null.
        visitor = personService.updatePerson(customer, visitor, auth);
        if (updatedVisitor.getCustomData() != null && updatedVisitor.getCustomData().getJson() != null) {
            personService.updateCustomData(visitor,updatedVisitor.getCustomData().getJson());
        }

        // The pass is created only when the body's visitor had no id, with the visitor's employee
        // code as pass code.
        if (updatedVisitor.getPersonId() == null) {
            VisitorPass pass = new VisitorPass();
            pass.setCustomer(customer);
            pass.setPassCode(visitor.getEmployeeCode());
            pass.setVisitor(visitor);
            visitService.createPass(pass,customer);
        }
        visit.setVisitor(visitor);

        // The visit is saved after the visitor, so it refers to the stored person.
        visit = visitService.updateVisit(visit);

        return new NCheckResponse<>(visit, NCheckResponseStatus.SUCCESS);
    }


    // Deletes a visit of this customer through visitService, with no handler call.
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

    // Creates an unassigned pass with the given code. An existing code for this customer is
    // refused.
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

    // Deletes the pass with the given code. An unknown code gives INVALID_PARAMETERS.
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

    // Assigns a pass to a visitor, creating the pass if its code is new. Without person_id the
    // visitor argument is null.
    @RequestMapping(method = RequestMethod.POST, value = "/visitor_pass/assign")
    public NCheckResponse<VisitorPass> assignVisitorPass(@RequestParam(name = "pass_code") String passCode,
                                                         @RequestParam(name = "person_id", required = false, defaultValue = "-1") Long personId,
                                                         Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        if (passCode == null || passCode.isEmpty()) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        Person visitor = null;
        // A positive person_id must name a VISITOR of this customer.
        if (personId > 0) {
            visitor = personService.getNotDeletedPersonByPersonId(customer, personId);
            if (visitor == null || visitor.getPersonType() != Person.PersonType.VISITOR) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        // A missing code is created and saved first, so assignPass always receives a stored pass.
        VisitorPass visitorPass = visitService.getVisitorPass(passCode,customer);
        if (visitorPass == null) {
            visitorPass = new VisitorPass();
            visitorPass.setCustomer(customer);
            visitorPass.setPassCode(passCode);
            visitorPass = visitService.createPass(visitorPass, customer);
        }

        return new NCheckResponse<>(visitService.assignPass(visitor,visitorPass), NCheckResponseStatus.SUCCESS);
    }

    // Stores the raw body as custom data on a visit job of this customer.
    @RequestMapping(method = RequestMethod.POST, value = "/visit_job/custom/{visitJobId}/")
    public NCheckResponse<CustomData> setVisitJobCustomData(@PathVariable long visitJobId,
                                                            @RequestBody String data,
                                                            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        VisitJob visitJob = visitService.getVisitJob(visitJobId,customer);
        if (visitJob == null) {
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_PARAMETERS,"Invalid visitjob id");
        }
        return getRequestHandler(auth).setCustomData(visitJob, data,auth);
    }

    // Sets visit-related fields on a roster item. Each -1 default means "not given": job and
    // location become null, and slot values go to the service unchanged.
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
        // Positive job and location ids must resolve within the customer, and a miss stops the
        // update.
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

        // The service applies the values and returns the updated roster item, which the response
        // carries.
        existingRosterItem = visitService.updateRosterItemParameters(existingRosterItem,visitJob,location,slotTime,slotOccupancy);

        return new NCheckResponse<>(existingRosterItem,NCheckResponseStatus.SUCCESS);
    }

    // Creates or updates an appointment from the body. Related records are checked first, every
    // field is overwritten, and notifications are scheduled according to which statuses changed.
    @RequestMapping(method = RequestMethod.POST, value = "/visit/appointment")
    public NCheckResponse<VisitAppointment> updateAppointment(@RequestBody VisitAppointment updatedAppointment,
                                                              Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        VisitJob job = null;
        // Job, visit and roster item are each optional. When an id is sent it must resolve within
        // the customer, and when it is absent the field is set to null below.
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
        // A body id must match an appointment of this customer. Without an id a new appointment
        // with a UUID system id is made.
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

        // The previous statuses are captured before being overwritten, so the changes can be
        // detected after the save.
        VisitAppointment.AppointmentStatus appointmentStatus = visitAppointment.getAppointmentStatus();
        VisitAppointment.RequestStatus appointmentRequestStatus = visitAppointment.getRequestStatus();

        // Every field comes from the body, so a relation left out of an update clears the stored
        // link.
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
        // Custom data JSON is stored as its UTF-8 bytes passed through StringUtil.encodeToString.
        if (updatedAppointment.getCustomData() != null && updatedAppointment.getCustomData().getJson() != null) {
            visitService.updateAppointmentCustomData(visitAppointment,
                    StringUtil.encodeToString(updatedAppointment.getCustomData().getJson().getBytes(StandardCharsets.UTF_8)));
        }

        // Configurations are collected only when the appointment has an attendant roster item.
        // Otherwise an empty list is passed to the scheduler.
        List<RosterNotificationConfiguration> notificationConfigurations = new ArrayList<>();
        if (visitAppointment.getAttendantRosterItem() != null) {
            Roster roster = visitAppointment.getAttendantRosterItem().getRoster();
            // A request-status change to APPROVED adds accept configurations, and a change to
            // REJECTED adds reject ones. Other new values add nothing here.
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
            // An appointment-status change to CANCELED or COMPLETED adds the matching
            // configurations.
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
            // When no status change produced configurations, the generic update configurations are
            // used. A save without changes still notifies.
            if (notificationConfigurations.isEmpty()) {
                notificationConfigurations.addAll(
                        taskService.getNotificationConfigurations(roster,RosterNotificationConfiguration.EventType.ON_APPOINTMENT_UPDATE));
            }
        }
        visitService.scheduleSendAppointmentNotification(visitAppointment,notificationConfigurations);
        return new NCheckResponse<>(visitAppointment, NCheckResponseStatus.SUCCESS);
    }

    // Deletes an appointment. When delete_visit is true and the appointment is its visit's only
    // one, the whole visit is deleted instead.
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
        // Example: a visit with one appointment is deleted as a whole, while one with three
        // appointments loses only the requested one.
        if (deleteVisit && visitAppointments.size() == 1) {
            visitService.deleteVisit(visit);
            return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
        }

        visitService.deleteVisitAppointment(visitAppointment);
        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);

    }

    // Schedules a notification of the chosen type for an appointment to the recipients in the
    // body. override is accepted but not read here.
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
        // The send time defaults to now. When sendAt is given it must parse in YMD_HMSS_FORMAT2.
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

    // Schedules a VISIT_NOTE notification for template data attached to an appointment, with the
    // same sendAt rules.
    @RequestMapping(method = RequestMethod.POST, value = "/visit/appointment/templatedata/{templateDataId}/send_notification")
    public NCheckResponse<Void> sendVisitNoteNotification(@PathVariable Long templateDataId,
                                                          @RequestParam(value = "sendAt",required = false) String sendAt,
                                                          @RequestParam(value = "override",required = false, defaultValue = "true") boolean override,
                                                          @RequestBody List<RosterNotificationConfiguration.NotificationRecipient> notificationRecipients,
                                                          Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        TemplateData existingData = customerService.getTemplateData(customer,templateDataId);
        // The template data must be of APPOINTMENT object type. Its object id is then used as the
        // appointment id.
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
        visitService.scheduleSendAppointmentNotification(visitAppointment,
                NotificationMessage.NotificationType.VISIT_NOTE,existingData,notificationRecipients,sendOn);

        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);

    }

	// Deletes template data of this customer through customerService.
	@RequestMapping(method = RequestMethod.DELETE, value = "/templatedata/{dataId}")
	public NCheckResponse<Void> deleteTemplateData(@PathVariable long dataId, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		TemplateData templateData = customerService.getTemplateData(customer, dataId);
		if (templateData == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}

		customerService.deleteTemplateData(customer, templateData);

		return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
	}

	// Saves template data and its uploaded attachments. For appointment data it also schedules
	// visit-note notifications.
	@RequestMapping(method = RequestMethod.POST, value = "/template/data", consumes = {"application/json", "multipart/form-data"})
	public NCheckResponse<Void> updateTemplateData(@RequestPart("templatedata") TemplateData templateData,
	                                               @RequestPart("attach") List<MultipartFile> attachFiles, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// Uploads are keyed by original filename. Two files with the same name keep the later one.
		Map<String, byte[]> attachmentFiles = new HashMap<>();
		// collect the content of all uploaded attachment files by file name
		for (MultipartFile multipartFile : attachFiles) {
			try {
				// One unreadable upload ends the request before any template data is saved.
				attachmentFiles.put(multipartFile.getOriginalFilename(), multipartFile.getBytes());
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "Cannot get the attachment content!", ex);
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
		}

		// An existing id must resolve within the customer. Customer and timestamps are then taken
		// from the stored record, because the JSON does not carry them.
		if (templateData.getTemplateDataId() != null) {
			TemplateData existingData = customerService.getTemplateData(customer, templateData.getTemplateDataId().longValue());
			if (existingData == null) {
				return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
			}
			// set properties those are hidden in json
			templateData.setCustomer(customer);
			templateData.setCreatedAt(existingData.getCreatedAt()); // keep original created time
			templateData.setModifiedAt(existingData.getModifiedAt());
		}

		// Template, object type and object id are required for both new and existing data.
		if (templateData.getTemplate() == null || templateData.getObjectType() == null || templateData.getObjectId() == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
		}

		// Computed before the save, which may give the record an id. It decides between add and
		// update notifications.
		boolean newTemplateData = templateData.getTemplateDataId() == null;

		// Both attachment lists are read before the save, because the saved instance returned
		// below replaces this object.
		List<TemplateDataAttachment> attachments = templateData.getTemplateDataAttachmentList();
		List<TemplateDataAttachment> deletedAttachments = templateData.getDeletedTemplateDataAttachmentList();

		templateData = customerService.updateTemplateData(customer, templateData);

		if (attachments != null && !attachments.isEmpty()) {
			// fill templateData attachment data with the uploaded content
			for (TemplateDataAttachment templateDataAttachment : attachments) {
				// Each attachment gets the bytes of the upload with the same filename. An
				// unmatched name gets null from the map.
				templateDataAttachment.setData(attachmentFiles.get(templateDataAttachment.getFileName()));
			}
			// TemplateDataAttachment list for data created
			customerService.addTemplateDataAttachments(customer, templateData, attachments);
		}

		// Delete attachments from customer
		if (deletedAttachments != null && !deletedAttachments.isEmpty()) {
			// Attachments listed for deletion are removed after any additions.
			customerService.deleteTemplateDataAttachments(customer, templateData, deletedAttachments);
		}

		// If the templateData is created on an appointment, schedule the notification according to NotificationConfiguration settings
		if (templateData.getObjectType() == TemplateDataObjectType.APPOINTMENT) {
			// get the configurations that are triggered on visit note events
			List<RosterNotificationConfiguration> notificationConfigurations = new ArrayList<>();
			// get the appointment to reach its attendant roster
			VisitAppointment visitAppointment = visitService.getVisitAppointments(templateData.getObjectId(), customer);
			// Notifications need an appointment with an attendant roster item. Otherwise the list
			// stays empty and the loop does nothing.
			if (visitAppointment != null && visitAppointment.getAttendantRosterItem() != null) {
				Roster roster = visitAppointment.getAttendantRosterItem().getRoster();

				// New data uses the roster's note-add configurations, and existing data uses
				// note-update ones.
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
				// Each configuration computes its own send time from its event type and send-time
				// strategy, then schedules a VISIT_NOTE to its recipients.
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

	// Writes a client-reported message to the server log under "UI Exceptions", prefixed with
	// type. No customer is resolved.
	@RequestMapping(method = RequestMethod.POST, value = "/log")
	public NCheckResponse<Object> logError(@RequestParam(required = false, name = "type", defaultValue = "log") String type, @RequestBody String message) {
		LoggerUtil.log("UI Exceptions", type + ": " + message);
		return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Issue is logged!");
	}


	// Sends invitation emails to the listed persons. Every id must resolve within the customer
	// before anything is sent.
	@RequestMapping(method = RequestMethod.POST, value = "util/invitation_email")
	public NCheckResponse<Void> sendInvitationEmail(@RequestBody List<Long> personIds,
	                                                @RequestParam(value = "send_token", required = false, defaultValue = "false") boolean send_token, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		List<Person> newUsers = new ArrayList<>();
		// One unknown id refuses the whole batch with USER_NOT_AVAILABLE.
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
		// The group lookup result goes to registration without a null check, so an unknown group
		// id registers the device with a null group.
		UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
		// registers the new third party device
		RegisterDeviceView registerStatus = deviceService.registerDeviceForThirdParty(customer, description, existingUserGroup, admin);

		// The registration status view is built from the returned device, then given the username
		// and password produced during registration.
		DeviceView deviceStatus = deviceService.initializeRegistrationStatus(registerStatus.getDevice(), customer);

		deviceStatus.setDeviceUsername(registerStatus.getUsername());
		deviceStatus.setDevicePassword(registerStatus.getPassword());

		// Success depends on the device's registered flag. Both outcomes return the credentials
		// view.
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
		// Changes the credentials of a third-party device. The new password comes from the path.
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// get the device with current customer and device id
		Device existingDevice = deviceService.getCustomerDevice(customer, device_id);
		// Devices whose third-party access is NONE are refused with NOT_A_THIRD_PARTY_CLIENT.
		if (existingDevice == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Invalid device id");
		} else if (existingDevice.getThirdpartyAccess() == Device.ThirdParty.NONE) {
			return new NCheckResponse<>(null, NCheckResponseStatus.NOT_A_THIRD_PARTY_CLIENT, "Not a third party client");
		}

		// changes the password for third party devices
		RegisterDeviceView registerStatus = deviceService.changePassword(customer, existingDevice, password);
		// get the changed password to deviceStatus
		DeviceView deviceStatus = deviceService.initializeRegistrationStatus(registerStatus.getDevice(), customer);
		// The new username and password from changePassword are returned in the response view.
		deviceStatus.setDeviceUsername(registerStatus.getUsername());
		deviceStatus.setDevicePassword(registerStatus.getPassword());
		return new NCheckResponse<>(deviceStatus, NCheckResponseStatus.SUCCESS, "Password changed successfully");
	}

	// Starts an event-log sync job for an optional time window. It refuses with IN_PROGRESS while
	// a job of the same type is still pending.
	@PostMapping("/quickbook/eventlogs/export")
	public NCheckResponse<String> syncEventlogsToQuickbook(@RequestParam(name = "update_after", required = false) String updateAfter
			, @RequestParam(name = "update_to", required = false) String updateTo
			, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (customerService.hasPendingCustomerJobs(customer, CustomerJob.CustomerJobType.QUICKBOOK_EVENTLOG_SYNC)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.IN_PROGRESS);
		}

		Date from = null;
		// A malformed date is only logged, and that bound stays null. This endpoint does not
		// reject bad dates.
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

		// The third argument is fixed to null on this endpoint.
		return getRequestHandler(auth).syncQuickbookEventlogs(from, to, null, auth);
	}

	// Passes the employee list to the handler with no checks here.
	@PostMapping("/quickbook/person/import")
	public NCheckResponse<QuickbookEmployeeSyncStatus> getQuickbookEmployees(@RequestBody List<QuickbookSyncEmployee> employees, Authentication auth) {
		return getRequestHandler(auth).syncQuickbookPersons(employees, auth);
	}

	// ------------------------------------------------------------------------------
	// Quickbook methods ends
	// ------------------------------------------------------------------------------

	@PostMapping("/job/{jobId}/cancel")
	public NCheckResponse<Boolean> cancelJob(@PathVariable String jobId, Authentication auth) {
		// Cancels a customer job by id. The job must belong to the customer and have a type in
		// ADMIN_JOBS.
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		CustomerJob customerJob = customerService.getCustomerJob(customer, jobId);
		if (customerJob == null || !CustomerJob.CustomerJobType.ADMIN_JOBS.contains(customerJob.getCustomerJobType())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS);
		}
		return getRequestHandler(auth).cancelJob(customerJob, auth);
	}


}
