package com.pelnenor.ncheck.controller;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Replacement;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.setting.DeviceConfiguration;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.ActionTokenRequest;
import com.pelnenor.ncheck.bo.view.DeviceConfigurationView;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import java.text.ParseException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Secured("ROLE_ADMIN")
@RequestMapping({"/web/admin", "/api/admin"})
public class AdminController extends AdminAuditorController {

    private static final String TAG = AdminController.class.getSimpleName();
    @Autowired
    private OAuth2UserService oAuth2UserService;
    @Autowired
    private PersonService personService;
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private TokenService tokenService;
    @Autowired
    private UserGroupService userGroupService;
    @Autowired
    private TaskService taskService;

    @Autowired
    private LocationService locationService;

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
        if (replaced_by_person_id.equals(replaced_for_person_id)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.SAME_PERSON, "Can not be replaced by same person");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Task existingTask = taskService.getTask(task_id, customer);
        if (existingTask == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task.");
        }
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
        if (taskService.hasRosterItemOn(existingTask, existingReplacedByPerson, parsedDate, 0)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.REPLACED_FOR_PERSON_ALREADY_HAS_TASK, "Replaced for person already has a roster item for the task and day");
        }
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
        Replacement existingReplacement = taskService.getReplacement(replacement_id);
        if (existingReplacement == null) {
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
        if (taskService.hasRosterItemOn(existingTask, existingAdditionalPerson, parsedDate, 0)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ROSTER_ITEM_ALREADY_EXIST, "User already has an roster item for the task and day");
        }
        RosterItem rosterItem = null;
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
        AdditionalEmployee existingAdditionalEmployee = taskService.getAdditionalEmployee(additional_employee_id);
        if (existingAdditionalEmployee == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_ADDITIONAL_EMPLOYEE_ID, "Invalid additional employee id");
        }
        return getRequestHandler(auth).deleteAdditionalEmployee(existingAdditionalEmployee, auth);
    }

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
        UserGroup existingGroup = userGroupService.getUserGroup(customer, groupId);
        if (groupId >= 0 && existingGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check group code");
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

    @RequestMapping(method = RequestMethod.DELETE, value = "/device/{deviceId}/configuration")
    public NCheckResponse<Device> deleteDeviceConfiguration(@PathVariable long deviceId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Device device = deviceService.getCustomerDevice(customer, deviceId);
        if (device == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid device id");
        }

        return getRequestHandler(auth).deleteDeviceConfiguration(device, auth);
    }
}
