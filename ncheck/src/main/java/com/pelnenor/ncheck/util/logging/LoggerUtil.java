package com.pelnenor.ncheck.util.logging;

import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.FileUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.springframework.boot.autoconfigure.jdbc.DataSourceSchemaCreatedEvent;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.boot.web.servlet.context.ServletWebServerInitializedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * The class can be used to write log events to a log.
 *
 */
public class LoggerUtil {

	// Date|State type|State|Information
	private static final String APP_EVENT_LOG = "%s\t%s\t%s\t%s";

	/**
	 * Severity printed in the second column of each AppState line. Only the name is written.
	 */
	private enum ApplicationStateLevel {
		INFO, WARNING, ERROR
	}

	/**
	 * Every state logAppEvent can write, each with a fixed severity. The constant's name is
	 * printed as-is in the third column, so renaming a constant changes what appears in the file.
	 */
	private enum ApplicationStates {
		UNKNOWN(ApplicationStateLevel.INFO), APPLICATION_STARTING(ApplicationStateLevel.INFO), APPLICATION_STARTED(ApplicationStateLevel.INFO),

		ENVIRONMENT_PREPARED(ApplicationStateLevel.INFO), APPLICATION_PREPARED(ApplicationStateLevel.INFO), DATASOURCE_INITIALIZED(
				ApplicationStateLevel.INFO), CONTEXT_REFRESHED(ApplicationStateLevel.INFO), SERVLET_CONTAINER_INITIALIZED(
						ApplicationStateLevel.INFO), OLD_DB_PREPARING(
								ApplicationStateLevel.INFO), OLD_DB_MIGRATION(ApplicationStateLevel.INFO),

		RESTORING_DATABASE(ApplicationStateLevel.INFO),

		MATCHING_SERVER_INITIALIZING(ApplicationStateLevel.INFO), MATCHING_SERVER_INITAILIZED(
				ApplicationStateLevel.INFO), MATCHING_INITIALIZATION_PROGRESS(
						ApplicationStateLevel.INFO), MATCHING_SERVER_NOT_INITAILIZED(ApplicationStateLevel.INFO),

		LICENSES_OBTAINING(ApplicationStateLevel.INFO), LICENSES_OBTAINED(
				ApplicationStateLevel.INFO), LICENSES_NOT_OBTAINED(ApplicationStateLevel.ERROR),

		USER_COUNT_EXCEED(ApplicationStateLevel.WARNING), APPLICATION_READY(
				ApplicationStateLevel.INFO), CONTEXT_CLOSED(ApplicationStateLevel.INFO),

		APPLICATION_FAILED(ApplicationStateLevel.INFO), INCORRECT_BACKUP_INFO(
				ApplicationStateLevel.ERROR), RESTORE_FAILED(ApplicationStateLevel.ERROR),

		SQLITE_USER_COUNT_LIMIT_WARNING(ApplicationStateLevel.WARNING);

		private final ApplicationStateLevel level;

		ApplicationStates(ApplicationStateLevel level) {
			this.level = level;
		}

		public ApplicationStateLevel getLevel() {
			return level;
		}
	}

	/**
	 * Only static members; never instantiated.
	 */
	private LoggerUtil() {
	}

	/** The printWriter. */
	private static PrintWriter printWriter;

	/** The logger map. */
	private static final Map<String, Logger> loggerMap = new HashMap<>();

	/**
	 * Getting log from loggerMap. If there is no log in the loggerMap, then check Apache.
	 *
	 * @param loggerClass -
	 *            Class which should be logged.
	 * @return the log
	 */
	private static synchronized Logger getLogger(final String loggerClass) {
		// Loggers are cached by name, so LogManager is asked for a given name only on its first
		// use.
		Logger logger = loggerMap.get(loggerClass);
		// The cast assumes LogManager returns Log4j core loggers. Any other backend would throw
		// ClassCastException here.
		if (logger == null) {
			//Getting log from Apache
			logger = (Logger) LogManager.getLogger(loggerClass);
			loggerMap.put(loggerClass, logger);
		}
		return logger;
	}

