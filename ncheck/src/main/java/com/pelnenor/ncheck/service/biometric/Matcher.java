/*
 * Abstract base for biometric matchers: subclasses implement enrolment, verification,
 * identification, close-match search, deletion, server tests and engine start-up, each reporting
 * through AuthenticationResult or AuthenticationError. The base class adds two shared services. A
 * 20-slot ring of call times, fed by subclasses through updateCallTime, lets getAverageCallTime
 * report a recent average. getExtractionErrors turns an NBiometricStatus into the matching
 * AuthenticationError so all subclasses report extraction failures the same way.
 */
package com.pelnenor.ncheck.service.biometric;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.BiometricServerView;
import com.pelnenor.ncheck.bo.view.IdentifiedPersonView;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.MatchingServerTestResults;
import com.pelnenor.ncheck.bo.view.PersonIdentifyView;
import com.pelnenor.ncheck.bo.view.VerificationResults;
import com.pelnenor.ncheck.bo.view.report.DeDuplicationView;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Matcher {

	public static final long TEST_CUSTOMER_ID = -10;
	public static final String TEST_CUSTOMER_NAME = "TEST";
	public static final String TEST_AUTHENTICATION_DATA_ID = "-1";
	/**
	 * Holds up to 20 recorded times; slots start at 0, which getAverageCallTime treats as empty.
	 */
	private long[] last20Calls = new long[20];
	/**
	 * Slot the next recorded time goes into, kept within 0..19 by updateCallTime.
	 */
	private int index = 0;

	/**
	 * Writes into the current slot and then advances modulo 20, so the 21st call overwrites the
	 * first. Example: with index 19 the time lands in slot 19 and index wraps to 0.
	 */
	protected void updateCallTime(long time) {
		this.last20Calls[index] = time;
		index++;
		index %= 20;
	}

	public abstract String getName();

	public abstract AuthenticationResult<AuthenticationData> enroll(Customer customer, AuthenticationData authData,
			IdentificationData identificationData, boolean duplicateCheck);
	
	public abstract AuthenticationResult<AuthenticationData> extractDuplicateCheckEnroll(Customer customer, AuthenticationData authData, IdentificationData identificationData,
			long faceQuality, long faceConfidence, Set<Person> duplicatePersons);

	public abstract AuthenticationResult<AuthenticationData> enrollExistingRecord(AuthenticationData authData,
			IdentificationData identificationData);

	public abstract AuthenticationResult<Person> verify(Customer customer, IdentificationData data,
			BiometricType biometricType, Person person);
	
	public abstract AuthenticationResult<VerificationResults> verifyData(IdentificationData identificationData, IdentificationData toVerify, BiometricType biometricType);

	public abstract AuthenticationResult<Person> identify(IdentificationData data, BiometricType biometricType,
			UserGroup userGroup, Customer customer, int identificationFar);

	public abstract DeDuplicationView getMatches(Customer customer, AuthenticationData authData);

	public abstract Map<Person, MatchingDetail> getCloseMatchingPersons(IdentificationData identificationData,
			BiometricType biometricType, Customer customer, UserGroup userGroup, int threshold, int maxResults);

	public abstract AuthenticationResult<List<IdentifiedPersonView>> identifyGroup(
			IdentificationData identificationData, Customer customer, UserGroup userGroup);

	public abstract AuthenticationResult<PersonIdentifyView> identifyWithClosematch(
			IdentificationData identificationData, Customer customer, UserGroup userGroup);

	public abstract AuthenticationResult<AuthenticationData> delete(Customer customer, AuthenticationData authData);

	/**
	 * Unlike delete, this returns a bare AuthenticationError with no payload.
	 */
	public abstract AuthenticationError deleteAll(Customer customer, List<AuthenticationData> authDataList);

	/**
	 * Averages only slots holding a positive time, so empty slots and zero or negative times are
	 * skipped; the result uses integer division, for example 10 and 15 give 25 / 2 = 12. Returns
	 * -1 when no positive time has been recorded yet.
	 */
	public int getAverageCallTime() {
		int totalSum = 0;
		int items = 0;
		for (int i = 0; i < 20; i++) {
			if (this.last20Calls[i] > 0) {
				items++;
				totalSum += this.last20Calls[i];
			}
		}
		if (items > 0) {
			return totalSum / items;
		} else {
			return -1;
		}
	}

	public abstract BiometricServerView testBiometricServer(byte[] testImage, Integer groupId);

	public abstract MatchingServerTestResults testEnroll(byte[] image, int groupId);

	public abstract MatchingServerTestResults testDelete(int groupId);

	public abstract MatchingServerTestResults testIdentify(byte[] image, int groupId);

	/**
	 * Differs from deleteAllForGroup only in also taking the ConsumerInstance to act on.
	 */
	public abstract void deleteAllForInstance(Customer customer, Person person,
			List<AuthenticationData> authenticationData, ConsumerInstance ci);

	public abstract void deleteAllForGroup(Customer customer, Person person,
			List<AuthenticationData> authenticationData);

	public abstract void initEngine();

	/**
	 * Maps eleven specific statuses one-to-one to same-named errors; every other status falls
	 * through to EXTRACTION_ERROR. A null status throws NullPointerException from the enum switch.
	 */
	public AuthenticationError getExtractionErrors(NBiometricStatus status) {
		switch (status) {
		case SPOOF_DETECTED:
			return AuthenticationError.SPOOF_DETECTED;
		case OBJECT_NOT_FOUND:
			return AuthenticationError.OBJECT_NOT_FOUND;
		case BAD_OBJECT:
			return AuthenticationError.BAD_OBJECT;
		case BAD_DYNAMIC_RANGE:
			return AuthenticationError.BAD_DYNAMIC_RANGE;
		case BAD_EXPOSURE:
			return AuthenticationError.BAD_EXPOSURE;
		case BAD_SHARPNESS:
			return AuthenticationError.BAD_SHARPNESS;
		case TOO_NOISY:
			return AuthenticationError.TOO_NOISY;
		case BAD_CONTRAST:
			return AuthenticationError.BAD_CONTRAST;
		case BAD_LIGHTING:
			return AuthenticationError.BAD_LIGHTING;
		case OCCLUSION:
			return AuthenticationError.OCCLUSION;
		case BAD_POSE:
			return AuthenticationError.BAD_POSE;
		default:
			return AuthenticationError.EXTRACTION_ERROR;
		}
	}

}
