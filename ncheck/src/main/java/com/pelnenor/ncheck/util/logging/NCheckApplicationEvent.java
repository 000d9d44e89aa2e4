package com.pelnenor.ncheck.util.logging;

import org.springframework.context.ApplicationEvent;

/**
 *
 * The class <b>NCheckApplicationEvent </b> reports that an event has occurred during the operation of the application and it provides
 * the application status as source. These events are logged by the LoggerUtil.class <b>logAppEvent </b> method.
 * 
 */

public class NCheckApplicationEvent extends ApplicationEvent {

	private static final long serialVersionUID = 2374436897323118244L;
	/**
	 * Only written for the statuses LoggerUtil logs with progress. It stays 0 with the
	 * one-argument constructor.
	 */
	private int progress;

	/**
	 * Receives a plain int progress value. No range is enforced here.
	 */
	public interface NCheckApplicationEventProgressCallback {
		public void progress(int progress);
	}

	/**
	 * Each status needs a matching case in LoggerUtil.logAppEvent, otherwise it is logged as
	 * UNKNOWN.
	 */
	public enum NCheckApplicationStatus {
		LICENSE_OBTAINING, LICENSE_OBTAIN_FAILED, LICENSE_OBTAINED, OLD_DB_PREPARING, OLD_DB_MIGRATION, RESTORING_DATABASE, MATCHING_SERVER_INITIALIZING, MATCHING_SERVER_INITIALIZED, MATCHING_INITIALIZATION_PROGRESS, USER_COUNT_EXCEEDS, SQLITE_USER_COUNT_LIMIT_WARNING, MATCHING_SERVER_NOT_INITIALIZED, INCORRECT_BACKUP_INFO, RESTORE_FAILED
	}

	public NCheckApplicationEvent(NCheckApplicationStatus source) {
		super(source);
	}

	public NCheckApplicationEvent(NCheckApplicationStatus source, int progress) {
		super(source);
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

}
