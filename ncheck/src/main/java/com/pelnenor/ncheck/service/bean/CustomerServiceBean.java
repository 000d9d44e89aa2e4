/*
 * Implements the customer service on Spring Data repositories: customer and signup lookups, leave
 * types, customer jobs, backup schedules, audit logs, template data with attachments, and a
 * per-customer backup and restore. Most methods make one repository call, while binary content
 * such as thumbnails, custom files and attachments goes through FileDataService under a directory
 * and an id string. The backup path starts in backupDB, which records a BACKUP CustomerJob.
 * backupV5DB then writes the customer's records, table by table, through JsonBackup to the shared
 * temp path, and the result is wrapped in a password zip stored locally or uploaded by FTP.
 * Progress and final status go back to that same CustomerJob row, found by customer and job id,
 * which the cancel and progress methods also read. Restore unzips a backup into the temp directory
 * and hands over to InitService.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.AuditLog;
import com.pelnenor.ncheck.bo.AuditLog.AuditAction;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BackupSchedule;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.CustomerJob.CustomerJobStatus;
import com.pelnenor.ncheck.bo.CustomerJob.CustomerJobType;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.ExcludedLeaveDay;
import com.pelnenor.ncheck.bo.FileData;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Person.PersonType;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.SignupCustomer;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;
import com.pelnenor.ncheck.bo.TemplateDataObjectType;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.view.EventIdDataSyncView;
import com.pelnenor.ncheck.bo.view.EventView;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.bo.visit.VisitorEnrollStatus;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.component.LicensingService;
import com.pelnenor.ncheck.repository.AuditLogRepository;
import com.pelnenor.ncheck.repository.BackupScheduleRepository;
import com.pelnenor.ncheck.repository.ConsumerGroupRepository;
import com.pelnenor.ncheck.repository.ConsumerInstanceRepository;
import com.pelnenor.ncheck.repository.CustomerJobRepository;
import com.pelnenor.ncheck.repository.CustomerLeaveTypeRepository;
import com.pelnenor.ncheck.repository.CustomerPlanRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.RosterItemRepository;
import com.pelnenor.ncheck.repository.RosterRepository;
import com.pelnenor.ncheck.repository.SignupCustomerRepository;
import com.pelnenor.ncheck.repository.TemplateDataAttachmentRepository;
import com.pelnenor.ncheck.repository.TemplateDataRepository;
import com.pelnenor.ncheck.repository.specs.AuditLogSpecs;
import com.pelnenor.ncheck.repository.specs.CustomerJobSpecs;
import com.pelnenor.ncheck.repository.specs.SignupCustomerSpecs;
import com.pelnenor.ncheck.repository.specs.TemplateDataAttachmentSpecs;
import com.pelnenor.ncheck.repository.specs.TemplateDataSpecs;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.InitService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.bean.util.NativeQueryHandler;
import com.pelnenor.ncheck.util.BackupProgressEnum;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DateUtil.DateFormat;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.FTPUtil;
import com.pelnenor.ncheck.util.FileUtil;
import com.pelnenor.ncheck.util.JsonBackup;
import com.pelnenor.ncheck.util.ProgressEnum;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.net.ftp.FTPClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Spring singleton service; all collaborators are field-injected. The state it carries across
 * calls is the fixed temp paths, which every backup shares.
 */
@Service
public class CustomerServiceBean implements CustomerService {

	private static final String TAG = CustomerServiceBean.class.getSimpleName();
	/**
	 * Resolved once at class load from the JVM temp directory, with a trailing separator so file
	 * names can be appended directly, e.g. a temp dir of /tmp gives /tmp/ and then
	 * /tmp/backup.zip.
	 */
	public static final String TEMP_DIRECTORY_PATH = System.getProperty("java.io.tmpdir") + File.separator;
	/**
	 * Single fixed export location used by every backup run and deleted before and after each run,
	 * so two backups writing at once would share this file; backupDB is synchronized for that
	 * reason.
	 */
	public static final String TEMP_FILE_PATH = TEMP_DIRECTORY_PATH + "backup.zip";
	public static final String EXTENSION_ZIP = ".zip";
	@Autowired
	private CustomerRepository customerRepository;
	@Autowired
	private SignupCustomerRepository signupCustomerRepository;
	@Autowired
	private CustomerLeaveTypeRepository customerLeaveTypeRepository;
	@Autowired
	private AuditLogRepository auditLogRepository;
	@Autowired
	private ConsumerGroupRepository consumerGroupRepository;
	@Autowired
	private ConsumerInstanceRepository consumerInstanceRepository;
	@Autowired
	private CustomerJobRepository customerJobRepository;
	@Autowired
	private BackupScheduleRepository backupScheduleRepository;
	@Autowired
	private TemplateDataRepository templateDataRepository;
	@Autowired
	private TemplateDataAttachmentRepository templateDataAttachmentRepository;
	@Autowired
	private CustomerPlanRepository customerPlanRepository;
	@Autowired
	private RosterRepository rosterRepository;
	@Autowired
	private RosterItemRepository rosterItemRepository;

	@Autowired
	private FileDataService fileDataService;
	@Autowired
	private InitService initService;
	@Autowired
	private ResellerService resellerService;
	@Autowired
	private EntityManager entityManager;
	@Autowired
	private NotificationService notificationService;
	@Autowired
	private LicensingService licensingService;
	/**
	 * Supplies the SQL text for the backup queries that are built elsewhere (customer,
	 * memberships, holidays, excluded leave days, paged file data, event views) and loads the
	 * check-in/check-out pair views.
	 */
	@Autowired
	NativeQueryHandler queryHandler;
	/**
	 * Bound from the application.instance property; isStandalone() decides between on-premise
	 * behaviour (single customer, license-based limits) and plan-based limits.
	 */
	@Value("${application.instance}")
	private DeploymentType deploymentType;

	/**
	 * Returns null rather than throwing when no customer has this id.
	 */
	@Override
	public Customer getCustomer(long id) {
		return customerRepository.findById(id).orElse(null);
	}

	@Override
	public Customer getCustomer(long id, Reseller reseller) {
		return customerRepository.findById(id).orElse(null);
	}

	@Override
	public Customer findByEmail(String email) {
		return customerRepository.findByEmailIgnoreCase(email);
	}

	@Override
	public Customer findByCode(String code) {
		return customerRepository.findByCode(code);
	}

	/**
	 * Every signup row is returned; no status condition is applied, so any stored signup counts as
	 * pending here.
	 */
	@Override
	public Page<SignupCustomer> getAllPendingSignupRequests(PageRequest pageRequest) {
		return signupCustomerRepository.findAll(pageRequest);
	}

	/**
	 * Wraps the page content with the requested page number and size and the repository's total
	 * page count, e.g. 35 customers with page size 10 give 4 total pages.
	 */
	@Override
	public PageData<Customer> getAllCustomers(PageRequest pageRequest) {
		Page<Customer> customers = customerRepository.findAll(pageRequest);
		return new PageData<>(customers.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(),
				customers.getTotalPages());
	}

	@Override
	public List<Customer> getCustomersList() {
		return customerRepository.findAll();
	}

	/**
	 * Spring Data save inserts an entity with no id and merges one that has an id, so this serves
	 * both create and update; use the returned instance afterwards.
	 */
	@Override
	public Customer updateCustomer(Customer customer) {
		return customerRepository.save(customer);
	}

	/**
	 * The three terms must be non-null because isEmpty() is called on each. Only when all three
	 * are empty is the unfiltered query used; otherwise SignupCustomerSpecs builds the filter and
	 * empty terms are left to that spec.
	 */
	@Override
	public Page<SignupCustomer> getPendingSignupRequestsByFilter(String nameSearchTerm, String companySearchTerm,
																 String emailSearchTerm, PageRequest pageRequest) {
		if (nameSearchTerm.isEmpty() && companySearchTerm.isEmpty() && emailSearchTerm.isEmpty())
			return signupCustomerRepository.findAll(pageRequest);
		else {
			Specification<SignupCustomer> specs = SignupCustomerSpecs.filter(nameSearchTerm, companySearchTerm, emailSearchTerm);
			return signupCustomerRepository.findAll(specs, pageRequest);
		}

	}

	/**
	 * Issues a new initial password and queues the verification email, but only for requests whose
	 * host name maps to no reseller. Returns true once the notification is queued and false
	 * otherwise, in which case the signup is left untouched.
	 */
	@Override
	public boolean sendVerificationEmail(SignupCustomer signupCustomer, HttpServletRequest request) {
		// only handled when the request does not come through a reseller
		if (isDefaultReseller(request.getServerName())) {
			LoggerUtil.log(TAG, "Update Initial password and Resending the verification email");

			// The plain password exists only in memory: the encoded form is stored on the signup,
			// and the plain value goes into the email parameters so the recipient can read it.
			String initialPassword = CryptoUtil.getPassword();
			signupCustomer.setInitialPassword(CryptoUtil.encodePassword(initialPassword));

			signupCustomerRepository.save(signupCustomer);


			// Repeats the reseller check with the same host name, so this block is reached
			// whenever the outer one is.
			if (isDefaultReseller(request.getServerName())) {
				LoggerUtil.log(TAG, "Sending Verification email!");
				Reseller reseller = resellerService.getReseller(request.getServerName());

				Map<String, Object> parameters = new HashMap<>();
				parameters.put("signupCustomer", signupCustomer);
				parameters.put("password", initialPassword);
				RecipientView recipientView = new RecipientView();
				recipientView.setEmail(signupCustomer.getEmail(), null, null);
				// The email goes to a single recipient built from the signup's email address, uses
				// the SIGNUP_EMAIL_VERIFICATION template with the signup and password as
				// parameters, and is dated now.
				notificationService.queueNotification(null, reseller, NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION,
						signupCustomer.getCustomerId(), parameters, null, null, recipientView, false, false, new Date());
				return true;
			}
		}
		// Reached for hosts that map to a reseller; no password is generated and nothing is saved
		// or sent.
		return false;
	}

	@Override
	public SignupCustomer getSignupCustomerByEmail(String email) {
		// Case-insensitive match on email, the same way findByEmail treats customers.
		return signupCustomerRepository.findByEmailIgnoreCase(email);
	}

	@Override
	public SignupCustomer getSignupCustomerById(long id) {
		// Null when no signup has this id.
		return signupCustomerRepository.findById(id).orElse(null);
	}

	@Override
	public SignupCustomer updateSignupCustomerEmail(SignupCustomer signupCustomer, String email) {
		// Changes only the email and persists the entity passed in; no verification email is sent
		// from here.
		signupCustomer.setEmail(email);
		return signupCustomerRepository.save(signupCustomer);

	}

	@Override
	public void deleteSignupCustomer(long id) {
		signupCustomerRepository.deleteById(id);
	}

	/**
	 * The customer's profile image is stored under the customer id as a string, e.g. customer 42
	 * maps to file id "42" in CUSTOMER_PROFILE_IMAGE.
	 */
	@Override
	public byte[] getCustomerThumbnail(Customer customer) {
		return fileDataService.getFile(customer, FileDataDirectory.CUSTOMER_PROFILE_IMAGE, customer.getCustomerId().toString());
	}

	/**
	 * A null image removes the stored thumbnail instead of saving an empty one; any non-null
	 * array, even an empty one, is saved.
	 */
	@Override
	public void updateCustomerThumbnail(Customer customer, byte[] image) {
		if (image == null) {
			fileDataService.deleteFile(customer, FileDataDirectory.CUSTOMER_PROFILE_IMAGE, customer.getCustomerId().toString());
		} else {
			fileDataService.saveFile(customer, FileDataDirectory.CUSTOMER_PROFILE_IMAGE, customer.getCustomerId().toString(), image);
		}
	}

	/**
	 * The file id is the MD5 of the person id followed directly by the field name, e.g. person 12
	 * and field "badge" hash "12badge". getPersonCustomFile and deletePersonCustomFile derive the
	 * id the same way, so all three must change together or existing files stop being found.
	 */
	@Override
	public Boolean uploadPersonCustomFile(Customer customer, Long personId, String fieldName, byte[] file) {
		String fileId = CryptoUtil.getMD5(personId.toString() + fieldName);
		return fileDataService.saveFile(customer, FileDataDirectory.CUSTOM_FILE, fileId, file);
	}

	@Override
	public byte[] getPersonCustomFile(Person person, String fieldName) {
		String fileId = CryptoUtil.getMD5(person.getPersonId().toString() + fieldName);
		return fileDataService.getFile(person.getCustomer(), FileDataDirectory.CUSTOM_FILE, fileId);
	}

	@Override
	public void deletePersonCustomFile(Person existingPerson, String fieldName) {
		String fileId = CryptoUtil.getMD5(existingPerson.getPersonId().toString() + fieldName);
		fileDataService.deleteFile(existingPerson.getCustomer(), FileDataDirectory.CUSTOM_FILE, fileId);
	}

