/*
 * Persists and queries a customer's shifts (tasks), rosters and roster items, leaves and leave
 * entitlements, holidays and recurring holiday configurations, replacements, additional employees
 * and roster notification settings, mostly by delegating to Spring Data repositories and
 * specifications. Holidays and leaves are kept in step through ExcludedLeaveDay rows of type
 * HOLIDAY. Adding, generating or deleting a holiday adds or removes exclusions on the leaves that
 * cover its date, and adding or updating a leave rebuilds them from the holidays in its range.
 * Date-based roster item lookups first map the date to the repetition cycle that contains it, then
 * merge several specification queries in a set. Leave and overtime decisions are queued through
 * NotificationService as control-panel notifications.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.ExcludedLeaveDay;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.HolidayConfiguration.RecurringType;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.LeaveAndMission.ApprovalStatus;
import com.pelnenor.ncheck.bo.LeaveAndMission.LeavePolicy;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.Replacement;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.Roster.PassGenerationStrategy;
import com.pelnenor.ncheck.bo.Roster.RosterCreator;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterItemPersonGroup;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration.EventType;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.PersonLeaveEntitlementView;
import com.pelnenor.ncheck.bo.view.PersonLeaveView;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.bo.view.RosterItemStatistics;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.repository.AdditionalEmployeeRepository;
import com.pelnenor.ncheck.repository.CloudDateTableRepository;
import com.pelnenor.ncheck.repository.CustomDataRepository;
import com.pelnenor.ncheck.repository.CustomerLeaveTypeRepository;
import com.pelnenor.ncheck.repository.DesignationRepository;
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.ExcludedLeaveDayRepository;
import com.pelnenor.ncheck.repository.HolidayConfigurationRepository;
import com.pelnenor.ncheck.repository.HolidayRepository;
import com.pelnenor.ncheck.repository.LeaveAndMissionRepository;
import com.pelnenor.ncheck.repository.PersonLeaveEntitlementRepository;
import com.pelnenor.ncheck.repository.ReplacementRepository;
import com.pelnenor.ncheck.repository.RosterItemPersonGroupRepository;
import com.pelnenor.ncheck.repository.RosterItemRepository;
import com.pelnenor.ncheck.repository.RosterNotificationConfigurationRepository;
import com.pelnenor.ncheck.repository.RosterRepository;
import com.pelnenor.ncheck.repository.TaskRepository;
import com.pelnenor.ncheck.repository.UserGroupMembershipRepository;
import com.pelnenor.ncheck.repository.VisitScheduleConfigRepository;
import com.pelnenor.ncheck.repository.specs.LeaveAndMissionSpecs;
import com.pelnenor.ncheck.repository.specs.RosterItemSpecs;
import com.pelnenor.ncheck.repository.specs.RosterItemUserGroupSpec;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This service handles shifts (tasks), rosters and their items, leaves and leave entitlements,
 * holidays and their exclusions from leaves, replacements, additional employees and roster
 * notification settings for a customer. Most deletions here are soft, done by setting a deleted
 * flag or date, and changes that affect a person bump that person's modified date.
 */
@Service
public class TaskServiceBean implements TaskService {

    @Autowired
    private TaskRepository taskRepository;

    /**
     * Used only to count a task's event logs in hasEventlogs.
     */
    @Autowired
    private EventlogRepository eventlogRepository;

    @Autowired
    private RosterRepository rosterRepository;

    @Autowired
    private RosterItemRepository rosterItemRepository;

    /**
     * Stores the links between a roster item and an assigned person or group. It also answers most
     * of the person-based and group-based roster item queries in this class.
     */
    @Autowired
    private RosterItemPersonGroupRepository rosterItemPersonGroupRepository;

    @Autowired
    private LeaveAndMissionRepository leaveAndMissionRepository;

    /**
     * Holds the days excluded from each leave. The holiday and leave methods here keep the HOLIDAY
     * rows in step with the live holidays.
     */
    @Autowired
    private ExcludedLeaveDayRepository excludedLeaveDayRepository;

    @Autowired
    private HolidayRepository holidayRepository;

    @Autowired
    private HolidayConfigurationRepository holidayConfigurationRepository;

    /**
     * Supplies the earliest and latest dates of the date table. These are the bounds for recurring
     * holiday generation when a configuration has no start or end date.
     */
    @Autowired
    private CloudDateTableRepository cloudDateTableRepository;

    @Autowired
    private ReplacementRepository replacementRepository;

    @Autowired
    private AdditionalEmployeeRepository additionalEmployeeRepository;

    /**
     * Gives a person's group memberships. Whether that set is empty decides between the grouped
     * and ungrouped roster item queries.
     */
    @Autowired
    private UserGroupMembershipRepository userGroupMembershipRepository;

    @Autowired
    private CustomerLeaveTypeRepository customerLeaveTypeRepository;

    @Autowired
    private PersonLeaveEntitlementRepository personLeaveEntitlementRepository;

    /**
     * Stores the JSON custom data rows attached to rosters, roster items and tasks.
     */
    @Autowired
    private CustomDataRepository customDataRepository;

    @Autowired
    private DesignationRepository designationRepository;

    /**
     * Notification settings of a roster are replaced as a whole by
     * updateNotificationConfigurations, never edited row by row.
     */
    @Autowired
    private RosterNotificationConfigurationRepository rosterNotificationConfigurationRepository;

    /**
     * Saves the visit scheduling configuration attached to a roster when the roster is created or
     * updated.
     */
    @Autowired
    private VisitScheduleConfigRepository visitScheduleConfigRepository;

    /**
     * Used only by createLeaveNotification, to find the person's groups and the admin groups of
     * each.
     */
    @Autowired
    private UserGroupService userGroupService;

    /**
     * Used to bump a person's modified date after changes to their leaves or roster links, and to
     * load a live person by id.
     */
    @Autowired
    private PersonService personService;

    /**
     * Supplies the customer's leave types, so the entitlement views can cover types that have no
     * stored entitlement.
     */
    @Autowired
    private CustomerService customerService;

    /**
     * Provides the customer's default task when an overtime notification is built without a task.
     */
    @Autowired
    private SettingsService settingsService;

    /**
     * Queues the plain-text leave and overtime notifications built in this class.
     */
    @Autowired
    private NotificationService notificationService;

    /**
     * Stores roster thumbnails as files named by roster id under the ROSTER_THUMBNAIL directory.
     */
    @Autowired
    private FileDataService fileDataService;

    /**
     * Builds the specification behind getAllRosters. It combines the customer and not-deleted
     * match, an optional join on roster items for one visit job, and an exact match on the
     * creator.
     */
    private Specification<Roster> filterRoster(Customer customer, VisitJob visitJob,
                                               RosterCreator rosterCreator) {
        // Only live rosters of the customer are matched.
        Specification<Roster> specs = (root, query, cb) -> cb.and(
                cb.equal(root.get("customer"), customer),
                cb.isNull(root.get("deletedDate")));

        // Without a visit job no join is added, so rosters that have no items at all can still
        // match.
        if (visitJob != null) {
            specs = specs.and((root, query, cb) -> {
                // The join is an inner join, so a roster with no item for this job is left out of
                // the result.
                Predicate a = cb.equal(root.join("rosterItems").get("job"), visitJob);
                // The join can produce one row per matching roster item, and distinct keeps each
                // roster once.
                query.distinct(true);
                return a;
            });
        }

        // A null creator matches only rosters with no creator. It does not mean "any creator".
        if (rosterCreator == null) {
            specs = specs.and((root, query, cb) -> cb.isNull(root.get("rosterCreator")));
        } else {
            specs = specs.and((root, query, cb) -> cb.equal(root.get("rosterCreator"), rosterCreator));
        }

        return specs;
    }

    /**
     * Records that a person is added to a task on a date, linked to a roster item. The row is
     * saved as given, with no check for an existing row of the same person, task and date.
     */
    @Override
    public AdditionalEmployee addAdditionalEmployee(Customer customer, Task task, Date date, Person person,
                                                    RosterItem rosterItem) {
        AdditionalEmployee additionalEmployee = new AdditionalEmployee();
        additionalEmployee.setCustomer(customer);
        additionalEmployee.setTask(task);
        additionalEmployee.setDate(date);
        additionalEmployee.setAdditionalPerson(person);
        additionalEmployee.setRosterItem(rosterItem);

        return additionalEmployeeRepository.save(additionalEmployee);
    }

    /**
     * Saves a one-off holiday that has no configuration, then adds HOLIDAY exclusions to the
     * leaves that cover its date.
     */
    @Override
    public Holiday addHoliday(Customer customer, Date date, String description) {
        Holiday holiday = new Holiday();
        holiday.setCustomer(customer);
        holiday.setDate(date);
        holiday.setDescription(description);
        // The saved instance is kept so that the returned holiday carries its generated id.
        holiday = holidayRepository.save(holiday);
        // The new holiday is applied to leaves that cover its date, and rejected leaves are left
        // out.
        List<LeaveAndMission> leavesWithinRange = getLeaves(customer, null, null, date, date, false);
        for (LeaveAndMission leave : leavesWithinRange) {
            // The check keeps at most one HOLIDAY exclusion per leave and date, even when two
            // holidays share the same day.
            if (excludedLeaveDayRepository.countByLeaveAndDateAndExcludeType(leave, date, ExcludedLeaveDay.ExcludeType.HOLIDAY) == 0) {
                ExcludedLeaveDay excludedLeaveDay = new ExcludedLeaveDay();
                excludedLeaveDay.setLeave(leave);
                excludedLeaveDay.setDate(date);
                excludedLeaveDay.setExcludeType(ExcludedLeaveDay.ExcludeType.HOLIDAY);
                excludedLeaveDayRepository.save(excludedLeaveDay);
            }
        }
        return holiday;
    }

    /**
     * Finds a leave type by id within the customer and skips types that carry a deleted date.
     * Spring Data gives null when nothing matches.
     */
    @Override
    public CustomerLeaveType getCustomerLeaveType(Customer customer, Long leaveTypeId) {
        return customerLeaveTypeRepository.findByCustomerAndCustomerLeaveTypeIdAndDeletedDateIsNull(customer,
                leaveTypeId);
    }

    /**
     * The entitlement is a plain long with no range check, so zero or negative values are stored
     * as given.
     */
    @Override
    public PersonLeaveEntitlement updateLeaveEntitlement(Customer customer, Person existingPerson,
                                                         CustomerLeaveType existingLeaveType, long entitlement) {
        // The three-argument lookup is used, so the key of the upsert is customer, person and
        // leave type together.
        PersonLeaveEntitlement existingPersonLeaveEntitlement = getLeaveEntitlement(customer, existingPerson, existingLeaveType);
        // This is an upsert per customer, person and leave type. An existing row gets the new
        // entitlement, otherwise a new row is created.
        if (existingPersonLeaveEntitlement != null) {
            existingPersonLeaveEntitlement.setEntitlement(entitlement);
            existingPersonLeaveEntitlement = personLeaveEntitlementRepository.save(existingPersonLeaveEntitlement);
        } else {
            existingPersonLeaveEntitlement = new PersonLeaveEntitlement();
            existingPersonLeaveEntitlement.setCustomer(customer);
            existingPersonLeaveEntitlement.setCustomerLeaveType(existingLeaveType);
            existingPersonLeaveEntitlement.setEntitlement(entitlement);
            existingPersonLeaveEntitlement.setPerson(existingPerson);
            existingPersonLeaveEntitlement = personLeaveEntitlementRepository.save(existingPersonLeaveEntitlement);
        }
        return existingPersonLeaveEntitlement;
    }

