/*
 * Handles admin requests for one customer's people, groups, biometric data, shifts, leave,
 * devices, event logs, settings, reports and bulk import and export. Most methods first get the
 * caller's customer from the Authentication through oAuth2UserService. They then hand the work to
 * one or more injected services and wrap the result, or a status, in an NCheckResponse. Image and
 * file methods write bytes straight to the HttpServletResponse instead. Adding a person runs the
 * optional PreExecutable checks before saving and the PostExecutable steps after. Export packs
 * each data type into a password-protected zip for the client or an FTP server, and import reads
 * such a zip or a single CSV back.
 */
package com.pelnenor.ncheck.controller.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.HolidayConfiguration;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.ImportDataType;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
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
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UpdatePerson;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.DeviceConfiguration;
import com.pelnenor.ncheck.bo.setting.GroupSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.ActionTokenRequest;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.AdditionalEmployeeView;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.Authority;
import com.pelnenor.ncheck.bo.view.DashBoardStatistics;
import com.pelnenor.ncheck.bo.view.DeviceConfigurationView;
import com.pelnenor.ncheck.bo.view.DeviceSetting;
import com.pelnenor.ncheck.bo.view.DeviceStatistics;
import com.pelnenor.ncheck.bo.view.EnrollmentStatusView;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.LeaveAndHolidayView;
import com.pelnenor.ncheck.bo.view.LeaveAndMissionView;
import com.pelnenor.ncheck.bo.view.LeaveView;
import com.pelnenor.ncheck.bo.view.PersonGroupsView;
import com.pelnenor.ncheck.bo.view.PersonLeaveEntitlementView;
import com.pelnenor.ncheck.bo.view.PersonLeaveView;
import com.pelnenor.ncheck.bo.view.PersonStatistics;
import com.pelnenor.ncheck.bo.view.RecipientView;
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
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.component.LicensingService;
import com.pelnenor.ncheck.external.PostExecutable;
import com.pelnenor.ncheck.external.PreExecutable;
import com.pelnenor.ncheck.service.AuditLogService;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.ImportExportService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.QuickbookService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.service.bean.CustomerServiceBean;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.util.BuildConfigUtil;
import com.pelnenor.ncheck.util.CSVUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.FTPUtil;
import com.pelnenor.ncheck.util.FileUtil;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.JsonUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring bean that implements RequestHandler. Its fields are only injected collaborators and
 * constants, so no request state is kept between calls, and every method receives the caller's
 * Authentication as an argument.
 */
@Component
public class EmployeeAdminHandler implements RequestHandler {

    /**
     * Log tag passed to every LoggerUtil call in this class.
     */
    private static final String TAG = EmployeeAdminHandler.class.getSimpleName();

    /**
     * Appended to the generated export file name in exportData and to the temporary zip path in
     * uploadToFtp.
     */
    public static final String EXTENSION_ZIP = ".zip";
    /**
     * Used only in the fallback name that getFileNameWithoutDate returns when the type is null.
     */
    public static final String EXTENSION_CSV = ".csv";
    /**
     * Read from the application.instance property. isStandalone() decides how login accounts are
     * handled in updatePerson, whether admins may set passwords, where user limits come from, and
     * whether report schedules may write to a local directory.
     */
    @Value("${application.instance}")
    private DeploymentType deploymentType;
    /**
     * Resolves the current customer and user details from an Authentication, and creates, renames,
     * detaches and deletes the login accounts linked to persons.
     */
    @Autowired
    private OAuth2UserService oAuth2UserService;
    @Autowired
    private PersonService personService;
    @Autowired
    private UserGroupService userGroupService;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private TokenService tokenService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private EventService eventService;
    @Autowired
    private ReportService reportService;
    @Autowired
    private LocationService locationService;
    @Autowired
    private CustomerService customerService;
    @Autowired
    private CustomerCustomDataConfigService customerCustomDataConfigService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private ReportScheduleService reportScheduleService;
    @Autowired
    private CustomerPlanService customerPlanService;
    @Autowired
    private SystemSettingService systemSettingService;
    @Autowired
    private ImportExportService importExportService;
    @Autowired
    private AuditLogService auditLogService;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private VisitService visitService;
    @Autowired
    private QuickbookService quickbookService;
    @Autowired
    private FileDataService fileDataService;
    /**
     * Supplies the user and appointment limits shown on the dashboard, but only in standalone
     * deployments.
     */
    @Autowired
    private LicensingService licenseUtil;
    // Plug-in steps (e.g. ncheck-impl) run when a person is added; none on the class path, no steps.
    @Autowired(required = false)
    private List<PreExecutable> preExecutables = Collections.emptyList();
    /**
     * Injected the same optional way as preExecutables. When no PostExecutable bean exists, the
     * empty-list default stays and postAddPerson does nothing.
     */
    @Autowired(required = false)
    private List<PostExecutable> postExecutables = Collections.emptyList();

    /** True when every PreExecutable bean lets the person be added. */
    public boolean validateNewPerson(Customer customer, Person person) {
        // allMatch on an empty stream is true, so with no plug-ins every person passes. A step
        // that returns false or null refuses the person, because only Boolean.TRUE matches, and
        // evaluation stops at the first refusal. Map.of builds an immutable map and throws
        // NullPointerException if customer or person is null.
        return preExecutables.stream().allMatch(step -> Boolean.TRUE.equals(step.validate(Map.of("customer", customer, "person", person))));
    }

    /** Runs every PostExecutable bean on a person just added. */
    public void postAddPerson(Customer customer, Person person) {
        // Steps run in list order, each receiving the same immutable two-key map. An exception
        // from a step is not caught here and reaches the caller after the person has already been
        // saved.
        postExecutables.forEach(step -> step.postExecute(Map.of("customer", customer, "person", person)));
    }

    /**
     * Returns a two-element array: index 0 is the username and index 1 is the string form of the
     * current role. The event edit and delete methods pass both to modifyLog as the editor
     * identity.
     */
    private String[] getEditorInfo(Authentication auth) {
        NCheckCloudUserDetails user = oAuth2UserService.getOAuth2UserDetail(auth);
        String editor = user.getUsername();
        String editorRole = user.currentRole().toString();
        return new String[]{editor, editorRole};
    }

