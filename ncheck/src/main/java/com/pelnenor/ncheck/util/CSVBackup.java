/*
 * Reads a CSV stream whose first row names the columns and turns each later row into a new domain
 * entity of one chosen type. startDecode opens the reader and parser and picks a row converter by
 * matching the target class's simple name. startReadArray then creates the row iterator, and each
 * readNext call converts one row until it returns null. finishDecode closes the stream. Most
 * converters stamp the injected customer onto the entity, and all of them use it to scope the
 * PersonService, UserGroupService, TaskService and VisitService lookups that resolve related
 * records from codes or names in the row. The parser, reader, iterator and converter are instance
 * fields, so one instance handles one decode at a time.
 */
package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.ExcludedLeaveDay;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.expression.Resolver;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Implements JsonBackup's streaming decode calls for CSV input, so callers can drive it exactly as
 * they would the JSON reader: startDecode, startReadArray, readNext until null, then finishDecode.
 */
public class CSVBackup extends JsonBackup {

    private static final String TAG = CSVBackup.class.getSimpleName();
    /**
     * Tenant passed to every service lookup. It is set on each entity except ExcludedLeaveDay,
     * AdminGroup, EventlogPairView, Visit and VisitAppointment.
     */
    private final Customer customer;
    private final PersonService personService;
    private final UserGroupService userGroupService;
    private final TaskService taskService;
    private final VisitService visitService;
    /**
     * Per-decode state: startDecode sets the parser, reader, headers and converter, and
     * startReadArray sets the iterator; finishDecode only closes and clears the parser and reader.
     */
    private CSVParser csvParser;
    private BufferedReader bfReader;
    private Set<String> headers;
    /**
     * Chosen once per startDecode by getConvertible and reused for every row; null when the class
     * name matches no branch there.
     */
    private CSVConvertible<?> csvConvertible;
    /**
     * Created by startReadArray; readNext depends on it, so calling readNext before startReadArray
     * throws NullPointerException.
     */
    private Iterator<CSVRecord> csvRecordIterator;

    public CSVBackup(Customer customer, PersonService personService, UserGroupService userGroupService, TaskService taskService, VisitService visitService) {
        super();
        this.customer = customer;
        this.personService = personService;
        this.userGroupService = userGroupService;
        this.taskService = taskService;
        this.visitService = visitService;
    }

    @Override
    public <T> boolean startDecode(InputStream inputStream, Class<T> clazz) {
        try {
            // BOMInputStream with false removes a leading byte order mark so it does not end up
            // glued to the first header name; the bytes are then decoded as UTF-8.
            bfReader = new BufferedReader(new InputStreamReader(new BOMInputStream(inputStream, false), StandardCharsets.UTF_8));
            // The first record becomes the header, header lookups ignore case, values are trimmed
            // of surrounding whitespace, and blank header names are accepted instead of rejected.
            csvParser = new CSVParser(bfReader, CSVFormat.DEFAULT.withFirstRecordAsHeader().withIgnoreHeaderCase().withTrim().withAllowMissingColumnNames());
            // getConvertible never throws; an unsupported class yields null here while startDecode
            // still reports success.
            csvConvertible = getConvertible(clazz);
            headers = csvParser.getHeaderMap().keySet();

            return true;
        } catch (Exception e) {
            LoggerUtil.logError(TAG, "Failed to create csv parser", e);
        }
        return false;
    }

    @Override
    public boolean startReadArray() {
        csvRecordIterator = csvParser.iterator();
        return csvRecordIterator.hasNext();
    }

    @Override
    public <T> T readNext(Class<T> clazz) {
        if (csvRecordIterator.hasNext()) {
            CSVRecord record = csvRecordIterator.next();
            return (T) csvConvertible.parseFromCSV(record.toMap());
        }
        return null;
    }

    /**
     * Header names as read in startDecode; null if startDecode was not called or failed before
     * they were read.
     */
    public Set<String> getHeaders() {
        return headers;
    }

