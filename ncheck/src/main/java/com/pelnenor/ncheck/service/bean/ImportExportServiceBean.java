/*
 * Moves a customer's data between CSV files and the database in both directions. importData
 * decodes one CSV stream into entity objects through CSVBackup in extractDataSet, then hands the
 * rows for the chosen ImportDataType to DataSyncService. An optional zip archive adds customer,
 * person and group thumbnails and biometric images and templates, matched by entry path.
 * exportData loads the requested entities for a whole customer, one admin group or one person, and
 * writeMultiple turns each list into UTF-8 CSV bytes whose columns come from a map of DataType to
 * property names. The bean keeps no state between calls apart from its injected services and the
 * deployment type.
 */
package com.pelnenor.ncheck.service.bean;

import com.google.common.io.ByteStreams;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.ExcludedLeaveDay;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.ImportDataType;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.component.LicensingService;
import com.pelnenor.ncheck.repository.DesignationRepository;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DataSyncService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.ImportExportService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.util.CSVBackup;
import com.pelnenor.ncheck.util.CSVUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so one instance serves all callers; every import and export
 * works only on local variables and the injected collaborators below.
 */
@Service
public class ImportExportServiceBean implements ImportExportService {

	private static final Logger LOGGER = LogManager.getLogger(ImportExportServiceBean.class.getSimpleName());
    
    /**
     * Import writes entity rows through dataSyncService and uses the customer, person, group and
     * authentication services for validation, thumbnails, memberships and biometric enrollment.
     * Export reads through these services and the repository below. taskService, personService,
     * userGroupService and visitService are also handed to each CSVBackup built for decoding.
     */
    @Autowired private CustomerService customerService;
    @Autowired private PersonService personService;
    @Autowired private DataSyncService dataSyncService;
    @Autowired private TaskService taskService;
    @Autowired private UserGroupService userGroupService;
    @Autowired private EventService eventService;
    @Autowired private OAuth2UserService oAuth2UserService;
    @Autowired private LocationService locationService;
    @Autowired private AuthenticationService authenticationService;
    @Autowired private VisitService visitService;
    /**
     * Only its user limit is read, and only when people or visitors are imported into a standalone
     * deployment.
     */
    @Autowired private LicensingService licenseUtil;
    /**
     * Read only by the export, to list the customer's designations.
     */
    @Autowired private DesignationRepository designationRepository;

    /**
     * Bound from the application.instance property; isStandalone decides whether the license user
     * limit applies to person and visitor imports.
     */
    @Value("${application.instance}")
    private DeploymentType deploymentType;
    
    /**
     * Selects how writeMultiple renders a group of columns. Plain kinds such as STRING, DATE, LONG
     * or BOOLEAN read the property named by each field in the set. Reference kinds such as PERSON,
     * ROSTER, TASK or DESIGNATION read one fixed property of the row object, write a key of the
     * referenced entity, and use the set only for header names. ASSIGNED_USER, ROSTER_ITEM and the
     * three visit kinds also write a key of a referenced entity, but read the property named by
     * each field.
     */
    private enum DataType {
    	STRING, DATE, TIME_IN_SECONDS, BOOLEAN, ROSTER_TYPE, INTEGER, LEAVE_TYPE, PERSON, ASSIGNED_USER, ASSIGNED_GROUP, ROSTER, MEMBER,
    	LONG, DOUBLE, TASK, APPROVAL_STATUS, LEAVE_POLICY, RECURRING_TYPE, HOLIDAY_CONFIGURATION, EXCLUDE_TYPE, LEAVE_AND_MISSION, ROSTER_ITEM,
    	DESIGNATION, ADMIN_GROUP, ADMIN_PERSON, GROUP_MANAGER, VISIT_SCENARIO, VISIT, VISIT_APPOINTMENT
    }
    
    /**
     * Pairs the decoded rows of one CSV with the header names CSVBackup reported, so the person
     * and group syncs can receive both.
     */
    public static class DataSet<T> {
    	private final List<T> data;
    	private final Set<String> headers;
    	
    	/**
    	 * Stores both references as given; neither is copied or checked for null.
    	 */
    	public DataSet(List<T> data, Set<String> headers) {
			this.data = data;
			this.headers = headers;
		}
    	
		public List<T> getData() {
			return data;
		}
		public Set<String> getHeaders() {
			return headers;
		}
    }
    
