/*
 * Manages a customer's licenses and their binding to devices, reading and writing through the
 * license and device repositories. Behaviour splits on the deployment type injected from
 * application.instance. In standalone mode licenses are deleted outright and taken from the
 * customer's free pool. Otherwise they are disabled through DynamicLicenseUtil, expired by setting
 * the expire date to now, and generated anew when the customer plan allows. getLicenseForDevice is
 * the main entry point: it reuses a valid bound license, strips the license when settings disable
 * licensing for the device, or obtains and binds a new one.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.view.LicenseStatusView;
import com.pelnenor.ncheck.repository.DeviceRepository;
import com.pelnenor.ncheck.repository.LicenseRepository;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.LicenseService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.util.DynamicLicenseUtil;
import com.pelnenor.ncheck.util.DeploymentType;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class LicenseServiceBean implements LicenseService {

    @Autowired
    private LicenseRepository licenseRepository;
    @Autowired
    private DeviceRepository deviceRepository;
    @Autowired
    private CustomerPlanService customerPlanService;
    @Autowired
    private SettingsService settingsService;
    @Value("${application.instance}")
    private DeploymentType deploymentType;

    @Override
    public PageData<LicenseStatusView> getLicenses(Customer customer, PageRequest pageRequest) {

        Page<LicenseStatusView> licenseList = licenseRepository.findByCustomer(customer, pageRequest);

        // Page number and size come from the request rather than from the returned page; only the
        // total page count comes from the query result.
        return new PageData<>(licenseList.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), licenseList.getTotalPages());

    }

    @Override
    public License getLicense(Customer customer, Long id) {

        return licenseRepository.findByCustomerAndLicenseId(customer, id);
    }

    @Override
    public License addLicense(Customer customer, License license) {

        // The customer is set before saving, and the same instance passed in is returned rather
        // than the repository's result.
        license.setCustomer(customer);
        licenseRepository.save(license);

        return license;
    }

    @Override
    public boolean deleteLicense(License license) {
        
        // Outside standalone the row is kept and marked expired now, but only when disableLicenses
        // reports success; on failure nothing is saved and false is returned.
        if (!deploymentType.isStandalone()) {
            boolean deactivate = DynamicLicenseUtil.disableLicenses(license);
            if (deactivate) {
                license.setExpireDate(new Date());
                licenseRepository.save(license);
            } else {
                return false;
            }
        } else {
            licenseRepository.delete(license);
        }

        return true;
    }

    @Override
    public boolean removeLicenseFromDevice(Device device) {

        License license = device.getLicense();
        // A device with no license counts as success and nothing is written.
        if (license != null) {
            
            // In standalone only the device link is cleared, so the license itself stays unchanged
            // and can be assigned to another device.
            if (deploymentType.isStandalone()) {
                device.setLicense(null);
                deviceRepository.save(device);
            } else {
                boolean deactivate = DynamicLicenseUtil.disableLicenses(license);
                if (deactivate) {
                    license.setExpireDate(new Date());
                    licenseRepository.save(license);
                    // The device is unlinked only after the license is saved as expired, so a
                    // failed disable leaves both the license and the device untouched.
                    device.setLicense(null);
                    deviceRepository.save(device);
                } else {
                    return false;
                }
            }
            
        }
        return true;
    }

    @Override
    public License getLicenseForDevice(Customer customer, Device device) {

        // The lookup runs before the settings check so that an existing license can still be
        // stripped when licensing is off; the result of removeLicenseFromDevice is ignored.
        License existingLicense = licenseRepository.findByDevice(device.getDeviceId());

        if (!settingsService.isLicensesEnabled(device)) {
            if (existingLicense != null) {
                removeLicenseFromDevice(device);
            }
            return null;
        }

        // Reuse needs a non-null expire date later than now and an enabled flag; otherwise the
        // method falls through, and binding a new license replaces the old link on the device.
        if (existingLicense != null && existingLicense.getExpireDate().after(new Date()) && existingLicense.getEnabled()) {
            return existingLicense;
        }

        License newLicense = null;

        if (deploymentType.isStandalone()) {
            List<License> license = licenseRepository.findFreeLicense(customer);

            // first free license that still has activations left
            for (License lic : license) {
                // A license with maxActivations 3 and 3 linked devices is skipped, while one with
                // 2 devices is chosen.
                if (lic.getLicenseDevices().size() < lic.getMaxActivations()) {
                    newLicense = lic;
                    break;
                }
            }
        } else if (customerPlanService.canObtainNewLicense(customer)) {
            newLicense = DynamicLicenseUtil.generateLicenses();
        }

        // Null when no free license exists or the plan refuses, in which case the device is left
        // unchanged and null is returned.
        if (newLicense != null) {
            newLicense.setCustomer(customer);
            licenseRepository.save(newLicense);

            device.setLicense(newLicense);
            deviceRepository.save(device);
        }

        return newLicense;

    }

    @Override
    public License updateLicense(License existingLicense) {
        licenseRepository.save(existingLicense);

        return existingLicense;
    }

    @Override
    public List<Device> getDevices(License license) {
        return deviceRepository.findByLicense(license);
    }

}
