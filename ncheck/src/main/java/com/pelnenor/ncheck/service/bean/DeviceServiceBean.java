/*
 * Registers, unregisters and describes client devices for a customer, and keeps their peripherals
 * and peripheral configuration in step with what the device reports. Token registration runs
 * registerByTokenView or registerByTokenViewV5, which first settle device-code collisions. They
 * then call registerByToken, which saves peripherals and hands off to registerForGroup or
 * registerForUser; those create or reuse an OAuth2 login for the device and save it as registered.
 * unregisterDevice reverses this: it clears the license, assignment, peripherals, customer and
 * login on the device row and then deletes the login. initializeRegistrationStatus and
 * initializePingView build what a device receives at start-up and on ping, including a list of
 * last-update times from getDeviceUpdates so the device can tell which data to resync. The dbId
 * field, loaded once after injection, prefixes the database identifier in both views.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Application;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.DeviceMode;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.ExternalExecutable;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.internal.LastUpdateTimeAndId;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.setting.DeviceTokenSetting;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics;
import com.pelnenor.ncheck.bo.view.DeviceConfigurationView;
import com.pelnenor.ncheck.bo.view.DeviceRegistrationStatus;
import com.pelnenor.ncheck.bo.view.DeviceStatistics;
import com.pelnenor.ncheck.bo.view.DeviceUpdate;
import com.pelnenor.ncheck.bo.view.DeviceView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.PersonDTO;
import com.pelnenor.ncheck.bo.view.PersonUpdateData;
import com.pelnenor.ncheck.bo.view.PingView;
import com.pelnenor.ncheck.bo.view.RegisterDeviceView;
import com.pelnenor.ncheck.bo.view.RestrictedLocationView;
import com.pelnenor.ncheck.bo.view.ServiceInfo;
import com.pelnenor.ncheck.repository.CustomDataRepository;
import com.pelnenor.ncheck.repository.DeviceRepository;
import com.pelnenor.ncheck.repository.ExternalExecutableRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.PeripheralConfigurationRepository;
import com.pelnenor.ncheck.repository.PeripheralRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.RosterItemRepository;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.EventlogCacheService;
import com.pelnenor.ncheck.service.LicenseService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.bean.util.NativeQueryHandler;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean; no method here carries state between calls except dbId, which is set once
 * in init.
 */
@Service
public class DeviceServiceBean implements DeviceService {

    /**
     * Tag passed to LoggerUtil.log when a device code is replaced because of a login-name
     * collision.
     */
    private static final String TAG = DeviceServiceBean.class.getSimpleName();

    /**
     * Used only to detach the customer default peripheral configuration in
     * getDefaultConfiguration, so per-device tweaks stay in memory.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Database id for a user-mode device: dbId, customer id, person id; for example dbId "abc",
     * customer 7 and person 42 give "abc-7-U-42".
     */
    private static final String DBID_U = "%s-%d-U-%d";
    /**
     * Database id for a group-mode device, with 0 as the group id when the device has no group;
     * for example "abc-7-G-0".
     */
    private static final String DBID_G = "%s-%d-G-%d";
    /**
     * System property key whose value is reported as the server operating system in ServiceInfo.
     */
    private static final String OS_PROPERTY = "os.name";

    /**
     * Its isStandalone result picks the Onpremises or the Cloud service type reported to devices.
     */
    @Value("${application.instance}")
    private DeploymentType deploymentType;

    /**
     * Reported unchanged to devices as the server version in ServiceInfo.
     */
    @Value("${application.version}")
    private String version;

    /**
     * Reported unchanged to devices as the oldest client version in ServiceInfo.
     */
    @Value("${application.client.min-version}")
    private String minClientVersion;

    /**
     * Runs the native queries for updated persons of a group and for visitor device statistics.
     */
    @Autowired
    private NativeQueryHandler queryHandler;

    @Autowired
    private DeviceRepository deviceRepository;

    @Autowired
    private PersonRepository personRepository;

    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;

    @Autowired
    private CustomDataRepository customDataRepository;

    @Autowired
    private PeripheralRepository peripheralRepository;

    @Autowired
    private PeripheralConfigurationRepository peripheralConfigurationRepository;

    @Autowired
    private ExternalExecutableRepository externalExecutableRepository;

    @Autowired
    private RosterItemRepository rosterItemRepository;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private LocationService locationService;

    @Autowired
    private PersonService personService;

    @Autowired
    private CustomerService customerService;

    @Autowired
    private TokenService tokenService;

    @Autowired
    private SystemSettingService systemSettingsService;

    @Autowired
    private EventService eventService;

    @Autowired
    private OAuth2UserService oAuth2UserService;

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private ReportScheduleService reportsScheduleService;

    @Autowired
    private EventlogCacheService eventlogCacheService;

    @Autowired
    private LicenseService licenseService;

    /**
     * Database identifier read from system settings in init; it stays null until init has run and
     * is the first part of every DBID_U and DBID_G string.
     */
    private String dbId;

    /**
     * Runs after injection, so systemSettingsService is available when the setting is read.
     */
    @PostConstruct
    private void init() {
        dbId = systemSettingsService.getSetting(SystemSetting.SystemSettingKey.DATABASE_ID);
    }

    /**
     * Binds the device to a group and saves it as registered. It returns null, without touching
     * the login or the device row, when the device moves to another customer and its license
     * cannot be removed. getRegistrationStatus treats a null group as "All users".
     */
    private Device registerForGroup(UserGroup group, Customer customer, Device deviceToUpdate, String password) {
        // Compares the target customer with the device's current customer. A device with no
        // customer yet, such as one just saved or unregistered, therefore always goes through
        // license removal, because equals on a non-null customer is false for null.
        if (!customer.equals(deviceToUpdate.getCustomer())) {
            // Removing all license from old customer
            if (!licenseService.removeLicenseFromDevice(deviceToUpdate)) {
                return null;
            }
            deviceToUpdate.setLicense(null);
        }

        // Looks up a login with the device's generated username within the customer's reseller and
        // reuses it, moving it to the new customer; otherwise a new login is built with reseller,
        // customer and username.
        OAuth2User deviceuser = oAuth2UserRepository.findByUsernameIgnoreCase(deviceToUpdate.generateDeviceUsername(), customer.getReseller());
        if (deviceuser != null) {
            deviceuser.setCustomer(customer);
        } else {
            deviceuser = new OAuth2User();
            deviceuser.setDomainReseller(customer.getReseller());
            deviceuser.setCustomer(customer);
            deviceuser.setUsername(deviceToUpdate.generateDeviceUsername());
        }
        // The password is set on both branches, so a reused login ends up with the newly generated
        // password.
        deviceuser.setEncryptedPassword(password);
        deviceuser = oAuth2UserRepository.save(deviceuser);

        // Group mode clears the assigned user; getRegistrationStatus chooses USER or GROUP mode
        // only by whether an assigned user is set.
        deviceToUpdate.setDeviceUser(deviceuser);
        deviceToUpdate.setCustomer(customer);
        deviceToUpdate.setAssignedGroup(group);
        deviceToUpdate.setRegistered(true);
        deviceToUpdate.setAssignedUser(null);
        deviceToUpdate.setCustomData(null);
        deviceToUpdate = deviceRepository.save(deviceToUpdate);
        return deviceToUpdate;
    }