    /**
     * Renders objects as CSV text through CSVUtil and returns the UTF-8 bytes, or null when
     * CSVUtil.write throws IOException. Header names come from getHeaders in map insertion order,
     * while each data row is built in the fixed DataType block order of parseToCSVStrings. Every
     * caller in this class inserts its DataType keys in that same block order, for example STRING,
     * DATE, DESIGNATION for persons, which keeps values under their headers.
     */
    private <T> byte[] writeMultiple(final HttpServletResponse response, final Customer customer, List<T> objects, 
			final Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap, ImportDataType importDataType, String password) {
		StringWriter writer = new StringWriter();
        try {
        	// CSVUtil.write calls this converter for the headers and for each object. A reflection
        	// failure on one property is logged and that cell is left out, and the row goes on
        	// with the next field.
        	CSVUtil.write(writer, objects, new CSVUtil.CSVToConvertible<T>() {
				@Override
				public List<String> parseToCSVStrings(T obj) {
					// Values are appended block by block in the order below, whatever the map's
					// key order, and within a block in the set's insertion order.
					List<String> parameters = new ArrayList<>();
					LinkedHashSet<String> stringFields = dataTypeToFieldsMap.get(DataType.STRING);
					if (stringFields != null && !stringFields.isEmpty()) {
						for (String field : stringFields) {
							try {
								// The value is cast to String, so a STRING field must hold text; a
								// null String is added as a null element.
								parameters.add((String) PropertyUtils.getProperty(obj, field));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting String  property", e);
							}
						}
					}
					LinkedHashSet<String> dateFields = dataTypeToFieldsMap.get(DataType.DATE);
					if (dateFields != null && !dateFields.isEmpty()) {
						for (String field : dateFields) {
							try {
								// Dates are written with YMD_HMSS_FORMAT2, the same format the
								// appointment export uses to parse its from-date.
								parameters.add(DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, (Date) PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting Date  property", e);
							}
						}
					}
					LinkedHashSet<String> timeFields = dataTypeToFieldsMap.get(DataType.TIME_IN_SECONDS);
					if (timeFields != null && !timeFields.isEmpty()) {
						for (String field : timeFields) {
							try {
								Long timeInSeconds = (Long) PropertyUtils.getProperty(obj, field);
								// A stored -1 is written as the literal text -1 instead of passing
								// through getFormattedTime; every other number of seconds is
								// formatted by DateUtil.
								parameters.add(timeInSeconds != -1 ? DateUtil.getFormattedTime(timeInSeconds) : "-1");
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting time  property", e);
							}
						}
					}
					LinkedHashSet<String> booleanFields = dataTypeToFieldsMap.get(DataType.BOOLEAN);
					if (booleanFields != null && !booleanFields.isEmpty()) {
						for (String field : booleanFields) {
							try {
								// String.valueOf on the boxed value gives true or false, and the
								// text null when the property is null.
								parameters.add(String.valueOf(PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting boolean  property", e);
							}
						}
					}
					LinkedHashSet<String> rosterTypeFields = dataTypeToFieldsMap.get(DataType.ROSTER_TYPE);
					if (rosterTypeFields != null && !rosterTypeFields.isEmpty()) {
						for (String field : rosterTypeFields) {
							try {
								// The value's toString text goes into the cell through
								// String.valueOf; the INTEGER, DOUBLE, approval status, leave
								// policy, recurring type and exclude type blocks below write their
								// values the same way.
								parameters.add(String.valueOf(PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting roster type  property", e);
							}
						}
					}
					LinkedHashSet<String> integerFields = dataTypeToFieldsMap.get(DataType.INTEGER);
					if (integerFields != null && !integerFields.isEmpty()) {
						for (String field : integerFields) {
							try {
								parameters.add(String.valueOf(PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting integer  property", e);
							}
						}
					}
					// Only the presence of the LEAVE_TYPE key matters: its field names serve as
					// header text, and the value is read from the customerLeaveType property,
					// writing its leaveType name. When that reference is null no cell is appended,
					// so the row holds one value fewer than the header list.
					LinkedHashSet<String> leaveTypeFields = dataTypeToFieldsMap.get(DataType.LEAVE_TYPE);
					if (leaveTypeFields != null && !leaveTypeFields.isEmpty()) {
						try {
							CustomerLeaveType leaveType = (CustomerLeaveType) PropertyUtils.getProperty(obj, "customerLeaveType");
							if (leaveType != null) {
								parameters.add(leaveType.getLeaveType());
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting leave type  property", e);
						}
					}
					LinkedHashSet<String> personFields = dataTypeToFieldsMap.get(DataType.PERSON);
					if (personFields != null && !personFields.isEmpty()) {
						try {
							// Reads the fixed property person and writes its employee code; the
							// field name, employeeCode in the leave and entitlement exports, is
							// only the header. A null person adds no cell.
							Person person = (Person) PropertyUtils.getProperty(obj, "person");
							if (person != null) {
								parameters.add(person.getEmployeeCode());
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting person property", e);
						}
					}
					LinkedHashSet<String> assignedUserFields = dataTypeToFieldsMap.get(DataType.ASSIGNED_USER);
					if (assignedUserFields != null && !assignedUserFields.isEmpty()) {
						// Unlike PERSON, each field names the property to read, so this kind
						// serves assignedUser, visitor and employeeCode alike. A null reference
						// writes an empty cell, which keeps the column count.
						for (String field : assignedUserFields) {
							try {
								Person person = (Person) PropertyUtils.getProperty(obj, field);
								if (person != null) {
									parameters.add(person.getEmployeeCode());
								} else {
									parameters.add("");
								}
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting recurring type  property", e);
							}
						}						
					}
					LinkedHashSet<String> groupFields = dataTypeToFieldsMap.get(DataType.ASSIGNED_GROUP);
					if (groupFields != null && !groupFields.isEmpty()) {
						try {
							// Reads assignedGroup whatever field name is in the set; memberships
							// and location restrictions put it under the header groupCode. A null
							// group writes an empty cell.
							UserGroup group = (UserGroup) PropertyUtils.getProperty(obj, "assignedGroup");
							if (group != null) {
								parameters.add(group.getGroupCode());
							} else {
								parameters.add("");
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting assignedGroup property", e);
						}
					}
					LinkedHashSet<String> rosterFields = dataTypeToFieldsMap.get(DataType.ROSTER);
					if (rosterFields != null && !rosterFields.isEmpty()) {
						try {
							// Writes the name of the roster property, which roster item rows use
							// to name their roster; a null roster adds no cell.
							Roster roster = (Roster) PropertyUtils.getProperty(obj, "roster");
							if (roster != null) {
								parameters.add(roster.getRosterName());
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting roster property", e);
						}
					}
					LinkedHashSet<String> memberFields = dataTypeToFieldsMap.get(DataType.MEMBER);
					if (memberFields != null && !memberFields.isEmpty()) {
						try {
							// Writes the employee code of the member property, used by the
							// membership export; a null member adds no cell.
							Person person = (Person) PropertyUtils.getProperty(obj, "member");
							if (person != null) {
								parameters.add(person.getEmployeeCode());
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting member property", e);
						}
					}
					LinkedHashSet<String> longFields = dataTypeToFieldsMap.get(DataType.LONG);
					if (longFields != null && !longFields.isEmpty()) {
						for (String field : longFields) {
							try {
								// A null value becomes an empty cell instead of the text null; the
								// property is read twice, once for the test and once for the
								// value.
								parameters.add((PropertyUtils.getProperty(obj, field) == null) ? "" : String.valueOf(PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting long  property", e);
							}
						}
					}
					LinkedHashSet<String> doubleFields = dataTypeToFieldsMap.get(DataType.DOUBLE);
					if (doubleFields != null && !doubleFields.isEmpty()) {
						for (String field : doubleFields) {
							try {
								parameters.add(String.valueOf(PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting double  property", e);
							}
						}
					}
					LinkedHashSet<String> taskFields = dataTypeToFieldsMap.get(DataType.TASK);
					if (taskFields != null && !taskFields.isEmpty()) {
						try {
							// Writes the name of the task property, so roster item rows refer to
							// their task by name; a null task adds no cell.
							Task task = (Task) PropertyUtils.getProperty(obj, "task");
							if (task != null) {
								parameters.add(task.getName());
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting task property", e);
						}
					}
					LinkedHashSet<String> approvalStatusFields = dataTypeToFieldsMap.get(DataType.APPROVAL_STATUS);
					if (approvalStatusFields != null && !approvalStatusFields.isEmpty()) {
						for (String field : approvalStatusFields) {
							try {
								parameters.add(String.valueOf(PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting approval status property", e);
							}
						}
					}
					LinkedHashSet<String> leavePolicyFields = dataTypeToFieldsMap.get(DataType.LEAVE_POLICY);
					if (leavePolicyFields != null && !leavePolicyFields.isEmpty()) {
						for (String field : leavePolicyFields) {
							try {
								parameters.add(String.valueOf(PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting leave policy property", e);
							}
						}
					}
					LinkedHashSet<String> recurringTypeFields = dataTypeToFieldsMap.get(DataType.RECURRING_TYPE);
					if (recurringTypeFields != null && !recurringTypeFields.isEmpty()) {
						for (String field : recurringTypeFields) {
							try {
								parameters.add(String.valueOf(PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting recurring type  property", e);
							}
						}
					}
					LinkedHashSet<String> holidayConfigurationFields = dataTypeToFieldsMap.get(DataType.HOLIDAY_CONFIGURATION);
					if (holidayConfigurationFields != null && !holidayConfigurationFields.isEmpty()) {
						try {
							// Holidays refer to their configuration by systemId, the same systemId
							// the configuration rows carry in their STRING block.
							HolidayConfiguration holidayConfiguration = (HolidayConfiguration) PropertyUtils.getProperty(obj, "holidayConfiguration");
							if (holidayConfiguration != null) {
								parameters.add(holidayConfiguration.getSystemId());
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting leave type  property", e);
						}
					}
					LinkedHashSet<String> excludeTypeFields = dataTypeToFieldsMap.get(DataType.EXCLUDE_TYPE);
					if (excludeTypeFields != null && !excludeTypeFields.isEmpty()) {
						for (String field : excludeTypeFields) {
							try {
								parameters.add(String.valueOf(PropertyUtils.getProperty(obj, field)));
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting exclude type  property", e);
							}
						}
					}
					LinkedHashSet<String> leaveAndMissionFields = dataTypeToFieldsMap.get(DataType.LEAVE_AND_MISSION);
					if (leaveAndMissionFields != null && !leaveAndMissionFields.isEmpty()) {
						try {
							// Reads the property leave, not the field name, and writes its
							// systemId, which matches the systemId column of the leave export.
							LeaveAndMission leaveAndMission = (LeaveAndMission) PropertyUtils.getProperty(obj, "leave");
							if (leaveAndMission != null) {
								parameters.add(leaveAndMission.getSystemId());
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting leave type  property", e);
						}
					}
					LinkedHashSet<String> rosterItemFields = dataTypeToFieldsMap.get(DataType.ROSTER_ITEM);
					if (rosterItemFields != null && !rosterItemFields.isEmpty()) {
						for (String field : rosterItemFields) {
							try {
								// Each field names a RosterItem property, such as rosterItem or
								// attendantRosterItem, written as its systemId; a null item adds
								// no cell.
								RosterItem rosterItem = (RosterItem) PropertyUtils.getProperty(obj, field);
								if (rosterItem != null) {
									parameters.add(rosterItem.getSystemId());
								}
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting recurring type  property", e);
							}
						}	
					}
					LinkedHashSet<String> designationFields = dataTypeToFieldsMap.get(DataType.DESIGNATION);
					if (designationFields != null && !designationFields.isEmpty()) {
						try {
							// Writes the designation name from the designation property, matching
							// the designationName column of the designation export.
							Designation designation = (Designation) PropertyUtils.getProperty(obj, "designation");
							if (designation != null) {
								parameters.add(designation.getDesignationName());
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting designation  property", e);
						}
					}
					LinkedHashSet<String> adminGroupFields = dataTypeToFieldsMap.get(DataType.ADMIN_GROUP);
					if (adminGroupFields != null && !adminGroupFields.isEmpty()) {
						try {
							// Reads adminGroup for group admin rows and writes its group code; a
							// null group writes an empty cell.
							UserGroup group = (UserGroup) PropertyUtils.getProperty(obj, "adminGroup");
							if (group != null) {
								parameters.add(group.getGroupCode());
							} else {
								parameters.add("");
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting adminGroup property", e);
						}
					}
					LinkedHashSet<String> adminPersonFields = dataTypeToFieldsMap.get(DataType.ADMIN_PERSON);
					if (adminPersonFields != null && !adminPersonFields.isEmpty()) {
						try {
							// Reads adminPerson and writes its employee code; a null person writes
							// an empty cell.
							Person person = (Person) PropertyUtils.getProperty(obj, "adminPerson");
							if (person != null) {
								parameters.add(person.getEmployeeCode());
							} else {
								parameters.add("");
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting adminPerson property", e);
						}
					}
					LinkedHashSet<String> managerFields = dataTypeToFieldsMap.get(DataType.GROUP_MANAGER);
					if (managerFields != null && !managerFields.isEmpty()) {
						try {
							// Reads manager for user group rows; a group without a manager gets an
							// empty cell and keeps its column count.
							Person person = (Person) PropertyUtils.getProperty(obj, "manager");
							if (person != null) {
								parameters.add(person.getEmployeeCode());
							} else {
								parameters.add("");
							}
						} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							LOGGER.error("Error getting adminPerson property", e);
						}
					}
					LinkedHashSet<String> visitScenarioFields = dataTypeToFieldsMap.get(DataType.VISIT_SCENARIO);
					if (visitScenarioFields != null && !visitScenarioFields.isEmpty()) {
						for (String field : visitScenarioFields) {
							try {
								// Each field names a VisitJob property, written as its job name; a
								// null job adds no cell.
								VisitJob visitScenario = (VisitJob) PropertyUtils.getProperty(obj, field);
								if (visitScenario != null) {
									parameters.add(visitScenario.getJobName());
								}
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting recurring type  property", e);
							}
						}	
					}
					LinkedHashSet<String> visitFields = dataTypeToFieldsMap.get(DataType.VISIT);
					if (visitFields != null && !visitFields.isEmpty()) {
						for (String field : visitFields) {
							try {
								// Each field names a Visit property, written as its systemId,
								// which matches the systemId column of the visit export.
								Visit visit = (Visit) PropertyUtils.getProperty(obj, field);
								if (visit != null) {
									parameters.add(visit.getSystemId());
								}
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting recurring type  property", e);
							}
						}	
					}
					LinkedHashSet<String> visitAppointmentFields = dataTypeToFieldsMap.get(DataType.VISIT_APPOINTMENT);
					if (visitAppointmentFields != null && !visitAppointmentFields.isEmpty()) {
						for (String field : visitAppointmentFields) {
							try {
								// Each field names a VisitAppointment property, written as its
								// systemId; a null appointment adds no cell.
								VisitAppointment visitAppointment = (VisitAppointment) PropertyUtils.getProperty(obj, field);
								if (visitAppointment != null) {
									parameters.add(visitAppointment.getSystemId());
								}
							} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								LOGGER.error("Error getting recurring type  property", e);
							}
						}	
					}
					// The row can be shorter than the header list when a reference was null in a
					// block that adds nothing, or when reading a property threw.
					return parameters;
				}
				
				@Override
				public List<String> getHeaders() {
					List<String> parameters = new ArrayList<>();
					// One header per field, following the map's insertion order; null or empty
					// sets add nothing, matching the guards in parseToCSVStrings. For the task
					// export this gives name, description, the nine time fields, the four booleans
					// and maxOT.
					dataTypeToFieldsMap.values().forEach(fields -> {
						if (fields != null && !fields.isEmpty()) {
							parameters.addAll(fields);
						}
					});
					return parameters;
				}
			});
			// The CSV text is encoded as UTF-8 and copied out through a ByteArrayDataSource
			// stream, so the returned array holds exactly the encoded text.
			String values = writer.toString();
			ByteArrayDataSource ds = new ByteArrayDataSource(values.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
			return ByteStreams.toByteArray(ds.getInputStream());
		} catch (IOException e) {
			LOGGER.error("Cannot write to CSV, Customer: " + customer.getCustomerId(), e);
			// Returning null lets each export branch skip this type instead of storing an entry
			// for it.
			return null;
		}
	}
    
    /**
     * Decodes csvData into targetClass rows via CSVBackup. Any exception during decoding is logged
     * and rethrown unchecked, so no rows of that file are returned. If startReadArray returns
     * false, the list is empty. If startDecode returns false, the headers are null and the call
     * throws too.
     */
    private <T> DataSet<T> extractDataSet(Customer customer, InputStream csvData, Class<T> targetClass) {
    	List<T> list = new ArrayList<>();
    	Set<String> headers = new HashSet<>();
    	// A new CSVBackup per call keeps the decoding state tied to this one stream and customer.
    	CSVBackup bkup = new CSVBackup(customer, personService, userGroupService, taskService, visitService);
		try {
			if (bkup.startDecode(csvData, targetClass)) {
				if (bkup.startReadArray()) {
					T p;
					// readNext returns null once the rows are used up, which ends the loop; a null
					// is never added to the list.
					do {
						p = bkup.readNext(targetClass);
						if (p != null) {
							list.add(p);
						}
					} while (p != null);
				}
			}
			// Headers are collected after the rows, whether or not any row was decoded.
			headers.addAll(bkup.getHeaders());
			LOGGER.info("Headers: " + headers.size());
		} catch (Exception e) {
			LOGGER.error("Error occurred while extracting data", e);
			throw new RuntimeException(e);
		} finally {
			try {
				// finishDecode runs after success and failure alike; an IOException while closing
				// is only logged and changes neither the returned data set nor the rethrown
				// exception.
				bkup.finishDecode();
			} catch (IOException e) {
				LOGGER.error("Error occurred while closing data file", e);
			}
		}
		
		return new DataSet<>(list, headers);
    }
    
    /**
     * Reads one archive entry fully into memory. A failure is logged and gives null, so callers
     * test for null and for zero length before using the bytes.
     */
    private byte[] getImageByteArray(ZipFile zipFile, FileHeader fileHeader) {
    	byte[] data = null;
		try (ZipInputStream is = zipFile.getInputStream(fileHeader)) {
			data = IOUtils.toByteArray(is);
		} catch (ZipException | IOException e) {
			LOGGER.error("Failed to get byte data", e);
		}
		return data;
    }

	/**
	 * Imports one data type for the customer. Every branch that returns only on non-empty data
	 * falls through the remaining equality checks to the final SUCCESS, so an empty CSV still
	 * reports SUCCESS, while an undecodable one throws. The zip file is optional and supplies
	 * thumbnails and biometric files.
	 */
	@Override
	public NCheckResponseStatus importData(Customer customer, UserGroup importToGroup, InputStream csvData, ImportDataType importDataType, ZipFile zipFile, boolean invite, boolean sendToken) {
		// Both start empty, so without a zip, or when listing the entries fails, every later path
		// lookup finds nothing.
		List<FileHeader> fileHeaders = new ArrayList<>();
		Map<String, FileHeader> fileNameToHeaderMap = new HashMap<>();
		// The customer thumbnail step runs before the type dispatch, so an import of any type that
		// comes with a zip may replace the customer thumbnail.
		if (zipFile != null) {
			try {
				// A listing failure is logged and leaves the list empty; the CSV part of the
				// import still runs.
				fileHeaders = zipFile.getFileHeaders();
			} catch (ZipException e) {
				LOGGER.error("Failed to get file headers from zip file", e);
			}
			
			for (FileHeader fileHeader : fileHeaders) {
				// Keyed by entry name, so a repeated name keeps the header listed last.
				fileNameToHeaderMap.put(fileHeader.getFileName(), fileHeader);
			}
			for (Map.Entry<String, FileHeader> entry : fileNameToHeaderMap.entrySet()) {
				// The customer name goes into the regex unquoted, and the trailing group accepts
				// any suffix. For a customer named Acme, both Thumbnail/Customer/Acme.png and
				// Thumbnail/Customer/Acme2.png match, and each match updates the thumbnail in
				// turn, in the HashMap's iteration order.
				String customerThumbnailPath = "Thumbnail/Customer/" + customer.getName() + "(.*)";
				if (entry.getKey().matches(customerThumbnailPath) && !entry.getValue().isDirectory()) {
					FileHeader customerFileHeader = entry.getValue();
					if (customerFileHeader != null) {
						byte[] customerThumbnail = getImageByteArray(zipFile,  customerFileHeader);
						if (customerThumbnail != null && customerThumbnail.length > 0) {
							customerService.updateCustomerThumbnail(customer, customerThumbnail);
						}
					}
				}
			}
		}
		// The designation list is synced in one call with no per-row validation here.
		if (importDataType == ImportDataType.DESIGNATION) {
			List<Designation> designations = extractDataSet(customer, csvData, Designation.class).getData();
			if (!designations.isEmpty()) {
				dataSyncService.syncDesignation(customer, designations);
				LOGGER.info("Designations imported");
				return NCheckResponseStatus.SUCCESS;				
			}
		}
		// Person rows are validated and synced one at a time, in file order.
		if (importDataType == ImportDataType.PERSON) {
			DataSet<Person> dataSet = extractDataSet(customer, csvData, Person.class);
			List<Person> users = dataSet.getData();
			if (!users.isEmpty()) {
				for (Person p : users) {
					// The check compares the total row count, so it decides on the first pass. In
					// a standalone deployment with a limit of 100, a 101-row file returns
					// USER_COUNT_EXCEED_FOR_LICENSE before any person is synced. Other deployment
					// types skip the limit.
					if (deploymentType.isStandalone() && users.size() > licenseUtil.getUserLimit()) {
						return NCheckResponseStatus.USER_COUNT_EXCEED_FOR_LICENSE;
					}
					NCheckResponseStatus validation = personService.validateFields(p, customer);
					// INVALID_EMPCODE does not stop the row: it is synced with the last boolean
					// argument of syncPerson set to true. Any other status except SUCCESS ends the
					// import in the else branch.
					if (validation == NCheckResponseStatus.SUCCESS || validation == NCheckResponseStatus.INVALID_EMPCODE) {
						// The person type comes from the import type, not from the file, so one
						// CSV layout serves both employees and visitors.
						p.setPersonType(Person.PersonType.EMPLOYEE);
						// The row is synced as an IMPORT with the caller's invite and sendToken
						// flags and the header set decoded from this CSV; the returned person is
						// used for thumbnails and membership.
						Person updatedPerson = dataSyncService.syncPerson(customer, p, DataSyncServiceBean.SyncType.IMPORT, invite, sendToken, validation == NCheckResponseStatus.INVALID_EMPCODE, dataSet.getHeaders());
						
						if (zipFile != null) {
							for (Map.Entry<String, FileHeader> entry : fileNameToHeaderMap.entrySet()) {
								// Thumbnails are matched on the employee code of the person
								// returned by syncPerson, so they attach to the stored record. The
								// code acts as a regex prefix: for E1, both
								// Thumbnail/Person/E1.png and Thumbnail/Person/E17.png match.
								String personThumbnailPath = "Thumbnail/Person/" + updatedPerson.getEmployeeCode() + "(.*)";
								if (entry.getKey().matches(personThumbnailPath) && !entry.getValue().isDirectory()) {
									FileHeader personFileHeader = entry.getValue();
									if (personFileHeader != null) {
										byte[] personThumbnail = getImageByteArray(zipFile, personFileHeader);
										if (personThumbnail != null && personThumbnail.length > 0) {
											personService.updatePersonThumbnail(updatedPerson, personThumbnail);
										}
									}
								}
							}
						}
						// Membership is added only when importToGroup is given and the person is
						// not in it yet, so importing the same file again adds no second
						// membership.
						if (importToGroup != null) {
							if (!userGroupService.isInGroup(importToGroup, updatedPerson)) {
								userGroupService.addMembership(customer, importToGroup, updatedPerson);	
							}
						}							
					} else {
						LOGGER.info("Validation failed for user : " + p.getEmployeeCode() + " " + validation.toString());
						// An invalid row stops the import with its status. Rows before it stay
						// synced and rows after it are not processed; a failure on row 3 of 10
						// keeps rows 1 and 2.
						return validation;						
					}
				}
			}
			LOGGER.info("User data imported");
			return NCheckResponseStatus.SUCCESS;
		}
		// Repeats the person flow with type VISITOR, under the same license check; importToGroup
		// is not applied to visitors.
		if (importDataType == ImportDataType.VISITOR) {
			DataSet<Person> dataSet = extractDataSet(customer, csvData, Person.class);
			List<Person> users = dataSet.getData();
			if (!users.isEmpty()) {
				for (Person p : users) {
					if (deploymentType.isStandalone() && users.size() > licenseUtil.getUserLimit()) {
						return NCheckResponseStatus.USER_COUNT_EXCEED_FOR_LICENSE;
					}
					NCheckResponseStatus validation = personService.validateFields(p, customer);
					if (validation == NCheckResponseStatus.SUCCESS || validation == NCheckResponseStatus.INVALID_EMPCODE) {
						p.setPersonType(Person.PersonType.VISITOR);
						Person updatedPerson = dataSyncService.syncPerson(customer, p, DataSyncServiceBean.SyncType.IMPORT, invite, sendToken, validation == NCheckResponseStatus.INVALID_EMPCODE, dataSet.getHeaders());
						
						if (zipFile != null) {
							for (Map.Entry<String, FileHeader> entry : fileNameToHeaderMap.entrySet()) {
								String personThumbnailPath = "Thumbnail/Person/" + updatedPerson.getEmployeeCode() + "(.*)";
								if (entry.getKey().matches(personThumbnailPath) && !entry.getValue().isDirectory()) {
									FileHeader personFileHeader = entry.getValue();
									if (personFileHeader != null) {
										byte[] personThumbnail = getImageByteArray(zipFile, personFileHeader);
										if (personThumbnail != null && personThumbnail.length > 0) {
											personService.updatePersonThumbnail(updatedPerson, personThumbnail);
										}
									}
								}
							}
						}							
					} else {
						LOGGER.info("Validation failed for user : " + p.getEmployeeCode() + " " + validation.toString());
						return validation;						
					}
				}
			}
			LOGGER.info("Visitor data imported");
			return NCheckResponseStatus.SUCCESS;
		}
		// Group rows are synced one by one together with the CSV headers; a row whose group code
		// is empty is skipped.
		if (importDataType == ImportDataType.USER_GROUP) {
			DataSet<UserGroup> userGroups = extractDataSet(customer, csvData, UserGroup.class);
			if (!userGroups.getData().isEmpty()) {
				for (UserGroup ug : userGroups.getData()) {
					if (!ug.getGroupCode().isEmpty()) {
						dataSyncService.syncUserGroup(customer, ug, DataSyncServiceBean.SyncType.IMPORT, userGroups.getHeaders());
					}
				}				
			}
			// Group thumbnails are applied after the sync, so groups created by this same file can
			// be found by code.
			if (zipFile != null) {
				List<FileHeader> userGroupFileHeaders = new ArrayList<>();
				for (Map.Entry<String, FileHeader> entry : fileNameToHeaderMap.entrySet()) {
					String groupThumbnailPath = "Thumbnail/UserGroup/(.*)";
					if (entry.getKey().matches(groupThumbnailPath) && !entry.getValue().isDirectory()) {
						userGroupFileHeaders.add(entry.getValue());
					}
				}
				if (!userGroupFileHeaders.isEmpty()) {
					for (FileHeader fileHeader : userGroupFileHeaders) {
						// The name is split on the folder prefix and on dots:
						// Thumbnail/UserGroup/G01.png gives ["", "G01", "png"], so the code is
						// G01. A dot inside a code cuts it short, since G.1.png yields G.
						String groupCode = (fileHeader.getFileName().split("Thumbnail/UserGroup/|\\."))[1];
						UserGroup existingUserGroup = userGroupService.getUserGroup(customer, groupCode);
						// A file whose code matches no existing group is ignored.
						if (existingUserGroup != null) {
							byte[] groupThumbnail = getImageByteArray(zipFile, fileHeader);
							if (groupThumbnail != null && groupThumbnail.length > 0) {
								userGroupService.updateGroupThumbnail(existingUserGroup, groupThumbnail);
							}
						}
					}
				}
			}
			LOGGER.info("Group data imported");
			// Returns SUCCESS even when the CSV held no rows.
			return NCheckResponseStatus.SUCCESS;
		}
		// Tasks are synced as a single list with sync type IMPORT.
		if (importDataType == ImportDataType.TASK) {
			List<Task> tasks = extractDataSet(customer, csvData, Task.class).getData();
			if (!tasks.isEmpty()) {
				dataSyncService.syncTask(customer, tasks, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Tasks imported");
				return NCheckResponseStatus.SUCCESS;				
			}
		}
		if (importDataType == ImportDataType.ROSTER) {
			List<Roster> rosters = extractDataSet(customer, csvData, Roster.class).getData();
			if (!rosters.isEmpty()) {
				dataSyncService.syncRoster(customer, rosters, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Rosters imported");
				return NCheckResponseStatus.SUCCESS;				
			}
		}
		// Decoded and synced exactly like employee rosters; only the log text differs.
		if (importDataType == ImportDataType.VISIT_ROSTER) {
			List<Roster> rosters = extractDataSet(customer, csvData, Roster.class).getData();
			if (!rosters.isEmpty()) {
				dataSyncService.syncRoster(customer, rosters, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Visit Rosters imported");
				return NCheckResponseStatus.SUCCESS;				
			}
		}
		// Holiday configurations are synced as one list without a sync type argument.
		if (importDataType == ImportDataType.HOLIDAY_CONFIGURATION) {
			List<HolidayConfiguration> holidayConfigurations = extractDataSet(customer, csvData, HolidayConfiguration.class).getData();
			if (!holidayConfigurations.isEmpty()) {
				dataSyncService.syncHolidayConfiguration(customer, holidayConfigurations);
				LOGGER.info("Holiday configurations imported");
				return NCheckResponseStatus.SUCCESS;				
			}
		}
		if (importDataType == ImportDataType.HOLIDAY) {
			List<Holiday> holidays = extractDataSet(customer, csvData, Holiday.class).getData();
			if (!holidays.isEmpty()) {
				dataSyncService.syncHoliday(customer, holidays, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Holidays imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		if (importDataType == ImportDataType.CUSTOMER_LEAVE_TYPE) {
			List<CustomerLeaveType> leaveTypes = extractDataSet(customer, csvData, CustomerLeaveType.class).getData();
			if (!leaveTypes.isEmpty()) {
				dataSyncService.syncCustomerLeaveType(customer, leaveTypes);
				LOGGER.info("Leave types imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		if (importDataType == ImportDataType.LEAVE) {
			List<LeaveAndMission> leaves = extractDataSet(customer, csvData, LeaveAndMission.class).getData();
			if (!leaves.isEmpty()) {
				dataSyncService.syncLeave(customer, leaves, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Leaves imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		if (importDataType == ImportDataType.EXCLUDED_LEAVE_DAY) {
			List<ExcludedLeaveDay> excludedLeaveDays = extractDataSet(customer, csvData, ExcludedLeaveDay.class).getData(); 
			if (!excludedLeaveDays.isEmpty()) {
				dataSyncService.syncExcludedLeaveDay(customer, excludedLeaveDays);
				LOGGER.info("Excluded leave days imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		if (importDataType == ImportDataType.PERSON_LEAVE_ENTITLEMENT) {
			List<PersonLeaveEntitlement> leaveEntitlements = extractDataSet(customer, csvData, PersonLeaveEntitlement.class).getData();
			if (!leaveEntitlements.isEmpty()) {
				dataSyncService.syncPersonLeaveEntitlements(customer, leaveEntitlements);
				LOGGER.info("Leave entitlements imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		// Employee and visit roster items both go through syncRosterItem with IMPORT; the two
		// roster item person group types below do the same with syncRosterItemPersonGroup.
		if (importDataType == ImportDataType.ROSTER_ITEM) {
			List<RosterItem> rosterItems = extractDataSet(customer, csvData, RosterItem.class).getData();
			if (!rosterItems.isEmpty()) {
				dataSyncService.syncRosterItem(customer, rosterItems, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Roster items imported");
				return NCheckResponseStatus.SUCCESS;				
			}
		}
		if (importDataType == ImportDataType.VISIT_ROSTER_ITEM) {
			List<RosterItem> rosterItems = extractDataSet(customer, csvData, RosterItem.class).getData();
			if (!rosterItems.isEmpty()) {
				dataSyncService.syncRosterItem(customer, rosterItems, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Visit Roster items imported");
				return NCheckResponseStatus.SUCCESS;				
			}
		}
		if (importDataType == ImportDataType.ROSTERITEM_PERSON_GROUP) {
			List<RosterItemPersonGroup> rosterItemPersonGroups = extractDataSet(customer, csvData, RosterItemPersonGroup.class).getData();
			if (!rosterItemPersonGroups.isEmpty()) {
				dataSyncService.syncRosterItemPersonGroup(customer, rosterItemPersonGroups, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Roster item person groups imported");
				return NCheckResponseStatus.SUCCESS;				
			}
		}
		if (importDataType == ImportDataType.VISIT_ROSTERITEM_PERSON_GROUP) {
			List<RosterItemPersonGroup> rosterItemPersonGroups = extractDataSet(customer, csvData, RosterItemPersonGroup.class).getData();
			if (!rosterItemPersonGroups.isEmpty()) {
				dataSyncService.syncRosterItemPersonGroup(customer, rosterItemPersonGroups, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Visit Roster item person groups imported");
				return NCheckResponseStatus.SUCCESS;				
			}
		}
		// Memberships are synced as one list with sync type IMPORT.
		if (importDataType == ImportDataType.MEMBERSHIP) {
			List<UserGroupMembership> memberships = extractDataSet(customer, csvData, UserGroupMembership.class).getData();
			if (!memberships.isEmpty()) {
				dataSyncService.syncMembership(customer, memberships, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Memberships imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		if (importDataType == ImportDataType.GROUP_ADMIN) {
			List<AdminGroup> adminGroups = extractDataSet(customer, csvData, AdminGroup.class).getData();
			if (!adminGroups.isEmpty()) {
				dataSyncService.syncAdminGroup(customer, adminGroups);
				LOGGER.info("AdminGroups imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		// The boolean passed to syncRestrictedLocation is true here and false for the group branch
		// below; it is the only difference between the two branches.
		if (importDataType == ImportDataType.LOCATION_RESTRICTION_PERSON) {
			List<RestrictedLocation> restrictedLocations = extractDataSet(customer, csvData, RestrictedLocation.class).getData();
			if (!restrictedLocations.isEmpty()) {
				dataSyncService.syncRestrictedLocation(customer, restrictedLocations, true);
				LOGGER.info("Person Restricted locations imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		if (importDataType == ImportDataType.LOCATION_RESTRICTION_USERGROUP) {
			List<RestrictedLocation> restrictedLocations = extractDataSet(customer, csvData, RestrictedLocation.class).getData();
			if (!restrictedLocations.isEmpty()) {
				dataSyncService.syncRestrictedLocation(customer, restrictedLocations, false);
				LOGGER.info("Group Restricted locations imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		// Visits and appointments return SUCCESS from inside their branch even for an empty file.
		if (importDataType == ImportDataType.VISIT) {
			List<Visit> visits = extractDataSet(customer, csvData, Visit.class).getData();
			if (!visits.isEmpty()) {
				dataSyncService.syncVisit(customer, visits);
			}
			LOGGER.info("Visits imported");
			return NCheckResponseStatus.SUCCESS;
		}
		if (importDataType == ImportDataType.APPOINTMENT) {
			List<VisitAppointment> appointments = extractDataSet(customer, csvData, VisitAppointment.class).getData();
			if (!appointments.isEmpty()) {
				dataSyncService.syncVisitAppointment(customer, appointments);
			}
			LOGGER.info("Visit Appointments imported");
			return NCheckResponseStatus.SUCCESS;
		}
		// Employee and visitor eventlog pairs are synced identically, with false as the third
		// argument and IMPORT; no person type is applied here.
		if (importDataType == ImportDataType.EVENTLOGS) {
			List<EventlogPairView> eventlogPairViews = extractDataSet(customer, csvData, EventlogPairView.class).getData();
			if (!eventlogPairViews.isEmpty()) {
				dataSyncService.syncEventPairViews(customer, eventlogPairViews, false, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Eventlogs imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		if (importDataType == ImportDataType.VISIT_EVENTLOGS) {
			List<EventlogPairView> eventlogPairViews = extractDataSet(customer, csvData, EventlogPairView.class).getData();
			if (!eventlogPairViews.isEmpty()) {
				dataSyncService.syncEventPairViews(customer, eventlogPairViews, false, DataSyncServiceBean.SyncType.IMPORT);
				LOGGER.info("Visit Eventlogs imported");
				return NCheckResponseStatus.SUCCESS;
			}
		}
		// Without a zip this branch is skipped and the call ends with the final SUCCESS, having
		// enrolled nothing.
		if (importDataType == ImportDataType.BIOMETRICS && zipFile != null) {
			List<FileHeader> imageFileHeaders = new ArrayList<>();
			for (Map.Entry<String, FileHeader> entry : fileNameToHeaderMap.entrySet()) {
				// Only file entries under Biometric/Image/ take part; directory entries are left
				// out.
				if (entry.getKey().matches("Biometric/Image/(.*)") && !entry.getValue().isDirectory()) {
					imageFileHeaders.add(entry.getValue());
				}
			}
			if (!imageFileHeaders.isEmpty()) {
				for (FileHeader fileHeader : imageFileHeaders) {
					// Entry names are split on the folder prefix and on underscores. For example,
					// "Biometric/Image/E17_<TYPE>_1.jpg" gives ["", "E17", "<TYPE>", "1.jpg"].
					// Index 1 is the employee code and index 2 must equal a BiometricType constant
					// name exactly. A file lacking either part, or naming no such constant, is
					// skipped. An underscore inside the employee code shifts these indices.
					String employeeCode;
					BiometricType modality;
					try {
						employeeCode = (fileHeader.getFileName().split("Biometric/Image/|\\_"))[1];
						modality = BiometricType.valueOf((fileHeader.getFileName().split("Biometric/Image/|\\_"))[2]);
					} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
						LOGGER.warn("Skipping biometric file with an unreadable name: " + fileHeader.getFileName());
						continue;
					}
					// A file whose employee code matches no person of this customer is skipped.
					Person existingPerson = personService.getPerson(employeeCode, customer, false);
					if (existingPerson != null) {
						byte[] image = getImageByteArray(zipFile, fileHeader);
						if (image != null && image.length > 0) {
							// Images are enrolled with the image in the first IdentificationData
							// slot and no template, passing true as the last argument.
							AuthenticationResult<AuthenticationData> ar = authenticationService.enroll(customer, new IdentificationData(image, null), modality, existingPerson, true);
							// Only an OK result touches the person's modified date; any other
							// result is dropped without a log entry.
							if (ar.getStatus() == AuthenticationError.OK) {
								personService.updateModifiedDate(existingPerson);
							}
						}
					}
				}
			}
			// Templates are gathered and enrolled after all images, independently of the image
			// pass.
			List<FileHeader> templateFileHeaders = new ArrayList<>();
			for (Map.Entry<String, FileHeader> entry : fileNameToHeaderMap.entrySet()) {
				if (entry.getKey().matches("Biometric/Template/(.*)") && !entry.getValue().isDirectory()) {
					templateFileHeaders.add(entry.getValue());
				}
			}
			if (!templateFileHeaders.isEmpty()) {
				for (FileHeader fileHeader : templateFileHeaders) {
					String employeeCode;
					BiometricType modality;
					try {
						// Same name split as the image loop, with Biometric/Template/ as the
						// prefix, so index 1 is the employee code and index 2 the BiometricType
						// name.
						employeeCode = (fileHeader.getFileName().split("Biometric/Template/|\\_"))[1];
						modality = BiometricType.valueOf((fileHeader.getFileName().split("Biometric/Template/|\\_"))[2]);
					} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
						LOGGER.warn("Skipping biometric file with an unreadable name: " + fileHeader.getFileName());
						continue;
					}
					Person existingPerson = personService.getPerson(employeeCode, customer, false);
					if (existingPerson != null) {
						byte[] template = getImageByteArray(zipFile, fileHeader);
						if (template != null && template.length > 0) {
							// Templates go in the second IdentificationData slot, with no image.
							AuthenticationResult<AuthenticationData> ar = authenticationService.enroll(customer, new IdentificationData(null, template), modality, existingPerson, true);
							if (ar.getStatus() == AuthenticationError.OK) {
								personService.updateModifiedDate(existingPerson);
							}
						}
					}
				}
			}
			LOGGER.info("Biometrics imported");
			return NCheckResponseStatus.SUCCESS;
		}
		// Reached for types whose list decoded empty, for BIOMETRICS without a zip, and for any
		// type no branch handles.
		return NCheckResponseStatus.SUCCESS;
	}
	
	/**
	 * Builds one CSV byte array per exported type. Scope follows a fixed precedence: a given
	 * person wins over adminGroup, which wins over the whole customer. Several requests add
	 * companion types: PERSON adds DESIGNATION, HOLIDAY adds HOLIDAY_CONFIGURATION, LEAVE adds
	 * CUSTOMER_LEAVE_TYPE, EXCLUDED_LEAVE_DAY and PERSON_LEAVE_ENTITLEMENT, ROSTER_ITEM and
	 * VISIT_ROSTER_ITEM add their person group types, and APPOINTMENT adds VISIT. Every key
	 * produced is an ImportDataType that importData handles.
	 */
	@Override
	public Map<ImportDataType, byte[]> exportData(Authentication auth, List<ImportDataType> dataTypes, final HttpServletResponse response, String password, Person person, String eventlogsFrom, UserGroup adminGroup) {
		// The customer comes from the authenticated caller, not from the person or adminGroup
		// arguments.
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		// Page zero with the largest int size, so paged queries return all their rows in one page.
		PageRequest pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
		Set<Person> adminGroupMembers = new HashSet<Person>();
		// Members are loaded once and reused by every branch that scopes to the admin group.
		if (adminGroup != null) {
			adminGroupMembers = userGroupService.getGroupMembers(customer, adminGroup);			
		}
		// A LinkedHashMap keeps entries in the order of the branches below, such as DESIGNATION
		// before PERSON, whatever order dataTypes lists.
		Map<ImportDataType, byte[]> importDataTypeToDataMap = new LinkedHashMap<>();
		// Designations are exported for the whole customer even when a person or admin group
		// narrows the rest.
		if (dataTypes.contains(ImportDataType.PERSON)) {
			LOGGER.info("Exporting Designation");
			
			List<Designation> designations = designationRepository.findByCustomer(customer);			
			// A null list skips the designation entry; an empty list is still written.
			if (designations != null) {
				Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
				dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("designationName", "description")));
				byte[] designationData = writeMultiple(response, customer, designations, dataTypeToFieldsMap, ImportDataType.DESIGNATION, password);
				if (designationData != null) {
					importDataTypeToDataMap.put(ImportDataType.DESIGNATION, designationData);	
				}
			}
		
			LOGGER.info("Exporting Employees");
	
			// A single person wins over the admin group, which wins over all employees of the
			// customer.
			List<Person> persons = new ArrayList<>();
			if (person != null) {
				persons.add(person);
			} else if (adminGroup != null) {
				persons.addAll(adminGroupMembers);
			} else {
				// The unscoped case lists every EMPLOYEE through filterBy with all filters null,
				// in the single large page.
				persons.addAll(personService.filterBy(customer, null, null, null, null, null, false, Person.PersonType.EMPLOYEE, pageRequest).getData());	
			}				
			
			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
			dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("firstName", "lastName", "employeeCode", "email", "primaryTelephone", "address1", "address2", "city", "country", "stateProvinceRegion", "zipOrPostalCode", 
					"barCode", "rfid", "systemId")));
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Collections.singletonList("createdAt")));
			// Writes each person's designation name under the header designationName.
			dataTypeToFieldsMap.put(DataType.DESIGNATION, new LinkedHashSet<>(Collections.singletonList("designationName")));
			
			byte[] personData = writeMultiple(response, customer, persons, dataTypeToFieldsMap, ImportDataType.PERSON, password);
			if (personData != null) {
				importDataTypeToDataMap.put(ImportDataType.PERSON, personData);	
			}			
		}
		// Visitors use the person columns without designation. With adminGroup set, the admin
		// group members are written here too, whatever their type.
		if (dataTypes.contains(ImportDataType.VISITOR)) {
			LOGGER.info("Exporting Visitors");
	
			List<Person> persons = new ArrayList<>();
			if (person != null) {
				persons.add(person);
			} else if (adminGroup != null) {
				persons.addAll(adminGroupMembers);
			} else {
				persons.addAll(personService.filterBy(customer, null, null, null, null, null, false, Person.PersonType.VISITOR, pageRequest).getData());	
			}				
			
			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
			dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("firstName", "lastName", "employeeCode", "email", "primaryTelephone", "address1", "address2", "city", "country", "stateProvinceRegion", "zipOrPostalCode", 
					"barCode", "rfid", "systemId")));
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Collections.singletonList("createdAt")));
			
			byte[] personData = writeMultiple(response, customer, persons, dataTypeToFieldsMap, ImportDataType.VISITOR, password);
			if (personData != null) {
				importDataTypeToDataMap.put(ImportDataType.VISITOR, personData);	
			}			
		}
		if (dataTypes.contains(ImportDataType.USER_GROUP)) {
			LOGGER.info("Exporting Employee Groups");

			List<UserGroup> groups = new ArrayList<>();
			// For one person, the groups that person belongs to; for an admin group, only that
			// group; otherwise every group of the customer.
			if (person != null) {
				groups.addAll(new ArrayList<>(userGroupService.getMembershipGroups(customer, person)));
			} else if (adminGroup != null) {
				groups.add(adminGroup);
			} else {
				groups.addAll(userGroupService.getUserGroups(customer));	
			}	
			
			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
			dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("groupCode", "description")));
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Collections.singletonList("createdAt")));
			// The manager is written as an employee code, or an empty cell when a group has none.
			dataTypeToFieldsMap.put(DataType.GROUP_MANAGER, new LinkedHashSet<>(Collections.singletonList("manager")));
			
			byte[] groupData = writeMultiple(response, customer, groups, dataTypeToFieldsMap, ImportDataType.USER_GROUP, password);
			if (groupData != null) {
				importDataTypeToDataMap.put(ImportDataType.USER_GROUP, groupData);	
			}			
		}
		if (dataTypes.contains(ImportDataType.TASK)) {
			LOGGER.info("Exporting Tasks");
	
			List<Task> tasks;
			// Tasks have no group scope, so an admin group export writes an empty task list; a
			// person alone does not narrow them.
			if (adminGroup != null) {
				tasks = new ArrayList<>();
			} else {
				tasks = taskService.getAllTasksForCustomer(customer);
			}			

			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
			dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("name", "description")));
			// Times stored in seconds are formatted by DateUtil, except -1, which is written
			// unchanged.
			dataTypeToFieldsMap.put(DataType.TIME_IN_SECONDS, new LinkedHashSet<>(Arrays.asList("startTimeSeconds", "checkinStart", "checkinEnd", 
					"endTimeSeconds", "checkoutStart", "checkoutEnd", "workHours", "otStart", "otEnd")));
			dataTypeToFieldsMap.put(DataType.BOOLEAN, new LinkedHashSet<>(Arrays.asList("restrictCheckin", "restrictCheckout", "restrictOT", 
					"limitOT")));
			dataTypeToFieldsMap.put(DataType.LONG, new LinkedHashSet<>(Collections.singletonList("maxOT")));
			
			byte[] taskData = writeMultiple(response, customer, tasks, dataTypeToFieldsMap, ImportDataType.TASK, password);
			if (taskData != null) {
				importDataTypeToDataMap.put(ImportDataType.TASK, taskData);	
			}
		}
		if (dataTypes.contains(ImportDataType.ROSTER)) {
			LOGGER.info("Exporting Employee Rosters");
	
			List<Roster> rosters;
			// As with tasks, an admin group export writes an empty roster list, and a person alone
			// does not narrow rosters.
			if (adminGroup != null) {
				rosters = new ArrayList<>();
			} else {
				rosters = taskService.getAllRosters(customer, null, null, pageRequest).getData();
			}
			
			if (rosters != null) {
				Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
				dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Collections.singletonList("rosterName")));
				dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("startDate", "endDate",  "deletedDate", "createdAt")));
				dataTypeToFieldsMap.put(DataType.ROSTER_TYPE, new LinkedHashSet<>(Collections.singletonList("rosterType")));
				dataTypeToFieldsMap.put(DataType.INTEGER, new LinkedHashSet<>(Collections.singletonList("repetition")));
				
				byte[] rosterData = writeMultiple(response, customer, rosters, dataTypeToFieldsMap, ImportDataType.ROSTER, password);
				if (rosterData != null) {
					importDataTypeToDataMap.put(ImportDataType.ROSTER, rosterData);	
				}
			}
		}
		if (dataTypes.contains(ImportDataType.VISIT_ROSTER)) {
			LOGGER.info("Exporting Visit Rosters");
	
			List<Roster> rosters;
			if (adminGroup != null) {
				rosters = new ArrayList<>();
			} else {
				// Visit rosters are the ones whose creator is VISIT_JOB.
				rosters = taskService.getAllRosters(customer, null, Roster.RosterCreator.VISIT_JOB, pageRequest).getData();
			}
			
			if (rosters != null) {
				Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
				dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Collections.singletonList("rosterName")));
				dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("startDate", "endDate",  "deletedDate", "createdAt")));
				dataTypeToFieldsMap.put(DataType.ROSTER_TYPE, new LinkedHashSet<>(Collections.singletonList("rosterType")));
				dataTypeToFieldsMap.put(DataType.INTEGER, new LinkedHashSet<>(Collections.singletonList("repetition")));
				
				byte[] rosterData = writeMultiple(response, customer, rosters, dataTypeToFieldsMap, ImportDataType.VISIT_ROSTER, password);
				if (rosterData != null) {
					importDataTypeToDataMap.put(ImportDataType.VISIT_ROSTER, rosterData);	
				}
			}
		}
		if (dataTypes.contains(ImportDataType.HOLIDAY)) {
			LOGGER.info("Exporting Holidays");

			// Configurations are not scoped and are written only when the customer has at least
			// one; they go under HOLIDAY_CONFIGURATION, ahead of the holidays that refer to them.
			List<HolidayConfiguration> holidayConfigurations = taskService.getHolidayConfigurations(customer);
			if (!holidayConfigurations.isEmpty()) {
				Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
				dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("description", "systemId")));
				dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("createdAt", "startDate", "endDate")));
				dataTypeToFieldsMap.put(DataType.BOOLEAN, new LinkedHashSet<>(Collections.singletonList("deleted")));
				dataTypeToFieldsMap.put(DataType.INTEGER, new LinkedHashSet<>(Arrays.asList("day", "month")));
				dataTypeToFieldsMap.put(DataType.RECURRING_TYPE, new LinkedHashSet<>(Collections.singletonList("recurringType")));
				
				byte[] holidayConfigurationData = writeMultiple(response, customer, holidayConfigurations, dataTypeToFieldsMap, ImportDataType.HOLIDAY_CONFIGURATION, password);
				if (holidayConfigurationData != null) {
					importDataTypeToDataMap.put(ImportDataType.HOLIDAY_CONFIGURATION, holidayConfigurationData);	
				}
			}

			List<Holiday> holidays;
			// Holidays are empty for an admin group export and complete otherwise.
			if (adminGroup != null) {
				holidays = new ArrayList<>();
			} else {
				holidays = taskService.getHolidays(customer);
			}			

			if (holidays != null) {
				Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();	
				dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Collections.singletonList("description")));
				dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("date", "createdAt")));
				// Each holiday names its configuration by systemId under the header
				// holidayConfiguration.
				dataTypeToFieldsMap.put(DataType.HOLIDAY_CONFIGURATION, new LinkedHashSet<>(Collections.singletonList("holidayConfiguration")));
				
				byte[] holidayData = writeMultiple(response, customer, holidays, dataTypeToFieldsMap, ImportDataType.HOLIDAY, password);
				if (holidayData != null) {
					importDataTypeToDataMap.put(ImportDataType.HOLIDAY, holidayData);	
				}
			}
		}
		if (dataTypes.contains(ImportDataType.LEAVE)) {
			LOGGER.info("Exporting Leaves");
			// Leave types come for the whole customer with true as the second argument, and are
			// written only when there is at least one.
			List<CustomerLeaveType> customerLeaveTypes = customerService.getCustomerLeaveTypes(customer, true);
			if (!customerLeaveTypes.isEmpty()) {
				Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
				dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("leaveType", "description")));
				dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("createdAt", "deletedDate")));
				dataTypeToFieldsMap.put(DataType.LONG, new LinkedHashSet<>(Collections.singletonList("entitlement")));
				
				byte[] customerLeaveTypeData = writeMultiple(response, customer, customerLeaveTypes, dataTypeToFieldsMap, ImportDataType.CUSTOMER_LEAVE_TYPE, password);
				if (customerLeaveTypeData != null) {
					importDataTypeToDataMap.put(ImportDataType.CUSTOMER_LEAVE_TYPE, customerLeaveTypeData);
				}
			}

			// Leaves for one person, for the admin group members, or for the whole customer.
			List<LeaveAndMission> leaves = new ArrayList<>();
			if (person != null) {
				leaves.addAll(new ArrayList<>(taskService.getLeavesForPerson(person)));
			}  else if (adminGroup != null) {
				leaves.addAll(taskService.getLeavesForMembers(adminGroupMembers));
			} else {
				leaves.addAll(taskService.getLeaves(customer));	
			}

			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();	
			dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("requestReason", "approveReason", "systemId")));
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("startDate", "endDate", "requestedStartDate", "requestedEndDate", "createdAt")));
			// Header leaveType; the value is the name of the leave's customerLeaveType.
			dataTypeToFieldsMap.put(DataType.LEAVE_TYPE, new LinkedHashSet<>(Collections.singletonList("leaveType")));
			// Header employeeCode; the value is the code of the leave's person.
			dataTypeToFieldsMap.put(DataType.PERSON, new LinkedHashSet<>(Collections.singletonList("employeeCode")));
			dataTypeToFieldsMap.put(DataType.APPROVAL_STATUS, new LinkedHashSet<>(Collections.singletonList("approvalStatus")));
			dataTypeToFieldsMap.put(DataType.LEAVE_POLICY, new LinkedHashSet<>(Collections.singletonList("leavePolicy")));			
			
			byte[] leaveData = writeMultiple(response, customer, leaves, dataTypeToFieldsMap, ImportDataType.LEAVE, password);
			if (leaveData != null) {
				importDataTypeToDataMap.put(ImportDataType.LEAVE, leaveData);	
			}


			List<ExcludedLeaveDay> excludedLeaveDays = new ArrayList<>();
			if (person != null) {
				excludedLeaveDays.addAll(new ArrayList<>(taskService.getExcludedLeaveDaysForPerson(person)));
			} else if (adminGroup != null) {
				excludedLeaveDays.addAll(taskService.getExcludedLeaveDaysForMembers(adminGroupMembers));
			} else {
				excludedLeaveDays.addAll(taskService.getExcludedLeaveDays(customer));	
			}

			// The map is replaced, not cleared, before reuse, so the leave columns do not carry
			// over into the excluded day export.
			dataTypeToFieldsMap = new LinkedHashMap<>();
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("createdAt", "date")));
			dataTypeToFieldsMap.put(DataType.EXCLUDE_TYPE, new LinkedHashSet<>(Collections.singletonList("excludeType")));
			// Each excluded day names its leave by systemId, matching the systemId column of the
			// leave export.
			dataTypeToFieldsMap.put(DataType.LEAVE_AND_MISSION, new LinkedHashSet<>(Collections.singletonList("leave")));
			
			byte[] excludedLeaveDayData = writeMultiple(response, customer, excludedLeaveDays, dataTypeToFieldsMap, ImportDataType.EXCLUDED_LEAVE_DAY, password);
			if (excludedLeaveDayData != null) {
				importDataTypeToDataMap.put(ImportDataType.EXCLUDED_LEAVE_DAY, excludedLeaveDayData);
			}

			List<PersonLeaveEntitlement> leaveEntitlements = new ArrayList<>();
			if (person != null) {
				// For a single person, the person's own customer is passed in place of the
				// caller's customer.
				leaveEntitlements.addAll(new ArrayList<>(taskService.getLeaveEntitlements(person.getCustomer(), person)));
			} else if (adminGroup != null) {
				leaveEntitlements.addAll(taskService.getLeaveEntitlementsForMembers(adminGroupMembers));
			} else {
				leaveEntitlements.addAll(taskService.getLeaveEntitlements(customer));	
			}

			dataTypeToFieldsMap = new LinkedHashMap<>();
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Collections.singletonList("createdAt")));
			dataTypeToFieldsMap.put(DataType.LEAVE_TYPE, new LinkedHashSet<>(Collections.singletonList("customerLeaveType")));
			dataTypeToFieldsMap.put(DataType.PERSON, new LinkedHashSet<>(Collections.singletonList("employeeCode")));
			dataTypeToFieldsMap.put(DataType.LONG, new LinkedHashSet<>(Collections.singletonList("entitlement")));
			
			byte[] leaveEntitlementData = writeMultiple(response, customer, leaveEntitlements, dataTypeToFieldsMap, ImportDataType.PERSON_LEAVE_ENTITLEMENT, password);
			if (leaveEntitlementData != null) {
				importDataTypeToDataMap.put(ImportDataType.PERSON_LEAVE_ENTITLEMENT, leaveEntitlementData);
			}
		}
		if (dataTypes.contains(ImportDataType.ROSTER_ITEM)) {
			LOGGER.info("Exporting Employee Roster Items");
			
			List<RosterItem> rosterItems = new ArrayList<>();
			if (person != null) {
				rosterItems.addAll(taskService.getAllRosterItemsOfEmployee(customer, person));
			} else if (adminGroup != null) {
				rosterItems.addAll(taskService.getAllRosterItems(adminGroup, null, null, null, null));
			} else {
				rosterItems.addAll(taskService.getAllRosterItems(customer, null));	
			}

			// Roster items are written only when there is at least one, while the person groups
			// below are written even when empty.
			if (!rosterItems.isEmpty()) {
				Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
				dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Collections.singletonList("systemId")));
				dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("createdAt", "deletedDate", "startDate", "endDate")));
				dataTypeToFieldsMap.put(DataType.INTEGER, new LinkedHashSet<>(Collections.singletonList("dayNumber")));
				dataTypeToFieldsMap.put(DataType.ROSTER, new LinkedHashSet<>(Collections.singletonList("rosterName")));
				dataTypeToFieldsMap.put(DataType.TASK, new LinkedHashSet<>(Collections.singletonList("name")));
				
				byte[] rosterItemData = writeMultiple(response, customer, rosterItems, dataTypeToFieldsMap, ImportDataType.ROSTER_ITEM, password);
				if (rosterItemData != null) {
					importDataTypeToDataMap.put(ImportDataType.ROSTER_ITEM, rosterItemData);	
				}
			}

			List<RosterItemPersonGroup> rosterItemPersonGroups;
			if (person != null) {
				// Person groups for one person, for the admin group, or for every roster item of
				// the customer.
				rosterItemPersonGroups = new ArrayList<>(taskService.getAllRosterItemPersonGroups(customer, person, null));
			} else if (adminGroup != null) {
				rosterItemPersonGroups = new ArrayList<>(taskService.getAllRosterItemPersonGroups(customer, adminGroup, null));
			} else {
				rosterItemPersonGroups = new ArrayList<>(taskService.getAllRosterItemPersonGroups(customer, null));	
			}			

			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();	
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Collections.singletonList("createdAt")));
			// Assigned users and groups write empty cells when absent, so each row keeps all four
			// columns.
			dataTypeToFieldsMap.put(DataType.ASSIGNED_USER, new LinkedHashSet<>(Collections.singletonList("assignedUser")));
			dataTypeToFieldsMap.put(DataType.ASSIGNED_GROUP, new LinkedHashSet<>(Collections.singletonList("assignedGroup")));
			dataTypeToFieldsMap.put(DataType.ROSTER_ITEM, new LinkedHashSet<>(Collections.singletonList("rosterItem")));
			
			byte[] rosterItemPersonGroupData = writeMultiple(response, customer, rosterItemPersonGroups, dataTypeToFieldsMap, ImportDataType.ROSTERITEM_PERSON_GROUP, password);
			if (rosterItemPersonGroupData != null) {
				importDataTypeToDataMap.put(ImportDataType.ROSTERITEM_PERSON_GROUP, rosterItemPersonGroupData);	
			}
		}
		if (dataTypes.contains(ImportDataType.VISIT_ROSTER_ITEM)) {
			LOGGER.info("Exporting Visitor Roster Items");

			// Visit roster items are not narrowed by person or admin group.
			List<RosterItem> rosterItems = new ArrayList<>(taskService.getAllRosterItems(customer, Roster.RosterCreator.VISIT_JOB));
			if (!rosterItems.isEmpty()) {
				Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
				dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Collections.singletonList("systemId")));
				dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("createdAt", "deletedDate", "startDate", "endDate")));
				dataTypeToFieldsMap.put(DataType.INTEGER, new LinkedHashSet<>(Collections.singletonList("dayNumber")));
				dataTypeToFieldsMap.put(DataType.ROSTER, new LinkedHashSet<>(Collections.singletonList("rosterName")));
				dataTypeToFieldsMap.put(DataType.TASK, new LinkedHashSet<>(Collections.singletonList("name")));
				
				byte[] rosterItemData = writeMultiple(response, customer, rosterItems, dataTypeToFieldsMap, ImportDataType.VISIT_ROSTER_ITEM, password);
				if (rosterItemData != null) {
					importDataTypeToDataMap.put(ImportDataType.VISIT_ROSTER_ITEM, rosterItemData);	
				}
			}

			List<RosterItemPersonGroup> rosterItemPersonGroups = taskService.getAllRosterItemPersonGroups(customer, Roster.RosterCreator.VISIT_JOB);
			// A null result skips the visit person group entry; an empty list is still written.
			if (rosterItemPersonGroups != null) {
				Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();
				dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Collections.singletonList("createdAt")));
				dataTypeToFieldsMap.put(DataType.ASSIGNED_USER, new LinkedHashSet<>(Collections.singletonList("assignedUser")));
				dataTypeToFieldsMap.put(DataType.ASSIGNED_GROUP, new LinkedHashSet<>(Collections.singletonList("assignedGroup")));
				dataTypeToFieldsMap.put(DataType.ROSTER_ITEM, new LinkedHashSet<>(Collections.singletonList("rosterItem")));
				
				byte[] rosterItemPersonGroupData = writeMultiple(response, customer, rosterItemPersonGroups, dataTypeToFieldsMap, ImportDataType.VISIT_ROSTERITEM_PERSON_GROUP, password);
				if (rosterItemPersonGroupData != null) {
					importDataTypeToDataMap.put(ImportDataType.VISIT_ROSTERITEM_PERSON_GROUP, rosterItemPersonGroupData);	
				}
			}
		}
		if (dataTypes.contains(ImportDataType.MEMBERSHIP)) {
			LOGGER.info("Exporting Employee Group Memberships");
					
			// Memberships of one person, of the admin group, or all active memberships of the
			// customer.
			List<UserGroupMembership> memberships = new ArrayList<>();
			if (person != null) {
				memberships.addAll(userGroupService.getMembershipsForPerson(customer, person));
			} else if (adminGroup != null) {
				memberships.addAll(userGroupService.getMembershipsForGroup(customer, adminGroup));
			} else {
				memberships.addAll(taskService.getAllActiveMemberships(customer));	
			}	

			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();		
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("startDate", "endDate", "createdAt")));
			// Header groupCode; the value is the group code of the membership's assignedGroup.
			dataTypeToFieldsMap.put(DataType.ASSIGNED_GROUP, new LinkedHashSet<>(Collections.singletonList("groupCode")));
			dataTypeToFieldsMap.put(DataType.MEMBER, new LinkedHashSet<>(Collections.singletonList("employeeCode")));
			
			byte[] membershipData = writeMultiple(response, customer, memberships, dataTypeToFieldsMap, ImportDataType.MEMBERSHIP, password);
			if (membershipData != null) {
				importDataTypeToDataMap.put(ImportDataType.MEMBERSHIP, membershipData);
			}
		}
		if (dataTypes.contains(ImportDataType.GROUP_ADMIN)) {
			LOGGER.info("Exporting Employee Group Admins");
					
			List<AdminGroup> admins = new ArrayList<>();
			if (person != null) {
				admins.addAll(userGroupService.getAdminGroupsForPerson(customer, person));
			} else if (adminGroup != null) {
				admins.addAll(userGroupService.getAdminGroupsForGroup(customer, adminGroup));
			} else {
				admins.addAll(userGroupService.getGroupAdmins(customer));	
			}	

			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();
			// Header order is readWrite, groupCode, employeeCode, matching the BOOLEAN,
			// ADMIN_GROUP, ADMIN_PERSON block order.
			dataTypeToFieldsMap.put(DataType.BOOLEAN, new LinkedHashSet<>(Collections.singletonList("readWrite")));
			dataTypeToFieldsMap.put(DataType.ADMIN_GROUP, new LinkedHashSet<>(Collections.singletonList("groupCode")));
			dataTypeToFieldsMap.put(DataType.ADMIN_PERSON, new LinkedHashSet<>(Collections.singletonList("employeeCode")));
			
			byte[] adminData = writeMultiple(response, customer, admins, dataTypeToFieldsMap, ImportDataType.GROUP_ADMIN, password);
			if (adminData != null) {
				importDataTypeToDataMap.put(ImportDataType.GROUP_ADMIN, adminData);
			}
		}
		LOGGER.info("Exporting Person Location restrictions");

		// Restrictions for one person, for the admin group members, or for every user of the
		// customer.
		if (dataTypes.contains(ImportDataType.LOCATION_RESTRICTION_PERSON)) {
			List<RestrictedLocation> restrictedLocationsUser = new ArrayList<>();
			if (person != null) {
				restrictedLocationsUser.addAll(locationService.getLocationsForPerson(person));
			} else if (adminGroup != null) {
				restrictedLocationsUser.addAll(locationService.getRestrictedLocationsForPeople(adminGroupMembers));
			} else {
				restrictedLocationsUser.addAll(locationService.getRestrictedLocationsForUsers(customer));
			}

			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
			dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("name", "description", "address")));
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Collections.singletonList("createdAt")));
			dataTypeToFieldsMap.put(DataType.BOOLEAN, new LinkedHashSet<>(Collections.singletonList("allowBypass")));
			// Here the field itself names the property, so the employeeCode property of each
			// restriction is read as a Person and written as its code.
			dataTypeToFieldsMap.put(DataType.ASSIGNED_USER, new LinkedHashSet<>(Collections.singletonList("employeeCode")));
			// The header is groupCode but the value is read from assignedGroup.
			dataTypeToFieldsMap.put(DataType.ASSIGNED_GROUP, new LinkedHashSet<>(Collections.singletonList("groupCode")));
			dataTypeToFieldsMap.put(DataType.LONG, new LinkedHashSet<>(Collections.singletonList("radius")));
			dataTypeToFieldsMap.put(DataType.DOUBLE, new LinkedHashSet<>(Arrays.asList("latitude", "longitude")));
			
			byte[] userRestrictionData = writeMultiple(response, customer, restrictedLocationsUser, dataTypeToFieldsMap, ImportDataType.LOCATION_RESTRICTION_PERSON, password);
			if (userRestrictionData != null) {
				importDataTypeToDataMap.put(ImportDataType.LOCATION_RESTRICTION_PERSON, userRestrictionData);
			}
		}
		LOGGER.info("Exporting Group Location restrictions");

		if (dataTypes.contains(ImportDataType.LOCATION_RESTRICTION_USERGROUP)) {
			List<RestrictedLocation> restrictedLocationsGroup = new ArrayList<>();
			// Group restrictions are left empty when a single person is exported, so that case
			// writes a file without rows.
			if (person == null) {
				if (adminGroup != null) {
					restrictedLocationsGroup.addAll(locationService.getAllLocations(adminGroup, customer));
				} else {
					restrictedLocationsGroup.addAll(locationService.getAllGroupLocations(customer));
				}
			}			

			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();			
			dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("name", "description", "address")));
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Collections.singletonList("createdAt")));
			dataTypeToFieldsMap.put(DataType.BOOLEAN, new LinkedHashSet<>(Collections.singletonList("allowBypass")));
			dataTypeToFieldsMap.put(DataType.ASSIGNED_USER, new LinkedHashSet<>(Collections.singletonList("employeeCode")));
			dataTypeToFieldsMap.put(DataType.ASSIGNED_GROUP, new LinkedHashSet<>(Collections.singletonList("groupCode")));
			dataTypeToFieldsMap.put(DataType.LONG, new LinkedHashSet<>(Collections.singletonList("radius")));
			dataTypeToFieldsMap.put(DataType.DOUBLE, new LinkedHashSet<>(Arrays.asList("latitude", "longitude")));
			
			byte[] groupRestrictionData = writeMultiple(response, customer, restrictedLocationsGroup, dataTypeToFieldsMap, ImportDataType.LOCATION_RESTRICTION_USERGROUP, password);
			if (groupRestrictionData != null) {
				importDataTypeToDataMap.put(ImportDataType.LOCATION_RESTRICTION_USERGROUP, groupRestrictionData);
			}
		}
		
		if (dataTypes.contains(ImportDataType.APPOINTMENT)) {
			LOGGER.info("Exporting Visit appointments");
			// Defaults to the epoch, so without a from-date every visit and appointment is
			// exported.
			Date visitsFrom = new Date(0L);
			if (eventlogsFrom != null) {
				try {
					// Parsed with YMD_HMSS_FORMAT2; a parse failure is logged and keeps the epoch
					// default.
					visitsFrom = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, eventlogsFrom);
				} catch (ParseException e) {
					LOGGER.error("Invalid eventlogs from Date");
				}
			}
			// Visits are exported under VISIT with their systemId and the visitor's employee code.
			List<Visit> visits = new ArrayList<>(visitService.getVisits(visitsFrom, customer));
			
			Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();	
			dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Collections.singletonList("systemId")));
			// The visitor property is written as an employee code, or an empty cell when absent.
			dataTypeToFieldsMap.put(DataType.ASSIGNED_USER, new LinkedHashSet<>(Collections.singletonList("visitor")));
			
			byte[] visitData = writeMultiple(response, customer, visits, dataTypeToFieldsMap, ImportDataType.VISIT, password);
			if (visitData != null) {
				importDataTypeToDataMap.put(ImportDataType.VISIT, visitData);	
			}
			
			if (eventlogsFrom != null) {
				try {
					visitsFrom = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, eventlogsFrom);
				} catch (ParseException e) {
					LOGGER.error("Invalid eventlogs from Date");
				}
			}
			// Appointments use the same from-date as the visits.
			List<VisitAppointment> visitAppointments = new ArrayList<>(visitService.getVisitAppointments(visitsFrom, customer));
			
			dataTypeToFieldsMap = new LinkedHashMap<>();	
			dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Collections.singletonList("systemId")));
			dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("appointmentStart", "appointmentEnd")));
			dataTypeToFieldsMap.put(DataType.LONG, new LinkedHashSet<>(Collections.singletonList("timeZone")));
			// The attendant roster item, visit job and visit are written as systemId, job name and
			// systemId, in the block order ROSTER_ITEM, VISIT_SCENARIO, VISIT.
			dataTypeToFieldsMap.put(DataType.ROSTER_ITEM, new LinkedHashSet<>(Collections.singletonList("attendantRosterItem")));
			dataTypeToFieldsMap.put(DataType.VISIT_SCENARIO, new LinkedHashSet<>(Collections.singletonList("visitJob")));
			dataTypeToFieldsMap.put(DataType.VISIT, new LinkedHashSet<>(Collections.singletonList("visit")));
			
			byte[] visitAppointmentData = writeMultiple(response, customer, visitAppointments, dataTypeToFieldsMap, ImportDataType.APPOINTMENT, password);
			if (visitAppointmentData != null) {
				importDataTypeToDataMap.put(ImportDataType.APPOINTMENT, visitAppointmentData);	
			}
		}
		if (dataTypes.contains(ImportDataType.EVENTLOGS)) {
			LOGGER.info("Exporting Employee Attendance eventlogs");
			try {
				// Unlike the appointment export, the from-date here is parsed with the date-only
				// YMD_FORMAT.
				Date eventlogsAfter = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, eventlogsFrom);
				// The service narrows by admin group, person and EMPLOYEE type from the parsed
				// date.
				List<EventlogPairView> eventlogs = eventService.getEventlogPairViewsForCustomerPersonAndDate(customer, adminGroup, person, Person.PersonType.EMPLOYEE, eventlogsAfter);
				if (eventlogs != null) {
					Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();	
					dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("checkinLatitude", "checkinLongitude", "checkinAddress", "checkinDescription", 
							"checkoutLatitude", "checkoutLongitude", "checkoutAddress", "checkoutDescription", "employeeCode", "taskName", "checkinOrigin", "checkoutOrigin", "appointmentSystemId")));
					dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("checkinTime", "checkoutTime", "shiftStart", "otStart")));
					dataTypeToFieldsMap.put(DataType.BOOLEAN, new LinkedHashSet<>(Arrays.asList("otEnabled", "limitOT")));
					dataTypeToFieldsMap.put(DataType.LONG, new LinkedHashSet<>(Arrays.asList("checkinTimezone", "checkoutTimezone", "workHours", "maxOT", "shiftSpanSeconds", "otSpanSeconds")));
					byte[] eventlogData = writeMultiple(response, customer, eventlogs, dataTypeToFieldsMap, ImportDataType.EVENTLOGS, password);
					if (eventlogData != null) {
						importDataTypeToDataMap.put(ImportDataType.EVENTLOGS, eventlogData);	
					}
				}
			} catch (ParseException e) {
				// A bad date ends the whole export with an unchecked exception, so no map is
				// returned, not even the entries already built.
				throw new RuntimeException(e);
			}
		}
		if (dataTypes.contains(ImportDataType.VISIT_EVENTLOGS)) {
			LOGGER.info("Exporting Visitor Attendance eventlogs");
			try {
				Date eventlogsAfter = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, eventlogsFrom);
				// Same columns and date rule as the employee eventlogs, limited to VISITOR.
				List<EventlogPairView> eventlogs = eventService.getEventlogPairViewsForCustomerPersonAndDate(customer, adminGroup, person, Person.PersonType.VISITOR, eventlogsAfter);
				if (eventlogs != null) {
					Map<DataType,LinkedHashSet<String>> dataTypeToFieldsMap = new LinkedHashMap<>();	
					dataTypeToFieldsMap.put(DataType.STRING, new LinkedHashSet<>(Arrays.asList("checkinLatitude", "checkinLongitude", "checkinAddress", "checkinDescription", 
							"checkoutLatitude", "checkoutLongitude", "checkoutAddress", "checkoutDescription", "employeeCode", "taskName", "checkinOrigin", "checkoutOrigin", "appointmentSystemId")));
					dataTypeToFieldsMap.put(DataType.DATE, new LinkedHashSet<>(Arrays.asList("checkinTime", "checkoutTime", "shiftStart", "otStart")));
					dataTypeToFieldsMap.put(DataType.BOOLEAN, new LinkedHashSet<>(Arrays.asList("otEnabled", "limitOT")));
					dataTypeToFieldsMap.put(DataType.LONG, new LinkedHashSet<>(Arrays.asList("checkinTimezone", "checkoutTimezone", "workHours", "maxOT", "shiftSpanSeconds", "otSpanSeconds")));
					byte[] eventlogData = writeMultiple(response, customer, eventlogs, dataTypeToFieldsMap, ImportDataType.VISIT_EVENTLOGS, password);
					if (eventlogData != null) {
						importDataTypeToDataMap.put(ImportDataType.VISIT_EVENTLOGS, eventlogData);	
					}
				}
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
		// Holds only types that were requested or added as companions and whose CSV was written
		// without error.
		return importDataTypeToDataMap;
	} 
}
