/*
 * Builds image URLs for templates from one customer's external resources setting, and falls back
 * to a default host keyed by reseller code.
 */
package com.pelnenor.ncheck.util.web;

import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateUtils {

	@Autowired
	private FileDataService fileDataService;

	@Autowired
	private SettingsService settingsService;
	
	@Autowired
	private CustomerRepository customerRepository;

	/**
	 * Looks up EXTERNAL_RESOURCES on every call. When that setting is present, resellerCode is
	 * ignored and resourceName is appended with no separator, so "base/" plus "logo.png" gives
	 * "base/logo.png", while "base" gives "baselogo.png".
	 */
	public String getImage(String resellerCode, String resourceName) {
		String externalResource = settingsService.getCustomerSettings(customerRepository.findTopByNameIsNotNull(),
				SettingsKey.EXTERNAL_RESOURCES);
		if (externalResource == null || externalResource.isEmpty()) {
			// Falls back to the default resource host when no external resources are configured
			return "https://resources.example" + resellerCode + "/images/" + resourceName;
		}
		return externalResource + resourceName;
	}
}
