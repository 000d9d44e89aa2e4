/*
 * Builds scheduled CSV reports, delivers them through NotificationService, and stores report
 * schedules with their recipient users and groups. It also runs periodic jobs for admin
 * statistics, per-customer statistics and inactivity feedback. In sendScheduledReports, each
 * configured channel (FTP directory, local directory, e-mail recipients) calls generateReport.
 * generateReport derives a date window from the schedule, fetches rows from ReportService by
 * report type, narrows the columns with getVisibleColumns and turns each row into CSV cells with
 * getCSVData. Create and update save the schedule before setRecipientUsersAndGroups rebuilds its
 * recipient rows, and group ids are resolved only within the owning customer through
 * findCustomerGroup.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerStatistic;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RecipientGroup;
import com.pelnenor.ncheck.bo.RecipientUser;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.ReportSchedule.SendTimeType;
import com.pelnenor.ncheck.bo.ReportType;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.custom.CalculatedColumn;
import com.pelnenor.ncheck.bo.custom.CustomConfigParamKey;
import com.pelnenor.ncheck.bo.notification.NotificationMessage.NotificationType;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.view.report.AbsenteeReport;
import com.pelnenor.ncheck.bo.view.report.AppointmentTrendView;
import com.pelnenor.ncheck.bo.view.report.ColumnConfig;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.bo.view.report.ReportScheduleView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.repository.CustomerPlanRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.CustomerStatisticRepository;
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.PlanRepository;
import com.pelnenor.ncheck.repository.RecipientGroupRepository;
import com.pelnenor.ncheck.repository.RecipientUserRepository;
import com.pelnenor.ncheck.repository.ReportScheduleRepository;
import com.pelnenor.ncheck.repository.RosterRepository;
import com.pelnenor.ncheck.repository.TaskRepository;
import com.pelnenor.ncheck.repository.UserGroupRepository;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.FileDataService.DataFile;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.StatisticsService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.bean.util.NativeQueryHandler;
import com.pelnenor.ncheck.util.CSVUtil;
import com.pelnenor.ncheck.util.DateUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.util.ByteArrayDataSource;

import net.andreinc.aleph.AlephFormatter;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graalvm.polyglot.Context;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service implementing ReportScheduleService. Every field is an injected collaborator, and
 * no method keeps data in fields between calls, so a single shared instance serves all callers.
 */
@Service
public class ReportScheduleBean implements ReportScheduleService {
    private static final Logger LOGGER = LogManager.getLogger(ReportScheduleBean.class);

    /**
     * Used for schedule lookups, counts and deletes, and to save the advanced send dates at the
     * end of every sendScheduledReports call.
     */
    @Autowired
    private ReportScheduleRepository reportScheduleRepository;

    @Autowired
    private CustomerPlanRepository customerPlanRepository;

    @Autowired
    private CustomerRepository customerRepository;

    @Autowired
    private PlanRepository planRepository;

    @Autowired
    private PersonRepository personRepository;

    @Autowired
    private EventlogRepository eventlogRepository;

    @Autowired
    private CustomerStatisticRepository customerStatisticRepository;

    @Autowired
    private UserGroupRepository userGroupRepository;

    @Autowired
    private TaskRepository taskRepository;

    @Autowired
    private RosterRepository rosterRepository;

    @Autowired
    private RecipientUserRepository recipientUserRepository;

    @Autowired
    private RecipientGroupRepository recipientGroupRepository;

    /**
     * Supplies the default column configuration for every report type and the row data for all
     * built-in report types.
     */
    @Autowired
    private ReportService reportService;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private CustomerCustomDataConfigService customerCustomDataConfigService;

    @Autowired
    private CustomerPlanService customerPlanService;

    @Autowired
    private StatisticsService statisticsService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private UserGroupService userGroupService;

    /**
     * Used only for the absentee query that carries customer-specific data, in
     * generateCustomFacecheckReport.
     */
    @Autowired
    private NativeQueryHandler queryHandler;

