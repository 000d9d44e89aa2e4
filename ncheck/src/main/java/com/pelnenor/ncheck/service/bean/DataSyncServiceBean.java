/*
 * Imports one customer's records into the store: people, logins, groups, shifts, rosters, leaves,
 * visits, devices, settings, event logs and binary files. Most single-item methods match an
 * incoming object against stored rows by a natural key, such as a system id, employee code, name
 * or code, and then either update the match or insert the object with its id cleared. Those
 * methods resolve references depth-first by calling the other sync methods, so a referenced row is
 * saved before its owner. List methods mostly branch on SyncType: RESTORE only looks references up
 * and saves in bulk, while other types delegate to the per-item upsert. Event logs arrive as
 * check-in/check-out pair views and are either built in bulk or matched against stored events
 * through EventService, and binary payloads end up as FileData rows or go through FileDataService.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.ExcludedLeaveDay;
import com.pelnenor.ncheck.bo.FileData;
import com.pelnenor.ncheck.bo.FileDataDirectory;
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
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.bo.visit.VisitorEnrollStatus;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.component.LogExecutionTime;
import com.pelnenor.ncheck.repository.AdminGroupRepository;
import com.pelnenor.ncheck.repository.AuthenticationDataRepository;
import com.pelnenor.ncheck.repository.CustomDataRepository;
import com.pelnenor.ncheck.repository.CustomerLeaveTypeRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.CustomerSettingsRepository;
import com.pelnenor.ncheck.repository.DesignationRepository;
import com.pelnenor.ncheck.repository.DeviceRepository;
import com.pelnenor.ncheck.repository.EventIdDataRepository;
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.ExcludedLeaveDayRepository;
import com.pelnenor.ncheck.repository.FileDataRepository;
import com.pelnenor.ncheck.repository.HolidayConfigurationRepository;
import com.pelnenor.ncheck.repository.HolidayRepository;
import com.pelnenor.ncheck.repository.LeaveAndMissionRepository;
import com.pelnenor.ncheck.repository.LicenseRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.PeripheralConfigurationRepository;
import com.pelnenor.ncheck.repository.PeripheralRepository;
import com.pelnenor.ncheck.repository.PersonLeaveEntitlementRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.PhysicalLocationRepository;
import com.pelnenor.ncheck.repository.RestrictedLocationRepository;
import com.pelnenor.ncheck.repository.RosterItemPersonGroupRepository;
import com.pelnenor.ncheck.repository.RosterItemRepository;
import com.pelnenor.ncheck.repository.RosterRepository;
import com.pelnenor.ncheck.repository.TaskRepository;
import com.pelnenor.ncheck.repository.UserGroupMembershipRepository;
import com.pelnenor.ncheck.repository.UserGroupRepository;
import com.pelnenor.ncheck.repository.VisitAppointmentRepository;
import com.pelnenor.ncheck.repository.VisitEnrollStatusRepository;
import com.pelnenor.ncheck.repository.VisitRepository;
import com.pelnenor.ncheck.repository.VisitScheduleConfigRepository;
import com.pelnenor.ncheck.repository.VisitorJobRepository;
import com.pelnenor.ncheck.repository.VisitorPassRepository;
import com.pelnenor.ncheck.repository.specs.VisitJobSpecs;
import com.pelnenor.ncheck.service.DataSyncService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.util.CryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only state is the injected collaborators. RESTORE branches look referenced
 * rows up without creating them, so persons, groups, tasks, rosters, locations and leave types
 * must already be stored before the records that point at them are restored.
 */
@Service
public class DataSyncServiceBean implements DataSyncService {

	private static final Logger LOGGER = LogManager.getLogger(DataSyncServiceBean.class);

	/**
	 * Chooses the code path. RESTORE selects the bulk lookup-and-saveAll branches, and several
	 * list methods do nothing for any other type. MIGRATE shares that bulk branch only in
	 * syncAuthData. OFFLINE_SYNC marks newly created events as offline in updateEventPairView.
	 * IMPORT is what syncExcludedLeaveDay passes to syncLeave, and ANY is what internal callers
	 * pass when they only need the per-item upsert.
	 */
	public enum SyncType {
		MIGRATE, RESTORE, IMPORT, OFFLINE_SYNC, ANY
	}

	/**
	 * Each repository's finder name spells out the natural key that the methods below use to match
	 * an incoming object against a stored row.
	 */
	@Autowired
	private CustomerRepository customerRepository;
	@Autowired
	private OAuth2UserRepository oauth2UserRepository;
	@Autowired
	private DesignationRepository designationRepository;
	@Autowired
	private PersonRepository personRepository;
	@Autowired
	private UserGroupRepository userGroupRepository;
	@Autowired
	private UserGroupMembershipRepository userGroupMembershipRepository;
	@Autowired
	private AdminGroupRepository adminGroupRepository;
	@Autowired
	private AuthenticationDataRepository authenticationDataRepository;
	@Autowired
	private FileDataRepository fileDataRepository;
	@Autowired
	private TaskRepository taskRepository;
	@Autowired
	private PhysicalLocationRepository physicalLocationRepository;
	@Autowired
	private VisitorJobRepository visitorJobRepository;
	@Autowired
	private VisitRepository visitRepository;
	@Autowired
	private RosterRepository rosterRepository;
	@Autowired
	private VisitScheduleConfigRepository visitScheduleConfigRepository;
	@Autowired
	private RosterItemRepository rosterItemRepository;
	@Autowired
	private RosterItemPersonGroupRepository rosterItemPersonGroupRepository;
	@Autowired
	private VisitAppointmentRepository visitAppointmentRepository;
	@Autowired
	private VisitorPassRepository visitorPassRepository;
	@Autowired
	private VisitEnrollStatusRepository visitEnrollStatusRepository;
	@Autowired
	private HolidayRepository holidayRepository;
	@Autowired
	private LeaveAndMissionRepository leaveAndMissionRepository;
	@Autowired
	private ExcludedLeaveDayRepository excludedLeaveDayRepository;
	@Autowired
	private RestrictedLocationRepository restrictedLocationRepository;
	@Autowired
	private EventlogRepository eventlogRepository;
	@Autowired
	private CustomerSettingsRepository customerSettingsRepository;
	@Autowired
	private PeripheralConfigurationRepository peripheralConfigurationRepository;
	@Autowired
	private LicenseRepository licenseRepository;
	@Autowired
	private DeviceRepository deviceRepository;
	@Autowired
	private PeripheralRepository peripheralRepository;
	@Autowired
	private CustomerLeaveTypeRepository customerLeaveTypeRepository;
	@Autowired
	private PersonLeaveEntitlementRepository personLeaveEntitlementRepository;
	@Autowired
	private HolidayConfigurationRepository holidayConfigurationRepository;
	@Autowired
	private EventIdDataRepository eventIdDataRepository;
	@Autowired
	private CustomDataRepository customDataRepository;

	/**
	 * EventService finds and couples event logs, PersonService stores thumbnails, sends
	 * invitations and looks people up by employee code, and FileDataService stores bytes under a
	 * directory and data id.
	 */
	@Autowired
	private EventService eventService;
	@Autowired
	private PersonService personService;
	@Autowired
	private FileDataService fileDataService;

	/**
	 * Always inserts, because the id is cleared before saving, so identical content still produces
	 * a new CustomData row on each call. Devices, visit jobs and the roster item restore path
	 * attach custom data this way.
	 */
	public CustomData syncCustomData(CustomData customData) {
		customData.setCustomDataId(null);
		return customDataRepository.save(customData);
	}

	/**
	 * Looks a login up by username within the reseller and returns the stored row untouched when
	 * found, ignoring every incoming field. When nothing is found, it saves the given user only if
	 * that user carries a non-empty password; otherwise it returns null. Callers must therefore
	 * cope with a null login.
	 */
	@Override
	@Transactional
	public OAuth2User syncOAuth2User(OAuth2User user, Reseller reseller) {
		OAuth2User u = oauth2UserRepository.findByUsernameIgnoreCase(user.getUsername(), reseller);
		if (u == null) {
			if (user.getPassword() != null && !user.getPassword().isEmpty()) {
				u = oauth2UserRepository.save(user);
			} else {
				u = null;
			}
		}
		return u;
	}

	/**
	 * A null or empty list does nothing. Each user goes through the single-item upsert, and its
	 * results, including nulls, are discarded.
	 */
	@Override
	public void syncOAuth2User(List<OAuth2User> oAuth2Users, Reseller reseller) {
		if (oAuth2Users != null && !oAuth2Users.isEmpty()) {
			for (OAuth2User user : oAuth2Users) {
				syncOAuth2User(user, reseller);
			}
		}
	}

	/**
	 * Upserts a customer found by exact name. An admin login is ensured first: when the customer
	 * has none, a new login named "admin" under the customer's reseller is attached. When the
	 * admin's password is blank, a password from CryptoUtil is set through setEncryptedPassword.
	 */
	@Override
	public Customer syncCustomer(Customer customer) {
		OAuth2User adminLogin = customer.getAdmin();
		if (adminLogin == null) {
			adminLogin = new OAuth2User();
			adminLogin.setDomainReseller(customer.getReseller());
			adminLogin.setUsername("admin");
			customer.setAdmin(adminLogin);
		}
		String adminPwd = adminLogin.getPassword();
		if (adminPwd == null || adminPwd.length() == 0) {
			adminLogin.setEncryptedPassword(CryptoUtil.getPassword());
		}
		// Existing customer: the admin is synced and attached only when the stored row has none,
		// so a stored admin is never replaced. Name, company, address, phone and email fields are
		// then overwritten from the incoming object.
		Customer c = customerRepository.findByName(customer.getName());
		if (c != null) {
			if (c.getAdmin() == null && customer.getAdmin() != null) {
				c.setAdmin(syncOAuth2User(customer.getAdmin(), customer.getReseller()));
			}
			c.setName(customer.getName());
			c.setCompany(customer.getCompany());
			c.setAddress1(customer.getAddress1());
			c.setAddress2(customer.getAddress2());
			c.setCity(customer.getCity());
			c.setCountry(customer.getCountry());
			c.setStateProvinceRegion(customer.getStateProvinceRegion());
			c.setZipOrPostalCode(customer.getZipOrPostalCode());
			c.setPhoneNo(customer.getPhoneNo());
			c.setMobileno(customer.getMobileno());
			c.setEmail(customer.getEmail());
			c = customerRepository.save(c);
		} else {
			// New customer: the admin login is synced first and the customer is saved with it. The
			// login is then saved again pointing back at the saved customer, because the customer
			// id exists only after the customer save.
			OAuth2User admin = syncOAuth2User(customer.getAdmin(), customer.getReseller());
			customer.setAdmin(admin);
			c = customerRepository.save(customer);
			admin.setCustomer(c);
			oauth2UserRepository.save(admin);
		}
		return c;
	}

	/**
	 * Upserts each designation in list order; the list is iterated without a null check.
	 */
	@Override
	public void syncDesignation(Customer customer, List<Designation> designations) {
		for (Designation designation : designations) {
			syncDesignation(customer, designation);
		}
	}

	/**
	 * Matches by customer and designation name. A match gets name and description copied;
	 * otherwise the incoming object is inserted with its id cleared. The customer is set on the
	 * incoming object first so that a new row belongs to this customer.
	 */
	@Override
	public Designation syncDesignation(Customer customer, Designation designation) {
		designation.setCustomer(customer);
		Designation d = designationRepository.findByCustomerAndDesignationName(customer, designation.getDesignationName());
		if (d == null) {
			d = designation;
			d.setDesignationId(null);
		} else {
			d.setDesignationName(designation.getDesignationName());
			d.setDescription(designation.getDescription());
		}
		return designationRepository.save(d);
	}

