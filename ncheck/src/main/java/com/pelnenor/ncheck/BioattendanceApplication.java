/*
 * Boots the attendance server and handles two command-line maintenance modes. On every launch,
 * main first runs the legacy V4 data export and SQLite compaction. It then re-keys an SQLite
 * database ("encryptdb"), exits an already started context ("stop"), or starts Spring with
 * datasource defaults that getProperties derives from the spring.datasource.url system property.
 * Once the context is up, init prepares the database and engine for standalone deployments.
 */
package com.pelnenor.ncheck;

import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.DBMigrationService;
import com.pelnenor.ncheck.service.InitService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.SqLiteRekey;
import com.pelnenor.ncheck.util.database.CompactUtil;
import com.pelnenor.ncheck.util.database.ExportUtilV4;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import com.pelnenor.ncheck.util.logging.NCheckApplicationEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Entry point for bio-attendance application
 *
 */
@SpringBootApplication
@RestController
@EnableScheduling
@EnableAsync
public class BioattendanceApplication {
	private static final Logger LOGGER = LogManager.getLogger(BioattendanceApplication.class);

	private static ApplicationContext applicationContext = null;

	static {
		// Runs once when the class loads, before main, so every later step sees a JVM-wide default
		// time zone of UTC.
		DateUtil.initialize();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Spring converts this property string into the DeploymentType enum; init uses it to decide
	 * whether local database setup runs.
	 */
	@Value("${application.instance}")
	private DeploymentType deploymentType;

	@Value("${application.version}")
	private String version;

	/**
	 * A null or empty name skips the restore in init; otherwise the name and the password below
	 * are both passed to restoreDB.
	 */
	@Value("${ncheck.database.backupfilename}")
	private String backupFileName;

	@Value("${ncheck.database.backupfilepassword}")
	private String backupFilePassword;

	@Autowired
	private OAuth2UserService oAuth2UserService;

	@Autowired
	private InitService initService;

	@Autowired
	private DBMigrationService dbMigrationService;

	@Autowired
	private AuthenticationService authenticationService;

	/**
	 * A single shared instance, so its random id is created once per JVM and is the same on every
	 * call to home.
	 */
	private static final Message MESSAGE = new Message("NCheck Bio-attendance");

	@SuppressWarnings("unused")
	@GetMapping("/api/me")
	@ResponseBody
	public NCheckCloudUserDetails user(Authentication auth) {
		// The OAuth2 user service turns the current Authentication into the details returned as
		// the response body.
		return oAuth2UserService.getOAuth2UserDetail(auth);
	}

	@SuppressWarnings("unused")
	@ResponseBody
	public Message home() {
		return MESSAGE;
	}

	/**
	 * Runs after injection. Only standalone deployments touch the database here, in this order:
	 * migrate the schema, add indexes, restore a backup only when a file name is set, then seed
	 * default data and start the authentication engine.
	 */
	@PostConstruct
	public void init() {
		LOGGER.info("Bioattendance Version:\t{}", version);
		if (deploymentType.isStandalone()) {
			dbMigrationService.migrateDBVersion();
			dbMigrationService.addIndexes();
			LOGGER.info("Backup file name : {}", backupFileName);
			if (backupFileName != null && !backupFileName.isEmpty()) {
				initService.restoreDB(backupFileName, backupFilePassword);
			}
			initService.initializeData();
			authenticationService.initializeEngine();
		}
	}

	@SuppressWarnings("java:S1124")
	public static void main(String[] args) {
		LOGGER.info("\n\n\nStarting NCheck BioAttendance application...\n\n\n");
		String mode;
		// Runs before any mode check, so the export and compaction also happen for encryptdb and
		// stop; export progress is logged as an OLD_DB_PREPARING application event.
		ExportUtilV4.exportDataFromV4(progress -> LoggerUtil.logAppEvent(new NCheckApplicationEvent(NCheckApplicationEvent.NCheckApplicationStatus.OLD_DB_PREPARING, progress)));
		CompactUtil.compactSQLiteDB();
		// With no arguments the mode is null, which falls through to a normal start.
		mode = args != null && args.length > 0 ? args[0] : null;
		if ("encryptdb".equals(mode)) {
			List<String> dbArgs = new ArrayList<>();
			// Starts at 1 to drop the mode word, so "encryptdb a b" hands the re-key tool [a, b].
			for (int i = 1; i < args.length; i++) {
				dbArgs.add(args[i]);
			}
			SqLiteRekey sqliteRekey = new SqLiteRekey();
			try {
				sqliteRekey.ProcessRequest(dbArgs.toArray(new String[0]));
			} catch (SQLException e) {
				e.printStackTrace();
				System.exit(-1);
			}
		} else if (applicationContext != null && "stop".equals(mode)) {
			// Reached only when a context was already started in this JVM; otherwise "stop" falls
			// through and starts the application. The exit code 0 from SpringApplication.exit
			// becomes the process status.
			System.exit(SpringApplication.exit(applicationContext, () -> 0));
		} else {
			SpringApplication app = new SpringApplication(BioattendanceApplication.class);
			Properties properties = getProperties();
			// A missing or unrecognised JDBC URL makes getProperties return null, and the process
			// exits with status 0 instead of starting.
			if (properties == null) {
				System.exit(0);
			}
			app.setDefaultProperties(properties);
			app.addListeners((ApplicationListener<ApplicationEvent>) LoggerUtil::logAppEvent);
			// Kept so that a later "stop" call in the same JVM can close this context.
			applicationContext = app.run(args);
		}
	}

	/**
	 * Derives driver, pool, test-query and Hibernate dialect defaults from the
	 * spring.datasource.url system property. The URL is tested in order: an SQLite prefix, then
	 * the words mysql, sqlserver and oracle anywhere in the lowercased URL; the first match wins.
	 * The driver class is also written as a system property, which Spring ranks above these
	 * defaults.
	 */
	private static Properties getProperties() {
		String dataSourceUrl = System.getProperty("spring.datasource.url");
		if (dataSourceUrl != null) {
			Properties properties = new Properties();
			String poolSize = System.getProperty("spring.datasource.hikari.maximum-pool-size");
			if (dataSourceUrl.toLowerCase().startsWith("jdbc:sqlite:")) {
				// For "jdbc:sqlite:/data/a.db?key=" the split gives the path and "key="; an empty
				// key value replaces the whole query, giving
				// "jdbc:sqlite:/data/a.db?limit_compound_select=0". A query such as "cipher=x"
				// keeps its options and becomes "cipher=x&limit_compound_select=0".
				List<String> dataSource = Arrays.asList(dataSourceUrl.split("\\?"));
				String dataSourcePath = dataSource.get(0);
				String dataSourceConfig = dataSource.size() < 2 ? null : dataSource.get(1);
				if (dataSourceConfig == null || dataSourceConfig.endsWith("key=") || dataSourceConfig.contains("key=&")) {
					dataSourceConfig = "limit_compound_select=0";
				} else if (!dataSourceConfig.contains("limit_compound_select=0")) {
					dataSourceConfig = dataSourceConfig.concat("&limit_compound_select=0");
				}
				// Overwrites the system property, so the datasource reads the URL with the
				// compound-select option added.
				System.setProperty("spring.datasource.url", dataSourcePath.concat("?").concat(dataSourceConfig));
				System.setProperty("spring.datasource.driver-class-name", "org.sqlite.JDBC");
				properties.put("spring.datasource.driver-class-name", "org.sqlite.JDBC");
				// SQLite always gets a pool of one connection; only the other databases honour the
				// pool-size property.
				properties.put("spring.datasource.hikari.maximum-pool-size", "1");
				properties.put("spring.datasource.hikari.connection-test-query", "SELECT 1");
				properties.put("spring.jpa.properties.hibernate.dialect", "com.pelnenor.ncheck.util.CustomSQLiteDialect");
				// The schema update reads the columns table by table: read all at once, the driver
				// builds one compound SELECT that, without SQLite's cap, overflows its native stack.
				properties.put("spring.jpa.properties.hibernate.hbm2ddl.jdbc_metadata_extraction_strategy", "individually");
			} else if (dataSourceUrl.toLowerCase().contains("mysql")) {
				System.setProperty("spring.datasource.driver-class-name", "com.mysql.cj.jdbc.Driver");
				properties.put("spring.datasource.driver-class-name", "com.mysql.cj.jdbc.Driver");
				if (poolSize != null) {
					properties.put("spring.datasource.hikari.maximum-pool-size", poolSize);
				}
				properties.put("spring.datasource.hikari.connection-test-query", "SELECT 1");
				properties.put("spring.jpa.properties.hibernate.dialect", "com.pelnenor.ncheck.util.CustomMySqlDialect");
			} else if (dataSourceUrl.toLowerCase().contains("sqlserver")) {
				System.setProperty("spring.datasource.driver-class-name", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
				properties.put("spring.datasource.driver-class-name", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
				if (poolSize != null) {
					properties.put("spring.datasource.hikari.maximum-pool-size", poolSize);
				}
				properties.put("spring.datasource.hikari.connection-test-query", "SELECT 1");
				properties.put("spring.jpa.properties.hibernate.dialect", "com.pelnenor.ncheck.util.CustomMSSQLDialect");
			} else if (dataSourceUrl.toLowerCase().contains("oracle")) {
				System.setProperty("spring.datasource.driver-class-name", "oracle.jdbc.OracleDriver");
				properties.put("spring.datasource.driver-class-name", "oracle.jdbc.OracleDriver");
				if (poolSize != null) {
					properties.put("spring.datasource.hikari.maximum-pool-size", poolSize);
				}
				properties.put("spring.datasource.hikari.connection-test-query", "SELECT 1 FROM dual");
				properties.put("spring.jpa.properties.hibernate.dialect", "com.pelnenor.ncheck.util.CustomOracleDialect");
				// Each new Oracle connection first switches its session to case- and
				// accent-insensitive linguistic sorting and comparison.
				properties.put("spring.datasource.hikari.connection-init-sql", "BEGIN DBMS_SESSION.SET_NLS('NLS_SORT', 'BINARY_AI');DBMS_SESSION.SET_NLS('NLS_COMP', 'LINGUISTIC');END;");
			} else {
				LOGGER.error("Invalid jdbc url: {}", dataSourceUrl);
				return null;
			}
			return properties;
		} else {
			LOGGER.error("JDBC  URL is not defined");
			return null;
		}
	}

	static class Message {
		private final String id = UUID.randomUUID().toString();
		private final String content;

		public Message(String content) {
			this.content = content;
		}

		public String getId() {
			return id;
		}

		public String getContent() {
			return content;
		}
	}
}
