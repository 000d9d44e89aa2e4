/*
 * Adapts a biometric matching engine, either a remote cluster or an in-process client, to the
 * application's Matcher contract for face, finger and iris data. Initialization picks the mode. A
 * configured host connects the shared client when the bean is created. Otherwise initEngine builds
 * a local client and enrolls the stored employee templates page by page. Enrollment,
 * identification, verification and de-duplication each build a subject from IdentificationData,
 * where a stored template wins over a raw image, and run it through the one shared client. Each
 * result id is then parsed back to a Long and looked up as an AuthenticationData record to find
 * the person. Several operations first push per-customer thresholds onto the shared client, so
 * those values stay in force for every later call until another call overwrites them.
 */
package com.pelnenor.ncheck.service.biometric;

import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricTask;
import com.pelnenor.biometrics.NERecord;
import com.pelnenor.biometrics.NFRecord;
import com.pelnenor.biometrics.NFace;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NIris;
import com.pelnenor.biometrics.NLAttributes;
import com.pelnenor.biometrics.NLRecord;
import com.pelnenor.biometrics.NLTemplate;
import com.pelnenor.biometrics.NMatchingDetails;
import com.pelnenor.biometrics.NMatchingResult;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.NTemplate;
import com.pelnenor.biometrics.NTemplateSize;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.biometrics.client.NClusterBiometricConnection;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.AuthenticationDataStatus;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.AuthenticationServiceStatus;
import com.pelnenor.ncheck.bo.view.BiometricServerView;
import com.pelnenor.ncheck.bo.view.BiometricService;
import com.pelnenor.ncheck.bo.view.CloseMatchView;
import com.pelnenor.ncheck.bo.view.IdentifiedPersonView;
import com.pelnenor.ncheck.bo.view.MatchingDetail;
import com.pelnenor.ncheck.bo.view.MatchingServerTestResults;
import com.pelnenor.ncheck.bo.view.PersonIdentifyView;
import com.pelnenor.ncheck.bo.view.VerificationResults;
import com.pelnenor.ncheck.bo.view.report.DeDuplicationView;
import com.pelnenor.ncheck.component.LicensingService;
import com.pelnenor.ncheck.repository.AuthenticationDataRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.util.ApplicationStatisticsStore;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.logging.NCheckApplicationEvent;
import com.pelnenor.ncheck.util.logging.NCheckApplicationEvent.NCheckApplicationStatus;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Spring makes one instance of this bean, so the engine field and every threshold set on it are
 * shared by all callers. Templates are enrolled under the decimal dataId of their
 * AuthenticationData record; the self-tests use the id -1.
 */
@Component
public class NServerMatcher extends Matcher {

    private static final Logger LOGGER = LogManager.getLogger(NServerMatcher.class.getSimpleName());
    /**
     * Record count above which the local initializer warns when the configured JDBC driver is the
     * SQLite one.
     */
    private static final int SQLITE_MAX_COUNT = 100;
    /**
     * Number of AuthenticationData rows fetched, loaded and enrolled in one engine task during
     * local initialization.
     */
    private static final int AUTH_PAGE_LOAD_SIZE = 500;
    /**
     * Minimum lead, in score points, that the best-scoring person must have over the next
     * different person for identify to settle a multi-person result. The lead must be strictly
     * greater than this value.
     */
    private static final int FIRST_SECOND_MATCH_SCORE_DIFF = 12;

    /**
     * Task property key set on the group-extraction task in identifyGroup; its value comes from
     * the GROUP_FACES_MIN_IOD customer setting.
     */
    private static final String FACES_MIN_IOD = "Faces.MinimalInterOcularDistance";

    /**
     * Shared client, null until one of the two initializers runs. Every matching method
     * dereferences it without a null check, so initialization must happen first.
     */
    private NBiometricClient engine = null;
    /**
     * Set to INITIALIZING by initEngine and to READY when either initialization path completes.
     * Within this class it is otherwise only written to logs.
     */
    private AuthenticationServiceStatus matchingServiceStatus;

    @Autowired
    private AuthenticationDataRepository authenticationDataRepository;
    @Autowired
    private CustomerRepository customerRepository;
    @Autowired
    private UserGroupService userGroupService;
    @Autowired
    private PersonService personService;
    @Autowired
    private FileDataService fileDataService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private VisitService visitService;
    @Autowired
    private LicensingService licenseUtil;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * A non-empty value selects remote cluster mode in both initializers. Blank or null selects
     * the local engine.
     */
    @Value("${nmatcher.host}")
    private String hostname;

    /**
     * Admin port of the cluster connection; zero or negative falls back to a built-in default in
     * initNServerEngine.
     */
    @Value("${nmatcher.port}")
    private int port;

    /**
     * Client port of the cluster connection; zero or negative falls back to a built-in default in
     * initNServerEngine.
     */
    @Value("${nmatcher.clientport}")
    private int clientPort;

    /**
     * Decides whether a freshly extracted template is saved back onto the AuthenticationData after
     * enrollment; only standalone deployments do this.
     */
    @Value("${application.instance}")
    private DeploymentType deploymentType;

    /**
     * Converts the first detected face's bounding box from pixels to whole percentages of the
     * image size, truncating each value. It returns null when the face carries no detection
     * attributes, and callers must allow for that.
     */
    private Rectangle getFaceRectangle(NFace face, int width, int height) {
        NLAttributes[] attributesArray = (NLAttributes[]) face.getObjects().toArray();
        if (attributesArray.length > 0) {
            Rectangle rect = attributesArray[0].getBoundingRect();
            // Example: in a 640 by 480 image, a box at x=320 with width 64 gives 100/640 × 320 =
            // 50 and 100/640 × 64 = 10, so the result is x 50 and width 10.
            double x_scale = 100.0 / width;
            double y_scale = 100.0 / height;
            return new Rectangle((int) (x_scale * rect.x), (int) (y_scale * rect.y), (int) (x_scale * rect.width),
                    (int) (y_scale * rect.height));
        }
        return null;
    }

