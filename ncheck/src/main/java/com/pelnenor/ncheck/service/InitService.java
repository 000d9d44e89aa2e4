/*
 * Declares the setup calls: data initialization, customer creation, V5DB import with or without a
 * customer and job id, restore from a source with a password, and reading the application status.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.component.OnPremiseApplicationStatusListener;

public interface InitService {

	void initializeData();

	Customer createAndInitializeCustomer(Customer customer);

	void importV5DB(Customer customer, String jobId);

	void importV5DB();

	void restoreDB(String source, String password);

	OnPremiseApplicationStatusListener.ApplicationStatus getStatus();
}
