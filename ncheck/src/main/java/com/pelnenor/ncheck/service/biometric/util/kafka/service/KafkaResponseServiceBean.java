/*
 * Consumes replies and cache events from Kafka when kafka.enable is "true". Each reply on
 * response-topic is appended to the shared ResponseService.responses list for its id, where
 * DispatcherService.waitUntil picks it up. If the id is also pending in
 * NServerKafkaMatcher.delayedMessages, the reply is applied to the stored AuthenticationData
 * record and the pending entry is dropped. Events on cache-topic refresh eventlog or reseller
 * caches on this instance. Replies that nobody waits for stay in the map until the weekly clear in
 * ScheduledTasks.
 */
package com.pelnenor.ncheck.service.biometric.util.kafka.service;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.view.AuthenticationDataStatus;
import com.pelnenor.ncheck.repository.AuthenticationDataRepository;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.EventlogCacheService;
import com.pelnenor.ncheck.service.HostInstanceService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ResellerCacheService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.biometric.NServerKafkaMatcher;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.CacheObject;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.Message;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Service;

/**
 * LocalResponseServiceBean has the opposite condition. So one implementation exists when
 * kafka.enable is "true" or "false", and neither exists when the property is unset.
 */
@Service
@ConditionalOnProperty(name = "kafka.enable", havingValue = "true")
public class KafkaResponseServiceBean implements ResponseService {

    private static final String TAG = ResponseService.class.getSimpleName();

    @Autowired
    private NServerKafkaMatcher nServerKafkaMatcher;
    @Autowired
    private EventlogCacheService eventlogCacheService;
    @Autowired
    private CustomerService customerService;
    @Autowired
    private PersonService personService;
    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private AuthenticationDataRepository authenticationDataRepository;

    @Autowired
    private HostInstanceService hostInstanceService;
    @Autowired
    private ResellerCacheService resellerCacheService;

    @Override
    @KafkaListener(topics = "response-topic", containerFactory = "kafkaListenerContainerFactory")
    public void onReceivingNew(Message message, @Header(KafkaHeaders.OFFSET) Integer offset, @Header(KafkaHeaders.RECEIVED_TOPIC) String topic) {
        // compute runs atomically per key and stores a fresh copy with the new reply appended, so
        // a reader that already fetched the old list never sees it change. The first reply for an
        // id creates the list.
        responses.compute(message.getId(), (x, list) -> {
            ArrayList<Message> updated = list == null ? new ArrayList<>() : new ArrayList<>(list);
            updated.add(message);
            return updated;
        });
        if (nServerKafkaMatcher.delayedMessages.containsKey(message.getId())) {
            // dataId is parsed as a Long. A non-numeric or null value throws NumberFormatException
            // out of the listener before the pending entry is removed.
            AuthenticationData authenticationData = authenticationDataRepository.findById(Long.valueOf(message.getDataId())).orElse(null);
            if (authenticationData == null) {
                // A missing record is only logged, and the pending entry is still removed below.
                LoggerUtil.log(TAG, "Invalid data: " + message.getDataId());
            } else if (message.getRequestType().equalsIgnoreCase("delete") && (message.getResponse().equalsIgnoreCase(NBiometricStatus.OK.toString())
                    || message.getResponse().equalsIgnoreCase(NBiometricStatus.ID_NOT_FOUND.toString()))) {
                // A delete counts as done when the server reports OK or ID_NOT_FOUND, so an id the
                // server no longer has still removes the record. Any other delete response leaves
                // the record untouched.
                authenticationDataRepository.delete(authenticationData);
            } else if (message.getRequestType().equalsIgnoreCase("enroll-ndc")) {
                if (message.getResponse().equalsIgnoreCase(NBiometricStatus.OK.toString())) {
                    //Updating as success Biometric enrollment after request was successful on NDC
                    authenticationData.setStatus(AuthenticationDataStatus.SUCCESS_ENROLLMENT);
                } else {
                    authenticationData.setStatus(AuthenticationDataStatus.FAILED_ENROLLMENT);
                }
                // The record is saved for both outcomes, so an NDC enrollment always ends in
                // SUCCESS_ENROLLMENT or FAILED_ENROLLMENT.
                authenticationDataRepository.save(authenticationData);
            } else if (message.getRequestType().equalsIgnoreCase("enroll")) {
                if (message.getResponse().equalsIgnoreCase(NBiometricStatus.OK.toString())) {
                    //Updating as success Biometric enrollment after request was successful on NServer
                    authenticationData.setStatus(AuthenticationDataStatus.SUCCESS_ENROLLMENT);
                    authenticationDataRepository.save(authenticationData);
                } else {
                    //If enrollment wasn't successful we should remove it as well
                    authenticationDataRepository.delete(authenticationData);
                }
            }
            // This is reached for every pending id, including unknown data and request types
            // without a branch above. A second reply for the same id therefore skips this block.
            nServerKafkaMatcher.delayedMessages.remove(message.getId());
            LoggerUtil.log(TAG, String.format("Processing topic = %s, offset = %d,message id = %s, message response = %s, data id = %s, cloud instance id = %s", topic, offset, message.getId(), message.getResponse(), message.getDataId(), hostInstanceService.getInstanceId()));
        }
    }

    @Override
    @KafkaListener(topics = "cache-topic", containerFactory = "kafkaListenerContainerFactoryCloud")
    public void onReceivingCacheObject(CacheObject cacheObject, @Header(KafkaHeaders.OFFSET) Integer offset, @Header(KafkaHeaders.RECEIVED_TOPIC) String topic) {
        // Each method name is tested separately against the enum. METHOD1 refreshes the per-person
        // eventlog time, METHOD2 the time for an optional group, METHOD3 the group-level time, and
        // METHOD4 the reseller cache. Any other value only reaches the log line.
        if (cacheObject.getMethodName() == CacheObject.MethodName.METHOD1) {
            eventlogCacheService.updateLastEventlogUpdatedTime(personService.getPerson(cacheObject.getPersonId()), customerService.getCustomer(cacheObject.getCustomerId()), false);
        }
        if (cacheObject.getMethodName() == CacheObject.MethodName.METHOD2) {
            Customer customer = customerService.getCustomer(cacheObject.getCustomerId());
            // A null group id skips the lookup and passes null as the group. METHOD3 below has no
            // such check.
            UserGroup personGroup = cacheObject.getGroupId() != null ? userGroupService.getUserGroup(customer, cacheObject.getGroupId()) : null;
            eventlogCacheService.updateLastEventlogUpdatedTime(personGroup, customer, false);
        }
        if (cacheObject.getMethodName() == CacheObject.MethodName.METHOD3) {
            Customer customer = customerService.getCustomer(cacheObject.getCustomerId());
            UserGroup userGroup = userGroupService.getUserGroup(customer, cacheObject.getGroupId());
            eventlogCacheService.updateGroupLastEventlogUpdatedTime(userGroup, customer, false);
        }
        if (cacheObject.getMethodName() == CacheObject.MethodName.METHOD4) {
            resellerCacheService.updateResellerCache(false);
        }
        // Logged for every cache event, whether or not a branch ran.
        LoggerUtil.log(TAG, String.format("Processing topic = %s, offset = %d,cache id = %s, method name = %s, customer id = %s, cloud instance id = %s", topic, offset, cacheObject.getId(), cacheObject.getMethodName(), cacheObject.getCustomerId(), hostInstanceService.getInstanceId()));
    }


}
