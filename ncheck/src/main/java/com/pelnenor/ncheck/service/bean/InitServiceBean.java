/*
 * Prepares the application's database at startup and restores it from backup archives.
 * initializeData runs first: it imports a leftover SQLite ".backup" file if one exists, fills the
 * calendar-day and boolean helper tables, and in standalone deployments recreates the SQL
 * functions and procedures and seeds plans, the admin login, a first customer and leave types.
 * restoreDB unzips a password-protected ".bkup" file and hands it to importV5DB, which calls
 * importV4DB. importV4DB wipes existing rows through delete, then reads each entity set from its
 * JSON entry in the zip and passes it to DataSyncService in a fixed order, reporting progress on a
 * CustomerJob, a callback or both. The initStatus field is shared state: restoreDB sets it to
 * FAILED and getStatus reads it.
 */
package com.pelnenor.ncheck.service.bean;

import static com.pelnenor.ncheck.bo.EventType.ACCESS;
import static com.pelnenor.ncheck.bo.EventType.CHECKIN;
import static com.pelnenor.ncheck.bo.EventType.CHECKOUT;
import static java.util.Arrays.asList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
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
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.internal.BooleanTable;
import com.pelnenor.ncheck.bo.internal.CloudDateTable;
import com.pelnenor.ncheck.bo.matchingserver.ClusterServer;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.VisitPlan;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.view.EventIdDataSyncView;
import com.pelnenor.ncheck.bo.view.EventView;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitorEnrollStatus;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.component.OnPremiseApplicationStatusListener.ApplicationStatus;
import com.pelnenor.ncheck.repository.BooleanTableRepository;
import com.pelnenor.ncheck.repository.CPNotificationRepository;
import com.pelnenor.ncheck.repository.CloudDateTableRepository;
import com.pelnenor.ncheck.repository.ClusterServerRepository;
import com.pelnenor.ncheck.repository.ConsumerGroupRepository;
import com.pelnenor.ncheck.repository.ConsumerInstanceRepository;
import com.pelnenor.ncheck.repository.CustomerJobRepository;
import com.pelnenor.ncheck.repository.CustomerLeaveTypeRepository;
import com.pelnenor.ncheck.repository.CustomerPlanRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.CustomerSettingsRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.PeripheralConfigurationRepository;
import com.pelnenor.ncheck.repository.PlanRepository;
import com.pelnenor.ncheck.repository.SysAdminRepository;
import com.pelnenor.ncheck.repository.VisitPlanRepository;
import com.pelnenor.ncheck.service.CustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.DataSyncService;
import com.pelnenor.ncheck.service.InitService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.bean.util.NativeQueryHandler;
import com.pelnenor.ncheck.util.BinaryUtil;
import com.pelnenor.ncheck.util.BuildConfigUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.FileUtil;
import com.pelnenor.ncheck.util.JsonBackup;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import com.pelnenor.ncheck.util.logging.NCheckApplicationEvent;
import com.pelnenor.ncheck.util.logging.NCheckApplicationEvent.NCheckApplicationStatus;
import com.pelnenor.ncheck.util.web.AppData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Singleton Spring bean, so the one initStatus value persists across every call made on it for the
 * life of the application context.
 */
@Component
public class InitServiceBean implements InitService {

	private static final Logger LOGGER = LogManager.getLogger(InitServiceBean.class);

	/**
	 * Start of the calendar table range, parsed with the year-month-day format. Together with
	 * END_DATE it gives a half-open range: 2000-01-01 through 2089-12-31 is 90 years with 23 leap
	 * days (2000 to 2088), so 90 × 365 + 23 = 32873 rows.
	 */
	public static final String START_DATE = "2000-01-01";
	/**
	 * Exclusive upper bound of the calendar fill: the loop stops as soon as the current day is no
	 * longer before this date, so no row is created for it.
	 */
	public static final String END_DATE = "2090-01-01";
	/**
	 * Username of the default login. It is looked up case-insensitively, created if missing,
	 * attached to the first customer, and kept when restore wipes the other users. The JPQL in
	 * delete compares against the same literal 'admin'.
	 */
	public static final String ADMIN_USER = "admin";
	/**
	 * Matched case-insensitively against spring.datasource.driver-class-name to pick the script
	 * set. With any driver other than this one and the MySQL one, no functions or procedures are
	 * run.
	 */
	public static final String DRIVER_CLASS_NAME_SQL_SERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String DRIVER_CLASS_NAME_MY_SQL = "com.mysql.cj.jdbc.Driver";

	/**
	 * Directory prefix joined to each name in storedProcedures by getFilePaths, for example
	 * "/sql/StoredProcedures/SQLServer/WorkHourReport.sql".
	 */
	private static final String SQL_STORED_PROCEDURES_SQL_SERVER_DIRECTORY = "/sql/StoredProcedures/SQLServer/";
	/**
	 * The MySQL create scripts. initializeDBScripts queues all the drop scripts from the next
	 * directory before these, so each procedure is removed before it is created again.
	 */
	private static final String SQL_STORED_PROCEDURES_MY_SQL_DIRECTORY = "/sql/StoredProcedures/MySQL/Create/";
	private static final String SQL_STORED_PROCEDURES_MY_SQL_DROP_DIRECTORY = "/sql/StoredProcedures/MySQL/Drop/";

	@Autowired
	ResourcePatternResolver resourcePatternResolver;
	/**
	 * Thirteen script file names shared by every driver directory. SQL Server runs 8 function
	 * scripts plus these 13. MySQL runs 13 drop scripts and then 13 create scripts, 26 in all.
	 */
	private List<String> storedProcedures = asList("AbsenteeReport.sql", "AbsenteeReportCount.sql", "AdditionalWorkHourReport.sql", "EventLogReport.sql", "EventLogReportCount.sql", "EventLogReportDailyCount.sql",
			"ReplacedWorkHourReport.sql", "VisitAppointmentReport.sql", "VisitAppointmentReportCount.sql", "VisitTrendReport.sql", "VisitTrendReportCount.sql", "WorkHourReport.sql", "WorkHourReportCount.sql");

	/**
	 * SQL Server scalar function scripts. They are queued ahead of the stored procedure scripts,
	 * so the functions exist before any procedure script runs. deleteSqlServerFunctions drops the
	 * same functions by name first.
	 */
	private List<String> dateTimeFunctions = asList("/sql/Functions/SQLServer/DATETIME/DATETIME_GREATEST_2PARAM.sql", "/sql/Functions/SQLServer/DATETIME/DATETIME_GREATEST_3PARAM.sql",
			"/sql/Functions/SQLServer/DATETIME/DATETIME_LEAST_2PARAM.sql", "/sql/Functions/SQLServer/DATETIME/DATETIME_LEAST_3PARAM.sql");

	private List<String> integerFunctions = asList("/sql/Functions/SQLServer/INTEGER/INTEGER_GREATEST_2PARAM.sql", "/sql/Functions/SQLServer/INTEGER/INTEGER_GREATEST_3PARAM.sql",
			"/sql/Functions/SQLServer/INTEGER/INTEGER_LEAST_2PARAM.sql", "/sql/Functions/SQLServer/INTEGER/INTEGER_LEAST_3PARAM.sql");