	/**
	 * Logging events.
	 *
	 * @param clazz -
	 *            Class which should be logged.
	 * @param message -
	 *            Log message about event.
	 */
	public static void log(final String clazz, final String message) {
		// Writes at INFO level. Use logError or logWarn for a higher severity.
		getLogger(clazz).info(message);
	}

	/**
	 * Logging events and exceptions.
	 *
	 * @param clazz -
	 *            Class which should be logged.
	 * @param message -
	 *            Log message about event.
	 * @param t -  Related exception.
	 */
	public static void log(final String clazz, final String message, final Throwable t) {
		// Still INFO even though a throwable is attached.
		getLogger(clazz).info(message, t);
	}

	/**
	 * Logging error events.
	 * 
	 * @param clazz -
	 *            Class which should be logged.
	 * @param message -
	 *            Log message about event.
	 * @param t -  Related exception.
	 */
	public static void logError(final String clazz, final String message, final Throwable t) {
		getLogger(clazz).error(message, t);
	}

	/**
	 *Logging error events.
	 * 
	 * @param clazz -
	 *            Class which should be logged.
	 * @param message -
	 *            Log message about event.
	 */
	public static void logError(final String clazz, final String message) {
		getLogger(clazz).error(message);
	}
	
	/**
	 * Logging warning events.
	 * 
	 * @param clazz -
	 *            Class which should be logged.
	 * @param message -
	 *            Log message about event.
	 */
	public static void logWarn(final String clazz, final String message) {
		getLogger(clazz).warn(message);
	}

	/**
	 * Logging warning events and exceptions.
	 * 
	 * @param clazz -
	 *            Class which should be logged.
	 * @param message -
	 *            Log message about event.
	 * @param t -  Related exception.
	 */
	public static void logWarn(final String clazz, final String message, final Throwable t) {
		getLogger(clazz).warn(message, t);
	}
	
