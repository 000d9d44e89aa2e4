/*
 * Serves configuration, UI templates, locale files and job definitions for on-premises or
 * enterprise installs, all from an extension jar next to the application that must be signed with
 * a certificate held in a bundled keystore. At startup, init reads and verifies the jar once and
 * keeps every entry's bytes in fileToContentMap. Each getter then only looks up that map, and
 * returns null when the map is null. initializeJobTypes reads the jar's ResourceConfig.json (or a
 * classpath default) and creates or updates the customer's VisitJob records and their custom data.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataConfig;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.config.OnpromisesOrEnterpriseCondition;
import com.pelnenor.ncheck.repository.CustomDataRepository;
import com.pelnenor.ncheck.repository.VisitorJobRepository;
import com.pelnenor.ncheck.service.CustomDataConfigService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.FileUtil;
import com.pelnenor.ncheck.util.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(OnpromisesOrEnterpriseCondition.class)
public class OnPremisesCustomDataConfigServiceBean implements CustomDataConfigService {
    private static final Logger LOGGER = LogManager.getLogger(OnPremisesCustomDataConfigServiceBean.class);

    /**
     * The keystore is loaded from the classpath, and the alias below picks the one certificate
     * that every signed jar entry must match.
     */
    private static final String DEFAULT_KEYSTORE = "extension.jks";
    private static final String DEFAULT_KEYSTORE_ALIAS = "ncheckextension";
    private static final String DEFAULT_KEYSTORE_PASSWORD = "ncheckextension123";
    private static final String DEFAULT_KEYSTORE_KEYTYPE = "PKCS12";
    /**
     * These prefixes and names form map keys, which are full entry paths inside the jar, so
     * "ui_template/" and "locale/" are folders in the jar.
     */
    private static final String UI_TEMPLATES = "ui_template/";
    private static final String RESOURCE_CONFIG = "ResourceConfig.json";
    private static final String LOCALES = "locale/";

    /**
     * Null when verification or keystore reading failed, so every getter returns null. Empty when
     * no jar exists, so lookups find nothing.
     */
    private HashMap<String, byte[]> fileToContentMap;

    @Autowired
    private VisitorJobRepository visitorJobRepository;

    @Autowired
    private CustomDataRepository customDataRepository;

    /**
     * Runs once after injection, so the jar is read and checked a single time before any getter is
     * called.
     */
    @PostConstruct
    private void init() {
        fileToContentMap = verifyJarAndGetContent();
    }

    @Override
    public CustomDataConfig getCustomConfig(Customer customer, CustomDataType customDatatype) {
        if (fileToContentMap == null) {
            return null;
        }
        // The key is the enum constant's name plus ".json" at the jar root, e.g.
        // VISIT_JOB_CUSTOM_DATA looks up "VISIT_JOB_CUSTOM_DATA.json".
        byte[] content = fileToContentMap.get(customDatatype.name() + ".json");
        if (content != null) {
            CustomDataConfig customDataConfig = new CustomDataConfig();
            customDataConfig.setCustomer(customer);
            customDataConfig.setConfigJson(new String(content, StandardCharsets.UTF_8));
            customDataConfig.setCustomDataType(customDatatype);
            return customDataConfig;
        }
        return null;
    }

    @Override
    public byte[] getUITemplate(Customer customer, String templateType, String templateName) {
        if (fileToContentMap == null) {
            return null;
        }
        // With no type the template sits directly under the prefix. Otherwise type "forms" and
        // name "a.html" give "ui_template/forms/a.html".
        if(templateType == null){
            return fileToContentMap.get(UI_TEMPLATES + templateName);
        }
        return fileToContentMap.get(UI_TEMPLATES + templateType +"/" +templateName);
    }

    @Override
    public byte[] getLocale(Customer customer, String localeName) {
        if (fileToContentMap == null) {
            return null;
        }   
        return fileToContentMap.get(LOCALES + localeName);
    }

    @Override
    public JSONArray getConfig(Customer customer, String configName) {
        if (fileToContentMap == null || !fileToContentMap.containsKey(RESOURCE_CONFIG)) {
            return null;
        }
        // The file is parsed again on every call. Malformed JSON makes the constructor throw
        // JSONException, as does getJSONArray when the named value is not an array.
        JSONObject jobConfig = new JSONObject(new String(fileToContentMap.get(RESOURCE_CONFIG), StandardCharsets.UTF_8));
        if (jobConfig.has(configName)) {
            return jobConfig.getJSONArray(configName);
        }
        return null;
    }

    @Override
    public byte[] getFileContent(Customer customer, String fileName) {
        if (fileToContentMap == null) {
            return null;
        }
        return fileToContentMap.get(fileName);
    }

    @Override
    public void uploadCustomFile(Customer customer, FileDataDirectory directory, String filename, byte[] fileData)
            throws NoSuchMethodException {
        // Always throws, since on-premises content comes only from the extension jar.
        throw new NoSuchMethodException("Invalid method called for OnPremise installation");
    }

    private HashMap<String, byte[]> verifyJarAndGetContent() {
        HashMap<String, byte[]> contentMap = new HashMap<>();
        final String jarFilePath = FileUtil.getCurrentDirectory() + File.separator + "extension.jar";
        // JarFile opened by path verifies signatures while entries are read.
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            ClassLoader classLoader = this.getClass().getClassLoader();
            KeyStore ks = KeyStore.getInstance(DEFAULT_KEYSTORE_KEYTYPE);
            try (InputStream certIs = classLoader.getResourceAsStream(DEFAULT_KEYSTORE)) {
                ks.load(certIs, DEFAULT_KEYSTORE_PASSWORD.toCharArray());
            }
            // If the alias is absent this is null, and equals(null) is false, so every signed
            // entry would then fail the signer check.
            Certificate targetCert = ks.getCertificate(DEFAULT_KEYSTORE_ALIAS);

            Vector<JarEntry> entriesVec = new Vector<>();
            byte[] buffer = new byte[8192];

            // First pass: each non-directory entry is read to its end, because a jar entry's
            // certificates are only known after its stream is fully read, and content that does
            // not match its signed digest raises SecurityException during the read.
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
                JarEntry je = (JarEntry) entries.nextElement();
                if (je.isDirectory())
                    continue;
                entriesVec.addElement(je);
                InputStream is = jarFile.getInputStream(je);
                byte[] content;
                // read the entire stream
                try {
                    content = IOUtils.toByteArray(is);
                } catch (SecurityException e) {
                    LOGGER.warn("Signature verification failed");
                    return null;
                }
                // Entries under META-INF are stored too, keyed by their full path.
                contentMap.put(je.getName(), content);
                is.close();
            }

            // Second pass over the collected entries, now that their certificates are available.
            for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
                JarEntry je = (JarEntry) e.nextElement();
                Certificate[] certs = je.getCertificates();
                if ((certs == null || certs.length == 0)) {
                    // Only META-INF entries, such as the manifest and signature files, may lack
                    // signatures. Any other unsigned entry rejects the whole jar.
                    if (!je.getName().startsWith("META-INF")) {
                        LOGGER.warn("The provider has unsigned files.");
                        return null;
                    }
                } else {
                    // check whether the file is signed by the expected signer
                    boolean signedAsExpected = false;
                    int startIndex = 0;
                    X509Certificate[] certChain;
                    // The certificate array can hold several signers' chains back to back. Each
                    // round takes the next chain, and only its first (signer) certificate is
                    // compared.
                    while ((certChain = getAChain(certs, startIndex)) != null) {
                        if (certChain[0].equals(targetCert)) {
                            // the file is signed by the expected signer
                            signedAsExpected = true;
                            break;
                        }
                        // Skips past the chain just checked, e.g. from 0 to 2 after a
                        // two-certificate chain.
                        startIndex += certChain.length;
                    }
                    if (!signedAsExpected) {
                        LOGGER.warn("The provider is not signed by a trusted signer");
                        return null;
                    }
                }
            }
        } catch (FileNotFoundException | NoSuchFileException e) {
            LOGGER.info("Extension file not available!");
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            LOGGER.warn("Failed to read certificate info", e);
            return null;
        }
        return contentMap;
    }

    /**
     * Returns the chain starting at startIndex, extended while each next certificate's subject
     * equals the current one's issuer. Example: for [A, B, C] where B issued A and C is unrelated,
     * start 0 gives [A, B], start 2 gives [C], and start 3 gives null.
     */
    private static X509Certificate[] getAChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }
        int i;
        // Stops at the first broken link or at the last index, so i is the chain's final position.
        for (i = startIndex; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN()
                    .equals(((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }
        // Inclusive count, e.g. start 0 and i 1 give 2.
        int certChainSize = (i - startIndex) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }
        return ret;
    }

    @Override
    public void initializeJobTypes(Customer customer, JSONArray visitJobs) {
        // Indexes the customer's stored jobs by name. Two stored jobs with the same name make
        // toMap throw IllegalStateException.
        Map<String, VisitJob> existingJobs = visitorJobRepository.findByCustomer(customer).stream()
                .collect(Collectors.toMap(VisitJob::getJobName, Function.identity()));

        for (int i = 0; i < visitJobs.length(); i++) {
            JSONObject jobType = visitJobs.getJSONObject(i);
            // An entry without "name" makes getString throw JSONException, which ends the whole
            // call rather than skipping the entry.
            String name = jobType.getString("name");
            // A missing modifiedAt defaults to the epoch. That still creates new jobs, but never
            // overrides an existing job whose stored date is later.
            String modifiedAt = jobType.has("modifiedAt") ? jobType.getString("modifiedAt")
                    : DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date(0));
            if (name != null && modifiedAt != null) {
                try {
                    Date modifiedAtDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, modifiedAt);

                    VisitJob visitJob = existingJobs.get(name);

                    // A job is written only if it is new, has no stored date, or its stored date
                    // is strictly earlier than the incoming one. Equal dates leave it untouched.
                    if (visitJob == null || visitJob.getConfigModifiedDate() == null
                            || visitJob.getConfigModifiedDate().before(modifiedAtDate)) {
                        if (visitJob == null) {
                            visitJob = new VisitJob();
                            visitJob.setCustomer(customer);
                            visitJob.setJobName(name);
                        }
                        visitJob.setConfigModifiedDate(modifiedAtDate);
                        if (jobType.has("description")) {
                            visitJob.setJobDescription(jobType.get("description").toString());
                        }
                        // These three flags are set to true on every create or update, replacing
                        // whatever was stored.
                        visitJob.setPublicAccessible(true);
                        visitJob.setKioskAccessible(true);
                        visitJob.setAutoSchedule(true);
                        if (jobType.has("configuration")) {
                            visitJob.setJobConfiguration(
                                    jobType.get("configuration").toString().getBytes(StandardCharsets.UTF_8));
                        }
                        // Saved first so the job exists before custom data is linked, and saved
                        // again below to store that link.
                        visitorJobRepository.save(visitJob);

                        if (jobType.has("customData")) {
                            // Reuses the job's existing CustomData so its record is updated rather
                            // than a second one being created.
                            CustomData visitJobData = visitJob.getCustomData() != null ? visitJob.getCustomData()
                                    : new CustomData();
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
    }

    @Override
    public void initializeJobTypes(Customer customer) {
        JSONArray visitJobs = null;
        String resourceConfig;
        // The jar's ResourceConfig.json takes precedence. The classpath copy is used when there is
        // no jar, no such entry, or the jar was rejected.
        if (fileToContentMap != null && fileToContentMap.containsKey(RESOURCE_CONFIG)) {
            LOGGER.info("Load Job Types from Extension JAR");
            resourceConfig = new String(fileToContentMap.get(RESOURCE_CONFIG), StandardCharsets.UTF_8);
        } else {
            resourceConfig = ResourceUtil.readFileToString("classpath:config/ResourceConfig.json");
        }
        JSONObject jsonObject = new JSONObject(resourceConfig);
        if (jsonObject.has("defaultScenarios")) {
            visitJobs = jsonObject.getJSONArray("defaultScenarios");
        }
        // A missing or empty "defaultScenarios" array saves nothing and only logs an error.
        if (visitJobs != null && visitJobs.length() > 0) {
            initializeJobTypes(customer, visitJobs);
        } else {
            LOGGER.error("JOB Types not available in ResourceConfig!");
        }
    }
}