	/**
	 * Upserts one person together with its login and designation. A non-empty email becomes the
	 * login username: an existing login for that email is reused, otherwise a login with a
	 * generated password is created and that password is kept for the invitation. The row is
	 * matched by system id unless the system id is missing or duplicateEmployeeCode is set. In
	 * that case it is matched by employee code among non-deleted persons and inherits the match's
	 * system id, or gets a fresh random ten-character one.
	 */
	@Override
	public Person syncPerson(Customer customer, Person person, SyncType syncType, boolean invite, boolean sendToken,
			boolean duplicateEmployeeCode) {
		boolean newUser = false;
		boolean newPerson = false;
		String newPassword = null;
		person.setCustomer(customer);
		String personEmail = person.getEmail();
		// With an empty or missing email, any login already attached to the incoming person is
		// kept and resolved in the next step.
		if (personEmail != null && !personEmail.isEmpty()) {
			OAuth2User user = oauth2UserRepository.findByUsernameIgnoreCase(personEmail, customer.getReseller());
			if (user == null) {
				user = new OAuth2User();
				user.setDomainReseller(customer.getReseller());
				user.setUsername(personEmail);
				newPassword = CryptoUtil.getPassword();
				user.setEncryptedPassword(newPassword);
				user = oauth2UserRepository.save(user);
				newUser = true;
			}
			person.setUser(user);
		}
		// Resolves the attached login through syncOAuth2User. A login just created above is found
		// again as the saved row. A passed-in login that is not stored and has no password comes
		// back null, leaving the person without a user.
		if (person.getUser() != null) {
			OAuth2User u = syncOAuth2User(person.getUser(), customer.getReseller());
			person.setUser(u);
		}
		if (person.getDesignation() != null) {
			Designation d = syncDesignation(customer, person.getDesignation());
			person.setDesignation(d);
		}
		Person p;
		// Example: an incoming person with employee code E7 and no system id, and a stored
		// non-deleted E7 with system id ABC. The code lookup finds the stored row, the incoming
		// person is given ABC, and the update below writes ABC back, so the stored id survives.
		if (person.getSystemId() != null && !duplicateEmployeeCode) {
			p = personRepository.findBySystemIdAndCustomer(person.getSystemId(), customer);
		} else {
			p = personRepository.findByEmployeeCodeAndCustomerAndDeleted(person.getEmployeeCode(), customer, false);
			person.setSystemId(p != null && p.getSystemId() != null ? p.getSystemId() : CryptoUtil.getRandomAlphaNumericString(10));
		}
		// A new person is inserted from the incoming object with its id cleared. An existing one
		// has every listed field overwritten, including blocked, deleted, thumbnail and
		// designation, so null values in the incoming object clear stored ones.
		if (p == null) {
			p = person;
			p.setPersonId(null);
			newPerson = true;
		} else {
			p.setFirstName(person.getFirstName());
			p.setLastName(person.getLastName());
			p.setEmployeeCode(person.getEmployeeCode());
			p.setAddress1(person.getAddress1());
			p.setAddress2(person.getAddress2());
			p.setPrimaryTelephone(person.getPrimaryTelephone());
			p.setStateProvinceRegion(person.getStateProvinceRegion());
			p.setCountry(person.getCountry());
			p.setCity(person.getCity());
			p.setZipOrPostalCode(person.getZipOrPostalCode());
			p.setBlocked(person.isBlocked());
			p.setSystemId(person.getSystemId());
			p.setDeleted(person.isDeleted());
			p.setDeletedAt(person.getDeletedAt());
			p.setBarCode(person.getBarCode());
			p.setCardNumber(person.getCardNumber());
			p.setEmail(person.getEmail());
			p.setPersonRole(person.getPersonRole());
			p.setRfid(person.getRfid());
			p.setUsePassword(person.getUsePassword());
			p.setThumbnail(person.getThumbnail());
			p.setDesignation(person.getDesignation());
		}
		p = personRepository.save(p);
		// Non-empty thumbnails are handed to PersonService after the save, once the person row
		// exists.
		if (p.getThumbnail() != null && p.getThumbnail().length > 0) {
			personService.updatePersonThumbnail(p, p.getThumbnail());
		}
		// An invitation is sent only when this call created both the login and the person, because
		// only then is the generated password known here.
		if (invite && newUser && newPerson) {
			personService.sendInvitation(p, customer, newPassword, sendToken);
		}
		return p;
	}

	/**
	 * Same upsert as the overload above, with two differences. A new login gets a seven-character
	 * random alphanumeric password. On update, address lines, telephone, region, country, city,
	 * postal code, bar code, rfid and designation are copied only when their column name appears
	 * in updateColumns. Example: with updateColumns {"city"} the city changes but the stored
	 * address1 stays. Name, employee code, person type, flags, system id, card number, email,
	 * role, password use and thumbnail are always copied.
	 */
	@Override
	public Person syncPerson(Customer customer, Person person, SyncType syncType, boolean invite, boolean sendToken,
			boolean duplicateEmployeeCode, Set<String> updateColumns) {
		boolean newUser = false;
		boolean newPerson = false;
		String newPassword = null;
		person.setCustomer(customer);
		String personEmail = person.getEmail();
		if (personEmail != null && !personEmail.isEmpty()) {
			OAuth2User user = oauth2UserRepository.findByUsernameIgnoreCase(personEmail, customer.getReseller());
			if (user == null) {
				user = new OAuth2User();
				user.setDomainReseller(customer.getReseller());
				user.setUsername(personEmail);
				newPassword = CryptoUtil.getRandomAlphaNumericString(7);
				user.setEncryptedPassword(newPassword);
				user = oauth2UserRepository.save(user);
				newUser = true;
			}
			person.setUser(user);
		}
		if (person.getUser() != null) {
			OAuth2User u = syncOAuth2User(person.getUser(), customer.getReseller());
			person.setUser(u);
		}
		// The designation is synced only when its column is imported, so an unimported designation
		// neither creates nor renames a stored one.
		if (person.getDesignation() != null && updateColumns.contains("designationName")) {
			Designation d = syncDesignation(customer, person.getDesignation());
			person.setDesignation(d);
		}
		Person p;
		if (person.getSystemId() != null && !duplicateEmployeeCode) {
			p = personRepository.findBySystemIdAndCustomer(person.getSystemId(), customer);
		} else {
			p = personRepository.findByEmployeeCodeAndCustomerAndDeleted(person.getEmployeeCode(), customer, false);
			person.setSystemId(p != null && p.getSystemId() != null ? p.getSystemId() : CryptoUtil.getRandomAlphaNumericString(10));
		}
		if (p == null) {
			p = person;
			p.setPersonId(null);
			newPerson = true;
		} else {
			p.setPersonType(person.getPersonType());
			p.setFirstName(person.getFirstName());
			p.setLastName(person.getLastName());
			p.setEmployeeCode(person.getEmployeeCode());
			if (updateColumns.contains("address1"))
				p.setAddress1(person.getAddress1());
			if (updateColumns.contains("address2"))
				p.setAddress2(person.getAddress2());
			if (updateColumns.contains("primaryTelephone"))
				p.setPrimaryTelephone(person.getPrimaryTelephone());
			if (updateColumns.contains("stateProvinceRegion"))
				p.setStateProvinceRegion(person.getStateProvinceRegion());
			if (updateColumns.contains("country"))
				p.setCountry(person.getCountry());
			if (updateColumns.contains("city"))
				p.setCity(person.getCity());
			if (updateColumns.contains("zipOrPostalCode"))
				p.setZipOrPostalCode(person.getZipOrPostalCode());
			p.setBlocked(person.isBlocked());
			p.setSystemId(person.getSystemId());
			p.setDeleted(person.isDeleted());
			p.setDeletedAt(person.getDeletedAt());
			if (updateColumns.contains("barCode")) {
				p.setBarCode(person.getBarCode());
			}
			p.setCardNumber(person.getCardNumber());
			p.setEmail(person.getEmail());
			p.setPersonRole(person.getPersonRole());
			if (updateColumns.contains("rfid"))
				p.setRfid(person.getRfid());
			p.setUsePassword(person.getUsePassword());
			p.setThumbnail(person.getThumbnail());
			if (updateColumns.contains("designationName"))
				p.setDesignation(person.getDesignation());
		}
		p = personRepository.save(p);
		if (p.getThumbnail() != null && p.getThumbnail().length > 0) {
			personService.updatePersonThumbnail(p, p.getThumbnail());
		}
		if (invite && newUser && newPerson) {
			personService.sendInvitation(p, customer, newPassword, sendToken);
		}
		return p;
	}

