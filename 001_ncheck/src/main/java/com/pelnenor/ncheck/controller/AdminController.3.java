package com.pelnenor.ncheck.controller;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.view.RosterItemUserView;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Admin-only REST endpoints, served under both /web/admin and /api/admin. Each handler resolves
 * the caller's customer from the authentication and looks up every referenced entity within that
 * customer before passing it to the request handler chosen for the caller.
 */
@RestController
@Secured({"ROLE_ADMIN"})
@RequestMapping(value = {"/web/admin", "/api/admin"})
public class AdminController extends AdminAuditorController {

    private static final String TAG = AdminController.class.getSimpleName();

    @Autowired
    private OAuth2UserService oAuth2UserService;

    @Autowired
    private PersonService personService;

    @Autowired
    private EventService eventService;

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private ReportScheduleService reportScheduleService;

    @PostMapping(value = "/task")
    public NCheckResponse<Task> updateTask(@RequestBody Task task, @RequestParam(value = "update_eventlogs_from", required = false) String update_eventlogs_from, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Name uniqueness per customer is only enforced when creating (no task id). An update may
        // keep or change the name without this check.
        if (task.getTaskId() == null && taskService.getTask(task.getName(), customer) != null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DUPLICATE_TASK_NAME, "Task name should be unique for customer");
        }

        // Both bounds are required before anything else, because the work-hours default below is
        // taken from the span time.
        if (task.getStartTimeSeconds() == null || task.getEndTimeSeconds() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Start Time or End Time cannot be null");
        }

        if (task.getWorkHours() == null) {
            // If work hours are missing, they default to the span time, narrowed to long.
            task.setWorkHours((long) task.getSpanTime());
            LoggerUtil.log(TAG, "Null work hours replaced with span time");
        }

        Date updateEventlogsFrom = null;
        try {
            // An absent or empty parameter means no event logs are updated. A value that does not
            // parse in YMD format rejects the whole request before any change is made.
            if (update_eventlogs_from != null && !update_eventlogs_from.isEmpty()) {
                updateEventlogsFrom = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, update_eventlogs_from);
            }
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        Task existingTask;
        if (task.getTaskId() != null) {
            existingTask = taskService.getTask(task.getTaskId(), customer);
            if (existingTask == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Task not found!");
            }
            // The report schedules and event logs are updated from the incoming task, not from
            // existingTask. Both run here, before the request handler is called.
            List<ReportSchedule> reportSchedules = reportScheduleService.getReportSchedules(customer, task);
            if (!reportSchedules.isEmpty()) {
                reportScheduleService.updateReportSchedulesForTask(reportSchedules, task);
            }
            if (updateEventlogsFrom != null) {
                eventService.updateEventlogsForTask(updateEventlogsFrom, task);
            }
            // The loaded entity, updated with the incoming values, is what gets passed on. The
            // request body itself is not.
            existingTask.updateTask(task);
        } else {
            existingTask = task;
            task.setCustomer(customer);
            // Only new tasks get a 10-character random alphanumeric system id. Updates keep the
            // one already stored.
            task.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
        }

