package com.pelnenor.ncheck.controller;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.GroupSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.IdDataType;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.view.report.OverTimeView;
import com.pelnenor.ncheck.service.AuditLogService;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.EventlogCacheService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.util.DateUtil;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Administrative endpoints for editing peripherals, tokens, event logs, settings, group settings
 * and restricted locations.
 */
@RestController
@Secured("ROLE_ADMIN")
@RequestMapping({"/web/admin", "/api/admin"})
public class AdminController extends AdminAuditorController {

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
    private AuditLogService auditLogService;

    @Autowired
    private EventlogCacheService eventlogCacheService;

    @Autowired
    private NotificationService notificationService;

    // Updates a peripheral's name, blocked flag and type, then saves its owning device only when
    // the handler reports SUCCESS.
    @RequestMapping(method = RequestMethod.POST, value = "/peripheral/{peripheral_id}")
    public NCheckResponse<Peripheral> updatePeripheral(@PathVariable Long peripheral_id,
                                                       @RequestParam(value = "peripheral_name", required = false) String peripheral_name,
                                                       @RequestParam(value = "peripheral_type", required = false) IdDataSubType peripheralType,
                                                       @RequestParam(value = "blocked", required = false, defaultValue = "false") Boolean blocked,
                                                       Authentication auth) {
        Customer customer = this.oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Peripheral existingPeripheral = deviceService.getPeripheralById(peripheral_id);
        if (existingPeripheral == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Invalid peripheral id");
        }

        // The device is looked up within the caller's customer, so a peripheral on another
        // customer's device gets the same "Invalid peripheral id" answer as one that does not
        // exist.
        Device existingDevice = deviceService.getCustomerDevice(customer, existingPeripheral.getDevice().getDeviceId());
        if (existingDevice == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.PERIPHERAL_NOT_AVAILABLE, "Invalid peripheral id");
        }

