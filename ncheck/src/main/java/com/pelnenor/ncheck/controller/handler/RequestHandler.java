/*
 * Declares, without implementing, the request operations for people and groups, biometrics, tasks
 * and rosters, leave and holidays, devices, event logs, settings, the dashboard, locations,
 * reports, import and export, QuickBooks sync and customer jobs. Every method except
 * getAccessLocations takes a Spring Security Authentication for the caller. Every method that
 * returns a value wraps it in NCheckResponse, and paged queries return PageData. Several void
 * methods take an HttpServletResponse, so their output can only reach the client by being written
 * to it. Most operations take entity objects such as Person, UserGroup or Device, while some take
 * primitive long ids instead.
 */
package com.pelnenor.ncheck.controller.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.ImportDataType;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PersonLeaveEntitlement;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Replacement;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.ReportType;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UpdatePerson;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.DeviceConfiguration;
import com.pelnenor.ncheck.bo.setting.GroupSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.ActionTokenRequest;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.AdditionalEmployeeView;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics;
import com.pelnenor.ncheck.bo.view.DeviceConfigurationView;
import com.pelnenor.ncheck.bo.view.DeviceSetting;
import com.pelnenor.ncheck.bo.view.EnrollmentStatusView;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.LeaveAndHolidayView;
import com.pelnenor.ncheck.bo.view.LeaveAndMissionView;
import com.pelnenor.ncheck.bo.view.LeaveView;
import com.pelnenor.ncheck.bo.view.PersonLeaveEntitlementView;
import com.pelnenor.ncheck.bo.view.PersonLeaveView;
import com.pelnenor.ncheck.bo.view.ReplacementView;
import com.pelnenor.ncheck.bo.view.RosterItemUserView;
import com.pelnenor.ncheck.bo.view.TaskRosterItemView;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookEmployeeSyncStatus;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookSyncEmployee;
import com.pelnenor.ncheck.bo.view.report.AbsenteeReport;
import com.pelnenor.ncheck.bo.view.report.AppointmentTrendView;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.OverTimeView;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.bo.view.report.ReportScheduleView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.VisitAppointmentReportView;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.bo.view.report.WorkReport;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.Authentication;
import org.springframework.web.multipart.MultipartFile;

/**
 * The interface has no default methods and no constants, so each implementing class must give a
 * body for every declaration here. Adding or changing a signature breaks every implementation
 * until it is updated to match.
 */
public interface RequestHandler {

    // **************************************************************************
    //
    // User & Admin controller methods
    //
    // **************************************************************************
    public NCheckResponse<Person> getPerson(long id, Authentication authentication);

    /**
     * Takes the same primitive id as getPerson but returns a PersonLeaveView instead of the Person
     * entity. Because id is a long, a caller cannot pass null to mean no person.
     */
    public NCheckResponse<PersonLeaveView> getPersonWithLeaveDetails(long id, Authentication authentication);

    /**
     * Spring Data PageRequest pages are zero-based, so PageRequest.of(2, 20) asks for rows 40 to
     * 59. The string filters, userGroup and personType are references and may be passed as null.
     * isDeleted is a primitive and always carries a value.
     */
    public NCheckResponse<PageData<Person>> getPersons(PageRequest request, String firstName, String lastName, String email, String code,
                                                          String searchTerm, UserGroup userGroup, boolean isDeleted, Person.PersonType personType, Authentication authentication);

    /**
     * Unlike most methods in this section, it looks up by a primitive person id rather than a
     * Person. The result is a List, so its type alone does not rule out a group appearing twice.
     */
    public NCheckResponse<List<UserGroup>> getPersonsGroups(long id, Authentication authentication);

    /**
     * Returns void, so whatever it produces can reach the client only through the
     * HttpServletResponse. The response comes before the Authentication here, while getBiometric
     * and getUserGroupThumbnail put the response last.
     */
    public void getPersonThumbnail(long personId, HttpServletResponse response, Authentication authentication);

    /**
     * sendToken is a primitive flag, so every caller has to choose it explicitly.
     */
    public NCheckResponse<Person> updatePerson(UpdatePerson personView, boolean sendToken, Authentication authentication);

    /**
     * The new password is a plain String passed next to the Person it belongs to. The result is
     * the Person itself, not a separate status flag.
     */
    public NCheckResponse<Person> updatePersonPassword(Person person, String password, Authentication authentication);

    /**
     * status is a primitive boolean, so the same method takes both true and false. blockDevice has
     * the same shape for a Device.
     */
    public NCheckResponse<Person> blockPerson(Person person, boolean status, Authentication authentication);

    /**
     * The thumbnail arrives as a raw byte array. getPersonThumbnail reads by primitive id and
     * writes to an HttpServletResponse, so the write and read paths use different argument types.
     */
    public NCheckResponse<Person> setPersonThumbnail(Person person, byte[] thumbnail, Authentication authentication);

    /**
     * keepMembership is a primitive flag, so each call must state which kind of delete it wants.
     */
    public NCheckResponse<Person> deletePerson(Person person, boolean keepMembership, Authentication authentication);

    /**
     * Takes only the Person and no flag, unlike deletePerson with its keepMembership choice. The
     * Person comes back inside the NCheckResponse.
     */
    public NCheckResponse<Person> recoverPerson(Person person, Authentication authentication);

    /**
     * The first of eight setCustomData overloads, told apart only by the type of the first
     * parameter: Person, UserGroup, Task, Roster, RosterItem, Device, Eventlog or VisitJob. A call
     * whose first argument is a bare null literal matches several of them and fails to compile, so
     * the null needs a cast.
     */
    public NCheckResponse<CustomData> setCustomData(Person person, String data, Authentication authentication);