    @Override
    public NCheckResponse<Person> getPerson(long person_id, Authentication auth) {
        // The lookup is scoped to the caller's customer and skips deleted persons. An id of a
        // deleted person, or of another customer's person, therefore gives INVALID_PARAMETERS with
        // null data rather than an error.
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingUser = personService.getNotDeletedPersonByPersonId(customer, person_id);

        if (existingUser != null) {
            return new NCheckResponse<>(existingUser, NCheckResponseStatus.SUCCESS, "User get is OK.");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user.");
    }

    @Override
    public NCheckResponse<PersonLeaveView> getPersonWithLeaveDetails(long person_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Same customer scoping as getPerson, but the view with leave details is built by
        // taskService. A null view becomes INVALID_PARAMETERS.
        PersonLeaveView personLeaveView = taskService.getNotDeletedPersonByPersonIdWithLeaveDetails(customer, person_id);
        if (personLeaveView != null) {
            return new NCheckResponse<>(personLeaveView, NCheckResponseStatus.SUCCESS, "User get is OK.");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user.");
    }

    @Override
    public NCheckResponse<PageData<Person>> getPersons(PageRequest pageRequest,
                                                       String firstName, String lastName, String email,
                                                       String empCode, String searchTerm, UserGroup group,
                                                       boolean isDeleted,
                                                       Person.PersonType personType, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        PageData<Person> persons;
        // A non-empty searchTerm switches to free-text search, and the separate first name, last
        // name, email and employee code filters are then ignored. A null or empty term uses
        // filterBy with every field. group, isDeleted and personType apply in both branches.
        if (searchTerm != null && searchTerm.length() != 0) {
            persons = personService.searchBy(customer, searchTerm, group, isDeleted, personType, pageRequest);
        } else {
            persons = personService.filterBy(customer, firstName, lastName, email, empCode, group, isDeleted, personType, pageRequest);
        }
        // The status is SUCCESS even when the page is empty.
        return new NCheckResponse<>(persons, NCheckResponseStatus.SUCCESS, "User get is OK.");
    }


    @Override
    public NCheckResponse<List<UserGroup>> getPersonsGroups(long person_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingUser = personService.getNotDeletedPersonByPersonId(customer, person_id);

        if (existingUser == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user.");
        }
        // The membership set is copied into an ArrayList so the response carries a List. Order
        // follows the set's iteration order.
        return new NCheckResponse<>(new ArrayList<>(userGroupService.getMembershipGroups(customer, existingUser)),
                NCheckResponseStatus.SUCCESS, "User get is OK.");
    }

    @Override
    public void getPersonThumbnail(long person_id, HttpServletResponse response, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        // An unknown or deleted person returns without writing a body or setting a status.
        if (existingPerson == null)
            return;

        try {
            response.setContentType("image/jpeg");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            // Headers are set before the fetch. When no stored thumbnail exists, a sample user
            // image is written instead, so a valid person always gets a JPEG.
            byte[] thumbnail = personService.getThumbnail(existingPerson);
            if (thumbnail != null) {
                response.getOutputStream().write(thumbnail);
            } else {
                ImageUtil.getSampleUserImage(response.getOutputStream());
            }
        } catch (Exception e) {
            // Any exception, not only IOException, is logged and swallowed. The response may
            // already hold headers or part of an image.
            LoggerUtil.logError(TAG, "Cannot obtain thumbnail", e);
        }
    }

    @Override
    public NCheckResponse<Person> updatePerson(UpdatePerson personView, boolean sendToken, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // A null personId marks a new person. This flag drives both the plug-in check before
        // saving and the post-add steps at the end.
        boolean added = personView.getPerson().getPersonId() == null;
        // The refusal happens before anything is saved, so a refused new person leaves no record
        // and no account.
        if (added && !validateNewPerson(customer, personView.getPerson())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "The person was refused by a plug-in check.");
        }
        Person updatedPerson = personService.updatePerson(customer, personView.getPerson(), auth);
        // Taken right after the save and before the account calls below. Comparing it with the
        // person's account later shows whether an account was created or swapped.
        OAuth2User oldUser = updatedPerson.getUser();
        String newPassword = null;
        // Hosted deployments always sync the linked account from the person and may get back a
        // generated password. Standalone deployments only rename the account, and only when a
        // non-empty username is given. Otherwise newPassword stays null, but it is still put into
        // the notification model.
        if (!deploymentType.isStandalone()) {
            newPassword = oAuth2UserService.updateOAuth2UserForPerson(customer, updatedPerson);
        } else if (personView.getUsername() != null && !personView.getUsername().isEmpty()) {
            newPassword = oAuth2UserService.updateUsername(updatedPerson, personView.getUsername());
        }

        Map<String, Object> notificationObjectMap = new HashMap<>();
        notificationObjectMap.put("employee", updatedPerson);
        notificationObjectMap.put("password", newPassword);
        // With sendToken a device token is generated for the person and added to the model.
        // Otherwise the "token" key is still set, to null, so the notification model always has
        // it.
        if (sendToken) {
            ActionToken token = tokenService.generateTokenForPerson(updatedPerson, null, null, true, null);
            notificationObjectMap.put("token", token);
        } else {
            notificationObjectMap.put("token", null);
        }

        // Visitors must hold at least one pass. If none exists, one is created with the person's
        // employee code as the pass code. Existing passes are left as they are.
        if (updatedPerson.getPersonType() == Person.PersonType.VISITOR) {
            List<VisitorPass> passes = visitService.getVisitorPass(updatedPerson, customer);
            if (passes == null || passes.isEmpty()) {
                LoggerUtil.log(TAG, "No passes assigned! Generating a pass");
                VisitorPass pass = new VisitorPass();
                pass.setCustomer(customer);
                pass.setPassCode(updatedPerson.getEmployeeCode());
                pass.setVisitor(updatedPerson);
                visitService.createPass(pass, customer);
            }
        }

        // The primary group is updated on every call, whether or not a membership list was sent.
        personService.updatePersonPrimaryGroup(updatedPerson, personView.getPrimaryGroup());
        // A null membership list leaves memberships untouched. A non-null list is the full wanted
        // set: each of the customer's groups is added if listed and missing, and removed if
        // present and not listed. Example: current {A, B}, requested {B, C} → C added, A removed,
        // B kept. Requested groups that are not in getUserGroups are ignored.
        if (personView.getGroupMemberships() != null) {
            List<UserGroup> availableGroups = userGroupService.getUserGroups(customer);
            Set<UserGroup> currentMemberships = userGroupService.getMembershipGroups(customer, updatedPerson);
            for (UserGroup group : availableGroups) {
                if (personView.getGroupMemberships().contains(group)) {
                    if (!currentMemberships.contains(group)) {
                        userGroupService.addMembership(customer, group, updatedPerson);
                    }
                } else if (currentMemberships.contains(group)) {
                    userGroupService.removeMembership(customer, group, updatedPerson);
                }
            }
        }
        // When the person ended up linked to a different account, the old one is passed to
        // deleteUnusedOauth2User.
        if (oldUser != null && !oldUser.equals(updatedPerson.getUser())) {
            LoggerUtil.log(TAG, "OAuth2 User changed!");
            oAuth2UserService.deleteUnusedOauth2User(oldUser);
        }

        // A NEW_EMPLOYEE notification is queued when an account was newly linked or swapped, and
        // only if the person now has both an account and an email. is_new_user is true only when
        // there was no account before. Unlinking (old account present, new one null) enters this
        // branch but queues nothing.
        if ((oldUser == null && updatedPerson.getUser() != null) ||
                (oldUser != null && !oldUser.equals(updatedPerson.getUser()))) {
            LoggerUtil.log(TAG, "OAuth2 User changed!, Notify the Employee");
            boolean newEmployee = oldUser == null && updatedPerson.getUser() != null;
            if (updatedPerson.getUser() != null && updatedPerson.getEmail() != null) {
                notificationObjectMap.put("user", updatedPerson.getUser());
                notificationObjectMap.put("is_new_user", newEmployee);
                RecipientView recipientView = new RecipientView();
                recipientView.setEmail(updatedPerson.getEmail());
                notificationService.queueNotification(customer, customer.getReseller(),
                        NotificationMessage.NotificationType.NEW_EMPLOYEE,
                        updatedPerson.getPersonId(),
                        notificationObjectMap,
                        null, null,
                        recipientView, false, false, new Date());
            }
        }
        // Post-add steps run last, after memberships and notifications, so they see the saved
        // person with its groups. On edits they do not run.
        if (added) {
            postAddPerson(customer, updatedPerson);
        }

        return new NCheckResponse<>(updatedPerson, NCheckResponseStatus.SUCCESS, "User create is OK.");
    }


    @Override
    public NCheckResponse<Person> updatePersonPassword(Person existingPerson, String password, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Only standalone deployments accept a password set by an admin. Hosted deployments get
        // OPERATION_NOT_ALLOWED and nothing is changed.
        if (!deploymentType.isStandalone()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.OPERATION_NOT_ALLOWED, "");
        }

        // For a person who already has an account, the password is set on that account. If the
        // person has an email, an EMPLOYEE_PASSWORD_UPDATE notice is queued whose model holds the
        // person under the key "person", the password and the account.
        if (existingPerson.getUser() != null) {
            OAuth2User oauth2User = existingPerson.getUser();
            oauth2User.setEncryptedPassword(password);
            oAuth2UserService.updateOAuth2User(oauth2User);
            if (existingPerson.getEmail() != null) {
                Map<String, Object> model = new HashMap<>();
                model.put("person", existingPerson);
                model.put("password", password);
                model.put("user", oauth2User);
                RecipientView recipientView = new RecipientView();
                recipientView.setEmail(existingPerson.getEmail());
                notificationService.queueNotification(customer, customer.getReseller(),
                        NotificationMessage.NotificationType.EMPLOYEE_PASSWORD_UPDATE,
                        existingPerson.getPersonId(),
                        model,
                        null, null,
                        recipientView, false, false, new Date());
            }
        } else {
            // For a person without an account, the email becomes the login, so a missing email
            // gives INVALID_PARAMETERS.
            if (existingPerson.getEmail() == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS);
            }
            // An account with this email under the same reseller is neither reused nor changed.
            // The call stops with USERNAME_ALREADY_TAKEN.
            OAuth2User existingUser = oAuth2UserService.getOAuth2User(existingPerson.getEmail(), customer.getReseller());
            if (existingUser != null) {
                LoggerUtil.logWarn(TAG, "Can't change password for existing OAuth2 user " + existingPerson.getEmail());
                return new NCheckResponse<>(NCheckResponseStatus.USERNAME_ALREADY_TAKEN);
            }
            // This creates and links the account. The getUser() call on the next line relies on
            // that link having been made on existingPerson.
            oAuth2UserService.updateOAuth2UserForPerson(customer, existingPerson);
            OAuth2User oauth2User = existingPerson.getUser();
            oauth2User.setEncryptedPassword(password);
            oAuth2UserService.updateOAuth2User(oauth2User);

            // The email is known to be non-null here, so the NEW_EMPLOYEE notice with is_new_user
            // true is always queued on this path. Its model uses the key "employee", the same key
            // as updatePerson, while the password-update notice above uses "person".
            if (existingPerson.getEmail() != null) {
                Map<String, Object> model = new HashMap<>();
                model.put("employee", existingPerson);
                model.put("password", password);
                model.put("user", oauth2User);
                model.put("is_new_user", true);
                RecipientView recipientView = new RecipientView();
                recipientView.setEmail(existingPerson.getEmail());
                notificationService.queueNotification(customer, customer.getReseller(),
                        NotificationMessage.NotificationType.NEW_EMPLOYEE,
                        existingPerson.getPersonId(),
                        model,
                        null, null,
                        recipientView, false, false, new Date());
            }
        }
        return new NCheckResponse<>(existingPerson, NCheckResponseStatus.SUCCESS);
    }


    @Override
    public NCheckResponse<Person> blockPerson(Person person, boolean status, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The flag is set on the caller's entity and saved through the same
        // personService.updatePerson path used for edits. true blocks the person and false
        // unblocks them.
        person.setBlocked(status);
        person = personService.updatePerson(customer, person, auth);
        return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS, "User update is OK.");
    }

    @Override
    public NCheckResponse<Person> setPersonThumbnail(Person person, byte[] image, Authentication auth) {
        // The image is stored first and the modified date bumped after, as the enrollment methods
        // below also do whenever a person's data changes.
        person = personService.updatePersonThumbnail(person, image);
        personService.updateModifiedDate(person);
        return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
    }

    @Override
    @Transactional
    public NCheckResponse<Person> deletePerson(Person existingPerson, boolean keepMembership, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The person is reloaded by id so the cleanup works on the stored entity rather than on
        // the caller's copy.
        Person person = personService.getPerson(existingPerson.getPersonId());
        // Dependent data is cleared before the person is deleted: biometric data, tokens, devices,
        // group links, admin and manager roles, restricted locations, report schedules and
        // recipients, roster items, leaves, replacements and additional-employee entries.
        authenticationService.deleteAll(customer, person);
        tokenService.deleteAllTokens(person);
        deviceService.unRegisterAllDevices(person);
        // With keepMembership true, group memberships survive the delete. deleteGroupUsers uses
        // this, so restoreGroupUsers can later find the deleted members through their group.
        if (!keepMembership) {
            userGroupService.removeFromAllUserGroups(person);
        }
        // Admin and manager roles are always removed, whatever keepMembership says.
        userGroupService.removeFromAllAdmingroups(person);
        userGroupService.removePersonFromManager(person);
        locationService.removeAllRestrictedLocation(person);
        reportScheduleService.removeAllSchedules(person);
        reportScheduleService.deleteRecipientUserForPerson(person);
        taskService.deleteRosterItems(taskService.getRosterItemsForUser(person));
        taskService.deleteAllLeavesForPerson(person);
        taskService.deleteAllReplacementsForPerson(person);
        taskService.deleteAllAdditionalEmployeesForPerson(person);
        // The person's membership in the quickbook sync is turned off with false.
        quickbookService.changeQuickbookMembership(person, false);
        // Visitors also lose their passes and visits.
        if (person.getPersonType() == Person.PersonType.VISITOR) {
            visitService.removePasses(person);
            visitService.deleteVisits(customer, person);
        }

        // The account is detached before the delete. recoverPerson links it again only when the
        // person has an email.
        person = oAuth2UserService.detachOAuth2UserFromPerson(person);
        person = personService.deletePerson(customer, person);

        // A null second argument records the change as a deletion. recoverPerson logs the same
        // person twice instead.
        auditLogService.personEditing(person, null);
        return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS);
    }


    @Override
    public NCheckResponse<Person> recoverPerson(Person person, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Recovery is first checked per customer. Any status other than SUCCESS is returned
        // unchanged, and the person is not touched.
        NCheckResponseStatus status = personService.validateRecover(customer);
        if (status != NCheckResponseStatus.SUCCESS) {
            return new NCheckResponse<>(null, status, "Cannot recover user");
        }
        person = personService.recoverPerson(customer, person);
        // A null result from recoverPerson becomes INVALID_PARAMETERS.
        if (person == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Failed to recover!");
        }

        // The login account is linked again only for persons with an email, since the email is
        // what the account is built from.
        if (person.getEmail() != null) {
            oAuth2UserService.updateOAuth2UserForPerson(customer, person);
        }

        auditLogService.personEditing(person, person);
        return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<CustomData> setCustomData(Person person, String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The save is refused with CUSTOM_DATA_CONFIG_NOT_AVAILABLE when the customer has no
        // custom-data config for the person's type: the PERSON config for employees, the VISITOR
        // config for visitors. Other person types skip the check and are saved.
        if ((person.getPersonType() == Person.PersonType.EMPLOYEE &&
                customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.PERSON_CUSTOM_DATA) == null) ||
                (person.getPersonType() == Person.PersonType.VISITOR &&
                        customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.VISITOR_CUSTOM_DATA) == null)) {
            // Both branches carry the same message text, so callers must read the status to tell a
            // refusal from a save.
            return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOM_DATA_CONFIG_NOT_AVAILABLE, "Custom data updated");
        } else {
            return new NCheckResponse<>(personService.updateCustomData(person, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
        }
    }

    @Override
    public NCheckResponse<Designation> updatePersonDesignation(Designation existingDesignation, Designation designation, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The designation update is scoped to the caller's customer and always reports SUCCESS.
        return new NCheckResponse<>(personService.updatePersonDesignation(customer, existingDesignation, designation), NCheckResponseStatus.SUCCESS, "Update designation is ok.");
    }

    @Override
    public void deletePersonDesignation(Designation existingDesignation, Authentication auth) {
        // Returns nothing, so any failure reaches the caller only as an exception from the
        // service.
        personService.deleteDesignation(existingDesignation);
    }

    @Override
    public NCheckResponse<List<Designation>> getPersonDesignations(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Lists every designation of the caller's customer.
        return new NCheckResponse<>(personService.getDesignations(customer), NCheckResponseStatus.SUCCESS, "Designation get is ok.");
    }

    @Override
    public NCheckResponse<PageData<UnIdentifiedEventLog>> getUnidentifiedEventlogs(Date from, Date to,
                                                                                   UnIdentifiedEventLog.ErrorEventType errorEventType,
                                                                                   Person person, Person suggestedPerson,
                                                                                   UserGroup usergroup, BiometricType modality,
                                                                                   PageRequest pageRequest, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // A modality is first mapped to the id-data subtype used when registering events. A null
        // modality is passed on as null. The other filters are passed through unchanged.
        return new NCheckResponse<>(authenticationService.getUnidentifiedImages(customer, from, to, errorEventType, person, suggestedPerson, usergroup,
                modality != null ? IdDataSubType.getRegisterEventDataSubType(modality) : null, pageRequest), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<List<AuthenticationData>> getBiometricData(BiometricType modality, long person_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The person must exist in the caller's customer and must not be deleted. Only then is the
        // data for the given modality listed.
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person id");
        }
        return new NCheckResponse<>(authenticationService.getAuthenticationData(existingPerson, modality), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public void getBiometric(long data_id, Authentication auth, HttpServletResponse response) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // An unknown data id for this customer gives 204 with no body.
        AuthenticationData authData = authenticationService.getAuthenticationData(customer, data_id);
        if (authData == null) {
            response.setStatus(HttpStatus.NO_CONTENT.value());
            return;
        }
        try {
            response.setContentType("image/jpeg");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            // Headers are set before the fetch. A missing or empty image is replaced by the sample
            // image for the data's modality, so a known id always returns a JPEG. IOException is
            // only logged.
            byte[] imageData = authenticationService.getAuthenticationImage(customer, authData);
            if (imageData == null || imageData.length == 0) {
                ImageUtil.getSampleImage(authData.getModality(), response.getOutputStream());
            } else {
                response.getOutputStream().write(imageData);
            }
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Invalid image", e);
        }
    }

    @Override
    public void getBiometricTemplate(long dataId, Authentication auth, HttpServletResponse response) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Same lookup as getBiometric, but the raw template is streamed as octet-stream.
        AuthenticationData authData = authenticationService.getAuthenticationData(customer, dataId);
        if (authData == null) {
            response.setStatus(HttpStatus.NO_CONTENT.value());
            return;
        }
        try {
            response.setContentType("application/octet-stream");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            byte[] imageData = authenticationService.getAuthenticationTemplate(customer, authData);
            // Unlike getBiometric, a missing or empty template gets no placeholder. The status
            // becomes 204, set after the content type header was already written.
            if (imageData == null || imageData.length == 0) {
                response.setStatus(204);
            } else {
                response.getOutputStream().write(imageData);
            }
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Invalid image", e);
        }
    }

    @Override
    public NCheckResponse<EnrollmentStatusView> enrollbiometric(Person person, IdentificationData identificationData, BiometricType modality, boolean duplicateCheck, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // A duplicate check runs only if the caller asks for it and the VERIFY_ON_ID_FAIL setting
        // does not parse as true. Boolean.parseBoolean gives false for null or any other text, so
        // a missing setting keeps the caller's choice. Example: setting "true" and duplicateCheck
        // true → no duplicate check.
        duplicateCheck = !Boolean.parseBoolean(settingsService.getCustomerSettings(customer, SettingsKey.VERIFY_ON_ID_FAIL)) && duplicateCheck;
        AuthenticationResult<AuthenticationData> ar = authenticationService.enroll(customer, identificationData, modality, person, duplicateCheck);
        EnrollmentStatusView status;
        // Only DUPLICATE_FOUND returns the matched data and its close matches. Every other status
        // carries null data.
        if (ar.getStatus() == AuthenticationError.DUPLICATE_FOUND) {
            status = new EnrollmentStatusView(ar.getStatus(), ar.getData());
            status.setCloseMatches(ar.getCloseMatches());
        } else {
            status = new EnrollmentStatusView(ar.getStatus(), null);
        }
        // The modified date changes only when the enrollment succeeded or is pending.
        if (ar.getStatus() == AuthenticationError.OK || ar.getStatus() == AuthenticationError.PENDING_ENROLLMENT) {
            personService.updateModifiedDate(person);
        }
        // The response status is SUCCESS even when enrollment failed. The real outcome is inside
        // the EnrollmentStatusView.
        return new NCheckResponse<>(status, NCheckResponseStatus.SUCCESS, "Enrollement OK.");
    }

    @Override
    public NCheckResponse<EnrollmentStatusView> updateSecret(Person person, String secret, Authentication auth) {
        // Same outcome handling as enrollbiometric without a duplicate check: the modified date is
        // bumped on OK or PENDING_ENROLLMENT, and the status view carries no data.
        AuthenticationResult<AuthenticationData> ar = authenticationService.updateSecret(secret, person);
        if (ar.getStatus() == AuthenticationError.OK || ar.getStatus() == AuthenticationError.PENDING_ENROLLMENT) {
            personService.updateModifiedDate(person);
        }
        return new NCheckResponse<>(new EnrollmentStatusView(ar.getStatus(), null), NCheckResponseStatus.SUCCESS, "Enrollement OK.");
    }


    @Override
    public NCheckResponse<AuthenticationData> deleteBiometric(AuthenticationData authenticationData, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Three outcomes. OK bumps the person's modified date and returns SUCCESS with "Deleted".
        // PENDING_DELETION returns SUCCESS without touching the date. Any other status returns
        // ERROR.
        AuthenticationResult<AuthenticationData> deleteResult = authenticationService.delete(customer, authenticationData);
        if (deleteResult.getStatus() == AuthenticationError.OK) {
            personService.updateModifiedDate(authenticationData.getPerson());
            return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Deleted");
        } else if (deleteResult.getStatus() == AuthenticationError.PENDING_DELETION) {
            return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Scheduled to delete later");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to delete");
    }

    @Override
    public NCheckResponse<Boolean> enrollBiometricFromUnIdentifiedImage(Person person, UnIdentifiedIdData unidentifiedIdData, boolean duplicateCheck,
                                                                        Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Same VERIFY_ON_ID_FAIL rule as enrollbiometric.
        duplicateCheck = !Boolean.parseBoolean(settingsService.getCustomerSettings(customer, SettingsKey.VERIFY_ON_ID_FAIL)) && duplicateCheck;
        AuthenticationResult<AuthenticationData> authResult = authenticationService.enrollFromUnIdentifiedIdData(customer, person, unidentifiedIdData, duplicateCheck);
        // Unlike enrollbiometric, only OK counts here. PENDING_ENROLLMENT is reported as
        // ENROLL_FAILED, and the unidentified data is then not marked as enrolled.
        if (authResult.getStatus() != AuthenticationError.OK) {
            return new NCheckResponse<>(false, NCheckResponseStatus.ENROLL_FAILED, "Enrolled from unidentified image failed");
        }
        personService.updateModifiedDate(person);
        // Marked only after a successful enrollment, so a failed attempt leaves the record
        // available for another try.
        authenticationService.markUnidentifiedIdDataAsEnrolled(unidentifiedIdData);
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Enrolled from unidentified image");
    }

    @Override
    public NCheckResponse<Map<Long, EnrollmentStatusView>> enrollBiometricFromUnIdentifiedImage(Person person, List<Long> unidentifiedIds, boolean duplicateCheck, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Each id is enrolled on its own, with its status stored under that id. Repeated ids
        // overwrite the same key. Unlike the single-item version, VERIFY_ON_ID_FAIL is not read
        // here, so duplicateCheck is used as given.
        Map<Long, EnrollmentStatusView> results = new HashMap<>();
        boolean allFailed = true;
        for (Long data_id : unidentifiedIds) {
            UnIdentifiedIdData unidentifiedIdData = authenticationService.getUnIdentifiedIdData(data_id);
            if (unidentifiedIdData != null) {
                AuthenticationResult<AuthenticationData> authResult = authenticationService.enrollFromUnIdentifiedIdData(customer, person, unidentifiedIdData, duplicateCheck);
                // Both OK and PENDING_ENROLLMENT mark the data enrolled and count as a success for
                // the modified-date update.
                if (authResult.getStatus() == AuthenticationError.OK || authResult.getStatus() == AuthenticationError.PENDING_ENROLLMENT) {
                    authenticationService.markUnidentifiedIdDataAsEnrolled(unidentifiedIdData);
                    allFailed = false;
                    results.put(data_id, new EnrollmentStatusView(authResult.getStatus(), null));
                } else {
                    // DUPLICATE_FOUND entries carry the matched data and close matches, like
                    // enrollbiometric. Other failures carry only the status.
                    if (authResult.getStatus() == AuthenticationError.DUPLICATE_FOUND) {
                        EnrollmentStatusView enrollmentStatusView = new EnrollmentStatusView(authResult.getStatus(), authResult.getData());
                        enrollmentStatusView.setCloseMatches(authResult.getCloseMatches());
                        results.put(data_id, enrollmentStatusView);
                    } else {
                        results.put(data_id, new EnrollmentStatusView(authResult.getStatus(), null));
                    }
                }
            } else {
                // An unknown id is reported as EXTRACTION_ERROR rather than skipped, so every
                // requested id appears in the map.
                results.put(data_id, new EnrollmentStatusView(AuthenticationError.EXTRACTION_ERROR, null));
            }
        }
        // The modified date is bumped once if at least one item succeeded. Example: ids [4, 9]
        // with 4 OK and 9 a duplicate → one bump. The response status is SUCCESS either way.
        if (!allFailed) {
            personService.updateModifiedDate(person);
        }
        return new NCheckResponse<>(results, NCheckResponseStatus.SUCCESS, "Enroll from unidentified");
    }

    @Override
    public NCheckResponse<Object> deleteUnIdentifiedImage(long data_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Deletes by id within the caller's customer and always reports SUCCESS.
        authenticationService.deleteUnIdentifiedImage(customer, data_id);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Successfully deleted");
    }

    @Override
    public void getUserGroupThumbnail(UserGroup group, Authentication auth, HttpServletResponse response) {
        // A null group means the customer's own thumbnail is served.
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        response.setContentType("image/jpeg");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        try {
            byte[] thumbnail = null;
            if (group == null) {
                thumbnail = customerService.getCustomerThumbnail(customer);
            } else {
                thumbnail = userGroupService.getGroupThumbnail(group);
            }
            // When no thumbnail is stored, a sample group image is written, so the response always
            // holds a JPEG. Headers are set outside the try block.
            if (thumbnail != null) {
                response.getOutputStream().write(thumbnail);
            } else {
                ImageUtil.getSampleGroupImage(response.getOutputStream());
            }
        } catch (IOException ex) {
            LoggerUtil.logError(TAG, "Image issues", ex);
        }
    }

    @Override
    public NCheckResponse<UserGroup> getgroup(long group_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The group is looked up within the caller's customer. An id from another customer gives
        // INVALID_PARAMETERS.
        UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user group.");
        }
        return new NCheckResponse<>(existingUserGroup, NCheckResponseStatus.SUCCESS, "User group get is OK.");
    }

    @Override
    public NCheckResponse<PageData<Person>> getgroupUsers(PageRequest pageRequest, UserGroup group, Person.PersonType personType, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Reuses the person search with no search term, deleted persons excluded, limited to the
        // group and person type.
        PageData<Person> personPage = personService.searchBy(customer, null, group, false, personType, pageRequest);
        return new NCheckResponse<>(personPage, NCheckResponseStatus.SUCCESS, "Group user get is OK.");
    }

    @Override
    public NCheckResponse<PageData<UserGroup>> getgroups(PageRequest pageRequest, String groupCode, String description, String searchTerm, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        PageData<UserGroup> customerUserGroups;
        // A non-empty searchTerm is matched against both the group code and the description.
        // Otherwise groupCode and description are passed as separate filters.
        if (searchTerm != null && searchTerm.length() != 0) {
            customerUserGroups = userGroupService.searchUserGroup(customer, searchTerm, searchTerm, pageRequest);
        } else {
            customerUserGroups = userGroupService.searchUserGroup(customer, groupCode, description, pageRequest);
        }
        return new NCheckResponse<>(customerUserGroups, NCheckResponseStatus.SUCCESS, "User get is OK.");
    }

    @Override
    public NCheckResponse<List<AdminGroup>> getgroupAdmins(long group_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // An unknown group gives USERGROUP_NOT_AVAILABLE. Otherwise the admin groups tied to this
        // group are listed.
        UserGroup userGroup = userGroupService.getUserGroup(customer, group_id);
        if (userGroup == null)
            return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group code");

        List<AdminGroup> adminGroups = userGroupService.getAdminGroupsForGroup(customer, userGroup);
        return new NCheckResponse<>(adminGroups, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<List<Object>> getUsersAndGroups(String searchTerm, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Guards against an Authentication without a resolvable customer and returns ERROR.
        if (customer == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Cannot find customer.");
        }

        List<Object> usersAndGroups = new ArrayList<>();
        // Returns one mixed list: groups first, then employees only. A blank term lists all the
        // customer's groups. Otherwise groups are searched by the term in both code and
        // description. The person search is the same call in both branches.
        if (StringUtils.isBlank(searchTerm)) {
            usersAndGroups.addAll(userGroupService.getUserGroups(customer));
            usersAndGroups.addAll(personService.searchBy(customer, searchTerm, null, false, Person.PersonType.EMPLOYEE));
        } else {
            usersAndGroups.addAll(userGroupService.searchUserGroup(customer, searchTerm, searchTerm));
            usersAndGroups.addAll(personService.searchBy(customer, searchTerm, null, false, Person.PersonType.EMPLOYEE));
        }
        return new NCheckResponse<>(usersAndGroups, NCheckResponseStatus.SUCCESS, "Users and groups get is OK.");
    }


    @Override
    public NCheckResponse<UserGroup> updateUserGroupThumbnail(UserGroup group, byte[] image, Authentication auth) {
        // Stores the image and returns the group passed in, not a reloaded copy.
        userGroupService.updateGroupThumbnail(group, image);
        return new NCheckResponse<>(group, NCheckResponseStatus.SUCCESS, "Save thumbnail is ok.");
    }

    @Override
    public NCheckResponse<UserGroup> updateGroup(UserGroup userGroup, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // A group id means edit. Only the code and description are copied onto the stored group,
        // so other fields in the request are ignored, and the group must belong to the caller's
        // customer.
        if (userGroup.getGroupId() != null) {
            UserGroup existingGroup = userGroupService.getUserGroup(customer, userGroup.getGroupId());
            if (existingGroup == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group id");
            }

            existingGroup.setGroupCode(userGroup.getGroupCode());
            existingGroup.setDescription(userGroup.getDescription());
            existingGroup = userGroupService.updateUserGroup(existingGroup);
            return new NCheckResponse<>(existingGroup, NCheckResponseStatus.SUCCESS, "User group update is OK.");
        } else {
            // A missing id means create. The code must pass validateGroupCode for this customer
            // first, or INVALID_GROUP_CODE is returned.
            if (!userGroupService.validateGroupCode(customer, userGroup.getGroupCode())) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Invalid group code");
            }

            // A fresh entity is built from the request's code and description and bound to the
            // caller's customer, so no other field of the request is copied.
            UserGroup newGroup = new UserGroup();
            newGroup.setCustomer(customer);
            newGroup.setGroupCode(userGroup.getGroupCode());
            newGroup.setDescription(userGroup.getDescription());
            newGroup = userGroupService.updateUserGroup(newGroup);
            return new NCheckResponse<>(newGroup, NCheckResponseStatus.SUCCESS, "User group create is OK.");
        }
    }

    @Override
    public NCheckResponse<CustomData> setCustomData(UserGroup group, String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Needs the customer's GROUP custom-data config. Without it,
        // CUSTOM_DATA_CONFIG_NOT_AVAILABLE is returned and nothing is saved.
        if (customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.GROUP_CUSTOM_DATA) == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOM_DATA_CONFIG_NOT_AVAILABLE, "Custom data updated");
        } else {
            return new NCheckResponse<>(userGroupService.updateCustomData(group, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
        }
    }

    @Override
    public NCheckResponse<Person> updategroupuser(UserGroup group, Person person, boolean isInGroup, Authentication auth) {
        // Brings membership to the wanted state. isInGroup true adds the person if missing, and
        // false removes them if present. Other cases change nothing and still report SUCCESS. The
        // member lookup uses the group's customer, and the membership change uses the person's
        // customer.
        Set<Person> groupMembers = userGroupService.getGroupMembers(group.getCustomer(), group);
        if (isInGroup && !groupMembers.contains(person)) {
            userGroupService.addMembership(person.getCustomer(), group, person);
        } else if (!isInGroup && groupMembers.contains(person)) {
            userGroupService.removeMembership(person.getCustomer(), group, person);
        }
        return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS, "User group update is OK.");
    }

    @Override
    public NCheckResponse<Person> addGroupuser(UserGroup group, Person person, Authentication auth) {
        Set<Person> groupMembers = userGroupService.getGroupMembers(group.getCustomer(), group);
        // An existing member gives ERROR with the person, and nothing changes.
        if (groupMembers.contains(person)) {
            return new NCheckResponse<>(person, NCheckResponseStatus.ERROR, "User already in the group.");
        }
        userGroupService.addMembership(person.getCustomer(), group, person);
        return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS, "User group update is OK.");
    }

    @Override
    public NCheckResponse<UserGroup> deletegroup(UserGroup group, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Dependents are cleared before the group: unidentified records are updated, then tokens,
        // roster items, restricted locations, devices, report schedules and memberships are
        // removed. deleteUserGroup runs last.
        authenticationService.updateUnidentifiedForUserGroup(customer, group);
        tokenService.deleteAllTokens(group);
        taskService.removeAllRosterItems(group);
        locationService.removeAllRestrictedLocation(group, customer);
        deviceService.unRegisterAllDevices(group);
        reportScheduleService.removeAllSchedules(group);
        userGroupService.removeAllMemberships(group);
        userGroupService.deleteUserGroup(group);
        return new NCheckResponse<>(group, NCheckResponseStatus.SUCCESS, "User group delete is OK.");
    }

    @Override
    public NCheckResponse<UserGroup> deleteGroupUsers(UserGroup existingGroup, Authentication auth) {
        Set<Person> groupMembers = userGroupService.getGroupMembers(existingGroup.getCustomer(), existingGroup);
        // Each member is deleted through deletePerson with keepMembership true, so the memberships
        // remain and restoreGroupUsers can find these persons again. The result of each delete is
        // not checked.
        for (Person member : groupMembers) {
            deletePerson(member, true, auth);
        }
        return new NCheckResponse<>(existingGroup, NCheckResponseStatus.SUCCESS, "Deleted all group members");
    }

    @Override
    public NCheckResponse<UserGroup> restoreGroupUsers(UserGroup existingGroup, Date recoverAfter, Authentication auth) {
        Customer customer = existingGroup.getCustomer();
        boolean partiallyRecovered = false;
        // A null recoverAfter becomes the epoch, new Date(0), so every deleted member of the group
        // qualifies.
        Set<Person> groupMembers = userGroupService.getDeletedGroupMembers(customer, existingGroup, recoverAfter == null ? new Date(0) : recoverAfter);
        for (Person member : groupMembers) {
            NCheckResponseStatus validationStatus = personService.validateFields(member, true, customer);
            // && short-circuits, so recoverPerson runs only for members that passed validation.
            // Example: three members with one failing validation → two recovered and
            // PARTIAL_RECOVER returned.
            if (validationStatus == NCheckResponseStatus.SUCCESS
                    && recoverPerson(member, auth).getStatusCode() == NCheckResponseStatus.SUCCESS) {
                continue;
            } else {
                partiallyRecovered = true;
            }
        }
        // One failed member is enough to report PARTIAL_RECOVER. The members already recovered
        // stay recovered.
        if (partiallyRecovered) {
            return new NCheckResponse<>(existingGroup, NCheckResponseStatus.PARTIAL_RECOVER, "Partially restored group members");
        }
        return new NCheckResponse<>(existingGroup, NCheckResponseStatus.SUCCESS, "Restored all group members");
    }

    @Override
    public NCheckResponse<Person> deletegroupUser(UserGroup group, Person person, Authentication auth) {
        // A person not in the group gives USER_NOT_FOUND_IN_GROUP with null data, not an error.
        if (userGroupService.isInGroup(group, person)) {
            userGroupService.removeMembership(person.getCustomer(), group, person);
            return new NCheckResponse<>(person, NCheckResponseStatus.SUCCESS, "User removed from the group");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_FOUND_IN_GROUP, "User not found in the group");
    }

    @Override
    public NCheckResponse<UserGroup> updategroupuser(UserGroup group, int offset, List<Person> persons, Authentication auth) {
        Set<Person> groupMembers = userGroupService.getGroupMembers(group.getCustomer(), group);
        List<Person> addedMembers = new ArrayList<>();
        List<Person> removedMembers = new ArrayList<>();
        // persons is split by index. Entries before offset should be members and are added if
        // missing. Entries at or after offset should not be members and are removed if present.
        // Example: offset 2 and [A, B, C] → A and B ensured in, C removed if it was a member.
        for (int i = 0; i < persons.size(); i++) {
            Person person = persons.get(i);
            if (i >= offset) {
                if (groupMembers.contains(person)) {
                    userGroupService.removeMembership(person.getCustomer(), group, person);
                    removedMembers.add(person);
                }
            } else if (!groupMembers.contains(person)) {
                userGroupService.addMembership(person.getCustomer(), group, person);
                addedMembers.add(person);
            }
        }
        // At most one audit entry is written per direction, and only when something actually
        // changed.
        if (!addedMembers.isEmpty()) {
            auditLogService.addGroupMember(group, addedMembers);
        }
        if (!removedMembers.isEmpty()) {
            auditLogService.removeGroupMember(group, removedMembers);
        }

        return new NCheckResponse<>(group, NCheckResponseStatus.SUCCESS, "User group update is OK.");
    }

    @Override
    public NCheckResponse<AdminGroup> updateGroupAdmin(UserGroup group, Person person, boolean add, boolean readwrite, boolean isManager,
                                                       Authentication auth) {
        AdminGroup adminGroup = null;
        // add true makes the person an admin, read-write or not, and with isManager also a
        // manager. add false removes the admin role and, with isManager, the manager role.
        if (add) {
            adminGroup = userGroupService.addPersonAsAdmin(group, person, readwrite);
            if (isManager) {
                userGroupService.addPersonAsManager(group, person);
            }
        } else {
            userGroupService.removePersonFromAdmin(group, person);
            if (isManager) {
                userGroupService.removePersonFromManager(group, person);
            }
        }
        // The AdminGroup is returned only when adding. Removal returns null data with SUCCESS.
        return new NCheckResponse<>(adminGroup, NCheckResponseStatus.SUCCESS, "User group update is OK.");
    }

    @Override
    public NCheckResponse<List<Person>> getSuggestedPersons(IdentificationData data, BiometricType type, int maxResults, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Null is passed as the second argument. maxResults is passed through to the service.
        return new NCheckResponse<>(authenticationService.getSuggestedPersons(customer, null, data, type, maxResults), NCheckResponseStatus.SUCCESS, "Get suggested list");
    }

    @Override
    public NCheckResponse<Set<Task>> getTasks(Person person, Authentication auth) {
        // Lists the tasks of the given person.
        Set<Task> tasks = taskService.getTasksForUser(person);
        return new NCheckResponse<>(tasks, NCheckResponseStatus.SUCCESS, "Successfully get the tasks");
    }

    @Override
    public NCheckResponse<List<RosterItem>> getRosterItems(Roster existingRoster, Task existingTask,
                                                           Person existingPerson, UserGroup existingGroup,
                                                           Date date, VisitJob job, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Every filter may be null. They are passed on in a different order from the parameters:
        // group, person, task, roster, job, date.
        return new NCheckResponse<>(taskService.getAllRosterItems(customer, existingGroup, existingPerson, existingTask, existingRoster, job, date), NCheckResponseStatus.SUCCESS, "Roster item get is ok.");
    }

    @Override
    public NCheckResponse<VisitScheduleConfig> getVisitScheduleConfig(Roster existingRoster, Authentication auth) {
        // Returns the visit schedule config of the given roster.
        return new NCheckResponse<>(taskService.getVisitScheduleConfig(existingRoster), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<Task> updateTask(Task task, Authentication auth) {
        // Saves the task as sent and returns the stored result.
        task = taskService.updateTask(task);
        return new NCheckResponse<>(task, NCheckResponseStatus.SUCCESS, "Task updated!");
    }

    @Override
    public NCheckResponse<CustomData> setCustomData(Task task, String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Needs the customer's SHIFT custom-data config. Without it nothing is saved.
        if (customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.SHIFT_CUSTOM_DATA) == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOM_DATA_CONFIG_NOT_AVAILABLE, "Custom data updated");
        } else {
            return new NCheckResponse<>(taskService.updateCustomData(task, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
        }
    }

    @Override
    public NCheckResponse<Task> deleteTask(Task task, Authentication auth) {
        // Report schedules that point at the task are removed before the task itself.
        reportScheduleService.removeAllSchedules(task);
        taskService.deleteTask(task);
        return new NCheckResponse<>(task, NCheckResponseStatus.SUCCESS, "Task deleted.");
    }

    @Override
    public NCheckResponse<Roster> updateRoster(Roster roster, String roster_name, String rosterDescription,
                                               Date start_date, Date end_date, Integer repetition,
                                               RosterType roster_type, Boolean shift_items,
                                               Roster.RosterCreator rosterCreator, Roster.PassGenerationStrategy passGenerationStrategy,
                                               RosterType bookingPeriod, Integer bookingPeriodValue,
                                               Long bookingStartBefore, Long bookingEndAfter,
                                               VisitScheduleConfig visitScheduleConfig,
                                               Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // A null roster means create. shift_items is used only on update, where the given roster
        // is changed in place.
        if (roster == null) {
            return new NCheckResponse<>(taskService.createRoster(roster_name, rosterDescription, customer, start_date,
                    end_date, repetition, roster_type,
                    rosterCreator, passGenerationStrategy, bookingPeriod, bookingPeriodValue,
                    bookingStartBefore, bookingEndAfter,
                    visitScheduleConfig), NCheckResponseStatus.SUCCESS, "Roster Created.");
        } else {
            return new NCheckResponse<>(taskService.updateRoster(roster_name, rosterDescription, customer, start_date, end_date, repetition,
                    roster_type, shift_items, rosterCreator, roster, passGenerationStrategy,
                    bookingPeriod, bookingPeriodValue, bookingStartBefore, bookingEndAfter,
                    visitScheduleConfig),
                    NCheckResponseStatus.SUCCESS, "Roster Updated.");
        }
    }

    @Override
    public NCheckResponse<Roster> deleteRoster(Roster roster, Authentication auth) {
        // Removes the roster through taskService and returns the entity passed in.
        taskService.deleteRoster(roster);
        return new NCheckResponse<>(roster, NCheckResponseStatus.SUCCESS, "Roster deleted.");
    }

    @Override
    public NCheckResponse<CustomData> setCustomData(Roster roster, String data, Authentication auth) {
        // Unlike the person, group, task, device and event log variants, roster custom data is
        // saved without a config check.
        return new NCheckResponse<>(taskService.updateCustomData(roster, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
    }

    @Override
    public NCheckResponse<List<RosterItem>> createRosterItem(Task task, Roster roster, List<Integer> dayNumbers, Date startDate, Date endDate, Authentication auth) {
        // Null is passed as the last argument. The list of new items returned by the service is
        // returned as is.
        List<RosterItem> newRosterItems = taskService.createRosterItem(roster, task, dayNumbers, startDate, endDate, null);
        return new NCheckResponse<>(newRosterItems, NCheckResponseStatus.SUCCESS, "Roster items created");
    }

    @Override
    public NCheckResponse<RosterItem> deleteRosterItem(RosterItem rosterItem, Authentication auth) {
        // The single item is wrapped in a list so the same bulk delete as deletePerson can be
        // reused.
        taskService.deleteRosterItems(Collections.singletonList(rosterItem));
        return new NCheckResponse<>(rosterItem, NCheckResponseStatus.SUCCESS, "Roster item deleted.");
    }

    @Override
    public NCheckResponse<RosterItem> updateRosterItemUserAndGroup(RosterItem existingRosterItem, RosterItemUserView rosterItemUser, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Only existing, non-deleted employees of the caller's customer are added. Unknown ids and
        // visitors are skipped silently.
        for (Long userId : rosterItemUser.getUsers()) {
            Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, userId);
            if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.EMPLOYEE) {
                taskService.addUserToRosterItem(existingRosterItem, existingPerson);
            }
        }

        boolean allUserGroup = false;
        // Null group ids are skipped, and any id of zero or less is a marker rather than a lookup.
        // Positive ids must match a group of this customer, or they are skipped. Example: [5, 0,
        // null] → group 5 added, then the all-groups entry once.
        for (Long groupId : rosterItemUser.getGroups()) {
            if (groupId == null) {
                continue;
            }
            if(groupId <= 0) {
                allUserGroup = true;
                continue;
            }
            UserGroup group = userGroupService.getUserGroup(customer, groupId);
            if (group != null) {
                taskService.addUserGroupToRosterItem(existingRosterItem, group);
            }
        }

        // Done after the loop, so the all-groups entry is added once however many zero or negative
        // ids were sent.
        if(allUserGroup) {// a null group assigns the item to all user groups
            taskService.addUserGroupToRosterItem(existingRosterItem, null);
        }

        // Reload the item
        existingRosterItem = taskService.getRosterItem(existingRosterItem.getRosterItemId(), customer);
        // The reloaded item is returned so the response shows the users and groups just added.
        return new NCheckResponse<>(existingRosterItem, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<RosterItem> deleteRosterItemUser(RosterItem existingRosterItem, Person existingPerson, Authentication auth) {
        // Returns the item as the service leaves it after removing the person.
        return new NCheckResponse<>(taskService.removeUserFromRosterItem(existingRosterItem, existingPerson), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<RosterItem> deleteRosterItemUserGroup(RosterItem existingRosterItem, UserGroup existingGroup, Authentication auth) {
        // Returns the item as the service leaves it after removing the group.
        return new NCheckResponse<>(taskService.removeUsergroupFromRosterItem(existingRosterItem, existingGroup), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<CustomData> setCustomData(RosterItem rosterItem, String data, Authentication auth) {
        // Saved without a custom-data config check, like rosters.
        return new NCheckResponse<>(taskService.updateCustomData(rosterItem, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
    }

    @Override
    public NCheckResponse<List<ReplacementView>> getReplacements(Date start, Date end, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        List<Replacement> replacements = taskService.getReplacements(customer, start, end);
        List<ReplacementView> replacementViews = new ArrayList<>();
        // Each replacement gets the groups of both persons. Index 0 holds the replaced-for person
        // and index 1 the replaced-by person. That is two membership lookups per replacement.
        replacements.forEach(replacement -> {
            List<PersonGroupsView> personGroupsViews = new ArrayList<>();
            personGroupsViews.add(new PersonGroupsView(replacement.getReplacedForPerson(),
                    userGroupService.getMembershipGroups(customer, replacement.getReplacedForPerson())));
            personGroupsViews.add(new PersonGroupsView(replacement.getReplacedByPerson(),
                    userGroupService.getMembershipGroups(customer, replacement.getReplacedByPerson())));
            ReplacementView replacementView = new ReplacementView(replacement, personGroupsViews);
            replacementViews.add(replacementView);
        });

        return new NCheckResponse<>(replacementViews, NCheckResponseStatus.SUCCESS, "Replacements get is ok");
    }


    @Override
    public NCheckResponse<List<LeaveView>> getLeaves(Customer customer, Person existingPerson, UserGroup existingGroup, Date start, Date end, boolean includeRejected, Authentication auth) {
        // The customer comes from the parameter, not from the Authentication. includeRejected
        // decides whether rejected leaves are listed.
        List<LeaveAndMission> leaves = taskService.getLeaves(customer, existingPerson, existingGroup, start, end, includeRejected);
        List<LeaveView> leaveViews = new ArrayList<>();
        leaves.forEach(leaveAndMission -> {
            // Each leave is paired with the membership groups of its person, one lookup per leave.
            LeaveView leaveView = new LeaveView(leaveAndMission, userGroupService.getMembershipGroups(customer, leaveAndMission.getPerson()));
            leaveViews.add(leaveView);
        });
        return new NCheckResponse<>(leaveViews, NCheckResponseStatus.SUCCESS, "Leaves get is ok");
    }

    @Override
    public NCheckResponse<PersonLeaveEntitlement> updateLeaveEntitlement(Person existingPerson, CustomerLeaveType existingLeaveType, long entitlement, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Sets the person's entitlement for the leave type, scoped to the caller's customer.
        PersonLeaveEntitlement leaveEntitlement = taskService.updateLeaveEntitlement(customer, existingPerson, existingLeaveType, entitlement);
        return new NCheckResponse<>(leaveEntitlement, NCheckResponseStatus.SUCCESS, "Leave entitlement updated.");
    }

    @Override
    public NCheckResponse<PersonLeaveEntitlement> deleteLeaveEntitlement(PersonLeaveEntitlement existingLeaveEntitlement, Authentication auth) {
        // Deletes the entitlement and returns the entity passed in.
        taskService.deleteLeaveEntitlement(existingLeaveEntitlement);
        return new NCheckResponse<>(existingLeaveEntitlement, NCheckResponseStatus.SUCCESS, "Leave entitlement deleted.");
    }

    @Override
    public NCheckResponse<List<PersonLeaveEntitlementView>> getLeaveEntitlements(Customer customer, Person person, Authentication auth) {
        // The customer is taken from the parameter, not resolved from the Authentication.
        return new NCheckResponse<>(taskService.getPersonLeaveEntitlementViews(customer, person), NCheckResponseStatus.SUCCESS, "Leave entitlement get ok.");
    }

    @Override
    public NCheckResponse<LeaveAndMission> addLeave(Person person, Date startDate, Date endDate, CustomerLeaveType leaveType, LeaveAndMission.ApprovalStatus approvalStatus,
                                                    LeaveAndMission.LeavePolicy leavePolicy, String requestReason, String approveReason,
                                                    Date requestedStartDate, Date requestedEndDate, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        LeaveAndMission updatedLeave = taskService.addLeave(customer, person, startDate, endDate, leaveType, approvalStatus, leavePolicy,
                requestReason, approveReason, requestedStartDate, requestedEndDate);
        // A notification to the person is created only when the saved leave ends up APPROVED or
        // REJECTED, so pending leaves notify no one. getApprovalStatus() must not return null
        // here.
        if(updatedLeave.getApprovalStatus().equals(LeaveAndMission.ApprovalStatus.APPROVED) ||
                updatedLeave.getApprovalStatus().equals(LeaveAndMission.ApprovalStatus.REJECTED)) {
            taskService.createLeaveNotificationForUser(updatedLeave);
        }
        return new NCheckResponse<>(updatedLeave, NCheckResponseStatus.SUCCESS, "Leave added.");
    }

    @Override
    public NCheckResponse<LeaveAndMission> updateLeave(LeaveAndMission existingLeave, Date startDate, Date endDate, CustomerLeaveType leaveType,
                                                       LeaveAndMission.ApprovalStatus approvalStatus, LeaveAndMission.LeavePolicy leavePolicy, String requestReason,
                                                       String approveReason, Date requestedStartDate, Date requestedEndDate, Authentication auth) {
        LeaveAndMission updatedLeave = taskService.updateLeave(existingLeave, startDate, endDate, leaveType, approvalStatus, leavePolicy,
                requestReason, approveReason, requestedStartDate, requestedEndDate);
        // Same notification rule as addLeave, applied to the status after the update.
        if(updatedLeave.getApprovalStatus().equals(LeaveAndMission.ApprovalStatus.APPROVED) ||
                updatedLeave.getApprovalStatus().equals(LeaveAndMission.ApprovalStatus.REJECTED)) {
            taskService.createLeaveNotificationForUser(updatedLeave);
        }
        return new NCheckResponse<>(updatedLeave, NCheckResponseStatus.SUCCESS, "Leave added.");
    }

    @Override
    public NCheckResponse<LeaveAndMission> deleteLeave(LeaveAndMission leave, Authentication auth) {
        // Deletes the leave and returns the entity passed in.
        taskService.deleteLeave(leave);
        return new NCheckResponse<>(leave, NCheckResponseStatus.SUCCESS, "Leave deleted.");
    }

    @Override
    public NCheckResponse<List<LeaveAndHolidayView>> getLeavesAndHolidays(Date parseDate, Person existingPerson, UserGroup existingGroup, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The range is the month holding parseDate: it starts at the month start computed from
        // parseDate and ends one month later.
        Date start = DateUtil.getMonthStart(parseDate, 1);
        Date end = DateUtil.addMonths(start, 1);
        Set<Date> datesInRange = DateUtil.getDateRange(start, end);
        List<LeaveAndHolidayView> leaveAndHolidayViews = new ArrayList<>();
        // Each date in the range gets its own leave count and holiday list. That is two service
        // calls per date, so a 31-day month makes 62 calls.
        for (Date date : datesInRange) {
            leaveAndHolidayViews.add(new LeaveAndHolidayView(date, taskService.getLeaveCountForDay(customer, existingPerson, existingGroup, date),
                    taskService.getHolidays(customer, date, date)));
        }
        return new NCheckResponse<>(leaveAndHolidayViews, NCheckResponseStatus.SUCCESS, "Leave and holiday get is ok");
    }

    @Override
    public NCheckResponse<Replacement> addReplacement(Task task, Date date, Person replacedForPerson, Person replacedByPerson, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Records that replacedByPerson covers replacedForPerson on the task at the given date.
        return new NCheckResponse<>(taskService.addReplacement(customer, task, date, replacedForPerson, replacedByPerson), NCheckResponseStatus.SUCCESS, "Replacement added.");
    }

    @Override
    public NCheckResponse<Replacement> deleteReplacement(Replacement replacement, Authentication auth) {
        taskService.deleteReplacement(replacement);
        return new NCheckResponse<>(replacement, NCheckResponseStatus.SUCCESS, "Replacement deleted.");
    }

    @Override
    public NCheckResponse<Holiday> addHoliday(Date date, String description, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // A holiday counts as a duplicate only if both the date and the description match. The
        // same date with a different description is accepted.
        Holiday existingHoliday = taskService.getHoliday(customer, date, description);
        if (existingHoliday != null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ALREADY_HAS_A_HOLIDAY, "Already has a holiday for given date and description");
        }
        return new NCheckResponse<>(taskService.addHoliday(customer, date, description), NCheckResponseStatus.SUCCESS, "Holiday added.");
    }

    @Override
    public NCheckResponse<Holiday> deleteHoliday(Holiday holiday, Authentication auth) {
        // Deletes the holiday and returns the entity passed in.
        taskService.deleteHoliday(holiday);
        return new NCheckResponse<>(holiday, NCheckResponseStatus.SUCCESS, "Holiday deleted.");
    }

    @Override
    public NCheckResponse<HolidayConfiguration> updateRecurringHoliday(HolidayConfiguration existingHolidayConfiguration,
                                                                       HolidayConfiguration.RecurringType recurringType,
                                                                       Integer day, Integer month, String description,
                                                                       Date startDate, Date endDate, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The existing configuration is passed on together with the new recurrence type, day,
        // month, description and date range, and the stored result is returned.
        HolidayConfiguration holidayConfiguration = taskService.updateRecurringHoliday(existingHolidayConfiguration, customer,
                recurringType,
                day, month, description,
                startDate, endDate);
        return new NCheckResponse<>(holidayConfiguration, NCheckResponseStatus.SUCCESS, "Recurring holiday updated.");
    }

    @Override
    public NCheckResponse<HolidayConfiguration> deleteHolidayConfiguration(HolidayConfiguration existingHolidayConfiguration, Authentication auth) {
        // Removal of the configuration is left to taskService.
        taskService.deleteHolidayConfiguration(existingHolidayConfiguration);
        return new NCheckResponse<>(existingHolidayConfiguration, NCheckResponseStatus.SUCCESS, "Holiday configuration and associated holidays deleted.");
    }

    @Override
    public NCheckResponse<AdditionalEmployee> addAdditionalEmployee(Task task, Date date, Person person, RosterItem rosterItem, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Adds the person as an extra on the task for that date, tied to the roster item.
        return new NCheckResponse<>(taskService.addAdditionalEmployee(customer, task, date, person, rosterItem), NCheckResponseStatus.SUCCESS, "Replacement added.");
    }

    @Override
    public NCheckResponse<AdditionalEmployee> deleteAdditionalEmployee(AdditionalEmployee additionalEmployee, Authentication auth) {
        // Deletes the entry and returns the entity passed in.
        taskService.deleteAdditionalEmployee(additionalEmployee);
        return new NCheckResponse<>(additionalEmployee, NCheckResponseStatus.SUCCESS, "Additional employee deleted.");
    }

    @Override
    public NCheckResponse<List<AdditionalEmployeeView>> getAdditionalEmployees(Date start, Date end, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        List<AdditionalEmployee> additionalEmployees = taskService.getAdditionalEmployees(customer, start, end);
        List<AdditionalEmployeeView> additionalEmployeeViews = new ArrayList<>();
        additionalEmployees.forEach(additionalEmployee -> {
            // Each entry is paired with the membership groups of its additional person.
            AdditionalEmployeeView additionalEmployeeView = new AdditionalEmployeeView(additionalEmployee, userGroupService.getMembershipGroups(customer, additionalEmployee.getAdditionalPerson()));
            additionalEmployeeViews.add(additionalEmployeeView);
        });
        return new NCheckResponse<>(additionalEmployeeViews, NCheckResponseStatus.SUCCESS, "Additional employees get is ok");
    }


    @Override
    public NCheckResponse<LeaveAndMissionView> getLeaveAndMissions(Date start, Date end, boolean include_rejected, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Gathers four lists for the same range: holidays; leaves, with rejected ones only if
        // include_rejected; replacements; and additional employees. The person-based lists get
        // membership groups the same way getLeaves, getReplacements and getAdditionalEmployees add
        // them.
        List<Holiday> holidays = taskService.getHolidays(customer, start, end);

        List<LeaveAndMission> leaves = taskService.getLeaves(customer, start, end, include_rejected);
        List<LeaveView> leaveViews = new ArrayList<>();
        leaves.forEach(leaveAndMission -> {
            LeaveView leaveView = new LeaveView(leaveAndMission, userGroupService.getMembershipGroups(customer, leaveAndMission.getPerson()));
            leaveViews.add(leaveView);
        });
        List<Replacement> replacements = taskService.getReplacements(customer, start, end);
        List<ReplacementView> replacementViews = new ArrayList<>();
        replacements.forEach(replacement -> {
            List<PersonGroupsView> personGroupsViews = new ArrayList<>();
            personGroupsViews.add(new PersonGroupsView(replacement.getReplacedForPerson(),
                    userGroupService.getMembershipGroups(customer, replacement.getReplacedForPerson())));
            personGroupsViews.add(new PersonGroupsView(replacement.getReplacedByPerson(),
                    userGroupService.getMembershipGroups(customer, replacement.getReplacedByPerson())));
            ReplacementView replacementView = new ReplacementView(replacement, personGroupsViews);
            replacementViews.add(replacementView);
        });
        List<AdditionalEmployee> additionalEmployees = taskService.getAdditionalEmployees(customer, start, end);
        List<AdditionalEmployeeView> additionalEmployeeViews = new ArrayList<>();
        additionalEmployees.forEach(additionalEmployee -> {
            AdditionalEmployeeView additionalEmployeeView = new AdditionalEmployeeView(additionalEmployee, userGroupService.getMembershipGroups(customer, additionalEmployee.getAdditionalPerson()));
            additionalEmployeeViews.add(additionalEmployeeView);
        });
        return new NCheckResponse<>(new LeaveAndMissionView(holidays, leaveViews, replacementViews, additionalEmployeeViews), NCheckResponseStatus.SUCCESS, "Leave and missions get is ok");
    }


    @Override
    public NCheckResponse<PageData<Device>> getDevices(PageRequest pageRequest, String searchTerm, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // searchTerm is passed through and may be null.
        PageData<Device> customerDevices = deviceService.getRegisteredDevicesForCustomer(customer, searchTerm, pageRequest);
        return new NCheckResponse<>(customerDevices, NCheckResponseStatus.SUCCESS, "User get is OK.");
    }

    @Override
    public NCheckResponse<PageData<Device>> getRegisteredDevicesForPerson(PageRequest pageRequest, long person_id, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The person must be a non-deleted person of the caller's customer, or USER_NOT_AVAILABLE
        // is returned.
        Person person = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (person != null) {
            PageData<Device> pageData = deviceService.getRegisteredDevicesForPerson(customer, person, pageRequest);
            return new NCheckResponse<>(pageData, NCheckResponseStatus.SUCCESS, "Successfully get the devices");
        }
        return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Check the person ID");
    }

    @Override
    public NCheckResponse<PageData<Device>> getRegisteredDevicesForGroup(PageRequest pageRequest, UserGroup group, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Lists the devices registered for the group within the caller's customer, one page at a
        // time.
        PageData<Device> pageData = deviceService.getRegisteredDevicesForGroup(customer, group, pageRequest);
        return new NCheckResponse<>(pageData, NCheckResponseStatus.SUCCESS, "Successfully get the devices");
    }

    @Override
    public NCheckResponse<Device> unRegisterDevice(Device device, Authentication auth) {
        // Returns the device as the service leaves it after unregistering.
        device = deviceService.unregisterDevice(device);
        return new NCheckResponse<>(device, NCheckResponseStatus.SUCCESS, "Device unregister is OK.");
    }

    @Override
    public NCheckResponse<Device> updateDevice(Device device, Authentication auth) {
        // Saves the device as sent.
        device = deviceService.updateDevice(device);
        return new NCheckResponse<>(device, NCheckResponseStatus.SUCCESS, "Device update is OK.");
    }

    @Override
    public NCheckResponse<CustomData> setCustomData(Device device, String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Needs the DEVICE custom-data config. Without it, a status of
        // CUSTOM_DATA_CONFIG_NOT_AVAILABLE is returned and nothing is saved.
        if (customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.DEVICE_CUSTOM_DATA) == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOM_DATA_CONFIG_NOT_AVAILABLE, "Custom data not updated");
        } else {
            return new NCheckResponse<>(deviceService.updateCustomData(device, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
        }
    }

    @Override
    public NCheckResponse<Device> blockDevice(Device device, boolean status, Authentication auth) {
        // The flag is set on the caller's entity and saved with the same update as edits. true
        // blocks the device and false unblocks it.
        device.setBlocked(status);
        device = deviceService.updateDevice(device);
        return new NCheckResponse<>(device, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<ActionToken> generateRegisterGroupToken(UserGroup group, Device existingDevice, PhysicalLocation location,
                                                                  boolean newToken, ActionTokenRequest actionTokenRequest, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // actionTokenRequest is optional. When it is null, no device token settings are passed.
        // newToken is passed to the service unchanged.
        ActionToken token = tokenService.generateTokenForGroup(group, existingDevice, location, customer, newToken,
                actionTokenRequest != null ? actionTokenRequest.getDeviceTokenSettings() : null);
        return new NCheckResponse<>(token, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<ActionToken> generateRegisterUserToken(Person person, Device existingDevice,
                                                                 PhysicalLocation location, boolean newToken,
                                                                 ActionTokenRequest actionTokenRequest, Authentication auth) {
        // Same rule as the group variant, but no customer is resolved or passed.
        ActionToken token = tokenService.generateTokenForPerson(person, existingDevice, location, newToken,
                actionTokenRequest != null ? actionTokenRequest.getDeviceTokenSettings() : null);
        return new NCheckResponse<>(token, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<ActionToken> deleteExistingToken(ActionToken token, Authentication auth) {
        // Deletes the token and returns null data with SUCCESS.
        tokenService.deleteToken(token);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<ActionToken> sendTokenByEmail(ActionToken token, String email, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        NotificationMessage.NotificationType notificationType = null;
        // Only the two device-registration token types can be emailed, each with its own
        // notification type. Any other type returns INVALID_PARAMETERS before anything is queued.
        switch (token.getActionTokenType()) {
            case GROUP_DEVICE_REGISTRATION:
                notificationType = NotificationMessage.NotificationType.ACTION_TOKEN_GROUP;
                break;
            case USER_DEVICE_REGISTRATION:
                notificationType = NotificationMessage.NotificationType.ACTION_TOKEN_PERSON;
                break;
            default:
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid token type");
        }
        RecipientView recipientView = new RecipientView();
        // The address is the one passed in, not one stored on the token or person.
        recipientView.setEmail(email, null, null);

        // The model always holds all four keys. Each value is whatever the token holds and may be
        // null.
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("actionToken", token);
        PhysicalLocation location = token.getDeviceLocation();
        objectMap.put("location", location);
        objectMap.put("group", token.getUserGroup());
        objectMap.put("person", token.getPerson());
        notificationService.queueNotification(customer, customer.getReseller(),
                notificationType, token.getTokenId(),
                objectMap,
                null, null,
                recipientView, false, false, new Date());
        return new NCheckResponse<>(token, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<Set<DeviceSetting>> getDeviceSettings(Device device, Authentication auth) {
        // The merged settings of the device are returned.
        return new NCheckResponse<>(settingsService.getMergedDeviceSettings(device), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<DeviceConfiguration> setDeviceSetting(Device device, SettingsKey key, String value, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Stores a single key and value for the device within the caller's customer.
        return new NCheckResponse<>(settingsService.setDeviceConfiguration(device, customer, key, value), NCheckResponseStatus.SUCCESS, "Set device setting");
    }

    @Override
    public NCheckResponse<Void> removeDeviceSettings(Device device, SettingsKey key, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Removing a setting is the same call with a null value.
        settingsService.setDeviceConfiguration(device, customer, key, null);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "");
    }

    @Override
    public NCheckResponse<Device> setLocation(Device existingDevice, PhysicalLocation physicalLocation, Authentication auth) {
        // The location is set on the caller's entity and saved with the general device update.
        existingDevice.setLocation(physicalLocation);
        existingDevice = deviceService.updateDevice(existingDevice);
        return new NCheckResponse<>(existingDevice, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<Device> removeLocation(Device existingDevice, Authentication auth) {
        // Clears the location with null and saves through the same update.
        existingDevice.setLocation(null);
        existingDevice = deviceService.updateDevice(existingDevice);
        return new NCheckResponse<>(existingDevice, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<Device> updateDeviceConfiguration(Device device, DeviceConfigurationView peripheralConfiguration,
                                                            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Applies the given peripheral configuration to the device for this customer.
        device = deviceService.updatePeripheralConfiguration(peripheralConfiguration, device, customer);
        return new NCheckResponse<>(device, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<Device> deleteDeviceConfiguration(Device device, Authentication auth) {
        // Resets the peripheral configuration and returns the updated device.
        device = deviceService.resetPeripheralConfiguration(device);
        return new NCheckResponse<>(device, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<PeripheralConfiguration> getDeviceConfiguration(Device device, Authentication auth) {
        // Returns the configuration as the service reports it.
        return new NCheckResponse<>(deviceService.getConfiguration(device), NCheckResponseStatus.SUCCESS);
    }


    @Override
    public NCheckResponse<CustomData> setCustomData(Eventlog eventlog, String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Needs the EVENTLOG custom-data config. Without it nothing is saved.
        if (customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.EVENTLOG_CUSTOM_DATA) == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOM_DATA_CONFIG_NOT_AVAILABLE, "Custom data updated");
        } else {
            return new NCheckResponse<>(eventService.updateCustomData(eventlog, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
        }
    }

    @Override
    public NCheckResponse<PageData<EventlogView>> getEventLogsView(PageRequest pageRequest, Date from, Date to, UserGroup group, Person person, Task task, boolean defaultShift, Roster roster, boolean errorOnly, boolean shiftStartGrouping, List<EventType> eventTypes, Person.PersonType personType, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The sixth argument is passed as null. The other filters and the page request go through
        // unchanged.
        return new NCheckResponse<>(reportService.getEventlogReport(person, group, customer, task, defaultShift,
                null, roster, errorOnly, from, to, shiftStartGrouping, eventTypes, personType, pageRequest), NCheckResponseStatus.SUCCESS, "Success");
    }

    @Override
    public void getEventLogThumbnail(Eventlog eventlog, Authentication auth, HttpServletResponse response) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        try {
            response.setContentType("image/jpeg");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            // The event log is used without a null check. A missing thumbnail is replaced by the
            // sample user image.
            byte[] thumbnail = eventService.getThumbnail(customer, eventlog);
            if (thumbnail != null) {
                response.getOutputStream().write(thumbnail);
            } else {
                ImageUtil.getSampleUserImage(response.getOutputStream());
            }
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Error on getting image", e);
        }
    }

    @Override
    public void getEventIdDataImage(Eventlog eventlog, long eventIdDataId, Authentication auth, HttpServletResponse response) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Missing id data returns without writing a body or setting a status, unlike the 204 from
        // getBiometric.
        EventIdData eventIdData = eventService.getEventIdData(eventlog, eventIdDataId);
        if (eventIdData == null) {
            return;
        }
        try {
            response.setContentType("image/jpeg");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            // A missing image is replaced by the sample user image, as for event thumbnails.
            byte[] thumbnail = eventService.getImage(customer, eventIdData);
            if (thumbnail != null) {
                response.getOutputStream().write(thumbnail);
            } else {
                ImageUtil.getSampleUserImage(response.getOutputStream());
            }
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Error on getting image", e);
        }
    }


    @Override
    public NCheckResponse<Eventlog> getLatestEvent(Person person, Authentication auth) {
        // No event still gives SUCCESS. Only the message shows whether one was found.
        Eventlog eventlog = eventService.findLatestAttendanceEvent(person);
        return new NCheckResponse<>(eventlog, NCheckResponseStatus.SUCCESS, eventlog != null ? "Latest Event:" + eventlog.getEventType() : "No eventlogs available");
    }

    @Override
    public NCheckResponse<List<ErrorEventLogView>> getErrorEvents(Authentication auth, Date on, Person person,
                                                                  Person.PersonType personType, UserGroup group, Task task,
                                                                  boolean default_shift, boolean shiftStartGrouping) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Lists the error events for the given filters on the date on.
        List<ErrorEventLogView> errorLogView = reportService.findErrorEventView(person, personType, group, customer, task, default_shift, on,
                shiftStartGrouping);
        return new NCheckResponse<>(errorLogView, NCheckResponseStatus.SUCCESS, "Success");
    }

    @Override
    public NCheckResponse<Eventlog> updateEvent(Eventlog eventlog, Person person, Date shiftDate, Authentication auth) {
        String[] editorInfo = getEditorInfo(auth);
        // For an existing event with a positive id, the overtime limit and its approval status are
        // copied from that person's first event of the shift date. The event's task is used, or
        // the default task when it has none. An edit therefore keeps an overtime decision made
        // earlier.
        if (eventlog.getEventId() != null && eventlog.getEventId() > 0) {
            Task task = eventlog.getTask();
            // 86399 is 24 × 3600 − 1, so with addTime counting seconds the search window runs from
            // shiftDate to the last second of that day.
            Eventlog existingEventlog = task != null ? eventService.getFirstEventForPersonAndTaskForDate(person, eventlog.getTask(), shiftDate,
                    DateUtil.addTime(shiftDate, 86399)) :
                    eventService.getFirstEventForPersonAndDefaultTaskForDate(person, shiftDate, DateUtil.addTime(shiftDate, 86399));
            if (existingEventlog != null) {
                eventlog.setMaxOT(existingEventlog.getMaxOT());
                eventlog.setMaxOTStatus(existingEventlog.getMaxOTStatus());
            }
        }

        // The delete flag is false and no thumbnail is passed. A null result from modifyLog
        // becomes ERROR.
        Eventlog eventUpdate = eventService.modifyLog(eventlog, person, null, false, shiftDate, editorInfo[0], editorInfo[1]);
        if (eventUpdate == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Unknown error");
        }
        return new NCheckResponse<>(eventUpdate, NCheckResponseStatus.SUCCESS, "Eventlog Update is OK.");
    }

    @Override
    public NCheckResponse<Eventlog> updateEventWithUnidentifiedImage(Eventlog eventlog, UnIdentifiedEventLog unIdentifiedImage,
                                                                     Person person, Date shiftDate, Authentication auth) {
        String[] editorInfo = getEditorInfo(auth);
        // Location, address and device group are copied from the unidentified record onto the
        // event before it is saved.
        eventlog.setLatitude(unIdentifiedImage.getLatitude());
        eventlog.setLongitude(unIdentifiedImage.getLongitude());
        eventlog.setAddress(unIdentifiedImage.getAddress());
        eventlog.setDeviceGroup(unIdentifiedImage.getUserGroup());
        byte[] thumbnail = null;
        Set<UnIdentifiedIdData> unIdentifiedIdData = unIdentifiedImage.getUnIdentifiedIdData();
        if (unIdentifiedIdData != null) {
            // The thumbnail comes from the first FACE id data that has a peripheral. Set iteration
            // order decides which one when several qualify, and none found leaves it null.
            for (UnIdentifiedIdData idData : unIdentifiedIdData) {
                if (idData.getPeripheral() != null && idData.getIdDataSubType() == IdDataSubType.FACE) {
                    thumbnail = authenticationService.getUnIdentifiedIdRawData(person.getCustomer(), idData);
                    break;
                }
            }
        }
        Eventlog eventUpdate = eventService.modifyLog(eventlog, person, thumbnail, false, shiftDate, editorInfo[0], editorInfo[1]);
        if (eventUpdate == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Unknown error");
        }
        return new NCheckResponse<>(eventUpdate, NCheckResponseStatus.SUCCESS, "Eventlog Update is OK.");
    }


    @Override
    public NCheckResponse<Eventlog> deleteEvent(Eventlog eventlog, Authentication auth) {
        String[] editorInfo = getEditorInfo(auth);
        // Deletion is modifyLog with the delete flag true and no shift date. Its result is
        // ignored, so the call always reports SUCCESS.
        eventService.modifyLog(eventlog, eventlog.getPerson(), null, true, null, editorInfo[0], editorInfo[1]);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Event log deleted");
    }

    @Override
    public NCheckResponse<Boolean> reEvaluateLogs(Date on, UserGroup group, Person person, Task task, boolean default_shift, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        boolean reevaluate;
        // Scope precedence is person, then group, then the whole customer. Only one of them is
        // re-evaluated.
        if (person != null) {
            reevaluate = eventService.reEvaluateLogs(on, person, task, default_shift);
        } else if (group != null) {
            reevaluate = eventService.reEvaluateLogs(on, group, task, default_shift);
        } else {
            reevaluate = eventService.reEvaluateLogs(on, customer, task, default_shift);
        }
        return new NCheckResponse<>(reevaluate, NCheckResponseStatus.SUCCESS, "Success");
    }

    @Override
    public NCheckResponse<Collection<EventIdData>> getEventIdData(Eventlog eventlog, Authentication auth) {
        // Lists the id data recorded for the event log.
        return new NCheckResponse<>(eventService.getEventIdData(eventlog), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<List<CustomerSettings>> getCustomerSettings(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Lists all settings of the caller's customer.
        return new NCheckResponse<>(settingsService.getCustomerSettings(customer), NCheckResponseStatus.SUCCESS, "");
    }


    @Override
    public NCheckResponse<CustomerSettings> updateCustomerSetting(SettingsKey key, String value, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Stores one key and value for the caller's customer and returns the stored setting.
        return new NCheckResponse<>(settingsService.updateSetting(key, value, customer), NCheckResponseStatus.SUCCESS, "");
    }

    @Override
    public NCheckResponse<Void> resetAllCustomerSettings(Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Resets all of the customer's settings through settingsService.
        settingsService.resetSettings(customer);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "");
    }

    @Override
    public NCheckResponse<List<GroupSettings>> getGroupSettings(UserGroup existingGroup, Authentication auth) {
        // Lists the settings of the given group.
        return new NCheckResponse<>(settingsService.getGroupSettings(existingGroup), NCheckResponseStatus.SUCCESS, "Group settings get is ok");
    }


    @Override
    public NCheckResponse<GroupSettings> updateGroupSetting(UserGroup existingGroup, GroupSettings.GroupSettingKey key, String value, Authentication auth) {
        // Stores one key and value for the group.
        return new NCheckResponse<>(settingsService.updateGroupSetting(existingGroup, key, value),
                NCheckResponseStatus.SUCCESS, "Group setting update is ok");
    }

    @Override
    public NCheckResponse<Void> resetAllGroupSettings(UserGroup existingGroup, Authentication auth) {
        // Resets all settings of the group.
        settingsService.resetGroupSettings(existingGroup);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Reset all group settings");
    }

    @Override
    public NCheckResponse<DashBoardStatistics> getStatistics(Authentication auth, UserGroup userGroup) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        NCheckCloudUserDetails user = oAuth2UserService.getOAuth2UserDetail(auth);
        DashBoardStatistics dashBoard = new DashBoardStatistics();
        // Person statistics are filled only for the EMP_ADMIN role. Other roles get a dashboard
        // without them.
        if (user.currentRole() == Authority.EMP_ADMIN) {
            PersonStatistics personStatistics = userGroup == null ? eventService.getUpdatedUserDashboard(customer) :
                    eventService.getUpdatedUserDashboard(userGroup);
            dashBoard.setPersonStatistics(personStatistics);
        }
        // Device statistics are scoped to the group when one is given, otherwise to the whole
        // customer.
        DeviceStatistics deviceStatistics = userGroup == null ? deviceService.getDeticesStatistics(customer) : deviceService.getDeticesStatistics(userGroup);
        dashBoard.setDeviceStatistics(deviceStatistics);
        int maxUserCount = 0;
        int maxAppointments = 0;
        // The current person count is always customer-wide, even when a group is given.
        dashBoard.setCurrentPersons(personService.getEmployeeCount(customer).intValue());

        // Standalone limits come from the license. Hosted limits come from the plan active today.
        // With no plan, both limits stay 0.
        if (deploymentType.isStandalone()) {
            maxUserCount = licenseUtil.getUserLimit();
            maxAppointments = licenseUtil.getAppointmentLimit();
        } else {
            CustomerPlan currentCustomerPlan = customerPlanService
                    .getPlanOnDate(customer, new Date());
            if (currentCustomerPlan != null) {
                // Builds without the BIO_ATTENDANCE component report Integer.MAX_VALUE as the user
                // limit. Otherwise the limit comes from the plan, if it has one.
                if (!BuildConfigUtil.getComponents().contains(BuildConfigUtil.Components.BIO_ATTENDANCE)) {
                    maxUserCount = Integer.MAX_VALUE;
                } else if (currentCustomerPlan.getPlan() != null) {
                    maxUserCount = currentCustomerPlan.getPlan().getUserLimit();
                }
                if(currentCustomerPlan.getVisitPlan() != null) {
                    maxAppointments = currentCustomerPlan.getVisitPlan().getAppointmentLimit();
                }
            }
        }

        // Appointment and visitor-device statistics are added only when the VISITOR component is
        // built in.
        if(BuildConfigUtil.getComponents().contains(BuildConfigUtil.Components.VISITOR)) {
            dashBoard.setAppointmentStatistics(visitService.getAppointmentStatistics(customer, new Date()));
            dashBoard.setVisitorDeviceStatistics(deviceService.getVisitorDeviceStatistics(customer));
        }

        dashBoard.setMaxPersons(maxUserCount);
        dashBoard.setMaxAppointments(maxAppointments);

        return new NCheckResponse<>(dashBoard, NCheckResponseStatus.SUCCESS, "Statistics generated");
    }

    @Override
    public NCheckResponse<PageData<ActivePerson>> getLastActiveUsers(PageRequest pageRequest, Authentication auth, Date lastUpdatedTime,
                                                                     UserGroup userGroup, Person.PersonType personType) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // personType filters only the customer-wide query. The group query does not take it.
        PageData<ActivePerson> users = userGroup == null ? eventService.getResentActivePersons(customer, lastUpdatedTime, personType, pageRequest) :
                eventService.getResentActivePersons(userGroup, lastUpdatedTime, pageRequest);
        return new NCheckResponse<>(users, NCheckResponseStatus.SUCCESS, "Statistics generated");
    }

    @Override
    public NCheckResponse<List<RestrictedLocation>> getRestrictedLocationsOfPerson(Person person, Authentication auth) {
        // The location set is copied into an ArrayList for the response.
        return new NCheckResponse<>(new ArrayList<>(locationService.getLocationsForPerson(person)), NCheckResponseStatus.SUCCESS, "get Locations is OK.");
    }

    @Override
    public NCheckResponse<List<RestrictedLocation>> getRestrictedLocationsOfGroup(UserGroup group, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Lists the restricted locations of the group within the caller's customer.
        return new NCheckResponse<>(locationService.getAllLocations(group, customer), NCheckResponseStatus.SUCCESS, "get Locations is OK.");
    }

    @Override
    public NCheckResponse<RestrictedLocation> attachRestrictedLocationForPerson(Person person,
                                                                                RestrictedLocation restrictedLocation, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // A restriction at the same latitude and longitude for this person is refused with
        // DUPLICATE_VALUE. The trailing null means no location is excluded from the check.
        if (locationService.isDuplicateLocation(customer, null, person, restrictedLocation.getLatitude(),
                restrictedLocation.getLongitude(), null)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DUPLICATE_VALUE, "Restriction already exists");
        }
        restrictedLocation = locationService.restrictLocation(person, restrictedLocation);
        // After the restriction is saved, updateTemplateLocation is called with it.
        locationService.updateTemplateLocation(restrictedLocation);
        return new NCheckResponse<>(restrictedLocation, NCheckResponseStatus.SUCCESS, "Geo location successfully updated.");
    }

    @Override
    public NCheckResponse<RestrictedLocation> attachRestrictedLocationForGroup(UserGroup group, RestrictedLocation restrictedLocation, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Same duplicate rule as for persons, scoped to the group.
        if (locationService.isDuplicateLocation(customer, group, null, restrictedLocation.getLatitude(),
                restrictedLocation.getLongitude(), null)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DUPLICATE_VALUE, "Restriction already exists");
        }
        restrictedLocation = locationService.restrictLocation(group, customer, restrictedLocation);
        locationService.updateTemplateLocation(restrictedLocation);
        return new NCheckResponse<>(restrictedLocation, NCheckResponseStatus.SUCCESS, "Geo location successfully updated.");
    }

    @Override
    public NCheckResponse<Boolean> deleteRestrictedLocations(RestrictedLocation restrictedLocation, Authentication auth) {
        // Removes the restriction and always returns true.
        locationService.removeRestrictedLocation(restrictedLocation);
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Delete Locations is OK.");
    }

    @Override
    public NCheckResponse<RestrictedLocation> updateRestrictedLocation(RestrictedLocation existingLocation, RestrictedLocation restrictedLocation, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // The location being edited is passed as the exclusion, so saving unchanged coordinates
        // does not count as its own duplicate. The check is scoped to the location's assigned
        // group or user.
        if (locationService.isDuplicateLocation(customer, existingLocation.getAssignedGroup(), existingLocation.getAssignedUser(),
                restrictedLocation.getLatitude(),
                restrictedLocation.getLongitude(), existingLocation)) {
            return new NCheckResponse<>(null, NCheckResponseStatus.DUPLICATE_VALUE, "Restriction already exists");
        }

        // Only the listed fields are copied, so the assigned group or user cannot change here.
        existingLocation.setName(restrictedLocation.getName());
        existingLocation.setDescription(restrictedLocation.getDescription());
        existingLocation.setAddress(restrictedLocation.getAddress());
        existingLocation.setLatitude(restrictedLocation.getLatitude());
        existingLocation.setLongitude(restrictedLocation.getLongitude());
        existingLocation.setRadius(restrictedLocation.getRadius());
        existingLocation.setAllowBypass(restrictedLocation.isAllowBypass());

        restrictedLocation = locationService.updateRestrictedLocation(existingLocation);
        return new NCheckResponse<>(restrictedLocation, NCheckResponseStatus.SUCCESS, "Restricted location successfully updated.");
    }


    @Override
    public NCheckResponse<PhysicalLocation> updatePhysicalLocation(PhysicalLocation physicalLocation, Authentication auth) {
        // Saves the location as sent and returns the stored result.
        physicalLocation = locationService.updateLocation(physicalLocation);
        return new NCheckResponse<>(physicalLocation, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<Boolean> deletePhysicalLocation(PhysicalLocation existingLocation, Authentication auth) {
        // Removes the location and always returns true.
        locationService.removeLocation(existingLocation);
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<Collection<PhysicalLocation>> getAccessLocations(PhysicalLocation jobLocation) {
        // Takes no Authentication and resolves no customer.
        return new NCheckResponse<>(locationService.getAccessLocations(jobLocation), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<PhysicalLocation> updateJobAccessLocation(PhysicalLocation jobLocation, PhysicalLocation accessLocation,
                                                                    Authentication auth) {
        // Assigns the access location to the job location and returns the updated job location.
        jobLocation = locationService.assignJobAccessLocation(jobLocation, accessLocation);
        return new NCheckResponse<>(jobLocation, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<PhysicalLocation> deleteJobAccessLocation(PhysicalLocation jobLocation, PhysicalLocation accessLocation, Authentication auth) {
        // Returns the job location passed in, not a reloaded copy.
        locationService.removeJobAccessLocation(jobLocation, accessLocation);
        return new NCheckResponse<>(jobLocation, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<PageData<ReportView>> getWorkHourReport(PageRequest pageRequest,
                                                                  WorkHourGroupType group_type, Date from, Date to, Person person, Set<UserGroup> groups,
                                                                  Task task, boolean default_shift,
                                                                  WorkReport.Format format, int decimal, boolean deviceInfo, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The group set, format, decimal count and deviceInfo flag go straight to the report
        // service.
        PageData<ReportView> workHourReport = reportService.getWorkHourReport(customer, groups, person,
                group_type, from, to, task, default_shift, format, decimal, deviceInfo, pageRequest);
        return new NCheckResponse<>(workHourReport, NCheckResponseStatus.SUCCESS, "Worked hour report generated!");
    }

    @Override
    public NCheckResponse<PageData<NCheckAbsentView>> getAbsentReport(PageRequest pageRequest,
                                                                      WorkHourGroupType group_type, Date from, Date to, Person person,
                                                                      Set<UserGroup> groups, Task task, boolean default_shift,
                                                                      Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Uses the absent report variant that also carries custom data.
        PageData<NCheckAbsentView> absentReport = reportService.getAbsentReportWithCustomData(customer, groups, person, group_type,
                from, to, task, default_shift, pageRequest);
        return new NCheckResponse<>(absentReport, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<PageData<WorkReport>> getSummaryWorkReport(PageRequest pageRequest,
                                                                     WorkHourGroupType group_type, Date from, Date to, Person person,
                                                                     Set<UserGroup> groups, Task task, boolean default_shift,
                                                                     WorkReport.Format format, int decimal, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Always asks for the COMPLETE work-hour report type.
        PageData<WorkReport> report = reportService.getSummaryReport(customer, groups, person, group_type, from, to, task,
                default_shift, format, decimal, pageRequest, WorkReport.WorkHourReportType.COMPLETE);
        return new NCheckResponse<>(report, NCheckResponseStatus.SUCCESS, "Worked hour summary generated!");
    }

    @Override
    public NCheckResponse<PageData<PersonView>> getPersonReport(PageRequest pageRequest, UserGroup group, boolean includeDeleted, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // includeDeleted decides whether deleted persons are listed.
        PageData<PersonView> persons = reportService.getPersonReport(customer, group, includeDeleted, pageRequest);
        return new NCheckResponse<>(persons, NCheckResponseStatus.SUCCESS, "User get is OK.");
    }


    @Override
    public NCheckResponse<PageData<AbsenteeReport>> getAbsenteeReport(PageRequest pageRequest, Date from, Date to, Person existingPerson, UserGroup group,
                                                                      Task task, boolean default_shift, WorkHourGroupType groupType, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The filters are passed in a different order from the parameters, with groupType before
        // the page request.
        PageData<AbsenteeReport> reports = reportService.getAbsenteeReport(customer, group, existingPerson, task,
                default_shift, from, to, groupType, pageRequest);
        return new NCheckResponse<>(reports, NCheckResponseStatus.SUCCESS, "Absentee report get is OK.");
    }

    @Override
    public NCheckResponse<ReportScheduleView> createReportSchedule(ReportScheduleView scheduleView, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // The limit on the number of schedules is checked first.
        if (!reportScheduleService.canAddReportSchedule(customer)) {
            return new NCheckResponse<>(scheduleView, NCheckResponseStatus.LIMIT_EXCEEDS, "Report schedule count exceeds max schedules!");
        }

        // The email count is the number of ";"-separated parts. It must not exceed the free or the
        // paid limit from system settings, depending on today's plan. Example: "a;b;c" counts 3
        // and is refused when the limit is 2. A null plan answer is treated as paid. A non-numeric
        // setting makes Integer.parseInt throw.
        if (Boolean.TRUE.equals(customerPlanService.isFreePlan(customer, new Date()))) {
            if (scheduleView.getEmails() != null && !scheduleView.getEmails().isEmpty()
                    && scheduleView.getEmails().split(";").length >
                    Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.MAIL_LIMIT_FREE_CUSTOMERS))) {
                //Number of emails exceeds the mail_limit_free_customers set in systemSettings
                return new NCheckResponse<>(
                        scheduleView,
                        NCheckResponseStatus.MAIL_LIMIT_EXCEEDS,
                        "Mail count exceeds max no of emails for free users");
            }
        } else if (scheduleView.getEmails() != null && !scheduleView.getEmails().isEmpty()
                && scheduleView.getEmails().split(";").length >
                Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.MAIL_LIMIT_PAID_CUSTOMERS))) {
            //Number of emails exceeds the mail_limit_paid_customers set in systemSettings
            return new NCheckResponse<>(
                    scheduleView,
                    NCheckResponseStatus.MAIL_LIMIT_EXCEEDS,
                    "Mail count exceeds max no of emails for paid users");
        }

        // Schedules that write to a local directory are allowed only in standalone deployments.
        if (!deploymentType.isStandalone() && scheduleView.getLocalDirectory() != null && !scheduleView.getLocalDirectory().isEmpty()) {
            return new NCheckResponse<>(
                    scheduleView,
                    NCheckResponseStatus.LOCAL_DIRECTORY_NOT_SUPPORTED,
                    "Scheduling to local directory is only supported in standalone mode");
        }

        scheduleView = reportScheduleService.createReportSchedule(scheduleView, customer);
        return new NCheckResponse<>(scheduleView, NCheckResponseStatus.SUCCESS, "Success");
    }

    @Override
    public NCheckResponse<ReportScheduleView> updateReportSchedule(ReportScheduleView scheduleView, ReportSchedule existingSchedule, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The count is taken from the stored schedule's emails, not from the incoming
        // scheduleView, and is then checked against the same free or paid limit as on create.
        int confirmedEmailCount = (existingSchedule.getEmails() != null && !existingSchedule.getEmails().isEmpty()
                ? existingSchedule.getEmails().split(";").length : 0);
        if (Boolean.TRUE.equals(customerPlanService.isFreePlan(customer, new Date()))) {
            if (confirmedEmailCount > Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.MAIL_LIMIT_FREE_CUSTOMERS))) {
                //Number of emails exceeds the mail_limit_free_customers set in systemSettings
                return new NCheckResponse<>(
                        scheduleView,
                        NCheckResponseStatus.MAIL_LIMIT_EXCEEDS,
                        "Mail count exceeds max no of emails for free users");
            }
        } else if (confirmedEmailCount > Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.MAIL_LIMIT_PAID_CUSTOMERS))) {
            //Number of emails exceeds the mail_limit_paid_customers set in systemSettings
            return new NCheckResponse<>(
                    scheduleView,
                    NCheckResponseStatus.MAIL_LIMIT_EXCEEDS,
                    "Mail count exceeds max no of emails for paid users");
        }

        // Same local-directory rule as on create.
        if (!deploymentType.isStandalone() && scheduleView.getLocalDirectory() != null && !scheduleView.getLocalDirectory().isEmpty()) {
            return new NCheckResponse<>(
                    scheduleView,
                    NCheckResponseStatus.LOCAL_DIRECTORY_NOT_SUPPORTED,
                    "Scheduling to local directory is only supported in standalone mode");
        }

        scheduleView = reportScheduleService.updateReportSchedule(scheduleView, existingSchedule, customer);
        return new NCheckResponse<>(scheduleView, NCheckResponseStatus.SUCCESS, "Success");
    }


    @Override
    public NCheckResponse<ReportSchedule> deleteReportSchedule(ReportSchedule schedule, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Deletes by id within the caller's customer and returns null data.
        reportScheduleService.deleteReportSchedule(schedule.getScheduleId(), customer);
        return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Success");
    }

    @Override
    public NCheckResponse<List<VisitAppointmentReportView>> getVisitAppointmentReport(
            Date on, Person visitor, VisitAppointment visitAppointment, Roster schedule,
            ReportType reportType, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Lists the appointment report for the date on, filtered by visitor, appointment and
        // schedule.
        return new NCheckResponse<>(reportService.getAppointmentReport(
                customer, visitor, visitAppointment, schedule, reportType, on), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<PageData<AppointmentTrendView>> getAppointmentTrendReport(PageRequest pageRequest,
                                                                                    Date start,
                                                                                    Date end,
                                                                                    WorkHourGroupType groupType,
                                                                                    Roster schedule,
                                                                                    Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Lists the appointment trend report for the range, grouped by groupType.
        return new NCheckResponse<>(reportService.getAppointmentTrendReport(customer, schedule, start, end, groupType, pageRequest),
                NCheckResponseStatus.SUCCESS);
    }

    @Override
    public void exportUserList(Authentication auth, HttpServletResponse response) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // One page of Integer.MAX_VALUE rows fetches all non-deleted employees through getPersons
        // with no filters.
        PageRequest pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
        NCheckResponse<PageData<Person>> personsList = getPersons(pageRequest,
                null, null, null, null, null, null, false, Person.PersonType.EMPLOYEE, auth);
        List<Person> persons = new ArrayList<>();
        // On any other status the list stays empty, and only the header row is written.
        if (personsList.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            persons = personsList.getReturnValue().getData();
        }

        // Headers must be set before the writer is first obtained so the UTF-8 encoding applies to
        // the CSV.
        response.setHeader("Content-Type", "application/octet-stream; charset=UTF-8");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Content-Disposition", "attachment; filename=\"userlist.csv\"");
        response.setCharacterEncoding("UTF-8");

        try {
            // Columns are first name, last name, employee code and email. Header and row values
            // must stay in the same order.
            CSVUtil.write(response.getWriter(), persons, new CSVUtil.CSVToConvertible<Person>() {
                @Override
                public List<String> parseToCSVStrings(Person obj) {
                    List<String> parameters = new ArrayList<>();
                    parameters.add(obj.getFirstName());
                    parameters.add(obj.getLastName());
                    parameters.add(obj.getEmployeeCode());
                    parameters.add(obj.getEmail());
                    return parameters;
                }

                @Override
                public List<String> getHeaders() {
                    List<String> parameters = new ArrayList<>();
                    parameters.add(Person.PersonHeaders.FIRST_NAME.getName());
                    parameters.add(Person.PersonHeaders.LAST_NAME.getName());
                    parameters.add(Person.PersonHeaders.EMP_CODE.getName());
                    parameters.add(Person.PersonHeaders.EMAIL.getName());
                    return parameters;
                }
            });
        } catch (IOException e) {
            // A write failure is only logged. The client may receive a cut-off file.
            LoggerUtil.logError(TAG, "Cannot write to CSV, Customer: " + customer.getCustomerId(), e);
        }
    }

    @Override
    public NCheckResponse<List<Person>> importUserList(List<Person> users, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        List<Person> failed = new ArrayList<>();
        // Each row is validated and saved on its own. A failure does not stop the loop.
        for (Person p : users) {
            NCheckResponseStatus validation = personService.validateFields(p, customer);
            // The rows are new persons (no id), so the plug-in steps run on each; a refused row fails.
            if (validation == NCheckResponseStatus.SUCCESS && validateNewPerson(customer, p)) {
                // The saved person, not the input row, is passed to the post-add steps.
                postAddPerson(customer, personService.updatePerson(customer, p, auth));
            } else {
                failed.add(p);
            }
        }
        // The status is always SUCCESS. The returned list holds the refused rows, and an empty
        // list means every row was imported.
        return new NCheckResponse<>(failed, NCheckResponseStatus.SUCCESS, "Imported");
    }

    @Override
    public void exportData(Authentication auth, List<ImportDataType> dataTypes,
                           HttpServletResponse response,
                           String password, Person person, String eventlogsFrom, UserGroup adminGroup) {
        // The service returns one byte array per exported type. An empty map gives 204 with no
        // body.
        Map<ImportDataType, byte[]> importDataTypeToDataMap = importExportService.exportData(auth, dataTypes, null, password, person, eventlogsFrom, adminGroup);
        if (importDataTypeToDataMap.isEmpty()) {
            response.setStatus(HttpStatus.NO_CONTENT.value());
            return;
        }
        response.setContentType("application/zip");
        String fileName = FileUtil.getFileName(null);
        // The file name comes from FileUtil.getFileName(null) plus ".zip".
        response.setHeader("Content-Disposition", "attachment;filename=" + fileName + EXTENSION_ZIP);

        // The archive is written straight into the servlet output stream, with no temporary file.
        ZipOutputStream zout = createZip(response);

        for (Map.Entry<ImportDataType, byte[]> entry : importDataTypeToDataMap.entrySet()) {
            // Each entry is named by getFileNameWithoutDate and encrypted with the given password,
            // so importMultipleData can find it again by the same name.
            createEntry(zout, getFileNameWithoutDate(entry.getKey()), password, entry.getValue());
        }

        // The archive is finished only after all entries are written, and the export is then
        // recorded in the audit log.
        closeZip(zout);
        LoggerUtil.log(TAG, "Data export successful");
        auditLogService.exportAction();
    }

    @Override
    public NCheckResponse<Void> exportData(Authentication auth, List<ImportDataType> dataTypes,
                                           String password, Person person, String eventlogsFrom,
                                           UserGroup adminGroup, String ftpHost, String ftpUsername, String ftpPassword,
                                           String ftpLocation) {
        // The FTP connection is made before any data is exported. A failed connection returns
        // INVALID_PARAMETERS without running the export.
        FTPClient ftpClient = FTPUtil.connectToFTPServer(ftpHost, ftpUsername, ftpPassword);
        if (ftpClient == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Cannot connect to FTP");
        }
        Map<ImportDataType, byte[]> importDataTypeToDataMap = importExportService.exportData(auth, dataTypes, null, password, person, eventlogsFrom, adminGroup);
        // The client is disconnected on both the upload path and the no-data path.
        if (!importDataTypeToDataMap.isEmpty()) {
            boolean uploaded = uploadToFtp(password, ftpLocation, ftpClient, importDataTypeToDataMap);
            FTPUtil.disconnectFtpClient(ftpClient);
            if (uploaded) {
                LoggerUtil.log(TAG, "File Uploaded to ftp server " + ftpHost + " : " + ftpLocation);
                return new NCheckResponse<>(null, NCheckResponseStatus.SUCCESS, "Uploading to FTP success");
            } else {
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Uploading to FTP failed");
            }
        }
        FTPUtil.disconnectFtpClient(ftpClient);
        // An empty export gives NO_DATA instead of uploading an empty archive.
        return new NCheckResponse<>(null, NCheckResponseStatus.NO_DATA, "No data to be exported");
    }

    private boolean uploadToFtp(String password, String ftpLocation, FTPClient ftpClient,
                                Map<ImportDataType, byte[]> importDataTypeToDataMap) {
        // The archive is built in CustomerServiceBean.TEMP_DIRECTORY_PATH under a generated name
        // and removed after the upload attempt.
        String zipFilePath = CustomerServiceBean.TEMP_DIRECTORY_PATH + FileUtil.getFileName(null) + EXTENSION_ZIP;
        ZipFile zipFile = createZipFile(zipFilePath);
        if (zipFile == null) {
            LoggerUtil.log(TAG, "Error occurred while creating zip");
            return false;
        }
        for (Map.Entry<ImportDataType, byte[]> entry : importDataTypeToDataMap.entrySet()) {
            // Each type is written to a temporary CSV named after its export file, added to the
            // archive with encryption, then deleted. A stale file with that name is removed first.
            String csvFilePath = CustomerServiceBean.TEMP_DIRECTORY_PATH + getFileNameWithoutDate(entry.getKey());
            File csvFile = new File(csvFilePath);
            if (csvFile.exists()) {
                csvFile.delete();
            }
            try {
                FileUtils.writeByteArrayToFile(new File(csvFilePath), entry.getValue());
                ZipParameters zipParameters = getZipParameters(csvFile.getName(), password);
                zipFile.addFile(csvFile, zipParameters);
                if (csvFile.exists()) {
                    csvFile.delete();
                }
            } catch (ZipException | IOException e) {
                // A failure for one type is only logged and the loop goes on, so the archive can
                // lack that type.
                LoggerUtil.logError(TAG, "Error occurred while creating zip", e);
            }
        }

        File uploadFile = new File(zipFilePath);
        InputStream inputStream = null;
        boolean uploaded = false;
        try {
            inputStream = new FileInputStream(uploadFile);
            // The archive is stored as ftpLocation + "/" + its file name. storeFile's boolean
            // answer becomes the result.
            uploaded = ftpClient.storeFile(ftpLocation + "/" + uploadFile.getName(), inputStream);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Error occurred while uploading to FTP", e);
        } finally {
            // The stream is closed and the temporary archive deleted whether or not the upload
            // worked.
            IOUtils.closeQuietly(inputStream);
            if (uploadFile.exists()) {
                uploadFile.delete();
            }
        }
        return uploaded;
    }

    private ZipFile createZipFile(String zipFilePath) {
        try {
            File file = new File(zipFilePath);
            // A leftover file at the path is deleted so zip4j starts a fresh archive. A
            // ZipException gives null, which uploadToFtp treats as failure.
            if (file.exists()) {
                file.delete();
            }
            return new ZipFile(zipFilePath);
        } catch (ZipException e) {
            LoggerUtil.logError(TAG, "Error while creating zip  file", e);
        }
        return null;
    }

    @Override
    public NCheckResponse<List<TaskRosterItemView>> getRosterItemsByTask(Roster existingRoster,
                                                                         Task existingTask,
                                                                         Person existingPerson,
                                                                         UserGroup existingGroup,
                                                                         VisitJob job,
                                                                         Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Items are grouped by task into a HashMap, so the order of the returned views is not
        // defined. The date filter is passed as null.
        Map<Task, List<RosterItem>> taskToRosterItemsMap = taskService.getAllRosterItems(customer, existingGroup, existingPerson, existingTask,
                existingRoster, job, null)
                .stream()
                .collect(Collectors.groupingBy(RosterItem::getTask));
        List<TaskRosterItemView> taskRosterItemViews = new ArrayList<>();
        for (Map.Entry<Task, List<RosterItem>> entry : taskToRosterItemsMap.entrySet()) {
            TaskRosterItemView taskRosterItemView = new TaskRosterItemView(entry.getKey(), entry.getValue());
            taskRosterItemViews.add(taskRosterItemView);
        }
        return new NCheckResponse<>(taskRosterItemViews, NCheckResponseStatus.SUCCESS, "Roster item get is ok.");
    }

    @Override
    public NCheckResponse<Boolean> updatePersonCustomFile(Person existingPerson, String fieldName, byte[] file, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The file is stored under the person's id and fieldName for the caller's customer.
        return new NCheckResponse<>(customerService.uploadPersonCustomFile(customer, existingPerson.getPersonId(), fieldName, file),
                NCheckResponseStatus.SUCCESS, "Update custom person file OK.");
    }

    @Override
    public void getPersonCustomFile(Person existingPerson, String fieldName, Authentication auth, HttpServletResponse response) {
        try {
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            // No content type is set. A missing file writes nothing, and any exception is logged
            // and swallowed.
            byte[] file = customerService.getPersonCustomFile(existingPerson, fieldName);
            if (file != null) {
                response.getOutputStream().write(file);
            }
        } catch (Exception e) {
            LoggerUtil.logError(TAG, "Cannot obtain custom file", e);
        }
    }

    @Override
    public void deletePersonCustomFile(Person existingPerson, String fieldName, Authentication auth) {
        // Removes the file stored under fieldName for the person.
        customerService.deletePersonCustomFile(existingPerson, fieldName);
    }

    @Override
    public NCheckResponse<PageData<Peripheral>> getPeripherals(Device existingDevice, Authentication auth, PageRequest pageRequest) {
        // Lists the device's registered peripherals one page at a time.
        return new NCheckResponse<>(deviceService.getRegisteredPeripheralsForDevice(existingDevice, pageRequest),
                NCheckResponseStatus.SUCCESS, "Get peripheral for device OK.");
    }

    @Override
    public NCheckResponse<Peripheral> updatePeripheral(Peripheral existingPeripheral, String peripheralName, Boolean blocked,
                                                       IdDataSubType peripheralType, Authentication auth) {
        // Name, blocked flag and type are passed through to the service, which may receive them as
        // null.
        return new NCheckResponse<>(deviceService.updatePeripheral(existingPeripheral, peripheralName, blocked, peripheralType),
                NCheckResponseStatus.SUCCESS, "Update peripheral OK.");
    }

    @Override
    public NCheckResponse<Object> importMultipleData(Authentication auth, UserGroup importUsersToGroup, List<ImportDataType> importDataTypes,
                                                     MultipartFile uploadfile, String password, boolean invite, boolean sendToken) {
        NCheckResponseStatus importStatus = NCheckResponseStatus.ERROR;
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Any upload whose extension contains "zip" takes the archive path. Everything else is
        // read as a single CSV.
        if (FilenameUtils.getExtension(uploadfile.getOriginalFilename()).contains("zip")) {
            // Dependent types are added to the request so they import together. PERSON brings
            // DESIGNATION, HOLIDAY brings its configuration, LEAVE brings leave types,
            // entitlements and excluded days, roster items bring their person-group links, and
            // APPOINTMENT brings VISIT. The caller's list is changed in place, so it must be
            // mutable.
            if (importDataTypes.contains(ImportDataType.PERSON)) {
                importDataTypes.add(ImportDataType.DESIGNATION);
            }

            if (importDataTypes.contains(ImportDataType.HOLIDAY)) {
                importDataTypes.add(ImportDataType.HOLIDAY_CONFIGURATION);
            }

            if (importDataTypes.contains(ImportDataType.LEAVE)) {
                // LEAVE is added again, which is harmless because the list is only checked with
                // contains.
                importDataTypes.addAll(Arrays.asList(ImportDataType.CUSTOMER_LEAVE_TYPE, ImportDataType.PERSON_LEAVE_ENTITLEMENT,
                        ImportDataType.LEAVE, ImportDataType.EXCLUDED_LEAVE_DAY));
            }

            if (importDataTypes.contains(ImportDataType.ROSTER_ITEM)) {
                importDataTypes.add(ImportDataType.ROSTERITEM_PERSON_GROUP);
            }

            if(importDataTypes.contains(ImportDataType.VISIT_ROSTER_ITEM)) {
                importDataTypes.add(ImportDataType.VISIT_ROSTERITEM_PERSON_GROUP);
            }

            if(importDataTypes.contains(ImportDataType.APPOINTMENT)) {
                importDataTypes.add(ImportDataType.VISIT);
            }

            String tempDirPath = System.getProperty("java.io.tmpdir");
            File tempFile = null;
            ZipFile zipFile = null;
            List<FileHeader> fileHeaders = new ArrayList<>();
            try {
                // The upload is copied to a temporary file because the ZipFile here is opened from
                // a File.
                tempFile = File.createTempFile("upload", null);
                uploadfile.transferTo(tempFile);
                zipFile = new ZipFile(tempFile);
                fileHeaders.addAll(zipFile.getFileHeaders());
            } catch (IOException e) {
                LoggerUtil.logError(TAG, "Failed to create temp file from uploaded file", e);
            } catch (ZipException e) {
                LoggerUtil.logError(TAG, "Failed to create zip file from uploaded file", e);
            }

            // Entries are indexed by their name in the archive so each type can find its file.
            Map<String, FileHeader> fileNameToHeaderMap = new HashMap<>();
            for (FileHeader fileHeader : fileHeaders) {
                fileNameToHeaderMap.put(fileHeader.getFileName(), fileHeader);
            }
            // The fixed ORDERED_IMPORT_LIST, not the request order, decides which type loads
            // first. Types not requested are skipped.
            for (ImportDataType importDataType : ImportDataType.ORDERED_IMPORT_LIST) {
                if (!importDataTypes.contains(importDataType)) {
                    LoggerUtil.log(TAG, "Skipping " + importDataType + " (Not requested)");
                    continue;
                }
                LoggerUtil.log(TAG, "Importing: " + importDataType);
                // BIOMETRICS reads straight from the archive with no CSV. Its status is not
                // checked and is replaced by the next type's result.
                if (importDataType == ImportDataType.BIOMETRICS) {
                    importStatus = importExportService.importData(customer, null, null, importDataType, zipFile, false, false);
                    continue;
                }
                File json = null;
                try {
                    // The entry is looked up by the type's export file name, so archives must be
                    // laid out as exportData writes them.
                    FileHeader fileHeader = fileNameToHeaderMap.get(getFileNameWithoutDate(importDataType));
                    if (fileHeader != null) {
                        String jsonFilePath = tempDirPath + File.separator + fileHeader.getFileName();
                        json = new File(jsonFilePath);
                        if (json.exists()) {
                            json.delete();
                        }
                        // The password is set only for encrypted archives. Any extraction failure
                        // is reported as INCORRECT_PASSWORD and stops the whole import.
                        if (zipFile.isEncrypted()) {
                            zipFile.setPassword(password);
                        }
                        try {
                            zipFile.extractFile(fileHeader.getFileName(), tempDirPath);
                        } catch (ZipException e) {
                            LoggerUtil.logError(TAG, "Wrong password provided", e);
                            return new NCheckResponse<>(null, NCheckResponseStatus.INCORRECT_PASSWORD, "Incorrect password provided");
                        }
                    } else {
                        LoggerUtil.logWarn(TAG, "File not available in the Zip file: " + fileHeader);
                    }
                } catch (ZipException e) {
                    LoggerUtil.logError(TAG, "Failed to get data from zip", e);
                }

                InputStream csvData = null;
                try {
                    // A type whose file is not in the archive is skipped without changing
                    // importStatus.
                    if (json != null && json.exists()) {
                        csvData = new FileInputStream(json);
                    } else {
                        continue;
                    }
                } catch (IOException e) {
                    LoggerUtil.logError(TAG, "Failed to get data from csv", e);
                    return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to convert CSV");
                }
                // importUsersToGroup, invite and sendToken are passed for every type in the
                // archive path.
                importStatus = importExportService.importData(customer, importUsersToGroup, csvData, importDataType, zipFile, invite, sendToken);
                if (json.exists()) {
                    json.delete();
                }
                // The first failing type stops the import. Types imported before it stay imported.
                if (importStatus != NCheckResponseStatus.SUCCESS) {
                    return new NCheckResponse<>(importStatus, "Failed to import data");
                }
                LoggerUtil.log(TAG, "Imported");
            }
            LoggerUtil.log(TAG, "Importing completed");
            // The temporary upload is deleted only on this success path.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            // The customer's RESYNC_TIME setting is set to the time this import finished.
            settingsService.updateSetting(SettingsKey.RESYNC_TIME,
                    DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date()), customer);
            return new NCheckResponse<>(null, importStatus, "");
        }
        // The CSV path imports only the first requested type. Extra types are logged and ignored.
        if (importDataTypes.size() > 1) {
            LoggerUtil.logWarn(TAG, "Multiple Import data types not supported for CSV Import");
        }
        File tempFile = null;
        InputStream csvData = null;
        try {
            tempFile = File.createTempFile("upload", null);
            uploadfile.transferTo(tempFile);
            csvData = new FileInputStream(tempFile);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Failed to get data from csv", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to convert CSV");
        }
        // A MEMBERSHIP import gets a null target group instead of importUsersToGroup.
        importStatus = importExportService.importData(customer, importDataTypes.contains(ImportDataType.MEMBERSHIP) ? null : importUsersToGroup,
                csvData, importDataTypes.get(0), null, invite, sendToken);
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
        settingsService.updateSetting(SettingsKey.RESYNC_TIME,
                DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date()), customer);
        return new NCheckResponse<>(null, importStatus, "");
    }

    @Override
    public NCheckResponse<Object> importMultipleData(Authentication auth, UserGroup importUsersToGroup,
                                                     List<ImportDataType> importDataTypes, String password,
                                                     String ftpHost, String ftpUsername, String ftpPassword,
                                                     String ftpLocation, boolean invite, boolean sendToken) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        String tempDirPath = System.getProperty("java.io.tmpdir");

        // A failed FTP connection returns INVALID_PARAMETERS before any temporary file is made.
        FTPClient ftpClient = FTPUtil.connectToFTPServer(ftpHost, ftpUsername, ftpPassword);
        NCheckResponseStatus importStatus = NCheckResponseStatus.ERROR;
        if (ftpClient == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Cannot connect to FTP");
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("upload", null);
            boolean success;
            // The remote file is downloaded into a temporary file. The finally block disconnects
            // the client right after the download, whether it worked or not.
            try (OutputStream outputStream =
                    new BufferedOutputStream(new FileOutputStream(tempFile.getAbsolutePath()))) {
                success = ftpClient.retrieveFile(ftpLocation, outputStream);
            }
            // A false from retrieveFile, for example a missing remote file, gives
            // INVALID_PARAMETERS.
            if (!success) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Failed to retrieve file from FTP");
            }
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Failed to retrieve file from FTP", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to retrieve file from FTP");
        } finally {
            FTPUtil.disconnectFtpClient(ftpClient);
        }

        // The extension of the remote path, not of the temporary file, decides between archive and
        // CSV.
        if (FilenameUtils.getExtension(ftpLocation).contains("zip")) {
            ZipFile zipFile = null;
            List<FileHeader> fileHeaders = new ArrayList<>();
            try {
                zipFile = new ZipFile(tempFile);
                fileHeaders.addAll(zipFile.getFileHeaders());
            } catch (ZipException e) {
                LoggerUtil.logError(TAG, "Failed to create zip file from uploaded file", e);
            }

            Map<String, FileHeader> fileNameToHeaderMap = new HashMap<>();
            for (FileHeader fileHeader : fileHeaders) {
                fileNameToHeaderMap.put(fileHeader.getFileName(), fileHeader);
            }
            // Unlike the upload variant, types run in the request's order and no dependent types
            // are added.
            for (ImportDataType importDataType : importDataTypes) {
                if (importDataType == ImportDataType.BIOMETRICS) {
                    importStatus = importExportService.importData(customer, null, null, importDataType, zipFile, false, false);
                    continue;
                }
                File json = null;
                try {
                    FileHeader fileHeader = fileNameToHeaderMap.get(getFileNameWithoutDate(importDataType));
                    if (fileHeader != null) {
                        String jsonFilePath = tempDirPath + File.separator + fileHeader.getFileName();
                        json = new File(jsonFilePath);
                        if (json.exists()) {
                            json.delete();
                        }
                        // Same rule as the upload variant: the password is applied only to
                        // encrypted archives, and a failed extraction ends the import with
                        // INCORRECT_PASSWORD.
                        if (zipFile.isEncrypted()) {
                            zipFile.setPassword(password);
                        }
                        try {
                            zipFile.extractFile(fileHeader.getFileName(), tempDirPath);
                        } catch (ZipException e) {
                            LoggerUtil.logError(TAG, "Wrong password provided", e);
                            NCheckResponse response = new NCheckResponse<>(null, NCheckResponseStatus.INCORRECT_PASSWORD, "Incorrect password provided");
                            return response;
                        }
                    }
                } catch (ZipException e) {
                    LoggerUtil.logError(TAG, "Failed to get data from zip", e);
                }

                InputStream csvData = null;
                try {
                    // A type whose file is not in the archive is skipped.
                    if (json != null && json.exists()) {
                        csvData = new FileInputStream(json);
                    } else {
                        continue;
                    }
                } catch (IOException e) {
                    LoggerUtil.logError(TAG, "Failed to get data from csv", e);
                    return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to convert CSV");
                }
                // If MEMBERSHIP appears anywhere in the request, every type in this loop gets a
                // null target group.
                importStatus = importExportService.importData(customer, importDataTypes.contains(ImportDataType.MEMBERSHIP) ?
                        null : importUsersToGroup, csvData, importDataType, zipFile, invite, sendToken);
                if (json != null && json.exists()) {
                    json.delete();
                }
                // The first failure stops the import and returns its status.
                if (importStatus != NCheckResponseStatus.SUCCESS) {
                    return new NCheckResponse<>(null, importStatus, "Failed to import data");
                }
            }
            if (tempFile.exists()) {
                tempFile.delete();
            }
            // Same RESYNC_TIME update as the upload variant.
            settingsService.updateSetting(SettingsKey.RESYNC_TIME,
                    DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date()), customer);
            return new NCheckResponse<>(null, importStatus, "");
        } else {
            InputStream csvData = null;
            try {
                csvData = new FileInputStream(tempFile);
            } catch (IOException e) {
                LoggerUtil.logError(TAG, "Failed to get data from csv", e);
                return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to convert CSV");
            }
            // As in the upload variant, only the first requested type is read from a CSV.
            importStatus = importExportService.importData(customer, importDataTypes.contains(ImportDataType.MEMBERSHIP) ? null : importUsersToGroup, csvData, importDataTypes.get(0), null, invite, sendToken);
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            settingsService.updateSetting(SettingsKey.RESYNC_TIME,
                    DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date()), customer);
            return new NCheckResponse<>(null, importStatus, "");
        }
    }

    @Override
    public NCheckResponse<OverTimeView> approveOvertime(
            Date eventDate, Person existingPerson, Task existingTask,
            long maxOt, Eventlog.MaxOTStatus maxOtStatus, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Stores the overtime limit and its status for the person, task and date.
        return new NCheckResponse<>(eventService.approveOverTime(customer, existingPerson, existingTask,
                eventDate, maxOt, maxOtStatus), NCheckResponseStatus.SUCCESS, "Updated over time status successfully");
    }

    @Override
    public NCheckResponse<PageData<OverTimeView>> getOverTimeView(PageRequest pageRequest, Date from,
                                                                  Date to, Person person,
                                                                  UserGroup group, Task task,
                                                                  boolean default_shift, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The group becomes a single-element set, or an empty set when it is null.
        Set<UserGroup> userGroups = new HashSet<>();
        if (group != null) {
            userGroups.add(group);
        }
        List<OverTimeView> overTimeViews = new ArrayList<>();
        // A daily work-hour report in DECIMAL format is used, with -1 as the decimal argument and
        // device info off.
        PageData<ReportView> reportViewPageData = reportService.getWorkHourReport(customer, userGroups, person,
                WorkHourGroupType.DAILY, from, to, task, default_shift, WorkReport.Format.DECIMAL, -1,
                false, pageRequest);
        if (!reportViewPageData.getData().isEmpty()) {
            // Only rows with a first check-in and positive overtime become overtime entries.
            List<ReportView> reportViewList = reportViewPageData.getData().stream()
                    .filter(reportView -> reportView.getFirstCheckin() != null && reportView.getOvertime() != null
                            && reportView.getOvertime() > 0).collect(Collectors.toList());
            for (ReportView report : reportViewList) {
                // The person is reloaded for each row. Their first event of that day, for the task
                // or the default task, supplies the approval status, which is NONE when there is
                // no event or no status.
                Person reportPerson = personService.getPerson(report.getPersonId());

                Eventlog eventlog;
                if (task != null) {
                    eventlog = eventService.getFirstEventForPersonAndTaskForDate(reportPerson, task, report.getPeriod_start(),
                            DateUtil.addTime(report.getPeriod_start(), 86399));
                } else {
                    eventlog = eventService.getFirstEventForPersonAndDefaultTaskForDate(reportPerson, report.getPeriod_start(),
                            DateUtil.addTime(report.getPeriod_start(), 86399));
                }
                // The limit is the task's max overtime only when a task is given that does not
                // restrict overtime and has a max set. Otherwise it is 0.
                OverTimeView overTimeView = new OverTimeView(report.getPersonId(), report.getEmployeeCode(),
                        report.getFirstName(), report.getLastName(), report.getEmail(),
                        report.getPrimaryTelephone(), report.getAddress1(), report.getAddress2(),
                        report.getCity(), report.getCountry(), report.getStateProvinceRegion(), report.getZipOrPostalCode(),
                        report.getIsBlocked(), report.getCustomDataJson(),
                        report.getPeriod_start(), report.getPeriod_end(), report.getOvertime(),
                        report.getFirstCheckin(), report.getLastCheckout(),
                        eventlog != null && eventlog.getMaxOTStatus() != null ? eventlog.getMaxOTStatus() : Eventlog.MaxOTStatus.NONE,
                        Long.valueOf(task != null && !task.isRestrictOT() && task.getMaxOT() != null ? task.getMaxOT().longValue() : 0L), task);
                overTimeViews.add(overTimeView);
            }
        }

        // Page number, size and total pages come from the underlying report, so they count all
        // report rows while the data holds only the filtered ones. Example: a page of 20 rows with
        // 3 overtime rows returns 3 items.
        return new NCheckResponse<>(new PageData<>(overTimeViews, reportViewPageData.getPageNumber(),
                reportViewPageData.getPageSize(), reportViewPageData.getTotalPages()), NCheckResponseStatus.SUCCESS,
                "Over time report get is ok");
    }

    @Override
    public NCheckResponse<List<ErrorEventLogView>> getOverTimeViewCount(Date on, Person person, UserGroup group, Task task, boolean defaultShift,
                                                                        Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The range starts at the month start computed from on. The end is derived from that start
        // with addMonthsAndDays.
        Date from = DateUtil.getMonthStart(on, 1);
        Date end = DateUtil.addMonthsAndDays(from, -1, 1);
        Set<UserGroup> userGroups = new HashSet<>();
        if (group != null) {
            userGroups.add(group);
        }
        // All rows of the range are fetched in one page of Integer.MAX_VALUE.
        PageData<ReportView> reportViewPageData = reportService.getWorkHourReport(customer, userGroups, person,
                WorkHourGroupType.DAILY, from, end, task, defaultShift, WorkReport.Format.DECIMAL, -1,
                false, PageRequest.of(0, Integer.MAX_VALUE));
        List<ErrorEventLogView> eventCount = new ArrayList<>();
        Map<Date, Long> dateToCountMap = new HashMap<>();
        if (!reportViewPageData.getData().isEmpty()) {
            for (ReportView report : reportViewPageData.getData()) {
                // Rows are counted per period start: a row with a first check-in and positive
                // overtime adds 1, any other row adds 0. Example: three rows on one day, two with
                // overtime → 2. Dates that have rows but no overtime still appear, with 0.
                if (!dateToCountMap.containsKey(report.getPeriod_start())) {
                    dateToCountMap.put(report.getPeriod_start(), report.getFirstCheckin() != null && report.getOvertime() != null
                            && report.getOvertime() > 0 ? 1L : 0L);
                } else {
                    dateToCountMap.put(report.getPeriod_start(),
                            dateToCountMap.get(report.getPeriod_start()) + (report.getFirstCheckin() != null && report.getOvertime() != null
                                    && report.getOvertime() > 0 ? 1L : 0L));
                }
            }
        } else {
            // With an empty report, every date from "from" through "end" gets 0. The loop stops
            // before end plus one day, which includes end.
            for (LocalDate date = DateUtil.toLocalDate(from); date.isBefore(DateUtil.toLocalDate(DateUtil.addDays(end, 1)));
                 date = date.plusDays(1)) {
                dateToCountMap.put(DateUtil.fromLocalDate(date), 0L);
            }
        }

        // The map is a HashMap, so the views are not ordered by date.
        dateToCountMap.entrySet().stream().forEach(m -> {
            ErrorEventLogView errorEventLogView = new ErrorEventLogView(m.getKey(), m.getValue(), null);
            eventCount.add(errorEventLogView);
        });

        return new NCheckResponse<>(eventCount, NCheckResponseStatus.SUCCESS, "Success");
    }

    @Override
    public NCheckResponse<UserGroup> getPrimaryGroup(Person existingPerson, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Returns the primary group of the person within the caller's customer.
        return new NCheckResponse<>(personService.getPrimaryGroupForPerson(customer, existingPerson),
                NCheckResponseStatus.SUCCESS, "Primary group get ok");
    }

    @Override
    public NCheckResponse<Void> sendInvitationEmail(Authentication auth, List<Person> newUsers, boolean sendToken) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Sends one invitation per person, with null as the third argument. A failure for one
        // person is not caught here.
        for (Person person : newUsers) {
            personService.sendInvitation(person, customer, null, sendToken);
        }
        return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
    }

    public static String getFileNameWithoutDate(ImportDataType importDataType) {
        // A null type gives "Export_data.csv". Export and both import paths use this name, so
        // entries are found only when both sides agree on it.
        if (importDataType == null) {
            return "Export_data" + EXTENSION_CSV;
        }
        return importDataType.getExportFilename();
    }

    private ZipOutputStream createZip(HttpServletResponse response) {
        ZipOutputStream zout = null;
        try {
            // An IOException from the servlet stream is logged, and null is returned.
            zout = new ZipOutputStream(response.getOutputStream());
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Error occurred while creating zip file", e);
        }
        return zout;
    }

    private void createEntry(ZipOutputStream zout, String fileName, String password, byte[] data) {
        try {
            // Null is passed as the file because the parameters ask for an external stream and
            // give the entry name, so the bytes come from the write call.
            ZipParameters zipParameters = getZipParameters(fileName, password);
            zout.putNextEntry(null, zipParameters);
            // The whole array is written as one entry, and closeEntry ends it before the next
            // entry starts.
            zout.write(data, 0, data.length);
            zout.closeEntry();
        } catch (IOException | ZipException e) {
            LoggerUtil.logError(TAG, "Error occurred while creating zip file", e);
        }
    }

    private void closeZip(ZipOutputStream zout) {
        try {
            // finish completes the archive on the response stream. Errors are only logged, so the
            // client may get a broken archive.
            zout.finish();
        } catch (IOException | ZipException e) {
            LoggerUtil.logError(TAG, "Error occurred while closing zip stream", e);
        }
    }

    private ZipParameters getZipParameters(String fileName, String password) {
        ZipParameters zipParameters = new ZipParameters();
        // Every entry is compressed and encrypted with the given password. The numeric codes are
        // zip4j settings.
        zipParameters.setCompressionMethod(8);
        zipParameters.setCompressionLevel(9);
        zipParameters.setEncryptFiles(true);
        zipParameters.setEncryptionMethod(99);
        zipParameters.setAesKeyStrength(3);
        zipParameters.setPassword(password);
        // An external stream with setFileNameInZip lets createEntry name an entry that has no file
        // on disk. uploadToFtp uses the same parameters for real files.
        zipParameters.setSourceExternalStream(true);
        zipParameters.setFileNameInZip(fileName);
        return zipParameters;
    }

    @Override
    public NCheckResponse<String> syncQuickbookEventlogs(Date from, Date to, UserGroup group, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // A 5-character random id names the job.
        String jobId = CryptoUtil.getRandomAlphaNumericString(5);
        LoggerUtil.log(TAG, "Starting initializing job: " + jobId);
        // The job record is created before the sync starts, so its id can be passed to
        // getCustomerJob or getCustomerJobData.
        CustomerJob customerJob = customerService.createCustomerJob(customer, CustomerJob.CustomerJobType.QUICKBOOK_EVENTLOG_SYNC, jobId);
        quickbookService.syncEventlogs(from, to, customer, group, auth, customerJob);
        return new NCheckResponse<>(jobId, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<QuickbookEmployeeSyncStatus> syncQuickbookPersons(List<QuickbookSyncEmployee> employees, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Passes the employee list to quickbookService and returns the sync status it reports.
        return new NCheckResponse<>(quickbookService.syncEmployees(employees, customer), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<PageData<QuickbookSyncEmployee>> getQuickbookEmployees(
            PageRequest pageRequest, Date from, Date to,
            boolean generateEmpCode, boolean overrideEmpCode, boolean overrideEmail,
            Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The three flags and the date range are passed to quickbookService along with the
        // Authentication.
        return new NCheckResponse<>(quickbookService.getSyncEmployees(pageRequest, from, to, generateEmpCode,
                overrideEmpCode, overrideEmail, customer, auth), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<CustomerJob> getCustomerJob(CustomerJob customerJob, Authentication auth) {
        // Returns the job passed in as is.
        return new NCheckResponse<>(customerJob, NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<PageData<CustomerJob>> getCustomerJobs(CustomerJob.CustomerJobType jobType, PageRequest pageRequest, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // A null job type means the ADMIN_JOBS set. Otherwise only that one type is listed.
        return new NCheckResponse<>(customerService.getCustomerJobs(customer, jobType == null ? CustomerJob.CustomerJobType.ADMIN_JOBS : EnumSet.of(jobType),
                pageRequest), NCheckResponseStatus.SUCCESS);
    }

    @Override
    public NCheckResponse<JsonNode> getCustomerJobData(CustomerJob customerJob, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The job's data is stored under its id as a file in the CUSTOMER_JOB_DATA directory of
        // the customer.
        byte[] jobData = fileDataService.getFile(customer, FileDataDirectory.CUSTOMER_JOB_DATA, String.valueOf(customerJob.getId()));
        // A job without data still gives SUCCESS, with no return value.
        if (jobData == null) {
            LoggerUtil.log(TAG, "No Job data available!");
            return new NCheckResponse<>(NCheckResponseStatus.SUCCESS);
        }
        try {
            // The bytes are read as UTF-8 JSON. Any parse failure gives ERROR instead of an
            // exception.
            String jsonData = new String(jobData, StandardCharsets.UTF_8);
            JsonNode json = JsonUtil.toJsonNode(jsonData);
            return new NCheckResponse<>(json, NCheckResponseStatus.SUCCESS);
        } catch (Exception e) {
            LoggerUtil.logError(TAG, "Failed to convert job data into json", e);
            return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to read data into Json");
        }
    }

    @Override
    public NCheckResponse<Boolean> cancelJob(CustomerJob customerJob, Authentication auth) {
        // Cancels the job and always returns true with SUCCESS.
        customerService.cancelCustomerJob(customerJob);
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Customer job cancelled");
    }

    @Override
    public NCheckResponse<CustomData> setCustomData(VisitJob visitJob, String data, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Needs the VISIT_JOB custom-data config. Without it nothing is saved.
        if (customerCustomDataConfigService.getCustomConfig(customer, CustomDataType.VISIT_JOB_CUSTOM_DATA) == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.CUSTOM_DATA_CONFIG_NOT_AVAILABLE, "Custom data updated");
        } else {
            return new NCheckResponse<>(visitService.updateCustomData(visitJob, data), NCheckResponseStatus.SUCCESS, "Custom data updated");
        }
    }
}
