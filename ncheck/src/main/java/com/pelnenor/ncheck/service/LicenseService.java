/*
 * Declares how License records for a customer are read, added, updated and deleted, and how they
 * are tied to devices. The link is looked up both ways, from a device to its license and from a
 * license to its devices. Listings come back as paged LicenseStatusView data.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.view.LicenseStatusView;

import java.util.List;

import org.springframework.data.domain.PageRequest;

/**
 * This handles the licenses of the devices that are connected to customer
 */
public interface LicenseService {

    License getLicense(Customer customer, Long licenseId);

    License addLicense(Customer customer, License license);

    boolean deleteLicense(License license);

    boolean removeLicenseFromDevice(Device device);

	License getLicenseForDevice(Customer customer, Device device);

	PageData<LicenseStatusView> getLicenses(Customer customer, PageRequest pageRequest);

	License updateLicense(License license);

	List<Device> getDevices(License license);
}