    /**
     * Builds a fresh engine subject for bulk enrollment at startup. Unlike setSubject, it does not
     * hand ownership to an NCheckSubject, so the subject is not closed here. With neither a
     * template nor an image it returns null, and so does a template that fails to load.
     */
    private NSubject getSubject(IdentificationData identificationData, BiometricType biometricType) {
        NSubject subject = null;
        try {
            // Template data takes precedence, and the modality is then ignored because the
            // template already carries its biometric records.
            if (identificationData.getTemplate() != null) {
                NBuffer buffer = new NBuffer(identificationData.getTemplate());
                subject = NSubject.fromMemory(buffer);
            } else if (identificationData.getImage() != null) {
                subject = new NSubject();
                NBuffer buffer = new NBuffer(identificationData.getImage());
                NImage image = NImage.fromMemory(buffer);

                // Only the matching modality gets an entry. For any other BiometricType the
                // subject is returned with no face, finger or iris added.
                if (biometricType == BiometricType.face) {
                    NFace face = new NFace();
                    face.setImage(image);
                    subject.getFaces().add(face);
                } else if (biometricType == BiometricType.finger) {

                    // Finger images reporting under 250 dpi on an axis are forced to 500 dpi on
                    // that axis. Example: a 96 dpi scan is treated as 500 dpi. Each axis is
                    // checked on its own.
                    float horzResolution = image.getHorzResolution();
                    if (horzResolution < 250f) {
                        image.setHorzResolution(500);
                    }

                    float vertResolution = image.getVertResolution();
                    if (vertResolution < 250f) {
                        image.setVertResolution(500);
                    }

                    image.setResolutionIsAspectRatio(false);

                    NFinger finger = new NFinger();
                    finger.setImage(image);
                    subject.getFingers().add(finger);
                } else if (biometricType == BiometricType.iris) {
                    NIris iris = new NIris();
                    iris.setImage(image);
                    subject.getIrises().add(iris);
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Invalid template");
        }
        return subject;
    }

    /**
     * Fills an NCheckSubject used in try-with-resources by its callers, registering the buffer,
     * image or template with it so they share its lifetime. Callers then read getSubject() and
     * treat null as no usable data.
     */
    private void setSubject(NCheckSubject nCheckSubject, IdentificationData identificationData,
                            BiometricType biometricType) {
        try {
            // Template first: the raw bytes are wrapped once and handed to both the buffer and the
            // NTemplate, so the image branch is skipped even when an image is also present.
            if (identificationData.getTemplate() != null) {
                NBuffer buffer = new NBuffer(identificationData.getTemplate());
                nCheckSubject.setBuffer(buffer);
                NTemplate template = new NTemplate(buffer);
                nCheckSubject.setTemplate(template);
            } else if (identificationData.getImage() != null) {
                NBuffer buffer = new NBuffer(identificationData.getImage());
                nCheckSubject.setBuffer(buffer);
                NImage image = NImage.fromMemory(buffer);
                nCheckSubject.setImage(image);

                // As in getSubject, modalities other than face, finger and iris leave only the
                // image registered, with no biometric attached.
                if (biometricType == BiometricType.face) {
                    NFace face = new NFace();
                    face.setImage(image);
                    nCheckSubject.setFace(face);
                } else if (biometricType == BiometricType.finger) {

                    // Same low-resolution correction as in getSubject: any axis under 250 dpi
                    // becomes 500 dpi before the finger is built.
                    float horzResolution = image.getHorzResolution();
                    if (horzResolution < 250f) {
                        image.setHorzResolution(500);
                    }

                    float vertResolution = image.getVertResolution();
                    if (vertResolution < 250f) {
                        image.setVertResolution(500);
                    }

                    image.setResolutionIsAspectRatio(false);

                    NFinger finger = new NFinger();
                    finger.setImage(image);
                    nCheckSubject.setFinger(finger);
                } else if (biometricType == BiometricType.iris) {
                    NIris iris = new NIris();
                    iris.setImage(image);
                    nCheckSubject.setIris(iris);
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Invalid template");
        }

    }

    /**
     * Always builds from the image bytes and ignores any stored template, so extraction runs again
     * from scratch. It has no try block, so a decoding failure propagates to
     * extractDuplicateCheckEnroll's catch.
     */
    private void setImagePrioritySubject(NCheckSubject nCheckSubject, byte[] imageData, BiometricType biometricType) {
        NBuffer buffer = new NBuffer(imageData);
        nCheckSubject.setBuffer(buffer);
        NImage image = NImage.fromMemory(buffer);
        nCheckSubject.setImage(image);

        if (biometricType == BiometricType.face) {
            NFace face = new NFace();
            face.setImage(image);
            nCheckSubject.setFace(face);
        } else if (biometricType == BiometricType.finger) {

            // Same finger resolution correction as in the other builders: under 250 dpi on an axis
            // is raised to 500.
            float horzResolution = image.getHorzResolution();
            if (horzResolution < 250f) {
                image.setHorzResolution(500);
            }

            float vertResolution = image.getVertResolution();
            if (vertResolution < 250f) {
                image.setVertResolution(500);
            }

            image.setResolutionIsAspectRatio(false);

            NFinger finger = new NFinger();
            finger.setImage(image);
            nCheckSubject.setFinger(finger);
        } else if (biometricType == BiometricType.iris) {
            NIris iris = new NIris();
            iris.setImage(image);
            nCheckSubject.setIris(iris);
        }

    }

    @PostConstruct
    private void initNServerEngine() {
        // With no host configured this does nothing, and engine stays null until initEngine builds
        // the local client.
        if (hostname != null && !hostname.trim().isEmpty()) {
            LOGGER.info("Initializing Biometric client to connect to NServer");
            engine = new NBiometricClient();
            engine.setUseDeviceManager(false);

            NClusterBiometricConnection connection = new NClusterBiometricConnection();
            connection.setHost(hostname);

            // Zero or negative ports are replaced by the built-in defaults, and the field is
            // overwritten so later reads see the effective value.
            if (port <= 0) {
                port = 24932;
            }
            connection.setAdminPort(port);

            if (clientPort <= 0) {
                clientPort = 25452;
            }
            connection.setPort(clientPort);

            engine.getRemoteConnections().add(connection);

            // Start-up face thresholds. Enrollment and identification later replace them from
            // customer settings.
            engine.setFacesQualityThreshold((byte) 30);
            engine.setFacesConfidenceThreshold((byte) 30);

            engine.initialize();
            // After initialize, the set of local operations is emptied, unlike the local path,
            // which never sets it.
            engine.setLocalOperations(EnumSet.noneOf(NBiometricOperation.class));
            engine.setFacesTemplateSize(NTemplateSize.MEDIUM);

            // Detailed results are needed by identifyGroup, which reads
            // getMatchingDetails().getFacesMatchedIndex() from each result.
            engine.setMatchingWithDetails(true);

        }
    }

    /**
     * Performs the mode-specific part of initEngine. In remote mode it only announces progress and
     * marks the service READY. In local mode it checks licensing and counts, builds a local
     * client, resets visitor enrollment flags, then loads and enrolls employee templates in pages.
     * Any early return leaves matchingServiceStatus at INITIALIZING, so initEngine reports the
     * failure.
     */
    private void initializeBiometricEngine() {

        if (hostname != null && !hostname.trim().isEmpty()) {

            applicationEventPublisher.publishEvent(
                    new NCheckApplicationEvent(NCheckApplicationStatus.MATCHING_SERVER_INITIALIZING));

            // The remote client was already configured by initNServerEngine, so nothing is
            // enrolled locally here.
            this.matchingServiceStatus = AuthenticationServiceStatus.READY;

        } else {

            // Local mode uses a single customer: the first one with a non-null name. Its employee
            // count drives the licence and SQLite warnings.
            Customer customer = customerRepository.findTopByNameIsNotNull();
            Long count = personService.getEmployeeCount(customer);

            // Exceeding the licence user limit only publishes a warning event; initialization
            // continues.
            if (count > licenseUtil.getUserLimit()) {
                LOGGER.info("User count exceeds License limit!");
                applicationEventPublisher
                        .publishEvent(new NCheckApplicationEvent(NCheckApplicationStatus.USER_COUNT_EXCEEDS));
            }

            // The driver name is read from a JVM system property, not from Spring configuration.
            // Example: 150 users on the SQLite driver exceed the limit of 100 and raise the
            // warning, but loading still proceeds.
            if (System.getProperty("spring.datasource.driver-class-name").equalsIgnoreCase("org.sqlite.JDBC")
                    && count > SQLITE_MAX_COUNT) {
                LOGGER.info("User count exceeded above the recommended SQLite capacity!");
                applicationEventPublisher.publishEvent(
                        new NCheckApplicationEvent(NCheckApplicationStatus.SQLITE_USER_COUNT_LIMIT_WARNING));
            }

            // Without a licence this returns before engine is created, leaving the previous engine
            // value in place and the status not READY.
            if (!licenseUtil.isObtained()) {
                LOGGER.info("License not obtained");
                return;
            }

            engine = new NBiometricClient();
            engine.setUseDeviceManager(false);

            applicationEventPublisher.publishEvent(
                    new NCheckApplicationEvent(NCheckApplicationStatus.MATCHING_SERVER_INITIALIZING));

            // Clearing the database connection and remote connections keeps this client purely
            // in-process.
            engine.setDatabaseConnection(null);
            engine.getRemoteConnections().clear();
            engine.setFacesQualityThreshold((byte) 30);
            engine.setFacesConfidenceThreshold((byte) 30);

            engine.initialize();
            engine.setFacesTemplateSize(NTemplateSize.MEDIUM);

            engine.setMatchingWithDetails(true);

            LOGGER.info("Initializing local matching service.");
            LOGGER.info("Mark visitors as not enrolled.");
            // Visitor enrollment flags are reset before loading because only employee templates
            // are enrolled below. Any visitor marked enrolled would otherwise disagree with the
            // fresh engine.
            visitService.resetEnrollUnenrollStatus(customer);

            // The page count uses the repository's total row count, while each page is filtered by
            // customer and SUCCESS_ENROLLMENT status, so trailing pages may be short or empty.
            // Example: 1234 rows give ceil(1234 / 500) = 3 pages.
            int totalPage = (int) Math.ceil(authenticationDataRepository.count() / (float) AUTH_PAGE_LOAD_SIZE);

            LOGGER.info("Enrolling Employees..");
            for (int currentPage = 0; currentPage < totalPage; currentPage++) {
                // Each page gets its own enroll task, closed by try-with-resources before the next
                // page. A failed page is only logged and does not stop later pages.
                try (NBiometricTask enrollTask = engine.createTask(EnumSet.of(NBiometricOperation.ENROLL), null);) {

                    // Sorting by dataId keeps page boundaries stable while the loop walks through
                    // them.
                    PageRequest authPageRequest = PageRequest.of(currentPage, AUTH_PAGE_LOAD_SIZE, Sort.Direction.ASC,
                            "dataId");
                    Page<AuthenticationData> authDataPage = authenticationDataRepository
                            .findEmployeeAuthenticationDataByCustomerAndStatus(customer,
                                    AuthenticationDataStatus.SUCCESS_ENROLLMENT, authPageRequest);

                    List<AuthenticationData> authenticationDataList = authDataPage.getContent();

                    List<String> authDataIds = authenticationDataList.stream().map(AuthenticationData::getDataId)
                            .map(String::valueOf).collect(Collectors.toList());
                    // Templates for the whole page are fetched in one call, keyed by the decimal
                    // dataId string.
                    Map<String, byte[]> authDataTemplates = fileDataService.getFiles(customer,
                            FileDataDirectory.AUTHENTICATION_TEMPLATE, authDataIds);

                    for (AuthenticationData authData : authenticationDataList) {
                        // Only the template slot is filled, so getSubject takes the template path.
                        // A record whose template file is missing is logged and skipped.
                        IdentificationData idData = new IdentificationData(null,
                                authDataTemplates.get(String.valueOf(authData.getDataId())));
                        if (idData.getTemplate() == null) {
                            LOGGER.warn(
                                    "Template not available while biometric engine initialization! " + authData.getDataId());
                            continue;
                        }
                        NSubject subject = this.getSubject(idData, authData.getModality());
                        // A subject that failed to load comes back null and is left out. Each
                        // added subject gets its dataId as engine id, which later match results
                        // are parsed back into.
                        if (subject != null) {
                            subject.setId(String.valueOf(authData.getDataId()));
                            enrollTask.getSubjects().add(subject);
                        }
                    }

                    engine.performTask(enrollTask);
                    NBiometricStatus status = enrollTask.getStatus();
                    if (status != NBiometricStatus.OK) {
                        LOGGER.info("Enrollment failed: " + status);
                    } else {
                        LOGGER.info("Templates enrolled");
                    }
                }

                // Progress is published on pages 0, 10, 20 and so on, as an integer percentage.
                // Example: page 10 of 25 reports 10 × 100 / 25 = 40. A final 100 is sent after the
                // loop.
                if (currentPage % 10 == 0) {
                    applicationEventPublisher.publishEvent(new NCheckApplicationEvent(
                            NCheckApplicationStatus.MATCHING_INITIALIZATION_PROGRESS, currentPage * 100 / totalPage));
                }
            }
            applicationEventPublisher.publishEvent(
                    new NCheckApplicationEvent(NCheckApplicationStatus.MATCHING_INITIALIZATION_PROGRESS, 100));
            // Reached even when some pages failed to enroll; per-page failures are only logged.
            this.matchingServiceStatus = AuthenticationServiceStatus.READY;

        }
    }

    /**
     * Checks the first record of the freshly extracted template against the customer's enrollment
     * quality setting for its modality. A template with no records of that modality fails. Its
     * quality is always written to authenticationData, even when the check then fails.
     */
    private boolean validateExtraction(Customer customer, AuthenticationData authenticationData, NSubject subject,
                                       int overrideFaceQuality) {
        NTemplate template = subject.getTemplate();
        BiometricType biometricType = authenticationData.getModality();

        int qualityThreshold = 0;
        int extractionQuality = 0;
        switch (biometricType) {
            case face:
                if (template.getFaces() == null || template.getFaces().getRecords() == null
                        || template.getFaces().getRecords().isEmpty()) {
                    LOGGER.info("No face!");
                    return false;
                }
                NLRecord record = template.getFaces().getRecords().get(0);
                extractionQuality = record.getQuality();
                // A face override above zero replaces the ENROLLMENT_FACE_QUALITY setting; callers
                // pass -1 to use the setting. Settings are parsed as a byte, so a value outside
                // -128 to 127 throws NumberFormatException to the caller.
                qualityThreshold = overrideFaceQuality <= 0
                        ? Byte.parseByte(
                        settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_FACE_QUALITY))
                        : overrideFaceQuality;
                break;
            case finger:
                if (template.getFingers() == null || template.getFingers().getRecords() == null
                        || template.getFingers().getRecords().isEmpty()) {
                    LOGGER.info("No finger!");
                    return false;
                }
                NFRecord fRecord = template.getFingers().getRecords().get(0);
                extractionQuality = fRecord.getQuality();
                qualityThreshold = Byte.parseByte(
                        settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_FINGER_QUALITY));
                break;
            case iris:
                if (template.getIrises() == null || template.getIrises().getRecords() == null
                        || template.getIrises().getRecords().isEmpty()) {
                    LOGGER.info("No iris!");
                    return false;
                }
                NERecord eRecord = template.getIrises().getRecords().get(0);
                extractionQuality = eRecord.getQuality();
                qualityThreshold = Byte.parseByte(
                        settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_IRIS_QUALITY));
                break;
            // Any other modality leaves both quality and threshold at 0, so the check passes and 0
            // is stored as the template quality.
            default:
                break;
        }

        authenticationData.setTemplateQuality(extractionQuality);

        // The comparison is strict. Example: quality 49 against threshold 50 fails, while 50
        // against 50 passes.
        if (extractionQuality < qualityThreshold) {
            LOGGER.info("Not Enough Quality: {} Threshold: {}", extractionQuality, qualityThreshold);
            return false;
        }

        return true;
    }

    /**
     * Identifies the subject against the whole gallery and groups hits above the threshold by
     * person. For each person it keeps the best score plus a table of every matching dataId and
     * its score. It returns null when identification fails outright, and an empty map when nothing
     * qualifies or MATCH_NOT_FOUND is returned.
     */
    private Map<Person, MatchingDetail> getCloseMatchingPersons(NSubject subject, Customer customer, UserGroup group,
                                                                Person excludePerson, int threshold, int maxResults) {

        NBiometricStatus status = engine.identify(subject);
        // MATCH_NOT_FOUND counts as a normal outcome, so the loop below simply sees no results and
        // the method returns an empty map.
        if (status != NBiometricStatus.OK && status != NBiometricStatus.MATCH_NOT_FOUND) {
            LOGGER.warn("Failed to get close matches : {}", status);
            return null;
        }

        Map<Person, MatchingDetail> closeMatches = new HashMap<>();
        NSubject.MatchingResultCollection details = subject.getMatchingResults();

        for (NMatchingResult matchingResult : details) {
            LOGGER.info(matchingResult.getId() + " : " + matchingResult.getScore());
            try {
                Long id = Long.valueOf(matchingResult.getId());
                AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);
                // A hit counts only if its id resolves to a record of this customer and its score
                // is strictly above the threshold.
                if (authData != null && matchingResult.getScore() > threshold) {
                    LOGGER.info("Duplicate with {} {}", authData.getPerson().getPersonId(),
                            matchingResult.getScore());
                    // Lets enrollment ignore hits on the person being enrolled, so re-enrolling
                    // the same person is not reported as a duplicate.
                    if (excludePerson != null && excludePerson.equals(authData.getPerson())) {
                        continue;
                    }

                    // The group check is applied to every hit, so the behaviour for a null group
                    // comes from UserGroupService.
                    if (!userGroupService.isInGroup(group, authData.getPerson())) {
                        continue;
                    }

                    // The first qualifying hit for a person creates the entry with that hit's
                    // score. Later hits add their own dataId to the same table.
                    if (closeMatches.get(authData.getPerson()) == null) {
                        final Person p = authData.getPerson();
                        MatchingDetail matchingDetails = new MatchingDetail();
                        matchingDetails.setEmployeeCode(p.getEmployeeCode());
                        matchingDetails.setScore(matchingResult.getScore());
                        matchingDetails.setThreshold(threshold);
                        matchingDetails.setAuthenticationData(new Hashtable<>());

                        closeMatches.put(p, matchingDetails);
                    }

                    MatchingDetail matchingDetails = closeMatches.get(authData.getPerson());
                    matchingDetails.getAuthenticationData().put(authData.getDataId(), matchingResult.getScore());
                    // The entry's score rises to the highest hit seen. Example: hits of 60 then 75
                    // for one person leave a score of 75 and two table entries.
                    if (matchingDetails.getScore() < matchingResult.getScore()) {
                        matchingDetails.setScore(matchingResult.getScore());
                    }

                }
            } catch (NumberFormatException ex) {
                LOGGER.error("Invalid authentication data id: " + matchingResult.getId(), ex);
            }

            // The size check runs after every result, including skipped ones. Results are walked
            // in engine order, so reaching maxResults persons stops the scan even if better hits
            // follow.
            if (closeMatches.size() >= maxResults) {
                break;
            }
        }

        return closeMatches;
    }

