/*
 * Records user actions as AuditLog entities. Each action is saved through the repository and then
 * echoed to the application log by logAuditAction. Most methods start from getAuditlogTemplate,
 * which fills the customer, user and username from the authentication in the current security
 * context, so they need an authenticated caller. Logout instead takes the authentication as a
 * parameter. The editing methods choose the action from which of the before and after objects are
 * present, and only eventlog edits store JSON snapshots.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.AuditLog;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.view.auditlog.AuditEventlog;
import com.pelnenor.ncheck.repository.AuditLogRepository;
import com.pelnenor.ncheck.service.AuditLogService;
import com.pelnenor.ncheck.service.OAuth2UserService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AuditLogServiceBean implements AuditLogService {

    private static final Logger LOGGER = LogManager.getLogger(AuditLogServiceBean.class);

    @Autowired
    private AuditLogRepository auditLogRepository;

    @Autowired
    private OAuth2UserService oAuth2UserService;

    /**
     * A single mapper is reused for every call, which Jackson supports once it is configured. It
     * only serializes AuditEventlog snapshots.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Log audit Action to local logs
     *
     * @param auditLog audit log entry to write
     */
    private void logAuditAction(AuditLog auditLog) {
        // The line holds the action, the username and the customer ID (or the text "NULL"),
        // followed by the description on a new line, or nothing when there is no description.
        LOGGER.info("Audit Action: {}\t{}\t{}\t\n{}",
                auditLog.getAuditAction(),
                auditLog.getUsername(),
                auditLog.getCustomer() != null ? auditLog.getCustomer().getCustomerId() : "NULL",
                auditLog.getDescription() != null ? auditLog.getDescription() : "");
    }

    /**
     * @return template for audit log with cloud customer, user and username set
     */
    private AuditLog getAuditlogTemplate() {
        // SecurityContextHolder returns null when no one is authenticated. In that case this
        // template fails, at the latest on getName with a NullPointerException, so callers must
        // run within an authenticated request.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        AuditLog auditLog = new AuditLog();
        auditLog.setCustomer(oAuth2UserService.getOAuth2CurrentCustomer(authentication));
        auditLog.setUser(oAuth2UserService.getOAuth2User(authentication));
        auditLog.setUsername(authentication.getName());
        return auditLog;
    }

    @Override
    public void loginActivity() {
        AuditLog auditLog = getAuditlogTemplate();
        auditLog.setAuditAction(AuditLog.AuditAction.LOGIN);
        // The entry is saved before it is logged, so a failing save throws and no local log line
        // is written.
        auditLogRepository.save(auditLog);
        logAuditAction(auditLog);
    }

    @Override
    public void logoutActivity(Authentication authentication) {
        AuditLog auditLog = new AuditLog();
        // With a null authentication, the entry is saved with only the LOGOUT action set. The log
        // line then shows a null username and the customer as "NULL".
        if (authentication != null) {
            auditLog.setCustomer(oAuth2UserService.getOAuth2CurrentCustomer(authentication));
            auditLog.setUser(oAuth2UserService.getOAuth2User(authentication));
            auditLog.setUsername(authentication.getName());
        }
        auditLog.setAuditAction(AuditLog.AuditAction.LOGOUT);
        auditLogRepository.save(auditLog);
        logAuditAction(auditLog);
    }

    @Override
    public void eventlogEditing(Eventlog previousLog, Eventlog modifiedLog) {

        AuditLog.AuditAction action;

        // Both objects present means MODIFY, only modifiedLog means ADD, and only previousLog
        // means DELETE. With neither present, an error is logged and nothing is saved.
        if (previousLog != null && modifiedLog != null) {
            action = AuditLog.AuditAction.MODIFY_EVENTLOG;
        } else if (modifiedLog != null) {
            action = AuditLog.AuditAction.ADD_EVENTLOG;
        } else if (previousLog != null) {
            action = AuditLog.AuditAction.DELETE_EVENTLOG;
        } else {
            LOGGER.error("Invalid action!");
            return;
        }

        // Each present side is wrapped in an AuditEventlog snapshot. An absent side stays null,
        // and its before or after column is left unset.
        AuditEventlog before = null;
        AuditEventlog after = null;

        if (previousLog != null) {
            before = new AuditEventlog(previousLog);
        }

        if (modifiedLog != null) {
            after = new AuditEventlog(modifiedLog);
        }

        // If either snapshot fails to serialize, the whole entry is dropped: an error is logged,
        // and nothing is saved or echoed.
        try {
            AuditLog auditLog = getAuditlogTemplate();
            auditLog.setAuditAction(action);

            if (before != null) {
                auditLog.setBeforeAction(objectMapper.writeValueAsString(before));
            }
            if (after != null) {
                auditLog.setAfterAction(objectMapper.writeValueAsString(after));
            }

            auditLogRepository.save(auditLog);
            logAuditAction(auditLog);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to log eventlog adding", e);
        }
    }

    @Override
    public void personEditing(Person previousPerson, Person modifiedPerson) {
        AuditLog.AuditAction action;

        if (previousPerson != null && modifiedPerson != null) {
            action = AuditLog.AuditAction.MODIFY_PERSON;
        } else if (modifiedPerson != null) {
            action = AuditLog.AuditAction.ADD_PERSON;
        } else if (previousPerson != null) {
            action = AuditLog.AuditAction.DELETE_PERSON;
        } else {
            LOGGER.error("Invalid action!");
            return;
        }

        // Person changes store only the action. The person arguments serve solely to choose
        // between MODIFY, ADD and DELETE.
        AuditLog auditLog = getAuditlogTemplate();
        auditLog.setAuditAction(action);
        auditLogRepository.save(auditLog);
        logAuditAction(auditLog);
    }

    @Override
    public void updateGroup(UserGroup group) {
        AuditLog auditLog = getAuditlogTemplate();
        auditLog.setAuditAction(AuditLog.AuditAction.UPDATE_GROUP);
        // For example, group code HR with ID 5 and a deleted date set gives "Group HR
        // (5)\tDeleted: true". With no deleted date the last part is false.
        auditLog.setDescription(String.format("Group %s (%d)\tDeleted: %s",
                group.getGroupCode(),
                group.getGroupId(), group.getDeletedDate() != null));
        auditLogRepository.save(auditLog);
        logAuditAction(auditLog);
    }

    @Override
    public void addGroupMember(UserGroup group, List<Person> persons) {
        AuditLog auditLog = getAuditlogTemplate();
        auditLog.setAuditAction(AuditLog.AuditAction.ADD_GROUP_MEMBER);
        String personList = null;
        // Each person is rendered as "employeeCode (personId)", joined by commas. For example, E1
        // with ID 3 and E2 with ID 4 give "E1 (3),E2 (4)\nTo group HR (5) ". A null list is
        // formatted as "null" and an empty list as an empty string.
        if (persons != null) {
            personList = persons.stream()
                    .map(person -> String.format("%s (%d)", person.getEmployeeCode(), person.getPersonId()))
                    .collect(Collectors.joining(","));
        }
        auditLog.setDescription(String.format("%s\nTo group %s (%d) ",
                personList,
                group.getGroupCode(),
                group.getGroupId()));
        auditLogRepository.save(auditLog);
        logAuditAction(auditLog);
    }

    @Override
    public void removeGroupMember(UserGroup group, List<Person> persons) {
        AuditLog auditLog = getAuditlogTemplate();
        auditLog.setAuditAction(AuditLog.AuditAction.REMOVE_GROUP_MEMBER);
        String personList = null;
        if (persons != null) {
            personList = persons.stream()
                    .map(person -> String.format("%s (%d)", person.getEmployeeCode(), person.getPersonId()))
                    .collect(Collectors.joining(","));
        }
        // The description format is the same as for additions, so only the stored action tells a
        // removal from an addition.
        auditLog.setDescription(String.format("%s\nTo group %s (%d) ",
                personList,
                group.getGroupCode(),
                group.getGroupId()));
        auditLogRepository.save(auditLog);
        logAuditAction(auditLog);
    }

    @Override
    public void removeAllGroupMembers(UserGroup group) {
        AuditLog auditLog = getAuditlogTemplate();
        auditLog.setAuditAction(AuditLog.AuditAction.REMOVE_ALL_GROUP_MEMBERS);
        // Only the group is described, because no individual members are passed in.
        auditLog.setDescription(String.format("From group %s (%d) ",
                group.getGroupCode(),
                group.getGroupId()));
        auditLogRepository.save(auditLog);
        logAuditAction(auditLog);
    }

    @Override
    public void importAction() {
        // Import and export entries carry only the action plus the customer, user and username
        // from the template.
        AuditLog auditLog = getAuditlogTemplate();
        auditLog.setAuditAction(AuditLog.AuditAction.IMPORT);
        auditLogRepository.save(auditLog);
        logAuditAction(auditLog);
    }

    @Override
    public void exportAction() {
        AuditLog auditLog = getAuditlogTemplate();
        auditLog.setAuditAction(AuditLog.AuditAction.EXPORT);
        auditLogRepository.save(auditLog);
        logAuditAction(auditLog);
    }
}