    /**
     * This method formats the data as per the column configuration and returns the formatted string as list
     */
    private List<String> getCSVData(Object obj, List<ColumnConfig> visibleColumns) {
        // A LinkedList is returned because the EVENT_DETAIL caller appends custom-field cells to
        // this list after the configured columns.
        List<String> data = new LinkedList<>();
        for (ColumnConfig field : visibleColumns) {
            try {
                // PropertyUtils reads the bean property named by the column's field through its
                // getter, so the field string must match a readable property of the row object.
                Object property = PropertyUtils.getProperty(obj, field.getField());
                // A null value still produces an empty cell, which keeps later cells under their
                // own headers.
                if (property == null) {
                    data.add("");
                    continue;
                }
                // The format decides how the value is rendered. The casts assume the property's
                // runtime type fits the format, and a ClassCastException is not caught here, so it
                // travels up to generateReport's catch.
                switch (field.getFormat()) {
                    case YMD: {
                        data.add(DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, (Date) property));
                        break;
                    }
                    case YMD_HMS: {
                        data.add(DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, (Date) property));
                        break;
                    }
                    case HMS: {
                        // HMS values arrive as a Long and are turned into a time-of-day style
                        // string by DateUtil.
                        data.add(DateUtil.getFormattedTime((Long) property));
                        break;
                    }
                    case STRING:
                    case LONG:
                    case BOOLEAN: {
                        data.add(String.valueOf(property));
                        break;
                    }
                    // TIMEZONE values are also Longs, rendered by DateUtil's time zone formatter.
                    case TIMEZONE: {
                        data.add(DateUtil.getTimeZoneFormat((Long) property));
                        break;
                    }
                    // Any other format adds no cell for this column.
                    default:
                        break;
                }
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                LOGGER.error("Error getting String  property", e);
            }
        }
        return data;
    }

    /**
     * This method returns the visible columns based on the column configuration
     */
    private List<ColumnConfig> getVisibleColumns(Customer customer, ReportType reportType, String columnConfig) {
        // A fresh mapper is created on every call. Nothing is cached between schedules.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The default list defines both which headers are known and the final column order.
        List<ColumnConfig> defaultColumnConfigList = reportService.getColumnConfigList(customer, reportType);
        // Collectors.toMap throws IllegalStateException on a repeated key, so headers in the
        // default list must be unique.
        Map<String, ColumnConfig> defaultColumnConfigs = defaultColumnConfigList.stream().collect(Collectors.toMap(ColumnConfig::getHeader, column -> column));
        // The visible set starts from the defaults' own visibility flags and is then edited by the
        // schedule's overrides.
        Map<String, ColumnConfig> visibleDefaultColumnConfigs = defaultColumnConfigList.stream().filter(ColumnConfig::isVisible).collect(Collectors.toMap(ColumnConfig::getHeader, column -> column));
        // A null or empty override string leaves the default visible columns unchanged.
        if (columnConfig != null && !columnConfig.isEmpty()) {
            try {
                // The override is a JSON object mapping header to boolean, for example
                // {"Name":false,"Email":true}.
                Map<String, Boolean> scheduleConfig = objectMapper.readValue(columnConfig, new TypeReference<Map<String, Boolean>>() {
                });
                if (scheduleConfig != null) {
                    for (Map.Entry<String, Boolean> entry : scheduleConfig.entrySet()) {
                        if (defaultColumnConfigs.containsKey(entry.getKey())) {
                            // Example: defaults A (visible), B (hidden), C (visible) with override
                            // {"A":false,"B":true,"X":true}. A is removed, B is added, and X is
                            // only logged, which leaves B and C.
                            if (visibleDefaultColumnConfigs.containsKey(entry.getKey())
                                    && !entry.getValue()) {
                                visibleDefaultColumnConfigs.remove(entry.getKey());
                            } else if (!visibleDefaultColumnConfigs.containsKey(entry.getKey())
                                    && entry.getValue()) {
                                visibleDefaultColumnConfigs.put(entry.getKey(), defaultColumnConfigs.get(entry.getKey()));
                            }
                        } else { // unknown columns are ignored and the default config is kept
                            LOGGER.warn("Column config not present " + entry.getKey());
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Failed to parse the json string", e);
            }
        }
        // The result is filtered from the ordered default list, not taken from the HashMap. This
        // keeps column order stable and identical between headers and cells.
        return defaultColumnConfigList.stream().filter(column -> visibleDefaultColumnConfigs.containsKey(column.getHeader()))
                .collect(Collectors.toList());
    }

    /**
     * Returns a single page of Integer.MAX_VALUE rows, which effectively means no paging. Sorting
     * comes from a JSON array of objects with "property" and "asc" keys, e.g.
     * [{"property":"firstName","asc":true}].
     */
    private PageRequest getPageRequest(String sortJson) {
        List<Sort.Order> orders = null;
        if (sortJson != null) {
            try {
                // The list is created before parsing starts. If a later element is malformed, the
                // orders parsed before the error are still used.
                orders = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(sortJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    // getBoolean and getString throw JSONException when a key is missing, which
                    // ends parsing at that element.
                    Sort.Order order = new Sort.Order(jsonObj.getBoolean("asc") ? Sort.Direction.ASC : Sort.Direction.DESC, jsonObj.getString("property"));
                    orders.add(order);
                }
            } catch (JSONException e) {
                LOGGER.error("Invalid sorting order", e);
            }
        }
        // orders stays null only when no sort JSON was given, and the request is then unsorted.
        if (orders == null) {
            return PageRequest.of(0, Integer.MAX_VALUE);
        } else {
            return PageRequest.of(0, Integer.MAX_VALUE, Sort.by(orders));
        }
    }

    /**
     * Builds an extra "Absentee.csv" with calculated columns when the customer has an
     * ABSENTEE_REPORT custom configuration. It returns null when there is no such configuration or
     * when writing the CSV fails.
     */
    private DataFile generateCustomFacecheckReport(Customer customer, WorkHourGroupType groupType, Date from, Date to, Task task,
                                                   boolean defaultShift) {
        CustomDataConfig customDataConfig = customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.ABSENTEE_REPORT);
        if (customDataConfig != null) {
            // Both thresholds come from per-customer settings. A missing or non-numeric value
            // makes parseInt throw, and since this is outside the try blocks below, the exception
            // reaches generateReport's catch and no file is added for the schedule.
            int minAbsentLateParam = Integer.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MIN_ABSENT_TIME));
            int maxAbsentLateParam = Integer.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MAX_ABSENT_TIME));
            // Fetches every matching row as a single unpaged request before any columns are
            // calculated.
            List<NCheckAbsentView> updatedEventList = queryHandler.getAbsenteeReportWithCustomData(customer, null,
                    null, groupType, from, to, task, defaultShift, PageRequest.of(0, Integer.MAX_VALUE), minAbsentLateParam, maxAbsentLateParam);
            // The names are collected in configuration order and drive both the extra headers and
            // the extra cells, so the two stay aligned.
            List<String> calculatedColumns = new ArrayList<>();
            try {
                CustomDataConfig config = customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.ABSENTEE_REPORT);
                if (config != null && config.getConfigJson() != null) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // The configuration JSON maps a group type name (such as "MONTHLY") to the
                    // list of calculated columns for that grouping.
                    Map<String, List<CalculatedColumn>> configString = objectMapper.readValue(config.getConfigJson(),
                            new TypeReference<Map<String, List<CalculatedColumn>>>() {
                            });
                    // Only the entry for the schedule's own group type applies. Without one, the
                    // file has just the five fixed columns.
                    if (configString.containsKey(groupType.name())) {
                        List<CalculatedColumn> expressions = configString.get(groupType.name());
                        if (expressions != null) {
                            for (CalculatedColumn calColumn : expressions) {
                                calculatedColumns.add(calColumn.getColumnName());
                            }
                        }
                        // A single polyglot context serves all rows and expressions, and
                        // try-with-resources closes it after the last row.
                        try (Context context = Context.newBuilder().build()) {
                            for (NCheckAbsentView r : updatedEventList) {
                                Map<String, String> expressionResults = new HashMap<>();
                                for (CalculatedColumn expression : expressions) {
                                    // The column's template is filled in with the current row
                                    // bound under the name "obj". The resulting text is run as
                                    // JavaScript and its result is stored as a string under the
                                    // column name.
                                    String expressionText = AlephFormatter.str(expression.getColumnExpression())
                                            .arg("obj", r)
                                            .fmt();
                                    expressionResults.put(expression.getColumnName(), context.eval("js", expressionText).toString());
                                }
                                r.setCalculatedColumns(expressionResults);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to execute custom column", e);
            }
            StringWriter writer = new StringWriter();
            try {
                CSVUtil.write(writer, updatedEventList, new CSVUtil.CSVToConvertible<NCheckAbsentView>() {
                    @Override
                    public List<String> parseToCSVStrings(NCheckAbsentView obj) {
                        List<String> values = new LinkedList<>();
                        // The five fixed cells here correspond one-to-one with the five fixed
                        // headers below.
                        values.add(DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, obj.getPeriod()));
                        values.add(obj.getFirstName());
                        values.add(obj.getLastName());
                        values.add(obj.getEmployeeCode());
                        values.add(obj.getTaskName());
                        for (String name : calculatedColumns) {
                            // Each calculated cell is looked up by column name, so it lands under
                            // the header of the same name.
                            values.add((String) obj.getCalculatedColumns().get(name));
                        }
                        return values;
                    }

                    @Override
                    public List<String> getHeaders() {
                        List<String> headers = new LinkedList<>();
                        headers.add("Date");
                        headers.add("Firstname");
                        headers.add("Lastname");
                        headers.add("Employeecode");
                        headers.add("Shift");

                        for (String name : calculatedColumns) {
                            headers.add(name);
                        }
                        return headers;
                    }
                });
                String report = writer.toString();
                // The text is encoded as UTF-8 and wrapped in a data source only to obtain an
                // input stream for the DataFile.
                ByteArrayDataSource ds = new ByteArrayDataSource(report.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
                return new DataFile("Absentee.csv", ds.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * This Method generates report by using the report schedule sent via parameter
     */
    private List<DataFile> generateReport(ReportSchedule schedule) {
        // The result can hold zero, one or two files. It is empty when generation fails before the
        // main file is added.
        List<DataFile> dataFiles = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        // The window always starts at the beginning of the scheduled day.
        Date from = DateUtil.getZeroDay(schedule.getScheduledDate());
        Date to = null;
        if (schedule.getGroupType() == WorkHourGroupType.MONTHLY) {
            // For MONTHLY, the window is the given number of months minus one day. Starting on the
            // first of a month with 2 iterations, it ends on the last day of the following month.
            to = DateUtil.addDays(DateUtil.addMonths(from, schedule.getIterations().intValue()), -1);
        } else if (schedule.getGroupType() == WorkHourGroupType.WEEKLY) {
            // For WEEKLY, 2 iterations give from plus 13 days, i.e. 14 calendar days counted
            // inclusively.
            to = DateUtil.addDays(from, (schedule.getIterations().intValue() * 7) - 1);
        } else if (schedule.getGroupType() == WorkHourGroupType.DAILY) {
            // For DAILY, no day is subtracted, so 1 iteration ends at the start of the next day.
            to = DateUtil.addDays(from, schedule.getIterations().intValue());
        } else {
            // Any other group type uses the schedule's stored end offset in days.
            to = DateUtil.addDays(from, schedule.getReportEndDiff().intValue());
        }
        // An unsorted, unpaged request, used by the report types that ignore the schedule's sort
        // JSON.
        PageRequest pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
        // The set stays empty when the schedule has no group.
        Set<UserGroup> userGroups = new HashSet<>();
        if (schedule.getGroup() != null) {
            userGroups.add(schedule.getGroup());
        }
        try {
            StringWriter writer = new StringWriter();
            ReportType reportType = schedule.getReportType();
            // WORK_HOUR and PRODUCTIVITY share one query, and the report type still selects which
            // column configuration applies.
            if (reportType == ReportType.WORK_HOUR || reportType == ReportType.PRODUCTIVITY) {
                PageData<ReportView> workReport = reportService.getWorkHourReportWithCustomData(schedule.getCustomer(), userGroups, null,
                        schedule.getGroupType(), from, to, schedule.getTask(), schedule.isDefaultShift(), getPageRequest(schedule.getSortJson()));
                List<ColumnConfig> visibleColumns = getVisibleColumns(schedule.getCustomer(), reportType, schedule.getColumnConfig());
                List<String> visibleColumnNames = splitCamelCase(visibleColumns.stream().map(ColumnConfig::getHeader)
                        .collect(Collectors.toList()));
                // The headers are the split display names, and the cells follow visibleColumns in
                // the same order, so each cell sits under its header.
                CSVUtil.write(writer, workReport.getData(), new CSVUtil.CSVToConvertible<ReportView>() {
                    @Override
                    public List<String> parseToCSVStrings(ReportView obj) {
                        return ReportScheduleBean.this.getCSVData(obj, visibleColumns);
                    }

                    @Override
                    public List<String> getHeaders() {
                        // Returns a fresh copy of the header names, so the shared list is never
                        // handed to CSVUtil.
                        return new LinkedList<>(visibleColumnNames);
                    }
                });
                // The custom absentee file goes into the list before the main work-hour file,
                // which is added after the branches.
                DataFile customReport = generateCustomFacecheckReport(schedule.getCustomer(), schedule.getGroupType(), from, to, schedule.getTask(), schedule.isDefaultShift());
                if (customReport != null) {
                    dataFiles.add(customReport);
                }
            } else if (reportType == ReportType.EVENT_DETAIL) {
                // When present, this person custom-data configuration adds one column per custom
                // field after the configured columns.
                CustomDataConfig config = customerCustomDataConfigService.getCustomConfig(schedule.getCustomer(), CustomDataType.PERSON_CUSTOM_DATA);
                // Only check-in and check-out events of employees are included, sorted by the
                // schedule's sort JSON.
                PageData<EventlogView> events = reportService.getEventlogReport(
                        schedule.getPerson(),
                        schedule.getGroup(),
                        schedule.getCustomer(),
                        schedule.getTask(),
                        schedule.isDefaultShift(),
                        null, null, false,
                        from,
                        to,
                        false, Arrays.asList(EventType.CHECKIN, EventType.CHECKOUT),
                        Person.PersonType.EMPLOYEE,
                        getPageRequest(schedule.getSortJson()));
                List<ColumnConfig> visibleColumns = getVisibleColumns(schedule.getCustomer(), reportType, schedule.getColumnConfig());
                List<String> visibleColumnNames = splitCamelCase(visibleColumns.stream().map(ColumnConfig::getHeader)
                        .collect(Collectors.toList()));
                CSVUtil.write(writer, events.getData(), new CSVUtil.CSVToConvertible<EventlogView>() {
                    @Override
                    public List<String> getHeaders() {
                        // Headers are the visible columns followed by the title of each property
                        // in the custom schema.
                        List<String> headers = new LinkedList<>(visibleColumnNames);
                        if (config != null) {
                            try {
                                JSONObject jsonSchema = null, jsonProperties = null;
                                JSONObject jsonConfig = new JSONObject(config.getConfigJson());
                                JSONObject jsonCustomFields = jsonConfig.optJSONObject("customFields");
                                if (jsonCustomFields != null) {
                                    jsonSchema = jsonCustomFields.optJSONObject("schema");
                                }
                                if (jsonSchema != null) {
                                    jsonProperties = jsonSchema.optJSONObject("properties");
                                }
                                if (jsonProperties != null) {
                                    // For an object without keys, JSONObject.getNames returns
                                    // null. The resulting NullPointerException is caught below,
                                    // and then only the visible headers are written.
                                    String headerIds[] = JSONObject.getNames(jsonProperties);
                                    for (String headerId : headerIds) {
                                        headers.add(jsonProperties.getJSONObject(headerId).getString("title"));
                                    }
                                }
                            } catch (NullPointerException | JSONException ex) {
                                // A malformed configuration drops all custom headers. The visible
                                // headers are still returned.
                                LOGGER.error("Invalid custom config" + config.getCustomDataConfigId(), ex);
                            }
                        }
                        return headers;
                    }

                    @Override
                    public List<String> parseToCSVStrings(EventlogView obj) {
                        List<String> data = ReportScheduleBean.this.getCSVData(obj, visibleColumns);
                        if (config != null) {
                            JSONObject jsonSchema = null, jsonProperties = null;
                            // The configuration is parsed again for every row. Because headers and
                            // cells read the property names from the same JSON text in the same
                            // way, the custom cells line up with their titles.
                            JSONObject jsonConfig = new JSONObject(config.getConfigJson());
                            JSONObject jsonCustomFields = jsonConfig.optJSONObject("customFields");
                            if (jsonCustomFields != null) {
                                jsonSchema = jsonCustomFields.optJSONObject("schema");
                            }
                            if (jsonSchema != null) {
                                jsonProperties = jsonSchema.optJSONObject("properties");
                            }
                            if (jsonProperties != null) {
                                String headerIds[] = JSONObject.getNames(jsonProperties);
                                // A row without custom data is read as an empty object, so each of
                                // its custom cells becomes empty.
                                JSONObject customData = obj.getCustomDataJson() != null ? new JSONObject(obj.getCustomDataJson()) : new JSONObject();
                                for (String headerId : headerIds) {
                                    try {
                                        // Values are read by the schema property key. A value that
                                        // cannot be read as a string becomes an empty cell, which
                                        // keeps the column count fixed.
                                        data.add(customData.getString(headerId));
                                    } catch (JSONException ex) {
                                        data.add("");
                                    }
                                }
                            }
                        }
                        return data;
                    }

                });
            } else if (reportType == ReportType.ABSENTEE) {
                // The absentee report uses the unsorted request, so the schedule's sort JSON has
                // no effect on it.
                PageData<AbsenteeReport> absenteeReport = reportService.getAbsenteeReport(schedule.getCustomer(), schedule.getGroup(), null
                        , schedule.getTask(), schedule.isDefaultShift(), from, to, schedule.getGroupType(), pageRequest);
                List<ColumnConfig> visibleColumns = getVisibleColumns(schedule.getCustomer(), reportType, schedule.getColumnConfig());
                List<String> visibleColumnNames = splitCamelCase(visibleColumns.stream().map(ColumnConfig::getHeader)
                        .collect(Collectors.toList()));
                CSVUtil.write(writer, absenteeReport.getData(), new CSVUtil.CSVToConvertible<AbsenteeReport>() {
                    @Override
                    public List<String> parseToCSVStrings(AbsenteeReport obj) {
                        return ReportScheduleBean.this.getCSVData(obj, visibleColumns);
                    }

                    @Override
                    public List<String> getHeaders() {
                        // The header list is passed to CSVUtil directly, without copying.
                        return visibleColumnNames;
                    }
                });
            } else if (reportType == ReportType.USER_DETAIL) {
                // The user detail report lists persons of the customer or group, with no date
                // window.
                PageData<PersonView> userDetailReport = reportService.getPersonReport(schedule.getCustomer(), schedule.getGroup(), false,
                        pageRequest);
                List<ColumnConfig> visibleColumns = getVisibleColumns(schedule.getCustomer(), reportType, schedule.getColumnConfig());
                List<String> visibleColumnNames = splitCamelCase(visibleColumns.stream().map(ColumnConfig::getHeader)
                        .collect(Collectors.toList()));
                CSVUtil.write(writer, userDetailReport.getData(), new CSVUtil.CSVToConvertible<PersonView>() {
                    @Override
                    public List<String> parseToCSVStrings(PersonView obj) {
                        return ReportScheduleBean.this.getCSVData(obj, visibleColumns);
                    }

                    @Override
                    public List<String> getHeaders() {
                        return visibleColumnNames;
                    }
                });
            } else if (reportType == ReportType.INCOMING_VISITORS ||
                    reportType == ReportType.CHECKED_IN_VISITORS ||
                    reportType == ReportType.CHECKED_OUT_VISITORS ||
                    reportType == ReportType.CURRENT_VISITOR_LIST
            ) {
                // The visitor reports use the schedule's roster and scheduled date instead of the
                // computed from/to window.
                List<VisitAppointmentReportView> appointmentReport =
                        reportService.getAppointmentReport(schedule.getCustomer(), null, null, schedule.getRoster(), reportType,
                                schedule.getScheduledDate());
                List<ColumnConfig> visibleColumns = getVisibleColumns(schedule.getCustomer(), reportType, schedule.getColumnConfig());
                List<String> visibleColumnNames = splitCamelCase(visibleColumns.stream().map(ColumnConfig::getHeader)
                        .collect(Collectors.toList()));
                CSVUtil.write(writer, appointmentReport, new CSVUtil.CSVToConvertible<VisitAppointmentReportView>() {
                    @Override
                    public List<String> parseToCSVStrings(VisitAppointmentReportView obj) {
                        return ReportScheduleBean.this.getCSVData(obj, visibleColumns);
                    }

                    @Override
                    public List<String> getHeaders() {
                        return visibleColumnNames;
                    }
                });
            } else if (reportType == ReportType.VISITOR_STATS) {
                // Visitor statistics cover the from/to window and are grouped by the schedule's
                // group type.
                PageData<AppointmentTrendView> visitStatsReport =
                        reportService.getAppointmentTrendReport(schedule.getCustomer(), null, from, to, schedule.getGroupType(),
                                pageRequest);
                List<ColumnConfig> visibleColumns = getVisibleColumns(schedule.getCustomer(), reportType, schedule.getColumnConfig());
                List<String> visibleColumnNames = splitCamelCase(visibleColumns.stream().map(ColumnConfig::getHeader)
                        .collect(Collectors.toList()));
                CSVUtil.write(writer, visitStatsReport.getData(), new CSVUtil.CSVToConvertible<AppointmentTrendView>() {
                    @Override
                    public List<String> parseToCSVStrings(AppointmentTrendView obj) {
                        return ReportScheduleBean.this.getCSVData(obj, visibleColumns);
                    }

                    @Override
                    public List<String> getHeaders() {
                        return visibleColumnNames;
                    }
                });
            }
            // A report type that matches no branch leaves the writer empty, and an empty CSV is
            // still attached.
            String report = writer.toString();

            ByteArrayDataSource ds = new ByteArrayDataSource(report.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
            // The file is named after the report type constant, for example ABSENTEE.csv.
            dataFiles.add(new DataFile(schedule.getReportType().name() + ".csv", ds.getInputStream()));
        } catch (Exception e) {
            // Any failure in the branches is logged, and the method returns the files added so far
            // instead of throwing.
            LOGGER.error("Failed to send reports to Customer:" + schedule.getCustomer().getCustomerId() + " ScheduleId:" + schedule.getScheduleId(), e);
        } finally {
            // The elapsed time is logged on both success and failure.
            LOGGER.info("Time for scheduled report generation for customer {}\t{}\t{} ms", schedule.getCustomer().getCustomerId(),
                    schedule.getReportType(), (System.currentTimeMillis() - startTime));
        }
        return dataFiles;
    }

    /**
     * Compares the customer's schedule count with the system limit. With a limit of 10, a customer
     * with 9 schedules may add one more, while one with 10 may not. A missing or non-numeric
     * setting makes parseInt throw.
     */
    @Override
    public boolean canAddReportSchedule(Customer customer) {
        return reportScheduleRepository.countByCustomer(customer)
                < Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.SCHEDULED_REPORT_LIMIT));
    }

    /**
     * Wraps each stored schedule of the customer in a view object, keeping the repository's order.
     */
    @Override
    public List<ReportScheduleView> getReportSchedules(Customer customer) {
        List<ReportSchedule> schedules = reportScheduleRepository.findByCustomer(customer);
        List<ReportScheduleView> scheduleViews = new ArrayList<>();
        for (ReportSchedule schedule : schedules) {
            ReportScheduleView scheduleView = new ReportScheduleView(schedule);
            scheduleViews.add(scheduleView);
        }
        return scheduleViews;
    }

    /**
     * Returns the schedules of the customer tied to the given task, for example to pass to
     * updateReportSchedulesForTask.
     */
    @Override
    public List<ReportSchedule> getReportSchedules(Customer customer, Task task) {
        return reportScheduleRepository.findByCustomerAndTask(customer, task);
    }

    /**
     * Both id and customer must match, so a schedule of another customer comes back as null.
     */
    @Override
    public ReportSchedule getReportSchedule(Customer customer, Long id) {
        return reportScheduleRepository.findByScheduleIdAndCustomer(id, customer);
    }

    /**
     * Referenced group, task and roster are resolved by id within the customer, and the roster
     * lookup excludes deleted rosters. An unknown or foreign id becomes null instead of raising an
     * error.
     */
    @Override
    public ReportScheduleView createReportSchedule(ReportScheduleView scheduleView, Customer customer) {
        UserGroup group = scheduleView.getGroup() != null ? findCustomerGroup(scheduleView.getGroup().getGroupId(), customer) : null;
        Task task = (scheduleView.getTask() != null && scheduleView.getTask().getTaskId() != null) ? taskRepository.findByTaskIdAndCustomer(
                scheduleView.getTask().getTaskId(), customer) : null;
        Roster roster = (scheduleView.getRoster() != null && scheduleView.getRoster().getRosterId() != null) ?
                rosterRepository.findByRosterIdAndCustomerAndDeletedDateIsNull(scheduleView.getRoster().getRosterId(), customer) : null;
        ReportSchedule newSchedule = scheduleView.getReportSchedule(customer, group, task, roster);
        // Saved first so the schedule has an identity before recipient rows that reference it are
        // written.
        newSchedule = reportScheduleRepository.save(newSchedule);
        // Recipient rows are replaced from the view, and the returned entity carries the reloaded
        // recipient collections.
        newSchedule = setRecipientUsersAndGroups(newSchedule, scheduleView);
        return new ReportScheduleView(newSchedule);
    }

    /**
     * Resolves references the same way as createReportSchedule, then builds a new entity from the
     * view.
     */
    @Override
    public ReportScheduleView updateReportSchedule(ReportScheduleView scheduleView, ReportSchedule existingSchedule, Customer customer) {
        UserGroup group = scheduleView.getGroup() != null ? findCustomerGroup(scheduleView.getGroup().getGroupId(), customer) : null;
        Task task = (scheduleView.getTask() != null && scheduleView.getTask().getTaskId() != null) ? taskRepository.findByTaskIdAndCustomer(
                scheduleView.getTask().getTaskId(), customer) : null;
        Roster roster = (scheduleView.getRoster() != null && scheduleView.getRoster().getRosterId() != null) ?
                rosterRepository.findByRosterIdAndCustomerAndDeletedDateIsNull(scheduleView.getRoster().getRosterId(), customer) : null;
        ReportSchedule schedule = scheduleView.getReportSchedule(customer, group, task, roster);
        // Copying the id, system id and creation time makes the save update the existing row
        // instead of inserting a new one, and keeps the original creation time.
        schedule.setScheduleId(existingSchedule.getScheduleId());
        schedule.setSystemId(existingSchedule.getSystemId());
        schedule.setCreatedAt(existingSchedule.getCreatedAt());
        schedule = reportScheduleRepository.save(schedule);
        // Recipient users and groups are replaced completely by those in the view.
        schedule = setRecipientUsersAndGroups(schedule, scheduleView);
        return new ReportScheduleView(schedule);
    }

    @Override
    public void deleteReportSchedule(Long id, Customer customer) {
        // An id that is unknown or belongs to another customer makes this a no-op.
        ReportSchedule existingSchedule = reportScheduleRepository.findByScheduleIdAndCustomer(id, customer);
        if (existingSchedule != null) {
            // Recipient rows reference the schedule, so they are deleted before the schedule
            // itself.
            recipientUserRepository.deleteByReportSchedule(existingSchedule);
            recipientGroupRepository.deleteByReportSchedule(existingSchedule);
            reportScheduleRepository.deleteById(existingSchedule.getScheduleId());
        }
    }

    @Override
    public void deleteRecipientUserForPerson(Person person) {
        // Removes the person from the recipient lists of every schedule.
        recipientUserRepository.deleteByPerson(person);
    }

    /**
     * We will send admin reports to cloud admin using system setting Keys -
     * STATISTICS_CC and ADMIN_REPORT_DAY
     */
    @Override
    public void sendScheduledAdminReports(boolean force) {
        // The admin recipient list comes from STATISTICS_CC, and the weekday comes from
        // ADMIN_REPORT_DAY.
        String adminMailList = systemSettingService.getSetting(SystemSetting.SystemSettingKey.STATISTICS_CC);
        int mailDay = Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.ADMIN_REPORT_DAY));
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Runs when the list is non-empty and today's Calendar weekday (1 for Sunday through 7 for
        // Saturday) equals the setting. force skips both checks, including the empty-list check.
        if ((adminMailList != null && adminMailList.length() > 0 && cal.get(Calendar.DAY_OF_WEEK) == mailDay) || force) {
            // The free plan is the plan with code FREE and no reseller. Without it, nothing is
            // sent and only an error is logged.
            Plan freePlan = planRepository.findByCodeAndReseller("FREE", null);
            Set<Plan> testPlans = planRepository.findByTestPlan(true);
            if (freePlan != null) {
                // Adding the free plan to the test-plan set turns that set into the exclusion set
                // for all the non-free counts below.
                testPlans.add(freePlan);
                long freePlanCount = customerPlanRepository.countPlansOnPlan(freePlan);
                long nonFreePlanCount = customerPlanRepository.countPlansOnNotPlan(testPlans);
                long freePlanActiveCustomersCount = customerPlanRepository.countFreePlanActiveCustomers(freePlan);
                long nonFreePlanActiveCustomersCount = customerPlanRepository.countNonFreePlanActiveCustomers(testPlans);
                // Inactive counts are derived rather than queried. For example, 120 free-plan
                // customers with 45 active gives 75 inactive.
                long freePlanInactiveCustomersCount = freePlanCount - freePlanActiveCustomersCount;
                long nonFreePlanInactiveCustomersCount = nonFreePlanCount - nonFreePlanActiveCustomersCount;
                long freePlanBlockedCustomersCount = customerPlanRepository.countFreePlanBlockedCustomers(freePlan);
                long nonFreePlanBlockedCustomersCount = customerPlanRepository.countNonFreePlanBlockedCustomers(testPlans);
                List<Plan> allPlans = customerPlanService.getPlans(true, null);
                // What remains are the plans that are neither test plans nor the free plan. They
                // are used for the non-free enrolled-user count.
                allPlans.removeAll(testPlans);
                long freePlanTotalEnrolledUsersCount = customerPlanRepository.countPlanPersons(new HashSet<>(Collections.singletonList(freePlan)));
                long nonFreePlanTotalEnrolledUsersCount = customerPlanRepository.countPlanPersons(new HashSet<>(allPlans));
                // Customers created in the last 7 days make up the rows of the attached CSV.
                Date weekStart = DateUtil.addDays(now, -7);
                List<Customer> thisWeekCustomers = customerRepository.findByCreatedAtAfter(weekStart);
                // Plans in force now. Each one is counted as free if it equals the free plan and
                // as paid otherwise.
                List<CustomerPlan> customerPlans = customerPlanRepository.findPlansOn(now);
                long freeCustomerPersonCount = 0;
                long freeCustomerEventCount_week = 0;
                long freeCustomerEventCount_month = 0;
                long paidCustomerPersonCount = 0;
                long paidCustomerEventCount_week = 0;
                long paidCustomerEventCount_month = 0;
                cal = Calendar.getInstance();
                // week and month are taken from a fresh Calendar set to the current time, so they
                // are 7 days and one calendar month before the moment of the call.
                cal.add(Calendar.DATE, -7);        //going back 7 days
                Date week = cal.getTime();
                cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, -1);    //going back 1 month
                Date month = cal.getTime();
                for (CustomerPlan cp : customerPlans) {
                    if (cp.getPlan().equals(freePlan)) {
                        // Each customer plan adds that customer's person count and event counts to
                        // either the free or the paid totals.
                        freeCustomerPersonCount += personRepository.countByCustomerAndPersonTypeAndDeleted(cp.getCustomer(), false);
                        freeCustomerEventCount_week += reportService.getEventlogCount(cp.getCustomer(), week, now);
                        freeCustomerEventCount_month += reportService.getEventlogCount(cp.getCustomer(), month, now);
                    } else {
                        paidCustomerPersonCount += personRepository.countByCustomerAndPersonTypeAndDeleted(cp.getCustomer(), false);
                        paidCustomerEventCount_week += reportService.getEventlogCount(cp.getCustomer(), week, now);
                        paidCustomerEventCount_month += reportService.getEventlogCount(cp.getCustomer(), month, now);
                    }
                }
                // Closing a StringWriter has no effect, and the IOException catch covers the data
                // source stream.
                try (StringWriter writer = new StringWriter()) {
                    CSVUtil.write(writer, thisWeekCustomers, new CSVUtil.CSVToConvertible<Customer>() {
                        @Override
                        public List<String> parseToCSVStrings(Customer obj) {
                            return Arrays.asList(obj.getName(), obj.getEmail(), obj.getCompany(), obj.getCity(), obj.getCountry(),
                                    DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, obj.getCreatedAt()));
                        }

                        @Override
                        public List<String> getHeaders() {
                            return Arrays.asList("Name", "Email", "Company", "City", "Country", "Created At");
                        }
                    });
                    String values = writer.toString();
                    ByteArrayDataSource ds = new ByteArrayDataSource(values.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
                    // The model holds every count under a fixed key and is queued with the
                    // CUSTOMER_STATISTICS notification. Renaming a key changes what the
                    // notification receives.
                    Map<String, Object> model = new HashMap<>();
                    model.put("freePlanCount", freePlanCount);
                    model.put("nonFreePlanCount", nonFreePlanCount);
                    model.put("freePlanActiveCustomersCount", freePlanActiveCustomersCount);
                    model.put("nonFreePlanActiveCustomersCount", nonFreePlanActiveCustomersCount);
                    model.put("freePlanInactiveCustomersCount", freePlanInactiveCustomersCount);
                    model.put("nonFreePlanInactiveCustomersCount", nonFreePlanInactiveCustomersCount);
                    model.put("freePlanBlockedCustomersCount", freePlanBlockedCustomersCount);
                    model.put("nonFreePlanBlockedCustomersCount", nonFreePlanBlockedCustomersCount);
                    model.put("freePlanTotalEnrolledUsersCount", freePlanTotalEnrolledUsersCount);
                    model.put("nonFreePlanTotalEnrolledUsersCount", nonFreePlanTotalEnrolledUsersCount);

                    model.put("freeCustomerPersonCount", freeCustomerPersonCount);
                    model.put("paidCustomerPersonCount", paidCustomerPersonCount);
                    model.put("freeCustomerEventCount_week", freeCustomerEventCount_week);
                    model.put("paidCustomerEventCount_week", paidCustomerEventCount_week);
                    model.put("freeCustomerEventCount_month", freeCustomerEventCount_month);
                    model.put("paidCustomerEventCount_month", paidCustomerEventCount_month);
                    model.put("weekStart", weekStart.toString());
                    model.put("date", new Date().toString());
                    // System event statistics are taken from the one-week mark onward.
                    model.put("statistics", statisticsService.getSystemEventStats(week));
                    RecipientView recipientView = new RecipientView();
                    // The recipients are the STATISTICS_CC list read above.
                    recipientView.setEmail("admin@reports.example", adminMailList, null);
                    ArrayList<DataFile> attachments = new ArrayList<>();
                    // The CSV of newly created customers is attached as a single file.
                    attachments.add(new DataFile("Admin Report.csv", ds.getInputStream()));
                    notificationService.queueNotification(null, null,
                            NotificationType.CUSTOMER_STATISTICS, null, model, null,
                            attachments, recipientView, false, false, new Date());
                    LOGGER.info("Admin report sent");
                } catch (IOException e) {
                    LOGGER.error("Exception on sending scheduled reports", e);
                }
            } else {
                // A new Exception is logged only so the stack trace shows the call path.
                LOGGER.error("Free plan not found", new Exception());
            }
        }
    }

    /**
     * Deletes every schedule scoped to the group. Recipient rows are not touched here.
     */
    @Override
    public void removeAllSchedules(UserGroup group) {
        reportScheduleRepository.deleteByGroup(group);
    }

    /**
     * Deletes every schedule scoped to the person.
     */
    @Override
    public void removeAllSchedules(Person person) {
        reportScheduleRepository.deleteByPerson(person);
    }

    /**
     * Runs inside a transaction, joining the caller's transaction if one is active.
     */
    @Override
    @Transactional
    public void removeAllSchedules(Task task) {
        reportScheduleRepository.deleteByTask(task);
    }

    /**
     * Each delivery channel calls generateReport on its own, so a schedule with FTP, local and
     * e-mail targets builds its report up to three times. The channels are independent, and a
     * failure on one does not stop the others from being tried.
     */
    @Override
    public void sendScheduledReports(ReportSchedule scheduledReport) {
        if (scheduledReport.getFtpDirectory() != null && !scheduledReport.getFtpDirectory().isEmpty()) {
            try {
                RecipientView recipientView = new RecipientView();
                // An invalid FTP directory throws MalformedURLException. Only the FTP channel is
                // skipped, with a warning.
                recipientView.setFTP(scheduledReport.getFtpDirectory(), scheduledReport.getFtpUsername(),
                        scheduledReport.getFtpPassword(), scheduledReport.getCustomer().getCustomerId());
                List<DataFile> dataFiles = generateReport(scheduledReport);
                Map<String, Object> objectMap = new HashMap<>();
                // The schedule is passed to the notification under the key "schedule".
                objectMap.put("schedule", scheduledReport);
                notificationService.queueNotification(scheduledReport.getCustomer(), scheduledReport.getCustomer().getReseller(),
                        NotificationType.ATTENDANCE_REPORTS, scheduledReport.getScheduleId(), objectMap,
                        null, dataFiles, recipientView, true,
                        false, new Date());
            } catch (MalformedURLException e) {
                LOGGER.warn("Invalid FTP URL {}", scheduledReport.getFtpDirectory());
            }
        }

        // A non-empty local directory sends the report to that directory through the notification
        // service.
        if (scheduledReport.getLocalDirectory() != null && !scheduledReport.getLocalDirectory().isEmpty()) {
            RecipientView recipientView = new RecipientView();
            recipientView.setLocalDirectory(scheduledReport.getLocalDirectory());
            List<DataFile> dataFiles = generateReport(scheduledReport);
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("schedule", scheduledReport);
            notificationService.queueNotification(scheduledReport.getCustomer(), scheduledReport.getCustomer().getReseller(),
                    NotificationType.ATTENDANCE_REPORTS, scheduledReport.getScheduleId(), objectMap, null,
                    dataFiles, recipientView, true,
                    false, new Date());
        }

        // A HashSet removes duplicate addresses collected from the e-mail field, recipient users
        // and group members.
        Set<String> recipients = new HashSet<>();
        if (scheduledReport.getEmails() != null && !scheduledReport.getEmails().isEmpty()) {
            // The e-mail field is added as a single entry, exactly as stored.
            recipients.add(scheduledReport.getEmails());
        }

        if (scheduledReport.getRecipientUsers() != null) {
            // Recipient users are mapped to their persons and then to those persons' e-mail
            // addresses.
            Set<Person> users = scheduledReport.getRecipientUsers().stream().map(RecipientUser::getPerson).collect(Collectors.toSet());

            if (!users.isEmpty()) {
                Set<String> userEmails = users.stream().map(Person::getEmail).collect(Collectors.toSet());
                if (!userEmails.isEmpty()) {
                    recipients.addAll(userEmails);
                }
            }
        }

        if (scheduledReport.getRecipientGroups() != null) {
            // Recipient groups are mapped to user groups. A recipient group saved with a negative
            // id carries a null group here.
            Set<UserGroup> groups = scheduledReport.getRecipientGroups().stream().map(RecipientGroup::getUserGroup).collect(Collectors.toSet());
            Set<Person> members = new HashSet<>();
            for (UserGroup group : groups) {
                if (group == null) { // a null group stands for all active persons of the customer
                    members.addAll(personRepository.findByCustomerAndDeleted(scheduledReport.getCustomer(), false));
                    // Once all active persons are added, every specific group is already covered,
                    // so the loop stops.
                    break;
                } else {
                    // Members are looked up with the group's own customer.
                    members.addAll(userGroupService.getGroupMembers(group.getCustomer(), group));
                }
            }
            if (!members.isEmpty()) {
                Set<String> memberEmails = members.stream().map(Person::getEmail).collect(Collectors.toSet());
                if (!memberEmails.isEmpty()) {
                    recipients.addAll(memberEmails);
                }
            }
        }

        // All addresses are joined with ";" into one notification. Their order depends on the
        // HashSet.
        if (!recipients.isEmpty()) {
            RecipientView recipientView = new RecipientView();
            recipientView.setEmail(StringUtils.join(recipients.toArray(), ";"));
            // With no recipients, no e-mail report is generated, but the schedule still advances
            // below.
            List<DataFile> dataFiles = generateReport(scheduledReport);
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("schedule", scheduledReport);
            notificationService.queueNotification(scheduledReport.getCustomer(), scheduledReport.getCustomer().getReseller(),
                    NotificationType.ATTENDANCE_REPORTS, scheduledReport.getScheduleId(), objectMap, null,
                    dataFiles, recipientView, true, false, new Date());
        } else {
            LOGGER.warn("No recipient set {} ", scheduledReport.getScheduleId());
        }

        // The next start date and next send date are stored and saved whether delivery succeeded,
        // failed or had no recipients, as long as no channel threw an exception.
        Date nextReportStartDate = scheduledReport.calculateNextReportStartDate();
        scheduledReport.setReportStartDate(nextReportStartDate);

        Date nextReportScheduleDate = scheduledReport.calculateNextReportScheduleDate();
        scheduledReport.setScheduledDate(nextReportScheduleDate);
        reportScheduleRepository.save(scheduledReport);
    }

    /**
     * Refreshes one hourly slice of the customers' statistics rows.
     */
    @Override
    public void updateCustomerStatistics() {
        Date currentTime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentTime);

        cal = Calendar.getInstance();
        // week and month are measured back from the current time, 7 days and one calendar month.
        cal.add(Calendar.DATE, -7);
        Date week = cal.getTime();    //going back 7 days

        cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        Date month = cal.getTime();

        // each hour of the day handles one slice of the customers
        List<Customer> customers = customerRepository.findByPage(PageRequest.of(currentTime.toInstant().atZone(ZoneId.systemDefault()).getHour(), (customerRepository.countAllCustomers() + 24) / 24)).getContent();

        if (!customers.isEmpty()) {
            List<CustomerStatistic> customerStatistics = new ArrayList<>();

            for (Customer customer : customers) {
                try {
                    // An existing statistics row is updated, and a new one is created only on
                    // first visit.
                    CustomerStatistic customerStatistic = customerStatisticRepository.findByCustomer(customer);
                    if (customerStatistic == null) {
                        customerStatistic = new CustomerStatistic();
                        customerStatistic.setCustomer(customer);
                    }
                    CustomerPlan currentCustomerPlan = customerPlanService.getPlanOnDate(customer, currentTime);
                    if (currentCustomerPlan != null) {
                        // With no current plan, the blocked and free flags keep their previous
                        // values and only a warning is logged.
                        customerStatistic.setBlocked(currentCustomerPlan.isBlocked());
                        if (currentCustomerPlan.getPlan() != null) {
                            // The free flag is set when the plan code equals FREE, ignoring case.
                            customerStatistic.setFreePlan(currentCustomerPlan.getPlan().getCode().equalsIgnoreCase("FREE"));
                        }

                    } else {
                        LOGGER.warn("No current customer plan for customer id : " + customer.getCustomerId());
                    }


                    customerStatistic.setNumberOfUsers(personRepository.countByCustomerAndPersonTypeAndDeleted(customer, false));
                    customerStatistic.setNumberOfEventsLastWeek(reportService.getEventlogCount(customer, week, currentTime));
                    customerStatistic.setNumberOfEventsLastMonth(reportService.getEventlogCount(customer, month, currentTime));
                    customerStatistic.setLastActivity(eventlogRepository.findLastEventlog(customer));
                    customerStatistic.setCustomerSignupDate(customer.getCreatedAt());
                    customerStatistics.add(customerStatistic);

                } catch (Exception ex) {
                    LOGGER.error("Failed to update customer statistics: " + customer.getCustomerId(), ex);
                }
            }
            // All statistics gathered in this slice are written in one saveAll call.
            customerStatisticRepository.saveAll(customerStatistics);
        }
    }


    /**
     * Queues a no-activity feedback e-mail to two groups of unblocked customers that have not yet
     * received one.
     */
    @Override
    public void sendCustomerFeedbackEmail() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MONTH, -1);
        Date month = cal.getTime();

        cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        Date week = cal.getTime();

        Map<String, List<CustomerStatistic>> daysToStatMap = new HashMap<>();
        // "30" selects customers whose last activity is older than one month.
        daysToStatMap.put("30", customerStatisticRepository.findByLastActivityBeforeAndFeedbackSentAndBlocked(month, false, false));
        // "7" selects customers that never had any activity and signed up more than 7 days ago.
        // The two queries cannot overlap, since one needs a last activity and the other none.
        daysToStatMap.put("7",
                customerStatisticRepository.findByLastActivityIsNullAndCustomerSignupDateBeforeAndFeedbackSentAndBlocked(week, false, false));

        for (Map.Entry<String, List<CustomerStatistic>> entry : daysToStatMap.entrySet()) {
            for (CustomerStatistic customerStatistic : entry.getValue()) {
                Map<String, Object> objectMap = new HashMap<>();
                objectMap.put("customer_statistics", customerStatistic);
                // The map key is passed to the notification as the day count, as a string.
                objectMap.put("noOfDays", entry.getKey());
                RecipientView recipientView = new RecipientView();
                recipientView.setEmail(customerStatistic.getCustomer().getEmail());
                notificationService.queueNotification(customerStatistic.getCustomer(),
                        customerStatistic.getCustomer() != null ? customerStatistic.getCustomer().getReseller() : null,
                        NotificationType.NO_ACTIVITY_CUSTOMER_FEEDBACK, customerStatistic.getCustomer().getCustomerId(), objectMap,
                        null, null, recipientView, false, false, new Date());
                LOGGER.info("Sending customer feedback email to Customer {}", customerStatistic.getCustomer().getCustomerId());
                // Setting the flag makes the feedbackSent = false filters above skip this customer
                // on later runs.
                customerStatistic.setFeedbackSent(true);
                customerStatisticRepository.save(customerStatistic);
            }
        }
    }

    /**
     * Shifts the send dates of schedules tied to a task whose times are changing. Each schedule's
     * task must still hold the old times, otherwise both differences are zero. The new dates are
     * set on the entities only, and nothing is saved here.
     */
    @Override
    public void updateReportSchedulesForTask(List<ReportSchedule> reportSchedules, Task task) {
        for (ReportSchedule schedule : reportSchedules) {
            Task existingTask = schedule.getTask();
            // Example: an old start of 28800 and a new start of 30600 give 1800. A SHIFT_START
            // schedule then has 1800 added to its scheduled date through DateUtil.addTime.
            int startTimeDifference = (int) (task.getStartTimeSeconds() - existingTask.getStartTimeSeconds());
            int endTimeDifference = (int) (task.getEndTimeSeconds() - existingTask.getEndTimeSeconds());
            // Only the boundary the schedule is tied to matters. Schedules of any other send time
            // type keep their date.
            if (schedule.getSendTimeType() == SendTimeType.SHIFT_START && startTimeDifference != 0) {
                schedule.setScheduledDate(DateUtil.addTime(schedule.getScheduledDate(), startTimeDifference));
            } else if (schedule.getSendTimeType() == SendTimeType.SHIFT_END && endTimeDifference != 0) {
                schedule.setScheduledDate(DateUtil.addTime(schedule.getScheduledDate(), endTimeDifference));
            }
        }
    }

    /**
     * Turns header keys into display names by splitting at case changes, e.g. "firstName" becomes
     * "first Name" and "EmployeeCode" becomes "Employee Code".
     */
    private List<String> splitCamelCase(List<String> columnNames) {
        List<String> formattedColumnNames = new LinkedList<>();
        for (String columnName : columnNames) {
            formattedColumnNames.add(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(columnName), ' '));
        }
        return formattedColumnNames;
    }

    private ReportSchedule setRecipientUsersAndGroups(ReportSchedule schedule, ReportScheduleView scheduleView) {
        // Replace semantics: every existing recipient user row is removed first, so a null or
        // empty list in the view clears them all.
        recipientUserRepository.deleteByReportSchedule(schedule);
        if (scheduleView.getRecipientUsers() != null && !scheduleView.getRecipientUsers().isEmpty()) {
            for (Person p : scheduleView.getRecipientUsers()) {
                // Only non-deleted persons of the schedule's own customer are accepted. Anything
                // else is skipped with a warning.
                Person person = personRepository.findByPersonIdAndCustomerAndDeleted(p.getPersonId(), schedule.getCustomer(), false);
                if (person == null) {
                    LOGGER.warn("Recipient user not found {}", p.getPersonId());
                    continue;
                }
                RecipientUser recipientUser = new RecipientUser();
                recipientUser.setReportSchedule(schedule);
                recipientUser.setPerson(person);
                recipientUserRepository.save(recipientUser);
            }
        }
        // Recipient groups are replaced the same way.
        recipientGroupRepository.deleteByReportSchedule(schedule);
        if (scheduleView.getRecipientGroups() != null && !scheduleView.getRecipientGroups().isEmpty()) {
            for (UserGroup g : scheduleView.getRecipientGroups()) {
                // a negative group id stands for all persons of the customer
                UserGroup userGroup = null;
                // A negative id skips the lookup and saves a recipient group with a null user
                // group, which sendScheduledReports expands to all active persons.
                if (g.getGroupId() >= 0) {
                    userGroup = findCustomerGroup(g.getGroupId(), schedule.getCustomer());
                    if (userGroup == null) {
                        LOGGER.warn("Recipient group not found {}", g.getGroupId());
                        continue;
                    }
                }
                RecipientGroup recipientGroup = new RecipientGroup();
                recipientGroup.setReportSchedule(schedule);
                recipientGroup.setUserGroup(userGroup);
                recipientGroupRepository.save(recipientGroup);
            }
        }
        // Both collections are reloaded from the repositories, so the returned entity reflects
        // exactly the rows stored.
        schedule.setRecipientUsers(recipientUserRepository.findByReportSchedule(schedule));
        schedule.setRecipientGroups(recipientGroupRepository.findByReportSchedule(schedule));
        return schedule;
    }

    /**
     * Returns the group only when its customer id equals the given customer's id. A null customer,
     * a group without a customer or an unknown id all yield null.
     */
    private UserGroup findCustomerGroup(Long groupId, Customer customer) {
        return userGroupRepository.findById(groupId)
                .filter(g -> customer != null && g.getCustomer() != null
                        && Objects.equals(g.getCustomer().getCustomerId(), customer.getCustomerId()))
                .orElse(null);
    }

}
