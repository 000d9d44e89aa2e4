package com.pelnenor.ncheck.controller;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UpdatePerson;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.EnrollmentStatusView;
import com.pelnenor.ncheck.component.LicensingService;
import com.pelnenor.ncheck.service.AuditLogService;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.EventlogCacheService;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.TaskService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.service.bean.APIRateThrottleService;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.exceptions.TooManyRequestException;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * All endpoints here need ROLE_ADMIN and answer under both the web and the API prefix. Each one
 * resolves the caller's customer first and looks records up within that customer, so an id that
 * belongs to another customer is reported as not found. The actual change is delegated to the
 * handler from getRequestHandler(auth).
 */
@RestController
@Secured("ROLE_ADMIN")
@RequestMapping({"/web/admin", "/api/admin"})
public class AdminController extends AdminAuditorController {

    // Tag used for all log entries from this controller.
    private static final String TAG = AdminController.class.getSimpleName();

    @Autowired
    private OAuth2UserService oAuth2UserService;

    @Autowired
    private PersonService personService;

    @Autowired
    private DeviceService deviceService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private EventService eventService;

    @Autowired
    private TokenService tokenService;

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private TaskService taskService;


    @Autowired
    private ReportScheduleService reportScheduleService;

    @Autowired
    private LocationService locationService;

    @Autowired
    private AuditLogService auditLogService;

    @Autowired
    private EventlogCacheService eventlogCacheService;

    @Autowired
    private LicensingService licenseUtil;

    // The deployment type comes from the application.instance property and switches the licence
    // check and the username source.
    @Value("${application.instance}")
    private DeploymentType deploymentType;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private VisitService visitService;

    @Autowired
    private APIRateThrottleService apiRateThrottleService;

    @Autowired
    private CustomerService customerService;

