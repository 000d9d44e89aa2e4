/*
 * Spring service that manages person records owned by a customer: lookups, create and update, soft
 * delete and recovery, field validation, filtered paging, profile images, custom data, invitations
 * and designations. The validation methods only return a status code, and updatePerson and
 * recoverPerson do not run those checks themselves, so plan limits and the uniqueness of employee
 * code, barcode and RFID hold only when the status check runs before the save. The user limit
 * comes from the active customer plan in non-standalone deployments and from the licensing service
 * in standalone ones. Most queries are scoped by customer and by the soft-delete flag, not removed
 * rows.
 */
package com.pelnenor.ncheck.service.bean;

import static com.pelnenor.ncheck.bo.NCheckResponseStatus.CUSTOMER_BLOCKED;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.CUSTOMER_PLAN_NOT_SUPPORTED;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.FIRST_NAME_EMPTY;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.INVALID_BARCODE;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.INVALID_EMAIL;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.INVALID_EMPCODE;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.INVALID_RFID;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.LAST_NAME_EMPTY;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.PASSWORD_WITHOUT_EMAIL;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.SUCCESS;
import static com.pelnenor.ncheck.bo.NCheckResponseStatus.USER_NOT_AVAILABLE;
import static com.pelnenor.ncheck.bo.notification.NotificationMessage.NotificationType.NEW_EMPLOYEE;
import static com.pelnenor.ncheck.util.BuildConfigUtil.Components.BIO_ATTENDANCE;
import static org.springframework.data.jpa.domain.Specification.where;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.IdDataType;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.view.thirdparty.UserView;
import com.pelnenor.ncheck.component.LicensingService;
import com.pelnenor.ncheck.repository.CustomDataRepository;
import com.pelnenor.ncheck.repository.CustomerPlanRepository;
import com.pelnenor.ncheck.repository.DesignationRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.UserGroupMembershipRepository;
import com.pelnenor.ncheck.repository.specs.PersonSpecs;
import com.pelnenor.ncheck.service.AuditLogService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.util.BuildConfigUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.Validator;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class PersonServiceBean implements PersonService {

	/**
	 * Tag passed to LoggerUtil, so log lines from this service can be told apart.
	 */
	private static final String TAG = PersonServiceBean.class.getSimpleName();

	@Autowired
	private PersonRepository personRepository;

	@Autowired
	private CustomerPlanRepository customerPlanRepository;

	@Autowired
	private CustomDataRepository customDataRepository;

	@Autowired
	private OAuth2UserRepository oAuth2UserRepository;

	@Autowired
	private DesignationRepository designationRepository;

	/**
	 * Used only to count a group's current members in getNonDeletedUserCount.
	 */
	@Autowired
	private UserGroupMembershipRepository userGroupMembershipRepository;

	@Autowired
	private FileDataService fileDataService;

	@Autowired
	private AuditLogService auditLogService;

	@Autowired
	private TokenService tokenService;

	/**
	 * Supplies the user limit only when the deployment is standalone.
	 */
	@Autowired
	private LicensingService licensingService;

	@Autowired
	private NotificationService notificationService;

	/**
	 * Read from the application.instance property; isStandalone() decides whether plan or license
	 * limits apply.
	 */
	@Value("${application.instance}")
	private DeploymentType deploymentType;

	/**
	 * Returns SUCCESS at once unless the deployment is not standalone and the build includes
	 * BIO_ATTENDANCE. Otherwise a customer without an unexpired plan, or with a blocked one, gets
	 * CUSTOMER_BLOCKED, and a full plan gets CUSTOMER_PLAN_NOT_SUPPORTED.
	 */
	private NCheckResponseStatus validateCustomerStatus(Customer customer) {
		if (!deploymentType.isStandalone()) {
			if (BuildConfigUtil.getComponents().contains(BIO_ATTENDANCE)) {
				CustomerPlan cp = customerPlanRepository.findByCustomerAndExpireAtIsNull(customer);
				if ((cp == null) || (cp.isBlocked())) {
					return CUSTOMER_BLOCKED;
				}
				Long numberOfUsers = personRepository.countByCustomerAndPersonTypeAndDeleted(customer, false);
				// The test is >= because it runs before a person is added, so with a limit of 50
				// and 50 counted persons the new one is refused, while 49 still passes.
				if (numberOfUsers >= cp.getPlan().getUserLimit()) {
					return CUSTOMER_PLAN_NOT_SUPPORTED;
				}
			}
		}
		return SUCCESS;
	}

	@Override
	public long remainingPersonLimit(Customer customer) {
		if (!deploymentType.isStandalone()) {
			CustomerPlan cp = customerPlanRepository.findByCustomerAndExpireAtIsNull(customer);
			if ((cp == null) || (cp.isBlocked())) {
				return 0;
			}
			Long numberOfUsers = personRepository.countByCustomerAndPersonTypeAndDeleted(customer, false);
			return Math.max(0, cp.getPlan().getUserLimit() - numberOfUsers);
		}
		Long numberOfUsers = personRepository.countByCustomerAndPersonTypeAndDeleted(customer, false);
		return Math.max(0, licensingService.getUserLimit() - numberOfUsers);
	}
	
	@Override
	public Person getNotDeletedPersonByPersonId(Customer customer, long personId) {
		return personRepository.findByPersonIdAndCustomerAndDeleted(personId, customer, false);
	}

	@Override
	public Person getPersonByPersonId(Customer customer, long personId) {
		return personRepository.findByPersonIdAndCustomer(personId, customer);
	}

	@Override
	public List<Person> getPerson(Customer customer, String username, boolean includeDeleted) {
		if (includeDeleted) {
			return personRepository.findPersonByCustomerAndUsername(customer, username);
		} else {
			return personRepository.findActivePersonByCustomerAndUsername(customer, username);
		}
	}

	@Override
	public Person getNotDeletedPersonBySystemId(Customer customer, String systemId) {
		return personRepository.findBySystemIdAndCustomerAndDeleted(systemId, customer, false);
	}
	
	@Override
	public Person getPersonBySystemId(Customer customer, String systemId) {
		return personRepository.findBySystemIdAndCustomer(systemId, customer);
	}

	@Override
	public Long getNonDeletedUserCount(Customer customer) {
		return personRepository.countByCustomerAndDeletedFalse(customer);
	}

	@Override
	public Long getNonDeletedUserCount(Customer customer, UserGroup group) {
		if (group == null) {
			return personRepository.countByCustomerAndDeletedFalse(customer);
		}
		return userGroupMembershipRepository.countByCustomerAndAssignedGroupAndEndDateIsNull(customer, group);
	}

	@Override
	public Person updatePerson(Customer customer, Person person, Authentication auth) {
		Person updatingPerson;
		if (person.getPersonId() != null) {
			updatingPerson = personRepository.findByPersonIdAndCustomerAndDeleted(person.getPersonId(), customer, false);
			if (updatingPerson == null) {
				return null;
			}
			updatingPerson.updateWith(person);
			if (auth != null) {
				// This runs after updateWith, so the audit receives the already merged entity next
				// to the incoming one.
				auditLogService.personEditing(updatingPerson, person);
			}
		} else {
			updatingPerson = person;
			updatingPerson.setCustomer(customer);
			// A random 20-character alphanumeric systemId is assigned on the create path only,
			// which is what getPersonBySystemId later looks up.
			updatingPerson.setSystemId(CryptoUtil.getRandomAlphaNumericString(20));			
			if (auth != null) {
				auditLogService.personEditing(null, updatingPerson);
			}
		}
		return personRepository.save(updatingPerson);
	}

	@Override
	public void updateModifiedDate(Person person) {
		Person existingPerson = personRepository.findByPersonId(person.getPersonId());
		if (existingPerson != null) {
			existingPerson.setModifiedAt(new Date());
			personRepository.save(existingPerson);
		}
	}

	@Override
	public Person recoverPerson(Customer customer, Person person) {
		if (person.getPersonId() != null) {
			Person deletedPerson = personRepository.findByPersonIdAndCustomerAndDeleted(person.getPersonId(), customer, true);
			if (deletedPerson != null) {
				deletedPerson.setDeleted(false);
				deletedPerson.setDeletedAt(null);
				deletedPerson.updateWith(person);
				deletedPerson = personRepository.save(deletedPerson);
			}
			return deletedPerson;
		}

		return null;
	}

	@Override
	public Person updateAdminStatusForPerson(Person existingPerson, PersonRole personRole) {
		existingPerson.setPersonRole(personRole);
		return personRepository.save(existingPerson);
	}

	@Override
	public NCheckResponseStatus validateRecover(Customer customer) {
		return validateCustomerStatus(customer);
	}

	@Override
	public NCheckResponseStatus validateFields(Person person, Customer customer){

		Person existingPerson = null;
		if (person.getPersonId() != null) {
			existingPerson = personRepository.findByPersonIdAndCustomerAndDeleted(person.getPersonId(), customer, false);
			if (existingPerson == null) {
				return USER_NOT_AVAILABLE;
			}
		} else {
			NCheckResponseStatus validateCustomer = validateCustomerStatus(customer);
			if (validateCustomer != SUCCESS) {
				return validateCustomer;
			}
		}

		// A password is only allowed together with an email; an email, when present, must pass
		// Validator.validateEmail.
		if (person.getEmail() != null) {
			if (!Validator.validateEmail(person.getEmail())) {
				return INVALID_EMAIL;
			}
		} else if (person.getPassword() != null) {
			return PASSWORD_WITHOUT_EMAIL;
		}

		if (person.getFirstName() == null) {
			return FIRST_NAME_EMPTY;
		}

		if (person.getLastName() == null) {
			return LAST_NAME_EMPTY;
		}

		if (person.getEmployeeCode() == null) {
			return INVALID_EMPCODE;
		}

		// Employee codes are unique among the customer's non-deleted persons. A match is accepted
		// only on an update whose person equals it by Person.equals; for example, creating a
		// person with code E1 while an active person already has E1 returns INVALID_EMPCODE.
		Person employeeCodePerson = personRepository.findByEmployeeCodeAndCustomerAndDeleted(person.getEmployeeCode(), customer, false);
		if ((employeeCodePerson != null) && ((person.getPersonId() == null) || (!person.equals(employeeCodePerson)))) {
			return INVALID_EMPCODE;
		}

		// Barcode and RFID are optional, but when given they follow the same uniqueness rule as
		// the employee code.
		if (person.getBarCode() != null) {
			Person barcodePerson = personRepository.findByBarCodeAndCustomerAndDeleted(person.getBarCode(), customer, false);
			if ((barcodePerson != null) && ((person.getPersonId() == null) || (!person.equals(barcodePerson)))) {
				return INVALID_BARCODE;
			}
		}

		if (person.getRfid() != null) {
			Person rfidPerson = personRepository.findByRfidAndCustomerAndDeleted(person.getRfid(), customer, false);
			if ((rfidPerson != null) && ((person.getPersonId() == null) || (!person.equals(rfidPerson)))) {
				return INVALID_RFID;
			}
		}

		return SUCCESS;
	}

	@Override
	public NCheckResponseStatus validateFields(Person person, boolean deleted, Customer customer){

		Person existingPerson = null;
		if (person.getPersonId() != null) {
			existingPerson = personRepository.findByPersonIdAndCustomerAndDeleted(person.getPersonId(), customer, deleted);
			if (existingPerson == null) {
				return USER_NOT_AVAILABLE;
			}
		} else {
			NCheckResponseStatus validateCustomer = validateCustomerStatus(customer);
			if (validateCustomer != SUCCESS) {
				return validateCustomer;
			}
		}

		if (person.getEmail() != null) {
			if (!Validator.validateEmail(person.getEmail())) {
				return INVALID_EMAIL;
			}
		} else if (person.getPassword() != null) {
			return PASSWORD_WITHOUT_EMAIL;
		}

		if (person.getEmployeeCode() != null) {
			Person employeeCodePerson = personRepository.findByEmployeeCodeAndCustomerAndDeleted(person.getEmployeeCode(), customer, false);
			if ((employeeCodePerson != null) && ((person.getPersonId() == null) || (!person.equals(employeeCodePerson)))) {
				return INVALID_EMPCODE;
			}
		}

		if (person.getFirstName() == null) {
			return FIRST_NAME_EMPTY;
		}

		if (person.getLastName() == null) {
			return LAST_NAME_EMPTY;
		}

		return SUCCESS;
	}

	@Override
	public Person updatePersonThumbnail(Person currentPerson, byte[] image) {
		if (image != null) {
			fileDataService.saveFile(currentPerson.getCustomer(), FileDataDirectory.PERSON_PROFILE_IMAGE, currentPerson.getPersonId().toString(), image);
			// Only thumbnail creation is guarded: if resizing fails the error is logged, the full
			// image stays stored, and getSmallThumbnail later falls back to it.
			try {
				fileDataService.saveFile(currentPerson.getCustomer(), FileDataDirectory.PERSON_PROFILE_THUMBNAIL, currentPerson.getPersonId().toString(),
						ImageUtil.createThumbnail(image));
			} catch (Exception e) {
				LoggerUtil.logError(TAG, "Failed to resize Person profile image: " + currentPerson.getPersonId(), e);
			}
		} else {
			fileDataService.deleteFile(currentPerson.getCustomer(), FileDataDirectory.PERSON_PROFILE_IMAGE, currentPerson.getPersonId().toString());
			fileDataService.deleteFile(currentPerson.getCustomer(), FileDataDirectory.PERSON_PROFILE_THUMBNAIL, currentPerson.getPersonId().toString());
		}
		return currentPerson;
	}

	@Override
	public List<Person> getPersons(Customer customer) {
		return personRepository.findByCustomerAndDeleted(customer, false);
	}

	@Override
	public Person deletePerson(Customer customer, Person person) {
		Person existingPerson = personRepository.findByPersonIdAndCustomer(person.getPersonId(), customer);
		existingPerson.setDeleted(true);
		existingPerson.setDeletedAt(new Date());
		return personRepository.save(existingPerson);
	}

	@Override
	public PageData<Person> filterBy(Customer customer, String firstName, String lastName, String email, String empCode, UserGroup group, boolean deleted,
			Person.PersonType personType, PageRequest pageRequest) {

		Specification<Person> specs = where(PersonSpecs.isBelongToCustomer(customer));
		if (!deleted) {
			specs = where(specs).and(PersonSpecs.notDeleted());
		} else {
			specs = where(specs).and(PersonSpecs.deleted());
		}
		if (firstName != null && firstName.length() > 0) {
			specs = where(specs).and(PersonSpecs.firstNameContaining(firstName));
		}
		if (lastName != null && lastName.length() > 0) {
			specs = where(specs).and(PersonSpecs.lastNameContaining(lastName));
		}
		if (email != null && email.length() > 0) {
			specs = where(specs).and(PersonSpecs.emailContaining(email));
		}
		if (empCode != null && empCode.length() > 0) {
			specs = where(specs).and(PersonSpecs.empCodeContaining(empCode));
		}

		if (group != null) {
			specs = where(specs).and(PersonSpecs.inUserGroup(group));
		}

		specs = where(specs).and(PersonSpecs.personType(personType));

		Page<Person> persons = personRepository.findAll(specs, pageRequest);
		// The total page count comes from Spring's Page, while page number and size are echoed
		// from the request.
		return new PageData<>(persons.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), persons.getTotalPages());
	}

	@Override
	public PageData<Person> searchBy(Customer customer, String searchTerm, UserGroup group, boolean deleted, Person.PersonType personType,
			PageRequest pageRequest) {

		Specification<Person> specs = where(PersonSpecs.isBelongToCustomer(customer));
		if (!deleted) {
			specs = where(specs).and(PersonSpecs.notDeleted());
		} else {
			specs = where(specs).and(PersonSpecs.deleted());
		}

		if (searchTerm != null && searchTerm.length() > 0) {
			specs = where(specs).and(
					where(PersonSpecs.emailContaining(searchTerm)).or(PersonSpecs.firstNameContaining(searchTerm)).or(PersonSpecs.lastNameContaining(searchTerm))
							.or(PersonSpecs.empCodeContaining(searchTerm)));
		}

		if (group != null) {
			specs = where(specs).and(PersonSpecs.inUserGroup(group));
		}

		specs = where(specs).and(PersonSpecs.personType(personType));

		Page<Person> persons = personRepository.findAll(specs, pageRequest);
		return new PageData<>(persons.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), persons.getTotalPages());
	}

	@Override
	public List<Person> searchBy(Customer customer, String searchTerm, UserGroup group, boolean deleted, Person.PersonType personType) {

		PageRequest pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
		PageData<Person> persons = searchBy(customer, searchTerm, group, deleted, personType, pageRequest);
		return persons.getData();
	}

	@Override
	public Person getPerson(long personId) {
		return personRepository.findById(personId).orElse(null);
	}

	@Override
	public Person getPerson(String employeeCode, Customer customer, Boolean isDeleted) {
		return personRepository.findByEmployeeCodeAndCustomerAndDeleted(employeeCode, customer, Boolean.TRUE.equals(isDeleted));
	}

	@Override
	public UserView getUserView(Person person) {
		OAuth2User oAuth2User = person.getUser();
		return new UserView(person.getEmployeeCode(), person.getFirstName(), person.getLastName(), person.getEmail(), person.isBlocked(),
				oAuth2User == null ? null : oAuth2User.getUsername(), null);
	}

	@Override
	public Person findPerson(IdDataSubType idType, String id, Customer customer) {
		if (idType.getIdType() == IdDataType.ID) {
			switch (idType) {
				case USER_ID:
					return personRepository.findByEmployeeCodeAndCustomerAndDeleted(id, customer, false);
				case BARCODE:
					return personRepository.findByBarCodeAndCustomerAndDeleted(id, customer, false);
				case RFID:
					return personRepository.findByRfidAndCustomerAndDeleted(id, customer, false);
				default:
					LoggerUtil.log(TAG, "Id type not supported: " + idType);
					break;
			}
		}
		return null;
	}

	@Override
	@Transactional
	public CustomData updateCustomData(Person existingPerson, String customData) {
		CustomData personData = existingPerson.getCustomData();
		if (personData == null) {
			personData = new CustomData();
			personData.setCustomDataType(CustomDataType.PERSON_CUSTOM_DATA);
		}
		personData.setJson(customData);
		personData = customDataRepository.save(personData);
		existingPerson.setCustomData(personData);
		personRepository.save(existingPerson);
		return personData;
	}

	@Override
	public List<Person> searchPerson(Customer customer, UserGroup group, String searchTerm) {
		return personRepository.findAll(
				where(where(PersonSpecs.isBelongToCustomer(customer)).and(PersonSpecs.notDeleted()).and(PersonSpecs.inUserGroup(group)))
						.and(where(PersonSpecs.firstNameContaining(searchTerm)).or(PersonSpecs.lastNameContaining(searchTerm))));
	}

	@Override
	public byte[] getSmallThumbnail(Person person) {
		byte[] thumbnail = fileDataService.getFile(person.getCustomer(), FileDataDirectory.PERSON_PROFILE_THUMBNAIL, person.getPersonId().toString());
		if (thumbnail == null) {
			thumbnail = getThumbnail(person);
		}
		return thumbnail;
	}

	@Override
	public byte[] getThumbnail(Person person) {
		return fileDataService.getFile(person.getCustomer(), FileDataDirectory.PERSON_PROFILE_IMAGE, person.getPersonId().toString());
	}

	@Override
	public Long getEmployeeCount(Customer customer) {
		return personRepository.countByCustomerAndPersonTypeAndDeleted(customer, false);
	}

	@Override
	public Long getPersonCount() {
		return personRepository.countByDeleted(false);
	}

	@Override
	public List<Person> getUpdatedPersons(Customer customer, Date after) {
		return personRepository.findByCustomerAndModifiedAtAfter(customer, after);
	}

	@Override
	public UserGroup getPrimaryGroupForPerson(Customer customer, Person person) {
		return personRepository.findPrimaryGroupByPerson(customer, person.getPersonId());
	}

	@Override
	public UserGroup updatePersonPrimaryGroup(Person existingPerson, UserGroup existingGroup) {
		existingPerson.setPrimaryGroup(existingGroup);
		personRepository.save(existingPerson);
		return existingGroup;
	}

	@Override
	public Person getPersonFromUserView(UserView userView, Person existingPerson, Customer customer) {
		Person person = new Person();
		if (existingPerson != null) {
			person = existingPerson;
		}
		person.setEmployeeCode(userView.getEmployeeCode());
		person.setFirstName(userView.getFirstName());
		person.setLastName(userView.getLastName());
		person.setEmail(userView.getEmail());
		person.setBlocked(userView.getStatus() == 0);
		if ((userView.getLoginName() != null) && (userView.getPassword() != null)) {
			OAuth2User oAuth2User = new OAuth2User();

			// The login is looked up case-insensitively within the customer's reseller; a match is
			// reused and then takes the view's casing and password.
			OAuth2User existingOAuth2User = oAuth2UserRepository.findByUsernameIgnoreCase(userView.getLoginName(), customer.getReseller());
			if (existingOAuth2User != null) {
				oAuth2User = existingOAuth2User;
			}

			oAuth2User.setDomainReseller(customer.getReseller());
			oAuth2User.setUsername(userView.getLoginName());
			oAuth2User.setEncryptedPassword(userView.getPassword());

			// The OAuth2User is saved here even though the person is not, so the person can point
			// at a persisted login.
			oAuth2User = oAuth2UserRepository.save(oAuth2User);
			person.setUser(oAuth2User);
		}
		person.setCustomer(customer);
		return person;
	}

	@Override
	public void sendInvitation(Person person, Customer customer, String password, boolean sendToken) {
		if (person.getEmail() != null && person.getUser() != null) {
			Map<String, Object> objectMap = new HashMap<>();
			objectMap.put("password", password);
			if (sendToken) {
				// A token is created only when sendToken is true; otherwise the token key is
				// present with a null value.
				ActionToken token = tokenService.generateTokenForPerson(person, null, null, true, null);
				objectMap.put("token", token);
			} else {
				objectMap.put("token", null);
			}
			objectMap.put("user", person.getUser());
			objectMap.put("employee", person);
			objectMap.put("is_new_user", true);

			RecipientView recipientView = new RecipientView();
			recipientView.setEmail(person.getEmail());

			notificationService.queueNotification(customer, customer.getReseller(), NEW_EMPLOYEE, customer.getCustomerId(), objectMap, null, null, recipientView,
					false, false, new Date());
		}
	}

	@Override
	public Designation updatePersonDesignation(Customer customer, Designation existingDesignation, Designation designation) {

		if (existingDesignation != null) {
			existingDesignation.setDesignationName(designation.getDesignationName());
			existingDesignation.setDescription(designation.getDescription());
			existingDesignation.setCustomData(designation.getCustomData());
		} else {
			existingDesignation = designation;
			existingDesignation.setCustomer(customer);
		}

		return designationRepository.save(existingDesignation);
	}

	@Override
	public Designation getDesignation(Customer customer, Long designationId) {
		return designationRepository.findByCustomerAndDesignationId(customer, designationId);
	}

	@Override
	public Designation getDesignation(Customer customer, String name) {
		return designationRepository.findByCustomerAndDesignationName(customer, name);
	}

	@Override
	public void deleteDesignation(Designation existingDesignation) {
		List<Person> persons = personRepository.findAllByDesignation(existingDesignation);
		persons.forEach(p -> p.setDesignation(null));
		personRepository.saveAll(persons);
		designationRepository.delete(existingDesignation);
	}

	@Override
	public List<Designation> getDesignations(Customer customer) {
		return designationRepository.findByCustomer(customer);
	}
}