    /**
     * Both parameters are Designation, with the existing value first and the replacement second.
     * Swapping them still compiles.
     */
    public NCheckResponse<Designation> updatePersonDesignation(Designation designation, Designation newDesignation, Authentication authentication);

    /**
     * Returns void and takes no HttpServletResponse, so the caller gets no result object. Any
     * failure reported to the caller can only arrive as an exception.
     */
    public void deletePersonDesignation(Designation designation, Authentication authentication);

    /**
     * The only input is the Authentication, so no filter can be passed from the caller's side.
     */
    public NCheckResponse<List<Designation>> getPersonDesignations(Authentication authentication);

    /**
     * person and operator are adjacent Person parameters, and fromDate and toDate are adjacent
     * Dates. Both pairs share a type, so swapped arguments compile. The PageRequest comes near the
     * end here, not first as in getPersons.
     */
    public NCheckResponse<PageData<UnIdentifiedEventLog>> getUnidentifiedEventlogs(Date fromDate, Date toDate,
                                                                                             UnIdentifiedEventLog.ErrorEventType errorEventType, Person person, Person operator,
                                                                                             UserGroup userGroup, BiometricType modality, PageRequest pageRequest, Authentication authentication);

    /**
     * Returns AuthenticationData, the same type deleteBiometric takes, so an element of this list
     * can be passed straight to deleteBiometric. personId is a primitive long and cannot be null.
     */
    public NCheckResponse<List<AuthenticationData>> getBiometricData(BiometricType biometricType, long personId, Authentication authentication);

    /**
     * Returns void and puts the HttpServletResponse last, so output reaches the client only
     * through that response. biometricId is a primitive long.
     */
    public void getBiometric(long biometricId, Authentication authentication, HttpServletResponse response);

    /**
     * Has exactly the same parameter list as getBiometric, so calling the wrong one of the two
     * still compiles.
     */
    public void getBiometricTemplate(long biometricId, Authentication authentication, HttpServletResponse response);

    /**
     * duplicateCheck is a primitive flag. The result is an EnrollmentStatusView, so callers read the
     * outcome of the enrollment from that view.
     */
    public NCheckResponse<EnrollmentStatusView> enrollbiometric(Person person, IdentificationData identificationData, BiometricType biometricType, boolean duplicateCheck, Authentication authentication);

    /**
     * Returns an EnrollmentStatusView like enrollbiometric. It takes a String secret instead of
     * IdentificationData and a BiometricType, and it has no duplicateCheck flag.
     */
    public NCheckResponse<EnrollmentStatusView> updateSecret(Person person, String secret, Authentication authentication);

    /**
     * The wrapped result has the same AuthenticationData type as the argument, as with most delete
     * methods in this interface.
     */
    public NCheckResponse<AuthenticationData> deleteBiometric(AuthenticationData authenticationData, Authentication authentication);

    /**
     * This overload takes one UnIdentifiedIdData object and returns only a Boolean. The other
     * overload takes a List of Long ids and returns a Map from Long to EnrollmentStatusView, so it
     * gives a per-key status.
     */
    public NCheckResponse<Boolean> enrollBiometricFromUnIdentifiedImage(Person person, UnIdentifiedIdData unIdentifiedIdData, boolean duplicateCheck, Authentication authentication);

    /**
     * The map's key type matches the element type of unIdentifiedIds. Map keys are unique, so the
     * result holds one entry per distinct key whatever repeats the list contains.
     */
    public NCheckResponse<Map<Long, EnrollmentStatusView>> enrollBiometricFromUnIdentifiedImage(Person person, List<Long> unIdentifiedIds, boolean duplicateCheck, Authentication authentication);

    /**
     * Takes a primitive id rather than an UnIdentifiedIdData. The NCheckResponse carries an
     * untyped Object, so a caller must cast or inspect the content.
     */
    public NCheckResponse<Object> deleteUnIdentifiedImage(long id, Authentication authentication);

    /**
     * maxResults is a primitive int, so nothing in its type rules out zero or negative values. The
     * identificationData and biometricType pair matches the one taken by enrollbiometric.
     */
    public NCheckResponse<List<Person>> getSuggestedPersons(IdentificationData identificationData, BiometricType biometricType, int maxResults, Authentication authentication);

    /**
     * Takes the UserGroup entity, while getPersonThumbnail takes a primitive id. The
     * HttpServletResponse is last, and the method returns void.
     */
    public void getUserGroupThumbnail(UserGroup userGroup, Authentication authentication, HttpServletResponse response);

    /**
     * The lower-case g in getgroup, getgroupUsers, getgroups and getgroupAdmins is part of the
     * names, so callers and implementations must spell them exactly this way.
     */
    public NCheckResponse<UserGroup> getgroup(long groupId, Authentication authentication);

    /**
     * personType is a reference, so null passes the compiler. Results are paged by pageRequest and
     * come back in PageData.
     */
    public NCheckResponse<PageData<Person>> getgroupUsers(PageRequest pageRequest, UserGroup userGroup, Person.PersonType personType,
                                                                 Authentication authentication);

    /**
     * groupCode, description and searchTerm are three adjacent Strings, so their order is not
     * checked by the compiler.
     */
    public NCheckResponse<PageData<UserGroup>> getgroups(PageRequest pageRequest, String groupCode, String description,
                                                               String searchTerm, Authentication authentication);

    /**
     * Takes a primitive groupId, while updateGroupAdmin takes the UserGroup entity. Both deal in
     * AdminGroup.
     */
    public NCheckResponse<List<AdminGroup>> getgroupAdmins(long groupId, Authentication authentication);

