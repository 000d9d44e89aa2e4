/*
 * Serves the REST endpoints a signed-in person uses for their own data: profile and thumbnails,
 * event logs and work-hour reports, tasks and rosters, leave requests, and visit appointments with
 * their template data. Most handlers first turn the Authentication into a Person or Customer
 * through oAuth2UserService and pass that customer into each lookup, then hand the work to the
 * injected services. Handlers for appointments and their template data first check that the caller
 * is an attendant of the appointment's roster item, then forward to VisitorAdminController with
 * the same Authentication. Handlers that build a PageRequest here treat a page number or size
 * below 1 as a request for everything. Exceptions thrown by these handlers end in handleError,
 * which turns them into NCheckResponse bodies.
 */
package com.pelnenor.ncheck.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Replacement;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;
import com.pelnenor.ncheck.bo.TemplateDataObjectType;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.notification.NotificationConfig;
import com.pelnenor.ncheck.bo.view.AdditionalEmployeeView;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.LeaveAndHolidayView;
import com.pelnenor.ncheck.bo.view.LeaveAndMissionView;
import com.pelnenor.ncheck.bo.view.LeaveView;
import com.pelnenor.ncheck.bo.view.NotificationConfigView;
import com.pelnenor.ncheck.bo.view.PersonGroupsView;
import com.pelnenor.ncheck.bo.view.PersonLeaveEntitlementView;
import com.pelnenor.ncheck.bo.view.ReplacementView;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.WorkReport;
import com.pelnenor.ncheck.bo.view.visit.MultiVisitRequestResponse;
import com.pelnenor.ncheck.bo.view.visit.MultipleVisitRequestView;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestAppointmentView;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestResponse;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestView;
import com.pelnenor.ncheck.bo.view.visit.VisitScheduleView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.controller.visit.VisitorAdminController;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.exceptions.TooManyRequestException;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transactional;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mapping.PropertyReferenceException;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Mapped under two prefixes, so each handler answers both /api/user/... and /web/user/...; the
 * NCheckResponse values returned are written as response bodies, while the void thumbnail and
 * template handlers write to the HttpServletResponse themselves.
 */
@RestController
@RequestMapping({"/api/user", "/web/user"})
public class UserController {
    // Tag passed to every LoggerUtil.logError call in this controller, so its log lines can be
    // told apart.
    private final static String TAG = UserController.class.getSimpleName();

    // Resolves the caller from the Authentication, either as a Person or only as its Customer;
    // nearly every handler starts with one or both calls.
    @Autowired
    private OAuth2UserService oAuth2UserService;
    @Autowired
    private PersonService personService;
    @Autowired
    private EventService eventService;
    @Autowired
    private ReportService reportService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private UserGroupService userGroupService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private CustomerService customerService;
    @Autowired
    private CustomerCustomDataConfigService customerCustomDataConfigService;
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private VisitService visitService;
    @Autowired
    private NotificationService notificationService;
    // Several visit, template and roster handlers pass straight through to this controller with
    // the caller's Authentication; the handlers here add the per-attendant checks before they
    // forward.
    @Autowired
    private VisitorAdminController visitorAdminController;

    // Only appointment data is accessible, and only to an attendant of the appointment.
    private boolean validateTemplateData(TemplateDataObjectType templateDataObjectType, Long objectId, Person employee) {
        // Any object type other than APPOINTMENT is refused outright, so template data attached to
        // other kinds of object can never be read, changed or deleted through this controller.
        if (templateDataObjectType != TemplateDataObjectType.APPOINTMENT) {
            return false;
        }
        // The caller's customer is passed along with the id; a null result is treated the same as
        // a refusal.
        VisitAppointment existingAppointments = visitService.getVisitAppointments(objectId, employee.getCustomer());
        // All three conditions must hold: an appointment with no attendant roster item is refused
        // before isAttendant is ever called with null.
        return existingAppointments != null && existingAppointments.getAttendantRosterItem() != null
                && visitService.isAttendant(existingAppointments.getAttendantRosterItem(), employee);
    }