    /**
     * Uses the resolver of the shared BeanUtilsBean instance. For example "email" passes, while
     * "designation.name" (nested), "roles[0]" (indexed) and "attrs(key)" (mapped) are rejected, as
     * are null and empty names. This keeps BeanUtils from walking into related objects.
     */
    private static boolean isSimpleProperty(String name) {
        Resolver resolver = BeanUtilsBean.getInstance().getPropertyUtils().getResolver();
        return name != null && !name.isEmpty() && !resolver.hasNested(name) && !resolver.isIndexed(name) && !resolver.isMapped(name);
    }

    /**
     * Dispatches on the simple class name ignoring case, so the package does not matter. Each
     * branch returns a lambda that captures this instance's customer and services, and any lookups
     * run per row when the lambda is invoked. Many converters match columns by substring, so a
     * header such as "personFirstName" still reaches the first-name setter, while others read
     * fixed headers with get, which yields null for an absent column.
     */
    private <T> CSVConvertible<?> getConvertible(Class<T> clazz) {
        String className = clazz.getSimpleName();
        if (className.equalsIgnoreCase("Designation")) {
            // Columns are scanned in map order; if two headers both contain "designationName", the
            // later one wins.
            return p -> {
                Designation d = new Designation();
                for (Map.Entry<String, String> entries : p.entrySet()) {
                    if (entries.getKey().contains("designationName")) {
                        d.setDesignationName(entries.getValue());
                    } else if (entries.getKey().contains("description")) {
                        d.setDescription(entries.getValue());
                    }
                }
                d.setCustomer(customer);
                return d;
            };
        }
        if (className.equalsIgnoreCase("Person")) {
            return (Map<String, String> m) -> {
                Person p = new Person();
                // Each column has its own try, so a column that fails to convert is logged and the
                // loop continues with the remaining columns.
                for (Iterator<Map.Entry<String, String>> iterator = m.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, String> entries = iterator.next();
                    try {
                        // The substring tests run before the exact-name tests, so any header
                        // containing "firstName" or "lastName" is taken here and never reaches
                        // BeanUtils.
                        if (entries.getKey().contains("firstName")) {
                            p.setFirstName(entries.getValue());
                            LoggerUtil.log(TAG, "First name :" + entries.getValue());
                        } else if (entries.getKey().contains("lastName")) {
                            // The literal text "null" (in any case) is stored as an empty last
                            // name; the original value is still logged.
                            p.setLastName(entries.getValue().equalsIgnoreCase("null") ? "" : entries.getValue());
                            LoggerUtil.log(TAG, "Last name :" + entries.getValue());
                        } else if (entries.getKey().equals("createdAt")) {
                            // The value goes through Validator.getTruncatedString before it is
                            // parsed in the YMD_HMSS_FORMAT2 pattern; a ParseException is caught
                            // below and leaves createdAt unset.
                            p.setCreatedAt(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, Validator.getTruncatedString(entries.getValue())));
                        } else if (entries.getKey().equals("designationName")) {
                            // The designation is resolved by name within the customer, and
                            // whatever the service returns is set as is.
                            p.setDesignation(taskService.getDesignation(customer, entries.getValue()));
                        } else if (isSimpleProperty(entries.getKey())) {
                            // BeanUtils converts the text to the property's type. An empty cell
                            // becomes null rather than an empty string, so for example a blank
                            // "email" column clears that property. BeanUtils.setProperty skips
                            // names the bean has no writable property for.
                            BeanUtils.setProperty(p, entries.getKey(), entries.getValue().isEmpty() ? null : entries.getValue());
                            LoggerUtil.log(TAG, "" + entries.getKey() + ":" + entries.getValue());
                        } else {
                            // Nested, indexed, mapped or blank header names are logged and skipped
                            // rather than set.
                            LoggerUtil.logWarn(TAG, "Ignoring column:\t" + entries.getKey());
                        }
                    } catch (IllegalAccessException | InvocationTargetException | ParseException e) {
                        LoggerUtil.logError(TAG, "Failed to set the property for person", e);
                    }
                }
                // Set after the loop, so this value replaces anything a column may have written
                // into the customer property.
                p.setCustomer(customer);
                return p;
            };
        }
        if (className.equalsIgnoreCase("UserGroup")) {
            return (Map<String, String> g) -> {
                UserGroup ug = new UserGroup();
                for (Iterator<Map.Entry<String, String>> iterator = g.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, String> entries = iterator.next();
                    try {
                        // Same column scheme as Person, but empty values go to BeanUtils as empty
                        // strings instead of null.
                        if (entries.getKey().contains("groupCode")) {
                            ug.setGroupCode(entries.getValue());
                        } else if (entries.getKey().contains("description")) {
                            ug.setDescription(entries.getValue());
                        } else if (entries.getKey().equals("createdAt")) {
                            ug.setCreatedAt(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, Validator.getTruncatedString(entries.getValue())));
                        } else if (entries.getKey().equals("manager")) {
                            // The manager column holds an employee code. A blank code clears the
                            // manager, and a code with no matching person only logs a warning,
                            // leaving the manager unset on the new group.
                            String managerEmpCode = Validator.getTruncatedString(entries.getValue());
                            if (managerEmpCode != null && !managerEmpCode.isEmpty()) {
                                Person manager = personService.getPerson(managerEmpCode, customer, false);
                                if (manager != null) {
                                    ug.setManager(manager);
                                } else {
                                    LoggerUtil.logWarn(TAG, "Manager Doesn't exists:\t" + managerEmpCode);
                                }
                            } else {
                                ug.setManager(null);
                            }
                        } 
                        else if (isSimpleProperty(entries.getKey())) {
                            BeanUtils.setProperty(ug, entries.getKey(), entries.getValue());
                        } else {
                            LoggerUtil.logWarn(TAG, "Ignoring column:\t" + entries.getKey());
                        }
                    } catch (IllegalAccessException | InvocationTargetException | ParseException e) {
                        LoggerUtil.logError(TAG, "Failed to set the property for user group", e);
                    }
                }
                ug.setCustomer(customer);
                return ug;
            };
        }
        if (className.equalsIgnoreCase("Task")) {
            return (Map<String, String> t) -> {
                Task task = new Task();
                for (Map.Entry<String, String> entries : t.entrySet()) {
                    // Any header containing "name" sets the task name; the remaining fields below
                    // use exact header names.
                    if (entries.getKey().contains("name")) {
                        task.setName(entries.getValue());
                    }
                }
                task.setDescription(t.get("description"));
                // All the time fields share one try, so the first failure is logged and skips that
                // field and every later one in the block. For example, a bad checkinEnd leaves
                // endTimeSeconds through maxOT unset.
                try {
                    task.setStartTimeSeconds(DateUtil.getTimeInSeconds(t.get("startTimeSeconds")));
                    task.setCheckinStart(DateUtil.getTimeInSeconds(t.get("checkinStart")));
                    task.setCheckinEnd(DateUtil.getTimeInSeconds(t.get("checkinEnd")));
                    task.setEndTimeSeconds(DateUtil.getTimeInSeconds(t.get("endTimeSeconds")));
                    task.setCheckoutStart(DateUtil.getTimeInSeconds(t.get("checkoutStart")));
                    task.setCheckoutEnd(DateUtil.getTimeInSeconds(t.get("checkoutEnd")));
                    task.setWorkHours(DateUtil.getTimeInSeconds(t.get("workHours")));
                    task.setOtStart(DateUtil.getTimeInSeconds(t.get("otStart")));
                    task.setOtEnd(DateUtil.getTimeInSeconds(t.get("otEnd")));
                    // "null" in any case or an empty cell gives no limit; otherwise the text is
                    // parsed, so "120" becomes 120. A missing maxOT column throws
                    // NullPointerException, which the catch above absorbs.
                    task.setMaxOT(t.get("maxOT").equalsIgnoreCase("null") || t.get("maxOT").isEmpty() ? null : Long.valueOf(t.get("maxOT")));
                } catch (Exception e) {
                    LoggerUtil.logError(TAG, "Error while parsing time string", e);
                }
                // Boolean.valueOf is true only for "true" in any case; any other text, or a
                // missing column, gives false.
                task.setRestrictCheckin(Boolean.valueOf(t.get("restrictCheckin")));
                task.setRestrictCheckout(Boolean.valueOf(t.get("restrictCheckout")));
                task.setRestrictOT(Boolean.valueOf(t.get("restrictOT")));
                task.setLimitOT(Boolean.valueOf(t.get("limitOT")));
                task.setCustomer(customer);
                return task;
            };
        }
        if (className.equalsIgnoreCase("Roster")) {
            return (Map<String, String> r) -> {
                Roster roster = new Roster();
                for (Map.Entry<String, String> entries : r.entrySet()) {
                    if (entries.getKey().contains("rosterName")) {
                        roster.setRosterName(entries.getValue());
                    }
                }
                // The three dates share one try, so a bad startDate also leaves endDate and
                // deletedDate unset.
                try {
                    roster.setStartDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, r.get("startDate")));
                    roster.setEndDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, r.get("endDate")));
                    roster.setDeletedDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, r.get("deletedDate")));
                } catch (Exception e) {
                    LoggerUtil.logError(TAG, "Error while parsing date string", e);
                }
                // These conversions sit outside any try. A missing or unknown rosterType, or a
                // non-numeric repetition, throws out of the lambda and so out of readNext.
                roster.setRosterType(RosterType.valueOf(r.get("rosterType")));
                roster.setRepetition(Integer.valueOf(r.get("repetition")));
                roster.setCustomer(customer);
                return roster;
            };
        }
        if (className.equalsIgnoreCase("HolidayConfiguration")) {
            return (Map<String, String> hc) -> {
                HolidayConfiguration holidayConfiguration = new HolidayConfiguration();
                try {
                    // Every column is checked against every key with separate ifs rather than
                    // else-if, so one header can feed more than one setter.
                    for (Map.Entry<String, String> entries : hc.entrySet()) {
                        if (entries.getKey().contains("recurringType")) {
                            // Failures from the enum lookup or from Integer.valueOf below reach
                            // the outer catch, which ends the loop and leaves any columns not yet
                            // visited unapplied.
                            holidayConfiguration.setRecurringType(HolidayConfiguration.RecurringType.valueOf(entries.getValue()));
                        }
                        if (entries.getKey().contains("description")) {
                            holidayConfiguration.setDescription(entries.getValue());
                        }
                        if (entries.getKey().contains("day")) {
                            holidayConfiguration.setDay(Integer.valueOf(entries.getValue()));
                        }
                        if (entries.getKey().contains("month")) {
                            holidayConfiguration.setMonth(Integer.valueOf(entries.getValue()));
                        }
                        if (entries.getKey().contains("systemId")) {
                            holidayConfiguration.setSystemId(String.valueOf(entries.getValue()));
                        }
                        // Date failures are caught per column, so the loop goes on to the
                        // remaining columns.
                        if (entries.getKey().contains("startDate")) {
                            try {
                                holidayConfiguration.setStartDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, entries.getValue()));
                            } catch (Exception e) {
                                LoggerUtil.logError(TAG, "Error while parsing date string", e);
                            }
                        }
                        if (entries.getKey().contains("endDate")) {
                            try {
                                holidayConfiguration.setEndDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, entries.getValue()));
                            } catch (Exception e) {
                                LoggerUtil.logError(TAG, "Error while parsing date string", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.logError(TAG, "Error while parsing date string", e);
                }
                holidayConfiguration.setCustomer(customer);
                // Every imported configuration is stored as not deleted; no column is read for
                // that flag.
                holidayConfiguration.setDeleted(false);
                return holidayConfiguration;
            };
        }
        if (className.equalsIgnoreCase("Holiday")) {
            return (Map<String, String> h) -> {
                Holiday holiday = new Holiday();
                for (Map.Entry<String, String> entries : h.entrySet()) {
                    if (entries.getKey().contains("description")) {
                        holiday.setDescription(entries.getValue());
                    }
                }
                // A bad or missing date is logged and leaves the date unset; the rest of the row
                // is still applied.
                try {
                    holiday.setDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, h.get("date")));
                } catch (Exception e) {
                    LoggerUtil.logError(TAG, "Error while parsing date string", e);
                }
                // String.valueOf turns an absent column into the text "null" rather than null
                // before the recurring-holiday lookup.
                holiday.setHolidayConfiguration(taskService.getRecurringHoliday(customer, String.valueOf(h.get("holidayConfiguration"))));
                holiday.setCustomer(customer);
                return holiday;
            };
        }
        if (className.equalsIgnoreCase("CustomerLeaveType")) {
            return (Map<String, String> clt) -> {
                CustomerLeaveType customerLeaveType = new CustomerLeaveType();
                // The description loop and the three conversions after it share one try, so a bad
                // createdAt also skips deletedDate and entitlement; leaveType and description set
                // in the loop are kept.
                try {
                    for (Map.Entry<String, String> entries : clt.entrySet()) {
                        if (entries.getKey().contains("leaveType")) {
                            customerLeaveType.setLeaveType(entries.getValue());
                        }
                        if (entries.getKey().contains("description")) {
                            customerLeaveType.setDescription(entries.getValue());
                        }
                    }
                    customerLeaveType.setCreatedAt(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, clt.get("createdAt")));
                    customerLeaveType.setDeletedDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, clt.get("deletedDate")));
                    customerLeaveType.setEntitlement(Long.valueOf(clt.get("entitlement")));
                } catch (Exception e) {
                    LoggerUtil.logError(TAG, "Error while parsing date string", e);
                }
                customerLeaveType.setCustomer(customer);
                return customerLeaveType;
            };
        }
        if (className.equalsIgnoreCase("LeaveAndMission")) {
            return (Map<String, String> m) -> {
                LeaveAndMission l = new LeaveAndMission();
                for (Map.Entry<String, String> entries : m.entrySet()) {
                    if (entries.getKey().contains("requestReason")) {
                        l.setRequestReason(entries.getValue());
                    }
                }
                // The four dates are parsed in order in one try; the first failure leaves it and
                // the later dates unset.
                try {
                    l.setStartDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("startDate")));
                    l.setEndDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("endDate")));
                    l.setRequestedStartDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("requestedStartDate")));
                    l.setRequestedEndDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("requestedEndDate")));
                } catch (Exception e) {
                    LoggerUtil.logError(TAG, "Error while parsing date string", e);
                }
                // The leave type and person are resolved from the leaveType and employeeCode
                // columns within the customer.
                l.setCustomerLeaveType(taskService.getCustomerLeaveType(customer, m.get("leaveType")));
                l.setPerson(personService.getPerson(m.get("employeeCode"), customer, false));
                // Outside any try, so an approvalStatus that names no enum constant, or is
                // missing, throws out of readNext.
                l.setApprovalStatus(LeaveAndMission.ApprovalStatus.valueOf(m.get("approvalStatus")));
                // The literal text "null" gives no policy; any other value must match an enum
                // constant name exactly.
                l.setLeavePolicy(m.get("leavePolicy").equalsIgnoreCase("null") ? null : LeaveAndMission.LeavePolicy.valueOf(m.get("leavePolicy")));
                l.setApproveReason(m.get("approveReason"));
                l.setSystemId(m.get("systemId"));
                l.setCustomer(customer);
                return l;
            };
        }
        if (className.equalsIgnoreCase("ExcludedLeaveDay")) {
            return (Map<String, String> m) -> {
                ExcludedLeaveDay e = new ExcludedLeaveDay();
                for (Map.Entry<String, String> entries : m.entrySet()) {
                    // The try is inside the loop, so a bad date, exclude type or leave reference
                    // only affects its own column.
                    try {
                        if (entries.getKey().contains("date")) {
                            e.setDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, entries.getValue()));
                        }
                        if (entries.getKey().contains("excludeType")) {
                            e.setExcludeType(ExcludedLeaveDay.ExcludeType.valueOf(entries.getValue()));
                        }
                        if (entries.getKey().contains("leave")) {
                            // The leave is looked up by the cell value within the customer.
                            e.setLeave(taskService.getLeave(customer, entries.getValue()));
                        }
                    } catch (Exception ex) {
                        LoggerUtil.logError(TAG, "Error while parsing date string", ex);
                    }
                }
                return e;
            };
        }
        if (className.equalsIgnoreCase("PersonLeaveEntitlement")) {
            return (Map<String, String> m) -> {
                PersonLeaveEntitlement p = new PersonLeaveEntitlement();
                try {
                    for (Map.Entry<String, String> entries : m.entrySet()) {
                        if (entries.getKey().contains("createdAt")) {
                            p.setCreatedAt(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, entries.getValue()));
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.logError(TAG, "Error while parsing date string", e);
                }
                // The leave type comes from the customerLeaveType column and the person from
                // employeeCode; both lookups run even if createdAt failed.
                p.setCustomerLeaveType(taskService.getCustomerLeaveType(customer, m.get("customerLeaveType")));
                p.setPerson(personService.getPerson(m.get("employeeCode"), customer, false));
                // Not guarded, so a non-numeric or missing entitlement throws out of readNext.
                p.setEntitlement(Long.valueOf(m.get("entitlement")));
                p.setCustomer(customer);
                return p;
            };
        }
        if (className.equalsIgnoreCase("RosterItem")) {
            return (Map<String, String> ri) -> {
                RosterItem rosterItem = new RosterItem();
                for (Map.Entry<String, String> entries : ri.entrySet()) {
                    // Separate ifs, so each column is tested against every key and can trigger
                    // more than one setter or lookup.
                    if (entries.getKey().contains("systemId")) {
                        rosterItem.setSystemId(entries.getValue());
                    }
                    if (entries.getKey().contains("dayNumber")) {
                        // Integer.valueOf is not guarded, so a non-numeric day number throws out
                        // of the lambda.
                        rosterItem.setDayNumber(Integer.valueOf(entries.getValue()));
                    }
                    if (entries.getKey().contains("rosterName")) {
                        // The roster and the task are resolved by name within the customer.
                        rosterItem.setRoster(taskService.getRoster(entries.getValue(), customer));
                    }
                    if (entries.getKey().contains("name")) {
                        rosterItem.setTask(taskService.getTask(entries.getValue(), customer));
                    }
                }
                rosterItem.setCustomer(customer);
                return rosterItem;
            };
        }
        if (className.equalsIgnoreCase("RosterItemPersonGroup")) {
            return (Map<String, String> ri) -> {
                RosterItemPersonGroup rosterItemPersonGroup = new RosterItemPersonGroup();
                // The assigned user, group and roster item are each resolved by lookups from
                // columns whose headers contain employeeCode, groupCode or rosterItem.
                for (Map.Entry<String, String> entries : ri.entrySet()) {
                    if (entries.getKey().contains("employeeCode")) {
                        rosterItemPersonGroup.setAssignedUser(personService.getPerson(entries.getValue(), customer, false));
                    }
                    if (entries.getKey().contains("groupCode")) {
                        rosterItemPersonGroup.setAssignedGroup(userGroupService.getUserGroup(customer, entries.getValue()));
                    }
                    if (entries.getKey().contains("rosterItem")) {
                        rosterItemPersonGroup.setRosterItem(taskService.getRosterItem(customer, entries.getValue()));
                    }
                }
                rosterItemPersonGroup.setCustomer(customer);
                return rosterItemPersonGroup;
            };
        }
        if (className.equalsIgnoreCase("UserGroupMembership")) {
            return (Map<String, String> m) -> {
                UserGroupMembership u = new UserGroupMembership();
                // The start-date loop and the endDate parse share one try, so a bad startDate also
                // skips endDate.
                try {
                    for (Map.Entry<String, String> entries : m.entrySet()) {
                        if (entries.getKey().contains("startDate")) {
                            u.setStartDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, entries.getValue()));
                        }
                    }
                    u.setEndDate(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("endDate")));
                } catch (Exception e) {
                    LoggerUtil.logError(TAG, "Error while parsing date string", e);
                }
                // The member and group are looked up after the dates and are set even if the dates
                // failed.
                u.setMember(personService.getPerson(m.get("employeeCode"), customer, false));
                u.setAssignedGroup(userGroupService.getUserGroup(customer, m.get("groupCode")));
                u.setCustomer(customer);
                return u;
            };
        }
        if (className.equalsIgnoreCase("AdminGroup")) {
            return (Map<String, String> m) -> {
                AdminGroup adminGroup = new AdminGroup();
                adminGroup.setAdminPerson(personService.getPerson(m.get("employeeCode"), customer, false));
                adminGroup.setAdminGroup(userGroupService.getUserGroup(customer, m.get("groupCode")));
                // parseBoolean gives true only for "true" in any case, and false for anything
                // else, including a missing column.
                adminGroup.setReadWrite(Boolean.parseBoolean(m.get("readWrite")));
                return adminGroup;
            };
        }
        if (className.equalsIgnoreCase("RestrictedLocation")) {
            return (Map<String, String> m) -> {
                RestrictedLocation r = new RestrictedLocation();
                for (Map.Entry<String, String> entries : m.entrySet()) {
                    if (entries.getKey().contains("name")) {
                        r.setName(entries.getValue());
                    }
                }
                r.setDescription(m.get("description"));
                r.setAddress(m.get("address"));
                // Not guarded: for example "12.5" parses to 12.5, but an empty or missing
                // coordinate or radius throws out of readNext.
                r.setLatitude(Double.parseDouble(m.get("latitude")));
                r.setLongitude(Double.parseDouble(m.get("longitude")));
                r.setRadius(Long.parseLong(m.get("radius")));
                r.setAllowBypass(Boolean.parseBoolean(m.get("allowBypass")));
                r.setAssignedUser(personService.getPerson(m.get("employeeCode"), customer, false));
                r.setAssignedGroup(userGroupService.getUserGroup(customer, m.get("groupCode")));
                r.setCustomer(customer);
                return r;
            };
        }
        if (className.equalsIgnoreCase("EventlogPairView")) {
            return (Map<String, String> m) -> {
                EventlogPairView e = new EventlogPairView();
                e.setTaskName(m.get("taskName") == null ? null : m.get("taskName"));
                e.setAppointmentSystemId(m.get("appointmentSystemId") == null ? null : m.get("appointmentSystemId"));
                e.setEmployeeCode(m.get("employeeCode"));
                // The four timestamps share one try, and both catches only log, so the first bad
                // value leaves it and the later timestamps unset while the row continues.
                try {
                    e.setCheckinTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("checkinTime")));
                    e.setCheckoutTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("checkoutTime")));
                    e.setShiftStart(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("shiftStart")));
                    e.setOtStart(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("otStart")));
                } catch (ParseException parseException) {
                    LoggerUtil.logError(TAG, "Error while parsing values", parseException);
                } catch (Exception e1) {
                    LoggerUtil.logError(TAG, "Error while parsing values", e1);
                }
                // Only checkinLatitude is matched by substring; every other field below reads its
                // exact header.
                for (Map.Entry<String, String> entries : m.entrySet()) {
                    if (entries.getKey().contains("checkinLatitude")) {
                        e.setCheckinLatitude(entries.getValue());
                    }
                }
                e.setCheckinLongitude(m.get("checkinLongitude"));
                e.setCheckinAddress(m.get("checkinAddress"));
                e.setCheckinDescription(m.get("checkinDescription"));
                // "3600" becomes 3600, while "null" in any case or an empty cell becomes null. A
                // missing column throws NullPointerException here because this code is outside any
                // try.
                e.setCheckinTimezone(m.get("checkinTimezone").equalsIgnoreCase("null") || m.get("checkinTimezone").isEmpty() ? null : Long.valueOf(m.get("checkinTimezone")));
                e.setCheckoutLatitude(m.get("checkoutLatitude"));
                e.setCheckoutLongitude(m.get("checkoutLongitude"));
                e.setCheckoutAddress(m.get("checkoutAddress"));
                e.setCheckoutDescription(m.get("checkoutDescription"));
                e.setCheckoutTimezone(m.get("checkoutTimezone").equalsIgnoreCase("null") || m.get("checkoutTimezone").isEmpty() ? null : Long.valueOf(m.get("checkoutTimezone")));
                e.setWorkHours(m.get("workHours").equalsIgnoreCase("null") || m.get("workHours").isEmpty() ? null : Long.valueOf(m.get("workHours")));
                e.setShiftSpanSeconds(m.get("shiftSpanSeconds").equalsIgnoreCase("null") || m.get("shiftSpanSeconds").isEmpty() ? null : Long.valueOf(m.get("shiftSpanSeconds")));
                e.setOtSpanSeconds(m.get("otSpanSeconds").equalsIgnoreCase("null") || m.get("otSpanSeconds").isEmpty() ? null : Long.valueOf(m.get("otSpanSeconds")));
                // parseBoolean gives true only for "true" in any case, so a missing column reads
                // as false.
                e.setOtEnabled(Boolean.parseBoolean(m.get("otEnabled")));
                e.setLimitOT(Boolean.parseBoolean(m.get("limitOT")));
                e.setMaxOT(m.get("maxOT").equalsIgnoreCase("null") || m.get("maxOT").isEmpty() ? null : Long.valueOf(m.get("maxOT")));
                return e;
            };
        }

        if (className.equalsIgnoreCase("Visit")) {
            return (Map<String, String> m) -> {
                Visit visit = new Visit();
                visit.setSystemId(m.get("systemId"));
                // The visitor column holds the code passed to the person lookup; only the system
                // id and visitor are read.
                visit.setVisitor(personService.getPerson(m.get("visitor"), customer, false));
                return visit;
            };
        }
        if (className.equalsIgnoreCase("VisitAppointment")){
            return (Map<String, String> m) -> {
                VisitAppointment visitAppointment = new VisitAppointment();
                visitAppointment.setSystemId(m.get("systemId"));
                try {
                    visitAppointment.setAppointmentStart(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("appointmentStart")));
                    visitAppointment.setAppointmentEnd(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, m.get("appointmentEnd")));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                // parseInt is not guarded, so a missing or non-numeric timeZone throws out of
                // readNext.
                visitAppointment.setTimeZone(Integer.parseInt(m.get("timeZone")));
                // The roster item, visit job and visit are each resolved by code within the
                // customer.
                visitAppointment.setAttendantRosterItem(taskService.getRosterItem(customer, m.get("attendantRosterItem")));
                visitAppointment.setVisitJob(visitService.getVisitJob(m.get("visitJob"),customer));
                visitAppointment.setVisit(visitService.getVisitByCode(m.get("visit"),customer));
                return visitAppointment;
            };
        }
        // Any other simple name gets no converter; startDecode still returns true, so only the
        // types listed above can be decoded.
        return null;
    }

    @Override
    public void finishDecode() throws IOException {
        if (csvParser != null) {
            csvParser.close();
            csvParser = null;
        }
        if (bfReader != null) {
            bfReader.close();
            bfReader = null;
        }
    }

    /**
     * Has a single abstract method, so each converter in getConvertible is a lambda. It receives
     * one record as a header-to-value map and returns a newly built entity.
     */
    public interface CSVConvertible<T> {

        public T parseFromCSV(Map<String, String> t);
    }
}
