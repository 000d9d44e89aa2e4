/*
 * Maps each kind of stored file to the relative directory name under which it is kept; some names
 * are nested paths, such as the authentication template and image folders.
 * getCustomizeFileDirectories groups the four directories used for template customization, two of
 * which are deprecated.
 */
package com.pelnenor.ncheck.bo;

import java.util.EnumSet;

public enum FileDataDirectory {
	AUTHENTICATION_TEMPLATE("authdata/bytetemplate"),
	AUTHENTICATION_IMAGE("authdata/bytedata"),
	PERSON_PROFILE_IMAGE("person/profile_image"),
	PERSON_PROFILE_THUMBNAIL("person/profile_thumbnail"),
	OAUTH_PROFILE_IMAGE("oauth/profile_image"),
	GROUP_PROFILE_IMAGE("group/profile_image"),
	CUSTOMER_PROFILE_IMAGE("customer/profile_image"),
	CUSTOM_FILE("custom"),
	SCHEDULED_REPORTS("scheduled_reports"),
	PAYMENT_NT_INVOICE("nt_invoice"),
	UNIDENTIFIED_ID_DATA("unidentified_id_data"),
	UNIDENTIFIED_ID_DATA_RAW("unidentified_id_data_raw"),
	EVENTLOG_IMAGE("eventlog"),
	EVENT_ID_DATA("event_id_data"),
    EVENT_ID_DATA_RAW("event_id_data_raw"),
    CUSTOMER_JOB_DATA("customer_job_data"),
    ROSTER_THUMBNAIL("roster_thumbnail"),
    
    // Template customizations
	TEMPLATE_SCHEMA("ui_template"),
	CONFIGURATIONS("configurations"),
	@Deprecated
	IMAGE("image"),
	LOCALE("locale"),
	@Deprecated
	COMMON_TEMPLATE("common_template"),
	
	@Deprecated
	UNIDENTIFIED_TEMPLATE("unidentified/bytetemplate"),
	@Deprecated
	UNIDENTIFIED_IMAGE("unidentified/bytedata"),
	TEMPLATE_DATA_ATTACHMENT("template_data_attachment"),
	/**
	 * This semicolon ends the constant list, so new constants go above it.
	 */
	;

	private final String directoryName;

	private FileDataDirectory(String directory) {
		this.directoryName = directory;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	/**
	 * EnumSet.of builds a new set on each call, so a caller may modify the result without
	 * affecting other callers.
	 */
	public static EnumSet<FileDataDirectory> getCustomizeFileDirectories() {
		return EnumSet.of(TEMPLATE_SCHEMA, IMAGE, LOCALE, COMMON_TEMPLATE);
	}
}
