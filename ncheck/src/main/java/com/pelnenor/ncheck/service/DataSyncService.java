/*
 * Declares the sync operations for each kind of business object, from OAuth2 users, people and
 * groups through rosters, leave, visits, event pairs, devices and settings; several parameters are
 * named as copies from a remote side or server. Many object kinds get a single-object overload
 * that returns an object of the same type and a List overload, and every List-taking method
 * returns void. Apart from the two OAuth2 user overloads, which take a Reseller instead, every
 * method takes a Customer as its first argument. Many methods also take a SyncType nested in
 * DataSyncServiceBean.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.ExcludedLeaveDay;
import com.pelnenor.ncheck.bo.FileData;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.view.EventIdDataSyncView;
import com.pelnenor.ncheck.bo.view.EventView;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitorEnrollStatus;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.service.bean.DataSyncServiceBean.SyncType;

import java.util.List;
import java.util.Set;

public interface DataSyncService {

	/**
	 * Returns an OAuth2User, while the List overload below returns nothing, so only the single
	 * form hands a result back. Both forms are scoped by a Reseller rather than a Customer.
	 */
	public OAuth2User syncOAuth2User(OAuth2User oAuth2User, Reseller reseller);
	
	public void syncOAuth2User(List<OAuth2User> OAuth2UserList, Reseller reseller);

	public Customer syncCustomer(Customer customer);

	public void syncDesignation(Customer customer, List<Designation> designationList);
	
	public Designation syncDesignation(Customer customer, Designation designation);

	/**
	 * invite, sendToken and duplicateEmployeeCode are adjacent booleans, so swapping them still
	 * compiles. The overload below adds the updateColumns set.
	 */
	public Person syncPerson(Customer customer, Person person, SyncType syncType, boolean invite, boolean sendToken, boolean duplicateEmployeeCode);

	/**
	 * Same as the six-argument form above plus a Set of column names as Strings; the element type
	 * gives no compile-time check on those names.
	 */
	public Person syncPerson(Customer customer, Person person, SyncType syncType, boolean invite, boolean sendToken, boolean duplicateEmployeeCode, Set<String> updateColumns);
	
	/**
	 * The List form takes a SyncType but none of the boolean flags or the column set of the
	 * single-object forms.
	 */
	public void syncPerson(Customer customer, List<Person> personList, SyncType syncType);

	public UserGroup syncUserGroup(Customer customer, UserGroup userGroup, SyncType syncType,Set<String> updateColumns);

	/**
	 * Deprecated beside the four-argument overload above, which adds updateColumns; calls to this
	 * one compile with a deprecation warning.
	 */
	@Deprecated
	public UserGroup syncUserGroup(Customer customer, UserGroup userGroup, SyncType syncType);

	public void syncUserGroup(Customer customer, List<UserGroup> userGroupList, SyncType syncType);

	/**
	 * The syncType parameter accepts any SyncType value, and so does every other SyncType
	 * parameter in this interface.
	 */
	public UserGroupMembership syncMembership(Customer customer, UserGroupMembership userGroupMembership, SyncType syncType);

	public void syncMembership(Customer customer, List<UserGroupMembership> userGroupMembershipList, SyncType syncType);
	
	public void syncAdminGroup(Customer customer, List<AdminGroup> adminGroupList);
	
	public AdminGroup syncAdminGroup(Customer customer, AdminGroup adminGroup);

	/**
	 * Both AuthenticationData forms take a List of FileData as a separate argument alongside the
	 * data and the SyncType.
	 */
	public AuthenticationData syncAuthData(Customer customer, AuthenticationData authData, List<FileData> fileDataList, SyncType syncType);

	public void syncAuthData(Customer customer, List<AuthenticationData> authDataList, List<FileData> fileDataList, SyncType syncType);

	/**
	 * Single-object only and void, unlike most single-object forms here, which return an object of
	 * their argument's type.
	 */
	public void syncFileData(Customer customer, FileData fileData);

	/**
	 * The single Task form takes no SyncType, though the List form below does.
	 */
	public Task syncTask(Customer customer, Task taskFromRemote);

	public void syncTask(Customer customer, List<Task> taskList, SyncType syncType);

	public void syncPhysicalLocation(Customer customer, List<PhysicalLocation> physicalLocationList, SyncType syncType);

	public PhysicalLocation syncPhysicalLocation(Customer customer, PhysicalLocation physicalLocation);

	public void syncVisitJob(Customer customer, List<VisitJob> visitJobList, SyncType syncType);

	/**
	 * List-only with neither a SyncType nor a single-object overload; syncVisitAppointment below
	 * has the same shape.
	 */
	public void syncVisit(Customer customer, List<Visit> visitList);

	public void syncRoster(Customer customer, List<Roster> rosterList, SyncType syncType);
	
	public Roster syncRoster(Customer customer, Roster roster);

	public void syncRosterItem(Customer customer, List<RosterItem> rosterItemList, SyncType syncType);

	/**
	 * Unlike the single Task and Roster forms, both RosterItemPersonGroup overloads take a
	 * SyncType.
	 */
	public RosterItemPersonGroup syncRosterItemPersonGroup(Customer customer, RosterItemPersonGroup rosterItemPersonGroup, SyncType syncType);

	public void syncRosterItemPersonGroup(Customer customer, List<RosterItemPersonGroup> rosterItemPersonGroupList, SyncType syncType);
	
	public void syncVisitAppointment(Customer customer, List<VisitAppointment> visitAppointmentList);
	
	public void syncVisitorPass(Customer customer, List<VisitorPass> visitorPassList, SyncType syncType);

	public void syncVisitorEnrollStatus(Customer customer, List<VisitorEnrollStatus> visitorEnrollStatusList, SyncType syncType);
	
	public void syncHoliday(Customer customer, List<Holiday> holidayList, SyncType syncType);
	
	public void syncCustomerLeaveType(Customer customer, List<CustomerLeaveType> customerLeaveTypeList);
	
	public CustomerLeaveType syncCustomerLeaveType(Customer customer, CustomerLeaveType customerLeaveTypeFromRemote);

	/**
	 * The List form uses the plural name and the single form the singular, so these are two names
	 * rather than overloads; syncPeripheralConfigurations and syncDevices below follow the same
	 * pattern.
	 */
	public void syncPersonLeaveEntitlements(Customer customer, List<PersonLeaveEntitlement> personLeaveEntitlementListFromServer);
	
	public PersonLeaveEntitlement syncPersonLeaveEntitlement(Customer customer, PersonLeaveEntitlement personLeaveEntitlementFromRemote);

	public void syncLeave(Customer customer, List<LeaveAndMission> leaveRequestList, SyncType syncType);
	
	/**
	 * Here the single-object form takes a SyncType as well, matching the List form above.
	 */
	public LeaveAndMission syncLeave(Customer customer, LeaveAndMission leaveRequestFromRemote, SyncType syncType);
	
	public void syncExcludedLeaveDay(Customer customer, List<ExcludedLeaveDay> excludedLeaveDayList);
	
	public ExcludedLeaveDay syncExcludedLeaveDay(Customer customer, ExcludedLeaveDay excludedLeaveDay);
	
	/**
	 * forUsers is a boxed Boolean, so null can be passed, unlike the primitive flags
	 * elsewhere.
	 */
	public void syncRestrictedLocation(Customer customer, List<RestrictedLocation> restrictedLocationList, Boolean forUsers);

	/**
	 * Declared without public but public like every interface method. It takes the same seven
	 * parameter types in the same order as syncEventPairView below; the two differ in name and in
	 * the Task parameter being called task here and defaultTask there.
	 */
	EventlogPairView updateEventPairView(Customer customer, Device device, Person person,
			Task task, VisitAppointment appointment, EventlogPairView eventlogPairViewFromRemote, SyncType syncType);

	/**
	 * Only this list sync takes a noCheck flag.
	 */
	public void syncEventPairViews(Customer customer, List<EventlogPairView> eventlogPairViewList, boolean noCheck, SyncType syncType);

	public EventlogPairView syncEventPairView(Customer customer, Device device, Person person, Task defaultTask, VisitAppointment appointment, EventlogPairView eventlogPairView, SyncType syncType);

	/**
	 * EventView here is the type from bo.view, not the bo.view.thirdparty EventView that
	 * EventService uses, so a list of one cannot be passed where the other is expected.
	 */
	public void syncEventViews(Customer customer, List<EventView> eventViewList, SyncType syncType);

	/**
	 * Takes EventIdDataSyncView entries, a view type, rather than the EventIdData business object.
	 */
	public void syncEventIdData(Customer customer, List<EventIdDataSyncView> eventIdList);
	
	/**
	 * List-only, like syncLicenses and syncPeripherals below; none of the three takes a SyncType.
	 */
	public void syncCustomerSettings(Customer customer, List<CustomerSettings> customerSettingsList);
	
	public void syncPeripheralConfigurations(Customer customer, List<PeripheralConfiguration> peripheralConfigurationList);

	public PeripheralConfiguration syncPeripheralConfiguration(Customer customer, PeripheralConfiguration peripheralConfigurationFromRemote);

	public void syncLicenses(Customer customer, List<License> licenseList);

	public void syncDevices(Customer customer, List<Device> deviceList);

	public Device syncDevice(Customer customer, Device device);

	public void syncPeripherals(Customer customer, List<Peripheral> peripheralList);

	public void syncHolidayConfiguration(Customer customer, List<HolidayConfiguration> holidayConfigurationList);

	public HolidayConfiguration syncHolidayConfiguration(Customer customer, HolidayConfiguration holidayConfiguration);

}
