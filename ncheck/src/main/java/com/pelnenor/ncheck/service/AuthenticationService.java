/*
 * Declares the contract for biometric work over a customer's persons: identifying and verifying
 * submitted IdentificationData, enrolling and deleting AuthenticationData, recording and querying
 * unidentified events, and testing matching and storage servers. Most methods take a Customer
 * first. Matching and enrollment results come back as AuthenticationResult, with a payload type
 * chosen per method: Person, AuthenticationData, PersonIdentifyView, a List of
 * IdentifiedPersonView, or VerificationResults. Unidentified events tie to UnIdentifiedIdData and
 * CloseMatch collections through the save, update and query methods. Paged queries take a
 * PageRequest and return PageData.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CloseMatch;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;
import com.pelnenor.ncheck.bo.view.AttendanceEventData;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.BiometricServerView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.IdentifiedPersonView;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.MatchingServerTestResults;
import com.pelnenor.ncheck.bo.view.PersonIdentifyView;
import com.pelnenor.ncheck.bo.view.UnidentifiedEventlogStat;
import com.pelnenor.ncheck.bo.view.VerificationResults;
import com.pelnenor.ncheck.bo.view.report.PersonEnrollmentView;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.service.view.EnrollView;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.PageRequest;

/**
 * Several names are overloaded (getAuthenticationData, saveUnIdentified, testBiometricServer,
 * getUnidentifiedEventLogs, deDuplicate), so the static types of the arguments decide which method
 * a call reaches.
 */
public interface AuthenticationService {
    /**
     * Unlike verify, no target Person is given. The UserGroup and the plain int identificationFar
     * are the only extra inputs, and the signature puts no range on that int.
     */
    public AuthenticationResult<Person> identify(Customer customer,
                                                 IdentificationData identificationData, BiometricType biometricType, UserGroup userGroup, int identificationFar);

    /**
     * matchWith names the one Person to compare against. Swapping customer and matchWith will not
     * compile, since the two types differ.
     */
    public AuthenticationResult<Person> verify(Customer customer,
                                               IdentificationData identificationData, BiometricType biometricType, Person matchWith);

    /**
     * Takes no arguments and declares no checked exceptions, so any failure can surface only as an
     * unchecked exception.
     */
    void initializeEngine();

    /**
     * Wraps the AuthenticationData in AuthenticationResult, while deleteAll reports through an
     * AuthenticationError instead.
     */
    public AuthenticationResult<AuthenticationData> delete(Customer customer, AuthenticationData authenticationData);

    /**
     * Removes every record of the person, where delete removes a single AuthenticationData.
     */
    public AuthenticationError deleteAll(Customer customer, Person person);

    /**
     * Returns an EnrollView rather than an AuthenticationResult, so callers read the outcome from
     * a different type than delete gives.
     */
    public EnrollView deleteAndReload(Customer customer, Person person);

    /**
     * Takes no Customer. The secret is a plain String passed beside the Person.
     */
    public AuthenticationResult<AuthenticationData> updateSecret(String secret, Person person);

    /**
     * The duplicateCheck flag selects whether an enrollment that matches existing persons is refused.
     */
    public AuthenticationResult<AuthenticationData> enroll(Customer customer, IdentificationData identificationData, BiometricType biometricType,
                                                           Person assignTo, boolean duplicateCheck);

    /**
     * maxCandidates is an int with no bound in the signature. The result is a bare List of Person,
     * not wrapped in AuthenticationResult.
     */
    public List<Person> getSuggestedPersons(Customer customer, UserGroup userGroup, IdentificationData identificationData, BiometricType biometricType,
                                            int maxCandidates);

    /**
     * Takes no BiometricType, unlike identify, and wraps a PersonIdentifyView rather than a
     * Person.
     */
    public AuthenticationResult<PersonIdentifyView> identifyWithCloseMatch(Customer customer, UserGroup userGroup,
                                                                           IdentificationData identificationData);

    /**
     * Takes an existing AuthenticationData and a new IdentificationData together, in that order,
     * before the Person.
     */
    public AuthenticationResult<AuthenticationData> enrollWithoutSavingFileData(Customer customer, AuthenticationData authenticationData,
                                                                                IdentificationData identifiedData, Person person);

