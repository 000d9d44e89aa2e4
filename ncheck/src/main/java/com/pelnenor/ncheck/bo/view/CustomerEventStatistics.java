/*
 * Pairs a customer, copied into a CustomerContent, with a count of its events.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Customer;

public class CustomerEventStatistics {
	private final CustomerContent customer;
	private final long numberOfEvents;

	public CustomerEventStatistics(Customer customer, Long numberOfEvents) {
		// A null customer stays null instead of being copied, but numberOfEvents must not be null
		// because it is unboxed into a long.
		this.customer = customer != null ? new CustomerContent(customer) : null;
		this.numberOfEvents = numberOfEvents;

	}

	public CustomerContent getCustomer() {
		return customer;
	}

	public long getNumberOfEvents() {
		return numberOfEvents;
	}

}