    /**
     * This lookup has no person filter, unlike the three-argument overload.
     */
    @Override
    public PersonLeaveEntitlement getLeaveEntitlement(Customer customer, CustomerLeaveType leaveType) {
        return personLeaveEntitlementRepository.findByCustomerAndCustomerLeaveType(customer, leaveType);
    }

    @Override
    public PersonLeaveEntitlement getLeaveEntitlement(Customer customer, Person person, CustomerLeaveType leaveType) {
        return personLeaveEntitlementRepository.findByCustomerAndPersonAndCustomerLeaveType(customer, person, leaveType);
    }

    @Override
    public List<PersonLeaveEntitlement> getLeaveEntitlements(Customer customer, Person person) {
        return personLeaveEntitlementRepository.findByCustomerAndPerson(customer, person);
    }

    @Override
    public List<PersonLeaveEntitlement> getLeaveEntitlements(Customer customer) {
        return personLeaveEntitlementRepository.findByCustomer(customer);
    }

    /**
     * Returns the entitlements of every person in the set in one query, without a customer filter.
     */
    @Override
    public Set<PersonLeaveEntitlement> getLeaveEntitlementsForMembers(Set<Person> groupMembers) {
        return personLeaveEntitlementRepository.findByPeople(groupMembers);
    }

    /**
     * The id is scoped to the customer, so an id from another customer gives no result.
     */
    @Override
    public PersonLeaveEntitlement getLeaveEntitlement(Customer customer, Long id) {
        return personLeaveEntitlementRepository.findByCustomerAndPersonLeaveEntitlementId(customer, id);
    }

    /**
     * The entitlement row is hard-deleted. After that, getPersonLeaveEntitlementViews shows the
     * leave type's default entitlement for that person again.
     */
    @Override
    public void deleteLeaveEntitlement(PersonLeaveEntitlement leaveEntitlement) {
        personLeaveEntitlementRepository.delete(leaveEntitlement);
    }

    /**
     * Creates a leave that carries both the approved dates (startDate, endDate) and the requested
     * dates, bumps the person's modified date, then records HOLIDAY exclusions over the requested
     * range.
     */
    @Override
    public LeaveAndMission addLeave(Customer customer, Person existingPerson, Date startDate, Date endDate,
                                    CustomerLeaveType leaveType, ApprovalStatus approvalStatus,
                                    LeavePolicy leavePolicy, String requestReason, String approveReason, Date requestedStartDate,
                                    Date requestedEndDate) {
        LeaveAndMission leave = new LeaveAndMission();
        leave.setCustomer(customer);
        leave.setPerson(existingPerson);
        leave.setStartDate(startDate);
        leave.setEndDate(endDate);
        leave.setCustomerLeaveType(leaveType);
        leave.setApprovalStatus(approvalStatus);
        leave.setLeavePolicy(leavePolicy);
        leave.setRequestReason(requestReason);
        leave.setApproveReason(approveReason);
        leave.setRequestedStartDate(requestedStartDate);
        leave.setRequestedEndDate(requestedEndDate);
        // The system id is a random 10-character alphanumeric string. Its uniqueness is not
        // checked here.
        leave.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
        LeaveAndMission leaveAndMission = leaveAndMissionRepository.save(leave);
        personService.updateModifiedDate(existingPerson);
        // Holidays are looked up over the requested dates here, while updateLeave uses the
        // approved start and end. The exclusions of a new leave therefore follow the request.
        // getHolidays extends the end to its last second, so a holiday on the last requested day
        // is included.
        List<Holiday> holidaysWithinLeaveRange = getHolidays(customer, leave.getRequestedStartDate(),
                leave.getRequestedEndDate());
        if (!holidaysWithinLeaveRange.isEmpty()) {
            // The dates go into a set, so two holidays on the same date give a single exclusion
            // row.
            Set<Date> excludedDates = holidaysWithinLeaveRange.stream().map(Holiday::getDate).collect(Collectors.toSet());
            // addExcludedLeaveDays first deletes the leave's existing HOLIDAY rows. A brand-new
            // leave has none.
            addExcludedLeaveDays(leave, excludedDates, ExcludedLeaveDay.ExcludeType.HOLIDAY);
        }
        return leaveAndMission;
    }

    /**
     * Announces a pending leave to the admins of each group the person belongs to, plus the
     * customer admin. The dates in the text come from Date's default toString, unlike the
     * YMD_FORMAT used in createLeaveNotificationForUser.
     */
    @Override
    public void createLeaveNotification(Customer customer, LeaveAndMission leave) {
        Person existingPerson = leave.getPerson();

        String plainText = "Reminder for Leave Approvals.\n" +
                "You have pending leave approvals for " + existingPerson.getFirstName() + " " + existingPerson.getLastName()
                + ". \nLeave Period : from " + leave.getRequestedStartDate() + " to "
                + leave.getRequestedEndDate() + " ";

        Set<OAuth2User> oAuth2Users = new HashSet<>();

        // A person in no group reaches only the customer admin.
        Set<UserGroup> membershipGroups = userGroupService.getMembershipGroups(customer, existingPerson);
        if (!membershipGroups.isEmpty()) {
            // Collecting admins in a set means someone who administers several of the person's
            // groups is notified once.
            Set<Person> adminPersons = new HashSet<>();
            for (UserGroup group : membershipGroups) {
                Collection<AdminGroup> adminGroups = userGroupService.getAdminGroupsForGroup(customer, group);
                for (AdminGroup adminGroup : adminGroups) {
                    adminPersons.add(adminGroup.getAdminPerson());
                }
            }

            for (Person ap : adminPersons) {
                // Group admins without a linked user account cannot receive a control-panel
                // notification and are skipped.
                if (ap.getUser() != null) {
                    oAuth2Users.add(ap.getUser());
                }
            }
        }

        // The customer admin is always notified. Because recipients are kept in a set, an admin
        // who is also a group admin gets one notification.
        oAuth2Users.add(customer.getAdmin());

        // Each recipient becomes a control-panel entry of type LEAVE. The false flag is passed
        // unchanged to setControlPanel.
        List<RecipientView> recipientViews = new ArrayList<>();
        for (OAuth2User oAuth2User : oAuth2Users) {
            RecipientView recipientView = new RecipientView();
            recipientView.setControlPanel(oAuth2User.getId(), false, ControlPanelNotification.NotificationType.LEAVE);
            recipientViews.add(recipientView);
        }
        // One message is queued for all recipients. The subject is fixed, and the two null
        // arguments are passed through as they are.
        notificationService.queueAdminEmailNotification("Reminder for Leave Approvals",
                plainText, NotificationMessage.MessageFormat.PLAIN_TEXT, null, null, recipientViews);
    }