	/**
	 * Only a standalone deployment gets the script rebuild and the seeding of plans, users,
	 * customer, leave types and jobs. The helper tables and the database id are set up for every
	 * deployment type.
	 */
	@Value("${application.instance}")
	private DeploymentType deploymentType;
	@Value("${spring.datasource.driver-class-name}")
	private String driverClassName;
	/**
	 * Inspected only for the SQLite prefixes, to find a sibling ".backup" file to migrate.
	 */
	@Value("${spring.datasource.url}")
	private String dataSourceUrl;
	@Autowired
	private CloudDateTableRepository cloudDateTableRepository;
	@Autowired
	private BooleanTableRepository booleanTableRepository;
	@Autowired
	private PlanRepository planRepository;
	@Autowired
	private VisitPlanRepository visitPlanRepository;
	@Autowired
	private CustomerRepository customerRepository;
	@Autowired
	private CustomerJobRepository customerJobRepository;
	@Autowired
	private OAuth2UserRepository oAuth2UserRepository;
	@Autowired
	private SysAdminRepository sysAdminRepository;
	@Autowired
	private CPNotificationRepository notificationRepository;
	@Autowired
	private PeripheralConfigurationRepository peripheralConfigurationRepository;
	@Autowired
	private CustomerPlanRepository customerPlanRepository;
	@Autowired
	private CustomerSettingsRepository customerSettingsRepository;
	@Autowired
	private CustomerLeaveTypeRepository customerLeaveTypeRepository;
	@Autowired
	private ClusterServerRepository clusterServerRepository;
	@Autowired
	private ConsumerGroupRepository consumerGroupRepository;
	@Autowired
	private ConsumerInstanceRepository consumerInstanceRepository;
	@Autowired
	private SystemSettingService systemSettingService;
	@Autowired
	private CustomerPlanService customerPlanService;
	/**
	 * Runs the native script statements and the bulk JPQL deletes and updates. Bulk statements
	 * bypass the persistence context, which is why importV4DB clears it after a restore wipe.
	 */
	@Autowired
	private EntityManager entityManager;
	/**
	 * Gives each script, and the whole delete batch, its own transaction, so work that has already
	 * committed stays even if a later statement throws.
	 */
	@Autowired
	private TransactionTemplate transactionTemplate;
	@Autowired
	private DataSyncService dataSyncService;
	@Autowired
	private CustomDataConfigService customDataConfigService;
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;
	/**
	 * Used only to insert the calendar rows in one call.
	 */
	@Autowired
	private NativeQueryHandler queryHandler;

	/**
	 * Starts as SUCCESS. Only restoreDB changes it, to FAILED, and nothing in this class sets it
	 * back.
	 */
	private ApplicationStatus initStatus = ApplicationStatus.SUCCESS;