    /**
     * Returns List<Object>, so the signature does not fix the element type. Callers must test each
     * element's runtime class, for example with instanceof.
     */
    public NCheckResponse<List<Object>> getUsersAndGroups(String searchTerm, Authentication authentication);

    /**
     * The group counterpart of setPersonThumbnail: it takes raw bytes and returns the UserGroup,
     * though the prefix is update rather than set.
     */
    public NCheckResponse<UserGroup> updateUserGroupThumbnail(UserGroup userGroup, byte[] thumbnail, Authentication authentication);

    /**
     * Takes only the UserGroup, so every changed field has to be carried on that object.
     */
    public NCheckResponse<UserGroup> updateGroup(UserGroup userGroup, Authentication authentication);

    /**
     * The compiler picks this overload when the first argument's static type is UserGroup.
     */
    public NCheckResponse<CustomData> setCustomData(UserGroup userGroup, String data, Authentication authentication);

    /**
     * One of two updategroupuser overloads. This one takes a single Person with an isInGroup flag
     * and returns a Person. The other takes an int offset with a List of Person and returns the
     * UserGroup.
     */
    public NCheckResponse<Person> updategroupuser(UserGroup userGroup, Person person, boolean isInGroup,
                                                        Authentication authentication);

    /**
     * Has no isInGroup flag, unlike the updategroupuser overload with a single Person. Note the
     * capital G with a lower-case u in the name.
     */
    public NCheckResponse<Person> addGroupuser(UserGroup userGroup, Person person, Authentication authentication);

    /**
     * The wrapped result is the same UserGroup type that was passed in.
     */
    public NCheckResponse<UserGroup> deletegroup(UserGroup userGroup, Authentication authentication);

    /**
     * Acts on the group alone, with no Person argument. It returns a UserGroup, whereas
     * deletegroupUser takes one Person and returns a Person.
     */
    public NCheckResponse<UserGroup> deleteGroupUsers(UserGroup userGroup, Authentication authentication);

    /**
     * afterDate is the only input besides the group and the caller. Being a Date reference, it can
     * be passed as null as far as the compiler is concerned.
     */
    public NCheckResponse<UserGroup> restoreGroupUsers(UserGroup userGroup, Date afterDate, Authentication authentication);

    /**
     * Returns a Person, whereas deleteGroupUsers returns the UserGroup. The two names differ by
     * case and a trailing s.
     */
    public NCheckResponse<Person> deletegroupUser(UserGroup userGroup, Person person, Authentication authentication);

    /**
     * offset is a primitive int placed before the persons list, so it cannot be null, and its type
     * does not exclude negative values.
     */
    public NCheckResponse<UserGroup> updategroupuser(UserGroup userGroup, int offset, List<Person> persons, Authentication authentication);

    /**
     * Three boolean flags in a row: add, readwrite, isManager. A call that passes them in
     * the wrong order still compiles, so keep the order.
     */
    public NCheckResponse<AdminGroup> updateGroupAdmin(UserGroup userGroup, Person person,
                                                             boolean add, boolean readwrite, boolean isManager, Authentication authentication);

    // **************************************************************************
    //
    // Task & Roster controller methods
    //
    // **************************************************************************
    public NCheckResponse<Set<Task>> getTasks(Person person, Authentication authentication);

    /**
     * Six filters come before the Authentication, all references, so any of them may be passed as
     * null at compile time. getRosterItemsByTask takes the same filters except rosterDate.
     */
    public NCheckResponse<List<RosterItem>> getRosterItems(Roster roster, Task task, Person person,
                                                                 UserGroup userGroup, Date rosterDate, VisitJob visitJob, Authentication authentication);

    /**
     * The returned VisitScheduleConfig is the same type as the last business parameter of
     * updateRoster.
     */
    public NCheckResponse<VisitScheduleConfig> getVisitScheduleConfig(Roster roster, Authentication authentication);

    /**
     * Takes only the Task, so every change travels on the object itself.
     */
    public NCheckResponse<Task> updateTask(Task task, Authentication authentication);

    public NCheckResponse<CustomData> setCustomData(Task task, String data, Authentication authentication);

    /**
     * The wrapped result has the same Task type that was passed in.
     */
    public NCheckResponse<Task> deleteTask(Task task, Authentication authentication);

    /**
     * The boxed Integer, Boolean and Long parameters accept null from callers. An implementation
     * that unboxes one without checking throws NullPointerException. The pairs
     * rosterType/bookingPeriod and startDate/endDate share a type, so swapped arguments still
     * compile.
     */
    public NCheckResponse<Roster> updateRoster(Roster roster, String rosterName, String description, Date startDate,
                                                     Date endDate, Integer repetition, RosterType rosterType, Boolean shiftItems,
                                                     Roster.RosterCreator rosterCreator,
                                                     Roster.PassGenerationStrategy passGenerationStrategy, RosterType bookingPeriod,
                                                     Integer bookingPeriodValue, Long bookingStartBefore, Long bookingEndAfter, VisitScheduleConfig visitScheduleConfig,
                                                     Authentication authentication);

    /**
     * Returns the Roster type it was given, matching deleteTask for tasks.
     */
    public NCheckResponse<Roster> deleteRoster(Roster roster, Authentication authentication);

    /**
     * The compiler picks this overload when the first argument's static type is Roster.
     */
    public NCheckResponse<CustomData> setCustomData(Roster roster, String data, Authentication authentication);

    /**
     * days is a List of Integer, so its type allows null or repeated entries. The result is a
     * List, so one call can yield several RosterItems. startDate and endDate share a type.
     */
    public NCheckResponse<List<RosterItem>> createRosterItem(Task task, Roster roster, List<Integer> days,
                                                                   Date startDate, Date endDate, Authentication authentication);