	/**
	 * Upserts by leave type name within the customer. An existing row takes the new entitlement
	 * and description and is undeleted; otherwise the incoming object is bound to the customer and
	 * saved as a new row.
	 */
	@Override
	public CustomerLeaveType updateLeaveType(Customer customer, CustomerLeaveType customerLeaveType) {
		CustomerLeaveType existingCustomerLeaveType = getCustomerLeaveType(customer, customerLeaveType.getLeaveType());
		if (existingCustomerLeaveType != null) {
			existingCustomerLeaveType.setEntitlement(customerLeaveType.getEntitlement());
			existingCustomerLeaveType.setDescription(customerLeaveType.getDescription());
			// Clearing the deleted date revives a soft-deleted type, so re-adding a type called
			// "Sick" restores the old row rather than creating a second one.
			existingCustomerLeaveType.setDeletedDate(null);
			existingCustomerLeaveType = customerLeaveTypeRepository.save(existingCustomerLeaveType);
		} else {
			// Only the customer is set on a new row; all other fields come from the caller's
			// object as given.
			customerLeaveType.setCustomer(customer);
			existingCustomerLeaveType = customerLeaveTypeRepository.save(customerLeaveType);
		}
		return existingCustomerLeaveType;
	}

	@Override
	public CustomerLeaveType getCustomerLeaveType(Customer customer, Long customerLeaveTypeId) {
		return customerLeaveTypeRepository.findByCustomerAndCustomerLeaveTypeId(customer, customerLeaveTypeId);
	}

	@Override
	public CustomerLeaveType getCustomerLeaveType(Customer customer, String leaveType) {
		return customerLeaveTypeRepository.findByCustomerAndLeaveType(customer, leaveType);
	}

	/**
	 * Soft delete: the row stays and only gets a deleted date, which
	 * getCustomerLeaveTypes(customer, false) then filters out and updateLeaveType can clear again.
	 * It returns true whatever the save does, unless save throws.
	 */
	@Override
	public Boolean deleteCustomerLeaveType(CustomerLeaveType customerLeaveType) {
		customerLeaveType.setDeletedDate(new Date());
		customerLeaveTypeRepository.save(customerLeaveType);
		return true;
	}

	/**
	 * With includeDeleted the soft-deleted types are returned as well; without it only rows whose
	 * deleted date is null.
	 */
	@Override
	public List<CustomerLeaveType> getCustomerLeaveTypes(Customer customer, boolean includeDeleted) {
		if (includeDeleted) {
			return customerLeaveTypeRepository.findByCustomer(customer);
		} else {
			return customerLeaveTypeRepository.findByCustomerAndDeletedDateIsNull(customer);
		}
	}

	@Override
	public ConsumerGroup getConsumerGroup(Integer clusterLabel) {
		return consumerGroupRepository.findByConsumerGroupLabel(clusterLabel);
	}

	@Override
	public ConsumerInstance getConsumerInstance(Integer consumerLabel) {
		return consumerInstanceRepository.findByConsumerLabel(consumerLabel);
	}

	/**
	 * Date and type filtering is delegated to CustomerJobSpecs; results come newest first by start
	 * time.
	 */
	@Override
	public List<CustomerJob> getCustomerJobs(Customer customer, EnumSet<CustomerJobType> jobTypes, Date from, Date to) {
		return customerJobRepository.findAll(CustomerJobSpecs.customerJobFilter(customer, from, to, jobTypes),
				Sort.by("startTime").descending());
	}