        // A null type, or the type already set, skips this check and leaves the type as it is.
        if (peripheralType != null && existingPeripheral.getPeripheralType() != peripheralType) {
            // A type change on a non-editable peripheral is still allowed when the new subtype's
            // id type is IdDataType.ID.
            if (!existingPeripheral.isPeripheralTypeEditable() && peripheralType.getIdType() != IdDataType.ID) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Peripheral type is not editable");
            }
        }

        NCheckResponse<Peripheral> retVal = null;
        try {
            retVal = getRequestHandler(auth).updatePeripheral(existingPeripheral, peripheral_name, blocked, peripheralType, auth);
            return retVal;
        } finally {
            // This runs after the return value is computed. If the handler throws, retVal stays
            // null and the device is not saved.
            if (retVal != null && retVal.getStatusCode() == NCheckResponseStatus.SUCCESS)
                deviceService.updateDevice(existingDevice);
        }
    }

    @Transactional
    @PostMapping("/device/token/{token_id}/email")
    public NCheckResponse<ActionToken> sendTokenByEmail(@PathVariable long token_id, @RequestParam(value = "email", required = false) String email, Authentication auth) {
        Customer customer = this.oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The token is looked up within the caller's customer, so another customer's token id is
        // reported as not found.
        ActionToken token = tokenService.getToken(customer, token_id);
        if (token == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TOKEN, "Could not find token");
        }

        return getRequestHandler(auth).sendTokenByEmail(token, email, auth);
    }

    // Queues an email carrying the given username, password and device for a device of the
    // caller's customer. It does not check the email or credentials.
    @Transactional
    @PostMapping("/device/{device_id}/apikey/email")
    public NCheckResponse<Void> sendAPIKeyByEmail(@PathVariable Long device_id, @RequestParam(value = "email", required = false) String email, @RequestParam(value = "username", required = false) String username, @RequestParam(value = "password", required = false) String password, Authentication auth) {
        Customer customer = this.oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device device = deviceService.getCustomerDevice(customer, device_id);
        if (device == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
        }
        // These map keys are the names the API_KEY notification reads its values from.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("username", username);
        parameters.put("password", password);
        parameters.put("device", device);
        RecipientView recipientView = new RecipientView();
        recipientView.setEmail(email, null, null);
        // The notification is queued with the current time and the device id. This method returns
        // SUCCESS once it is queued, not when the mail is delivered.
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
        if (eventlog.getEventType() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid event type");
        }
        // Only a non-null, non-negative id means "edit". A null or negative id is treated as a new
        // log.
        if (eventlog.getEventId() != null && eventlog.getEventId() >= 0) {
            existingLog = eventService.findOne(customer, eventlog.getEventId());
            // Soft-deleted logs cannot be edited. They are reported as missing.
            if (existingLog == null || existingLog.isDeleted()) {
                return new NCheckResponse<>(null, NCheckResponseStatus.EVENTLOG_NOT_AVAILABLE, "Invalid event log id");
            } else {
                // When editing, the person comes from the stored log, so any person in the request
                // body is not used for the lookup.
                existingPerson = existingLog.getPerson();
            }
        } else {
            // Clears a negative id so the handler sees a create, not an edit of a log with that
            // id.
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

        Date shiftDate;
        try {
            // The shift date is parsed only after the log and person checks. A request with a bad
            // id and a bad date reports the id error.
            shiftDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, shift_date);
        } catch (ParseException e) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        NCheckResponse<Eventlog> retVal = getRequestHandler(auth).updateEvent(eventlog, existingPerson, shiftDate, auth);

        // Needs a non-null return value as well as SUCCESS, because the audit entry takes it as
        // the new state.
        if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS && retVal.getReturnValue() != null) {
            // existingLog is null for a create, so the audit entry records no previous state.
            this.auditLogService.eventlogEditing(existingLog, retVal.getReturnValue());
            // Refreshes the person's last-update time so cached event logs for that person are
            // rebuilt.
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
        // A shift_id of zero or less means no shift, and a null task is passed on.
        if (shift_id > 0) {
            existingTask = this.taskService.getTask(customer, shift_id);
            if (existingTask == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid shift id");
            }
        }
        // max_ot and max_ot_status go to the handler unchanged. This method does no range check on
        // them.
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

        // Always a create: any id sent in the body is discarded.
        eventlog.setEventId(null);
        if (eventlog.getPerson() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, eventlog.getPerson().getPersonId());
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }
        // The unidentified image is looked up within the caller's customer only.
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

        // Unlike updateEvent, only the status is checked here, and no audit entry is written.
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

        // Unlike the edit endpoints, the deleted flag is not checked here. The handler receives
        // the log as found.
        final Eventlog existinglog = eventService.findOne(customer, eventid);
        if (existinglog == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.EVENTLOG_NOT_AVAILABLE, "Event log doesnot exist");
        }

        NCheckResponse<Eventlog> retVal = getRequestHandler(auth).deleteEvent(existinglog, auth);
        if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            // A null new state in the audit entry records a deletion.
            auditLogService.eventlogEditing(existinglog, null);
            // The person is read from the log fetched before deletion, so it is still available
            // after the handler runs.
            eventlogCacheService.updateLastEventlogUpdatedTime(existinglog.getPerson(), customer, true);
        }
        return retVal;
    }

    /**
     * Re-evaluate logs.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/event/{on}/")
    public NCheckResponse<Boolean> reEvaluateLogs(@PathVariable String on, @RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id, @RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id, @RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Person person = null;
        Task task = null;
        // A person id of 0 is looked up. Only negative ids, such as the default -1, mean "no
        // person".
        if (person_id >= 0) {

            person = personService.getNotDeletedPersonByPersonId(customer, person_id);
            if (person == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
            }
        }
        // The group is fetched for every id. Only positive ids are required to exist, so with the
        // default -1 whatever getUserGroup returns is passed on.
        final UserGroup userGroup = this.userGroupService.getUserGroup(customer, group_id);
        if (group_id > 0 && userGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group code");
        }

        // Only positive shift ids are looked up. Zero is not a shift; it sets the flag passed to
        // the handler below.
        if (shift_id > 0) {
            task = taskService.getTask(customer, shift_id);
            if (task == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid shift id");
            }
        }
        try {
            Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, on);
            // The flag is true only when shift_id is exactly 0. The default -1 gives false.
            NCheckResponse<Boolean> retVal = getRequestHandler(auth).reEvaluateLogs(start, userGroup, person, task, (shift_id == 0), auth);
            if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                // A person takes priority for the cache refresh. Otherwise the group's cache time
                // is refreshed, whatever userGroup holds.
                if (person != null) {
                    eventlogCacheService.updateLastEventlogUpdatedTime(person, customer, true);
                } else {
                    eventlogCacheService.updateLastEventlogUpdatedTime(userGroup, customer, true);
                }
            }
            return retVal;
        } catch (ParseException ex) {
            // A bad date here returns ERROR rather than INVALID_TIME_FORMAT as the other endpoints
            // do.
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
        // Custom data cannot be set on a missing or soft-deleted log.
        if (existinglog == null || existinglog.isDeleted()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.EVENTLOG_NOT_AVAILABLE, "Invalid event log  id");
        } else {
            // The raw request body is passed through as the custom data without parsing.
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
        // The body is passed to the handler as raw text. The key is bound from the path to a
        // SettingsKey.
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
        // A null value tells updateCustomerSetting to reset the key. This is the only difference
        // from updateSettings.
        return getRequestHandler(auth).updateCustomerSetting(key, null, auth);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/settings/reset/all")
    public NCheckResponse<Void> resetSettings(Authentication auth) {
        // Resets every customer setting at once through a separate handler call.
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

        final UserGroup existingGroup = this.userGroupService.getUserGroup(customer, group_id);
        // Non-positive group ids skip the existence check, and the looked-up group, possibly null,
        // is passed on.
        if (group_id > 0 && existingGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group " +
                    "id.");
        }
        // The value comes from the path segment, so it cannot contain a slash.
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
        // A null value resets this key for the group, as in the customer-level reset.
        return getRequestHandler(auth).updateGroupSetting(existingGroup, key, null, auth);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/settings/group/{group_id}/reset/all")
    public NCheckResponse<Void> resetGroupSettings(@PathVariable Long group_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        UserGroup existingGroup = this.userGroupService.getUserGroup(customer, group_id);
        // Same rule as the other group endpoints: only positive ids must match an existing group.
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
        // A non-positive group id skips the existence check, so a null group can reach the
        // handler.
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
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LOCATION_DETAILS, "Invalid " +
                    "location details.");
        }
        return getRequestHandler(auth).attachRestrictedLocationForGroup(existingGroup, restrictedLocation, auth);
    }

}