	/**
	 * Runs the startup steps in this order: SQLite migration, helper tables, standalone seeding,
	 * database id. Every step checks for existing data first, so a restart does not duplicate
	 * rows. The exceptions are the leave-type reset and the FREE customer plan, which are checked
	 * and repaired on every standalone start.
	 */
	@Override
	public void initializeData() {
		// A null or empty URL skips the migration check completely, but the rest of the
		// initialization still runs.
		if (dataSourceUrl != null && !dataSourceUrl.isEmpty()) {
			File backupFile = null;
			// The "file:" form must be tested before the plain prefix, which it also matches. For
			// "jdbc:sqlite:file:/data/ncheck.db?mode=rwc", the split on the prefix or "?" gives
			// ["", "/data/ncheck.db", "mode=rwc"]. Element 1 without its extension becomes
			// "/data/ncheck.backup".
			if (dataSourceUrl.startsWith("jdbc:sqlite:file:")) {
				backupFile = new File(FilenameUtils.removeExtension(dataSourceUrl.split("jdbc:sqlite:file:|\\?")[1]).concat(".backup"));
			} else if (dataSourceUrl.startsWith("jdbc:sqlite:")) {
				// Same derivation without "file:", for example "jdbc:sqlite:ncheck.db" gives
				// "ncheck.backup". Any other URL leaves backupFile null, so no migration happens.
				backupFile = new File(FilenameUtils.removeExtension(dataSourceUrl.split("jdbc:sqlite:|\\?")[1]).concat(".backup"));
			}
			if (Objects.nonNull(backupFile) && backupFile.exists()) {
				LOGGER.info("backup file : " + backupFile.getName());
				// MIGRATE skips the wipe that RESTORE performs and creates no job. Progress is
				// reported only as OLD_DB_MIGRATION application events through the callback.
				importV4DB(backupFile.getPath(), null, DataSyncServiceBean.SyncType.MIGRATE,
						p -> LoggerUtil.logAppEvent(new NCheckApplicationEvent(NCheckApplicationStatus.OLD_DB_MIGRATION, p)));
				LOGGER.info("Import successful");
				// The backup is removed so the next startup does not import it again. forceDelete
				// throws if the file cannot be removed, and the exists check below logs the same
				// warning in case the file is still there.
				try {
					FileUtils.forceDelete(backupFile);
				} catch (IOException e) {
					LOGGER.error("Backup file deletion is failed. Manually delete the file and start service.", e);
				}
				if (backupFile.exists()) {
					LOGGER.info("Backup file deletion is failed. Manually delete the file and start service.");
				}
			}
		}
		// The calendar table is filled only while it is empty, one row per day across the
		// START_DATE to END_DATE range (32873 rows).
		if (cloudDateTableRepository.count() == 0L) {
			Date startDate = null;
			Date endDate = null;
			// Both dates are fixed constants in the parsed format. A parse failure is only logged
			// here.
			try {
				startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, START_DATE);
				endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, END_DATE);
			} catch (ParseException e) {
				LOGGER.error("Could not parse the date", e);
			}
			List<CloudDateTable> cloudDates = new ArrayList<>();
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(startDate);
			// GregorianCalendar adds one calendar day per step in the default time zone, so each
			// row keeps the local time of day of the start date.
			while (calendar.getTime().before(endDate)) {
				Date result = calendar.getTime();
				cloudDates.add(new CloudDateTable(result));
				calendar.add(Calendar.DATE, 1);
			}
			LOGGER.info("Inserting cloud dates {}", cloudDates.size());
			queryHandler.saveCloudDates(cloudDates);
			LOGGER.info("Inserting cloud dates: Completed");
		}
		// Seeds exactly two rows, true and false, and only when the table is empty.
		if (booleanTableRepository.count() == 0L) {
			List<BooleanTable> booleans = new ArrayList<>();
			booleans.add(new BooleanTable(true));
			booleans.add(new BooleanTable(false));
			booleanTableRepository.saveAll(booleans);
		}
		if (deploymentType.isStandalone()) {
			// Recreate the database functions and stored procedures.
			initializeDBScripts();

			// Plan seeding happens only when no plan exists. delete removes every plan, so the
			// next standalone startup after a restore creates the FREE plan again. Its user limit
			// is Integer.MAX_VALUE and its blocking period 7.
			if (planRepository.count() == 0L) {
				Plan plan = new Plan();
				plan.setCode("FREE");
				plan.setDescription("free plan");
				plan.setName("Free Plan");
				plan.setRate(0.);
				plan.setStatus(true);
				plan.setUserLimit(Integer.MAX_VALUE);
				plan.setDefaultBlockingPeriod(7L);
				plan.setTestPlan(false);
				planRepository.save(plan);
			}

			// Same seeding for the visit plan, with an unlimited appointment count and a blocking
			// period of 7.
			if (visitPlanRepository.count() == 0L) {
				VisitPlan plan = new VisitPlan();
				plan.setCode("FREE");
				plan.setDescription("free plan");
				plan.setName("Free Plan");
				plan.setRate(0.);
				plan.setStatus(true);
				plan.setAppointmentLimit(Integer.MAX_VALUE);
				plan.setDefaultBlockingPeriod(7L);
				visitPlanRepository.save(plan);
			}

			// The lookup and the created user both use null for the second value, so this check
			// finds the user it creates and does not create a second admin.
			if (oAuth2UserRepository.findByUsernameIgnoreCase(ADMIN_USER, null) == null) {
				OAuth2User auth2User = new OAuth2User();
				auth2User.setDomainReseller(null);
				auth2User.setUsername(ADMIN_USER);
				auth2User.setEncryptedPassword(ADMIN_USER);
				oAuth2UserRepository.save(auth2User);
			}

			// A first customer is created only when the customer table is empty. Its company comes
			// from the "company" field of static/config/product.config.json. If the file cannot be
			// read, or the field is null, "My Company" is kept, and the customer is named "My
			// Company Administrator".
			if (customerRepository.findAll().isEmpty()) {
				String companyName = "My Company";
				ObjectMapper mapper = new ObjectMapper();
				Resource resource = new ClassPathResource("static/config/product.config.json");
				try {
					AppData data = mapper.readValue(resource.getInputStream(), AppData.class);
					if (data.getCompany() != null) {
						companyName = data.getCompany();
					}
				} catch (IOException e) {
					LOGGER.error("Cannot parse json string ", e);
				}
				Customer customer = new Customer();
				// A random 10-character alphanumeric code.
				customer.setCode(CryptoUtil.getRandomAlphaNumericString(10));
				customer.setName(companyName + " Administrator");
				customer.setCompany(companyName);
				customer.setCustomerId(null);
				customer.setEmail("");
				customer.setUseNServer(true);
				// The admin is fetched again here so the customer is linked to the user created
				// just above, even when that user was new in this run.
				customer.setAdmin(oAuth2UserRepository.findByUsernameIgnoreCase(ADMIN_USER, null));
				// Adds the default peripheral configuration and the cluster server, consumer group
				// and consumer instance rows along with the customer.
				createAndInitializeCustomer(customer);
			}

			// This runs on every standalone start. A FREE customer plan with no expiry is added
			// for the first customer with a non-null name whenever it lacks one, for example after
			// a restore has replaced the customer.
			Plan newPlan = planRepository.findByCodeAndReseller("FREE", null);
			Customer customer = customerRepository.findTopByNameIsNotNull();
			if (newPlan != null && customerPlanRepository.findByCustomerAndExpireAtIsNull(customer) == null) {
				CustomerPlan customerPlan = new CustomerPlan();
				customerPlan.setPlan(newPlan);
				customerPlan.setCustomer(customer);
				customerPlan.setDefaultBlockingPeriod(newPlan.getDefaultBlockingPeriod());
				customerPlanService.updateCustomerPlan(customerPlan);
			}

			// The three default leave types are checked on every start. An existing one has its
			// deletedDate cleared, which brings back a soft-deleted type. A new one gets an
			// entitlement of 7 for CASUAL and 14 otherwise. Both cases are saved.
			List<String> leaveTypes = asList("CASUAL", "MEDICAL", "ANNUAL");

			for (String leaveType : leaveTypes) {
				CustomerLeaveType existingLeaveType = customerLeaveTypeRepository.findByCustomerAndLeaveType(customer, leaveType);
				if (existingLeaveType == null) {
					existingLeaveType = new CustomerLeaveType();
					existingLeaveType.setCustomer(customer);
					existingLeaveType.setLeaveType(leaveType);
					existingLeaveType.setDescription(leaveType);
					if (leaveType.equals("CASUAL")) {
						existingLeaveType.setEntitlement(7L);
					} else {
						existingLeaveType.setEntitlement(14L);
					}
				} else {
					existingLeaveType.setDeletedDate(null);
				}
				customerLeaveTypeRepository.save(existingLeaveType);
			}

			// A job still marked IN_PROGRESS at startup is marked FAILED with the remark "Server
			// restart". Otherwise it would keep that status with nothing left to complete it.
			List<CustomerJob> customerJobs = customerJobRepository.findByCustomer(customer);
			for (CustomerJob customerJob : customerJobs) {
				if (customerJob.getStatus() == CustomerJob.CustomerJobStatus.IN_PROGRESS) {
					customerJob.setStatus(CustomerJob.CustomerJobStatus.FAILED);
					customerJob.setRemark("Server restart");
					customerJobRepository.save(customerJob);
				}
			}
			// Job types are initialized only when the build includes the VISITOR component.
			if (BuildConfigUtil.getComponents().contains(BuildConfigUtil.Components.VISITOR)) {
				customDataConfigService.initializeJobTypes(customer);
			}
		}
		// Runs in every deployment type. The 12-character random id is written only while the
		// setting is empty, so it stays the same across restarts.
		if (systemSettingService.getSetting(SystemSetting.SystemSettingKey.DATABASE_ID).isEmpty()) {
			systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_ID, CryptoUtil.getRandomAlphaNumericString(12));
		}
	}

	/**
	 * Saves the customer first so it has an identity for the configuration lookup and for the
	 * links below. The second save at the end stores the consumer group link and returns the
	 * managed instance. Every call adds a new cluster server, consumer group and consumer
	 * instance, even for a customer that already existed.
	 */
	@Override
	@Transactional
	public Customer createAndInitializeCustomer(Customer customer) {
		customer = customerRepository.save(customer);
		PeripheralConfiguration peripheralConfiguration = peripheralConfigurationRepository.findByCustomerAndDefaultConfigTrue(customer);
		if (peripheralConfiguration == null) {
			peripheralConfiguration = new PeripheralConfiguration();
			// Turns the three allowed event types into one number through
			// BinaryUtil.getBinaryNumberFromSelection.
			peripheralConfiguration.setAllowedEvents(BinaryUtil.getBinaryNumberFromSelection(asList(CHECKIN, CHECKOUT, ACCESS)));
			peripheralConfiguration.setCustomer(customer);
			peripheralConfiguration.setAuthenticationMode(PeripheralConfiguration.AuthenticationMode.IDENTIFICATION);
			peripheralConfiguration.setDefaultConfig(true);
			// Duplicate verification is switched on only for a build whose only component is
			// VISITOR.
			if (BuildConfigUtil.getComponents().size() == 1 && BuildConfigUtil.getComponents().contains(BuildConfigUtil.Components.VISITOR)) {
				peripheralConfiguration.setVerifyOnDuplicate(true);
			}
			peripheralConfigurationRepository.save(peripheralConfiguration);
		}
		// The cluster server is 127.0.0.1. The group and instance both get label 1, and the
		// instance uses port 9981.
		ClusterServer clusterServer = new ClusterServer();
		clusterServer.setIp("127.0.0.1");
		clusterServer = clusterServerRepository.save(clusterServer);
		ConsumerGroup consumerGroup = new ConsumerGroup();
		consumerGroup.setConsumerGroupLabel(1);
		consumerGroup = consumerGroupRepository.save(consumerGroup);
		ConsumerInstance consumerInstance = new ConsumerInstance();
		consumerInstance.setConsumerLabel(1);
		consumerInstance.setClusterServer(clusterServer);
		consumerInstance.setConsumerGroup(consumerGroup);
		consumerInstance.setPort(9981);
		consumerInstanceRepository.save(consumerInstance);
		customer.setConsumerGroup(consumerGroup);
		return customerRepository.save(customer);
	}

	/**
	 * Creates an IN_PROGRESS RESTORE job with progress 0 before the import starts. delete removes
	 * this row along with the others, and importV4DB saves the same object again with a null id.
	 * If the import throws, the exception propagates and the temporary file is not deleted.
	 */
	@Override
	public void importV5DB(Customer customer, String jobId) {
		CustomerJob customerJob = new CustomerJob();
		customerJob.setCustomer(customer);
		customerJob.setJobId(jobId);
		customerJob.setCustomerJobType(CustomerJob.CustomerJobType.RESTORE);
		customerJob.setStatus(CustomerJob.CustomerJobStatus.IN_PROGRESS);
		customerJob.setProgress(0L);
		customerJob.setStartTime(new Date());
		customerJob = customerJobRepository.save(customerJob);
		// The restore source is always the file at CustomerServiceBean.TEMP_FILE_PATH, not a path
		// chosen by the caller.
		File tempFile = new File(CustomerServiceBean.TEMP_FILE_PATH);
		importV4DB(tempFile.getPath(), customerJob, DataSyncServiceBean.SyncType.RESTORE, null);
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}

	/**
	 * Restore used by restoreDB: no job record, with progress reported as RESTORING_DATABASE
	 * application events.
	 */
	@Override
	public void importV5DB() {
		File tempFile = new File(CustomerServiceBean.TEMP_FILE_PATH);
		importV4DB(tempFile.getPath(), null, DataSyncServiceBean.SyncType.RESTORE,
				p -> LoggerUtil.logAppEvent(new NCheckApplicationEvent(NCheckApplicationStatus.RESTORING_DATABASE, p)));
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}

	/**
	 * Each script runs in its own transaction. If one throws, the scripts before it stay committed
	 * and the exception ends the loop and leaves initializeData. A script that cannot be read
	 * (null) or is empty is skipped.
	 */
	private void initializeDBScripts() {
		List<String> resourcePaths = new ArrayList<>();
		// For SQL Server the old objects are dropped in one batch first, then functions are queued
		// before procedures. For MySQL the per-procedure drop scripts come before the create
		// scripts.
		if (driverClassName.equalsIgnoreCase(DRIVER_CLASS_NAME_SQL_SERVER)) {
			deleteSqlServerFunctions();
			resourcePaths.addAll(dateTimeFunctions);
			resourcePaths.addAll(integerFunctions);
			resourcePaths.addAll(getFilePaths(SQL_STORED_PROCEDURES_SQL_SERVER_DIRECTORY));
		} else if (driverClassName.equalsIgnoreCase(DRIVER_CLASS_NAME_MY_SQL)) {
			resourcePaths.addAll(getFilePaths(SQL_STORED_PROCEDURES_MY_SQL_DROP_DIRECTORY));
			resourcePaths.addAll(getFilePaths(SQL_STORED_PROCEDURES_MY_SQL_DIRECTORY));
		}

		if (!resourcePaths.isEmpty()) {
			for (String path : resourcePaths) {
				final String finalContent = getResourceContent(path);
				if (finalContent != null && !finalContent.isEmpty()) {
					// The anonymous callback needs an effectively final copy of the script text.
					// Each script is run whole as one native statement.
					transactionTemplate.execute(new TransactionCallbackWithoutResult() {

						@Override
						protected void doInTransactionWithoutResult(TransactionStatus status) {
							entityManager.createNativeQuery(finalContent).executeUpdate();
						}

					});
				}
			}
		}
	}

	/**
	 * All drops share one transaction. Each object_id check makes its DROP a no-op when the object
	 * is missing, so a fresh database goes through this as well. 'FN' marks scalar functions and
	 * 'P' marks procedures. Some of the dropped procedure names are not in storedProcedures, so no
	 * script recreates them.
	 */
	private void deleteSqlServerFunctions() {
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {

			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery(
						"IF object_id(N'DATETIME_GREATEST_2PARAM', N'FN') IS NOT NULL DROP FUNCTION DATETIME_GREATEST_2PARAM")
						.executeUpdate();
				entityManager.createNativeQuery(
						"IF object_id(N'DATETIME_GREATEST_3PARAM', N'FN') IS NOT NULL DROP FUNCTION DATETIME_GREATEST_3PARAM")
						.executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'DATETIME_LEAST_2PARAM', N'FN') IS NOT NULL DROP FUNCTION DATETIME_LEAST_2PARAM")
						.executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'DATETIME_LEAST_3PARAM', N'FN') IS NOT NULL DROP FUNCTION DATETIME_LEAST_3PARAM")
						.executeUpdate();
				entityManager.createNativeQuery(
						"IF object_id(N'INTEGER_GREATEST_2PARAM', N'FN') IS NOT NULL DROP FUNCTION INTEGER_GREATEST_2PARAM")
						.executeUpdate();
				entityManager.createNativeQuery(
						"IF object_id(N'INTEGER_GREATEST_3PARAM', N'FN') IS NOT NULL DROP FUNCTION INTEGER_GREATEST_3PARAM")
						.executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'INTEGER_LEAST_2PARAM', N'FN') IS NOT NULL DROP FUNCTION INTEGER_LEAST_2PARAM")
						.executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'INTEGER_LEAST_3PARAM', N'FN') IS NOT NULL DROP FUNCTION INTEGER_LEAST_3PARAM")
						.executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'AbsenteeReport', N'P') IS NOT NULL DROP PROCEDURE AbsenteeReport").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'AbsenteeReportCount', N'P') IS NOT NULL DROP PROCEDURE AbsenteeReportCount").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'AbsenteeReportPerson', N'P') IS NOT NULL DROP PROCEDURE AbsenteeReportPerson").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'AbsenteeReportPersonCount', N'P') IS NOT NULL DROP PROCEDURE AbsenteeReportPersonCount").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'AdditionalWorkHourReport', N'P') IS NOT NULL DROP PROCEDURE AdditionalWorkHourReport").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'EventLogReport', N'P') IS NOT NULL DROP PROCEDURE EventLogReport").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'EventLogReportCount', N'P') IS NOT NULL DROP PROCEDURE EventLogReportCount").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'EventLogReportDailyCount', N'P') IS NOT NULL DROP PROCEDURE EventLogReportDailyCount").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'ArrivalReport', N'P') IS NOT NULL DROP PROCEDURE ArrivalReport").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'ArrivalReportPerson', N'P') IS NOT NULL DROP PROCEDURE ArrivalReportPerson").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'DepatureReport', N'P') IS NOT NULL DROP PROCEDURE DepatureReport").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'DepatureReportPerson', N'P') IS NOT NULL DROP PROCEDURE DepatureReportPerson").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'ReplacedWorkHourReport', N'P') IS NOT NULL DROP PROCEDURE ReplacedWorkHourReport").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'WorkHourReport', N'P') IS NOT NULL DROP PROCEDURE WorkHourReport").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'WorkHourReportCount', N'P') IS NOT NULL DROP PROCEDURE WorkHourReportCount").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'WorkHourReportPerson', N'P') IS NOT NULL DROP PROCEDURE WorkHourReportPerson").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'VisitAppointmentReportCount', N'P') IS NOT NULL DROP PROCEDURE VisitAppointmentReportCount").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'VisitAppointmentReport', N'P') IS NOT NULL DROP PROCEDURE VisitAppointmentReport").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'VisitTrendReportCount', N'P') IS NOT NULL DROP PROCEDURE VisitTrendReportCount").executeUpdate();
				entityManager.createNativeQuery("IF object_id(N'VisitTrendReport', N'P') IS NOT NULL DROP PROCEDURE VisitTrendReport").executeUpdate();
			};
		});
	}

	/**
	 * Reads a classpath resource by absolute path as UTF-8 text. An IOException is logged and null
	 * is returned, and initializeDBScripts then skips that script.
	 */
	private String getResourceContent(String path) {
		try (InputStream inputStream = getClass().getResourceAsStream(path)) {
			return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.error("Could not parse the resource", e);
		}
		return null;

	}

	/**
	 * Joins the directory to each of the 13 names in list order, for example
	 * "/sql/StoredProcedures/MySQL/Drop/" + "AbsenteeReport.sql".
	 */
	private List<String> getFilePaths(String parentPath) {
		List<String> paths = new ArrayList<>();
		for (String path : storedProcedures) {
			path = parentPath + path;
			paths.add(path);
		}
		return paths;
	}

	/**
	 * Imports a zip whose entries are named after entity classes, such as "Person.json". The
	 * customer is created first because every later sync is tied to it. After that, parent sets
	 * come before the ones that refer to them, for example people before groups and memberships,
	 * and rosters before roster items. Progress goes to the job as step numbers 1 to 18 and to the
	 * callback as percentages 5 to 100. Some consecutive steps report the same value.
	 */
	private void importV4DB(String path, CustomerJob job, DataSyncServiceBean.SyncType syncType, NCheckApplicationEvent.NCheckApplicationEventProgressCallback callback) {
		// Only RESTORE wipes the existing data. MIGRATE adds the imported rows to whatever is
		// already there.
		if (syncType == DataSyncServiceBean.SyncType.RESTORE) {
			delete();
			// The bulk deletes bypass the persistence context; a request's open context still
			// holds the deleted customer.
			entityManager.clear();
		}
		LOGGER.info("Importing data from {}", path);
		// Customer.json is read as one string and decoded with Gson. When present, the customer
		// goes through syncCustomer before it receives its default configuration and consumer
		// records.
		Customer customer = new Gson().fromJson(getJsonString(path, Customer.class.getSimpleName()), Customer.class);
		if (customer != null) {
			customer = dataSyncService.syncCustomer(customer);
		}
		customer = createAndInitializeCustomer(customer);
		if (job != null) {
			// The job's row was deleted with the others: it is saved anew for the restored customer.
			job.setId(null);
			job.setCustomer(customer);
			job.setProgress(1L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(5);
		}
		LOGGER.info("Customer imported");

		// Users are synced against the reseller of the restored customer.
		List<OAuth2User> oAuth2Users = extractDataSet(path, OAuth2User.class);
		if (!oAuth2Users.isEmpty()) {
			dataSyncService.syncOAuth2User(oAuth2Users, customer.getReseller());
		}
		if (job != null) {
			job.setProgress(2L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(10);
		}
		LOGGER.info("OAuth2User imported");

		List<Designation> designations = extractDataSet(path, Designation.class);
		if (!designations.isEmpty()) {
			dataSyncService.syncDesignation(customer, designations);
		}
		if (job != null) {
			job.setProgress(3L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(15);
		}
		LOGGER.info("Designations imported");

		List<Person> people = extractDataSet(path, Person.class);
		if (!people.isEmpty()) {
			dataSyncService.syncPerson(customer, people, syncType);
		}
		if (job != null) {
			job.setProgress(3L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(15);
		}
		LOGGER.info("Person imported");

		List<UserGroup> userGroups = extractDataSet(path, UserGroup.class);
		if (!userGroups.isEmpty()) {
			dataSyncService.syncUserGroup(customer, userGroups, syncType);
		}
		if (job != null) {
			job.setProgress(4L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(30);
		}
		LOGGER.info("UserGroup imported");

		List<UserGroupMembership> memberships = extractDataSet(path, UserGroupMembership.class);
		if (!memberships.isEmpty()) {
			dataSyncService.syncMembership(customer, memberships, syncType);
		}
		if (job != null) {
			job.setProgress(5L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(40);
		}
		LOGGER.info("UserGroupMembership imported");

		List<AdminGroup> adminGroups = extractDataSet(path, AdminGroup.class);
		if (!adminGroups.isEmpty()) {
			dataSyncService.syncAdminGroup(customer, adminGroups);
		}
		if (job != null) {
			job.setProgress(5L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(40);
		}
		LOGGER.info("Admin groups imported");

		// Every authentication record is loaded into memory and given a new random 10-character
		// system id. They are keyed by dataId so each FileData can be matched to its record.
		// Collectors.toMap throws IllegalStateException if two records share a dataId.
		List<AuthenticationData> authenticationData = extractDataSet(path, AuthenticationData.class);
		authenticationData.forEach(ad -> ad.setSystemId(CryptoUtil.getRandomAlphaNumericString(10)));
		Map<Long, AuthenticationData> dataIdToAuthDataMap = authenticationData.stream().collect(Collectors.toMap(AuthenticationData::getDataId, ad -> ad));

		JsonBackup bkup = new JsonBackup();
		List<AuthenticationData> adList;
		List<FileData> fdList;
		try {
			// FileData is streamed in batches of 200 instead of being loaded whole. Each batch is
			// synced together with its matching authentication records. A FileData whose dataId
			// matches no record is logged and dropped, and one with no dataId is skipped.
			bkup.startDecode(path, FileData.class);
			bkup.startReadArray();
			do {
				adList = new ArrayList<>();
				List<FileData> fdList1 = new ArrayList<>();
				fdList = bkup.readNextN(FileData.class, 200);
				for (FileData fd : fdList) {
					if (fd != null && fd.getDataId() != null) {
						AuthenticationData ad = dataIdToAuthDataMap.get(Long.valueOf(fd.getDataId()));
						if (ad != null) {
							adList.add(ad);
							fdList1.add(fd);
						} else {
							LOGGER.info("Invalid auth data id :{}", fd.getDataId());
						}
					}
				}
				dataSyncService.syncAuthData(customer, adList, fdList1, syncType);
				LOGGER.info("Synchronizing auth data..");
			} while (fdList == null || fdList.size() == 200);
			bkup.finishDecode();
		} catch (IOException e) {
			LOGGER.error("Failed to import auth data", e);
		}
		if (job != null) {
			job.setProgress(6L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(70);
		}
		LOGGER.info("AuthenticationData and FileData imported");

		List<Task> tasks = extractDataSet(path, Task.class);
		if (!tasks.isEmpty()) {
			dataSyncService.syncTask(customer, tasks, syncType);
		}
		if (job != null) {
			job.setProgress(7L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(75);
		}
		LOGGER.info("Task imported");

		List<PhysicalLocation> physicalLocations = extractDataSet(path, PhysicalLocation.class);
		if (!physicalLocations.isEmpty()) {
			dataSyncService.syncPhysicalLocation(customer, physicalLocations, syncType);
		}
		LOGGER.info("PhysicalLocation imported");
		List<VisitJob> visitJobs = extractDataSet(path, VisitJob.class);
		if (!visitJobs.isEmpty()) {
			dataSyncService.syncVisitJob(customer, visitJobs, syncType);
		}
		LOGGER.info("VisitJob imported");
		List<Visit> visits = extractDataSet(path, Visit.class);
		if (!visits.isEmpty()) {
			dataSyncService.syncVisit(customer, visits);
		}
		LOGGER.info("Visit imported");

		List<Roster> rosters = extractDataSet(path, Roster.class);
		if (!rosters.isEmpty()) {
			dataSyncService.syncRoster(customer, rosters, syncType);
		}
		if (job != null) {
			job.setProgress(8L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(77);
		}
		LOGGER.info("Roster imported");
		List<RosterItem> rosterItems = extractDataSet(path, RosterItem.class);
		if (!rosterItems.isEmpty()) {
			dataSyncService.syncRosterItem(customer, rosterItems, syncType);
		}
		List<RosterItemPersonGroup> rosterItemPersonGroups = extractDataSet(path, RosterItemPersonGroup.class);
		if (!rosterItemPersonGroups.isEmpty()) {
			dataSyncService.syncRosterItemPersonGroup(customer, rosterItemPersonGroups, syncType);
		}
		if (job != null) {
			job.setProgress(9L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(80);
		}
		LOGGER.info("RosterItem imported");

		List<VisitAppointment> visitAppointments = extractDataSet(path, VisitAppointment.class);
		if (!visitAppointments.isEmpty()) {
			dataSyncService.syncVisitAppointment(customer, visitAppointments);
		}
		LOGGER.info("VisitAppointment imported");

		List<VisitorPass> visitorPasses = extractDataSet(path, VisitorPass.class);
		if (!visitorPasses.isEmpty()) {
			dataSyncService.syncVisitorPass(customer, visitorPasses, syncType);
		}
		LOGGER.info("VisitorPass imported");

		List<VisitorEnrollStatus> visitorEnrollStatuses = extractDataSet(path, VisitorEnrollStatus.class);
		if (!visitorEnrollStatuses.isEmpty()) {
			dataSyncService.syncVisitorEnrollStatus(customer, visitorEnrollStatuses, syncType);
		}
		LOGGER.info("VisitorEnrollStatus imported");

		List<HolidayConfiguration> holidayConfigurations = extractDataSet(path, HolidayConfiguration.class);
		if (!holidayConfigurations.isEmpty()) {
			dataSyncService.syncHolidayConfiguration(customer, holidayConfigurations);
		}
		List<Holiday> holidays = extractDataSet(path, Holiday.class);
		if (!holidays.isEmpty()) {
			dataSyncService.syncHoliday(customer, holidays, syncType);
		}

		if (job != null) {
			job.setProgress(10L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(82);
		}
		LOGGER.info("Holiday imported");

		List<CustomerLeaveType> leaveTypes = extractDataSet(path, CustomerLeaveType.class);
		if (!leaveTypes.isEmpty()) {
			dataSyncService.syncCustomerLeaveType(customer, leaveTypes);
		}
		List<PersonLeaveEntitlement> personLeaveEntitlements = extractDataSet(path, PersonLeaveEntitlement.class);
		if (!personLeaveEntitlements.isEmpty()) {
			dataSyncService.syncPersonLeaveEntitlements(customer, personLeaveEntitlements);
		}
		List<LeaveAndMission> leaves = extractDataSet(path, LeaveAndMission.class);
		if (!leaves.isEmpty()) {
			dataSyncService.syncLeave(customer, leaves, syncType);
		}
		List<ExcludedLeaveDay> excludedLeaveDays = extractDataSet(path, ExcludedLeaveDay.class);
		if (!excludedLeaveDays.isEmpty()) {
			dataSyncService.syncExcludedLeaveDay(customer, excludedLeaveDays);
		}

		if (job != null) {
			job.setProgress(11L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(84);
		}
		LOGGER.info("Leave imported");

		List<RestrictedLocation> restrictedLocations = extractDataSet(path, RestrictedLocation.class);
		if (!restrictedLocations.isEmpty()) {
			// Locations with an assigned user are synced with true and those with an assigned
			// group with false. A location with both appears in both calls, and one with neither
			// is not synced.
			dataSyncService.syncRestrictedLocation(customer, restrictedLocations.stream().filter(rl -> rl.getAssignedUser() != null).collect(Collectors.toList()), true);
			dataSyncService.syncRestrictedLocation(customer, restrictedLocations.stream().filter(rl -> rl.getAssignedGroup() != null).collect(Collectors.toList()), false);
		}
		if (job != null) {
			job.setProgress(12L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(86);
		}
		LOGGER.info("Restricted location imported");

		bkup = new JsonBackup();
		List<EventlogPairView> eventlogPairViews;
		try {
			// A false result from startDecode means there is nothing to read, so that case is
			// logged and reading is skipped. The event pairs are then streamed 200 at a time with
			// the same stop rule as the FileData loop.
			boolean eventlogsAvailable = bkup.startDecode(path, EventlogPairView.class);
			if (eventlogsAvailable) {
				bkup.startReadArray();

				do {
					eventlogPairViews = bkup.readNextN(EventlogPairView.class, 200);
					dataSyncService.syncEventPairViews(customer, eventlogPairViews, true, syncType);
					LOGGER.info("Synchronizing Attendance Eventlogs data..");
				} while (eventlogPairViews == null || eventlogPairViews.size() == 200);
				bkup.finishDecode();
			} else {
				LOGGER.info("Attendance eventlogs not available");
			}
		} catch (IOException e) {
			LOGGER.error("Failed to import Attendance Eventlog data", e);
		}
		if (job != null) {
			job.setProgress(13L);
			customerJobRepository.save(job);
		}
		bkup = new JsonBackup();

		try {
			// Access events use the same batching as the attendance pairs, and their own
			// IOException is logged without stopping the import.
			boolean eventlogsAvailable = bkup.startDecode(path, EventView.class);
			List<EventView> eventViews;
			if (eventlogsAvailable) {
				bkup.startReadArray();
				do {
					eventViews = bkup.readNextN(EventView.class, 200);
					dataSyncService.syncEventViews(customer, eventViews, syncType);
					LOGGER.info("Synchronizing Access Eventlogs data..");
				} while (eventViews == null || eventViews.size() == 200);
				bkup.finishDecode();
			} else {
				LOGGER.info("Access eventlogs not available");
			}
		} catch (IOException e) {
			LOGGER.error("Failed to import Access Eventlog data", e);
		}
		if (job != null) {
			job.setProgress(14L);
			customerJobRepository.save(job);
		}

		LOGGER.info("Event logs imported");

		if (callback != null) {
			callback.progress(93);
		}

		List<CustomerSettings> customerSettings = extractDataSet(path, CustomerSettings.class);
		if (!customerSettings.isEmpty()) {
			dataSyncService.syncCustomerSettings(customer, customerSettings);
		}
		if (job != null) {
			job.setProgress(14L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(94);
		}
		LOGGER.info("Customer settings imported");
		List<License> licenses = extractDataSet(path, License.class);
		if (!licenses.isEmpty()) {
			dataSyncService.syncLicenses(customer, licenses);
		}
		if (job != null) {
			job.setProgress(15L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(95);
		}
		LOGGER.info("Licenses imported");

		// Devices are synced before peripheral configurations and peripherals, the sets that come
		// after them.
		List<Device> devices = extractDataSet(path, Device.class);
		if (!devices.isEmpty()) {
			dataSyncService.syncDevices(customer, devices);
		}
		if (job != null) {
			job.setProgress(16L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(95);
		}
		LOGGER.info("Devices imported");

		List<PeripheralConfiguration> peripheralConfigurations = extractDataSet(path, PeripheralConfiguration.class);
		if (!peripheralConfigurations.isEmpty()) {
			dataSyncService.syncPeripheralConfigurations(customer, peripheralConfigurations);
		}
		if (job != null) {
			job.setProgress(16L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(95);
		}
		LOGGER.info("Peripheral configurations imported");

		List<Peripheral> peripherals = extractDataSet(path, Peripheral.class);
		if (!peripherals.isEmpty()) {
			dataSyncService.syncPeripherals(customer, peripherals);
		}
		if (job != null) {
			job.setProgress(17L);
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(99);
		}
		LOGGER.info("Peripherals imported");

		bkup = new JsonBackup();
		List<EventIdDataSyncView> eventIdData;
		try {
			// Event id data is streamed 200 at a time, counting the rows read so the total and the
			// elapsed milliseconds can be logged at the end.
			boolean eventlogAvailable = bkup.startDecode(path, EventIdDataSyncView.class);
			if (eventlogAvailable) {
				long currentTime = System.currentTimeMillis();
				long count = 0L;
				bkup.startReadArray();
				do {
					eventIdData = bkup.readNextN(EventIdDataSyncView.class, 200);
					dataSyncService.syncEventIdData(customer, eventIdData);
					count = count + eventIdData.size();
					LOGGER.info("Importing Event ID data..");
				} while (eventIdData.size() == 200);
				bkup.finishDecode();
				LOGGER.info("Time to import {} event ID Data: {} ms", count, System.currentTimeMillis() - currentTime);
			} else {
				LOGGER.info("Event ID Data  not available");
			}
		} catch (IOException e) {
			LOGGER.error("Failed to import Eventid data", e);
		}
		LOGGER.info("Event id data imported");

		// The job is marked COMPLETED at step 18 with an end time. This happens even when some
		// stream sections above failed and were only logged.
		if (job != null) {
			job.setProgress(18L);
			job.setStatus(CustomerJob.CustomerJobStatus.COMPLETED);
			job.setEndTime(new Date());
			job.setRemark("DB restore completed");
			customerJobRepository.save(job);
		}
		if (callback != null) {
			callback.progress(100);
		}
		LOGGER.info("Restore completed");
	}

	/**
	 * Only the base name of the source is used; the source file itself is never read. For the
	 * source "/tmp/nightly.zip", the file restored is
	 * NCHECK_PROGRAMDATA_DIRECTORY/databases/server/nightly.bkup.
	 */
	@Override
	public void restoreDB(String source, String password) {
		File sourceFile = new File(source);
		LOGGER.info("Source file path : {}", sourceFile.getAbsolutePath());
		String fileName = FilenameUtils.removeExtension(sourceFile.getName()) + ".bkup";
		String backupFilePath = FileUtil.NCHECK_PROGRAMDATA_DIRECTORY + File.separator + "databases" + File.separator + "server" + File.separator + fileName;
		File backupFile = new File(backupFilePath);
		LOGGER.info("Backup file path : {} ", backupFile.getAbsolutePath());
		if (backupFile.exists()) {
			// The archive is unzipped with the password into
			// CustomerServiceBean.TEMP_DIRECTORY_PATH. importV5DB then reads the file at
			// CustomerServiceBean.TEMP_FILE_PATH.
			boolean unzipped = FileUtil.unzipFilesWithPassword(backupFilePath, CustomerServiceBean.TEMP_DIRECTORY_PATH, password);
			if (unzipped) {
				// On success the .bkup file is deleted. Any exception from the import publishes
				// RESTORE_FAILED and sets initStatus to FAILED, and in that case the .bkup file is
				// kept.
				try {
					importV5DB();
					if (backupFile.exists()) {
						backupFile.delete();
					}
				} catch (Exception ex) {
					applicationEventPublisher.publishEvent(new NCheckApplicationEvent(NCheckApplicationStatus.RESTORE_FAILED));
					LOGGER.error("Invalid restore file", ex);
					initStatus = ApplicationStatus.FAILED;
				}
			} else {
				// A failed unzip is reported as INCORRECT_BACKUP_INFO and also sets initStatus to
				// FAILED.
				applicationEventPublisher.publishEvent(new NCheckApplicationEvent(NCheckApplicationStatus.INCORRECT_BACKUP_INFO));
				LOGGER.error("Invalid password");
				initStatus = ApplicationStatus.FAILED;
			}
		} else {
			// A missing backup file is only logged, and initStatus keeps its current value.
			LOGGER.info("File does not exist");
		}
	}

	/**
	 * Removes all restorable data, children before parents, as bulk JPQL in one transaction. Links
	 * that would block a delete are set to null first, such as adminGroup, user, primaryGroup,
	 * currentDevice and a configuration's device. The repository deletes after the transaction
	 * remove users, settings, plans, jobs, customers and plans, which the earlier rows point to.
	 */
	private void delete() {
		LOGGER.info("Deleting records...");
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createQuery(" DELETE FROM  RecipientUser ru ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  RecipientGroup rg ").executeUpdate();
				entityManager.createQuery(" DELETE FROM ReportSchedule rs ").executeUpdate();
				entityManager.createQuery(" DELETE FROM BackupSchedule bs ").executeUpdate();
				LOGGER.info("Schedules deleted");
				entityManager.createQuery(" DELETE FROM SuggestedPerson sp ").executeUpdate();
				entityManager.createQuery(" DELETE FROM CloseMatch c ").executeUpdate();
				entityManager.createQuery(" DELETE FROM UnIdentifiedIdData uid ").executeUpdate();
				entityManager.createQuery(" DELETE FROM UnIdentifiedEventLog ue ").executeUpdate();
				entityManager.createQuery(" DELETE FROM EventIdData eid ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  MatchingDetails md ").executeUpdate();
				entityManager.createQuery(" DELETE FROM QuickbookTimeActivity qta ").executeUpdate();
				// Event logs point to each other through next_event and changed_from. Those links are
				// cleared before the bulk delete below, so no row is still referenced by another when it
				// is removed.
				entityManager.createNativeQuery(" UPDATE eventlog SET next_event=null WHERE event_id > 0").executeUpdate();
				entityManager.createQuery(" UPDATE Eventlog e SET e.changedFrom = NULL WHERE e.changedFrom IS NOT NULL").executeUpdate();
				entityManager.createQuery(" DELETE FROM Eventlog e ").executeUpdate();
				entityManager.createQuery(" DELETE FROM Peripheral p ").executeUpdate();
				LOGGER.info("Events deleted");
				entityManager.createQuery(" DELETE FROM DeviceTokenSetting dts ").executeUpdate();
				entityManager.createQuery(" DELETE FROM ActionToken at ").executeUpdate();
				entityManager.createQuery(" DELETE FROM DeviceConfiguration dc ").executeUpdate();
				// Configurations keep a link to a device, so it is cleared before Device rows are
				// deleted below. The configurations themselves are deleted later.
				entityManager.createQuery(" UPDATE PeripheralConfiguration pc SET pc.device = null ").executeUpdate();
				// A device's login keeps the device it last signed in on.
				entityManager.createQuery(" UPDATE OAuth2User o SET o.currentDevice = NULL WHERE o.currentDevice IS NOT NULL").executeUpdate();
				entityManager.createQuery(" DELETE FROM Device d ").executeUpdate();
				LOGGER.info("Devices deleted");
				entityManager.createQuery(" DELETE  FROM VisitorEnrollStatus ves ").executeUpdate();
				entityManager.createQuery(" DELETE  FROM VisitorPass vp ").executeUpdate();
				entityManager.createQuery(" DELETE  FROM VisitAppointment va ").executeUpdate();
				LOGGER.info("VisitorEnrollStatuses, VisitorPasses and VisitRequests, VisitAppointments  deleted");
				entityManager.createQuery(" DELETE  FROM RestrictedLocation rl ").executeUpdate();
				entityManager.createQuery(" DELETE  FROM ExcludedLeaveDay eld ").executeUpdate();
				entityManager.createQuery(" DELETE  FROM LeaveAndMission l ").executeUpdate();
				entityManager.createQuery(" DELETE  FROM Holiday h ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  HolidayConfiguration hc ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  RosterItemPersonGroup ripg ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  AdditionalEmployee ae ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  RosterItem ri ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  RosterNotificationConfiguration rnc ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  Roster r ").executeUpdate();
				LOGGER.info("Leaves, holidays, rosters and roster items deleted");
				entityManager.createQuery(" DELETE FROM  Visit v ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  VisitJob vj ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  AccessLocationMapping alm ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  PhysicalLocation pl ").executeUpdate();
				LOGGER.info("Visits, VisitJobs, PhysicalLocations and VisitJobTypeEntities deleted");
				entityManager.createQuery(" DELETE FROM  Replacement r ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  Task t ").executeUpdate();
				LOGGER.info("Replacements and tasks deleted");
				entityManager.createQuery(" DELETE FROM  FileData fd ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  AuthenticationData ad ").executeUpdate();
				LOGGER.info("Auth data deleted");
				entityManager.createQuery(" DELETE FROM  AuditLog al ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  Recipient r ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  Attachment a ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  NotificationMessage nm ").executeUpdate();
				// Users point at admin groups, group memberships and people. These links are
				// cleared so those rows can be deleted here while the users stay until
				// deleteOauth2Users.
				entityManager.createQuery(" UPDATE OAuth2User o SET o.adminGroup = NULL WHERE o.adminGroup IS NOT NULL").executeUpdate();
				entityManager.createQuery(" DELETE FROM  AdminGroup ag ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  UserGroupMembership ugm ").executeUpdate();
				entityManager.createQuery(" UPDATE OAuth2User o SET o.user = NULL WHERE o.user IS NOT NULL").executeUpdate();
				entityManager.createQuery(" DELETE FROM  PersonLeaveEntitlement ple ").executeUpdate();
				// A person's primary group is cleared first so UserGroup rows can go before Person
				// rows.
				entityManager.createQuery(" UPDATE Person p SET p.primaryGroup = NULL WHERE p.primaryGroup IS NOT NULL").executeUpdate();
				entityManager.createQuery(" DELETE FROM  GroupSettings gs ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  UserGroup ug ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  DuplicatePerson dp ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  QuickbookPerson qp ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  Person p ").executeUpdate();
				entityManager.createQuery(" DELETE FROM Designation d ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  ExternalExecutable ee ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  PeripheralConfiguration pc ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  CustomerLeaveType clt ").executeUpdate();
				LOGGER.info("Groups and users deleted");
				// The links and rows below point at the system admins, users, customers and plans that
				// are deleted after this transaction.
				entityManager.createQuery(" UPDATE OAuth2User o SET o.currentSysAdmin = NULL WHERE o.currentSysAdmin IS NOT NULL").executeUpdate();
				entityManager.createQuery(" UPDATE Customer c SET c.admin = NULL WHERE c.admin IS NOT NULL").executeUpdate();
				// Only reseller links to users other than 'admin' are cleared, matching the one
				// user that deleteOauth2Users keeps.
				entityManager.createQuery(" UPDATE Reseller r SET r.admin = NULL WHERE r.admin IN (SELECT o FROM OAuth2User o WHERE o.username <> 'admin')").executeUpdate();
				entityManager.createQuery(" DELETE FROM  CustomDataConfig cdc ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  CustomerStatistic cs ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  CustomConfigParam ccp ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  GeoLocation gl ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  License l ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  ValidatedRecipient vr ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  TemplateDataAttachment tda ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  TemplateData td ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  PaymentDetail pd ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  Payment pm ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  PayPalAgreement pa ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  BlockHistory bh ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  PayPalPlan pp ").executeUpdate();
				entityManager.createQuery(" DELETE FROM  PlanPromotion ppr ").executeUpdate();
			}
		});
		// Runs after the bulk transaction has committed. Each repository call below runs on its
		// own, with customers and plans last because the rows before them refer to them.
		deleteOauth2Users();
		customerSettingsRepository.deleteAll();
		customerPlanRepository.deleteAll();
		customerJobRepository.deleteAll();
		customerRepository.deleteAll();
		planRepository.deleteAll();
		LOGGER.info("Oauth2 users and customer deleted");

	}

	/**
	 * System admins and notifications are deleted before the users, then deleteExceptAdmin runs.
	 * The remaining admin has its customer link cleared, so customerRepository.deleteAll in delete
	 * finds no user still pointing at a customer.
	 */
	private void deleteOauth2Users() {
		sysAdminRepository.deleteAll();
		notificationRepository.deleteAll();
		oAuth2UserRepository.deleteExceptAdmin();
		OAuth2User oAuth2User = oAuth2UserRepository.findByUsernameIgnoreCase(ADMIN_USER, null);
		if (oAuth2User != null) {
			oAuth2User.setCustomer(null);
			oAuth2UserRepository.save(oAuth2User);
		}
	}

	/**
	 * Returns the text of the zip entry "<fileName>.json", or null when the entry is missing or an
	 * IOException occurs. The bytes are read in one read of the size that available() reports, and
	 * decoded with the platform default charset.
	 */
	private String getJsonString(String path, String fileName) {
		ZipFile zipFile = null;
		String json = null;
		InputStream is = null;
		try {
			zipFile = new ZipFile(path);
			ZipEntry entry = zipFile.getEntry(fileName + ".json");
			if (entry != null) {
				is = zipFile.getInputStream(entry);
				byte[] data = new byte[is.available()];
				is.read(data);
				json = new String(data);
			}
		} catch (IOException ignored) {
			LOGGER.info("Error getting string from json");
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException ignored) {
				LOGGER.info("Error closing zip file");
			}
		}
		return json;

	}

	/**
	 * Collects every element of the "<SimpleName>.json" array, for example "Holiday.json" for
	 * Holiday, until readNext returns null. Always returns a list: it is empty when the entry is
	 * missing or the array is empty, and a read error returns the elements read so far. Callers
	 * skip the sync for an empty list.
	 */
	private <T> List<T> extractDataSet(String path, Class<T> targetClass) {
		List<T> list = new ArrayList<>();
		JsonBackup bkup = new JsonBackup();
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(path);
			ZipEntry entry = zipFile.getEntry(targetClass.getSimpleName() + ".json");
			if (entry != null && bkup.startDecode(zipFile.getInputStream(entry), targetClass)) {
				T p;
				if (bkup.startReadArray()) {
					do {
						p = bkup.readNext(targetClass);
						if (p != null) {
							list.add(p);
						}
					} while (p != null);
				}
			}
		} catch (IOException e) {
			LOGGER.error("Error occurred while extracting data", e);
		} finally {
			// finishDecode runs even when decoding never started or failed, and the zip is closed
			// afterwards. A failure at this point is only logged.
			try {
				bkup.finishDecode();
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
				LOGGER.error("Error occurred while closing data file", e);
			}
		}
		return list;
	}

	/**
	 * Reports FAILED only after restoreDB has failed to unzip or import. Failures inside
	 * initializeData leave the value unchanged.
	 */
	@Override
	public ApplicationStatus getStatus() {
		return initStatus;
	}
}
