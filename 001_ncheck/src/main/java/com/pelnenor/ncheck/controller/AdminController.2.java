package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.view.EnrollmentStatusView;
import com.pelnenor.ncheck.service.AuditLogService;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.EventlogCacheService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Admin endpoints, served under both the web and api prefixes and open only to ROLE_ADMIN. Each
 * handler first resolves the caller's customer from the authentication. Every person and group
 * lookup is scoped to that customer, so an id belonging to another customer is reported the same
 * way as an unknown id.
 */
@RestController
@Secured("ROLE_ADMIN")
@RequestMapping(value = {"/web/admin", "/api/admin"})
public class AdminController extends AdminAuditorController {

    private static final String TAG = AdminController.class.getSimpleName();

    @Autowired
    private OAuth2UserService oAuth2UserService;

    @Autowired
    private PersonService personService;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private AuditLogService auditLogService;
    @Autowired
    private EventlogCacheService eventlogCacheService;

    /**
     * Enrolls requested unidentified images to given person.
     *
     * @param person_id       unique person id of a person to enroll unidentified images.
     * @param duplicateCheck  parameter shows the need for duplicate check.
     * @param unidentifiedIds List of unidentified image id to be used for enroll.
     * @return response instance with status success, if images were enrolled among current person.
     * returns unsuccessfull status error otherwise.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/user/biometric/{person_id}/unidentified/")
    public NCheckResponse<Map<Long, EnrollmentStatusView>> enrollBiometricFromUnIdentifiedImages(
            @PathVariable long person_id,
            @RequestParam(value = "duplicate_check", required = false, defaultValue = "true") boolean duplicateCheck,
            @RequestBody List<Long> unidentifiedIds,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Map<Long, EnrollmentStatusView>>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "person id invalid");
        }
        // A null or empty body is answered with NO_TEMPLATES_SELECTED. Nulls are filtered only
        // after this check, so a body holding only nulls reaches the handler as an empty list.
        if (unidentifiedIds != null && !unidentifiedIds.isEmpty()) {
            // Collectors.toList on a parallel stream keeps the encounter order, so the handler
            // sees the ids in request order, minus the nulls.
            return getRequestHandler(auth).enrollBiometricFromUnIdentifiedImage(existingPerson,
                    unidentifiedIds.parallelStream().filter(Objects::nonNull).collect(Collectors.toList()), duplicateCheck, auth);
        }
        return new NCheckResponse<Map<Long, EnrollmentStatusView>>(null, NCheckResponseStatus.NO_TEMPLATES_SELECTED, "Please select templates");
    }

    /**
     * Enrolls one given unidentified image to a person.
     *
     * @param person_id             unique person id of a person to enroll unidentified images
     * @param unidentifiedIddataId  id of the unidentified image data to enroll.
     * @param duplicateCheck        parameter shows the need for duplicate check.
     * @return response instance with status success, if image was enrolled among current person.
     * returns unsuccessfull status error otherwise.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/user/biometric/{person_id}/unidentified/iddata/{unidentifiedIddataId}")
    public NCheckResponse<Boolean> enrollBiometricFromUnIdentifiedImage(
            @PathVariable long person_id,
            @PathVariable Long unidentifiedIddataId,
            @RequestParam(value = "duplicate_check", required = false, defaultValue = "true") boolean duplicateCheck,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Boolean>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "person id invalid");
        }

        // Negative ids are rejected before any lookup, with the same status as an empty selection.
        if (unidentifiedIddataId < 0) {
            return new NCheckResponse<Boolean>(null, NCheckResponseStatus.NO_TEMPLATES_SELECTED, "Please select templates");
        }

        UnIdentifiedIdData unIdentifiedImage = authenticationService.getUnIdentifiedIdData(unidentifiedIddataId);
        // The image must belong to an event log of the caller's customer. An image of another
        // customer gets the same INVALID_PARAMETERS answer as a missing one.
        if (unIdentifiedImage != null &&
                unIdentifiedImage.getUnIdentifiedEventlog().getCustomer().equals(customer)) {
            return getRequestHandler(auth).enrollBiometricFromUnIdentifiedImage(existingPerson,
                    unIdentifiedImage, duplicateCheck, auth);
        }
        return new NCheckResponse<Boolean>(false, NCheckResponseStatus.INVALID_PARAMETERS, "Failed to enroll images");
    }

    /**
     * Delete unidentified images from database.
     *
     * @param unidentifiedId unidentified image id to be deleted.
     * @return succesful response instance with status success, if deleted suceesfully. returns response with unsucessfull status otherwise.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.DELETE, value = "/user/biometric/unidentified/{unidentifiedId}")
    public NCheckResponse<Object> deleteUnIdentifiedImage(@PathVariable long unidentifiedId, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UnIdentifiedIdData idData = authenticationService.getUnIdentifiedIdData(unidentifiedId);
        if (idData == null) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid data id");
        }
        final UnIdentifiedEventLog eventlog = idData.getUnIdentifiedEventlog();
        // A missing event log and one owned by another customer give the same answer as an unknown
        // id. This way the response does not reveal which ids exist.
        if (eventlog == null || !customer.equals(eventlog.getCustomer())) {
            return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid data id");
        }
        // The handler receives the owning event log's id, not the image id from the path.
        return getRequestHandler(auth).deleteUnIdentifiedImage(eventlog.getEventId(), auth);
    }

    /**
     * Returns persons suggested for the given biometric image.
     *
     * @param type    biometric type of the image.
     * @param results number of suggestions to return.
     * @param image   image file to match.
     * @param auth    authentication object.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/user/biometric/suggestions")
    public NCheckResponse<List<Person>> getSuggestedPersons(
            @RequestParam("biometric") BiometricType type,
            @RequestParam(value = "results", required = false, defaultValue = "5") int results,
            @RequestParam("imagefile") MultipartFile image,
            final Authentication auth) {
        // The upload is read fully into memory. A read failure is logged and returned as ERROR
        // carrying the exception message. The results count, 5 when omitted, is passed on without
        // a range check.
        try {
            final byte[] imageData = image.getBytes();
            final IdentificationData data = new IdentificationData(imageData, null);
            return getRequestHandler(auth).getSuggestedPersons(data, type, results, auth);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Invalid image", e);
            return new NCheckResponse<List<Person>>(null, NCheckResponseStatus.ERROR, e.getMessage());
        }
    }

    /**
     * Updates the thumbnail of a user group.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/thumbnail")
    public NCheckResponse<UserGroup> updateUserGroupThumbnail(@PathVariable long group_id,
                                                              @RequestParam("imagefile") MultipartFile image,
                                                              final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_GROUP_CODE, "Wrong group code");
        }
        // The group is checked before the image, so an unknown group is reported even when the
        // image is also missing.
        if (image == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid image");
        }

        try {
            final byte[] imageData = image.getBytes();
            return getRequestHandler(auth).updateUserGroupThumbnail(existingUserGroup, imageData, auth);
        } catch (IOException e) {
            LoggerUtil.logError(TAG, "Group thumbnail", e);
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.ERROR, e.getMessage());
        }
    }

    /**
     * Updates and returns user group information.
     *
     * @param userGroup user group information to be updated.
     * @param auth      auth object.
     */