    /**
     * Removes the template enrolled under the record's dataId. A missing id counts as success, so
     * deleting twice is harmless. Any other status, or an exception, yields DELETE_ERROR with no
     * payload.
     */
    @Override
    public AuthenticationResult<AuthenticationData> delete(Customer customer, AuthenticationData authenticationData) {

        try {
            NBiometricStatus status = engine.delete(String.valueOf(authenticationData.getDataId()));

            if (status == NBiometricStatus.OK || status == NBiometricStatus.ID_NOT_FOUND) {
                return new AuthenticationResult<>(AuthenticationError.OK, authenticationData);
            }
            LOGGER.info("Deleting failed: {}", status);
        } catch (Exception th) {
            LOGGER.error("Fail to delete template", th);
        }

        return new AuthenticationResult<>(AuthenticationError.DELETE_ERROR, null);
    }

    /**
     * Attempts every deletion even after one fails and reports DELETE_ERROR if any failed. As in
     * delete, ID_NOT_FOUND is not a failure, and an empty list returns OK.
     */
    @Override
    public AuthenticationError deleteAll(Customer customer, List<AuthenticationData> authenticationData) {

        boolean failed = false;

        for (AuthenticationData auth : authenticationData) {
            NBiometricStatus status = engine.delete(String.valueOf(auth.getDataId()));
            if (status != NBiometricStatus.OK && status != NBiometricStatus.ID_NOT_FOUND) {
                LOGGER.info("Deleting failed: {}  Authentication Data ID: {}", status, auth.getDataId());
                failed = true;
            }
        }

        // Failures are reported only as this single code; which ids failed appears only in the
        // log.
        if (failed) {
            return AuthenticationError.DELETE_ERROR;
        } else {
            return AuthenticationError.OK;
        }
    }

    /**
     * The person argument is not used, and the status returned by deleteAll is discarded.
     */
    @Override
    public void deleteAllForGroup(Customer customer, Person person, List<AuthenticationData> authenticationDatas) {
        this.deleteAll(customer, authenticationDatas);
    }

    /**
     * The person and consumer instance are not used; deletion is by dataId only, and the status
     * returned by deleteAll is discarded.
     */
    @Override
    public void deleteAllForInstance(Customer customer, Person person, List<AuthenticationData> authenticationDatas,
                                     ConsumerInstance consumerInstance) {
        this.deleteAll(customer, authenticationDatas);
    }