	/**
	 * Passes no date range, so only customer and job types filter; order and paging come entirely
	 * from the PageRequest.
	 */
	@Override
	public PageData<CustomerJob> getCustomerJobs(Customer customer, EnumSet<CustomerJobType> jobTypes, PageRequest pageRequest) {
		Page<CustomerJob> jobPage = customerJobRepository.findAll(CustomerJobSpecs.customerJobFilter(customer, null, null, jobTypes),
				pageRequest);
		return new PageData<>(jobPage.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), jobPage.getTotalPages());
	}

	/**
	 * Job ids are looked up within the customer, so the same job id under another customer is not
	 * found.
	 */
	@Override
	public CustomerJob getCustomerJob(Customer customer, String jobId) {
		return customerJobRepository.findByCustomerAndJobId(customer, jobId);

	}

	/**
	 * A new job starts IN_PROGRESS at 0% with the start time now and not cancelled; the caller
	 * supplies the job id used by all later lookups.
	 */
	@Override
	public CustomerJob createCustomerJob(Customer customer, CustomerJobType jobType, String jobId) {
		CustomerJob customerJob = new CustomerJob();
		customerJob.setCustomer(customer);
		customerJob.setJobId(jobId);
		customerJob.setCustomerJobType(jobType);
		customerJob.setStatus(CustomerJobStatus.IN_PROGRESS);
		customerJob.setProgress(0);
		customerJob.setCancelled(false);
		customerJob.setStartTime(new Date());
		return customerJobRepository.save(customerJob);
	}

	/**
	 * Only raises the cancelled flag and saves; nothing here stops running work, and
	 * isCustomerJobCanceled reads the flag back. A null job is ignored.
	 */
	@Override
	public void cancelCustomerJob(CustomerJob customerJob) {
		if (customerJob != null) {
			customerJob.setCancelled(true);
			customerJobRepository.save(customerJob);
			LoggerUtil.log(TAG, "Customer job canceled: " + customerJob.getJobId());
		}
	}

	/**
	 * False both for a job that was not cancelled and for a job id that does not exist.
	 */
	@Override
	public boolean isCustomerJobCanceled(Customer customer, String jobId) {
		CustomerJob customerJob = getCustomerJob(customer, jobId);
		return customerJob != null && customerJob.isCancelled();
	}

	/**
	 * Stores the given value as is, without range checks; an unknown job id is silently ignored.
	 */
	@Override
	public void setCustomerJobProgress(Customer customer, String jobId, int progress) {
		CustomerJob customerJob = getCustomerJob(customer, jobId);
		if (customerJob != null) {
			customerJob.setProgress(progress);
			customerJobRepository.save(customerJob);
		}
	}

	/**
	 * Sets status, end time and remark together; an unknown job id changes nothing.
	 */
	@Override
	public void updateCustomerJobStatus(Customer customer, String jobId, CustomerJobStatus customerJobStatus, Date endTime, String remark) {
		CustomerJob customerJob = getCustomerJob(customer, jobId);
		if (customerJob != null) {
			customerJob.setStatus(customerJobStatus);
			customerJob.setEndTime(endTime);
			customerJob.setRemark(remark);
			// COMPLETED forces progress to 100 whatever the last reported value was; other end
			// states such as FAILED keep the last progress.
			if (customerJobStatus == CustomerJobStatus.COMPLETED) {
				customerJob.setProgress(100);
			}

			customerJobRepository.save(customerJob);
		}
	}

	/**
	 * True when at least one job of this type for the customer is still IN_PROGRESS.
	 */
	@Override
	public boolean hasPendingCustomerJobs(Customer customer, CustomerJobType jobType) {
		List<CustomerJob> customerJobs = customerJobRepository.findByCustomerAndCustomerJobTypeAndStatus(customer, jobType,
				CustomerJobStatus.IN_PROGRESS);
		return customerJobs != null && customerJobs.size() != 0;
	}

	@Override
	public List<BackupSchedule> getBackupSchedules(Customer customer) {
		// Returns every schedule of the customer, due or not.
		return backupScheduleRepository.findByCustomer(customer);
	}

	@Override
	public BackupSchedule createBackupSchedule(BackupSchedule backupSchedule) {
		return backupScheduleRepository.save(backupSchedule);
	}

	/**
	 * Runs every schedule whose scheduled date is already past. The backupDB call is made on this
	 * object directly, so it runs inside this task one schedule at a time rather than through
	 * Spring's async proxy.
	 */
	@Override
	@Async
	public void takeScheduledBackupAsync() {
		List<BackupSchedule> backupSchedules = backupScheduleRepository.findByScheduledDateBefore(new Date());
		for (BackupSchedule backupSchedule : backupSchedules) {
			// The event log start date is turned into a year-month-day string, the form backupV5DB
			// parses back with the same format.
			String eventlogsFrom = DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, backupSchedule.getEventlogsFrom());
			// The customer is reloaded by id. Events are included only when the schedule has an
			// event log start date, event id data and profile images never are, the job id is a
			// random 5-character string, and the schedule's directory serves both as local
			// destination and FTP location.
			backupDB(getCustomer(backupSchedule.getCustomer().getCustomerId()), backupSchedule.getDirectory(), backupSchedule.getPassword(),
					backupSchedule.getEventlogsFrom() != null, false, false, eventlogsFrom, CryptoUtil.getRandomAlphaNumericString(5),
					backupSchedule.getFtpHost(), backupSchedule.getFtpUsername(), backupSchedule.getFtpPassword(),
					backupSchedule.getDirectory());
			// update the next schedule date
			Date nextSchedule = backupSchedule.calculateNextScheduledDate();
			// The next date is computed and saved only after backupDB returns, so a failed backup
			// still moves the schedule forward instead of retrying it on the next run.
			backupSchedule.setScheduledDate(nextSchedule);
			backupScheduleRepository.save(backupSchedule);
		}

	}

	@Override
	public PageData<AuditLog> getAuditLogs(PageRequest pageRequest, Customer customer, String username, AuditAction action, Date from,
			Date to) {
		// All filtering (customer, username, action, date range) is done by AuditLogSpecs; sorting
		// comes from the PageRequest.
		Specification<AuditLog> specs = AuditLogSpecs.filter(customer, username, action, from, to);
		Page<AuditLog> auditLogs = auditLogRepository.findAll(specs, pageRequest);
		return new PageData<>(auditLogs.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), auditLogs.getTotalPages());
	}

	@Override
	public BackupSchedule getBackupSchedule(Customer customer, Long scheduleId) {
		// Scoped to the customer, so a schedule id of another customer gives null.
		return backupScheduleRepository.findByCustomerAndScheduleId(customer, scheduleId);
	}

	@Override
	public void deleteBackupSchedule(BackupSchedule backupSchedule) {
		backupScheduleRepository.delete(backupSchedule);
	}

	/**
	 * Creates a BACKUP job, exports into the shared temp file with backupV5DB, then stores a
	 * password zip either on an FTP server or under a local directory, setting the job's final
	 * status in each branch. synchronized allows one backup at a time on this bean, which matters
	 * because every run uses the same temp file path.
	 */
	@Override
	@Async
	public synchronized void backupDB(Customer customer, String destination, String password, boolean includeEvents, boolean includeEventIdData,
			boolean includeProfileImages, String from, String jobId, String ftpHost, String ftpUsername, String ftpPassword,
			String ftpLocation) {
		// The job row has to exist before backupV5DB runs, because that method loads it by
		// customer and job id to report progress.
		CustomerJob job = createJob(customer, jobId);
		File tempFile = new File(TEMP_FILE_PATH);
		// delete the old file
		if (tempFile.exists()) {
			tempFile.delete();
		}
		LoggerUtil.log(TAG, "temp file path :" + tempFile.getAbsolutePath());
		// ftp connection
		if (ftpHost != null && !ftpHost.isEmpty()) {
			// ftp connect
			FTPClient ftpClient = FTPUtil.connectToFTPServer(ftpHost, ftpUsername, ftpPassword);
			// When connecting fails, the job ends FTP_CLIENT_CONNECTION_FAILED and no export is
			// attempted.
			if (ftpClient == null) {
				LoggerUtil.log(TAG, "Cannot connect to FTP");
				updateCustomerJobStatus(customer, job.getJobId(), CustomerJobStatus.FTP_CLIENT_CONNECTION_FAILED, new Date(),
						"Failed to connect to ftp : " + ftpHost);
			} else {
				// The name gets the system time from DateUtil, so each run produces a differently
				// named file, e.g. backup_<time>.zip under the temp directory.
				String uploadFilePath = TEMP_DIRECTORY_PATH + "backup_" + DateUtil.getSystemTime(new Date()) + EXTENSION_ZIP;
				File uploadFile = new File(uploadFilePath);
				if (uploadFile.exists()) {
					uploadFile.delete();
				}
				// create an empty zip file
				FileUtil.createZipFile(uploadFile.getAbsolutePath());
				boolean exported = backupV5DB(TEMP_FILE_PATH, customer, includeEvents, includeEventIdData, includeProfileImages, from,
						jobId);
				// Only a successful export is zipped and uploaded; a failed one ends the job
				// FAILED without any FTP transfer.
				if (exported) {
					// Hands the temp export file and the password to
					// FileUtil.addFileToZipWithPassword.
					FileUtil.addFileToZipWithPassword(TEMP_FILE_PATH, password);

					boolean uploaded = false;
					// The file is stored under ftpLocation plus "/" plus the file name, e.g.
					// location "backups" gives backups/backup_<time>.zip. try-with-resources
					// closes the stream whatever storeFile returns; an IO error leaves uploaded
					// false.
					try (InputStream inputStream = new FileInputStream(uploadFile)) {
						uploaded = ftpClient.storeFile(ftpLocation + "/" + uploadFile.getName(), inputStream);
					} catch (FileNotFoundException e) {
						LoggerUtil.logError(TAG, "Error occurred while uploading to FTP", e);
					} catch (IOException e) {
						LoggerUtil.logError(TAG, "Error occurred while uploading to FTP", e);
					}
					// storeFile returning false and an exception both end the job
					// FTP_UPLOAD_FAILED.
					if (!uploaded) {
						updateCustomerJobStatus(customer, job.getJobId(), CustomerJobStatus.FTP_UPLOAD_FAILED, new Date(),
								"Failed to upload to ftp : " + ftpHost);
						LoggerUtil.log(TAG, "Error occurred while uploading to FTP");
					} else {
						// done uploading
						LoggerUtil.log(TAG, "Uploading to FTP successful");
						updateCustomerJobStatus(customer, job.getJobId(), CustomerJobStatus.COMPLETED, new Date(),
								"Successfully backup to file to ftp");
					}
				} else {
					updateCustomerJobStatus(customer, job.getJobId(), CustomerJobStatus.FAILED, new Date(), "Backup Failed!");
					LoggerUtil.logWarn(TAG, "Failed to backup!");
				}
				// Disconnecting runs whether or not the upload succeeded, and its errors are only
				// logged so they cannot change the job status already written.
				try {
					// disconnect the FTP after uploading
					FTPUtil.disconnectFtpClient(ftpClient);
				} catch (Exception e) {
					LoggerUtil.logError(TAG, "Error occurred while disconnecting from FTP", e);
				}
				// The local upload file is only a staging copy and is removed after the FTP step.
				if (uploadFile.exists()) {
					uploadFile.delete();
				}
			}
		} else {
			// no ftp host, save to the local destination
			// create directory
			File destinationFile = new File(destination);
			if (!destinationFile.exists()) {
				destinationFile.mkdirs();
			}
			// The final path joins the destination, a separator and a time-based name, e.g.
			// destination /data/bk gives /data/bk/backup_<time>.zip.
			String destinationFilePath = destination + File.separator + "backup_" + DateUtil.getSystemTime(new Date()) + EXTENSION_ZIP;
			// create an empty zip file
			FileUtil.createZipFile(destinationFilePath);
			// Same export into the shared temp file as the FTP branch.
			boolean exported = backupV5DB(TEMP_FILE_PATH, customer, includeEvents, includeEventIdData, includeProfileImages, from, jobId);
			if (exported) {
				FileUtil.addFileToZipWithPassword(TEMP_FILE_PATH, password);
				// The job remark records the destination file path so the user can find the
				// result.
				updateCustomerJobStatus(customer, job.getJobId(), CustomerJobStatus.COMPLETED, new Date(),
						"Successfully backup to file : " + destinationFilePath);

				LoggerUtil.log(TAG, "Backup File successfully saved");
			} else {
				updateCustomerJobStatus(customer, job.getJobId(), CustomerJobStatus.FAILED, new Date(), "Backup Failed!");
				LoggerUtil.logWarn(TAG, "Failed to backup!");
			}
		}
		// delete the temp file
		if (tempFile.exists()) {
			tempFile.delete();
		}

	}

	/**
	 * Writes the customer's records to a JsonBackup at zipPath, section by section, and reports
	 * progress on the matching job. Exported copies have their database ids set to null, and
	 * references to other records are replaced by such id-less copies of the rows already
	 * exported, so sections must keep this order. Any exception is logged, the backup is closed
	 * and false is returned.
	 */
	boolean backupV5DB(String zipPath, Customer customer, boolean includeEvents, boolean includeEventIdData, boolean includeProfileImages,
			String from, String jobId) {
		// Requires the job row created by backupDB; if none exists, the first progress update
		// throws and the method returns false through the outer catch.
		CustomerJob customerJob = customerJobRepository.findByCustomerAndJobId(customer, jobId);

		JsonBackup backup = new JsonBackup();

		try {
			// Must come first: every later setData, startArray and appendArray writes into this
			// target.
			backup.create(zipPath);

			Query nativeQuery;

			// The admin login is read by username; getSingleResult throws when no row or more than
			// one row matches, and both cases are treated as no admin.
			nativeQuery = entityManager.createNativeQuery(
					"SELECT userName,password from oauth2user where username = :userName ", "OAuth2UserMapping");
			nativeQuery.setParameter("userName", customer.getAdmin().getUsername());

			OAuth2User adminUser = null;
			try {
				adminUser = (OAuth2User) nativeQuery.getSingleResult();
			} catch (Exception ex) {
				adminUser = null;
			}

			// Customer
			nativeQuery = entityManager.createNativeQuery(queryHandler.getBackupCustomerQuery(), "CustomerMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			Customer customerData = null;
			try {
				customerData = (Customer) nativeQuery.getSingleResult();
			} catch (Exception ex) {
				customerData = null;
			}

			// Without the customer row nothing else is exported and false is returned; no other
			// section is reached.
			if (customerData == null) {
				LoggerUtil.log(TAG, "Error occurred while exporting customer data");
				return false;
			} else {
				// When the admin login cannot be read, a placeholder admin with username "admin"
				// and no other values is exported so the customer record still has an admin.
				if (adminUser == null) {
					OAuth2User emptyAdmin = new OAuth2User();
					emptyAdmin.setUsername("admin");
					customerData.setAdmin(emptyAdmin);
				} else {
					customerData.setAdmin(adminUser);
				}

				backup.setData(customerData);
				updateJobProgress(customerJob, BackupProgressEnum.CUSTOMER);
				LoggerUtil.log(TAG, "Customer exported");
			}

			// OAuth2User for admin and logins
			nativeQuery = entityManager.createNativeQuery("SELECT id,username,password FROM oauth2user WHERE customer_id = :customerParam", "OAuth2UserMapping2");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<OAuth2User> logins;
			try {
				logins = nativeQuery.getResultList();
			} catch (Exception ex) {
				logins = null;
			}

			if (logins != null) {
				List<OAuth2User> loginData = new ArrayList<OAuth2User>();
				for (OAuth2User oAuth2User : logins) {
					// The copy, not the query result, has its id cleared, so the loaded list keeps
					// ids for the later username matching.
					OAuth2User oAuth2UserClone = (OAuth2User) oAuth2User.clone();
					oAuth2UserClone.setId(null);

					loginData.add(oAuth2UserClone);
				}

				backup.setData(loginData);
				updateJobProgress(customerJob, BackupProgressEnum.OAUTH2USER);
				LoggerUtil.log(TAG, "Oauth2users exported");
			}

			// Designation
			nativeQuery = entityManager.createNativeQuery(
					"SELECT designation_id, designation_name,description FROM designation WHERE customer_id = :customerParam ",
					"DesignationMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<Designation> designations;
			try {
				designations = nativeQuery.getResultList();
			} catch (Exception ex) {
				designations = null;
			}

			if (designations != null) {

				List<Designation> designationData = new ArrayList<Designation>();
				for (Designation designation : designations) {
					// The customer is set before cloning so each copy carries the exported
					// customer object.
					designation.setCustomer(customerData);

					Designation designationClone = (Designation) designation.clone();
					designationClone.setDesignationId(null);

					designationData.add(designationClone);
				}

				backup.setData(designationData);
				updateJobProgress(customerJob, BackupProgressEnum.DESIGNATION);
				LoggerUtil.log(TAG, "Designations exported");
			}

			// Person
			nativeQuery = entityManager.createNativeQuery(
					"SELECT person_id,address1,address2,bar_code,is_blocked,card_number,city,country,email,employee_code,first_name,"
							+ "last_name,is_deleted,person_role,primary_telephone,rfid,state_province_region,system_id,use_password,"
							+ "zip_or_postal_code,designation_id, person_type,  o.username, o.password FROM person p "
							+ "LEFT JOIN oauth2user o on p.user_id = o.id WHERE p.is_deleted = 0 AND p.customer_id = :customerParam ",
					"PersonMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<Person> people;
			try {
				people = nativeQuery.getResultList();
			} catch (Exception ex) {
				LoggerUtil.logError(TAG, "Failed to load person list", ex);
				people = null;
			}

			if (people != null) {
				List<Person> peopleData = new ArrayList<Person>();
				for (Person person : people) {
					// Detaching first keeps the following setter calls from being tracked by the
					// persistence context.
					entityManager.detach(person);
					person.setCustomer(customerData);

					// The designation reference becomes an id-less copy of the exported
					// designation with the same id; when none matches, the loaded reference stays
					// as it is.
					if (person.getDesignation() != null) {
						Optional<Designation> designationResult = designations.stream()
								.filter(d -> d.getDesignationId().equals(person.getDesignation().getDesignationId())).findAny();
						if (designationResult.isPresent()) {
							try {
								Designation designationClone = (Designation) designationResult.get().clone();
								designationClone.setDesignationId(null);
								person.setDesignation(designationClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						}
					}

					// Profile images are read under the person id as a string, e.g. "57", and are
					// attached only when the flag is set and an image exists.
					if (includeProfileImages) {
						byte[] profileImage = fileDataService.getFile(customer, FileDataDirectory.PERSON_PROFILE_IMAGE,
								String.valueOf(person.getPersonId()));
						if (profileImage != null) {
							person.setThumbnail(profileImage);
						}
					}

					Person personClone = (Person) person.clone();
					personClone.setPersonId(null);

					peopleData.add(personClone);
				}

				backup.setData(peopleData);
				updateJobProgress(customerJob, BackupProgressEnum.PERSON);
				LoggerUtil.log(TAG, "Persons exported");
			}

			// UserGroup
			nativeQuery = entityManager.createNativeQuery(
					"SELECT group_id,deleted_date,description,group_code,manager FROM usergroup WHERE deleted_date IS NULL AND customer_id = :customerParam",
					"UserGroupMappingSQLite");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<UserGroup> userGroups;
			try {
				userGroups = nativeQuery.getResultList();
			} catch (Exception ex) {
				userGroups = null;
			}

			if (userGroups != null) {
				List<UserGroup> userGroupData = new ArrayList<UserGroup>();
				for (UserGroup userGroup : userGroups) {
					userGroup.setCustomer(customerData);

					// A manager is replaced by an id-less copy of the exported person; an
					// unmatched manager keeps the loaded reference.
					if (userGroup.getManager() != null) {
						Optional<Person> personResult = people.stream()
								.filter(p -> p.getPersonId().equals(userGroup.getManager().getPersonId())).findAny();
						if (personResult.isPresent()) {
							try {
								Person personClone = (Person) personResult.get().clone();
								personClone.setPersonId(null);
								userGroup.setManager(personClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						}
					}

					UserGroup userGroupClone = (UserGroup) userGroup.clone();
					userGroupClone.setGroupId(null);
					userGroupData.add(userGroupClone);
				}

				backup.setData(userGroupData);
				updateJobProgress(customerJob, BackupProgressEnum.USER_GROUP);
				LoggerUtil.log(TAG, "User groups exported");
			}

			// UserGroupMembership
			nativeQuery = entityManager.createNativeQuery(queryHandler.getBackupMembershipQuery(), "UGMMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<UserGroupMembership> members = null;
			try {
				members = nativeQuery.getResultList();

			} catch (Exception ex) {
				members = null;
			}

			if (members != null) {
				List<UserGroupMembership> memberData = new ArrayList<UserGroupMembership>();
				for (UserGroupMembership ugm : members) {
					ugm.setCustomer(customerData);

					// A member that is not among the exported persons, e.g. a deleted person,
					// becomes null so the membership does not point at an unexported record.
					Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(ugm.getMember().getPersonId()))
							.findAny();
					if (personResult.isPresent()) {
						try {
							Person personClone = (Person) personResult.get().clone();
							personClone.setPersonId(null);
							ugm.setMember(personClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					} else {
						ugm.setMember(null);
					}

					// Same rule for the group side: no exported group with that id means the
					// assigned group is set to null.
					Optional<UserGroup> userGroupResult = userGroups.stream()
							.filter(ug -> ug.getGroupId().equals(ugm.getAssignedGroup().getGroupId())).findAny();
					if (userGroupResult.isPresent()) {
						try {
							UserGroup userGroupClone = (UserGroup) userGroupResult.get().clone();
							userGroupClone.setGroupId(null);
							ugm.setAssignedGroup(userGroupClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					} else {
						ugm.setAssignedGroup(null);
					}

					UserGroupMembership userGroupMembershipClone = (UserGroupMembership) ugm.clone();
					userGroupMembershipClone.setUserGroupMembershipId(null);
					memberData.add(userGroupMembershipClone);
				}

				backup.setData(memberData);
				updateJobProgress(customerJob, BackupProgressEnum.USER_GROUP_MEMBERSHIP);
				LoggerUtil.log(TAG, "Memberships exported");
			}

			// AdminGroup
			nativeQuery = entityManager.createNativeQuery(
					"SELECT assigned_group_id,assigned_person_id,user_id,readwrite FROM admingroup", "AdminGroupMapping");

			List<AdminGroup> adminGroups;
			try {
				adminGroups = nativeQuery.getResultList();
			} catch (Exception ex) {
				adminGroups = null;
			}

			if (adminGroups != null) {
				List<AdminGroup> adminGroupData = new ArrayList<AdminGroup>();
				for (AdminGroup ag : adminGroups) {
					Optional<UserGroup> userGroupResult = userGroups.stream()
							.filter(ug -> ug.getGroupId().equals(ag.getAdminGroup().getGroupId())).findAny();
					if (userGroupResult.isPresent()) {
						try {
							UserGroup userGroupClone = (UserGroup) userGroupResult.get().clone();
							userGroupClone.setGroupId(null);
							ag.setAdminGroup(userGroupClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					} else {
						ag.setAdminGroup(null);
					}

					Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(ag.getAdminPerson().getPersonId()))
							.findAny();
					if (personResult.isPresent()) {
						try {
							Person personClone = (Person) personResult.get().clone();
							personClone.setPersonId(null);
							ag.setAdminPerson(personClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					} else {
						ag.setAdminPerson(null);
					}

					// Logins are matched by username rather than id, because the exported login
					// copies carry no id.
					OAuth2User user = ag.getUser();
					if (user != null) {
						Optional<OAuth2User> userResult = logins.stream().filter(l -> l.getUsername().equals(user.getUsername())).findAny();
						if (userResult.isPresent()) {
							try {
								OAuth2User userClone = (OAuth2User) userResult.get().clone();
								userClone.setId(null);
								ag.setUser(userClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							ag.setUser(null);
						}
					}

					AdminGroup adminGroupClone = (AdminGroup) ag.clone();
					adminGroupClone.setId(null);
					adminGroupData.add(adminGroupClone);
				}

				backup.setData(adminGroupData);
				updateJobProgress(customerJob, BackupProgressEnum.USER_GROUP_ADMIN);
				LoggerUtil.log(TAG, "Admin groups exported");
			}

			// AuthenticationData
			nativeQuery = entityManager.createNativeQuery(
					"SELECT data_id,modality,status,str_data,a.system_id,a.person_id FROM authenticationdata "
							+ "a INNER JOIN person p ON a.person_id = p.person_id  WHERE p.customer_id = :customerParam AND p.is_deleted = 0",
					"AuthDataMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<AuthenticationData> authData = null;
			try {
				authData = nativeQuery.getResultList();
			} catch (Exception ex) {
				authData = null;
			}

			if (authData != null) {
				// Rows are changed in place: the person becomes an id-less copy of the exported
				// person, or null when unmatched. The data rows keep their own ids.
				for (AuthenticationData ad : authData) {
					Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(ad.getPerson().getPersonId()))
							.findAny();
					if (personResult.isPresent()) {
						try {
							Person personClone = (Person) personResult.get().clone();
							personClone.setPersonId(null);
							ad.setPerson(personClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					} else {
						ad.setPerson(null);
					}
				}
			}

			// Written even when the query failed, in which case null is passed to setData; this
			// section does not report progress.
			backup.setData(authData);
			LoggerUtil.log(TAG, "Auth data exported");

			// File Data
			backup.startArray(FileData.class);

			// i is bound as the :i parameter and grows by 20 per round, i.e. 0, 20, 40, and the
			// loop stops at the first empty or failed result, so a failing query ends the array
			// early rather than aborting the backup.
			int i = 0;
			List<FileData> fileDataP;
			do {
				nativeQuery = entityManager.createNativeQuery(queryHandler.getFileDataQuery(), FileData.class);
				nativeQuery.setParameter("customerParam", customer.getCustomerId());
				nativeQuery.setParameter("i", Integer.valueOf(i));
				try {
					fileDataP = nativeQuery.getResultList();
				} catch (Exception ex) {
					fileDataP = null;
				}

				if (fileDataP != null) {
					for (FileData fd : fileDataP) {
						// Detached before the id is cleared so the change is not tracked against
						// the stored row.
						entityManager.detach(fd);

						fd.setId(null);
						fd.setCustomer(customerData);
					}

					backup.appendArray(fileDataP);
				}

				i += 20;
			} while (fileDataP != null && !fileDataP.isEmpty());

			backup.endArray();

			updateJobProgress(customerJob, BackupProgressEnum.BIOMETIC_DATA);
			LoggerUtil.log(TAG, "File data exported");

			// Tasks
			nativeQuery = entityManager.createNativeQuery(
					"SELECT task_id As taskId,checkin_end AS checkinEnd,checkin_start AS checkinStart,"
							+ "checkout_end as checkoutEnd,checkout_start AS checkoutStart,description,end_time_seconds AS endTimeSeconds,"
							+ "is_deleted AS isDeleted,limitot AS limitOT,\nmaxot AS maxOT,name,ot_end AS otEnd,ot_start AS otStart,"
							+ "red_line AS redLine,redline_enabled AS redlineEnabled,restrict_checkin AS restrictCheckin,"
							+ "restrict_checkout AS restrictCheckout,\nrestrictot AS restrictOT,start_time_seconds AS startTimeSeconds,"
							+ "system_id AS systemId,work_hours AS workHours FROM task "
							+ "WHERE is_deleted = 0 AND customer_id  = :customerParam ",
					"TaskMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<Task> tasks = null;
			try {
				tasks = nativeQuery.getResultList();
			} catch (Exception ex) {
				tasks = null;
			}

			if (tasks != null) {
				List<Task> taskData = new ArrayList<Task>();
				for (Task task : tasks) {
					task.setCustomer(customerData);

					Task taskClone = (Task) task.clone();
					// The loaded task keeps its id for the roster item matching further down; only
					// the exported copy loses it.
					taskClone.setTaskId(null);
					taskData.add(taskClone);
				}

				backup.setData(taskData);
				updateJobProgress(customerJob, BackupProgressEnum.TASKS);
				LoggerUtil.log(TAG, "Tasks exported");
			}

			// Physical Locations
			nativeQuery = entityManager.createNativeQuery(
					"SELECT id, location_code, name, description, latitude, longitude FROM physical_locations WHERE customer_id = :customerParam ",
					"PhysicalLocationMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());
			List<PhysicalLocation> physicalLocations;
			try {
				physicalLocations = nativeQuery.getResultList();
			} catch (Exception ex) {
				physicalLocations = null;
			}

			if (physicalLocations != null) {
				List<PhysicalLocation> physicalLocationData = new ArrayList<PhysicalLocation>();
				for (PhysicalLocation pl : physicalLocations) {
					entityManager.detach(pl);
					pl.setCustomer(customerData);

					PhysicalLocation physicalLocationClone = (PhysicalLocation) pl.clone();
					physicalLocationClone.setId(null);
					physicalLocationData.add(physicalLocationClone);
				}

				backup.setData(physicalLocationData);
				updateJobProgress(customerJob, BackupProgressEnum.PHYSICAL_LOCATION);
				LoggerUtil.log(TAG, "Physical locations exported");
			}

			// Visit Jobs
			nativeQuery = entityManager.createNativeQuery("SELECT * FROM visit_job WHERE customer_id = :customerParam ",
					VisitJob.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<VisitJob> visitJobs;
			try {
				visitJobs = nativeQuery.getResultList();
			} catch (Exception ex) {
				visitJobs = null;
			}

			if (visitJobs != null) {
				List<VisitJob> visitJobData = new ArrayList<VisitJob>();
				for (VisitJob vj : visitJobs) {
					entityManager.detach(vj);
					vj.setCustomer(customerData);

					PhysicalLocation physicalLocation = vj.getVisitJobLocation();
					if (physicalLocation != null) {
						Optional<PhysicalLocation> physicalLocationResult = physicalLocations.stream()
								.filter(pl -> pl.getId().equals(physicalLocation.getId())).findAny();
						if (physicalLocationResult.isPresent()) {
							try {
								PhysicalLocation physicalLocationClone = (PhysicalLocation) physicalLocationResult.get().clone();
								physicalLocationClone.setId(null);
								vj.setVisitJobLocation(physicalLocationClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							vj.setVisitJobLocation(null);
						}
					}

					VisitJob visitJobClone = (VisitJob) vj.clone();
					visitJobClone.setId(null);
					visitJobData.add(visitJobClone);
				}

				backup.setData(visitJobData);
				updateJobProgress(customerJob, BackupProgressEnum.VISIT_JOB);
				LoggerUtil.log(TAG, "Visit jobs exported");
			}

			// Visit

			nativeQuery = entityManager.createNativeQuery("SELECT * FROM visit WHERE customer_id = :customerParam ", Visit.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<Visit> visits;
			try {
				visits = nativeQuery.getResultList();
			} catch (Exception ex) {
				visits = null;
			}

			if (visits != null) {
				List<Visit> visitData = new ArrayList<Visit>();
				for (Visit v : visits) {
					entityManager.detach(v);
					v.setCustomer(customerData);
					// set appointments to null until appointment is
					// exported
					v.setAppointments(null);

					if (v.getVisitor() != null) {
						Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(v.getVisitor().getPersonId()))
								.findAny();
						if (personResult.isPresent()) {
							try {
								Person personClone = (Person) personResult.get().clone();
								personClone.setPersonId(null);
								v.setVisitor(personClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							v.setVisitor(null);
						}
					}

					Visit visitClone = (Visit) v.clone();
					visitClone.setId(null);
					// Cleared on the copy too, so the exported visit carries no appointments even
					// if cloning copied the list.
					visitClone.setAppointments(null);
					visitData.add(visitClone);
				}

				backup.setData(visitData);
				updateJobProgress(customerJob, BackupProgressEnum.VISIT);
				LoggerUtil.log(TAG, "Visits exported");
			}

			// Roster
			nativeQuery = entityManager.createNativeQuery(
					"SELECT * FROM roster WHERE deleted_date IS NULL AND customer_id = :customerParam ", "RosterMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<Roster> rosters = null;
			try {
				rosters = nativeQuery.getResultList();
			} catch (Exception ex) {
				rosters = null;
			}

			if (rosters != null) {
				List<Roster> rosterData = new ArrayList<Roster>();
				for (Roster roster : rosters) {
					roster.setCustomer(customerData);

					VisitScheduleConfig visitScheduleConfigClone = null;
					// Schedule config and custom data are fetched per roster from the repository
					// and attached to the roster copy with their own ids cleared; either stays
					// null when the roster has none.
					VisitScheduleConfig visitScheduleConfig = rosterRepository.findScheduleConfigByRoster(roster);
					if (visitScheduleConfig != null) {
						visitScheduleConfigClone = (VisitScheduleConfig) visitScheduleConfig.clone();
						visitScheduleConfigClone.setId(null);
					}

					CustomData rosterCustomDataClone = null;
					CustomData rosterCustomData = rosterRepository.findCustomDataByRoster(roster);
					if (rosterCustomData != null) {
						rosterCustomDataClone = (CustomData) rosterCustomData.clone();
						rosterCustomDataClone.setCustomDataId(null);
					}

					Roster rosterClone = (Roster) roster.clone();
					rosterClone.setRosterId(null);
					rosterClone.setVisitScheduleConfig(visitScheduleConfigClone);
					rosterClone.setCustomData(rosterCustomDataClone);

					// The thumbnail is read with the loaded roster's id because the copy's id has
					// already been cleared.
					if (includeProfileImages) {
						byte[] thumbnailImage = fileDataService.getFile(customer, FileDataDirectory.ROSTER_THUMBNAIL,
								String.valueOf(roster.getRosterId()));
						if (thumbnailImage != null) {
							rosterClone.setThumbnail(thumbnailImage);
						}
					}

					rosterData.add(rosterClone);
				}

				backup.setData(rosterData);
				updateJobProgress(customerJob, BackupProgressEnum.ROSTER);
				LoggerUtil.log(TAG, "Rosters exported");
			}

			// Roster Item
			nativeQuery = entityManager.createNativeQuery(
					"SELECT roster_item_id, day_number, task_id, roster_id, system_id, start_date, end_date, job_location_id, job_id FROM roster_item WHERE deleted_date IS NULL AND customer_id = :customerParam ",
					"RosterItemMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<RosterItem> rosterItems = null;
			try {
				rosterItems = nativeQuery.getResultList();
			} catch (Exception ex) {
				rosterItems = null;
			}

			if (rosterItems != null) {
				List<RosterItem> rosterItemData = new ArrayList<RosterItem>();
				for (RosterItem ri : rosterItems) {
					entityManager.detach(ri);
					ri.setCustomer(customerData);

					// Roster and task are replaced only when found; unlike most references, an
					// unmatched roster or task keeps the loaded reference instead of becoming
					// null.
					Optional<Roster> rosterResult = rosters.stream().filter(r -> r.getRosterId().equals(ri.getRoster().getRosterId()))
							.findAny();
					if (rosterResult.isPresent()) {
						try {
							Roster rosterClone = (Roster) rosterResult.get().clone();
							rosterClone.setRosterId(null);
							ri.setRoster(rosterClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					}

					Optional<Task> taskResult = tasks.stream().filter(t -> t.getTaskId().equals(ri.getTask().getTaskId())).findAny();
					if (taskResult.isPresent()) {
						try {
							Task taskClone = (Task) taskResult.get().clone();
							taskClone.setTaskId(null);
							ri.setTask(taskClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					}

					// An optional job location is resolved against the exported locations and set
					// to null when unmatched.
					if (ri.getJobLocation() != null) {
						Optional<PhysicalLocation> locationResult = physicalLocations.stream()
								.filter(pl -> pl.getId().equals(ri.getJobLocation().getId())).findAny();
						if (locationResult.isPresent()) {
							try {
								PhysicalLocation locationClone = (PhysicalLocation) locationResult.get().clone();
								locationClone.setId(null);
								ri.setJobLocation(locationClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							ri.setJobLocation(null);
						}
					}

					if (ri.getJob() != null) {
						Optional<VisitJob> jobResult = visitJobs.stream().filter(vj -> vj.getId().equals(ri.getJob().getId())).findAny();
						if (jobResult.isPresent()) {
							try {
								VisitJob jobClone = (VisitJob) jobResult.get().clone();
								jobClone.setId(null);
								ri.setJob(jobClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							ri.setJob(null);
						}
					}

					// Custom data is fetched per item from the repository and attached, id-less,
					// to the item copy only.
					CustomData rosterItemCustomDataClone = null;
					CustomData rosterItemCustomData = rosterItemRepository.findCustomDataByRosterItem(ri);
					if (rosterItemCustomData != null) {
						rosterItemCustomDataClone = (CustomData) rosterItemCustomData.clone();
						rosterItemCustomDataClone.setCustomDataId(null);
					}

					RosterItem rosterItemClone = (RosterItem) ri.clone();
					rosterItemClone.setRosterItemId(null);
					rosterItemClone.setCustomData(rosterItemCustomDataClone);
					rosterItemData.add(rosterItemClone);
				}

				backup.setData(rosterItemData);
				updateJobProgress(customerJob, BackupProgressEnum.ROSTER_ITEM);
				LoggerUtil.log(TAG, "Roster items exported");
			}

			// Roster Item Person Group
			nativeQuery = entityManager.createNativeQuery(
					"SELECT roster_item_person_group_id, assigned_user_id, assigned_group_id, roster_item_id FROM rosteritem_person_group WHERE customer_id = :customerParam ",
					"RosterItemPersonGroupMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<RosterItemPersonGroup> rosterItemPersonGroups = null;
			try {
				rosterItemPersonGroups = nativeQuery.getResultList();
			} catch (Exception ex) {
				rosterItemPersonGroups = null;
			}

			if (rosterItemPersonGroups != null) {
				for (RosterItemPersonGroup ripg : rosterItemPersonGroups) {
					ripg.setCustomer(customerData);

					if (ripg.getAssignedUser() != null) {
						Optional<Person> personResult = people.stream()
								.filter(p -> p.getPersonId().equals(ripg.getAssignedUser().getPersonId())).findAny();
						if (personResult.isPresent()) {
							try {
								Person personClone = (Person) personResult.get().clone();
								personClone.setPersonId(null);
								ripg.setAssignedUser(personClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							ripg.setAssignedUser(null);
						}

					}

					if (ripg.getAssignedGroup() != null) {
						Optional<UserGroup> userGroupResult = userGroups.stream()
								.filter(ug -> ug.getGroupId().equals(ripg.getAssignedGroup().getGroupId())).findAny();
						if (userGroupResult.isPresent()) {
							try {
								UserGroup userGroupClone = (UserGroup) userGroupResult.get().clone();
								userGroupClone.setGroupId(null);
								ripg.setAssignedGroup(userGroupClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							ripg.setAssignedGroup(null);
						}
					}

					// The roster item reference is replaced when found and otherwise left as
					// loaded.
					Optional<RosterItem> rosterItemResult = rosterItems.stream()
							.filter(ri -> ri.getRosterItemId().equals(ripg.getRosterItem().getRosterItemId())).findAny();
					if (rosterItemResult.isPresent()) {
						try {
							RosterItem rosterItemClone = (RosterItem) rosterItemResult.get().clone();
							rosterItemClone.setRosterItemId(null);
							ripg.setRosterItem(rosterItemClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					}

					// The assignment's own id is cleared last because the row itself is what gets
					// exported.
					ripg.setRosterItemPersonGroupId(null);
				}

				backup.setData(rosterItemPersonGroups);
				updateJobProgress(customerJob, BackupProgressEnum.ROSTER_ITEM_PERSON_GROUP);
				LoggerUtil.log(TAG, "Roster items exported");
			}

			// Visit Appointment
			nativeQuery = entityManager.createNativeQuery("SELECT * FROM visitor_appointments WHERE customer_id = :customerParam ",
					VisitAppointment.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<VisitAppointment> visitAppointments;
			try {
				visitAppointments = nativeQuery.getResultList();
			} catch (Exception ex) {
				visitAppointments = null;
			}

			if (visitAppointments != null) {
				List<VisitAppointment> visitAppointmentData = new ArrayList<VisitAppointment>();
				for (VisitAppointment va : visitAppointments) {
					entityManager.detach(va);
					va.setCustomer(customerData);
					// Custom data is dropped from each appointment.
					va.setCustomData(null);

					Visit visit = va.getVisit();
					if (visit != null) {
						Optional<Visit> visitResult = visits.stream().filter(v -> v.getId().equals(visit.getId())).findAny();
						if (visitResult.isPresent()) {
							try {
								// The nested visit copy has no appointments, so the exported
								// appointment does not repeat a list of appointments inside its
								// visit.
								Visit visitClone = (Visit) visitResult.get().clone();
								visitClone.setId(null);
								visitClone.setAppointments(null);
								va.setVisit(visitClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							va.setVisit(null);
						}
					}

					if (va.getVisitJob() != null) {
						Optional<VisitJob> jobResult = visitJobs.stream().filter(vj -> vj.getId().equals(va.getVisitJob().getId()))
								.findAny();
						if (jobResult.isPresent()) {
							try {
								VisitJob jobClone = (VisitJob) jobResult.get().clone();
								jobClone.setId(null);
								va.setVisitJob(jobClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							va.setVisitJob(null);
						}
					}

					if (va.getAttendantRosterItem() != null) {
						Optional<RosterItem> rosterItemResult = rosterItems.stream()
								.filter(ri -> ri.getRosterItemId().equals(va.getAttendantRosterItem().getRosterItemId())).findAny();
						if (rosterItemResult.isPresent()) {
							try {
								RosterItem rosterItemClone = (RosterItem) rosterItemResult.get().clone();
								rosterItemClone.setRosterItemId(null);
								va.setAttendantRosterItem(rosterItemClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							va.setAttendantRosterItem(null);
						}
					}

					// The exported copy has no id and no event logs, and gets the customer set
					// once more.
					VisitAppointment visitAppointmentClone = (VisitAppointment) va.clone();
					visitAppointmentClone.setId(null);
					visitAppointmentClone.setCustomer(customerData);
					visitAppointmentClone.setEventlogs(null);
					visitAppointmentData.add(visitAppointmentClone);
				}

				backup.setData(visitAppointmentData);
				updateJobProgress(customerJob, BackupProgressEnum.VISIT_APPOINTMENT);
				LoggerUtil.log(TAG, "Visit Appointments exported");
			}

			// Visitor Pass
			nativeQuery = entityManager.createNativeQuery("SELECT * FROM visitor_pass WHERE customer_id = :customerParam ",
					VisitorPass.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<VisitorPass> visitorPasses;
			try {
				visitorPasses = nativeQuery.getResultList();
			} catch (Exception ex) {
				visitorPasses = null;
			}

			if (visitorPasses != null) {
				List<VisitorPass> visitorPassData = new ArrayList<VisitorPass>();
				for (VisitorPass vp : visitorPasses) {
					entityManager.detach(vp);
					vp.setCustomer(customerData);

					if (vp.getVisitor() != null) {
						Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(vp.getVisitor().getPersonId()))
								.findAny();
						if (personResult.isPresent()) {
							try {
								Person personClone = (Person) personResult.get().clone();
								personClone.setPersonId(null);
								vp.setVisitor(personClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							vp.setVisitor(null);
						}
					}

					VisitorPass visitorPassClone = (VisitorPass) vp.clone();
					visitorPassClone.setPassId(null);
					visitorPassData.add(visitorPassClone);
				}

				backup.setData(visitorPassData);
				updateJobProgress(customerJob, BackupProgressEnum.VISITOR_PASS);
				LoggerUtil.log(TAG, "Visit Passes exported");
			}

			// Visitor Status
			nativeQuery = entityManager.createNativeQuery("SELECT * FROM visit_enroll_status WHERE customer_id = :customerParam ",
					VisitorEnrollStatus.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<VisitorEnrollStatus> visitorEnrollStatuses;
			try {
				visitorEnrollStatuses = nativeQuery.getResultList();
			} catch (Exception ex) {
				visitorEnrollStatuses = null;
			}

			if (visitorEnrollStatuses != null) {
				List<VisitorEnrollStatus> visitorEnrollStatusData = new ArrayList<VisitorEnrollStatus>();
				for (VisitorEnrollStatus ves : visitorEnrollStatuses) {
					entityManager.detach(ves);
					ves.setCustomer(customerData);

					if (ves.getVisitor() != null) {
						Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(ves.getVisitor().getPersonId()))
								.findAny();
						if (personResult.isPresent()) {
							try {
								Person personClone = (Person) personResult.get().clone();
								personClone.setPersonId(null);
								ves.setVisitor(personClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							ves.setVisitor(null);
						}
					}

					VisitorEnrollStatus visitorEnrollStatusClone = (VisitorEnrollStatus) ves.clone();
					visitorEnrollStatusClone.setId(null);
					visitorEnrollStatusData.add(visitorEnrollStatusClone);
				}

				backup.setData(visitorEnrollStatusData);
				updateJobProgress(customerJob, BackupProgressEnum.VISITOR_ENROLL_STATUS);
				LoggerUtil.log(TAG, "Visitor Enroll Statuses exported");
			}

			// HolidayConfiguration
			nativeQuery = entityManager.createNativeQuery(
					"SELECT holiday_configuration_id, recurring_type, day, month, description, is_deleted, system_id, "
							+ "start_date, end_date FROM holidayconfiguration WHERE is_deleted=0 and customer_id = :customerParam ",
					"HolidayConfigurationMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<HolidayConfiguration> holidayConfigurations = null;
			try {
				holidayConfigurations = nativeQuery.getResultList();
			} catch (Exception ex) {
				holidayConfigurations = null;
			}

			if (holidayConfigurations != null) {
				for (HolidayConfiguration hc : holidayConfigurations) {
					hc.setCustomer(customerData);
				}

				backup.setData(holidayConfigurations);
				updateJobProgress(customerJob, BackupProgressEnum.HOLIDAY_CONFIGURATION);
				LoggerUtil.log(TAG, "Holiday configurations exported");
			}

			// Holiday
			nativeQuery = entityManager.createNativeQuery(queryHandler.getBackupHolidayQuery(), "HolidayMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<Holiday> holidays;
			try {
				holidays = nativeQuery.getResultList();
			} catch (Exception ex) {
				holidays = null;
			}

			if (holidays != null) {
				for (Holiday h : holidays) {
					if (h.getHolidayConfiguration() != null) {
						Optional<HolidayConfiguration> holidayConfigurationResult = holidayConfigurations.stream()
								.filter(hc -> hc.getHolidayConfigurationId().equals(h.getHolidayConfiguration().getHolidayConfigurationId()))
								.findAny();
						if (holidayConfigurationResult.isPresent()) {
							try {
								HolidayConfiguration holidayConfigurationClone = (HolidayConfiguration) holidayConfigurationResult.get()
										.clone();
								holidayConfigurationClone.setHolidayConfigurationId(null);
								h.setHolidayConfiguration(holidayConfigurationClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							h.setHolidayConfiguration(null);
						}
					}

					h.setHolidayId(null);
					h.setCustomer(customerData);
				}

				backup.setData(holidays);
				updateJobProgress(customerJob, BackupProgressEnum.HOLIDAY);
				LoggerUtil.log(TAG, "Holidays exported");
			}

			// CustomerLeaveType
			nativeQuery = entityManager.createNativeQuery(
					"SELECT customer_leave_type_id, leave_type, description, deleted_date, entitlement FROM customer_leave_type WHERE customer_id = :customerParam ",
					"LeaveTypeMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<CustomerLeaveType> leaveTypes;
			try {
				leaveTypes = nativeQuery.getResultList();
			} catch (Exception ex) {
				leaveTypes = null;
			}

			if (leaveTypes != null) {
				for (CustomerLeaveType lt : leaveTypes) {
					lt.setCustomer(customerData);
				}

				backup.setData(leaveTypes);
				updateJobProgress(customerJob, BackupProgressEnum.CUSTOMER_LEAVE_TYPE);
				LoggerUtil.log(TAG, "Leave types exported");
			}

			// PersonLeaveEntitlement
			nativeQuery = entityManager.createNativeQuery(
					"SELECT person_leave_entitlement_id,person_id,customer_leave_type_id,entitlement "
							+ "FROM person_leave_entitlement WHERE customer_id = :customerParam ",
					"PersonLeaveEntitlementMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<PersonLeaveEntitlement> personLeaveEntitlements = null;
			try {
				personLeaveEntitlements = nativeQuery.getResultList();
			} catch (Exception ex) {
				personLeaveEntitlements = null;
			}

			if (personLeaveEntitlements != null) {
				for (PersonLeaveEntitlement ple : personLeaveEntitlements) {
					ple.setCustomer(customerData);

					Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(ple.getPerson().getPersonId()))
							.findAny();
					if (personResult.isPresent()) {
						try {
							Person personClone = (Person) personResult.get().clone();
							personClone.setPersonId(null);
							ple.setPerson(personClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					} else {
						ple.setPerson(null);
					}

					Optional<CustomerLeaveType> customerLeaveTypeResult = leaveTypes.stream()
							.filter(clt -> clt.getCustomerLeaveTypeId().equals(ple.getCustomerLeaveType().getCustomerLeaveTypeId()))
							.findAny();
					if (customerLeaveTypeResult.isPresent()) {
						try {
							CustomerLeaveType customerLeaveTypeClone = (CustomerLeaveType) customerLeaveTypeResult.get().clone();
							customerLeaveTypeClone.setCustomerLeaveTypeId(null);
							ple.setCustomerLeaveType(customerLeaveTypeClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					} else {
						ple.setCustomerLeaveType(null);
					}

					ple.setPersonLeaveEntitlementId(null);
				}

				backup.setData(personLeaveEntitlements);
				updateJobProgress(customerJob, BackupProgressEnum.LEAVE_ENTITLEMENT);
				LoggerUtil.log(TAG, "Person leave entitlements exported");
			}

			// Leave
			nativeQuery = entityManager.createNativeQuery(
					"SELECT customer_leave_type_id, start_date, end_date, person_id, approval_status, leave_policy,"
							+ "request_reason,approve_reason,requested_start_date,requested_end_date, system_id FROM leave_and_mission "
							+ "WHERE is_deleted = 0 AND customer_id = :customerParam ",
					"LeaveMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<LeaveAndMission> leaves;
			try {
				leaves = nativeQuery.getResultList();
			} catch (Exception ex) {
				leaves = null;
			}

			if (leaves != null) {
				for (LeaveAndMission l : leaves) {
					l.setCustomer(customerData);
					Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(l.getPerson().getPersonId()))
							.findAny();
					if (personResult.isPresent()) {
						try {
							Person personClone = (Person) personResult.get().clone();
							personClone.setPersonId(null);
							l.setPerson(personClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					} else {
						l.setPerson(null);
					}

					Optional<CustomerLeaveType> leaveTypeResult = leaveTypes.stream()
							.filter(lt -> lt.getCustomerLeaveTypeId().equals(l.getCustomerLeaveType().getCustomerLeaveTypeId())).findAny();
					if (leaveTypeResult.isPresent()) {
						try {
							CustomerLeaveType leaveTypeClone = (CustomerLeaveType) leaveTypeResult.get().clone();
							leaveTypeClone.setCustomerLeaveTypeId(null);
							l.setCustomerLeaveType(leaveTypeClone);
						} catch (CloneNotSupportedException e) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
						}
					} else {
						l.setCustomerLeaveType(null);
					}
				}

				backup.setData(leaves);
				updateJobProgress(customerJob, BackupProgressEnum.LEAVE);
				LoggerUtil.log(TAG, "Leaves exported");
			}

			// ExcludedLeaveDay
			nativeQuery = entityManager.createNativeQuery(queryHandler.getBackupExcludedLeaveDayQuery(), "ExcludedLeaveDayMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<ExcludedLeaveDay> excludedLeaveDays;
			try {
				excludedLeaveDays = nativeQuery.getResultList();
			} catch (Exception ex) {
				excludedLeaveDays = null;
			}

			if (excludedLeaveDays != null) {
				for (ExcludedLeaveDay e : excludedLeaveDays) {
					// Matched on systemId; a leave without a match keeps the loaded reference.
					Optional<LeaveAndMission> leaveResult = leaves.stream()
							.filter(l -> l.getSystemId().equals(e.getLeave().getSystemId())).findAny();
					if (leaveResult.isPresent()) {
						try {
							LeaveAndMission leaveClone = (LeaveAndMission) leaveResult.get().clone();
							leaveClone.setLeaveId(null);
							e.setLeave(leaveClone);
						} catch (CloneNotSupportedException ex) {
							LoggerUtil.logError(TAG, "Error occurred while cloning the object", ex);
						}
					}
				}

				backup.setData(excludedLeaveDays);
				updateJobProgress(customerJob, BackupProgressEnum.EXCLUDED_LEAVES);
				LoggerUtil.log(TAG, "Excluded leave days exported");
			}

			// Restricted Locations
			nativeQuery = entityManager.createNativeQuery(
					"SELECT address, allow_bypass, description, latitude, longitude, name, radius, assigned_group_id, assigned_user_id, "
							+ "deleted FROM restrictedlocation WHERE customer_id = :customerParam ",
					"RLMapping");
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<RestrictedLocation> restrictedLocations;
			try {
				restrictedLocations = nativeQuery.getResultList();
			} catch (Exception ex) {
				restrictedLocations = null;
			}

			if (restrictedLocations != null) {
				for (RestrictedLocation rl : restrictedLocations) {
					rl.setCustomer(customerData);

					UserGroup userGroup = rl.getAssignedGroup();
					if (userGroup != null) {
						Optional<UserGroup> userGroupResult = userGroups.stream()
								.filter(ug -> ug.getGroupId().equals(userGroup.getGroupId())).findAny();
						if (userGroupResult.isPresent()) {
							try {
								UserGroup userGroupClone = (UserGroup) userGroupResult.get().clone();
								userGroupClone.setGroupId(null);
								rl.setAssignedGroup(userGroupClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							rl.setAssignedGroup(null);
						}
					}

					Person person = rl.getAssignedUser();
					if (person != null) {
						Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(person.getPersonId()))
								.findAny();
						if (personResult.isPresent()) {
							try {
								Person personClone = (Person) personResult.get().clone();
								personClone.setPersonId(null);
								rl.setAssignedUser(personClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							rl.setAssignedUser(null);
						}
					}
				}

				backup.setData(restrictedLocations);
				updateJobProgress(customerJob, BackupProgressEnum.RESTRICTED_LOCATION);
				LoggerUtil.log(TAG, "Restricted locations exported");
			}

			// Event sections are written only when requested; the settings, license, device and
			// peripheral sections below run either way.
			if (includeEvents) {
				// EventlogPairView

				Date eventlogsFrom = DateUtil.parseDate(DateFormat.YMD_FORMAT, from);

				// Employee and visitor pairs are combined in one list, employees first, both
				// starting at the parsed date.
				List<EventlogPairView> eventlogPairViews = queryHandler.getEventlogPairViewsForCustomerPersonAndDate(customer, null, null,
						PersonType.EMPLOYEE, eventlogsFrom);
				eventlogPairViews.addAll(
						queryHandler.getEventlogPairViewsForCustomerPersonAndDate(customer, null, null, PersonType.VISITOR, eventlogsFrom));

				LoggerUtil.log(TAG, "Eventlog pair count: " + (eventlogPairViews != null ? eventlogPairViews.size() : 0));

				if (eventlogPairViews != null) {
					// With event id data, pairs go out in chunks of 20 so only one chunk of images
					// is held at a time; without it the whole list is written at once without
					// thumbnails.
					if (includeEventIdData) {
						backup.startArray(EventlogPairView.class);

						int currentCount = 0;
						for (i = 0; i < eventlogPairViews.size(); i += 20) {
							List<String> eventIdList = new ArrayList<String>();

							List<EventlogPairView> eventlogPairSubList = eventlogPairViews.subList(i, Math.min(i + 20, eventlogPairViews.size()));

							// Each check-in and check-out id is formatted as a quoted number, e.g.
							// 901 becomes '901', and the ids are joined with commas for the IN
							// list of the file data query.
							eventIdList.addAll(eventlogPairSubList.stream().filter(a -> a.getCheckinId() != null)
									.map(a -> String.format("'%d'", a.getCheckinId())).collect(Collectors.toList()));

							eventIdList.addAll(eventlogPairSubList.stream().filter(a -> a.getCheckoutId() != null)
									.map(a -> String.format("'%d'", a.getCheckoutId())).collect(Collectors.toList()));

							final String ids = String.join(",", eventIdList);
							final String query = String.format(
									"SELECT * FROM filedata WHERE customer_id = %d AND file_data_directory = 'EVENTLOG_IMAGE' AND  data_id IN (%s)",
									customer.getCustomerId(), ids);

							nativeQuery = entityManager.createNativeQuery(query, FileData.class);

							List<FileData> fileData;
							try {
								fileData = nativeQuery.getResultList();
							} catch (Exception ex) {
								fileData = null;
							}

							if (fileData != null) {
								// Indexed by data id to attach check-in and check-out thumbnails;
								// two file rows with the same data id make toMap throw, which ends
								// the backup with false.
								Map<Long, FileData> fileDataMap = fileData.stream()
										.collect(Collectors.toMap(a -> Long.valueOf(a.getDataId()), Function.identity()));
								for (EventlogPairView evp : eventlogPairSubList) {
									if (fileDataMap.containsKey(evp.getCheckinId())) {
										evp.setCheckinThumbnail(fileDataMap.get(evp.getCheckinId()).getData());
									}

									if (fileDataMap.containsKey(evp.getCheckoutId())) {
										evp.setCheckoutThumbnail(fileDataMap.get(evp.getCheckoutId()).getData());
									}
								}
							}

							backup.appendArray(eventlogPairSubList);

							currentCount += 20;
							// Progress inside the stage is the share of pairs written so far, e.g.
							// 40 pairs give 50 after the first chunk and 100 after the second.
							updateJobProgress(customerJob, BackupProgressEnum.ATTENDANCE_EVENT_LOG,
									(int) (((currentCount * 100.0) / eventlogPairViews.size())));
						}

						backup.endArray();
					} else {
						backup.setData(eventlogPairViews);
					}

					updateJobProgress(customerJob, BackupProgressEnum.ATTENDANCE_EVENT_LOG);
					LoggerUtil.log(TAG, "Event logs exported");
				}

				// EventView
				nativeQuery = entityManager.createNativeQuery(queryHandler.getEventViewQuery(from), "EventViewMapping");
				nativeQuery.setParameter("customerParam", customer.getCustomerId());
				if (from != null && !from.isEmpty()) {
					nativeQuery.setParameter("fromParam", from);
				}

				List<EventView> eventViews;
				try {
					eventViews = nativeQuery.getResultList();
				} catch (Exception ex) {
					eventViews = null;
				}

				if (eventViews != null) {
					if (includeEventIdData) {
						backup.startArray(EventView.class);

						int currentCount = 0;
						// Access events use the same 20-item chunking, quoted ids and thumbnail
						// lookup as the pair views, with one event id per view.
						for (i = 0; i < eventViews.size(); i += 20) {
							List<EventView> eventViewSubList = eventViews.subList(i, Math.min(i + 20, eventViews.size()));
							List<String> eventIdList = eventViewSubList.stream().filter(a -> a.getEventId() != null)
									.map(a -> String.format("'%d'", a.getEventId())).collect(Collectors.toList());

							final String ids = String.join(",", eventIdList);
							final String query = String.format(
									"SELECT * FROM filedata WHERE customer_id = %d AND file_data_directory = 'EVENTLOG_IMAGE' AND  data_id IN (%s)",
									customer.getCustomerId(), ids);

							nativeQuery = entityManager.createNativeQuery(query, FileData.class);

							List<FileData> fileData;
							try {
								fileData = nativeQuery.getResultList();
							} catch (Exception ex) {
								fileData = null;
							}

							if (fileData != null) {
								Map<Long, FileData> fileDataMap = fileData.stream()
										.collect(Collectors.toMap(a -> Long.valueOf(a.getDataId()), Function.identity()));
								for (EventView evp : eventViewSubList) {
									if (fileDataMap.containsKey(evp.getEventId())) {
										evp.setThumbnail(fileDataMap.get(evp.getEventId()).getData());
									}
								}
							}

							backup.appendArray(eventViewSubList);

							currentCount += 20;
							updateJobProgress(customerJob, BackupProgressEnum.ACCESS_EVENT_LOG,
									(int) (((currentCount * 100.0) / eventViews.size())));
						}

						backup.endArray();
					} else {
						backup.setData(eventViews);
					}

					updateJobProgress(customerJob, BackupProgressEnum.ACCESS_EVENT_LOG);
					LoggerUtil.log(TAG, "Access event logs exported");
				}

				// EventIdDataSyncView
				if (includeEventIdData) {
					Set<String> ids = new HashSet<String>();
					if (eventlogPairViews != null) {
						ids.addAll(eventlogPairViews.stream().filter(p -> p.getCheckinId() != null).map(p -> p.getCheckinId().toString())
								.collect(Collectors.toList()));
						ids.addAll(eventlogPairViews.stream().filter(p -> p.getCheckoutId() != null).map(p -> p.getCheckoutId().toString())
								.collect(Collectors.toList()));
					}
					if (eventViews != null) {
						ids.addAll(eventViews.stream().filter(p -> p.getEventId() != null).map(p -> p.getEventId().toString())
								.collect(Collectors.toList()));
					}

					List<String> eventlogIds = new ArrayList<>(ids);

					List<EventIdDataSyncView> idDataSyncList = new ArrayList<>();
					// Ids go in batches of 100, e.g. 250 ids give batches 0 to 99, 100 to 199 and
					// 200 to 249. A failing batch query is skipped and simply adds no rows.
					for (i = 0; i < ids.size(); i += 100) {
						String idsQurey = String.join(",", eventlogIds.subList(i, Math.min(i + 100, ids.size())));
						String query = String.format(
								"SELECT   " + "EID.data_id,   " + "P.employee_code,   " + "E.event_time,   " + "E.event_time_zone,   "
										+ "E.event_type,   " + "EID.id_data_sub_type,   " + "PER.peripheral_code,   "
										+ "DEV.device_code,   " + "PER.device_id " + "FROM   " + "event_id_data EID    " + "INNER JOIN      "
										+ "eventlog E    " + "INNER JOIN      " + "person P    " + "INNER JOIN      " + "peripheral PER    "
										+ "INNER JOIN      " + "device DEV       " + "ON EID.event_id = E.event_id       "
										+ "AND P.person_id = E.person_id       "
										+ "AND PER.peripheral_id = EID.peripheral_id       " + "AND DEV.device_id = PER.device_id "
										+ "WHERE   " + "E.event_id IN    " + "(%s)",
								idsQurey);

						nativeQuery = entityManager.createNativeQuery(query, "EventIdDataSyncViewMapping");
						try {
							List<EventIdDataSyncView> idDataSyncView = nativeQuery.getResultList();
							idDataSyncList.addAll(idDataSyncView);
						} catch (Exception e) {
						}
					}

					backup.startArray(EventIdDataSyncView.class);

					int currentCount = 0;
					// Second pass, again 100 at a time: for each batch the raw image and template
					// files are loaded and attached to the matching sync views.
					for (i = 0; i < idDataSyncList.size(); i += 100) {
						List<EventIdDataSyncView> subList = idDataSyncList.subList(i, Math.min(i + 100, idDataSyncList.size()));
						String idsQurey = String.join(",",
								subList.stream().map(a -> String.format("'%d'", a.getDataId())).collect(Collectors.toList()));
						String query = String.format(
								"SELECT * FROM filedata WHERE customer_id = %d AND " + "(file_data_directory = 'EVENT_ID_DATA_RAW' OR "
										+ "file_data_directory = 'EVENT_ID_DATA') AND  data_id IN (%s)",
								customer.getCustomerId(), idsQurey);

						nativeQuery = entityManager.createNativeQuery(query, FileData.class);

						List<FileData> fileData;
						try {
							fileData = nativeQuery.getResultList();
						} catch (Exception ex) {
							fileData = null;
						}

						if (fileData != null) {
							// Keyed by data id; duplicate data ids within a batch make toMap throw
							// and end the backup with false.
							final Map<Long, EventIdDataSyncView> idDataSyncViewMap = subList.stream()
									.collect(Collectors.toMap(EventIdDataSyncView::getDataId, Function.identity()));
							for (FileData fd : fileData) {
								if (idDataSyncViewMap.containsKey(Long.valueOf(fd.getDataId()))) {
									// The file's directory decides the target: EVENT_ID_DATA_RAW
									// fills the image data, EVENT_ID_DATA the template data; files
									// in other directories are ignored.
									if (fd.getFileDataDirectory() == FileDataDirectory.EVENT_ID_DATA_RAW) {
										idDataSyncViewMap.get(Long.valueOf(fd.getDataId())).setImageData(fd.getData());
									} else if (fd.getFileDataDirectory() == FileDataDirectory.EVENT_ID_DATA) {
										idDataSyncViewMap.get(Long.valueOf(fd.getDataId())).setTemplateData(fd.getData());
									}
								}
							}
						}

						backup.appendArray(subList);

						currentCount += 100;
						updateJobProgress(customerJob, BackupProgressEnum.EVENT_ID_DATA,
								(int) (((currentCount * 100.0) / idDataSyncList.size())));
					}

					backup.endArray();

					updateJobProgress(customerJob, BackupProgressEnum.EVENT_ID_DATA);
					LoggerUtil.log(TAG, "Event ID Data exported");
				}

			}

			// Customer settings are detached and their ids cleared in place before being written.
			nativeQuery = entityManager.createNativeQuery("SELECT * FROM customer_settings WHERE customer_id = :customerParam ",
					CustomerSettings.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());
			List<CustomerSettings> customerSettings = null;
			try {
				customerSettings = nativeQuery.getResultList();
			} catch (Exception ex) {
				customerSettings = null;
			}

			if (!customerSettings.isEmpty()) {
				for (CustomerSettings cs : customerSettings) {
					entityManager.detach(cs);
					cs.setCustomer(customerData);
					cs.setSettingsId(null);
				}

			}

			backup.setData(customerSettings);

			updateJobProgress(customerJob, BackupProgressEnum.CUSTOMER_SETTING);
			LoggerUtil.log(TAG, "Customer settings exported");

			// Licenses
			nativeQuery = entityManager.createQuery("SELECT l FROM License  l WHERE l.customer.customerId = :customerParam ",
					License.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<License> licenses;
			try {
				licenses = nativeQuery.getResultList();
			} catch (Exception ex) {
				licenses = null;
			}

			if (licenses != null && !licenses.isEmpty()) {
				List<License> licenseData = new ArrayList<License>();
				for (License license : licenses) {
					entityManager.detach(license);
					license.setCustomer(customerData);
					// Licenses are exported without their device links; devices below refer to
					// id-less license copies instead.
					license.setLicenseDevices(null);

					License licenseClone = (License) license.clone();
					licenseData.add(licenseClone);
				}

				backup.setData(licenseData);
				updateJobProgress(customerJob, BackupProgressEnum.LICENSES);
				LoggerUtil.log(TAG, "Licenses exported");
			}

			// Devices
			nativeQuery = entityManager.createQuery("SELECT d FROM Device d LEFT JOIN FETCH d.deviceUser WHERE d.customer.customerId = :customerParam ",
					Device.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<Device> devices;
			try {
				devices = nativeQuery.getResultList();
			} catch (Exception ex) {
				devices = null;
			}

			if (devices != null && !devices.isEmpty()) {
				List<Device> deviceData = new ArrayList<Device>();
				for (Device d : devices) {
					entityManager.detach(d);
					d.setCustomer(customerData);
					// Peripherals are dropped from each device; they have their own section after
					// the peripheral configurations.
					d.setPeripherals(null);

					License license = d.getLicense();
					// A license reference becomes an id-less copy of the exported license, or null
					// when unmatched; it is left alone when the license query failed.
					if (licenses != null && license != null) {
						Optional<License> licenseResult = licenses.stream().filter(lic -> lic.getLicenseId().equals(license.getLicenseId()))
								.findAny();
						if (licenseResult.isPresent()) {
							try {
								License licenseClone = (License) licenseResult.get().clone();
								licenseClone.setLicenseId(null);
								d.setLicense(licenseClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							d.setLicense(null);
						}
					}

					UserGroup userGroup = d.getAssignedGroup();
					if (userGroup != null) {
						Optional<UserGroup> userGroupResult = userGroups.stream()
								.filter(ug -> ug.getGroupId().equals(userGroup.getGroupId())).findAny();
						if (userGroupResult.isPresent()) {
							try {
								UserGroup userGroupClone = (UserGroup) userGroupResult.get().clone();
								userGroupClone.setGroupId(null);
								d.setAssignedGroup(userGroupClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							d.setAssignedGroup(null);
						}
					}

					Person person = d.getAssignedUser();
					if (person != null) {
						Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(person.getPersonId()))
								.findAny();
						if (personResult.isPresent()) {
							try {
								Person personClone = (Person) personResult.get().clone();
								personClone.setPersonId(null);
								d.setAssignedUser(personClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							d.setAssignedUser(null);
						}
					}

					OAuth2User deviceUser = d.getDeviceUser();
					if (deviceUser != null) {
						// Device logins are matched by username against the exported logins and
						// set to null when not found.
						Optional<OAuth2User> userResult = logins.stream().filter(l -> l.getUsername().equals(deviceUser.getUsername()))
								.findAny();
						if (userResult.isPresent()) {
							try {
								OAuth2User userClone = (OAuth2User) userResult.get().clone();
								userClone.setId(null);
								d.setDeviceUser(userClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							d.setDeviceUser(null);
						}
					}

					// A matched location copy also gets the exported customer; an unmatched
					// location keeps the loaded reference.
					if (d.getLocation() != null) {
						Optional<PhysicalLocation> locationResult = physicalLocations.stream()
								.filter(pl -> pl.getId().equals(d.getLocation().getId())).findAny();
						if (locationResult.isPresent()) {
							try {
								PhysicalLocation locationClone = (PhysicalLocation) locationResult.get().clone();
								locationClone.setId(null);
								locationClone.setCustomer(customerData);
								d.setLocation(locationClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						}
					}

					Device deviceClone = (Device) d.clone();
					deviceClone.setDeviceId(null);
					deviceData.add(deviceClone);
				}

				backup.setData(deviceData);
				updateJobProgress(customerJob, BackupProgressEnum.DEVICE);
				LoggerUtil.log(TAG, "Devices exported");
			}

			// Peripheral Configuration
			nativeQuery = entityManager.createNativeQuery("SELECT * FROM peripheralconfiguration WHERE customer_id = :customerParam ",
					PeripheralConfiguration.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<PeripheralConfiguration> peripheralConfigurations;
			try {
				peripheralConfigurations = nativeQuery.getResultList();
			} catch (Exception ex) {
				peripheralConfigurations = null;
			}

			if (peripheralConfigurations != null && !peripheralConfigurations.isEmpty()) {
				List<PeripheralConfiguration> peripheralConfigurationData = new ArrayList<PeripheralConfiguration>();
				for (PeripheralConfiguration pc : peripheralConfigurations) {
					// The copy, not the loaded entity, receives the customer and the cleared id.
					PeripheralConfiguration peripheralConfigurationClone = (PeripheralConfiguration) pc.clone();
					peripheralConfigurationClone.setCustomer(customerData);
					peripheralConfigurationClone.setPeripheralConfigurationId(null);

					Device device = pc.getDevice();
					if (device != null) {
						Optional<Device> deviceResult = devices.stream().filter(dev -> dev.getDeviceId().equals(device.getDeviceId()))
								.findAny();
						if (deviceResult.isPresent()) {
							try {
								Device deviceClone = (Device) deviceResult.get().clone();
								deviceClone.setDeviceId(null);
								peripheralConfigurationClone.setDevice(deviceClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							peripheralConfigurationClone.setDevice(null);
						}
					}

					// The exported configuration ends up with no device and no external
					// executables.
					peripheralConfigurationClone.setDevice(null);
					peripheralConfigurationClone.setExternalExecutables(null);

					peripheralConfigurationData.add(peripheralConfigurationClone);
				}

				backup.setData(peripheralConfigurationData);
				updateJobProgress(customerJob, BackupProgressEnum.PERIPHERAL_CONFIGURATION);
				LoggerUtil.log(TAG, "Peripheral configurations exported");
			}

			// Peripherals
			nativeQuery = entityManager.createNativeQuery(
					"SELECT * FROM peripheral p INNER JOIN device d ON p.device_id = d.device_id WHERE d.customer_id = :customerParam ",
					Peripheral.class);
			nativeQuery.setParameter("customerParam", customer.getCustomerId());

			List<Peripheral> peripherals = null;
			try {
				peripherals = nativeQuery.getResultList();
			} catch (Exception ex) {
				peripherals = null;
			}

			if (peripherals != null && !peripherals.isEmpty()) {
				List<Peripheral> peripheralData = new ArrayList<Peripheral>();
				for (Peripheral p : peripherals) {
					entityManager.detach(p);

					Device device = p.getDevice();
					if (device != null) {
						Optional<Device> deviceResult = devices.stream().filter(d -> d.getDeviceId().equals(device.getDeviceId())).findAny();
						if (deviceResult.isPresent()) {
							try {
								Device deviceClone = (Device) deviceResult.get().clone();
								deviceClone.setDeviceId(null);
								p.setDevice(deviceClone);
							} catch (CloneNotSupportedException e) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e);
							}
						} else {
							p.setDevice(null);
						}
					}

					Peripheral peripheralClone = (Peripheral) p.clone();
					peripheralClone.setPeripheralId(null);
					peripheralData.add(peripheralClone);
				}

				backup.setData(peripheralData);
				updateJobProgress(customerJob, BackupProgressEnum.PERIPHERAL);
				LoggerUtil.log(TAG, "Peripherals exported");
			}

			// Closing finishes the JSON export on the success path; the catch closes it as well so
			// a failed run does not leave it open.
			backup.close();

			LoggerUtil.log(TAG, "Backup complete");

			return true;
		} catch (Exception e) {
			LoggerUtil.logError(TAG, "Error occurred while exporting data", e);
			try {
				backup.close();
			} catch (Exception ex) {
				LoggerUtil.logError(TAG, "Error occurred while closing the backup", ex);
			}
		}

		return false;
	}

	/**
	 * Stage-only progress: -1 tells the overload to use the stage's own percentage.
	 */
	private void updateJobProgress(CustomerJob customerJob, ProgressEnum progress) {
		updateJobProgress(customerJob, progress, -1);
	}

	/**
	 * Writes the stage's percentage to the job, resets its status to IN_PROGRESS and saves on
	 * every call, e.g. after each 20-item chunk of event logs.
	 */
	private void updateJobProgress(CustomerJob customerJob, ProgressEnum progress, int subProgress) {
		int progressPercent;
		// A non-negative subProgress is the share within the stage, turned into an overall
		// percentage by ProgressEnum.getProgress.
		if (subProgress >= 0) {
			progressPercent = progress.getProgress(subProgress);
		} else {
			progressPercent = progress.getProgress();
		}
		customerJob.setProgress(progressPercent);
		customerJob.setStatus(CustomerJobStatus.IN_PROGRESS);
		customerJobRepository.save(customerJob);
	}

	/**
	 * Creates a BACKUP job at 0% with the start time now; unlike createCustomerJob it leaves the
	 * cancelled flag at its default.
	 */
	private CustomerJob createJob(Customer customer, String jobId) {
		CustomerJob customerJob = new CustomerJob();
		customerJob.setCustomer(customer);
		customerJob.setJobId(jobId);
		customerJob.setCustomerJobType(CustomerJobType.BACKUP);
		customerJob.setStatus(CustomerJobStatus.IN_PROGRESS);
		customerJob.setProgress(0);
		customerJob.setStartTime(new Date());
		customerJob = customerJobRepository.save(customerJob);

		return customerJob;
	}

	/**
	 * Restores from a zip on disk: a missing file gives ERROR, a failed unzip gives
	 * INVALID_PARAMETERS, and otherwise the import is handed to InitService and SUCCESS is
	 * returned.
	 */
	@Override
	public NCheckResponse<Void> restoreDB(Customer customer, String source, String password, String jobId) {
		File backupFile = new File(source);
		if (backupFile.exists() == false) {
			return new NCheckResponse<Void>(null, NCheckResponseStatus.ERROR, "File does not exist or invalid file path");
		}
		// The archive is unpacked into the shared temp directory, where importV5DB is expected to
		// find the export. Any false from unzip is reported as an invalid password.
		boolean unzipped = FileUtil.unzipFilesWithPassword(source, TEMP_DIRECTORY_PATH, password);
		if (unzipped) {
			initService.importV5DB(customer, jobId);
			return new NCheckResponse<Void>(null, NCheckResponseStatus.SUCCESS, "Restore started");
		} else {
			return new NCheckResponse<Void>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid password");
		}

	}

	@Override
	public Page<Customer> getCustomers(Boolean useNServer, PageRequest pageRequest) {
		return customerRepository.findByUseNServer(useNServer, pageRequest);
	}

	@Override
	public Page<Customer> getCustomers(ConsumerGroup consumerGroup, PageRequest pageRequest) {
		return customerRepository.findByConsumerGroup(consumerGroup, pageRequest);
	}

	@Override
	public ConsumerGroup getConsumerGroupWithMinNoOfCustomers() {
		ConsumerGroup group1 = consumerGroupRepository.findByConsumerGroupLabel(221);
		ConsumerGroup group2 = consumerGroupRepository.findByConsumerGroupLabel(437);

		Long group1Customers = customerRepository.countByUseNServerAndConsumerGroup(true, group1);
		Long group2Customers = customerRepository.countByUseNServerAndConsumerGroup(true, group2);

		// on a tie, group 1 is selected
		if (group1Customers <= group2Customers) {
			return group1;
		} else {
			return group2;
		}

	}

	/**
	 * A host name with no reseller record is treated as the default, non-reseller host.
	 */
	private boolean isDefaultReseller(String serverName) {
		return resellerService.getReseller(serverName) == null;
	}

	/**
	 * Only a standalone deployment has a single on-premise customer, the first one with a non-null
	 * name; other deployments get null.
	 */
	@Override
	public Customer getOnPremiseCustomer() {
		if (deploymentType.isStandalone()) {
			return customerRepository.findTopByNameIsNotNull();
		}
		return null;
	}

	/**
	 * All filtering by customer, template name, object type and id is done by TemplateDataSpecs.
	 */
	@Override
	public List<TemplateData> getTemplateData(Customer customer, String templateName, TemplateDataObjectType type, long id) {
		return templateDataRepository.findAll(TemplateDataSpecs.filter(customer, templateName, type, id));
	}

	@Override
	public TemplateData getTemplateData(Customer customer, long templateDataId) {
		return templateDataRepository.findByCustomerAndTemplateDataId(customer, templateDataId);
	}

	/**
	 * The customer is set on the incoming object before saving, so a template cannot be saved
	 * under another customer.
	 */
	@Override
	public TemplateData updateTemplateData(Customer customer, TemplateData updatedTemplateData) {
		updatedTemplateData.setCustomer(customer);
		return templateDataRepository.save(updatedTemplateData);
	}

	/**
	 * Attachment files are stored under the attachment id, so they are deleted first, while those
	 * ids are at hand, then the attachment rows, and last the template itself.
	 */
	@Override
	public void deleteTemplateData(Customer customer, TemplateData templateData) {
		List<TemplateDataAttachment> templateDataAttachments = templateDataAttachmentRepository.findByTemplateDataAndCustomer(templateData,
				customer);
		// delete the file data
		for (TemplateDataAttachment templateDataAttachment : templateDataAttachments) {
			fileDataService.deleteFile(customer, FileDataDirectory.TEMPLATE_DATA_ATTACHMENT,
					String.valueOf(templateDataAttachment.getId()));
		}

		templateDataAttachmentRepository.deleteAll(templateDataAttachments);
		templateDataRepository.delete(templateData);

	}

	@Override
	public List<TemplateDataAttachment> getTemplateDataAttachments(Customer customer, TemplateData templateData, String attachmentName) {
		return templateDataAttachmentRepository.findAll(TemplateDataAttachmentSpecs.filter(customer, templateData, attachmentName));
	}

	@Override
	public TemplateDataAttachment getTemplateDataAttachment(Customer customer, long attachmentId) {
		return templateDataAttachmentRepository.findByIdAndCustomer(attachmentId, customer);
	}

	/**
	 * The attachment row must belong to the customer before its file is read; otherwise null is
	 * returned without touching file storage.
	 */
	@Override
	public byte[] getTemplateDataAttachmentData(Customer customer, long attachmentId) {
		TemplateDataAttachment attachment = templateDataAttachmentRepository.findByIdAndCustomer(attachmentId, customer);
		if (attachment != null) {
			return fileDataService.getFile(customer, FileDataDirectory.TEMPLATE_DATA_ATTACHMENT, String.valueOf(attachmentId));
		}

		return null;
	}

	/**
	 * Upserts each attachment by name within the template: a new name creates a row, an existing
	 * name updates mime type, name and file name. Files are stored under the attachment id, which
	 * is known only after saving.
	 */
	@Override
	public void addTemplateDataAttachments(Customer customer, TemplateData templateData, List<TemplateDataAttachment> attachments) {
		for (TemplateDataAttachment templateDataAttachment : attachments) {
			TemplateDataAttachment existingAttachment = templateDataAttachmentRepository.findByCustomerAndTemplateDataAndAttachmentName(customer, templateData, templateDataAttachment.getAttachmentName());
			boolean updateFile = true;
			if (existingAttachment != null) {
				// An existing row with data has its old file deleted and the new data saved; an
				// existing row without data keeps its stored file and only its fields are updated.
				if (existingAttachment.getData() != null) {
					fileDataService.deleteFile(customer, FileDataDirectory.TEMPLATE_DATA_ATTACHMENT, String.valueOf(existingAttachment.getId()));
				} else {
					updateFile = false;
				}
			} else {
				existingAttachment = new TemplateDataAttachment();
				existingAttachment.setTemplateData(templateData);
				existingAttachment.setCustomer(customer);
			}

			existingAttachment.setMimeType(templateDataAttachment.getMimeType());
			existingAttachment.setAttachmentName(templateDataAttachment.getAttachmentName());
			existingAttachment.setFileName(templateDataAttachment.getFileName());

			// Saving first gives a new attachment its generated id, which becomes the file id for
			// the data saved right after.
			templateDataAttachmentRepository.save(existingAttachment);

			if (updateFile) {
				fileDataService.saveFile(customer, FileDataDirectory.TEMPLATE_DATA_ATTACHMENT, String.valueOf(existingAttachment.getId()),
						templateDataAttachment.getData());
			}
		}
	}

	/**
	 * Attachments are matched by name within the template and customer; names with no stored
	 * attachment are skipped. The file goes before the row so its id is still known.
	 */
	@Override
	public void deleteTemplateDataAttachments(Customer customer, TemplateData templateData, List<TemplateDataAttachment> attachment) {
		for (TemplateDataAttachment templateDataAttachment : attachment) {
			TemplateDataAttachment existingAttachment = templateDataAttachmentRepository.findByCustomerAndTemplateDataAndAttachmentName(customer, templateData, templateDataAttachment.getAttachmentName());
			if (existingAttachment != null) {
				fileDataService.deleteFile(customer, FileDataDirectory.TEMPLATE_DATA_ATTACHMENT, String.valueOf(existingAttachment.getId()));
				templateDataAttachmentRepository.delete(existingAttachment);
			}
		}

	}

	@Override
	public Reseller getReseller(Customer customer) {
		// Resolved by the repository from the customer id.
		return customerRepository.getReseller(customer.getCustomerId());
	}

	/**
	 * Hosted deployments read the limit from the customer's current plan, the one with no expiry
	 * date, and return 0 when there is none, it is blocked or it has no visit plan. Standalone
	 * deployments take it from the licensing service.
	 */
	@Override
	public long getAppointmentLimit(Customer customer) {
		if (!deploymentType.isStandalone()) {
			CustomerPlan cp = customerPlanRepository.findByCustomerAndExpireAtIsNull(customer);
			if (cp != null && !cp.isBlocked() && cp.getVisitPlan() != null) {
				return cp.getVisitPlan().getAppointmentLimit();
			}
			return 0;
		} else {
			return licensingService.getAppointmentLimit();
		}
	}
}
