/*
 * Manages visits, their appointments, visitor passes, visit jobs, daily enrol status and
 * appointment notifications, storing everything through Spring Data repositories and query
 * specifications. The schedule builder joins shift instances from a native query with their
 * rosters, jobs and booked appointments, then groups them into one view per roster with per-slot
 * booking counts. Deleting a visit clears each appointment's custom data and event-log links, then
 * removes the appointments and finally the visit. Notification scheduling cancels an appointment's
 * pending messages, works out send times from roster settings, and queues one message for each
 * recipient that has an address.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.view.AppointmentStatistics;
import com.pelnenor.ncheck.bo.view.CustomerContent;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.view.TaskView;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.visit.VisitAppointmentView;
import com.pelnenor.ncheck.bo.view.visit.VisitScheduleView;
import com.pelnenor.ncheck.bo.view.visit.VisitShiftInstanceTimeSlotView;
import com.pelnenor.ncheck.bo.view.visit.VisitShiftInstanceView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.bo.visit.VisitorEnrollStatus;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.repository.CustomDataRepository;
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.RosterItemPersonGroupRepository;
import com.pelnenor.ncheck.repository.RosterItemRepository;
import com.pelnenor.ncheck.repository.RosterRepository;
import com.pelnenor.ncheck.repository.TemplateDataAttachmentRepository;
import com.pelnenor.ncheck.repository.VisitAppointmentRepository;
import com.pelnenor.ncheck.repository.VisitEnrollStatusRepository;
import com.pelnenor.ncheck.repository.VisitRepository;
import com.pelnenor.ncheck.repository.VisitorJobRepository;
import com.pelnenor.ncheck.repository.VisitorPassRepository;
import com.pelnenor.ncheck.repository.specs.RosterItemSpecs;
import com.pelnenor.ncheck.repository.specs.VisitAppointmentSpecs;
import com.pelnenor.ncheck.repository.specs.VisitJobSpecs;
import com.pelnenor.ncheck.repository.specs.VisitSpecs;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.service.bean.util.NativeQueryHandler;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ResourceUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.util.ByteArrayDataSource;
import javax.transaction.Transactional;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose collaborators are all field-injected, so it keeps no per-call state
 * between methods.
 */
@Service
public class VisitServiceImpl implements VisitService {

	private static final Logger LOGGER = LogManager.getLogger(VisitServiceImpl.class);

	@Autowired
	private EventlogRepository eventlogRepository;

	@Autowired
	private VisitRepository visitRepository;

	@Autowired
	private VisitorPassRepository visitorPassRepository;

	@Autowired
	private VisitorJobRepository visitJobRepository;

	@Autowired
	private VisitAppointmentRepository visitAppointmentRepository;

	@Autowired
	private VisitEnrollStatusRepository visitEnrollStatusRepository;

	@Autowired
	private RosterItemPersonGroupRepository rosterItemPersonGroupRepository;

	@Autowired
	private RosterItemRepository rosterItemRepository;

	@Autowired
	private RosterRepository rosterRepository;

	@Autowired
	private CustomDataRepository customDataRepository;

	@Autowired
	private TemplateDataAttachmentRepository templateDataAttachmentRepository;

	@Autowired
	private NativeQueryHandler queryHandler;

	@Autowired
	private ReportService reportService;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private FileDataService fileDataService;