    @RequestMapping(method = RequestMethod.POST, value = "/usergroup")
    public NCheckResponse<UserGroup> updateGroup(@Validated @RequestBody UserGroup userGroup, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        // Negative group ids cannot be updated through this endpoint. This check runs before the
        // description check, so it decides the error when both fail.
        if (userGroup.getGroupId() != null && userGroup.getGroupId() < 0) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Cannot update default group");
        }
        if (userGroup.getDescription() == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Description is required");
        }
        // A null id skips the existence check and goes straight to the handler. A non-null id must
        // name a group of this customer.
        if (userGroup.getGroupId() != null) {
            final UserGroup existingGroup = userGroupService.getUserGroup(customer, userGroup.getGroupId());
            if (existingGroup == null) {
                return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid Group ID");
            }
        }

        final NCheckResponse<UserGroup> response = getRequestHandler(auth).updateGroup(userGroup, auth);
        // An audit entry is written only on SUCCESS, and it records the group the handler returned
        // rather than the request body.
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.updateGroup(response.getReturnValue());
        }
        return response;
    }

    // Stores the request body string unchanged as the group's custom data, after checking that the
    // group belongs to the caller's customer.
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/custom/{group_id}/")
    public NCheckResponse<CustomData> setGroupCustomData(@PathVariable long group_id, @RequestBody String data, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingGroup == null) {
            return new NCheckResponse<CustomData>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid group id");
        }
        return getRequestHandler(auth).setCustomData(existingGroup, data, auth);
    }

    /**
     * Adds user with specified person_id to user group with specified group_id.
     *
     * @param group_id  unique user group id to add user.
     * @param person_id unique person id to be added.
     * @return response with status success, if person added among given user group successfully.
     * returns response with unsuccessful status error otherwise.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/{person_id}/")
    public NCheckResponse<Person> addGroupUser(
            @PathVariable long group_id,
            @PathVariable long person_id,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid User.");
        }

        // Only EMPLOYEE persons can join a group. This rejection carries no return value.
        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse<Person>(NCheckResponseStatus.INVALID_PARAMETERS, "Person and Group are diferent Type");
        }

        final NCheckResponse<Person> response = getRequestHandler(auth).addGroupuser(existingUserGroup, existingPerson, auth);
        // The method is transactional, so this audit write runs inside the same transaction as the
        // membership change.
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.addGroupMember(existingUserGroup, Collections.singletonList(existingPerson));
        }
        return response;
    }

    /**
     * Deletes specified group from database with given unique group_id.
     *
     * @param group_id unique group_id to be deleted.
     * @return response with status success, if deleted from database. returns response with error unsuccessful status otherwise.
     */

    @Transactional
    @RequestMapping(method = RequestMethod.DELETE, value = "/usergroup/{group_id}/")
    public NCheckResponse<UserGroup> deletegroup(@PathVariable long group_id, final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group.");
        }

        // A deleted group is audited through updateGroup with the group the handler returned, and
        // only on SUCCESS.
        final NCheckResponse<UserGroup> response = getRequestHandler(auth).deletegroup(existingUserGroup, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.updateGroup(response.getReturnValue());
        }
        return response;
    }

    // Removes every member of the group at once. On success, a single removeAllGroupMembers audit
    // entry covers all of them.
    @RequestMapping(method = RequestMethod.DELETE, value = "/usergroup/{group_id}/member")
    public NCheckResponse<UserGroup> deleteGroupUsers(@PathVariable long group_id, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final UserGroup existingGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group.");
        }
        final NCheckResponse<UserGroup> response = getRequestHandler(auth).deleteGroupUsers(existingGroup, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.removeAllGroupMembers(existingGroup);
        }
        return response;
    }

    // Restores the group's members. The optional recoverAfter date is passed to the handler as
    // given.
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/member")
    public NCheckResponse<UserGroup> recoverGroupUsers(@PathVariable long group_id, @RequestParam(value = "recoverAfter", required = false) final String recoverAfter, final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
        final UserGroup existingGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group.");
        }
        // Without recoverAfter, a null date is passed to the handler.
        Date recoverAfterDate = null;
        if (recoverAfter != null) {
            try {
                // The value must match DateUtil's YMD format. Otherwise the request ends with
                // INVALID_PARAMETERS and no message.
                recoverAfterDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, recoverAfter);
            } catch (ParseException e) {
                return new NCheckResponse<UserGroup>(NCheckResponseStatus.INVALID_PARAMETERS);
            }
        }
        return getRequestHandler(auth).restoreGroupUsers(existingGroup, recoverAfterDate, auth);
    }

    /***
     * Deletes user with given group_id, person_id.
     * @param group_id unique group id, the deleting one.
     * @param person_id unique person id, the one to be deleted.
     * @return response with status success, if deleted successful.
     * returns response with status error unsuccessfull status otherwise.
     */

    @RequestMapping(method = RequestMethod.DELETE, value = "/usergroup/{group_id}/{person_id}/")
    public NCheckResponse<Person> removeGroupUser(@PathVariable long group_id, @PathVariable long person_id, final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }

        // Unlike adding a member, removal has no person-type check, so any non-deleted person of
        // the customer can be removed.
        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid User.");
        }

        final NCheckResponse<Person> response = getRequestHandler(auth).deletegroupUser(existingUserGroup, existingPerson, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            auditLogService.removeGroupMember(existingUserGroup, Collections.singletonList(existingPerson));
        }
        return response;
    }

    /**
     * Updates user of interest using specified group_id.
     * If passed boolean parameter isInGroup is true, the person will be added to user group.
     *
     * @param group_id  unique group id to add or remove user, depends on method
     * @param person_id unique person id, the one to be added or be removed, depends on method.
     * @param isInGroup boolean parameter, true if so, and false otherwise.
     * @param auth      authentication object.
     * @return response with returnvalue, person that is updated or success status if person added among given user group successfully.
     * returns response with unsuccessful status error otherwise.
     */

    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/{person_id}/{isInGroup}/")
    public NCheckResponse<Person> updategroupuser(
            @PathVariable long group_id,
            @PathVariable long person_id,
            @PathVariable boolean isInGroup,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid User.");
        }

        // The same EMPLOYEE rule as addGroupUser applies, whether the person is being added or
        // removed.
        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse<Person>(NCheckResponseStatus.INVALID_PARAMETERS);
        }

        final NCheckResponse<Person> response = getRequestHandler(auth).updategroupuser(existingUserGroup, existingPerson, isInGroup, auth);
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            // The audit entry follows isInGroup: true records an addition, false a removal.
            if (isInGroup) {
                auditLogService.addGroupMember(existingUserGroup, Collections.singletonList(existingPerson));
            } else {
                auditLogService.removeGroupMember(existingUserGroup, Collections.singletonList(existingPerson));
            }
        }
        return response;
    }

    /**
     * Sets the members of the given group from the given person id list and updates the group's eventlog cache time.
     *
     * @param group_id  group id to add persons.
     * @param offset    offset passed on to the request handler.
     * @param personIds list of person ids to be added to group.
     * @param auth      authentication object.
     */
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/{group_id}/")
    public NCheckResponse<UserGroup> updategroupuser(
            @PathVariable long group_id,
            @RequestParam(value = "offset", required = false, defaultValue = "0") int offset,
            @RequestBody List<Long> personIds,
            final Authentication auth) {
        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }
        final List<Person> persons = new ArrayList<>();
        // Every id is resolved and checked before the handler is called. The first unknown or
        // non-employee id aborts the whole request, and no member change is made. Duplicate ids
        // are looked up and added once per occurrence.
        for (int i = 0; i < personIds.size(); i++) {

            final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, personIds.get(i));
            if (existingPerson == null) {
                return new NCheckResponse<UserGroup>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "User not exist");
            }

            if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
                return new NCheckResponse<UserGroup>(NCheckResponseStatus.INVALID_PARAMETERS);
            }

            persons.add(existingPerson);
        }
        final NCheckResponse<UserGroup> retVal = getRequestHandler(auth).updategroupuser(existingUserGroup, offset, persons, auth);
        if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            // On success, the group's last event-log update time is refreshed for this customer.
            // No audit entry is written here.
            eventlogCacheService.updateGroupLastEventlogUpdatedTime(existingUserGroup, customer, true);
        }
        return retVal;
    }

    // Adds or removes a person as an administrator of a group. When omitted, add and readwrite
    // default to true and is_manager to false.
    @Transactional
    @RequestMapping(method = RequestMethod.POST, value = "/usergroup/admin/{group_id}/{person_id}/")
    public NCheckResponse<AdminGroup> updateGroupAdmin(
            @PathVariable long group_id,
            @PathVariable long person_id,
            @RequestParam(value = "add", required = false, defaultValue = "true") boolean add,
            @RequestParam(value = "readwrite", required = false, defaultValue = "true") boolean readwrite,
            @RequestParam(value = "is_manager", required = false, defaultValue = "false") boolean is_manager,
            final Authentication auth) {

        final Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

        final UserGroup existingUserGroup = userGroupService.getUserGroup(customer, group_id);
        if (existingUserGroup == null) {
            return new NCheckResponse<AdminGroup>(null, NCheckResponseStatus.USERGROUP_NOT_AVAILABLE, "Invalid user group");
        }

        final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
        if (existingPerson == null) {
            return new NCheckResponse<AdminGroup>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid User.");
        }

        // A non-employee is answered with USER_NOT_AVAILABLE here, not the INVALID_PARAMETERS used
        // by the membership endpoints.
        if (existingPerson.getPersonType() != Person.PersonType.EMPLOYEE) {
            return new NCheckResponse<AdminGroup>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "User is not an employee.");
        }

        return getRequestHandler(auth).updateGroupAdmin(existingUserGroup, existingPerson, add, readwrite, is_manager, auth);
    }
}