        return getRequestHandler(auth).updateTask(existingTask, auth);
    }

    @RequestMapping(value = "/task/custom/{task_id}/", method = RequestMethod.POST)
    public NCheckResponse<CustomData> setTaskCustomData(@PathVariable(value = "task_id") long task_id, @RequestBody String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The task must belong to the caller's customer. An id from another customer is treated as
        // invalid.
        Task existingTask = taskService.getTask(task_id, customer);
        if (existingTask == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid task id");

        return getRequestHandler(auth).setCustomData(existingTask, data, auth);
    }

    @RequestMapping(value = "/task/{task_id}", method = RequestMethod.DELETE)
    public NCheckResponse<Task> deleteTask(@PathVariable(value = "task_id") long task_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Task existingTask = taskService.getTask(task_id, customer);
        if (existingTask == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Task not found!");

        // A task that still has event logs cannot be deleted.
        if (taskService.hasEventlogs(existingTask, false))
            return new NCheckResponse<>(null, NCheckResponseStatus.TASK_HAS_EVENTLOGS, "Task has eventlogs.");

        return getRequestHandler(auth).deleteTask(existingTask, auth);
    }

    @RequestMapping(value = "/roster", method = RequestMethod.POST)
    public NCheckResponse<Roster> updateRoster(@RequestParam(value = "roster_id", required = false, defaultValue = "-1") Long roster_id, @RequestParam("roster_name") String roster_name, @RequestParam(value = "roster_description", required = false) String roster_description, @RequestParam("start_date") String start_date, @RequestParam(value = "no_end_date", required = false, defaultValue = "true") Boolean no_end_date, @RequestParam(value = "end_date", required = false) String end_date, @RequestParam(value = "repetition", required = false, defaultValue = "1") Integer repetition, @RequestParam(value = "roster_type", required = false, defaultValue = "WEEKLY") RosterType roster_type, @RequestParam(value = "shift_items", required = false, defaultValue = "false") Boolean shift_items, @RequestParam(value = "roster_creator", required = false) Roster.RosterCreator rosterCreator, @RequestParam(value = "pass_generation_strategy", required = false) Roster.PassGenerationStrategy passGenerationStrategy
                                            , @RequestParam(value = "booking_period", required = false, defaultValue = "DAILY") RosterType bookingPeriod,
                                            @RequestParam(value = "booking_period_value", required = false, defaultValue = "1") Integer bookingPeriodValue, @RequestParam(value = "booking_start_before", required = false) Long bookingStartBefore, @RequestParam(value = "booking_end_after", required = false) Long bookingEndAfter,
                                            @RequestBody(required = false) VisitScheduleConfig visitScheduleConfig,
                                            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // roster_id defaults to -1, and a negative id means a new roster, so the name-uniqueness
        // check only runs then. An id of 0 passes neither this check nor the lookup below, and
        // continues with existingRoster left null.
        if (roster_id < 0 && taskService.getRoster(roster_name, customer) != null) {
            return new NCheckResponse<>(NCheckResponseStatus.DUPLICATE_ROSTER_NAME, "Roster name should be unique for customer");
        }

        Roster existingRoster = null;
        if (roster_id > 0) {
            existingRoster = taskService.getRoster(roster_id, customer);
            if (existingRoster == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid Roster.");
            }
        }

        Date startDate, endDate = null;
        try {
            startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            // no_end_date defaults to true, so end_date is ignored unless no_end_date is
            // explicitly false.
            if (!no_end_date) {
                endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            }
        } catch (ParseException e) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        // The end date must be strictly after the start date. Equal dates are rejected.
        if (startDate != null && endDate != null && endDate.compareTo(startDate) <= 0) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "End date should be after the start date");
        }

        // A null existingRoster here means a new roster is created.
        return getRequestHandler(auth).updateRoster(existingRoster, roster_name, roster_description, startDate, endDate, repetition, roster_type, shift_items, rosterCreator, passGenerationStrategy, bookingPeriod,
                bookingPeriodValue,
                bookingStartBefore,
                bookingEndAfter,
                visitScheduleConfig,
                auth);
    }

    @RequestMapping(value = "/roster/{roster_id}", method = RequestMethod.DELETE)
    public NCheckResponse<Roster> deleteRoster(@PathVariable(value = "roster_id") long roster_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The roster is looked up within the caller's customer, and an unknown id is rejected
        // before the handler is called.
        Roster existingRoster = taskService.getRoster(roster_id, customer);
        if (existingRoster == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid Roster.");

        return getRequestHandler(auth).deleteRoster(existingRoster, auth);
    }

    @RequestMapping(value = "/roster/{rosterId}/custom", method = RequestMethod.POST)
    public NCheckResponse<CustomData> setRosterCustomData(@PathVariable(value = "rosterId") long rosterId, @RequestBody String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The roster must belong to the caller's customer before custom data is stored on it.
        Roster roster = taskService.getRoster(rosterId, customer);
        if (roster == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item id");

        return getRequestHandler(auth).setCustomData(roster, data, auth);
    }


    @RequestMapping(value = "/roster/{roster_id}/thumbnail", method = RequestMethod.POST)
    public NCheckResponse<Void> setRosterThumbnail(@PathVariable(value = "roster_id") long roster_id, @RequestParam("imagefile") MultipartFile image, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Roster roster = taskService.getRoster(roster_id, customer);
        if (roster == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster id");

        if (image == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid image");

        try {
            // The whole upload is read into memory. A read failure is returned as ERROR carrying
            // the exception message, and the thumbnail is left unchanged.
            byte[] imageData = image.getBytes();
            taskService.updateRosterThumbnail(roster, imageData);
            return new NCheckResponse<>(NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Invalid image", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
        }
    }

    @RequestMapping(value = "/roster/item/create", method = RequestMethod.POST)
    public NCheckResponse<List<RosterItem>> createRosterItems(@RequestBody List<Integer> day_numbers, @RequestParam("task_id") Long task_id, @RequestParam("roster_id") Long roster_id, @RequestParam(value = "start_date", required = false) String start_date, @RequestParam(value = "end_date", required = false) String end_date, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Roster existingRoster = taskService.getRoster(roster_id, customer);
        if (existingRoster == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster id");
        for (Integer day_number : day_numbers) {
            // Day numbers index into one roster cycle of repetition weeks, so valid values run
            // from 0 to repetition*7-1. For example, repetition 2 allows 0..13. An empty list
            // passes this loop unchanged.
            if (day_number < 0 || day_number > (existingRoster.getRepetition() * 7) - 1) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid day number : " + day_number);
            }
        }
        Date startDate = null, endDate = null;

        try {
            if (start_date != null) {
                startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            }
            if (end_date != null) {
                endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            }
        } catch (ParseException e) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        // Either date may be omitted. The ordering check only applies when both are given, and
        // equal dates are rejected.
        if (startDate != null && endDate != null && endDate.compareTo(startDate) <= 0) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "End date should be after the start date");
        }

        // && binds tighter than ||, so these are two separate tests. The start date must not fall
        // before the roster's start. The end date must not fall after the roster's end, which is
        // only checked when both the end date and the roster's end date are set. An open-ended
        // roster puts no upper limit on items.
        if (startDate != null && startDate.before(existingRoster.getStartDate()) || endDate != null && existingRoster.getEndDate() != null && endDate.after(existingRoster.getEndDate())) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid date range");
        }
        // The task is looked up only after all roster and date checks pass. A bad task id is
        // therefore reported only when everything else is valid.
        Task existingTask = taskService.getTask(task_id, customer);


        if (existingTask == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");

          return getRequestHandler(auth).createRosterItem(existingTask, existingRoster, day_numbers, startDate, endDate, auth);

    }

    @RequestMapping(value = "/roster/item/{roster_item_id}", method = RequestMethod.DELETE)
    public NCheckResponse<RosterItem> deleteRosterItem(@PathVariable(value = "roster_item_id") long roster_item_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The roster item is looked up within the caller's customer, so an id from another
        // customer is reported as invalid.
        RosterItem existingRosterItem = taskService.getRosterItem(roster_item_id, customer);
        if (existingRosterItem == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item.");

        return getRequestHandler(auth).deleteRosterItem(existingRosterItem, auth);
    }

    @RequestMapping(value = "/roster/item/{rosterItemId}/user", method = RequestMethod.POST)
    public NCheckResponse<RosterItem> updateRosterItemUserGroup(@PathVariable(value = "rosterItemId") long rosterItemId, @RequestBody RosterItemUserView rosterItemUser, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The roster item must belong to the caller's customer. User and group changes are left to
        // the handler.
        RosterItem existingRosterItem = taskService.getRosterItem(rosterItemId, customer);
        if (existingRosterItem == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item.");

        return getRequestHandler(auth).updateRosterItemUserAndGroup(existingRosterItem, rosterItemUser, auth);
    }

    @RequestMapping(value = "/roster/item/{rosterItemId}/user", method = RequestMethod.DELETE)
    public NCheckResponse<RosterItem> deleteRosterItemUserGroup(@PathVariable(value = "rosterItemId") long rosterItemId, @RequestParam(value = "remove_id") Long removeId, @RequestParam(value = "user", required = false, defaultValue = "true") boolean user, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        RosterItem existingRosterItem = taskService.getRosterItem(rosterItemId, customer);
        if (existingRosterItem == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item.");

        if (user) {
            // With user true (the default), removeId is a person id, and it must refer to a person
            // of this customer that is not deleted.
            Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, removeId);
            if (existingPerson == null)
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item.");

            return getRequestHandler(auth).deleteRosterItemUser(existingRosterItem, existingPerson, auth);
        } else {
            // With user false, removeId is a user group id. A value of 0 or less skips the lookup
            // and passes a null group to the handler.
            UserGroup existingGroup = null;
            if (removeId > 0) {
                existingGroup = userGroupService.getUserGroup(customer, removeId.longValue());
            }
            return getRequestHandler(auth).deleteRosterItemUserGroup(existingRosterItem, existingGroup, auth);
        }
    }

    @RequestMapping(value = "/roster/item/custom/{rosterItemId}/", method = RequestMethod.POST)
    public NCheckResponse<CustomData> setRosterItemCustomData(@PathVariable(value = "rosterItemId") long rosterItemId, @RequestBody String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The roster item must belong to the caller's customer before custom data is stored on it.
        RosterItem rosterItem = taskService.getRosterItem(rosterItemId, customer);
        if (rosterItem == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster item id");

        return getRequestHandler(auth).setCustomData(rosterItem, data, auth);
    }

    @PostMapping(value = "/roster/{rosterId}/notification_configuration")
    public NCheckResponse<List<RosterNotificationConfiguration>> updateNotificationConfiguration(
            @PathVariable(value = "rosterId") long rosterId,
            @RequestBody(required = false) List<RosterNotificationConfiguration> notificationConfigurations,
            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Roster roster = taskService.getRoster(rosterId, customer);
        if (roster == null)
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        // The request body is optional. Nothing is saved unless the service accepts the whole
        // list.
        if (!taskService.validateNotificationConfigurations(notificationConfigurations))
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        // The response carries the list returned by the service, not the list that was posted.
        notificationConfigurations = taskService.updateNotificationConfigurations(roster, notificationConfigurations);
        return new NCheckResponse<>(notificationConfigurations, NCheckResponseStatus.SUCCESS);
    }

    @RequestMapping(value = "leave_and_mission/leave/entitlement", method = RequestMethod.POST)
    public NCheckResponse<PersonLeaveEntitlement> updateLeaveEntitlement(
            @RequestParam("person_id") Long person_id,
            @RequestParam("leave_type_id") Long leave_Type_id,
            @RequestParam("entitlement") long entitlement,
            Authentication auth
    ) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        // Leave entitlements apply only to persons of type EMPLOYEE. Any other type is rejected
        // before the leave type is looked up.
        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE)
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);

        // The leave type must belong to the caller's customer.
        CustomerLeaveType existingLeaveType = taskService.getCustomerLeaveType(customer, leave_Type_id);
        if (existingLeaveType == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.LEAVE_TYPE_NOT_AVAILABLE, "Invalid leave type id");

        return getRequestHandler(auth).updateLeaveEntitlement(existingPerson, existingLeaveType, entitlement, auth);
    }

    @RequestMapping(value = "leave_and_mission/leave/entitlement/{entitlement_id}", method = RequestMethod.DELETE)
    public NCheckResponse<PersonLeaveEntitlement> deleteLeaveEntitlement(
            @PathVariable Long entitlement_id,
            Authentication auth
    ) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The entitlement is looked up within the caller's customer, so an id from another
        // customer is reported as invalid.
        PersonLeaveEntitlement existingLeaveEntitlement = taskService.getLeaveEntitlement(customer, entitlement_id);
        if (existingLeaveEntitlement == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ENTITLEMENT_ID, "Invalid leave entitlement id");

        return getRequestHandler(auth).deleteLeaveEntitlement(existingLeaveEntitlement, auth);
    }
}