    /**
     * Enrolls one record in several steps: build the subject, apply customer face settings,
     * extract a template if only an image was given, check quality, optionally look for
     * duplicates, then enroll under the dataId. The first failing step returns its error. An
     * exception anywhere, or a non-OK enroll status, ends in EXTRACTION_ERROR.
     */
    @Override
    public AuthenticationResult<AuthenticationData> enroll(Customer customer, AuthenticationData authenticationData,
                                                           IdentificationData identificationData, boolean duplicateCheck) {
        LOGGER.info("Start to enroll");
        try (NCheckSubject nCheckSubject = new NCheckSubject()) {
            setSubject(nCheckSubject, identificationData, authenticationData.getModality());

            NSubject subject = nCheckSubject.getSubject();
            // A null subject means the template or image could not be decoded, or neither was
            // supplied.
            if (subject == null) {
                LOGGER.info("Invalid identification record, No data available: {}", authenticationData.getDataId());
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            subject.setId(String.valueOf(authenticationData.getDataId()));

            // These setters change the shared client, so the customer's confidence and yaw limits
            // stay in effect for later calls of any method.
            engine.setFacesConfidenceThreshold(
                    Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FACE_CONFIDENCE)));
            engine.setFacesMaximalYaw(
                    Float.parseFloat(settingsService.getCustomerSettings(customer, SettingsKey.MAX_FACE_YAW)));
            // Quality thresholds are zeroed so extraction never rejects on quality.
            // validateExtraction then applies the enrollment quality setting itself, which is what
            // records the quality on the record.
            engine.setFacesQualityThreshold((byte) 0);
            engine.setFingersQualityThreshold((byte) 0);
            engine.setIrisesQualityThreshold((byte) 0);

            // Extraction runs only for image input. NONE is accepted alongside OK, and any other
            // status is mapped through getExtractionErrors.
            if (identificationData.getTemplate() == null) {
                LOGGER.info("Creating Template");
                NBiometricStatus status = engine.createTemplate(subject);
                if (status != NBiometricStatus.OK && status != NBiometricStatus.NONE) {
                    LOGGER.info("Failed to extract: {}", status);
                    return new AuthenticationResult<>(getExtractionErrors(status), null);
                }
            }

            if (!this.validateExtraction(customer, authenticationData, subject, -1)) {
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            // Skipping the duplicate check only logs a warning; enrollment then proceeds
            // unchecked.
            if (duplicateCheck) {
                // Check for the duplicates
                int enrollmentFar = Integer
                        .parseInt(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_ACCURACY));
                // At most 5 other persons are gathered. The enrollee's own person is excluded, and
                // the group argument is null.
                Map<Person, MatchingDetail> closeMatches = this
                        .getCloseMatchingPersons(subject, customer, null, authenticationData.getPerson(), enrollmentFar, 5);

                // A null map means the duplicate search failed, so enrollment is refused rather
                // than risk an unchecked enroll.
                if (closeMatches == null) {
                    return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
                }

                // The duplicates are returned as the third argument of the result so the caller
                // can show the conflicting persons.
                if (!closeMatches.isEmpty()) {
                    return new AuthenticationResult<>(AuthenticationError.DUPLICATE_FOUND, null,
                            closeMatches.values());
                }
            } else {
                LOGGER.warn("Duplicate check skipped!");
            }

            NBiometricStatus status = engine.enroll(subject);
            if (status == NBiometricStatus.OK) {
                // Only in standalone deployments, and only when the template was extracted here,
                // is the serialized template written back onto the record for the caller to
                // persist.
                if (deploymentType.isStandalone() && identificationData.getTemplate() == null) {
                    NBuffer nBuffer = subject.getTemplate().save();
                    authenticationData.setTemplateData(nBuffer.toByteArray());
                }
                return new AuthenticationResult<>(AuthenticationError.OK, authenticationData);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to enroll:" + authenticationData.getDataId(), ex);
        }
        // Reached for a failed enroll status and for exceptions; both return EXTRACTION_ERROR with
        // no payload.
        LOGGER.info("Matcher status: {}", matchingServiceStatus);
        return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
    }

