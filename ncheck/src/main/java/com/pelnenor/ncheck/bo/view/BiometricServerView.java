/*
 * Records the results of a sequence of operations against one biometric service. For each step
 * (clear, identify without image, enroll, identify with image, delete) it keeps a flag and a time,
 * plus an exception flag with its message and an average time. The service and id are fixed at
 * construction. Every other field starts as false, zero or null and changes only through its
 * setter. toString renders the flags and times as a multi-line report.
 */
package com.pelnenor.ncheck.bo.view;

public class BiometricServerView {

	/**
	 * Which backend the results belong to; like id, it cannot change after construction.
	 */
	private final BiometricService biometricService;
	private final long id;
	private boolean isCleared;
	private long clearTime;
	private boolean identifyWithoutImage;
	private long identifyWithoutImageTime;
	private boolean isEnrolled;
	private long enrollTime;
	private boolean identifyWithImage;
	private long identifyWithImageTime;
	private boolean isDeleted;
	private long deleteTime;
	private boolean exception;
	private String errorMessage;

	/**
	 * averageTime has a getter and setter but is not part of the toString output.
	 */
	private long averageTime;

	public BiometricServerView(BiometricService biometricService, long id) {
		this.biometricService = biometricService;
		this.id = id;
	}

	public boolean isCleared() {
		return isCleared;
	}

	public void setCleared(boolean isCleared) {
		this.isCleared = isCleared;
	}

	public long getClearTime() {
		return clearTime;
	}

	public void setClearTime(long clearTime) {
		this.clearTime = clearTime;
	}

	public boolean isIdentifyWithoutImage() {
		return identifyWithoutImage;
	}

	public void setIdentifyWithoutImage(boolean identifyWithoutImage) {
		this.identifyWithoutImage = identifyWithoutImage;
	}

	public long getIdentifyWithoutImageTime() {
		return identifyWithoutImageTime;
	}

	public void setIdentifyWithoutImageTime(long identifyWithoutImageTime) {
		this.identifyWithoutImageTime = identifyWithoutImageTime;
	}

	public boolean isEnrolled() {
		return isEnrolled;
	}

	public void setEnrolled(boolean isEnrolled) {
		this.isEnrolled = isEnrolled;
	}

	public long getEnrollTime() {
		return enrollTime;
	}

	public void setEnrollTime(long enrollTime) {
		this.enrollTime = enrollTime;
	}

	public boolean isIdentifyWithImage() {
		return identifyWithImage;
	}

	public void setIdentifyWithImage(boolean identifyWithImage) {
		this.identifyWithImage = identifyWithImage;
	}

	public long getIdentifyWithImageTime() {
		return identifyWithImageTime;
	}

	public void setIdentifyWithImageTime(long identifyWithImageTime) {
		this.identifyWithImageTime = identifyWithImageTime;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public long getDeleteTime() {
		return deleteTime;
	}

	public void setDeleteTime(long deleteTime) {
		this.deleteTime = deleteTime;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public long getAverageTime() {
		return averageTime;
	}

	public void setAverageTime(long averageTime) {
		this.averageTime = averageTime;
	}

	public boolean isException() {
		return exception;
	}

	public void setException(boolean exception) {
		this.exception = exception;
	}

	public BiometricService getBiometricService() {
		return biometricService;
	}

	public long getId() {
		return id;
	}

	/**
	 * The first line depends only on the exception flag, so an errorMessage that is set while
	 * exception is false is not shown. One line then follows per step in a fixed order, each
	 * giving the flag and then the time, for example "Enroll: true 120".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(!exception) {
			sb.append("No exception");
		} else {
			sb.append("Exception: " + errorMessage);
		}

		sb.append("\nClear Image: " + isCleared + " " + clearTime);
		sb.append("\nIdentify without image: " + identifyWithoutImage + " " + identifyWithoutImageTime);
		sb.append("\nEnroll: " + isEnrolled + " " + enrollTime);
		sb.append("\nIdentify with image: " + identifyWithImage + " " + identifyWithImageTime);
		sb.append("\nDelete: " + isDeleted + " " + deleteTime);
		return sb.toString();
	}
}