	@Override
	public PageData<Visit> getVisits(Person visitor, Date start, Date end, Customer customer, PageRequest pageRequest) {
		// The returned PageData takes the page number and size from the request, and only the
		// total page count from the query result.
		Specification<Visit> specs = VisitSpecs.filter(customer, start, end, visitor);
		Page<Visit> visits = visitRepository.findAll(specs, pageRequest);
		return new PageData<>(visits.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), visits.getTotalPages());
	}

	/**
	 * Result holder filled only by getEnrollUnenrollVisitors. It has no setters, so the outer
	 * class writes its private fields directly.
	 */
	public static class EnrollUnEnrollList {
		private Collection<Person> enrollList;
		private Collection<Person> unenrollList;
		/**
		 * getEnrollUnenrollVisitors unboxes the repository's Long count into this field, so that
		 * count must not be null.
		 */
		private long currentEnrollCount = 0;

		public Collection<Person> getEnrollList() {
			return enrollList;
		}

		public Collection<Person> getUnenrollList() {
			return unenrollList;
		}

		public long getCurrentEnrollCount() {
			return currentEnrollCount;
		}
	}

	@Override
	public Visit getVisitByCode(String visitCode, Customer customer) {
		return visitRepository.findBySystemIdAndCustomer(visitCode, customer);
	}

	@Override
	public List<Visit> getVisits(Date visitsFrom, Customer customer) {
		// The repository result is put into a new ArrayList, so callers get a list they can
		// change.
		return new ArrayList<>(visitAppointmentRepository.findVisits(visitsFrom, customer));
	}

	@Override
	public List<VisitAppointment> getVisitAppointments(Date visitsFrom, Customer customer) {
		return visitAppointmentRepository.findAppointments(customer, visitsFrom);
	}

	@Override
	public VisitJob getVisitJob(String jobName, Customer customer) {
		return visitJobRepository.findByJobNameAndCustomer(jobName, customer);
	}

	@Override
	public Visit updateVisit(Visit visit) {
		// Callers should use the returned entity, because Spring Data's save may return a
		// different instance from the one passed in.
		return visitRepository.save(visit);
	}

	/**
	 * The custom-data deletes, event-log updates and appointment and visit deletes commit or roll
	 * back together when this is called through the Spring proxy.
	 */
	@Override
	@Transactional
	public void deleteVisit(Visit existingVisit) {
		// Appointments are looked up with the visit's own customer, so no customer has to be
		// passed in.
		List<VisitAppointment> visitAppointments = visitAppointmentRepository.findByVisitAndCustomer(existingVisit, existingVisit.getCustomer());
		if (visitAppointments != null && !visitAppointments.isEmpty()) {
			for (VisitAppointment visitAppointment : visitAppointments) {
				if (visitAppointment.getCustomData() != null) {
					// The appointment's custom data is removed inside the same transaction, before
					// the appointment rows are deleted.
					customDataRepository.delete(visitAppointment.getCustomData());
				}
				// detach event logs so they survive the appointment removal
				List<Eventlog> eventlogs = eventlogRepository.findByVisitAppointment(visitAppointment);
				eventlogs.forEach(e -> e.setVisitAppointment(null));
				eventlogRepository.saveAll(eventlogs);
			}
			// Appointments are deleted in one batch, but only after every event log in the loop
			// has been unlinked.
			visitAppointmentRepository.deleteAll(visitAppointments);
		}
		// The visit goes last, once no appointment that points to it is left.
		visitRepository.delete(existingVisit);
	}

	@Override
	@Transactional
	public void deleteVisits(Customer customer, Person visitor) {
		List<Visit> visits = visitRepository.findByCustomerAndVisitor(customer, visitor);
		if (visits != null && !visits.isEmpty()) {
			for (Visit visit : visits) {
				// Because this is a call within the class, it skips the Spring proxy and runs
				// inside this method's transaction. So every visit of the visitor is deleted
				// together or not at all.
				deleteVisit(visit);
			}
		}
	}

	@Override
	public Visit getVisit(Long id, Customer customer) {
		return visitRepository.findByIdAndCustomer(id, customer);
	}

	@Override
	public VisitAppointment getVisitAppointments(String systemId, Customer customer) {
		return visitAppointmentRepository.findBySystemIdAndCustomer(systemId, customer);
	}

	@Override
	public PageData<VisitorPass> getVisitorPass(Customer customer, PageRequest pageRequest) {
		Page<VisitorPass> visitorPass = visitorPassRepository.findByCustomer(customer, pageRequest);
		return new PageData<>(visitorPass.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), visitorPass.getTotalPages());
	}

	@Override
	public VisitorPass getVisitorPass(String passCode, Customer customer) {
		return visitorPassRepository.findByCustomerAndPassCode(customer, passCode);
	}

	@Override
	public List<VisitorPass> getVisitorPass(Person person, Customer customer) {
		return visitorPassRepository.findByVisitorAndCustomer(person, customer);
	}

	@Override
	public VisitorPass assignPass(Person visitor, VisitorPass pass) {
		// Every pass the visitor holds is unlinked first, so the visitor ends up linked only to
		// the given pass.
		removePasses(visitor);
		pass.setVisitor(visitor);
		return visitorPassRepository.save(pass);
	}

	@Override
	public void removePasses(Person visitor) {
		// Passes are looked up with the visitor's own customer and are only unlinked, not deleted.
		// An empty list makes saveAll a no-op.
		List<VisitorPass> existingPasses = getVisitorPass(visitor, visitor.getCustomer());
		for (VisitorPass visitorPass : existingPasses) {
			visitorPass.setVisitor(null);
		}
		visitorPassRepository.saveAll(existingPasses);

	}

	@Override
	public VisitorPass createPass(VisitorPass visitorPass, Customer customer) {
		visitorPass.setCustomer(customer);
		// With the id cleared, save stores the pass as a new row rather than updating one that has
		// the same id.
		visitorPass.setPassId(null);
		return visitorPassRepository.save(visitorPass);
	}

	@Override
	public void deletePass(VisitorPass visitorPass) {
		visitorPassRepository.delete(visitorPass);
	}

	@Override
	public PageData<VisitJob> getVisitJobs(String searchTerm, String jobTypeCode, Customer customer, PageRequest pageRequest) {
		Specification<VisitJob> specs = VisitJobSpecs.filter(customer, searchTerm, jobTypeCode, null, null);
		Page<VisitJob> visitJobs = visitJobRepository.findAll(specs, pageRequest);
		return new PageData<>(visitJobs.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), visitJobs.getTotalPages());
	}

	@Override
	public CustomData updateCustomData(VisitJob visitJob, String customData) {
		// An existing custom-data row is reused. Otherwise a new one is typed as visit-job data.
		// The JSON is stored as given, with no Base64 decoding, unlike
		// updateAppointmentCustomData.
		CustomData visitJobData = visitJob.getCustomData();
		if (visitJobData == null) {
			visitJobData = new CustomData();
			visitJobData.setCustomDataType(CustomDataType.VISIT_JOB_CUSTOM_DATA);
		}
		visitJobData.setJson(customData);
		// The custom data is saved first, so the job then points to the stored row before the job
		// itself is saved.
		visitJobData = customDataRepository.save(visitJobData);
		visitJob.setCustomData(visitJobData);
		visitJobRepository.save(visitJob);
		return visitJobData;
	}

	@Override
	public String getVisitJobConfig(VisitJob visitJob) {
		// Both branches return Base64 text, so callers decode one way whatever the source. For
		// stored bytes {"a":1} the result is eyJhIjoxfQ==.
		if (visitJob.getJobConfiguration() == null) {
			String defaultConfig = ResourceUtil.readFileToString("classpath:config/ResourceConfig.json");
			// Parsing and reserialising the default file with JSONObject throws on invalid JSON
			// and produces compact output. Key order may differ from the file.
			JSONObject jsonObject = new JSONObject(defaultConfig);
			return Base64.getEncoder().encodeToString(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(visitJob.getJobConfiguration());
	}

	@Override
	public VisitJob getVisitJob(Long id, Customer customer) {
		return visitJobRepository.findByIdAndCustomer(id, customer);
	}

	@Override
	public RosterItem updateRosterItemParameters(RosterItem existingRosterItem, VisitJob visitJob, PhysicalLocation location, Long slotTime, Long slotOccupancy) {
		existingRosterItem.setJob(visitJob);
		existingRosterItem.setJobLocation(location);
		// Slot time and occupancy are narrowed from Long to int, and a null argument throws when
		// it is unboxed.
		existingRosterItem.setSlotTime(slotTime.intValue());
		existingRosterItem.setSlotOccupancy(slotOccupancy.intValue());
		return rosterItemRepository.save(existingRosterItem);
	}

	@Override
	public boolean isAttendant(RosterItem rosterItem, Person attendant) {
		// True as soon as the attendant filter, scoped to the attendant's own customer, matches at
		// least one roster item.
		return rosterItemRepository.count(RosterItemSpecs.attendantFilter(attendant.getCustomer(), rosterItem, attendant)) > 0;
	}

	@Override
	public void deleteVisitAppointment(VisitAppointment existingVisitAppointment) {
		// Removes only the appointment row. Its custom data and event logs are not touched here,
		// unlike in deleteVisit.
		visitAppointmentRepository.delete(existingVisitAppointment);

	}

	@Override
	public List<VisitAppointment> getVisitAppointments(VisitJob job, Visit visit, Person visitor, RosterItem rosterItem, Roster roster, Person attendant, Date from, Date to, Long appointmentId, VisitAppointment.RequestStatus requestStatus, Customer customer) {
		Set<RosterItem> attendantRosterItems = null;
		if (attendant != null) {
			// The attendant's roster items are put into a set, which drops duplicates. Without an
			// attendant the value stays null and is passed to the filter as null.
			attendantRosterItems = new HashSet<>(rosterItemPersonGroupRepository.findBelongToPersonOrDefaultGroup(customer, attendant));
		}
		Specification<VisitAppointment> specs = VisitAppointmentSpecs.filter(customer, job, visit, visitor, rosterItem, roster, attendantRosterItems, from, to, appointmentId, requestStatus);
		return visitAppointmentRepository.findAll(specs);
	}

	@Override
	public VisitAppointment getVisitAppointments(Long appointmentId, Customer customer) {
		return visitAppointmentRepository.findByIdAndCustomer(appointmentId, customer);
	}

	@Override
	public List<VisitAppointment> getAppointments(Visit visit, Customer customer) {
		return visitAppointmentRepository.findByVisitAndCustomer(visit, customer);
	}

	@Override
	public VisitAppointment updateAppointment(VisitAppointment visitAppointment) {
		visitAppointment = visitAppointmentRepository.save(visitAppointment);
		return visitAppointment;
	}

	@Override
	public void updateAppointmentCustomData(VisitAppointment appointment, String customData) {
		CustomData existingCustomData = appointment.getCustomData();
		if (existingCustomData == null) {
			existingCustomData = new CustomData();
			existingCustomData.setCustomDataType(CustomDataType.APPOINTMENT_CUSTOM_DATA);
		}
		// The incoming data is Base64 text and is decoded as UTF-8 before storing. For example,
		// eyJhIjoxfQ== is stored as {"a":1}. Invalid Base64 throws before anything is saved.
		existingCustomData.setJson(new String(Base64.getDecoder().decode(customData), StandardCharsets.UTF_8));
		existingCustomData = customDataRepository.save(existingCustomData);
		appointment.setCustomData(existingCustomData);
		visitAppointmentRepository.save(appointment);
	}

	@Override
	public List<VisitScheduleView> getVisitJobs(Customer customer, Date start, Date end, Person employee, Roster roster, String term, Boolean publicJobs, Boolean kioskJobs, PhysicalLocation jobLocation, boolean includeAppointments, boolean filterBookingRange) {
		// Shift instances are grouped by roster id, one schedule view per roster. Because this is
		// a HashMap, the order of the returned list is not defined.
		Map<Long, VisitScheduleView> visitScheduleViewMap = new HashMap<>();
		start = DateUtil.getZeroDay(start);
		end = DateUtil.getZeroDay(end);
		// The range is widened to whole days. The end becomes the day start of end plus 86399,
		// which is 23:59:59 of that day if addTime counts seconds, as the 86400 day length in
		// getApprovedVisitAppointments suggests.
		end = DateUtil.addTime(end, 86399);
		List<VisitShiftInstanceView> visitShiftInstanceViews = queryHandler.getVisitShiftInstanceView(customer, employee, roster, publicJobs, kioskJobs, start, end, filterBookingRange, null);
		for (VisitShiftInstanceView visitShiftInstanceView : visitShiftInstanceViews) {
			VisitScheduleView visitScheduleView = visitScheduleViewMap.get(visitShiftInstanceView.getRosterId());
			if (visitScheduleView == null) {
				// A shift instance whose roster no longer exists is skipped and does not appear in
				// any view.
				Roster visitRoster = rosterRepository.findById(visitShiftInstanceView.getRosterId()).orElse(null);
				if (visitRoster == null) {
					continue;
				}
				// The job comes from the roster item of the first shift instance seen for this
				// roster, and later instances of the same roster reuse it. The roster item must
				// exist for the customer, and getVisitJobConfig below needs a non-null job.
				VisitJob rosterItemJob = rosterItemRepository.findByRosterItemIdAndCustomer(visitShiftInstanceView.getRosterItemId(), customer).getJob();
				VisitScheduleConfig visitScheduleConfig = rosterRepository.findScheduleConfigByRoster(visitRoster);
				visitScheduleView = new VisitScheduleView();
				visitScheduleView.setCustomer(new CustomerContent(customer));
				visitScheduleView.setRosterId(visitRoster.getRosterId());
				visitScheduleView.setRosterName(visitRoster.getRosterName());
				visitScheduleView.setRosterDescription(visitRoster.getRosterDescription());
				visitScheduleView.setPassGenerationStrategy(visitRoster.getPassGenerationStrategy());
				visitScheduleView.setBookingPeriod(visitRoster.getBookingPeriod());
				visitScheduleView.setBookingPeriodValue(visitRoster.getBookingPeriodValue());
				visitScheduleView.setBookingStartBefore(visitRoster.getBookingStartBefore());
				visitScheduleView.setBookingCloseAfter(visitRoster.getBookingCloseAfter());
				visitScheduleView.setScheduleCustomData(visitRoster.getCustomData());
				visitScheduleView.setVisitJob(rosterItemJob);
				visitScheduleView.setVisitJobConfig(getVisitJobConfig(rosterItemJob));
				visitScheduleView.setVisitShiftInstances(new ArrayList<>());
				visitScheduleView.setVisitScheduleConfig(visitScheduleConfig);
				visitScheduleViewMap.put(visitRoster.getRosterId(), visitScheduleView);
			}
			List<VisitAppointment> appointments = new ArrayList<>();
			TaskView task = visitShiftInstanceView.getShift();
			if (task != null) {
				// Appointment window: the shift date plus the task start, extended by the task
				// span. For example, start 32400 and span 7200 give 09:00 to 11:00 if both are
				// seconds.
				Date appointmentFrom = DateUtil.combineDateAndTime(visitShiftInstanceView.getShiftDate(), task.getStartTimeSeconds().intValue());
				Date appointmentEnd = DateUtil.addTime(appointmentFrom, task.getSpanTime());
				appointments.addAll(visitAppointmentRepository.findAppointments(customer, visitShiftInstanceView.getRosterItemId(), appointmentFrom, appointmentEnd));
			}
			List<VisitShiftInstanceTimeSlotView> timeSlots = new ArrayList<>();
			List<VisitAppointmentView> appointmentViewList = new ArrayList<>();
			Map<Integer, VisitShiftInstanceTimeSlotView> slotMap = new HashMap<>();
			int numberOfSlots = 1;
			if (task != null && visitShiftInstanceView.getSlotTime() != 0) {
				// Integer division drops any remainder, and the result is at least one. For
				// example, span 7200 and slot time 1800 give 4 slots, span 7000 gives 3, and span
				// 1000 gives max(1, 0) = 1. With no task or a zero slot time there is a single
				// slot.
				numberOfSlots = Math.max(1, task.getSpanTime() / visitShiftInstanceView.getSlotTime());
			}
			for (int i = 0; i < numberOfSlots; i++) {
				VisitShiftInstanceTimeSlotView slotView = new VisitShiftInstanceTimeSlotView();
				slotView.setSlotNumber(i);
				slotMap.put(i, slotView);
				timeSlots.add(slotView);
			}
			for (VisitAppointment app : appointments) {
				// Only active appointments count: those not completed, not canceled and not
				// rejected.
				if (VisitAppointment.AppointmentStatus.COMPLETED != app.getAppointmentStatus() &&
					VisitAppointment.AppointmentStatus.CANCELED != app.getAppointmentStatus() && VisitAppointment.RequestStatus.REJECTED != app.getRequestStatus()) {
					// A slot index outside 0 to numberOfSlots-1 finds no slot, so that appointment
					// adds no booking but is still listed when includeAppointments is set.
					VisitShiftInstanceTimeSlotView slot = slotMap.get(app.getSlotIndex());
					if (slot != null) {
						slot.setBookings(slot.getBookings() + 1);
					}
					if (includeAppointments) {
						appointmentViewList.add(new VisitAppointmentView(app));
					}
				}
			}
			Set<Person> employees = new HashSet<>();
			visitShiftInstanceView.setEmployees(new ArrayList<>(employees));
			visitShiftInstanceView.setTimeSlots(timeSlots);
			visitShiftInstanceView.setAppointmentViewList(appointmentViewList);
			// The shift instance, now holding its slots and appointments, is appended to the
			// schedule view of its roster.
			visitScheduleView.getVisitShiftInstances().add(visitShiftInstanceView);
		}
		return new ArrayList<>(visitScheduleViewMap.values());
	}

	@Override
	public EnrollUnEnrollList getEnrollUnenrollVisitors(Customer customer, Date on) {
		EnrollUnEnrollList list = new EnrollUnEnrollList();
		// The enrolled count uses the start of the day, while the lists below use the given time
		// and the same time one day later.
		Date today = DateUtil.getZeroDay(on);
		Long count = visitAppointmentRepository.getTodayEnrolledPersonCount(customer, today);
		List<Person> visitorsToBeEnrolled = visitAppointmentRepository.getNotEnrolledVisitors(customer, on, DateUtil.addDays(on, 1));
		List<Long> visitorsAlreadyEnrolled = visitAppointmentRepository.getEnrolledVisitors(customer, on, DateUtil.addDays(on, 1));
		// People who also have an enrolment in that window, matched by person id, are dropped, so
		// the same visitor is never both enrolled and unenrolled.
		List<Person> visitorsToBeUnEnrolled = visitAppointmentRepository.getVisitorsToBeUnenrolled(customer, on).stream().filter(person -> !visitorsAlreadyEnrolled.contains(person.getPersonId())).collect(Collectors.toList());
		list.currentEnrollCount = count;
		list.enrollList = visitorsToBeEnrolled;
		list.unenrollList = visitorsToBeUnEnrolled;
		return list;
	}

	/**
	 * All status rows change in one transaction when called through the Spring proxy.
	 */
	@Transactional
	@Override
	public void updateEnrollUnenrollStatus(Customer customer, Collection<Person> enrolledList, Collection<Person> unEnrolledList) {
		for (Person person : enrolledList) {
			// Upsert for each visitor: the customer and visitor row is reused, or created if
			// missing, and only the enrolled flag changes.
			VisitorEnrollStatus visitorEnrollStatus = visitEnrollStatusRepository.findByCustomerAndVisitor(customer, person);
			if (visitorEnrollStatus == null) {
				visitorEnrollStatus = new VisitorEnrollStatus();
				visitorEnrollStatus.setCustomer(customer);
				visitorEnrollStatus.setVisitor(person);
			}
			visitorEnrollStatus.setEnrolled(true);
			visitEnrollStatusRepository.save(visitorEnrollStatus);
		}
		// This loop runs second, so a person in both collections ends up not enrolled.
		for (Person person : unEnrolledList) {
			VisitorEnrollStatus visitorEnrollStatus = visitEnrollStatusRepository.findByCustomerAndVisitor(customer, person);
			if (visitorEnrollStatus == null) {
				visitorEnrollStatus = new VisitorEnrollStatus();
				visitorEnrollStatus.setCustomer(customer);
				visitorEnrollStatus.setVisitor(person);
			}
			visitorEnrollStatus.setEnrolled(false);
			visitEnrollStatusRepository.save(visitorEnrollStatus);
		}
	}

	@Transactional
	@Override
	public void resetEnrollUnenrollStatus(Customer customer) {
		// Removes every status row of the customer. updateEnrollUnenrollStatus creates them again
		// as needed.
		visitEnrollStatusRepository.deleteByCustomer(customer);
	}

	@Override
	public List<VisitAppointment> getApprovedVisitAppointments(RosterItem visitRosterItem, Customer customer, int slotNumbeer, Date day) {
		// The window is day to day plus 86400, and Spring Data's Between includes both ends.
		// Callers should pass the start of the day.
		Date dayEnd = DateUtil.addTime(day, 86400);
		return visitAppointmentRepository.findByCustomerAndAttendantRosterItemAndSlotIndexAndRequestStatusAndAppointmentStartBetween(customer, visitRosterItem, slotNumbeer, VisitAppointment.RequestStatus.APPROVED, day, dayEnd);
	}

	@Override
	public AppointmentStatistics getAppointmentStatistics(Customer customer, Date on) {
		// Only the customer's id is passed to the native query.
		return queryHandler.getAppointmentStatistics(customer.getCustomerId(), on);
	}

	@Override
	public List<VisitAppointment> getCurrentAppointments(Customer customer, Person person, Date on) {
		List<VisitAppointment> appointments = new ArrayList<>();
		// The native report is run for this person, with -1 for the two other ids. Report rows
		// that have no appointment status are reloaded as appointment entities.
		List<VisitAppointmentReportView> visitAppointments = queryHandler.getAppointmentReport(customer.getCustomerId(), person.getPersonId(), -1L, -1L, on);
		for (VisitAppointmentReportView visitAppointmentReportView : visitAppointments) {
			if (visitAppointmentReportView.getAppointmentStatus() == null) {
				appointments.add(visitAppointmentRepository.findByIdAndCustomer(visitAppointmentReportView.getAppointmentId(), customer));
			}
		}
		return appointments;
	}

	@Override
	public Long getAppointmentCountOn(Customer customer, Date date) {
		return visitAppointmentRepository.getTodayAppointmentCount(customer, date);
	}

	/**
	 * Returns null when the message type is neither EMAIL nor SMS, or when no address is
	 * collected. The caller then skips that recipient.
	 */
	private RecipientView generateRecipientView(VisitAppointment visitAppointment, RosterNotificationConfiguration.NotificationRecipient notificationRecipient) {
		RecipientView recipientView = null;
		if (notificationRecipient.getMessageType() == NotificationMessage.MessageType.EMAIL) {
			// A HashSet drops duplicates, so a visitor address equal to the notifyOthers value
			// appears once and no separator is added. The order of the joined entries is not
			// fixed.
			Set<String> emails = new HashSet<>();
			if (notificationRecipient.isNotifyVisitor() && visitAppointment.getVisit().getVisitor().getEmail() != null) {
				emails.add(visitAppointment.getVisit().getVisitor().getEmail());
			}
			if (notificationRecipient.getNotifyOthers() != null) {
				emails.add(notificationRecipient.getNotifyOthers());
			}
			if (!emails.isEmpty()) {
				recipientView = new RecipientView();
				recipientView.setEmail(StringUtils.join(emails, ";"));
			}
		} else if (notificationRecipient.getMessageType() == NotificationMessage.MessageType.SMS) {
			Set<String> sms = new HashSet<>();
			if (notificationRecipient.isNotifyVisitor() && visitAppointment.getVisit().getVisitor().getPrimaryTelephone() != null) {
				sms.add(visitAppointment.getVisit().getVisitor().getPrimaryTelephone());
			}
			if (notificationRecipient.getNotifyOthers() != null) {
				sms.add(notificationRecipient.getNotifyOthers());
			}
			if (!sms.isEmpty()) {
				recipientView = new RecipientView();
				recipientView.setSMS(StringUtils.join(sms, ";"));

			}
		} else {
			LOGGER.warn("Notification type not supported {} {}", notificationRecipient.getMessageType(), visitAppointment.getId());
		}
		return recipientView;
	}

	/**
	 * The emailTemplatePath value is read from the job's JSON configuration and used for email and
	 * SMS alike. Without a configuration or that key, the result is null and a warning is logged.
	 */
	private String generateNotificationTemplatePath(VisitAppointment visitAppointment) {
		String path = null;
		if (visitAppointment.getVisitJob().getJobConfigurationJson() != null) {
			JsonNode jobConfiguration = visitAppointment.getVisitJob().getJobConfigurationJson();
			if (jobConfiguration != null && jobConfiguration.has("emailTemplatePath")) {
				path = jobConfiguration.get("emailTemplatePath").asText();
			} else {
				LOGGER.warn("Job ({}) configuration doesn't have email template path ", visitAppointment.getVisitJob().getId());
			}
		} else {
			LOGGER.warn("Job ({}) Doesn't have configuration ", visitAppointment.getVisitJob().getId());
		}
		return path;
	}

	@Override
	public Date generateScheduleNotificationTime(VisitAppointment visitAppointment, RosterNotificationConfiguration.EventType eventType, RosterNotificationConfiguration.SendTimeStrategy sendTimeStrategy) {
		switch (eventType) {
			case ON_APPOINTMENT_START:
				// The offset and the appointment time zone are combined by one subtraction. For
				// example, time -3600 and time zone 7200 move the start by -10800. A null strategy
				// time throws here.
				return DateUtil.addTime(visitAppointment.getAppointmentStart(), sendTimeStrategy.getTime().intValue() - visitAppointment.getTimeZone());
			case ON_APPOINTMENT_END:
				return DateUtil.addTime(visitAppointment.getAppointmentEnd(), sendTimeStrategy.getTime().intValue() - visitAppointment.getTimeZone());
			default:
				// Event-driven types such as a request or an arrival are sent now, and their
				// send-time strategy is never read.
				return new Date();
		}
	}

	@Override
	public void scheduleSendAppointmentNotification(VisitAppointment visitAppointment, List<RosterNotificationConfiguration> notificationConfigurations) {
		// All four appointment notification types pending for this appointment are cancelled
		// first. That is why each message queued below passes override false.
		notificationService.cancelNotifications(NotificationMessage.NotificationType.APPOINTMENT, visitAppointment.getId());
		notificationService.cancelNotifications(NotificationMessage.NotificationType.WELCOME, visitAppointment.getId());
		notificationService.cancelNotifications(NotificationMessage.NotificationType.REMINDER, visitAppointment.getId());
		notificationService.cancelNotifications(NotificationMessage.NotificationType.VISIT_NOTE, visitAppointment.getId());
		for (RosterNotificationConfiguration notificationConfiguration : notificationConfigurations) {
			// Null configurations are skipped. Event types outside this switch compute a send time
			// but queue nothing.
			if (notificationConfiguration != null) {
				Date sendAt = generateScheduleNotificationTime(visitAppointment, notificationConfiguration.getEventType(), notificationConfiguration.getSendTimeStrategy());
				switch (notificationConfiguration.getEventType()) {
					case ON_APPOINTMENT_START:
					case ON_APPOINTMENT_END:
						scheduleSendAppointmentNotification(visitAppointment, NotificationMessage.NotificationType.REMINDER, null, notificationConfiguration.getNotificationRecipients(), sendAt, false);
						break;
					case ON_APPOINTMENT_REQUEST:
					case ON_APPOINTMENT_ACCEPT:
					case ON_APPOINTMENT_REJECT:
					case ON_APPOINTMENT_CANCEL:
					case ON_APPOINTMENT_UPDATE:
					case ON_APPOINTMENT_COMPLETE:
						scheduleSendAppointmentNotification(visitAppointment, NotificationMessage.NotificationType.APPOINTMENT, null, notificationConfiguration.getNotificationRecipients(), sendAt, false);
						break;
					case ON_VISITOR_ARRIVAL:
						scheduleSendAppointmentNotification(visitAppointment, NotificationMessage.NotificationType.WELCOME, null, notificationConfiguration.getNotificationRecipients(), sendAt, false);
						break;
					case ON_VISIT_NOTE_ADD:
					case ON_VISIT_NOTE_UPDATE:
						scheduleSendAppointmentNotification(visitAppointment, NotificationMessage.NotificationType.VISIT_NOTE, null, notificationConfiguration.getNotificationRecipients(), sendAt, false);
						break;
				}
			}
		}
	}

	@Override
	public void scheduleSendAppointmentNotification(VisitAppointment visitAppointment, NotificationMessage.NotificationType notificationType, TemplateData templateData, List<RosterNotificationConfiguration.NotificationRecipient> recipients, Date sendAt) {
		// Calls from outside the class always use override true.
		scheduleSendAppointmentNotification(visitAppointment, notificationType, templateData, recipients, sendAt, true);
	}

	// override: the first message queued cancels the earlier ones of the appointment; false when
	// the caller has cancelled them already.
	private void scheduleSendAppointmentNotification(VisitAppointment visitAppointment, NotificationMessage.NotificationType notificationType, TemplateData templateData, List<RosterNotificationConfiguration.NotificationRecipient> recipients, Date sendAt, boolean override) {
		// The notification type must belong to VisitAppointment objects, matched by simple class
		// name. Otherwise the call only logs a warning.
		if (!notificationType.getObjectType().equals(VisitAppointment.class.getSimpleName())) {
			LOGGER.warn("Wrong notification type for Appointment notification {}", notificationType);
			return;
		}
		// With no recipient list nothing is queued. The template path is resolved once and shared
		// by all recipients.
		if (recipients != null) {
			String path = generateNotificationTemplatePath(visitAppointment);
			for (RosterNotificationConfiguration.NotificationRecipient notificationRecipient : recipients) {
				RecipientView recipientView = generateRecipientView(visitAppointment, notificationRecipient);
				// A recipient without an address is skipped before override is cleared, so the
				// override passes to the next recipient that is queued.
				if (recipientView == null) {
					LOGGER.warn("No Recipients {}", visitAppointment.getId());
					continue;
				}
				// When template data is given, the message also carries the template, its file
				// content and attachments, and is keyed by the template data id instead of the
				// appointment id.
				boolean includeVisitNote = templateData != null;
				Map<String, Object> objectMap = new HashMap<>();
				Task task = null;
				if (visitAppointment.getAttendantRosterItem() != null) {
					task = visitAppointment.getAttendantRosterItem().getTask();
				}
				// With page size 1, only the first event-log row of the visitor within the
				// appointment's start and end is fetched. The boolean is true when the appointment
				// has a roster item but no task.
				PageData<EventlogView> eventlogs = reportService.getEventlogReport(visitAppointment.getVisit().getVisitor(), null, visitAppointment.getCustomer(), task, visitAppointment.getAttendantRosterItem() != null && task == null, visitAppointment, null, false, visitAppointment.getAppointmentStart(), visitAppointment.getAppointmentEnd(), false, Arrays.asList(EventType.values()), Person.PersonType.VISITOR, PageRequest.of(0, 1));
				List<EventlogView> eventlogViews = eventlogs.getData();
				EventlogView ev = eventlogViews == null || eventlogViews.isEmpty() ? null : eventlogViews.get(0);
				List<VisitorPass> visitorPasses = getVisitorPass(visitAppointment.getVisit().getVisitor(), visitAppointment.getCustomer());
				if (visitorPasses != null && !visitorPasses.isEmpty()) {
					// Only the first pass is used. The key is still put with null when the visitor
					// has none, so templates always find it.
					objectMap.put("visitorpass", visitorPasses.get(0));
				} else {
					objectMap.put("visitorpass", null);
				}
				objectMap.put("appointment", visitAppointment);
				objectMap.put("eventlog", ev);
				if (includeVisitNote) {
					objectMap.put("template_data", templateData);
					String templateFile = notificationService.getTemplateDataFileContent(visitAppointment.getCustomer(), path, templateData.getTemplate(), notificationRecipient.getMessageType());
					objectMap.put("template_file", templateFile);
					List<FileDataService.DataFile> fileAttachments = new ArrayList<>();
					List<TemplateDataAttachment> attachments = templateDataAttachmentRepository.findByTemplateDataAndCustomer(templateData, visitAppointment.getCustomer());
					if (attachments != null) {
						for (TemplateDataAttachment templateDataAttachment : attachments) {
							// Each attachment file is loaded by its id. Missing files are left out
							// of the mail files, and the loaded bytes are also set on the entity
							// that goes into the template map.
							byte[] data = fileDataService.getFile(visitAppointment.getCustomer(), FileDataDirectory.TEMPLATE_DATA_ATTACHMENT, String.valueOf(templateDataAttachment.getId()));
							if (data != null) {
								templateDataAttachment.setData(data);
								try {
									ByteArrayDataSource ds = new ByteArrayDataSource(data, "application/octet-stream");
									fileAttachments.add(new FileDataService.DataFile(templateDataAttachment.getFileName(), ds.getInputStream()));
								} catch (IOException e) {
									// A stream failure only logs the error, so the message is
									// still queued without that file.
									LOGGER.error("Failed to add attachment ", e);
								}
							}
						}
					}
					objectMap.put("attachments", attachments);
					notificationService.queueNotification(visitAppointment.getCustomer(), visitAppointment.getCustomer().getReseller(), notificationType, templateData.getTemplateDataId(), objectMap, path, fileAttachments, recipientView, false, override, sendAt);
				} else {
					notificationService.queueNotification(visitAppointment.getCustomer(), visitAppointment.getCustomer().getReseller(), notificationType, visitAppointment.getId(), objectMap, path, null, recipientView, false, override, sendAt);
				}
				// Only the first queued message may cancel earlier ones, so later recipients are
				// added next to it.
				override = false;
			}
		}
	}
}
