/*
 * Implements a biometric matcher that does no matching itself: each operation builds a Message,
 * sends it through DispatcherService and reads the reply's NBiometricStatus string. Enrol, delete,
 * identify, verify, group identification and the server tests all share this path. A request is
 * built by createRequest or one of the addToQueue overloads and stamped with a correlation id and
 * the customer's consumer group label; the reply is then mapped to an AuthenticationResult or
 * AuthenticationError. A reply without a response value is treated as the server not answering:
 * enrol and delete requests are parked in delayedMessages and the record marked pending, while
 * lookups fail at once. Group labels come from a map filled at startup by init, which runs before
 * any request is built.
 */
package com.pelnenor.ncheck.service.biometric;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.AuthenticationDataStatus;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.BiometricServerView;
import com.pelnenor.ncheck.bo.view.BiometricService;
import com.pelnenor.ncheck.bo.view.CloseMatchView;
import com.pelnenor.ncheck.bo.view.IdentifiedPersonView;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.MatchingServerTestResults;
import com.pelnenor.ncheck.bo.view.PersonIdentifyView;
import com.pelnenor.ncheck.bo.view.VerificationResults;
import com.pelnenor.ncheck.bo.view.report.DeDuplicationView;
import com.pelnenor.ncheck.repository.AuthenticationDataRepository;
import com.pelnenor.ncheck.repository.ConsumerGroupRepository;
import com.pelnenor.ncheck.service.HostInstanceService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.IdentifiedView;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.MatchingResultDetails;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.Message;
import com.pelnenor.ncheck.service.biometric.util.kafka.service.DispatcherService;
import com.pelnenor.ncheck.util.ApplicationStatisticsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NServerKafkaMatcher extends Matcher {

    /**
     * Logger named by the simple class name, so log lines show "NServerKafkaMatcher" rather than
     * the full package path.
     */
    private static final Logger LOGGER = LogManager.getLogger(NServerKafkaMatcher.class.getSimpleName());

    /**
     * Requests whose dispatch came back without a response, keyed by correlation id. The enrol and
     * delete paths add to it with putIfAbsent, and nothing in this class reads or removes entries,
     * so other components have to drain it. Because each correlation id carries a fresh UUID, each
     * parked request gets its own key.
     */
    public final ConcurrentMap<String, Message> delayedMessages = new ConcurrentHashMap<>();

    /**
     * Consumer groups by id, loaded once in init and afterwards only read through
     * getConsumerGroupLabel. It reflects the repository contents at startup: a customer pointing
     * at a group id not present here gets a null cluster label.
     */
    private final Map<Long, ConsumerGroup> consumerGroupMap = new HashMap<>();
    @Autowired
    private AuthenticationDataRepository authenticationDataRepository;
    @Autowired
    private ConsumerGroupRepository consumerGroupRepository;
    @Autowired
    private DispatcherService dispatcherService;
    @Autowired
    private UserGroupService userGroupService;
    @Autowired
    private PersonService personService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private HostInstanceService hostInstanceService;

    /**
     * Runs once after injection, before any request can read the map; the plain HashMap is filled
     * here and only read afterwards.
     */
    @PostConstruct
    private void init() {
        List<ConsumerGroup> consumerGroups = consumerGroupRepository.findAll();
        for (ConsumerGroup consumerGroup : consumerGroups) {
            consumerGroupMap.put(consumerGroup.getConsumerGroupId(), consumerGroup);
        }
    }

    /**
     * Resolves the cluster label that goes on every request. It is null when the customer has no
     * group or the group id is not in consumerGroupMap, and the message then carries a null label.
     */
    private Integer getConsumerGroupLabel(Customer customer) {
        if (customer.getConsumerGroup() == null) {
            return null;
        }
        ConsumerGroup consumerGroup = consumerGroupMap.get(customer.getConsumerGroup().getConsumerGroupId());
        return consumerGroup != null ? consumerGroup.getConsumerGroupLabel() : null;
    }

    /**
     * Builds a per-request correlation id from customer name, customer id and a random UUID.
     * Example: name "TEST" and id -10 give "TEST_-10_" followed by a UUID. The UUID keeps two
     * requests for the same customer distinct, so putIfAbsent in delayedMessages never drops a
     * second parked request for that customer.
     */
    private String getCorrelationId(String customerName, String customerId) {
        return customerName + "_" + customerId + "_" + UUID.randomUUID();
    }

    /**
     * Nothing to start: there is no local engine, and every operation goes through the dispatcher.
     */
    @Override
    public void initEngine() {
    }

    /**
     * Builds the shared part of enrol and delete requests from the stored record: modality, data
     * id, request type, cluster label, correlation id and customer id. No thresholds are set here;
     * callers add the ones they need after this returns.
     */
    private Message createRequest(Customer customer, AuthenticationData authenticationData, IdentificationData identificationData, String requestType, Integer consumerGroupLabel) {
        Message message = new Message();
        message.setModality(authenticationData.getModality().toString());
        // Both "delete" and "delete-instance" contain "delete", so neither carries an image or a
        // template. Delete callers pass identificationData as null, and this check is what keeps
        // it from being dereferenced.
        if (!requestType.contains("delete")) {
            message.setImage(identificationData.getImage());
            message.setTemplate(identificationData.getTemplate());
        }
        message.setDataId(String.valueOf(authenticationData.getDataId()));
        message.setRequestType(requestType);
        message.setClusterLabel(consumerGroupLabel);
        message.setId(getCorrelationId(customer.getName(), customer.getCustomerId().toString()));
        message.setCustomerId(customer.getCustomerId().toString());
        return message;
    }

    /**
     * Sends an already built message and returns the reply message from the dispatcher. Callers
     * read getResponse on that reply and treat null as no answer.
     */
    private Message addToQueue(Message requestMessage) {
        // Sending message through the dispatcher
        return dispatcherService.dispatch(requestMessage);
    }

    /**
     * Builds and sends a request from loose values; matching, group matching and the server tests
     * use it. Unlike createRequest, it looks up the customer's thresholds according to request
     * type and modality, and it always adds the maximum face yaw setting. The reply from the
     * dispatcher is returned unchanged.
     */
    private Message addToQueue(String requestType, String modality, String dataId, byte[] image, byte[] template, Customer customer, Integer consumerGroupLabel) {

        Message message = new Message();

        message.setRequestType(requestType);
        message.setClusterLabel(consumerGroupLabel);
        message.setModality(modality);
        message.setDataId(dataId);
        message.setImage(image);
        message.setTemplate(template);
        message.setId(getCorrelationId(customer.getName(), customer.getCustomerId().toString()));
        message.setCustomerId(customer.getCustomerId().toString());
        // The modality string is parsed only for "matching". The test deletes pass a null
        // modality, and BiometricType.valueOf throws on null, so the parse must stay inside this
        // branch. Finger and iris quality settings are sent in the same facesQualityThreshold
        // field as face quality.
        if (requestType.equalsIgnoreCase("matching")) {
            switch (BiometricType.valueOf(modality)) {
                case face:
                    message.setFacesQualityThreshold(settingsService.getCustomerSettings(customer, SettingsKey.FACE_QUALITY));
                    message.setFacesConfidenceThreshold(settingsService.getCustomerSettings(customer, SettingsKey.FACE_CONFIDENCE));
                    message.setServerLivenessCheck(settingsService.getCustomerSettings(customer, SettingsKey.SERVER_LIVENESS_CHECK));
                    message.setLivenessConfidenceThreshold(settingsService.getCustomerSettings(customer, SettingsKey.LIVENESS_CONFIDENCE_THRESHOLD));
                    break;
                case finger:
                    message.setFacesQualityThreshold(settingsService.getCustomerSettings(customer, SettingsKey.FINGER_QUALITY));
                    break;
                case iris:
                    message.setFacesQualityThreshold(settingsService.getCustomerSettings(customer, SettingsKey.IRIS_QUALITY));
                    break;
                default:
                    break;
            }
        }
        // Each request type gets only its own extra settings. "enroll" gets the face enrollment
        // quality whatever the modality, "group-matching" gets GROUP_FACES_MIN_IOD, and other
        // types get neither.
        if (requestType.equalsIgnoreCase("enroll")) {
            message.setEnrollmentQualityThreshold(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_FACE_QUALITY));
        }
        if (requestType.equalsIgnoreCase("group-matching")) {
            message.setGroupMinIOD(settingsService.getCustomerSettings(customer, SettingsKey.GROUP_FACES_MIN_IOD));
        }
        // Set on every request built here, deletes included, so a delete message also carries a
        // yaw value.
        message.setMaxFaceYaw(settingsService.getCustomerSettings(customer, SettingsKey.MAX_FACE_YAW));
        // Sending message through the dispatcher
        return dispatcherService.dispatch(message);
    }

    /**
     * Turns the face boxes returned by group matching into views holding a person, the box edges
     * and a score. A face without an authentication data id gets a null person. For any other
     * face, the record is loaded by id and its person used, which costs one repository lookup per
     * identified face.
     */
    private List<IdentifiedPersonView> convertToIdentifiedPersonView(List<IdentifiedView> identifiedList) {

        List<IdentifiedPersonView> identifiedPersonViewList = new ArrayList<>();

        identifiedList.forEach(identifiedView -> {
            IdentifiedPersonView identifiedPersonView = new IdentifiedPersonView(
                    identifiedView.getAuthenticationDataId() != null ? authenticationDataRepository.findById(identifiedView.getAuthenticationDataId()).orElse(null).getPerson() : null,
                    identifiedView.getTop(), identifiedView.getBottom(), identifiedView.getLeft(), identifiedView.getRight(), identifiedView.getScore());
            identifiedPersonViewList.add(identifiedPersonView);
        });

        return identifiedPersonViewList;
    }

    @Override
    public String getName() {
        // Returns "NServerKafkaMatcher", the simple class name.
        return NServerKafkaMatcher.class.getSimpleName();
    }

    /**
     * Deletes one template on the server. OK and ID_NOT_FOUND both count as success, since either
     * way the template is no longer there. With no reply, the record is saved as PENDING_DELETION,
     * the request is parked in delayedMessages, and the record is returned with PENDING_DELETION.
     * Any other status gives DELETE_ERROR with null data. So does an unknown status string, which
     * makes valueOf throw IllegalArgumentException, and so does any other exception.
     */
    @Override
    public AuthenticationResult<AuthenticationData> delete(Customer customer, AuthenticationData authenticationData) {
        try {
            // create delete request message
            Message requestMessage = createRequest(customer, authenticationData, null, "delete", getConsumerGroupLabel(customer));

            // adding message to queue
            Message responseMessage = addToQueue(requestMessage);

            // A null response means the dispatcher returned no answer. The record is saved as
            // pending, and the original request, not the reply, is parked under its correlation
            // id.
            if (responseMessage.getResponse() == null) {
                authenticationData.setStatus(AuthenticationDataStatus.PENDING_DELETION);
                authenticationDataRepository.save(authenticationData);
                // adding to sync queue
                delayedMessages.putIfAbsent(requestMessage.getId(), requestMessage);

                LOGGER.info("Failed to delete at the moment. Will be scheduled to delete in future. data id : " + authenticationData.getDataId() + " ,customer id : " + customer.getCustomerId()
                        + " ,cloud instance id : " + hostInstanceService.getInstanceId() + " , message id : " + responseMessage.getId());
                return new AuthenticationResult<AuthenticationData>(AuthenticationError.PENDING_DELETION, authenticationData);
            }

            NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());

            if (status == NBiometricStatus.OK || status == NBiometricStatus.ID_NOT_FOUND) {
                LOGGER.info("Biometric deleted with id : " + authenticationData.getDataId());
                return new AuthenticationResult<AuthenticationData>(AuthenticationError.OK, authenticationData);
            } else {
                LOGGER.info("Deleting failed: " + status);
            }
        } catch (Exception th) {
            LOGGER.error("Fail to delete template", th);
        }
        return new AuthenticationResult<AuthenticationData>(AuthenticationError.DELETE_ERROR, null);
    }

    /**
     * Deletes each record in turn, one request per record. The result is OK when every reply is
     * OK, ID_NOT_FOUND or missing, because parked records do not count as failures. Any other
     * status sets DELETE_ERROR, but the loop still goes on to the remaining records. There is no
     * try block here, so an exception from the dispatcher or an unrecognised status string leaves
     * the method and stops the loop. An empty list sends nothing and returns OK.
     */
    @Override
    public AuthenticationError deleteAll(Customer customer, List<AuthenticationData> authenticationData) {
        boolean failed = false;
        for (AuthenticationData auth : authenticationData) {
            Message requestMessage = createRequest(customer, auth, null, "delete", getConsumerGroupLabel(customer));
            Message responseMessage = addToQueue(requestMessage);

            // The record is saved as pending and its request parked, but the overall result is not
            // affected and the loop continues.
            if (responseMessage.getResponse() == null) {
                auth.setStatus(AuthenticationDataStatus.PENDING_DELETION);
                authenticationDataRepository.save(auth);

                delayedMessages.putIfAbsent(requestMessage.getId(), requestMessage);

                LOGGER.info("Failed to delete at the moment. Will be scheduled to delete in future. data id : " + auth.getDataId() + " ,customer id : " + customer.getCustomerId()
                        + " ,cloud instance id : " + hostInstanceService.getInstanceId() + " , message id : " + responseMessage.getId());
            } else {
                NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
                if (status != NBiometricStatus.OK && status != NBiometricStatus.ID_NOT_FOUND) {
                    LOGGER.info("Deleting failed: " + status + " Authentication Data ID:" + auth.getDataId());
                    failed = true;
                }
            }
        }

        if (failed) {
            return AuthenticationError.DELETE_ERROR;
        }
        return AuthenticationError.OK;
    }

    /**
     * Deletes each record in the same way as deleteAll, but the message is assembled field by
     * field instead of through createRequest. It has the same fields and no image or template. Bad
     * statuses are only logged, and nothing is reported back to the caller.
     */
    @Override
    public void deleteAllForGroup(Customer customer, Person person, List<AuthenticationData> authenticationDatas) {
        for (AuthenticationData auth : authenticationDatas) {
            Message requestMessage = new Message();

            // putting values in request message
            requestMessage.setModality(auth.getModality().toString());
            requestMessage.setDataId(String.valueOf(auth.getDataId()));
            requestMessage.setRequestType("delete");
            requestMessage.setClusterLabel(getConsumerGroupLabel(customer));
            requestMessage.setId(getCorrelationId(customer.getName(), customer.getCustomerId().toString()));
            requestMessage.setCustomerId(customer.getCustomerId().toString());
            Message responseMessage = addToQueue(requestMessage);

            if (responseMessage.getResponse() == null) {
                auth.setStatus(AuthenticationDataStatus.PENDING_DELETION);
                authenticationDataRepository.save(auth);

                // adding to sync queue
                delayedMessages.putIfAbsent(requestMessage.getId(), requestMessage);
                LOGGER.info("Failed to delete at the moment. Will be scheduled to delete in future. data id : " + auth.getDataId() + " ,customer id : " + customer.getCustomerId()
                        + " ,cloud instance id : " + hostInstanceService.getInstanceId() + " , message id : " + responseMessage.getId());
            } else {
                NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
                if (status != NBiometricStatus.OK && status != NBiometricStatus.ID_NOT_FOUND) {
                    LOGGER.info("Deleting failed: " + status + " Authentication Data ID:" + auth.getDataId());
                }
            }
        }
    }

    /**
     * Sends "delete-instance" requests that carry the consumer label of one consumer instance in
     * addition to the customer's cluster label. Because the type contains "delete", createRequest
     * leaves out image and template. A missing reply parks the request and marks the record
     * PENDING_DELETION; bad statuses are only logged.
     */
    @Override
    public void deleteAllForInstance(Customer customer, Person person, List<AuthenticationData> authenticationDatas, ConsumerInstance consumerInstance) {
        for (AuthenticationData auth : authenticationDatas) {
            Message requestMessage = createRequest(customer, auth, null, "delete-instance", getConsumerGroupLabel(customer));
            // putting values in request message
            requestMessage.setConsumerLabel(consumerInstance.getConsumerLabel());
            Message responseMessage = addToQueue(requestMessage);

            if (responseMessage.getResponse() == null) {
                auth.setStatus(AuthenticationDataStatus.PENDING_DELETION);
                authenticationDataRepository.save(auth);

                delayedMessages.putIfAbsent(requestMessage.getId(), requestMessage);
                LOGGER.info("Failed to delete at the moment. Will be scheduled to delete in future. data id : " + auth.getDataId() + " ,customer id : " + customer.getCustomerId()
                        + " ,cloud instance id : " + hostInstanceService.getInstanceId() + " , message id : " + responseMessage.getId());
            } else {
                NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
                if (status != NBiometricStatus.OK && status != NBiometricStatus.ID_NOT_FOUND) {
                    LOGGER.info("Deleting failed: " + status + " Authentication Data ID:" + auth.getDataId());
                }
            }
        }
    }

    /**
     * Enrols one record. With duplicateCheck, the probe is first matched against the customer's
     * gallery, using the ENROLLMENT_ACCURACY setting as threshold, excluding the record's own
     * person, and collecting at most 5 persons. Any hit returns DUPLICATE_FOUND with the matching
     * details, and a failed search returns EXTRACTION_ERROR. Then an "enroll" request is sent with
     * the face quality, confidence and yaw settings plus the enrollment quality for the modality.
     */
    @Override
    public AuthenticationResult<AuthenticationData> enroll(Customer customer, AuthenticationData authenticationData, IdentificationData identificationdata, boolean duplicateCheck) {
        // At least one of image or template must be present; with both null, nothing is sent.
        if (identificationdata.getImage() == null && identificationdata.getTemplate() == null) {
            LOGGER.warn("Invalid identification record, No data available: " + authenticationData.getDataId());
            return new AuthenticationResult<AuthenticationData>(AuthenticationError.EXTRACTION_ERROR, null);
        } else if (duplicateCheck) {
            int enrollmentFar = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_ACCURACY));
            // Calls the private overload directly so the record's own person can be excluded. Null
            // from it means no reply or a failed status; an empty map means no duplicate.
            Map<Person, MatchingDetail> closeMatches = getCloseMatchingPersons(identificationdata, authenticationData.getModality(), customer, null, authenticationData.getPerson(), enrollmentFar, 5);
            if (closeMatches == null) {
                return new AuthenticationResult<AuthenticationData>(AuthenticationError.EXTRACTION_ERROR, null);
            } else if (!closeMatches.isEmpty()) {
                return new AuthenticationResult<AuthenticationData>(AuthenticationError.DUPLICATE_FOUND, null, closeMatches.values());
            }
        }
        try {
            // create message for enrol task
            Message enrollRequest = createRequest(customer, authenticationData, identificationdata, "enroll", getConsumerGroupLabel(customer));
            enrollRequest.setFacesQualityThreshold(settingsService.getCustomerSettings(customer, SettingsKey.FACE_QUALITY));
            enrollRequest.setFacesConfidenceThreshold(settingsService.getCustomerSettings(customer, SettingsKey.FACE_CONFIDENCE));
            enrollRequest.setMaxFaceYaw(settingsService.getCustomerSettings(customer, SettingsKey.MAX_FACE_YAW));
            // The modality picks which enrollment quality setting is sent; other modalities send
            // none.
            switch (authenticationData.getModality()) {
                case face:
                    enrollRequest.setEnrollmentQualityThreshold(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_FACE_QUALITY));
                    break;
                case finger:
                    enrollRequest.setEnrollmentQualityThreshold(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_FINGER_QUALITY));
                    break;
                case iris:
                    enrollRequest.setEnrollmentQualityThreshold(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_IRIS_QUALITY));
                    break;
                default:
                    break;
            }

            // adding message to queue
            Message responseMessage = addToQueue(enrollRequest);

            if (responseMessage.getResponse() == null) {
                // adding to sync queue
                delayedMessages.putIfAbsent(enrollRequest.getId(), enrollRequest);
                LOGGER.info("Failed to enroll at the moment. Will be scheduled to enroll in future. data id : " + authenticationData.getDataId() + " ,customer id : " + customer.getCustomerId()
                        + " ,cloud instance id : " + hostInstanceService.getInstanceId() + " , message id : " + responseMessage.getId());
                return new AuthenticationResult<AuthenticationData>(AuthenticationError.PENDING_ENROLLMENT, authenticationData);
            }

            NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
            if (status == NBiometricStatus.OK) {
                // On OK, the template quality in the reply, a string, is parsed into an int on the
                // record, and a missing value leaves it null. Example: "72" becomes 72. Any status
                // other than OK falls through to EXTRACTION_ERROR. So does a non-numeric quality,
                // whose NumberFormatException is caught below.
                authenticationData.setTemplateQuality(responseMessage.getTemplateQuality() == null ? null : Integer.parseInt(responseMessage.getTemplateQuality()));
                return new AuthenticationResult<AuthenticationData>(AuthenticationError.OK, authenticationData);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to enroll:" + authenticationData.getDataId(), ex);
        }
        return new AuthenticationResult<AuthenticationData>(AuthenticationError.EXTRACTION_ERROR, null);
    }

    /**
     * Enrol variant that sends "enroll-ndc" instead of "enroll". The enrollment quality sent is
     * always the face setting. With no reply, the record is saved as PENDING_ENROLLMENT and the
     * request parked. Missing image and template, a non-OK status or an exception all give
     * EXTRACTION_ERROR.
     */
    @Override
    public AuthenticationResult<AuthenticationData> extractDuplicateCheckEnroll(Customer customer, AuthenticationData authenticationData, IdentificationData identificationData, long faceQuality,
            long faceConfidence, Set<Person> duplicatePersons) {
        if (identificationData.getImage() == null && identificationData.getTemplate() == null) {
            LOGGER.info("No valid data available for enroll");
        } else {
            try {
                Message requestMessage = new Message();

                // putting values in request message
                requestMessage.setModality(authenticationData.getModality().toString());
                requestMessage.setImage(identificationData.getImage());
                requestMessage.setTemplate(identificationData.getTemplate());
                requestMessage.setDataId(String.valueOf(authenticationData.getDataId()));
                requestMessage.setRequestType("enroll-ndc");
                requestMessage.setClusterLabel(getConsumerGroupLabel(customer));
                requestMessage.setId(getCorrelationId(customer.getName(), customer.getCustomerId().toString()));
                requestMessage.setCustomerId(customer.getCustomerId().toString());
                // A negative argument means the customer setting is used instead. Example:
                // faceQuality -1 sends the FACE_QUALITY setting, while 40 sends "40"; the
                // confidence threshold follows the same rule.
                requestMessage.setFacesQualityThreshold(faceQuality >= 0 ? String.valueOf(faceQuality) : settingsService.getCustomerSettings(customer, SettingsKey.FACE_QUALITY));
                requestMessage.setFacesConfidenceThreshold(faceConfidence >= 0 ? String.valueOf(faceConfidence) : settingsService.getCustomerSettings(customer, SettingsKey.FACE_CONFIDENCE));
                requestMessage.setEnrollmentQualityThreshold(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_FACE_QUALITY));
                requestMessage.setMaxFaceYaw(settingsService.getCustomerSettings(customer, SettingsKey.MAX_FACE_YAW));

                Message responseMessage = addToQueue(requestMessage);

                if (responseMessage.getResponse() == null) {
                    authenticationData.setStatus(AuthenticationDataStatus.PENDING_ENROLLMENT);
                    authenticationDataRepository.save(authenticationData);

                    // adding to sync queue
                    delayedMessages.putIfAbsent(requestMessage.getId(), requestMessage);
                    LOGGER.info("Failed to enroll at the moment. Will be scheduled to enroll in future : " + authenticationData.getDataId() + " ,customer id : " + customer.getCustomerId()
                            + " ,cloud instance id : " + hostInstanceService.getInstanceId() + " , message id : " + responseMessage.getId());
                    return new AuthenticationResult<AuthenticationData>(AuthenticationError.PENDING_ENROLLMENT, authenticationData);
                }

                NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
                if (status == NBiometricStatus.OK) {
                    return new AuthenticationResult<AuthenticationData>(AuthenticationError.OK, authenticationData);
                } else {
                    LOGGER.info("Failed to enroll:" + status);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to enroll:" + authenticationData.getDataId(), ex);
            }
        }
        return new AuthenticationResult<AuthenticationData>(AuthenticationError.EXTRACTION_ERROR, null);
    }

    /**
     * Returns null for a probe with neither template nor image, the same value the private
     * overload uses for failure. Otherwise it searches without excluding anyone.
     */
    @Override
    public Map<Person, MatchingDetail> getCloseMatchingPersons(IdentificationData data, BiometricType type, Customer customer, UserGroup group, int threshold, int maxResults) {
        if (data.getTemplate() == null && data.getImage() == null) {
            LOGGER.info("No valid data available for identication");
            return null;
        }
        return getCloseMatchingPersons(data, type, customer, group, null, threshold, maxResults);
    }

    /**
     * Sends a "matching" request and groups the returned candidates by person. Each candidate id
     * is parsed as a long and looked up for the customer. Only records scoring strictly above
     * threshold are kept, skipping the excluded person and anyone userGroupService reports as
     * outside the group. A person's entry keeps every matching data id with its score, plus the
     * highest score seen.
     */
    private Map<Person, MatchingDetail> getCloseMatchingPersons(IdentificationData data, BiometricType type, Customer customer, UserGroup group, Person excludePerson, int threshold, int maxResults) {
        // adding message to queue
        Message responseMessage = addToQueue("matching", type.toString(), null, data.getImage(), data.getTemplate(), customer, getConsumerGroupLabel(customer));

        // With no reply, an error is logged and null returned; enroll turns that into
        // EXTRACTION_ERROR and does not park anything.
        if (responseMessage.getResponse() == null) {
            LOGGER.error("NServer is not available. cloud instance id : {} ,customer id : {} , message id : {} ", hostInstanceService.getInstanceId(), customer.getCustomerId(),
                    responseMessage.getId());
            return null;
        }

        NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
        // MATCH_NOT_FOUND is accepted alongside OK and goes through the same loop over the reply's
        // details. A search with no hits therefore gives an empty map rather than null, and
        // callers read that as no duplicate.
        if (status == NBiometricStatus.OK || status == NBiometricStatus.MATCH_NOT_FOUND) {
            Map<Person, MatchingDetail> closeMatches = new HashMap<>();
            List<MatchingResultDetails> detailsList = responseMessage.getMatchingResultDetails();
            for (MatchingResultDetails detail : detailsList) {
                LOGGER.info("{} : {}", detail.getMatchingResultId(), detail.getScore());

                try {
                    // Result ids are data ids sent as strings. A non-numeric one is logged and
                    // skipped without ending the loop.
                    Long id = Long.valueOf(detail.getMatchingResultId());
                    AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);
                    if (authData != null && detail.getScore() > threshold) {
                        LOGGER.info("Duplicate with {} {}", authData.getPerson().getPersonId(), detail.getScore());
                        // && binds tighter than ||, so a candidate is skipped when it is the
                        // excluded person, and also, independently of that, when it is outside the
                        // group.
                        if (excludePerson != null && excludePerson.equals(authData.getPerson()) || !userGroupService.isInGroup(group, authData.getPerson())) {
                            continue;
                        }
                        // The first record for a person creates the entry with that score; later
                        // records add their data id and raise the score if it is higher. Example:
                        // threshold 50 and records A=60 and B=70 for the same person give one
                        // entry holding both ids, with score 70.
                        if (closeMatches.get(authData.getPerson()) == null) {
                            Person p = authData.getPerson();
                            MatchingDetail matchingDetails = new MatchingDetail();
                            matchingDetails.setEmployeeCode(p.getEmployeeCode());
                            matchingDetails.setScore(detail.getScore());
                            matchingDetails.setThreshold(threshold);
                            matchingDetails.setAuthenticationData(new Hashtable<Long, Integer>());
                            closeMatches.put(p, matchingDetails);
                        }
                        MatchingDetail matchingDetails = closeMatches.get(authData.getPerson());
                        matchingDetails.getAuthenticationData().put(authData.getDataId(), detail.getScore());
                        if (matchingDetails.getScore() < detail.getScore()) {
                            matchingDetails.setScore(detail.getScore());
                        }
                    }
                } catch (NumberFormatException ex) {
                    LOGGER.error("Invalid authentication data id: " + detail.getMatchingResultId(), ex);
                }

                // Checked after every candidate except those skipped by continue, so the loop
                // stops once maxResults distinct persons are collected. With maxResults 5, a sixth
                // person is never added and the remaining candidates are not looked up.
                if (closeMatches.size() >= maxResults) {
                    break;
                }
            }
            return closeMatches;
        } else {
            LOGGER.warn("Failed to get close matches : {}", status);
        }
        return null;
    }

    /**
     * Returns the first person whose record scores strictly above identificationFar and, when a
     * group is given, belongs to it. Candidates are taken in the order of the reply's details
     * list. Example: with threshold 48, a score of 48 is not enough and 49 is. After the data
     * check, the paths record the elapsed time in ApplicationStatisticsStore, marked false when
     * there is no reply, an id cannot be parsed or an exception occurs.
     */
    @Override
    public AuthenticationResult<Person> identify(IdentificationData data, BiometricType type, UserGroup group, Customer customer, int identificationFar) {

        long startTime = System.currentTimeMillis();

        if (data.getTemplate() == null && data.getImage() == null) {
            LOGGER.info("No valid data available for identification");
            return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
        }
        try {

            // adding message to queue
            Message responseMessage = addToQueue("matching", type.toString(), null, data.getImage(), data.getTemplate(), customer, getConsumerGroupLabel(customer));

            if (responseMessage.getResponse() == null) {
                // update stats
                ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, false);

                LOGGER.error("Kafka Consumer is not available. time : " + (System.currentTimeMillis() - startTime) + " ,group Id : " + getConsumerGroupLabel(customer) + " ,customer Id : "
                        + customer.getCustomerId() + " ,cloud instance id : " + hostInstanceService.getInstanceId() + " , message id : " + responseMessage.getId());
                return new AuthenticationResult<Person>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
            if (status == NBiometricStatus.OK) {
                List<MatchingResultDetails> detailsList = responseMessage.getMatchingResultDetails();
                for (MatchingResultDetails detail : detailsList) {
                    try {
                        Long id = Long.valueOf(detail.getMatchingResultId());
                        AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);
                        if (authData != null) {
                            if (detail.getScore() > identificationFar) {
                                // A null group, or a record with no person, skips the membership
                                // check.
                                if (group != null && authData.getPerson() != null) {
                                    if (!userGroupService.isInGroup(group, authData.getPerson())) {
                                        continue;
                                    }
                                }

                                // update stats
                                updateCallTime(System.currentTimeMillis() - startTime);
                                // Only a successful match also feeds updateCallTime, in addition
                                // to the statistics store.
                                ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, true);
                                return new AuthenticationResult<>(AuthenticationError.OK, authData.getPerson());
                            }
                            // update stats
                            ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, true);
                        }

                    } catch (NumberFormatException ex) {

                        // update stats
                        ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, false);
                        LOGGER.error("Invalid authentication data id:" + detail.getMatchingResultId(), ex);
                    }
                }
                // update stats
                ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, true);
                // Reaching this point means no candidate qualified. The result is NO_MATCHING,
                // counted as a successful call.
                return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
            } else {
                LOGGER.info("Identification failed: {}", status);
                // update stats
                ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, true);

                // Failure statuses map mostly onto AuthenticationError values of the same name.
                // MATCH_NOT_FOUND maps to NO_MATCHING and OPERATION_NOT_ACTIVATED to
                // ACTIVATION_ERROR. Server-side errors collapse into BIOMETRIC_MATCHER_ERROR, and
                // anything unlisted becomes IDENTIFICATION_ERROR.
                switch (status) {
                    case MASK_DETECTED:
                        return new AuthenticationResult<>(AuthenticationError.MASK_DETECTED, null);
                    case MATCH_NOT_FOUND:
                        return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
                    case SPOOF_DETECTED:
                        return new AuthenticationResult<>(AuthenticationError.SPOOF_DETECTED, null);
                    case BAD_OBJECT:
                        return new AuthenticationResult<>(AuthenticationError.BAD_OBJECT, null);
                    case BAD_DYNAMIC_RANGE:
                        return new AuthenticationResult<>(AuthenticationError.BAD_DYNAMIC_RANGE, null);
                    case BAD_EXPOSURE:
                        return new AuthenticationResult<>(AuthenticationError.BAD_EXPOSURE, null);
                    case BAD_SHARPNESS:
                        return new AuthenticationResult<>(AuthenticationError.BAD_SHARPNESS, null);
                    case TOO_NOISY:
                        return new AuthenticationResult<>(AuthenticationError.TOO_NOISY, null);
                    case BAD_CONTRAST:
                        return new AuthenticationResult<>(AuthenticationError.BAD_CONTRAST, null);
                    case BAD_LIGHTING:
                        return new AuthenticationResult<>(AuthenticationError.BAD_LIGHTING, null);
                    case OCCLUSION:
                        return new AuthenticationResult<>(AuthenticationError.OCCLUSION, null);
                    case BAD_POSE:
                        return new AuthenticationResult<>(AuthenticationError.BAD_POSE, null);
                    case OPERATION_NOT_ACTIVATED:
                        return new AuthenticationResult<>(AuthenticationError.ACTIVATION_ERROR, null);
                    case OPERATION_NOT_SUPPORTED:
                    case SOURCE_ERROR:
                    case CAPTURE_ERROR:
                    case COMMUNICATION_ERROR:
                    case INTERNAL_ERROR:
                        return new AuthenticationResult<>(AuthenticationError.BIOMETRIC_MATCHER_ERROR, null);
                    default:
                        return new AuthenticationResult<>(AuthenticationError.IDENTIFICATION_ERROR, null);
                }
            }
        } catch (Exception th) {
            // update stats
            ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, false);

            // An unknown status string makes valueOf throw and also lands here, giving
            // EXTRACTION_ERROR and a failed call in the statistics.
            LOGGER.error("Fail to identify template", th);

            return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
        }
    }

    /**
     * Face-only identification that reports either one identified person or a list of close
     * matches. Candidates in the user group are split by the RECOGNITION_ACCURACY setting. Scores
     * strictly above it go to closeMatchesAbove, others to closeMatchesBelow, and each map keeps
     * the highest-scoring record per person. One person above gives that person with score,
     * threshold and data id, and several above give all of them as close matches. With none above,
     * the below list is returned; with nothing at all, NO_MATCHING.
     */
    @Override
    public AuthenticationResult<PersonIdentifyView> identifyWithClosematch(IdentificationData data, Customer customer, UserGroup userGroup) {
        long startTime = System.currentTimeMillis();

        if (data.getTemplate() == null && data.getImage() == null) {
            LOGGER.info("No valid data available for identification");
            return new AuthenticationResult<PersonIdentifyView>(AuthenticationError.EXTRACTION_ERROR, null);
        } else {
            try {
                // adding message to queue
                Message responseMessage = addToQueue("matching", BiometricType.face.name(), null, data.getImage(), data.getTemplate(), customer,
                        getConsumerGroupLabel(customer));

                if (responseMessage.getResponse() == null) {
                    // update stats
                    ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, false);

                    LOGGER.error("Kafka Consumer is not available. time : " + (System.currentTimeMillis() - startTime) + " ,group Id : " + getConsumerGroupLabel(customer) + " ,customer Id : "
                            + customer.getCustomerId() + " ,cloud instance id : " + hostInstanceService.getInstanceId() + " , message id : " + responseMessage.getId());
                    return new AuthenticationResult<PersonIdentifyView>(AuthenticationError.EXTRACTION_ERROR, null);
                }

                NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
                if (status == NBiometricStatus.OK) {
                    List<MatchingResultDetails> detailsList = responseMessage.getMatchingResultDetails();

                    // The threshold is read only after an OK reply. A non-numeric setting throws
                    // NumberFormatException outside the inner catch and ends in EXTRACTION_ERROR
                    // through the outer catch.
                    int identificationFar = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.RECOGNITION_ACCURACY));
                    Map<Person, CloseMatchView> closeMatchesAbove = new HashMap<>();
                    Map<Person, CloseMatchView> closeMatchesBelow = new HashMap<>();

                    Person maxIdentifiedPerson = null;
                    int maxScore = 0;

                    for (MatchingResultDetails detail : detailsList) {
                        try {
                            Long id = Long.valueOf(detail.getMatchingResultId());
                            AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);
                            if (authData != null) {
                                Person identifiedPerson = authData.getPerson();
                                if (userGroup != null && !userGroupService.isInGroup(userGroup, identifiedPerson)) {
                                    LOGGER.warn("Employee not in the group identified: " + identifiedPerson.getEmployeeCode());
                                    continue;
                                }
                                if (detail.getScore() > identificationFar) {
                                    if (!closeMatchesAbove.containsKey(identifiedPerson) || closeMatchesAbove.get(identifiedPerson).getScore() < detail.getScore()) {
                                        CloseMatchView matchDetail = new CloseMatchView();
                                        matchDetail.setIdentifiedPerson(identifiedPerson);
                                        matchDetail.setScore(detail.getScore());
                                        matchDetail.setThreshold(identificationFar);
                                        matchDetail.setAuthenticationDataId(authData.getDataId());
                                        closeMatchesAbove.put(identifiedPerson, matchDetail);
                                    }
                                    if (maxScore < identificationFar) {
                                        maxIdentifiedPerson = identifiedPerson;
                                        maxScore = detail.getScore();
                                    }
                                } else if (closeMatchesAbove.isEmpty()) {
                                    if (!closeMatchesBelow.containsKey(identifiedPerson) || closeMatchesBelow.get(identifiedPerson).getScore() < detail.getScore()) {
                                        CloseMatchView matchDetail = new CloseMatchView();
                                        matchDetail.setIdentifiedPerson(identifiedPerson);
                                        matchDetail.setScore(detail.getScore());
                                        matchDetail.setThreshold(identificationFar);
                                        matchDetail.setAuthenticationDataId(authData.getDataId());
                                        closeMatchesBelow.put(identifiedPerson, matchDetail);
                                    }
                                }
                            }
                        } catch (NumberFormatException ex) {
                            // update stats
                            ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, false);
                            LOGGER.error("Invalid authentication data id:" + detail.getMatchingResultId(), ex);
                        }
                    }
                    // update stats
                    ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, true);

                    PersonIdentifyView identifyView = new PersonIdentifyView();
                    if (closeMatchesAbove.size() == 1) {
                        identifyView.setIdentifiedPerson(maxIdentifiedPerson);
                        CloseMatchView closeMatchView = closeMatchesAbove.get(maxIdentifiedPerson);
                        identifyView.setAuthenticationDataId(closeMatchView.getAuthenticationDataId());
                        identifyView.setScore(closeMatchView.getScore());
                        identifyView.setThreshold(closeMatchView.getThreshold());
                    } else if (closeMatchesAbove.size() > 1) {
                        // With several persons above threshold, no single person is chosen and the
                        // caller gets all of them.
                        identifyView.setCloseMatches(closeMatchesAbove.values());
                    } else if (!closeMatchesBelow.isEmpty()) {
                        identifyView.setCloseMatches(closeMatchesBelow.values());
                    } else {
                        return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
                    }
                    return new AuthenticationResult<PersonIdentifyView>(AuthenticationError.OK, identifyView);
                }
                LOGGER.info("Identification failed: " + status);

                if (status == NBiometricStatus.MATCH_NOT_FOUND) {
                    // update stats
                    ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, true);
                    return new AuthenticationResult<PersonIdentifyView>(AuthenticationError.NO_MATCHING, null);
                }
            } catch (Exception th) {
                // update stats
                ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, false);

                LOGGER.error("Fail to identify template", th);
                return new AuthenticationResult<PersonIdentifyView>(AuthenticationError.EXTRACTION_ERROR, null);
            }
        }
        // update stats
        ApplicationStatisticsStore.updateIdentifyKafkaStats(System.currentTimeMillis() - startTime, false);

        // Reached when the reply status is neither OK nor MATCH_NOT_FOUND; this is logged as a
        // failed call and returned as EXTRACTION_ERROR.
        return new AuthenticationResult<PersonIdentifyView>(AuthenticationError.EXTRACTION_ERROR, null);
    }

    /**
     * Identifies every face in one image against the customer's employees. The image is required,
     * and a template alone is rejected. The server returns a list of face boxes plus matching
     * results that point into that list by index. Each accepted record is attached to its face,
     * and the boxes are then turned into person views. MATCH_NOT_FOUND is treated like OK, and
     * faces with no accepted match are still converted and returned.
     */
    @Override
    public AuthenticationResult<List<IdentifiedPersonView>> identifyGroup(IdentificationData data, Customer customer, UserGroup userGroup) {
        List<IdentifiedPersonView> identifiedPersonViewList = new ArrayList<>();

        if (data.getImage() == null) {
            LOGGER.info("Invalid identification record, No data available");
            return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, identifiedPersonViewList);
        }

        List<Long> personIds = new ArrayList<>();
        // Employee ids of the user group are collected before dispatch and used as the membership
        // list. When userGroup is null, the list is still built, but the check below ignores it.
        for (Person person : personService.searchBy(customer, null, userGroup, false, Person.PersonType.EMPLOYEE)) {
            personIds.add(person.getPersonId());
        }

        // adding message to queue
        Message responseMessage = addToQueue("group-matching", BiometricType.face.name(), null, data.getImage(), null, customer, getConsumerGroupLabel(customer));

        if (responseMessage.getResponse() == null) {
            LOGGER.info(
                    "NServer is not available. cloud instance id : " + hostInstanceService.getInstanceId() + " ,customer id : " + customer.getCustomerId() + " , message id : " + responseMessage.getId());
            return new AuthenticationResult<List<IdentifiedPersonView>>(AuthenticationError.EXTRACTION_ERROR, identifiedPersonViewList);
        }

        NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
        if (status != NBiometricStatus.OK && status != NBiometricStatus.MATCH_NOT_FOUND) {
            LOGGER.info("Group identification failed: " + status);
            return new AuthenticationResult<List<IdentifiedPersonView>>(AuthenticationError.EXTRACTION_ERROR, identifiedPersonViewList);
        }

        // The face list comes from the reply and is changed in place as matches are attached, then
        // converted at the end.
        List<IdentifiedView> identifiedViewList = responseMessage.getIdentifiedViews();

        List<MatchingResultDetails> detailsList = responseMessage.getMatchingResultDetails();
        List<Long> identifiedAuthIds = new ArrayList<>();

        for (MatchingResultDetails matchingResult : detailsList) {
            try {
                Long id = Long.valueOf(matchingResult.getMatchingResultId());
                LOGGER.info("ID: " + id);
                LOGGER.info("Faces matching index:" + matchingResult.getFacesMatchedIndex());

                AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);
                // A null userGroup accepts every record found. Otherwise the record must have a
                // person whose id is in the group's employee list.
                if (authData != null && (userGroup == null || (authData.getPerson() != null && personIds.contains(authData.getPerson().getPersonId())))) {

                    Long identifiedAuthId = authData.getDataId();
                    // Each record is attached to at most one face. The first result for a data id
                    // wins, and later results for the same id, even on other faces, are skipped.
                    if (!identifiedAuthIds.contains(identifiedAuthId)) {
                        identifiedAuthIds.add(identifiedAuthId);

                        identifiedViewList.get(matchingResult.getFacesMatchedIndex()).setAuthenticationDataId(authData.getDataId(), matchingResult.getScore());
                    }
                }
            } catch (NumberFormatException ex) {
                LOGGER.error("Invalid authentication data id:" + matchingResult.getMatchingResultId(), ex);
            }
        }
        // Conversion loads each attached record again to get its person.
        identifiedPersonViewList = convertToIdentifiedPersonView(identifiedViewList);
        return new AuthenticationResult<>(AuthenticationError.OK, identifiedPersonViewList);
    }

    /**
     * End-to-end check of one consumer group, using a throwaway customer (id -10, name "TEST") and
     * data id "-1". The steps run in order and stop at the first failure. First any leftover "-1"
     * template is cleared and the image identified with no "-1" hit expected. Then the image is
     * enrolled as "-1", identified again with "-1" expected, and deleted. Each passed step sets
     * its flag and elapsed milliseconds on the view. The message is "Test success" only when all
     * five steps pass.
     */
    @Override
    public BiometricServerView testBiometricServer(byte[] testImage, Integer groupId) {
        BiometricServerView testView = new BiometricServerView(BiometricService.NSERVER_KAFKA, groupId);
        Customer customer = new Customer();
        customer.setCustomerId(-10L);
        customer.setName("TEST");

        long time = System.currentTimeMillis();
        // Clearing first is what makes the second step meaningful, since a "-1" left by an earlier
        // run would otherwise be found before anything is enrolled. ID_NOT_FOUND counts as cleared
        // because nothing was there.
        Message responseMessage = addToQueue("delete", null, "-1", null, null, customer, groupId);

        if (responseMessage.getResponse() == null) {
            testView.setErrorMessage("NServer is not available. cloud instance id : " + hostInstanceService.getInstanceId() + " ,customer id : " + customer.getCustomerId() + " ,data id: "
                    + "-1" + " , message id : " + responseMessage.getId());
            return testView;
        }

        NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
        if (status == NBiometricStatus.OK || status == NBiometricStatus.ID_NOT_FOUND) {
            testView.setCleared(true);
            testView.setClearTime(System.currentTimeMillis() - time);
        } else {
            testView.setCleared(false);
            testView.setErrorMessage("Failed to clear:" + status);
            return testView;
        }

        time = System.currentTimeMillis();

        // adding message to queue
        Message responseMessage2 = addToQueue("matching", BiometricType.face.name(), null, testImage, null, customer, groupId);

        if (responseMessage2.getResponse() == null) {
            testView.setErrorMessage("NServer is not available. cloud instance id : " + hostInstanceService.getInstanceId() + " ,customer id : " + customer.getCustomerId() + " ,data id: "
                    + "-1" + " , message id : " + responseMessage2.getId());
            return testView;
        }

        status = NBiometricStatus.valueOf(responseMessage2.getResponse());
        // In this step, OK fails only when "-1" is among the results, MATCH_NOT_FOUND passes, and
        // any other status fails.
        if (status == NBiometricStatus.OK) {
            List<MatchingResultDetails> detailsList = responseMessage2.getMatchingResultDetails();
            for (MatchingResultDetails detail : detailsList) {
                if (detail.getMatchingResultId().equals("-1")) {
                    testView.setIdentifyWithoutImage(false);
                    testView.setErrorMessage("Image identified without enrolling" + status);
                    return testView;
                }
            }
        } else if (status != NBiometricStatus.MATCH_NOT_FOUND) {
            testView.setIdentifyWithoutImage(false);
            testView.setErrorMessage("Identification call failed" + status);
            return testView;
        }

        // time was last reset before the second step and is reset again before the enroll below.
        testView.setIdentifyWithoutImage(true);
        testView.setIdentifyWithoutImageTime(System.currentTimeMillis() - time);

        time = System.currentTimeMillis();

        // adding message to queue
        Message responseMessage3 = addToQueue("enroll", BiometricType.face.name(), "-1", testImage, null, customer, groupId);

        if (responseMessage3.getResponse() == null) {
            testView.setErrorMessage("NServer is not available. cloud instance id : " + hostInstanceService.getInstanceId() + " ,customer id : " + customer.getCustomerId() + " ,data id: "
                    + "-1" + " , message id : " + responseMessage3.getId());
            return testView;
        }

        status = NBiometricStatus.valueOf(responseMessage3.getResponse());
        if (status == NBiometricStatus.OK) {
            testView.setEnrolled(true);
            testView.setEnrollTime(System.currentTimeMillis() - time);
        } else {
            testView.setEnrolled(false);
            testView.setErrorMessage("Enroll failed" + status);
            return testView;
        }

        time = System.currentTimeMillis();

        // adding message to queue
        Message responseMessage4 = addToQueue("matching", BiometricType.face.name(), null, testImage, null, customer, groupId);

        if (responseMessage4.getResponse() == null) {
            testView.setErrorMessage("NServer is not available. cloud instance id : " + hostInstanceService.getInstanceId() + " ,customer id : " + customer.getCustomerId() + " ,data id: "
                    + "-1" + " , message id : " + responseMessage4.getId());
            return testView;
        }

        status = NBiometricStatus.valueOf(responseMessage4.getResponse());
        // This step passes only on OK with "-1" among the results. MATCH_NOT_FOUND is a failure
        // here because the image was just enrolled.
        if (status == NBiometricStatus.OK) {
            List<MatchingResultDetails> detailsList = responseMessage4.getMatchingResultDetails();
            boolean identified = false;
            for (MatchingResultDetails detail : detailsList) {
                if (detail.getMatchingResultId().equals("-1")) {
                    identified = true;
                    break;
                }
            }
            if (identified) {
                testView.setIdentifyWithImage(true);
                testView.setIdentifyWithImageTime(System.currentTimeMillis() - time);
            } else {
                testView.setIdentifyWithImage(false);
                testView.setErrorMessage("Not identify the enrolled subject" + status);
                return testView;
            }
        } else {
            testView.setIdentifyWithImage(false);
            testView.setErrorMessage("Identification call failed" + status);
            return testView;
        }

        time = System.currentTimeMillis();

        // adding message to queue
        Message responseMessage5 = addToQueue("delete", null, "-1", null, null, customer, groupId);

        if (responseMessage5.getResponse() == null) {
            testView.setErrorMessage("NServer is not available. cloud instance id : " + hostInstanceService.getInstanceId() + " ,customer id : " + customer.getCustomerId() + " ,data id: "
                    + "-1" + " , message id : " + responseMessage5.getId());
            return testView;
        }
        status = NBiometricStatus.valueOf(responseMessage5.getResponse());
        // Only OK counts here, not ID_NOT_FOUND, because the record was enrolled two steps earlier
        // and must exist.
        if (status == NBiometricStatus.OK) {
            testView.setDeleted(true);
            testView.setDeleteTime(System.currentTimeMillis() - time);
        } else {
            testView.setDeleted(false);
            testView.setErrorMessage("Failed to delete:" + status);
            return testView;
        }
        testView.setErrorMessage("Test success");
        return testView;
    }

    /**
     * Single delete of data id "-1" for the test customer on the given group, returning success,
     * elapsed time and the status name. Unlike the clearing step of testBiometricServer,
     * ID_NOT_FOUND is reported as a failure. Exceptions become a failed result carrying the
     * exception text.
     */
    @Override
    public MatchingServerTestResults testDelete(int groupId) {
        long time = System.currentTimeMillis();
        try {
            Customer customer = new Customer();
            customer.setCustomerId(-10L);
            customer.setName("TEST");

            Message responseMessage = addToQueue("delete", null, "-1", null, null, customer, groupId);
            if (responseMessage.getResponse() == null) {
                return new MatchingServerTestResults(false, System.currentTimeMillis() - time, "Null response", null);
            }
            NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
            if (status == NBiometricStatus.OK) {
                return new MatchingServerTestResults(true, System.currentTimeMillis() - time, "Success", null);
            } else {
                return new MatchingServerTestResults(false, System.currentTimeMillis() - time, status.toString(), null);
            }
        } catch (Exception ex) {
            return new MatchingServerTestResults(false, System.currentTimeMillis() - time, "Failed due to exception", ex.toString());
        }
    }

    /**
     * Single enrol of the test image as data id "-1" for the test customer. Any status other than
     * OK fails with its name, and a thrown exception becomes "Failed due to exception" with its
     * text.
     */
    @Override
    public MatchingServerTestResults testEnroll(byte[] testImage, int groupId) {
        long time = System.currentTimeMillis();
        try {
            Customer customer = new Customer();
            customer.setCustomerId(-10L);
            customer.setName("TEST");

            Message responseMessage = addToQueue("enroll", BiometricType.face.name(), "-1", testImage, null, customer, groupId);

            NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());

            if (status == NBiometricStatus.OK) {
                return new MatchingServerTestResults(true, System.currentTimeMillis() - time, "Success", null);
            } else {
                return new MatchingServerTestResults(false, System.currentTimeMillis() - time, status.toString(), null);
            }
        } catch (Exception ex) {
            return new MatchingServerTestResults(false, System.currentTimeMillis() - time, "Failed due to exception", ex.toString());
        }
    }

    /**
     * Single identification of the test image. On OK, the message lists each candidate as "id :
     * score" on its own line, for example "-1 : 87" when the test record is found with score 87.
     * Any other status fails with its name.
     */
    @Override
    public MatchingServerTestResults testIdentify(byte[] testImage, int groupId) {
        long time = System.currentTimeMillis();
        try {
            Customer customer = new Customer();
            customer.setCustomerId(-10L);
            customer.setName("TEST");

            // adding message to queue
            Message responseMessage = addToQueue("matching", BiometricType.face.name(), null, testImage, null, customer, groupId);

            NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());

            if (status == NBiometricStatus.OK) {
                StringBuilder matchingResults = new StringBuilder();
                List<MatchingResultDetails> details = responseMessage.getMatchingResultDetails();

                for (MatchingResultDetails matchingResult : details) {
                    matchingResults.append(matchingResult.getMatchingResultId() + " : " + matchingResult.getScore() + "\n");
                }
                return new MatchingServerTestResults(true, System.currentTimeMillis() - time, matchingResults.toString(), null);

            } else {
                return new MatchingServerTestResults(false, System.currentTimeMillis() - time, status.toString(), null);
            }
        } catch (Exception ex) {
            return new MatchingServerTestResults(false, System.currentTimeMillis() - time, "Failed due to exception", ex.toString());
        }
    }

    /**
     * Checks a probe against one person's stored records. Their data ids are loaded first, and a
     * person with none gets NO_MATCHING without any request. The probe is then matched against the
     * customer's whole gallery. The person is accepted if any returned id is theirs and scores
     * strictly above the ENROLLMENT_ACCURACY setting. Example: threshold 50 and results [another
     * person's record 90, own record 55] accept on the second entry.
     */
    @Override
    public AuthenticationResult<Person> verify(Customer customer, IdentificationData data, BiometricType type, Person person) {
        Long starttime = System.currentTimeMillis();

        List<AuthenticationData> authenticationData = authenticationDataRepository.findByPerson(person);
        List<Long> authenticationIds = new ArrayList<>();

        for (AuthenticationData auth : authenticationData) {

            authenticationIds.add(auth.getDataId());
        }

        if (authenticationIds.isEmpty()) {
            return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
        }

        // A probe with neither template nor image ends in EXTRACTION_ERROR, but only after the
        // person's records have been looked up.
        if (data.getTemplate() == null && data.getImage() == null) {
            LOGGER.info("No valid data available for verification");
        } else {
            try {

                // adding message to queue
                Message responseMessage = addToQueue("matching", type.toString(), null, data.getImage(), data.getTemplate(), customer, getConsumerGroupLabel(customer));

                if (responseMessage.getResponse() == null) {
                    LOGGER.info("NServer is not available. cloud instance id : " + hostInstanceService.getInstanceId() + " customer id : " + customer.getCustomerId() + " , message id : "
                            + responseMessage.getId());
                    return new AuthenticationResult<Person>(AuthenticationError.EXTRACTION_ERROR, null);
                }

                NBiometricStatus status = NBiometricStatus.valueOf(responseMessage.getResponse());
                if (status == NBiometricStatus.OK) {
                    // Verification uses ENROLLMENT_ACCURACY as its threshold, not the
                    // RECOGNITION_ACCURACY setting that identifyWithClosematch reads.
                    int verificationThreshold = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_ACCURACY));

                    List<MatchingResultDetails> detailsList = responseMessage.getMatchingResultDetails();

                    for (MatchingResultDetails detail : detailsList) {
                        try {
                            Long id = Long.valueOf(detail.getMatchingResultId());

                            if (authenticationIds.contains(id) && detail.getScore() > verificationThreshold) {
                                updateCallTime(System.currentTimeMillis() - starttime);
                                return new AuthenticationResult<>(AuthenticationError.OK, person);
                            }

                        } catch (NumberFormatException ex) {
                            LOGGER.error("Invalid authentication data id:" + detail.getMatchingResultId(), ex);
                        }
                    }
                    // Other persons' records never make this succeed, whatever their scores. An OK
                    // reply with no qualifying own record gives NO_MATCHING.
                    return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
                } else if (status == NBiometricStatus.MATCH_NOT_FOUND) {
                    return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
                } else {
                    LOGGER.info("Extraction failed: " + status);
                }
            } catch (Exception th) {
                LOGGER.error("Fail to verify template", th);
            }
        }
        return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
    }

    /**
     * Always returns BIOMETRIC_MATCHER_ERROR with no result, and nothing is sent.
     */
    @Override
    public AuthenticationResult<VerificationResults> verifyData(IdentificationData data1, IdentificationData data2, BiometricType type) {
        return new AuthenticationResult<>(AuthenticationError.BIOMETRIC_MATCHER_ERROR, null);
    }

    @Override
    public DeDuplicationView getMatches(Customer customer, AuthenticationData authData) {
        return null;
    }

    @Override
    public AuthenticationResult<AuthenticationData> enrollExistingRecord(AuthenticationData authenticationData, IdentificationData identificationData) {
        return null;
    }
}