    /**
     * Tells the person whose leave changed about its new approval status. The text uses the status
     * enum's name() and always includes the requested period.
     */
    @Override
    public void createLeaveNotificationForUser(LeaveAndMission updatedLeave) {
        OAuth2User user = updatedLeave.getPerson().getUser();
        // People without a linked user account get no notification.
        if (user != null) {
            // The requested dates are formatted with YMD_FORMAT. getApprovalStatus() must not be
            // null here, since name() is called on it.
            String plainText = "Reminder for Leave Approvals/Rejections.\n" +
                    "Your following leave has been " + updatedLeave.getApprovalStatus().name() + " by admin." +
                    "\nRequested Leave Period : from " +
                    DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, updatedLeave.getRequestedStartDate())
                    + " to " + DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, updatedLeave.getRequestedEndDate()) + " ";
            // The approved period is shown only when both approved dates are set.
            if (updatedLeave.getStartDate() != null && updatedLeave.getEndDate() != null) {
                plainText += ("\nApproved Leave Period : from " +
                        DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, updatedLeave.getStartDate())
                        + " to " + DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, updatedLeave.getEndDate()) + " ");
            }

            // The reason line is left out when no approve or reject reason was given.
            if (updatedLeave.getApproveReason() != null) {
                plainText += ("\nApprove/Reject reason : " + updatedLeave.getApproveReason() + " ");
            }


            // The person's own user id is the only recipient, as a LEAVE control-panel entry.
            RecipientView recipientView = new RecipientView();
            recipientView.setControlPanel(user.getId(), false, ControlPanelNotification.NotificationType.LEAVE);

            notificationService.queueAdminEmailNotification("Leave Approvals/Rejections",
                    plainText, NotificationMessage.MessageFormat.PLAIN_TEXT, null, null,
                    Collections.singletonList(recipientView));
        }
    }

    /**
     * Builds a plain-text overtime message for the person and queues it as an OVER_TIME
     * control-panel notification. People without a user account get nothing, and the default task
     * is not looked up for them.
     */
    @Override
    public void createOvertimeApprovalNotificationForUser(Person existingPerson, Task task, Date eventDate, long maxOt, Eventlog.MaxOTStatus maxOtStatus) {
        OAuth2User user = existingPerson.getUser();
        if (user != null) {
            // A null task falls back to the default task of the person's customer, so the shift
            // name and hours are always available.
            if (task == null) {
                task = settingsService.getDefaultTask(existingPerson.getCustomer());
            }
            // Work hours and maxOt are seconds turned into clock text by adding them to midnight,
            // so 30600 seconds shows as 08:30. LocalTime wraps past midnight, so 90000 seconds
            // shows as 01:00. With status NONE the first line says changed; otherwise it uses the
            // status's toString.
            String plainText = "Over Time Approvals.\n" +
                    "Following over time has been " + (maxOtStatus == Eventlog.MaxOTStatus.NONE ? "changed" : maxOtStatus.toString()) + " by admin." +
                    "\ndate : " + DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, eventDate)
                    + "\nShift name : " + task.getName()
                    + "\nShift work hours : " + LocalTime.MIN.plusSeconds(task.getWorkHours()).toString()
                    + "\nApproval status : " + maxOtStatus.toString()
                    + "\nApproved over time hours : " + LocalTime.MIN.plusSeconds(maxOt).toString();

            RecipientView recipientView = new RecipientView();
            recipientView.setControlPanel(user.getId(), false, ControlPanelNotification.NotificationType.OVER_TIME);

            notificationService.queueAdminEmailNotification("Over Time Approvals",
                    plainText, NotificationMessage.MessageFormat.PLAIN_TEXT, null, null,
                    Collections.singletonList(recipientView));
        }
    }

    /**
     * Overwrites every field of the leave, nulls included, saves it, bumps the person's modified
     * date and rebuilds the HOLIDAY exclusions from the approved range. When called through the
     * Spring proxy, the save and the exclusion rewrite share one transaction.
     */
    @Override
    @Transactional
    public LeaveAndMission updateLeave(LeaveAndMission existingLeave, Date startDate, Date endDate,
                                       CustomerLeaveType leaveType, ApprovalStatus approvalStatus, LeavePolicy leavePolicy,
                                       String requestReason, String approveReason, Date requestedStartDate, Date requestedEndDate) {
        existingLeave.setStartDate(startDate);
        existingLeave.setEndDate(endDate);
        existingLeave.setCustomerLeaveType(leaveType);
        existingLeave.setApprovalStatus(approvalStatus);
        existingLeave.setLeavePolicy(leavePolicy);
        existingLeave.setRequestReason(requestReason);
        existingLeave.setApproveReason(approveReason);
        existingLeave.setRequestedStartDate(requestedStartDate);
        existingLeave.setRequestedEndDate(requestedEndDate);
        LeaveAndMission leaveAndMission = leaveAndMissionRepository.save(existingLeave);
        personService.updateModifiedDate(existingLeave.getPerson());
        // Re-running this over the approved range replaces all HOLIDAY exclusions for the leave.
        // If the range holds no holidays, the old ones are left in place, because the replace call
        // is skipped.
        List<Holiday> holidaysWithinLeaveRange = getHolidays(existingLeave.getCustomer(),
                existingLeave.getStartDate(), existingLeave.getEndDate());
        if (!holidaysWithinLeaveRange.isEmpty()) {
            Set<Date> excludedDates = holidaysWithinLeaveRange.stream().map(Holiday::getDate).collect(Collectors.toSet());
            addExcludedLeaveDays(existingLeave, excludedDates, ExcludedLeaveDay.ExcludeType.HOLIDAY);
        }
        return leaveAndMission;
    }

    @Override
    public void addExcludedLeaveDays(LeaveAndMission leave, Set<Date> excludedDates,
                                     ExcludedLeaveDay.ExcludeType excludeType) {
        // This call replaces rather than adds. Every exclusion of this type for the leave is
        // deleted before the given dates are inserted, so an empty set clears them all. Exclusions
        // of other types are untouched.
        excludedLeaveDayRepository.deleteByLeaveAndExcludeType(leave, excludeType);
        // The input is a Set, so no date repeats. Two Date values on the same day but with
        // different times still count as distinct and give two rows.
        for (Date date : excludedDates) {
            ExcludedLeaveDay excludedLeaveDay = new ExcludedLeaveDay();
            excludedLeaveDay.setLeave(leave);
            excludedLeaveDay.setDate(date);
            excludedLeaveDay.setExcludeType(excludeType);
            excludedLeaveDayRepository.save(excludedLeaveDay);
        }
    }

    @Override
    public List<ExcludedLeaveDay> getExcludedLeaveDays(Customer customer) {
        return excludedLeaveDayRepository.findByCustomer(customer);
    }

    @Override
    public List<ExcludedLeaveDay> getExcludedLeaveDaysForPerson(Person person) {
        return excludedLeaveDayRepository.findByPerson(person);
    }

    /**
     * Fetches the excluded days of every person in the set in one query.
     */
    @Override
    public List<ExcludedLeaveDay> getExcludedLeaveDaysForMembers(Set<Person> people) {
        return excludedLeaveDayRepository.findByPeople(people);
    }

    /**
     * Records that replacedByPerson works the task on the date in place of replacedForPerson.
     * There is no check for overlapping or duplicate replacements.
     */
    @Override
    public Replacement addReplacement(Customer customer, Task existingTask, Date date,
                                      Person replacedForPerson, Person replacedByPerson) {
        Replacement replacement = new Replacement();
        replacement.setCustomer(customer);
        replacement.setTask(existingTask);
        replacement.setDate(date);
        replacement.setReplacedForPerson(replacedForPerson);
        replacement.setReplacedByPerson(replacedByPerson);
        return replacementRepository.save(replacement);
    }

    /**
     * Builds a roster from the given values with a random 10-character system id. Its items are
     * created separately through createRosterItem.
     */
    @Override
    public Roster createRoster(String rosterName, String rosterDescription, Customer customer, Date startDate,
                               Date endDate, Integer repetition, RosterType rosterType,
                               RosterCreator rosterCreator, PassGenerationStrategy passGenerationStrategy,
                               RosterType bookingPeriod, Integer bookingPeriodValue, Long bookingStartBefore,
                               Long bookingEndAfter, VisitScheduleConfig visitScheduleConfig) {
        Roster roster = new Roster();
        roster.setRosterName(rosterName);
        roster.setRosterDescription(rosterDescription);
        roster.setCustomer(customer);
        roster.setStartDate(startDate);
        roster.setEndDate(endDate);
        roster.setRepetition(repetition);
        roster.setRosterType(rosterType);
        roster.setRosterCreator(rosterCreator);
        roster.setPassGenerationStrategy(passGenerationStrategy);
        roster.setBookingPeriod(bookingPeriod);
        roster.setBookingPeriodValue(bookingPeriodValue);
        roster.setBookingStartBefore(bookingStartBefore);
        // The bookingEndAfter argument is stored as the roster's booking close-after value.
        roster.setBookingCloseAfter(bookingEndAfter);
        roster.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
        // The value returned by save is ignored. The local instance is what the no-config branch
        // returns and what the config branch saves again.
        rosterRepository.save(roster);

        if (visitScheduleConfig != null) {
            // Clearing the id makes save insert a new row instead of updating the caller's config.
            // The roster is saved once before, so it has an identity, and saved again here to link
            // the config.
            visitScheduleConfig.setId(null);
            visitScheduleConfigRepository.save(visitScheduleConfig);
            roster.setVisitScheduleConfig(visitScheduleConfig);
            return rosterRepository.save(roster);
        } else {
            return roster;
        }
    }

    /**
     * Creates one item per day number. All of them share the task, dates and visit job, and each
     * gets its own system id and its own save. The item's customer is taken from the task, not
     * from the roster. An empty list creates nothing and returns an empty list.
     */
    @Override
    public List<RosterItem> createRosterItem(Roster roster, Task task, List<Integer> dayNumbers, Date startDate,
                                             Date endDate, VisitJob visitJob) {
        List<RosterItem> rosterItems = new ArrayList<>();
        for (Integer dayNumber : dayNumbers) {
            RosterItem rosterItem = new RosterItem();
            rosterItem.setCustomer(task.getCustomer());
            rosterItem.setRoster(roster);
            rosterItem.setTask(task);
            rosterItem.setDayNumber(dayNumber);
            rosterItem.setStartDate(startDate);
            rosterItem.setEndDate(endDate);
            rosterItem.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
            rosterItem.setJob(visitJob);
            // The saved instance replaces the local one, so the returned list holds the persisted
            // items.
            rosterItem = rosterItemRepository.save(rosterItem);
            rosterItems.add(rosterItem);
        }
        return rosterItems;
    }

    @Override
    public void deleteAdditionalEmployee(AdditionalEmployee additionalEmployee) {
        additionalEmployeeRepository.delete(additionalEmployee);
    }

    @Override
    public void deleteAllAdditionalEmployeesForPerson(Person person) {
        List<AdditionalEmployee> additionalEmployees = additionalEmployeeRepository.findAllByAdditionalPerson(
                person);
        // Additional-employee rows for the person are hard-deleted in one batch.
        additionalEmployeeRepository.deleteInBatch(additionalEmployees);
    }

    @Override
    public void deleteAllLeavesForPerson(Person person) {
        // Leaves are soft-deleted one by one. The person's modified date is bumped even when there
        // was nothing to delete.
        List<LeaveAndMission> leavesForPerson = leaveAndMissionRepository.findAllByPersonAndDeletedFalse(person);
        if (!leavesForPerson.isEmpty()) {
            leavesForPerson.forEach(leave -> {
                leave.setDeleted(true);
                leaveAndMissionRepository.save(leave);
            });
        }
        personService.updateModifiedDate(person);
    }

    @Override
    public void deleteAllReplacementsForPerson(Person person) {
        List<Replacement> replacementsForPerson = replacementRepository.findAllByReplacedByPersonOrReplacedForPerson(
                person);
        // Removes replacements where the person is either the replacement or the one replaced.
        replacementRepository.deleteInBatch(replacementsForPerson);
    }

    @Override
    public void deleteHoliday(Holiday existingHoliday) {
        // The holiday is soft-deleted. Its leave exclusions are handled below.
        existingHoliday.setDeleted(true);
        holidayRepository.save(existingHoliday);
        // The holiday is saved as deleted first, so this lookup cannot return it. Exclusions are
        // removed only if no other live holiday remains on the same date.
        Holiday anotherHoliday = holidayRepository.findFirstByCustomerAndDateAndDeletedFalse(
                existingHoliday.getCustomer(), existingHoliday.getDate());
        if (anotherHoliday == null) {
            List<LeaveAndMission> leavesWithinRange = getLeaves(existingHoliday.getCustomer(), null, null,
                    existingHoliday.getDate(), existingHoliday.getDate(), false);
            // For example, with holidays A and B on the same date, deleting A keeps the exclusions
            // because B is still live. Deleting B afterwards removes them.
            for (LeaveAndMission leave : leavesWithinRange) {
                ExcludedLeaveDay excludedLeaveDay = excludedLeaveDayRepository.findByLeaveAndDateAndExcludeType(leave,
                        existingHoliday.getDate(), ExcludedLeaveDay.ExcludeType.HOLIDAY);
                if (excludedLeaveDay != null) {
                    excludedLeaveDayRepository.delete(excludedLeaveDay);
                }
            }
        }
    }

    @Override
    @Transactional
    public HolidayConfiguration updateRecurringHoliday(HolidayConfiguration holidayConfiguration, Customer customer,
                                                       RecurringType recurringType, Integer day, Integer month, String description,
                                                       Date startDate, Date endDate) {
        // A null configuration means a new one, which gets a fresh system id. An existing
        // configuration keeps both its id and its system id.
        if (holidayConfiguration == null) {
            holidayConfiguration = new HolidayConfiguration();
            holidayConfiguration.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
        } else {
            // Holidays generated from the previous settings, and their leave exclusions, are removed
            // before regenerating, so saving the same configuration twice does not duplicate holiday rows.
            deleteHolidayConfiguration(holidayConfiguration);
        }
        holidayConfiguration.setCustomer(customer);
        holidayConfiguration.setRecurringType(recurringType);
        holidayConfiguration.setDay(day);
        holidayConfiguration.setMonth(month);
        holidayConfiguration.setDescription(description);
        holidayConfiguration.setDeleted(false);
        holidayConfiguration.setStartDate(startDate);
        holidayConfiguration.setEndDate(endDate);
        holidayConfiguration.setDeleted(false);
        // The configuration is saved before generation, so each generated holiday references a
        // persisted configuration.
        holidayConfiguration = holidayConfigurationRepository.save(holidayConfiguration);
        // This is a call on this, not through the Spring proxy, so the @Async and @Transactional
        // on the target do not apply. The holidays are generated synchronously inside this
        // method's transaction. A null start or end falls back to the earliest or latest date in
        // the cloud date table.
        createHolidaysForHolidayConfiguration(holidayConfiguration,
                startDate != null ? startDate : cloudDateTableRepository.findFirstByOrderByCloudDateAsc().getCloudDate(),
                endDate != null ? endDate : cloudDateTableRepository.findFirstByOrderByCloudDateDesc().getCloudDate());
        return holidayConfiguration;
    }

    /**
     * Walks every calendar day from start to end and collects a holiday for each day that matches
     * the recurrence. It saves them in one batch, then adds HOLIDAY exclusions to the leaves that
     * cover each date.
     */
    @Override
    @Async
    @Transactional
    public void createHolidaysForHolidayConfiguration(HolidayConfiguration holidayConfiguration,
                                                      Date startDate, Date endDate) {
        // The java.sql.Date round trip takes the calendar day in the JVM default time zone.
        // Time-of-day in the inputs is dropped.
        LocalDate start = new java.sql.Date(startDate.getTime()).toLocalDate();
        LocalDate end = new java.sql.Date(endDate.getTime()).toLocalDate();
        // A recurring type other than the three handled below leaves this list empty, and nothing
        // is saved.
        List<Holiday> holidays = new ArrayList<>();
        RecurringType recurringType = holidayConfiguration.getRecurringType();
        if (recurringType == RecurringType.WEEKLY) {
            // Both start and end are included. In the weekly case
            // getDay() is compared with the ISO weekday, where 1 is Monday and 7 is Sunday.
            for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
                // For example, day 5 matches every Friday in the range, since Friday is 5 in ISO
                // numbering.
                if (date.getDayOfWeek().getValue() == holidayConfiguration.getDay()) {
                    Holiday holiday = new Holiday();
                    holiday.setCustomer(holidayConfiguration.getCustomer());
                    holiday.setDate(java.sql.Date.valueOf(date));
                    holiday.setDescription(holidayConfiguration.getDescription());
                    holiday.setHolidayConfiguration(holidayConfiguration);
                    holiday.setDeleted(false);
                    holidays.add(holiday);
                }
            }
        } else if (recurringType == RecurringType.MONTHLY) {
            // For example, day 15 over January through March produces three holidays, one on the
            // 15th of each month.
            for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
                // A day-of-month of 31 matches only months that have 31 days. A value outside
                // 1..31 never matches, and no holidays are produced.
                if (date.getDayOfMonth() == holidayConfiguration.getDay()) {
                    Holiday holiday = new Holiday();
                    holiday.setCustomer(holidayConfiguration.getCustomer());
                    holiday.setDate(java.sql.Date.valueOf(date));
                    holiday.setDescription(holidayConfiguration.getDescription());
                    holiday.setHolidayConfiguration(holidayConfiguration);
                    holiday.setDeleted(false);
                    holidays.add(holiday);
                }
            }
        } else if (recurringType == RecurringType.YEARLY) {
            // For example, month 12 and day 25 over a two-year range produce two holidays.
            for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
                // getMonth is compared with month numbers 1..12. Day 29 with month 2 produces a
                // holiday only in leap years.
                if ((date.getMonth().getValue() == holidayConfiguration.getMonth())
                        && (date.getDayOfMonth() == holidayConfiguration.getDay())) {
                    Holiday holiday = new Holiday();
                    holiday.setCustomer(holidayConfiguration.getCustomer());
                    holiday.setDate(java.sql.Date.valueOf(date));
                    holiday.setDescription(holidayConfiguration.getDescription());
                    holiday.setHolidayConfiguration(holidayConfiguration);
                    holiday.setDeleted(false);
                    holidays.add(holiday);
                }
            }
        }
        // Each saved holiday is applied to the leaves covering its date. The count check avoids a
        // second HOLIDAY exclusion when another holiday already excluded that day.
        if (!holidays.isEmpty()) {
            // saveAll returns the persisted holidays. Their dates then drive the leave lookups
            // below.
            holidays = holidayRepository.saveAll(holidays);
            for (Holiday h : holidays) {
                // The false argument leaves rejected leaves out, so they never get holiday
                // exclusions.
                List<LeaveAndMission> leavesWithinRange = getLeaves(h.getCustomer(), null, null, h.getDate(), h.getDate(), false);
                for (LeaveAndMission leave : leavesWithinRange) {
                    if (excludedLeaveDayRepository.countByLeaveAndDateAndExcludeType(leave, h.getDate(), ExcludedLeaveDay.ExcludeType.HOLIDAY) == 0) {
                        ExcludedLeaveDay excludedLeaveDay = new ExcludedLeaveDay();
                        excludedLeaveDay.setLeave(leave);
                        excludedLeaveDay.setDate(h.getDate());
                        excludedLeaveDay.setExcludeType(ExcludedLeaveDay.ExcludeType.HOLIDAY);
                        excludedLeaveDayRepository.save(excludedLeaveDay);
                    }
                }
            }
        }
    }

    /**
     * Lists only the configurations not flagged deleted.
     */
    @Override
    public List<HolidayConfiguration> getHolidayConfigurations(Customer customer) {
        return holidayConfigurationRepository.findByCustomerAndDeletedFalse(customer);
    }

    @Override
    public HolidayConfiguration getRecurringHoliday(Customer customer, Long holidayConfigurationId) {
        return holidayConfigurationRepository.findByCustomerAndHolidayConfigurationIdAndDeletedFalse(
                customer, holidayConfigurationId);
    }

    /**
     * Unlike the id lookup, this one has no deleted filter, so a deleted configuration can be
     * returned.
     */
    @Override
    public HolidayConfiguration getRecurringHoliday(Customer customer, String systemId) {
        return holidayConfigurationRepository.findByCustomerAndSystemId(customer, systemId);
    }

    @Override
    public boolean hasHolidayConfiguration(Customer customer, RecurringType recurringType, Integer day,
                                           Integer month, Date startDate, Date endDate) {
        // With both dates null, the overlap check ignores date ranges. Otherwise the given range
        // also takes part in the match.
        if (startDate == null && endDate == null) {
            return holidayConfigurationRepository.countByCustomerAndRecurringTypeAndDayAndMonthAndDeletedFalse(customer,
                    recurringType, day, month) > 0;
        } else {
            return holidayConfigurationRepository.countByCustomerAndRecurringTypeAndDayAndMonthAndDeletedFalse(customer,
                    recurringType, day, month, startDate, endDate) > 0;
        }
    }

    /**
     * Removes a configuration's holidays and the leave exclusions that only they justify, then
     * flags the configuration deleted. updateRecurringHoliday calls it before regenerating.
     */
    @Override
    public void deleteHolidayConfiguration(HolidayConfiguration holidayConfiguration) {
        List<Holiday> existingHolidays = holidayRepository.findAllByCustomerAndHolidayConfiguration(holidayConfiguration.getCustomer(),
                holidayConfiguration);
        for (Holiday holiday : existingHolidays) {
            // If this holiday is still live, it is counted here too. A size of 0 or 1 therefore
            // means no other live holiday shares the date, and the exclusions can go. With a
            // configured holiday and a one-off holiday on the same day the size is 2, and the
            // exclusions stay.
            List<Holiday> holidays = holidayRepository.findByCustomerAndDateAndDeletedFalse(
                    holiday.getCustomer(), holiday.getDate());
            if (holidays.size() <= 1) {
                List<LeaveAndMission> leavesWithinRange = getLeaves(holiday.getCustomer(), null, null,
                        holiday.getDate(), holiday.getDate(), false);
                for (LeaveAndMission leave : leavesWithinRange) {
                    ExcludedLeaveDay excludedLeaveDay = excludedLeaveDayRepository.findByLeaveAndDateAndExcludeType(leave,
                            holiday.getDate(), ExcludedLeaveDay.ExcludeType.HOLIDAY);
                    if (excludedLeaveDay != null) {
                        excludedLeaveDayRepository.delete(excludedLeaveDay);
                    }
                }
            }
        }

        // This runs after the exclusion cleanup above, because that cleanup relies on these
        // holidays still being present.
        holidayRepository.deleteAllByCustomerAndHolidayConfiguration(holidayConfiguration.getCustomer(),
                holidayConfiguration);

        // The configuration itself is only flagged deleted and saved, while its holiday rows were
        // removed outright just above.
        holidayConfiguration.setDeleted(true);
        holidayConfigurationRepository.save(holidayConfiguration);
    }

    @Override
    @Transactional
    public void deleteLeave(LeaveAndMission existingLeave) {
        // The leave is soft-deleted, but its excluded days are hard-deleted and the person's
        // modified date is bumped.
        existingLeave.setDeleted(true);
        leaveAndMissionRepository.save(existingLeave);
        excludedLeaveDayRepository.deleteAllByLeave(existingLeave);
        personService.updateModifiedDate(existingLeave.getPerson());
    }

    @Override
    public void deleteReplacement(Replacement replacement) {
        replacementRepository.delete(replacement);
    }

    /**
     * The item lookup filters on the roster alone, so items that already carry a deleted date are
     * passed to deleteRosterItems again and get the new timestamp.
     */
    @Override
    public void deleteRoster(Roster roster) {
        deleteRosterItems(rosterItemRepository.findByRoster(roster));
        // Items are soft-deleted first. The roster's end date is set to the deletion time, so it
        // ends when it is deleted.
        roster.setDeletedDate(new Date());
        roster.setEndDate(roster.getDeletedDate());
        rosterRepository.save(roster);
    }

    /**
     * Only people assigned directly to an item have their modified date bumped. People reached
     * only through an assigned group are not bumped. An empty list saves nothing.
     */
    @Override
    public void deleteRosterItems(List<RosterItem> rosterItems) {
        // One timestamp is shared by every item deleted in this call.
        Date endDate = new Date();
        if (!rosterItems.isEmpty()) {
            for (RosterItem rosterItem : rosterItems) {
                // The person-group links are hard-deleted and the collection is cleared, while the
                // item itself is only soft-deleted through deletedDate.
                Set<Person> people = getAssignedUsersForRosterItem(rosterItem);
                rosterItemPersonGroupRepository.deleteByRosterItem(rosterItem);
                rosterItem.setPeopleGroups(null);
                rosterItem.setDeletedDate(endDate);
                for (Person person : people) {
                    personService.updateModifiedDate(person);
                }
            }
            // One saveAll stores the deleted dates and cleared group collections of every item.
            rosterItemRepository.saveAll(rosterItems);
        }
    }

    @Override
    @Transactional
    public void deleteTask(Task task) {
        // Only the task's live roster items are ended, and then the task is soft-deleted.
        deleteRosterItems(rosterItemRepository.findByCustomerAndTaskAndDeletedDateIsNull(task.getCustomer(), task));
        task.setDeleted(true);
        taskRepository.save(task);
    }

    /**
     * Matches live tasks whose name and description contain the given strings, ignoring case, and
     * wraps Spring's page into PageData.
     */
    @Override
    public PageData<Task> findByNameAndDescription(Customer customer, String name, String description,
                                                   PageRequest pagerequest) {
        Page<Task> tasks = taskRepository.findByCustomerAndIsDeletedAndNameContainingAndDescriptionContainingAllIgnoreCase(
                customer, false, name, description, pagerequest);
        // PageData gets the content, the zero-based page number, the page size and the total page
        // count.
        return new PageData<>(tasks.getContent(), tasks.getNumber(), tasks.getSize(), tasks.getTotalPages());
    }

    @Override
    public AdditionalEmployee getAdditionalEmployee(Long additionalEmployeeId) {
        return additionalEmployeeRepository.findById(additionalEmployeeId).orElse(null);
    }

    @Override
    public List<AdditionalEmployee> getAdditionalEmployees(Customer customer, Date start, Date end) {
        // 24 * 60 * 60 - 1 = 86399 seconds moves end from the start of its day to the day's last
        // second, so the whole end day is included. The same bound is used by the other range
        // lookups in this class.
        return additionalEmployeeRepository.findByCustomerAndDateBetween(customer, start, DateUtils.addSeconds(end, 24 * 60 * 60 - 1));
    }

    @Override
    public List<AdditionalEmployee> getAdditionalEmployeesForPerson(Customer customer, Person person,
                                                                    Date date) {
        // This is a window from one day before to one day after date, not just date's own calendar
        // day.
        return additionalEmployeeRepository.findByCustomerAndAdditionalPersonAndDateBetween(customer, person,
                DateUtils.addDays(date, -1), DateUtils.addDays(date, 1));
    }

    /**
     * Uses the same whole-end-day bound as getAdditionalEmployees, with an added person filter.
     */
    @Override
    public List<AdditionalEmployee> getAdditionalEmployeesForPerson(Customer customer, Person person,
                                                                    Date start, Date end) {
        return additionalEmployeeRepository.findByCustomerAndAdditionalPersonAndDateBetween(customer, person, start,
                DateUtils.addSeconds(end, 24 * 60 * 60 - 1));
    }

    /**
     * Memberships count as active while their end date is null.
     */
    @Override
    public List<UserGroupMembership> getAllActiveMemberships(Customer customer) {
        return userGroupMembershipRepository.findByCustomerAndEndDateIsNull(customer);
    }

    @Override
    public List<RosterItem> getAllRosterItems(Customer customer, RosterCreator rosterCreator) {
        // Any creator other than VISIT_JOB, null included, selects employee roster items.
        if (RosterCreator.VISIT_JOB != rosterCreator) {
            return rosterItemRepository.findEmployeeRosterItems(customer);
        } else {
            return rosterItemRepository.findVisitorRosterItems(customer);
        }
    }

    /**
     * Collects the roster's items relevant to the person or group for the cycle that contains
     * date. A null date passes null cycle bounds to the filter.
     */
    @Override
    public List<RosterItem> getAllRosterItems(Customer customer, UserGroup userGroup, Person person,
                                              Task task, Roster roster, VisitJob job, Date date) {
        Set<RosterItem> rosterItems = new HashSet<>();

        // Dates before the roster start have no cycle. Returning early here also keeps the cycle
        // arithmetic below away from negative day differences.
        if (date != null && date.before(roster.getStartDate())) {
            return new ArrayList<>(rosterItems);
        }

        // This finds the start of the repetition cycle that contains date. With repetition 2 the
        // cycle is 14 days, so a date 30 days after the roster start gives 30 / 14 = 2 whole
        // cycles. That puts iterationStartDate at start+28 and iterationEndDate at start+41.
        // Integer division does the flooring, and a repetition of 0 throws ArithmeticException.
        Date iterationStartDate = date == null ? null : DateUtil.addDays(roster.getStartDate(), 7 * roster.getRepetition()
                * (DateUtil.getDaysDifference(roster.getStartDate(), date) / (7 * roster.getRepetition())));
        // The end is the last day of the same cycle. With repetition 1, a cycle starting on day 0
        // ends on day 6.
        Date iterationEndDate = date == null ? null : DateUtil.addDays(iterationStartDate, 7 * roster.getRepetition() - 1);

        // The three queries cover items assigned to the person, items matched by the flag passed
        // as true, and items matched through the fourth argument. Collecting them in a HashSet
        // merges items that more than one query returns.
        rosterItems.addAll(rosterItemRepository.findAll(RosterItemSpecs.filter(customer, null, userGroup, null,
                person, task, roster, false, job, iterationStartDate, iterationEndDate)));
        rosterItems.addAll(rosterItemRepository.findAll(RosterItemSpecs.filter(customer, null, userGroup, null,
                null, task, roster, true, job, iterationStartDate, iterationEndDate)));
        rosterItems.addAll(rosterItemRepository.findAll(RosterItemSpecs.filter(customer, null, userGroup, person,
                null, task, roster, false, job, iterationStartDate, iterationEndDate)));

        return new ArrayList<>(rosterItems);
    }

    /**
     * Uses the same cycle lookup as the overload above, with the customer taken from the group.
     * The group is passed as the second filter argument in the first query and as the third
     * argument in the second query.
     */
    @Override
    public List<RosterItem> getAllRosterItems(UserGroup userGroupAndUser, Task task, Roster roster,
                                              VisitJob job, Date date) {
        Set<RosterItem> rosterItems = new HashSet<>();


        if (date != null && date.before(roster.getStartDate())) {
            return new ArrayList<>(rosterItems);
        }

        // Same cycle arithmetic as the overload above, and a repetition of 0 throws here as well.
        Date iterationStartDate = date == null ? null : DateUtil.addDays(roster.getStartDate(), 7 * roster.getRepetition()
                * (DateUtil.getDaysDifference(roster.getStartDate(), date) / (7 * roster.getRepetition())));
        Date iterationEndDate = date == null ? null : DateUtil.addDays(iterationStartDate, 7 * roster.getRepetition() - 1);

        rosterItems.addAll(rosterItemRepository.findAll(RosterItemSpecs.filter(userGroupAndUser.getCustomer(),
                userGroupAndUser, null, null, null, task, roster, false, job,
                iterationStartDate, iterationEndDate)));
        rosterItems.addAll(rosterItemRepository.findAll(RosterItemSpecs.filter(userGroupAndUser.getCustomer(),
                null, userGroupAndUser, null, null, task, roster, false, job,
                iterationStartDate, iterationEndDate)));

        return new ArrayList<>(rosterItems);
    }

    /**
     * Same three-way merge as the seven-argument overload, but without group or job filters. The
     * date must not be null, because it is used without a null check.
     */
    @Override
    public List<RosterItem> getAllRosterItemsOfPerson(Customer customer, Person person, Task task,
                                                      Roster roster, Date date) {
        Set<RosterItem> rosterItems = new HashSet<>();

        if (date.before(roster.getStartDate())) {
            return new ArrayList<>(rosterItems);
        }

        Date iterationStartDate = DateUtil.addDays(roster.getStartDate(), 7 * roster.getRepetition()
                * (DateUtil.getDaysDifference(roster.getStartDate(), date) / (7 * roster.getRepetition())));
        Date iterationEndDate = DateUtil.addDays(iterationStartDate, 7 * roster.getRepetition() - 1);

        rosterItems.addAll(rosterItemRepository.findAll(RosterItemSpecs.filter(customer, null, null, null, person,
                task, roster, false, null, iterationStartDate, iterationEndDate)));
        rosterItems.addAll(rosterItemRepository.findAll(RosterItemSpecs.filter(customer, null, null, person,
                null, task, roster, false, null, iterationStartDate, iterationEndDate)));
        rosterItems.addAll(rosterItemRepository.findAll(RosterItemSpecs.filter(customer, null, null, null, null,
                task, roster, true, null, iterationStartDate, iterationEndDate)));
        return new ArrayList<>(rosterItems);
    }

    /**
     * The HashSet drops any item the specification query returns more than once before the list is
     * built.
     */
    @Override
    public List<RosterItem> getAllRosterItemsOfEmployee(Customer customer, Person person) {
        Set<RosterItem> rosterItems = new HashSet<>(rosterItemRepository.findAll(RosterItemSpecs.employeeRosterItemFilter(customer,
                person)));
        return new ArrayList<>(rosterItems);
    }

    /**
     * Passes no job and a null creator. Per filterRoster, this matches only rosters that have no
     * creator.
     */
    @Override
    public PageData<Roster> getAllRosters(Customer customer, PageRequest pageRequest) {
        return getAllRosters(customer, null, null, pageRequest);
    }

    @Override
    public PageData<Roster> getAllRosters(Customer customer, VisitJob job, RosterCreator rosterCreator,
                                          PageRequest pageRequest) {
        Page<Roster> rosters = rosterRepository.findAll(
                filterRoster(customer, job, rosterCreator), pageRequest);
        return new PageData<>(rosters.getContent(), rosters.getNumber(), rosters.getSize(), rosters.getTotalPages());
    }

    /**
     * The file name is the roster id, so the roster must already be saved before a thumbnail can
     * be read or written.
     */
    @Override
    public byte[] getRosterThumbnail(Roster roster) {
        return fileDataService.getFile(roster.getCustomer(), FileDataDirectory.ROSTER_THUMBNAIL,
                roster.getRosterId().toString());
    }

    /**
     * A null image deletes the stored thumbnail. Any other array overwrites it.
     */
    @Override
    public void updateRosterThumbnail(Roster roster, byte[] image) {
        if (image != null) {
            fileDataService.saveFile(roster.getCustomer(), FileDataDirectory.ROSTER_THUMBNAIL,
                    roster.getRosterId().toString(), image);
        } else {
            fileDataService.deleteFile(roster.getCustomer(), FileDataDirectory.ROSTER_THUMBNAIL,
                    roster.getRosterId().toString());
        }
    }

    @Override
    public CustomData updateCustomData(Roster roster, String data) {
        CustomData rosterData = roster.getCustomData();
        // The custom data row is created on first use with the roster type. Later calls overwrite
        // its JSON.
        if (rosterData == null) {
            rosterData = new CustomData();
            rosterData.setCustomDataType(CustomDataType.ROSTER_CUSTOM_DATA);
        }
        rosterData.setJson(data);
        rosterData = customDataRepository.save(rosterData);
        roster.setCustomData(rosterData);
        // The roster is saved as well, so its link to a newly created custom data row is stored.
        rosterRepository.save(roster);
        return rosterData;
    }

    @Override
    public List<Task> getAllTasksForCustomer(Customer customer) {
        return taskRepository.findByCustomerAndIsDeleted(customer, false);
    }

    /**
     * Found by id alone, with no customer or deleted check. Gives null when absent.
     */
    @Override
    public Holiday getHoliday(long holidayId) {
        return holidayRepository.findById(holidayId).orElse(null);
    }

    @Override
    public Holiday getHoliday(Customer customer, Date date, String description) {
        return holidayRepository.findFirstByCustomerAndDateAndDescriptionAndDeletedFalse(customer, date, description);
    }

    @Override
    public List<Holiday> getHolidays(Customer customer) {
        return holidayRepository.findByCustomerAndDeletedFalse(customer);
    }

    /**
     * The 86399-second bound includes the whole end day. addLeave and updateLeave use this
     * overload, so a holiday on a leave's last day counts.
     */
    @Override
    public List<Holiday> getHolidays(Customer customer, Date start, Date end) {
        return holidayRepository.findByCustomerAndDateBetweenAndDeletedFalse(customer, start,
                DateUtils.addSeconds(end, 24 * 60 * 60 - 1));
    }

    @Override
    public Set<Holiday> getHolidaysAfter(Date updateAfter, Customer customer) {
        return holidayRepository.findByCustomerAndModifiedAtAfter(customer, updateAfter);
    }

    @Override
    public Date getLastUpdatedDateForRosterItems(Customer customer) {
        Date updatedDate = rosterItemRepository.findLastModifiedRecord(customer);
        // Epoch 0 stands for "never modified", so a later "modified after" query returns every
        // record.
        return updatedDate == null ? new Date(0) : updatedDate;
    }

    /**
     * Same epoch-0 fallback as for roster items.
     */
    @Override
    public Date getLastUpdatedDateForRosters(Customer customer) {
        Date roster = rosterRepository.findLastModifiedRecord(customer);
        return roster == null ? new Date(0) : roster;
    }

    @Override
    public Date getLastUpdatedDateForTasks(Customer customer) {
        Date modifiedTasks = taskRepository.findLastUpdatedTime(customer);
        return modifiedTasks == null ? new Date(0) : modifiedTasks;
    }

    /**
     * Looked up by id alone, with no customer or deleted check.
     */
    @Override
    public LeaveAndMission getLeave(Long leaveId) {
        return leaveAndMissionRepository.findById(leaveId).orElse(null);
    }

    /**
     * Because addLeave draws system ids at random, this takes the first match within the customer.
     */
    @Override
    public LeaveAndMission getLeave(Customer customer, String systemId) {
        return leaveAndMissionRepository.findFirstBySystemIdAndCustomer(systemId, customer);
    }

    /**
     * Returns every leave of the customer not flagged deleted, with no date or approval filter.
     */
    @Override
    public List<LeaveAndMission> getLeaves(Customer customer) {
        return leaveAndMissionRepository.findByCustomerAndDeletedFalse(customer);
    }

    @Override
    public List<LeaveAndMission> getLeaves(Customer customer, Date start, Date end, boolean includeRejected) {
        return getLeaves(customer, null, null, start, end, includeRejected);
    }

    /**
     * The customer is taken from the group, and the group narrows the leaves to its members.
     */
    @Override
    public List<LeaveAndMission> getLeaves(UserGroup userGroup, Date start, Date end, boolean includeRejected) {
        return getLeaves(userGroup.getCustomer(), null, userGroup, start, end, includeRejected);
    }

    /**
     * The central leave query behind most leave lookups here. It filters on the approved start and
     * end and leaves the two requested-date arguments null.
     */
    @Override
    public List<LeaveAndMission> getLeaves(Customer customer, Person existingPerson, UserGroup existingGroup,
                                           Date start, Date end, boolean includeRejected) {
        return leaveAndMissionRepository.findAll(LeaveAndMissionSpecs.filter(customer, existingPerson, existingGroup,
                start, end, null, null, includeRejected));
    }

    /**
     * Mirrors the method above, but filters on the requested dates and leaves the approved-date
     * arguments null.
     */
    @Override
    public List<LeaveAndMission> getRequestedLeaves(Customer customer, Person existingPerson, UserGroup existingGroup,
                                                    Date requestedStart, Date requestedEnd, boolean includeRejected) {
        return leaveAndMissionRepository.findAll(LeaveAndMissionSpecs.filter(customer, existingPerson, existingGroup,
                null, null, requestedStart, requestedEnd, includeRejected));
    }

    @Override
    public Set<LeaveAndMission> getLeavesAfter(Date updateAfter, Customer customer, Set<Person> people) {
        return leaveAndMissionRepository.findByCustomerAndPeopleAndModifiedAtAfter(customer, updateAfter, people);
    }

    @Override
    public Set<LeaveAndMission> getLeavesForMembers(Set<Person> groupMembers) {
        return leaveAndMissionRepository.findByPeople(groupMembers);
    }

    @Override
    @Transactional
    public List<LeaveAndMission> getLeavesForPerson(Customer customer, Person person, Date start, Date end,
                                                    boolean includeRejected) {
        return getLeaves(customer, person, null, start, end, includeRejected);
    }

    /**
     * The start of today is passed, so the time of day of the call does not change the result.
     */
    @Override
    public List<LeaveAndMission> getValidLeavesForPerson(Person person) {
        return leaveAndMissionRepository.findFutureValidLeaves(person, DateUtil.getZeroDay(new Date()));
    }

    @Override
    public List<LeaveAndMission> getRequestedLeavesForPerson(Customer customer, Person person,
                                                             Date requestedStart, Date requestedEnd,
                                                             boolean includeRejected) {
        // Both branches take the same extended end bound. Only the handling of rejected leaves
        // differs.
        return includeRejected
                ? leaveAndMissionRepository.findByCustomerAndPersonAndRequestedDate(
                customer, person, requestedStart, DateUtils.addSeconds(requestedEnd, 24 * 60 * 60 - 1))
                : leaveAndMissionRepository.findByCustomerAndPersonAndRequestedDateAndApprovalStatusIsNotRejected(
                customer, person, requestedStart, DateUtils.addSeconds(requestedEnd, 24 * 60 * 60 - 1));
    }

    @Override
    public List<LeaveAndMission> getLeavesForPerson(Person person) {
        return leaveAndMissionRepository.findAllByPersonAndDeletedFalse(person);
    }

    /**
     * Sums the actual leave days of the person's leaves of this type. For example, two approved
     * leaves with 3 and 2 actual days give 5. No leaves gives 0.
     */
    @Override
    public Long getNoOfLeavesForPersonAndLeaveType(Person person, CustomerLeaveType customerLeaveType) {
        long leaveDays = 0;
        List<LeaveAndMission> leavesForPerson = leaveAndMissionRepository.findByPerson(person, customerLeaveType);
        if (!leavesForPerson.isEmpty()) {
            for (LeaveAndMission leave : leavesForPerson) {
                // Only leaves with both approved dates set are counted. Pending requests that only
                // have requested dates add nothing.
                if (leave.getStartDate() != null && leave.getEndDate() != null) {
                    leaveDays += leave.getActualLeaveDays().size();
                }
            }
        }
        return leaveDays;
    }

    @Override
    public List<PersonLeaveEntitlementView> getPersonLeaveEntitlementViews(Customer customer, Person person) {
        // The defaults for missing leave types are appended to this list, so stored and default
        // entitlements end up together.
        List<PersonLeaveEntitlement> personLeaveEntitlements = getLeaveEntitlements(customer, person);
        Map<String, CustomerLeaveType> existingLeaveTypes = new HashMap<>();
        if (!personLeaveEntitlements.isEmpty()) {
            // Collectors.toMap throws IllegalStateException if two of the person's entitlements
            // share a leave type name. The map is used only to find which leave types have no
            // stored entitlement.
            existingLeaveTypes = personLeaveEntitlements.stream().map(PersonLeaveEntitlement::getCustomerLeaveType)
                    .collect(Collectors.toMap(CustomerLeaveType::getLeaveType, Function.identity()));
        }
        List<CustomerLeaveType> customerLeaveTypes = customerService.getCustomerLeaveTypes(customer, true);
        // Leave types without a stored entitlement get an unsaved placeholder carrying the type's
        // default entitlement. The view shows defaults, but nothing is persisted.
        for (CustomerLeaveType customerLeaveType : customerLeaveTypes) {
            if (!existingLeaveTypes.containsKey(customerLeaveType.getLeaveType())) {
                PersonLeaveEntitlement leaveEntitlement = new PersonLeaveEntitlement();
                leaveEntitlement.setCustomer(customer);
                leaveEntitlement.setPerson(person);
                leaveEntitlement.setCustomerLeaveType(customerLeaveType);
                leaveEntitlement.setEntitlement(customerLeaveType.getEntitlement());
                personLeaveEntitlements.add(leaveEntitlement);
            }
        }

        List<PersonLeaveEntitlementView> personLeaveEntitlementViews = new ArrayList<>();
        for (PersonLeaveEntitlement personLeaveEntitlement : personLeaveEntitlements) {
            // Each view also carries the days already taken for that type. These are counted per
            // entry, with one query each.
            PersonLeaveEntitlementView personLeaveEntitlementView = new PersonLeaveEntitlementView(
                    personLeaveEntitlement.getPerson(), personLeaveEntitlement.getCustomerLeaveType(),
                    personLeaveEntitlement.getEntitlement(), getNoOfLeavesForPersonAndLeaveType(personLeaveEntitlement.getPerson(),
                    personLeaveEntitlement.getCustomerLeaveType()));
            personLeaveEntitlementViews.add(personLeaveEntitlementView);
        }

        return personLeaveEntitlementViews;
    }

    /**
     * Ignores deleted tasks, unlike getTaskBySystemId.
     */
    @Override
    public Task getNotDeletedTaskBySystemId(Customer customer, String systemId) {
        return taskRepository.findBySystemIdAndCustomerAndIsDeleted(systemId, customer, false);
    }

    @Override
    public Replacement getReplacement(Long replacementId) {
        return replacementRepository.findById(replacementId).orElse(null);
    }

    @Override
    public List<Replacement> getReplacements(Customer customer, Date start, Date end) {
        return replacementRepository.findByCustomerAndDateBetween(customer, start, DateUtils.addSeconds(end, 24 * 60 * 60 - 1));
    }

    /**
     * Covers the day before through the day after date, and filters only on the replacing person.
     */
    @Override
    public List<Replacement> getReplacementsForPerson(Customer customer, Person person, Date date) {
        return replacementRepository.findByCustomerAndReplacedByPersonAndDateBetween(customer, person,
                DateUtils.addDays(date, -1), DateUtils.addDays(date, 1));
    }

    @Override
    public List<Replacement> getReplacementsForPerson(Customer customer, Person person, Date start,
                                                      Date end) {
        return replacementRepository.findByCustomerAndPersonAndDate(customer, person, start,
                DateUtils.addSeconds(end, 24 * 60 * 60 - 1));
    }

    @Override
    public List<Replacement> getReplacementsForReplacedForPerson(Customer customer, Person replacedForPerson, Date date) {
        Date start = DateUtil.getZeroDay(date);
        // The range runs from the start of the day through 86399 seconds later, which is the day's
        // last second.
        Date end = DateUtil.addTime(start, ((24 * 60 * 60) - 1));
        // Unlike the person overloads above, this one filters on the replaced person over a single
        // calendar day.
        return replacementRepository.findByCustomerAndReplacedForPersonAndDateBetween(customer,
                replacedForPerson, start, end);
    }

    @Override
    public Roster getRoster(Long rosterId, Customer customer) {
        return rosterRepository.findByRosterIdAndCustomerAndDeletedDateIsNull(rosterId, customer);
    }

    /**
     * Returns the first live roster with that name, because createRoster does not enforce unique
     * names.
     */
    @Override
    public Roster getRoster(String rosterName, Customer customer) {
        return rosterRepository.findFirstByRosterNameAndCustomerAndDeletedDateIsNull(rosterName, customer);
    }

    /**
     * No deleted filter is applied, so ended items are found too.
     */
    @Override
    public RosterItem getRosterItem(Long rosterItemId, Customer customer) {
        return rosterItemRepository.findByRosterItemIdAndCustomer(rosterItemId, customer);
    }

    @Override
    public RosterItem getRosterItem(Roster existingRoster, Task existingTask, Integer dayNumber) {
        return rosterItemPersonGroupRepository.findByRosterAndTaskAndDayNumberAndDeletedDateIsNull(existingRoster,
                existingTask, dayNumber);
    }

    /**
     * Matches a live item of the roster and task on that day number that is assigned directly to
     * the person, within the roster's customer.
     */
    @Override
    public RosterItem getRosterItem(Roster roster, Task task, Person person, int dayNumber) {
        return rosterItemPersonGroupRepository.findByRosterAndTaskAndAssignedUserAndDayNumberAndDeletedDateIsNull(roster,
                task, person, dayNumber, roster.getCustomer());
    }

    @Override
    public RosterItem getRosterItem(Roster roster, Task task, UserGroup group, int dayNumber) {
        return rosterItemPersonGroupRepository.findByRosterAndTaskAndAssignedGroupAndDayNumberAndDeletedDateIsNull(roster,
                task, group, dayNumber, roster.getCustomer());
    }

    @Override
    public List<RosterItem> getRosterItemsForUser(Person person) {
        return rosterItemPersonGroupRepository.findByPerson(person);
    }

    @Override
    public Set<Roster> getRostersAfter(Date updateAfter, Customer customer) {
        return rosterRepository.findByCustomerAndModifiedAtAfter(customer, updateAfter);
    }

    /**
     * Both getTask overloads run the same query. They differ only in argument order and in boxing
     * of the id.
     */
    @Override
    public Task getTask(Customer customer, long taskId) {
        return taskRepository.findByTaskIdAndCustomer(taskId, customer);
    }

    @Override
    public Task getTask(Long taskId, Customer customer) {
        return taskRepository.findByTaskIdAndCustomer(taskId, customer);
    }

    /**
     * No deleted filter, unlike getNotDeletedTaskBySystemId.
     */
    @Override
    public Task getTaskBySystemId(String systemId, Customer customer) {
        return taskRepository.findBySystemIdAndCustomer(systemId, customer);
    }

    /**
     * Returns the first live task with that exact name.
     */
    @Override
    public Task getTask(String taskName, Customer customer) {
        return taskRepository.findFirstByNameAndCustomerAndIsDeletedFalse(taskName, customer);
    }

    @Override
    public Set<Task> getTasksAfter(Date updateAfter, Customer customer) {
        return taskRepository.findByCustomerAndModifiedAtAfter(customer, updateAfter);
    }

    /**
     * Unlike the id lookup, no deleted-date filter is applied.
     */
    @Override
    public CustomerLeaveType getCustomerLeaveType(Customer customer, String leaveType) {
        return customerLeaveTypeRepository.findByCustomerAndLeaveType(customer, leaveType);
    }

    @Override
    public boolean isOnRestrictedLeave(Customer customer, Person person, Date date) {
        // Passing the same zero-day value as both start and end asks for leaves that cover that
        // single day.
        List<LeaveAndMission> leaves = getLeavesForPerson(customer, person,
                DateUtil.getZeroDay(date), DateUtil.getZeroDay(date), false);
        if (leaves.isEmpty()) {
            return false;
        }
        // Only the first leave returned is checked, so with overlapping leaves the result depends
        // on the query's order.
        return leaves.get(0).getLeavePolicy() == LeavePolicy.RESTRICTED;
    }

    @Override
    public boolean isOnLeave(Customer customer, Person person, Date date) {
        List<LeaveAndMission> leaves = getLeavesForPerson(customer, person,
                DateUtil.getZeroDay(date), DateUtil.getZeroDay(date), false);
        if (leaves.isEmpty()) {
            return false;
        }
        // The date is compared with the actual leave days exactly as given, not reduced to the
        // start of the day. This uses only the first leave returned.
        return leaves.get(0).getActualLeaveDays().contains(date);
    }

    /**
     * Counts leaves, not people, that cover the day for the given person or group, with rejected
     * leaves left out.
     */
    @Override
    public long getLeaveCountForDay(Customer customer, Person existingPerson, UserGroup existingGroup, Date date) {
        return leaveAndMissionRepository.count(LeaveAndMissionSpecs.filter(customer, existingPerson, existingGroup,
                DateUtil.getZeroDay(date), DateUtil.getZeroDay(date), null, null, false));
    }

    /**
     * The result is a set, so a task assigned to the group through several items appears once.
     */
    @Override
    public Set<Task> getTasksForGroup(UserGroup group) {
        return rosterItemPersonGroupRepository.findByAssignedGroup(group).stream()
                .map(RosterItem::getTask).collect(Collectors.toSet());
    }

    @Override
    public Set<Task> getTasksForUser(Person person) {
        Set<UserGroup> groups = userGroupMembershipRepository.findByCustomerAndMember(person.getCustomer(), person);

        // An empty or null group set uses the overload without groups, so the group filter never
        // receives an empty collection.
        List<RosterItem> rosterItems = groups != null && !groups.isEmpty()
                ? rosterItemPersonGroupRepository.findBelongToPersonOrDefaultGroup(person.getCustomer(), person, groups)
                : rosterItemPersonGroupRepository.findBelongToPersonOrDefaultGroup(person.getCustomer(), person);

        // Collecting into a set removes repeated tasks from different items.
        return rosterItems.stream().map(RosterItem::getTask).collect(Collectors.toSet());
    }

    /**
     * A true includeDeleted counts every event log of the task. False counts only logs not flagged
     * deleted.
     */
    @Override
    public boolean hasEventlogs(Task task, boolean includeDeleted) {
        if (includeDeleted) {
            return eventlogRepository.countByTask(task) > 0;
        } else {
            return eventlogRepository.countByTaskAndDeleted(task, false) > 0;
        }
    }

    @Override
    public boolean hasRosterItem(Task task, Person person) {
        // The default task is always treated as available. Other tasks need a live roster item
        // assigned directly to the person.
        if (!Task.isDefaultTask(task)) {
            List<RosterItem> rosterItems = rosterItemPersonGroupRepository.findByAssignedUserAndTaskAndDeletedDateIsNull(person,
                    task);
            return !(rosterItems == null || rosterItems.isEmpty());
        }
        return true;
    }

    @Override
    public boolean hasRosterItemOn(Task task, Person person, Date eventTime, int timeZone) {
        // timeZone is an offset in seconds, and multiplying by 1000 turns it into milliseconds. An
        // offset of 3600 moves the event one hour later before its calendar day is formatted. The
        // int multiplication stays in range for any real offset.
        Date clientConvertedTime = new Date((eventTime.getTime() + (1000 * timeZone)));
        // The query receives both the shifted instant and its YMD_FORMAT text.
        String clientConvertedTimeString = DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, clientConvertedTime);
        Set<UserGroup> groups = userGroupMembershipRepository.findByCustomerAndMember(person.getCustomer(), person);

        // People with no group memberships go to the overload that takes no group set. This keeps
        // an empty collection out of the group filter.
        List<RosterItem> validRosterItems = groups != null && !groups.isEmpty()
                ? rosterItemPersonGroupRepository.findByEventDate(clientConvertedTime, person, groups, clientConvertedTimeString, person.getCustomer())
                : rosterItemPersonGroupRepository.findByEventDate(clientConvertedTime, person, clientConvertedTimeString, person.getCustomer());

        Set<Task> validTasksForTheDay = validRosterItems.stream().map(RosterItem::getTask).collect(Collectors.toSet());

        // The default task always counts as rostered, whatever the lookup returned.
        return Task.isDefaultTask(task) || validTasksForTheDay.contains(task);
    }

    /**
     * Passes the creator filter through to the repository unchanged.
     */
    @Override
    public List<RosterItemPersonGroup> getAllRosterItemPersonGroups(Customer customer,
                                                                    RosterCreator rosterCreator) {
        return rosterItemPersonGroupRepository.findByCustomer(customer, rosterCreator);
    }

    @Override
    public List<RosterItemPersonGroup> getAllRosterItemPersonGroups(Customer customer, Person person,
                                                                    RosterCreator rosterCreator) {
        return rosterItemPersonGroupRepository.findByPerson(customer, person, rosterCreator);
    }

    @Override
    public List<RosterItemPersonGroup> getAllRosterItemPersonGroups(Customer customer,
                                                                    UserGroup userGroup, RosterCreator rosterCreator) {
        return rosterItemPersonGroupRepository.findByUserGroup(customer, userGroup, rosterCreator);
    }

    /**
     * No deleted filter is applied to this system id lookup.
     */
    @Override
    public RosterItem getRosterItem(Customer customer, String systemId) {
        return rosterItemRepository.findBySystemIdAndCustomer(systemId, customer);
    }

    @Override
    @Transactional
    public CustomData updateCustomData(RosterItem rosterItem, String customData) {
        CustomData rosterItemData = rosterItem.getCustomData();
        // The custom data row is created on first use with the roster-item type. Later calls
        // overwrite its JSON.
        if (rosterItemData == null) {
            rosterItemData = new CustomData();
            rosterItemData.setCustomDataType(CustomDataType.ROSTER_ITEM_CUSTOM_DATA);
        }
        rosterItemData.setJson(customData);
        rosterItemData = customDataRepository.save(rosterItemData);
        rosterItem.setCustomData(rosterItemData);
        rosterItemRepository.save(rosterItem);
        return rosterItemData;
    }

    @Override
    public boolean isShiftAvailable(Task task, Person person) {
        // The default task is always available. Any other task must be among the tasks reached
        // through the person's direct and group roster items.
        if (!Task.isDefaultTask(task)) {
            return getTasksForUser(person).contains(task);
        }
        return true;
    }

    /**
     * Ends every live item assigned to the group. Through deleteRosterItems, this also bumps the
     * people directly assigned to those items.
     */
    @Override
    public void removeAllRosterItems(UserGroup userGroup) {
        deleteRosterItems(rosterItemPersonGroupRepository.findByCustomerAndAssignedGroupAndDeletedDateIsNull(
                userGroup.getCustomer(), userGroup));
    }

    /**
     * Makes the same grouped or ungrouped query choice as hasRosterItemOn, but applies no
     * time-zone shift to eventDate.
     */
    @Override
    public List<RosterItemStatistics> searchRosterItemByDate(Date eventDate, Person person) {
        String eventDateString = DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, eventDate);
        Set<UserGroup> groups = userGroupMembershipRepository.findByCustomerAndMember(person.getCustomer(), person);

        return groups != null && !groups.isEmpty()
                ? rosterItemPersonGroupRepository.findByDate(eventDate, person, groups, eventDateString, person.getCustomer())
                : rosterItemPersonGroupRepository.findByDate(eventDate, person, eventDateString, person.getCustomer());
    }

    /**
     * No group set is gathered here, unlike searchRosterItemByDate.
     */
    @Override
    public List<RosterItemStatistics> searchRosterItemByPersonAndTaskAndDate(Person person, Task task, Date date) {
        String dateString = DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, date);
        return rosterItemPersonGroupRepository.findUsingDateAndPersonAndCustomerAndTask(date, person, person.getCustomer(), task, dateString);
    }

    @Override
    public PageData<Task> searchTask(Customer customer, String searchTerm, PageRequest pagerequest) {
        // The term is lowercased and wrapped in % for a contains match, so % and _ typed by the
        // user act as wildcards. A null term throws NullPointerException.
        Page<Task> tasks = taskRepository.searchTask(customer, "%" + searchTerm.toLowerCase() + "%", pagerequest);
        return new PageData<>(tasks.getContent(), tasks.getNumber(), tasks.getSize(), tasks.getTotalPages());
    }

    /**
     * Applies new settings to an existing roster. When shiftItems is false it rotates item day
     * numbers after a start change. It ends items that fall outside a shortened cycle and updates
     * or creates the visit schedule config.
     */
    @Override
    public Roster updateRoster(String rosterName, String rosterDescription, Customer customer,
                               Date startDate, Date endDate, Integer repetition, RosterType rosterType,
                               Boolean shiftItems, RosterCreator rosterCreator, Roster roster,
                               PassGenerationStrategy passGenerationStrategy, RosterType bookingPeriod,
                               Integer bookingPeriodValue, Long bookingStartBefore, Long bookingEndAfter,
                               VisitScheduleConfig visitScheduleConfig) {
        // Items are loaded before any change, with no deleted filter, so the rotation and trimming
        // below see all of them.
        List<RosterItem> rosterItems = rosterItemRepository.findByRoster(roster);

        roster.setRosterName(rosterName);
        roster.setRosterDescription(rosterDescription);
        roster.setEndDate(endDate);
        roster.setRosterType(rosterType);
        roster.setRosterCreator(rosterCreator);
        roster.setPassGenerationStrategy(passGenerationStrategy);
        roster.setBookingPeriod(bookingPeriod);
        roster.setBookingPeriodValue(bookingPeriodValue);
        roster.setBookingStartBefore(bookingStartBefore);
        roster.setBookingCloseAfter(bookingEndAfter);

        // shiftItems is unboxed here, so a null argument throws NullPointerException. When it is
        // false, each item's day number is rotated so the item keeps its weekday position after
        // the start date moves.
        if (!shiftItems) {
            // The old repetition is used here, because setRepetition runs only later. A repetition
            // of 0 throws ArithmeticException at the modulo.
            int repetitionDays = 7 * roster.getRepetition();
            // The difference is reduced modulo the cycle length. Moving the start by 9 days in a
            // 7-day cycle shifts items by 2 or by -2, following the sign of the difference.
            int daysToShift = DateUtil.getDaysDifference(startDate, roster.getStartDate()) % repetitionDays;
            for (RosterItem item : rosterItems) {
                // Adding repetitionDays before the final % keeps the result in 0..repetitionDays-1
                // even when daysToShift is negative. For example, with repetitionDays 14,
                // dayNumber 2 and daysToShift -5: (2 - 5 + 14) % 14 = 11.
                int newDayNumber = (item.getDayNumber() + daysToShift + repetitionDays) % repetitionDays;
                item.setDayNumber(newDayNumber);
            }
            rosterItems = rosterItemRepository.saveAll(rosterItems);
        }
        // The start date is set only after the rotation, which needs both the old and the new
        // start.
        roster.setStartDate(startDate);
        // When the cycle shrinks, items whose day number no longer fits are ended. Going from
        // repetition 2 to 1 ends the items on days 7 to 13. A null repetition throws here when it
        // is unboxed.
        if (roster.getRepetition() > repetition) {
            for (RosterItem rosterItem : rosterItems) {
                if (rosterItem.getDayNumber() >= 7 * repetition) {
                    // Each trimmed item gets its own timestamp and save, and its person-group
                    // links are kept, unlike in deleteRosterItems.
                    rosterItem.setDeletedDate(new Date());
                    rosterItemRepository.save(rosterItem);
                }
            }
        }
        roster.setRepetition(repetition);

        // An existing config is updated in place, and only the fields copied below change. A
        // roster without a config gets a new one.
        if (visitScheduleConfig != null) {
            VisitScheduleConfig existingConfig = rosterRepository.findScheduleConfigByRoster(roster);
            if (existingConfig == null) {
                existingConfig = new VisitScheduleConfig();
            }
            existingConfig.setSlotOccupancy(visitScheduleConfig.getSlotOccupancy());
            existingConfig.setSlotTime(visitScheduleConfig.getSlotTime());
            existingConfig.setPublicAccessible(visitScheduleConfig.isPublicAccessible());
            existingConfig.setAutoSchedule(visitScheduleConfig.isAutoSchedule());
            existingConfig.setKioskAccessible(visitScheduleConfig.isKioskAccessible());
            existingConfig.setFeedbackViewTemplate(visitScheduleConfig.getFeedbackViewTemplate());
            visitScheduleConfigRepository.save(existingConfig);
            roster.setVisitScheduleConfig(existingConfig);
        }

        // The roster is saved last, after its items and config, carrying all the new values.
        return rosterRepository.save(roster);
    }

    /**
     * Saves the caller's task as given.
     */
    @Override
    public Task updateTask(Task task) {
        return taskRepository.save(task);
    }

    @Override
    @Transactional
    public CustomData updateCustomData(Task existingTask, String customData) {
        CustomData taskData = existingTask.getCustomData();
        // The custom data row is created on first use with the shift type. Later calls overwrite
        // its JSON.
        if (taskData == null) {
            taskData = new CustomData();
            taskData.setCustomDataType(CustomDataType.SHIFT_CUSTOM_DATA);
        }
        taskData.setJson(customData);
        taskData = customDataRepository.save(taskData);
        existingTask.setCustomData(taskData);
        taskRepository.save(existingTask);

        return taskData;
    }

    @Override
    public PersonLeaveView getNotDeletedPersonByPersonIdWithLeaveDetails(Customer customer, long personId) {
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, personId);
        // An unknown or deleted person gives null rather than an empty view.
        if (existingPerson == null) {
            return null;
        }
        // Only leaves covering today, counted from the start of the day, are included in the view.
        Date currentDateStartTime = DateUtil.getZeroDay(new Date());
        List<LeaveAndMission> leaves = getLeavesForPerson(customer,
                existingPerson, currentDateStartTime, currentDateStartTime, false);
        return new PersonLeaveView(currentDateStartTime, existingPerson, leaves);
    }

    /**
     * Reads only live links and collects each distinct group once.
     */
    @Override
    public Set<UserGroup> getAssignedGroupsForRosterItem(RosterItem rosterItem) {
        Set<UserGroup> userGroups = new HashSet<>();
        Set<RosterItemPersonGroup> rosterItemPersonGroups
                = rosterItemPersonGroupRepository.findByRosterItemAndDeletedDateIsNull(rosterItem);
        for (RosterItemPersonGroup ripg : rosterItemPersonGroups) {
            // Person-only links carry no group and are skipped.
            if (ripg.getAssignedGroup() != null) {
                userGroups.add(ripg.getAssignedGroup());
            }
        }
        return userGroups;
    }

    /**
     * Reads only live links. deleteRosterItems uses this to decide whose modified date to bump.
     */
    @Override
    public Set<Person> getAssignedUsersForRosterItem(RosterItem rosterItem) {
        Set<Person> people = new HashSet<>();
        Set<RosterItemPersonGroup> rosterItemPersonGroups
                = rosterItemPersonGroupRepository.findByRosterItemAndDeletedDateIsNull(rosterItem);
        for (RosterItemPersonGroup ripg : rosterItemPersonGroups) {
            // Group-only links carry no person and are skipped.
            if (ripg.getAssignedUser() != null) {
                people.add(ripg.getAssignedUser());
            }
        }
        return people;
    }

    /**
     * The designation name is matched exactly within the customer.
     */
    @Override
    public Designation getDesignation(Customer customer, String designationName) {
        return designationRepository.findByCustomerAndDesignationName(customer, designationName);
    }

    @Override
    public RosterItem addUserToRosterItem(RosterItem rosterItem, Person existingUser) {
        // Adding the same person twice is a no-op. The person's modified date is bumped only when
        // a new link is created.
        RosterItemPersonGroup ripg = rosterItemPersonGroupRepository.findOne(
                RosterItemUserGroupSpec.filter(rosterItem.getCustomer(), rosterItem, existingUser,
                        null, null)).orElse(null);
        if (ripg == null) {
            RosterItemPersonGroup rosterItemPersonGroup = new RosterItemPersonGroup();
            rosterItemPersonGroup.setCustomer(rosterItem.getCustomer());
            rosterItemPersonGroup.setRosterItem(rosterItem);
            rosterItemPersonGroup.setAssignedUser(existingUser);
            rosterItemPersonGroupRepository.save(rosterItemPersonGroup);
            personService.updateModifiedDate(existingUser);
        }
        return rosterItem;
    }

    /**
     * Adds a group link unless a matching one exists. A null group makes the last filter argument
     * true. Unlike addUserToRosterItem, no modified date is bumped.
     */
    @Override
    public RosterItem addUserGroupToRosterItem(RosterItem rosterItem, UserGroup existingGroup) {
        RosterItemPersonGroup ripg = rosterItemPersonGroupRepository.findOne(
                RosterItemUserGroupSpec.filter(rosterItem.getCustomer(), rosterItem, null, existingGroup,
                        existingGroup == null)).orElse(null);
        if (ripg == null) {
            RosterItemPersonGroup rosterItemPersonGroup = new RosterItemPersonGroup();
            rosterItemPersonGroup.setCustomer(rosterItem.getCustomer());
            rosterItemPersonGroup.setRosterItem(rosterItem);
            rosterItemPersonGroup.setAssignedGroup(existingGroup);
            rosterItemPersonGroupRepository.save(rosterItemPersonGroup);
        }
        return rosterItem;
    }

    @Override
    public RosterItem removeUserFromRosterItem(RosterItem rosterItem, Person existingUser) {
        rosterItemPersonGroupRepository.findOne(
                RosterItemUserGroupSpec.filter(rosterItem.getCustomer(), rosterItem, existingUser,
                        null, null)).ifPresent(ripg -> rosterItemPersonGroupRepository.delete(ripg));
        // The modified date is bumped even when the person had no link to remove.
        personService.updateModifiedDate(existingUser);
        return rosterItem;
    }

    /**
     * Deletes the matching group link if one exists. No person's modified date changes.
     */
    @Override
    public RosterItem removeUsergroupFromRosterItem(RosterItem rosterItem, UserGroup existingGroup) {
        rosterItemPersonGroupRepository.findOne(
                RosterItemUserGroupSpec.filter(rosterItem.getCustomer(), rosterItem, null, existingGroup,
                        existingGroup == null)).ifPresent(ripg -> rosterItemPersonGroupRepository.delete(ripg));
        return rosterItem;
    }

    /**
     * Each event type may appear at most once, except ON_APPOINTMENT_START and ON_APPOINTMENT_END.
     * Those may each have one config with a send time of at most 0 and one with a send time above
     * 0. For example, start configs at -900 and 600 pass, but -900 and 0 fail. A null list counts
     * as valid.
     */
    @Override
    public boolean validateNotificationConfigurations(List<RosterNotificationConfiguration> notificationConfigurations) {
        if (notificationConfigurations != null) {
            // Only event types other than the two appointment types are tracked in this map.
            Map<EventType, RosterNotificationConfiguration> updatedNotificationConfigurations = new HashMap<>();
            RosterNotificationConfiguration beforeAppointmentStart = null;
            RosterNotificationConfiguration afterAppointmentStart = null;
            RosterNotificationConfiguration beforeAppointmentEnd = null;
            RosterNotificationConfiguration afterAppointmentEnd = null;
            for (RosterNotificationConfiguration config : notificationConfigurations) {
                // A null event type throws NullPointerException when the switch reads it.
                switch (config.getEventType()) {
                    case ON_APPOINTMENT_START:
                        if (config.getSendTimeStrategy().getTime() > 0) {
                            if (afterAppointmentStart != null) {
                                return false;
                            }
                            afterAppointmentStart = config;
                        } else {
                            if (beforeAppointmentStart != null) {
                                return false;
                            }
                            beforeAppointmentStart = config;
                        }
                        break;
                    case ON_APPOINTMENT_END:
                        if (config.getSendTimeStrategy().getTime() > 0) {
                            if (afterAppointmentEnd != null) {
                                return false;
                            }
                            afterAppointmentEnd = config;
                        } else {
                            if (beforeAppointmentEnd != null) {
                                return false;
                            }
                            beforeAppointmentEnd = config;
                        }
                        break;
                    default:
                        if (updatedNotificationConfigurations.containsKey(config.getEventType())) {
                            return false;
                        }
                        updatedNotificationConfigurations.put(config.getEventType(), config);
                        break;
                }
            }
        }
        return true;
    }

    @Override
    public List<RosterNotificationConfiguration> getNotificationConfigurations(Roster roster) {
        return rosterNotificationConfigurationRepository.findBySchedule(roster);
    }

    @Override
    public List<RosterNotificationConfiguration> getNotificationConfigurations(Roster roster,
                                                                               EventType eventType) {
        return rosterNotificationConfigurationRepository.findByScheduleAndEventType(roster, eventType);
    }

    @Override
    @Transactional
    public List<RosterNotificationConfiguration> updateNotificationConfigurations(Roster roster,
                                                                                  List<RosterNotificationConfiguration> notificationConfiguration) {
        // All existing configurations for the roster are removed first, then rebuilt as new
        // entities, so the input objects themselves are never saved. A null list leaves the roster
        // with no configurations, and null is returned.
        rosterNotificationConfigurationRepository.deleteBySchedule(roster);
        if (notificationConfiguration != null) {
            List<RosterNotificationConfiguration> updatedNotificationConfigurations = new ArrayList<>();
            for (RosterNotificationConfiguration config : notificationConfiguration) {
                RosterNotificationConfiguration configuration = new RosterNotificationConfiguration();
                configuration.setCustomer(roster.getCustomer());
                configuration.setEventType(config.getEventType());
                configuration.setSendTimeStrategy(config.getSendTimeStrategy());
                configuration.setNotificationRecipients(config.getNotificationRecipients());
                configuration.setSchedule(roster);
                updatedNotificationConfigurations.add(configuration);
            }
            // saveAll returns the persisted copies, and these replace the input list as the return
            // value.
            notificationConfiguration = rosterNotificationConfigurationRepository.saveAll(updatedNotificationConfigurations);
        }
        return notificationConfiguration;
    }

    @Override
    public VisitScheduleConfig getVisitScheduleConfig(Roster existingRoster) {
        return rosterRepository.findScheduleConfigByRoster(existingRoster);
    }

}
