/*
 * Declares per-Customer access to custom configuration. It covers setting up job types with or
 * without a JSONArray of jobs, reading a CustomDataConfig by type, and fetching named UI
 * templates, locales, JSON configs and file contents. It also uploads a file into a
 * FileDataDirectory.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileDataDirectory;

import org.json.JSONArray;

public interface CustomDataConfigService {

    public void initializeJobTypes(Customer customer, JSONArray jobs);

    /**
     * Overload of the method above that takes no JSONArray of jobs.
     */
    public void initializeJobTypes(Customer customer);

    /**
     * Gets the custom config of the given type for the customer.
     */
    public CustomDataConfig getCustomConfig(Customer customer, CustomDataType customDatatype);

    public byte[] getUITemplate(Customer customer, String templateType, String templateName);

    public byte[] getLocale(Customer customer, String name);

    public JSONArray getConfig(Customer customer, String name);

    public byte[] getFileContent(Customer customer, String name);

    /**
     * NoSuchMethodException is declared as a checked exception, so every caller must catch it or
     * declare it in turn.
     */
    public void uploadCustomFile(Customer customer, FileDataDirectory directory, String name, byte[] fileData) throws NoSuchMethodException;
}
