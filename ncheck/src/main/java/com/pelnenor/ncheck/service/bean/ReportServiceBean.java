/*
 * Builds the attendance, work-hour, absentee, event-log, person and visitor reports by sending
 * filter, paging and date arguments to NativeQueryHandler and wrapping the rows in PageData.
 * Report queries take -1 for an absent person, group, roster, appointment or task filter. Before
 * the rows are returned, most paged reports pass them through setCalculatedColumns, which reads
 * the layered column configuration from getColumnConfig and evaluates each column expression as
 * JavaScript. The column configuration is the default JSON read once at startup, overlaid by the
 * reseller's REPORT_COLUMN setting and then by the customer's custom data config. Several methods
 * read day-start, week-start, month-start and absence thresholds from customer settings and parse
 * them as integers.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.ReportType;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.WorkHourSummary;
import com.pelnenor.ncheck.bo.custom.CalculatedColumn;
import com.pelnenor.ncheck.bo.custom.CustomConfigParamKey;
import com.pelnenor.ncheck.bo.setting.ResellerSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.report.AbsenteeReport;
import com.pelnenor.ncheck.bo.view.report.AppointmentTrendView;
import com.pelnenor.ncheck.bo.view.report.BaseReportView;
import com.pelnenor.ncheck.bo.view.report.ColumnConfig;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.WorkReport;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.bean.util.NativeQueryHandler;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ResourceUtil;
import com.pelnenor.ncheck.util.StringUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.NotImplementedException;
import org.graalvm.polyglot.Context;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class ReportServiceBean implements ReportService {

	private static final String TAG = ReportServiceBean.class.getSimpleName();

	/**
	 * Upper bound, exclusive, on the estimated row count (periods times persons) that
	 * exceedsMaxLimit allows before it returns true.
	 */
	private static final int MAX_LIMIT = 200000;

	@Autowired
	private SettingsService settingsService;

	@Autowired
	private SystemSettingService systemSettingService;

	@Autowired
	private ResellerService resellerService;

	@Autowired
	private PersonService personService;

	@Autowired
	private UserGroupService userGroupService;
	
	@Autowired
	private CustomerService customerService;
	
	@Autowired
	private CustomerCustomDataConfigService customerCustomDataConfigService;

	@Autowired
	private PersonRepository personRepository;

	@Autowired
	private NativeQueryHandler queryHandler;

	/**
	 * Raw text of config/ColumnConfig.json, loaded in init. getColumnConfig parses it again on
	 * every call, so callers never share one mutable JSONObject.
	 */
	private String reportColumnConfig;

	@PostConstruct
	private void init() {
		// Runs once after injection, so every later getColumnConfig call needs this read to have
		// succeeded.
		reportColumnConfig = ResourceUtil.readFileToString("classpath:config/ColumnConfig.json");
	}

	/**
	 * Parses the customer's DAY_START_TIME setting as an int. Text that is not numeric throws
	 * NumberFormatException to the calling report method.
	 */
	private long getDayBeginTime(Customer customer) {
		return Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.DAY_START_TIME));
	}

	/**
	 * Maps the task filter to the id the queries expect. The default shift gives 0 even when a
	 * task is passed, no task gives -1, and otherwise the task's own id is used.
	 */
	private long getFormattedTaskId(Task task, boolean isDefaultShift) {
		if (isDefaultShift) {
			return 0;
		}
		if (task == null) {
			return -1L;
		}
		return task.getTaskId();
	}

	/**
	 * Fills each record's calculated-column map. Each column config with a non-empty expression
	 * becomes one CalculatedColumn keyed by header. Collectors.toMap throws IllegalStateException
	 * if two such configs share a header.
	 */
	private void setCalculatedColumns(List<? extends BaseReportView> baseReportView, Customer customer,
			ReportType reportType) {
		List<ColumnConfig> columnConfigs = getColumnConfigList(customer, reportType);

		Map<String, CalculatedColumn> calculatedColumnMap = columnConfigs.stream()
				.filter(columnConfig -> columnConfig.getExpression() != null && !columnConfig.getExpression().isEmpty())
				.collect(Collectors.toMap(ColumnConfig::getHeader,
						columnConfig -> new CalculatedColumn(columnConfig.getHeader(), columnConfig.getExpression())));

		long time = System.currentTimeMillis();
		// One GraalVM polyglot Context serves every record and expression and is closed by
		// try-with-resources once the loop ends. Each record gets a fresh result map keyed by
		// column name.
		try (Context context = Context.newBuilder().build()) {

			for (BaseReportView reportView : baseReportView) {
				Map<String, String> expressionResults = new HashMap<>();
				for (CalculatedColumn expression : calculatedColumnMap.values()) {
					// StringUtil.replaceProperties receives the expression, the name "obj" and the
					// current record. Its output is evaluated as "js", and the result's toString
					// is stored.
					String replacedExpression = StringUtil.replaceProperties(expression.getColumnExpression(),
							"obj", reportView);
					expressionResults.put(expression.getColumnName(),
							context.eval("js", replacedExpression).toString());
				}
				reportView.setCalculatedColumns(expressionResults);
			}
		}
		LoggerUtil.log(TAG, "Time for evaluation : " + (System.currentTimeMillis() - time) + " Records "
				+ baseReportView.size());
	}

	@Override
	public WorkHourSummary calculateWorkHourSummary(Person person, Date eventtime, int timezone) {

		// Date is converted from person time zone to UTC 0
		eventtime = DateUtil.addTime(eventtime, timezone);

		// Start and end are the same combined date, so the daily query below covers only the day
		// of the shifted event time.
		Date startFrom = DateUtil.combineDateAndTime(eventtime, 0);
		Date endTo = DateUtil.combineDateAndTime(eventtime, 0);

		// Offset 0 and limit 1 ask for a single DAILY row for this person across all groups (-1)
		// with no task filter. The get(0) calls in the return statement throw
		// IndexOutOfBoundsException if any of the three queries returns no rows.
		List<ReportView> dailyReports = queryHandler.getWorkHourReport(person.getCustomer().getCustomerId(),
				"-1", person.getPersonId(), getFormattedTaskId(null, false),
				startFrom, endTo, 0L, 1L, WorkHourGroupType.DAILY.getValue(),
				getDayBeginTime(person.getCustomer()), true, 0, 0, false);

		int WEEK_START = Integer
				.parseInt(settingsService.getCustomerSettings(person.getCustomer(), SettingsKey.WEEK_START_DAY));

		// WEEK_START comes from the customer setting. The window runs from the week start through
		// the following 6 days, 7 days in all.
		Date startOfTheDayOfWeekFrom = DateUtil.getWeekStart(startFrom, WEEK_START, 0);
		Date endOfTheDayOfWeekTo = DateUtil.addDays(startOfTheDayOfWeekFrom, 6);

		List<ReportView> weeklyReports = queryHandler.getWorkHourReport(person.getCustomer().getCustomerId(),
				"-1", person.getPersonId(), getFormattedTaskId(null, false),
				startOfTheDayOfWeekFrom, endOfTheDayOfWeekTo, 0L, 1L, WorkHourGroupType.WEEKLY.getValue(),
				getDayBeginTime(person.getCustomer()), true, 0, 0, false);

		int MONTH_START = Integer
				.parseInt(settingsService.getCustomerSettings(person.getCustomer(), SettingsKey.MONTH_START_DATE));

		// MONTH_START is the customer's configured month start date. The end date comes from
		// DateUtil.addMonthsAndDays on that start with -1 and 1, and the monthly query uses this
		// range.
		Date startOfTheDayOfMonthFrom = DateUtil.getMonthStart(startFrom, MONTH_START, 0);
		Date endOfTheDayOfMonthTo = DateUtil.addMonthsAndDays(startOfTheDayOfMonthFrom, -1, 1);

		List<ReportView> monthlyReports = queryHandler.getWorkHourReport(person.getCustomer().getCustomerId(),
				"-1", person.getPersonId(), getFormattedTaskId(null, false),
				startOfTheDayOfMonthFrom, endOfTheDayOfMonthTo, 0L, 1L, WorkHourGroupType.MONTHLY.getValue(),
				getDayBeginTime(person.getCustomer()), true, 0, 0, false);

		// The summary takes the work hours of the first row of the daily, weekly and monthly
		// results, in that order.
		return new WorkHourSummary(dailyReports.get(0).getWorkHours(), weeklyReports.get(0).getWorkHours(),
				monthlyReports.get(0).getWorkHours());
	}

	@Override
	public PageData<WorkReport> getSummaryReport(Customer customer, Set<UserGroup> userGroups, Person person,
			WorkHourGroupType groupType, Date from, Date to, Task task, boolean default_shift, WorkReport.Format format,
			int decimal, PageRequest request, WorkReport.WorkHourReportType reportType) {

		// The absence thresholds come from the customer's custom settings. A value that is not
		// numeric throws NumberFormatException before any query runs.
		int minAbsentLateParam = Integer
				.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MIN_ABSENT_TIME));
		int maxAbsentLateParam = Integer
				.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MAX_ABSENT_TIME));

		Set<Person> users = new HashSet<>();
		String userGroupsParam = "-1";
		// Group ids are joined as a comma-separated string for the native query, or left as "-1"
		// for all groups. The group members are also collected into a set, so a person in two
		// groups counts once toward personCount.
		if (userGroups != null && !userGroups.isEmpty()) {
			userGroupsParam = userGroups.stream().map(UserGroup::getGroupId).map(String::valueOf)
					.collect(Collectors.joining(","));

			for (UserGroup ug : userGroups) {
				Set<Person> members = userGroupService.getGroupMembers(customer, ug);
				if (!members.isEmpty()) {
					users.addAll(members);
				}
			}
		}

		// personCount sets the page total. It is 1 for a single person, the distinct member count
		// for groups, or otherwise the repository count for the customer with false as the second
		// argument.
		int personCount;
		if (person != null) {
			personCount = 1;
		} else if (userGroups != null && !userGroups.isEmpty()) {
			personCount = users.size();
		} else {
			personCount = personRepository.countByCustomerAndPersonTypeAndDeleted(customer, false).intValue();
		}

		Date startFrom = DateUtil.combineDateAndTime(from, 0);
		Date endTo = DateUtil.combineDateAndTime(to, 0);

		switch (reportType) {
		case COMPLETE:
			// The offset is pageNumber*pageSize and the second bound is that offset plus pageSize.
			// For example, page 2 of size 50 gives 100 and 150.
			List<ReportView> reportViews = queryHandler.getWorkHourReport(customer.getCustomerId(),
					userGroupsParam, person == null ? - 1 : person.getPersonId(), getFormattedTaskId(task, default_shift),
					startFrom, endTo, (long) request.getPageNumber() * request.getPageSize(),
					(long) request.getPageNumber() * request.getPageSize() + request.getPageSize(), groupType.getValue(),
					getDayBeginTime(customer), true, minAbsentLateParam, maxAbsentLateParam, false);
			// Rows arrive per person and period. The first row for a person id builds the
			// WorkReport, and later rows are merged with addRecords. The HashMap does not keep the
			// query's row order.
			final Map<Long, WorkReport> workHourMap = new HashMap<>();
			for (ReportView rv : reportViews) {
				if (!workHourMap.containsKey(rv.getPersonId())) {
					WorkReport report = new WorkReport(rv, format, decimal);
					workHourMap.put(rv.getPersonId(), report);
				} else {
					workHourMap.get(rv.getPersonId()).addRecords(rv);
				}
			}
			List<WorkReport> reports = new ArrayList<>(workHourMap.values());
			// The page number is returned one-based. Total pages is the ceiling of
			// personCount/pageSize: 101 persons at size 50 gives 1 + 100/50 = 3, and 0 persons
			// gives 0.
			return new PageData<>(reports, request.getPageNumber() + 1, request.getPageSize(),
					(personCount == 0 ? 0 : 1 + (personCount - 1) / request.getPageSize()));

		default:
			// Only COMPLETE is handled. Every other report type throws NotImplementedException.
			throw new NotImplementedException("Additional and replaced work hours need to be implemented");
		}
	}

	@Override
	public PageData<ReportView> getWorkHourReport(Customer customer, Set<UserGroup> userGroups, Person person,
			WorkHourGroupType groupType, Date from, Date to, Task task, boolean defaultShift, WorkReport.Format format,
			int decimal, boolean deviceInfo, PageRequest request) {

		int minAbsentLateParam = Integer
				.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MIN_ABSENT_TIME));
		int maxAbsentLateParam = Integer
				.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MAX_ABSENT_TIME));

		String userGroupsParam = "-1";
		if (userGroups != null && !userGroups.isEmpty()) {
			userGroupsParam = userGroups.stream().map(UserGroup::getGroupId).map(String::valueOf)
					.collect(Collectors.joining(","));
		}

		// The count query gets the group, person, dates and grouping but no task filter or
		// thresholds.
		Long count = queryHandler.getWorkHourReportCount(customer.getCustomerId(), userGroupsParam,
				person == null ? - 1 : person.getPersonId(), from, to, groupType.getValue());

		List<ReportView> workHour = queryHandler.getWorkHourReport(customer.getCustomerId(), userGroupsParam,
				person == null ? - 1 : person.getPersonId(), getFormattedTaskId(task, defaultShift), from, to,
				(long) request.getPageNumber() * request.getPageSize(),
				(long) request.getPageNumber() * request.getPageSize() + request.getPageSize(),
				groupType.getValue(), getDayBeginTime(customer), false, minAbsentLateParam, maxAbsentLateParam,
				deviceInfo);

		// Each row is converted to the requested format and decimal places before the calculated
		// columns are evaluated, so expressions see the converted values. A null result skips both
		// steps and is still passed to PageData.
		if (workHour != null) {
			for (ReportView rv : workHour) {
				rv.convertValues(format, decimal);
			}
			setCalculatedColumns(workHour, customer, ReportType.WORK_HOUR);
		}

		// Total pages is 1 + count/pageSize with integer division. 120 rows at size 50 give 3, 100
		// rows give 3, and 0 rows give 1.
		return new PageData<>(workHour, request.getPageNumber() + 1, request.getPageSize(),
				1 + (int) (count / request.getPageSize()));
	}

	@Override
	public PageData<ReportView> getWorkHourReportWithCustomData(Customer customer, Set<UserGroup> userGroups,
			Person person, WorkHourGroupType groupType, Date from, Date to, Task task, boolean defaultShift,
			PageRequest request) {

		int minAbsentLateParam = Integer
				.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MIN_ABSENT_TIME));
		int maxAbsentLateParam = Integer
				.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MAX_ABSENT_TIME));

		String userGroupsParam = "-1";
		if (userGroups != null && !userGroups.isEmpty()) {
			userGroupsParam = userGroups.stream().map(UserGroup::getGroupId).map(String::valueOf)
					.collect(Collectors.joining(","));
		}

		Long count = queryHandler.getWorkHourReportCount(customer.getCustomerId(), userGroupsParam,
				person == null ? - 1 : person.getPersonId(), from, to, groupType.getValue());

		// Same query as getWorkHourReport with deviceInfo false. The rows are not format-converted
		// here, so calculated columns see the raw values.
		List<ReportView> workHour = queryHandler.getWorkHourReport(customer.getCustomerId(), userGroupsParam,
				person == null ? - 1 : person.getPersonId(), getFormattedTaskId(task, defaultShift), from, to,
				(long) request.getPageNumber() * request.getPageSize(),
				(long) request.getPageNumber() * request.getPageSize() + request.getPageSize(),
				groupType.getValue(), getDayBeginTime(customer), false, minAbsentLateParam, maxAbsentLateParam, false);

		// No null check is made here. setCalculatedColumns iterates the list directly.
		setCalculatedColumns(workHour, customer, ReportType.WORK_HOUR);

		return new PageData<>(workHour, request.getPageNumber() + 1, request.getPageSize(),
				1 + (int) (count / request.getPageSize()));
	}

	@Override
	public PageData<NCheckAbsentView> getAbsentReportWithCustomData(Customer customer, Set<UserGroup> userGroups,
			Person person, WorkHourGroupType groupType, Date from, Date to, Task task, boolean defaultShift,
			PageRequest request) {

		int minAbsentLateParam = Integer
				.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MIN_ABSENT_TIME));
		int maxAbsentLateParam = Integer
				.parseInt(systemSettingService.getCustomSettings(customer, CustomConfigParamKey.MAX_ABSENT_TIME));

		// Filtering, paging and threshold use are delegated to the query handler, which receives
		// the domain objects and not the -1 placeholders.
		List<NCheckAbsentView> updatedEventList = queryHandler.getAbsenteeReportWithCustomData(customer,
				userGroups, person, groupType, from, to, task, defaultShift, request, minAbsentLateParam,
				maxAbsentLateParam);

		setCalculatedColumns(updatedEventList, customer, ReportType.ABSENTEE);

		String userGroupsParam = "-1";
		if (userGroups != null && !userGroups.isEmpty()) {
			userGroupsParam = userGroups.stream().map(UserGroup::getGroupId).map(String::valueOf)
					.collect(Collectors.joining(","));
		}

		// The page total comes from the work-hour count query, with the same group, person, dates
		// and grouping as the absentee rows.
		Long count = queryHandler.getWorkHourReportCount(customer.getCustomerId(), userGroupsParam,
				person == null ? - 1 : person.getPersonId(),
				from, to, groupType.getValue());

		return new PageData<>(updatedEventList, request.getPageNumber() + 1, request.getPageSize(),
				1 + (int) (count / request.getPageSize()));
	}

	@Override
	public PageData<AbsenteeReport> getAbsenteeReport(Customer customer, UserGroup group, Person person, Task task,
			boolean default_shift, Date from, Date to, WorkHourGroupType groupType, PageRequest request) {

		// Both bounds are combined with time 0 before the count and row queries, so both queries
		// use the same range.
		Date startFrom = DateUtil.combineDateAndTime(from, 0);
		Date endTo = DateUtil.combineDateAndTime(to, 0);

		// This report takes at most one group. A null group or person becomes -1, and the count
		// query takes the day begin time but no task filter.
		Long count = queryHandler.getAbsenteeReportCount(customer.getCustomerId(),
				group == null ? - 1 : group.getGroupId(), person == null ? - 1 : person.getPersonId(), startFrom, endTo,
				getDayBeginTime(customer));

		List<AbsenteeReport> absenteeReport = queryHandler.getAbsenteeReport(customer.getCustomerId(),
				group == null ? - 1 : group.getGroupId(), person == null ? - 1 : person.getPersonId(),
				getFormattedTaskId(task, default_shift), startFrom, endTo,
				(long) request.getPageNumber() * request.getPageSize(),
				(long) request.getPageNumber() * request.getPageSize() + request.getPageSize(),
				getDayBeginTime(customer), groupType.getValue());

		setCalculatedColumns(absenteeReport, customer, ReportType.ABSENTEE);
		// Unlike the work-hour reports, the page number is returned as received, not plus one.
		return new PageData<>(absenteeReport, request.getPageNumber(), request.getPageSize(),
				1 + (int) (count / request.getPageSize()));
	}

	@Override
	public PageData<EventlogView> getEventlogReport(Person person, UserGroup userGroup, Customer customer, Task task,
			boolean default_shift, VisitAppointment visitAppointment, Roster roster, boolean errorOnly, Date from,
			Date to, boolean shiftStartGrouping, List<EventType> eventTypes, Person.PersonType personType,
			PageRequest request) {
		// The day begin time is read once and passed to both the count and the row query, so both
		// use the same day boundaries.
		final long dayBeginTime = getDayBeginTime(customer);

		// The count and row queries get identical filters, and only the row query adds the offset
		// and limit. Appointment and roster become -1 when null.
		Long count = queryHandler.getEventLogReportCount(customer.getCustomerId(),
				userGroup == null ? - 1 : userGroup.getGroupId(), person == null ? - 1 : person.getPersonId(),
				getFormattedTaskId(task, default_shift),
				visitAppointment != null ? visitAppointment.getId() : -1,
				roster != null ? roster.getRosterId() : -1, errorOnly, from, to, dayBeginTime, shiftStartGrouping,
				eventTypes, personType);

		LoggerUtil.log(TAG, "Eventlog count: " + count);

		List<EventlogView> eventLogs = queryHandler.getEventLogReport(customer.getCustomerId(),
				userGroup == null ? - 1 : userGroup.getGroupId(), person == null ? - 1 : person.getPersonId(),
				getFormattedTaskId(task, default_shift),
				visitAppointment != null ? visitAppointment.getId() : -1,
				roster != null ? roster.getRosterId() : -1, errorOnly, from, to,
				(long) request.getPageNumber() * request.getPageSize(),
				(long) request.getPageNumber() * request.getPageSize() + request.getPageSize(), dayBeginTime, shiftStartGrouping,
				eventTypes, personType);
		setCalculatedColumns(eventLogs, customer, ReportType.EVENT_DETAIL);
		// Total pages is 1 + count/pageSize. For example, 0 entries give 1 page and 250 entries at
		// size 100 give 3.
		return new PageData<>(eventLogs, request.getPageNumber(), request.getPageSize(),
				((int) (1 + (count / request.getPageSize()))));
	}

	@Override
	public PageData<PersonView> getPersonReport(Customer customer, UserGroup group, boolean includeDeleted,
			PageRequest pageRequest) {
		List<PersonView> personViews = queryHandler.getPersonReport(customer.getCustomerId(),
				group == null ? - 1 : group.getGroupId(), includeDeleted, pageRequest);
		// The base count is the repository count for the customer with false, or for the group
		// with false. When includeDeleted is set, the matching count with true is added.
		int personCount = (group == null ? personRepository.countByCustomerAndPersonTypeAndDeleted(customer, false)
				: personRepository.countByGroupAndIsDeleted(group, false)).intValue();
		if (includeDeleted) {
			personCount += (group == null ? personRepository.countByCustomerAndPersonTypeAndDeleted(customer, true)
					: personRepository.countByGroupAndIsDeleted(group, true)).intValue();
		}
		// Total pages is the ceiling of personCount/pageSize, and an empty result gives 0 pages.
		return new PageData<>(personViews, pageRequest.getPageNumber(), pageRequest.getPageSize(),
				personCount == 0 ? 0 : 1 + (personCount - 1) / pageRequest.getPageSize());
	}

	@Override
	public List<ErrorEventLogView> findErrorEventView(Person person, Person.PersonType personType,
			UserGroup userGroup, Customer customer, Task task, boolean default_shift, Date onDate,
			boolean shiftStartGrouping) {
		final long dayBeginTime = getDayBeginTime(customer);
		// The range is from DateUtil.getMonthStart(onDate, 1) to DateUtil.addMonthsAndDays(from,
		// -1, 1). The query returns daily error counts over that range instead of individual
		// events.
		Date from = DateUtil.getMonthStart(onDate, 1);
		Date end = DateUtil.addMonthsAndDays(from, -1, 1);
		return queryHandler.getEventLogReportDailyCount(customer.getCustomerId(),
				userGroup == null ? - 1 : userGroup.getGroupId(), person == null ? - 1 : person.getPersonId(),
				personType,
				getFormattedTaskId(task, default_shift), from, end, dayBeginTime, shiftStartGrouping);
	}

	@Override
	public Long getEventlogCount(Customer customer, Date from, Date to) {

		final long daybegin = getDayBeginTime(customer);
		long count = 0;
		// Two count queries with no group, person, task, appointment or roster filter, both
		// grouped by shift start and limited to CHECKOUT and CHECKIN. The first counts employees
		// and the second counts visitors, and their sum is returned.
		count += queryHandler.getEventLogReportCount(customer.getCustomerId(), - 1L, - 1L,
				getFormattedTaskId(null, false), -1L, -1L, false, from, to, daybegin, true,
				Arrays.asList(EventType.CHECKOUT, EventType.CHECKIN), Person.PersonType.EMPLOYEE);
		count += queryHandler.getEventLogReportCount(customer.getCustomerId(), - 1L, - 1L,
				getFormattedTaskId(null, false), -1L, -1L, false, from, to, daybegin, true,
				Arrays.asList(EventType.CHECKOUT, EventType.CHECKIN), Person.PersonType.VISITOR);

		return count;
	}

	/**
	 * @param workHourGroupType Interval of work hours
	 * @param customer Customer
	 * @param person Person Entity
	 * @param userGroups Groups
	 * @param startDate Start Date of record
	 * @param endDate End Date of record
	 * @return Boolean value to continue or stop a record retrieval based on
	 *         workHourGroupType selected,number of persons and records
	 *         retrieval period
	 */
	@Override
	public Boolean exceedsMaxLimit(WorkHourGroupType workHourGroupType, Customer customer, Person person,
			Set<UserGroup> userGroups, Date startDate, Date endDate) {

		/*
		 * Note: 1 day, week or month is added with timeDifference because the
		 * index starts from zero
		 */
		int timeDifference = 1;

		// Each grouping counts whole periods between the dates with Joda-Time and adds 1. For
		// example, DAILY from the 1st to the 31st gives 30 + 1 = 31. A null group type or one not
		// listed keeps 1.
		if (workHourGroupType != null) {
			if (workHourGroupType.equals(WorkHourGroupType.DAILY)) {
				timeDifference = Days.daysBetween(new DateTime(startDate), new DateTime(endDate)).getDays() + 1;
			} else if (workHourGroupType.equals(WorkHourGroupType.WEEKLY)) {
				timeDifference = Weeks.weeksBetween(new DateTime(startDate), new DateTime(endDate)).getWeeks() + 1;
			} else if (workHourGroupType.equals(WorkHourGroupType.MONTHLY)) {
				timeDifference = Months.monthsBetween(new DateTime(startDate), new DateTime(endDate)).getMonths() + 1;
			}
		}

		// A single person counts as 1. With no groups the customer's employee count is used, with
		// one group that group's member count, and with several groups the distinct members across
		// them.
		Long noOfUsers = 1L;
		if (person == null && userGroups.isEmpty()) {
			noOfUsers = personService.getEmployeeCount(customer);
		} else if (person == null && userGroups.size() == 1) {
			noOfUsers = userGroupService.getGroupMemberCount(customer, userGroups.iterator().next());
		} else if (person == null) {
			Set<Person> users = new HashSet<>();
			for (UserGroup ug : userGroups) {
				Set<Person> members = userGroupService.getGroupMembers(customer, ug);
				if (!members.isEmpty()) {
					users.addAll(members);
				}
			}
			noOfUsers = (long) users.size();
		}

		// For example, 31 days times 7000 users gives 217000, which is at least 200000, so the
		// method returns true.
		int noOfRecords = (int) (timeDifference * noOfUsers);
		return noOfRecords >= MAX_LIMIT;
	}

	/**
	 * Adds each object of the array to the map under its "field" value. A later object with the
	 * same field replaces the earlier one but, in a LinkedHashMap, keeps the first position. A
	 * null array adds nothing.
	 */
	private void updateColumnConfig(Map<String, JSONObject> columnConfigs, JSONArray columnTypeArray) {
		if (columnTypeArray != null) {
			for (int i = 0; i < columnTypeArray.length(); i++) {
				JSONObject columnConfigObj = columnTypeArray.getJSONObject(i);
				String field = columnConfigObj.getString("field");
				if (field != null) {
					columnConfigs.put(field, columnConfigObj);
				}
			}
		}
	}

	@Override
	public List<ColumnConfig> getColumnConfigList(Customer customer, ReportType reportType) {
		// The merged JSON array is parsed into ColumnConfig objects, and unknown properties are
		// ignored. A parse failure is logged and returns an empty list, so callers such as
		// setCalculatedColumns then evaluate no columns.
		JSONArray columnConfigArray = getColumnConfig(customer, reportType);
		ObjectMapper objectMapper = new ObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			return objectMapper.readValue(columnConfigArray.toString(), new TypeReference<List<ColumnConfig>>() {
			});
		} catch (JsonProcessingException e) {
			LoggerUtil.logError(TAG, "Failed to convert to Column config for customer " + customer.getCustomerId()
					+ " Report type " + reportType, e);
		}
		return new ArrayList<>();
	}

	@Override
	public JSONArray getColumnConfig(Customer customer, ReportType reportType) {
		// The LinkedHashMap keyed by field keeps the default order while the later layers overlay
		// it. getJSONArray throws JSONException if the default config has no entry for this report
		// type.
		Map<String, JSONObject> columnConfigMap = new LinkedHashMap<>();
		JSONObject jsonObject =  new JSONObject(reportColumnConfig);
		JSONArray columnTypeArray = jsonObject.getJSONArray(reportType.name());
		updateColumnConfig(columnConfigMap, columnTypeArray);
		
		// The reseller layer applies only when the REPORT_COLUMN setting is non-empty and contains
		// the report type name. For example, defaults a and b plus a reseller entry for b give a,
		// then the reseller's b.
		Reseller reseller = customerService.getReseller(customer);
		if (reseller != null) {
			ResellerSettings resellerSettings = resellerService.getResellerSettings(reseller,
					ResellerSettings.ResellerSettingKey.REPORT_COLUMN);
			if (resellerSettings != null
					&& resellerSettings.getSettingsValue() != null
					&& !resellerSettings.getSettingsValue().isEmpty()) {
				jsonObject = new JSONObject(resellerSettings.getSettingsValue());
				if (jsonObject.has(reportType.name())) {
					columnTypeArray = jsonObject.getJSONArray(reportType.name());
					updateColumnConfig(columnConfigMap, columnTypeArray);
				}
			}
		}
		
		// The customer config is applied last, so its entries override both the default and the
		// reseller entries for the same field. New fields are added at the end.
		CustomDataConfig config = customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.REPORT_COLUMN);
		if (config != null) {
			jsonObject = new JSONObject(config.getConfigJson());
			if (jsonObject.has(reportType.name())) {
				columnTypeArray = jsonObject.getJSONArray(reportType.name());
				updateColumnConfig(columnConfigMap, columnTypeArray);
			}
		}
		// The output keeps the merged field order: default fields first, then fields added by the
		// reseller, then fields added by the customer.
		return new JSONArray(columnConfigMap.values());
	}

	@Override
	public JsonNode getColumnConfig(Customer customer) {
		// Builds one JSON object keyed by every ReportType name, each value holding that type's
		// merged columns. It is converted to a Jackson tree, or null if that conversion fails.
		JSONObject jsonObject = new JSONObject();
		for (ReportType reportType : ReportType.values()) {
			jsonObject.put(reportType.name(), getColumnConfig(customer, reportType));
		}
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			return objectMapper.readTree(jsonObject.toString());
		} catch (JsonProcessingException e) {
			LoggerUtil.logError(TAG, "Failed to get column config! for customer: " + customer.getCustomerId(), e);
		}
		return null;
	}
	
	@Override
	public List<VisitAppointmentReportView> getAppointmentReport(Customer customer, Person visitor,
			VisitAppointment visitAppointment, Roster schedule, ReportType reportType, Date on) {
		
		// A null visitor, appointment or schedule becomes -1, so the query returns every
		// appointment row of the customer for the given date.
		List<VisitAppointmentReportView> appointmentReport = queryHandler.getAppointmentReport(customer.getCustomerId(),
				visitor == null ? -1 : visitor.getPersonId(),
				visitAppointment == null ? -1 : visitAppointment.getId(),
				schedule == null ? -1 : schedule.getRosterId(), on);
		if (appointmentReport != null) {
			switch (reportType) {
			// Each case filters on the last attendance event. Incoming means none yet, checked in
			// and checked out match CHECKIN and CHECKOUT, and current means any event with a null
			// appointment status. Other report types return the rows unfiltered.
			case INCOMING_VISITORS:
				return appointmentReport.stream()
						.filter(report -> report.getLastAttendanceEvent() == null)
						.collect(Collectors.toList());
			case CHECKED_IN_VISITORS:
				return appointmentReport.stream()
						.filter(report -> report.getLastAttendanceEvent() == EventType.CHECKIN)
						.collect(Collectors.toList());
			case CHECKED_OUT_VISITORS:
				return appointmentReport.stream()
						.filter(report -> report.getLastAttendanceEvent() == EventType.CHECKOUT)
						.collect(Collectors.toList());
			case CURRENT_VISITOR_LIST:
				return appointmentReport.stream()
						.filter(report -> report.getLastAttendanceEvent() != null
								&& report.getAppointmentStatus() == null)
						.collect(Collectors.toList());
			default:
				break;
			}
		}
		return appointmentReport;
	}
	
	@Override
	public PageData<AppointmentTrendView> getAppointmentTrendReport(Customer customer, Roster schedule, Date start, Date end,
			WorkHourGroupType groupType, PageRequest request) {

		// The count and row queries use the same schedule, grouping and range. The page number is
		// returned one-based, and total pages is 1 + count/pageSize.
		long count = queryHandler.getAppointmentTrendReportCount(customer.getCustomerId(),
				schedule == null ? -1 : schedule.getRosterId(), groupType, start, end);

		List<AppointmentTrendView> appointmentTrendView = queryHandler.getAppointmentTrendReport(
				customer.getCustomerId(), schedule == null ? -1 : schedule.getRosterId(), groupType, start, end,
				(long) request.getPageNumber() * request.getPageSize(),
				(long) request.getPageNumber() * request.getPageSize() + request.getPageSize());
		return new PageData<AppointmentTrendView>(appointmentTrendView, request.getPageNumber() + 1,
				request.getPageSize(), 1 + (int) (count / request.getPageSize()));
	}
}
