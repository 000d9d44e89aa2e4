/*
 * Mutable holder of per-customer figures: the Customer itself, an isUseNServer flag, the total
 * outstanding amount and the current block history. It also keeps counts of users, devices,
 * templates and events, the last activity time and the count of biometric matching calls for the
 * last month. With only the default constructor, every field starts at false, zero or null until a
 * setter fills it. Nothing here computes or cross-checks these values.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.payment.BlockHistory;

import java.util.Date;

public class CustomerStatistics {
	/**
	 * Held by reference, unlike CustomerEventStatistics, which copies its customer into a
	 * CustomerContent.
	 */
	private Customer customer;
	private boolean isUseNServer;

	private double totalOutstanding;
	/**
	 * The BlockHistory as given, or null when none has been set.
	 */
	private BlockHistory currentBlockhistory;

	private long numberOfUsers;
	private long numberOfDevices;
	private Date lastActivityTime;

	private long numberOfTemplates;
	/**
	 * The total and monthly event counts are set independently; neither is derived from the other
	 * here.
	 */
	private long totalNumberOfEvents;
	private long totalNumberOfEventsMonth;
	private long biometricMatchingCallsLastMonth;



	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getNumberOfUsers() {
		return numberOfUsers;
	}

	public void setNumberOfUsers(long numberOfUsers) {
		this.numberOfUsers = numberOfUsers;
	}

	public long getNumberOfDevices() {
		return numberOfDevices;
	}

	public void setNumberOfDevices(long numberOfDevices) {
		this.numberOfDevices = numberOfDevices;
	}

	public Date getLastActivityTime() {
		return lastActivityTime;
	}

	public void setLastActivityTime(Date lastActivityTime) {
		this.lastActivityTime = lastActivityTime;
	}

	public long getNumberOfTemplates() {
		return numberOfTemplates;
	}

	public void setNumberOfTemplates(long numberOfTemplates) {
		this.numberOfTemplates = numberOfTemplates;
	}

	public long getTotalNumberOfEvents() {
		return totalNumberOfEvents;
	}

	public void setTotalNumberOfEvents(long totalNumberOfEvents) {
		this.totalNumberOfEvents = totalNumberOfEvents;
	}

	public long getTotalNumberOfEventsMonth() {
		return totalNumberOfEventsMonth;
	}

	public void setTotalNumberOfEventsMonth(long totalNumberOfEventsMonth) {
		this.totalNumberOfEventsMonth = totalNumberOfEventsMonth;
	}

	public long getBiometricMatchingCallsLastMonth() {
		return biometricMatchingCallsLastMonth;
	}

	public void setBiometricMatchingCallsLastMonth(long biometricMatchingCallsLastMonth) {
		this.biometricMatchingCallsLastMonth = biometricMatchingCallsLastMonth;
	}

	public boolean isUseNServer() {
		return isUseNServer;
	}

	public void setUseNServer(boolean isUseNServer) {
		this.isUseNServer = isUseNServer;
	}

	public double getTotalOutstanding() {
		return totalOutstanding;
	}

	public void setTotalOutstanding(double totalOutstanding) {
		this.totalOutstanding = totalOutstanding;
	}

	public BlockHistory getCurrentBlockhistory() {
		return currentBlockhistory;
	}

	public void setCurrentBlockhistory(BlockHistory currentBlockhistory) {
		this.currentBlockhistory = currentBlockhistory;
	}
}