    // Creates or updates a person, depending on whether a person id is given. Checks run in this
    // order: throttle, existence and type, licence, field validation, groups, username uniqueness.
    // The first failing check decides the response.
    @Transactional
    @PostMapping("/user")
    public NCheckResponse<Person> updatePerson(@Validated @RequestBody UpdatePerson updatePerson,
                                               @RequestParam(value = "send_token", required = false, defaultValue = "false") boolean send_token,
                                               Authentication auth) {

        if (updatePerson == null || updatePerson.getPerson() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
        }
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Throttling is checked per customer after the null check and before any lookup. Going
        // over the limit throws instead of returning a status.
        if (!apiRateThrottleService.tryConsumeAPI(customer)) {
            throw new TooManyRequestException();
        }
        // Values are truncated before validation, so validateFields sees the lengths that will
        // actually be stored.
        updatePerson.getPerson().truncateValues();

        Person existingPerson = null;
        if (updatePerson.getPerson().getPersonId() != null) {
            existingPerson = personService.getNotDeletedPersonByPersonId(customer, updatePerson.getPerson().getPersonId());
            if (existingPerson == null) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid Person ID");
            }
            // An existing person's type cannot be changed through this endpoint. A mismatch
            // rejects the whole request.
            if (!existingPerson.getPersonType().equals(updatePerson.getPerson().getPersonType())) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Can't change Person Type");
            }
        }

        // The licence limit applies only to standalone deployments and only when creating a
        // person, meaning a null or non-positive id. Updates to existing persons are never blocked
        // by the count.
        if (deploymentType.isStandalone() && (updatePerson.getPerson().getPersonId() == null || updatePerson.getPerson().getPersonId() <= 0) &&
                personService.getEmployeeCount(customer) > licenseUtil.getUserLimit()) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_COUNT_EXCEED_PLAN_LIMIT, "");
        }

        NCheckResponseStatus validationStatus = personService.validateFields(updatePerson.getPerson(), customer);
        if (validationStatus != NCheckResponseStatus.SUCCESS){
            return new NCheckResponse<>(null, validationStatus, "Invalid fields! Check the user details");
        }

        UserGroup existingGroup = null;
        // A group id of 0 or below is treated as no primary group. The client's group object is
        // then replaced by the stored one, or by null, before it reaches the handler.
        if (updatePerson.getPrimaryGroup() != null && updatePerson.getPrimaryGroup().getGroupId() > 0) {
            existingGroup = userGroupService.getUserGroup(customer, updatePerson.getPrimaryGroup().getGroupId());
            if (existingGroup == null)
                return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user group for primary group.");
        }
        updatePerson.setPrimaryGroup(existingGroup);

        if (updatePerson.getGroupMemberships() != null) {
            for (UserGroup group : updatePerson.getGroupMemberships()) {
                // Every membership must name a group of this customer. One bad entry rejects the
                // request before anything is changed.
                if (group.getGroupId() == null || userGroupService.getUserGroup(customer, group.getGroupId()) == null) {
                    return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid user group.");
                }
            }
        }

        boolean changed = false;
        // In standalone deployments the login name is the explicit username. Otherwise the
        // person's email serves as the login name.
        String changedUsername = deploymentType.isStandalone() ? updatePerson.getUsername() : updatePerson.getPerson().getEmail();
        if (changedUsername != null) {
            if (existingPerson == null) {
                changed = true;
            } else {
                OAuth2User user = existingPerson.getUser();
                // The duplicate check runs only when the username is new or differs from the
                // current one. Keeping the same name therefore does not collide with the person's
                // own record.
                if (user == null || !user.getUsername().equals(changedUsername)) {
                    changed = true;
                }
            }
            if (changed) {
                List<Person> personsWithSameUsername = personService.getPerson(customer, changedUsername, false);
                // Any other person already holding the name blocks the update.
                if (!personsWithSameUsername.isEmpty()) {
                    LoggerUtil.logWarn(TAG, "There are other persons in the System with same username!");
                    return new NCheckResponse<>(NCheckResponseStatus.USERNAME_ALREADY_TAKEN);
                }
            }
        }

        // The handler receives the request with the primary group already resolved and all checks
        // passed.
        return getRequestHandler(auth).updatePerson(updatePerson, send_token, auth);
    }


    // Sets the password of a person who is not deleted. The request body is taken as the raw
    // password string.
    @PostMapping("/user/{person_id}/password")
    public NCheckResponse<Person> updatePersonPassword(@PathVariable long person_id,
                                              @Validated @RequestBody String password, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);

        // A password can only be set for a person who already has a login user.
        if (existingPerson == null || existingPerson.getUser() == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS);
        }

        return getRequestHandler(auth).updatePersonPassword(existingPerson,password, auth);
    }

    // Blocks or unblocks a person who is not deleted, according to the status path segment.
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = {"/user/block/{status}/{person_id}/"})
    public NCheckResponse<Person> blockPerson(@PathVariable long person_id, @PathVariable boolean status, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer,person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        return getRequestHandler(auth).blockPerson(existingPerson, status,auth);
    }

    // Replaces a person's thumbnail with the uploaded image bytes, as received.
    @RequestMapping(method = RequestMethod.POST, value = {"/user/thumbnail/{person_id}/"})
    public NCheckResponse<Person> setPersonThumbnail(@PathVariable long person_id,
                                                     @RequestParam("imagefile") MultipartFile image,
                                                     Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        if (image == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person id");
        }

        try {
            byte[] imageData = image.getBytes();
            return getRequestHandler(auth).setPersonThumbnail(existingPerson,imageData,auth);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Invalid image", e);
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, e.getMessage());
        }
    }

    @RequestMapping(method = RequestMethod.DELETE, value = {"/user/thumbnail/{person_id}/"})
    public NCheckResponse<Person> deletePersonThumbnail(@PathVariable long person_id,  Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        // Passing null image data clears the thumbnail.
        return getRequestHandler(auth).setPersonThumbnail(existingPerson,null,auth);
    }

    @DeleteMapping("/user/{personId}/")
    public NCheckResponse<Person> deletePerson(@PathVariable long personId, Authentication auth) {
        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        Person existingUser = personService.getNotDeletedPersonByPersonId(customer, personId);
        if (existingUser == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE);
        }

        return getRequestHandler(auth).deletePerson(existingUser, false, auth);
    }

    @RequestMapping(method = RequestMethod.POST, value = {"/user/recover"})
    public NCheckResponse<Person> recoverPerson(@Validated @RequestBody Person person, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // Unlike the other endpoints, this lookup also finds deleted persons, which recovery
        // needs.
        Person existingUser = personService.getPersonByPersonId(customer, person.getPersonId());
        if (existingUser == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid user.");
        }

        person.truncateValues();
        NCheckResponseStatus validationStatus = personService.validateFields(person, true, customer);
        if (validationStatus != NCheckResponseStatus.SUCCESS){
            return new NCheckResponse<>(null, validationStatus, "Invalid fields! Check the user details");
        }

        // The validated fields are copied onto the stored entity, and that entity, not the request
        // body, is handed to the handler.
        existingUser.updateWith(person);

        return getRequestHandler(auth).recoverPerson(existingUser, auth);
    }

    // Stores the raw request body as the person's custom data.
    @RequestMapping(method = RequestMethod.POST, value = {"/user/custom/{person_id}/"})
    public NCheckResponse<CustomData> setPersonCustomData(@PathVariable long person_id,
                                                            @RequestBody String data, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
        }

        return getRequestHandler(auth).setCustomData(existingPerson, data, auth);
    }


    // Stores an uploaded file under the named custom field of a person.
    @RequestMapping(method = RequestMethod.POST, value = {"/user/custom/file/{person_id}"})
    public NCheckResponse<Boolean> updatePersonCustomFile(@PathVariable long person_id,
                                                 @RequestParam("field_name") String field_name,
                                                 @RequestParam("file") MultipartFile file, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS,"Invalid person id");
        }

        byte[] fileData = null;
        try {
            // A missing file leaves fileData null, and the request is rejected below.
            if (file != null) {
                fileData = file.getBytes();
            }
        } catch (IOException e) {
            LoggerUtil.log(TAG, "Upload file failed: Invalid image or file!");
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Image or file has issues!");
        }
        if (fileData == null) {
            LoggerUtil.log(TAG, "Upload file failed: Image or file not available!");
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Image or file is empty!");
        }

        return getRequestHandler(auth).updatePersonCustomFile(existingPerson,field_name,fileData, auth);
    }

    @RequestMapping(method = RequestMethod.DELETE, value = {"/user/custom/file/{person_id}"})
    public NCheckResponse<Boolean> deletePersonCustomFile(@PathVariable long person_id,
                                                 @RequestParam("field_name") String field_name, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(false, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person id");
        }

        getRequestHandler(auth).deletePersonCustomFile(existingPerson, field_name, auth);
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Invalid person id");
    }

    @RequestMapping(method = RequestMethod.POST, value = {"/user/designation"})
    public NCheckResponse<Designation> updatePersonDesignation(@Validated @RequestBody Designation designation, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        if (designation.getDesignationName() == null || designation.getDesignationName().isEmpty()){
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Designation name empty");
        }

        Designation existingDesignation = null;
        // A null designation id means a new designation is created. A non-null id must exist for
        // this customer.
        if (designation.getDesignationId() != null) {
            existingDesignation = personService.getDesignation(customer, designation.getDesignationId());
            if (existingDesignation == null)
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid designation id");
        }
        Designation nameDesignation = personService.getDesignation(customer, designation.getDesignationName());
        // The name must be unique within the customer, except for the designation being edited.
        // For example, editing id 5 and keeping its own name passes, but renaming id 5 to a name
        // held by id 7 is rejected.
        if (nameDesignation != null && (existingDesignation == null || !existingDesignation.getDesignationId().equals(nameDesignation.getDesignationId()))) {
            return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Designation name exists");
        }

        return getRequestHandler(auth).updatePersonDesignation(existingDesignation,designation, auth);
    }


    @RequestMapping(method = RequestMethod.DELETE, value = {"/user/designation"})
    public NCheckResponse<Boolean> deletePersonDesignation(@RequestParam("designation_id") Long designation_id, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Designation existingDesignation = personService.getDesignation(customer, designation_id);
        if (existingDesignation == null) {
            return new NCheckResponse<>(false, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid designation id");
        }

        getRequestHandler(auth).deletePersonDesignation(existingDesignation, auth);
        // This returns success once the handler call completes without throwing.
        return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Designation deleted");
    }


    /**
     * Enrolls a particular biometric (modality) of a user, or updates the secret
     * when the modality is the secret
     *
     * @param person_id     person_id to be enrolled
     * @param duplicateCheck whether a duplicate check is to be run
     * @param auth         credentials
     * @return response containing the enrollment status
     */
    @RequestMapping(method = RequestMethod.POST, value = {"/user/biometric/{modality}/{person_id}/"})
    public NCheckResponse<EnrollmentStatusView> enrollbiometric(@PathVariable long person_id,
                                                                @PathVariable BiometricType modality,
                                                                @RequestParam(value = "secret", required = false) String secret,
                                                                @RequestParam(value = "imagefile", required = false) MultipartFile image,
                                                                @RequestParam(value = "template", required = false) MultipartFile template,
                                                                @RequestParam(value = "duplicate_check", required = false, defaultValue = "true") boolean duplicateCheck,
                                                                Authentication auth) {


        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid user.");
        }

        byte[] imageData = null;
        byte[] nTemplate = null;
        if (image != null) {
            BufferedImage inputImage = null;
            try {
                // Decodes the image so EXIF orientation can be applied before scaling.
                inputImage = ImageIO.read(image.getInputStream());
                // The upload is read again through a second stream, because the first one was
                // already consumed by ImageIO.read.
                Metadata metadata = ImageMetadataReader.readMetadata(image.getInputStream());
                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                int width = directory.getInt(ExifIFD0Directory.TAG_IMAGE_WIDTH);
                int height = directory.getInt(ExifIFD0Directory.TAG_IMAGE_HEIGHT);
                inputImage = ImageUtil.transformImage(inputImage,orientation,width,height);
            } catch (IOException | ImageProcessingException | MetadataException | NullPointerException ex) {
                // If any metadata step fails, inputImage keeps whatever the first read produced:
                // the decoded image without orientation applied, or null if decoding failed. A
                // missing EXIF directory gives a null directory, and a missing tag makes getInt
                // throw; both land in this catch.
                LoggerUtil.logWarn(TAG, "Failed to get metadata from image" + ex);
            }
            try {
                if (inputImage != null) {
                    // The scaled image is preferred over the raw upload whenever decoding
                    // succeeded.
                    imageData = ImageUtil.scaleDownResolutionAndResize(inputImage);
                }
            } catch (IOException e) {
                LoggerUtil.logWarn(TAG, "Failed to scaleDown metadata");
            }
            // This is the fallback when decoding or scaling gave nothing, for example when
            // ImageIO.read returns null for a format it cannot decode. In that case the raw
            // uploaded bytes are sent on unchanged.
            if (imageData == null) {
                try {
                    imageData = image.getBytes();
                } catch (IOException ex) {
                    LoggerUtil.logError(TAG, "Failed to read image", ex);
                    return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Failed to read image");
                }
            }
        }
        if (template != null) {
            try {
                nTemplate = template.getBytes();
            } catch (IOException ex) {
                return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Failed to read template");
            }
        }

        // The secret modality needs no image or template. Every other modality needs at least one
        // of the two.
        if (imageData == null && nTemplate == null && modality != BiometricType.secret) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "No templates or images sent by client");
        }

        if (modality != BiometricType.secret) {
            // Either part may be null here, but the check above guarantees they are not both null.
            IdentificationData idData = new IdentificationData(imageData,nTemplate);
            return getRequestHandler(auth).enrollbiometric(existingPerson, idData, modality, duplicateCheck, auth);
        }
        // This is reached only for the secret modality. The secret parameter is passed through as
        // received, including null.
        return getRequestHandler(auth).updateSecret(existingPerson, secret, auth);
    }

    @Transactional
    @RequestMapping(method = RequestMethod.DELETE, value = {"/user/biometric/{data_id}"})
    public NCheckResponse<AuthenticationData> deleteBiometric(@PathVariable long data_id, Authentication auth) {

        Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        // The biometric record is looked up within the caller's customer. An unknown id is
        // reported as an error.
        AuthenticationData authData = authenticationService.getAuthenticationData(customer,data_id);
        if (authData == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.ERROR, "Failed to delete");
        }
        return getRequestHandler(auth).deleteBiometric(authData, auth);
    }


}