    /**
     * Image-only enrollment with caller-supplied face thresholds and a list of persons already
     * accepted as duplicates. It always extracts from the image, and any stored template is
     * ignored. The first unaccepted duplicate stops it with DUPLICATE_FOUND; otherwise the subject
     * is enrolled.
     */
    @Override
    public AuthenticationResult<AuthenticationData> extractDuplicateCheckEnroll(Customer customer,
                                                                                AuthenticationData authenticationData, IdentificationData identificationData, long faceQuality,
                                                                                long faceConfidence, Set<Person> duplicatePersons) {

        // A template alone is not enough here, because extraction must run under the supplied
        // thresholds.
        if (identificationData.getImage() == null) {
            LOGGER.warn("Image not available! {}", authenticationData.getDataId());
            return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
        }

        try (NCheckSubject nCheckSubject = new NCheckSubject()) {
            setImagePrioritySubject(nCheckSubject, identificationData.getImage(), authenticationData.getModality());

            NSubject subject = nCheckSubject.getSubject();
            if (subject == null) {
                LOGGER.info("No valid data available for enroll");
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            subject.setId(String.valueOf(authenticationData.getDataId()));

            // A non-negative faceConfidence is used directly. Example: -1 falls back to the
            // ENROLLMENT_FACE_CONFIDENCE setting.
            engine.setFacesConfidenceThreshold((byte) (faceConfidence >= 0 ? faceConfidence
                    : Byte.parseByte(
                    settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_FACE_CONFIDENCE))));
            engine.setFacesMaximalYaw(
                    Float.parseFloat(settingsService.getCustomerSettings(customer, SettingsKey.MAX_FACE_YAW)));
            engine.setFacesQualityThreshold((byte) 0);
            engine.setFingersQualityThreshold((byte) 0);
            engine.setIrisesQualityThreshold((byte) 0);

            NBiometricStatus status = engine.createTemplate(subject);
            if (status != NBiometricStatus.OK && status != NBiometricStatus.NONE) {
                LOGGER.info("Failed to extract: {}", status);
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            // faceQuality of zero or below defers to the ENROLLMENT_FACE_QUALITY setting inside
            // validateExtraction.
            if (!this.validateExtraction(customer, authenticationData, subject, (int) faceQuality)) {
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            LOGGER.info("Checking for Duplicates");
            status = engine.identify(subject);

            // Only an OK status triggers the duplicate scan. MATCH_NOT_FOUND or any other status
            // goes straight on to enrollment.
            if (status == NBiometricStatus.OK) {
                int enrollmentFar = Integer
                        .parseInt(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_ACCURACY));
                NSubject.MatchingResultCollection details = subject.getMatchingResults();
                for (NMatchingResult matchingResult : details) {
                    LOGGER.info(matchingResult.getId() + " : " + matchingResult.getScore());
                    try {
                        Long id = Long.valueOf(matchingResult.getId());
                        AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);

                        // The threshold is ENROLLMENT_ACCURACY and the comparison is strict. Hits
                        // whose id does not belong to this customer are ignored.
                        if (authData != null && matchingResult.getScore() > enrollmentFar) {

                            // Hits on the enrollee's own person are skipped before anything else
                            // is checked.
                            if (authData.getPerson().equals(authenticationData.getPerson())) {
                                continue;
                            }

                            LOGGER.info("Duplicate with {} {}", authData.getPerson().getPersonId(),
                                    matchingResult.getScore());
                            // Persons the caller has already accepted as duplicates do not block
                            // enrollment. A null set accepts none.
                            if (duplicatePersons != null && duplicatePersons.contains(authData.getPerson())) {
                                LOGGER.info("Already marked as duplicate!");
                                continue;
                            }

                            // Unlike enroll, no match details are attached, so the caller only
                            // learns that some duplicate exists.
                            return new AuthenticationResult<>(AuthenticationError.DUPLICATE_FOUND, null);
                        }
                    } catch (NumberFormatException ex) {
                        LOGGER.error("Invalid authentication data id: " + matchingResult.getId(), ex);
                    }
                }
            }

            status = engine.enroll(subject, false);

            if (status == NBiometricStatus.OK) {
                // Inside this try, identificationData.getImage() is known to be non-null; only the
                // template check decides whether the extracted template is written back in
                // standalone mode.
                if (deploymentType.isStandalone() && identificationData.getTemplate() == null) {
                    NBuffer nBuffer = subject.getTemplate().save();
                    authenticationData.setTemplateData(nBuffer.toByteArray());
                }
                return new AuthenticationResult<>(AuthenticationError.OK, authenticationData);
            } else {
                LOGGER.info("Failed to enroll! {}", status);
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

        } catch (Exception ex) {
            LOGGER.error("Failed to enroll:" + authenticationData.getDataId(), ex);
            return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
        }
    }

    /**
     * Public wrapper that builds the subject from caller data and applies no per-customer engine
     * settings. It returns an empty map when the data cannot be decoded, and passes on null from
     * the private search when identification fails.
     */
    @Override
    public Map<Person, MatchingDetail> getCloseMatchingPersons(IdentificationData data, BiometricType type,
                                                               Customer customer, UserGroup group, int threshold, int maxResults) {

        Map<Person, MatchingDetail> suggestedPersons = new HashMap<>();

        try (NCheckSubject nCheckSubject = new NCheckSubject()) {
            setSubject(nCheckSubject, data, type);

            NSubject subject = nCheckSubject.getSubject();
            if (subject == null) {
                LOGGER.info("No valid data available for identification");
                return new HashMap<>();
            }
            return this.getCloseMatchingPersons(subject, customer, group, null, threshold, maxResults);
        } catch (IOException e) {
            LOGGER.error("Failed to get close matching persons for " + customer.getCustomerId(), e);
        }
        return suggestedPersons;
    }

    @Override
    public String getName() {
        return NServerMatcher.class.getSimpleName();
    }

    /**
     * Identifies a sample against the gallery and settles on one person, several candidates, or an
     * error. Customer thresholds and liveness settings are pushed onto the shared client first.
     * These settings are parsed outside the try, so a malformed value throws to the caller.
     */
    @Override
    public AuthenticationResult<Person> identify(IdentificationData data, BiometricType type, UserGroup group,
                                                 Customer customer, int identificationFar) {
        long startTime = System.currentTimeMillis();
        engine.setFacesConfidenceThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FACE_CONFIDENCE)));
        engine.setFacesMaximalYaw(
                Float.parseFloat(settingsService.getCustomerSettings(customer, SettingsKey.MAX_FACE_YAW)));
        engine.setFacesQualityThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FACE_QUALITY)));
        engine.setFingersQualityThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FINGER_QUALITY)));
        engine.setIrisesQualityThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.IRIS_QUALITY)));
        // Liveness is switched on or off on every call, so one customer's choice never leaks into
        // the next call.
        boolean livenessDetection = Boolean.parseBoolean(settingsService.getCustomerSettings(customer,
                SettingsKey.SERVER_LIVENESS_CHECK));
        if (!livenessDetection) {
            engine.setFacesDetectLiveness(false);
        } else {
            engine.setFacesDetectLiveness(true);
            engine.setFacesLivenessConfidenceThreshold(
                    Byte.parseByte(settingsService.getCustomerSettings(
                            customer, SettingsKey.LIVENESS_CONFIDENCE_THRESHOLD)));
        }
        try (NCheckSubject nCheckSubject = new NCheckSubject()) {
            setSubject(nCheckSubject, data, type);

            NSubject subject = nCheckSubject.getSubject();
            if (subject == null) {
                LOGGER.info("No valid data available for identification");
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            NBiometricStatus status;
            try {
                // Exceptions from identify itself return BIOMETRIC_MATCHER_ERROR without recording
                // a timing, unlike the other failure paths.
                status = engine.identify(subject);
            } catch (Exception e) {
                LOGGER.info("Biometric matcher error", e);
                return new AuthenticationResult<>(AuthenticationError.BIOMETRIC_MATCHER_ERROR, null);
            }

            if (status == NBiometricStatus.OK) {
                Map<Person, MatchingDetail> closeMatchesAbove = new HashMap<>();
                Map<Person, MatchingDetail> closeMatchesBelow = new HashMap<>();
                Person maxIdentifiedPerson = null;
                int maxScore = 0; // set default identification score
                // Results are copied and sorted by score, highest first, so all above-threshold
                // hits come before any below-threshold ones.
                List<NMatchingResult> details = new ArrayList<>(subject.getMatchingResults()); // sorting matching result
                details.sort((s1, s2) -> s2.getScore() - s1.getScore()); // Descending order
                Map.Entry<Person, Integer> firstMatch = null;
                Map.Entry<Person, Integer> secondMatch = null;

                for (NMatchingResult matchingResult : details) {
                    try {
                        Long id = Long.valueOf(matchingResult.getId());
                        AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);
                        if (authData != null) {
                            Person identifiedPerson = authData.getPerson();

                            // With a group, hits on persons outside it are skipped entirely. A
                            // null group, or a record with no person, passes through.
                            if (group != null && identifiedPerson != null
                                    && !userGroupService.isInGroup(group, identifiedPerson)) {
                                continue;
                            }

                            // Strictly above identificationFar counts as a match. Each person
                            // keeps only their best-scoring hit.
                            if (matchingResult.getScore() > identificationFar) { // matched score list
                                if (!closeMatchesAbove.containsKey(identifiedPerson)
                                        || closeMatchesAbove.get(identifiedPerson).getScore() < matchingResult.getScore()) {
                                    MatchingDetail matchDetail = new MatchingDetail();
                                    matchDetail.setEmployeeCode(identifiedPerson.getEmployeeCode());
                                    matchDetail.setScore(matchingResult.getScore());
                                    matchDetail.setThreshold(identificationFar);
                                    closeMatchesAbove.put(identifiedPerson, matchDetail);
                                }
                                // With a positive threshold, only the first above-threshold hit
                                // passes this test, because its score then exceeds the threshold.
                                // Given the sort, that hit is the top score.
                                if (maxScore < identificationFar) { // set default if this person supposedly no.1 matched
                                    maxIdentifiedPerson = identifiedPerson;
                                    maxScore = matchingResult.getScore();
                                }
                                // firstMatch is the top hit, and secondMatch is the next hit
                                // belonging to a different person, so it holds the runner-up's
                                // best score.
                                if (firstMatch == null) { // assign first match person and its score
                                    firstMatch = new AbstractMap.SimpleEntry<>(identifiedPerson, matchingResult.getScore());
                                } else if (secondMatch == null && !firstMatch.getKey().equals(identifiedPerson)) {
                                    // assign second match person and it's score
                                    secondMatch = new AbstractMap.SimpleEntry<>(identifiedPerson, matchingResult.getScore());
                                }
                            } else { // below match score list
                                // Because of the descending sort, this map fills only when no hit
                                // passes the threshold. Its entries are then offered as candidates
                                // instead of a match.
                                if (closeMatchesAbove.isEmpty() && (!closeMatchesBelow.containsKey(identifiedPerson)
                                        || closeMatchesBelow.get(identifiedPerson).getScore() < matchingResult.getScore())) {
                                    // if above score exist there's no need to add close below match
                                    MatchingDetail matchDetail = new MatchingDetail();
                                    matchDetail.setEmployeeCode(identifiedPerson.getEmployeeCode());
                                    matchDetail.setScore(matchingResult.getScore());
                                    matchDetail.setThreshold(identificationFar);
                                    closeMatchesBelow.put(identifiedPerson, matchDetail);
                                }
                            }
                        }
                    } catch (NumberFormatException ex) {
                        // Each unparsable id records a failed timing, and the finished loop still
                        // records a successful one.
                        ApplicationStatisticsStore.updateIdentifyNServerStats(
                                System.currentTimeMillis() - startTime, false);
                        LOGGER.error("Invalid authentication data id:" + matchingResult.getId(), ex);
                    }
                }

                ApplicationStatisticsStore.updateIdentifyNServerStats(System.currentTimeMillis() - startTime, true);
                // One qualifying person is a clear match. With several, the top person still wins
                // when it leads the runner-up by more than 12 points.
                if (closeMatchesAbove.size() == 1) {
                    return new AuthenticationResult<>(AuthenticationError.OK, maxIdentifiedPerson);
                } else if (closeMatchesAbove.size() > 1) {
                    // Example: a top score of 80 and a runner-up of 66 differ by 14, so the top
                    // person is returned; 80 and 70 differ by 10, so every above-threshold
                    // candidate is returned as MULTIPLE_MATCHES_FOUND.
                    if (firstMatch != null && secondMatch != null
                            && firstMatch.getValue() - secondMatch.getValue() > FIRST_SECOND_MATCH_SCORE_DIFF) {
                        return new AuthenticationResult<>(AuthenticationError.OK, firstMatch.getKey());
                    } else
                        return new AuthenticationResult<>(AuthenticationError.MULTIPLE_MATCHES_FOUND, null,
                                closeMatchesAbove.values());
                }

                // Hits below the threshold are still returned as candidates under
                // MULTIPLE_MATCHES_FOUND. NO_MATCHING is reserved for an empty result list or one
                // filtered out entirely by the group.
                if (!closeMatchesBelow.isEmpty()) {
                    return new AuthenticationResult<>(AuthenticationError.MULTIPLE_MATCHES_FOUND, null,
                            closeMatchesBelow.values());
                }

                return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
            } else {
                LOGGER.info("Identification failed: " + status);
                ApplicationStatisticsStore.updateIdentifyNServerStats(System.currentTimeMillis() - startTime, true);
                // Engine statuses are mapped one to one onto AuthenticationError where a
                // counterpart exists. Engine and communication faults collapse into
                // BIOMETRIC_MATCHER_ERROR, and any status not listed becomes IDENTIFICATION_ERROR.
                switch (status) {
                    case MASK_DETECTED:
                        return new AuthenticationResult<>(AuthenticationError.MASK_DETECTED, null);
                    case MATCH_NOT_FOUND:
                        return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
                    case SPOOF_DETECTED:
                        return new AuthenticationResult<>(AuthenticationError.SPOOF_DETECTED, null);
                    case BAD_OBJECT:
                        return new AuthenticationResult<>(AuthenticationError.BAD_OBJECT, null);
                    case BAD_DYNAMIC_RANGE:
                        return new AuthenticationResult<>(AuthenticationError.BAD_DYNAMIC_RANGE, null);
                    case BAD_EXPOSURE:
                        return new AuthenticationResult<>(AuthenticationError.BAD_EXPOSURE, null);
                    case BAD_SHARPNESS:
                        return new AuthenticationResult<>(AuthenticationError.BAD_SHARPNESS, null);
                    case TOO_NOISY:
                        return new AuthenticationResult<>(AuthenticationError.TOO_NOISY, null);
                    case BAD_CONTRAST:
                        return new AuthenticationResult<>(AuthenticationError.BAD_CONTRAST, null);
                    case BAD_LIGHTING:
                        return new AuthenticationResult<>(AuthenticationError.BAD_LIGHTING, null);
                    case OCCLUSION:
                        return new AuthenticationResult<>(AuthenticationError.OCCLUSION, null);
                    case BAD_POSE:
                        return new AuthenticationResult<>(AuthenticationError.BAD_POSE, null);
                    case OPERATION_NOT_ACTIVATED:
                        return new AuthenticationResult<>(AuthenticationError.ACTIVATION_ERROR, null);
                    case OPERATION_NOT_SUPPORTED:
                    case SOURCE_ERROR:
                    case CAPTURE_ERROR:
                    case COMMUNICATION_ERROR:
                    case INTERNAL_ERROR:
                        return new AuthenticationResult<>(AuthenticationError.BIOMETRIC_MATCHER_ERROR, null);
                    default:
                        return new AuthenticationResult<>(AuthenticationError.IDENTIFICATION_ERROR, null);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Fail to identify", ex);
        }
        // Only exceptions outside the inner identify call reach this point, such as subject
        // building or the NCheckSubject close; they record a failed timing and return
        // EXTRACTION_ERROR.
        ApplicationStatisticsStore.updateIdentifyNServerStats(System.currentTimeMillis() - startTime, false);
        return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
    }

    /**
     * Face-only identification that returns a view with the matched person or a list of close
     * matches, each carrying the authentication data id. The threshold comes from the
     * RECOGNITION_ACCURACY setting rather than from the caller, and the liveness settings are left
     * unchanged.
     */
    @Override
    public AuthenticationResult<PersonIdentifyView> identifyWithClosematch(IdentificationData data, Customer customer,
                                                                           UserGroup userGroup) {
        long startTime = System.currentTimeMillis();
        engine.setFacesConfidenceThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FACE_CONFIDENCE)));
        engine.setFacesMaximalYaw(
                Float.parseFloat(settingsService.getCustomerSettings(customer, SettingsKey.MAX_FACE_YAW)));
        engine.setFacesQualityThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FACE_QUALITY)));
        engine.setFingersQualityThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FINGER_QUALITY)));
        engine.setIrisesQualityThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.IRIS_QUALITY)));

        try (NCheckSubject nCheckSubject = new NCheckSubject()) {
            // The modality is fixed to face regardless of what the data contains.
            setSubject(nCheckSubject, data, BiometricType.face);

            NSubject subject = nCheckSubject.getSubject();
            if (subject == null) {
                LOGGER.info("No valid data available for identification");
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            NBiometricStatus status = engine.identify(subject);
            if (status == NBiometricStatus.OK) {
                int identificationFar = Integer
                        .parseInt(settingsService.getCustomerSettings(customer, SettingsKey.RECOGNITION_ACCURACY));
                NSubject.MatchingResultCollection details = subject.getMatchingResults();
                Map<Person, CloseMatchView> closeMatchesAbove = new HashMap<>();
                Map<Person, CloseMatchView> closeMatchesBelow = new HashMap<>();
                Person maxIdentifiedPerson = null;
                int maxScore = 0;

                // Results are walked in engine order, with no sort, unlike identify.
                for (NMatchingResult matchingResult : details) {
                    try {
                        Long id = Long.valueOf(matchingResult.getId());
                        AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);
                        if (authData != null) {
                            Person identifiedPerson = authData.getPerson();
                            // With a non-null group, every hit is checked for membership and the
                            // misses are logged by employee code.
                            if (userGroup != null && !userGroupService.isInGroup(userGroup, identifiedPerson)) {
                                LOGGER.warn("Employee not in the group identified: " + identifiedPerson.getEmployeeCode());
                                continue;
                            }

                            if (matchingResult.getScore() > identificationFar) {
                                if (!closeMatchesAbove.containsKey(identifiedPerson)
                                        || closeMatchesAbove.get(identifiedPerson).getScore() < matchingResult.getScore()) {
                                    CloseMatchView matchDetail = new CloseMatchView();
                                    matchDetail.setIdentifiedPerson(identifiedPerson);
                                    matchDetail.setScore(matchingResult.getScore());
                                    matchDetail.setThreshold(identificationFar);
                                    matchDetail.setAuthenticationDataId(authData.getDataId());
                                    closeMatchesAbove.put(identifiedPerson, matchDetail);
                                }

                                // As in identify, with a positive threshold only the first
                                // above-threshold hit in engine order sets the person. When
                                // exactly one person qualifies, that is the person used below.
                                if (maxScore < identificationFar) {
                                    maxIdentifiedPerson = identifiedPerson;
                                    maxScore = matchingResult.getScore();
                                }
                            } else {
                                // Without sorting, below-threshold hits can be collected before an
                                // above-threshold one appears. They are only used when no person
                                // passes the threshold.
                                if (closeMatchesAbove.isEmpty() && (!closeMatchesBelow.containsKey(identifiedPerson)
                                        || closeMatchesBelow.get(identifiedPerson).getScore() < matchingResult.getScore())) {
                                    CloseMatchView matchDetail = new CloseMatchView();
                                    matchDetail.setIdentifiedPerson(identifiedPerson);
                                    matchDetail.setScore(matchingResult.getScore());
                                    matchDetail.setThreshold(identificationFar);
                                    matchDetail.setAuthenticationDataId(authData.getDataId());
                                    closeMatchesBelow.put(identifiedPerson, matchDetail);
                                }
                            }
                        }
                    } catch (NumberFormatException ex) {
                        ApplicationStatisticsStore.updateIdentifyNServerStats(
                                System.currentTimeMillis() - startTime, false);
                        LOGGER.error("Invalid authentication data id:" + matchingResult.getId(), ex);
                    }
                }

                ApplicationStatisticsStore.updateIdentifyNServerStats(System.currentTimeMillis() - startTime, true);
                PersonIdentifyView identifyView = new PersonIdentifyView();
                // A single qualifying person fills the view from that person's best hit: data id,
                // score and threshold. Several persons, or only below-threshold hits, fill the
                // close-match list instead, and the status is still OK.
                if (closeMatchesAbove.size() == 1) {
                    identifyView.setIdentifiedPerson(maxIdentifiedPerson);
                    CloseMatchView closeMatchView = closeMatchesAbove.get(maxIdentifiedPerson);
                    identifyView.setAuthenticationDataId(closeMatchView.getAuthenticationDataId());
                    identifyView.setScore(closeMatchView.getScore());
                    identifyView.setThreshold(closeMatchView.getThreshold());
                } else if (closeMatchesAbove.size() > 1) {
                    identifyView.setCloseMatches(closeMatchesAbove.values());
                } else {
                    if (!closeMatchesBelow.isEmpty()) {
                        identifyView.setCloseMatches(closeMatchesBelow.values());
                    } else {
                        return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
                    }
                }
                return new AuthenticationResult<>(AuthenticationError.OK, identifyView);
            }
            LOGGER.info("Identification failed: " + status);
            // MATCH_NOT_FOUND is a normal no-match. Every other non-OK status falls through to
            // EXTRACTION_ERROR with a failed timing.
            if (status == NBiometricStatus.MATCH_NOT_FOUND) {
                ApplicationStatisticsStore.updateIdentifyNServerStats(System.currentTimeMillis() - startTime, true);
                return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
            }
        } catch (Exception ex) {
            LOGGER.error("Fail to identify", ex);
        }
        ApplicationStatisticsStore.updateIdentifyNServerStats(System.currentTimeMillis() - startTime, false);
        return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
    }

    /**
     * Finds every face in one image and identifies each against the gallery. The result is one
     * view per detected face with its position in percent and the person matched to it, if any.
     * Errors are logged and whatever views were built are still returned with OK; only a missing
     * image returns EXTRACTION_ERROR.
     */
    @Override
    public AuthenticationResult<List<IdentifiedPersonView>> identifyGroup(IdentificationData data, Customer customer,
                                                                          UserGroup userGroup) {
        List<IdentifiedPersonView> identifiedList = new ArrayList<>();
        if (data.getImage() == null) {
            LOGGER.info("Invalid identification record, No data available");
            return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, identifiedList);
        }
        NSubject subject = null;
        NSubject identifySubject = null;
        NBuffer buffer = null;
        NFace face = null;
        NFace tempFace = null;
        NImage image = null;
        NTemplate template = null;
        NLTemplate faceTemplate = null;

        try {
            subject = new NSubject();
            buffer = new NBuffer(data.getImage());
            image = NImage.fromMemory(buffer);

            face = new NFace();
            face.setImage(image);

            // Multiple-subject mode lets extraction detect several faces. Faces beyond the main
            // one come back as related subjects.
            subject.setMultipleSubjects(true);
            subject.getFaces().add(face);

            NBiometricStatus status;
            // The task is closed right after it runs, and its status is only logged. Faces that
            // failed extraction are filtered out below by their missing records.
            try (NBiometricTask task = engine.createTask(EnumSet.of(NBiometricOperation.CREATE_TEMPLATE), subject)) {
                int minIOD = Integer.parseInt(settingsService.getCustomerSettings(customer, SettingsKey.GROUP_FACES_MIN_IOD));
                task.setProperty(FACES_MIN_IOD, minIOD);
                engine.performTask(task);
                status = task.getStatus();
            }
            LOGGER.info("Extraction status: " + status);

            // A combined face template is built with one record per face. Record i and
            // identifiedList entry i must refer to the same face, because match details report the
            // face by index.
            identifySubject = new NSubject();
            identifySubject.setTemplate(new NTemplate());
            faceTemplate = new NLTemplate();
            for (NSubject relatedSubject : subject.getRelatedSubjects()) {
                if (relatedSubject.getTemplate() == null) {
                    LOGGER.info("No template");
                    continue;
                }
                if (relatedSubject.getTemplate().getFaces() == null
                        || relatedSubject.getTemplate().getFaces().getRecords() == null) {
                    LOGGER.info("No faces or records");
                    continue;
                } else if (relatedSubject.getTemplate().getFaces().getRecords().isEmpty()) {
                    LOGGER.info("No records");
                    continue;
                }

                // The record and the view for each face are appended in the same step, which keeps
                // the two lists in index lockstep.
                faceTemplate.getRecords().add(relatedSubject.getTemplate().getFaces().getRecords().get(0));

                // The previous related face is closed before the next one is taken. The last one
                // is closed in the finally block.
                if (tempFace != null) {
                    tempFace.close();
                }
                tempFace = relatedSubject.getFaces().get(0);
                Rectangle rectangle;
                if (tempFace != null) {
                    rectangle = this.getFaceRectangle(tempFace, image.getWidth(), image.getHeight());
                } else {
                    // Without a face object the view covers the whole image, 0 to 100 percent on
                    // both axes.
                    rectangle = new Rectangle(0, 0, 100, 100);
                }

                IdentifiedPersonView identifiedPersonView = new IdentifiedPersonView(null, rectangle, 0);
                identifiedList.add(identifiedPersonView);
            }

            // The main subject's own face is added last, so it takes the final index in both
            // lists.
            if (!subject.getFaces().isEmpty()) {

                if (subject.getTemplate().getFaces() == null || subject.getTemplate().getFaces().getRecords() == null
                        || subject.getTemplate().getFaces().getRecords().isEmpty()) {
                    LOGGER.info("No faces or records in the main subject");
                } else {
                    faceTemplate.getRecords().add(subject.getTemplate().getFaces().getRecords().get(0));
                    identifiedList.add(new IdentifiedPersonView(null,
                            this.getFaceRectangle(subject.getFaces().get(0), image.getWidth(), image.getHeight()), 0));
                }
            }

            // The combined template is serialized and reloaded as an NTemplate so it can be set on
            // the identify subject.
            template = new NTemplate(faceTemplate.save());
            identifySubject.setTemplate(template);

            // The identify status is not checked; an empty or failed result simply leaves every
            // view without a person.
            engine.identify(identifySubject);

            NSubject.MatchingResultCollection details = identifySubject.getMatchingResults();
            List<Person> identifiedPersons = new ArrayList<>();

            for (NMatchingResult matchingResult : details) {
                try {
                    Long id = Long.valueOf(matchingResult.getId());
                    LOGGER.info("ID: " + id);
                    NMatchingDetails matchingDetails = matchingResult.getMatchingDetails();
                    LOGGER.info("Faces matching indexes:" + matchingDetails.getFacesMatchedIndex());
                    AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);
                    if (authData != null && (userGroup == null || userGroupService.isInGroup(userGroup, authData.getPerson()))) {
                        Person identifiedPerson = authData.getPerson();

                        // A person is assigned only at their first result. The index from the
                        // match details selects which face view receives them.
                        if (!identifiedPersons.contains(identifiedPerson)) {
                            identifiedPersons.add(identifiedPerson);
                            identifiedList.get(matchingDetails.getFacesMatchedIndex()).setPerson(identifiedPerson,
                                    matchingResult.getScore());
                        }
                    }
                } catch (NumberFormatException ex) {
                    LOGGER.error("Invalid authentication data id:" + matchingResult.getId(), ex);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Group identification failed", e);

        } finally {

            if (subject != null) {
                subject.close();
            }
            if (identifySubject != null) {
                identifySubject.close();
            }
            if (buffer != null) {
                buffer.close();
            }
            if (face != null) {
                face.close();
            }
            if (tempFace != null) {
                tempFace.close();
            }
            if (image != null) {
                image.close();
            }
            if (template != null) {
                template.close();
            }
            if (faceTemplate != null) {
                faceTemplate.close();
            }
        }
        return new AuthenticationResult<>(AuthenticationError.OK, identifiedList);
    }

    /**
     * Entry point for local initialization and a re-announce in remote mode. The status is set to
     * INITIALIZING before the work starts, so an early return inside initializeBiometricEngine
     * leaves it there and the NOT_INITIALIZED event is published.
     */
    @Override
    public void initEngine() {
        this.matchingServiceStatus = AuthenticationServiceStatus.INITIALIZING;
        initializeBiometricEngine();
        if (this.matchingServiceStatus == AuthenticationServiceStatus.READY) {
            applicationEventPublisher
                    .publishEvent(new NCheckApplicationEvent(NCheckApplicationStatus.MATCHING_SERVER_INITIALIZED));
        } else {
            applicationEventPublisher
                    .publishEvent(new NCheckApplicationEvent(NCheckApplicationStatus.MATCHING_SERVER_NOT_INITIALIZED));
        }
    }

    /**
     * End-to-end self-test using the reserved id -1. It clears -1, checks that the image is not
     * yet matched, enrolls it as -1, checks that it is now matched, and deletes it again. Each
     * step records its duration, and the first failure returns the view with an error message.
     */
    @Override
    public BiometricServerView testBiometricServer(byte[] testImage, Integer groupId) {
        // groupId is unboxed for the view, so a null group id throws here before the try.
        BiometricServerView testView = new BiometricServerView(BiometricService.NSERVER, groupId.intValue());
        NSubject subject = null;
        NFace face = null;
        NBuffer buffer = null;

        try {
            long time = System.currentTimeMillis();
            // Clearing treats ID_NOT_FOUND as success, because -1 normally does not exist yet.
            NBiometricStatus status = engine.delete("-1");
            if (status != NBiometricStatus.OK && status != NBiometricStatus.ID_NOT_FOUND) {
                testView.setCleared(false);
                testView.setErrorMessage("Failed to clear:" + status);
                return testView;
            } else {
                testView.setCleared(true);
                testView.setClearTime(System.currentTimeMillis() - time);
            }

            time = System.currentTimeMillis();
            face = new NFace();
            buffer = new NBuffer(testImage);
            face.setSampleBuffer(buffer);
            subject = new NSubject();
            subject.getFaces().add(face);

            // The image is passed as a sample buffer, so identify has to extract it.
            // MATCH_NOT_FOUND is the expected outcome of this step.
            status = engine.identify(subject);

            if (status == NBiometricStatus.OK) {
                NSubject.MatchingResultCollection details = subject.getMatchingResults();
                for (NMatchingResult matchingResult : details) {
                    // Any hit on -1 before enrollment means stale data was left behind, and the
                    // test stops.
                    if (matchingResult.getId().equals("-1")) {
                        testView.setIdentifyWithoutImage(false);
                        testView.setErrorMessage("Image identified without enrolling" + status);
                        return testView;
                    }
                }
            } else if (status != NBiometricStatus.MATCH_NOT_FOUND) {

                testView.setIdentifyWithoutImage(false);
                testView.setErrorMessage("Identification call failed" + status);
                return testView;
            }
            testView.setIdentifyWithoutImage(true);
            testView.setIdentifyWithoutImageTime(System.currentTimeMillis() - time);

            time = System.currentTimeMillis();
            // Each step rebuilds the face, buffer and subject from the test image after closing
            // the previous ones. The finally block closes only the current set.
            subject.close();
            face.close();
            buffer.close();
            face = new NFace();
            buffer = new NBuffer(testImage);
            face.setSampleBuffer(buffer);
            subject = new NSubject();
            subject.getFaces().add(face);
            subject.setId("-1");
            status = engine.enroll(subject);

            if (status != NBiometricStatus.OK) {
                testView.setEnrolled(false);
                testView.setErrorMessage("Enroll failed" + status);
                return testView;
            } else {
                testView.setEnrolled(true);
                testView.setEnrollTime(System.currentTimeMillis() - time);
            }

            time = System.currentTimeMillis();

            subject.close();
            face.close();
            buffer.close();
            face = new NFace();
            buffer = new NBuffer(testImage);
            face.setSampleBuffer(buffer);
            subject = new NSubject();
            subject.getFaces().add(face);

            // The freshly built subject has no id; success requires -1 among the results, whatever
            // its score.
            status = engine.identify(subject);

            if (status == NBiometricStatus.OK) {
                NSubject.MatchingResultCollection details = subject.getMatchingResults();
                boolean identified = false;
                for (NMatchingResult matchingResult : details) {
                    if (matchingResult.getId().equals("-1")) {
                        identified = true;
                        break;

                    }
                }
                if (!identified) {
                    testView.setIdentifyWithImage(false);
                    testView.setErrorMessage("Not identify the enrolled subject" + status);
                    return testView;
                } else {
                    testView.setIdentifyWithImage(true);
                    testView.setIdentifyWithImageTime(System.currentTimeMillis() - time);
                }

            } else {
                testView.setIdentifyWithImage(false);
                testView.setErrorMessage("Identification call failed" + status);
                return testView;
            }

            time = System.currentTimeMillis();

            status = engine.delete("-1");

            // The final delete accepts only OK. Unlike the first clear, ID_NOT_FOUND here counts
            // as a failure, since -1 was just enrolled.
            if (status != NBiometricStatus.OK) {
                testView.setDeleted(false);
                testView.setErrorMessage("Failed to delete:" + status);
                return testView;
            } else {
                testView.setDeleted(true);
                testView.setDeleteTime(System.currentTimeMillis() - time);
                testView.setErrorMessage("Test success");
                return testView;
            }
        } catch (Exception ex) {
            LOGGER.warn("Test Failed", ex);
            testView.setException(true);
        } finally {
            if (subject != null) {
                subject.close();
            }

            if (face != null) {
                face.close();
            }

            if (buffer != null) {
                buffer.close();
            }
        }
        return testView;
    }

    /**
     * Removes the test template -1 and reports the elapsed time. Any non-OK status, including
     * ID_NOT_FOUND, is a failure whose message is the status name.
     */
    @Override
    public MatchingServerTestResults testDelete(int groupId) {
        long time = System.currentTimeMillis();
        NBiometricStatus status = engine.delete("-1");
        if (status == NBiometricStatus.OK) {
            return new MatchingServerTestResults(true, System.currentTimeMillis() - time, "Success", null);
        } else {
            return new MatchingServerTestResults(false, System.currentTimeMillis() - time, status.toString(), null);
        }
    }

    /**
     * Enrolls the test image under id -1 and reports the elapsed time. A second run without
     * testDelete in between goes to the engine with the same id again.
     */
    @Override
    public MatchingServerTestResults testEnroll(byte[] testImage, int groupId) {
        long time = System.currentTimeMillis();
        try (NFace face = new NFace(); NSubject subject = new NSubject();) {
            face.setSampleBuffer(new NBuffer(testImage));

            subject.getFaces().add(face);
            subject.setId("-1");

            NBiometricStatus status = engine.enroll(subject);

            if (status == NBiometricStatus.OK) {
                return new MatchingServerTestResults(true, System.currentTimeMillis() - time, "Success", null);
            } else {
                return new MatchingServerTestResults(false, System.currentTimeMillis() - time, status.toString(), null);
            }
        }
    }

    /**
     * Identifies the test image and, on OK, reports every result as an "id : score" line with no
     * threshold applied. Other statuses report only the status name.
     */
    @Override
    public MatchingServerTestResults testIdentify(byte[] testImage, int groupId) {
        long time = System.currentTimeMillis();
        try (NFace face = new NFace(); NSubject subject = new NSubject();) {

            face.setSampleBuffer(new NBuffer(testImage));

            subject.getFaces().add(face);
            subject.setId("-1");

            NBiometricStatus status = engine.identify(subject);

            if (status == NBiometricStatus.OK) {
                StringBuilder matchingResults = new StringBuilder();
                NSubject.MatchingResultCollection details = subject.getMatchingResults();
                for (NMatchingResult matchingResult : details) {
                    matchingResults.append(matchingResult.getId() + " : " + matchingResult.getScore() + "\n");
                }
                return new MatchingServerTestResults(true, System.currentTimeMillis() - time, matchingResults.toString(),
                        null);
            } else {
                return new MatchingServerTestResults(false, System.currentTimeMillis() - time, status.toString(), null);
            }
        }
    }

    /**
     * Verifies a sample against one person by running a full gallery identify. It succeeds if any
     * hit belongs to one of that person's AuthenticationData ids and scores strictly above the
     * ENROLLMENT_ACCURACY setting. A person with no records returns NO_MATCHING before any engine
     * call.
     */
    @Override
    public AuthenticationResult<Person> verify(Customer customer, IdentificationData data, BiometricType type,
                                               Person person) {
        long starttime = System.currentTimeMillis();
        List<AuthenticationData> authenticationData = authenticationDataRepository.findByPerson(person);
        List<Long> authenticationIds = new ArrayList<>();

        for (AuthenticationData auth : authenticationData) {
            authenticationIds.add(auth.getDataId());
        }

        if (authenticationIds.isEmpty()) {
            return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
        }

        try (NCheckSubject nCheckSubject = new NCheckSubject()) {
            setSubject(nCheckSubject, data, type);

            NSubject subject = nCheckSubject.getSubject();
            if (subject == null) {
                LOGGER.info("No valid data available for verification");
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            // Identify runs with whatever thresholds the shared client last received from another
            // call, since none are set here.
            NBiometricStatus status = engine.identify(subject);

            if (status == NBiometricStatus.OK) {
                int verificationThreshold = Integer
                        .parseInt(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_ACCURACY));
                NSubject.MatchingResultCollection details = subject.getMatchingResults();
                for (NMatchingResult matchingResult : details) {
                    try {
                        Long id = Long.valueOf(matchingResult.getId());

                        // The first qualifying hit wins, and only success records a call time
                        // through updateCallTime.
                        if (authenticationIds.contains(id) && matchingResult.getScore() > verificationThreshold) {
                            updateCallTime(System.currentTimeMillis() - starttime);
                            return new AuthenticationResult<>(AuthenticationError.OK, person);
                        }
                    } catch (NumberFormatException ex) {
                        LOGGER.error("Invalid authentication data id:" + matchingResult.getId(), ex);
                    }
                }
                return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
            } else if (status == NBiometricStatus.MATCH_NOT_FOUND) {
                LOGGER.info("Matcher status: {}", matchingServiceStatus);
                return new AuthenticationResult<>(AuthenticationError.NO_MATCHING, null);
            } else {
                LOGGER.info("Matcher status: {}", matchingServiceStatus);
                LOGGER.info("Extraction failed: {}", status);
            }
        } catch (Exception th) {
            LOGGER.error("Fail to delete template", th);
        }

        LOGGER.info("Matcher status:" + matchingServiceStatus);
        return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
    }

    /**
     * Compares two samples directly with a one-to-one engine verify, without touching the gallery.
     * OK carries no payload; any other status, including a non-match, returns
     * BIOMETRIC_MATCHER_ERROR.
     */
    @Override
    public AuthenticationResult<VerificationResults> verifyData(IdentificationData data1, IdentificationData data2,
                                                                BiometricType type) {
        try (NCheckSubject nCheckSubject1 = new NCheckSubject();
             NCheckSubject nCheckSubject2 = new NCheckSubject()) {

            setSubject(nCheckSubject1, data1, type);
            setSubject(nCheckSubject2, data2, type);

            NSubject subject1 = nCheckSubject1.getSubject();
            NSubject subject2 = nCheckSubject2.getSubject();
            if (subject1 == null || subject2 == null) {
                LOGGER.info("No valid data available for verification");
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            NBiometricStatus status = engine.verify(subject1, subject2);

            if (status == NBiometricStatus.OK) {
                return new AuthenticationResult<>(AuthenticationError.OK, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new AuthenticationResult<>(AuthenticationError.BIOMETRIC_MATCHER_ERROR, null);
    }

    /**
     * Lists every gallery record this record's stored template scores strictly above the
     * ENROLLMENT_ACCURACY setting against, for the de-duplication report. Failures at any step are
     * logged, and the view is returned with whatever scores it holds.
     */
    @Override
    public DeDuplicationView getMatches(Customer customer, AuthenticationData authenticationData) {

        DeDuplicationView retVal = new DeDuplicationView(authenticationData);

        // Unlike identify, the yaw limit and the liveness settings are left as they are on the
        // shared client.
        engine.setFacesConfidenceThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FACE_CONFIDENCE)));
        engine.setFacesQualityThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FACE_QUALITY)));
        engine.setFingersQualityThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.FINGER_QUALITY)));
        engine.setIrisesQualityThreshold(
                Byte.parseByte(settingsService.getCustomerSettings(customer, SettingsKey.IRIS_QUALITY)));

        try (NCheckSubject nCheckSubject = new NCheckSubject()) {

            // The template is read from file storage by dataId, so a record with no stored file
            // yields no subject and an empty view.
            byte[] template = fileDataService.getFile(customer, FileDataDirectory.AUTHENTICATION_TEMPLATE,
                    String.valueOf(authenticationData.getDataId()));

            IdentificationData data = new IdentificationData(null, template);

            setSubject(nCheckSubject, data, authenticationData.getModality());

            NSubject subject = nCheckSubject.getSubject();
            if (subject == null) {
                LOGGER.info("No valid data available for identification");
                return retVal;
            }

            NBiometricStatus status = engine.identify(subject);
            if (status == NBiometricStatus.OK) {
                NSubject.MatchingResultCollection details = subject.getMatchingResults();
                for (NMatchingResult matchingResult : details) {
                    try {
                        Long id = Long.valueOf(matchingResult.getId());
                        AuthenticationData authData = authenticationDataRepository.findByCustomer(customer, id);

                        // The setting is read and parsed again for each result; a hit scoring
                        // exactly the threshold is not recorded.
                        int enrollmentFar = Integer
                                .parseInt(settingsService.getCustomerSettings(customer, SettingsKey.ENROLLMENT_ACCURACY));
                        if (authData != null && matchingResult.getScore() > enrollmentFar) {
                            retVal.setScore(authData, matchingResult.getScore());
                        }
                    } catch (NumberFormatException ex) {
                        LOGGER.error("Invalid authentication data id:" + matchingResult.getId(), ex);
                    }
                }
            } else {
                LOGGER.info("Identification failed: " + status);
            }
        } catch (Exception ex) {
            LOGGER.error("Fail to identify", ex);
        }

        return retVal;
    }

    /**
     * Re-enrolls a record into the engine with no settings, quality check or duplicate check, for
     * example after the engine has lost its templates. Only an OK enroll returns the record; every
     * other outcome is EXTRACTION_ERROR.
     */
    @Override
    public AuthenticationResult<AuthenticationData> enrollExistingRecord(AuthenticationData authenticationData,
                                                                         IdentificationData identificationData) {
        try (NCheckSubject nCheckSubject = new NCheckSubject()) {
            setSubject(nCheckSubject, identificationData, authenticationData.getModality());

            NSubject subject = nCheckSubject.getSubject();
            if (subject == null) {
                LOGGER.info("Invalid identification record, No data available: {}", authenticationData.getDataId());
                return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
            }

            subject.setId(String.valueOf(authenticationData.getDataId()));

            // Enrollment uses the dataId as the engine id, so a record already present under that
            // id gets whatever result the engine's enroll returns.
            NBiometricStatus status = engine.enroll(subject);

            if (status == NBiometricStatus.OK) {
                return new AuthenticationResult<>(AuthenticationError.OK, authenticationData);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to enroll:" + authenticationData.getDataId(), ex);
        }
        LOGGER.info("Matcher status: {}", matchingServiceStatus);
        return new AuthenticationResult<>(AuthenticationError.EXTRACTION_ERROR, null);
    }
}