    /**
     * Takes the RosterItem entity and returns the same type.
     */
    public NCheckResponse<RosterItem> deleteRosterItem(RosterItem rosterItem, Authentication authentication);

    /**
     * Takes a RosterItemUserView, while the two removal methods after it each take a single Person
     * or UserGroup.
     */
    public NCheckResponse<RosterItem> updateRosterItemUserAndGroup(RosterItem rosterItem, RosterItemUserView rosterItemUserView,
                                                                           Authentication authentication);

    /**
     * Removes by Person and returns the RosterItem, not the Person.
     */
    public NCheckResponse<RosterItem> deleteRosterItemUser(RosterItem rosterItem, Person person,
                                                                         Authentication authentication);

    /**
     * The UserGroup counterpart of deleteRosterItemUser, with the same RosterItem result type.
     */
    public NCheckResponse<RosterItem> deleteRosterItemUserGroup(RosterItem rosterItem, UserGroup userGroup,
                                                                         Authentication authentication);

    /**
     * The compiler picks this overload when the first argument's static type is RosterItem.
     */
    public NCheckResponse<CustomData> setCustomData(RosterItem rosterItem, String data, Authentication authentication);

    /**
     * start and end share a type, so swapping them compiles. It returns ReplacementView, not the
     * Replacement entity that addReplacement and deleteReplacement deal in.
     */
    public NCheckResponse<List<ReplacementView>> getReplacements(Date start, Date end, Authentication authentication);

    /**
     * leaveEntitlement is a primitive long, so it cannot be null, and its type does not exclude
     * negative values.
     */
    public NCheckResponse<PersonLeaveEntitlement> updateLeaveEntitlement(Person person,
                                                                               CustomerLeaveType customerLeaveType, long leaveEntitlement, Authentication authentication);

    /**
     * includeRejected is primitive, so each caller must choose it. customer, person and userGroup
     * are references, and start and end share a type.
     */
    public NCheckResponse<List<LeaveView>> getLeaves(Customer customer, Person person, UserGroup userGroup, Date start,
                                                           Date end, boolean includeRejected, Authentication authentication);

    /**
     * Takes the PersonLeaveEntitlement entity, while getLeaveEntitlements returns
     * PersonLeaveEntitlementView objects. An element of that list cannot be passed here as it is.
     */
    public NCheckResponse<PersonLeaveEntitlement> deleteLeaveEntitlement(PersonLeaveEntitlement personLeaveEntitlement,
                                                                               Authentication authentication);

    /**
     * customer and person are both references and the only filters. The result elements are views,
     * not entities.
     */
    public NCheckResponse<List<PersonLeaveEntitlementView>> getLeaveEntitlements(Customer customer,
                                                                                       Person person, Authentication authentication);

    /**
     * Has four Date parameters: startDate and endDate first, then startTime and endTime after the
     * two reason Strings. All four Dates share a type, as do the two reasons, so misordered
     * arguments compile.
     */
    public NCheckResponse<LeaveAndMission> addLeave(Person person, Date startDate, Date endDate,
                                                          CustomerLeaveType customerLeaveType, LeaveAndMission.ApprovalStatus approvalStatus,
                                                          LeaveAndMission.LeavePolicy leavePolicy, String requestReason, String approveReason,
                                                          Date startTime, Date endTime, Authentication authentication);

    /**
     * Has the same parameter list as addLeave except that the first argument is the existing
     * LeaveAndMission rather than a Person.
     */
    public NCheckResponse<LeaveAndMission> updateLeave(LeaveAndMission leaveAndMission, Date startDate, Date endDate,
                                                             CustomerLeaveType customerLeaveType, LeaveAndMission.ApprovalStatus approvalStatus,
                                                             LeaveAndMission.LeavePolicy leavePolicy, String requestReason, String approveReason,
                                                             Date startTime, Date endTime, Authentication authentication);

    /**
     * Takes and returns the LeaveAndMission type.
     */
    public NCheckResponse<LeaveAndMission> deleteLeave(LeaveAndMission leaveAndMission, Authentication authentication);

    /**
     * Takes a single Date day, not a range, with person and userGroup as filters.
     */
    public NCheckResponse<List<LeaveAndHolidayView>> getLeavesAndHolidays(Date day, Person person, UserGroup userGroup,
                                                                                 Authentication authentication);

    /**
     * fromPerson and toPerson are adjacent and share a type, so a swapped call compiles.
     */
    public NCheckResponse<Replacement> addReplacement(Task task, Date day, Person fromPerson, Person toPerson,
                                                            Authentication authentication);

    /**
     * Takes the Replacement entity, not the ReplacementView returned by getReplacements.
     */
    public NCheckResponse<Replacement> deleteReplacement(Replacement replacement, Authentication authentication);

    /**
     * Takes only a date and a name. Recurring holidays use updateRecurringHoliday with a
     * HolidayConfiguration instead.
     */
    public NCheckResponse<Holiday> addHoliday(Date day, String name, Authentication authentication);

    /**
     * Returns the same Holiday type it was given.
     */
    public NCheckResponse<Holiday> deleteHoliday(Holiday holiday, Authentication authentication);

    /**
     * day and month are boxed Integers, so callers may pass null. start and end share a
     * type.
     */
    public NCheckResponse<HolidayConfiguration> updateRecurringHoliday(HolidayConfiguration holidayConfiguration,
                                                                             HolidayConfiguration.RecurringType recurringType, Integer day, Integer month, String description,
                                                                             Date start, Date end, Authentication authentication);

    /**
     * Removes a HolidayConfiguration, the type updateRecurringHoliday works on.
     */
    public NCheckResponse<HolidayConfiguration> deleteHolidayConfiguration(HolidayConfiguration existingHolidayConfiguration,
                                                                                 Authentication authentication);

