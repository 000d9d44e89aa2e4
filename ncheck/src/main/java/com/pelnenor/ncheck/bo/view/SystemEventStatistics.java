/*
 * Gathers system counters into one object. Each setStatistics call takes one SystemStatView and,
 * by its type, stores its count and usually its average in a matching pair of fields. Stats can be
 * fed in any order. A later stat of the same type overwrites the earlier one, and a type never fed
 * stays at zero.
 */
package com.pelnenor.ncheck.bo.view;

public class SystemEventStatistics {
	private long successEvents;
	
	private long failedEvents;
	
	/**
	 * Averages are doubles copied straight from SystemStatView.getAverage, with no rounding or
	 * weighting.
	 */
	private double successEventTime;
	
	private double failureEventTime;
	
	private long successKafka;
	

	private long failureKafka;
	

	private double successKafkaAverage;
	

	private double failureKafkaAverage;
	

	private long successNServer;
	

	private long failureNServer;
	

	private double successNServerAverage;
	

	private double failureNServerAverage;
	

	private long successMail;
	

	private long failureMail;
	
	/**
	 * Switches on the stat's type enum. A type with no case here is ignored, so nothing changes. A
	 * null type makes the switch throw NullPointerException.
	 */
	public void setStatistics(SystemStatView systemStat){
		switch (systemStat.getType()) {
			case REGISTER_EVENT_SUCCESS:
				this.successEvents = systemStat.getCount();
				this.successEventTime= systemStat.getAverage();
				break;
			case REGISTER_EVENT_FAILURE:
				this.failedEvents = systemStat.getCount();
				this.failureEventTime= systemStat.getAverage();
				break;
			case IDENTIFY_KAFKA_SUCCESS:
				this.successKafka = systemStat.getCount();
				this.successKafkaAverage= systemStat.getAverage();
				break;
			case IDENTIFY_KAFKA_FAILURE:
				this.failureKafka = systemStat.getCount();
				this.failureKafkaAverage= systemStat.getAverage();
				break;
			case IDENTIFY_NSERVER_SUCCESS:
				this.successNServer = systemStat.getCount();
				this.successNServerAverage= systemStat.getAverage();
				break;
			case IDENTIFY_NSERVER_FAILURE:
				this.failureNServer = systemStat.getCount();
				this.failureNServerAverage= systemStat.getAverage();
				break;
			// Mail stats keep only the count; the average is dropped because there are no average
			// fields for mail.
			case SEND_MAIL_SUCCESS:
				this.successMail = systemStat.getCount();
				break;
			case SEND_MAIL_FAILURE:
				this.failureMail = systemStat.getCount();
				break;
		}
	}

	public long getSuccessEvents() {
		return successEvents;
	}

	public long getFailedEvents() {
		return failedEvents;
	}

	public double getSuccessEventTime() {
		return successEventTime;
	}

	public double getFailureEventTime() {
		return failureEventTime;
	}

	public long getSuccessKafka() {
		return successKafka;
	}

	public long getFailureKafka() {
		return failureKafka;
	}

	public double getSuccessKafkaAverage() {
		return successKafkaAverage;
	}

	public double getFailureKafkaAverage() {
		return failureKafkaAverage;
	}

	public long getSuccessNServer() {
		return successNServer;
	}

	public long getFailureNServer() {
		return failureNServer;
	}

	public double getSuccessNServerAverage() {
		return successNServerAverage;
	}

	public double getFailureNServerAverage() {
		return failureNServerAverage;
	}

	public long getSuccessMail() {
		return successMail;
	}

	/**
	 * Mail counts can also be set directly, without setStatistics; whichever call runs last wins.
	 */
	public void setSuccessMail(long successMail) {
		this.successMail = successMail;
	}

	public long getFailureMail() {
		return failureMail;
	}

	public void setFailureMail(long failureMail) {
		this.failureMail = failureMail;
	}
	
	
}
