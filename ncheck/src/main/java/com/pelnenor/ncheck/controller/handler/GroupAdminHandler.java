/*
 * Implements the request-handler contract for a caller who administers one user group, and keeps
 * that caller's operations inside that group. Most methods first resolve the caller's AdminGroup,
 * and often the Customer, from the Authentication through OAuth2UserService. They then reject any
 * person, device, token, location, event or group argument that falls outside the group, and hand
 * the call to EmployeeAdminHandler, usually passing the admin group in place of any group
 * argument. Person updates, leave, replacement and roster listings, thumbnails and the CSV user
 * export are built here directly from the person, group, task, device and event services.
 * Operations on customer-wide data such as groups, rosters, holidays and report schedules return
 * OPERATION_NOT_ALLOWED without calling any service.
 */
package com.pelnenor.ncheck.controller.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.ImportDataType;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Replacement;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.ReportType;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UpdatePerson;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.DeviceConfiguration;
import com.pelnenor.ncheck.bo.setting.GroupSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.ActionTokenRequest;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.AdditionalEmployeeView;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics;
import com.pelnenor.ncheck.bo.view.DeviceConfigurationView;
import com.pelnenor.ncheck.bo.view.DeviceSetting;
import com.pelnenor.ncheck.bo.view.DeviceStatistics;
import com.pelnenor.ncheck.bo.view.EnrollmentStatusView;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.LeaveAndHolidayView;
import com.pelnenor.ncheck.bo.view.LeaveAndMissionView;
import com.pelnenor.ncheck.bo.view.LeaveView;
import com.pelnenor.ncheck.bo.view.PersonGroupsView;
import com.pelnenor.ncheck.bo.view.PersonLeaveEntitlementView;
import com.pelnenor.ncheck.bo.view.PersonLeaveView;
import com.pelnenor.ncheck.bo.view.PersonStatistics;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.view.ReplacementView;
import com.pelnenor.ncheck.bo.view.RosterItemUserView;
import com.pelnenor.ncheck.bo.view.TaskRosterItemView;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookEmployeeSyncStatus;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookSyncEmployee;
import com.pelnenor.ncheck.bo.view.report.AbsenteeReport;
import com.pelnenor.ncheck.bo.view.report.AppointmentTrendView;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.OverTimeView;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.bo.view.report.ReportScheduleView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.WorkReport;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.util.CSVUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Keeps nothing between calls: every field is an injected service, the deployment type or a
 * constant log tag, and each method resolves the caller's group afresh from its Authentication
 * argument.
 */
@Component
public class GroupAdminHandler implements RequestHandler {

	/**
	 * Log tag passed to LoggerUtil when streaming an image, a CSV file or other response body
	 * fails.
	 */
	private static final String TAG = GroupAdminHandler.class.getSimpleName();

	/**
	 * Bound from the application.instance property; updatePerson calls isStandalone() on it to
	 * choose between full OAuth2 user provisioning and a username-only change.
	 */
	@Value(value = "${application.instance}")
	private DeploymentType deploymentType;

	@Autowired
	private OAuth2UserService oAuth2UserService;

	@Autowired
	private PersonService personService;

	@Autowired
	private UserGroupService userGroupService;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private DeviceService deviceService;

	@Autowired
	private EventService eventService;

	@Autowired
	private TokenService tokenService;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private CustomerCustomDataConfigService customerCustomDataConfigService;

	/**
	 * Handler that does the real work for most operations once this class has confined the
	 * arguments to the admin group; updatePerson also calls its validateNewPerson and
	 * postAddPerson hooks around the creation of a person.
	 */
	@Autowired
	private EmployeeAdminHandler employeeAdminhandler;

	/**
	 * Null-safe membership test: a null person yields false without calling the service, so
	 * methods that look a person up by id and get nothing back answer USER_NOT_FOUND_IN_GROUP
	 * rather than failing later.
	 */
	private boolean personBelongsThisGroup(Person person, UserGroup group) {
		return person != null && userGroupService.isInGroup(group, person);
	}

	/**
	 * True only when each person in the set is a member of the group, stopping at the first
	 * non-member. An empty set gives true, so a roster item with no assigned users passes; the set
	 * itself must not be null because it is iterated.
	 */
	private boolean peopleBelongThisGroup(Set<Person> people, UserGroup group) {
		for (Person person : people) {
			if (!userGroupService.isInGroup(group, person))
				return false;
		}
		return true;
	}

	/**
	 * Fetches the customer's UserGroup record by the group id held in the caller's AdminGroup, so
	 * callers get the record from the group service rather than the object embedded in AdminGroup;
	 * it is used for responses and membership removal.
	 */
	private UserGroup getCurrentGroup(AdminGroup adminGroup, Customer customer) {
		return userGroupService.getUserGroup(customer, adminGroup.getAdminGroup().getGroupId());
	}


	/**
	 * Both principals are resolved before the null test, but only the AdminGroup is checked; a
	 * null AdminGroup answers ERROR. An unknown or deleted id leaves existingUser null, which the
	 * membership helper turns into USER_NOT_FOUND_IN_GROUP.
	 */
	@Override
	public NCheckResponse<Person> getPerson(long person_id, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if(adminGroup==null) {
			return new NCheckResponse<Person>(null, NCheckResponseStatus.ERROR, "Invalid user.");
		}
		
		Person existingUser = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if(!personBelongsThisGroup(existingUser, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}
		
		return new NCheckResponse<>(existingUser, NCheckResponseStatus.SUCCESS, "User get is OK.");
	}

	/**
	 * Same access checks as getPerson; the leave details are then fetched again by id through
	 * TaskService, so the Person loaded here serves only the membership test.
	 */
	@Override
	public NCheckResponse<PersonLeaveView> getPersonWithLeaveDetails(long person_id, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if(adminGroup==null) {
			return new NCheckResponse<PersonLeaveView>(null, NCheckResponseStatus.ERROR, "Invalid user.");
		}		
		Person existingUser = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if(!personBelongsThisGroup(existingUser, adminGroup.getAdminGroup())) {
			return new NCheckResponse<PersonLeaveView>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}		
		PersonLeaveView personLeaveView = taskService.getNotDeletedPersonByPersonIdWithLeaveDetails(customer, person_id);		
		return new NCheckResponse<>(personLeaveView, NCheckResponseStatus.SUCCESS, "User get is OK.");
	}

	/**
	 * A group argument is accepted only when it equals the admin group, and both searches below
	 * are given the admin group rather than the argument, so a null group still scopes the query
	 * to the caller's group.
	 */
	@Override
	public NCheckResponse<PageData<Person>> getPersons(PageRequest pageRequest, String firstName, String lastName,
			String email, String empCode, String searchTerm, UserGroup group, boolean isDeleted, Person.PersonType personType,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if (group != null && !adminGroup.getAdminGroup().equals(group)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid group code");
		}

		//this is used to search a person based on search term
		if(searchTerm != null && searchTerm.length() != 0) {
			// A non-empty search term takes precedence: the first name, last name, email and
			// employee code filters are not used and searchBy matches the term instead. For
			// example searchTerm "ann" together with lastName "Lee" runs only the term search.
			PageData<Person> persons =  personService.searchBy(customer, searchTerm,
					adminGroup.getAdminGroup(), isDeleted, personType, pageRequest);
			return new  NCheckResponse<>(persons, NCheckResponseStatus.SUCCESS, "User get is OK.");
		} else {
			// With a null or empty term the individual field filters go to filterBy;
			// exportUserList reaches this path by passing every filter as null.
			PageData<Person> persons = personService.filterBy(customer, firstName, lastName, email, empCode,
					adminGroup.getAdminGroup(), isDeleted, personType, pageRequest);
			return new  NCheckResponse<>(persons, NCheckResponseStatus.SUCCESS, "User get is OK.");
		}		

	}

	/**
	 * The person must be a non-deleted member of the admin group. On success the list holds
	 * exactly one element, the admin group, whatever other groups the person belongs to.
	 */
	@Override
	public NCheckResponse<List<UserGroup>> getPersonsGroups(long person_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		Person existingUser = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if(!personBelongsThisGroup(existingUser, adminGroup.getAdminGroup())) {
			return new NCheckResponse<List<UserGroup>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}

		//only the admin group is reported for this person
		List<UserGroup> groups = new ArrayList<>();
		groups.add(userGroupService.getUserGroup(customer, adminGroup.getAdminGroup().getGroupId()));

		return new NCheckResponse<>(groups, NCheckResponseStatus.SUCCESS, "User get is OK.");
	}

	/**
	 * When the person is missing or outside the group the method returns without setting a status
	 * or writing a body.
	 */
	@Override
	public void getPersonThumbnail(long person_id, HttpServletResponse response, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return;
		}

		// Content type and no-cache headers are set before any bytes are written, since headers
		// cannot change once the output stream commits. Any exception during the write is logged
		// and not rethrown.
		try {
			response.setContentType("image/jpeg");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");			
			byte[] thumbnail = personService.getThumbnail(existingPerson);
			if (thumbnail !=null) {
				response.getOutputStream().write(thumbnail);
			}else{
				// With no stored thumbnail a sample user image from ImageUtil is streamed instead,
				// so the client still receives an image body.
				ImageUtil.getSampleUserImage(response.getOutputStream());
			}			
		} catch (Exception e) {
			LoggerUtil.logError(TAG, "Cannot obtain thumbnail", e);		
		}		
	}