    /**
     * Takes both a Task and a RosterItem, plus a single day Date and the Person.
     */
    public NCheckResponse<AdditionalEmployee> addAdditionalEmployee(Task task, Date day, Person person,
                                                                          RosterItem rosterItem, Authentication authentication);

    /**
     * Takes the AdditionalEmployee entity and returns the same type.
     */
    public NCheckResponse<AdditionalEmployee> deleteAdditionalEmployee(AdditionalEmployee additionalEmployee,
                                                                             Authentication authentication);

    /**
     * Returns AdditionalEmployeeView, so its elements are not the AdditionalEmployee type that
     * deleteAdditionalEmployee takes.
     */
    public NCheckResponse<List<AdditionalEmployeeView>> getAdditionalEmployees(Date startDate, Date endDate,
                                                                                     Authentication authentication);

    /**
     * Returns a single LeaveAndMissionView, not a List as getLeaves does. includeRejected is again
     * a primitive flag.
     */
    public NCheckResponse<LeaveAndMissionView> getLeaveAndMissions(Date startDate, Date endDate,
                                                                         boolean includeRejected, Authentication authentication);
    // **************************************************************************
    //
    // Device controller methods
    //
    // **************************************************************************

    public NCheckResponse<PageData<Device>> getDevices(PageRequest pageRequest, String searchTerm,
                                                                    Authentication authentication);

    /**
     * Takes a primitive personId, while getRegisteredDevicesForGroup takes a UserGroup entity.
     */
    public NCheckResponse<PageData<Device>> getRegisteredDevicesForPerson(PageRequest pageRequest, long personId,
                                                                                   Authentication authentication);

    /**
     * The group variant of the registered-device query, with the same paged Device result.
     */
    public NCheckResponse<PageData<Device>> getRegisteredDevicesForGroup(PageRequest pageRequest, UserGroup userGroup,
                                                                                  Authentication authentication);

    /**
     * Takes and returns the Device type.
     */
    public NCheckResponse<Device> unRegisterDevice(Device device, Authentication authentication);

    /**
     * Takes only the Device, so changed fields travel on that object.
     */
    public NCheckResponse<Device> updateDevice(Device device, Authentication authentication);

    /**
     * The compiler picks this overload when the first argument's static type is Device.
     */
    public NCheckResponse<CustomData> setCustomData(Device device, String data, Authentication authentication);

    /**
     * status is a primitive boolean, as in blockPerson, so both values go through this one method.
     */
    public NCheckResponse<Device> blockDevice(Device device, boolean status, Authentication authentication);

    //for devices
    public NCheckResponse<ActionToken> generateRegisterGroupToken(UserGroup userGroup, Device device,
                                                                        PhysicalLocation physicalLocation, boolean newToken, ActionTokenRequest actionTokenRequest,
                                                                        Authentication authentication);

    /**
     * Has the same parameter list as generateRegisterGroupToken except that the first argument is
     * a Person. newToken is a primitive boolean that each caller must set.
     */
    public NCheckResponse<ActionToken> generateRegisterUserToken(Person person, Device device,
                                                                       PhysicalLocation physicalLocation, boolean newToken, ActionTokenRequest actionTokenRequest,
                                                                       Authentication authentication);

    /**
     * Takes and returns the ActionToken type.
     */
    public NCheckResponse<ActionToken> deleteExistingToken(ActionToken actionToken, Authentication authentication);

    /**
     * email is a plain String, so its format is not checked by the type.
     */
    public NCheckResponse<ActionToken> sendTokenByEmail(ActionToken actionToken, String email,
                                                              Authentication authentication);

    /**
     * Returns a Set, so no two elements can be equal under equals.
     */
    public NCheckResponse<Set<DeviceSetting>> getDeviceSettings(Device device, Authentication authentication);

    /**
     * value is a String whatever the SettingsKey. The result is a DeviceConfiguration, not a
     * DeviceSetting.
     */
    public NCheckResponse<DeviceConfiguration> setDeviceSetting(Device device, SettingsKey setting, String value,
                                                                      Authentication authentication);

    /**
     * The type argument Void has no instances, so the wrapped value can only be null.
     */
    public NCheckResponse<Void> removeDeviceSettings(Device device, SettingsKey settingsKey, Authentication authentication);

    /**
     * Attaches the PhysicalLocation type that generateRegisterGroupToken and
     * generateRegisterUserToken also take.
     */
    public NCheckResponse<Device> setLocation(Device device, PhysicalLocation physicalLocation,
                                                    Authentication authentication);

    /**
     * Takes only the Device, with no location argument.
     */
    public NCheckResponse<Device> removeLocation(Device device, Authentication authentication);

    /**
     * Takes a DeviceConfigurationView but returns the Device. getDeviceConfiguration returns a
     * PeripheralConfiguration, which is a different type again.
     */
    public NCheckResponse<Device> updateDeviceConfiguration(Device device, DeviceConfigurationView configuration,
                                                                     Authentication authentication);

    /**
     * Returns the Device rather than a configuration object.
     */
    public NCheckResponse<Device> deleteDeviceConfiguration(Device device, Authentication authentication);

    /**
     * Returns PeripheralConfiguration even though the name speaks of device configuration.
     */
    public NCheckResponse<PeripheralConfiguration> getDeviceConfiguration(Device device, Authentication authentication);

    /**
     * The compiler picks this overload when the first argument's static type is Eventlog, even
     * though it sits under the device heading.
     */
    public NCheckResponse<CustomData> setCustomData(Eventlog eventlog, String data, Authentication authentication);

