/*
 * Manages a customer's biometric authentication records and unidentified-event logs by combining
 * JPA repositories, a file store and a biometric matcher. Most operations follow one path: rows
 * are read or written through repositories, images and templates live in FileDataService keyed by
 * the record's data id, and enrollment, identification and deletion go to whichever matcher
 * getMatcher picks from the kafka.enable property. Enrollment is split so that the record exists
 * before the matcher sees it, and is then marked successful, marked pending or removed according
 * to the matcher's answer. Long-running customer jobs run asynchronously, check the job's cancel
 * flag inside their loops and report progress and a final status through CustomerService. Old
 * unidentified logs are trimmed by native SQL that removes dependent rows before the logs, all
 * inside one transaction.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CloseMatch;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.DuplicatePerson;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.SuggestedPerson;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.AttendanceEventData;
import com.pelnenor.ncheck.bo.view.AuthenticationDataStatus;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.BiometricServerView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.IdentifiedPersonView;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.MatchingServerTestResults;
import com.pelnenor.ncheck.bo.view.PersonIdentifyView;
import com.pelnenor.ncheck.bo.view.UnidentifiedEventlogStat;
import com.pelnenor.ncheck.bo.view.VerificationResults;
import com.pelnenor.ncheck.bo.view.report.DeDuplicationReport;
import com.pelnenor.ncheck.bo.view.report.DeDuplicationView;
import com.pelnenor.ncheck.bo.view.report.PersonEnrollmentView;
import com.pelnenor.ncheck.repository.AuthenticationDataRepository;
import com.pelnenor.ncheck.repository.CloseMatchRepository;
import com.pelnenor.ncheck.repository.DuplicatePersonRepository;
import com.pelnenor.ncheck.repository.EventIdDataRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.SuggestedPersonRepository;
import com.pelnenor.ncheck.repository.UnIdentifiedImageRepository;
import com.pelnenor.ncheck.repository.UnidentifiedIdDataRepository;
import com.pelnenor.ncheck.repository.specs.UnidentifiedEventLogSpecs;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.service.biometric.Matcher;
import com.pelnenor.ncheck.service.biometric.NServerKafkaMatcher;
import com.pelnenor.ncheck.service.biometric.NServerMatcher;
import com.pelnenor.ncheck.service.view.EnrollView;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.FileCopyUtils;

@Service
public class AuthenticationServiceBean implements AuthenticationService {

	/**
	 * Log tag passed to every LoggerUtil call in this class.
	 */
	private static final String TAG = AuthenticationServiceBean.class.getSimpleName();

	/**
	 * Customer id and data id used only by testS3Operations, so that its test file is stored under
	 * its own key rather than under a real customer's record.
	 */
	public static final long TEST_CUSTOMER_ID = -10;
	public static final String TEST_AUTHENTICATION_DATA_ID = "-1";

	@Autowired private UnIdentifiedImageRepository unIdentifiedImageRepository;
	@Autowired private AuthenticationDataRepository authenticationDataRepository;
	@Autowired private PersonRepository personRepository;
	@Autowired private SuggestedPersonRepository suggestedPersonRepository;
	@Autowired private CloseMatchRepository closeMatchRepository;
	@Autowired private UnidentifiedIdDataRepository unidentifiedIdDataRepository;
	@Autowired private EventIdDataRepository eventIdDataRepository;
	@Autowired private DuplicatePersonRepository duplicatePersonRepository;
	@Autowired private NServerKafkaMatcher nServerKafkaMatcher;
	@Autowired private NServerMatcher nServerMatcher;
	@Autowired private FileDataService fileDataService;
	@Autowired private CustomerService customerService;
	@Autowired private SettingsService settingsService;
	/**
	 * Runs the native SQL in deleteOldUnIdentifiedData and getUnidentifiedEventlogStat.
	 */
	@Autowired private EntityManager entityManager;
	/**
	 * Wraps the batch of native deletes in deleteOldUnIdentifiedData so they commit or roll back
	 * together.
	 */
	@Autowired
	private TransactionTemplate transactionTemplate;


	/**
	 * Set at injection from the kafka.enable property; getMatcher reads it on every call to choose
	 * the matcher.
	 */
	@Value("${kafka.enable}")
	private boolean kafkaEnabled;

	/**
	 * Fixed false-acceptance value that getSuggestedPersons passes to the matcher, in place of the
	 * customer's ENROLLMENT_ACCURACY setting that enroll uses.
	 */
	private static final int SUGGESTION_IDENTIFICATION_FAR = 30;

	/**
	 * Removes the stored image and template of one authentication record. Both are keyed by the
	 * record's data id as a string, the same key that updateIdentificationData and the enroll
	 * methods write under.
	 */
	private void deleteAuthenticationImageDataAndTemplate(Customer customer, AuthenticationData existingAuthenticationData) {
		fileDataService.deleteFile(customer, FileDataDirectory.AUTHENTICATION_IMAGE,
				existingAuthenticationData.getDataId().toString());
		fileDataService.deleteFile(customer, FileDataDirectory.AUTHENTICATION_TEMPLATE,
				existingAuthenticationData.getDataId().toString());
	}

	/**
	 * Removes the raw file and the template file of each id data item belonging to an unidentified
	 * log; a log whose id data list is null is skipped. Database rows are not touched here.
	 */
	private void deleteUnIdentifiedImageDataAndTemplate(Customer customer, UnIdentifiedEventLog existingUnidentifiedImage) {
		if (existingUnidentifiedImage.getUnIdentifiedIdData() != null) {
			for (UnIdentifiedIdData iddata : existingUnidentifiedImage.getUnIdentifiedIdData()) {
				fileDataService.deleteFile(customer, FileDataDirectory.UNIDENTIFIED_ID_DATA, iddata.getDataId().toString());
				fileDataService.deleteFile(customer, FileDataDirectory.UNIDENTIFIED_ID_DATA_RAW, iddata.getDataId().toString());
			}
		}
	}

	/**
	 * First enrollment step: persists a new record for the person with a random 10-character
	 * system id, then writes the supplied image and template. Callers hand the result to the
	 * matcher and then pass the matcher's status to enrollPart2.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private AuthenticationData enrollPart1(Customer customer, Person person, BiometricType modality, IdentificationData identificationData) {
		AuthenticationData ad = new AuthenticationData();
		ad.setPerson(person);
		ad.setModality(modality);
		ad.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
		// Reassigned to the saved entity so the file writes below are keyed by the saved record's
		// data id.
		ad = authenticationDataRepository.save(ad);
		updateIdentificationData(customer, ad, identificationData);
		return ad;
	}

	/**
	 * Second enrollment step: turns the matcher's status into the record's final state. OK and
	 * PENDING_ENROLLMENT keep the row with the matching status; any other status removes the row,
	 * so for example DUPLICATE_FOUND leaves no record behind.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private void enrollPart2(AuthenticationData ad, AuthenticationError err) {
		if (err == AuthenticationError.OK) {
			ad.setStatus(AuthenticationDataStatus.SUCCESS_ENROLLMENT);
			authenticationDataRepository.save(ad);
		} else if (err == AuthenticationError.PENDING_ENROLLMENT) {
			ad.setStatus(AuthenticationDataStatus.PENDING_ENROLLMENT);
			authenticationDataRepository.save(ad);
		} else {
			authenticationDataRepository.delete(ad);
		}
	}

	/**
	 * Returns the Kafka-backed matcher when kafka.enable is true and the direct server matcher
	 * otherwise. Both beans are injected, so both must exist whichever one is used.
	 */
	private Matcher getMatcher() {
		if (kafkaEnabled)
			return nServerKafkaMatcher;

		return nServerMatcher;
	}


	/**
	 * Writes only the parts that are present: a null image or null template leaves any existing
	 * file under that key unchanged.
	 */
	private void updateIdentificationData(Customer customer, AuthenticationData existingAuthenticationData, IdentificationData identificationData) {
		if (identificationData.getImage() != null)
			fileDataService.saveFile(customer, FileDataDirectory.AUTHENTICATION_IMAGE,
					existingAuthenticationData.getDataId().toString(), identificationData.getImage());

		if (identificationData.getTemplate() != null)
			fileDataService.saveFile(customer, FileDataDirectory.AUTHENTICATION_TEMPLATE,
					existingAuthenticationData.getDataId().toString(), identificationData.getTemplate());
	}

	@Override
	@Transactional
	public AuthenticationResult<AuthenticationData> delete(Customer customer, AuthenticationData authenticationData) {
		// The matcher is asked first; files and the row are removed only when it reports OK, so a
		// failed matcher delete leaves everything in place and the matcher's result is returned
		// unchanged.
		AuthenticationResult<AuthenticationData> retVal = getMatcher().delete(customer, authenticationData);
		if (retVal.getStatus() == AuthenticationError.OK) {
			deleteAuthenticationImageDataAndTemplate(customer, authenticationData);
			authenticationDataRepository.delete(authenticationData);
		}
		return retVal;
	}

	/**
	 * Removes everything tied to a person in dependency order: suggestions, close matches,
	 * unidentified logs with their id data and files, then authentication data (matcher first,
	 * then files and rows), and finally the person's duplicate-group rows.
	 */
	@Override
	public AuthenticationError deleteAll(Customer customer, Person person) {
		List<SuggestedPerson> suggestedPersons = suggestedPersonRepository.findByPerson(person);
		if (suggestedPersons != null && !suggestedPersons.isEmpty()) {
			suggestedPersonRepository.deleteAll(suggestedPersons);
		}
		List<UnIdentifiedEventLog> images = unIdentifiedImageRepository.findByPerson(person);
		List<CloseMatch> closeMatches = closeMatchRepository.findByPerson(person);
		if (closeMatches != null && !closeMatches.isEmpty()) {
			closeMatchRepository.deleteAll(closeMatches);
		}
		if (images != null && !images.isEmpty()) {
			for (UnIdentifiedEventLog image : images) {
				// Each log's id data rows and files go first; the logs themselves are deleted
				// together after the loop.
				unidentifiedIdDataRepository.deleteAll(image.getUnIdentifiedIdData());
				deleteUnIdentifiedImageDataAndTemplate(customer, image);
			}
			unIdentifiedImageRepository.deleteAll(images);
		}

		List<AuthenticationData> authenticationData = authenticationDataRepository.findByPerson(person);
		if (authenticationData != null && !authenticationData.isEmpty()) {
			// When the matcher cannot delete the templates the method stops with DELETE_ERROR. The
			// suggestions, close matches and logs removed above stay removed, while authentication
			// data and duplicate groups remain.
			AuthenticationError error = getMatcher().deleteAll(customer, authenticationData);
			if (error != AuthenticationError.OK)
				return AuthenticationError.DELETE_ERROR;
			for (AuthenticationData authData : authenticationData) {
				deleteAuthenticationImageDataAndTemplate(customer, authData);
			}
			authenticationDataRepository.deleteAll(authenticationData);
		}

		Set<DuplicatePerson> duplicatePersons = duplicatePersonRepository.getAllDuplicatePersons(person);
		duplicatePersonRepository.deleteAll(duplicatePersons);
		return AuthenticationError.OK;
	}

	/**
	 * Rebuilds the person's matcher entries from stored files: all entries are removed, then each
	 * record is enrolled again with its stored image and template and duplicate checking on.
	 * Database rows are not changed; the returned view sorts each data id by its enroll status.
	 */
	@Override
	public EnrollView deleteAndReload(Customer customer, Person person) {
		List<Long> invalidData = new ArrayList<>();
		List<Long> duplicateFaces = new ArrayList<>();
		List<Long> successData = new ArrayList<>();

		LoggerUtil.log(TAG, "Reload authentication data for " +
				person.getPersonId().toString());
		List<AuthenticationData> authenticationDatas = this.getAuthenticationData(person);
		//Delete records from server
		getMatcher().deleteAll(customer, authenticationDatas);

		//Re-Enroll
		Matcher matcher = getMatcher();
		for (AuthenticationData authenticationData : authenticationDatas) {
			IdentificationData identificationData = new IdentificationData(this.getAuthenticationImage(customer, authenticationData), this.getAuthenticationTemplate(customer, authenticationData));
			AuthenticationResult<AuthenticationData> enrollResult = matcher.enroll(customer, authenticationData, identificationData, true);
			// Only DUPLICATE_FOUND and EXTRACTION_ERROR are singled out; every other status,
			// including other errors, is counted in successData.
			if (enrollResult.getStatus() == AuthenticationError.DUPLICATE_FOUND)
				duplicateFaces.add(authenticationData.getDataId());
			else if (enrollResult.getStatus() == AuthenticationError.EXTRACTION_ERROR)
				invalidData.add(authenticationData.getDataId());
			else
				successData.add(authenticationData.getDataId());
		}

		EnrollView enrollView = new EnrollView();
		enrollView.setPerson(person);
		enrollView.setDuplicateDataIds(duplicateFaces);
		enrollView.setInvalidDataIds(invalidData);
		enrollView.setSuccessDataIds(successData);

		return enrollView;
	}

	/**
	 * Keeps the customer's newest N unidentified logs and deletes the rest with their dependent
	 * rows. N comes from the UNIDENTIFIED_LOG_COUNT setting, and a non-numeric value makes
	 * Integer.parseInt throw; a negative setting means five logs per non-deleted person, so 40
	 * persons give 200.
	 */
	@Override
	@Transactional
	public void deleteOldUnIdentifiedData(Customer customer) {
		int keepCount = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.UNIDENTIFIED_LOG_COUNT));
		if (keepCount < 0)
			keepCount = (int) (personRepository.countByCustomerAndDeletedFalse(customer) * 5L);

		Specification<UnIdentifiedEventLog> specs = UnidentifiedEventLogSpecs.filter(customer);
		long logcount = unIdentifiedImageRepository.count(specs);
		LoggerUtil.log(TAG, "Unidentified log count: " + logcount);


		// Example: keepCount 100 and 150 logs. The page request below fetches the 101st newest
		// log, and that log plus the 49 older ones, 50 in all, are deleted.
		if (logcount > keepCount) {
			LoggerUtil.log(TAG, String.format("Pareparing to delete unidentified logs for Customer %d: %d ", customer.getCustomerId(), (logcount - keepCount)));

			// Page index keepCount with page size 1, sorted by eventId descending, returns the
			// single log at offset keepCount, the newest one not kept. With keepCount 0 that is
			// the newest log, so every log of the customer is deleted.
			Page<UnIdentifiedEventLog> unidentifiedLogs = unIdentifiedImageRepository.findAll(specs, PageRequest.of(keepCount, 1, Sort.by(Sort.Direction.DESC, "eventId")));
			List<UnIdentifiedEventLog> keepLogs = unidentifiedLogs.getContent();

			//Newest log beyond the kept ones; it and everything older is deleted
			if (!keepLogs.isEmpty()) {
				// An empty page skips the deletion entirely.
				UnIdentifiedEventLog lastLog = keepLogs.get(0);

				//Query to delete SuggestedPerson
				String deleteSuggestedPersons = " DELETE FROM suggested_person WHERE suggested_person_id IN ( " +
						" SELECT c.spid FROM ( " +
						" SELECT suggested_person_id AS spid FROM suggested_person sp " +
						" INNER JOIN unidentified_eventlog ue ON sp.event_id  = ue.event_id " +
						" WHERE ue.event_id <= :deleteBefore AND ue.customer_id=:customerId) c) AND suggested_person_id > 0 ";


				//Query to delete CloseMatches
				String deleteCloseMatches = " DELETE FROM closematches  WHERE close_match_id  IN (SELECT c.cmid FROM ( " +
						" SELECT close_match_id AS cmid  FROM closematches cm INNER JOIN unidentified_eventlog ue ON cm.event_id  = ue.event_id " +
						" WHERE ue.event_id <= :deleteBefore AND ue.customer_id=:customerId) c) AND close_match_id > 0 ";


				//Query to delete FileData
				String deleteFileData = " DELETE FROM filedata WHERE id IN (SELECT c.fdid FROM ( " +
						" SELECT f.id AS fdid FROM filedata f  " +
						" INNER JOIN unidentified_id_data ON f.data_id = unidentified_id_data.data_id " +
						" INNER JOIN unidentified_eventlog ON unidentified_id_data.event_id  = unidentified_eventlog.event_id " +
						" WHERE (file_data_directory  = 'UNIDENTIFIED_ID_DATA' OR file_data_directory  = 'UNIDENTIFIED_ID_DATA_RAW') " +
						" AND unidentified_eventlog.event_id <= :deleteBefore AND unidentified_eventlog.customer_id=:customerId) c) AND id > 0 ";


				//Query to delete  UnidentifiedData
				String deleteUnidentifiedIdData = " DELETE FROM unidentified_id_data WHERE data_id IN (SELECT c.did FROM (SELECT data_id AS did FROM unidentified_id_data " +
						" INNER JOIN unidentified_eventlog ON unidentified_id_data.event_id = unidentified_eventlog.event_id " +
						" WHERE  unidentified_eventlog.event_id <= :deleteBefore AND unidentified_eventlog.customer_id=:customerId) c)AND data_id> 0 ";

				//Query to delete  UnidentifiedEventLog
				String deleteUnidentifiedEventlogs = " DELETE FROM unidentified_eventlog  WHERE event_id <= :deleteBefore AND unidentified_eventlog.customer_id=:customerId";

				// The fetched log's event id is the cut-off: each query deletes rows tied to logs
				// with event_id at or below it, limited to this customer. Each inner select is
				// wrapped in the derived table c, so the subquery does not select directly from
				// the table the DELETE is modifying.
				long finalDeleteBefore = lastLog.getEventId();
				// All five statements run in one transaction from the template, in order:
				// suggested persons, close matches, file rows of the id data, id data, and the
				// event logs last, so the logs go only after the rows that reference them. An
				// exception rolls back the whole batch.
				transactionTemplate.execute(new TransactionCallbackWithoutResult() {

					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						entityManager.createNativeQuery(deleteSuggestedPersons).setParameter("deleteBefore", finalDeleteBefore).setParameter("customerId", customer.getCustomerId()).executeUpdate();
						entityManager.createNativeQuery(deleteCloseMatches).setParameter("deleteBefore", finalDeleteBefore).setParameter("customerId", customer.getCustomerId()).executeUpdate();
						// The filedata rows are matched through the id data of the affected logs
						// and limited to the two unidentified id data directory names.
						entityManager.createNativeQuery(deleteFileData).setParameter("deleteBefore", finalDeleteBefore).setParameter("customerId", customer.getCustomerId()).executeUpdate();
						entityManager.createNativeQuery(deleteUnidentifiedIdData).setParameter("deleteBefore", finalDeleteBefore).setParameter("customerId", customer.getCustomerId()).executeUpdate();
						entityManager.createNativeQuery(deleteUnidentifiedEventlogs).setParameter("deleteBefore", finalDeleteBefore).setParameter("customerId", customer.getCustomerId()).executeUpdate();
					}
				});

			}

			LoggerUtil.log(TAG, "Unidentified logs deleted!");
		}

	}

	/**
	 * Async job that removes every non-deleted person's records from one consumer instance of the
	 * matcher, leaving the database as it is. The cancel flag is checked before each person, and
	 * progress is the integer percentage of persons done, so 3 persons report 33, 66 and 100.
	 */
	@Override
	@Async
	public void deleteRecordsOnServer(Customer customer, ConsumerInstance consumerInstance, CustomerJob customerJob) {
		int count = 0;
		Matcher matcher = getMatcher();
		List<Person> persons = personRepository.findByCustomerAndDeleted(customer, false);
		boolean isCancelled = false;
		String jobId = customerJob.getJobId();
		long startTime = System.currentTimeMillis();

		for (Person person : persons) {
			if (customerService.isCustomerJobCanceled(customer, jobId)) {
				LoggerUtil.log(TAG, "Customer job canceled");
				isCancelled = true;
				break;
			}
			LoggerUtil.log(TAG, "JOB:" + jobId + "  Initializing person: " + person.getPersonId());
			List<AuthenticationData> authenticationDatas = this.getAuthenticationData(person);
			matcher.deleteAllForInstance(customer, person, authenticationDatas, consumerInstance);
			count++;
			// The division only runs inside the loop, so an empty person list never divides by
			// zero.
			LoggerUtil.log(TAG, "JOB:" + jobId + "  Progress: " + (count * 100) / persons.size() + "%");
			customerService.setCustomerJobProgress(customer, jobId, (count * 100) / persons.size());
		}

		LoggerUtil.log(TAG, "Time for Delete on server: " + (System.currentTimeMillis() - startTime) / 1000);

		// A cancelled job keeps its last progress value and is marked CANCELLED; otherwise
		// progress is set to 100 and the status to COMPLETED with the person count.
		if (!isCancelled) {
			customerService.setCustomerJobProgress(customer, jobId, 100);
			customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.COMPLETED,
					new Date(), "person count : " + persons.size());
			LoggerUtil.log(TAG, "JOB:" + jobId + "  Completed!");
		} else {
			customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.CANCELLED,
					new Date(), "Cancelled by the customer");
		}
		LoggerUtil.log(TAG, "JOB:" + jobId + "  Completed!");
	}

	/**
	 * Soft delete: only sets the deleted flag. Returns the saved log, or null when the customer
	 * has no log with that event id.
	 */
	@Override
	public UnIdentifiedEventLog deleteUnIdentifiedImage(Customer customer, long dataId) {
		UnIdentifiedEventLog image = unIdentifiedImageRepository.findByCustomerAndEventId(customer, dataId);
		if (image != null) {
			image.setDeleted(true);
			image = unIdentifiedImageRepository.save(image);
			return image;
		}
		return null;
	}

	/**
	 * Enrolls a new sample after a duplicate search across the whole customer (no group, no result
	 * limit) at the customer's ENROLLMENT_ACCURACY threshold. Returns EXTRACTION_ERROR when the
	 * search yields null, DUPLICATE_FOUND with the match details when other persons match and
	 * duplicateCheck is set, and otherwise the matcher's enroll result.
	 */
	@Override
	public AuthenticationResult<AuthenticationData> enroll(Customer customer, IdentificationData data, BiometricType type, Person person, boolean duplicateCheck) {
		LoggerUtil.log(TAG, "Enrolling for Person: " + person.getPersonId());
		Matcher matcher = getMatcher();
		int threshold = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_ACCURACY));
		LoggerUtil.log(TAG, "Threshold" + threshold);
		Map<Person, MatchingDetail> matchingPersons = matcher.getCloseMatchingPersons(data, type, customer, null, threshold, Integer.MAX_VALUE);

		if (matchingPersons == null) {
			return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
		}

		LoggerUtil.log(TAG, "Close matches" + matchingPersons.size());
		// The person's own earlier samples can match the new one; removing the entry keyed by this
		// person keeps them from counting as their own duplicate.
		boolean removeStatus = matchingPersons.remove(person) != null;
		LoggerUtil.log(TAG, "Same user in close match list: " + removeStatus);
		if (!matchingPersons.isEmpty() && duplicateCheck) {
			LoggerUtil.logWarn(TAG, "Duplicates found and Duplicate check is enabled!");
			return new AuthenticationResult<>(AuthenticationError.DUPLICATE_FOUND, null, matchingPersons.values());
		}
		// When duplicateCheck is false, the sample is enrolled even though other persons matched.
		// The matcher's own duplicate check is turned off because the search above has already
		// run.
		AuthenticationData ad = enrollPart1(customer, person, type, data);
		AuthenticationResult<AuthenticationData> ar = matcher.enroll(customer, ad, data, false);
		// When the caller supplied only an image, the template the matcher extracted is stored
		// under the new data id.
		if (data.getTemplate() == null && ar.getStatus() == AuthenticationError.OK && ar.getData().getTemplateData() != null) {
			fileDataService.saveFile(customer, FileDataDirectory.AUTHENTICATION_TEMPLATE, ad.getDataId().toString(), ar.getData().getTemplateData());
		}
		// enrollPart2 deletes the row unless the status is OK or PENDING_ENROLLMENT.
		enrollPart2(ad, ar.getStatus());
		// Duplicate groups are recorded from the search above whatever the enroll status was. Each
		// matching person who shares no group code with this person gets two rows linked by one
		// new random UUID, so two matching persons produce two separate pair groups.
		if (!matchingPersons.isEmpty()) {
			List<DuplicatePerson> duplicatePeople = new ArrayList<>();
			for (Person p : matchingPersons.keySet()) {
				String code = duplicatePersonRepository.getGroup(person, p);
				if (code == null) {
					String groupCode = UUID.randomUUID().toString();
					DuplicatePerson originalPerson = new DuplicatePerson();
					originalPerson.setPerson(person);
					originalPerson.setCustomer(customer);
					originalPerson.setDuplicateGroupCode(groupCode);
					duplicatePeople.add(originalPerson);

					DuplicatePerson duplicatePerson = new DuplicatePerson();
					duplicatePerson.setPerson(p);
					duplicatePerson.setCustomer(customer);
					duplicatePerson.setDuplicateGroupCode(groupCode);
					duplicatePeople.add(duplicatePerson);
				}
			}
			duplicatePersonRepository.saveAll(duplicatePeople);
		}
		return ar;
	}

	/**
	 * Enrolls a stored unidentified capture for a person: the raw file becomes the image and the
	 * template file the template, under the biometric type derived from the id data subtype. An
	 * unsupported subtype returns BIOMETRIC_TYPE_NOT_SUPPORTED before anything is saved, and
	 * duplicate checking is left to the matcher.
	 */
	@Override
	public AuthenticationResult<AuthenticationData> enrollFromUnIdentifiedIdData(Customer customer, Person person, UnIdentifiedIdData unIdentifiedIdData, boolean duplicateCheck) {
		if (IdDataSubType.getBiometricType(unIdentifiedIdData.getIdDataSubType()) == null) {
			return new AuthenticationResult<>(AuthenticationError.BIOMETRIC_TYPE_NOT_SUPPORTED, null, null);
		}

		IdentificationData idData = new IdentificationData(getUnIdentifiedIdRawData(customer, unIdentifiedIdData), getUnIdentifiedIdTemplateData(customer, unIdentifiedIdData));
		AuthenticationData ad = enrollPart1(customer, person, IdDataSubType.getBiometricType(unIdentifiedIdData.getIdDataSubType()), idData);
		AuthenticationResult<AuthenticationData> ar = getMatcher().enroll(customer, ad, idData, duplicateCheck);
		// The test reads the entity's template field, not the bytes loaded from the file store, so
		// an extracted template is saved whenever that field is null.
		if (unIdentifiedIdData.getTemplateData() == null && ar.getStatus() == AuthenticationError.OK && ar.getData().getTemplateData() != null) {
			fileDataService.saveFile(customer, FileDataDirectory.AUTHENTICATION_TEMPLATE, ad.getDataId().toString(), ar.getData().getTemplateData());
		}
		enrollPart2(ad, ar.getStatus());
		return ar;
	}

	/**
	 * Re-extracts each of the person's records from its stored image alone (the template is passed
	 * as null) and enrolls it through the matcher's duplicate check, passing the person's known
	 * duplicate group along. Statuses are set on the entities and written in one saveAll at the
	 * end.
	 */
	private EnrollView extractAndEnroll(Customer customer, Person person, long faceQuality, long faceConfidence) {
		Matcher matcher = getMatcher();
		List<Long> invalidData = new ArrayList<>();
		List<Long> duplicateFaces = new ArrayList<>();
		List<Long> successData = new ArrayList<>();
		List<Long> pendingData = new ArrayList<>();
		AuthenticationResult<AuthenticationData> enrollResult;

		List<AuthenticationData> authenticationDatas = this.getAuthenticationData(person);
		Set<Person> duplicatePersons = duplicatePersonRepository.getDuplicatePersons(person);

		for (AuthenticationData authenticationData : authenticationDatas) {
			byte[] image = this.getAuthenticationImage(customer, authenticationData);
			// A record without a stored image is counted invalid and keeps its previous status.
			if (image == null) {
				LoggerUtil.log(TAG, "Image not available" + authenticationData.getDataId());
				invalidData.add(authenticationData.getDataId());
			} else {
				IdentificationData identificationData = new IdentificationData(image, null);
				enrollResult = matcher.extractDuplicateCheckEnroll(customer, authenticationData, identificationData, faceQuality, faceConfidence, duplicatePersons);
				if (enrollResult.getStatus() == AuthenticationError.OK) {
					if (enrollResult.getData().getTemplateData() != null) {
						fileDataService.saveFile(customer, FileDataDirectory.AUTHENTICATION_TEMPLATE, authenticationData.getDataId().toString(), enrollResult.getData().getTemplateData());
					}
					successData.add(authenticationData.getDataId());
					authenticationData.setStatus(AuthenticationDataStatus.SUCCESS_ENROLLMENT);
				} else if (enrollResult.getStatus() == AuthenticationError.PENDING_ENROLLMENT) {
					pendingData.add(authenticationData.getDataId());
				} else if (enrollResult.getStatus() == AuthenticationError.DUPLICATE_FOUND) {
					duplicateFaces.add(authenticationData.getDataId());
					authenticationData.setStatus(AuthenticationDataStatus.FAILED_ENROLLMENT);
				} else {
					invalidData.add(authenticationData.getDataId());
					authenticationData.setStatus(AuthenticationDataStatus.FAILED_ENROLLMENT);
					LoggerUtil.log(TAG, "Failed to enroll: " +
							"  Authentication data Id: " + authenticationData.getDataId() + " " + enrollResult.getStatus());
				}
			}
		}
		// Saves every record of the person, including those whose status did not change.
		authenticationDataRepository.saveAll(authenticationDatas);
		EnrollView enrollView = new EnrollView();
		enrollView.setPerson(person);
		enrollView.setDuplicateDataIds(duplicateFaces);
		enrollView.setInvalidDataIds(invalidData);
		enrollView.setSuccessDataIds(successData);
		enrollView.setPendingDataIds(pendingData);

		return enrollView;
	}

	/**
	 * Enrolls data the caller already holds against an existing record; no file is written and the
	 * matcher performs the duplicate check. enrollPart2 then sets the status or deletes the row.
	 */
	@Override
	public AuthenticationResult<AuthenticationData> enrollWithoutSavingFileData(Customer customer, AuthenticationData authenticationData, IdentificationData identificationData, Person person) {
		AuthenticationResult<AuthenticationData> ar = getMatcher().enroll(customer, authenticationData, identificationData, true);
		enrollPart2(authenticationData, ar.getStatus());
		return ar;
	}


	@Override
	public AuthenticationData getAuthenticationData(Customer customer, long dataId) {
		return authenticationDataRepository.findByCustomer(customer, dataId);
	}

	@Override
	public AuthenticationData getAuthenticationData(Customer customer, String systemId) {
		return authenticationDataRepository.findByCustomerAndSystemId(customer, systemId);
	}

	@Override
	public List<AuthenticationData> getAuthenticationData(Person person) {
		return authenticationDataRepository.findByPerson(person);
	}

	/**
	 * A null modality returns all of the person's records.
	 */
	@Override
	public List<AuthenticationData> getAuthenticationData(Person person, BiometricType modality) {
		if (modality == null)
			return getAuthenticationData(person);
		return authenticationDataRepository.findByPersonAndModality(person, modality);
	}

	/**
	 * Spring pages are zero-based and PageData is given the number plus one, so PageRequest page 0
	 * becomes page 1.
	 */
	@Override
	public PageData<PersonEnrollmentView> getAuthenticationDataStatistics(Customer customer, PageRequest pageRequest) {
		Page<PersonEnrollmentView> page = authenticationDataRepository.getAuthenticationDataStatistics(customer, pageRequest);
		return new PageData<>(page.getContent(), pageRequest.getPageNumber()
				+ 1, pageRequest.getPageSize(), page.getTotalPages());
	}

	@Override
	public int getAuthenticationDataCount(Person person) {
		return authenticationDataRepository.countByPerson(person);
	}

	/**
	 * Reads the file written under the record's data id in the authentication image directory.
	 */
	@Override
	public byte[] getAuthenticationImage(Customer customer, AuthenticationData existingAuthenticationData) {
		return fileDataService.getFile(customer, FileDataDirectory.AUTHENTICATION_IMAGE, existingAuthenticationData.getDataId().toString());
	}

	@Override
	public byte[] getAuthenticationTemplate(Customer customer, AuthenticationData existingAuthenticationData) {
		return fileDataService.getFile(customer, FileDataDirectory.AUTHENTICATION_TEMPLATE, existingAuthenticationData.getDataId().toString());
	}

	/**
	 * Returns up to maxResults candidates found at the fixed suggestion FAR and drops the match
	 * details. A failed search gives an empty list, so the result is never null.
	 */
	@Override
	public List<Person> getSuggestedPersons(Customer customer, UserGroup group, IdentificationData identificationData, BiometricType type, int maxResults) {
		Map<Person, MatchingDetail> matchingPersons = getMatcher().getCloseMatchingPersons(identificationData, type, customer, group,
				SUGGESTION_IDENTIFICATION_FAR, maxResults);
		if (matchingPersons == null)
			return new ArrayList<>();
		return new ArrayList<>(matchingPersons.keySet());
	}

	@Override
	public long getUnIdentifiedEventsCount(Customer customer, Date fromDate, Date toDate) {
		return unIdentifiedImageRepository.countByCustomerAndCreatedAtBetween(customer, fromDate, toDate);
	}

	/**
	 * An empty Optional becomes null.
	 */
	@Override
	public UnIdentifiedIdData getUnIdentifiedIdData(long id) {
		return unidentifiedIdDataRepository.findById(id).orElse(null);
	}

	/**
	 * Raw data and template are kept under the id data's id in two separate directories;
	 * updateUnidentifiedEventlogDataAsync writes both.
	 */
	@Override
	public byte[] getUnIdentifiedIdRawData(Customer customer, UnIdentifiedIdData existingUnidentifiedIdData) {
		return fileDataService.getFile(customer, FileDataDirectory.UNIDENTIFIED_ID_DATA_RAW,
				existingUnidentifiedIdData.getDataId().toString());
	}

	@Override
	public byte[] getUnIdentifiedIdTemplateData(Customer customer, UnIdentifiedIdData existingUnidentifiedIdData) {
		return fileDataService.getFile(customer, FileDataDirectory.UNIDENTIFIED_ID_DATA,
				existingUnidentifiedIdData.getDataId().toString());
	}

	@Override
	public UnIdentifiedEventLog getUnIdentifiedImage(Customer customer, long dataId) {
		return unIdentifiedImageRepository.findByCustomerAndEventId(customer, dataId);
	}

	@Override
	public PageData<UnIdentifiedEventLog> getUnidentifiedImages(Customer customer, Date from, Date to, UnIdentifiedEventLog.ErrorEventType errorEventType,
																Person person, Person suggestedPerson, UserGroup usergroup, IdDataSubType idDataSubType,
																PageRequest pageRequest) {
		Page<UnIdentifiedEventLog> page = unIdentifiedImageRepository.findAll(UnidentifiedEventLogSpecs.filter(
				customer, from, to, errorEventType, person, suggestedPerson, usergroup, false, idDataSubType), pageRequest);
		return new PageData<>(page.getContent(), pageRequest.getPageNumber() + 1,
				pageRequest.getPageSize(), page.getTotalPages());
	}

	/**
	 * The secret modality is checked against stored person passwords; every other type goes to the
	 * matcher with the caller's group and FAR.
	 */
	@Override
	public AuthenticationResult<Person> identify(Customer customer, IdentificationData data, BiometricType type, UserGroup group,
												 int identificationFar) {

		if (type == BiometricType.secret) {
			if (data.getTemplate() == null)
				return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null, null);

			// The template bytes carry the secret as UTF-8 text, which is encoded with
			// CryptoUtil.encodePassword and compared with stored passwords of non-deleted persons.
			// Exactly one match gives OK, more than one MULTIPLE_MATCHES_FOUND and none
			// NO_MATCHING.
			String password = new String(data.getTemplate(), StandardCharsets.UTF_8);
			String encodedPassword = CryptoUtil.encodePassword(password);
			List<Person> persons = personRepository.findByCustomerAndPasswordAndIsDeleted(customer, encodedPassword, false);

			if (persons != null && !persons.isEmpty()) {
				if (persons.size() > 1)
					return new AuthenticationResult<>(AuthenticationError.MULTIPLE_MATCHES_FOUND, null);
				else
					return new AuthenticationResult<>(AuthenticationError.OK, persons.get(0));
			} else
				return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
		} else
			return getMatcher().identify(data, type, group, customer, identificationFar);
	}

	@Override
	public AuthenticationResult<List<IdentifiedPersonView>> identifyGroup(Customer customer, UserGroup userGroup, IdentificationData data) {
		return getMatcher().identifyGroup(data, customer, userGroup);
	}

	@Override
	public AuthenticationResult<PersonIdentifyView> identifyWithCloseMatch(Customer customer, UserGroup userGroup,
																		   IdentificationData data) {
		return getMatcher().identifyWithClosematch(data, customer, userGroup);
	}

	/**
	 * Async job that, for every non-deleted person, removes their group entries from the matcher
	 * and re-extracts and enrolls from stored images through extractAndEnroll, logging the outcome
	 * lists. With deleteFailed set, records counted invalid (no image, or any status other than
	 * OK, pending or duplicate) are deleted with their files. Cancellation and progress work as in
	 * deleteRecordsOnServer.
	 */
	@Override
	@Async
	public void deleteExtractAndEnroll(Customer customer, CustomerJob customerJob, long faceQuality, long faceConfidence, boolean deleteFailed) {
		String jobId = customerJob.getJobId();
		boolean isCancelled = false;
		int count = 0;
		Matcher matcher = getMatcher();
		List<Person> persons = personRepository.findByCustomerAndDeleted(customer, false);
		long startTime = System.currentTimeMillis();
		int authDataCount = 0;

		for (Person person : persons) {
			if (customerService.isCustomerJobCanceled(customer, jobId)) {
				LoggerUtil.log(TAG, "Customer job canceled");
				isCancelled = true;
				break;
			}

			LoggerUtil.log(TAG, "JOB:" + jobId + "  Initializing person: " + person.getPersonId());
			List<AuthenticationData> authenticationDatas = this.getAuthenticationData(person);
			authDataCount += authenticationDatas.size();
			LoggerUtil.log(TAG, "Deleting records on server");
			matcher.deleteAllForGroup(customer, person, authenticationDatas);
			EnrollView enrollView = this.extractAndEnroll(customer, person, faceQuality, faceConfidence);
			count++;

			StringBuilder sb = new StringBuilder();

			if (enrollView.getInvalidDataIds() != null && !enrollView.getInvalidDataIds().isEmpty()) {
				sb.append("Invalid Data: ");
				for (Long id : enrollView.getInvalidDataIds())
					sb.append(id).append(" ,");
				LoggerUtil.log(TAG, "JOB:" + jobId + " " + sb);
			}

			sb = new StringBuilder();

			if (enrollView.getDuplicateDataIds() != null && !enrollView.getDuplicateDataIds().isEmpty()) {
				sb.append("Duplicate Data: ");
				for (Long id : enrollView.getDuplicateDataIds())
					sb.append(id).append(" ,");
				LoggerUtil.log(TAG, "JOB:" + jobId + " " + sb);
			}

			sb = new StringBuilder();

			if (enrollView.getPendingDataIds() != null && !enrollView.getPendingDataIds().isEmpty()) {
				sb.append("Pending Data: ");
				for (Long id : enrollView.getPendingDataIds())
					sb.append(id).append(" ,");
				LoggerUtil.log(TAG, "JOB:" + jobId + " " + sb);
			}

			sb = new StringBuilder();
			if (enrollView.getSuccessDataIds() != null && !enrollView.getSuccessDataIds().isEmpty()) {
				sb.append("Success Data: ");
				for (Long id : enrollView.getSuccessDataIds())
					sb.append(id).append(" ,");
				LoggerUtil.log(TAG, "JOB:" + jobId + " " + sb);
			}

			// The view holds only ids, so each record is looked up again within the customer; an
			// id no longer found is skipped.
			if (deleteFailed && enrollView.getInvalidDataIds() != null && !enrollView.getInvalidDataIds().isEmpty()) {
				for (Long invalidDataId : enrollView.getInvalidDataIds()) {
					AuthenticationData authData = getAuthenticationData(customer, invalidDataId);
					if (authData != null) {
						deleteAuthenticationImageDataAndTemplate(customer, authData);
						authenticationDataRepository.delete(authData);
					}
				}
			}
			LoggerUtil.log(TAG, "JOB:" + jobId + "  Progress: " + (count * 100) / persons.size() + "%");
			customerService.setCustomerJobProgress(customer, jobId, (count * 100) / persons.size());
		}

		LoggerUtil.log(TAG, "Number of records: " + authDataCount);
		LoggerUtil.log(TAG, "Time for Re-extraction and Enroll: " + (System.currentTimeMillis() - startTime) / 1000);

		if (!isCancelled) {
			customerService.setCustomerJobProgress(customer, jobId, 100);
			customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.COMPLETED,
					new Date(), "person count : " + persons.size());
			LoggerUtil.log(TAG, "JOB:" + jobId + "  Completed!");
		} else {
			customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.CANCELLED,
					new Date(), "Cancelled by the customer");
		}
	}

	@Override
	public void markUnidentifiedIdDataAsEnrolled(UnIdentifiedIdData unidentifiedIdData) {
		unidentifiedIdData.setEnrolled(true);
		unidentifiedIdDataRepository.save(unidentifiedIdData);
	}

	/**
	 * Converts matcher results into CloseMatch rows for an unidentified log. Each detail is
	 * resolved by employee code to a non-deleted person of the log's customer, and codes with no
	 * such person are dropped. Returns the saved rows, or an empty list when none resolved.
	 */
	@Override
	public Collection<CloseMatch> saveCloseMatchPersons(Collection<MatchingDetail> closeMatches, UnIdentifiedEventLog unidentifiedImage) {
		Customer customer = unidentifiedImage.getCustomer();
		List<CloseMatch> closeMatchList = new ArrayList<>();
		for (MatchingDetail closeMatch : closeMatches) {
			CloseMatch closeMatchDetail = new CloseMatch();
			Person person = personRepository.findByEmployeeCodeAndCustomerAndDeleted(closeMatch.getEmployeeCode(), customer, false);
			if (person != null) {
				closeMatchDetail.setPerson(person);
				closeMatchDetail.setScore(closeMatch.getScore());
				closeMatchDetail.setThreshold(closeMatch.getThreshold());
				closeMatchDetail.setUnIdentifiedEventlog(unidentifiedImage);
				closeMatchList.add(closeMatchDetail);
			}
		}
		if (!closeMatchList.isEmpty()) {
			closeMatchList = closeMatchRepository.saveAll(closeMatchList);
		}

		return closeMatchList;
	}

	/**
	 * Records a blacklist hit as an unidentified log for the blacklisted person, using the
	 * device's assigned group. Latitude is kept only within -90 to 90 inclusive and longitude from
	 * -180 up to but not including 180, so a longitude of 180 is left unset.
	 */
	@Override
	public UnIdentifiedEventLog saveBlacklist(Customer customer, Person blacklistedPerson,
											  Device device, AttendanceEventData attendanceEventData) {
		UnIdentifiedEventLog unIdentifiedImage = new UnIdentifiedEventLog();

		unIdentifiedImage.setCustomer(customer);
		unIdentifiedImage.setErrorEventType(UnIdentifiedEventLog.ErrorEventType.BLACKLIST);
		unIdentifiedImage.setPerson(blacklistedPerson);
		unIdentifiedImage.setUserGroup(device.getAssignedGroup()); //user group of the device
		unIdentifiedImage.setDevice(device);
		unIdentifiedImage.setServerTime(attendanceEventData.getEventTime());
		unIdentifiedImage.setTimeZone(attendanceEventData.getEventTimeZone());
		// Local time is derived from the event time and its zone through DateUtil.addTime.
		unIdentifiedImage.setTimeLocal(DateUtil.addTime(attendanceEventData.getEventTime(), attendanceEventData.getEventTimeZone()));

		if (attendanceEventData.getLat() >= -90 && attendanceEventData.getLat() <= 90)
			unIdentifiedImage.setLatitude(String.valueOf(attendanceEventData.getLat()));

		if (attendanceEventData.getLon() >= -180 && attendanceEventData.getLon() < 180)
			unIdentifiedImage.setLongitude(String.valueOf(attendanceEventData.getLon()));

		unIdentifiedImage.setAddress(attendanceEventData.getAddress());

		unIdentifiedImage = unIdentifiedImageRepository.save(unIdentifiedImage);

		return unIdentifiedImage;
	}

	/**
	 * Same as saveBlacklist, but with the caller's error type and the device's assigned user as
	 * the person.
	 */
	@Override
	public UnIdentifiedEventLog saveUnIdentified(Customer customer, UnIdentifiedEventLog.ErrorEventType errorEventType,
												 Device device, AttendanceEventData attendanceEventData) {
		UnIdentifiedEventLog unIdentifiedImage = new UnIdentifiedEventLog();

		unIdentifiedImage.setCustomer(customer);
		unIdentifiedImage.setErrorEventType(errorEventType);
		unIdentifiedImage.setPerson(device.getAssignedUser());
		unIdentifiedImage.setUserGroup(device.getAssignedGroup()); //user group of the device
		unIdentifiedImage.setDevice(device);
		unIdentifiedImage.setServerTime(attendanceEventData.getEventTime());
		unIdentifiedImage.setTimeZone(attendanceEventData.getEventTimeZone());
		unIdentifiedImage.setTimeLocal(DateUtil.addTime(attendanceEventData.getEventTime(), attendanceEventData.getEventTimeZone()));

		if (attendanceEventData.getLat() >= -90 && attendanceEventData.getLat() <= 90)
			unIdentifiedImage.setLatitude(String.valueOf(attendanceEventData.getLat()));

		if (attendanceEventData.getLon() >= -180 && attendanceEventData.getLon() < 180)
			unIdentifiedImage.setLongitude(String.valueOf(attendanceEventData.getLon()));

		unIdentifiedImage.setAddress(attendanceEventData.getAddress());

		unIdentifiedImage = unIdentifiedImageRepository.save(unIdentifiedImage);

		return unIdentifiedImage;
	}

	/**
	 * Like the previous overload, plus a false-match flag and close-match rows. A non-null person
	 * takes the place of the device's assigned user.
	 */
	@Override
	public UnIdentifiedEventLog saveUnIdentified(Customer customer, UnIdentifiedEventLog.ErrorEventType errorEventType,
												 Device device, AttendanceEventData attendanceEventData, Person person, MatchingDetail[] matchingDetails) {
		UnIdentifiedEventLog unIdentifiedImage = new UnIdentifiedEventLog();

		unIdentifiedImage.setCustomer(customer);
		unIdentifiedImage.setErrorEventType(errorEventType);
		unIdentifiedImage.setPerson(person == null ? device.getAssignedUser() : person);
		unIdentifiedImage.setUserGroup(device.getAssignedGroup()); //user group of the device
		unIdentifiedImage.setDevice(device);
		unIdentifiedImage.setServerTime(attendanceEventData.getEventTime());
		unIdentifiedImage.setTimeZone(attendanceEventData.getEventTimeZone());
		unIdentifiedImage.setTimeLocal(DateUtil.addTime(attendanceEventData.getEventTime(), attendanceEventData.getEventTimeZone()));

		if (attendanceEventData.getLat() >= -90 && attendanceEventData.getLat() <= 90)
			unIdentifiedImage.setLatitude(String.valueOf(attendanceEventData.getLat()));

		if (attendanceEventData.getLon() >= -180 && attendanceEventData.getLon() < 180)
			unIdentifiedImage.setLongitude(String.valueOf(attendanceEventData.getLon()));

		unIdentifiedImage.setAddress(attendanceEventData.getAddress());

		// falseMatch cases: one match and no person gives true; a person whose employee code
		// appears in none of the matches gives true, for example person E1 with matches E2 and E3;
		// several matches with no person, or no matches at all, give false.
		boolean falseMatch = false;
		if (matchingDetails != null && matchingDetails.length > 0) {
			if (matchingDetails.length == 1 && person == null)
				falseMatch = true;
			else if (person != null) {
				boolean hasEmployeeCode = false;
				for (MatchingDetail match : matchingDetails) {
					if (person.getEmployeeCode().equals(match.getEmployeeCode())) {
						hasEmployeeCode = true;
						break;
					}
				}
				falseMatch = !hasEmployeeCode;
			}
		}
		unIdentifiedImage.setFalseMatch(falseMatch);

		// The log is saved before the close matches so that each CloseMatch refers to the
		// persisted log.
		unIdentifiedImage = unIdentifiedImageRepository.save(unIdentifiedImage);

		if (matchingDetails != null && matchingDetails.length > 0)
			this.saveCloseMatchPersons(Arrays.asList(matchingDetails), unIdentifiedImage);

		return unIdentifiedImage;
	}

	/**
	 * Variant taking time and location as separate values. The address is stored only when
	 * non-empty, and no close matches are saved.
	 */
	@Override
	public UnIdentifiedEventLog saveUnIdentified(Customer customer, UnIdentifiedEventLog.ErrorEventType errorEventType,
												 IdentificationData identificationData, Device device, Date time, int timeZone, double lat, double lon,
												 String address) {
		UnIdentifiedEventLog unIdentifiedImage = new UnIdentifiedEventLog();

		unIdentifiedImage.setCustomer(customer);
		unIdentifiedImage.setErrorEventType(errorEventType);
		unIdentifiedImage.setPerson(device.getAssignedUser());
		unIdentifiedImage.setUserGroup(device.getAssignedGroup()); //user group of the device
		unIdentifiedImage.setDevice(device);
		unIdentifiedImage.setServerTime(time);
		unIdentifiedImage.setTimeZone(timeZone);
		unIdentifiedImage.setTimeLocal(DateUtil.addTime(time, timeZone));

		if (lat >= -90 && lat <= 90)
			unIdentifiedImage.setLatitude(String.valueOf(lat));

		if (lon >= -180 && lon < 180)
			unIdentifiedImage.setLongitude(String.valueOf(lon));

		if (address != null && address.length() > 0)
			unIdentifiedImage.setAddress(address);

		unIdentifiedImage = unIdentifiedImageRepository.save(unIdentifiedImage);

		return unIdentifiedImage;
	}

	/**
	 * Runs the matcher's self-test with the bundled classpath image test/test_image.jpg and
	 * attaches the matcher's average call time. Returns null when the image cannot be read.
	 */
	@Override
	public BiometricServerView testBiometricServer(Integer groupId) {
		ClassPathResource classPathResource = new ClassPathResource("test/test_image.jpg");
		try {
			byte[] testImage = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());
			Matcher matcher = getMatcher();
			BiometricServerView view = matcher.testBiometricServer(testImage, groupId);
			view.setAverageTime(matcher.getAverageCallTime());
			return view;
		} catch (IOException e) {
			LoggerUtil.logError(TAG, "Failed to test biometmric server", e);
		}
		return null;
	}


	/**
	 * Runs one matcher operation against the bundled test image. IDENTIFY, ENROLL and DELETE are
	 * dispatched; any other operation gives an "Invalid operation" result, and any exception
	 * becomes a failed result carrying the exception text, so failures come back as result objects
	 * rather than thrown exceptions.
	 */
	@Override
	public MatchingServerTestResults testBiometricServer(NBiometricOperation operation, int groupId) {
		ClassPathResource classPathResource = new ClassPathResource("test/test_image.jpg");
		try {
			byte[] testImage = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());
			Matcher matcher = getMatcher();
			if (matcher == null)
				return new MatchingServerTestResults(false, 0, "Matcher not available: Null matcher", null);
			switch (operation) {
				case IDENTIFY:
					return matcher.testIdentify(testImage, groupId);
				case ENROLL:
					return matcher.testEnroll(testImage, groupId);
				case DELETE:
					return matcher.testDelete(groupId);
			}
			return new MatchingServerTestResults(false, 0, "Invalid operation", null);
		} catch (Exception e) {
			return new MatchingServerTestResults(false, 0, "Failed to perform operation", e.toString());
		}
	}

	/**
	 * Exercises the file store with a test customer (id -10) and data id "-1" in the
	 * authentication image directory. UPLOAD returns saveFile's result, DOWNLOAD succeeds on
	 * non-empty bytes, DELETE reports success once the call returns, and an unrecognised operation
	 * yields false.
	 */
	@Override
	public Boolean testS3Operations(String s3_operation) {
		Customer testCustomer = new Customer();
		testCustomer.setCustomerId(TEST_CUSTOMER_ID);

		Boolean success = false;

		ClassPathResource classPathResource = new ClassPathResource("test/test_image.jpg");
		// A null operation throws inside this try and is caught here, so the method returns false.
		try {
			byte[] testImage = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());

			if (s3_operation.equalsIgnoreCase("UPLOAD")) {
				success = fileDataService.saveFile(testCustomer, FileDataDirectory.AUTHENTICATION_IMAGE, TEST_AUTHENTICATION_DATA_ID, testImage);
			} else if (s3_operation.equalsIgnoreCase("DOWNLOAD")) {
				byte[] downloadedImage = fileDataService.getFile(testCustomer, FileDataDirectory.AUTHENTICATION_IMAGE, TEST_AUTHENTICATION_DATA_ID);

				if (downloadedImage != null && downloadedImage.length > 0) {
					success = true;
				}

			} else if (s3_operation.equalsIgnoreCase("DELETE")) {
				fileDataService.deleteFile(testCustomer, FileDataDirectory.AUTHENTICATION_IMAGE, TEST_AUTHENTICATION_DATA_ID);
				success = true;
			}

		} catch (Exception e) {
			LoggerUtil.logError(TAG, "Failed to get byte array from test image", e);
		}

		return success;
	}

	/**
	 * Stores the MD5 of the secret on the person's first secret-modality record, creating one with
	 * a new random system id when none exists. Returns OK with the saved record.
	 */
	@Override
	public AuthenticationResult<AuthenticationData> updateSecret(String secret, Person person) {
		List<AuthenticationData> authDatas = authenticationDataRepository.findByPersonAndModality(person, BiometricType.secret);
		AuthenticationData authData = (authDatas == null || authDatas.isEmpty()) ? null : authDatas.get(0);
		if (authData == null) {
			authData = new AuthenticationData();
			authData.setPerson(person);
			authData.setModality(BiometricType.secret);
			authData.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
		}

		authData.setStrData(CryptoUtil.getMD5(secret));
		authData = authenticationDataRepository.save(authData);

		return new AuthenticationResult<>(AuthenticationError.OK, authData);
	}

	/**
	 * Detaches the group from the customer's non-deleted logs by setting their group to null;
	 * saveAll runs even when the list is empty.
	 */
	@Override
	public void updateUnidentifiedForUserGroup(Customer customer, UserGroup group) {
		List<UnIdentifiedEventLog> unIdentifiedImages = unIdentifiedImageRepository.findByCustomerAndDeletedAndUserGroup(customer, false, group);
		if (!unIdentifiedImages.isEmpty()) {
			for (UnIdentifiedEventLog unIdentifiedImage : unIdentifiedImages) {
				unIdentifiedImage.setUserGroup(null);
			}
		}
		unIdentifiedImageRepository.saveAll(unIdentifiedImages);
	}

	@Override
	public UnIdentifiedIdData updateUnidentifiedIdData(UnIdentifiedEventLog unIdentifiedImage, UnIdentifiedIdData unidentifiedIdData) {
		unidentifiedIdData.setUnIdentifiedEventlog(unIdentifiedImage);
		unidentifiedIdData = unidentifiedIdDataRepository.save(unidentifiedIdData);
		return unidentifiedIdData;
	}

	/**
	 * Async write of an unidentified capture's files, keyed by the id data's id. Raw data over
	 * 1,000,000 bytes is only logged as a warning and is still saved, and null parts are skipped.
	 */
	@Override
	@Async
	public void updateUnidentifiedEventlogDataAsync(Customer customer, Long unidentifiedEventIdDataId, byte[] rawData, byte[] templateData) {
		if (rawData != null) {
			if (rawData.length > 1000000)
				LoggerUtil.logWarn(TAG, "Large UnidentifiedEventIDData Image: " + rawData.length);
			fileDataService.saveFile(customer, FileDataDirectory.UNIDENTIFIED_ID_DATA_RAW, unidentifiedEventIdDataId.toString(), rawData);
		}

		if (templateData != null)
			fileDataService.saveFile(customer, FileDataDirectory.UNIDENTIFIED_ID_DATA, unidentifiedEventIdDataId.toString(), templateData);
	}

	@Override
	public AuthenticationResult<Person> verify(Customer customer, IdentificationData data, BiometricType type, Person person) {
		return getMatcher().verify(customer, data, type, person);
	}

	@Override
	public List<UnIdentifiedEventLog> getUnidentifiedEventLogs(Customer customer, Date start, Date end, boolean isDeleted) {
		return unIdentifiedImageRepository.findByCustomerAndTimeBetweenAndIsDeleted(customer, start, end, isDeleted);
	}

	/**
	 * Counts the customer's non-deleted logs per error event type between the two dates, with
	 * BETWEEN including both ends, and maps the rows through the
	 * UnidentifiedEventlogStatsViewMapping result set mapping. A query failure is logged and
	 * yields an empty list.
	 */
	@Override
	public List<UnidentifiedEventlogStat> getUnidentifiedEventlogStat(Customer customer, Date start, Date end) {
		String query = "SELECT\n"
				+ "    error_event_type,\n"
				+ "    COUNT(event_id) AS log_count\n"
				+ "FROM\n"
				+ "    unidentified_eventlog\n"
				+ "WHERE\n"
				+ "    customer_id = :customerparam\n"
				+ "    AND is_deleted = 0\n"
				+ "    AND server_time BETWEEN :fromparam AND :toparam\n"
				+ "GROUP BY\n"
				+ "    error_event_type";
		Query nativeQuery = entityManager.createNativeQuery(query, "UnidentifiedEventlogStatsViewMapping");
		nativeQuery.setParameter("fromparam", start);
		nativeQuery.setParameter("toparam", end);
		nativeQuery.setParameter("customerparam", customer.getCustomerId());
		try {
			return nativeQuery.getResultList();
		} catch (Exception ex) {
			LoggerUtil.logError(TAG, "Failed to get unidentified eventlog stats", ex);
			return new ArrayList<>();
		}
	}

	@Override
	public List<UnIdentifiedEventLog> getUnidentifiedEventLogs(UserGroup userGroup, Date start, Date end, boolean isDeleted) {
		return unIdentifiedImageRepository.findByUserGroupAndTimeBetweenAndIsDeleted(userGroup, start, end, isDeleted);
	}

	/**
	 * Async job that builds a de-duplication report for every non-deleted person by asking the
	 * matcher for the matches of each authentication record, then writes the list as JSON to the
	 * job-data directory. Any exception escaping the work marks the job FAILED.
	 */
	@Override
	@Async
	public void deDuplicate(Customer customer, CustomerJob customerJob) {
		try {

			String jobId = customerJob.getJobId();
			boolean isCancelled = false;
			int count = 0;
			Matcher matcher = getMatcher();
			List<Person> persons = personRepository.findByCustomerAndDeleted(customer, false);
			List<DeDuplicationReport> deDuplicationReportList = new ArrayList<>();
			long startTime = System.currentTimeMillis();

			for (Person person : persons) {
				LoggerUtil.log(TAG, "JOB:" + jobId + "  De Duplicating person: " + person.getEmployeeCode());
				DeDuplicationReport deDuplicationReport = new DeDuplicationReport(person);
				// The report is created before this check, but a person stopped here is not added
				// to the list.
				if (customerService.isCustomerJobCanceled(customer, jobId)) {
					LoggerUtil.log(TAG, "Customer job canceled");
					isCancelled = true;
					break;
				}

				List<AuthenticationData> authenticationDatas = this.getAuthenticationData(person);
				for (AuthenticationData authData : authenticationDatas) {
					if (customerService.isCustomerJobCanceled(customer, jobId)) {
						LoggerUtil.log(TAG, "Customer job canceled");
						isCancelled = true;
						// This break ends only the inner loop: the partly filled report is still
						// added and counted, and the loop goes on to the outer cancel check at the
						// next person.
						break;
					}
					DeDuplicationView deDuplicationView = matcher.getMatches(customer, authData);
					deDuplicationReport.setDeDuplicationView(authData, deDuplicationView);
				}
				deDuplicationReportList.add(deDuplicationReport);
				count++;
				LoggerUtil.log(TAG, "JOB:" + jobId + "  Progress: " + (count * 100) / persons.size() + "%");
				customerService.setCustomerJobProgress(customer, jobId, (count * 100) / persons.size());
			}
			LoggerUtil.log(TAG, "De Duplication Time: " + (System.currentTimeMillis() - startTime));
			ObjectMapper objectMapper = new ObjectMapper().configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// The report is written even for a cancelled job, holding the persons processed so
			// far; a JSON failure is only logged and the status is still updated.
			try {
				String jobData = objectMapper.writeValueAsString(deDuplicationReportList);
				// Stored under the job's numeric id, not the string job id used for progress and
				// status.
				fileDataService.saveFile(customer, FileDataDirectory.CUSTOMER_JOB_DATA,
						String.valueOf(customerJob.getId()), jobData.getBytes(StandardCharsets.UTF_8));
			} catch (JsonProcessingException e) {
				LoggerUtil.logError(TAG, "Failed to write customer job data");
			}

			if (!isCancelled) {
				customerService.setCustomerJobProgress(customer, jobId, 100);
				customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.COMPLETED,
						new Date(), "person count : " + persons.size());
				LoggerUtil.log(TAG, "JOB:" + jobId + "  Completed!");
			} else {
				customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.CANCELLED,
						new Date(), "Cancelled by the customer");
			}
		} catch (Exception ex) {
			LoggerUtil.log(TAG, "Failed to run De Duplication job", ex);
			customerService.updateCustomerJobStatus(customer, customerJob.getJobId(), CustomerJob.CustomerJobStatus.FAILED,
					new Date(), "Exception on executing!");
		}
	}

	/**
	 * Single-person variant: progress is per authentication record, so 4 records report 25, 50, 75
	 * and 100. With no records the loop does not run and a report with no views is written. The
	 * status message always counts one person.
	 */
	@Override
	@Async
	public void deDuplicate(Customer customer, Person person, CustomerJob customerJob) {
		String jobId = customerJob.getJobId();
		boolean isCancelled = false;
		int count = 0;
		Matcher matcher = getMatcher();
		List<DeDuplicationReport> deDuplicationReportList = new ArrayList<>();

		LoggerUtil.log(TAG, "JOB:" + jobId + "  De Duplicating person: " + person.getEmployeeCode());

		DeDuplicationReport deDuplicationReport = new DeDuplicationReport(person);

		List<AuthenticationData> authenticationDatas = this.getAuthenticationData(person);
		for (AuthenticationData authData : authenticationDatas) {
			if (customerService.isCustomerJobCanceled(customer, jobId)) {
				LoggerUtil.log(TAG, "Customer job canceled");
				isCancelled = true;
				break;
			}
			DeDuplicationView deDuplicationView = matcher.getMatches(customer, authData);
			deDuplicationReport.setDeDuplicationView(authData, deDuplicationView);
			count++;
			LoggerUtil.log(TAG, "JOB:" + jobId + "  Progress: " + (count * 100) / authenticationDatas.size() + "%");
			customerService.setCustomerJobProgress(customer, jobId, (count * 100) / authenticationDatas.size());
		}
		deDuplicationReportList.add(deDuplicationReport);

		ObjectMapper objectMapper = new ObjectMapper().configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			String jobData = objectMapper.writeValueAsString(deDuplicationReportList);
			fileDataService.saveFile(customer, FileDataDirectory.CUSTOMER_JOB_DATA,
					String.valueOf(customerJob.getId()), jobData.getBytes(StandardCharsets.UTF_8));
		} catch (JsonProcessingException e) {
			LoggerUtil.logError(TAG, "Failed to write customer job data");
		}

		if (!isCancelled) {
			customerService.setCustomerJobProgress(customer, jobId, 100);
			customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.COMPLETED,
					new Date(), "person count : " + 1);
			LoggerUtil.log(TAG, "JOB:" + jobId + "  Completed!");
		} else {
			customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.CANCELLED,
					new Date(), "Cancelled by the customer");
		}
	}

	/**
	 * Compares two captures directly through the matcher, without touching stored records.
	 */
	@Override
	public AuthenticationResult<VerificationResults> verifyData(Customer customer, IdentificationData data1, IdentificationData data2, BiometricType type) {
		Matcher matcher = getMatcher();
		return matcher.verifyData(data1, data2, type);
	}

	/**
	 * Initialises the engine of whichever matcher kafka.enable selects.
	 */
	@Override
	public void initializeEngine() {
		Matcher matcher = getMatcher();
		matcher.initEngine();
	}

	/**
	 * Removes the person's entries from the matcher only; rows and files stay, and the matcher's
	 * result is ignored.
	 */
	@Override
	public void deleteEnrolledRecordsFromMatcher(Customer customer, Person person) {
		List<AuthenticationData> authenticationData = getAuthenticationData(person);

		getMatcher().deleteAll(customer, authenticationData);
	}

	/**
	 * Pushes the person's existing records to the matcher, preferring the stored template. The
	 * image is read only when no template exists, so each call carries the template, the image, or
	 * neither when both are missing.
	 */
	@Override
	public void enrollRecordsToMatcher(Customer customer, Person person) {
		List<AuthenticationData> authenticationData = getAuthenticationData(person);

		for(AuthenticationData authData : authenticationData){
			byte[] template = getAuthenticationTemplate(customer,authData);
			byte[] image = null;
			if(template == null){
				image = getAuthenticationImage(customer,authData);
			}
			IdentificationData identificationData = new IdentificationData(image,template);
			getMatcher().enrollExistingRecord(authData,identificationData);
		}
	}
}