	/**
	 * Log listener of application events.
	 *
	 * @param event
	 *            the ApplicationEvent class
	 */
	public static synchronized void logAppEvent(final ApplicationEvent event) {
		// Maps a Spring Boot lifecycle event or an NCheckApplicationEvent to a state, then appends
		// one tab-separated line to AppState.txt in the log directory. Any other event type
		// returns before the file is touched.
		ApplicationStates eventString;
		// Stays empty except for the four states that carry progress, so the fourth column is
		// usually blank.
		String progress = "";

		// Hadling spring boot context events
		if (event instanceof ApplicationStartingEvent) {
			eventString = ApplicationStates.APPLICATION_STARTING;
		} else if (event instanceof ApplicationStartedEvent) {
			eventString = ApplicationStates.APPLICATION_STARTED;
		}
		else if (event instanceof ApplicationEnvironmentPreparedEvent) {
			eventString = ApplicationStates.ENVIRONMENT_PREPARED;
		} else if (event instanceof ApplicationPreparedEvent) {
			eventString = ApplicationStates.APPLICATION_PREPARED;
		} else if (event instanceof DataSourceSchemaCreatedEvent) {
			eventString = ApplicationStates.DATASOURCE_INITIALIZED;
		} else if (event instanceof ServletWebServerInitializedEvent) {
			eventString = ApplicationStates.SERVLET_CONTAINER_INITIALIZED;
		} else if (event instanceof ApplicationReadyEvent) {
			eventString = ApplicationStates.APPLICATION_READY;
		} else if (event instanceof ContextRefreshedEvent) {
			eventString = ApplicationStates.CONTEXT_REFRESHED;
		} else if (event instanceof ContextClosedEvent) {
			eventString = ApplicationStates.CONTEXT_CLOSED;
		} else if (event instanceof ApplicationFailedEvent) {
			eventString = ApplicationStates.APPLICATION_FAILED;
		} // Handling ncheck custom events
		else if (event instanceof NCheckApplicationEvent) {
			NCheckApplicationEvent ncheckEvent = (NCheckApplicationEvent) event;
			// The source is always the status given to the NCheckApplicationEvent constructor.
			// EventObject rejects a null source, so the switch never sees null.
			NCheckApplicationEvent.NCheckApplicationStatus status = (NCheckApplicationEvent.NCheckApplicationStatus) event.getSource();

			switch (status) {
			case LICENSE_OBTAINED:
				eventString = ApplicationStates.LICENSES_OBTAINED;
				break;
			case LICENSE_OBTAIN_FAILED:
				eventString = ApplicationStates.LICENSES_NOT_OBTAINED;
				break;
			case MATCHING_SERVER_INITIALIZED:
				eventString = ApplicationStates.MATCHING_SERVER_INITAILIZED;
				break;
			case MATCHING_SERVER_INITIALIZING:
				eventString = ApplicationStates.MATCHING_SERVER_INITIALIZING;
				break;
			case MATCHING_SERVER_NOT_INITIALIZED:
				eventString = ApplicationStates.MATCHING_SERVER_NOT_INITAILIZED;
				break;
			case MATCHING_INITIALIZATION_PROGRESS:
				eventString = ApplicationStates.MATCHING_INITIALIZATION_PROGRESS;
				// Progress is 0 when the event was built with the one-argument constructor.
				progress = String.valueOf(ncheckEvent.getProgress());
				break;
			case USER_COUNT_EXCEEDS:
				eventString = ApplicationStates.USER_COUNT_EXCEED;
				break;
			case OLD_DB_MIGRATION:
				eventString = ApplicationStates.OLD_DB_MIGRATION;
				progress = String.valueOf(ncheckEvent.getProgress());
				break;
			case OLD_DB_PREPARING:
				eventString = ApplicationStates.OLD_DB_PREPARING;
				progress = String.valueOf(ncheckEvent.getProgress());
				break;
			case RESTORING_DATABASE:
				eventString = ApplicationStates.RESTORING_DATABASE;
				progress = String.valueOf(ncheckEvent.getProgress());
				break;
			case LICENSE_OBTAINING:
				eventString = ApplicationStates.LICENSES_OBTAINING;
				break;
			case INCORRECT_BACKUP_INFO:
				eventString = ApplicationStates.INCORRECT_BACKUP_INFO;
				break;
			case RESTORE_FAILED:
				eventString = ApplicationStates.RESTORE_FAILED;
				break;
			case SQLITE_USER_COUNT_LIMIT_WARNING:
				eventString = ApplicationStates.SQLITE_USER_COUNT_LIMIT_WARNING;
				break;
			// Reached only by a status with no case above. Such an event is still written, as
			// UNKNOWN, rather than dropped.
			default:
				eventString = ApplicationStates.UNKNOWN;
				break;
			}
		} // Handling unrecognized events
		else {
			return;
		}

		// Writing states of application to file
		if (printWriter == null) {
			// Each write below closes and clears the writer, so this branch runs for every event
			// and the file is opened anew each time.
			try {
				String fileName = FileUtil.LOG_DIRECTORY + FileUtil.FILE_PATH_SEPARATOR + "AppState.txt";

				// Overrides file in case if application is re-starting and previous log exists.
				if (event instanceof ApplicationStartingEvent) {
					printWriter = new PrintWriter(fileName);
				} else {
					// All other events append. The file therefore holds the states of the current
					// run in arrival order, starting from the last ApplicationStartingEvent.
					printWriter = new PrintWriter(new FileOutputStream(fileName, true));
				}
			} catch (FileNotFoundException e1) {
				// If the file cannot be opened, the writer stays null and this event is lost. The
				// next event tries to open the file again.
				e1.printStackTrace();
			}
		}

		// Example line: <timestamp>\tINFO\tOLD_DB_MIGRATION\t42. For states without progress, the
		// line ends with a tab.
		if (printWriter != null) {

			// Date|State type|State|progress
			printWriter.println(String.format(APP_EVENT_LOG,
					DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date(event.getTimestamp())),
					eventString.getLevel().name(), eventString, progress));

			// Closing after every line keeps the file from being held open between events.
			printWriter.flush();
			printWriter.close();
			printWriter = null;
		}
	}
}
