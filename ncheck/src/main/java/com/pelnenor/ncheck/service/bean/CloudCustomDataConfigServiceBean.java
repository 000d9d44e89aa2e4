/*
 * Manages per-customer configuration when AWSOrAlibabaCondition matches. It seeds or refreshes a
 * customer's visit job types from a JSON array, either passed in or read from the bundled
 * ResourceConfig.json. An entry is applied only when it is newer than what the job already
 * records. Templates, locales and configuration files are read through FileDataService from fixed
 * directories, and uploads are written back through it. Stored custom-data configs come from their
 * repository by customer and type.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.config.AWSOrAlibabaCondition;
import com.pelnenor.ncheck.repository.CustomDataConfigRepository;
import com.pelnenor.ncheck.repository.CustomDataRepository;
import com.pelnenor.ncheck.repository.VisitorJobRepository;
import com.pelnenor.ncheck.service.CustomDataConfigService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.ResourceUtil;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Implementation for AWS or Alibaba cloud
 *
 */
@Service
@Conditional(AWSOrAlibabaCondition.class)
public class CloudCustomDataConfigServiceBean implements CustomDataConfigService {

    private static final Logger LOGGER = LogManager.getLogger(CloudCustomDataConfigServiceBean.class);

    @Autowired
    private CustomDataConfigRepository customDataConfigRepository;

    @Autowired
    private FileDataService fileDataService;

    @Autowired
    private VisitorJobRepository visitorJobRepository;

    @Autowired
    private CustomDataRepository customDataRepository;

    @Override
    public void initializeJobTypes(Customer customer, JSONArray visitJobs) {
        // Existing jobs are indexed by name. Collectors.toMap throws IllegalStateException if the
        // customer already has two jobs with the same name.
        Map<String, VisitJob> existingJobs = visitorJobRepository.findByCustomer(customer).stream()
                .collect(Collectors.toMap(VisitJob::getJobName, Function.identity()));
        for (int i = 0; i < visitJobs.length(); i++) {
            JSONObject jobType = visitJobs.getJSONObject(i);
            String name = jobType.getString("name");
            // A missing modifiedAt defaults to the epoch, formatted in the same pattern so that it
            // parses back to the epoch. Such an entry is applied only to a new job or to a job
            // with no stored date.
            String modifiedAt = jobType.has("modifiedAt")
                    ? jobType.getString("modifiedAt")
                    : DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date(0));
            if (name == null || modifiedAt == null) {
                continue;
            }
            try {
                Date modifiedAtDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, modifiedAt);

                VisitJob visitJob = existingJobs.get(name);
                // An entry is applied to a new job, to a job without a stored date, or to a job
                // whose stored date is strictly earlier. An equal or later stored date leaves the
                // job untouched.
                if (visitJob == null || visitJob.getConfigModifiedDate() == null || visitJob.getConfigModifiedDate().before(modifiedAtDate)) {
                    if (visitJob == null) {
                        visitJob = new VisitJob();
                        visitJob.setCustomer(customer);
                        visitJob.setJobName(name);
                    }
                    visitJob.setConfigModifiedDate(modifiedAtDate);
                    if (jobType.has("description")) {
                        visitJob.setJobDescription(jobType.get("description").toString());
                    }
                    // These three flags are reset to true every time an entry is applied,
                    // including for existing jobs.
                    visitJob.setPublicAccessible(true);
                    visitJob.setKioskAccessible(true);
                    visitJob.setAutoSchedule(true);
                    // The configuration is stored as the UTF-8 bytes of its JSON text. A missing
                    // description or configuration key leaves the job's previous value in place.
                    if (jobType.has("configuration")) {
                        visitJob.setJobConfiguration(jobType.get("configuration").toString().getBytes(StandardCharsets.UTF_8));
                    }
                    visitorJobRepository.save(visitJob);
                    // Existing custom data is overwritten in place, otherwise a new record is
                    // created. The second save of the job persists the link to the saved custom
                    // data.
                    if (jobType.has("customData")) {
                        CustomData visitJobData = visitJob.getCustomData() != null ? visitJob.getCustomData() : new CustomData();
                        visitJobData.setCustomDataType(CustomDataType.VISIT_JOB_CUSTOM_DATA);
                        visitJobData.setJson(jobType.get("customData").toString());

                        visitJobData = customDataRepository.save(visitJobData);
                        visitJob.setCustomData(visitJobData);
                        visitorJobRepository.save(visitJob);
                    }
                }
                existingJobs.remove(name);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initializeJobTypes(Customer customer) {
        JSONArray visitJobs = null;

        // The job list is read from the defaultScenarios array of the bundled config. If that
        // array is missing or empty, an error is logged and no job is touched.
        String resourceConfig = ResourceUtil.readFileToString("classpath:config/ResourceConfig.json");
        JSONObject jsonObject = new JSONObject(resourceConfig);

        if (jsonObject.has("defaultScenarios")) {
            visitJobs = jsonObject.getJSONArray("defaultScenarios");
        }

        if (visitJobs != null && visitJobs.length() > 0) {
            initializeJobTypes(customer, visitJobs);
        } else {
            LOGGER.error("JOB Types not available in ResourceConfig!");
        }
    }


    @Override
    public CustomDataConfig getCustomConfig(Customer customer, CustomDataType customDatatype) {
        return customDataConfigRepository.findByCustomerAndCustomDataType(customer, customDatatype);
    }

    @Override
    public byte[] getUITemplate(Customer customer, String templateType, String templateName) {
        // A null template type looks up the bare name. Otherwise the path is "type/name", for
        // example "forms" and "main.json" give "forms/main.json".
        if (templateType == null) {
            return fileDataService.getFile(customer, FileDataDirectory.TEMPLATE_SCHEMA, templateName);
        }
        return fileDataService.getFile(customer, FileDataDirectory.TEMPLATE_SCHEMA, templateType + "/" + templateName);
    }

    @Override
    public byte[] getLocale(Customer customer, String localeName) {
        return fileDataService.getFile(customer, FileDataDirectory.LOCALE, localeName);
    }

    @Override
    public JSONArray getConfig(Customer customer, String configName) {
        // An absent file returns null. Content that is not a JSON array makes the JSONArray
        // constructor throw JSONException.
        byte[] config = fileDataService.getFile(customer, FileDataDirectory.CONFIGURATIONS, configName);
        if (config != null) {
            return new JSONArray(new String(config, StandardCharsets.UTF_8));
        }

        return null;
    }

    @Override
    public byte[] getFileContent(Customer customer, String fileName) {
        // Returns null for every customer and file name.
        return null;
    }

    @Override
    public void uploadCustomFile(Customer customer, FileDataDirectory directory, String filename, byte[] fileData) {
        // The caller chooses the target directory, unlike the read methods, which each use a fixed
        // one.
        fileDataService.saveFile(customer, directory, filename, fileData);
    }
}
