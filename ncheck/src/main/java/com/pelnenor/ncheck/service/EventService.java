/*
 * Declares operations on attendance event logs: finding the previous, latest, duplicate or similar
 * event, working out the next task and event for a person, recording events for staff and
 * visitors, and editing, coupling, deleting or re-evaluating logs. It also handles thumbnails,
 * images and EventIdData records tied to an Eventlog, and serves dashboard statistics, paged
 * listings, overtime approval and third-party EventView updates. The NextTaskAndEvent that
 * getNextTaskAndEvent returns is the type recordEvent takes as its first argument.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Eventlog.EventTypeSource;
import com.pelnenor.ncheck.bo.LocationSource;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Person.PersonType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.AttendanceEventData;
import com.pelnenor.ncheck.bo.view.CheckInLimitView;
import com.pelnenor.ncheck.bo.view.CustomerEventStatistics;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.PersonStatistics;
import com.pelnenor.ncheck.bo.view.report.OverTimeView;
import com.pelnenor.ncheck.bo.view.sync.SyncUpdatedEventlogsView;
import com.pelnenor.ncheck.bo.view.thirdparty.EventView;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.service.bean.EventServiceBean.NextTaskAndEvent;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.PageRequest;

public interface EventService {

	public Eventlog getDuplicateEvent(Date dateTime, Person person, EventType eventType);

	public Eventlog getLastEvent(Device device, Date date, Customer customer);

	/**
	 * editor and editorRole are adjacent Strings, so swapping them still compiles; photo is a raw
	 * byte array and removeEventlog a primitive flag.
	 */
	public Eventlog modifyLog(Eventlog log, Person person, byte[] photo, boolean removeEventlog, Date shiftDate, String editor, String editorRole);

	public void deleteLog(Eventlog log);

	public Eventlog getPreviousAttendanceLog(Person person, Date gmtTimestamp);

	/**
	 * clientTimezone is a primitive int; the three-argument overload below omits the previous
	 * Eventlog.
	 */
	public NextTaskAndEvent getNextTaskAndEvent(Person person, Date utcTime, int clientTimezone, Eventlog previousEvent);

	/**
	 * The manual-event variant adds the EventType the caller requests after the previous log.
	 */
	public NextTaskAndEvent getNextTaskAndEventForManualEvents(Person person, Date utcTime, int clientTimezone, Eventlog previousLog, EventType requestedEventType);

	/**
	 * checkIn and checkOut are both Eventlog, so swapping them still compiles.
	 */
	public void coupleEvents(Eventlog checkIn, Eventlog checkOut);

	public NextTaskAndEvent getNextTaskAndEvent(Person person, Date utcTime, int clientTimezone);

	public Eventlog recordVisitorLog(AttendanceEventData eventData, Person person, VisitJob visitJob, VisitAppointment appointment, Device device);
	
	/**
	 * Same parameters as recordVisitorLog except that it takes no VisitJob.
	 */
	public Eventlog recordVisitorAccessLog(AttendanceEventData eventData, Person person, VisitAppointment appointment, Device device);

	/**
	 * The parameter locationSource carries a LocationSource and origin carries an EventOrigin, so
	 * match arguments by type, not by name. latitude and longitude are primitive doubles and
	 * cannot be null. faceMaskConfidence is a boxed Integer and can be null.
	 */
	public Eventlog recordEvent(NextTaskAndEvent nextTaskAndEvent, Date dateTime, Date clientTime, int clientTimezone, Person person, Device device,
			double latitude, double longitude, String address, LocationSource locationSource, EventOrigin origin, String comment, 
			UserGroup restrictionGroup, EventTypeSource eventTypeSource, Integer faceMaskConfidence, String sensorData, String customData, MatchingDetail[] matchingDetails);

	public Eventlog findOne(Customer customer, Long id);

	public CustomData updateCustomData(Eventlog event, String customData);

	public Eventlog findLatestAttendanceEvent(Person person);

	public PersonStatistics getUpdatedUserDashboard(Customer customer);

	public PersonStatistics getUpdatedUserDashboard(UserGroup group);

	/**
	 * Only the Customer overload takes a PersonType; the UserGroup overload below has no
	 * PersonType parameter.
	 */
	public PageData<ActivePerson> getResentActivePersons(Customer customer, Date date, PersonType personType, PageRequest frontEndPageable);

	public PageData<ActivePerson> getResentActivePersons(UserGroup usrGrp, Date date, PageRequest frontEndPageable);

	public PageData<Eventlog> getEventsForCustomer(Customer customer, Date fromDate, Date toDate, Person person, UserGroup usrGrp,
			Task task, boolean defaultShift, PageRequest pageable);

	/**
	 * Three overloads by scope, a Person, a UserGroup or a whole Customer, each returning a
	 * boolean and sharing the day, task and defaultShift arguments.
	 */
	public boolean reEvaluateLogs(Date day, Person person, Task task, boolean defaultShift);

	public boolean reEvaluateLogs(Date day, UserGroup group, Task task, boolean defaultShift);

	public boolean reEvaluateLogs(Date day, Customer customer, Task task, boolean defaultShift);

	/**
	 * The parameter named eventType accepts any EventType value.
	 */
	public boolean isInsideRestrictedTime(Task task, EventType eventType, Customer customer, Date utcTime, int clientTimezone);

	/**
	 * imageOnly and defaultTask are adjacent booleans, so swapping them still
	 * compiles.
	 */
	public void permenentDeleteLogs(Date fromDate, Date toDate, boolean imageOnly, boolean defaultTask, Task task, Customer customer);

	public long getDeviceEventsCount(Customer customer, Date fromDate, Date toDate);

	public List<CustomerEventStatistics> getCustomerEventlogSummary(Date startDate, Date endDate);

	public void updateThumbnail(Customer customer, Eventlog eventlog, byte[] thumbnailArray);

	/**
	 * Same parameters as updateThumbnail above; the Async suffix is the only difference in the
	 * signature.
	 */
	public void updateThumbnailAsync(Customer customer, Eventlog eventlog, byte[] thumbnailArray);

	public byte[] getThumbnail(Customer customer, Eventlog eventlog);

	public byte[] getImage(Customer customer, EventIdData eventIdData);

	/**
	 * The fully qualified EventIdData here is the same type as the imported one.
	 */
	public com.pelnenor.ncheck.bo.EventIdData updateEventIdData(Eventlog eventlog, com.pelnenor.ncheck.bo.EventIdData eventIdData);

	/**
	 * eventIdDataId is a boxed Long, and rawData and templateData are adjacent byte arrays, so
	 * swapping them still compiles.
	 */
	public void updateEventlogDataAsync(Customer customer, Long eventIdDataId, byte[] rawData, byte[] templateData);

	public List<EventlogPairView> getEventlogPairViewsForCustomerPersonAndDate(Customer customer, UserGroup usrGroup, Person person, PersonType personType, Date date);

	public SyncUpdatedEventlogsView getSyncEventlogPairs(Customer customer, UserGroup group, Date date);

	/**
	 * Declared without public. from and date are adjacent Dates, so swapping them still compiles,
	 * and isUpdatedTime is a primitive flag.
	 */
	List<EventView> getAttendanceEventView(Customer customer, UserGroup usrGrp, Person person, Date from, Date date, boolean isUpdatedTime);

	/**
	 * EventView here is the bo.view.thirdparty type, and each result is wrapped in an
	 * NCheckResponse; deleteEvents below has the same shape.
	 */
	public List<NCheckResponse<EventView>> updateEventlog(Customer customer, List<EventView> eventViewList, UserGroup group);

	public List<NCheckResponse<EventView>> deleteEvents(Customer customer, List<EventView> eventViewList, UserGroup group);

	/**
	 * maxOt is a primitive long; MaxOTStatus is a type nested in Eventlog.
	 */
	public OverTimeView approveOverTime(Customer customer, Person person, Task task, Date date, long maxOt, Eventlog.MaxOTStatus maxOTStatus);

	public Eventlog getFirstEventForPersonAndTaskForDate(Person person, Task task, Date startTime, Date endTime);

	/**
	 * The default-task form drops the Task parameter and the public keyword.
	 */
	Eventlog getFirstEventForPersonAndDefaultTaskForDate(Person person, Date from, Date to);

	public CheckInLimitView getCheckInLimitView(Person person);

	public void deleteOldEventDataAsync();

	/**
	 * eventIdDataId is a primitive long here. In getDuplicateEventIdData below idReference is a
	 * boxed Long, which can receive null.
	 */
	public EventIdData getEventIdData(Eventlog eventlog, long eventIdDataId);

	/**
	 * Overload without an id, returning a Collection of EventIdData.
	 */
	public Collection<EventIdData> getEventIdData(Eventlog eventlog);

	public EventIdData getDuplicateEventIdData(Eventlog eventlog, Peripheral peripheral, IdDataSubType iDdataSubType);

	public EventIdData getDuplicateEventIdData(Eventlog log, Long idReference);

	public void cleanupOldEventIdData(Customer customer);

	public void updateEventlogsForTask(Date fromDate, Task task);

	/**
	 * Takes a Device rather than a Customer as scope, with a boxed Long id as in findOne.
	 */
	public Eventlog getEventLog(Device device, Long eventLogId);

	/**
	 * These three are declared without public but are public like all interface methods. Their
	 * eventType parameters take any EventType. getSimilarEventlogId returns a boxed Long instead of the
	 * Eventlog.
	 */
	Eventlog getSimilarEventlog(Person person, Date dateTime, Long eventTimeZone, EventType eventType);

	Eventlog getSimilarEventlog(Person person, Task task, Date dateTime, Long eventTimeZone, EventType eventType);

	Long getSimilarEventlogId(Person person, Task task, Date dateTime, Long eventTimeZone, EventType eventType);

}
