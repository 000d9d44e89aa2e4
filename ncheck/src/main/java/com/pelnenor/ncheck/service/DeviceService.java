/*
 * Declares device and peripheral operations for a customer: looking up and registering devices,
 * including registration by action token or for third parties, updating and unregistering them,
 * and reading or resetting peripheral configurations. It also offers dashboard statistics, paged
 * device and person listings, and queries for tasks, rosters, roster items and people changed
 * after a given Date. Paged methods take a Spring PageRequest and return PageData of the listed
 * type. Group membership changes and third-party person deletion are declared here too.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Application;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.setting.DeviceTokenSetting;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics.VisitorDeviceStatistics;
import com.pelnenor.ncheck.bo.view.DeviceConfigurationView;
import com.pelnenor.ncheck.bo.view.DeviceRegistrationStatus;
import com.pelnenor.ncheck.bo.view.DeviceStatistics;
import com.pelnenor.ncheck.bo.view.DeviceView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.PersonDTO;
import com.pelnenor.ncheck.bo.view.PersonUpdateData;
import com.pelnenor.ncheck.bo.view.PingView;
import com.pelnenor.ncheck.bo.view.RegisterDeviceView;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.PageRequest;

public interface DeviceService {

	public Device updatePeripheralConfiguration(
			DeviceConfigurationView deviceConfigurationView, Device device,
			Customer customer);

	/**
	 * The first argument is named device but is a String; the deprecated overload below looks up
	 * by a String and an Application instead.
	 */
	public Device getDevice(String device, Customer customer);

	public DeviceView initializeRegistrationStatus(Device device, Customer customer);

	/**
	 * Two overloads by scope, a whole Customer or one UserGroup; the method name is spelled as it
	 * stands, and callers must match it.
	 */
	public DeviceStatistics getDeticesStatistics(Customer customer);

	public DeviceStatistics getDeticesStatistics(UserGroup group);

	public PageData<Device> getRegisteredDevicesForGroup(Customer customer, UserGroup usrGrp, PageRequest pageable);

	public PageData<Device> getRegisteredDevicesForGroupAndGroupUsers(Customer customer, UserGroup usrGrp, String search, PageRequest pageable);

	public PageData<Device> getRegisteredDevicesForCustomer(Customer customer, String search, PageRequest pageable);

	/**
	 * Paged form for one person; the unpaged overload below returns a plain List.
	 */
	public PageData<Device> getRegisteredDevicesForPerson(Customer customer,Person person, PageRequest pageable);

	public List<Device> getRegisteredDevicesForPerson(Customer customer,Person person);

	public Device unregisterDevice(Device device);

	public Device updateDevice(Device device);

	/**
	 * device and referenceDevice are both Device, so swapping them still compiles.
	 */
	public Device updateDevice(Device device, Device referenceDevice);

	/**
	 * blocked is a boxed Boolean and can be passed as null.
	 */
	public Peripheral updatePeripheral(Peripheral peripheral, String peripheralName,
			Boolean blocked, IdDataSubType peripheralType);

	public Peripheral getPeripheral(Device device, String peripheralId);

	public PeripheralConfiguration getConfiguration(Device device);
	
	public DeviceRegistrationStatus getRegistrationStatus(Device device);

	public RegisterDeviceView registerDeviceForThirdParty(Customer customer, String description, UserGroup usrGrp, boolean admin);

	@Deprecated
	public Device getDevice(String deviceId, Application application);

	public void updateLastAccess(Device device);

	public PersonUpdateData getUpdatedPersonData(Person person);

	public CustomData updateCustomData(Device device, String customData);

	/**
	 * fromDate and personIdAfter are separate arguments; personIdAfter is a primitive long and
	 * cannot be null.
	 */
	public PageData<PersonDTO> getUpdatedPersonList(UserGroup usrGrp, Customer customer, Date fromDate, long personIdAfter, PageRequest pageable);

	/**
	 * Takes a boxed Long, whereas getCustomerDevice takes its deviceId as a primitive long.
	 */
	public Peripheral getPeripheralById(Long peripheralId);

	public Set<Peripheral> registerPeripherals(Set<Peripheral> peripheralSet, Device device);

	/**
	 * Declared without public but public like every interface method; the overload below takes a
	 * UserGroup instead of a Person.
	 */
	void unRegisterAllDevices(Person person);

	void unRegisterAllDevices(UserGroup userGroup);

	/**
	 * The three updated-item queries share the Date-then-Customer argument order and return a
	 * Collection, not a List.
	 */
	public Collection<Task> getUpdatedTasks(Date updateAfter, Customer customer);

	public Collection<Roster> getUpdatedRosters(Date updateAfter, Customer customer);

	public Collection<RosterItem> getUpdatedRosterItems(Date updateAfter, Customer customer);

	public PingView initializePingView(Device device);

	public RegisterDeviceView changePassword(Customer customer, Device device, String hashCredential);

	public Device getCustomerDevice(Customer customer, long deviceId);

	public PageData<Peripheral> getRegisteredPeripheralsForDevice(Device device, PageRequest pageRequest);
	
	public Person addMembership(Customer customer, UserGroup userGroup, Person person);

	public Person removeMembership(Customer customer, UserGroup userGroup, Person person);

	public DeviceRegistrationStatus registerByTokenView(ActionToken actionToken, Device registerForDevice);

	/**
	 * reregisterDevice and device are both Device, so swapping them still compiles.
	 */
	public RegisterDeviceView registerByTokenViewV5(Customer customer, Person person, UserGroup userGroup, PhysicalLocation location, Device reregisterDevice, Device device, Collection<DeviceTokenSetting> deviceTokenSettings);

	Person deleteThirdPartyPerson(Customer customer, Person person);

	/**
	 * Declared without public, as are deleteThirdPartyPerson above and getVisitorDeviceStatistics
	 * below, yet all three are public.
	 */
	Device resetPeripheralConfiguration(Device device);

	public Device getRegisteredDevice(Customer customer, Application application, String deviceId);

	/**
	 * Unlike getConfiguration, which takes only the Device, this form also takes the Customer.
	 */
	public PeripheralConfiguration getDefaultConfiguration(Device device, Customer customer);

	VisitorDeviceStatistics getVisitorDeviceStatistics(Customer customer);
}