	@Override
	public NCheckResponse<Person> updatePerson(UpdatePerson person, boolean sendToken, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		Person employee = person.getPerson();
		// An incoming person with an id is an edit and must already be a non-deleted member of the
		// group; a null id means creation, which skips this test because the person has no
		// membership yet.
		if(employee.getPersonId() != null) {
			Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, employee.getPersonId());
			if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
				return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
			}
		}
		// A new person must pass the delegate's validateNewPerson hook before anything is saved; a
		// refusal returns OPERATION_NOT_ALLOWED and leaves no side effects.
		boolean added = employee.getPersonId() == null;
		if (added && !employeeAdminhandler.validateNewPerson(customer, employee)) {
			return new NCheckResponse<Person>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "The person was refused by a plug-in check.");
		}

		// The person is saved first; every later step works on the returned updatedPerson, whose
		// id and login are used by the credential, token and notification steps.
		Person updatedPerson = personService.updatePerson(customer, employee, auth);		
		Map<String, Object> notificationObjectMap = new HashMap<>();
		notificationObjectMap.put("employee", updatedPerson);

		// Captured before the credential step so that newUser below is true only when that step
		// attached a login to a person who had none.
		OAuth2User oldUser = updatedPerson.getUser();
		String newPassword = null;
		// Non-standalone deployments create or update the OAuth2 user from the person; standalone
		// ones only rename the login, and only when a non-empty username was supplied. Either call
		// may return a password for the notification; otherwise it stays null.
		if (!deploymentType.isStandalone()) {
			newPassword = oAuth2UserService.updateOAuth2UserForPerson(customer, updatedPerson);
		} else {
			if(person.getUsername() != null && !person.getUsername().isEmpty()) {
				newPassword = oAuth2UserService.updateUsername(updatedPerson, person.getUsername());
			}
		}
		notificationObjectMap.put("password", newPassword);

		//generate token
		if (sendToken) {
			// With sendToken set, a token is generated for the saved person and put into the
			// notification data; without it the "token" key is still present, holding null.
			ActionToken token = tokenService.generateTokenForPerson(updatedPerson, null, null, true, null);
			notificationObjectMap.put("token", token);
		} else {
			notificationObjectMap.put("token", null);
		}

		//find the valid groups for this person and add only the admin group here
		Set<UserGroup> validGroupsForPerson = userGroupService.getMembershipGroups(customer, employee);
		// If the membership lookup returns null or a set without the admin group, the person is
		// added to the admin group, so a newly created person ends up in this admin's group and
		// passes the membership checks of later calls.
		if (validGroupsForPerson == null || !validGroupsForPerson.contains(adminGroup.getAdminGroup())) {
			UserGroup group = userGroupService.getUserGroup(customer, adminGroup.getAdminGroup().getGroupId());
			userGroupService.addMembership(customer, group, updatedPerson);
		}

		// Applies the primary group carried by the request object to the saved person after
		// membership has been settled.
		personService.updatePersonPrimaryGroup(updatedPerson, employee.getPrimaryGroup());

		// Example: a person with no login before the save who has one now gives newUser true; a
		// person who already had a login gives false, as does a person still without one.
		boolean newUser = (oldUser == null && updatedPerson.getUser() != null);
		// The NEW_EMPLOYEE notification is queued only when the person has both a login and an
		// email. It carries the person, password, token, login and new-user flag, and is addressed
		// to the person's own email.
		if (updatedPerson.getUser() != null && updatedPerson.getEmail() != null) {
			notificationObjectMap.put("user", updatedPerson.getUser());
			notificationObjectMap.put("is_new_user", newUser);
			RecipientView recipientView = new RecipientView();
			recipientView.setEmail(updatedPerson.getEmail());
			notificationService.queueNotification(customer, customer.getReseller(),
					NotificationMessage.NotificationType.NEW_EMPLOYEE, updatedPerson.getPersonId(), notificationObjectMap, null,
					null, recipientView, false, false, new Date());
		}
		// The post-add hook runs last, after save, membership and notification, and only for
		// creations.
		if (added) {
			employeeAdminhandler.postAddPerson(customer, updatedPerson);
		}

		return new NCheckResponse<>(updatedPerson, NCheckResponseStatus.SUCCESS, "User create is OK.");
	}


	/**
	 * The person arrives already loaded by the caller; after the membership test the password
	 * change is handled entirely by the delegate.
	 */
	@Override
	public NCheckResponse<Person> updatePersonPassword(Person existingPerson, String password, Authentication auth) {	
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}
		return employeeAdminhandler.updatePersonPassword(existingPerson, password, auth);
	}

	/**
	 * Sets the blocked flag on the passed object, saves it through PersonService.updatePerson and
	 * returns the saved instance rather than the argument.
	 */
	@Override
	public NCheckResponse<Person> blockPerson(Person person, boolean status, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}

		person.setBlocked(status);
		person = personService.updatePerson(customer, person, auth);
		return new NCheckResponse<Person>(person, NCheckResponseStatus.SUCCESS, "User update is OK.");
	}

	/**
	 * After the membership test the image bytes are stored through PersonService, and the returned
	 * person replaces the argument in the response.
	 */
	@Override
	public NCheckResponse<Person> setPersonThumbnail(Person person, byte[] image, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}
		person = personService.updatePersonThumbnail(person, image);
		return new NCheckResponse<Person>(person, NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
	}

	@Override
	public NCheckResponse<Person> deletePerson(Person person, boolean keepMembership, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}

		//find the valid group and if the person is found in any other group then just remove from the group
		Set<UserGroup> validGroupsForPerson = userGroupService.getMembershipGroups(customer, person);
		// A person in more than one group is only removed from the admin group and kept. Example:
		// memberships {A, B} with admin group A leaves the person in B. With a single membership
		// the full delete, honouring keepMembership, is left to the delegate.
		if(validGroupsForPerson.size() > 1) {
			UserGroup group = getCurrentGroup(adminGroup, customer);
			userGroupService.removeMembership(customer, group, person);
			return new NCheckResponse<Person>(person, NCheckResponseStatus.SUCCESS, "User removed from the group.");
		}

		return employeeAdminhandler.deletePerson(person, keepMembership, auth);
	}

	/**
	 * Group admins cannot restore deleted persons; the response carries no value.
	 */
	@Override
	public NCheckResponse<Person> recoverPerson(Person person, Authentication auth) {
		return new NCheckResponse<Person>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<CustomData> setCustomData(Person person, String data, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<CustomData>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}

		// Storing needs a PERSON_CUSTOM_DATA configuration for the customer; without one the
		// answer is CUSTOM_DATA_CONFIG_NOT_AVAILABLE, with the same message text as success, and
		// nothing is stored.
		if (customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.PERSON_CUSTOM_DATA) == null) {
			return new NCheckResponse<CustomData>(null, NCheckResponseStatus.CUSTOM_DATA_CONFIG_NOT_AVAILABLE, "Custom data updated");
		}

		return new NCheckResponse<CustomData>(personService.updateCustomData(person, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
	}

	/**
	 * Designations can be read by group admins but not changed: update answers
	 * OPERATION_NOT_ALLOWED and the delete below returns without any action.
	 */
	@Override
	public NCheckResponse<Designation> updatePersonDesignation(Designation existingDesignation, Designation designation, Authentication auth) {
		return new NCheckResponse<Designation>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public void deletePersonDesignation(Designation existingDesignation, Authentication auth) {
	}

	/**
	 * Passed to the delegate with no group test.
	 */
	@Override
	public NCheckResponse<List<Designation>> getPersonDesignations(Authentication auth) {
		return employeeAdminhandler.getPersonDesignations(auth);
	}

	@Override
	public NCheckResponse<PageData<UnIdentifiedEventLog>> getUnidentifiedEventlogs(Date from, Date to,
			UnIdentifiedEventLog.ErrorEventType errorEventType, Person person, Person suggestedPerson, UserGroup usergroup,
			BiometricType modality, PageRequest pageRequest, Authentication auth) {

		// Each optional filter is checked in turn, group, then person, then suggested person, and
		// the first failure is returned. The delegate always receives the admin group, so a call
		// with no group filter still sends it.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);

		if (usergroup != null && !usergroup.equals(adminGroup.getAdminGroup())) {
			return new NCheckResponse<PageData<UnIdentifiedEventLog>>(null, NCheckResponseStatus.INVALID_GROUP_CODE,
					"Invalid Group.");
		}

		if (person != null && !personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<PageData<UnIdentifiedEventLog>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid Person.");
		}

		if (suggestedPerson != null && !personBelongsThisGroup(suggestedPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<PageData<UnIdentifiedEventLog>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid Suggested Person.");
		}		
		return employeeAdminhandler.getUnidentifiedEventlogs(from, to, errorEventType, person, suggestedPerson,
				adminGroup.getAdminGroup(), modality, pageRequest, auth);
	}

	@Override
	public NCheckResponse<List<AuthenticationData>> getBiometricData(BiometricType modality, long person_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Loads the person by id within the customer and checks membership before listing that
		// person's authentication data for the modality.
		Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<List<AuthenticationData>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}

		return new NCheckResponse<>(authenticationService.getAuthenticationData(existingPerson, modality), NCheckResponseStatus.SUCCESS,
				"Successfully get the data");
	}

	@Override
	public void getBiometric(long data_id, Authentication auth, HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The record is fetched by id within the customer, and access is then decided by the group
		// of the person who owns it. A missing record and a foreign owner both get 204 No Content
		// with no body.
		AuthenticationData authData = authenticationService.getAuthenticationData(customer, data_id);
		if (authData != null && personBelongsThisGroup(authData.getPerson(), adminGroup.getAdminGroup())) {
			try {
				response.setContentType("image/jpeg");
				response.setHeader("Pragma", "no-cache");
				response.setHeader("Cache-Control", "no-cache");
				byte[] imageData=authenticationService.getAuthenticationImage(customer, authData);
				// A record with no stored image yields a modality-specific sample image from
				// ImageUtil rather than an empty body.
				if(imageData == null) {
					ImageUtil.getSampleImage(authData.getModality(), response.getOutputStream());
				}else{
					response.getOutputStream().write(imageData);
				}
			} catch (IOException e) {
				LoggerUtil.logError(TAG, "Invalid image", e);
			}
		} else {
			response.setStatus(HttpStatus.NO_CONTENT.value());
		}		
	}

	@Override
	public void getBiometricTemplate(long dataId, Authentication auth, HttpServletResponse response) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		AuthenticationData authData = authenticationService.getAuthenticationData(customer, dataId);
		if (authData != null && personBelongsThisGroup(authData.getPerson(), adminGroup.getAdminGroup())) {
			try {
				response.setContentType("application/octet-stream");
				response.setHeader("Pragma", "no-cache");
				response.setHeader("Cache-Control", "no-cache");
				byte[] imageData=authenticationService.getAuthenticationTemplate(customer, authData);
				// Unlike getBiometric there is no sample fallback: a null or zero-length template
				// answers 204, the same status used when the record is missing or belongs outside
				// the group.
				if(imageData == null || imageData.length==0) {
					response.setStatus(204);
				}else{
					response.getOutputStream().write(imageData);
				}
			} catch (IOException e) {
				LoggerUtil.logError(TAG, "Invalid image", e);
			}
		} else {
			response.setStatus(HttpStatus.NO_CONTENT.value());
		}
	}

	@Override
	public NCheckResponse<List<Person>> getSuggestedPersons(IdentificationData data, BiometricType type,
			int maxResults, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// No person test is needed: the search itself is handed the admin group, the
		// identification data, the type and maxResults.
		return new NCheckResponse<>(authenticationService.getSuggestedPersons(customer, adminGroup.getAdminGroup(), data, type, maxResults),
				NCheckResponseStatus.SUCCESS, "Get suggested list");
	}

	@Override
	public NCheckResponse<EnrollmentStatusView> enrollbiometric(Person person,
			IdentificationData identificationData, BiometricType modality, boolean duplicateCheck, Authentication auth) {
		// Enrolment proceeds only for members; duplicateCheck is passed to the delegate unchanged.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<EnrollmentStatusView>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.enrollbiometric(person, identificationData, modality, duplicateCheck, auth);
	}

	@Override
	public NCheckResponse<EnrollmentStatusView> updateSecret(Person person, String secret, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<EnrollmentStatusView>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.updateSecret(person, secret, auth);
	}

	@Override
	public NCheckResponse<AuthenticationData> deleteBiometric(AuthenticationData authenticationData,
			Authentication auth) {
		// Membership is judged by the person who owns the authentication data; there is no
		// separate person argument.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(authenticationData.getPerson(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<AuthenticationData>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.deleteBiometric(authenticationData, auth);
	}

	@Override
	public NCheckResponse<Boolean> enrollBiometricFromUnIdentifiedImage(Person person,
			UnIdentifiedIdData unidentifiedIdData, boolean duplicateCheck, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Boolean>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.enrollBiometricFromUnIdentifiedImage(person, unidentifiedIdData, duplicateCheck, auth);
	}

	@Override
	public NCheckResponse<Map<Long, EnrollmentStatusView>> enrollBiometricFromUnIdentifiedImage(Person person,
			List<Long> unidentifiedIds, boolean duplicateCheck, Authentication auth) {
		// Batch overload: one membership test covers every listed unidentified id, since all of
		// them are enrolled for the same person; the per-id result map comes from the delegate.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Map<Long, EnrollmentStatusView>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.enrollBiometricFromUnIdentifiedImage(person, unidentifiedIds, duplicateCheck, auth);
	}

	/**
	 * Group admins cannot delete unidentified captures; the response carries no value.
	 */
	@Override
	public NCheckResponse<Object> deleteUnIdentifiedImage(long data_id, Authentication auth) {		
		return new NCheckResponse<>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public void getUserGroupThumbnail(UserGroup group, Authentication auth, HttpServletResponse response) {
		// A foreign group returns without writing anything; a null group means the admin group,
		// whose thumbnail the delegate streams.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if (group  != null && !adminGroup.getAdminGroup().equals(group)) {
			return;
		}
		employeeAdminhandler.getUserGroupThumbnail(adminGroup.getAdminGroup(), auth, response);
	}

	@Override
	public NCheckResponse<UserGroup> getgroup(long group_id, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Only the admin group's own id is accepted; any other id answers INVALID_PARAMETERS
		// before the delegate runs.
		if (!adminGroup.getAdminGroup().getGroupId().equals(group_id)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user group.");
		}
		return employeeAdminhandler.getgroup(group_id, auth);
	}

	@Override
	public NCheckResponse<PageData<Person>> getgroupUsers(PageRequest pageRequest, UserGroup group, Person.PersonType personType,
			Authentication auth) {
		// A group argument must be the admin group; the delegate always receives the admin group,
		// so a null group lists its members too.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if (group != null && !adminGroup.getAdminGroup().equals(group)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid group code");
		}
		return employeeAdminhandler.getgroupUsers(pageRequest, adminGroup.getAdminGroup(), personType, auth);
	}

	@Override
	public NCheckResponse<PageData<UserGroup>> getgroups(PageRequest pageRequest, String groupCode,
			String description, String searchTerm, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Builds a one-page result by hand holding at most the admin group. With no term the group
		// is included; otherwise only if its code or description contains the term.
		// String.contains is case-sensitive, so "ops" does not match a code "OPS". The total
		// reported is 0 or 1.
		UserGroup currentGroup = getCurrentGroup(adminGroup, customer);
		List<UserGroup> groups = new ArrayList<>();
		if(searchTerm == null || searchTerm.length() == 0 || currentGroup.getGroupCode().contains(searchTerm) || currentGroup.getDescription().contains(searchTerm))
			groups.add(currentGroup);
		PageData<UserGroup> customerUserGroups = new PageData<>(groups, pageRequest.getPageNumber(), pageRequest.getPageSize(), groups.size());
		return new NCheckResponse<>(customerUserGroups, NCheckResponseStatus.SUCCESS, "User get is OK.");
	}

	@Override
	public NCheckResponse<List<AdminGroup>> getgroupAdmins(long group_id, Authentication auth) {
		// Returns only the caller's own AdminGroup entry and only when the id matches; a different
		// id gives SUCCESS with an empty list rather than an error.
		List<AdminGroup> adminGroups = new ArrayList<>();
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(adminGroup.getAdminGroup().getGroupId().equals(group_id)) {
			adminGroups.add(adminGroup);
		}
		return new NCheckResponse<>(adminGroups, NCheckResponseStatus.SUCCESS, "Admin group get Success");
	}

	@Override
	public NCheckResponse<List<Object>> getUsersAndGroups(String searchTerm, Authentication auth) {
		// The result mixes UserGroup and Person objects in one list, with the group first when it
		// is present.
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(customer == null){
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer.");
		}
		List<Object> usersAndGroups = new ArrayList<>();		
		// With a blank term (null, empty or whitespace, per StringUtils.isBlank) the list is the
		// admin group followed by all its members.
		if (StringUtils.isBlank(searchTerm)) {
			usersAndGroups.add(getCurrentGroup(adminGroup, customer));
			usersAndGroups.addAll(userGroupService.getGroupMembers(customer, adminGroup.getAdminGroup()));
		} else {
			// The group search is customer-wide and given the term twice; the admin group is added
			// only if it appears among the matches, and the person search is limited to the admin
			// group.
			List<UserGroup> groups = userGroupService.searchUserGroup(customer, searchTerm, searchTerm);
			if(groups.contains(adminGroup.getAdminGroup()))
				usersAndGroups.add(getCurrentGroup(adminGroup, customer));

			usersAndGroups.addAll(personService.searchPerson(customer, adminGroup.getAdminGroup(), searchTerm));
		}

		return new NCheckResponse<>(usersAndGroups, NCheckResponseStatus.SUCCESS, "Users and groups get is OK.");
	}

	@Override
	public NCheckResponse<UserGroup> updateUserGroupThumbnail(UserGroup group, byte[] image, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// A null group means the admin group; any other group is refused, and the delegate always
		// receives the admin group.
		if (group !=null && !adminGroup.getAdminGroup().equals(group)) {
			return new NCheckResponse<UserGroup>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
		}
		return employeeAdminhandler.updateUserGroupThumbnail(adminGroup.getAdminGroup(), image, auth);
	}

	@Override
	public NCheckResponse<UserGroup> updateGroup(UserGroup group, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same rule as the thumbnail update: the admin group is passed on, so a null group updates
		// the caller's own group.
		if(group != null && !adminGroup.getAdminGroup().equals(group)) {
			return new NCheckResponse<UserGroup>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");	
		}		
		return employeeAdminhandler.updateGroup(adminGroup.getAdminGroup(), auth);
	}

	@Override
	public NCheckResponse<CustomData> setCustomData(UserGroup group, String data, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Custom data for a group goes only to the admin group; a foreign group is refused with
		// OPERATION_NOT_ALLOWED.
		if(group!= null && !adminGroup.getAdminGroup().equals(group)) {
			return new NCheckResponse<CustomData>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
		}
		return employeeAdminhandler.setCustomData(adminGroup.getAdminGroup(), data, auth);
	}

	/**
	 * This and the following membership, group deletion, user restore and group admin edits,
	 * through updateGroupAdmin, all answer OPERATION_NOT_ALLOWED without calling any service.
	 */
	@Override
	public NCheckResponse<Person> updategroupuser(UserGroup group, Person person, boolean isInGroup,
			Authentication auth) {
		return new NCheckResponse<Person>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<Person> addGroupuser(UserGroup group, Person person, Authentication auth) {
		return new NCheckResponse<Person>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<UserGroup> deletegroup(UserGroup group, Authentication auth) {
		return new NCheckResponse<UserGroup>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");	
	}

	@Override
	public NCheckResponse<UserGroup> deleteGroupUsers(UserGroup group, Authentication auth) {
		return new NCheckResponse<UserGroup>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");	
	}
	
	@Override
	public NCheckResponse<UserGroup> restoreGroupUsers(UserGroup group, Date recoverAfter, Authentication auth) {
		return new NCheckResponse<UserGroup>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");	
	}

	@Override
	public NCheckResponse<Person> deletegroupUser(UserGroup group, Person person, Authentication auth) {
		return new NCheckResponse<Person>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");	
	}

	@Override
	public NCheckResponse<UserGroup> updategroupuser(UserGroup group, int offset, List<Person> persons,
			Authentication auth) {
		return new NCheckResponse<UserGroup>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<AdminGroup> updateGroupAdmin(UserGroup group, Person person, boolean add, boolean readwrite,
			boolean isManager, Authentication auth) {
		return new NCheckResponse<AdminGroup>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}


	@Override
	public NCheckResponse<Set<Task>> getTasks(Person person, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Tasks are listed by the delegate only for members of the admin group.
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Set<Task>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.getTasks(person, auth);
	}

	@Override
	public NCheckResponse<List<RosterItem>> getRosterItems(Roster existingRoster, Task existingTask,
			Person existingPerson, UserGroup existingGroup, Date date, VisitJob job, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Group and person filters are checked in an else-if chain, so when both are given and the
		// group fails, the person is not tested.
		if(existingGroup != null && !existingGroup.equals(adminGroup.getAdminGroup())) {
			return new NCheckResponse<List<RosterItem>>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid group id.");
		}else if(existingPerson != null && !personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<List<RosterItem>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "User not available.");
		}
		// With neither filter the admin-group overload is used; with either, the customer-wide
		// overload runs with the group and person as passed, both of which have just been confined
		// to the admin group.
		if(existingGroup == null && existingPerson == null){
			return new NCheckResponse<List<RosterItem>>(taskService.getAllRosterItems(adminGroup.getAdminGroup(),
					existingTask, existingRoster, job, date), NCheckResponseStatus.SUCCESS, "Roster item get is ok.");
		}else{
			return new NCheckResponse<List<RosterItem>>(taskService.getAllRosterItems(customer, existingGroup, existingPerson,
					existingTask, existingRoster, job, date), NCheckResponseStatus.SUCCESS, "Roster item get is ok.");
		}
	}

	/**
	 * Visit schedule configuration, task, roster and roster custom data operations from here
	 * through setCustomData(Roster) are refused for group admins.
	 */
	@Override
	public NCheckResponse<VisitScheduleConfig> getVisitScheduleConfig(Roster existingRoster, Authentication auth) {
		return new NCheckResponse<VisitScheduleConfig>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<Task> updateTask(Task task, Authentication auth) {
		return new NCheckResponse<Task>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<CustomData> setCustomData(Task task, String data, Authentication auth) {
		return new NCheckResponse<CustomData>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<Task> deleteTask(Task task, Authentication auth) {
		return new NCheckResponse<Task>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<Roster> updateRoster(Roster roster, String roster_name, String rosterDescription,
			Date start_date, Date end_date, Integer repetition, RosterType roster_type, Boolean shift_items,
			Roster.RosterCreator rosterCreator, Roster.PassGenerationStrategy passGenerationStrategy, RosterType bookingPeriod,
			Integer bookingPeriodValue, Long bookingStartBefore, Long bookingEndAfter,
			VisitScheduleConfig visitScheduleConfig, Authentication auth) {
		return new NCheckResponse<Roster>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<Roster> deleteRoster(Roster roster, Authentication auth) {
		return new NCheckResponse<Roster>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}


	@Override
	public NCheckResponse<CustomData> setCustomData(Roster roster, String data, Authentication auth) {
		return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED);
	}

	@Override
	public NCheckResponse<List<RosterItem>> createRosterItem(Task task, Roster roster, List<Integer> dayNumbers,
			Date startDate, Date endDate, Authentication auth) {
		// Roster item creation is handed to the delegate as it arrives.
		return employeeAdminhandler.createRosterItem(task, roster, dayNumbers, startDate, endDate, auth);
	}

	@Override
	public NCheckResponse<RosterItem> deleteRosterItem(RosterItem rosterItem, Authentication auth) {		
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Two conditions must hold: the admin group is among the groups assigned to the item, and
		// each user assigned to it is a member. Example: an item assigned to the admin group and
		// one outside person fails with USER_NOT_FOUND_IN_GROUP; an item with no users passes the
		// second test.
		if(!taskService.getAssignedGroupsForRosterItem(rosterItem).contains(adminGroup.getAdminGroup())){
			return new NCheckResponse<RosterItem>(null,NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the group id");
		}		
		if(!peopleBelongThisGroup(taskService.getAssignedUsersForRosterItem(rosterItem),adminGroup.getAdminGroup())){
			return new NCheckResponse<RosterItem>(null,NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,"Check the person ID");
		}	
		return employeeAdminhandler.deleteRosterItem(rosterItem, auth);
	}

	/**
	 * Roster item user and group edits and roster item custom data from here through
	 * setCustomData(RosterItem) are refused for group admins.
	 */
	@Override
	public NCheckResponse<RosterItem> updateRosterItemUserAndGroup(RosterItem existingRosterItem,
			RosterItemUserView rosterItemUser, Authentication auth) {
		return new NCheckResponse<RosterItem>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");	
	}

	@Override
	public NCheckResponse<RosterItem> deleteRosterItemUser(RosterItem existingRosterItem, Person existingPerson,
			Authentication auth) {
		return new NCheckResponse<RosterItem>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");	
	}

	@Override
	public NCheckResponse<RosterItem> deleteRosterItemUserGroup(RosterItem existingRosterItem, UserGroup existingGroup,
			Authentication auth) {
		return new NCheckResponse<RosterItem>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<CustomData> setCustomData(RosterItem rosterItem, String data, Authentication auth) {
		return new NCheckResponse<CustomData>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<PageData<Device>> getDevices(PageRequest pageRequest, String searchTerm, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The listing is scoped by giving the device service the admin group together with the
		// search term and page request.
		PageData<Device> pageData = deviceService.getRegisteredDevicesForGroupAndGroupUsers(customer, adminGroup.getAdminGroup(),
				searchTerm, pageRequest);

		return new NCheckResponse<>(pageData, NCheckResponseStatus.SUCCESS, "Successfully get the devices");
	}

	@Override
	public NCheckResponse<PageData<Device>> getRegisteredDevicesForPerson(PageRequest pageRequest, long person_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The person is loaded by id within the customer and must be a non-deleted member before
		// their registered devices are paged.
		Person person = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}
		PageData<Device> pageData = deviceService.getRegisteredDevicesForPerson(customer, person, pageRequest);
		return new NCheckResponse<>(pageData, NCheckResponseStatus.SUCCESS, "Successfully get the devices");
	}

	@Override
	public NCheckResponse<PageData<Device>> getRegisteredDevicesForGroup(PageRequest pageRequest, UserGroup group,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// A null group means the admin group; the delegate always lists the admin group's devices.
		if(group !=null && !adminGroup.getAdminGroup().equals(group)){
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the group id");
		}
		return employeeAdminhandler.getRegisteredDevicesForGroup(pageRequest, adminGroup.getAdminGroup(), auth);
	}

	@Override
	public NCheckResponse<Device> unRegisterDevice(Device device, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Device ownership rule shared by the device methods below: an assigned group must be the
		// admin group and an assigned user must be a member. A device with neither assignment
		// passes both tests.
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}
		if(device.getAssignedUser() != null && !personBelongsThisGroup(device.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<Device>(null,NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}	
		return employeeAdminhandler.unRegisterDevice(device, auth);
	}

	@Override
	public NCheckResponse<Device> updateDevice(Device device, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}

		// Same ownership rule as unRegisterDevice; the group is tested before the user, so a
		// device failing both reports USERGROUP_NOT_AVAILABLE.
		if(device.getAssignedUser() != null && !personBelongsThisGroup(device.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}

		return employeeAdminhandler.updateDevice(device, auth);

	}

	@Override
	public NCheckResponse<CustomData> setCustomData(Device device, String data, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<CustomData>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}
		if(device.getAssignedUser() != null && !personBelongsThisGroup(device.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<CustomData>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}
		
		// After the ownership tests, storing is refused with CUSTOM_DATA_CONFIG_NOT_AVAILABLE when
		// the customer has no GROUP_CUSTOM_DATA configuration.
		if (customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.GROUP_CUSTOM_DATA) == null) {
			return new NCheckResponse<CustomData>(null, NCheckResponseStatus.CUSTOM_DATA_CONFIG_NOT_AVAILABLE, "Custom data updated");
		}
		
		return new NCheckResponse<CustomData>(deviceService.updateCustomData(device, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
	}

	@Override
	public NCheckResponse<Device> blockDevice(Device device, boolean status, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}

		// Blocking or unblocking follows the same two ownership tests before the delegate applies
		// the status.
		if(device.getAssignedUser() != null && !personBelongsThisGroup(device.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}
		return employeeAdminhandler.blockDevice(device, status, auth);
	}

	@Override
	public NCheckResponse<ActionToken> generateRegisterGroupToken(UserGroup group, Device existingDevice,
			PhysicalLocation location, boolean newToken, ActionTokenRequest actionTokenRequest, Authentication auth) {		
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// There is no null guard here: the group argument must equal the admin group for the call
		// to proceed, and the argument itself is then passed on.
		if(!adminGroup.getAdminGroup().equals(group)){
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the person ID");
		}				
		return employeeAdminhandler.generateRegisterGroupToken(group, existingDevice, location, newToken, actionTokenRequest, auth);
	}

	@Override
	public NCheckResponse<ActionToken> generateRegisterUserToken(Person person, Device existingDevice,
			PhysicalLocation location, boolean newToken, ActionTokenRequest actionTokenRequest, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The person for whom the registration token is made must be a member; device, location
		// and token request go to the delegate unchanged.
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,"Invalid user.");
		}	
		return employeeAdminhandler.generateRegisterUserToken(person, existingDevice, location, newToken, actionTokenRequest, auth);
	}

	@Override
	public NCheckResponse<ActionToken> deleteExistingToken(ActionToken token, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// A token may be linked to a group, a person or both; each link present must fall inside
		// the admin group, and a token with neither passes.
		if(token.getUserGroup() != null && !adminGroup.getAdminGroup().equals(token.getUserGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}
		if(token.getPerson() != null && !personBelongsThisGroup(token.getPerson(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<ActionToken>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}
		return employeeAdminhandler.deleteExistingToken(token, auth);
	}

	@Override
	public NCheckResponse<ActionToken> sendTokenByEmail(ActionToken token, String email, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same token ownership rule as deleteExistingToken before the delegate emails the token to
		// the given address.
		if(token.getUserGroup() != null && !adminGroup.getAdminGroup().equals(token.getUserGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}
		if(token.getPerson() != null && !personBelongsThisGroup(token.getPerson(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<ActionToken>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}
		return employeeAdminhandler.sendTokenByEmail(token, email, auth);
	}

	@Override
	public NCheckResponse<Set<DeviceSetting>> getDeviceSettings(Device device, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Reading device settings uses the shared device ownership rule.
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}

		if(device.getAssignedUser() != null && !personBelongsThisGroup(device.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}

		return employeeAdminhandler.getDeviceSettings(device, auth);
	}

	@Override
	public NCheckResponse<DeviceConfiguration> setDeviceSetting(Device device, SettingsKey key, String value,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same two ownership tests before the settings key and value are handed to the delegate.
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}

		if(device.getAssignedUser() != null && !personBelongsThisGroup(device.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}

		return employeeAdminhandler.setDeviceSetting(device, key, value, auth);
	}

	@Override
	public NCheckResponse<Void> removeDeviceSettings(Device device, SettingsKey key, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Removing a setting uses the same ownership tests as setting one.
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}

		if(device.getAssignedUser() != null && !personBelongsThisGroup(device.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}

		return employeeAdminhandler.removeDeviceSettings(device, key, auth);
	}

	@Override
	public NCheckResponse<Device> setLocation(Device existingDevice, PhysicalLocation physicalLocation,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Location changes follow the shared device ownership rule; the physical location itself
		// is passed on without checks here.
		if(existingDevice.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(existingDevice.getAssignedGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}

		if(existingDevice.getAssignedUser() != null && !personBelongsThisGroup(existingDevice.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}
		return employeeAdminhandler.setLocation(existingDevice, physicalLocation, auth);
	}

	@Override
	public NCheckResponse<Device> removeLocation(Device existingDevice, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same ownership rule applied before the device's location is removed.
		if(existingDevice.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(existingDevice.getAssignedGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}

		if(existingDevice.getAssignedUser() != null && !personBelongsThisGroup(existingDevice.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}

		return employeeAdminhandler.removeLocation(existingDevice, auth);
	}

	@Override
	public NCheckResponse<Device> updateDeviceConfiguration(Device device, DeviceConfigurationView peripheralConfiguration,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// These configuration calls check only the assigned group before delegating, and refusals
		// use the status-and-message constructor with no value.
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<>(NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}
		
		return employeeAdminhandler.updateDeviceConfiguration(device, peripheralConfiguration, auth);
	}

	@Override
	public NCheckResponse<Device> deleteDeviceConfiguration(Device device, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same group-only test as updateDeviceConfiguration.
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<>(NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}
		return employeeAdminhandler.deleteDeviceConfiguration(device, auth);
	}

	@Override
	public NCheckResponse<PeripheralConfiguration> getDeviceConfiguration(Device device, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same group-only test for reading the configuration.
		if(device.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(device.getAssignedGroup())) {
			return new NCheckResponse<>(NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}
		return employeeAdminhandler.getDeviceConfiguration(device, auth);
	}

	@Override
	public NCheckResponse<CustomData> setCustomData(Eventlog eventlog, String data, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Access follows the person the event belongs to; an event whose person is null is refused
		// by the helper.
		if(!personBelongsThisGroup(eventlog.getPerson(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<CustomData>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.setCustomData(eventlog, data, auth);
	}

	@Override
	public NCheckResponse<PageData<EventlogView>> getEventLogsView(PageRequest pageRequest, Date from, Date to, UserGroup group,
			Person person, Task task, boolean default_shift, Roster roster, boolean errorOnly, boolean shiftStartGrouping,
			List<EventType> eventTypes, Person.PersonType personType, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Group then person filters are checked; the delegate always receives the admin group
		// along with every other filter unchanged.
		if (group != null && !adminGroup.getAdminGroup().equals(group)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group ID");
		}
		if (person != null && !personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<PageData<EventlogView>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Check the person ID");
		}
		return employeeAdminhandler.getEventLogsView(pageRequest, from, to, adminGroup.getAdminGroup(), person, task, default_shift,
				roster, errorOnly, shiftStartGrouping, eventTypes, personType, auth);
	}

	@Override
	public void getEventLogThumbnail(Eventlog eventlog, Authentication auth, HttpServletResponse response) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Returns without writing anything when the event's person is not a member.
		if(!personBelongsThisGroup(eventlog.getPerson(), adminGroup.getAdminGroup())) {
			return;
		}

		try {
			response.setContentType("image/jpeg");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			// The customer for the image lookup is taken from the admin group itself rather than
			// from the Authentication; a missing thumbnail falls back to the sample user image.
			byte[] thumbnail = eventService.getThumbnail(adminGroup.getAdminGroup().getCustomer(), eventlog);
			if (thumbnail != null) {
				response.getOutputStream().write(thumbnail);
			} else {
				ImageUtil.getSampleUserImage(response.getOutputStream());
			}
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Error on getting image", e);
		}
	}

	@Override
	public void getEventIdDataImage(Eventlog eventlog, long eventIdDataId, Authentication auth, HttpServletResponse response) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same event-person test as the thumbnail before the delegate streams the identification
		// image.
		if (!personBelongsThisGroup(eventlog.getPerson(), adminGroup.getAdminGroup())) {
			return;
		}
		employeeAdminhandler.getEventIdDataImage(eventlog, eventIdDataId, auth, response);
	}

	@Override
	public NCheckResponse<Eventlog> getLatestEvent(Person person, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}

		// SUCCESS is returned even when no attendance event exists; the value is then null and the
		// message says none are available, otherwise the message names the event type.
		Eventlog eventlog = eventService.findLatestAttendanceEvent(person);
		return new NCheckResponse<Eventlog>(eventlog, NCheckResponseStatus.SUCCESS,
				eventlog != null ? "Latest Event:"+eventlog.getEventType() : "No eventlogs available");
	}

	@Override
	public NCheckResponse<List<ErrorEventLogView>> getErrorEvents(Authentication auth, Date on, Person person, Person.PersonType personType, UserGroup group, Task task, boolean default_shift, boolean shiftStartGrouping) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Group then person filters are checked, and the delegate receives the admin group.
		if (group != null && !adminGroup.getAdminGroup().equals(group)) {
			return new NCheckResponse<List<ErrorEventLogView>>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the person ID");
		}
		if (person != null && !personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<List<ErrorEventLogView>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}
		return employeeAdminhandler.getErrorEvents(auth, on, person, personType, adminGroup.getAdminGroup(), task, default_shift, shiftStartGrouping);
	}

	@Override
	public NCheckResponse<Eventlog> updateEvent(Eventlog eventlog, Person person, Date shiftDate, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Membership is tested on the person argument rather than on the event's own person,
		// unlike updateEventWithUnidentifiedImage and deleteEvent.
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Eventlog>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.updateEvent(eventlog, person, shiftDate, auth);
	}

	@Override
	public NCheckResponse<Eventlog> updateEventWithUnidentifiedImage(Eventlog eventlog,
			UnIdentifiedEventLog unIdentifiedImage, Person person, Date shiftDate, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Here the event's current person must be a member; the person argument is passed on
		// without its own test.
		if(!personBelongsThisGroup(eventlog.getPerson(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<Eventlog>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.updateEventWithUnidentifiedImage(eventlog, unIdentifiedImage, person, shiftDate, auth);
	}

	@Override
	public NCheckResponse<Eventlog> deleteEvent(Eventlog eventlog, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The event can be deleted only when the person it belongs to is a member.
		if(!personBelongsThisGroup(eventlog.getPerson(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<Eventlog>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.deleteEvent(eventlog, auth);
	}

	@Override
	public NCheckResponse<Boolean> reEvaluateLogs(Date on, UserGroup group, Person person, Task task,
			boolean default_shift, Authentication auth) {

		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Checks run in order: person, then group, then at least one of them must be given.
		// Example: a null person with the admin group passes; both null answers
		// OPERATION_NOT_ALLOWED; a foreign group answers USERGROUP_NOT_AVAILABLE. The delegate
		// always receives the admin group.
		if(person!=null && !personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Boolean>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Check the person ID");
		}else if(group!=null && !adminGroup.getAdminGroup().equals(group)) {
			return new NCheckResponse<Boolean>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,
					"Check the person ID");
		}else if(person==null && group==null) {
			return new NCheckResponse<Boolean>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED,
					"Person or Group should be mentioned");
		}
		return employeeAdminhandler.reEvaluateLogs(on, adminGroup.getAdminGroup(), person, task, default_shift, auth);
	}

	@Override
	public NCheckResponse<Collection<EventIdData>> getEventIdData(Eventlog eventlog, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Identification data is listed only for events whose person is a member.
		if(!personBelongsThisGroup(eventlog.getPerson(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<Collection<EventIdData>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.getEventIdData(eventlog, auth);
	}

	@Override
	public NCheckResponse<List<CustomerSettings>> getCustomerSettings(Authentication auth) {
		// Customer settings can be read through the delegate, but the two methods that follow
		// refuse any change.
		return employeeAdminhandler.getCustomerSettings(auth);
	}

	@Override
	public NCheckResponse<CustomerSettings> updateCustomerSetting(SettingsKey key, String value, Authentication auth) {
		return new NCheckResponse<>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Group admin cannot modify customer settings");
	}

	@Override
	public NCheckResponse<Void> resetAllCustomerSettings(Authentication auth) {
		return new NCheckResponse<>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Group admin cannot modify customer settings");
	}

	@Override
	public NCheckResponse<List<GroupSettings>> getGroupSettings(UserGroup existingGroup, Authentication auth) {
		// Passed through with the caller's group argument unchanged, unlike updateGroupSetting,
		// which passes the admin group.
		return employeeAdminhandler.getGroupSettings(existingGroup, auth);
	}

	@Override
	public NCheckResponse<GroupSettings> updateGroupSetting(UserGroup existingGroup, GroupSettings.GroupSettingKey key, String value,
			Authentication auth) {		
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// A null AdminGroup answers ERROR; a foreign group is refused; a null group means the
		// admin group, which is what the delegate receives.
		if(adminGroup==null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid user.");
		}
		if (existingGroup != null && !adminGroup.getAdminGroup().equals(existingGroup)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}
		return employeeAdminhandler.updateGroupSetting(adminGroup.getAdminGroup(), key, value, auth);
	}

	@Override
	public NCheckResponse<Void> resetAllGroupSettings(UserGroup existingGroup, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same three-step check as updateGroupSetting before all settings of the admin group are
		// reset.
		if(adminGroup==null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Invalid user.");
		}
		if (existingGroup != null && !adminGroup.getAdminGroup().equals(existingGroup)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}
		return employeeAdminhandler.resetAllGroupSettings(adminGroup.getAdminGroup(), auth);
	}

	@Override
	public NCheckResponse<DashBoardStatistics> getStatistics(Authentication auth, UserGroup userGroup) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Dashboard parts are computed only for the admin group: person statistics from the event
		// service and device statistics from the device service.
		DashBoardStatistics dashBoard = new DashBoardStatistics();
		PersonStatistics personStatistics = eventService.getUpdatedUserDashboard(adminGroup.getAdminGroup());
		dashBoard.setPersonStatistics(personStatistics);		
		DeviceStatistics deviceStatistics = deviceService.getDeticesStatistics(adminGroup.getAdminGroup());
		dashBoard.setDeviceStatistics(deviceStatistics);
		return new NCheckResponse<DashBoardStatistics>(dashBoard, NCheckResponseStatus.SUCCESS,
				"Statistics generated");
	}

	@Override
	public NCheckResponse<PageData<ActivePerson>> getLastActiveUsers(PageRequest pageRequest, Authentication auth,
			Date lastUpdatedTime, UserGroup userGroup, Person.PersonType personType) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Recent activity since lastUpdatedTime is paged for the admin group by the event service.
		PageData<ActivePerson> users = eventService.getResentActivePersons(adminGroup.getAdminGroup(), lastUpdatedTime, pageRequest);
		return new NCheckResponse<PageData<ActivePerson>>(users, NCheckResponseStatus.SUCCESS,
				"Statistics generated");
	}

	@Override
	public NCheckResponse<List<RestrictedLocation>> getRestrictedLocationsOfPerson(Person person, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The person's restricted locations are listed only for members.
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<List<RestrictedLocation>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Check the person ID");
		}
		return employeeAdminhandler.getRestrictedLocationsOfPerson(person, auth);
	}

	@Override
	public NCheckResponse<List<RestrictedLocation>> getRestrictedLocationsOfGroup(UserGroup group, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// A null group means the admin group, whose restricted locations the delegate lists.
		if(group !=null && !adminGroup.getAdminGroup().equals(group)){
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the person ID");
		}
		return employeeAdminhandler.getRestrictedLocationsOfGroup(adminGroup.getAdminGroup(), auth);
	}

	@Override
	public NCheckResponse<RestrictedLocation> attachRestrictedLocationForPerson(Person person,
			RestrictedLocation restrictedLocation, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The location can be attached only to a member of the admin group.
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<RestrictedLocation>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Check the person ID");
		}
		return employeeAdminhandler.attachRestrictedLocationForPerson(person, restrictedLocation, auth);
	}

	@Override
	public NCheckResponse<RestrictedLocation> attachRestrictedLocationForGroup(UserGroup group,
			RestrictedLocation restrictedLocation, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// No null guard: the group argument must equal the admin group, and the argument is then
		// passed on.
		if(!adminGroup.getAdminGroup().equals(group)){
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the person ID");
		}		
		return employeeAdminhandler.attachRestrictedLocationForGroup(group, restrictedLocation, auth);
	}

	@Override
	public NCheckResponse<Boolean> deleteRestrictedLocations(RestrictedLocation restrictedLocation, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Person test runs before the group test; a location with neither assignment passes both
		// and reaches the delegate.
		if(restrictedLocation.getAssignedUser() != null && !personBelongsThisGroup(restrictedLocation.getAssignedUser(), adminGroup.getAdminGroup())){
			return new NCheckResponse<Boolean>(null,NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}

		if(restrictedLocation.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(restrictedLocation.getAssignedGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the person ID");	
		}

		return employeeAdminhandler.deleteRestrictedLocations(restrictedLocation, auth);
	}

	@Override
	public NCheckResponse<RestrictedLocation> updateRestrictedLocation(RestrictedLocation existingLocation,
			RestrictedLocation restrictedLocation, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Checks the existing location's assignments, not the incoming values; the replacement
		// data goes to the delegate unchecked here.
		if(existingLocation.getAssignedUser() != null && !personBelongsThisGroup(existingLocation.getAssignedUser(), adminGroup.getAdminGroup())){
			return new NCheckResponse<RestrictedLocation>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}

		if(existingLocation.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(existingLocation.getAssignedGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the person ID");	
		}

		return employeeAdminhandler.updateRestrictedLocation(existingLocation, restrictedLocation, auth);
	}

	/**
	 * Physical location and job access location edits, here and in the three methods that follow,
	 * are refused except getAccessLocations, which is passed through.
	 */
	@Override
	public NCheckResponse<PhysicalLocation> updatePhysicalLocation(PhysicalLocation physicalLocation, Authentication auth) {
		return new NCheckResponse<PhysicalLocation>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED,
				"Not allowed to use this api");
	}

	@Override
	public NCheckResponse<Boolean> deletePhysicalLocation(PhysicalLocation existingLocation, Authentication auth) {
		return new NCheckResponse<Boolean>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED,
				"Not allowed to use this api");
	}

	@Override
	public NCheckResponse<Collection<PhysicalLocation>> getAccessLocations(PhysicalLocation jobLocation) {
		return employeeAdminhandler.getAccessLocations(jobLocation);
	}

	@Override
	public NCheckResponse<PhysicalLocation> updateJobAccessLocation(PhysicalLocation jobLocation,
			PhysicalLocation accessLocation, Authentication auth) {
		return new NCheckResponse<PhysicalLocation>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED,
				"Not allowed to use this api");
	}

	@Override
	public NCheckResponse<PhysicalLocation> deleteJobAccessLocation(PhysicalLocation jobLocation,
			PhysicalLocation accessLocation, Authentication auth) {
		return new NCheckResponse<PhysicalLocation>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED,
				"Not allowed to use this api");
	}

	@Override
	public NCheckResponse<PageData<ReportView>> getWorkHourReport(PageRequest pageRequest, WorkHourGroupType group_type, Date from, Date to,
			Person person, Set<UserGroup> groups, Task task, boolean default_shift, WorkReport.Format format, int decimal, boolean deviceInfo,
			Authentication auth) {

		// A person filter must be a member. The groups set must be non-null since it is iterated;
		// null entries are skipped by the check and stay in the set.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(person!=null && !personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<PageData<ReportView>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}else {
			// Any non-null entry other than the admin group is rejected with its id in the
			// message; then the admin group is added to the set passed in. Example: an empty set
			// becomes {admin group}; a set already holding it keeps one copy, given UserGroup
			// equality.
			for(UserGroup group: groups) {
				if(group !=null && !group.equals(adminGroup.getAdminGroup())){
					return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the group ID : " + group.getGroupId());
				}
			}
			groups.add(adminGroup.getAdminGroup());
		}		
		return employeeAdminhandler.getWorkHourReport(pageRequest, group_type, from, to, person, groups, task, default_shift, format, decimal, deviceInfo, auth);
	}

	@Override
	public NCheckResponse<PageData<NCheckAbsentView>> getAbsentReport(PageRequest pageRequest, WorkHourGroupType group_type, Date from, Date to,
			Person person, Set<UserGroup> groups, Task task, boolean default_shift, Authentication auth) {

		// Same person and group-set handling as getWorkHourReport, including adding the admin
		// group to the set passed in.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(person!=null && !personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}else {
			for(UserGroup group: groups) {
				if(group !=null && !group.equals(adminGroup.getAdminGroup())){
					return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the group ID : " + group.getGroupId());
				}
			}
			groups.add(adminGroup.getAdminGroup());
		}		
		return employeeAdminhandler.getAbsentReport(pageRequest, group_type, from, to, person, groups, task, default_shift, auth);		
	}

	@Override
	public NCheckResponse<PageData<WorkReport>> getSummaryWorkReport(PageRequest pageRequest, WorkHourGroupType group_type, Date from, Date to,
			Person person, Set<UserGroup> groups, Task task, boolean default_shift, WorkReport.Format format, int decimal, Authentication auth) {

		// Same person and group-set handling as getWorkHourReport before the summary report is
		// built.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		if(person!=null && !personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		}else {
			for(UserGroup group: groups) {
				if(group !=null && !group.equals(adminGroup.getAdminGroup())){
					return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the group ID : " + group.getGroupId());
				}
			}
			groups.add(adminGroup.getAdminGroup());
		}		
		return employeeAdminhandler.getSummaryWorkReport(pageRequest, group_type, from, to, person, groups, task, default_shift, format, decimal, auth);
	}

	@Override
	public NCheckResponse<PageData<PersonView>> getPersonReport(PageRequest pageRequest, UserGroup group, boolean includeDeleted,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// A null group means the admin group, which the delegate always receives together with
		// includeDeleted.
		if(group != null && !group.equals(adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the person ID");
		}else {
			return employeeAdminhandler.getPersonReport(pageRequest, adminGroup.getAdminGroup(), includeDeleted, auth);
		}

	}

	@Override
	public NCheckResponse<PageData<AbsenteeReport>> getAbsenteeReport(PageRequest pageRequest, Date from, Date to,
			Person existingPerson, UserGroup group, Task task, boolean default_shift, WorkHourGroupType groupType, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Person then group are checked in an else-if chain; the delegate receives the admin
		// group.
		if(existingPerson != null && !personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())){
			return new NCheckResponse<PageData<AbsenteeReport>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,"Check the person ID");
		} else if(group != null && !group.equals(adminGroup.getAdminGroup())){
			return new NCheckResponse<PageData<AbsenteeReport>>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the group ID");
		}

		return employeeAdminhandler
				.getAbsenteeReport(pageRequest, from, to, existingPerson, adminGroup.getAdminGroup(), task, default_shift, groupType, auth);
	}

	@Override
	public NCheckResponse<List<ReplacementView>> getReplacements(Date start, Date end, Authentication auth) {

		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);			
		// Members of the admin group, loaded once and used to filter the customer-wide
		// replacements in memory.
		Set<Person> adminGroupMembers = userGroupService.getGroupMembers(customer, oAuth2UserService.getOAuth2GroupAdmin(auth).getAdminGroup());		
		List<Replacement> replacements = taskService.getReplacements(customer, start, end);

		//filter valid replacements
		Iterator<Replacement> iterator = replacements.iterator();		
		while (iterator.hasNext()) {
			Replacement replacement = iterator.next();
			// Collects the one or two people involved and drops null, so a replacement missing a
			// side is judged only by the side it has. Example: replaced-for a member with
			// replaced-by null is kept; replaced-for a member with replaced-by an outsider is
			// removed.
			Set<Person> existingPersons = new HashSet<>(Arrays.asList(replacement.getReplacedForPerson(), replacement.getReplacedByPerson()));
			existingPersons.removeAll(Collections.singleton(null));
			if(!adminGroupMembers.containsAll(existingPersons)) {
				// Removing through the iterator avoids ConcurrentModificationException during the
				// loop; the list returned by the service must be modifiable.
				iterator.remove();
			}
		}

		List<ReplacementView> replacementViews = new ArrayList<>();
		// Each view pairs both people with all of their group memberships, not only the admin
		// group.
		replacements.forEach(replacement ->{
			List<PersonGroupsView> personGroupsViews = new ArrayList<>();
			personGroupsViews.add(new PersonGroupsView(replacement.getReplacedForPerson(),
					userGroupService.getMembershipGroups(customer, replacement.getReplacedForPerson())));
			personGroupsViews.add(new PersonGroupsView(replacement.getReplacedByPerson(),
					userGroupService.getMembershipGroups(customer, replacement.getReplacedByPerson())));
			ReplacementView replacementView = new ReplacementView(replacement, personGroupsViews);
			replacementViews.add(replacementView);
		});
		return new NCheckResponse<List<ReplacementView>>(replacementViews, NCheckResponseStatus.SUCCESS,
				"Replacements get is ok");
	}

	@Override
	public NCheckResponse<List<AdditionalEmployeeView>> getAdditionalEmployees(Date start, Date end,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Set<Person> adminGroupMembers = userGroupService.getGroupMembers(customer, oAuth2UserService.getOAuth2GroupAdmin(auth).getAdminGroup());
		// Keeps only entries whose additional person is in the member set.
		List<AdditionalEmployee> additionalEmployees = taskService.getAdditionalEmployees(customer, start, end).stream().filter(additionalEmployee -> {
			return adminGroupMembers.contains(additionalEmployee.getAdditionalPerson());
		}).collect(Collectors.toList());

		List<AdditionalEmployeeView> additionalEmployeeViews = new ArrayList<>();
		additionalEmployees.forEach(additionalEmployee ->{
			// Each kept entry carries all of the additional person's memberships.
			AdditionalEmployeeView additionalEmployeeView = new AdditionalEmployeeView(additionalEmployee,
					userGroupService.getMembershipGroups(customer, additionalEmployee.getAdditionalPerson()));
			additionalEmployeeViews.add(additionalEmployeeView);
		});
		return new NCheckResponse<List<AdditionalEmployeeView>>(additionalEmployeeViews, NCheckResponseStatus.SUCCESS,
				"Additional employees get is ok");
	}

	@Override
	public NCheckResponse<LeaveAndMissionView> getLeaveAndMissions(Date start, Date end,
			boolean include_rejected, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		Set<Person> adminGroupMembers = userGroupService.getGroupMembers(customer, oAuth2UserService.getOAuth2GroupAdmin(auth).getAdminGroup());
		// Assembles four lists for the range: customer holidays, not filtered by group, and
		// leaves, replacements and additional employees, each filtered to admin-group members with
		// the member set loaded above.
		List<Holiday> holidays = taskService.getHolidays(customer, start, end);
		// include_rejected is passed to the service; only leaves whose person is a member survive
		// the filter.
		List<LeaveAndMission> leaves = taskService.getLeaves(customer, start, end, include_rejected).stream()
				.filter(leave -> {
					return adminGroupMembers.contains(leave.getPerson());				
				})
				.collect(Collectors.toList());

		List<LeaveView> leaveViews = new ArrayList<>();
		leaves.forEach(leaveAndMission ->{
			LeaveView leaveView= new LeaveView(leaveAndMission, userGroupService.getMembershipGroups(customer, leaveAndMission.getPerson()));
			leaveViews.add(leaveView);
		});

		// Same replacement filtering and view building as getReplacements.
		List<Replacement> replacements = taskService.getReplacements(customer, start, end);

		//filter valid replacements
		Iterator<Replacement> iterator = replacements.iterator();		
		while (iterator.hasNext()) {
			Replacement replacement = iterator.next();
			Set<Person> existingPersons = new HashSet<>(Arrays.asList(replacement.getReplacedForPerson(), replacement.getReplacedByPerson()));
			existingPersons.removeAll(Collections.singleton(null));
			if(!adminGroupMembers.containsAll(existingPersons)) {
				iterator.remove();
			}
		}

		List<ReplacementView> replacementViews = new ArrayList<>();
		replacements.forEach(replacement ->{
			List<PersonGroupsView> personGroupsViews = new ArrayList<>();
			personGroupsViews.add(new PersonGroupsView(replacement.getReplacedForPerson(),
					userGroupService.getMembershipGroups(customer, replacement.getReplacedForPerson())));
			personGroupsViews.add(new PersonGroupsView(replacement.getReplacedByPerson(),
					userGroupService.getMembershipGroups(customer, replacement.getReplacedByPerson())));
			ReplacementView replacementView = new ReplacementView(replacement, personGroupsViews);
			replacementViews.add(replacementView);
		});

		// Same additional-employee filtering as getAdditionalEmployees.
		List<AdditionalEmployee> additionalEmployees = taskService.getAdditionalEmployees(customer, start, end).stream().filter(additionalEmployee -> {
			return adminGroupMembers.contains(additionalEmployee.getAdditionalPerson());
		}).collect(Collectors.toList());

		List<AdditionalEmployeeView> additionalEmployeeViews = new ArrayList<>();
		additionalEmployees.forEach(additionalEmployee ->{
			AdditionalEmployeeView additionalEmployeeView = new AdditionalEmployeeView(additionalEmployee,
					userGroupService.getMembershipGroups(customer, additionalEmployee.getAdditionalPerson()));
			additionalEmployeeViews.add(additionalEmployeeView);
		});
		return new NCheckResponse<LeaveAndMissionView>(
				new LeaveAndMissionView(holidays, leaveViews, replacementViews, additionalEmployeeViews),
				NCheckResponseStatus.SUCCESS, "Leave and mission get is ok");
	}

	@Override
	public NCheckResponse<PersonLeaveEntitlement> updateLeaveEntitlement(Person existingPerson,
			CustomerLeaveType existingLeaveType, long entitlement, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The entitlement is updated only for a member; leave type and amount go to the delegate
		// unchanged.
		if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<PersonLeaveEntitlement>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP,
					"Invalid user.");
		}
		return employeeAdminhandler.updateLeaveEntitlement(existingPerson, existingLeaveType, entitlement, auth);
	}

	@Override
	public NCheckResponse<PersonLeaveEntitlement> deleteLeaveEntitlement(PersonLeaveEntitlement existingLeaveEntitlement,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The leave entitlement and leave methods answer USER_NOT_AVAILABLE, rather than
		// USER_NOT_FOUND_IN_GROUP, when the person is outside the group.
		if(!personBelongsThisGroup(existingLeaveEntitlement.getPerson(), adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the person ID");
		}
		return employeeAdminhandler.deleteLeaveEntitlement(existingLeaveEntitlement, auth);
	}

	@Override
	public NCheckResponse<List<PersonLeaveEntitlementView>> getLeaveEntitlements(Customer customer, Person person,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Only the person is tested against the group; the customer argument is passed on as
		// given.
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the person ID");
		}
		return employeeAdminhandler.getLeaveEntitlements(customer, person, auth);
	}

	@Override
	public NCheckResponse<List<LeaveView>> getLeaves(Customer customer, Person existingPerson,
			UserGroup existingGroup, Date start, Date end, boolean includeRejected, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		List<LeaveAndMission> leaves;
		// With a person filter the person must be a member and the query runs with no group;
		// without one it runs for the admin group with no person.
		if (existingPerson != null) {
			if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())){
				return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
			}
			leaves = taskService.getLeaves(customer, existingPerson, null, start, end, includeRejected);
		} else {
			leaves = taskService.getLeaves(customer, null, adminGroup.getAdminGroup(), start, end, includeRejected);
		}
		List<LeaveView> leaveViews = new ArrayList<>();
		// Each leave is returned with all of its person's group memberships.
		leaves.forEach(leaveAndMission ->{
			LeaveView leaveView= new LeaveView(leaveAndMission, userGroupService.getMembershipGroups(customer, leaveAndMission.getPerson()));
			leaveViews.add(leaveView);
		});

		return new NCheckResponse<List<LeaveView>>(leaveViews, NCheckResponseStatus.SUCCESS, "Leaves get is ok");
	}

	@Override
	public NCheckResponse<LeaveAndMission> addLeave(Person person, Date startDate, Date endDate,
			CustomerLeaveType leaveType, LeaveAndMission.ApprovalStatus approvalStatus, LeaveAndMission.LeavePolicy leavePolicy, String requestReason,
			String approveReason, Date requestedStartDate, Date requestedEndDate, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// A leave can be added only for a member; the dates, type, status, policy and reasons go
		// to the delegate unchanged.
		if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the person ID");
		}
		return employeeAdminhandler.addLeave(person, startDate, endDate, leaveType, approvalStatus, leavePolicy, requestReason,
				approveReason, requestedStartDate, requestedEndDate, auth);
	}

	@Override
	public NCheckResponse<LeaveAndMission> updateLeave(LeaveAndMission existingLeave, Date startDate, Date endDate,
			CustomerLeaveType leaveType, LeaveAndMission.ApprovalStatus approvalStatus, LeaveAndMission.LeavePolicy leavePolicy, String requestReason,
			String approveReason, Date requestedStartDate, Date requestedEndDate, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Membership is judged on the person already on the leave record.
		if(!personBelongsThisGroup(existingLeave.getPerson(), adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the person ID");
		}
		return employeeAdminhandler.updateLeave(existingLeave, startDate, endDate, leaveType, approvalStatus,
				leavePolicy, requestReason, approveReason, requestedStartDate, requestedEndDate, auth);
	}

	@Override
	public NCheckResponse<LeaveAndMission> deleteLeave(LeaveAndMission leave, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Deletion also follows the leave's own person.
		if(!personBelongsThisGroup(leave.getPerson(), adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the person ID");
		}
		return employeeAdminhandler.deleteLeave(leave, auth);
	}

	@Override
	public NCheckResponse<List<LeaveAndHolidayView>> getLeavesAndHolidays(Date date, Person existingPerson,
			UserGroup existingGroup, Authentication auth) {		
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Start comes from DateUtil.getMonthStart applied to the date and 1, and end is one month
		// later; DateUtil.getDateRange expands the span into the set of dates iterated below.
		Date start = DateUtil.getMonthStart(date, 1);
		Date end = DateUtil.addMonths(start, 1);

		Set<Date> datesInRange = DateUtil.getDateRange(start, end);
		List<LeaveAndHolidayView> leaveAndHolidayViews = new ArrayList<>();
		// One view per date, each costing two service calls: a leave count for the admin group
		// with existingPerson as passed, and a holiday lookup with the same date as start and end.
		// A range of 31 dates makes 62 calls.
		for (Date d : datesInRange) {
			leaveAndHolidayViews.add(new LeaveAndHolidayView(d,
					taskService.getLeaveCountForDay(customer, existingPerson, adminGroup.getAdminGroup(), d),
					taskService.getHolidays(customer, d, d)));
		}		
		return new NCheckResponse<List<LeaveAndHolidayView>>(leaveAndHolidayViews, NCheckResponseStatus.SUCCESS,
				"Leave and holiday get is ok");
	}

	@Override
	public NCheckResponse<Replacement> addReplacement(Task task, Date date, Person replacedForPerson,
			Person replacedByPerson, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Both sides of a new replacement must be members, each with its own message naming the
		// side that failed; a null person on either side fails the helper.
		if(!personBelongsThisGroup(replacedForPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the  replaced for person ID");
		}
		if(!personBelongsThisGroup(replacedByPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the replaced by person ID");
		}
		return employeeAdminhandler.addReplacement(task, date, replacedForPerson, replacedByPerson, auth);
	}

	@Override
	public NCheckResponse<Replacement> deleteReplacement(Replacement replacement, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Deletion requires both sides to be non-null members, which is stricter than the
		// listings, where a missing side is ignored.
		if(!personBelongsThisGroup(replacement.getReplacedForPerson(), adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the  replaced for person ID");
		}
		if(!personBelongsThisGroup(replacement.getReplacedByPerson(), adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the replaced by person ID");
		}
		return employeeAdminhandler.deleteReplacement(replacement, auth);
	}

	@Override
	public NCheckResponse<AdditionalEmployee> addAdditionalEmployee(Task task, Date date, Person additionalPerson,
			RosterItem rosterItem, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The additional person must be a member before the delegate records them for the task and
		// date.
		if(!personBelongsThisGroup(additionalPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the  additional person ID");
		}
		return employeeAdminhandler.addAdditionalEmployee(task, date, additionalPerson, rosterItem, auth);
	}

	@Override
	public NCheckResponse<AdditionalEmployee> deleteAdditionalEmployee(AdditionalEmployee additionalEmployee,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Deletion is judged on the additional person stored on the record.
		if(!personBelongsThisGroup(additionalEmployee.getAdditionalPerson(), adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the  additional person ID");
		}
		return employeeAdminhandler.deleteAdditionalEmployee(additionalEmployee, auth);
	}

	/**
	 * Holiday, recurring holiday, report schedule, visit appointment and appointment trend
	 * operations from here through getAppointmentTrendReport are refused for group admins.
	 */
	@Override
	public NCheckResponse<Holiday> addHoliday(Date date, String description, Authentication auth) {
		return new NCheckResponse<Holiday>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<Holiday> deleteHoliday(Holiday holiday, Authentication auth) {
		return new NCheckResponse<Holiday>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<HolidayConfiguration> updateRecurringHoliday(
			HolidayConfiguration existingHolidayConfiguration, HolidayConfiguration.RecurringType recurringType, Integer day, Integer month,
			String description, Date startDate, Date endDate, Authentication auth) {
		return new NCheckResponse<HolidayConfiguration>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<HolidayConfiguration> deleteHolidayConfiguration(
			HolidayConfiguration existingHolidayConfiguration, Authentication auth) {
		return new NCheckResponse<HolidayConfiguration>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}

	@Override
	public NCheckResponse<ReportScheduleView> createReportSchedule(ReportScheduleView scheduleView,
			Authentication auth) {
		return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Group admin not allowed to do this task");
	}

	@Override
	public NCheckResponse<ReportScheduleView> updateReportSchedule(ReportScheduleView scheduleView,
			ReportSchedule existingSchedule, Authentication auth) {
		return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Group admin not allowed to do this task");
	}

	@Override
	public NCheckResponse<ReportSchedule> deleteReportSchedule(ReportSchedule schedule, Authentication auth) {
		return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Group admin not allowed to do this task");
	}

	@Override
	public NCheckResponse<List<VisitAppointmentReportView>> getVisitAppointmentReport(Date on, Person visitor,
			VisitAppointment visitAppointment, Roster schedule, ReportType reportType, Authentication auth) {
		return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED);
	}

	@Override
	public NCheckResponse<PageData<AppointmentTrendView>> getAppointmentTrendReport(PageRequest pageRequest, Date start, Date end,
			WorkHourGroupType groupType, Roster schedule, Authentication auth) {
		return new NCheckResponse<PageData<AppointmentTrendView>>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}
	
	@Override
	public void exportUserList(Authentication auth, HttpServletResponse response) {	
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// Page 0 with Integer.MAX_VALUE as size asks for every matching person in a single page.
		PageRequest pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
		// Reuses getPersons with every filter null, so the filterBy path runs, limited to
		// non-deleted EMPLOYEE persons of the admin group.
		NCheckResponse<PageData<Person>> personsList = getPersons(pageRequest, null, null, null, null, null, null,false, Person.PersonType.EMPLOYEE, auth);
		List<Person> persons = new ArrayList<>();
		// Any non-SUCCESS answer leaves the list empty, and the CSV is written from that empty
		// list.
		if(personsList.getStatusCode() == NCheckResponseStatus.SUCCESS)
			persons = personsList.getReturnValue().getData();
		
		// Headers, including the attachment name userlist.csv and UTF-8 encoding, are set before
		// the writer is obtained.
		response.setHeader("Content-Type", "application/octet-stream; charset=UTF-8");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Disposition", "attachment; filename=\"userlist.csv\"");
		response.setCharacterEncoding("UTF-8");		
		try {
			// Each row's columns must stay in the same order as getHeaders: first name, last name,
			// employee code, email.
			CSVUtil.write(response.getWriter(), persons, new CSVUtil.CSVToConvertible<Person>() {

				@Override
				public List<String> parseToCSVStrings(Person obj) {
					List<String> parameters = new ArrayList<String>();
					parameters.add(obj.getFirstName());
					parameters.add(obj.getLastName());
					parameters.add(obj.getEmployeeCode());
					parameters.add(obj.getEmail());
					return parameters;
				}

				@Override
				public List<String> getHeaders() {
					List<String> parameters = new ArrayList<String>();
					parameters.add("First Name");
					parameters.add("Last Name");
					parameters.add("Employee Code");
					parameters.add("Email");
					return parameters;
				}
			});
		} catch (IOException e) {
			// Write failures are logged with the customer id and not rethrown.
			LoggerUtil.logError(TAG, "Cannot write to CSV, Customer: " + customer.getCustomerId(), e);
		}	
	}

	@Override
	public void exportData(Authentication auth, List<ImportDataType> dataTypes, HttpServletResponse response,
			String password, Person person, String eventlogsFrom, UserGroup userGroup) {
		// The export runs for the admin group; the userGroup argument is not passed on, and the
		// delegate receives the admin group in its place.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		employeeAdminhandler.exportData(auth, dataTypes, response, password, person, eventlogsFrom, adminGroup.getAdminGroup());		
	}

	@Override
	public NCheckResponse<Void> exportData(Authentication auth, List<ImportDataType> dataTypes, String password,
			Person person, String eventlogsFrom, UserGroup userGroup, String ftpHost, String ftpUsername,
			String ftpPassword, String ftpLocation) {
		// FTP overload: as with the streamed export, the admin group replaces the userGroup
		// argument.
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		
		return employeeAdminhandler.exportData(auth, dataTypes, password, person, eventlogsFrom, adminGroup.getAdminGroup(), ftpHost, ftpUsername, ftpPassword, ftpLocation);
	}
	
	/**
	 * Bulk user import through this call is refused; importMultipleData is the import route for
	 * group admins.
	 */
	@Override
	public NCheckResponse<List<Person>> importUserList(List<Person> users, Authentication auth) {
		return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Group admin not allowed to do this task");
	}

	@Override
	public NCheckResponse<List<TaskRosterItemView>> getRosterItemsByTask(Roster existingRoster, Task existingTask,
			Person existingPerson, UserGroup existingGroup, VisitJob job, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same filter checks as getRosterItems; the item selection below also matches it but with
		// a null date.
		if(existingGroup != null && !existingGroup.equals(adminGroup.getAdminGroup())) {
			return new NCheckResponse<List<TaskRosterItemView>>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid group id.");
		}else if(existingPerson != null && !personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<List<TaskRosterItemView>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "User not available.");
		}
		List<RosterItem> rosterItems;
		if(existingGroup == null && existingPerson == null){
			rosterItems = taskService.getAllRosterItems(adminGroup.getAdminGroup(),
					existingTask, existingRoster, job, null);
		}else{
			rosterItems = taskService.getAllRosterItems(customer, existingGroup, existingPerson,
					existingTask, existingRoster, job, null);
		}		
		// Groups items by their task. groupingBy gives no order guarantee, so the views are not in
		// roster-item order, and an item with a null task makes it throw.
		Map<Task, List<RosterItem>> taskToRosterItemsMap = rosterItems.stream().collect(Collectors.groupingBy(r -> r.getTask()));
		List<TaskRosterItemView> taskRosterItemViews = new ArrayList<TaskRosterItemView>();
		for(Map.Entry<Task, List<RosterItem>> entry : taskToRosterItemsMap.entrySet()) {
			TaskRosterItemView taskRosterItemView = new TaskRosterItemView(entry.getKey(), entry.getValue());
			taskRosterItemViews.add(taskRosterItemView);
		}
		return new NCheckResponse<List<TaskRosterItemView>>(taskRosterItemViews, NCheckResponseStatus.SUCCESS, "Roster item get is ok.");
	}

	@Override
	public NCheckResponse<Boolean> updatePersonCustomFile(Person existingPerson, String fieldName, byte[] file,
			Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Custom files are stored only for members; field name and bytes go to the delegate
		// unchanged.
		if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<Boolean>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}
		return employeeAdminhandler.updatePersonCustomFile(existingPerson, fieldName, file, auth);
	}

	@Override
	public void getPersonCustomFile(Person existingPerson, String fieldName, Authentication auth,
			HttpServletResponse response) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Returns without writing anything to the response when the person is not a member.
		if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return;
		}
		employeeAdminhandler.getPersonCustomFile(existingPerson, fieldName, auth, response);
	}

	@Override
	public void deletePersonCustomFile(Person existingPerson, String fieldName, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Returns without deleting anything when the person is not a member.
		if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return;
		}
		employeeAdminhandler.deletePersonCustomFile(existingPerson, fieldName, auth);
		
	}

	@Override
	public NCheckResponse<PageData<Peripheral>> getPeripherals(Device existingDevice, Authentication auth,
			PageRequest pageRequest) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Unlike the other device checks, a device with no assigned user must have the admin group
		// as its assigned group, so a device with neither user nor group is refused; a device with
		// a user is judged only by that user's membership.
		if(existingDevice.getAssignedUser()==null && !adminGroup.getAdminGroup().equals(existingDevice.getAssignedGroup())) {
			return new NCheckResponse<PageData<Peripheral>>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}else if(existingDevice.getAssignedUser()!=null && !personBelongsThisGroup(existingDevice.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<PageData<Peripheral>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}
		return employeeAdminhandler.getPeripherals(existingDevice, auth, pageRequest);
	}

	@Override
	public NCheckResponse<Peripheral> updatePeripheral(Peripheral existingPeripheral, String peripheralName,
			Boolean blocked, IdDataSubType peripheralType, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Ownership is judged on the peripheral's device with the usual rule, where a device with
		// neither assignment passes.
		Device existingDevice = existingPeripheral.getDevice();
		if(existingDevice.getAssignedGroup() != null && !adminGroup.getAdminGroup().equals(existingDevice.getAssignedGroup())) {
			return new NCheckResponse<Peripheral>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Check the group id");
		}else if(existingDevice.getAssignedUser()!=null && !personBelongsThisGroup(existingDevice.getAssignedUser(), adminGroup.getAdminGroup())) {
			return new NCheckResponse<Peripheral>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}
		return employeeAdminhandler.updatePeripheral(existingPeripheral, peripheralName, blocked, peripheralType, auth);
	}

	@Override
	public NCheckResponse<Object> importMultipleData(Authentication auth, UserGroup importUsersToGroup,
			List<ImportDataType> datatypes, MultipartFile uploadfile, String password, boolean invite,
			boolean sendToken) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The admin group is passed to the delegate in place of importUsersToGroup.
		return employeeAdminhandler.importMultipleData(auth, adminGroup.getAdminGroup(), datatypes, uploadfile, password, invite, sendToken);
	}

	@Override
	public NCheckResponse<Object> importMultipleData(Authentication auth, UserGroup importUsersToGroup,
			List<ImportDataType> importDataTypes, String password, String ftpHost, String ftpUsername,
			String ftpPassword, String ftpLocation, boolean invite, boolean sendToken) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// FTP overload: the admin group again replaces importUsersToGroup.
		return employeeAdminhandler.importMultipleData(auth, adminGroup.getAdminGroup(), importDataTypes, password, ftpHost, ftpUsername, ftpPassword, ftpLocation, invite, sendToken);
	}
	
	@Override
	public NCheckResponse<OverTimeView> approveOvertime(Date eventDate, Person existingPerson, Task existingTask,
			long maxOt, Eventlog.MaxOTStatus maxOtStatus, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Overtime can be approved only for a member; the task, cap and status go to the delegate
		// unchanged.
		if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<OverTimeView>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}
		return employeeAdminhandler.approveOvertime(eventDate, existingPerson, existingTask, maxOt, maxOtStatus, auth);
	}

	@Override
	public NCheckResponse<PageData<OverTimeView>> getOverTimeView(PageRequest pageRequest, Date from, Date to, Person person,
			UserGroup group, Task task, boolean default_shift, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Person then group are checked in an else-if chain, and the delegate receives the admin
		// group.
		if(person!=null && !personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		} else if(group != null && !group.equals(adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the group ID");
		}
		return employeeAdminhandler.getOverTimeView(pageRequest, from, to, person, adminGroup.getAdminGroup(), task, default_shift, auth);
	}

	@Override
	public NCheckResponse<List<ErrorEventLogView>> getOverTimeViewCount(Date onDate, Person person, UserGroup group, Task task, boolean defaultShift, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// Same person and group checks as getOverTimeView before the per-day counts are requested.
		if(person!=null && !personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
			return new NCheckResponse<List<ErrorEventLogView>>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Check the person ID");
		} else if(group != null && !group.equals(adminGroup.getAdminGroup())){
			return new NCheckResponse<List<ErrorEventLogView>>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the group ID");
		}
		return employeeAdminhandler.getOverTimeViewCount(onDate, person, adminGroup.getAdminGroup(), task, defaultShift, auth);
	}
	
	@Override
	public NCheckResponse<UserGroup> getPrimaryGroup(Person existingPerson, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// The primary group is looked up by the delegate only for members.
		if(!personBelongsThisGroup(existingPerson, adminGroup.getAdminGroup())) {
			return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
		}
		return employeeAdminhandler.getPrimaryGroup(existingPerson, auth);
	}
	
	@Override
	public NCheckResponse<Void> sendInvitationEmail(Authentication auth, List<Person> newUsers, boolean sendToken) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// All-or-nothing: one non-member in newUsers refuses the whole batch before the delegate
		// sends anything; an empty list passes straight through.
		for(Person person : newUsers) {
			if(!personBelongsThisGroup(person, adminGroup.getAdminGroup())) {
				return new NCheckResponse<Void>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "Invalid user.");
			}
		}
		return employeeAdminhandler.sendInvitationEmail(auth, newUsers, sendToken);
	}

	@Override
	public NCheckResponse<String> syncQuickbookEventlogs(Date from, Date to, UserGroup group, Authentication auth) {
		AdminGroup adminGroup = oAuth2UserService.getOAuth2GroupAdmin(auth);
		// A null group means the admin group, which is what the delegate syncs.
		if(group !=null && !group.equals(adminGroup.getAdminGroup())){
			return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE,"Check the group ID : " + group.getGroupId());
		}
		return employeeAdminhandler.syncQuickbookEventlogs(from, to, adminGroup.getAdminGroup(), auth);
	}

	/**
	 * QuickBooks person sync and employee listing, customer job access and visit job custom data,
	 * from here to the end of the class, are refused for group admins.
	 */
	@Override
	public NCheckResponse<QuickbookEmployeeSyncStatus> syncQuickbookPersons(List<QuickbookSyncEmployee> employees, Authentication auth) {
		return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED);
	}

	@Override
	public NCheckResponse<PageData<QuickbookSyncEmployee>> getQuickbookEmployees(PageRequest pageRequest, Date from, Date to, boolean generateEmpCode,
			 boolean overrideEmpCode, boolean overrideEmail, Authentication auth) {		
		return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED);
	}

	@Override
	public NCheckResponse<CustomerJob> getCustomerJob(CustomerJob customerJob,
			Authentication auth) {		
		return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED);
	}

	@Override
	public NCheckResponse<PageData<CustomerJob>> getCustomerJobs(CustomerJob.CustomerJobType jobType, PageRequest pageRequest, Authentication auth) {
		return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED);
	}

	@Override
	public NCheckResponse<JsonNode> getCustomerJobData(CustomerJob customerJob,
			Authentication auth) {
		return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED);
	}

	@Override
	public NCheckResponse<Boolean> cancelJob(CustomerJob customerJob, Authentication auth) {
		return new NCheckResponse<>(NCheckResponseStatus.OPERATION_NOT_ALLOWED);
	}

	@Override
	public NCheckResponse<CustomData> setCustomData(VisitJob visitJob, String data, Authentication auth) {
		return new NCheckResponse<>(null,NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Not allowed to use this api");
	}
}