    // Writes raw image bytes straight into the servlet response instead of returning an
    // NCheckResponse, so the client receives a JPEG body.
    @RequestMapping(method = RequestMethod.GET, value = "/customer/thumbnail")
    public void getCustomerThumbnail(Authentication auth, HttpServletResponse response) {
        Person person = oAuth2UserService.getOAuth2Person(auth);
        // The content type and no-cache headers are set before anything is written, because
        // servlet headers can no longer change once the output stream has committed the response.
        response.setContentType("image/jpeg");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");

        try {
            byte[] thumbnail = customerService.getCustomerThumbnail(person.getCustomer());
            if (thumbnail != null) {
                response.getOutputStream().write(thumbnail);
            } else {
                // When the customer has no stored thumbnail, a sample company image is streamed
                // instead, so a successful call always yields some image.
                ImageUtil.getSampleCompanyImage(response.getOutputStream());
            }
        } catch (IOException ex) {
            // An IOException is only logged: no status is set and the client may get a partly
            // written image.
            LoggerUtil.logError(TAG, "Invalid image on get customer thumbnail", ex);
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/")
    public NCheckResponse<Person> userInfo(Authentication auth) {
        Person person = oAuth2UserService.getOAuth2Person(auth);
        if (person != null) {
            return new NCheckResponse(person, NCheckResponseStatus.SUCCESS, "Get user OK.");
        } else {
            return new NCheckResponse(null, NCheckResponseStatus.ERROR, "Get user failed.");
        }
    }

    // Marks the read, validation and update below as one javax.transaction unit of work.
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/")
    public NCheckResponse<Person> updateuser(@Validated @RequestBody Person person, Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        NCheckResponseStatus validationStatus;

        // Only the body is checked for null here; existingPerson is used unchecked below.
        if (person == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person");
        }

        // Values are truncated before validation so that the validator sees exactly what will
        // later be stored.
        person.truncateValues();
        // The person id from the body is always overwritten with the caller's own id, so this
        // endpoint can only ever update the caller's record, whatever id the client sent.
        person.setPersonId(existingPerson.getPersonId());
        // Validation runs against the caller's customer; any status other than SUCCESS is returned
        // to the client unchanged as the response status, with no payload.
        validationStatus = personService.validateFields(person, existingPerson.getCustomer());
        if(validationStatus != NCheckResponseStatus.SUCCESS) {
            return new NCheckResponse<Person>(null, validationStatus, "Validation failed!");
        }

        // The update receives the caller's customer and the Authentication along with the
        // truncated, validated body.
        Person updatedPerson = personService.updatePerson(existingPerson.getCustomer(), person, auth);

        return new NCheckResponse<Person>(updatedPerson, NCheckResponseStatus.SUCCESS, "User Updated.");
    }

    // Takes the image from the multipart field "imagefile". If the field is absent, imageData
    // stays null and that null is still passed to updatePersonThumbnail.
    @RequestMapping(method = RequestMethod.POST, value = "/thumbnail")
    public NCheckResponse<Person> setUserThumbnail(@RequestParam("imagefile") MultipartFile image, Authentication auth) {
        byte[] imageData = null;
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);

        if (image != null) {
            try {
                imageData = image.getBytes();
            } catch (IOException e) {
                LoggerUtil.logError(TAG, "Invalid image", e);
                // The IOException message becomes the response message, with an ERROR status.
                return new NCheckResponse(null, NCheckResponseStatus.ERROR, e.getMessage());
            }
        }
        // The service result replaces existingPerson so the response carries the Person as it is
        // after the update.
        existingPerson = personService.updatePersonThumbnail(existingPerson, imageData);

        return new NCheckResponse<Person>(existingPerson, NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
    }

    // Returns one page of the caller's own event log between two YMD dates, limited to CHECKIN and
    // CHECKOUT events; only_error and shift_start_grouping are passed through to the report
    // service.
    @RequestMapping(method = RequestMethod.GET, value = "/event/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<EventlogView>> getEventLogsView(@PathVariable int pagenumber, @PathVariable int pagesize,
                                                                   @RequestParam(value = "from", required = true) String from,
                                                                   @RequestParam(value = "to", required = true) String to,
                                                                   @RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
                                                                   @RequestParam(value = "only_error", required = false, defaultValue = "false") boolean only_error,
                                                                   @RequestParam(value = "shift_start_grouping", required = false, defaultValue = "false") boolean shift_start_grouping,
                                                                   Authentication auth) {

        Person currentPerson = oAuth2UserService.getOAuth2Person(auth);
        Task task = null;

        // shift_id has three cases: above 0 selects a task that must exist for the caller's
        // customer; exactly 0 leaves task null but sets the boolean passed below to true; the
        // default -1 leaves both task null and the flag false. For example, shift_id=7 gives task
        // 7 and false, shift_id=0 gives null and true.
        if (shift_id > 0) {
            task = taskService.getTask(currentPerson.getCustomer(), shift_id);
            if (task == null) {
                return new NCheckResponse(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid shift id");
            }
        }

        // A page number or size below 1 means "everything": one page of Integer.MAX_VALUE rows.
        // For example, /event/0/20 becomes PageRequest.of(0, Integer.MAX_VALUE).
        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }
        // PageRequest is zero-based while the URL is one-based, so pagenumber 3 becomes page index
        // 2.
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
        try {
            // Both bounds must parse as YMD; if either fails, control jumps to the catch and the
            // client gets ERROR with "Invalid date format".
            Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
            // The caller is passed both as the requesting person and through their customer, and
            // the caller's own PersonType is passed as the report's person type; the boolean is
            // true only when shift_id was exactly 0.
            return new NCheckResponse<>(reportService.getEventlogReport(currentPerson, null, currentPerson.getCustomer(), task, (shift_id == 0),
                            null, null, only_error, start, end, shift_start_grouping, Arrays.asList(EventType.CHECKIN, EventType.CHECKOUT), currentPerson.getPersonType(), pageRequest),
                            NCheckResponseStatus.SUCCESS, "Success");
        } catch (ParseException ex) {
            return new NCheckResponse(null, NCheckResponseStatus.ERROR, "Invalid date format");
        }
    }

    // Returns the ID data of one event log, but only when that log belongs to the caller.
    @GetMapping("/event/{eventlog_id}/id_data")
    public NCheckResponse<Collection<EventIdData>> getEventIdData(@PathVariable long eventlog_id, Authentication auth) {
        Person currentPerson = oAuth2UserService.getOAuth2Person(auth);
        Eventlog eventlog = eventService.findOne(currentPerson.getCustomer(), eventlog_id);
        // The log is looked up within the caller's customer and must also be equal to the caller's
        // Person; a missing log and a log of another person both get INVALID_PARAMETERS with an
        // empty message, so the two cases look the same to the client.
        if ((eventlog != null) && currentPerson.equals(eventlog.getPerson())) {
            return new NCheckResponse(eventService.getEventIdData(eventlog), NCheckResponseStatus.SUCCESS, "");
        } else {
            return new NCheckResponse(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
        }
    }

    // Returns the error-event view for the single YMD day given in the path, with the same
    // shift_id handling as the event log endpoint.
    @RequestMapping(method = RequestMethod.GET, value = "/event/error/{on}")
    public NCheckResponse<List<ErrorEventLogView>> getErrorEvents(Authentication auth, @PathVariable String on,
                                                                  @RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
                                                                  @RequestParam(value = "shift_start_grouping", required = false, defaultValue = "false") boolean shift_start_grouping) {

        Person currentPerson = oAuth2UserService.getOAuth2Person(auth);
        Task task = null;

        // Same rule as above: a positive shift_id must name an existing task, 0 is passed on as
        // the boolean flag, and negative values mean no shift filter.
        if (shift_id > 0) {
            task = taskService.getTask(currentPerson.getCustomer(), shift_id);
            if (task == null) {
                return new NCheckResponse(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
            }
        }

        try {
            // The date is parsed inside the argument list, so a bad date throws ParseException
            // from within this call and lands in the catch below with an ERROR "Invalid dates"
            // response.
            List<ErrorEventLogView> errorLogView = reportService.findErrorEventView(currentPerson,
                    currentPerson.getPersonType(), null, currentPerson.getCustomer(), task,
                    (shift_id == 0), DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, on), shift_start_grouping);
            return new NCheckResponse<List<ErrorEventLogView>>(errorLogView, NCheckResponseStatus.SUCCESS, "Success");

        } catch (ParseException | NumberFormatException e) {
            LoggerUtil.logError(TAG, "On", e);
            return new NCheckResponse<List<ErrorEventLogView>>(null, NCheckResponseStatus.ERROR,
                    "Invalid dates");
        }
    }

    // Returns one page of the customer's tasks, sorted by the given property and direction, either
    // by free-text search or by name and description.
    @RequestMapping(method = RequestMethod.GET, value = "/task/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<Task>> getTasks(@PathVariable int pagenumber, @PathVariable int pagesize,
                                         @RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort,
                                         @RequestParam(value = "property", required = false, defaultValue = "taskId") String property,
                                         @RequestParam(value = "name", required = false, defaultValue = "") String name,
                                         @RequestParam(value = "description", required = false, defaultValue = "") String description,
                                         @RequestParam(value = "search", required = false, defaultValue = "") String searchTerm,
                                         Authentication auth) {

        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        Customer customer = existingPerson.getCustomer();


        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }
        // Sort.Direction.fromString accepts ASC or DESC in any letter case; any other value throws
        // IllegalArgumentException here, outside the try, so it reaches handleError as
        // SYSTEM_ERROR.
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.fromString(sort), property);
        try {
            PageData<Task> task;
            // A non-empty search term takes precedence: name and description are then ignored;
            // with an empty term the name and description filters are used, both defaulting to "".
            if ((searchTerm != null) && (searchTerm.length() != 0)) {
                task = taskService.searchTask(customer, searchTerm, pageRequest);
            } else {
                task = taskService.findByNameAndDescription(customer, name, description, pageRequest);
            }
            return new NCheckResponse<>(task, NCheckResponseStatus.SUCCESS, "User get is OK.");
        } catch (PropertyReferenceException ex) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, ex.getMessage());
        }
    }

    // Streams the caller's own thumbnail as a JPEG, falling back to a sample user image when none
    // is stored.
    @RequestMapping(method = RequestMethod.GET, value = "/thumbnail")
    public void getUserThumbnail(Authentication auth, HttpServletResponse response) {
        Person currentPerson = oAuth2UserService.getOAuth2Person(auth);

        response.setContentType("image/jpeg");

        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");

        try {
            byte[] thumbnail = personService.getThumbnail(currentPerson);
            if (thumbnail != null) {
                response.getOutputStream().write(thumbnail);
            } else {
                ImageUtil.getSampleUserImage(response.getOutputStream());
            }
        } catch (IOException e1) {
            LoggerUtil.logError(TAG, "Invalid image", e1);
        }
    }

    // Streams the picture stored with one of the caller's own event logs.
    @RequestMapping(method = RequestMethod.GET, value = "/event/{eventlog_id}/thumbnail")
    public void getEventLogThumbnail(@PathVariable long eventlog_id, Authentication auth, HttpServletResponse response) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        Eventlog eventlog = eventService.findOne(existingPerson.getCustomer(), eventlog_id);

        // When the log is missing or belongs to someone else, nothing is written: the client gets
        // an empty body with the default status and no image content type.
        if ((eventlog == null) || (!eventlog.getPerson().equals(existingPerson))) {
            return;
        }
        // Headers are set only after the ownership check, so a refused request carries no image
        // headers.
        try {
            response.setContentType("image/jpeg");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            byte[] thumbnail = eventService.getThumbnail(existingPerson.getCustomer(), eventlog);
            if (thumbnail != null) {
                response.getOutputStream().write(thumbnail);
            } else {
                // A log without a stored picture yields the sample user image, as for the profile
                // thumbnail.
                ImageUtil.getSampleUserImage(response.getOutputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Builds the caller's work-hour report between two YMD dates grouped by group_type, with
    // optional paging, shift filter, output format and decimal setting passed straight to the
    // report service.
    @RequestMapping(method = RequestMethod.GET, value = "/report/workhour/{from}/{to}")
    public NCheckResponse<PageData<ReportView>> getWorkedHourReport(@PathVariable String from,
                                                          @PathVariable String to,
                                                          @RequestParam(value = "group_type", required = true) WorkHourGroupType group_type,
                                                          @RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
                                                          @RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
                                                          @RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
                                                          @RequestParam(value = "format", required = false, defaultValue = "DECIMAL") WorkReport.Format format,
                                                          @RequestParam(value = "decimal", required = false, defaultValue = "-1") int decimal,
                                                          Authentication auth) {

        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        Task task = null;

        // Same three-way shift_id rule: a positive value must name a task of the customer, 0 sets
        // the flag, a negative value means no filter.
        if (shift_id > 0) {
            task = taskService.getTask(existingPerson.getCustomer(), shift_id);
            if (task == null) {
                return new NCheckResponse(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
            }
        }

        try {
            Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
            // Here paging is normalized after the dates are parsed, inside the try; the defaults
            // of -1 give one page of Integer.MAX_VALUE rows.
            if (pagesize < 1 || pagenumber < 1) {
                pagesize = Integer.MAX_VALUE;
                pagenumber = 1;
            }
            PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize);
            // The caller is passed as the report's person; the decimal default of -1 and the
            // format default of DECIMAL go through unchanged.
            return new NCheckResponse<>(reportService.getWorkHourReport(existingPerson.getCustomer(), null, existingPerson, group_type, start, end,
                            task, (shift_id == 0), format, decimal, false, pageRequest), NCheckResponseStatus.SUCCESS,
                    "Worked hour summary generated!");
        } catch (ParseException ex) {
            return new NCheckResponse(null, NCheckResponseStatus.ERROR, "Invalid date format");
        }
    }

    // Builds the caller's summary work report for a group type and YMD range, using the same shift
    // and paging rules as the work-hour report.
    @RequestMapping(method = RequestMethod.GET, value = "/report/summary/{group_type}/{from}/{to}")
    public NCheckResponse<PageData<WorkReport>> getSummaryWorkReport(@PathVariable WorkHourGroupType group_type,
                                                    @PathVariable String from,
                                                    @PathVariable String to,
                                                    @RequestParam(value = "pagenumber", required = false, defaultValue = "-1") int pagenumber,
                                                    @RequestParam(value = "pagesize", required = false, defaultValue = "-1") int pagesize,
                                                    @RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
                                                    @RequestParam(value = "format", required = false, defaultValue = "DECIMAL") WorkReport.Format format,
                                                    @RequestParam(value = "decimal", required = false, defaultValue = "-1") int decimal,
                                                    Authentication auth) {

        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        Task task = null;

        if (shift_id > 0) {
            task = taskService.getTask(existingPerson.getCustomer(), shift_id);
            if (task == null) {
                return new NCheckResponse(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Invalid task id");
            }
        }

        try {
            Date start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            Date end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
            // Only an unpaged request is checked against the report limit: when pagenumber or
            // pagesize is below 1, exceedsMaxLimit is asked first and a request over the limit is
            // refused with REPORT_LIMIT_EXCEEDS. For example, the default -1 paging runs the
            // check, while pagenumber=1 and pagesize=50 skip it.
            if (pagesize < 1 || pagenumber < 1) {
                pagesize = Integer.MAX_VALUE;
                pagenumber = 1;
                // check if more than max no. of reports are being requested.
                if (reportService.exceedsMaxLimit(group_type, existingPerson.getCustomer(),
                        existingPerson, null, start, end)) {
                    return new NCheckResponse(null, NCheckResponseStatus.REPORT_LIMIT_EXCEEDS,
                            "Report count exceeds max no of reports!");
                }
            }
            // Pages are sorted ascending by personId, so consecutive pages come back in the same
            // order.
            PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.ASC, "personId");
            // The summary always asks for the COMPLETE report type; the boolean is true only when
            // shift_id was exactly 0.
            PageData<WorkReport> report = reportService.getSummaryReport(existingPerson.getCustomer(), null, existingPerson, group_type, start, end,
                    task, shift_id == 0, format, decimal, pageRequest, WorkReport.WorkHourReportType.COMPLETE);
            return new NCheckResponse<>(report, NCheckResponseStatus.SUCCESS,
                    "Worked hour summary generated!");
        } catch (ParseException ex) {
            return new NCheckResponse(null, NCheckResponseStatus.ERROR, "Invalid date format");
        }
    }

    // Returns one page of the customer's rosters, optionally filtered by roster_creator, which
    // stays null when the parameter is absent.
    @RequestMapping(method = RequestMethod.GET, value = "/roster/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<Roster>> getRoster(@PathVariable int pagenumber, @PathVariable int pagesize,
                                            @RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort,
                                            @RequestParam(value = "property", required = false, defaultValue = "rosterId") String property,
                                            @RequestParam(value = "roster_creator", required = false) Roster.RosterCreator rosterCreator,
                                            Authentication auth) {
        PageData<Roster> rosters;
        // The customer comes from its own lookup; the Person below is fetched only to refuse the
        // request when it cannot be found.
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Person person = oAuth2UserService.getOAuth2Person(auth);
        if (person == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find person.");
        }

        if (pagesize < 1 || pagenumber < 1) {
            pagesize = Integer.MAX_VALUE;
            pagenumber = 1;
        }
        // As in getTasks, an unknown sort direction throws here and reaches handleError.
        PageRequest pageRequest = PageRequest.of(pagenumber - 1, pagesize, Sort.Direction.fromString(sort), property);
        rosters = taskService.getAllRosters(customer, null, rosterCreator, pageRequest);

        return new NCheckResponse<>(rosters, NCheckResponseStatus.SUCCESS, "Roster get is OK.");
    }

    // Forwarded unchanged to VisitorAdminController, with no check added here.
    @RequestMapping(method = RequestMethod.GET, value = "/roster/{roster_id}/thumbnail")
    public void getRosterhumbnail(@PathVariable long roster_id, Authentication auth, HttpServletResponse response) {
        visitorAdminController.getRosterhumbnail(roster_id, auth, response);
    }

    // Returns the caller's own roster items of one roster on one YMD day, optionally narrowed to a
    // task.
    @RequestMapping(method = RequestMethod.GET, value = "/roster/item/{roster_id}")
    public NCheckResponse<List<RosterItem>> getRosterItems(@PathVariable long roster_id,
                                                 @RequestParam(value = "task_id", required = false) Long task_id,
                                                 @RequestParam("selected_date") String selected_date,
                                                 Authentication auth) {

        Person currentPerson = oAuth2UserService.getOAuth2Person(auth);
        Customer customer = currentPerson.getCustomer();
        Task existingTask = null;
        Roster existingRoster;
        Date date;

        // task_id is optional; when present it must name a task of the caller's customer,
        // otherwise TASK_NOT_AVAILABLE. This uses the (id, customer) form of getTask.
        if (task_id != null) {
            existingTask = taskService.getTask(task_id, customer);
            if (existingTask == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.TASK_NOT_AVAILABLE, "Task not found!");
            }
        }

        // The roster is required and checked before the date, so a request with both a bad roster
        // id and a bad date gets INVALID_PARAMETERS, not INVALID_TIME_FORMAT.
        existingRoster = taskService.getRoster(roster_id, customer);
        if (existingRoster == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid roster id.");
        }
        try {
            date = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, selected_date);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        // Items are asked for with the caller as the person, so only the caller's items come back;
        // existingTask may be null here.
        return new NCheckResponse<>(taskService.getAllRosterItemsOfPerson(customer, currentPerson, existingTask, existingRoster, date), NCheckResponseStatus.SUCCESS, "Roster item get is ok.");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/settings/")
    public NCheckResponse<List<CustomerSettings>> getSetting(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        return new NCheckResponse<>(settingsService.getUserSettings(customer), NCheckResponseStatus.SUCCESS, "");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/settings/notification")
    public NCheckResponse<NotificationConfigView> getNotificationSetting(Authentication auth) {
        // Notification settings are looked up with both the customer and its reseller, then
        // wrapped in a NotificationConfigView.
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        NotificationConfig notificationConfig = notificationService.getNotificationSettings(customer, customer.getReseller());
        return new NCheckResponse<>(new NotificationConfigView(notificationConfig), NCheckResponseStatus.SUCCESS);
    }

    @RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/holiday/{from}/{to}")
    public NCheckResponse<List<Holiday>> getHolidays(@PathVariable String from, @PathVariable String to, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Date start;
        Date end;

        try {
            start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<List<Holiday>>(null,
                    NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        return new NCheckResponse<List<Holiday>>(taskService.getHolidays(customer, start, end),
                NCheckResponseStatus.SUCCESS, "Holidays get is ok");
    }

    // Returns the caller's requested leaves between two YMD dates; rejected requests are included
    // unless include_rejected=false.
    @RequestMapping(method = RequestMethod.GET, value = "/leave_and_mission/leave/{from}/{to}")
    public NCheckResponse<List<LeaveAndMission>> getLeaves(@PathVariable String from, @PathVariable String to,
                                                 @RequestParam(value = "include_rejected", required = false, defaultValue = "true") boolean include_rejected,
                                                 Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        // The caller is reloaded by id through personService, and that reloaded Person and its
        // customer are used for the query below.
        existingPerson = personService.getPerson(existingPerson.getPersonId());
        Customer customer = existingPerson.getCustomer();
        Date start;
        Date end;

        try {
            start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<List<LeaveAndMission>>(null,
                    NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        return new NCheckResponse<>(taskService.getRequestedLeaves(customer, existingPerson, null, start, end, include_rejected),
                NCheckResponseStatus.SUCCESS, "Leaves get is ok");
    }

    // Creates a leave request for the caller, or edits one of the caller's own when leave_id is
    // above 0. Each step below returns its own status on failure, and the checks run in a fixed
    // order: person, leave type, leave id, dates, overlaps.
    @RequestMapping(method = RequestMethod.POST, value = "leave_and_mission/leave")
    public NCheckResponse<LeaveAndMission> updateLeave(@RequestParam(value = "leave_id", required = false, defaultValue = "-1") long leave_id,
                                             @RequestParam("requested_start_date") String requested_start_date,
                                             @RequestParam("requested_end_date") String requested_end_date,
                                             @RequestParam("leave_type_id") Long leave_Type_id,
                                             @RequestParam(value = "leave_policy", required = false, defaultValue = "NONE") LeaveAndMission.LeavePolicy leave_policy,
                                             @RequestParam("request_reason") String requestReason, Authentication auth) {
        Date requestedStartDate;
        Date requestedEndDate;
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);

        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        // The customer is reloaded by id through customerService rather than taken from the Person
        // as it is.
        Customer customer = customerService.getCustomer(existingPerson.getCustomer().getCustomerId());
        // The leave type must belong to the customer; it is checked before the leave id, so a bad
        // type wins over a bad leave id.
        CustomerLeaveType existingLeaveType = taskService.getCustomerLeaveType(customer, leave_Type_id);

        if (existingLeaveType == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.LEAVE_TYPE_NOT_AVAILABLE, "Invalid leave type id");
        }
        LeaveAndMission existingLeave = null;

        // The default -1 means "create"; any positive id must name an existing leave owned by the
        // caller, otherwise INVALID_LEAVE_ID.
        if (leave_id > 0) {
            existingLeave = taskService.getLeave(leave_id);
            if (existingLeave == null || !existingPerson.equals(existingLeave.getPerson())) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ID, "Invalid leave id");
            }
        }

        try {
            requestedStartDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_start_date);
            requestedEndDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_end_date);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        // A start after the end is refused; equal dates pass, giving a one-day request.
        if (requestedStartDate.after(requestedEndDate)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_DATES, "Invalid start date and end date");
        }

        // If any leave of the caller overlaps the range, the request passes only when the first
        // overlapping leave returned equals the leave being edited. For a new request
        // existingLeave is null, so any overlap refuses it with USER_ALREADY_HAS_LEAVES.
        if (!taskService.getLeavesForPerson(customer, existingPerson, requestedStartDate, requestedEndDate, false).isEmpty()) {
            if (!taskService.getLeavesForPerson(customer, existingPerson, requestedStartDate,
                    requestedEndDate, false).get(0).equals(existingLeave)) {
                return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_LEAVES, "User is already on leave on selected date range");
            }
        }

        // The same test is repeated against getRequestedLeaves, which is reported separately as
        // USER_ALREADY_HAS_REQUESTED_LEAVES.
        if (!taskService.getRequestedLeaves(customer, existingPerson, null,
                requestedStartDate, requestedEndDate, false).isEmpty()) {
            if (!taskService.getRequestedLeaves(customer, existingPerson, null,
                    requestedStartDate, requestedEndDate, false).get(0).equals(existingLeave)) {
                return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_REQUESTED_LEAVES, "User is already on leave on selected date range");
            }
        }

        // An edit always resets the approval status to NONE; the requested dates are passed twice,
        // once as the leave range and once as the requested range.
        if (leave_id > 0) {
            return new NCheckResponse<LeaveAndMission>(taskService.updateLeave(existingLeave, requestedStartDate, requestedEndDate,
                    existingLeaveType, LeaveAndMission.ApprovalStatus.NONE, leave_policy, requestReason, null, requestedStartDate, requestedEndDate),
                    NCheckResponseStatus.SUCCESS, "Leave updated successfully");
        } else {
            // A new request is stored with approval status NONE and the requested dates passed
            // twice, as in the update.
            LeaveAndMission leave = taskService.addLeave(customer, existingPerson, requestedStartDate, requestedEndDate,
                    existingLeaveType, LeaveAndMission.ApprovalStatus.NONE, leave_policy, requestReason, null, requestedStartDate, requestedEndDate);
            // A notification is created only for new requests; edits above send none.
            taskService.createLeaveNotification(customer, leave);
            return new NCheckResponse<LeaveAndMission>(leave, NCheckResponseStatus.SUCCESS, "Leave request added successfully");
        }
    }

    // Returns the caller's leave entitlement views; a caller that cannot be resolved gets
    // USER_NOT_AVAILABLE.
    @RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/leave/entitlement")
    public NCheckResponse<List<PersonLeaveEntitlementView>> getLeaveEntitlement(Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);

        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
        }
        return new NCheckResponse<List<PersonLeaveEntitlementView>>(
                taskService.getPersonLeaveEntitlementViews(existingPerson.getCustomer(), existingPerson),
                NCheckResponseStatus.SUCCESS, "Leave entitlement get ok.");
    }

    // Returns the customer's leave types; deleted types are left out unless include_deleted=true.
    @RequestMapping(method = RequestMethod.GET, value = "leave_and_mission/leave_type")
    public NCheckResponse<List<CustomerLeaveType>> getCustomerLeaveTypes(
            @RequestParam(value = "include_deleted", required = false, defaultValue = "false") boolean include_deleted,
            Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);

        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
        }

        return new NCheckResponse<>(customerService.getCustomerLeaveTypes(existingPerson.getCustomer(), include_deleted),
                NCheckResponseStatus.SUCCESS, "Successfully get the leave types");
    }

    // Builds one entry per date for the month range around the given YMD day: start comes from
    // DateUtil.getMonthStart and the end is one month later. Each entry holds the date, a leave
    // count for the caller and that day's holidays.
    @RequestMapping(method = RequestMethod.GET, value = "/leave_and_mission/{on}")
    public NCheckResponse<List<LeaveAndHolidayView>> getLeavesAndHolidays(@PathVariable String on, Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        Customer customer = existingPerson.getCustomer();

        try {
            Date parseDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, on);
            Date start = DateUtil.getMonthStart(parseDate, 1);
            Date end = DateUtil.addMonths(start, 1);

            Set<Date> datesInRange = DateUtil.getDateRange(start, end);
            List<LeaveAndHolidayView> leaveAndHolidayViews = new ArrayList<LeaveAndHolidayView>();

            // Each date costs two service calls, isOnLeave and getHolidays, so a month-long range
            // makes roughly sixty calls.
            for (Date date : datesInRange) {
                // The count only covers the caller, so it is always 0 or 1.
                long leaveCount = 0L;
                if (taskService.isOnLeave(customer, existingPerson, date)) {
                    leaveCount++;
                }
                leaveAndHolidayViews.add(new LeaveAndHolidayView(date,
                        leaveCount, taskService.getHolidays(customer, date, date)));
            }

            return new NCheckResponse<List<LeaveAndHolidayView>>(leaveAndHolidayViews,
                    NCheckResponseStatus.SUCCESS);
        } catch (NumberFormatException | ParseException e) {
            LoggerUtil.logError(TAG, "On", e);
            return new NCheckResponse<List<LeaveAndHolidayView>>(null, NCheckResponseStatus.ERROR,
                    "Invalid date");
        }
    }

    // Deletes one of the caller's own leave requests while it is still undecided.
    @RequestMapping(method = RequestMethod.DELETE, value = "leave_and_mission/leave/{leave_id}")
    public NCheckResponse<LeaveAndMission> deleteLeave(@PathVariable Long leave_id, Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);

        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid userID");
        }

        // The lookup takes only the id; the owner check below is what keeps other people's leaves
        // out.
        LeaveAndMission existingLeave = taskService.getLeave(leave_id);
        if (existingLeave == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ID, "Invalid Leave id");
        }

        if (!existingLeave.getPerson().equals(existingPerson)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ID, "Invalid Leave id");
        }
        // Only requests whose approval status is still NONE can be deleted; approved or rejected
        // ones get CAN_NOT_DELETE_REJECTED_OR_APPROVED_LEAVE.
        if (existingLeave.getApprovalStatus() != LeaveAndMission.ApprovalStatus.NONE) {
            return new NCheckResponse<>(null, NCheckResponseStatus.CAN_NOT_DELETE_REJECTED_OR_APPROVED_LEAVE, "Invalid Leave id");
        }

        taskService.deleteLeave(existingLeave);

        // The response carries the leave object that was passed to deleteLeave.
        return new NCheckResponse<>(existingLeave, NCheckResponseStatus.SUCCESS, "Leave deleted.");
    }

    // Returns the replacements involving the caller between two YMD dates, after reloading the
    // caller by id as in getLeaves.
    @RequestMapping(method = RequestMethod.GET, value = "/leave_and_mission/replacement/{from}/{to}")
    public NCheckResponse<List<Replacement>> getReplacements(@PathVariable String from, @PathVariable String to, Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        existingPerson = personService.getPerson(existingPerson.getPersonId());
        Customer customer = existingPerson.getCustomer();
        Date start;
        Date end;

        try {
            start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<List<Replacement>>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        return new NCheckResponse<>(taskService.getReplacementsForPerson(customer, existingPerson, start, end), NCheckResponseStatus.SUCCESS, "Replacements get is ok");
    }

    // Returns the additional-employee entries for the caller between two YMD dates, after
    // reloading the caller by id.
    @RequestMapping(method = RequestMethod.GET, value = "/leave_and_mission/additional_employee/{from}/{to}")
    public NCheckResponse<List<AdditionalEmployee>> getAdditionalEmployees(@PathVariable String from, @PathVariable String to, Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        existingPerson = personService.getPerson(existingPerson.getPersonId());
        Customer customer = existingPerson.getCustomer();
        Date start;
        Date end;

        try {
            start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<List<AdditionalEmployee>>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }
        return new NCheckResponse<>(taskService.getAdditionalEmployeesForPerson(customer, existingPerson, start, end), NCheckResponseStatus.SUCCESS, "Additional employees get is ok");
    }

    // Builds one combined view for the range: customer holidays, the caller's leaves, replacements
    // and additional employees, where every person shown is paired with their membership groups.
    @RequestMapping(method = RequestMethod.GET, value = "/leave_and_mission/{from}/{to}")
    public NCheckResponse<LeaveAndMissionView> getLeaveAndMissions(@PathVariable String from, @PathVariable String to,
                                                         @RequestParam(value = "include_rejected", required = false, defaultValue = "true") boolean include_rejected,
                                                         Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        existingPerson = personService.getPerson(existingPerson.getPersonId());
        Customer customer = existingPerson.getCustomer();
        Date start;
        Date end;

        try {
            start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
        } catch (ParseException ex) {
            LoggerUtil.logError(TAG, "Date", ex);
            return new NCheckResponse<LeaveAndMissionView>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
        }

        // Holidays are customer-wide and need no group data.
        List<Holiday> holidays = taskService.getHolidays(customer, start, end);

        // include_rejected is passed through here; replacements and additional employees below
        // have no such filter.
        List<LeaveAndMission> leaves = taskService.getLeaves(customer, existingPerson, null, start, end, include_rejected);
        List<LeaveView> leaveViews = new ArrayList<LeaveView>();
        // Each leave costs one getMembershipGroups call for the leave's person.
        leaves.forEach((item) -> {
            LeaveView leaveView = new LeaveView(item, userGroupService.getMembershipGroups(customer, item.getPerson()));
            leaveViews.add(leaveView);
        });

        List<Replacement> replacements = taskService.getReplacementsForPerson(customer, existingPerson, start, end);
        List<ReplacementView> replacementViews = new ArrayList<ReplacementView>();
        replacements.forEach((item) -> {
            // Each replacement gets exactly two PersonGroupsView entries, always in this order:
            // the person replaced first, the replacing person second.
            List<PersonGroupsView> personGroupsViews = new ArrayList<PersonGroupsView>();
            personGroupsViews.add(new PersonGroupsView(item.getReplacedForPerson(), userGroupService.getMembershipGroups(customer, item.getReplacedForPerson())));
            personGroupsViews.add(new PersonGroupsView(item.getReplacedByPerson(), userGroupService.getMembershipGroups(customer, item.getReplacedByPerson())));
            ReplacementView replacementView = new ReplacementView(item, personGroupsViews);
            replacementViews.add(replacementView);
        });


        List<AdditionalEmployee> additionalEmployees = taskService.getAdditionalEmployeesForPerson(customer, existingPerson, start, end);
        List<AdditionalEmployeeView> additionalEmployeeViews = new ArrayList<AdditionalEmployeeView>();
        // For additional employees, groups are looked up for the additional person of each entry.
        additionalEmployees.forEach((item) -> {
            AdditionalEmployeeView additionalEmployeeView = new AdditionalEmployeeView(item,
                    userGroupService.getMembershipGroups(customer, item.getAdditionalPerson()));
            additionalEmployeeViews.add(additionalEmployeeView);
        });
        // The four lists are combined in the order holidays, leaves, replacements, additional
        // employees.
        return new NCheckResponse<>(new LeaveAndMissionView(holidays, leaveViews, replacementViews, additionalEmployeeViews), NCheckResponseStatus.SUCCESS, "Leave and missions get is ok");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/device/person/")
    public NCheckResponse<List<Device>> getRegisteredDevicesForPerson(Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);
        return new NCheckResponse<>(deviceService.getRegisteredDevicesForPerson(existingPerson.getCustomer(), existingPerson), NCheckResponseStatus.SUCCESS, "Device get is ok");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/customconfig/{custom_type}/")
    public NCheckResponse<CustomDataConfig> getCustomDataConfig(@PathVariable CustomDataType custom_type, Authentication auth) {
        Person existingPerson = oAuth2UserService.getOAuth2Person(auth);

        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person");
        }

        return new NCheckResponse<CustomDataConfig>(customerCustomDataConfigService.getCustomConfig(existingPerson.getCustomer(), custom_type), NCheckResponseStatus.SUCCESS, "Get custom config");
    }

    // Resolves under the class mapping to /api/user/user/{pagenumber}/{pagesize}; every parameter
    // is forwarded, with the person type fixed to VISITOR, so only visitors can be listed here
    // whatever the client sends.
    @GetMapping("/user/{pagenumber}/{pagesize}")
    public NCheckResponse<PageData<Person>> getPersons(@PathVariable int pagenumber,
                                                       @PathVariable int pagesize,
                                                       @RequestParam(value = "sort", required = false, defaultValue = "ASC") String sort,
                                                       @RequestParam(value = "property", required = false, defaultValue = "personId") String property,
                                                       @RequestParam(value = "firstName", required = false, defaultValue = "") String firstName,
                                                       @RequestParam(value = "lastName", required = false, defaultValue = "") String lastName,
                                                       @RequestParam(value = "email", required = false, defaultValue = "") String email,
                                                       @RequestParam(value = "empCode", required = false, defaultValue = "") String empCode,
                                                       @RequestParam(value = "search", required = false, defaultValue = "") String searchTerm,
                                                       @RequestParam(value = "group_id", required = false, defaultValue = "-1") long group_id,
                                                       @RequestParam(value = "visit_start", required = false) String visit_start,
                                                       @RequestParam(value = "visit_end", required = false) String visit_end,
                                                       Authentication auth) {

        return visitorAdminController.getPersons(pagenumber, pagesize, sort, property, firstName,
                lastName, email, empCode, searchTerm, group_id, Person.PersonType.VISITOR, visit_start, visit_end, auth);
    }

    @GetMapping("/visitor_pass/visit/{person_id}")
    public NCheckResponse<VisitorPass> getVisitorPass(@PathVariable Long person_id, Authentication auth) {
        return visitorAdminController.getVisitorPass(person_id, auth);
    }

    @GetMapping("/visit_job/{jobId}/config")
    public NCheckResponse<String> getVisitJobConfig(@PathVariable Long jobId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        VisitJob job = visitService.getVisitJob(jobId, customer);
        if (job == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        String config = visitService.getVisitJobConfig(job);
        return new NCheckResponse<>(config, NCheckResponseStatus.SUCCESS);
    }

    // Lists visit schedules in a date window, by default from now until one month later,
    // optionally narrowed to one schedule, a search term, and with appointments when
    // include_appointments=true.
    @GetMapping("/visit_job_view")
    public NCheckResponse<List<VisitScheduleView>> getVisitJobs(
            @RequestParam(name = "schedule_id", required = false, defaultValue = "-1") long rosterId,
            @RequestParam(name = "search_term", required = false) String searchTerm,
            @RequestParam(name = "from", required = false) String from,
            @RequestParam(name = "to", required = false) String to,
            @RequestParam(name = "include_appointments", required = false, defaultValue = "false") boolean includeAppointments,
            Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);

        // Each bound falls back on its own default, so giving only from keeps end at one month
        // after now. A from more than a month ahead with no to therefore puts start after end and
        // is refused below.
        Date start = new Date();
        Date end = DateUtil.addMonths(start, 1);

        try {
            if (from != null && !from.isEmpty()) {
                start = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, from);
            }
            if (to != null && !to.isEmpty()) {
                end = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, to);
            }
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date format", e);
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        // Equal bounds pass; only a start strictly after the end is refused.
        if (start.after(end)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        Roster roster = null;
        // schedule_id is optional; a positive id must name a roster of the customer.
        if (rosterId > 0) {
            roster = taskService.getRoster(rosterId, customer);
            if (roster == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        // The caller is passed as the employee; the remaining nulls and false are fixed arguments
        // of this endpoint.
        return new NCheckResponse<>(visitService.getVisitJobs(customer,
                start, end, employee, roster, searchTerm, null, null, null, includeAppointments, false),
                NCheckResponseStatus.SUCCESS);
    }

    // Lists appointments filtered by any mix of job, visit, visitor, roster item, schedule,
    // appointment id, YMD range and request status. Each id filter defaults to -1, and any
    // positive id must resolve within the customer or the whole request gets INVALID_PARAMETERS.
    @GetMapping("/visit/appointment")
    public NCheckResponse<List<VisitAppointment>> getVisitAppointments(
            @RequestParam(value = "job_id", required = false, defaultValue = "-1") Long jobId,
            @RequestParam(value = "visit_id", required = false, defaultValue = "-1") Long visitId,
            @RequestParam(value = "visitor_id", required = false, defaultValue = "-1") Long visitorId,
            @RequestParam(value = "roster_item_id", required = false, defaultValue = "-1") Long rosterItemId,
            @RequestParam(value = "schedule_id", required = false, defaultValue = "-1") Long scheduleId,
            @RequestParam(value = "appointment_id", required = false, defaultValue = "-1") Long appointmentId,
            @RequestParam(value = "from", required = false) String visitFrom,
            @RequestParam(value = "to", required = false) String visitTo,
            @RequestParam(value = "request_status", required = false) VisitAppointment.RequestStatus requestStatus,
            Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);

        VisitJob job = null;
        if (jobId > 0) {
            job = visitService.getVisitJob(jobId, customer);
            if (job == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        Visit visit = null;
        if (visitId > 0) {
            visit = visitService.getVisit(visitId, customer);
            if (visit == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        Person visitor = null;
        if (visitorId > 0) {
            visitor = personService.getNotDeletedPersonByPersonId(customer, visitorId);
            // The visitor must exist, not be deleted, and be of type VISITOR; an employee id here
            // is refused.
            if (visitor == null || visitor.getPersonType() != Person.PersonType.VISITOR) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        RosterItem rosterItem = null;
        if (rosterItemId > 0) {
            rosterItem = taskService.getRosterItem(rosterItemId, customer);
            // Filtering by roster item requires the caller to be an attendant of that item.
            if (rosterItem == null || !visitService.isAttendant(rosterItem, employee)) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        Roster roster = null;
        if (scheduleId > 0) {
            roster = taskService.getRoster(scheduleId, customer);
            if (roster == null) {
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        Date from = null;
        Date to = null;
        try {
            // from stays at the start of its parsed day; only to is pushed to the end of its day.
            if (visitFrom != null && !visitFrom.isEmpty()) {
                from = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, visitFrom);
            }
            if (visitTo != null && !visitTo.isEmpty()) {
                // end of the given day (23:59:59)
                to = DateUtil.addTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, visitTo), 86399);
            }
        } catch (ParseException e) {
            LoggerUtil.logError(TAG, "Invalid date format", e);
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        // appointmentId is passed on even when it is still the -1 default, and the caller is
        // always passed as the employee.
        return new NCheckResponse<>(visitService.getVisitAppointments(job, visit, visitor,
                rosterItem, roster, employee, from, to, appointmentId, requestStatus, customer),
                NCheckResponseStatus.SUCCESS);
    }

    @PostMapping("/visit/visit_request")
    public NCheckResponse<VisitRequestResponse> requestVisit(@Valid @RequestBody VisitRequestView visitRequest, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);

        // A missing roster item id is refused before any lookup.
        if (visitRequest.getRosterItemId() == null) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        RosterItem visitRosterItem = taskService.getRosterItem(visitRequest.getRosterItemId(), customer);
        if (visitRosterItem == null || !visitService.isAttendant(visitRosterItem, employee)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        return visitorAdminController.requestVisit(visitRequest, auth);
    }

    @PostMapping("/visit/multiple_visit_request")
    public NCheckResponse<MultiVisitRequestResponse> requestMultipleVisit(@Valid @RequestBody MultipleVisitRequestView visitRequest,
                                                                          Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);

        // The map only ensures each distinct roster item id is looked up and checked once. For
        // example, appointments on items 5, 5 and 9 make two lookups.
        Map<Long, RosterItem> rosterItemMap = new HashMap<>();
        for (VisitRequestAppointmentView visitRequestAppointmentView : visitRequest.getAppointmentViews()) {
            if (!rosterItemMap.containsKey(visitRequestAppointmentView.getRosterItemId())) {
                RosterItem visitRosterItem = taskService.getRosterItem(visitRequestAppointmentView.getRosterItemId(), customer);
                if (visitRosterItem != null && visitService.isAttendant(visitRosterItem, employee)) {
                    rosterItemMap.put(visitRequestAppointmentView.getRosterItemId(), visitRosterItem);
                } else {
                    return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
                }
            }
        }
        return visitorAdminController.requestMultipleVisit(visitRequest, auth);
    }

    // Two attendance checks guard an update: the caller must attend the stored appointment, and
    // must also attend the roster item named in the incoming body, so an appointment cannot be
    // moved onto someone else's roster item.
    @PostMapping("/visit/appointment")
    public NCheckResponse<VisitAppointment> updateAppointment(@RequestBody VisitAppointment updatedAppointment, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);

        VisitAppointment existingAppointments = visitService.getVisitAppointments(updatedAppointment.getId(), customer);
        if (existingAppointments == null || existingAppointments.getAttendantRosterItem() == null ||
                !visitService.isAttendant(existingAppointments.getAttendantRosterItem(), employee)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        if (updatedAppointment.getAttendantRosterItem() == null ||
                !visitService.isAttendant(updatedAppointment.getAttendantRosterItem(), employee)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        return visitorAdminController.updateAppointment(updatedAppointment, auth);
    }

    // Deletes an appointment the caller attends; delete_visit defaults to true and is forwarded
    // unchanged.
    @DeleteMapping("/visit/appointment")
    public NCheckResponse<VisitAppointment> deleteAppointment(@RequestParam("appointment_id") Long appointmentId,
                                                              @RequestParam(value = "delete_visit", required = false, defaultValue = "true") boolean deleteVisit,
                                                              Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);

        VisitAppointment existingAppointments = visitService.getVisitAppointments(appointmentId, customer);
        if (existingAppointments == null || existingAppointments.getAttendantRosterItem() == null ||
                !visitService.isAttendant(existingAppointments.getAttendantRosterItem(), employee)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        return visitorAdminController.deleteAppointment(appointmentId, deleteVisit, auth);
    }

    // Schedules or sends a notification for an appointment the caller attends; sendAt, override,
    // type and recipients are forwarded unchanged.
    @RequestMapping(method = RequestMethod.POST, value = "/visit/appointment/{appointmentId}/send_notification")
    public NCheckResponse<Void> sendAppointmentNotification(@PathVariable Long appointmentId,
                                                            @RequestParam(value = "sendAt", required = false) String sendAt,
                                                            @RequestParam(value = "override", required = false, defaultValue = "true") boolean override,
                                                            @RequestParam(value = "notificationType", required = true) NotificationMessage.NotificationType notificationType,
                                                            @RequestBody List<RosterNotificationConfiguration.NotificationRecipient> notificationRecipients,
                                                            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);
        VisitAppointment visitAppointment = visitService.getVisitAppointments(appointmentId, customer);
        if (visitAppointment == null || !visitService.isAttendant(visitAppointment.getAttendantRosterItem(), employee)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        return visitorAdminController.sendAppointmentNotification(appointmentId, sendAt,
                override, notificationType, notificationRecipients, auth);
    }

    // Sends a notification for a visit note: the template data must exist and belong to an
    // APPOINTMENT, and its objectId is then used as the appointment id for the attendance check.
    @RequestMapping(method = RequestMethod.POST, value = "/visit/appointment/templatedata/{templateDataId}/send_notification")
    public NCheckResponse<Void> sendVisitNoteNotification(@PathVariable Long templateDataId,
                                                          @RequestParam(value = "sendAt", required = false) String sendAt,
                                                          @RequestParam(value = "override", required = false, defaultValue = "true") boolean override,
                                                          @RequestBody List<RosterNotificationConfiguration.NotificationRecipient> notificationRecipients,
                                                          Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);
        TemplateData existingData = customerService.getTemplateData(customer, templateDataId);
        if (existingData == null || existingData.getObjectType() != TemplateDataObjectType.APPOINTMENT) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        VisitAppointment visitAppointment = visitService.getVisitAppointments(existingData.getObjectId(), customer);
        if (visitAppointment == null || !visitService.isAttendant(visitAppointment.getAttendantRosterItem(), employee)) {
            return new NCheckResponse(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        return visitorAdminController.sendVisitNoteNotification(templateDataId, sendAt, override, notificationRecipients, auth);
    }

    @GetMapping("/config/{configName}")
    public NCheckResponse<Collection<JsonNode>> getConfig(@PathVariable String configName, Authentication auth) {
        return visitorAdminController.getConfig(configName, auth);
    }

    // Served under two paths; when the shorter path matches, templateType is null.
    @GetMapping({"/template/{templateName}/{templateType}", "/template/{templateName}"})
    public void getTemplate(@PathVariable String templateName,
                            @PathVariable(value = "templateType", required = false) String templateType,
                            Authentication auth, HttpServletResponse response) {
        visitorAdminController.getTemplate(templateName, templateType, auth, response);
    }

    // Lists template data for one object only after validateTemplateData accepts the object type
    // and id for the caller.
    @RequestMapping(method = RequestMethod.GET, value = "/template/data")
    public NCheckResponse<List<TemplateData>> getTemplateData(
            @RequestParam(value = "template_name", required = false) String templateName,
            @RequestParam("object_type") TemplateDataObjectType type,
            @RequestParam("object_id") long dataId,
            Authentication auth) {
        Person employee = oAuth2UserService.getOAuth2Person(auth);
        if (!validateTemplateData(type, dataId, employee)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        return visitorAdminController.getTemplateData(templateName, type, dataId, auth);
    }

    // The template data is loaded first, and its stored object type and id, not client input,
    // drive the attendance check.
    @RequestMapping(method = RequestMethod.GET, value = "/template/data/attachment")
    public NCheckResponse<List<TemplateDataAttachment>> getTemplateDataAttachmentList(
            @RequestParam("template_data_id") Long templateDataId,
            @RequestParam(value = "attachment_name", required = false) String attachmentName,
            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);

        TemplateData templateData = customerService.getTemplateData(customer, templateDataId);
        if (!validateTemplateData(templateData.getObjectType(), templateData.getObjectId(), employee)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        return visitorAdminController.getTemplateDataAttachmentList(templateDataId, attachmentName, auth);
    }

    // Failures are answered with 204 No Content and an empty body instead of an NCheckResponse,
    // because this method writes the attachment to the response stream itself.
    @RequestMapping(method = RequestMethod.GET, value = "/template/data/attachment/{attachmentId}/data")
    public void getTemplateDataAttachment(@PathVariable long attachmentId, Authentication auth,
                                          HttpServletResponse response) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);

        TemplateDataAttachment templateDataAttachment = customerService.getTemplateDataAttachment(customer, attachmentId);
        if (templateDataAttachment == null) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        // The owning template data is fetched again within the caller's customer, using the id
        // held by the attachment.
        TemplateData templateData = customerService.getTemplateData(customer, templateDataAttachment.getTemplateData().getTemplateDataId());
        if (!validateTemplateData(templateData.getObjectType(), templateData.getObjectId(), employee)) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }

        visitorAdminController.getTemplateDataAttachment(attachmentId, auth, response);
    }

    // Deletes template data only when its stored object is an appointment the caller attends.
    @RequestMapping(method = RequestMethod.DELETE, value = "/templatedata/{dataId}")
    public NCheckResponse<Void> deleteTemplateData(@PathVariable long dataId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);
        TemplateData templateData = customerService.getTemplateData(customer, dataId);
        if (!validateTemplateData(templateData.getObjectType(), templateData.getObjectId(), employee)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        return visitorAdminController.deleteTemplateData(dataId, auth);
    }

    // Expects a multipart request with a "templatedata" part bound to TemplateData and file parts
    // named "attach".
    @RequestMapping(method = RequestMethod.POST, value = "/template/data", consumes = {"application/json", "multipart/form-data"})
    public NCheckResponse<Void> updateTemplateData(@RequestPart("templatedata") TemplateData templateData,
                                                   @RequestPart("attach") List<MultipartFile> attachFiles,
                                                   Authentication auth) {
        oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person employee = oAuth2UserService.getOAuth2Person(auth);
        // The check uses the object type and id sent by the client, so new or changed data can
        // only target appointments the caller attends.
        if (!validateTemplateData(templateData.getObjectType(), templateData.getObjectId(), employee)) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        return visitorAdminController.updateTemplateData(templateData, attachFiles, auth);
    }

    // Handles any exception thrown by this controller's handlers, including argument binding and
    // validation errors. TooManyRequestException becomes HTTP 429 with OPERATION_NOT_ALLOWED;
    // every other exception is logged with the request URI and returned as SYSTEM_ERROR without
    // setting a status here.
    @ExceptionHandler({Exception.class})
    public NCheckResponse<Object> handleError(HttpServletRequest req, HttpServletResponse response, Exception ex) {
        if (ex instanceof TooManyRequestException) {
            response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
            return new NCheckResponse<Object>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "Too many requests");
        } else {
            // A null request is logged with a fixed placeholder text in place of the URI.
            LoggerUtil.logError(TAG, (req != null ? req.getRequestURI() : " Empty request URL"), ex);
            return new NCheckResponse<Object>(null, NCheckResponseStatus.SYSTEM_ERROR, "System error");
        }
    }
}