    /**
     * Same steps as registerForGroup but for a single person. The license check here compares the
     * target customer with the person's customer, not the device's. Returns null when license
     * removal fails.
     */
    private Device registerForUser(Person person, Customer customer, Device deviceToUpdate, String password) {
        if (!customer.equals(person.getCustomer())) {
            // Removing all license from old customer
            if (!licenseService.removeLicenseFromDevice(deviceToUpdate)) {
                return null;
            }
            deviceToUpdate.setLicense(null);
        }

        OAuth2User deviceuser = oAuth2UserRepository.findByUsernameIgnoreCase(deviceToUpdate.generateDeviceUsername(), customer.getReseller());
        if (deviceuser != null) {
            deviceuser.setCustomer(customer);
        } else {
            deviceuser = new OAuth2User();
            deviceuser.setDomainReseller(customer.getReseller());
            deviceuser.setCustomer(customer);
            deviceuser.setUsername(deviceToUpdate.generateDeviceUsername());
        }

        deviceuser.setEncryptedPassword(password);
        deviceuser = oAuth2UserRepository.save(deviceuser);

        deviceToUpdate.setDeviceUser(deviceuser);
        deviceToUpdate.setCustomer(customer);
        // The group is cleared so that the assigned person alone defines the device mode.
        deviceToUpdate.setAssignedGroup(null);
        deviceToUpdate.setAssignedUser(person);
        deviceToUpdate.setRegistered(true);
        deviceToUpdate.setCustomData(null);
        deviceToUpdate = deviceRepository.save(deviceToUpdate);
        return deviceToUpdate;
    }

    /**
     * Every save through this method stamps lastUpdated. initializePingView uses that stamp as one
     * candidate for the DEVICE update time, so it signals devices to resync device data.
     */
    @Override
    @Transactional
    public Device updateDevice(final Device device) {
        device.setLastUpdated(new Date());
        return deviceRepository.save(device);
    }

    @Override
    public void updateLastAccess(Device device) {
        // Writes only the access time through a repository update, without stamping lastUpdated,
        // so recording an access does not make the device look changed in ping results.
        deviceRepository.updateLastAccessTime(new Date(), device.getDeviceId());
    }