    // **************************************************************************
    //
    // Eventlog controller methods
    //
    // **************************************************************************
    public NCheckResponse<PageData<EventlogView>> getEventLogsView(PageRequest pageRequest, Date from, Date to,
                                                                             UserGroup userGroup, Person person, Task task, boolean defaultShift, Roster roster,
                                                                             boolean errorOnly, boolean shiftStartGrouping, List<EventType> eventTypes, Person.PersonType personType,
                                                                             Authentication authentication);

    /**
     * Returns void and puts the HttpServletResponse last, matching getUserGroupThumbnail.
     */
    public void getEventLogThumbnail(Eventlog eventlog, Authentication authentication, HttpServletResponse response);

    /**
     * Takes only the Person, with no date bound.
     */
    public NCheckResponse<Eventlog> getLatestEvent(Person person, Authentication authentication);

    /**
     * Authentication is the first parameter here rather than the last. The day on is the only date
     * bound in this signature.
     */
    public NCheckResponse<List<ErrorEventLogView>> getErrorEvents(Authentication authentication, Date on,
                                                                        Person person, Person.PersonType personType, UserGroup userGroup, Task task, boolean defaultShift,
                                                                        boolean shiftStartGrouping);

    /**
     * updateEventWithUnidentifiedImage takes the same person and shiftDate, with an
     * UnIdentifiedEventLog inserted after the eventlog.
     */
    public NCheckResponse<Eventlog> updateEvent(Eventlog eventlog, Person person, Date shiftDate,
                                                      Authentication authentication);

    /**
     * The UnIdentifiedEventLog comes right after the eventlog. person and shiftDate follow in the
     * same order as in updateEvent.
     */
    public NCheckResponse<Eventlog> updateEventWithUnidentifiedImage(Eventlog eventlog, UnIdentifiedEventLog unIdentifiedImage,
                                                                           Person person, Date shiftDate, Authentication authentication);

    /**
     * Takes and returns the Eventlog type.
     */
    public NCheckResponse<Eventlog> deleteEvent(Eventlog eventlog, Authentication authentication);

    /**
     * Takes one Date, not a range, and reports only a Boolean. defaultShift is a primitive flag.
     */
    public NCheckResponse<Boolean> reEvaluateLogs(Date date, UserGroup userGroup, Person person, Task task,
                                                        boolean defaultShift, Authentication authentication);

    /**
     * Returns a Collection, so the type promises neither an order nor the absence of duplicates.
     */
    public NCheckResponse<Collection<EventIdData>> getEventIdData(Eventlog eventlog, Authentication authentication);

    /**
     * The Eventlog and the primitive eventIdDataId are separate arguments, so nothing in the
     * signature ties the id to that event.
     */
    public void getEventIdDataImage(Eventlog eventlog, long eventIdDataId, Authentication authentication,
                                    HttpServletResponse response);

    // **************************************************************************
    //
    // Settings controller methods
    //
    // **************************************************************************
    public NCheckResponse<List<CustomerSettings>> getCustomerSettings(Authentication authentication);

    /**
     * data is a String for every SettingsKey, the same key type that setDeviceSetting and
     * removeDeviceSettings use.
     */
    public NCheckResponse<CustomerSettings> updateCustomerSetting(SettingsKey settingsKey, String data,
                                                                        Authentication authentication);

    /**
     * The only input is the Authentication. The Void result can only wrap null.
     */
    public NCheckResponse<Void> resetAllCustomerSettings(Authentication authentication);

    /**
     * Takes the UserGroup whose settings are read.
     */
    public NCheckResponse<List<GroupSettings>> getGroupSettings(UserGroup userGroup, Authentication authentication);

    /**
     * The key is GroupSettings.GroupSettingKey, a different type from SettingsKey, so a customer
     * or device key cannot be passed here.
     */
    public NCheckResponse<GroupSettings> updateGroupSetting(UserGroup userGroup,
                                                                        GroupSettings.GroupSettingKey settingsKey, String data, Authentication authentication);

    /**
     * The group counterpart of resetAllCustomerSettings, again with a Void result.
     */
    public NCheckResponse<Void> resetAllGroupSettings(UserGroup userGroup, Authentication authentication);

    // **************************************************************************
    //
    // Dashboard controller methods
    //
    // **************************************************************************
    public NCheckResponse<DashBoardStatistics> getStatistics(Authentication authentication, UserGroup userGroup);

    /**
     * Authentication is the second parameter here, between pageRequest and date.
     */
    public NCheckResponse<PageData<ActivePerson>> getLastActiveUsers(PageRequest pageRequest, Authentication authentication,
                                                                            Date date, UserGroup userGroup, Person.PersonType personType);

    // **************************************************************************
    //
    // Location controller methods
    //
    // **************************************************************************
    public NCheckResponse<List<RestrictedLocation>> getRestrictedLocationsOfPerson(Person person, Authentication authentication);

    /**
     * The group counterpart of getRestrictedLocationsOfPerson.
     */
    public NCheckResponse<List<RestrictedLocation>> getRestrictedLocationsOfGroup(UserGroup userGroup, Authentication authentication);

    /**
     * Returns the RestrictedLocation, not the Person.
     */
    public NCheckResponse<RestrictedLocation> attachRestrictedLocationForPerson(Person person,
                                                                                          RestrictedLocation location, Authentication authentication);

    /**
     * The group form of attachRestrictedLocationForPerson.
     */
    public NCheckResponse<RestrictedLocation> attachRestrictedLocationForGroup(UserGroup userGroup,
                                                                                         RestrictedLocation location, Authentication authentication);

    /**
     * The name is plural but it takes one RestrictedLocation, and the result is only a Boolean.
     */
    public NCheckResponse<Boolean> deleteRestrictedLocations(RestrictedLocation restrictedLocation,
                                                                   Authentication authentication);

