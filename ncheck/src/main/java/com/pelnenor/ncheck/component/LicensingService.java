/*
 * At startup in a standalone deployment, reads an optional config.xml in the license directory to
 * choose a license mode, registers license or serial files, obtains the listed biometric
 * components and records the outcome. init calls loadLicenseFiles, which calls obtainLicenses
 * unless a matcher host is configured, and leaves initStatus, userLimit and appointmentLimit set
 * for the public getters. Progress is reported as NCheckApplicationEvent statuses:
 * LICENSE_OBTAINING first, then LICENSE_OBTAINED or LICENSE_OBTAIN_FAILED. Outside standalone mode
 * nothing is loaded, so the status stays SUCCESS and the limits keep their defaults.
 */
package com.pelnenor.ncheck.component;

import com.pelnenor.licensing.NLicense;
import com.pelnenor.licensing.NLicenseInfo;
import com.pelnenor.licensing.NLicenseManager;
import com.pelnenor.ncheck.bo.util.LicenseConfig;
import com.pelnenor.ncheck.component.OnPremiseApplicationStatusListener.ApplicationStatus;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.FileUtil;
import com.pelnenor.ncheck.util.NCheckException;
import com.pelnenor.ncheck.util.NCheckSerialFile;
import com.pelnenor.ncheck.util.XMLUtil;
import com.pelnenor.ncheck.util.logging.NCheckApplicationEvent;
import com.pelnenor.ncheck.util.logging.NCheckApplicationEvent.NCheckApplicationStatus;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class LicensingService {
    /**
     * Mode read from config.xml: NONE fails startup at once, TRIAL turns on trial mode without
     * reading any files, and NON_TRIAL registers the license files found in the directory.
     */
    private enum LicenseType {
        NONE, TRIAL, NON_TRIAL
    }

    private static final Logger LOGGER = LogManager.getLogger(LicensingService.class);
    /**
     * Both defaults hold until a parsed serial file supplies its own limits; the user limit also
     * gates the sequence check, which only runs above 100.
     */
    private static final int DEFAULT_USER_LIMIT = 100;
    private static final int DEFAULT_APPOINTMENT_LIMIT = 20;
    /**
     * The serial file whose sequence numbers are compared with the obtained license's sequence ID.
     */
    private static final String LICENSE_FILE = "license.lic";
    /**
     * Each entry is requested separately in obtainLicenses, so one refused component does not stop
     * the later ones from being requested.
     */
    private static final String[] LICENSE_COMPONENTS = {
            "Biometrics.FingerExtraction",
            "Biometrics.FingerMatching",
            "Biometrics.IrisExtraction",
            "Biometrics.IrisMatching",
            "Biometrics.FaceExtraction",
            "Biometrics.FaceMatching"
    };

    @Value("${application.instance}")
    private DeploymentType deploymentType;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * When non-blank, components are not obtained locally and licensing counts as obtained.
     */
    @Value("${nmatcher.host}")
    private String hostname;

    private int userLimit = DEFAULT_USER_LIMIT;
    private int appointmentLimit = DEFAULT_APPOINTMENT_LIMIT;

    /**
     * Starts as SUCCESS and only becomes FAILED inside loadLicenseFiles, so a service that never
     * loads licenses reports success.
     */
    private ApplicationStatus initStatus = ApplicationStatus.SUCCESS;

    /**
     * Passes "/local" and 5000 to NLicense.obtainComponents for each component; returns false if
     * any single request is refused or an IOException ends the loop, but a plain refusal still
     * lets the remaining components be tried.
     */
    private boolean obtainLicenses(List<String> components) {
        boolean result = true;
        // obtain licenses
        try {
            LOGGER.info("User limit: {}", userLimit);
            for (String component : components) {
                LOGGER.info("Obtaining component {}", component);
                if (!NLicense.obtainComponents("/local", 5000, component)) {
                    LOGGER.info("Failed to obtain license for component: {}", component);
                    result = false;
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to obtain licenses", e);
            result = false;
        }
        return result;
    }

    private void loadLicenseFiles() {
        applicationEventPublisher.publishEvent(new NCheckApplicationEvent(NCheckApplicationStatus.LICENSE_OBTAINING));
        final List<String> licenseComponents = new ArrayList<>(Arrays.asList(LICENSE_COMPONENTS));
        boolean licensesObtained = false;
        File licDirectory = FileUtil.LICENSE_DIRECTORY.toFile();
        // TRIAL stays the default when the directory, config.xml or its mode is missing, or when
        // the file converts to null.
        LicenseType licenseType = LicenseType.TRIAL;

        if (licDirectory.exists() && licDirectory.isDirectory()) {
            Path configPath = FileUtil.LICENSE_DIRECTORY.resolve("config.xml");
            if (Files.exists(configPath)) {
                LicenseConfig licenseConfig = XMLUtil.convertXMLToObject(LicenseConfig.class, configPath.toFile());

                if (licenseConfig != null) {
                    if (licenseConfig.getLicenseMode() != null) {
                        // Compared case-insensitively; any other text, such as "full", counts as
                        // NON_TRIAL.
                        if (licenseConfig.getLicenseMode().equalsIgnoreCase("TRIAL")) {
                            licenseType = LicenseType.TRIAL;
                        } else if (licenseConfig.getLicenseMode().equalsIgnoreCase("NONE")) {
                            licenseType = LicenseType.NONE;
                        } else {
                            licenseType = LicenseType.NON_TRIAL;
                        }
                    } else {
                        LOGGER.error("License Mode not available!");
                    }

                    // Both proxy values must be present; a non-numeric port makes parseInt throw
                    // here, before the try block below is entered.
                    if(licenseConfig.getProxyServer() != null && licenseConfig.getProxyPort() != null) {
                        LOGGER.info("Setting the proxy and port {}:{}", licenseConfig.getProxyServer(),licenseConfig.getProxyPort());
                        com.pelnenor.licensing.NLicenseManager.setProxyHostN(licenseConfig.getProxyServer());
                        com.pelnenor.licensing.NLicenseManager.setProxyPort(Integer.parseInt(licenseConfig.getProxyPort()));
                    } else {
                        LOGGER.info("License Proxy and Port config not available!");
                    }

                } else {
                    LOGGER.error("Invalid license configuration file!");
                }
            } else {
                LOGGER.info("License config not available in the path {}", configPath.toString());
            }
        }

        try {
            LOGGER.info("License Mode: {}", licenseType);
            if (licenseType == LicenseType.TRIAL) {
                NLicenseManager.setTrialMode(true);
            }

            // Fails startup at once, skipping file loading, component obtaining and the final
            // event block.
            if (licenseType == LicenseType.NONE) {
                applicationEventPublisher.publishEvent(new NCheckApplicationEvent(NCheckApplicationStatus.LICENSE_OBTAIN_FAILED));
                initStatus = ApplicationStatus.FAILED;
                return;
            }

            if (licenseType == LicenseType.NON_TRIAL) {
                FilenameFilter filter = (dir, name) ->
                        name.toLowerCase().endsWith(".lic") || name.toLowerCase().endsWith(".ncs");

                // Only names ending in .lic or .ncs, in any case, are returned; listFiles gives
                // null if the directory does not exist, which the check below covers.
                File[] files = licDirectory.listFiles(filter);
                if (files != null) {

                    // Each file is first read as an NCheckSerialFile; when several parse, the
                    // limits from the last one listed win.
                    for (File file : files) {
                        NCheckSerialFile serialFile = null;
                        try {
                            serialFile = new NCheckSerialFile(file.getAbsolutePath());
                            NLicense.add(serialFile.getLicense());
                            userLimit = serialFile.getUserLimit();
                            appointmentLimit = serialFile.getAppointmentLimit();
                        } catch (NCheckException ex) {
                            LOGGER.info("Invalid NCheck Serial file {}", file);
                        } catch (IOException e) {
                            LOGGER.error("Failed to obtian licenses: " + file, e);
                        }

                        // serialFile is still null only when its constructor threw, and then the
                        // raw file content is added as a license string instead.
                        if (serialFile == null) {
                            try {
                                com.pelnenor.licensing.NLicense.add(new String(Files.readAllBytes(file.toPath())));
                            } catch (Exception ex) {
                                LOGGER.error("Failed to add license file: " + file, ex);
                            }
                        }
                    }
                }
            }

            // A configured host skips local obtaining and is treated as success.
            boolean obtained = hostname != null && !hostname.trim().isEmpty() ? true : obtainLicenses(licenseComponents);
            // The sequence check runs only for NON_TRIAL licenses whose user limit exceeds the
            // default, e.g. a serial giving 500 users; at 100 or below it is skipped.
            if (obtained && licenseType == LicenseType.NON_TRIAL && userLimit > DEFAULT_USER_LIMIT) {
                Path licFile = FileUtil.LICENSE_DIRECTORY.resolve(LICENSE_FILE);
                if (Files.exists(licFile)) {
                    try {
                        NCheckSerialFile licSerialFile = new NCheckSerialFile(licFile.toAbsolutePath().toString());
                        if (licSerialFile.getLicenseSerial() != null && !licSerialFile.getLicenseSerial().isEmpty()) {
                            List<Integer> sequenceNumbers = licSerialFile.getSequenceNumbers();
                            if (!sequenceNumbers.isEmpty()) {
                                NLicenseInfo info = NLicense.getObtainedLicenseInfo("ncheck");
                                // Fails if the obtained license's sequence ID is not among the
                                // serial's numbers; a blank serial or an empty number list skips
                                // the check.
                                if (!sequenceNumbers.contains(info.getSequenceID())) {
                                    LOGGER.error("Sequence ID doesn't match: " + info.getSequenceID());
                                    obtained = false;
                                }
                            }
                        }
                    } catch (NCheckException ex) {
                        LOGGER.info("Invalid NCheck Serial file {}", licFile);
                    }
                }
            }
            // Any exception above leaves licensesObtained false, so the failure event is published
            // and initStatus becomes FAILED.
            licensesObtained = obtained;

        } catch (Exception e) {
            LOGGER.error("Failed to obtian licenses", e);
        }
        if (licensesObtained) {
            applicationEventPublisher.publishEvent(new NCheckApplicationEvent(NCheckApplicationStatus.LICENSE_OBTAINED));
        } else {
            applicationEventPublisher.publishEvent(new NCheckApplicationEvent(NCheckApplicationStatus.LICENSE_OBTAIN_FAILED));
            initStatus = ApplicationStatus.FAILED;
        }
    }

    /**
     * Runs once after injection; non-standalone deployments never load licenses.
     */
    @PostConstruct
    private void init() {
        if (deploymentType.isStandalone()) {
            loadLicenseFiles();
        }
    }

    /**
     * True while initStatus is SUCCESS, which includes non-standalone deployments that never
     * loaded licenses.
     */
    public boolean isObtained() {
        return initStatus == ApplicationStatus.SUCCESS ? true : false;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public int getAppointmentLimit() {
        return appointmentLimit;
    }

    public ApplicationStatus getStatus() {
        return initStatus;
    }
}
