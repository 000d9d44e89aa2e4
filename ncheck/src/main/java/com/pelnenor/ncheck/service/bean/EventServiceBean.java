/*
 * Records, pairs, edits and purges attendance event logs for people, devices and visitors. A new
 * event first goes through getNextTaskAndEvent or getNextTaskAndEventForManualEvents, which pick
 * the shift instance and event type. recordEvent then saves the log and links it to the open
 * check-in before it. Check-ins point to their check-outs through the next-event link, and every
 * edit path (modifyLog, deleteLog, the reEvaluateLogs overloads, updateEventlog) rewrites those
 * links and break times so each check-out hangs off at most one check-in. The shared state is the
 * set of paging constants and the seven native SQL strings that init loads once, by JDBC driver,
 * before any pair or sync query runs.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.DeviceMode;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.LocationSource;
import com.pelnenor.ncheck.bo.MatchingDetails;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Replacement;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.internal.TaskInstance;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.setting.AllowDefaultShift;
import com.pelnenor.ncheck.bo.setting.GroupSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.ActivePersonStats;
import com.pelnenor.ncheck.bo.view.AttendanceEventData;
import com.pelnenor.ncheck.bo.view.CheckInLimitView;
import com.pelnenor.ncheck.bo.view.CustomerEventStatistics;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.PersonStatistics;
import com.pelnenor.ncheck.bo.view.RosterItemStatistics;
import com.pelnenor.ncheck.bo.view.ShiftEventView;
import com.pelnenor.ncheck.bo.view.UnidentifiedEventlogStat;
import com.pelnenor.ncheck.bo.view.report.OverTimeView;
import com.pelnenor.ncheck.bo.view.sync.SyncUpdatedEventlogsView;
import com.pelnenor.ncheck.bo.view.thirdparty.EventView;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.component.LogExecutionTime;
import com.pelnenor.ncheck.repository.CustomDataRepository;
import com.pelnenor.ncheck.repository.CustomerPlanRepository;
import com.pelnenor.ncheck.repository.EventIdDataRepository;
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.MatchingDetailsRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.PlanRepository;
import com.pelnenor.ncheck.repository.specs.EventlogSpecs;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.bean.util.NativeQueryHandler;
import com.pelnenor.ncheck.util.CollectionUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.QueryUtil;
import com.pelnenor.ncheck.util.ResourceUtil;
import com.pelnenor.ncheck.util.StopWatch;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EventServiceBean implements EventService {

	/**
	 * Asks for one row, newest eventTime first, with ties on the same time broken by the higher
	 * eventId; used for "last event" lookups over a time window.
	 */
	private static final PageRequest LAST_EVENT_PAGE_REQUEST
	= PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, new String[]{"eventTime", "eventId"}));

	/**
	 * Asks for a single page of Integer.MAX_VALUE rows in ascending time, which in practice
	 * returns every matching log in order; the per-person reEvaluateLogs relies on that order to
	 * alternate check-in and check-out.
	 */
	private static final PageRequest EVENTLOGS_IN_TIME_ORDER
	= PageRequest.of(0, Integer.MAX_VALUE, Sort.by(Sort.Direction.ASC, new String[]{"eventTime"}));

	/**
	 * Asks for one row, latest first; combined with an "attendance log before" specification, it
	 * yields the nearest earlier log.
	 */
	private static final PageRequest PREVIOUS_LOG
	= PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, new String[]{"eventTime"}));

	/**
	 * Asks for one row, earliest first; combined with an "attendance log after" specification, it
	 * yields the nearest later log.
	 */
	private static final PageRequest NEXT_LOG
	= PageRequest.of(0, 1, Sort.by(Sort.Direction.ASC, new String[]{"eventTime"}));


	/**
	 * Immutable result of task selection, handed from getNextTaskAndEvent to recordEvent. It
	 * carries the task to record against, the event type to write, the log the new event may pair
	 * with, and the instance's shift start. recordEvent reads these fields directly and derives
	 * the shift day from taskInstanceStart.
	 */
	public static class NextTaskAndEvent {

		private final Task nextTask;
		private final EventType nextEvent;
		private final Eventlog previousEventLog;
		private final Date taskInstanceStart;

		/**
		 * previousLog may be null when the person has no earlier log; recordEvent only couples to
		 * it when it is a CHECKIN and the new event is a CHECKOUT.
		 */
		public NextTaskAndEvent(Task nextTask, EventType nextEvent, Eventlog previousLog, Date taskInstanceStart) {
			this.nextEvent = nextEvent;
			this.nextTask = nextTask;
			this.previousEventLog = previousLog;
			this.taskInstanceStart = taskInstanceStart;
		}

		public EventType getNextEvent() {
			return nextEvent;
		}

		public Task getNextTask() {
			return nextTask;
		}

		public Eventlog getPreviousEventLog() {
			return previousEventLog;
		}

		public Date getTaskInstanceStart() {
			return taskInstanceStart;
		}
	}

	private static final String TAG = EventServiceBean.class.getSimpleName();

	@Autowired
	private EventIdDataRepository eventIdDataRepository;

	@Autowired
	private MatchingDetailsRepository matchingDetailsRepository;

	@Autowired
	private EventlogRepository eventlogRepository;

	@Autowired
	private CustomDataRepository customDataRepository;

	@Autowired
	private PersonRepository personRepository;

	@Autowired
	private PlanRepository planRepository;

	@Autowired
	private CustomerPlanRepository customerPlanRepository;

	@Autowired
	private TaskService taskService;

	@Autowired
	private SettingsService settingsService;

	@Autowired
	private SystemSettingService systemSettingService;

	@Autowired
	private FileDataService fileDataService;

	@Autowired
	private UserGroupService userGroupService;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private NativeQueryHandler queryHandler;

	@Autowired
	private EntityManager entityManager;

	/**
	 * Driver class from the datasource configuration; init compares it with
	 * DRIVER_CLASS_NAME_ORACLE to choose which SQL directory to load.
	 */
	@Value("${spring.datasource.driver-class-name}")
	private String driverClassName;
	public static final String DRIVER_CLASS_NAME_ORACLE = "oracle.jdbc.OracleDriver";
	/**
	 * The seven query strings below stay null until init runs; every native pair, sync and
	 * deleted-log query in this class reads them.
	 */
	private String getUpdatedEventlogsCustomer;
	private String getUpdatedEventlogsGroup;
	private String getDeletedEventlogsCustomer;
	private String getDeletedEventlogsGroup;
	private String getEventlogPairPerson;
	private String getEventlogPairGroup;
	private String getEventlogPairCustomer;

	/**
	 * Runs once after injection. Both branches load the same seven query names, from
	 * sql/queries/oracle when the driver matches the Oracle driver (case-insensitive) and from
	 * sql/queries otherwise. Callers therefore never branch on the database themselves.
	 */
	@PostConstruct
	private void init() {
		if (driverClassName.equalsIgnoreCase(DRIVER_CLASS_NAME_ORACLE)) {
			getUpdatedEventlogsCustomer = ResourceUtil.readFileToString("classpath:sql/queries/oracle/GetUpdatedEventlogPairsCustomer.sql");
			getUpdatedEventlogsGroup = ResourceUtil.readFileToString("classpath:sql/queries/oracle/GetUpdatedEventlogPairsUserGroup.sql");
			getDeletedEventlogsCustomer = ResourceUtil.readFileToString("classpath:sql/queries/oracle/GetDeletedEventlogsCustomer.sql");
			getDeletedEventlogsGroup = ResourceUtil.readFileToString("classpath:sql/queries/oracle/GetDeletedEventlogsGroup.sql");
			getEventlogPairPerson = ResourceUtil.readFileToString("classpath:sql/queries/oracle/GetEventlogPairPerson.sql");
			getEventlogPairGroup = ResourceUtil.readFileToString("classpath:sql/queries/oracle/GetEventlogPairGroup.sql");
			getEventlogPairCustomer = ResourceUtil.readFileToString("classpath:sql/queries/oracle/GetEventlogPairCustomer.sql");
		} else {
			getUpdatedEventlogsCustomer = ResourceUtil.readFileToString("classpath:sql/queries/GetUpdatedEventlogPairsCustomer.sql");
			getUpdatedEventlogsGroup = ResourceUtil.readFileToString("classpath:sql/queries/GetUpdatedEventlogPairsUserGroup.sql");
			getDeletedEventlogsCustomer = ResourceUtil.readFileToString("classpath:sql/queries/GetDeletedEventlogsCustomer.sql");
			getDeletedEventlogsGroup = ResourceUtil.readFileToString("classpath:sql/queries/GetDeletedEventlogsGroup.sql");
			getEventlogPairPerson = ResourceUtil.readFileToString("classpath:sql/queries/GetEventlogPairPerson.sql");
			getEventlogPairGroup = ResourceUtil.readFileToString("classpath:sql/queries/GetEventlogPairGroup.sql");
			getEventlogPairCustomer = ResourceUtil.readFileToString("classpath:sql/queries/GetEventlogPairCustomer.sql");
		}
	}

	/**
	 * Removes event ID data in two steps: first the stored files in both the template and the raw
	 * directory, keyed by the data id as a string, then the rows through one IN query. A null or
	 * empty list does nothing. Callers pass chunks of at most 1000 ids, which keeps the IN list
	 * within the 1000-item limit Oracle places on such lists.
	 */
	private void deleteEventIdData(List<Long> ids, Customer customer) {
		if ((ids != null) && (!ids.isEmpty())) {
			List<String> idStrings = ids.stream().map(String::valueOf).collect(Collectors.toList());
			fileDataService.deleteFiles(customer, FileDataDirectory.EVENT_ID_DATA, idStrings);
			fileDataService.deleteFiles(customer, FileDataDirectory.EVENT_ID_DATA_RAW, idStrings);
			Query nativeQuery = entityManager.createNativeQuery("DELETE FROM event_id_data WHERE data_id IN (:ids)");
			nativeQuery.setParameter("ids", ids);
			nativeQuery.executeUpdate();
		}
	}

	/**
	 * Returns the earliest (MIN) event_time among the customer's logs that have at least one
	 * event_id_data row. The IS NOT NULL test on the left-joined column makes the join behave as
	 * an inner join. MIN over no rows gives NULL, so the method returns null when the customer has
	 * no ID data. cleanupOldEventIdData uses the result as the lower bound of the range it
	 * deletes.
	 */
	private Date findLastEventWithIdData(Customer customer) {
		Query nativeQuery = entityManager.createNativeQuery(
				"SELECT "
				+ "\tMIN(e.event_time) "
				+ "FROM "
				+ "\teventlog e "
				+ "INNER JOIN person p ON "
				+ "\te.person_id = p.person_id "
				+ "LEFT JOIN event_id_data eid ON "
				+ "\te.event_id = eid.event_id "
				+ "WHERE "
				+ "\tp.customer_id = :customer_id "
				+ "\tAND eid.data_id IS NOT NULL ");
		nativeQuery.setParameter("customer_id", customer.getCustomerId());
		Object retVal = nativeQuery.getSingleResult();

		if (retVal != null) {
			try {
				// The value is parsed from its string form; if the database returns a format other
				// than YMD_HMSS_FORMAT2, the error is logged and null is returned, which makes
				// cleanup skip the customer.
				return DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, retVal.toString());
			} catch (ParseException e) {
				LoggerUtil.logError(TAG, "Invalid date format" + retVal, e);
			}
		}
		return null;
	}

	/**
	 * Builds an unsaved log and leaves task, event type and shift fields to the caller. A null
	 * device (as in auto checkout) leaves application type, device mode and device group unset.
	 */
	private Eventlog createLog(Device device, Date clientTime, int clientTimezone, Person person, double lat, double lon,
			String address, Date eventTime, EventOrigin origin, UserGroup restrictionGroup, Eventlog.EventTypeSource eventTypeSource) {
		Eventlog eventLog = new Eventlog();

		eventLog.setDevice(device);
		eventLog.setPerson(person);
		eventLog.setActualTime(eventTime, clientTimezone);
		eventLog.setEventTimeLocal(clientTime);

		eventLog.setEventOrigin(origin);
		if (device != null) {
			eventLog.setApplicationType(device.getApplication());
			eventLog.setDeviceMode((device.getAssignedUser() != null) ? DeviceMode.USER : DeviceMode.GROUP);
			eventLog.setDeviceGroup(device.getAssignedGroup());
		}
		eventLog.setRestrictionGroup(restrictionGroup);
		eventLog.setEventTypeSource(eventTypeSource);
		// Coordinates outside the valid ranges are not stored: latitude must lie in [-90, 90] and
		// longitude in [-180, 180). For example, lon 180 is dropped while -180 is kept. Callers
		// pass NEGATIVE_INFINITY to record no location.
		if ((lat >= -90) && (lat <= 90)) {
			eventLog.setLatitude(String.valueOf(lat));
		}
		if ((lon >= -180) && (lon < 180)) {
			eventLog.setLongitude(String.valueOf(lon));
		}
		if ((address != null) && (address.length() > 0)) {
			eventLog.setAddress(address);
		}
		return eventLog;
	}

	/**
	 * First half of deleteLog. It soft-deletes the log, detaches its check-out partner and clears
	 * that partner's break time. Both are saved in one saveAll, and the log is then re-read by id
	 * so deleteLog2 sees the stored state. The result is null if the row is not found.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private Eventlog deleteLog1(Eventlog existingLog) {
		List<Eventlog> logsToModify = new ArrayList<>();
		logsToModify.add(existingLog);
		existingLog.setDeleted(true);
		if (existingLog.getNextEvent() != null) {
			existingLog.getNextEvent().updateActualBreakTime(null);
			logsToModify.add(existingLog.getNextEvent());
			existingLog.setNextEvent(null);
		}
		eventlogRepository.saveAll(logsToModify);
		return eventlogRepository.findById(existingLog.getEventId()).orElse(null);
	}

	/**
	 * Second half of deleteLog: re-alternates and re-pairs the remaining logs of the same task
	 * instance around the deleted one.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private void deleteLog2(Eventlog existingLog) {
		reEvaluateLogs(existingLog);
	}

	/**
	 * Picks the instance for a check-in. Only instances whose check-in window contains clientTime
	 * are considered. The first one whose shift strictly contains clientTime wins at once;
	 * otherwise the one whose shift start is nearest in absolute terms wins. Example: at 08:50, a
	 * 09:00 shift (10 minutes away) beats a shift that started at 07:00 (110 minutes away). Ties
	 * keep the earlier list item because the comparison is strict. The result is null for an empty
	 * list or when no window matches.
	 */
	private TaskInstance getCheckinTaskInstance(Date clientTime, List<RosterItemStatistics> rosterItemInstances) {
		TaskInstance instance = null;
		long timeToShiftStart = Long.MAX_VALUE;
		for (RosterItemStatistics rosterItemInstance : rosterItemInstances) {
			if (validateInstanceRestrictions(clientTime, rosterItemInstance.getTaskInstance(), EventType.CHECKIN)) {
				if ((clientTime.after(rosterItemInstance.getTaskInstance().getShiftStart()))
						&& (clientTime.before(rosterItemInstance.getTaskInstance().getShiftEnd()))) {
					instance = rosterItemInstance.getTaskInstance();
					break;
				}
				long tempTimeToShiftStart = Math.abs(clientTime.getTime() - rosterItemInstance.getTaskInstance().getShiftStart().getTime());
				if (tempTimeToShiftStart < timeToShiftStart) {
					timeToShiftStart = tempTimeToShiftStart;
					instance = rosterItemInstance.getTaskInstance();
				}
			}
		}
		return instance;
	}

	/**
	 * Same selection rule as getCheckinTaskInstance, but it filters by each instance's check-out
	 * window instead of its check-in window.
	 */
	private TaskInstance getCheckoutTaskInstance(Date clientTime, List<RosterItemStatistics> rosterItemInstances) {
		TaskInstance instance = null;
		long timeToShiftStart = Long.MAX_VALUE;
		for (RosterItemStatistics rosterItemInstance : rosterItemInstances) {
			if (validateInstanceRestrictions(clientTime, rosterItemInstance.getTaskInstance(), EventType.CHECKOUT)) {
				if ((clientTime.after(rosterItemInstance.getTaskInstance().getShiftStart()))
						&& (clientTime.before(rosterItemInstance.getTaskInstance().getShiftEnd()))) {
					instance = rosterItemInstance.getTaskInstance();
					break;
				}
				long tempTimeToShiftStart = Math.abs(clientTime.getTime() - rosterItemInstance.getTaskInstance().getShiftStart().getTime());
				if (tempTimeToShiftStart < timeToShiftStart) {
					timeToShiftStart = tempTimeToShiftStart;
					instance = rosterItemInstance.getTaskInstance();
				}
			}
		}
		return instance;
	}

	/**
	 * Converts the caller's local event time to UTC with the offset, then looks for the person's
	 * log with that exact time, type, time zone and task. A null task matches logs stored without
	 * a task.
	 */
	private Eventlog getEvent(Person existingPerson, Date eventTime, EventType eventType, Long timezone, Task existingTask) {
		return eventlogRepository.findFirstByPersonAndEventTimeAndEventTypeAndEventTimeZoneAndTask(existingPerson, DateUtil.getUTCTime(eventTime, timezone.intValue()), eventType, timezone, existingTask);
	}

	/**
	 * Chooses one of three pair queries by scope: group first, then person, otherwise the whole
	 * customer. The bounds are sent as formatted strings, not Date objects. A PersistenceException
	 * whose cause chain holds an SQLException with the message "ResultSet closed" is swallowed,
	 * and an empty list is returned.
	 */
	private List<EventView> getAttendanceEventViewForPerson(Customer customer, UserGroup group, Person existingPerson, Date start, Date end,
			boolean isUpdatedTime) {
		List<EventlogPairView> eventPairViewList = new ArrayList<>();
		Query queryForUpdatedEventlogs;
		String fromparam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, start);
		String toparam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, end);
		if (group != null) {
			queryForUpdatedEventlogs = entityManager.createNativeQuery(getEventlogPairGroup, "EventPairViewMapping");
			queryForUpdatedEventlogs.setParameter("usergroupparam", group.getGroupId());
		} else if (existingPerson != null) {
			queryForUpdatedEventlogs = entityManager.createNativeQuery(getEventlogPairPerson, "EventPairViewMapping");
			queryForUpdatedEventlogs.setParameter("personparam", existingPerson.getPersonId());
		} else {
			queryForUpdatedEventlogs = entityManager.createNativeQuery(getEventlogPairCustomer, "EventPairViewMapping");
		}
		queryForUpdatedEventlogs.setParameter("customerparam", customer.getCustomerId());
		queryForUpdatedEventlogs.setParameter("modifiedparam", isUpdatedTime);
		queryForUpdatedEventlogs.setParameter("fromparam", fromparam);
		queryForUpdatedEventlogs.setParameter("toparam", toparam);
		try {
			eventPairViewList.addAll(queryForUpdatedEventlogs.getResultList());
		} catch (PersistenceException e) {
			if (!isCause(SQLException.class, e, "ResultSet closed")) {
				throw e;
			}

		}

		List<EventView> eventViewList = new ArrayList<>();
		if (!eventPairViewList.isEmpty()) {
			for (EventlogPairView epv : eventPairViewList) {
				// A pair without a check-in, such as a lone check-out, takes its time zone from
				// the check-out side.
				EventView eventView = new EventView(epv.getEmployeeCode(), epv.getCheckinTime(), epv.getCheckoutTime(), epv.getTaskName(), epv.getCheckinTimezone()!= null ? epv.getCheckinTimezone() : epv.getCheckoutTimezone());
				eventViewList.add(eventView);
			}
		}
		return eventViewList;
	}

	/**
	 * reEvaluateLogs treats the returned list as the instance's logs in chronological order and
	 * works with positions in it.
	 */
	private List<Eventlog> getAttendanceLogsOfTheInstance(Eventlog eventlog) {
		return queryHandler.getAttendanceEventLogsOfTheInstance(eventlog);
	}

	/**
	 * Nearest later attendance log of the same person, task and visit appointment, or null when
	 * there is none; the specification supplies the filter and NEXT_LOG limits the result to the
	 * earliest match.
	 */
	private Eventlog getNextAttendanceEvent(Eventlog eventlog) {
		Page<Eventlog> eventlogPage = eventlogRepository.findAll(EventlogSpecs.filterAttendanceLogAfter(eventlog.getEventTime(), eventlog.getTask(), eventlog.getPerson(), eventlog.getVisitAppointment()), NEXT_LOG);
		List<Eventlog> eventlogs = eventlogPage.getContent();
		if (!eventlogs.isEmpty()) {
			return eventlogs.get(0);
		}
		return null;
	}

	/**
	 * Mirror of getNextAttendanceEvent: the nearest earlier log under the same filter, or null.
	 */
	private Eventlog getPreviousAttendanceEvent(Eventlog eventlog) {
		Page<Eventlog> eventlogPage = eventlogRepository.findAll(EventlogSpecs.filterAttendanceLogBefore(eventlog.getEventTime(), eventlog.getTask(), eventlog.getPerson(), eventlog.getVisitAppointment()), PREVIOUS_LOG);
		List<Eventlog> eventlogs = eventlogPage.getContent();
		if (!eventlogs.isEmpty()) {
			return eventlogs.get(0);
		}
		return null;
	}

	/**
	 * Resolves the instance in three tiers and stops at the first tier that yields one: rostered
	 * items (including replacements), then additional-employee assignments for the day, then the
	 * customer's default task. The offset is in seconds: for example, 19800 moves a UTC time 5 h
	 * 30 min forward to local time.
	 */
	private TaskInstance getValidCheckInInstance(Person employee, Date utcTime, int clientTimezone, EventType eventType) {
		Date clientTime = new Date(utcTime.getTime() + (clientTimezone * 1000L));

		List<RosterItemStatistics> validRosterItemStatistics = getValidRosteritems(employee, clientTime);
		TaskInstance instance;
		if (eventType == EventType.CHECKIN) {
			instance = getCheckinTaskInstance(clientTime, validRosterItemStatistics);
		} else {
			instance = getCheckoutTaskInstance(clientTime, validRosterItemStatistics);
		}
		if (instance == null) {
			// Each additional-employee entry becomes a RosterItem that carries only its task, so
			// the same selection helpers can be reused for it.
			List<RosterItemStatistics> statisticsForAdditionalPerson = new ArrayList<>();
			List<AdditionalEmployee> additionalEmployees = taskService.getAdditionalEmployeesForPerson(employee.getCustomer(), employee, DateUtil.getZeroDay(clientTime));
			if (!additionalEmployees.isEmpty()) {
				for (AdditionalEmployee additionalEmployee : additionalEmployees) {
					RosterItem rosterItem = new RosterItem();
					rosterItem.setTask(additionalEmployee.getTask());
					RosterItemStatistics rosterItemStatistics = new RosterItemStatistics(rosterItem, additionalEmployee.getDate());
					statisticsForAdditionalPerson.add(rosterItemStatistics);
				}
			}
			if (eventType == EventType.CHECKIN) {
				instance = getCheckinTaskInstance(clientTime, statisticsForAdditionalPerson);
			} else {
				instance = getCheckoutTaskInstance(clientTime, statisticsForAdditionalPerson);
			}
		}
		if (instance == null) {
			AllowDefaultShift allowDefaultShift = settingsService.allowDefaultShiftWhanOtherShiftsAvailable(employee.getCustomer());
			// ALLOW_WHEN_SHIFT permits the default task even when the person has roster items.
			// ALLOW_WHEN_NO_SHIFT permits it only when no roster items were found for the day. Any
			// other setting gives no fallback.
			if ((allowDefaultShift == AllowDefaultShift.ALLOW_WHEN_SHIFT)
					|| ((allowDefaultShift == AllowDefaultShift.ALLOW_WHEN_NO_SHIFT)
							&& (validRosterItemStatistics.isEmpty()))) {
				// The default instance is always built as a check-in instance, but it is checked
				// against the window of the requested event type.
				TaskInstance taskInstance = TaskInstance.getCheckinInstance(
						settingsService.getDefaultTask(employee.getCustomer()),
						clientTime);
				if (validateInstanceRestrictions(clientTime, taskInstance, eventType)) {
					instance = taskInstance;
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the person's own roster items for the day, with the roster items of every person
	 * they replace on that date appended to the list taskService returned.
	 */
	private List<RosterItemStatistics> getValidRosteritems(Person employee, Date clientTime) {
		List<RosterItemStatistics> validRosterItemStatistics = taskService.searchRosterItemByDate(clientTime, employee);
		List<Replacement> replacements = taskService.getReplacementsForPerson(employee.getCustomer(), employee, DateUtil.getZeroDay(clientTime));
		if (!replacements.isEmpty()) {
			for (Replacement replacement : replacements) {
				List<RosterItemStatistics> rosterItems = taskService.searchRosterItemByPersonAndTaskAndDate(replacement.getReplacedForPerson(), replacement.getTask(), replacement.getDate());
				if (!rosterItems.isEmpty()) {
					validRosterItemStatistics.addAll(rosterItems);
				}
			}
		}
		return validRosterItemStatistics;
	}

	/**
	 * Walks the cause chain recursively. It returns true when some throwable in the chain is an
	 * instance of the expected type and has exactly the given message, and it stops with false
	 * once the chain runs out at null.
	 */
	private boolean isCause(Class<? extends Throwable> expected, Throwable exc, String msg) {
		return (expected.isInstance(exc)) && (exc.getMessage().equals(msg)) || ((exc != null) && (isCause(expected, exc.getCause(), msg)));
	}

	/**
	 * Rewrites event types and pairs for one instance after a log is edited or deleted. The logs
	 * before the start index are left as they are. From the start index on, the logs alternate
	 * CHECKIN, CHECKOUT, CHECKIN and so on, and each check-out is coupled to the check-in just
	 * before it. All logs of the instance are saved afterwards, changed or not.
	 */
	private void reEvaluateLogs(Eventlog modifiedLog) {
		List<Eventlog> dayLogs = getAttendanceLogsOfTheInstance(modifiedLog);
		int startIndex = -1;
		// For a deleted log, the restart point is the position just before the first log later
		// than the deleted time. For example, if that later log is at index 2, alternation
		// restarts at index 1 with a CHECKIN. If there is no later log, or the first later log is
		// at index 0, startIndex stays -1 and the loop does nothing.
		if (modifiedLog.isDeleted()) {
			for (Eventlog log : dayLogs) {
				if (log.getEventTime().after(modifiedLog.getEventTime())) {
					startIndex = dayLogs.indexOf(log) - 1;
					break;
				}
			}
		} else {
			// For a kept log, the log itself becomes the next CHECKIN. A CHECKOUT that directly
			// follows a CHECKIN keeps that pairing instead, and alternation restarts just after
			// it.
			int currentIndex = dayLogs.indexOf(modifiedLog);
			startIndex = currentIndex;
			if (modifiedLog.getEventType() == EventType.CHECKOUT) {
				if ((currentIndex > 0) && (dayLogs.get(currentIndex - 1).getEventType() == EventType.CHECKIN)) {
					Eventlog previousCheckIn = dayLogs.get(currentIndex - 1);
					coupleEvents(previousCheckIn, modifiedLog);
				}
				startIndex = currentIndex + 1;
			}
		}

		Eventlog previousCheckIn = null;
		// i walks the list from startIndex while j counts from 0; an even j marks a check-in and
		// an odd j a check-out. The i >= 0 guard makes a start of -1 skip the loop.
		for (int i = startIndex, j = 0; (i >= 0) && (i < dayLogs.size()); i++, j++) {
			Eventlog shiftlog = dayLogs.get(i);
			if (j % 2 == 0) {
				shiftlog.setEventType(EventType.CHECKIN);
				previousCheckIn = shiftlog;
			} else {
				shiftlog.setEventType(EventType.CHECKOUT);
				if (previousCheckIn != null) {
					coupleEvents(previousCheckIn, shiftlog);
				}

			}

		}

		eventlogRepository.saveAll(dayLogs);
	}

	/**
	 * Windows are half-open, start inclusive and end exclusive. Example: with a check-in window of
	 * 08:00–10:00, 08:00 passes and 10:00 fails. Any type other than CHECKIN or CHECKOUT, such as
	 * ACCESS, returns false.
	 */
	private boolean validateInstanceRestrictions(Date clientTime, TaskInstance taskInstance, EventType eventType) {
		switch (eventType) {
			case CHECKIN:
				return ((!clientTime.before(taskInstance.getCheckInStart())) && (clientTime.before(taskInstance.getCheckInEnd())));
			case CHECKOUT:
				return ((!clientTime.before(taskInstance.getCheckOutStart())) && (clientTime.before(taskInstance.getCheckOutEnd())));
			default:
				return false;
		}
	}

	/**
	 * Returns the first duplicate the repository finds for the same person, time and type; a null
	 * or empty result gives null.
	 */
	@Override
	public Eventlog getDuplicateEvent(Date time, Person person, EventType eventType) {
		List<Eventlog> duplicateEvent = eventlogRepository.findDuplicateEventlog(person, time, eventType);

		if ((duplicateEvent != null) && (!duplicateEvent.isEmpty())) {
			return duplicateEvent.get(0);
		}
		return null;
	}

	/**
	 * Only changes the objects in memory; callers must save both logs. The check-out's own link is
	 * cleared so that a check-out never points onward, and its break time is recomputed from this
	 * check-in.
	 */
	@Override
	public void coupleEvents(Eventlog checkIn, Eventlog checkOut) {
		checkIn.setNextEvent(checkOut);
		checkOut.setNextEvent(null);
		checkOut.updateActualBreakTime(checkIn);

	}

	/**
	 * Produces one response per input view, in input order, and never stops on a bad item. The
	 * person is looked up by employee code among non-deleted people. Someone outside the assigned
	 * group gets the same USER_NOT_AVAILABLE response as an unknown code.
	 */
	@Override
	public List<NCheckResponse<EventView>> deleteEvents(Customer customer, List<EventView> eventList, UserGroup assignedGroup) {
		List<NCheckResponse<EventView>> responses = new ArrayList<>();
		for (EventView ev : eventList) {
			Person existingPerson = personRepository.findByEmployeeCodeAndCustomerAndDeleted(ev.getEmployeeCode(), customer, false);
			if (existingPerson == null) {
				responses.add(new NCheckResponse<>(ev, NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found"));
				continue;
			}
			if (!userGroupService.isInGroup(assignedGroup, existingPerson)) {
				responses.add(new NCheckResponse<>(ev, NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found"));
				continue;
			}
			Task existingTask = null;
			// A null or empty shift name leaves the task null, so only logs stored without a task
			// can match.
			if ((ev.getShiftName() != null) && (!ev.getShiftName().isEmpty())) {
				existingTask = taskService.getTask(ev.getShiftName(), customer);
			}
			if ((ev.getInTime() == null) && (ev.getOutTime() == null)) {
				responses.add(new NCheckResponse<>(ev, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid in time and out time"));
				continue;
			}
			// When both times are given, nothing is deleted unless both logs are found; a single
			// missing side rejects the whole item.
			if ((ev.getInTime() != null) && (ev.getOutTime() != null)) {

				Eventlog existingCheckin = getEvent(existingPerson, ev.getInTime(), EventType.CHECKIN, ev.getTzOffset(), existingTask);
				Eventlog existingCheckout = getEvent(existingPerson, ev.getOutTime(), EventType.CHECKOUT, ev.getTzOffset(), existingTask);

				if ((existingCheckin != null) && (existingCheckout != null)) {
					deleteLog(existingCheckin);
					deleteLog(existingCheckout);
					responses.add(new NCheckResponse<>(ev, NCheckResponseStatus.SUCCESS, "Successfully deleted the event log"));
					continue;
				}
				responses.add(new NCheckResponse<>(ev, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid checkin or checkout event"));
				continue;
			}
			if (ev.getInTime() != null) {
				Eventlog existingCheckin = getEvent(existingPerson, ev.getInTime(), EventType.CHECKIN, ev.getTzOffset(), existingTask);
				if (existingCheckin == null) {
					responses.add(new NCheckResponse<>(ev, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid in time"));
					continue;
				}

				deleteLog(existingCheckin);
				responses.add(new NCheckResponse<>(ev, NCheckResponseStatus.SUCCESS, "Successfully deleted the event log"));
				continue;
			}
			if (ev.getOutTime() != null) {
				Eventlog existingCheckout = getEvent(existingPerson, ev.getOutTime(), EventType.CHECKOUT, ev.getTzOffset(), existingTask);
				if (existingCheckout == null) {
					responses.add(new NCheckResponse<>(ev, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid out time"));
					continue;
				}
				deleteLog(existingCheckout);
				responses.add(new NCheckResponse<>(ev, NCheckResponseStatus.SUCCESS, "Successfully deleted the event log"));
			}
		}
		return responses;
	}

	/**
	 * The order matters: the soft delete is saved and reloaded first, so the re-pairing in the
	 * second step works from the stored deletion.
	 */
	@Override
	public void deleteLog(Eventlog existingLog) {
		existingLog = deleteLog1(existingLog);
		deleteLog2(existingLog);
	}

	/**
	 * Looks only at the last two days up to now and, unlike getPreviousAttendanceLog, has no
	 * fallback to older logs; a person idle for longer gets null.
	 */
	@Override
	public Eventlog findLatestAttendanceEvent(Person person) {
		Page<Eventlog> logs
		= eventlogRepository.findLastEventlog(
				DateUtil.addDays(new Date(), -2),
				new Date(),
				person,
				LAST_EVENT_PAGE_REQUEST
				);
		if ((logs.getContent() != null) && (!logs.getContent().isEmpty())) {
			return logs.getContent().get(0);
		}
		return null;
	}

	@Override
	@Transactional(readOnly = true)
	public Eventlog findOne(Customer customer, Long eventLogid) {
		return eventlogRepository.findEventlog(customer, eventLogid);
	}

	@Override
	public List<CustomerEventStatistics> getCustomerEventlogSummary(Date from, Date to) {
		return eventlogRepository.getCustomerStatistics(from, to);
	}

	@Override
	public long getDeviceEventsCount(Customer customer, Date from, Date to) {
		return eventlogRepository.countByDeviceAndCustomer(customer, from, to);
	}

	@Override
	public List<EventlogPairView> getEventlogPairViewsForCustomerPersonAndDate(Customer customer, UserGroup userGroup, Person person, Person.PersonType personType, Date eventsAfter) {
		return queryHandler.getEventlogPairViewsForCustomerPersonAndDate(customer, userGroup, person, personType, eventsAfter);
	}

	/**
	 * Returns the pairs and the deleted logs changed since updateAfter for a customer or, when
	 * group is not null, for one group. The start is clamped to at most one day back: a caller
	 * asking from a week ago gets the changes since now minus 24 hours. The updated query receives
	 * both the clamped start and the minimum as strings. The deleted query's upper bound is the
	 * current Date. On a swallowed "ResultSet closed" failure, the view keeps whichever lists were
	 * filled before the failure.
	 */
	@Override
	@Transactional(readOnly = true)
	@LogExecutionTime
	public SyncUpdatedEventlogsView getSyncEventlogPairs(Customer customer, UserGroup group, Date updateAfter) {
		StopWatch stopWatch = new StopWatch("getSyncEventlogPairs");
		stopWatch.start("initialization");
		SyncUpdatedEventlogsView syncView = new SyncUpdatedEventlogsView();

		final Date minDate = DateUtil.addDays(new Date(), -1);
		if (minDate.after(updateAfter)) {
			updateAfter = minDate;
		}

		String dateparam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, updateAfter);
		String minparam = DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, minDate);

		Query queryForUpdatedEventlogs = entityManager.createNativeQuery(
				group != null ? getUpdatedEventlogsGroup : getUpdatedEventlogsCustomer,
				"EventPairViewMapping");
		queryForUpdatedEventlogs.setParameter("customerparam", customer.getCustomerId());
		queryForUpdatedEventlogs.setParameter("updateafterparam", dateparam);
		queryForUpdatedEventlogs.setParameter("mintimeparam", minparam);
		if (group != null) {
			queryForUpdatedEventlogs.setParameter("usergroupparam", group.getGroupId());
		}
		queryForUpdatedEventlogs.setHint("org.hibernate.readOnly", true);

		Query queryForDeletedEventlogs = entityManager.createNativeQuery(
				group != null ? getDeletedEventlogsGroup : getDeletedEventlogsCustomer,
				"SyncEventlogViewMapping");

		queryForDeletedEventlogs.setParameter("customerparam", customer.getCustomerId());
		queryForDeletedEventlogs.setParameter("updateafterparam", dateparam);
		queryForDeletedEventlogs.setParameter("updatebeforeparam", new Date());
		if (group != null) {
			queryForDeletedEventlogs.setParameter("usergroupparam", group.getGroupId());
		}
		queryForDeletedEventlogs.setHint("org.hibernate.readOnly", true);
		stopWatch.stop();
		try {
			stopWatch.start("Get Updated Eventlogs");
			syncView.setUpdatedEventlogs(queryForUpdatedEventlogs.getResultList());
			stopWatch.stop();
			stopWatch.start("Get Deleted Eventlogs");
			syncView.setDeletedEventlogs(queryForDeletedEventlogs.getResultList());
			stopWatch.stop();
			LoggerUtil.log(TAG, stopWatch.prettyPrint());
		} catch (PersistenceException e) {
			if (!isCause(SQLException.class, e, "ResultSet closed")) {
				throw e;
			}
		}
		return syncView;
	}

	/**
	 * Page number and size are echoed from the request, while the total page count comes from the
	 * repository result.
	 */
	@Override
	public PageData<Eventlog> getEventsForCustomer(Customer customer, Date from, Date to, Person person, UserGroup userGroup, Task task, boolean default_shift, PageRequest pageRequest) {
		Specification<Eventlog> specs = EventlogSpecs.userFilter(customer, from, to, userGroup, task, person, default_shift);
		Page<Eventlog> events = eventlogRepository.findAll(specs, pageRequest);

		return new PageData<>(events.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), events.getTotalPages());
	}

	/**
	 * A person, when given, takes precedence: the group argument is then ignored and only that
	 * person's pairs are queried.
	 */
	@Override
	public List<EventView> getAttendanceEventView(Customer customer, UserGroup assignedGroup, Person existingPerson, Date start, Date end, boolean isupdatedtime) {
		List<EventView> eventViewList;
		if (existingPerson != null) {
			eventViewList = getAttendanceEventViewForPerson(customer, null, existingPerson, start, end, isupdatedtime);
		} else {
			eventViewList = getAttendanceEventViewForPerson(customer, assignedGroup, null, start, end, isupdatedtime);
		}
		return eventViewList;
	}

	@Override
	public Eventlog getLastEvent(Device device, Date after, Customer customer) {
		return eventlogRepository.findLatestEvent(device, customer, after);
	}

	/**
	 * Looks up the person's latest log relative to the event time and delegates to the
	 * four-argument overload.
	 */
	@Override
	public NextTaskAndEvent getNextTaskAndEvent(Person employee, Date utcTime, int clientTimezone) {
		Eventlog previousLog = getPreviousAttendanceLog(employee, utcTime);
		return getNextTaskAndEvent(employee, utcTime, clientTimezone, previousLog);
	}

	/**
	 * Decides whether the event closes an open check-in or starts a new one. When the previous log
	 * is a CHECKIN, a checkout instance of its task is rebuilt at the previous client time. An
	 * event inside that checkout window becomes a CHECKOUT on the same task and shift start. Every
	 * other case, including an event before the checkout window or after an automatic checkout,
	 * falls through to check-in selection, which returns null when no instance fits.
	 */
	@Override
	public NextTaskAndEvent getNextTaskAndEvent(Person employee, Date utcTime, int clientTimezone, Eventlog previousLog) {
		EventType nextEvent;
		if ((previousLog != null)
				&& (previousLog.getEventType() == EventType.CHECKIN)) {

			// Determine the task
			Task prevTask = (Task.isDefaultTask(previousLog.getTask())) ? settingsService.getDefaultTask(employee.getCustomer()) : previousLog.getTask();

			// Determine the instance based on the current time
			Date previousLogClientTime = previousLog.getClientEventTime();
			TaskInstance previousTaskInstance = TaskInstance.getCheckoutInstance(prevTask, previousLogClientTime, previousLogClientTime);

			// Determine the checkout status
			Date clientTime = new Date(utcTime.getTime() + (clientTimezone * 1000));
			if (validateInstanceRestrictions(clientTime, previousTaskInstance, EventType.CHECKOUT)) {
				Task nextTask = prevTask;
				nextEvent = EventType.CHECKOUT;
				// Boolean.parseBoolean treats anything other than "true" (any case) as false, so a
				// missing or odd AUTO_CHECKOUT value disables automatic checkout.
				return new NextTaskAndEvent(nextTask, nextEvent, previousLog, previousLog.getShiftStart());
			} else if (!clientTime.before(previousTaskInstance.getCheckOutEnd())
					&& Boolean.parseBoolean(settingsService.getCustomerSettings(employee.getCustomer(), SettingsKey.AUTO_CHECKOUT))) {
				// auto checkout
				Date checkoutClientTime = DateUtil.addTime(previousTaskInstance.getCheckOutEnd(), -1);
				// Converts local time back to UTC by subtracting the offset in seconds. Example:
				// an offset of 3600 turns 18:00 local into 17:00 UTC.
				Date checkoutUTCTime = new Date(checkoutClientTime.getTime() - (clientTimezone * 1000));
				Eventlog autocheckoutLog = createLog(
						null,
						checkoutClientTime,
						clientTimezone,
						employee,
						Double.NEGATIVE_INFINITY,
						Double.NEGATIVE_INFINITY,
						null,
						checkoutUTCTime,
						EventOrigin.ADMIN,
						null,
						Eventlog.EventTypeSource.AUTOMATIC);

				// The stored task is taken from the previous log as it stands, while the shift
				// fields come from the resolved task.
				autocheckoutLog.setTask(previousLog.getTask());

				autocheckoutLog.updateShiftFields(prevTask, previousLog.getShiftStart());
				autocheckoutLog.updateActualBreakTime(previousLog);
				autocheckoutLog.setEventType(EventType.CHECKOUT);
				autocheckoutLog.setDescription("Auto checkout");
				autocheckoutLog = eventlogRepository.save(autocheckoutLog);

				// Links the open check-in to the new automatic check-out so the following check-in
				// selection starts from a closed pair.
				previousLog.setNextEvent(autocheckoutLog);
				eventlogRepository.save(previousLog);
			}
		}

		nextEvent = EventType.CHECKIN;
		TaskInstance instance = getValidCheckInInstance(employee, utcTime, clientTimezone, nextEvent);

		if (instance != null) {
			return new NextTaskAndEvent(instance.getTask(), nextEvent, previousLog, instance.getShiftStart());
		}
		return null;
	}

	/**
	 * Handles events whose type the caller has already fixed. A CHECKOUT after an open CHECKIN is
	 * matched only against that check-in's window. If it falls outside the window, the method
	 * returns null, after first writing an automatic check-out when the window has passed and
	 * AUTO_CHECKOUT is on. Every other request selects an instance against the window of the
	 * requested type.
	 */
	@Override
	public NextTaskAndEvent getNextTaskAndEventForManualEvents(Person employee, Date utcTime, int clientTimezone, Eventlog previousLog, EventType eventType) {
		if ((eventType == EventType.CHECKOUT) && (previousLog != null)
				&& (previousLog.getEventType() == EventType.CHECKIN)) {

			// Determine the task
			Task prevTask = (Task.isDefaultTask(previousLog.getTask())) ? settingsService.getDefaultTask(employee.getCustomer()) : previousLog.getTask();

			// Determine the instance based on the current time
			Date previousLogClientTime = previousLog.getClientEventTime();
			TaskInstance previousTaskInstance = TaskInstance.getCheckoutInstance(prevTask, previousLogClientTime, previousLogClientTime);

			// Determine the checkout status
			Date clientTime = new Date(utcTime.getTime() + (clientTimezone * 1000));

			if (validateInstanceRestrictions(clientTime, previousTaskInstance, EventType.CHECKOUT)) {
				Task nextTask = prevTask;
				eventType = EventType.CHECKOUT;
				return new NextTaskAndEvent(nextTask, eventType, previousLog, previousLog.getShiftStart());
			} else if (!clientTime.before(previousTaskInstance.getCheckOutEnd())
					&& Boolean.parseBoolean(settingsService.getCustomerSettings(employee.getCustomer(), SettingsKey.AUTO_CHECKOUT))) {
				// auto checkout
				Date checkoutClientTime = DateUtil.addTime(previousTaskInstance.getCheckOutEnd(), -1);
				Date checkoutUTCTime = new Date(checkoutClientTime.getTime() - (clientTimezone * 1000));
				Eventlog autocheckoutLog = createLog(
						null,
						checkoutClientTime,
						clientTimezone,
						employee,
						Double.NEGATIVE_INFINITY,
						Double.NEGATIVE_INFINITY,
						null,
						checkoutUTCTime,
						EventOrigin.ADMIN,
						null,
						Eventlog.EventTypeSource.AUTOMATIC);

				autocheckoutLog.setTask(previousLog.getTask());

				autocheckoutLog.updateShiftFields(prevTask, previousLog.getShiftStart());
				autocheckoutLog.updateActualBreakTime(previousLog);
				autocheckoutLog.setEventType(EventType.CHECKOUT);
				autocheckoutLog.setDescription("Auto checkout");
				autocheckoutLog = eventlogRepository.save(autocheckoutLog);

				previousLog.setNextEvent(autocheckoutLog);
				eventlogRepository.save(previousLog);
			}
			return null;
		}

		TaskInstance instance = getValidCheckInInstance(employee, utcTime, clientTimezone, eventType);

		if (instance != null) {
			return new NextTaskAndEvent(instance.getTask(), eventType, previousLog, instance.getShiftStart());
		}
		return null;
	}

	/**
	 * Searches from two days before the given timestamp up to now. If nothing is found, it
	 * searches again from the epoch up to now, so any earlier log is found however old it is. The
	 * upper bound is the current time rather than gmtTimestamp.
	 */
	@Override
	public Eventlog getPreviousAttendanceLog(Person employee, Date gmtTimestamp) {
		Page<Eventlog> logs
		= eventlogRepository.findLastEventlog(
				DateUtil.addDays(gmtTimestamp, -2),
				new Date(),
				employee,
				LAST_EVENT_PAGE_REQUEST
				);
		if (logs.getContent().isEmpty()) {
			logs
			= eventlogRepository.findLastEventlog(
					new Date(0),
					new Date(),
					employee,
					LAST_EVENT_PAGE_REQUEST
					);
		}
		if (!logs.getContent().isEmpty()) {
			return logs.getContent().get(0);
		}
		return null;
	}

	/**
	 * The whole result is returned as one page; the request's page number and size are only
	 * echoed, and the total page count is fixed at 1.
	 */
	@Override
	public PageData<ActivePerson> getResentActivePersons(Customer customer, Date lastUpdatedTime, Person.PersonType personType, PageRequest pageRequest) {
		return new PageData<>(queryHandler.getActivePersonsAfter(lastUpdatedTime, personType, customer), pageRequest.getPageNumber(), pageRequest.getPageSize(), 1);
	}

	@Override
	public PageData<ActivePerson> getResentActivePersons(UserGroup group, Date lastUpdatedTime, PageRequest pageRequest) {
		return new PageData<>(queryHandler.getActivePersonsAfter(lastUpdatedTime, group, group.getCustomer()), pageRequest.getPageNumber(), pageRequest.getPageSize(), 1);
	}

	@Override
	public byte[] getThumbnail(Customer customer, Eventlog existingEventlog) {
		return fileDataService.getFile(customer, FileDataDirectory.EVENTLOG_IMAGE, existingEventlog.getEventId().toString());
	}

	/**
	 * Summarises the last 24 hours for a customer. The active-person stats arrive as grouped rows
	 * with counts, so the counts are summed. Every event type other than CHECKIN adds to the
	 * checked-out total.
	 */
	@Override
	public PersonStatistics getUpdatedUserDashboard(Customer customer) {
		Date now = new Date(System.currentTimeMillis());
		List<ActivePersonStats> todaysActivePersons = queryHandler.getActivePersonsStats(DateUtil.addDays(now, -1), customer);
		PersonStatistics dashBoard = new PersonStatistics();
		long totalUsers = personRepository.countByCustomerAndPersonTypeAndDeleted(customer, false);
		long checkedInusers = 0;
		long checkOutUsers = 0;
		for (ActivePersonStats log : todaysActivePersons) {
			if (log.getEventType() == EventType.CHECKIN) {
				checkedInusers += log.getUserCount();
			} else {
				checkOutUsers += log.getUserCount();
			}
		}
		dashBoard.setCheckedInUsers(checkedInusers);
		dashBoard.setCheckedOutUsers(checkOutUsers);
		dashBoard.setTotalUsers(totalUsers);

		long restrictedLeaveCount = 0;
		long nonRestrictedLeaveCount = 0;
		List<LeaveAndMission> leaves = taskService.getLeaves(customer, DateUtil.addDays(now, -1), now, false);
		for (LeaveAndMission leave : leaves) {
			// A leave with no policy counts as non-restricted.
			if ((leave.getLeavePolicy() != null) && (leave.getLeavePolicy() == LeaveAndMission.LeavePolicy.RESTRICTED)) {
				restrictedLeaveCount++;
			} else {
				nonRestrictedLeaveCount++;
			}
		}
		dashBoard.setRestrictedLeaveCount(restrictedLeaveCount);
		dashBoard.setNonRestrictedLeaveCount(nonRestrictedLeaveCount);

		long locationRestrictedUnidentifiedEventCount = 0;
		long blackListedUnidentifiedEventCount = 0;
		long restrictedLeaveUnidentifiedEventCount = 0;
		long otherUnidentifiedEventCount = 0;
		List<UnidentifiedEventlogStat> unidentifiedEvents = authenticationService.getUnidentifiedEventlogStat(customer, DateUtil.addDays(now, -1), now);
		// Unidentified events also arrive grouped with a count per error type; any type other than
		// the three named ones goes into the "other" bucket.
		for (UnidentifiedEventlogStat unidentified : unidentifiedEvents) {
			if (unidentified.getErrorEventType() == UnIdentifiedEventLog.ErrorEventType.LOCATION_RESTRICTED) {
				locationRestrictedUnidentifiedEventCount += unidentified.getCount();
			} else if (unidentified.getErrorEventType() == UnIdentifiedEventLog.ErrorEventType.BLACKLIST) {
				blackListedUnidentifiedEventCount += unidentified.getCount();
			} else if (unidentified.getErrorEventType() == UnIdentifiedEventLog.ErrorEventType.RESTRICTED_LEAVE) {
				restrictedLeaveUnidentifiedEventCount += unidentified.getCount();
			} else {
				otherUnidentifiedEventCount += unidentified.getCount();
			}
		}
		dashBoard.setLocationRestrictedUnidentifiedEventCount(locationRestrictedUnidentifiedEventCount);
		dashBoard.setBlackListedUnidentifiedEventCount(blackListedUnidentifiedEventCount);
		dashBoard.setRestrictedLeaveUnidentifiedEventCount(restrictedLeaveUnidentifiedEventCount);
		dashBoard.setOtherUnidentifiedEventCount(otherUnidentifiedEventCount);

		return dashBoard;
	}

	/**
	 * Group version of the dashboard. Unlike the customer version, it counts one per active
	 * person, by their last event type, and one per unidentified log, instead of summing grouped
	 * rows.
	 */
	@Override
	public PersonStatistics getUpdatedUserDashboard(UserGroup group) {
		Date now = new Date(System.currentTimeMillis());
		List<ActivePerson> todaysActivePersons = queryHandler.getActivePersonsAfter(DateUtil.addDays(now, -1), group, group.getCustomer());
		PersonStatistics dashBoard = new PersonStatistics();
		long totalUsers = personRepository.countByGroupAndIsDeleted(group, false);

		long checkedInusers = 0;
		long checkOutUsers = 0;
		for (ActivePerson log : todaysActivePersons) {
			if (log.getLastEventType() == EventType.CHECKIN) {
				checkedInusers++;
			} else {
				checkOutUsers++;
			}
		}

		long restrictedLeaveCount = 0;
		long nonRestrictedLeaveCount = 0;
		List<LeaveAndMission> leaves = taskService.getLeaves(group, DateUtil.addDays(now, -1), now, false);
		for (LeaveAndMission leave : leaves) {
			if ((leave.getLeavePolicy() != null) && (leave.getLeavePolicy() == LeaveAndMission.LeavePolicy.RESTRICTED)) {
				restrictedLeaveCount++;
			} else {
				nonRestrictedLeaveCount++;
			}
		}

		long locationRestrictedUnidentifiedEventCount = 0;
		long blackListedUnidentifiedEventCount = 0;
		long restrictedLeaveUnidentifiedEventCount = 0;
		long otherUnidentifiedEventCount = 0;
		List<UnIdentifiedEventLog> unidentifiedEvents = authenticationService.getUnidentifiedEventLogs(group, DateUtil.addDays(now, -1), now, false);
		for (UnIdentifiedEventLog unidentified : unidentifiedEvents) {
			if (unidentified.getErrorEventType() == UnIdentifiedEventLog.ErrorEventType.LOCATION_RESTRICTED) {
				locationRestrictedUnidentifiedEventCount++;
			} else if (unidentified.getErrorEventType() == UnIdentifiedEventLog.ErrorEventType.BLACKLIST) {
				blackListedUnidentifiedEventCount++;
			} else if (unidentified.getErrorEventType() == UnIdentifiedEventLog.ErrorEventType.RESTRICTED_LEAVE) {
				restrictedLeaveUnidentifiedEventCount++;
			} else {
				otherUnidentifiedEventCount++;
			}
		}
		dashBoard.setCheckedInUsers(checkedInusers);
		dashBoard.setCheckedOutUsers(checkOutUsers);
		dashBoard.setTotalUsers(totalUsers);
		dashBoard.setRestrictedLeaveCount(restrictedLeaveCount);
		dashBoard.setNonRestrictedLeaveCount(nonRestrictedLeaveCount);
		dashBoard.setLocationRestrictedUnidentifiedEventCount(locationRestrictedUnidentifiedEventCount);
		dashBoard.setBlackListedUnidentifiedEventCount(blackListedUnidentifiedEventCount);
		dashBoard.setRestrictedLeaveUnidentifiedEventCount(restrictedLeaveUnidentifiedEventCount);
		dashBoard.setOtherUnidentifiedEventCount(otherUnidentifiedEventCount);
		// The group's MAX_CHECKIN_LIMIT setting must be numeric; Long.parseLong throws
		// NumberFormatException otherwise.
		dashBoard.setMaxCheckInLimit(Long.parseLong(settingsService.getGroupSetting(group, GroupSettings.GroupSettingKey.MAX_CHECKIN_LIMIT)));
		return dashBoard;
	}

	/**
	 * Builds the check-in or check-out instance of the task, with the default task resolved, at
	 * the event's local time, and reports whether that time lies inside the matching window.
	 */
	@Override
	public boolean isInsideRestrictedTime(Task task, EventType eventType, Customer customer, Date utcTime, int clientTimezone) {
		Task nextTask = (Task.isDefaultTask(task)) ? settingsService.getDefaultTask(customer) : task;
		Date clientConvertedTime = new Date(utcTime.getTime() + (clientTimezone * 1000));
		TaskInstance taskInstance = (eventType == EventType.CHECKIN)
				? TaskInstance.getCheckinInstance(nextTask, clientConvertedTime)
						: TaskInstance.getCheckoutInstance(nextTask, clientConvertedTime, clientConvertedTime);
		return validateInstanceRestrictions(clientConvertedTime, taskInstance, eventType);
	}

	/**
	 * Replaces or removes a log while keeping the original row as deleted history. An existing log
	 * is soft-deleted, its partner is unlinked and re-paired with a neighbour, and the edit is
	 * saved as a new row. Shift fields come from the day's first log or from the task start. The
	 * new row is coupled with its neighbours, and ID data moves from the original row to the new
	 * one. When removeEventlog is true, the method returns null after the soft delete.
	 */
	@Override
	@Transactional
	public Eventlog modifyLog(Eventlog eventLog, Person existingPerson, byte[] image, boolean removeEventlog, Date shiftDate, String editor, String editorRole) {
		Long originalLogId = null;
		if (eventLog.getEventId() != null) {
			originalLogId = eventLog.getEventId();
			Eventlog existingLog = eventlogRepository.findById(eventLog.getEventId()).orElse(null);
			// Device, location, application, device group and custom data are always copied from
			// the stored log, so the editor cannot change them; the image falls back to the stored
			// thumbnail.
			eventLog.setDevice(existingLog.getDevice());
			if (image == null) {
				image = getThumbnail(existingPerson.getCustomer(), existingLog);
			}
			eventLog.setLongitude(existingLog.getLongitude());
			eventLog.setLatitude(existingLog.getLatitude());
			eventLog.setAddress(existingLog.getAddress());
			eventLog.setApplicationType(existingLog.getApplicationType());
			eventLog.setDeviceMode(existingLog.getDeviceMode());
			eventLog.setDeviceGroup(existingLog.getDeviceGroup());
			eventLog.setCustomData(existingLog.getCustomData());
			// changedFrom is only set when the log is being replaced, linking the new row back to
			// the one it supersedes.
			if (!removeEventlog) {
				eventLog.setChangedFrom(existingLog);
			}
			Eventlog coupledEvent = null;
			// Finds the partner of the original log: for a check-in, the check-out it points to;
			// for a check-out, the check-in whose next-event link points to it.
			if (existingLog.getEventType() == EventType.CHECKIN) {
				coupledEvent = existingLog.getNextEvent();
			} else if (existingLog.getEventType() == EventType.CHECKOUT) {
				coupledEvent = eventlogRepository.findByNextEvent(existingLog);
			}

			existingLog.setDeleted(true);
			existingLog.setNextEvent(null);
			existingLog.setEditor(editor);
			existingLog.setEditorRole(editorRole);
			eventlogRepository.save(existingLog);
			if (coupledEvent != null) {
				List<Eventlog> eventlogs = new ArrayList<>();
				coupledEvent.setNextEvent(null);
				eventlogs.add(coupledEvent);
				// A partner check-in is re-linked to the next log when that log is a CHECKOUT. A
				// partner check-out is re-linked only to a preceding CHECKIN that is not yet
				// coupled, so no check-in ends up with two check-outs.
				if (coupledEvent.getEventType() == EventType.CHECKIN) {
					Eventlog nextEvent = getNextAttendanceEvent(coupledEvent);
					if ((nextEvent != null) && (nextEvent.getEventType() == EventType.CHECKOUT)) {
						coupledEvent.setNextEvent(nextEvent);
						nextEvent.updateActualBreakTime(coupledEvent);
						eventlogs.add(nextEvent);
					}
				} else {
					Eventlog previousEvent = getPreviousAttendanceEvent(coupledEvent);
					if ((previousEvent != null)
							&& (previousEvent.getEventType() == EventType.CHECKIN)
							&& (previousEvent.getNextEvent() == null)) {
						previousEvent.setNextEvent(coupledEvent);
						coupledEvent.updateActualBreakTime(previousEvent);
						eventlogs.add(previousEvent);
					}
				}
				eventlogRepository.saveAll(eventlogs);
			}
		}

		if (removeEventlog) {
			return null;
		}
		// Clearing the id makes the save insert a new row instead of updating the original.
		eventLog.setEventId(null);
		eventLog.setPerson(existingPerson);
		// A CustomData without an id is dropped instead of being linked.
		if ((eventLog.getCustomData() != null)
				&& (eventLog.getCustomData().getCustomDataId() == null)) {
			eventLog.setCustomData(null);
		}

		Task newTask = Task.isDefaultTask(eventLog.getTask()) ? settingsService.getDefaultTask(existingPerson.getCustomer()) : eventLog.getTask();

		Date start = DateUtil.getZeroDay(shiftDate);
		// Shift day runs from midnight to 86399 seconds later, i.e. 23:59:59 of shiftDate.
		final Date end = DateUtil.addTime(start, 86399);

		ShiftEventView firstEventlogOfShiftDate = null;
		// Default-task logs are searched customer-wide, and others by their task, for the first
		// shift view of that day.
		if (Task.isDefaultTask(eventLog.getTask())) {
			Page<ShiftEventView> eventlogs = eventlogRepository.findShiftViewOfTheDay(existingPerson.getCustomer(), start, end, false, PageRequest.of(0, 1));
			if (!eventlogs.isEmpty()) {
				firstEventlogOfShiftDate = eventlogs.getContent().get(0);
			}
		} else {
			Page<ShiftEventView> eventlogs = eventlogRepository.findShiftViewOfTheDay(newTask, start, end, false, PageRequest.of(0, 1));
			if (!eventlogs.isEmpty()) {
				firstEventlogOfShiftDate = eventlogs.getContent().get(0);
			}
		}
		// Reusing the shift fields of the day's first log keeps every log of one shift day
		// consistent. Without such a log, the shift start is shiftDate combined with the task's
		// start seconds.
		if (firstEventlogOfShiftDate != null) {
			eventLog.updateShiftFields(firstEventlogOfShiftDate);
		} else {
			final Date shiftStart = DateUtil.combineDateAndTime(shiftDate, newTask.getStartTimeSeconds().intValue());
			eventLog.updateShiftFields(newTask, shiftStart);
		}

		eventLog.setEventOrigin(EventOrigin.ADMIN);
		eventLog.setEditor(editor);
		eventLog.setEditorRole(editorRole);
		eventLog = eventlogRepository.save(eventLog);
		if (image != null) {
			updateThumbnail(existingPerson.getCustomer(), eventLog, image);
		}

		Set<Eventlog> eventLogs = new HashSet<>();

		// A preceding check-in that is already coupled is unlinked here. The new row may take its
		// place below if it is a CHECKOUT; otherwise that check-in stays open.
		Eventlog previousEvent = getPreviousAttendanceEvent(eventLog);
		if ((previousEvent != null)
				&& (previousEvent.getEventType() == EventType.CHECKIN)
				&& (previousEvent.getNextEvent() != null)) {
			previousEvent.setNextEvent(null);
			eventLogs.add(previousEvent);
		}

		// A following CHECKOUT is detached from whatever check-in held it, so the new row can
		// claim it if the new row is a CHECKIN.
		final Eventlog nextEvent = getNextAttendanceEvent(eventLog);
		if ((nextEvent != null) && (nextEvent.getEventType() == EventType.CHECKOUT)) {
			Eventlog coupledEvent = eventlogRepository.findByNextEvent(nextEvent);
			if (coupledEvent != null) {
				coupledEvent.setNextEvent(null);
				eventLogs.add(coupledEvent);
			}
			eventLogs.add(nextEvent);
		}

		if ((eventLog.getEventType() == EventType.CHECKIN)
				&& (nextEvent != null)
				&& (nextEvent.getEventType() == EventType.CHECKOUT)) {
			eventLog.setNextEvent(nextEvent);
			nextEvent.updateActualBreakTime(eventLog);
			eventLogs.add(nextEvent);
			eventLogs.add(eventLog);
		} else if ((eventLog.getEventType() == EventType.CHECKOUT)
				&& (previousEvent != null)
				&& (previousEvent.getEventType() == EventType.CHECKIN)) {
			previousEvent.setNextEvent(eventLog);
			eventLog.updateActualBreakTime(previousEvent);
			eventLogs.add(previousEvent);
			eventLogs.add(eventLog);
		}

		if (!eventLogs.isEmpty()) {
			eventlogRepository.saveAll(eventLogs);
		}

		// ID data recorded against the original row is moved to the replacement, so it survives
		// the original's soft delete.
		if (originalLogId != null) {
			List<EventIdData> eventIdData = eventIdDataRepository.findByEventlogId(originalLogId);
			if ((eventIdData != null) && (!eventIdData.isEmpty())) {
				for (EventIdData idData : eventIdData) {
					idData.setEventlog(eventLog);
				}
				eventIdDataRepository.saveAll(eventIdData);
			}
		}
		return eventLog;
	}

	/**
	 * Purges logs in a date range, scoped by task, then by default task, otherwise all of the
	 * customer's logs. With imageOnly set, only ID data and images are removed and the log rows
	 * stay. Otherwise, links from other logs into the doomed set are cleared first, and then
	 * matching details and the log rows themselves are deleted.
	 */
	@Override
	@Transactional
	public void permenentDeleteLogs(Date from, Date to, boolean imageOnly, boolean defaultTask, Task task, Customer customer) {
		List<Long> eventlogIds;
		if (task != null) {
			eventlogIds = eventlogRepository.findEventlogsBetweenAndTask(customer, from, to, task);
		} else if (defaultTask) {
			eventlogIds = eventlogRepository.findEventlogsBetweenAndDefaultTask(customer, from, to);
		} else {
			eventlogIds = eventlogRepository.findEventlogsBetween(customer, from, to);
		}

		LoggerUtil.log(TAG, "Number of eventlogs: " + eventlogIds.size());

		if (!imageOnly) {

			// Other logs whose changedFrom points at a log being deleted have the link nulled and
			// are saved before any row is deleted.
			Collection<Eventlog> logs = eventlogRepository.findEventlogsChangedFromAs(customer, from, to);
			Collection<Eventlog> logsToModify = logs.stream()
					.filter(e -> eventlogIds.contains(e.getChangedFrom().getEventId()))
					.map(e -> {
						e.setChangedFrom(null);
						return e;
					}).collect(Collectors.toList());
			LoggerUtil.log(TAG, "Modify logs has changed from: " + logsToModify.size());
			eventlogRepository.saveAll(logsToModify);

			// Likewise, check-ins whose next event is being deleted are unlinked.
			logs = eventlogRepository.findEventlogsHasNextEventAs(customer, from, to);
			logsToModify = logs.stream()
					.filter(e -> eventlogIds.contains(e.getNextEvent().getEventId()))
					.map(e -> {
						e.setNextEvent(null);
						return e;
					}).collect(Collectors.toList());

			LoggerUtil.log(TAG, "Modify logs has next event: " + logsToModify.size());
			eventlogRepository.saveAll(logsToModify);
		}
		// Work proceeds in chunks of 1000 log ids. Each chunk's ID data ids are chunked again at
		// 1000 before deleteEventIdData runs on them.
		List<List<Long>> chunkedEventlogIds = CollectionUtil.chunkArrayList(eventlogIds, 1000);
		int count = 0;
		for (List<Long> ids : chunkedEventlogIds) {

			List<Long> eventIdData = eventIdDataRepository.findEventIdDataByEventId(ids);
			List<List<Long>> chunkedEventIdData = CollectionUtil.chunkArrayList(eventIdData, 1000);

			for (List<Long> eventIdDataIds : chunkedEventIdData) {
				deleteEventIdData(eventIdDataIds, customer);
			}

			List<String> idStrings = ids.stream().map(String::valueOf).collect(Collectors.toList());
			fileDataService.deleteFiles(customer, FileDataDirectory.EVENTLOG_IMAGE, idStrings);

			if (!imageOnly) {

				// Matching details are deleted before the log rows they refer to.
				Query nativeQuery = entityManager.createNativeQuery("DELETE FROM matching_details WHERE event_id IN (:ids)");
				nativeQuery.setParameter("ids", ids);
				nativeQuery.executeUpdate();

				nativeQuery = entityManager.createNativeQuery("DELETE FROM eventlog WHERE event_id IN (:ids)");
				nativeQuery.setParameter("ids", ids);
				nativeQuery.executeUpdate();
			}

			count++;
			// Progress is logged every tenth chunk. Example: with 35 chunks, the tenth logs
			// 10*100/35 = 28%.
			if (count % 10 == 0) {
				LoggerUtil.log(TAG, "Event logs deleted " + ((count * 100) / chunkedEventlogIds.size()) + "%");
			}
		}
		LoggerUtil.log(TAG, "Event log delete completed!");
	}

	/**
	 * Records a visitor event as either the check-out of the visitor's open check-in or a new
	 * check-in. It is a check-out only when the previous log is a CHECKIN for the same
	 * appointment, has a shift start, and the new time is before shift start plus 86400 seconds.
	 * Example: after a check-in with shift start 09:00 on day 1, an event at 08:59 on day 2 is a
	 * check-out and one at 09:00 is a new check-in.
	 */
	@Override
	public Eventlog recordVisitorLog(AttendanceEventData attendanceEventData, Person visitor, VisitJob visitJob, VisitAppointment visitAppointment, Device device) {
		Eventlog checkInEvent = null;
		Eventlog previousEvent = getPreviousAttendanceLog(visitor, attendanceEventData.getEventTime());
		if ((previousEvent != null)
				&& (previousEvent.getEventType() == EventType.CHECKIN)
				&& (previousEvent.getVisitAppointment() != null)
				&& (previousEvent.getVisitAppointment().getId().equals(visitAppointment.getId()))
				&& (previousEvent.getShiftStart() != null)) {
			Date checkOutEnd = DateUtil.addTime(previousEvent.getShiftStart(), 86400);
			if (attendanceEventData.getEventTime().before(checkOutEnd)) {
				checkInEvent = previousEvent;
			}
		}

		Eventlog eventLog = new Eventlog();

		eventLog.setDevice(device);
		eventLog.setPerson(visitor);
		eventLog.setActualTime(attendanceEventData.getEventTime(), attendanceEventData.getEventTimeZone());
		eventLog.setEventTimeLocal(attendanceEventData.getClientEventTime());

		eventLog.setEventOrigin(EventOrigin.ONLINE);

		// The device must not be null here, unlike in createLog.
		eventLog.setApplicationType(device.getApplication());
		eventLog.setDeviceMode((device.getAssignedUser() != null) ? DeviceMode.USER : DeviceMode.GROUP);
		eventLog.setDeviceGroup(device.getAssignedGroup());

		eventLog.setEventTypeSource(Eventlog.EventTypeSource.AUTOMATIC);
		eventLog.setEventType((checkInEvent != null) ? EventType.CHECKOUT : EventType.CHECKIN);
		double lat = attendanceEventData.getLat();
		double lon = attendanceEventData.getLon();
		String address = attendanceEventData.getAddress();
		if ((lat >= -90) && (lat <= 90)) {
			eventLog.setLatitude(String.valueOf(lat));
		}
		if ((lon >= -180) && (lon < 180)) {
			eventLog.setLongitude(String.valueOf(lon));
		}
		if ((address != null) && (address.length() > 0)) {
			eventLog.setAddress(address);
		}

		eventLog.setLocation(device.getLocation());
		eventLog.setLocationSource((device.getLocation() != null) ? LocationSource.PREDEFINED : LocationSource.NOT_AVAILABLE);
		eventLog.setVisitAppointment(visitAppointment);

		// A check-out copies its check-in's shift fields. A check-in takes the shift start of the
		// attendant roster item's task instance at local time. With no task, the shift fields are
		// left unset.
		if (checkInEvent != null) {
			eventLog.updateShiftFields(checkInEvent);
		} else if (visitAppointment.getAttendantRosterItem().getTask() != null) {
			Date localTime = DateUtil.addTime(attendanceEventData.getEventTime(), attendanceEventData.getEventTimeZone());
			TaskInstance taskInstance = TaskInstance.getCheckinInstance(visitAppointment.getAttendantRosterItem().getTask(), localTime);

			eventLog.updateShiftFields(visitAppointment.getAttendantRosterItem().getTask(), taskInstance.getShiftStart());
		}
		eventLog.setTask(visitAppointment.getAttendantRosterItem().getTask());
		eventLog = eventlogRepository.save(eventLog);
		// The pair is linked only after the check-out is saved; the check-in is saved with the
		// link, and the check-out is saved again with its break time.
		if (checkInEvent != null) {
			checkInEvent.setNextEvent(eventLog);
			eventLog.updateActualBreakTime(checkInEvent);
			eventlogRepository.save(checkInEvent);
			eventlogRepository.save(eventLog);
		}
		return eventLog;
	}

	/**
	 * Writes a single ACCESS event for a visitor. It has no task or shift fields and is never
	 * coupled, so pairing logic skips it.
	 */
	@Override
	public Eventlog recordVisitorAccessLog(AttendanceEventData attendanceEventData, Person visitor, VisitAppointment visitAppointment, Device device) {
		Eventlog eventLog = new Eventlog();

		eventLog.setDevice(device);
		eventLog.setPerson(visitor);
		eventLog.setActualTime(attendanceEventData.getEventTime(), attendanceEventData.getEventTimeZone());
		eventLog.setEventTimeLocal(attendanceEventData.getClientEventTime());

		eventLog.setEventOrigin(EventOrigin.ONLINE);

		eventLog.setApplicationType(device.getApplication());
		eventLog.setDeviceMode((device.getAssignedUser() != null) ? DeviceMode.USER : DeviceMode.GROUP);
		eventLog.setDeviceGroup(device.getAssignedGroup());

		eventLog.setEventTypeSource(Eventlog.EventTypeSource.AUTOMATIC);
		eventLog.setEventType(EventType.ACCESS);
		double lat = attendanceEventData.getLat();
		double lon = attendanceEventData.getLon();
		String address = attendanceEventData.getAddress();
		if ((lat >= -90) && (lat <= 90)) {
			eventLog.setLatitude(String.valueOf(lat));
		}
		if ((lon >= -180) && (lon < 180)) {
			eventLog.setLongitude(String.valueOf(lon));
		}
		if ((address != null) && (address.length() > 0)) {
			eventLog.setAddress(address);
		}

		eventLog.setLocation(device.getLocation());
		eventLog.setLocationSource((device.getLocation() != null) ? LocationSource.PREDEFINED : LocationSource.NOT_AVAILABLE);
		eventLog.setVisitAppointment(visitAppointment);

		eventLog = eventlogRepository.save(eventLog);

		return eventLog;
	}

	/**
	 * Saves the event chosen by nextTaskAndEvent, couples it to an open check-in when it is a
	 * check-out, and stores matching details and custom data. This runs in one transaction, so a
	 * failure in the later saves also rolls back the log itself.
	 */
	@Override
	@Transactional
	public Eventlog recordEvent(NextTaskAndEvent nextTaskAndEvent, Date eventTime, Date clientTime, int clientTimezone, Person employee, Device device,
			double lat, double lon, String address, LocationSource locationSource, EventOrigin origin, String comment,
			UserGroup restrictionGroup, Eventlog.EventTypeSource eventTypeSource, Integer faceMaskConfidence, String sensorData,
			String customData, MatchingDetail[] matches) {

		Eventlog evtLog = createLog(device, clientTime, clientTimezone, employee, lat, lon, address, eventTime, origin, restrictionGroup, eventTypeSource);
		evtLog.setLocationSource(locationSource);

		// Only a task with a positive id is stored. The default task and unsaved tasks leave the
		// log's task null, which is how default-task logs are later found.
		if ((nextTaskAndEvent.nextTask.getTaskId() != null)
				&& (nextTaskAndEvent.nextTask.getTaskId() > 0)) {
			evtLog.setTask(nextTaskAndEvent.nextTask);
		}

		Date start = DateUtil.getZeroDay(nextTaskAndEvent.taskInstanceStart);
		final Date end = DateUtil.addTime(start, 86399);

		ShiftEventView firstEventlogOfShiftDate = null;
		if (Task.isDefaultTask(nextTaskAndEvent.nextTask)) {
			Page<ShiftEventView> eventlogs = eventlogRepository.findShiftViewOfTheDay(employee.getCustomer(), start, end, false, PageRequest.of(0, 1));
			if (!eventlogs.isEmpty()) {
				firstEventlogOfShiftDate = eventlogs.getContent().get(0);
			}
		} else {
			Page<ShiftEventView> eventlogs = eventlogRepository.findShiftViewOfTheDay(nextTaskAndEvent.nextTask, start, end, false, PageRequest.of(0, 1));
			if (!eventlogs.isEmpty()) {
				firstEventlogOfShiftDate = eventlogs.getContent().get(0);
			}
		}
		// As in modifyLog, the first log of the shift day provides the shift fields; without one,
		// the instance's own shift start is used.
		if (firstEventlogOfShiftDate != null) {
			evtLog.updateShiftFields(firstEventlogOfShiftDate);
		} else {
			evtLog.updateShiftFields(nextTaskAndEvent.nextTask, nextTaskAndEvent.taskInstanceStart);
		}

		evtLog.setEventType(nextTaskAndEvent.nextEvent);
		Eventlog previousLog = nextTaskAndEvent.previousEventLog;
		if (comment != null) {
			evtLog.setDescription(comment);
		}
		evtLog.setFaceMaskConfidence(faceMaskConfidence);
		evtLog.setSensorData(sensorData);
		boolean falseMatch = false;
		// falseMatch is true only when matches were supplied and none of them carries this
		// employee's code. Null or empty matches leave it false.
		if ((matches != null) && (matches.length > 0)) {
			boolean hasEmployeeCode = false;
			for (MatchingDetail match : matches) {
				if (employee.getEmployeeCode().equals(match.getEmployeeCode())) {
					hasEmployeeCode = true;
					break;
				}
			}
			falseMatch = !hasEmployeeCode;

		}
		evtLog.setFalseMatch(falseMatch);
		evtLog = eventlogRepository.save(evtLog);

		// Coupling happens after the first save so the check-out has an id; both logs are then
		// saved with the new link and break time.
		if ((evtLog.getEventType() == EventType.CHECKOUT)
				&& (previousLog != null)
				&& (previousLog.getEventType() == EventType.CHECKIN)) {
			previousLog.setNextEvent(evtLog);
			evtLog.updateActualBreakTime(previousLog);
			evtLog.setNextEvent(null);
			eventlogRepository.save(previousLog);
			evtLog = eventlogRepository.save(evtLog);
		}

		// Creating MatchingDetails
		if (matches != null) {
			List<MatchingDetails> matchingDetailsList = new ArrayList<>();
			for (MatchingDetail match : matches) {
				MatchingDetails matchingDetails = new MatchingDetails();
				// Matches are stored only for codes that resolve to a non-deleted person of the
				// same customer; unknown codes are skipped.
				Person person = personRepository.findByEmployeeCodeAndCustomerAndDeleted(match.getEmployeeCode(), employee.getCustomer(), false);
				if (person != null) {
					matchingDetails.setPerson(person);
					matchingDetails.setScore(match.getScore());
					matchingDetails.setThreshold(match.getThreshold());
					matchingDetails.setEventlog(evtLog);
					matchingDetailsList.add(matchingDetails);
				}
			}
			if (!matchingDetailsList.isEmpty()) {
				matchingDetailsRepository.saveAll(matchingDetailsList);
			}
		}

		if (customData != null) {
			updateCustomData(evtLog, customData);
		}

		return evtLog;
	}

	/**
	 * Re-pairs one day's logs for every non-deleted person of the customer; it always returns
	 * true.
	 */
	@Override
	public boolean reEvaluateLogs(Date day, Customer customer, Task task, boolean default_shift) {

		for (Person person : personRepository.findByCustomerAndDeleted(customer, false)) {
			reEvaluateLogs(day, person, task, default_shift);
		}

		return true;
	}

	/**
	 * Rebuilds the day's pairs from scratch for each task: one given task, the default task, or
	 * every customer task plus the default. All links are reset, and logs in time order alternate
	 * CHECKIN and CHECKOUT. Example: logs at 08:00, 12:00, 13:00 and 17:00 become the pairs
	 * (08:00, 12:00) and (13:00, 17:00). An odd count leaves the last log as an unpaired check-in.
	 */
	@Override
	public boolean reEvaluateLogs(Date day, Person person, Task task, boolean default_shift) {
		Set<Task> tasks = new HashSet<>();

		if (task != null) {
			tasks.add(task);
		} else if (default_shift) {
			tasks.add(settingsService.getDefaultTask(person.getCustomer()));
		} else {
			tasks.addAll(taskService.getAllTasksForCustomer(person.getCustomer()));
			tasks.add(settingsService.getDefaultTask(person.getCustomer()));
		}

		for (Task personTask : tasks) {
			Specification<Eventlog> specs = EventlogSpecs.userFilter(day, personTask, person);
			Page<Eventlog> eventlogPage = eventlogRepository.findAll(specs, EVENTLOGS_IN_TIME_ORDER);
			List<Eventlog> eventlogs = eventlogPage.getContent();
			if (!eventlogs.isEmpty()) {
				Eventlog checkinLog = null;
				for (Eventlog eventlog : eventlogs) {
					// resetting couple events
					eventlog.setNextEvent(null);

					if (checkinLog == null) {
						checkinLog = eventlog;
						checkinLog.setEventType(EventType.CHECKIN);
					} else {
						Eventlog checkoutLog = eventlog;
						checkoutLog.setEventType(EventType.CHECKOUT);
						coupleEvents(checkinLog, checkoutLog);
						checkinLog = null;
					}
				}
				eventlogRepository.saveAll(eventlogs);
			}
		}
		return true;
	}

	/**
	 * Applies the per-person re-evaluation to non-deleted group members only.
	 */
	@Override
	public boolean reEvaluateLogs(Date day, UserGroup group, Task task, boolean default_shift) {
		Set<Person> groupMembers = userGroupService.getGroupMembers(group.getCustomer(), group);

		for (Person person : groupMembers) {
			if (!person.isDeleted()) {
				reEvaluateLogs(day, person, task, default_shift);
			}
		}
		return true;
	}

	/**
	 * Reuses the log's existing CustomData row, or creates one of type EVENTLOG_CUSTOM_DATA. The
	 * data row is saved before the log, so the log links to a persisted id.
	 */
	@Override
	@Transactional
	public CustomData updateCustomData(Eventlog eventlog, String data) {
		CustomData eventlogData = eventlog.getCustomData();
		if (eventlogData == null) {
			eventlogData = new CustomData();
			eventlogData.setCustomDataType(CustomDataType.EVENTLOG_CUSTOM_DATA);
		}
		eventlogData.setJson(data);
		eventlogData = customDataRepository.save(eventlogData);
		eventlog.setCustomData(eventlogData);
		eventlogRepository.save(eventlog);
		return eventlogData;
	}

	/**
	 * Imports check-in and check-out times from views, one response per item. Existing non-deleted
	 * logs with the same person, task, UTC time, zone and type are reused instead of duplicated.
	 * The checks run in order: person, group, presence of times, then equality and overlap.
	 */
	@Override
	public List<NCheckResponse<EventView>> updateEventlog(Customer customer, List<EventView> eventViewList, UserGroup assignedGroup) {
		List<NCheckResponse<EventView>> responses = new ArrayList<>();
		Task defaultTask = settingsService.getDefaultTask(customer);
		for (EventView eventView : eventViewList) {
			Person existingPerson = personRepository.findByEmployeeCodeAndCustomerAndDeleted(eventView.getEmployeeCode(), customer, false);
			if (existingPerson == null) {
				responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found"));
				continue;
			}
			if (!userGroupService.isInGroup(assignedGroup, existingPerson)) {
				responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not found"));
				continue;
			}
			// Only a null shift name skips the task lookup; an empty name is passed to
			// taskService.getTask.
			Task existingTask = (eventView.getShiftName() == null) ? null : taskService.getTask(eventView.getShiftName(), customer);
			if ((eventView.getInTime() == null) && (eventView.getOutTime() == null)) {
				responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid in time and out time"));
				continue;
			}
			if ((eventView.getInTime() != null) && (eventView.getOutTime() != null)) {
				if (DateUtil.equalTime(eventView.getInTime(), eventView.getOutTime())) {
					responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.INVALID_PARAMETERS, "Same in time and out time"));
					continue;
				}
				Date inUTCTime = DateUtil.getUTCTime(eventView.getInTime(), eventView.getTzOffset().intValue());
				Date outUTCTime = DateUtil.getUTCTime(eventView.getOutTime(), eventView.getTzOffset().intValue());
				// A pair is rejected if any existing log of the person overlaps the in/out span.
				if (eventlogRepository.countOverlappingEventlogs(existingPerson, inUTCTime, outUTCTime) > 0) {
					responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.INVALID_PARAMETERS, "Overlapping other events"));
					continue;
				}

				Eventlog existingCheckinEvent = getSimilarEventlog(existingPerson, existingTask, inUTCTime, eventView.getTzOffset(), EventType.CHECKIN);

				Eventlog checkinEvent;
				if (existingCheckinEvent == null) {
					checkinEvent = new Eventlog();
					checkinEvent.setEventType(EventType.CHECKIN);
					checkinEvent.setPerson(existingPerson);
					checkinEvent.setActualTime(inUTCTime, eventView.getTzOffset().intValue());
					checkinEvent.setTask(existingTask);
					checkinEvent.updateShiftFields((existingTask != null) ? existingTask : defaultTask, eventView.getInTime());
				} else {
					checkinEvent = existingCheckinEvent;
				}
				checkinEvent = eventlogRepository.save(checkinEvent);

				Eventlog existingCheckoutEvent = getSimilarEventlog(existingPerson, existingTask, DateUtil.getUTCTime(eventView.getOutTime(), eventView.getTzOffset().intValue()), eventView.getTzOffset(), EventType.CHECKOUT);
				Eventlog checkoutEvent;
				if (existingCheckoutEvent == null) {
					checkoutEvent = new Eventlog();
					checkoutEvent.setEventType(EventType.CHECKOUT);
					checkoutEvent.setPerson(existingPerson);
					checkoutEvent.setActualTime(outUTCTime, eventView.getTzOffset().intValue());
					checkoutEvent.setTask(existingTask);
					// A newly created check-out copies the shift fields of the check-in it will be
					// coupled to.
					checkoutEvent.updateShiftFields(checkinEvent);
				} else {
					checkoutEvent = existingCheckoutEvent;
				}
				checkoutEvent = eventlogRepository.save(checkoutEvent);
				if ((checkinEvent != null) && (checkoutEvent != null)) {
					coupleEvents(checkinEvent, checkoutEvent);
					eventlogRepository.saveAll(Arrays.asList(checkinEvent, checkoutEvent));
				}
				responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.SUCCESS, "Successfully updated checkin checkout events"));
				continue;
			}
			if (eventView.getInTime() != null) {
				Date inUTCTime = DateUtil.getUTCTime(eventView.getInTime(), eventView.getTzOffset().intValue());
				// A single time is rejected when it falls inside an existing pair of the person.
				if (eventlogRepository.countOverlappingEventlogPairs(existingPerson, inUTCTime) > 0) {
					responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.INVALID_PARAMETERS, "Overlapping pair exists"));
					continue;
				}

				Eventlog existingCheckinEvent = getSimilarEventlog(existingPerson, existingTask, inUTCTime, eventView.getTzOffset(), EventType.CHECKIN);
				Eventlog checkinEvent;
				if (existingCheckinEvent == null) {
					checkinEvent = new Eventlog();
					checkinEvent.setEventType(EventType.CHECKIN);
					checkinEvent.setPerson(existingPerson);
					checkinEvent.setActualTime(inUTCTime, eventView.getTzOffset().intValue());
					checkinEvent.setTask(existingTask);
					checkinEvent.updateShiftFields((existingTask != null) ? existingTask : defaultTask, eventView.getInTime());
				} else {
					checkinEvent = existingCheckinEvent;
					// Reusing a check-in deletes its current check-out through deleteLog, leaving
					// the check-in open.
					Eventlog pairedCheckoutEvent = checkinEvent.getNextEvent();
					if (pairedCheckoutEvent != null) {
						deleteLog(pairedCheckoutEvent);
					}
				}
				eventlogRepository.save(checkinEvent);
				responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.SUCCESS, "Successfully updated checkin event"));
				continue;
			}
			if (eventView.getOutTime() != null) {
				Date outUTCTime = DateUtil.getUTCTime(eventView.getOutTime(), eventView.getTzOffset().intValue());
				if (eventlogRepository.countOverlappingEventlogPairs(existingPerson, outUTCTime) > 0) {
					responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.INVALID_PARAMETERS, "Overlapping pair exists"));
					continue;
				}
				Eventlog existingCheckoutEvent = getSimilarEventlog(existingPerson, existingTask, outUTCTime, eventView.getTzOffset(), EventType.CHECKOUT);
				Eventlog checkoutEvent;
				if (existingCheckoutEvent == null) {
					checkoutEvent = new Eventlog();
					checkoutEvent.setEventType(EventType.CHECKOUT);
					checkoutEvent.setPerson(existingPerson);
					checkoutEvent.setActualTime(outUTCTime, eventView.getTzOffset().intValue());
					checkoutEvent.setTask(existingTask);
					checkoutEvent.updateShiftFields((existingTask != null) ? existingTask : defaultTask, eventView.getOutTime());
				} else {
					checkoutEvent = existingCheckoutEvent;
					// Reusing a check-out deletes the check-in that points to it, leaving the
					// check-out standalone.
					Eventlog pairedCheckinEvent = eventlogRepository.findByNextEvent(checkoutEvent);
					if (pairedCheckinEvent != null) {
						deleteLog(pairedCheckinEvent);
					}
				}
				eventlogRepository.save(checkoutEvent);
				responses.add(new NCheckResponse<>(eventView, NCheckResponseStatus.SUCCESS, "Successfully updated checkout event"));
			}

		}
		return responses;
	}

	/**
	 * The image is stored under the log's id, so the log must already be saved. If resizing fails,
	 * a warning is logged and the original bytes are stored.
	 */
	@Override
	public void updateThumbnail(Customer customer, Eventlog existingEventlog, byte[] thumbnail) {
		if (thumbnail != null) {
			try {
				thumbnail = ImageUtil.resizeImage(thumbnail);
			} catch (IOException ex) {
				LoggerUtil.logWarn(TAG, "Failed to resize image " + existingEventlog.getEventId(), ex);
			}
			fileDataService.saveFile(customer, FileDataDirectory.EVENTLOG_IMAGE, existingEventlog.getEventId().toString(), thumbnail);
		}
	}

	/**
	 * Runs on Spring's async executor when called through the bean proxy; failures are not
	 * reported back to the caller.
	 */
	@Override
	@Async
	public void updateThumbnailAsync(Customer customer, Eventlog existingEventlog, byte[] thumbnail) {
		LoggerUtil.log(TAG, "Update Eventlog thumbnail");
		updateThumbnail(customer, existingEventlog, thumbnail);
	}

	/**
	 * Stamps the overtime status and amount on every attendance log of one working day, for one
	 * task or for all tasks when existingTask is null. The day starts at eventDate plus the
	 * DAY_START_TIME setting in seconds and lasts 24 hours. Example: a value of 21600 gives 06:00
	 * to 06:00 the next day. The user notification is created even when no logs are found.
	 */
	@Override
	@Transactional
	public OverTimeView approveOverTime(Customer customer, Person existingPerson, Task existingTask, Date eventDate, long maxOt, Eventlog.MaxOTStatus maxOtStatus) {
		Date startTime = DateUtil.addTime(eventDate, Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.DAY_START_TIME)));
		Date endTime = DateUtils.addDays(startTime, 1);
		List<Eventlog> eventlogs = new ArrayList<>();

		if (existingTask != null) {
			eventlogs.addAll(eventlogRepository.findAttendanceEvent(customer, existingPerson, existingTask, startTime, endTime));
		} else {
			eventlogs.addAll(eventlogRepository.findAttendanceEvent(customer, existingPerson, startTime, endTime));
		}

		if (!eventlogs.isEmpty()) {
			for (Eventlog eventlog : eventlogs) {
				eventlog.setMaxOTStatus(maxOtStatus);
				eventlog.setMaxOT(maxOt);
			}
			eventlogRepository.saveAll(eventlogs);
		}
		taskService.createOvertimeApprovalNotificationForUser(existingPerson, existingTask, eventDate, maxOt, maxOtStatus);
		return new OverTimeView(maxOtStatus, maxOt, existingTask);
	}

	@Override
	public Eventlog getFirstEventForPersonAndTaskForDate(Person person, Task task, Date from, Date to) {
		return eventlogRepository.findFirstByPersonAndTaskAndEventTimeBetween(person, task, from, to);
	}

	/**
	 * Default-task logs are those stored with a null task, matching how recordEvent leaves the
	 * task unset.
	 */
	@Override
	public Eventlog getFirstEventForPersonAndDefaultTaskForDate(Person person, Date from, Date to) {
		return eventlogRepository.findFirstByPersonAndTaskIsNullAndEventTimeBetween(person, from, to);
	}

	/**
	 * Returns null when the person has no primary group or the group's limit is negative.
	 * Otherwise, the checked-in count is the number of people active in the last 24 hours whose
	 * last event is CHECKIN.
	 */
	@Override
	public CheckInLimitView getCheckInLimitView(Person identifiedPerson) {
		long checkInLimit = -1;

		final UserGroup primaryGroup = identifiedPerson.getPrimaryGroup();

		if (primaryGroup != null) {
			checkInLimit = Long.valueOf(settingsService.getGroupSetting(primaryGroup, GroupSettings.GroupSettingKey.MAX_CHECKIN_LIMIT));
		}

		if (checkInLimit < 0) {
			return null;
		}

		long checkedInCount = 0;

		Date now = new Date(System.currentTimeMillis());
		List<ActivePerson> todaysActivePersons = queryHandler.getActivePersonsAfter(DateUtil.addDays(now, -1), primaryGroup, primaryGroup.getCustomer());
		for (ActivePerson log : todaysActivePersons) {
			if (log.getLastEventType() == EventType.CHECKIN) {
				checkedInCount++;
			}
		}

		return new CheckInLimitView(checkInLimit, checkedInCount);
	}

	@Override
	@Async
	public void deleteOldEventDataAsync() {
		// The setting is a number of months, and the cutoff is that many months before now.
		int months = Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.FREE_ACCOUNT_EVENTLOG_EXPIRE_TIME));
		LoggerUtil.log(TAG, "Deleting old event data before " + months);
		// Looks up the plan with code "FREE" and no reseller, then lists the customers on it today
		// and logs each customer's id.
		Plan freePlan = planRepository.findByCodeAndReseller("FREE", null);
		Date deleteBefore = DateUtil.addMonths(new Date(), -months);
		List<CustomerPlan> customerPlans = customerPlanRepository.findPlansOnPlan(new Date(), freePlan);

		LoggerUtil.log(TAG, "Number of free plan customers:" + customerPlans.size());
		LoggerUtil.log(TAG, "Permenently deleting logs before:" + deleteBefore.toString());

		for (CustomerPlan customerPlan : customerPlans) {
			Customer customer = customerPlan.getCustomer();
			LoggerUtil.log(TAG, "Deleting old eventlogs for customer: " + customer.getCustomerId());
		}
		LoggerUtil.log(TAG, "Deleting old eventlogs completed");
	}

	/**
	 * Deletes a customer's event ID data older than EVENT_ID_DATA_EXPIRE_TIME months. The range
	 * runs from the earliest event that has ID data up to the cutoff. Example: with 6 months set
	 * and the earliest such event 9 months back, data from 9 to 6 months back is deleted. It
	 * returns early when there is no such event or when the earliest one is already newer than the
	 * cutoff.
	 */
	@Override
	@Transactional
	public void cleanupOldEventIdData(Customer customer) {
		int months = Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.EVENT_ID_DATA_EXPIRE_TIME));
		Date deleteBefore = DateUtil.addMonths(new Date(), -months);

		Date deleteAfter = findLastEventWithIdData(customer);

		if ((deleteAfter == null)
				|| (deleteAfter.after(deleteBefore))) {
			return;
		}

		// With the database-backed file store, the file data is removed in bulk for the range, and
		// the rows are removed by one subquery over [deleteAfter, deleteBefore).
		if (fileDataService instanceof DBFileDataServiceBean) {
			((DBFileDataServiceBean) fileDataService).deleteOldEventIdFileData(customer, deleteAfter, deleteBefore);
			Query nativeQuery = entityManager.createNativeQuery(
					"DELETE FROM "
					+ "    event_id_data "
					+ "WHERE "
					+ "    data_id IN  ( "
					+ "    SELECT "
					+ "        eid.data_id "
					+ "    FROM "
					+ "        event_id_data eid "
					+ "    INNER JOIN eventlog e ON "
					+ "        eid.event_id = e.event_id "
					+ "    INNER JOIN person p  ON "
					+ "        e.person_id = p.person_id "
					+ "    WHERE "
					+ "        p.customer_id =:customer_param "
					+ "        AND e.event_time < :before_param "
					+ "        AND e.event_time >= :after_param)");
			nativeQuery.setParameter("customer_param", customer.getCustomerId());
			nativeQuery.setParameter("before_param", deleteBefore);
			nativeQuery.setParameter("after_param", deleteAfter);
			nativeQuery.executeUpdate();
		} else {
			// Other file stores list the data ids and delete them in chunks of 1000, so each file
			// is removed through deleteEventIdData along with its row.
			List<Long> eventIdData = eventIdDataRepository.findEventIdDataBetween(customer, deleteBefore, deleteAfter);
			if ((eventIdData != null) && (!eventIdData.isEmpty())) {
				LoggerUtil.log(TAG, String.format("Pareparing to delete event id data for Customer %d: %d ", customer.getCustomerId(), eventIdData.size()));
				int count = 0;
				List<List<Long>> chunkedIdData = CollectionUtil.chunkArrayList(eventIdData, 1000);
				for (List<Long> ids : chunkedIdData) {
					deleteEventIdData(ids, customer);
					count++;
					if (count % 10 == 0) {
						LoggerUtil.log(TAG, "Event id data deleted " + ((count * 100) / chunkedIdData.size()) + "%");
					}
				}
			}
		}
		LoggerUtil.log(TAG, "Event id data cleared");

	}

	/**
	 * Recomputes the shift fields of a task's non-deleted logs whose shift start is after the
	 * given date. Each log keeps its shift date and takes the task's current start time. Example:
	 * a shift start of 09:00 on the 2nd becomes 09:30 on the 2nd when the start is 34200 seconds.
	 * Each log is saved on its own.
	 */
	@Override
	public void updateEventlogsForTask(Date updateEventlogsFrom, Task task) {
		List<Eventlog> existingEventlogs = eventlogRepository.findByTaskAndShiftStartAfterAndDeleted(task, updateEventlogsFrom, false);
		if (existingEventlogs != null) {
			for (Eventlog eventlog : existingEventlogs) {
				Date shiftStart = DateUtil.combineDateAndTime(eventlog.getShiftStart(), task.getStartTimeSeconds().intValue());
				eventlog.updateShiftFields(task, shiftStart);
				eventlogRepository.save(eventlog);
			}
		}
	}

	/**
	 * Raw images are stored under the data id in the EVENT_ID_DATA_RAW directory.
	 */
	@Override
	public byte[] getImage(Customer customer, EventIdData eventIdData) {
		return fileDataService.getFile(customer, FileDataDirectory.EVENT_ID_DATA_RAW, eventIdData.getDataId().toString());
	}

	@Override
	public EventIdData updateEventIdData(Eventlog eventlog, EventIdData eventIdData) {
		eventIdData.setEventlog(eventlog);
		return eventIdDataRepository.save(eventIdData);
	}

	/**
	 * Raw and template bytes are stored in separate directories under the same data id. A raw
	 * image over 1,000,000 bytes only triggers a warning and is still stored.
	 */
	@Override
	@Async
	public void updateEventlogDataAsync(Customer customer, Long eventIdDataId, byte[] rawData, byte[] templateData) {
		if (rawData != null) {
			if (rawData.length > 1000000) {
				LoggerUtil.logWarn(TAG, "Large EventIDData Image Size: " + rawData.length);
			}
			fileDataService.saveFile(customer, FileDataDirectory.EVENT_ID_DATA_RAW, eventIdDataId.toString(), rawData);
		}
		if (templateData != null) {
			fileDataService.saveFile(customer, FileDataDirectory.EVENT_ID_DATA, eventIdDataId.toString(), templateData);
		}
	}

	@Override
	public EventIdData getEventIdData(Eventlog eventlog, long eventIdDtaId) {
		return eventIdDataRepository.findByDataIdAndEventlog(eventIdDtaId, eventlog);
	}

	@Override
	public Collection<EventIdData> getEventIdData(Eventlog eventlog) {
		return eventIdDataRepository.findByEventlogId(eventlog.getEventId());
	}

	/**
	 * Several rows may match; the first is returned, or null when there are none.
	 */
	@Override
	public EventIdData getDuplicateEventIdData(Eventlog eventlog, Peripheral peripheral, IdDataSubType idSubType) {
		List<EventIdData> eventIdData = eventIdDataRepository.findByEventlogAndPeripheralAndIdDataSubType(eventlog, peripheral, idSubType);
		if ((eventIdData != null) && (!eventIdData.isEmpty())) {
			return eventIdData.get(0);

		}
		return null;
	}

	@Override
	public EventIdData getDuplicateEventIdData(Eventlog eventlog, Long idReference) {
		List<EventIdData> eventIdData = eventIdDataRepository.findByEventlogAndEventIdReference(eventlog, idReference);
		if ((eventIdData != null) && (!eventIdData.isEmpty())) {
			return eventIdData.get(0);
		}
		return null;
	}

	@Override
	@Transactional(readOnly = true)
	public Eventlog getEventLog(Device device, Long id) {
		return eventlogRepository.findByDeviceAndEventId(device, id);
	}

	/**
	 * Only non-deleted logs with exactly this person, UTC time, type and zone are matched.
	 */
	@Override
	@Transactional(readOnly = true)
	public Eventlog getSimilarEventlog(Person existingPerson, Date eventTime, Long eventTimeZone, EventType eventType) {
		return eventlogRepository.findFirstByPersonAndEventTimeAndEventTypeAndEventTimeZoneAndDeletedFalse(existingPerson, eventTime, eventType, eventTimeZone);
	}

	@Override
	@Transactional(readOnly = true)
	public Eventlog getSimilarEventlog(Person existingPerson, Task task, Date eventTime, Long eventTimeZone, EventType eventType) {
		return eventlogRepository.findFirstByPersonAndEventTimeAndEventTypeAndEventTimeZoneAndTaskAndDeletedFalse(existingPerson, eventTime, eventType, eventTimeZone, task);
	}

	/**
	 * Fetches only the id of the first matching non-deleted log, using a one-item page, and
	 * returns null when there is none.
	 */
	@Override
	public Long getSimilarEventlogId(Person existingPerson, Task task, Date eventTime, Long eventTimeZone, EventType eventType) {
		List<Long> events = eventlogRepository.findByPersonAndEventTimeAndEventTypeAndEventTimeZoneAndTaskAndDeletedFalse(existingPerson, eventTime, eventType, eventTimeZone, task, QueryUtil.SINGLE_ITEM_PAGE);
		return events.isEmpty() ? null : events.get(0);
	}
}