    /**
     * Both parameters are RestrictedLocation, the existing entity first, so swapping them
     * compiles.
     */
    public NCheckResponse<RestrictedLocation> updateRestrictedLocation(RestrictedLocation locationEntity,
                                                                                 RestrictedLocation createLocationEntity, Authentication authentication);

    /**
     * Takes only the PhysicalLocation, so changes travel on the object.
     */
    public NCheckResponse<PhysicalLocation> updatePhysicalLocation(PhysicalLocation physicalLocation,
                                                                             Authentication authentication);

    /**
     * Returns a Boolean, like deleteRestrictedLocations.
     */
    public NCheckResponse<Boolean> deletePhysicalLocation(PhysicalLocation physicalLocation, Authentication authentication);

    /**
     * The only method in the interface without an Authentication parameter.
     */
    public NCheckResponse<Collection<PhysicalLocation>> getAccessLocations(PhysicalLocation physicalLocation);

    /**
     * Two PhysicalLocation parameters of the same type, so their order is not compiler-checked.
     */
    public NCheckResponse<PhysicalLocation> updateJobAccessLocation(PhysicalLocation physicalLocation,
                                                                              PhysicalLocation accessPhysicalLocation, Authentication authentication);

    /**
     * Takes the same pair in the same order as updateJobAccessLocation.
     */
    public NCheckResponse<PhysicalLocation> deleteJobAccessLocation(PhysicalLocation physicalLocation,
                                                                              PhysicalLocation accessPhysicalLocation, Authentication authentication);

    // **************************************************************************
    //
    // Report controller methods
    //
    // **************************************************************************
    public NCheckResponse<PageData<ReportView>> getWorkHourReport(PageRequest pageRequest,
                                                                                           WorkHourGroupType groupType, Date fromDate, Date toDate, Person person, Set<UserGroup> userGroup, Task task,
                                                                                           boolean defaultShift, WorkReport.Format format, int decimal,
                                                                                           boolean deviceInfo, Authentication authentication);

    /**
     * Shares getWorkHourReport's parameters up to defaultShift but has no format, decimal or
     * deviceInfo.
     */
    public NCheckResponse<PageData<NCheckAbsentView>> getAbsentReport(PageRequest pageRequest,
                                                                                           WorkHourGroupType groupType, Date fromDate, Date toDate, Person person, Set<UserGroup> userGroup, Task task,
                                                                                           boolean defaultShift, Authentication authentication);

    /**
     * from and to have the same positions and types as fromDate and toDate in getWorkHourReport.
     */
    public NCheckResponse<PageData<WorkReport>> getSummaryWorkReport(PageRequest pageRequest,
                                                                                  WorkHourGroupType workHourGroupType, Date from, Date to, Person person, Set<UserGroup> userGroup,
                                                                                  Task task, boolean defaultShift, WorkReport.Format format, int decimal, Authentication authentication);

    /**
     * includeDeleted is a primitive flag, and the group filter is a single UserGroup.
     */
    public NCheckResponse<PageData<PersonView>> getPersonReport(PageRequest pageRequest, UserGroup userGroup,
                                                                                 boolean includeDeleted, Authentication authentication);

    /**
     * defaultShift is a primitive flag, and the group filter is a single UserGroup rather than a
     * set.
     */
    public NCheckResponse<PageData<AbsenteeReport>> getAbsenteeReport(PageRequest pageRequest, Date fromDate,
                                                                                   Date toDate, Person person, UserGroup userGroup, Task task, boolean defaultShift, WorkHourGroupType workHourGroupType, Authentication authentication);

    /**
     * Takes and returns a ReportScheduleView, not the ReportSchedule entity.
     */
    public NCheckResponse<ReportScheduleView> createReportSchedule(ReportScheduleView view,
                                                                          Authentication authentication);

    /**
     * Takes both the view with the new values and the existing ReportSchedule.
     */
    public NCheckResponse<ReportScheduleView> updateReportSchedule(ReportScheduleView view, ReportSchedule schedule,
                                                                          Authentication authentication);

    /**
     * Takes the ReportSchedule entity and returns the same type.
     */
    public NCheckResponse<ReportSchedule> deleteReportSchedule(ReportSchedule schedule, Authentication authentication);

    /**
     * Not paged; it returns a plain List, filtered by a single Date.
     */
    public NCheckResponse<List<VisitAppointmentReportView>> getVisitAppointmentReport(Date date, Person person,
                                                                                            VisitAppointment visitAppointment, Roster roster, ReportType type, Authentication authentication);

    /**
     * start and end share a type, and the grouping is a WorkHourGroupType as in the work-hour
     * reports.
     */
    public NCheckResponse<PageData<AppointmentTrendView>> getAppointmentTrendReport(PageRequest pageRequest,
                                                                                             Date start, Date end, WorkHourGroupType type, Roster roster, Authentication authentication);

    // **************************************************************************
    //
    // import_export controller methods
    //
    // **************************************************************************
    public void exportUserList(Authentication authentication, HttpServletResponse response);

    /**
     * The last parameter, adminGroup, is a UserGroup, so callers must pass a group. from is a
     * String, not a Date.
     */
    public void exportData(Authentication authentication, List<ImportDataType> dataType, HttpServletResponse response,
                            String password, Person relatedPerson, String from, UserGroup adminGroup);

    /**
     * Overload of exportData with no response parameter. It returns NCheckResponse<Void> and takes
     * a password plus the FTP server's host, user name, password and location.
     */
    public NCheckResponse<Void> exportData(Authentication authentication, List<ImportDataType> dataType,
                                                  String password, Person relatedPerson, String from, UserGroup adminGroup, String ftpHost,
                                                  String ftpUsername, String ftpPassword, String ftpLocation);