    /**
     * Read-only page of the customer's devices, optionally filtered by description.
     */
    @Override
    @Transactional(readOnly = true)
    public PageData<Device> getRegisteredDevicesForCustomer(final Customer customer, final String searchTerm, final PageRequest pageRequest) {
        Page<Device> devices;
        // A null or empty search term lists all devices of the customer; otherwise descriptions
        // are matched as a substring, ignoring case.
        if (searchTerm == null || searchTerm.length() == 0) {
            devices = deviceRepository.findByCustomer(customer, pageRequest);
        } else {
            devices = deviceRepository.findByCustomerAndDescriptionContainingIgnoreCase(customer, searchTerm, pageRequest);
        }
        // PageData carries only this page's rows, the requested page number and size, and the
        // total page count reported by the query.
        return new PageData<>(devices.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), devices.getTotalPages());
    }

    @Override
    public PageData<Device> getRegisteredDevicesForPerson(final Customer customer, final Person person, final PageRequest pageRequest) {
        // Only devices that are flagged registered and assigned to this person are returned.
        Page<Device> devices = deviceRepository.findByCustomerAndRegisteredAndAssignedUser(customer, true, person, pageRequest);
        return new PageData<>(devices.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), devices.getTotalPages());
    }

    @Override
    public List<Device> getRegisteredDevicesForPerson(Customer customer, Person person) {
        return deviceRepository.findByCustomerAndRegisteredAndAssignedUser(customer, true, person);
    }

    /**
     * Pages registered devices of one group, or with no group the devices returned by
     * findByAssignedToAllUserGroup.
     */
    @Override
    public PageData<Device> getRegisteredDevicesForGroup(final Customer customer, final UserGroup group, final PageRequest pageRequest) {
        Page<Device> devices;
        // A null group switches to a separate repository query rather than passing null into
        // findByAssignedGroup.
        if (group != null) {
            devices = deviceRepository.findByAssignedGroup(customer, true, group, pageRequest);
        } else {
            devices = deviceRepository.findByAssignedToAllUserGroup(customer, true, pageRequest);
        }
        return new PageData<>(devices.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), devices.getTotalPages());
    }

    /**
     * Lists devices assigned to the group together with devices assigned to any non-deleted member
     * of it, optionally filtered by description.
     */
    @Override
    public PageData<Device> getRegisteredDevicesForGroupAndGroupUsers(final Customer customer, final UserGroup group,
                                                                      final String searchTerm, final PageRequest pageRequest) {
        // An empty member list is passed to the queries as null instead of as an empty collection.
        List<Person> persons = personRepository.findByGroupsAndIsDeleted(group, false);
        Page<Device> devices;
        if (searchTerm == null || searchTerm.length() == 0) {
            devices = deviceRepository.findByAssignedGroupOrGroupUsers(
                    group, (persons != null && !persons.isEmpty() ? persons : null), pageRequest);
        } else {
            devices = deviceRepository.findByAssignedGroupOrGroupUsersAndDescription(
                    group, (persons != null && !persons.isEmpty() ? persons : null), searchTerm, pageRequest);
        }
        return new PageData<>(devices.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), devices.getTotalPages());
    }

    /**
     * Shared last step of both token registration flows: it saves new peripherals, applies the
     * token location, and then registers for the person if one is given, otherwise for the group,
     * which may be null. A null return means license removal failed in the chosen register method.
     */
    private Device registerByToken(final Customer customer, final Person registerPerson, final UserGroup registerUsergroup,
                                   final PhysicalLocation registerLocation, final Device registerDevice, final String password) {
        final Device device = registerDevice;
        // Peripherals are saved before the device registration so that they already point at this
        // device.
        if (device.getPeripherals() != null && !device.getPeripherals().isEmpty()) {
            Set<Peripheral> registeredPeripherals = registerPeripherals(device.getPeripherals(), registerDevice);
            // Only newly saved peripherals come back from registerPeripherals; ones already stored
            // for this device are marked connected there and not added again.
            device.getPeripherals().addAll(registeredPeripherals);
        }

        // The location is only overwritten when the token carries one, so a reused device keeps
        // its earlier location otherwise.
        if (registerLocation != null) {
            device.setLocation(registerLocation);
        }
        Device returnDevice;
        if (registerPerson == null) {
            returnDevice = registerForGroup(registerUsergroup, customer, device, password);
        } else {
            returnDevice = registerForUser(registerPerson, customer, device, password);
        }
        if (returnDevice == null) {
            return null;
        }
        // Peripherals are reloaded from the repository so the returned device holds exactly the
        // stored set, including those that existed before.
        returnDevice.setPeripherals(peripheralRepository.findByDevice(returnDevice));
        return returnDevice;
    }

    /**
     * Returns null and leaves the device unchanged when the license cannot be removed; on success
     * the device row is kept but marked unregistered and detached from customer, assignment,
     * peripherals and login.
     */
    @Override
    @Transactional
    public Device unregisterDevice(final Device existingDevice) {

        if (!licenseService.removeLicenseFromDevice(existingDevice)) {
            return null;
        }

        // The login reference is read before it is cleared on the device, because it is deleted
        // only after the device no longer points at it.
        final OAuth2User deviceUser = existingDevice.getDeviceUser();

        existingDevice.setLicense(null);
        existingDevice.setRegistered(false);
        existingDevice.setAssignedUser(null);
        existingDevice.setAssignedGroup(null);
        existingDevice.setPeripherals(null);
        existingDevice.setCustomer(null);
        existingDevice.setDeviceUser(null);
        deviceRepository.save(existingDevice);

        // Device-specific settings are removed after the device is saved without its customer.
        settingsService.removeDeviceConfigurations(existingDevice);

        if (deviceUser != null) {
            oAuth2UserRepository.delete(deviceUser);
        }
        return existingDevice;
    }

    /**
     * Plain repository lookup by device code within an application; the result is null when
     * nothing matches.
     */
    @Override
    public Device getDevice(final String deviceCode, final Application app) {
        return deviceRepository.findByDeviceCodeAndApplication(deviceCode, app);
    }

    @Override
    public Device getRegisteredDevice(final Customer customer, final Application application, final String deviceCode) {
        return deviceRepository.findRegisteredDevice(customer, application, deviceCode);
    }

    @Override
    @Transactional(readOnly = true)
    public Device getDevice(final String deviceCode, final Customer customer) {
        return deviceRepository.findByDeviceCodeAndCustomer(deviceCode, customer);
    }

    @Override
    @Transactional(readOnly = true)
    public Device getCustomerDevice(final Customer customer, final long deviceId) {
        return deviceRepository.findByCustomerAndDeviceId(customer, deviceId);
    }

    /**
     * Each device goes through unregisterDevice; a device whose license cannot be removed gets
     * null back, stays registered, and the loop continues with the next one.
     */
    @Override
    @Transactional
    public void unRegisterAllDevices(Person person) {
        List<Device> devices = deviceRepository.findByAssignedUser(person);
        for (final Device device : devices) {
            unregisterDevice(device);
        }
    }

    /**
     * Same loop as for a person, over devices assigned to the group.
     */
    @Override
    @Transactional
    public void unRegisterAllDevices(UserGroup userGroup) {
        List<Device> devices = deviceRepository.findByAssignedGroup(userGroup);
        for (final Device device : devices) {
            unregisterDevice(device);
        }
    }

    /**
     * Total is the sum of the two counts; for example 3 group devices and 5 personal devices give
     * 8.
     */
    @Override
    public DeviceStatistics getDeticesStatistics(final Customer customer) {
        final long groupDevices = deviceRepository.countGroupDevices(customer);
        final long personDevices = deviceRepository.countPersonalDevices(customer);
        final long totalDevices = groupDevices + personDevices;
        final DeviceStatistics statistics = new DeviceStatistics();
        statistics.setGroupDevices(groupDevices);
        statistics.setPersonDevices(personDevices);
        statistics.setTotalDevices(totalDevices);
        return statistics;
    }

    /**
     * For a group, personal devices are those assigned to the group's users and group devices are
     * those assigned to the group itself; the total adds both.
     */
    @Override
    public DeviceStatistics getDeticesStatistics(UserGroup group) {
        final Long personalDevices = deviceRepository.countByUserGroupUsers(group);
        final Long groupDevices = deviceRepository.countByAssignedGroup(group);
        final DeviceStatistics statistics = new DeviceStatistics();
        statistics.setGroupDevices(groupDevices);
        statistics.setPersonDevices(personalDevices);
        statistics.setTotalDevices(groupDevices + personalDevices);
        return statistics;
    }

    /**
     * Registers a device from an action token and returns the deprecated status with the new login
     * name and plain password. The token is deleted once registration has been attempted. The
     * steps are: rename on login collision, choose the device to register, register it through
     * registerByToken, and build the status.
     */
    @Override
    @Transactional
    public DeviceRegistrationStatus registerByTokenView(final ActionToken _token, Device device) {

        // When a login with the device's generated username already exists within the reseller and
        // is not bound to the token's target device, the device code is replaced with a random
        // 20-character code before any lookups.
        OAuth2User oAuth2User = oAuth2UserRepository.findByUsernameIgnoreCase(device.generateDeviceUsername(), _token.getCustomer().getReseller());
        if (oAuth2User != null) {
            Device oAuth2Device = oAuth2User.getCurrentDevice();
            if (oAuth2Device == null || !oAuth2Device.equals(_token.getDevice())) {
                LoggerUtil.log(TAG, "Same device code. Adding random strings");
                device.setDeviceCode(CryptoUtil.getRandomAlphaNumericString(20));
            }
        }
        final Customer customer = _token.getCustomer();
        Device registerDevice;
        // The lookup uses the device code as it stands after the possible replacement above.
        Device existingDevice = getDevice(device.getDeviceCode(), customer);

        // Re-registration: the token's device is unregistered and reused, and any other device of
        // this customer with the same code is unregistered as well.
        if (_token.getDevice() != null) {
            unregisterDevice(_token.getDevice());
            registerDevice = _token.getDevice();
            if (existingDevice != null) {
                unregisterDevice(existingDevice);
            }
        } else if (existingDevice != null) {
            // A code collision without a re-registration target gets a fresh random code; if that
            // code also exists, the method gives up with an unregistered status.
            device.setDeviceCode(CryptoUtil.getRandomAlphaNumericString(20));
            existingDevice = getDevice(device.getDeviceCode(), customer);
            if (existingDevice != null) { // For safe code
                DeviceRegistrationStatus status = new DeviceRegistrationStatus();
                status.setRegistered(false);
                return status;
            }
            device.setCustomer(customer);
            device.setAssignedGroup(null);
            device.setAssignedUser(null);
            device.setDeviceUser(null);
            device.setRegistered(false);
            registerDevice = updateDevice(device);
        } else {
            // A new device is first saved as unregistered for the customer, so it is stored before
            // peripherals and a login are attached.
            device.setCustomer(customer);
            device.setAssignedGroup(null);
            device.setAssignedUser(null);
            device.setDeviceUser(null);
            device.setRegistered(false);
            registerDevice = updateDevice(device);
        }
        // Random 20-character password set on the device login; the returned status is the only
        // place the caller receives it in plain form.
        final String password = CryptoUtil.getRandomAlphaNumericString(20);
        registerDevice = registerByToken(customer, _token.getPerson(), _token.getUserGroup(), _token.getDeviceLocation(), registerDevice, password);
        // The token is deleted before the result is checked, so a registration that fails in
        // license removal still uses up the token.
        this.tokenService.deleteToken(_token);

        // A null device here comes from failed license removal inside registerByToken.
        if (registerDevice == null) {
            DeviceRegistrationStatus status = new DeviceRegistrationStatus();
            status.setRegistered(false);
            return status;
        }
        // The status is built from the saved device, and the credentials are then added to it.
        final DeviceRegistrationStatus status = getRegistrationStatus(registerDevice);
        status.setDeviceUserName(registerDevice.generateDeviceUsername());
        status.setDevicePassword(password);
        return status;
    }

    /**
     * Newer token registration that takes the token's parts as separate arguments, applies
     * per-token device settings after success and returns a RegisterDeviceView. On any failure it
     * returns the incoming device flagged unregistered, with null credentials.
     */
    @Override
    @Transactional
    public RegisterDeviceView registerByTokenViewV5(Customer customer, Person registerPerson, UserGroup registerGroup, PhysicalLocation registerLocation, Device reregisterDevice, Device device, Collection<DeviceTokenSetting> deviceTokenSettings) {

        // Incoming peripherals are kept aside and their ids cleared, so they are saved later as
        // new rows rather than matched to ids sent by the client.
        Set<Peripheral> peripherals = device.getPeripherals();
        if (peripherals != null) {
            peripherals.forEach(p -> p.setPeripheralId(null));
        }
        // The device is saved in the branches below without peripherals; they are put back on the
        // chosen device before registerByToken.
        device.setPeripherals(null);

        // Same collision rule as the older flow, but checked against the device being
        // re-registered instead of a token device.
        OAuth2User oAuth2User = oAuth2UserRepository.findByUsernameIgnoreCase(device.generateDeviceUsername(), customer.getReseller());
        if (oAuth2User != null) {
            Device oAuth2Device = oAuth2User.getCurrentDevice();
            if (oAuth2Device == null || !oAuth2Device.equals(reregisterDevice)) {
                LoggerUtil.log(TAG, "Same device code. Adding random strings");
                device.setDeviceCode(CryptoUtil.getRandomAlphaNumericString(20));
            }
        }

        // Uses the possibly replaced device code.
        Device existingDevice = getDevice(device.getDeviceCode(), customer);

        Device registerDevice;
        // Re-registration reuses the given device after unregistering it, and also unregisters any
        // other device of the customer with the same code.
        if (reregisterDevice != null) {
            unregisterDevice(reregisterDevice);
            registerDevice = reregisterDevice;
            if (existingDevice != null) {
                unregisterDevice(existingDevice);
            }
        } else if (existingDevice != null) {
            // A second random code is tried once; a repeated collision ends the call without
            // saving anything.
            device.setDeviceCode(CryptoUtil.getRandomAlphaNumericString(20));
            existingDevice = getDevice(device.getDeviceCode(), customer);
            if (existingDevice != null) { // For safe code
                device.setRegistered(false);
                return new RegisterDeviceView(device, null, null);
            }
            device.setCustomer(customer);
            device.setAssignedGroup(null);
            device.setAssignedUser(null);
            device.setDeviceUser(null);
            device.setRegistered(false);
            registerDevice = updateDevice(device);
        } else {
            device.setCustomer(customer);
            device.setAssignedGroup(null);
            device.setAssignedUser(null);
            device.setDeviceUser(null);
            device.setRegistered(false);
            registerDevice = updateDevice(device);
        }
        // Random 20-character password, returned in plain form only in the view.
        final String password = CryptoUtil.getRandomAlphaNumericString(20);

        // Peripherals set aside at the start go onto whichever device was chosen, so
        // registerByToken saves them against that device.
        registerDevice.setPeripherals(peripherals);
        // Token-registered devices never get third-party access; registerDeviceForThirdParty is
        // where that flag is set.
        registerDevice.setThirdpartyAccess(Device.ThirdParty.NONE);

        registerDevice = registerByToken(customer, registerPerson, registerGroup, registerLocation, registerDevice, password);

        // Null means license removal failed during registration.
        if (registerDevice == null) {
            device.setRegistered(false);
            return new RegisterDeviceView(device, null, null);
        }

        // Token settings are written only after a successful registration, each as a device
        // configuration for this device and customer.
        if (deviceTokenSettings != null) {
            for (DeviceTokenSetting deviceTokenSetting : deviceTokenSettings) {
                settingsService.setDeviceConfiguration(registerDevice,
                        customer,
                        deviceTokenSetting.getSettingKey(),
                        deviceTokenSetting.getSettingValue());
            }
        }

        return new RegisterDeviceView(registerDevice, registerDevice.generateDeviceUsername(), password);
    }

    /**
     * Creates a device for external API access that is registered at once, with no token,
     * peripherals or license step. The admin flag selects THIRD_PARTY_ADMIN, otherwise
     * THIRD_PARTY_AUDITOR.
     */
    @Override
    public RegisterDeviceView registerDeviceForThirdParty(Customer customer, String description, UserGroup assignedGroup, boolean admin) {
        Device device = new Device();
        device.setDescription(description);
        device.setAssignedGroup(assignedGroup);
        device.setRegistered(true);
        device.setApplication(Application.THIRD_PARTY);
        device.setThirdpartyAccess(admin ? Device.ThirdParty.THIRD_PARTY_ADMIN : Device.ThirdParty.THIRD_PARTY_AUDITOR);
        device.setCustomer(customer);
        // A random 20-character code identifies the device and is also used as its hardware id.
        device.setDeviceCode(CryptoUtil.getRandomAlphaNumericString(20));
        final String password = CryptoUtil.getRandomAlphaNumericString(20);

        // The username is generated only after the device code has been set.
        final String deviceName = device.generateDeviceUsername();
        device.setHardwareId(device.getDeviceCode());

        // The login gets only reseller, username and password here; unlike registerForGroup, no
        // customer is set on it.
        OAuth2User oAuth2User = new OAuth2User();
        oAuth2User.setDomainReseller(customer.getReseller());
        oAuth2User.setUsername(deviceName);
        oAuth2User.setEncryptedPassword(password);
        // Saved through oAuth2UserService rather than the repository, and the device is saved
        // afterwards so it refers to the stored login.
        oAuth2User = oAuth2UserService.updateOAuth2User(oAuth2User);

        device.setDeviceUser(oAuth2User);
        device = deviceRepository.save(device);

        return new RegisterDeviceView(device, deviceName, password);
    }

    /**
     * Sets the given password on the device's current login, saves it through oAuth2UserService,
     * and returns it with the login's username.
     */
    @Override
    public RegisterDeviceView changePassword(Customer customer, Device existingDevice, String password) {
        // Reloads the login by the id held on the device before changing it.
        OAuth2User oAuth2User = oAuth2UserRepository.findById(existingDevice.getDeviceUser().getId()).get();
        oAuth2User.setEncryptedPassword(password);

        oAuth2User = oAuth2UserService.updateOAuth2User(oAuth2User);

        existingDevice.setDeviceUser(oAuth2User);
        existingDevice = deviceRepository.save(existingDevice);

        return new RegisterDeviceView(existingDevice, oAuth2User.getUsername(), password);
    }

    /**
     * Builds the start-up view for a device. Service info, locations, thumbnail and update times
     * are filled only when the device has a customer and is registered. The peripheral
     * configuration, location, device content and settings are filled for every device. Ids and
     * lookups use the customer argument, not the device's own customer.
     */
    @Override
    public DeviceView initializeRegistrationStatus(final Device device, final Customer customer) {

        final DeviceView deviceView = new DeviceView();

        if (device.getCustomer() != null && device.isRegistered()) {
            String databaseId = null;
            long userCount = 0;
            // User mode: data comes from the assigned person, including their latest attendance
            // event.
            if (device.getAssignedUser() != null) {
                final Person person = device.getAssignedUser();
                deviceView.setThumbnail(personService.getSmallThumbnail(person));
                final List<RestrictedLocation> restrictedLocations = locationService.getUnionLocations(person);
                deviceView.setRestrictedLocation(restrictedLocations != null
                        ? restrictedLocations.stream().map(RestrictedLocationView::new).collect(Collectors.toList()) : null);
                // For example dbId "abc", customer 7 and person 42 give "abc-7-U-42".
                databaseId = String.format(DBID_U, dbId, customer.getCustomerId(), device.getAssignedUser().getPersonId());
                final Eventlog lastLog = eventService.findLatestAttendanceEvent(person);
                if (lastLog != null) {
                    deviceView.setPersonCurrentStatus(lastLog.getEventType());
                    deviceView.setLastEventlog(new DeviceView.EventlogView(lastLog));
                }
                // A user-mode device serves exactly one user.
                userCount = 1;
            } else {
                // Group mode: a null group means no specific group; the customer thumbnail and
                // group id 0 are used.
                final UserGroup group = device.getAssignedGroup();
                final List<RestrictedLocation> restrictedLocations = locationService.getAllLocations(group, customer);
                deviceView.setRestrictedLocation(restrictedLocations != null
                        ? restrictedLocations.stream().map(RestrictedLocationView::new).collect(Collectors.toList()) : null);
                deviceView.setThumbnail(group == null
                        ? customerService.getCustomerThumbnail(customer) : userGroupService.getGroupThumbnail(group));
                // For example customer 7 with no group gives "abc-7-G-0".
                databaseId = String.format(DBID_G, dbId, customer.getCustomerId(), group == null ? 0L : group.getGroupId().longValue());
                final List<DeviceUpdate> deviceUpdates = getDeviceUpdates(group, customer);
                deviceView.setDeviceUpdates(deviceUpdates);
                // Group mode reports the number of non-deleted users for the customer and group.
                userCount = personService.getNonDeletedUserCount(customer, group);
            }
            // The epoch is kept as resync time when the merged RESYNC_TIME setting does not parse
            // in YMD_HMSS_FORMAT2; the exception is only printed.
            Date resyncTime = new Date(0);
            try {
                resyncTime = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2,
                        settingsService.getMergedDeviceSetting(device, SettingsKey.RESYNC_TIME));
            } catch (final ParseException e) {
                e.printStackTrace();
            }
            ServiceInfo serviceInfo = new ServiceInfo(
                    databaseId,
                    deploymentType.isStandalone() ? ServiceInfo.ServiceType.Onpremises : ServiceInfo.ServiceType.Cloud,
                    version,
                    minClientVersion,
                    System.getProperty(OS_PROPERTY),
                    userCount,
                    resyncTime
            );
            deviceView.setServiceInfo(serviceInfo);
        }

        // Uses the device-specific configuration or, failing that, the adjusted customer default,
        // and stamps it on every peripheral in memory before the device content is built.
        final PeripheralConfiguration defaultConfiguration = getConfiguration(device);
        deviceView.setDefaultPeripheralConfiguration(defaultConfiguration);
        deviceView.setDeviceLocation(device.getLocation());

        if (device.getPeripherals() != null) {
            device.getPeripherals().forEach(p -> p.setPeripheralConfiguration(defaultConfiguration));
        }

        deviceView.setDevice(new DeviceView.DeviceContent(device, defaultConfiguration, customer));
        deviceView.setDeviceSettings(settingsService.getMergedDeviceSettingsOld(device));

        return deviceView;
    }

    /**
     * Builds the ping reply for registered group-mode devices only; user-mode or unregistered
     * devices get an empty PingView. On top of getDeviceUpdates it adds times for the default
     * peripheral configuration, settings, the license when present, and the device.
     */
    @Override
    @Transactional(readOnly = true)
    public PingView initializePingView(final Device device) {

        final PingView deviceView = new PingView();

        if (device.getCustomer() != null && device.isRegistered() && device.getAssignedUser() == null) {
            final Customer customer = device.getCustomer();
            final UserGroup group = device.getAssignedGroup();
            // Same group id rule as the start-up view: a missing group becomes 0.
            final String databaseId = String.format(DBID_G, dbId, customer.getCustomerId(), group == null ? 0L : group.getGroupId().longValue());
            final long userCount = personService.getNonDeletedUserCount(customer, group);
            Date resyncTime = new Date(0);
            try {
                resyncTime = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, settingsService.getMergedDeviceSetting(device, SettingsKey.RESYNC_TIME));
            } catch (final ParseException e) {
                e.printStackTrace();
            }
            ServiceInfo serviceInfo = new ServiceInfo(
                    databaseId,
                    deploymentType.isStandalone() ? ServiceInfo.ServiceType.Onpremises : ServiceInfo.ServiceType.Cloud,
                    version,
                    minClientVersion,
                    System.getProperty(OS_PROPERTY),
                    userCount,
                    resyncTime
            );
            deviceView.setServiceInfo(serviceInfo);
            // getDeviceUpdates returns an ArrayList, so entries can be appended here.
            final List<DeviceUpdate> deviceUpdates = getDeviceUpdates(group, customer);
            deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.DEFAULT_PERIPHERAL_CONFIG,
                    peripheralConfigurationRepository.findLastUpdatedRecord(device.getCustomer()), 0L));

            deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.SETTINGS, settingsService.lastDeviceSettingsUpdatedTime(device), 0L));

            // The LICENSE entry appears only for licensed devices, using the license's
            // modification time.
            if (device.getLicense() != null) {
                deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.LICENSE, device.getLicense().getModifiedAt(), 0L));
            }

            // The DEVICE time is the latest non-null of the device's lastUpdated, its peripheral
            // configuration change time and the customer's external executable change time. For
            // example, if only lastUpdated is set, that value is used; if all three are null, no
            // DEVICE entry is added.
            Stream.of(device.getLastUpdated(),
                    peripheralConfigurationRepository.findLastModifiedTimeOfPeripheralConfiguration(customer, device),
                    externalExecutableRepository.findLastModifiedTimeExternalExecutable(customer))
                    .filter(Objects::nonNull)
                    .max(Date::compareTo)
                    .ifPresent(maxUpdateDate -> deviceUpdates.add(
                            new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.DEVICE, maxUpdateDate, 0L)
                    ));
            deviceView.setDeviceUpdates(deviceUpdates);
        }
        return deviceView;
    }

    /**
     * A configuration stored for the device wins; otherwise the customer default, adjusted for
     * this device, is returned.
     */
    @Override
    public PeripheralConfiguration getConfiguration(final Device device) {
        final PeripheralConfiguration deviceConfig = peripheralConfigurationRepository.findByDevice(device);
        return deviceConfig != null ? deviceConfig : getDefaultConfiguration(device, device.getCustomer());
    }

    /**
     * Loads the customer's default configuration and adjusts it in memory for this device.
     */
    @Override
    public PeripheralConfiguration getDefaultConfiguration(final Device device, final Customer customer) {
        PeripheralConfiguration defaultConfiguration = peripheralConfigurationRepository.findByCustomerAndDefaultConfigTrue(customer);
        // The adjustments below are for this device only: they must not be saved into the customer default.
        entityManager.detach(defaultConfiguration);
        // A device assigned to a person always runs in VERIFICATION mode.
        if (device.getAssignedUser() != null) {
            defaultConfiguration.setAuthenticationMode(PeripheralConfiguration.AuthenticationMode.VERIFICATION);
        }
        // Visitor-control devices always verify on duplicates.
        if (device.getApplication() == Application.VISITOR_CONTROL) {
            defaultConfiguration.setVerifyOnDuplicate(true);
        }
        return defaultConfiguration;
    }

    /**
     * Creates a DEVICE_CUSTOM_DATA record when the device has none, overwrites its JSON, and saves
     * the data before the device so the device refers to the stored record.
     */
    @Override
    public CustomData updateCustomData(final Device device, final String data) {
        CustomData deviceData = device.getCustomData();
        if (deviceData == null) {
            deviceData = new CustomData();
            deviceData.setCustomDataType(CustomDataType.DEVICE_CUSTOM_DATA);
        }
        deviceData.setJson(data);
        deviceData = customDataRepository.save(deviceData);
        device.setCustomData(deviceData);
        deviceRepository.save(device);
        return deviceData;
    }

    /**
     * Saves peripherals for a device and returns only the ones that were new; an empty input gives
     * an empty set.
     */
    @Override
    @Transactional
    public Set<Peripheral> registerPeripherals(Set<Peripheral> peripherals, Device device) {
        Set<Peripheral> registeredPeripherals = new HashSet<>();

        for (Peripheral peripheral : peripherals) {
            // Peripherals without a code cannot be matched and are skipped.
            if (peripheral.getPeripheralCode() == null) {
                continue;
            }
            // A peripheral already stored for this device under the same code is marked connected
            // and saved on its own, and left out of the result.
            final Peripheral existingPeripheral = peripheralRepository.findByPeripheralCodeAndDevice(peripheral.getPeripheralCode(), device);
            if (existingPeripheral != null) {
                existingPeripheral.setConnected(true);
                peripheralRepository.save(existingPeripheral);
                continue;
            }
            // New peripherals are bound to the device and saved together in one batch below.
            peripheral.setDevice(device);
            registeredPeripherals.add(peripheral);
        }

        return new HashSet<>(peripheralRepository.saveAll(registeredPeripherals));
    }

    @Override
    public PageData<Peripheral> getRegisteredPeripheralsForDevice(Device device, PageRequest pageRequest) {
        Page<Peripheral> peripherals = peripheralRepository.findByDevice(device, pageRequest);
        return new PageData<>(peripherals.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), peripherals.getTotalPages());
    }

    @Override
    public Peripheral getPeripheralById(Long peripheralId) {
        return peripheralRepository.findById(peripheralId).orElse(null);
    }

    @Override
    public Peripheral getPeripheral(Device device, String peripheralCode) {
        return peripheralRepository.findByPeripheralCodeAndDevice(peripheralCode, device);
    }

    /**
     * Name and blocked flag are always overwritten, even with null values; the type changes only
     * when one is given.
     */
    @Override
    public Peripheral updatePeripheral(Peripheral existingPeripheral, String peripheralName, Boolean blocked, IdDataSubType peripheralType) {

        existingPeripheral.setPeripheralName(peripheralName);
        existingPeripheral.setBlocked(blocked);
        if (peripheralType != null)
            existingPeripheral.setPeripheralType(peripheralType);

        return peripheralRepository.save(existingPeripheral);
    }

    /**
     * Syncs a stored device with what the device reported. Matches depend on Peripheral equality:
     * with stored {A,B} and incoming {B,C}, B is marked connected, A disconnected, and C
     * registered as new. Only OS, OS version and app version are copied from the incoming device.
     */
    @Override
    @Transactional
    public Device updateDevice(final Device existingDevice, final Device device) {

        Set<Peripheral> existingPeripherals = new HashSet<>(existingDevice.getPeripherals());
        // Null incoming peripherals count as none, which marks every stored peripheral
        // disconnected.
        Set<Peripheral> incomingPeripherals = new HashSet<>(Optional.ofNullable(device.getPeripherals()).orElse(new HashSet<>()));

        // Copies are used so the three set operations each start from the full original sets.
        Set<Peripheral> connectedPeripherals = new HashSet<>(existingPeripherals);
        if (!connectedPeripherals.isEmpty()) {
            connectedPeripherals.retainAll(incomingPeripherals);
            updatePeripheralStatus(connectedPeripherals, true, existingDevice);
        }

        Set<Peripheral> disconnectedPeripherals = new HashSet<>(existingPeripherals);
        if (!disconnectedPeripherals.isEmpty()) {
            disconnectedPeripherals.removeAll(incomingPeripherals);
            updatePeripheralStatus(disconnectedPeripherals, false, existingDevice);
        }

        // registerPeripherals may still skip some of these: ones without a code, or ones it finds
        // stored under the same code.
        Set<Peripheral> newPeripherals = new HashSet<>(incomingPeripherals);
        if (!newPeripherals.isEmpty()) {
            newPeripherals.removeAll(existingPeripherals);
            newPeripherals = registerPeripherals(newPeripherals, existingDevice);
        }

        existingDevice.setOperatingSystem(device.getOperatingSystem());
        existingDevice.setOsVersion(device.getOsVersion());
        existingDevice.setAppVersion(device.getAppVersion());
        existingDevice.getPeripherals().addAll(newPeripherals);

        // Saved through updateDevice so lastUpdated is stamped.
        return updateDevice(existingDevice);
    }

    /**
     * Older status format. A device without a customer is reported as unregistered and nothing
     * else is filled.
     */
    @Deprecated
    @Override
    public DeviceRegistrationStatus getRegistrationStatus(final Device device) {

        final DeviceRegistrationStatus status = new DeviceRegistrationStatus();
        if (device.getCustomer() != null) {
            final Customer customer = device.getCustomer();
            status.setCustomerId(customer.getCustomerId());

            // Boolean.parseBoolean gives true only for "true" ignoring case, so any other value
            // disables offline mode. Integer.parseInt throws NumberFormatException if the timeout
            // setting is not an integer.
            status.setOfflineEnabled(
                    Boolean.parseBoolean(settingsService.getMergedDeviceSetting(device, SettingsKey.OFFLINE_ENABLED)));
            status.setResultDialogTimeout(
                    Integer.parseInt(settingsService.getMergedDeviceSetting(device, SettingsKey.RESULT_DIALOG_TIMEOUT)));

            status.setDeviceSettings(settingsService.getMergedDeviceSettingsOld(device));

            status.setRegistered(true);
            // USER mode shows the person's first name, their email or an empty string, and their
            // thumbnail as Base64.
            if (device.getAssignedUser() != null) {
                status.setDeviceMode(DeviceMode.USER);
                final Person person = device.getAssignedUser();
                status.setUserId(person.getPersonId());
                status.setHeader(person.getFirstName());
                status.setSubHeader(person.getEmail() != null ? person.getEmail() : "");
                final byte[] thumbnail = personService.getSmallThumbnail(person);
                status.setThumpnail(thumbnail != null ? Base64.getEncoder().encodeToString(thumbnail) : null);
                // Faces count as available when the person has at least one authentication data
                // record.
                status.setFacesAvailable(authenticationService.getAuthenticationDataCount(person) > 0);
                status.setRestrictedLocations(locationService.getUnionLocations(person));
                status.setUserBlocked(person.isBlocked());
            } else {
                status.setDeviceMode(DeviceMode.GROUP);
                final UserGroup group = device.getAssignedGroup();
                // GROUP mode uses the group code, or -1 with "All users" when the device has no
                // group; the header is the company name.
                if (group != null) {
                    status.setGroupId(group.getGroupId());
                    status.setSubHeader(group.getGroupCode());
                } else {
                    status.setGroupId(-1L);
                    status.setSubHeader("All users");
                }
                status.setRestrictedLocations(locationService.getAllLocations(group, customer));
                status.setHeader(customer.getCompany());
                final byte[] thumbnail = customerService.getCustomerThumbnail(customer);
                status.setThumpnail(thumbnail != null ? Base64.getEncoder().encodeToString(thumbnail) : null);
            }
            return status;
        }
        status.setRegistered(false);
        return status;
    }

    /**
     * With a group, uses the native query keyed by customer and group ids; without one, uses the
     * repository query over the whole customer. after and personIdAfter are passed through
     * unchanged.
     */
    @Override
    public PageData<PersonDTO> getUpdatedPersonList(UserGroup group, final Customer customer, final Date after,
                                                    final long personIdAfter, final PageRequest pageRequest) {

        if (group != null) {
            return queryHandler.getUpdatedPersons(customer.getCustomerId(), group.getGroupId(), after, personIdAfter, pageRequest);
        } else {
            Page<PersonDTO> updatedMembers = personRepository.getUpdatedPersons(customer, after, personIdAfter, pageRequest);
            return new PageData<>(updatedMembers.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), updatedMembers.getTotalPages());
        }
    }

    /**
     * Delegates to taskService for rosters changed after the given time.
     */
    @Override
    public Collection<Roster> getUpdatedRosters(final Date updateAfter, final Customer customer) {
        return taskService.getRostersAfter(updateAfter, customer);
    }

    /**
     * Repository query for roster items of the customer changed after the given time.
     */
    @Override
    public Collection<RosterItem> getUpdatedRosterItems(final Date updateAfter, final Customer customer) {
        return rosterItemRepository.findUpdatedRosterItems(customer, updateAfter);
    }

    /**
     * Delegates to taskService for tasks changed after the given time.
     */
    @Override
    public Collection<Task> getUpdatedTasks(final Date updateAfter, final Customer customer) {
        return taskService.getTasksAfter(updateAfter, customer);
    }

    /**
     * Gathers a person's authentication data, roster items, locations and valid leaves in one
     * read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public PersonUpdateData getUpdatedPersonData(final Person person) {
        PersonUpdateData personUpdateData = new PersonUpdateData();
        personUpdateData.setAuthenticationData(authenticationService.getAuthenticationData(person));
        personUpdateData.setRosterItems(taskService.getRosterItemsForUser(person));
        personUpdateData.setRestrictedLocations(locationService.getLocationsForPerson(person));
        personUpdateData.setLeaveAndMissions(taskService.getValidLeavesForPerson(person));
        return personUpdateData;
    }

    /**
     * Delete a person: login, devices, group memberships, restricted locations, reports, leaves and missions
     *
     * @param person: Person object to be deleted
     * @return: Deleted person object
     */
    @Override
    public Person deleteThirdPartyPerson(final Customer customer, Person person) {
        // Dependent data is removed first and the login is detached before the person is deleted;
        // the person returned by detachOAuth2UserFromPerson is the one passed to deletePerson.
        authenticationService.deleteAll(customer, person);
        tokenService.deleteAllTokens(person);
        unRegisterAllDevices(person);
        userGroupService.removeFromAllUserGroups(person);
        userGroupService.removeFromAllAdmingroups(person);
        locationService.removeAllRestrictedLocation(person);
        reportsScheduleService.removeAllSchedules(person);
        taskService.deleteRosterItems(taskService.getRosterItemsForUser(person));
        taskService.deleteAllLeavesForPerson(person);
        taskService.deleteAllReplacementsForPerson(person);
        taskService.deleteAllAdditionalEmployeesForPerson(person);
        person = oAuth2UserService.detachOAuth2UserFromPerson(person);
        return personService.deletePerson(customer, person);
    }

    /**
     * Removes the membership only if it exists, then always clears the deleted flag and time on
     * the person and saves it.
     */
    @Override
    public Person removeMembership(final Customer customer, final UserGroup assignedGroup, Person person) {
        if (userGroupService.isInGroup(assignedGroup, person)) {
            userGroupService.removeMembership(customer, assignedGroup, person);
        }
        person.setDeleted(false);
        person.setDeletedAt(null);
        return personRepository.save(person);
    }

    /**
     * Adds the membership only when the person is not already a member; the person is returned
     * without being saved here.
     */
    @Override
    public Person addMembership(Customer customer, UserGroup assignedGroup, Person person) {
        if (!userGroupService.isInGroup(assignedGroup, person)) {
            userGroupService.addMembership(customer, assignedGroup, person);
        }
        return person;
    }

    /**
     * Rebinds each peripheral to the device, sets its connected flag and saves all of them in one
     * batch.
     */
    private void updatePeripheralStatus(Set<Peripheral> existingPeripherals, Boolean connected, Device existingDevice) {
        for (Peripheral peripheral : existingPeripherals) {
            peripheral.setDevice(existingDevice);
            peripheral.setConnected(connected);
        }
        peripheralRepository.saveAll(existingPeripherals);
    }

    /**
     * Builds eight update-time entries that devices compare against their local copies. Only
     * PERSON carries a last updated id; the others use 0. The list is mutable so
     * initializePingView can append to it.
     */
    private List<DeviceUpdate> getDeviceUpdates(UserGroup group, Customer customer) {
        List<DeviceUpdate> deviceUpdates = new ArrayList<>();
        final LastUpdateTimeAndId membershipUpdate = userGroupService.getLastUpdatedDate(customer, group);
        deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.PERSON, membershipUpdate.getLastUpdatedDate(), membershipUpdate.getLastUpdatedId()));
        deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.EVENTLOGS, eventlogCacheService.getLastEventlogUpdatedTime(group, customer), 0L));
        deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.SHIFT, taskService.getLastUpdatedDateForTasks(customer), 0L));
        deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.ROSTER, taskService.getLastUpdatedDateForRosters(customer), 0L));
        deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.ROSTER_ITEM, taskService.getLastUpdatedDateForRosterItems(customer), 0L));
        deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.RESTRICTED_LOCATIONS, locationService.getRestrictedLocationLastUpdatedTime(group, customer), 0L));
        deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.GROUPS, userGroupService.getLastUpdatedGroupDate(customer), 0L));
        deviceUpdates.add(new DeviceUpdate(DeviceUpdate.DeviceUpdateKey.GROUP_MEMBERSHIPS, userGroupService.getLastUpdatedMembershipByGroupDate(group, customer), 0L));
        return deviceUpdates;
    }

    /**
     * Creates or replaces the device-specific configuration from the view. Old executables are
     * deleted and new ones are copied field by field, so ids in the input are never reused. Ends
     * by saving the device through updateDevice, which stamps lastUpdated.
     */
    @Override
    @Transactional
    public Device updatePeripheralConfiguration(DeviceConfigurationView peripheralConfiguration, Device device, Customer customer) {
        PeripheralConfiguration existingConfig = peripheralConfigurationRepository.findByDevice(device);

        // Without a stored configuration a new one is bound to this device; otherwise its
        // executables are deleted before the fields are overwritten.
        if (existingConfig == null) {
            existingConfig = new PeripheralConfiguration();
            existingConfig.setDevice(device);
        } else {
            Collection<ExternalExecutable> existingExecutables = existingConfig.getExternalExecutables();
            externalExecutableRepository.deleteAll(existingExecutables);
        }
        existingConfig.setCustomer(customer);
        existingConfig.setAuthenticationMode(peripheralConfiguration.getAuthenticationMode());
        // Always stored as non-default, so getConfiguration returns it for this device instead of
        // the customer default.
        existingConfig.setDefaultConfig(false);
        existingConfig.setAllowedEvents(peripheralConfiguration.getAllowedEvents());
        existingConfig.setCaptureIdFirst(peripheralConfiguration.getCaptureIdFirst());
        existingConfig.setVerifyOnDuplicate(peripheralConfiguration.getVerifyOnDuplicate());
        // The collection is cleared before saving; the new executables point at the configuration
        // themselves and are saved afterwards.
        existingConfig.setExternalExecutables(null);
        existingConfig = peripheralConfigurationRepository.save(existingConfig);

        // A null or empty executable list leaves the configuration with none.
        if (peripheralConfiguration.getExternalExecutables() != null && !peripheralConfiguration.getExternalExecutables().isEmpty()) {
            Collection<ExternalExecutable> externalExecutables = new ArrayList<>();
            for (ExternalExecutable externalExecutable : peripheralConfiguration.getExternalExecutables()) {
                final ExternalExecutable exex = new ExternalExecutable();
                exex.setBlocked(externalExecutable.isBlocked());
                exex.setPeripheralConfiguration(existingConfig);
                exex.setName(externalExecutable.getName());
                exex.setParameters(externalExecutable.getParameters());
                exex.setCustomParameters(externalExecutable.getCustomParameters());
                exex.setPath(externalExecutable.getPath());
                exex.setTriggerOnEvents(externalExecutable.getTriggerOnEvents());
                externalExecutables.add(exex);
            }
            externalExecutableRepository.saveAll(externalExecutables);
        }

        device = updateDevice(device);

        return device;
    }

    /**
     * Removes the device's own configuration so getConfiguration falls back to the customer
     * default. The device is returned unchanged and not saved, so lastUpdated is not stamped.
     */
    @Override
    @Transactional
    public Device resetPeripheralConfiguration(Device device) {
        PeripheralConfiguration deviceConfig = peripheralConfigurationRepository.findByDevice(device);
        if (deviceConfig != null) {
            // When the device is linked to the default configuration, only the link is removed;
            // the default itself is kept for the customer.
            if (Boolean.TRUE.equals(deviceConfig.getDefaultConfig())) {
                deviceConfig.setDevice(null);
                peripheralConfigurationRepository.save(deviceConfig);
            } else {
                // A device-specific configuration is deleted after its executables.
                Set<ExternalExecutable> externalExecutables = deviceConfig.getExternalExecutables();
                externalExecutableRepository.deleteInBatch(externalExecutables);
                peripheralConfigurationRepository.delete(deviceConfig);
            }
        }
        return device;
    }

    /**
     * Delegates to the native query handler.
     */
    @Override
    public DashBoardStatistics.VisitorDeviceStatistics getVisitorDeviceStatistics(Customer customer) {
        return queryHandler.getVisitorDeviceStatistics(customer);
    }
}