    /**
     * Lists a person's records with no type filter. The overload that adds a BiometricType narrows
     * the list.
     */
    public List<AuthenticationData> getAuthenticationData(Person person);

    /**
     * Shares the duplicateCheck flag with enroll, but reads from a stored UnIdentifiedIdData
     * instead of fresh IdentificationData.
     */
    public AuthenticationResult<AuthenticationData> enrollFromUnIdentifiedIdData(Customer customer, Person assignedTo,
                                                                                 UnIdentifiedIdData unIdentifiedIdData, boolean duplicateCheck);

    public void markUnidentifiedIdDataAsEnrolled(UnIdentifiedIdData unIdentifiedIdData);

    /**
     * Has the same parameters as deleteEnrolledRecordsFromMatcher, and both return nothing.
     */
    void enrollRecordsToMatcher(Customer customer, Person person);

    void deleteEnrolledRecordsFromMatcher(Customer customer, Person person);

    /**
     * A null id compiles only against the String overload, since long cannot hold null.
     */
    AuthenticationData getAuthenticationData(Customer customer, long id);

    /**
     * String counterpart of the long-id lookup, for ids held as text.
     */
    AuthenticationData getAuthenticationData(Customer customer, String id);

    /**
     * Returns a primitive int count, where getAuthenticationData(Person) returns the records
     * themselves.
     */
    public int getAuthenticationDataCount(Person person);

    /**
     * Three saveUnIdentified overloads exist. This one also records the issuing person and an
     * array of matching details.
     */
    public UnIdentifiedEventLog saveUnIdentified(Customer customer, UnIdentifiedEventLog.ErrorEventType errorType, Device device,
                                                 AttendanceEventData eventData, Person issuingPerson, MatchingDetail[] matchingDetails);

    /**
     * Takes the blacklisted Person but no ErrorEventType, unlike the saveUnIdentified overloads.
     */
    public UnIdentifiedEventLog saveBlacklist(Customer customer, Person blacklistPerson, Device device,
                                              AttendanceEventData eventData);

    /**
     * Shortest saveUnIdentified overload, with no issuing person and no matching details.
     */
    public UnIdentifiedEventLog saveUnIdentified(Customer customer, UnIdentifiedEventLog.ErrorEventType errorType, Device device,
                                                 AttendanceEventData eventData);

    public UnIdentifiedIdData updateUnidentifiedIdData(UnIdentifiedEventLog eventLog, UnIdentifiedIdData unIdentifiedIddata);

    /**
     * The event log id is a boxed Long, so null compiles here. Raw and template data are passed as
     * separate byte arrays.
     */
    public void updateUnidentifiedEventlogDataAsync(Customer customer, Long unidentifiedEventIdDataId, byte[] rawData, byte[] templateData);

    /**
     * Returns a primitive long, so there is no null result to unbox.
     */
    public long getUnIdentifiedEventsCount(Customer customer, Date startDate, Date endDate);

    public void updateUnidentifiedForUserGroup(Customer customer, UserGroup userGroup);

    public UnIdentifiedEventLog getUnIdentifiedImage(Customer customer, long unIdentifiedId);

    /**
     * Looks up by id alone, with no Customer argument.
     */
    public UnIdentifiedIdData getUnIdentifiedIdData(long unIdentifiedIdDataID);

    public UnIdentifiedEventLog deleteUnIdentifiedImage(Customer customer, long unidentifiedId);

    /**
     * Template bytes and raw bytes come from two separate calls that take the same arguments.
     */
    public byte[] getUnIdentifiedIdTemplateData(Customer customer, UnIdentifiedIdData idData);

    public byte[] getUnIdentifiedIdRawData(Customer customer, UnIdentifiedIdData idData);

    /**
     * An AuthenticationData's template and its image likewise come from two calls.
     */
    public byte[] getAuthenticationTemplate(Customer customer, AuthenticationData authenticationData);

    byte[] getAuthenticationImage(Customer customer, AuthenticationData authenticationData);

