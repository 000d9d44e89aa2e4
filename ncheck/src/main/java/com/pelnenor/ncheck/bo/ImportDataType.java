/*
 * Lists each kind of data that can be exported and imported, pairing a data type label with the
 * CSV file name used for it. ORDERED_IMPORT_LIST fixes the order in which types are imported. For
 * example, HOLIDAY_CONFIGURATION comes before HOLIDAY and LEAVE comes before EXCLUDED_LEAVE_DAY,
 * matching the holiday configuration id and leave system id that those rows' export constructors
 * attach.
 */
package com.pelnenor.ncheck.bo;

import java.util.Arrays;
import java.util.List;

public enum ImportDataType {

	PERSON("Person", "PersonData.csv"),
	USER_GROUP("UserGroup", "GroupData.csv"),
	TASK("Task", "TaskData.csv"),
	ROSTER("Roster", "RosterData.csv"),
	ROSTER_ITEM("RosterItem", "RosterItemData.csv"),
	HOLIDAY("Holiday", "HolidayData.csv"),
	LEAVE("LeaveAndMission", "LeaveData.csv"),
	MEMBERSHIP("UserGroupMembership", "MembershipData.csv"),	
	GROUP_ADMIN("UserGroupAdmin", "GroupAdminData.csv"),
	LOCATION_RESTRICTION_PERSON("RestrictedLocation_person", "PersonLocationRestrictionData.csv"),
	LOCATION_RESTRICTION_USERGROUP("RestrictedLocation_UserGroup", "GroupLocationRestrictionData.csv"),
	EVENTLOGS("Eventlog", "EventLogData.csv"),
	BIOMETRICS("biometrics", "Biometrics.csv"),
	CUSTOMER_LEAVE_TYPE("Customer_Leave_Type", "CustomerLeaveType.csv"),
	PERSON_LEAVE_ENTITLEMENT("Person_Leave_Entitlement", "PersonLeaveEntitlement.csv"),
	HOLIDAY_CONFIGURATION("holiday_configuration", "HolidayConfigurationData.csv"),
	EXCLUDED_LEAVE_DAY("ExcludedLeaveDay", "ExcludedLeaveDayData.csv"),	
	ROSTERITEM_PERSON_GROUP("rosteritem_person_group", "RosterItemPersonGroupData.csv"),
	DESIGNATION("designation", "Designation.csv"),
	PERSON_THUMBNAIL("person_thumbnail", "PersonThumbnail.csv"),
	EVENTLOG_THUMBNAIL("eventlog_thumbnail", "EventlogThumbnail.csv"),
	PHYSICAL_LOCATION("physical_location", "PhysicalLocation.csv"),
	VISITOR("Visitor", "VisitorData.csv"),
	VISIT_ROSTER("VisitRoster", "VisitRosterData.csv"),
	VISIT_ROSTER_ITEM("VisitRosterItem", "VisitRosterItemData.csv"),
	VISIT_ROSTERITEM_PERSON_GROUP("visit_rosteritem_person_group", "VisitRosterItemPersonGroupData.csv"),
	VISIT_EVENTLOGS("visit_eventlogs", "VisitEventlogData.csv") ,
	VISIT("visit", "Visit.csv"),
	APPOINTMENT("visit_appointment", "VisitAppointment.csv");

	private final String dataType;
	private final String exportFilename;

	ImportDataType(String dataType, String fileName) {
		this.dataType = dataType;
		this.exportFilename = fileName;
	}

	public String getDataType() {
		return dataType;
	}
	
	public String getExportFilename() {
		return exportFilename;
	}

	/**
	 * Holds 26 of the 29 constants; PERSON_THUMBNAIL, EVENTLOG_THUMBNAIL and PHYSICAL_LOCATION are
	 * absent, and a new constant is left out of this sequence unless it is added here.
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException.
	 */
	public static final List<ImportDataType> ORDERED_IMPORT_LIST = Arrays.asList(
			DESIGNATION,
			PERSON,
			VISITOR,
			BIOMETRICS,
			USER_GROUP,
			TASK,
			ROSTER,
			VISIT_ROSTER,
			HOLIDAY_CONFIGURATION,
			HOLIDAY,
			CUSTOMER_LEAVE_TYPE,
			PERSON_LEAVE_ENTITLEMENT,
			LEAVE,
			EXCLUDED_LEAVE_DAY,
			ROSTER_ITEM,
			VISIT_ROSTER_ITEM,
			ROSTERITEM_PERSON_GROUP,
			VISIT_ROSTERITEM_PERSON_GROUP,
			MEMBERSHIP,
			GROUP_ADMIN,
			LOCATION_RESTRICTION_PERSON,
			LOCATION_RESTRICTION_USERGROUP,
			VISIT,
			APPOINTMENT,
			EVENTLOGS,
			VISIT_EVENTLOGS
			);
}