	/**
	 * RESTORE resolves each person's login by username and designation by name without creating
	 * either, so unmatched references become null. It then saves all persons in one call and
	 * writes thumbnails to the profile-image directory, keyed by person id. Other types upsert
	 * each person without invitations.
	 */
	@Override
	@Transactional
	public void syncPerson(Customer customer, List<Person> people, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (Person person : people) {
				person.setCustomer(customer);
				if (person.getUser() != null) {
					OAuth2User u = oauth2UserRepository.findByUsernameIgnoreCase(person.getUser().getUsername(),
							customer.getReseller());
					person.setUser(u);
				}
				if (person.getDesignation() != null) {
					Designation d = designationRepository.findByCustomerAndDesignationName(customer,
							person.getDesignation().getDesignationName());
					person.setDesignation(d);
				}
			}
			personRepository.saveAll(people);
			// Thumbnails are stored only after saveAll, because the file key is the person id read
			// from each person after the save.
			for (Person p : people) {
				if (p.getThumbnail() != null) {
					fileDataService.saveFile(customer, FileDataDirectory.PERSON_PROFILE_IMAGE,
							String.valueOf(p.getPersonId()), p.getThumbnail());
				}
			}
		} else {
			for (Person person : people) {
				syncPerson(customer, person, syncType, false, false, false);
			}
		}
	}

	/**
	 * Upserts a group matched by group code among groups without a deleted date; the manager is
	 * synced as a person first. The manager is applied only when updateColumns contains "manager".
	 * A present manager gets a read-write AdminGroup link if none exists and becomes the group's
	 * manager, while an absent manager clears it. Without that column the stored manager is kept
	 * and a warning is logged.
	 */
	@Override
	public UserGroup syncUserGroup(Customer customer, UserGroup userGroup, SyncType syncType, Set<String> updateColumns) {
		userGroup.setCustomer(customer);
		Person m = userGroup.getManager();
		if (m != null) {
			m = syncPerson(customer, m, syncType, false, false, false);
		}
		UserGroup ug = userGroupRepository.findByGroupCodeAndCustomerAndDeletedDateIsNull(userGroup.getGroupCode(),
				customer);
		if (ug == null) {
			ug = userGroup;
			ug.setGroupId(null);
		} else {
			// Copying deletedDate from the incoming group means an import can soft-delete a
			// matched group.
			ug.setGroupCode(userGroup.getGroupCode());
			ug.setDescription(userGroup.getDescription());
			ug.setDeletedDate(userGroup.getDeletedDate());
		}
		ug = userGroupRepository.save(ug);
		if (updateColumns != null && updateColumns.contains("manager")) {
			if (m != null) {
				AdminGroup adminGroup = adminGroupRepository.findByAdminPersonAndAdminGroup(m, ug);
				if (adminGroup == null) {
					adminGroup = new AdminGroup();
					adminGroup.setReadWrite(true);
					adminGroup.setAdminGroup(ug);
					adminGroup.setAdminPerson(m);
					adminGroup.setUser(m.getUser());
					adminGroupRepository.save(adminGroup);
				}
				ug.setManager(m);
			} else {
				ug.setManager(null);
			}
			ug = userGroupRepository.save(ug);
		} else {
			LOGGER.warn("Manager column doesn't exists: {}", ug.getGroupCode());
		}
		return ug;
	}

	/**
	 * Variant without column selection. The existing AdminGroup link is looked up by group code
	 * and manager employee code before anything is synced. After the group is upserted, a
	 * read-write link is created only if that lookup found none. An incoming manager is always
	 * set, but a missing manager never clears the stored one.
	 */
	@Override
	public UserGroup syncUserGroup(Customer customer, UserGroup userGroup, SyncType syncType) {
		AdminGroup adminGroup = null;
		if (userGroup.getManager() != null) {
			adminGroup = adminGroupRepository.findByUserGroupAndAdmin(userGroup.getGroupCode(),
					userGroup.getManager().getEmployeeCode());
		}
		userGroup.setCustomer(customer);
		Person m = userGroup.getManager();
		if (m != null) {
			m = syncPerson(customer, m, syncType, false, false, false);
		}
		UserGroup ug = userGroupRepository.findByGroupCodeAndCustomerAndDeletedDateIsNull(userGroup.getGroupCode(),
				customer);
		if (ug == null) {
			ug = userGroup;
			ug.setGroupId(null);
		} else {
			ug.setGroupCode(userGroup.getGroupCode());
			ug.setDescription(userGroup.getDescription());
			ug.setDeletedDate(userGroup.getDeletedDate());
		}
		ug = userGroupRepository.save(ug);
		if (m != null) {
			if (adminGroup == null) {
				adminGroup = new AdminGroup();
				adminGroup.setReadWrite(true);
				adminGroup.setAdminGroup(ug);
				adminGroup.setAdminPerson(m);
				adminGroup.setUser(m.getUser());
				adminGroupRepository.save(adminGroup);
			}
			ug.setManager(m);
			ug = userGroupRepository.save(ug);
		}
		return ug;
	}

	/**
	 * Upserts every group one by one whatever the sync type; there is no bulk RESTORE branch here.
	 */
	@Override
	@Transactional
	public void syncUserGroup(Customer customer, List<UserGroup> userGroups, SyncType syncType) {
		for (UserGroup userGroup : userGroups) {
			syncUserGroup(customer, userGroup, syncType);
		}
	}

	/**
	 * Syncs member and group first, then looks for an open membership (no end date) of that member
	 * in that group. A match gets dates overwritten, so an incoming end date closes it; otherwise
	 * the incoming membership is inserted. A null member or group is passed to the lookup as null.
	 */
	@Override
	public UserGroupMembership syncMembership(Customer customer, UserGroupMembership membership, SyncType syncType) {
		membership.setCustomer(customer);
		Person p = membership.getMember();
		if (p != null) {
			p = syncPerson(customer, p, syncType, false, false, false);
			membership.setMember(p);
		}
		UserGroup ug = membership.getAssignedGroup();
		if (ug != null) {
			ug = syncUserGroup(customer, ug, syncType);
			membership.setAssignedGroup(ug);
		}
		UserGroupMembership ugm = userGroupMembershipRepository
				.findByCustomerAndAssignedGroupAndMemberAndEndDateIsNull(customer, ug, p);
		if (ugm == null) {
			ugm = membership;
			ugm.setUserGroupMembershipId(null);
		} else {
			ugm.setCustomer(customer);
			ugm.setMember(p);
			ugm.setAssignedGroup(ug);
			ugm.setStartDate(membership.getStartDate());
			ugm.setEndDate(membership.getEndDate());
		}
		return userGroupMembershipRepository.save(ugm);
	}

	/**
	 * RESTORE resolves each member by employee code among non-deleted persons and each group by
	 * code among groups without a deleted date, then saves all memberships in one call. Neither
	 * reference is created, and both must be present on every incoming membership. Other types
	 * upsert each membership.
	 */
	@Override
	@Transactional
	public void syncMembership(Customer customer, List<UserGroupMembership> memberships, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (UserGroupMembership membership : memberships) {
				membership.setCustomer(customer);
				Person p = personRepository.findByEmployeeCodeAndCustomerAndDeleted(
						membership.getMember().getEmployeeCode(), customer, false);
				membership.setMember(p);
				UserGroup ug = userGroupRepository.findByGroupCodeAndCustomerAndDeletedDateIsNull(
						membership.getAssignedGroup().getGroupCode(), customer);
				membership.setAssignedGroup(ug);
			}
			userGroupMembershipRepository.saveAll(memberships);
		} else {
			for (UserGroupMembership membership : memberships) {
				syncMembership(customer, membership, syncType);
			}
		}
	}

	@Override
	public void syncAdminGroup(Customer customer, List<AdminGroup> adminGroups) {
		for (AdminGroup adminGroup : adminGroups) {
			syncAdminGroup(customer, adminGroup);
		}
	}

	/**
	 * Syncs the group and the person, both with SyncType.ANY, and takes the login from the synced
	 * person. The link is matched by person and group. A match gets group, person, login and the
	 * read-write flag overwritten; otherwise the incoming link is inserted with its id cleared.
	 */
	@Override
	public AdminGroup syncAdminGroup(Customer customer, AdminGroup adminGroup) {
		UserGroup ug = adminGroup.getAdminGroup();
		if (ug != null) {
			ug = syncUserGroup(customer, ug, SyncType.ANY);
			adminGroup.setAdminGroup(ug);
		}
		Person p = adminGroup.getAdminPerson();
		if (p != null) {
			p = syncPerson(customer, p, SyncType.ANY, false, false, false);
			adminGroup.setAdminPerson(p);
		}
		OAuth2User o = p.getUser();
		if (o != null) {
			adminGroup.setUser(o);
		}
		AdminGroup ag = adminGroupRepository.findByAdminPersonAndAdminGroup(p, ug);
		if (ag == null) {
			ag = adminGroup;
			ag.setId(null);
		} else {
			ag.setAdminGroup(ug);
			ag.setAdminPerson(p);
			ag.setUser(o);
			ag.setReadWrite(adminGroup.isReadWrite());
		}
		return adminGroupRepository.save(ag);
	}

	/**
	 * RESTORE and MIGRATE copy each record into a fresh AuthenticationData carrying system id,
	 * person, modality, status, string data and template quality. They also group the file rows
	 * whose data id equals the record's incoming data id under the record's system id. Records
	 * whose system id already exists for the customer are kept as stored; the others are saved.
	 * The grouped file rows are then re-pointed at the resolved data id and saved in chunks. Other
	 * types upsert each record individually.
	 */
	@Override
	public void syncAuthData(Customer customer, List<AuthenticationData> authenticationData, List<FileData> fileData, SyncType syncType) {
		if (syncType == SyncType.RESTORE || syncType == SyncType.MIGRATE) {
			List<AuthenticationData> toSync = new ArrayList<>();
			Map<String, List<FileData>> authDataSysIdToFileDataMap = new HashMap<>();
			for (AuthenticationData data : authenticationData) {
				// The system id serves as both the grouping key and the match key, so a missing
				// one is replaced by a random ten-character value.
				if (data.getSystemId() == null) {
					data.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
				}
				// File rows are compared with the incoming data id as text, ignoring case, before
				// any new id exists; this keeps the link across the copy.
				Set<FileData> fileDataSetForDataId = fileData.stream()
						.filter(f -> f.getDataId().equalsIgnoreCase(String.valueOf(data.getDataId())))
						.collect(Collectors.toSet());
				if (!fileDataSetForDataId.isEmpty()) {
					for (FileData fd : fileDataSetForDataId) {
						if (authDataSysIdToFileDataMap.containsKey(data.getSystemId())) {
							authDataSysIdToFileDataMap.get(data.getSystemId()).add(fd);
						} else {
							List<FileData> fdList = new ArrayList<>();
							fdList.add(fd);
							authDataSysIdToFileDataMap.put(data.getSystemId(), fdList);
						}
					}
				}
				// The person is only looked up by employee code among non-deleted persons, never
				// created, so an unknown code leaves the copy without a person.
				Person p = personRepository.findByEmployeeCodeAndCustomerAndDeleted(
						data.getPerson().getEmployeeCode(), customer, false);
				AuthenticationData syncData = new AuthenticationData();
				syncData.setSystemId(data.getSystemId());
				syncData.setPerson(p);
				syncData.setModality(data.getModality());
				syncData.setStatus(data.getStatus());
				syncData.setStrData(data.getStrData());
				syncData.setTemplateQuality(data.getTemplateQuality());
				toSync.add(syncData);
			}
			List<AuthenticationData> newList = new ArrayList<>();
			for (AuthenticationData data : toSync) {
				// A stored row with the same system id is reused as it is, without copying
				// modality, status or data onto it, unlike the single-item overload.
				AuthenticationData existingAuthData = authenticationDataRepository.findByCustomerAndSystemId(customer, data.getSystemId());
				if (existingAuthData != null) {
					data = existingAuthData;
				} else {
					data = authenticationDataRepository.save(data);
				}
				newList.add(data);
			}
			// Sync File Data
			List<FileData> fileDataList = new ArrayList<>();
			for (Map.Entry<String, List<FileData>> entry : authDataSysIdToFileDataMap.entrySet()) {
				// Every map key came from a record that is also in toSync and therefore in
				// newList, so findFirst always has a value and get() does not throw.
				AuthenticationData finalAd = newList.stream().filter(ad -> ad.getSystemId().equals(entry.getKey())).findFirst().get();
				List<FileData> fd = entry.getValue();
				fd.forEach(f -> {
					// Clearing the id makes each file row insert as new, and its data id now
					// points at the stored authentication row.
					f.setId(null);
					f.setDataId(String.valueOf(finalAd.getDataId()));
					f.setCustomer(customer);
					fileDataList.addAll(fd);
				});
			}
			// Saves in slices of at most 100: for 250 rows the slices are 0-99, 100-199 and
			// 200-249.
			for (int i = 0; i < fileDataList.size(); i+=100) {
				fileDataRepository.saveAll(fileDataList.subList(i, Math.min(fileDataList.size(), i+100)));
			}
		} else {
			// Upserts each record together with its own file rows, matched by data id. Progress is
			// logged every 100 records as a percentage: 300 done of 1200 logs 25.
			int i = 0;
			for (AuthenticationData data : authenticationData) {
				syncAuthData(customer, data, fileData.stream()
						.filter(f -> f.getDataId().equalsIgnoreCase(String.valueOf(data.getDataId()))).collect(Collectors.toList()), syncType);
				i++;
				if (i % 100 == 0) {
					LOGGER.info("Sync auth data: {} %", (i*100)/authenticationData.size());
				}
			}
		}
	
	}

	/**
	 * Syncs the person, ensures a system id, then matches by customer and system id. A match gets
	 * modality, status, system id and string data overwritten; otherwise the record is inserted
	 * with its id cleared. After the save, each file row is re-keyed to the stored data id and
	 * written through syncFileData, so fileData must be a list, possibly empty.
	 */
	@Override
	public AuthenticationData syncAuthData(Customer customer, AuthenticationData data, List<FileData> fileData, SyncType syncType) {
		Person p = data.getPerson();
		if (p != null) {
			p = syncPerson(customer, p, syncType, false, false, false);
			data.setPerson(p);
		}
		if (data.getSystemId() == null) {
			data.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
		}
		AuthenticationData a = authenticationDataRepository.findByCustomerAndSystemId(customer, data.getSystemId());
		if (a == null) {
			a = data;
			a.setDataId(null);
		} else {
			a.setModality(data.getModality());
			a.setStatus(data.getStatus());
			a.setSystemId(data.getSystemId());
			a.setStrData(data.getStrData());
		}
		a = authenticationDataRepository.save(a);
		if (!fileData.isEmpty()) {
			for (FileData f : fileData) {
				f.setDataId(String.valueOf(a.getDataId()));
				syncFileData(customer, f);
			}
		}
		return a;
	} 

	/**
	 * Sets the customer on the row and hands its bytes to FileDataService under the row's
	 * directory and data id; no repository save of the FileData object happens here.
	 */
	@Override
	public void syncFileData(Customer customer, FileData data) {
		data.setCustomer(customer);
		fileDataService.saveFile(customer, data.getFileDataDirectory(), data.getDataId(), data.getData());

	}

	/**
	 * RESTORE saves all tasks as given, with the customer set and no matching against stored rows;
	 * other types upsert each task.
	 */
	@Override
	@Transactional
	public void syncTask(Customer customer, List<Task> tasks, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (Task task : tasks) {
				task.setCustomer(customer);
			}
			taskRepository.saveAll(tasks);
		} else {
			for (Task task : tasks) {
				syncTask(customer, task);
			}
		}
	}

	/**
	 * Only RESTORE saves, storing the locations as given with the customer set; any other type
	 * returns without saving. Per-item upserts use the overload below.
	 */
	@Override
	public void syncPhysicalLocation(Customer customer, List<PhysicalLocation> physicalLocations, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (PhysicalLocation physicalLocation : physicalLocations) {
				physicalLocation.setCustomer(customer);
			}
			physicalLocationRepository.saveAll(physicalLocations);
		}
	}

	/**
	 * Matches by customer and location code. A match gets name, description, code and coordinates
	 * overwritten; otherwise the location is inserted with its id cleared.
	 */
	@Override
	public PhysicalLocation syncPhysicalLocation(Customer customer, PhysicalLocation physicalLocation) {
		physicalLocation.setCustomer(customer);
		PhysicalLocation pl = physicalLocationRepository.findByCustomerAndLocationCode(customer,
				physicalLocation.getLocationCode());
		if (pl == null) {
			pl = physicalLocation;
			pl.setId(null);
		} else {
			pl.setCustomer(customer);
			pl.setName(physicalLocation.getName());
			pl.setDescription(physicalLocation.getDescription());
			pl.setLocationCode(physicalLocation.getLocationCode());
			pl.setLatitude(physicalLocation.getLatitude());
			pl.setLongitude(physicalLocation.getLongitude());
		}
		return physicalLocationRepository.save(pl);
	}

	/**
	 * Only RESTORE saves. Each job's location is re-resolved by location code (null when unknown),
	 * and its custom data is inserted as a new row, before all jobs are saved together.
	 */
	@Override
	public void syncVisitJob(Customer customer, List<VisitJob> visitJobs, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (VisitJob visitJob : visitJobs) {
				visitJob.setCustomer(customer);
				if (visitJob.getVisitJobLocation() != null) {
					PhysicalLocation pl = physicalLocationRepository.findByCustomerAndLocationCode(customer,
							visitJob.getVisitJobLocation().getLocationCode());
					visitJob.setVisitJobLocation(pl);
				}
				if (visitJob.getCustomData() != null) {
					visitJob.setCustomData(syncCustomData(visitJob.getCustomData()));
				}
			}
			visitorJobRepository.saveAll(visitJobs);
		}
	}

	/**
	 * Saves all visits whatever the context, replacing each visitor with the non-deleted person of
	 * the same employee code, or null. No matching against stored visits is done.
	 */
	@Override
	public void syncVisit(Customer customer, List<Visit> visits) {
		for (Visit visit : visits) {
			visit.setCustomer(customer);
			if (visit.getVisitor() != null) {
				Person p = personRepository.findByEmployeeCodeAndCustomerAndDeleted(visit.getVisitor().getEmployeeCode(),
						customer, false);
				visit.setVisitor(p);
			}
		}
		visitRepository.saveAll(visits);
	}

	/**
	 * With a system id, the task is matched by it. Without one, the task is matched by name among
	 * non-deleted tasks and given a fresh random system id, which the update below also writes
	 * onto the matched task, replacing its stored id. A new task is inserted with its id cleared.
	 */
	@Override
	public Task syncTask(Customer customer, Task task) {
		task.setCustomer(customer);
		Task t;
		if (task.getSystemId() != null) {
			t = taskRepository.findBySystemIdAndCustomer(task.getSystemId(), customer);
		} else {
			t = taskRepository.findFirstByNameAndCustomerAndIsDeletedFalse(task.getName(), customer);
			task.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
		}

		if (t == null) {
			t = task;
			t.setTaskId(null);
		} else {
			// On a match every schedule, check-in and check-out window, overtime and red-line
			// field is overwritten from the incoming task.
			t.setName(task.getName());
			t.setDescription(task.getDescription());
			t.setStartTimeSeconds(task.getStartTimeSeconds());
			t.setEndTimeSeconds(task.getEndTimeSeconds());
			t.setWorkHours(task.getWorkHours());
			t.setRestrictCheckin(task.isRestrictCheckin());
			t.setCheckinStart(task.getCheckinStart());
			t.setCheckinEnd(task.getCheckinEnd());
			t.setRestrictCheckout(task.isRestrictCheckout());
			t.setCheckoutStart(task.getCheckoutStart());
			t.setCheckoutEnd(task.getCheckoutEnd());
			t.setLimitOT(task.isLimitOT());
			t.setMaxOT(task.getMaxOT());
			t.setOtStart(task.getOtStart());
			t.setOtEnd(task.getOtEnd());
			t.setSystemId(task.getSystemId());
			t.setDeleted(task.isDeleted());
			t.setRedLine(task.getRedLine());
			t.setRedlineEnabled(task.isRedlineEnabled());
			t.setRestrictOT(task.isRestrictOT());

		}

		return taskRepository.save(t);
	}

	/**
	 * Same matching as syncTask. A roster is matched by system id, or else by name among rosters
	 * without a deleted date, in which case it gets a fresh random system id that overwrites the
	 * matched roster's. A match gets name, description, creator, type, repetition, dates and
	 * deleted date copied.
	 */
	@Override
	public Roster syncRoster(Customer customer, Roster roster) {
		roster.setCustomer(customer);
		Roster r;
		if (roster.getSystemId() != null) {
			r = rosterRepository.findBySystemIdAndCustomer(roster.getSystemId(), customer);
		} else {
			r = rosterRepository.findFirstByRosterNameAndCustomerAndDeletedDateIsNull(roster.getRosterName(), customer);
			roster.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
		}

		if (r == null) {
			r = roster;
			r.setRosterId(null);
		} else {
			r.setRosterName(roster.getRosterName());
			r.setRosterDescription(roster.getRosterDescription());
			r.setRosterCreator(roster.getRosterCreator());
			r.setRosterType(roster.getRosterType());
			r.setRepetition(roster.getRepetition());
			r.setStartDate(roster.getStartDate());
			r.setEndDate(roster.getEndDate());
			r.setDeletedDate(roster.getDeletedDate());
			r.setSystemId(roster.getSystemId());
		}
		return rosterRepository.save(r);
	}

	/**
	 * RESTORE saves the rosters' visit schedule configs and custom data before the rosters
	 * themselves, so those references point at stored rows. It then writes roster thumbnails keyed
	 * by roster id. Other types upsert each roster.
	 */
	@Override
	@Transactional
	public void syncRoster(Customer customer, List<Roster> rosters, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			List<VisitScheduleConfig> visitScheduleConfigs = new ArrayList<>();
			List<CustomData> rosterCustomData = new ArrayList<>();
			for (Roster roster : rosters) {
				roster.setCustomer(customer);
				if (roster.getVisitScheduleConfig() != null) {
					visitScheduleConfigs.add(roster.getVisitScheduleConfig());
				}
				if (roster.getCustomData() != null) {
					rosterCustomData.add(roster.getCustomData());
				}
			}
			visitScheduleConfigRepository.saveAll(visitScheduleConfigs);
			customDataRepository.saveAll(rosterCustomData);
			rosterRepository.saveAll(rosters);
			for (Roster roster : rosters) {
				if (roster.getThumbnail() != null) {
					fileDataService.saveFile(customer, FileDataDirectory.ROSTER_THUMBNAIL,
							String.valueOf(roster.getRosterId()), roster.getThumbnail());
				}
			}
		} else {
			for (Roster roster : rosters) {
				syncRoster(customer, roster);
			}
		}
	}

	/**
	 * RESTORE resolves each item's roster by name, task by name, location by code and job by name
	 * through VisitJobSpecs, saving custom data first. Items whose task did not resolve are
	 * removed from the caller's list itself before the save.
	 */
	@Override
	@Transactional
	public void syncRosterItem(Customer customer, List<RosterItem> rosterItems, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			List<CustomData> rosterItemCustomdata = new ArrayList<>();
			for (RosterItem rosterItem : rosterItems) {
				rosterItem.setCustomer(customer);
				Roster r = rosterRepository.findFirstByRosterNameAndCustomerAndDeletedDateIsNull(
						rosterItem.getRoster().getRosterName(), customer);
				rosterItem.setRoster(r);

				if (rosterItem.getTask() != null) {
					Task t = taskRepository.findFirstByNameAndCustomerAndIsDeletedFalse(rosterItem.getTask().getName(),
							customer);
					rosterItem.setTask(t);
				}
				PhysicalLocation pl = rosterItem.getJobLocation();
				if (pl != null) {
					pl = physicalLocationRepository.findByCustomerAndLocationCode(customer,
							rosterItem.getJobLocation().getLocationCode());
					rosterItem.setJobLocation(pl);
				}
				if (rosterItem.getJob() != null) {
					// No matching job leaves the item without one; findOne on a specification
					// expects at most one match.
					VisitJob vj = visitorJobRepository.findOne(VisitJobSpecs.filter(customer,
							rosterItem.getJob().getJobName(), null, null)).orElse(null);
					rosterItem.setJob(vj);
				}
				if (rosterItem.getCustomData() != null) rosterItemCustomdata.add(rosterItem.getCustomData());
			}
			customDataRepository.saveAll(rosterItemCustomdata);
			rosterItems.removeIf(ri -> ri.getTask() == null);
			rosterItemRepository.saveAll(rosterItems);
		} else {
			for (RosterItem rosterItem : rosterItems) {
				syncRosterItem(customer, rosterItem, syncType);
			}
		}
	}

	/**
	 * Syncs roster and task first, then matches by system id. An item without a system id gets a
	 * random one and is always treated as new. A match gets customer, day number, task, roster,
	 * system id, deleted date and dates overwritten.
	 */
	@Transactional
	public RosterItem syncRosterItem(Customer customer, RosterItem rosterItem, SyncType syncType) {
		rosterItem.setCustomer(customer);

		Roster r = rosterItem.getRoster();
		if (r != null) {
			r = syncRoster(customer, r);
			rosterItem.setRoster(r);
		}
		Task t = rosterItem.getTask();
		if (t != null) {
			t = syncTask(customer, t);
			rosterItem.setTask(t);
		}

		RosterItem ri = null;
		if (rosterItem.getSystemId() != null) {
			ri = rosterItemRepository.findBySystemIdAndCustomer(rosterItem.getSystemId(), customer);
		} else {
			rosterItem.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
		}

		if (ri == null) {
			ri = rosterItem;
			ri.setRosterItemId(null);
		} else {
			ri.setCustomer(rosterItem.getCustomer());
			ri.setDayNumber(rosterItem.getDayNumber());
			ri.setTask(rosterItem.getTask());
			ri.setRoster(rosterItem.getRoster());
			ri.setSystemId(rosterItem.getSystemId());
			ri.setDeletedDate(rosterItem.getDeletedDate());
			ri.setStartDate(rosterItem.getStartDate());
			ri.setEndDate(rosterItem.getEndDate());
		}
		// Roster items without a task are returned unsaved
		if (ri.getTask() != null) {
			ri = rosterItemRepository.save(ri);
		}
		return ri;
	}

	/**
	 * Syncs group, user and roster item first, then matches the first row with the same customer,
	 * roster item, user and group. A match gets those four references set again; otherwise the
	 * incoming row is inserted with its id cleared.
	 */
	@Override
	public RosterItemPersonGroup syncRosterItemPersonGroup(Customer customer,
			RosterItemPersonGroup rosterItemPersonGroup, SyncType syncType) {
		rosterItemPersonGroup.setCustomer(customer);
		UserGroup ug = rosterItemPersonGroup.getAssignedGroup();
		if (ug != null) {
			ug = syncUserGroup(customer, ug, syncType);
			rosterItemPersonGroup.setAssignedGroup(ug);
		}
		Person p = rosterItemPersonGroup.getAssignedUser();
		if (p != null) {
			p = syncPerson(customer, p, syncType, false, false, false);
			rosterItemPersonGroup.setAssignedUser(p);
		}
		RosterItem ri = rosterItemPersonGroup.getRosterItem();
		if (ri != null) {
			ri = syncRosterItem(customer, ri, syncType);
			rosterItemPersonGroup.setRosterItem(ri);
		}

		RosterItemPersonGroup ripg = rosterItemPersonGroupRepository.findFirstByCustomerAndRosterItemAndAssignedUserAndAssignedGroup(
						customer, rosterItemPersonGroup.getRosterItem(), rosterItemPersonGroup.getAssignedUser(),
						rosterItemPersonGroup.getAssignedGroup());
		if (ripg == null) {
			ripg = rosterItemPersonGroup;
			ripg.setRosterItemPersonGroupId(null);
		} else {
			ripg.setCustomer(rosterItemPersonGroup.getCustomer());
			ripg.setRosterItem(rosterItemPersonGroup.getRosterItem());
			ripg.setAssignedUser(rosterItemPersonGroup.getAssignedUser());
			ripg.setAssignedGroup(rosterItemPersonGroup.getAssignedGroup());
		}
		return rosterItemPersonGroupRepository.save(ripg);
	}

	/**
	 * RESTORE resolves the group by code, the user by employee code and the roster item by system
	 * id. Rows whose roster item did not resolve are removed from the caller's list, and the rest
	 * are saved together. Other types upsert one row at a time.
	 */
	@Override
	@Transactional
	public void syncRosterItemPersonGroup(Customer customer, List<RosterItemPersonGroup> rosterItemPersonGroups,
			SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (RosterItemPersonGroup rosterItemPersonGroup : rosterItemPersonGroups) {
				rosterItemPersonGroup.setCustomer(customer);
				if (rosterItemPersonGroup.getAssignedGroup() != null) {
					UserGroup ug = userGroupRepository.findByGroupCodeAndCustomerAndDeletedDateIsNull(
							rosterItemPersonGroup.getAssignedGroup().getGroupCode(), customer);
					rosterItemPersonGroup.setAssignedGroup(ug);
				}
				if (rosterItemPersonGroup.getAssignedUser() != null) {
					Person p = personRepository.findByEmployeeCodeAndCustomerAndDeleted(rosterItemPersonGroup.getAssignedUser().getEmployeeCode(), customer, false);
					rosterItemPersonGroup.setAssignedUser(p);
				}
				if (rosterItemPersonGroup.getRosterItem() != null) {
					RosterItem ri = rosterItemRepository.findBySystemIdAndCustomer(rosterItemPersonGroup.getRosterItem().getSystemId(), customer);
					rosterItemPersonGroup.setRosterItem(ri);
				}
			}
			rosterItemPersonGroups.removeIf(ripg -> ripg.getRosterItem() == null);
			rosterItemPersonGroupRepository.saveAll(rosterItemPersonGroups);
		} else {
			for (RosterItemPersonGroup rosterItemPersonGroup : rosterItemPersonGroups) {
				syncRosterItemPersonGroup(customer, rosterItemPersonGroup, syncType);
			}
		}
	}

	/**
	 * Saves all appointments after resolving their references: visit by system id, attendant
	 * roster item by system id, and visit job by location, name and description, where the
	 * location is first re-resolved by code. Any reference that does not resolve becomes null.
	 */
	@Override
	public void syncVisitAppointment(Customer customer, List<VisitAppointment> visitAppointments) {
		for (VisitAppointment visitAppointment : visitAppointments) {
			visitAppointment.setCustomer(customer);
			if (visitAppointment.getVisit() != null) {
				Visit v = visitRepository.findBySystemIdAndCustomer(visitAppointment.getVisit().getSystemId(),
						customer);
				visitAppointment.setVisit(v);
			}
			if (visitAppointment.getVisitJob() != null) {
				PhysicalLocation pl = visitAppointment.getVisitJob().getVisitJobLocation();
				if (pl != null) {
					pl = physicalLocationRepository.findByCustomerAndLocationCode(customer, pl.getLocationCode());
				}
				VisitJob vj = visitorJobRepository.findFirstByCustomerAndVisitJobLocationAndJobNameAndJobDescription(
						customer, pl, visitAppointment.getVisitJob().getJobName(),
						visitAppointment.getVisitJob().getJobDescription());
				visitAppointment.setVisitJob(vj);
			}
			if (visitAppointment.getAttendantRosterItem() != null) {
				RosterItem ri = rosterItemRepository
						.findBySystemIdAndCustomer(visitAppointment.getAttendantRosterItem().getSystemId(), customer);
				visitAppointment.setAttendantRosterItem(ri);
			}
		}
		visitAppointmentRepository.saveAll(visitAppointments);
	}

	/**
	 * Only RESTORE saves, after re-resolving each visitor by employee code among non-deleted
	 * persons; other types do nothing.
	 */
	@Override
	public void syncVisitorPass(Customer customer, List<VisitorPass> visitorPasses, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (VisitorPass visitorPass : visitorPasses) {
				visitorPass.setCustomer(customer);
				if (visitorPass.getVisitor() != null) {
					Person p = personRepository.findByEmployeeCodeAndCustomerAndDeleted(
							visitorPass.getVisitor().getEmployeeCode(), customer, false);
					visitorPass.setVisitor(p);
				}
			}
			visitorPassRepository.saveAll(visitorPasses);
		}
	}

	/**
	 * Only RESTORE saves, after re-resolving each visitor by employee code among non-deleted
	 * persons; other types do nothing.
	 */
	@Override
	public void syncVisitorEnrollStatus(Customer customer, List<VisitorEnrollStatus> visitorEnrollStatuses,
			SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (VisitorEnrollStatus visitorEnrollStatus : visitorEnrollStatuses) {
				visitorEnrollStatus.setCustomer(customer);
				if (visitorEnrollStatus.getVisitor() != null) {
					Person p = personRepository.findByEmployeeCodeAndCustomerAndDeleted(
							visitorEnrollStatus.getVisitor().getEmployeeCode(), customer, false);
					visitorEnrollStatus.setVisitor(p);
				}
			}
			visitEnrollStatusRepository.saveAll(visitorEnrollStatuses);
		}
	}

	/**
	 * RESTORE swaps in the stored holiday configuration with the same system id when one exists
	 * and otherwise keeps the incoming reference, then saves all holidays. Other types upsert each
	 * holiday.
	 */
	@Override
	@Transactional
	public void syncHoliday(Customer customer, List<Holiday> holidays, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (Holiday holiday : holidays) {
				holiday.setCustomer(customer);
				if (holiday.getHolidayConfiguration() != null) {
					HolidayConfiguration hc = holidayConfigurationRepository.findByCustomerAndSystemId(customer, holiday.getHolidayConfiguration().getSystemId());
					if (hc != null) {
						holiday.setHolidayConfiguration(hc);
					}
				}
			}
			holidayRepository.saveAll(holidays);
		} else {
			for (Holiday holiday : holidays) {
				syncHoliday(customer, holiday);
			}
		}
	}

	/**
	 * Matches the first non-deleted holiday of the customer on the same date, so through this path
	 * a date holds at most one active holiday. A match gets description, date and deleted flag
	 * overwritten.
	 */
	@Transactional
	public Holiday syncHoliday(Customer customer, Holiday holiday) {
		holiday.setCustomer(customer);
		if (holiday.getHolidayConfiguration() != null) {
			HolidayConfiguration hc = holidayConfigurationRepository.findByCustomerAndSystemId(customer, holiday.getHolidayConfiguration().getSystemId());
			if (hc != null) {
				holiday.setHolidayConfiguration(hc);
			}
		}
		Holiday h = holidayRepository.findFirstByCustomerAndDateAndDeletedFalse(customer, holiday.getDate());
		if (h == null) {
			h = holiday;
			h.setHolidayId(null);
		} else {
			h.setCustomer(holiday.getCustomer());
			h.setDescription(holiday.getDescription());
			h.setDate(holiday.getDate());
			h.setDeleted(holiday.isDeleted());
		}
		return holidayRepository.save(h);
	}

	/**
	 * A null or empty list does nothing; otherwise each leave type is upserted in order.
	 */
	@Override
	public void syncCustomerLeaveType(Customer customer, List<CustomerLeaveType> customerLeaveTypes) {
		if (customerLeaveTypes != null && !customerLeaveTypes.isEmpty()) {
			for (CustomerLeaveType leaveType : customerLeaveTypes) {
				syncCustomerLeaveType(customer, leaveType);
			}
		}
	}

	/**
	 * Matches the customer's first leave type with the same leave type value. A match gets type,
	 * deleted date, description and entitlement overwritten; otherwise the incoming type is
	 * inserted.
	 */
	@Override
	public CustomerLeaveType syncCustomerLeaveType(Customer customer, CustomerLeaveType customerLeaveType) {
		customerLeaveType.setCustomer(customer);
		CustomerLeaveType clt = customerLeaveTypeRepository.findFirstByCustomerAndLeaveType(customer,
				customerLeaveType.getLeaveType());
		if (clt == null) {
			clt = customerLeaveType;
			clt.setCustomerLeaveTypeId(null);
		} else {
			clt.setLeaveType(customerLeaveType.getLeaveType());
			clt.setDeletedDate(customerLeaveType.getDeletedDate());
			clt.setDescription(customerLeaveType.getDescription());
			clt.setEntitlement(customerLeaveType.getEntitlement());
		}
		return customerLeaveTypeRepository.save(clt);
	}

	/**
	 * A null or empty list does nothing; entries without a person produce no row.
	 */
	@Override
	public void syncPersonLeaveEntitlements(Customer customer, List<PersonLeaveEntitlement> personLeaveEntitlements) {
		if (personLeaveEntitlements != null && !personLeaveEntitlements.isEmpty()) {
			for (PersonLeaveEntitlement leaveEntitlement : personLeaveEntitlements) {
				syncPersonLeaveEntitlement(customer, leaveEntitlement);
			}
		}
	}

	/**
	 * Without a person nothing is saved and null is returned. Otherwise the person and leave type
	 * are synced and the entitlement is matched by customer, person and leave type. On a match
	 * only the entitlement value is updated.
	 */
	@Override
	public PersonLeaveEntitlement syncPersonLeaveEntitlement(Customer customer,
			PersonLeaveEntitlement personLeaveEntitlement) {
		personLeaveEntitlement.setCustomer(customer);
		Person p = personLeaveEntitlement.getPerson();
		if (p != null) {
			p = syncPerson(customer, p, SyncType.ANY, false, false, false);
			personLeaveEntitlement.setPerson(p);
			CustomerLeaveType clt = personLeaveEntitlement.getCustomerLeaveType();
			if (clt != null) {
				clt = syncCustomerLeaveType(customer, clt);
				personLeaveEntitlement.setCustomerLeaveType(clt);
			}
			PersonLeaveEntitlement ple = personLeaveEntitlementRepository.findByCustomerAndPersonAndCustomerLeaveType(
					customer, p, clt);
			if (ple == null) {
				ple = personLeaveEntitlement;
				ple.setPersonLeaveEntitlementId(null);
			} else {
				ple.setEntitlement(personLeaveEntitlement.getEntitlement());
			}
			return personLeaveEntitlementRepository.save(ple);
		}

		return null;
	}

	/**
	 * RESTORE resolves each leave's person by employee code and leave type by type value, without
	 * creating either, then saves all leaves in one call. Both references must be present on every
	 * incoming leave. Other types upsert each leave.
	 */
	@Override
	@Transactional
	public void syncLeave(Customer customer, List<LeaveAndMission> leaves, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			for (LeaveAndMission leave : leaves) {
				leave.setCustomer(customer);
				Person p = personRepository.findByEmployeeCodeAndCustomerAndDeleted(leave.getPerson().getEmployeeCode(),
						customer, false);
				leave.setPerson(p);
				CustomerLeaveType clt = customerLeaveTypeRepository.findFirstByCustomerAndLeaveType(customer,
						leave.getCustomerLeaveType().getLeaveType());
				leave.setCustomerLeaveType(clt);
			}
			leaveAndMissionRepository.saveAll(leaves);
		} else {
			for (LeaveAndMission leave : leaves) {
				syncLeave(customer, leave, syncType);
			}
		}
	}

	@Override
	public void syncExcludedLeaveDay(Customer customer, List<ExcludedLeaveDay> excludedLeaveDays) {
		for (ExcludedLeaveDay excludedLeaveDay : excludedLeaveDays) {
			syncExcludedLeaveDay(customer, excludedLeaveDay);
		}
	}

	/**
	 * Syncs the attached leave with IMPORT, then inserts the excluded day only when no row exists
	 * for the same leave, date and exclude type. For a duplicate nothing is saved and null is
	 * returned.
	 */
	@Override
	public ExcludedLeaveDay syncExcludedLeaveDay(Customer customer, ExcludedLeaveDay excludedLeaveDay) {
		LeaveAndMission lam = excludedLeaveDay.getLeave();
		if (lam != null) {
			lam = syncLeave(customer, lam, SyncType.IMPORT);
			excludedLeaveDay.setLeave(lam);
		}
		ExcludedLeaveDay e = null;
		if (excludedLeaveDayRepository.countByLeaveAndDateAndExcludeType(excludedLeaveDay.getLeave(),
				excludedLeaveDay.getDate(), excludedLeaveDay.getExcludeType()) == 0) {
			e = excludedLeaveDay;
			e.setExcludedLeaveDayId(null);
			excludedLeaveDayRepository.save(e);
		}
		return e;
	}

	/**
	 * Without a person nothing is saved and null is returned. The match uses the system id within
	 * the customer when present; otherwise it uses the requested start and end dates, person and leave type among
	 * non-deleted leaves. On update both the actual and the requested dates are copied.
	 */
	@Override
	@Transactional
	public LeaveAndMission syncLeave(Customer customer, LeaveAndMission leave, SyncType syncType) {
		leave.setCustomer(customer);
		Person p = leave.getPerson();
		if (p != null) {
			p = syncPerson(customer, p, syncType, false, false, false);
			leave.setPerson(p);
			CustomerLeaveType clt = leave.getCustomerLeaveType();
			if (clt != null) {
				clt = syncCustomerLeaveType(customer, clt);
				leave.setCustomerLeaveType(clt);
			}
			LeaveAndMission l = leave.getSystemId() != null ? leaveAndMissionRepository.findFirstBySystemIdAndCustomer(leave.getSystemId(), customer) : 
				leaveAndMissionRepository.findByCustomerAndStartDateAndEndDateAndPersonAndCustomerLeaveTypeAndDeletedFalse(customer,leave.getRequestedStartDate(),leave.getRequestedEndDate(),leave.getPerson(),leave.getCustomerLeaveType());
			if (l == null) {
				l = leave;
				l.setLeaveId(null);
			} else {
				l.setCustomer(leave.getCustomer());
				l.setStartDate(leave.getStartDate());
				l.setEndDate(leave.getEndDate());
				l.setPerson(leave.getPerson());
				l.setCustomerLeaveType(leave.getCustomerLeaveType());
				l.setDeleted(leave.isDeleted());
				l.setApprovalStatus(leave.getApprovalStatus());
				l.setLeavePolicy(leave.getLeavePolicy());
				l.setRequestReason(leave.getRequestReason());
				l.setApproveReason(leave.getApproveReason());
				l.setRequestedStartDate(leave.getRequestedStartDate());
				l.setRequestedEndDate(leave.getRequestedEndDate());
			}
			return leaveAndMissionRepository.save(l);
		}
		return null;
	}

	/**
	 * Replaces rather than merges. First all of the customer's user-assigned rows (forUsers true)
	 * or group-assigned rows (false) are deleted. Then each incoming location is saved after its
	 * person or group is synced. Rows of the other kind are left in place.
	 */
	@Override
	@Transactional
	public void syncRestrictedLocation(Customer customer, List<RestrictedLocation> restrictedLocations, Boolean forUsers) {
		if (forUsers) {
			restrictedLocationRepository.deleteByCustomerAndAssignedUserIsNotNull(customer);
		} else {
			restrictedLocationRepository.deleteByCustomerAndAssignedGroupIsNotNull(customer);
		}
		for (RestrictedLocation restrictedLocation : restrictedLocations) {
			restrictedLocation.setCustomer(customer);
			Person p = restrictedLocation.getAssignedUser();
			if (p != null) {
				p = syncPerson(customer, p, SyncType.ANY, false, false, false);
				restrictedLocation.setAssignedUser(p);
			}
			UserGroup ug = restrictedLocation.getAssignedGroup();
			if (ug != null) {
				ug = syncUserGroup(customer, ug, SyncType.ANY);
				restrictedLocation.setAssignedGroup(ug);
			}
			restrictedLocationRepository.save(restrictedLocation);
		}
	}

	/**
	 * Stores one batch of event logs through a single saveAll call.
	 */
	@Transactional
	private void saveLogs(List<Eventlog> eventlogs) {
		eventlogRepository.saveAll(eventlogs);
	}

	/**
	 * Bulk path without duplicate checks against stored events. Non-deleted persons and tasks are
	 * loaded once into maps keyed by employee code and task name, where a later entry with the
	 * same key replaces an earlier one. Views with an unknown person, or with an appointment
	 * system id that does not resolve, are skipped. Every other view yields a check-in, a
	 * check-out or both, linked through the check-in's next event.
	 */
	private void syncEventPairViewsNoCheck(Customer customer, List<EventlogPairView> eventlogPairViews) {
		LOGGER.info("Loading Persons");
		List<Person> people = personRepository.findByCustomerAndDeleted(customer, false);
		LOGGER.info("Loading Shifts");
		List<Task> tasks = taskRepository.findByCustomerAndIsDeleted(customer, false);
		Map<String, Person> PeopleMap = new HashMap<>();
		for (Person p : people) {
			PeopleMap.put(p.getEmployeeCode(), p);
		}
		Map<String, Task> taskMap = new HashMap<>();
		for (Task t : tasks) {
			taskMap.put(t.getName(), t);
		}
		List<Eventlog> eventLogsIN = new ArrayList<>();
		List<Eventlog> eventLogsOUT = new ArrayList<>();
		for (EventlogPairView epv : eventlogPairViews) {
			Eventlog checkinEvent = null;
			Eventlog checkoutEvent = null;
			Person existingPerson = PeopleMap.get(epv.getEmployeeCode());
			// An unknown task name gives null here rather than skipping the view.
			Task existingTask = taskMap.get(epv.getTaskName());
			if (existingPerson == null) {
				continue;
			}
			VisitAppointment appointment = null;
			if (epv.getAppointmentSystemId() != null) {
				appointment = visitAppointmentRepository.findBySystemIdAndCustomer(epv.getAppointmentSystemId(),
						customer);
				if (appointment == null) {
					continue;
				}
			}
			// check-in
			if (epv.getCheckinTime() != null) {
				checkinEvent = new Eventlog();
				checkinEvent.setEventType(EventType.CHECKIN);
				checkinEvent.setPerson(existingPerson);
				checkinEvent.setActualTime(epv.getCheckinTime(), epv.getCheckinTimezone().intValue());
				checkinEvent.setAddress(epv.getCheckinAddress());
				checkinEvent.setDescription(epv.getCheckinDescription());
				checkinEvent.setLatitude(epv.getCheckinLatitude());
				checkinEvent.setLongitude(epv.getCheckinLongitude());
				checkinEvent.setTask(Task.isDefaultTask(existingTask) ? null : existingTask);
				checkinEvent.setShiftStart(epv.getShiftStart());
				checkinEvent.setShiftSpanSeconds(epv.getShiftSpanSeconds());
				checkinEvent.setWorkHours(epv.getWorkHours());
				checkinEvent.setOtEnabled(epv.isOtEnabled());
				checkinEvent.setOtStart(epv.getOtStart());
				checkinEvent.setOtSpanSeconds(epv.getOtSpanSeconds());
				checkinEvent.setLimitOT(epv.isLimitOT());
				// A missing maximum overtime is stored as -1.
				checkinEvent.setMaxOT(epv.getMaxOT() == null ? -1L : epv.getMaxOT());
				if (epv.getCheckinOrigin() != null) {
					// Enum.valueOf needs the origin text to equal an EventOrigin constant name
					// exactly; any other text throws IllegalArgumentException.
					checkinEvent.setEventOrigin(EventOrigin.valueOf(epv.getCheckinOrigin()));
				}
				checkinEvent.setThumbnail(epv.getCheckinThumbnail());
				checkinEvent.setVisitAppointment(appointment);
				eventLogsIN.add(checkinEvent);
			}
			// check-out
			if (epv.getCheckoutTime() != null) {
				checkoutEvent = new Eventlog();
				checkoutEvent.setEventType(EventType.CHECKOUT);
				checkoutEvent.setPerson(existingPerson);
				checkoutEvent.setActualTime(epv.getCheckoutTime(), epv.getCheckoutTimezone().intValue());
				checkoutEvent.setAddress(epv.getCheckoutAddress());
				checkoutEvent.setDescription(epv.getCheckoutDescription());
				checkoutEvent.setLatitude(epv.getCheckoutLatitude());
				checkoutEvent.setLongitude(epv.getCheckoutLongitude());
				checkoutEvent.setTask(Task.isDefaultTask(existingTask) ? null : existingTask);
				checkoutEvent.setShiftStart(epv.getShiftStart());
				checkoutEvent.setShiftSpanSeconds(epv.getShiftSpanSeconds());
				checkoutEvent.setWorkHours(epv.getWorkHours());
				checkoutEvent.setOtEnabled(epv.isOtEnabled());
				checkoutEvent.setOtStart(epv.getOtStart());
				checkoutEvent.setOtSpanSeconds(epv.getOtSpanSeconds());
				checkoutEvent.setLimitOT(epv.isLimitOT());
				checkoutEvent.setMaxOT(epv.getMaxOT() == null ? -1L : epv.getMaxOT());
				if (epv.getCheckoutOrigin() != null) {
					checkoutEvent.setEventOrigin(EventOrigin.valueOf(epv.getCheckoutOrigin()));
				}
				checkoutEvent.setVisitAppointment(appointment);
				if (checkinEvent != null) {
					checkinEvent.setNextEvent(checkoutEvent);
				}
				checkoutEvent.setThumbnail(epv.getCheckoutThumbnail());
				eventLogsOUT.add(checkoutEvent);
			}
		}
		// Saving..
		for (int i = 0; i <= eventLogsOUT.size(); i += 500) {
			int j = i + 500;
			LOGGER.info("Saving Checkout Eventlogs");
			if (j > eventLogsOUT.size()) {
				j = eventLogsOUT.size();
			}
			List<Eventlog> subList = eventLogsOUT.subList(i, j);
			saveLogs(subList);
			List<FileData> eventThumbnailData = new ArrayList<>();
			// Only events that have an id after the save and carry a thumbnail get an
			// EVENTLOG_IMAGE file row, keyed by event id.
			for (Eventlog eventlog : subList) {
				if (eventlog.getEventId() != null && eventlog.getThumbnail() != null) {
					FileData fileData = new FileData();
					fileData.setCustomer(customer);
					fileData.setFileDataDirectory(FileDataDirectory.EVENTLOG_IMAGE);
					fileData.setDataId(String.valueOf(eventlog.getEventId()));
					fileData.setData(eventlog.getThumbnail());
					eventThumbnailData.add(fileData);
				}
			}
			fileDataRepository.saveAll(eventThumbnailData);
		}
		// Same batching and thumbnail handling for check-ins, each of which now references its
		// saved checkout.
		for (int i = 0; i <= eventLogsIN.size(); i += 500) {
			int j = i + 500;
			LOGGER.info("Saving Checkin Eventlogs");
			if (j > eventLogsIN.size()) {
				j = eventLogsIN.size();
			}
			List<Eventlog> subList = eventLogsIN.subList(i, j);
			saveLogs(subList);
			List<FileData> eventThumbnailData = new ArrayList<>();
			for (Eventlog eventlog : subList) {
				if (eventlog.getEventId() != null && eventlog.getThumbnail() != null) {
					FileData fileData = new FileData();
					fileData.setCustomer(customer);
					fileData.setFileDataDirectory(FileDataDirectory.EVENTLOG_IMAGE);
					fileData.setDataId(String.valueOf(eventlog.getEventId()));
					fileData.setData(eventlog.getThumbnail());
					eventThumbnailData.add(fileData);
				}
			}
			fileDataRepository.saveAll(eventThumbnailData);
		}
	}

	/**
	 * With noCheck the bulk path is used. Otherwise a view is skipped when its person is unknown,
	 * when it names a task that does not exist, or when its appointment id does not resolve. The
	 * rest go to syncEventPairView, which only fills in the ids of similar stored events. Progress
	 * is logged every 100 processed views as a share of all views, skipped ones included: 300 of
	 * 1200 logs 25%.
	 */
	@Override
	public void syncEventPairViews(Customer customer, List<EventlogPairView> eventlogPairViews, boolean noCheck, SyncType syncType) {
		LOGGER.info("Synchronizing event logs...");
		int count = 0, total = eventlogPairViews.size();
		if (noCheck) {
			syncEventPairViewsNoCheck(customer, eventlogPairViews);
		} else {
			for (EventlogPairView epv : eventlogPairViews) {
				Person existingPerson = personRepository.findByEmployeeCodeAndCustomerAndDeleted(epv.getEmployeeCode(),
						customer, false);
				if (existingPerson == null) {
					continue;
				}
				Task existingTask = null;
				if (epv.getTaskName() != null) {
					existingTask = taskRepository.findFirstByNameAndCustomerAndIsDeletedFalse(epv.getTaskName(),
							customer);
					if (existingTask == null) {
						continue;
					}
				}
				VisitAppointment appointment = null;
				if (epv.getAppointmentSystemId() != null) {
					appointment = visitAppointmentRepository.findBySystemIdAndCustomer(epv.getAppointmentSystemId(),
							customer);
					if (appointment == null) {
						continue;
					}
				}
				syncEventPairView(customer, null, existingPerson, existingTask, appointment, epv, syncType);
				count++;
				if (count % 100 == 0) {
					LOGGER.info("Synchronizing event logs... " + ((count * 100) / total) + "%");
				}
			}
		}
	}

	/**
	 * Writes one pair view as event logs. Each side with a time reuses the event whose id is in
	 * the view, or a new event, and copies time, place, sensor, task, appointment, shift and
	 * overtime fields onto it. The event is saved and its id written back into the view. Device
	 * and origin are set only on new events: OFFLINE_SYNC marks them offline, and an origin given
	 * in the view overrides that. When both sides exist they are coupled and saved again.
	 */
	@Override
	@Transactional
	public EventlogPairView updateEventPairView(Customer customer, Device device, Person existingPerson,
			Task existingTask, VisitAppointment visitAppointment, EventlogPairView epv, SyncType syncType) {
		Eventlog checkinEvent = null;
		Eventlog checkoutEvent = null;

		Date checkinTime = epv.getCheckinTime();
		if (checkinTime != null) {
			Eventlog existingCheckinEvent = epv.getCheckinId() != null ? eventService.findOne(customer, epv.getCheckinId()) : null;
			if (existingCheckinEvent != null) {
				checkinEvent = existingCheckinEvent;
				Eventlog existingPairedCheckoutEvent = checkinEvent.getNextEvent();
				// An existing check-in is first detached from its old checkout, and both are
				// saved, so the coupling at the end starts from an unpaired check-in.
				if (checkinEvent.getNextEvent() != null) {
					checkinEvent.setNextEvent(null);
					eventlogRepository.saveAll(Arrays.asList(existingPairedCheckoutEvent, checkinEvent));
				}
			} else {
				checkinEvent = new Eventlog();
			}
			checkinEvent.setEventType(EventType.CHECKIN);
			checkinEvent.setPerson(existingPerson);
			checkinEvent.setActualTime(epv.getCheckinTime(), epv.getCheckinTimezone().intValue());
			checkinEvent.setAddress(epv.getCheckinAddress());
			checkinEvent.setDescription(epv.getCheckinDescription());
			checkinEvent.setFaceMaskConfidence(epv.getCheckinFaceMaskConfidence());
			checkinEvent.setSensorData(epv.getCheckinSensorData());
			checkinEvent.setLatitude(epv.getCheckinLatitude());
			checkinEvent.setLongitude(epv.getCheckinLongitude());
			checkinEvent.setTask(Task.isDefaultTask(existingTask) ? null : existingTask);
			checkinEvent.setVisitAppointment(visitAppointment);
			checkinEvent.setShiftStart(epv.getShiftStart());
			checkinEvent.setShiftSpanSeconds(epv.getShiftSpanSeconds());
			checkinEvent.setWorkHours(epv.getWorkHours());
			checkinEvent.setOtEnabled(epv.isOtEnabled());
			checkinEvent.setOtStart(epv.getOtStart());
			checkinEvent.setOtSpanSeconds(epv.getOtSpanSeconds());
			checkinEvent.setLimitOT(epv.isLimitOT());
			checkinEvent.setMaxOT(epv.getMaxOT() == null ? -1L : epv.getMaxOT());
			if (existingCheckinEvent == null) {
				if (device != null) {
					checkinEvent.setDevice(device);
				}
				if (syncType == SyncType.OFFLINE_SYNC) {
					checkinEvent.setEventOrigin(EventOrigin.OFFLINE);
				}
				if (epv.getCheckinOrigin() != null) {
					checkinEvent.setEventOrigin(EventOrigin.valueOf(epv.getCheckinOrigin()));
				}
			}
			checkinEvent = eventlogRepository.save(checkinEvent);
			epv.setCheckinId(checkinEvent.getEventId());
		}

		Date checkoutTime = epv.getCheckoutTime();
		if (checkoutTime != null) {
			Eventlog existingCheckoutEvent = epv.getCheckoutId() != null
					? eventService.findOne(customer, epv.getCheckoutId()): null;
			if (existingCheckoutEvent != null) {
				checkoutEvent = existingCheckoutEvent;
			}
			else{
				checkoutEvent = new Eventlog();
			}
			checkoutEvent.setEventType(EventType.CHECKOUT);
			checkoutEvent.setPerson(existingPerson);
			checkoutEvent.setActualTime(epv.getCheckoutTime(), epv.getCheckoutTimezone().intValue());
			checkoutEvent.setAddress(epv.getCheckoutAddress());
			checkoutEvent.setDescription(epv.getCheckoutDescription());
			checkoutEvent.setFaceMaskConfidence(epv.getCheckoutFaceMaskConfidence());
			checkoutEvent.setSensorData(epv.getCheckoutSensorData());
			checkoutEvent.setLatitude(epv.getCheckoutLatitude());
			checkoutEvent.setLongitude(epv.getCheckoutLongitude());
			checkoutEvent.setTask(Task.isDefaultTask(existingTask) ? null : existingTask);
			checkoutEvent.setVisitAppointment(visitAppointment);
			checkoutEvent.setShiftStart(epv.getShiftStart());
			checkoutEvent.setShiftSpanSeconds(epv.getShiftSpanSeconds());
			checkoutEvent.setWorkHours(epv.getWorkHours());
			checkoutEvent.setOtEnabled(epv.isOtEnabled());
			checkoutEvent.setOtStart(epv.getOtStart());
			checkoutEvent.setOtSpanSeconds(epv.getOtSpanSeconds());
			checkoutEvent.setLimitOT(epv.isLimitOT());
			checkoutEvent.setMaxOT(epv.getMaxOT() == null ? -1L : epv.getMaxOT());
			if (existingCheckoutEvent == null) {
				if (device != null) {
					checkoutEvent.setDevice(device);
				}
				if (syncType == SyncType.OFFLINE_SYNC) {
					checkoutEvent.setEventOrigin(EventOrigin.OFFLINE);
				}
				if (epv.getCheckoutOrigin() != null) {
					checkoutEvent.setEventOrigin(EventOrigin.valueOf(epv.getCheckoutOrigin()));
				}
			}
			checkoutEvent = eventlogRepository.save(checkoutEvent);
			epv.setCheckoutId(checkoutEvent.getEventId());
		}

		// Coupling happens after both events are saved and have ids; the extra saveAll stores
		// whatever coupleEvents changed on them.
		if (checkinEvent != null && checkoutEvent != null) {
			eventService.coupleEvents(checkinEvent, checkoutEvent);
			eventlogRepository.saveAll(Arrays.asList(checkinEvent, checkoutEvent));
		}

		return epv;
	}

	/**
	 * Read-only lookup that writes nothing to the store. For each side with a time, it asks
	 * EventService for the id of a similar stored event of that person, task and type at that time
	 * and zone. Both ids in the view are overwritten, so a side without a time ends with a null
	 * id.
	 */
	@Override
	@LogExecutionTime
	@Transactional(readOnly = true)
	public EventlogPairView syncEventPairView(Customer customer, Device device, Person existingPerson,
			Task existingTask, VisitAppointment visitAppointment, EventlogPairView epv, SyncType syncType) {

		Long checkinId = null;
		Long checkoutId = null;
		if (epv.getCheckinTime() != null) {
			checkinId = eventService.getSimilarEventlogId(existingPerson, existingTask, epv.getCheckinTime(),
					epv.getCheckinTimezone(), EventType.CHECKIN);
			LOGGER.info("Check in : {}", checkinId);
		}

		if (epv.getCheckoutTime() != null) {
			checkoutId = eventService.getSimilarEventlogId(existingPerson, existingTask, epv.getCheckoutTime(),
					epv.getCheckoutTimezone(), EventType.CHECKOUT);
			LOGGER.info("Check out : {}", checkoutId);
		}

		epv.setCheckinId(checkinId);
		epv.setCheckoutId(checkoutId);

		return epv;
	}

	/**
	 * Only RESTORE does anything. Single events are rebuilt from views with the same person and
	 * task maps as the pair bulk path, skipping views without a known person or an event time.
	 * They are saved in batches of 500 with the same slice arithmetic, including a possible empty
	 * last slice. No thumbnails or duplicate checks are handled here.
	 */
	@Override
	public void syncEventViews(Customer customer, List<EventView> eventViews, SyncType syncType) {
		if (syncType == SyncType.RESTORE) {
			List<Person> people = personRepository.findByCustomerAndDeleted(customer, false);
			List<Task> tasks = taskRepository.findByCustomerAndIsDeleted(customer, false);
			Map<String, Person> PeopleMap = new HashMap<>();
			for (Person p : people) {
				PeopleMap.put(p.getEmployeeCode(), p);
			}
			Map<String, Task> taskMap = new HashMap<>();
			for (Task t : tasks) {
				taskMap.put(t.getName(), t);
			}
			List<Eventlog> eventlogs = new ArrayList<>();
			for (EventView ev : eventViews) {
				Person existingPerson = PeopleMap.get(ev.getEmployeeCode());
				Task existingTask = taskMap.get(ev.getTaskName());
				if (existingPerson == null || ev.getEventTime() == null) {
					continue;
				}

				Eventlog accessEvent = new Eventlog();
				// The event type is resolved from its text through EventType.getEventType.
				accessEvent.setEventType(EventType.getEventType(ev.getEventType()));
				accessEvent.setPerson(existingPerson);
				accessEvent.setActualTime(ev.getEventTime(), ev.getEventTimezone().intValue());
				accessEvent.setAddress(ev.getAddress());
				accessEvent.setDescription(ev.getDescription());
				accessEvent.setLatitude(ev.getLatitude());
				accessEvent.setLongitude(ev.getLongitude());
				accessEvent.setTask(Task.isDefaultTask(existingTask) ? null : existingTask);
				accessEvent.setShiftStart(ev.getShiftStart());
				accessEvent.setShiftSpanSeconds(ev.getShiftSpanSeconds());
				accessEvent.setWorkHours(ev.getWorkHours());
				accessEvent.setOtEnabled(ev.isOtEnabled());
				accessEvent.setOtStart(ev.getOtStart());
				accessEvent.setOtSpanSeconds(ev.getOtSpanSeconds());
				accessEvent.setLimitOT(ev.isLimitOT());
				accessEvent.setMaxOT(ev.getMaxOT() == null ? -1L : ev.getMaxOT());
				if (ev.getEventOrigin() != null) {
					accessEvent.setEventOrigin(EventOrigin.valueOf(ev.getEventOrigin()));
				}
				eventlogs.add(accessEvent);
			}

			for (int i = 0; i <= eventlogs.size(); i += 500) {
				int j = i + 500;
				if (j > eventlogs.size()) {
					j = eventlogs.size();
				}
				saveLogs(eventlogs.subList(i, j));
			}
		}
	}

	/**
	 * Attaches identification data to stored events. Each view must resolve a person by employee
	 * code, a similar event by time, zone and type, a device by code, and a peripheral by code on
	 * that device; any miss logs a warning and skips the view. All EventIdData rows are saved in
	 * one call. Raw image and template bytes then become FileData rows in two directories, keyed
	 * by the new data id.
	 */
	@Override
	public void syncEventIdData(Customer customer, List<EventIdDataSyncView> eventIdDataSyncViews) {
		LOGGER.warn("Sync EventID Data");
		if (eventIdDataSyncViews == null || eventIdDataSyncViews.size() == 0) {
			LOGGER.info("No Event ID data for syncing");
			return ;
		}
		// Millisecond counters, averaged over all views, skipped ones included, when logged; the
		// early return above keeps that divisor from being zero.
		long timeForLoading = 0, timeForEventIdDataSave = 0, timeForFileDataSave = 0;
		List<EventIdData> eventIdDataList = new ArrayList<>();
		List<EventIdFileDataView> eventIdFileDataViews = new ArrayList<>();

		for (EventIdDataSyncView eventIdDataSyncView : eventIdDataSyncViews) {
			long currentTime = System.currentTimeMillis();
			Person p = personService.getPerson(eventIdDataSyncView.getEmpCode(), customer, false);
			if (p == null) {
				LOGGER.warn("Cannot find person!");
				continue;
			}
			Eventlog eventlog = eventService.getSimilarEventlog(p, eventIdDataSyncView.getEventTime(),
					Long.valueOf(eventIdDataSyncView.getEventTimezone()), eventIdDataSyncView.getEventType());
			if (eventlog == null) {
				LOGGER.warn("Cannot find eventlog!");
				continue;
			}
			Device device = deviceRepository.findByDeviceCodeAndCustomer(eventIdDataSyncView.getDeviceCode(),
					customer);
			if (device == null) {
				LOGGER.warn("Cannot find device!");
				continue;
			}
			Peripheral peripheral = peripheralRepository
					.findByPeripheralCodeAndDevice(eventIdDataSyncView.getPeripheralCode(), device);
			if (peripheral == null) {
				LOGGER.warn("Cannot find peripheral!");
				continue;
			}
			timeForLoading += System.currentTimeMillis() - currentTime;
			currentTime = System.currentTimeMillis();
			EventIdData eventIdData = new EventIdData();
			eventIdData.setEventlog(eventlog);
			eventIdData.setIdDataSubType(eventIdDataSyncView.getIdDataSubType());
			eventIdData.setPeripheral(peripheral);
			eventIdDataList.add(eventIdData);
			// Inside the loop this counter only measures building the object; the actual save time
			// is added after saveAll.
			timeForEventIdDataSave += System.currentTimeMillis() - currentTime;
			currentTime = System.currentTimeMillis();
			// The bytes are kept next to the unsaved entity because the FileData key is the data
			// id, which exists only after saveAll.
			eventIdFileDataViews.add(new EventIdFileDataView(eventIdData, eventIdDataSyncView.getImageData(), eventIdDataSyncView.getTemplateData()));
			timeForFileDataSave += System.currentTimeMillis() - currentTime;
		}
		long currentTime = System.currentTimeMillis();
		eventIdDataRepository.saveAll(eventIdDataList);
		timeForEventIdDataSave += System.currentTimeMillis() - currentTime;

		currentTime = System.currentTimeMillis();
		List<FileData> fileDataList = new ArrayList<>();
		for (EventIdFileDataView eventIdFileDataView : eventIdFileDataViews) {
			// Raw bytes go to EVENT_ID_DATA_RAW and template bytes to EVENT_ID_DATA; either can be
			// absent independently, giving zero, one or two file rows per entry.
			if (eventIdFileDataView.rawData != null) {
				FileData imageData = new FileData();
				imageData.setCustomer(customer);
				imageData.setDataId(String.valueOf(eventIdFileDataView.getIdData().getDataId()));
				imageData.setFileDataDirectory(FileDataDirectory.EVENT_ID_DATA_RAW);
				imageData.setData(eventIdFileDataView.rawData);
				fileDataList.add(imageData);
			}
			if (eventIdFileDataView.templateData != null) {
				FileData templateData = new FileData();
				templateData.setCustomer(customer);
				templateData.setDataId(String.valueOf(eventIdFileDataView.getIdData().getDataId()));
				templateData.setFileDataDirectory(FileDataDirectory.EVENT_ID_DATA);
				templateData.setData(eventIdFileDataView.templateData);
				fileDataList.add(templateData);
			}
		}
		fileDataRepository.saveAll(fileDataList);
		timeForFileDataSave += System.currentTimeMillis() - currentTime;
		LOGGER.info("EventID Data Sync Stats: Loading {} \t Save ID Data {} \t Saving File Data {}",
				timeForLoading/eventIdDataSyncViews.size(), timeForEventIdDataSave/eventIdDataSyncViews.size(), timeForFileDataSave/eventIdDataSyncViews.size());
	}

	/**
	 * Pairs an EventIdData with its raw and template bytes between building and saving; the
	 * enclosing method reads the byte fields directly.
	 */
	private static class EventIdFileDataView {
		private final EventIdData idData;
		private final byte[] rawData;
		private final byte[] templateData;

		public EventIdFileDataView(EventIdData idData, byte[] rawData, byte[] templateData) {
			this.idData = idData;
			this.rawData = rawData;
			this.templateData = templateData;
		}

		public EventIdData getIdData() {
			return idData;
		}

		public byte[] getRawData() {
			return rawData;
		}

		public byte[] getTemplateData() {
			return templateData;
		}

	}

	/**
	 * Matches by settings key within the customer. A match gets only its value overwritten;
	 * otherwise the setting is inserted with its id cleared.
	 */
	@Override
	@Transactional
	public void syncCustomerSettings(Customer customer, List<CustomerSettings> customerSettings) {
		for (CustomerSettings customerSetting : customerSettings) {
			customerSetting.setCustomer(customer);
			CustomerSettings cs = customerSettingsRepository.findBySettingsKeyAndCustomer(customerSetting.getSettingsKey(), customer);
			if (cs == null) {
				cs = customerSetting;
				cs.setSettingsId(null);
			} else {
				cs.setSettingsValue(customerSetting.getSettingsValue());
			}
			customerSettingsRepository.save(cs);
		}
	}

	@Override
	public void syncPeripheralConfigurations(Customer customer,
			List<PeripheralConfiguration> peripheralConfigurations) {
		for (PeripheralConfiguration peripheralConfiguration : peripheralConfigurations) {
			syncPeripheralConfiguration(customer, peripheralConfiguration);
		}

	}

	/**
	 * A default configuration does not create a second default when the customer already has one.
	 * The stored default takes the authentication mode, and its allowed events become the CHECKIN
	 * or CHECKOUT binary value for those choices, or the incoming value otherwise. When no default
	 * is stored, or the configuration is not a default, the incoming object is saved as given; a
	 * non-default one has its device synced first.
	 */
	@Override
	@Transactional
	public PeripheralConfiguration syncPeripheralConfiguration(Customer customer,
			PeripheralConfiguration peripheralConfiguration) {
		peripheralConfiguration.setCustomer(customer);
		if (peripheralConfiguration.getDefaultConfig()) {
			PeripheralConfiguration defaultConfig = peripheralConfigurationRepository
					.findByCustomerAndDefaultConfigTrue(peripheralConfiguration.getCustomer());
			if (defaultConfig != null) {
				defaultConfig.setAuthenticationMode(peripheralConfiguration.getAuthenticationMode());
				if (peripheralConfiguration.getEvents() == PeripheralConfiguration.Events.CHECK_IN) {
					defaultConfig.setAllowedEvents(EventType.CHECKIN.getBinary());
				} else if (peripheralConfiguration.getEvents() == PeripheralConfiguration.Events.CHECK_OUT) {
					defaultConfig.setAllowedEvents(EventType.CHECKOUT.getBinary());
				} else {
					defaultConfig.setAllowedEvents(peripheralConfiguration.getAllowedEvents());
				}
				return peripheralConfigurationRepository.save(defaultConfig);
			}
		} else if (peripheralConfiguration.getDevice() != null) {
			Device device = syncDevice(customer, peripheralConfiguration.getDevice());
			peripheralConfiguration.setDevice(device);
		}
		return peripheralConfigurationRepository.save(peripheralConfiguration);
	}

	/**
	 * Matches by customer and system id, creating a license that carries only system id and
	 * customer when none exists. In both cases code, description, enabled flag, expiry, file and
	 * activation limit are then overwritten from the incoming license.
	 */
	@Transactional
	public License syncLicense(Customer customer, License license) {
		License existingLicense = licenseRepository.findByCustomerAndSystemId(customer, license.getSystemId());
		if (existingLicense == null) {
			existingLicense = new License();
			existingLicense.setSystemId(license.getSystemId());
			existingLicense.setCustomer(customer);
		}
		existingLicense.setLicenseCode(license.getLicenseCode());
		existingLicense.setDescription(license.getDescription());
		existingLicense.setEnabled(license.getEnabled());
		existingLicense.setExpireDate(license.getExpireDate());
		existingLicense.setFile(license.getFile());
		existingLicense.setMaxActivations(license.getMaxActivations());
		licenseRepository.save(existingLicense);
		return existingLicense;
	}

	@Override
	public void syncLicenses(Customer customer, List<License> licenses) {
		for (License license : licenses) {
			syncLicense(customer, license);
		}
	}

	@Override
	public void syncDevices(Customer customer, List<Device> devices) {
		for (Device device : devices) {
			syncDevice(customer, device);
		}
	}

	/**
	 * Syncs the login, assigned person and group, location, license and custom data first, then
	 * matches by device code. A new device is inserted with all those references. A matched device
	 * gets only the listed fields copied, so its login, assigned person and group, location and
	 * license stay as stored; custom data is the only synced reference it takes.
	 */
	@Override
	@Transactional
	public Device syncDevice(Customer customer, Device device) {
		OAuth2User o = device.getDeviceUser();
		if (o != null) {
			o = syncOAuth2User(o, customer.getReseller());
			device.setDeviceUser(o);
		}
		device.setCustomer(customer);
		Person p = device.getAssignedUser();
		if (p != null) {
			p = syncPerson(customer, p, SyncType.ANY, false, false, false);
			device.setAssignedUser(p);
		}
		UserGroup ug = device.getAssignedGroup();
		if (ug != null) {
			ug = syncUserGroup(customer, ug, SyncType.ANY);
			device.setAssignedGroup(ug);
		}
		PhysicalLocation pl = device.getLocation();
		if (pl != null) {
			pl = syncPhysicalLocation(customer, pl);
			device.setLocation(pl);
		}
		License license = device.getLicense();
		if (license != null) {
			license = syncLicense(customer, license);
			device.setLicense(license);
		}
		if (device.getCustomData() != null) {
			device.setCustomData(syncCustomData(device.getCustomData()));
		}
		Device d = deviceRepository.findByDeviceCodeAndCustomer(device.getDeviceCode(), device.getCustomer());
		if (d == null) {
			d = device;
			d.setDeviceId(null);
		} else {
			d.setThirdpartyAccess(device.getThirdpartyAccess());
			d.setHardwareId(device.getHardwareId());
			d.setApplication(device.getApplication());
			d.setDescription(device.getDescription());
			d.setOsVersion(device.getOsVersion());
			d.setOperatingSystem(device.getOperatingSystem());
			d.setRegistered(device.isRegistered());
			d.setBlocked(device.isBlocked());
			d.setLastAccess(device.getLastAccess());
			d.setNetworkid(device.getNetworkid());
			d.setCustomData(device.getCustomData());
		}
		return deviceRepository.save(d);
	}

	/**
	 * Syncs each peripheral's device, then matches by peripheral code on that device. A match gets
	 * editability, type, connection, blocked flag, name, mirroring and resolution copied;
	 * otherwise the incoming peripheral is inserted with its id cleared.
	 */
	@Override
	@Transactional
	public void syncPeripherals(Customer customer, List<Peripheral> peripherals) {
		for (Peripheral peripheral : peripherals) {
			Device d = peripheral.getDevice();
			if (d != null) {
				d = syncDevice(customer, d);
				peripheral.setDevice(d);
			}
			Peripheral p = peripheralRepository.findByPeripheralCodeAndDevice(peripheral.getPeripheralCode(),
					peripheral.getDevice());
			if (p == null) {
				p = peripheral;
				p.setPeripheralId(null);
			} else {
				p.setPeripheralTypeEditable(peripheral.isPeripheralTypeEditable());
				p.setPeripheralType(peripheral.getPeripheralType());
				p.setConnected(peripheral.isConnected());
				p.setBlocked(peripheral.isBlocked());
				p.setPeripheralName(peripheral.getPeripheralName());
				p.setMirrored(peripheral.getMirrored());
				p.setResolution(peripheral.getResolution());
			}
			peripheralRepository.save(p);
		}
	}

	/**
	 * A null or empty list does nothing; otherwise each configuration is upserted in order.
	 */
	@Override
	public void syncHolidayConfiguration(Customer customer, List<HolidayConfiguration> holidayConfigurations) {
		if (holidayConfigurations != null && !holidayConfigurations.isEmpty()) {
			for (HolidayConfiguration holidayConfiguration : holidayConfigurations) {
				syncHolidayConfiguration(customer, holidayConfiguration);
			}
		}
	}

	/**
	 * Matches by customer and system id and always clears the deleted flag, so a synced
	 * configuration ends up active even when the stored or the incoming one was marked deleted.
	 */
	@Override
	public HolidayConfiguration syncHolidayConfiguration(Customer customer, HolidayConfiguration holidayConfiguration) {
		holidayConfiguration.setCustomer(customer);
			HolidayConfiguration hc = holidayConfigurationRepository.findByCustomerAndSystemId(customer, holidayConfiguration.getSystemId());
			if (hc == null) {
				hc = holidayConfiguration;
				hc.setHolidayConfigurationId(null);
			} else {
				hc.setRecurringType(holidayConfiguration.getRecurringType());
				hc.setDescription(holidayConfiguration.getDescription());
				hc.setDay(holidayConfiguration.getDay());
				hc.setMonth(holidayConfiguration.getMonth());
				hc.setSystemId(holidayConfiguration.getSystemId());
				hc.setStartDate(holidayConfiguration.getStartDate());
				hc.setEndDate(holidayConfiguration.getEndDate());
			}
			hc.setDeleted(false);
			return holidayConfigurationRepository.save(hc);
	}

}