    /**
     * Nine parameters, two of them Person and two of them Date. Swapping person with
     * suggestedPerson, or startDate with endDate, still compiles.
     */
    public PageData<UnIdentifiedEventLog> getUnidentifiedImages(Customer customer, Date startDate, Date endDate, UnIdentifiedEventLog.ErrorEventType errorEventType, Person person,
                                                                Person suggestedPerson, UserGroup userGroup, IdDataSubType idDataSubType, PageRequest pageRequest);

    public List<AuthenticationData> getAuthenticationData(Person person, BiometricType type);

    /**
     * The boxed Integer groupId accepts null at compile time. The other testBiometricServer overload
     * takes an operation and a primitive int group id instead.
     */
    public BiometricServerView testBiometricServer(Integer groupId);

    /**
     * Takes a Collection of MatchingDetail, where the six-argument saveUnIdentified takes an
     * array.
     */
    public Collection<CloseMatch> saveCloseMatchPersons(Collection<MatchingDetail> closeMatches, UnIdentifiedEventLog eventLog);

    /**
     * This overload filters by customer. The one further down takes a UserGroup with the same
     * dates and flag.
     */
    List<UnIdentifiedEventLog> getUnidentifiedEventLogs(Customer customer, Date startDate, Date endDate, boolean isDeleted);

    /**
     * Takes no BiometricType and returns a List of IdentifiedPersonView, so one call can yield
     * several persons.
     */
    public AuthenticationResult<List<IdentifiedPersonView>> identifyGroup(Customer customer, UserGroup userGroup, IdentificationData idData);

    /**
     * latitude and longitude are adjacent doubles, and swapping them compiles. timeZone is a plain
     * int whose unit the signature does not state.
     */
    public UnIdentifiedEventLog saveUnIdentified(Customer customer, UnIdentifiedEventLog.ErrorEventType errorType, IdentificationData idData, Device device, Date timestamp,
                                                 int timeZone, double latitude, double longitude, String address);

    public void deleteOldUnIdentifiedData(Customer customer);

    /**
     * Runs across the customer, while the three-argument overload narrows to one person.
     */
    public void deDuplicate(Customer customer, CustomerJob customerJob);

    /**
     * groupId is a primitive int here but a boxed Integer in the other overload. A single int
     * argument reaches the one-argument overload by arity.
     */
    MatchingServerTestResults testBiometricServer(NBiometricOperation operation, int groupId);

    /**
     * Returns a boxed Boolean, and unboxing a null result throws NullPointerException.
     */
    public Boolean testS3Operations(String s3Operation);

    /**
     * Takes a ConsumerInstance alongside the CustomerJob.
     */
    public void deleteRecordsOnServer(Customer customer, ConsumerInstance matchingServer, CustomerJob customerJob);

    public void deDuplicate(Customer customer, Person person, CustomerJob customerJob);

    /**
     * Uses the same date pair as getUnIdentifiedEventsCount, but returns a List of stats instead
     * of a count.
     */
    List<UnidentifiedEventlogStat> getUnidentifiedEventlogStat(Customer customer, Date startDate, Date endDate);

    /**
     * UserGroup counterpart of the Customer overload. A null first argument is ambiguous between
     * the two and needs a cast.
     */
    List<UnIdentifiedEventLog> getUnidentifiedEventLogs(UserGroup userGroup, Date startDate, Date endDate, boolean isDeleted);

    /**
     * Two adjacent long values are taken, and swapping faceQuality and faceConfidence still compiles.
     */
    public void deleteExtractAndEnroll(Customer customer, CustomerJob customerJob, long faceQuality, long faceConfidence, boolean deleteFailed);

    /**
     * Compares two IdentificationData values directly, with no stored Person involved.
     */
    public AuthenticationResult<VerificationResults> verifyData(Customer customer, IdentificationData idData1, IdentificationData idData2,
                                                                BiometricType biometricType);

    /**
     * Returns a paged result, while the other statistics query here returns a plain List.
     */
    public PageData<PersonEnrollmentView> getAuthenticationDataStatistics(Customer customer, PageRequest pageRequest);
}
