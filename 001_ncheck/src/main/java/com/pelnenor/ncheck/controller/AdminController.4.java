package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Secured({"ROLE_ADMIN"})
@RequestMapping({"/web/admin", "/api/admin"})
public class AdminController extends AdminAuditorController{
    private static final String TAG = AdminController.class.getSimpleName();

    @Autowired
    private OAuth2UserService oAuth2UserService;
    @Autowired
    private PersonService personService;
    @Autowired
    private TaskService taskService;

    @RequestMapping(method = RequestMethod.POST, value = "leave_and_mission/leave/add")
    public NCheckResponse<LeaveAndMission> addLeave(
            @RequestParam(value = "person_id") long person_id,
            @RequestParam(value = "start_date") String start_date,
            @RequestParam(value = "end_date") String end_date,
            @RequestParam(value = "leave_type_id") long leave_Type_id,
            @RequestParam(value = "approval_status", defaultValue = "APPROVED") LeaveAndMission.ApprovalStatus approval_status,
            @RequestParam(value = "leave_policy", defaultValue = "NONE") LeaveAndMission.LeavePolicy leave_policy,
            @RequestParam(value = "request_reason") String request_reason,
            @RequestParam(value = "approve_reason") String approve_reason,
            @RequestParam(value = "requested_start_date") String requested_start_date,
            @RequestParam(value = "requested_end_date") String requested_end_date,
            Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }
        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse(NCheckResponseStatus.INVALID_PARAMETERS);
        }
        final CustomerLeaveType existingLeaveType = taskService.getCustomerLeaveType(customer,leave_Type_id);
        if (existingLeaveType == null) {
            return new NCheckResponse<>(null,NCheckResponseStatus.LEAVE_TYPE_NOT_AVAILABLE,"Invalid leave type id");
        }

        Date startDate;
        Date endDate;
        try {
            startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }
        if(startDate.after(endDate)){
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATES,"Invalid start date and end date");
        }

        Date requestedStartDate;
        Date requestedEndDate;
        try {
            requestedStartDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_start_date);
            requestedEndDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_end_date);
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }
        if(requestedStartDate.after(requestedEndDate)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_DATES, "Invalid requested start date and requested end date");
        }

        if (!taskService.getLeavesForPerson(customer, existingPerson, startDate, endDate, false).isEmpty()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_LEAVES, "User is already on leave on selected date range");
        }

        if (!taskService.getRequestedLeaves(customer, existingPerson, null, startDate, endDate, false).isEmpty()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_REQUESTED_LEAVES, "User is already on leave on selected date range");
        }

        return getRequestHandler(auth).addLeave(existingPerson,startDate,endDate, existingLeaveType, approval_status,
                leave_policy, request_reason, approve_reason, requestedStartDate, requestedEndDate, auth);
    }

    @RequestMapping(method = RequestMethod.POST, value = "leave_and_mission/leave")
    public NCheckResponse<LeaveAndMission> updateAddLeave(
            @RequestParam(value = "leave_id", required = false, defaultValue = "-1") Long leave_id,
            @RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
            @RequestParam(value = "start_date") String start_date,
            @RequestParam(value = "end_date") String end_date,
            @RequestParam(value = "leave_type_id") long leave_Type_id,
            @RequestParam(value = "approval_status", defaultValue = "APPROVED") LeaveAndMission.ApprovalStatus approval_status,
            @RequestParam(value = "leave_policy", defaultValue = "NONE") LeaveAndMission.LeavePolicy leave_policy,
            @RequestParam(value = "request_reason") String request_reason,
            @RequestParam(value = "approve_reason") String approve_reason,
            @RequestParam(value = "requested_start_date") String requested_start_date,
            @RequestParam(value = "requested_end_date") String requested_end_date,
            Authentication auth) {
        if ((leave_id < 0 && person_id < 0) || (leave_id > 0 && person_id > 0)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid parameters");
        }

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final CustomerLeaveType existingLeaveType = taskService.getCustomerLeaveType(customer,leave_Type_id);
        if (existingLeaveType == null) {
            return new NCheckResponse<>(null,NCheckResponseStatus.LEAVE_TYPE_NOT_AVAILABLE,"Invalid leave type id");
        }

        Person existingPerson = null;
        LeaveAndMission existingLeave = null;
        if (leave_id > 0) {
            existingLeave = taskService.getLeave(leave_id);
            if (existingLeave == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ID, "Invalid leave id");
            }
        }
        if (person_id > 0) {
            existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
            if (existingPerson == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
            }
            if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
                return new NCheckResponse(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }

        Date startDate;
        Date endDate;
        Date requestedStartDate;
        Date requestedEndDate;
        try {
            startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            requestedStartDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_start_date);
            requestedEndDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_end_date);
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }

        if(startDate.after(endDate)){
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATES,"Invalid start date and end date");
        }
        if(requestedStartDate.after(requestedEndDate)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_DATES, "Invalid requested start date and requested end date");
        }

        if (!taskService.getLeavesForPerson(customer, existingPerson, startDate, endDate, false).isEmpty() &&
                !taskService.getLeavesForPerson(customer, existingPerson, startDate, endDate, false).get(0).equals(existingLeave)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_LEAVES, "User is already on leave on selected date range");
        }

        if (!taskService.getRequestedLeaves(customer, existingPerson, null, startDate, endDate, false).isEmpty() &&
                !taskService.getRequestedLeaves(customer, existingPerson, null, startDate, endDate, false).get(0).equals(existingLeave)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_REQUESTED_LEAVES, "User already has requested leaves on selected date range");
        }

        if (leave_id > 0) {
            return getRequestHandler(auth).updateLeave(existingLeave,startDate,endDate, existingLeaveType, approval_status,
                    leave_policy, request_reason, approve_reason, requestedStartDate, requestedEndDate, auth);
        } else {
            return getRequestHandler(auth).addLeave(existingPerson,startDate,endDate, existingLeaveType, approval_status,
                    leave_policy, request_reason, approve_reason, requestedStartDate, requestedEndDate, auth);
        }
    }

    @PostMapping(value = "leave_and_mission/leave/{leaveId}")
    public NCheckResponse<LeaveAndMission> updateLeave(
            @PathVariable(value = "leaveId") Long leaveId,
            @RequestParam(value = "start_date", required = false) String start_date,
            @RequestParam(value = "end_date", required = false) String end_date,
            @RequestParam(value = "leave_type_id") Long leave_Type_id,
            @RequestParam(value = "approval_status", defaultValue = "NONE") LeaveAndMission.ApprovalStatus approval_status,
            @RequestParam(value = "leave_policy", defaultValue = "NONE") LeaveAndMission.LeavePolicy leave_policy,
            @RequestParam(value = "request_reason") String request_reason,
            @RequestParam(value = "approve_reason") String approve_reason,
            @RequestParam(value = "requested_start_date") String requested_start_date,
            @RequestParam(value = "requested_end_date") String requested_end_date,
            Authentication auth){

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final LeaveAndMission existingLeave = taskService.getLeave(leaveId);
        if (existingLeave == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ID, "Invalid leave id");
        }
        final CustomerLeaveType existingLeaveType = taskService.getCustomerLeaveType(customer,leave_Type_id);
        if (existingLeaveType == null) {
            return new NCheckResponse<>(null,NCheckResponseStatus.LEAVE_TYPE_NOT_AVAILABLE,"Invalid leave type id");
        }

        Date startDate = existingLeave.getStartDate();
        Date endDate = existingLeave.getEndDate();
        if ((start_date != null && !start_date.isEmpty())) {
            try {
                startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            } catch (ParseException ex) {
                LoggerUtil.logError(TAG, "Date", ex);
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }
        if ((end_date != null && !end_date.isEmpty())) {
            try {
                endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            } catch (ParseException ex) {
                LoggerUtil.logError(TAG, "Date", ex);
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }

        Date requestedStartDate = existingLeave.getRequestedStartDate();
        Date requestedEndDate = existingLeave.getRequestedEndDate();
        if ((requested_start_date != null && !requested_start_date.isEmpty())) {
            try {
                requestedStartDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_start_date);
            } catch (ParseException ex) {
                LoggerUtil.logError(TAG, "Date", ex);
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }
        if ((requested_end_date != null && !requested_end_date.isEmpty())) {
            try {
                requestedEndDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, requested_end_date);
            } catch (ParseException ex) {
                LoggerUtil.logError(TAG, "Date", ex);
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TIME_FORMAT, "Invalid date format");
            }
        }

        if(startDate.after(endDate)){
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATES,"Invalid start date and end date");
        }
        if(requestedStartDate.after(requestedEndDate)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_DATES, "Invalid requested start date and requested end date");
        }

        List<LeaveAndMission> leaves = taskService.getLeavesForPerson(customer, existingLeave.getPerson(), startDate, endDate, false);
        if (!leaves.isEmpty() && !leaves.get(0).equals(existingLeave)){
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_LEAVES, "User is already on leave on selected date range");
        }

        List<LeaveAndMission> leaveRequests = taskService.getRequestedLeaves(customer, existingLeave.getPerson(), null, startDate, endDate, false);
        if (!leaveRequests.isEmpty() && !leaveRequests.get(0).equals(existingLeave)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_ALREADY_HAS_REQUESTED_LEAVES, "User already has requested leaves on selected date range");
        }

        return getRequestHandler(auth).updateLeave(existingLeave,startDate,endDate, existingLeaveType,
                approval_status, leave_policy, request_reason, approve_reason, requestedStartDate, requestedEndDate, auth);
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "leave_and_mission/leave/{leave_id}")
    public NCheckResponse<LeaveAndMission> deleteLeave(
            @PathVariable Long leave_id,
            Authentication auth) {
        final LeaveAndMission existingLeave = taskService.getLeave(leave_id);
        if (existingLeave == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_LEAVE_ID, "Invalid Leave id");
        }
        return getRequestHandler(auth).deleteLeave(existingLeave, auth);
    }

    @RequestMapping(method = RequestMethod.POST, value = "leave_and_mission/holiday/add")
    public NCheckResponse<Holiday> addHoliday(
            @RequestParam(value = "date") String date,
            @RequestParam(value = "description", required = false) String description,
            Authentication auth) {
        Date parsedDate;
        try {
            parsedDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, date);
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }
        return getRequestHandler(auth).addHoliday(parsedDate, description, auth);
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "leave_and_mission/holiday/{holiday_id}")
    public NCheckResponse<Holiday> deleteHoliday(
            @PathVariable Long holiday_id,
            Authentication auth) {
        final Holiday existingHoliday = taskService.getHoliday(holiday_id);
        if (existingHoliday == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_HOLIDAY_ID, "Invalid Holiday id");
        }
        return getRequestHandler(auth).deleteHoliday(existingHoliday, auth);
    }

    @PostMapping(value = "leave_and_mission/holiday/recurring")
    public NCheckResponse<HolidayConfiguration> updateRecurringHoliday(
            @RequestParam(value = "holiday_configuration_id", required = false, defaultValue="-1") Long holiday_configuration_id,
            @RequestParam(value = "recurring_type") HolidayConfiguration.RecurringType recurring_type,
            @RequestParam(value = "day", required = false, defaultValue="-1") Integer day,
            @RequestParam(value = "month", required = false, defaultValue = "-1") Integer month,
            @RequestParam(value = "description") String description,
            @RequestParam(value = "start_date", required = false) String start_date,
            @RequestParam(value = "end_date", required = false) String end_date,
            Authentication auth) {
        if (recurring_type == HolidayConfiguration.RecurringType.WEEKLY){
            month = -1;
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        if ((start_date != null && end_date == null) || (start_date == null && end_date != null)) {
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATE_RANGE,"Invalid date range");
        }

        Date startDate = null;
        Date endDate = null;
        try {
            if ((start_date != null  && !start_date.isEmpty())) {
                startDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, start_date);
            }
            if ((end_date != null && !end_date.isEmpty())) {
                endDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, end_date);
            }
        } catch (ParseException ex){
            LoggerUtil.logError(TAG,"Date", ex);
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_TIME_FORMAT,"Invalid date format");
        }

        if (startDate != null && endDate != null && startDate.after(endDate)) {
            return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DATES,"Invalid start date and end date");

        }

        HolidayConfiguration existingHolidayConfiguration = null;
        if (holiday_configuration_id > 0) {
            existingHolidayConfiguration = taskService.getRecurringHoliday(customer, holiday_configuration_id);
            if (existingHolidayConfiguration == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_HOLIDAY_CONFIGURATION_ID, "Invalid holiday configuration id");
            }
        } else if (taskService.hasHolidayConfiguration(customer, recurring_type, day, month, startDate, endDate)) {
            return new NCheckResponse<>(null,
                    NCheckResponseStatus.ALREADY_HAS_HOLIDAY_CONFIGURATION_WITH_SAME_CONFIG,
                    "Customer already has holiday configuration with same configs");
        }

        if (recurring_type == HolidayConfiguration.RecurringType.WEEKLY) {
            if (day < 1 || day > 7) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DAY_FOR_WEEKLY_HOLIDAY,"Invalid day for recurring type weekly");
            }
        }
        if (recurring_type == HolidayConfiguration.RecurringType.MONTHLY) {
            if (day < 1 || day > 31) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DAY_FOR_MONTHLY_HOLIDAY,"Invalid day for recurring type monthly");
            }
        }
        if (recurring_type == HolidayConfiguration.RecurringType.YEARLY) {
            if (day < 1 || day > 31) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_DAY_FOR_YEARLY_HOLIDAY,"Invalid day for recurring type yearly");
            }
            if (month < 1 || month > 12) {
                return new NCheckResponse<>(null,NCheckResponseStatus.INVALID_MONTH,"Invalid month for recurring type yearly");
            }
        }


        return getRequestHandler(auth).updateRecurringHoliday(existingHolidayConfiguration, recurring_type, day, month, description, startDate, endDate, auth);
    }

}