    /**
     * Takes and returns a List of Person, so the list type alone allows repeated entries.
     */
    public NCheckResponse<List<Person>> importUserList(List<Person> persons, Authentication authentication);

    /**
     * Returns TaskRosterItemView elements rather than the RosterItem entities from getRosterItems.
     */
    public NCheckResponse<List<TaskRosterItemView>> getRosterItemsByTask(Roster roster, Task task, Person person,
                                                                               UserGroup userGroup, VisitJob visitJob, Authentication authentication);

    /**
     * Has no public modifier, which changes nothing because interface methods are implicitly
     * public. fieldName is a free String, so the type does not restrict it.
     */
    NCheckResponse<Boolean> updatePersonCustomFile(Person person, String fieldName, byte[] data, Authentication authentication);

    /**
     * Returns void and writes through the HttpServletResponse, keyed by the same Person and
     * fieldName.
     */
    void getPersonCustomFile(Person person, String fieldName, Authentication authentication, HttpServletResponse response);

    /**
     * Returns void with no response, so a failure can reach the caller only as an exception.
     */
    void deletePersonCustomFile(Person person, String fieldName, Authentication authentication);

    /**
     * Puts the PageRequest last, unlike most paged methods.
     */
    public NCheckResponse<PageData<Peripheral>> getPeripherals(Device device, Authentication authentication, PageRequest pageRequest);

    /**
     * blocked is a boxed Boolean and can be null, unlike the primitive status of blockDevice and
     * blockPerson.
     */
    public NCheckResponse<Peripheral> updatePeripheral(Peripheral peripheral, String peripheralName, Boolean blocked, IdDataSubType peripheralType, Authentication authentication);

    /**
     * Two importMultipleData overloads. This one takes an uploaded MultipartFile and its password,
     * and the other fetches the file from an FTP server. Both take a UserGroup.
     */
    public NCheckResponse<Object> importMultipleData(Authentication authentication, UserGroup userGroup, List<ImportDataType> dataType, MultipartFile uploadedFile,
                                                     String password, boolean invite, boolean sendToken);

    /**
     * invite and sendToken are adjacent booleans, so swapping them still compiles.
     */
    public NCheckResponse<Object> importMultipleData(Authentication authentication, UserGroup userGroup, List<ImportDataType> importDataType, String password, String ftpHost,
                                                     String ftpUsername,
                                                     String ftpPassword, String ftpLocation, boolean invite, boolean sendToken);


    /**
     * maxOt is a primitive long and can never be null.
     */
    public NCheckResponse<OverTimeView> approveOvertime(Date day, Person person, Task task, long maxOt, Eventlog.MaxOTStatus maxOTStatus, Authentication authentication);

    /**
     * The group filter is a single UserGroup, and defaultShift is primitive.
     */
    public NCheckResponse<PageData<OverTimeView>> getOverTimeView(PageRequest pageRequest, Date fromDate, Date toDate, Person person, UserGroup userGroup, Task task,
                                                                  boolean defaultShift, Authentication authentication);

    /**
     * Returns a List of ErrorEventLogView, the type getErrorEvents also returns, with a single
     * Date on.
     */
    public NCheckResponse<List<ErrorEventLogView>> getOverTimeViewCount(Date on, Person person, UserGroup userGroup, Task task, boolean defaultShift, Authentication authentication);

    /**
     * Returns one UserGroup, while getPersonsGroups returns a List of them.
     */
    public NCheckResponse<UserGroup> getPrimaryGroup(Person person, Authentication authentication);

    /**
     * sendToken is a primitive flag that every caller must supply.
     */
    public NCheckResponse<Void> sendInvitationEmail(Authentication authentication, List<Person> persons, boolean sendToken);

    // **************************************************************************
    //
    // Quick Book event sync methods
    //
    // **************************************************************************
    NCheckResponse<String> syncQuickbookEventlogs(Date startDate, Date endDate, UserGroup userGroup, Authentication authentication);

    /**
     * employees is a List, so its type does not rule out duplicate entries.
     */
    NCheckResponse<QuickbookEmployeeSyncStatus> syncQuickbookPersons(List<QuickbookSyncEmployee> employees, Authentication authentication);

    /**
     * Three boolean flags follow the dates: generateEmpCode, overrideEmpCode, overrideEmail. Their
     * order is not compiler-checked.
     */
    NCheckResponse<PageData<QuickbookSyncEmployee>> getQuickbookEmployees(PageRequest pageRequest, Date startDate, Date endDate, boolean generateEmpCode, boolean overrideEmpCode,
                                                                          boolean overrideEmail, Authentication authentication);


    /**
     * The only setCustomData overload without a public modifier. Its string parameter is named
     * jsonData rather than data.
     */
    NCheckResponse<CustomData> setCustomData(VisitJob visitJob, String jsonData, Authentication authentication);

    // Customer job controller methods

    NCheckResponse<CustomerJob> getCustomerJob(CustomerJob customerJob, Authentication authentication);

    /**
     * The job type comes first and the PageRequest second.
     */
    NCheckResponse<PageData<CustomerJob>> getCustomerJobs(CustomerJob.CustomerJobType type, PageRequest pageRequest,
                                                          Authentication authentication);

    /**
     * The result is a Jackson JsonNode, so its structure is not fixed by the type.
     */
    NCheckResponse<JsonNode> getCustomerJobData(CustomerJob customerJob, Authentication authentication);

    /**
     * Takes the CustomerJob entity and reports only a Boolean.
     */
    NCheckResponse<Boolean> cancelJob(CustomerJob customerJob, Authentication authentication);
}
