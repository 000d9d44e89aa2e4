/*
 * Synchronizes a customer's people and eventlogs with QuickBooks Online through its REST API. It
 * keeps local link records (QuickbookPerson, QuickbookTimeActivity) whose newest lastUpdatedAt is
 * the default starting point of the next sync. Employee sync takes two steps: getSyncEmployees
 * reads a page of changed QuickBooks employees and maps them onto local Person objects without
 * saving, and syncEmployees saves the persons the caller sends back and links them to their
 * QuickBooks references. syncEventlogs runs asynchronously as a customer job, pushing each
 * eventlog as a Time-Activity create, update or delete and reporting progress, failure or
 * cancellation through CustomerService. Remote calls use RestTemplates from getRestTemplate, with
 * the bearer token and realm id of the signed-in QuickBooks user.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.QuickbookPerson;
import com.pelnenor.ncheck.bo.QuickbookTimeActivity;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.quickbook.EmployeeRef;
import com.pelnenor.ncheck.bo.quickbook.QueryCount;
import com.pelnenor.ncheck.bo.quickbook.QueryResponse;
import com.pelnenor.ncheck.bo.quickbook.QuickbookEmployee;
import com.pelnenor.ncheck.bo.quickbook.QuickbookError;
import com.pelnenor.ncheck.bo.quickbook.QuickbookResponse;
import com.pelnenor.ncheck.bo.quickbook.TimeActivityDeleteReq;
import com.pelnenor.ncheck.bo.quickbook.TimeActivityReqBody;
import com.pelnenor.ncheck.bo.quickbook.TimeActivityResponse;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookEmployeeSyncStatus;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookSyncEmployee;
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.QuickbookPersonRepository;
import com.pelnenor.ncheck.repository.QuickbookTimeActivityRepository;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.QuickbookService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.SimpleTimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring singleton whose fields are only injected collaborators and the API base URL; tokens,
 * realm ids, headers and date formats are built as locals inside each call, so no per-call values
 * are kept in fields.
 */
@Service
public class QuickbookServiceBean implements QuickbookService {
    private final static Logger LOGGER = LogManager.getLogger(QuickbookServiceBean.class);
    /**
     * Tag passed to LoggerUtil for this class's progress and failure messages; LOGGER above is
     * used for raw QuickBooks error bodies and info messages.
     */
    private final static String TAG = QuickbookServiceBean.class.getSimpleName();
    /**
     * Root of every QuickBooks URL built here; each request appends /v3/company/{realmid}/... to
     * it, so a trailing slash would put a double slash in every request path.
     */
    @Value("${social.quickbook.api_base_url}")
    private String BASE_URL;
    @Autowired
    private OAuth2UserService oAuth2UserService;
    @Autowired
    private QuickbookPersonRepository quickbookPersonRepository;
    @Autowired
    private QuickbookTimeActivityRepository quickbookTimeActivityRepository;
    @Autowired
    private PersonRepository personRepository;
    @Autowired
    private EventlogRepository eventlogRepository;
    /**
     * Looks up the stored OAuth2 client for the registration "quickbook" and the signed-in
     * principal's name; its access token is the bearer token of every request.
     */
    @Autowired
    private OAuth2AuthorizedClientService authorizedClientService;
    /**
     * Supplies the licence headroom that syncEmployees counts down.
     */
    @Autowired
    private PersonService personService;

    /**
     * Job bookkeeping for syncEventlogs: cancellation checks, progress percentages and final
     * status.
     */
    @Autowired
    private CustomerService customerService;

    /**
     * Builds a fresh RestTemplate per call. The buffering factory keeps each response body in
     * memory so it can be read more than once. The Jackson converter gets a mapper with
     * FAIL_ON_UNKNOWN_PROPERTIES off, so QuickBooks replies carrying fields the response classes
     * lack still deserialize instead of failing.
     */
    private RestTemplate getRestTemplate() {
        ClientHttpRequestFactory factory = new BufferingClientHttpRequestFactory(new SimpleClientHttpRequestFactory());
        RestTemplate restTemplate = new RestTemplate(factory);

        // Reuses the Jackson converter RestTemplate registers by default when Jackson is on the
        // classpath, so its position among the converters is kept and only its mapper is swapped.
        MappingJackson2HttpMessageConverter converter = restTemplate.getMessageConverters().stream()
                .filter(MappingJackson2HttpMessageConverter.class::isInstance)
                .map(MappingJackson2HttpMessageConverter.class::cast)
                .findFirst()
                .orElse(null);

        // Without a registered Jackson converter, one is appended at the end of the list, after
        // the default converters.
        if (converter == null) {
            // fallback if none was initialized yet
            ObjectMapper objectMapper = new ObjectMapper();

            // insert the modifications
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // initialize the converter with the custom mapper
            converter = new MappingJackson2HttpMessageConverter();
            converter.setObjectMapper(objectMapper);
            restTemplate.getMessageConverters().add(converter);
        } else {
            // initialize the specific instance yourself
            ObjectMapper objectMapper = new ObjectMapper();

            // add your modifications
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            converter.setObjectMapper(objectMapper);
        }

        return restTemplate;
    }

    /**
     * Turns an offset in seconds into the ±HH:mm suffix appended to Time-Activity times. Example:
     * 19800 gives hours 5, remainder 1800, mins 30, so "+05:30"; -12600 gives abs 12600, hours 3,
     * mins 30, so "-03:30"; 0 gives "+00:00". Leftover seconds below a minute are dropped by the
     * integer division.
     */
    private String getZone(long offset) {
        int hours = 0, remainder, mins = 0;

        // the sign is written separately, so hours and minutes use the absolute offset
        long absOffset = Math.abs(offset);
        // The cast binds to absOffset before dividing, so this is integer division truncating to
        // whole hours.
        hours = (int) absOffset / 3600;
        remainder = (int) absOffset - hours * 3600;
        mins = remainder / 60;

        return String.format("%s%02d:%02d", offset >= 0 ? "+" : "-", hours, mins);
    }

    /**
     * Formats the time as local date-time text in the given offset (seconds) and appends that offset.
     */
    private String formatEventTime(SimpleDateFormat format, Date time, long offset) {
        // SimpleTimeZone takes its raw offset in milliseconds, hence offset * 1000; for example
        // 19800 s becomes 19,800,000 ms. The zone stays set on the passed format, so every call
        // must set it again before formatting, because the caller reuses one format for start and
        // end times whose offsets may differ.
        format.setTimeZone(new SimpleTimeZone((int) (offset * 1000L), "event"));
        return String.format("%s%s", format.format(time), getZone(offset));
    }

    /**
     * Reads one Time-Activity by its QuickBooks id to obtain its current state, chiefly its
     * SyncToken. Returns the body only on 200 with a body. Any other status, or any exception,
     * including the HttpStatusCodeException RestTemplate throws for 4xx/5xx replies, is logged and
     * turned into null, which syncEventlogs treats as a failed job.
     */
    private TimeActivityResponse getQuickbookTimeActivity(RestTemplate restTemplate, String accessToken, String realmid, String id) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(accessToken);
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

            String baseQuery = String.format("%s/v3/company/%s/timeactivity/%s?minorversion=23", BASE_URL, realmid, id);
            HttpEntity<String> entity = new HttpEntity(headers);

            ResponseEntity<TimeActivityResponse> response = restTemplate.exchange(baseQuery, HttpMethod.GET, entity, TimeActivityResponse.class);
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                return response.getBody();
            } else {
                LoggerUtil.logError(TAG, String.format("Failed to get Timeactivity: %s", response.getStatusCode()));
            }
        } catch (Exception ex) {
            LoggerUtil.logError(TAG, String.format("Failed to get TimeActivity %s", id), ex);
        }

        return null;
    }

    /**
     * Copies QuickBooks employee fields onto a Person without saving it. Address fields are
     * overwritten only when a primary address exists, and the phone only when a primary phone
     * exists; otherwise the person's values stay. Names are always overwritten, even with null. An
     * inactive employee marks the person deleted and an active one clears the flag.
     */
    private void updateParameters(Person p, QuickbookEmployee qbEmployee) {
        // Set address if Quickbooks employee has address
        if (qbEmployee.getPrimaryAddress() != null) {
            p.setAddress1(qbEmployee.getPrimaryAddress().getLine1());
            p.setAddress2(qbEmployee.getPrimaryAddress().getLine2());
            p.setCity(qbEmployee.getPrimaryAddress().getCity());
            p.setStateProvinceRegion(qbEmployee.getPrimaryAddress().getCountrySubDivisionCode());
            p.setZipOrPostalCode(qbEmployee.getPrimaryAddress().getPostalCode());
            p.setCountry(qbEmployee.getPrimaryAddress().getCountry());
        }

        p.setFirstName(qbEmployee.getGivenName());
        p.setLastName(qbEmployee.getFamilyName());
        p.setDeleted(!qbEmployee.isActive());
        if (qbEmployee.getPrimaryPhone() != null) {
            p.setPrimaryTelephone(qbEmployee.getPrimaryPhone().getFreeFormNumber());
        }
    }

    /**
     * Saves the persons the caller confirmed, QuickbookSyncEmployee entries of the kind
     * getSyncEmployees returns, and links each to its QuickBooks reference. Employees are
     * processed in list order. The first licence or employee-code problem stops the loop and
     * returns a status, while persons handled before it were already saved. On completion the
     * status is SUCCESS and syncedPerson holds every saved person in order.
     */
    @Override
    public QuickbookEmployeeSyncStatus syncEmployees(List<QuickbookSyncEmployee> employees, Customer customer) {
        // Number of further active persons the customer's licence allows; only activating a person
        // (reviving a deleted one or creating a non-deleted one) consumes one. Example: with 1
        // left and two new active employees, the first is saved and the second returns
        // LICENSE_EXCEEDS.
        long remainingUsers = personService.remainingPersonLimit(customer);
        QuickbookEmployeeSyncStatus syncStatus = new QuickbookEmployeeSyncStatus();

        List<Person> syncPersons = new ArrayList<>();
        // The list is attached before the loop, so a LICENSE_EXCEEDS or CONFLICT_EMP_CODE return
        // on this status object already carries the persons saved so far.
        syncStatus.setSyncedPerson(syncPersons);

        for (QuickbookSyncEmployee qbEmployee : employees) {
            // Entries without a sync person are skipped without touching the licence count or the
            // link table.
            if (qbEmployee.getSyncPerson() != null) {
                Person syncPerson = qbEmployee.getSyncPerson();
                // Recorded before any check so an early return reports which person blocked the
                // sync; cleared at the end of the iteration once that person and its link are
                // saved.
                syncStatus.setCurrentSyncPerson(syncPerson);

                Person updatePerson = null;
                if (syncPerson.getPersonId() != null) {
                    // The result is used without a null check, so a set person id must belong to
                    // this customer.
                    Person existingPerson = personRepository.findByPersonIdAndCustomer(syncPerson.getPersonId(), customer);
                    // Only reviving a deleted person uses a licence slot; updating an already
                    // active person or deleting one does not.
                    if (existingPerson.isDeleted() && !syncPerson.isDeleted()) {
                        if (remainingUsers <= 0) {
                            syncStatus.setSyncStatus(QuickbookEmployeeSyncStatus.SyncStatus.LICENSE_EXCEEDS);
                            return syncStatus;
                        }
                        remainingUsers--;
                    }
                    // The employee-code clash check runs only when the code changes, and only
                    // non-deleted persons of the customer count as clashes; Objects.equals treats
                    // two null codes as unchanged.
                    if (!Objects.equals(existingPerson.getEmployeeCode(), syncPerson.getEmployeeCode())) {
                        Person conflictPerson = personRepository.findByEmployeeCodeAndCustomerAndDeleted(syncPerson.getEmployeeCode(), customer, false);
                        if (conflictPerson != null) {
                            syncStatus.setSyncStatus(QuickbookEmployeeSyncStatus.SyncStatus.CONFLICT_EMP_CODE);
                            return syncStatus;
                        }
                    }

                    // Fields are copied from the caller's person onto the stored entity rather
                    // than saving the caller's object, so stored fields not listed here keep their
                    // values.
                    updatePerson = existingPerson;
                    updatePerson.setEmployeeCode(syncPerson.getEmployeeCode());
                    updatePerson.setAddress1(syncPerson.getAddress1());
                    updatePerson.setAddress2(syncPerson.getAddress2());
                    updatePerson.setCity(syncPerson.getCity());
                    updatePerson.setStateProvinceRegion(syncPerson.getStateProvinceRegion());
                    updatePerson.setZipOrPostalCode(syncPerson.getZipOrPostalCode());
                    updatePerson.setCountry(syncPerson.getCountry());
                    updatePerson.setPrimaryTelephone(syncPerson.getPrimaryTelephone());
                    updatePerson.setFirstName(syncPerson.getFirstName());
                    updatePerson.setLastName(syncPerson.getLastName());
                    updatePerson.setDeleted(syncPerson.isDeleted());
                    // A deletion stamps the current time and an undelete clears the stamp.
                    updatePerson.setDeletedAt(syncPerson.isDeleted() ? new Date() : null);
                    // Emails are stored lowercased; a missing email clears the stored one.
                    updatePerson.setEmail(syncPerson.getEmail() != null ? syncPerson.getEmail().toLowerCase() : null);
                    updatePerson = personRepository.save(updatePerson);

                    // Keeps the person's OAuth2 user in step, called with the instance returned by
                    // save.
                    oAuth2UserService.updateOAuth2UserForPerson(customer, updatePerson);
                } else {
                    // Without a person id a new employee is created with a random 15-character
                    // system id.
                    updatePerson = new Person();
                    updatePerson.setCustomer(customer);
                    updatePerson.setSystemId(CryptoUtil.getRandomAlphaNumericString(15));
                    updatePerson.setPersonType(Person.PersonType.EMPLOYEE);

                    if (!syncPerson.isDeleted()) {
                        // Unlike the existing-person branch, this returns a fresh status object,
                        // which carries LICENSE_EXCEEDS but neither the synced list nor the
                        // current person.
                        if (remainingUsers <= 0) {
                            return new QuickbookEmployeeSyncStatus(QuickbookEmployeeSyncStatus.SyncStatus.LICENSE_EXCEEDS);
                        }
                        // The count is decremented before the code check; a clash returns right
                        // away, so that decrement has no further effect.
                        remainingUsers--;
                    }

                    // A new person's code is always checked against the customer's non-deleted
                    // persons, even when the new person itself is deleted.
                    Person conflictPerson = personRepository.findByEmployeeCodeAndCustomerAndDeleted(syncPerson.getEmployeeCode(), customer, false);
                    if (conflictPerson != null) {
                        syncStatus.setSyncStatus(QuickbookEmployeeSyncStatus.SyncStatus.CONFLICT_EMP_CODE);
                        return syncStatus;
                    }


                    updatePerson.setEmployeeCode(syncPerson.getEmployeeCode());
                    updatePerson.setAddress1(syncPerson.getAddress1());
                    updatePerson.setAddress2(syncPerson.getAddress2());
                    updatePerson.setCity(syncPerson.getCity());
                    updatePerson.setStateProvinceRegion(syncPerson.getStateProvinceRegion());
                    updatePerson.setZipOrPostalCode(syncPerson.getZipOrPostalCode());
                    updatePerson.setCountry(syncPerson.getCountry());
                    updatePerson.setPrimaryTelephone(syncPerson.getPrimaryTelephone());
                    updatePerson.setFirstName(syncPerson.getFirstName());
                    updatePerson.setLastName(syncPerson.getLastName());
                    updatePerson.setDeleted(syncPerson.isDeleted());
                    updatePerson.setDeletedAt(syncPerson.isDeleted() ? new Date() : null);
                    updatePerson.setEmail(syncPerson.getEmail() != null ? syncPerson.getEmail().toLowerCase() : null);
                    updatePerson = personRepository.save(updatePerson);

                    oAuth2UserService.updateOAuth2UserForPerson(customer, updatePerson);
                }

                // An existing link for this customer and QuickBooks reference is reused; otherwise
                // a new one is created holding the reference.
                QuickbookPerson qbPerson = quickbookPersonRepository.findByCustomerAndQboRef(customer, qbEmployee.getQbReference());
                if (qbPerson == null) {
                    qbPerson = new QuickbookPerson();
                    qbPerson.setQboRef(qbEmployee.getQbReference());
                }
                qbPerson.setPerson(updatePerson);
                // The link's lastUpdatedAt becomes the QuickBooks change time, which
                // getLastEmployeeUpdate and getSyncEmployees read back as the newest synced point.
                qbPerson.setLastUpdatedAt(qbEmployee.getLastUpdatedTime());
                quickbookPersonRepository.save(qbPerson);
                syncPersons.add(updatePerson);
                syncStatus.setCurrentSyncPerson(null);
            }
        }

        syncStatus.setSyncStatus(QuickbookEmployeeSyncStatus.SyncStatus.SUCCESS);
        return syncStatus;
    }

    /**
     * Newest lastUpdatedAt among the customer's Time-Activity links, read as a one-row page sorted
     * descending; null when the customer has none.
     */
    @Override
    public Date getLastEventlogSync(Customer customer) {
        // Get Last Sync Date for Quickbook Time-Activities
        PageRequest pageRequest = PageRequest.of(0, 1, Sort.Direction.DESC, new String[]{"lastUpdatedAt"});
        Page<QuickbookTimeActivity> qbTimeActivitiess = quickbookTimeActivityRepository.findByCustomer(customer, pageRequest);
        return qbTimeActivitiess.stream().map(QuickbookTimeActivity::getLastUpdatedAt).findFirst().orElse(null);
    }

    @Override
    @Async
    public void syncEventlogs(Date from, Date to, Customer customer, UserGroup group, Authentication auth, CustomerJob customerJob) {
        String jobId = customerJob.getJobId();
        boolean isCancelled = false;
        int count = 0;

        // One formatter for the whole run, reset to the right zone by formatEventTime before each
        // use; SimpleDateFormat keeps mutable state, so it stays local to this invocation.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        NCheckCloudUserDetails currentUser = oAuth2UserService.getOAuth2UserDetail(auth);
        OAuth2AuthorizedClient client = authorizedClientService.loadAuthorizedClient("quickbook", auth.getName());
        String accessToken = client.getAccessToken().getTokenValue();
        // The QuickBooks company id comes from the user's claims and is part of every URL.
        String realmid = currentUser.getClaims().get("realmid").toString();

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        // Bodies sent in this job are JSON Time-Activity requests.
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        // Get Last Sync Date for Quickbook Time-Activities
        PageRequest pageRequest = PageRequest.of(0, 1, Sort.Direction.DESC, new String[]{"lastUpdatedAt"});
        Page<QuickbookTimeActivity> qbTimeActivitiess = quickbookTimeActivityRepository.findByCustomer(customer, pageRequest);

        // Window start: the explicit from, else the newest Time-Activity link's lastUpdatedAt,
        // else the epoch (new Date(0)) when nothing was synced yet; the end defaults to now.
        Date lastUpdatedTime = from;
        if (lastUpdatedTime == null) {
            lastUpdatedTime = qbTimeActivitiess.stream().map(QuickbookTimeActivity::getLastUpdatedAt).findFirst().orElse(new Date(0));
        }

        if (to == null) {
            to = new Date();
        }

        // The size of this list is the denominator for the progress percentage.
        List<Eventlog> eventlogList = eventlogRepository.findQBSyncLogs(lastUpdatedTime, to, customer);
        for (Eventlog eventlog : eventlogList) {
            //check if job is canceled
            if (customerService.isCustomerJobCanceled(customer, jobId)) {
                LoggerUtil.log(TAG, "Customer job canceled");
                isCancelled = true;
                break;
            }

            // A new RestTemplate is built for each eventlog.
            RestTemplate restTemplate = getRestTemplate();
            try {
                Person person = eventlog.getPerson();
                // The person's link supplies the QuickBooks employee reference; when it is
                // missing, qbPerson.getQboRef() below throws and the generic catch marks the job
                // FAILED.
                QuickbookPerson qbPerson = quickbookPersonRepository.findByPerson(person);
                // Stays "0" for new Time-Activities; replaced by the current token when an
                // existing one is updated or deleted.
                String newSyncToken = String.valueOf(0);

                // An eventlog already linked to a Time-Activity becomes an update or delete;
                // otherwise it becomes a create, or, for a deleted eventlog, only a local link.
                QuickbookTimeActivity qbTimeActivity = quickbookTimeActivityRepository.findByCheckInEvent(eventlog);
                if (qbTimeActivity != null) {
                    // The new lastUpdatedAt is saved together with the link after the remote
                    // request succeeds.
                    qbTimeActivity.setLastUpdatedAt(eventlog.getModifiedAt());

                    // Get exisintg QB Time-Activity and get SyncToken for update
                    TimeActivityResponse existingQbActivity = getQuickbookTimeActivity(restTemplate, accessToken, realmid, qbTimeActivity.getQboRef());
                    if (existingQbActivity == null) {
                        LoggerUtil.logError(TAG, "Failed to get QB TimeActivity " + qbTimeActivity.getQboRef());
                        customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.FAILED, new Date(), "Failed to sync");
                        return;
                    }

                    // Parsing and re-stringifying the token means a non-numeric token throws
                    // NumberFormatException, which the generic catch turns into a FAILED job.
                    newSyncToken = String.valueOf(Integer.parseInt(existingQbActivity.getTimeActivityBody().getSyncToken()));

                    if (!eventlog.isDeleted()) {
                        // Without the following event there is no end time yet. continue skips
                        // this eventlog and also skips the progress update at the loop end.
                        if (eventlog.getNextEvent() == null) {
                            // TODO: Waiting for checkout event for this checkin
                            continue;
                        }

                        TimeActivityReqBody timeActivityBody = new TimeActivityReqBody();
                        EmployeeRef employeeRef = new EmployeeRef();
                        employeeRef.setValue(qbPerson.getQboRef());
                        employeeRef.setName(String.format("%s %s", person.getFirstName(), person.getLastName()));
                        timeActivityBody.setEmployeeRef(employeeRef);
                        timeActivityBody.setNameOf("Employee");
                        timeActivityBody.setSyncToken(newSyncToken);
                        // TxnDate is the shift start's day in YMD format, while start and end
                        // times come from the event times themselves.
                        timeActivityBody.setTxnDate(DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, eventlog.getShiftStart()));
                        // The local date-time text is written in the event's own offset, and
                        // that offset is appended, giving text shaped like
                        // yyyy-MM-ddTHH:mm:ss+05:30.
                        timeActivityBody.setStartTime(formatEventTime(simpleDateFormat, eventlog.getEventTime(), eventlog.getEventTimeZone()));
                        // The end time uses the next event's own offset, which may differ from the
                        // check-in's.
                        timeActivityBody.setEndTime(formatEventTime(simpleDateFormat, eventlog.getNextEvent().getEventTime(), eventlog.getNextEvent().getEventTimeZone()));
                        // Setting Id together with the current SyncToken makes this POST an update
                        // of the existing Time-Activity rather than a create.
                        timeActivityBody.setId(qbTimeActivity.getQboRef());

                        HttpEntity<TimeActivityReqBody> entity = new HttpEntity<>(timeActivityBody, headers);
                        String updateEventlogQuery = String.format("%s/v3/company/%s/timeactivity?minorversion=23", BASE_URL, realmid);
                        ResponseEntity<TimeActivityResponse> syncEventlog = restTemplate.exchange(updateEventlogQuery, HttpMethod.POST, entity, TimeActivityResponse.class);
                        // RestTemplate throws for 4xx/5xx, so this branch catches other non-200
                        // statuses or an empty body.
                        if (syncEventlog.getStatusCode() != HttpStatus.OK || syncEventlog.getBody() == null) {
                            LoggerUtil.log(TAG, "Failed to Sync Eventlog: " + eventlog.getEventId());
                            customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.FAILED, new Date(), "Failed to sync");
                            return;
                        }
                        LoggerUtil.log(TAG, "Eventlog Sync" + syncEventlog.getBody().toString());
                        quickbookTimeActivityRepository.save(qbTimeActivity);
                    } else {
                        // A deleted eventlog deletes its Time-Activity with only Id and SyncToken,
                        // through the operation=delete query parameter.
                        TimeActivityDeleteReq timeActivityDeleteReq = new TimeActivityDeleteReq();
                        timeActivityDeleteReq.setSyncToken(newSyncToken);
                        timeActivityDeleteReq.setId(qbTimeActivity.getQboRef());

                        HttpEntity<TimeActivityDeleteReq> entity = new HttpEntity<>(timeActivityDeleteReq, headers);
                        String updateEventlogQuery = String.format("%s/v3/company/%s/timeactivity?operation=delete", BASE_URL, realmid);
                        ResponseEntity<TimeActivityResponse> syncEventlog = restTemplate.exchange(updateEventlogQuery, HttpMethod.POST, entity, TimeActivityResponse.class);
                        if (syncEventlog.getStatusCode() != HttpStatus.OK || syncEventlog.getBody() == null) {
                            LoggerUtil.log(TAG, "Failed to Delete Eventlog: " + eventlog.getEventId());
                            customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.FAILED, new Date(), "Failed to sync");
                            return;
                        }
                        LoggerUtil.log(TAG, "Eventlog Sync" + syncEventlog.getBody().toString());
                        // The link is kept after the remote delete, with its lastUpdatedAt
                        // advanced to the eventlog's modification time.
                        quickbookTimeActivityRepository.save(qbTimeActivity);
                    }
                } else {
                    // When the checkout event is missing here nothing is saved, yet, unlike the
                    // update branch, the eventlog still counts toward progress.
                    if (!eventlog.isDeleted()) {
                        // A Time-Activity is created only once the checkout event exists
                        if (eventlog.getNextEvent() != null) {
                            qbTimeActivity = new QuickbookTimeActivity();
                            qbTimeActivity.setCustomer(customer);
                            qbTimeActivity.setCheckInEvent(eventlog);
                            qbTimeActivity.setLastUpdatedAt(eventlog.getModifiedAt());

                            TimeActivityReqBody timeActivityBody = new TimeActivityReqBody();
                            EmployeeRef employeeRef = new EmployeeRef();
                            employeeRef.setValue(qbPerson.getQboRef());
                            employeeRef.setName(String.format("%s %s", person.getFirstName(), person.getLastName()));
                            timeActivityBody.setEmployeeRef(employeeRef);
                            timeActivityBody.setNameOf("Employee");
                            // SyncToken "0" and no Id, so QuickBooks creates a new Time-Activity.
                            timeActivityBody.setSyncToken(newSyncToken);
                            timeActivityBody.setTxnDate(DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, eventlog.getShiftStart()));
                            timeActivityBody.setStartTime(formatEventTime(simpleDateFormat, eventlog.getEventTime(), eventlog.getEventTimeZone()));
                            timeActivityBody.setEndTime(formatEventTime(simpleDateFormat, eventlog.getNextEvent().getEventTime(), eventlog.getNextEvent().getEventTimeZone()));

                            HttpEntity<TimeActivityReqBody> entity = new HttpEntity<>(timeActivityBody, headers);
                            String updateEventlogQuery = String.format("%s/v3/company/%s/timeactivity?minorversion=23", BASE_URL, realmid);
                            ResponseEntity<TimeActivityResponse> syncEventlog = restTemplate.exchange(updateEventlogQuery, HttpMethod.POST, entity, TimeActivityResponse.class);
                            // A create also needs the returned Time-Activity, since its id becomes
                            // the link's qboRef for later updates and deletes.
                            if (syncEventlog.getStatusCode() != HttpStatus.OK || syncEventlog.getBody() == null || syncEventlog.getBody().getTimeActivityBody() == null) {
                                LoggerUtil.log(TAG, "Failed to Sync Eventlog: " + eventlog.getEventId());
                                customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.FAILED, new Date(), "Failed to sync");
                                return;
                            }
                            LoggerUtil.log(TAG, "Eventlog Sync" + syncEventlog.getBody().toString());
                            qbTimeActivity.setQboRef(syncEventlog.getBody().getTimeActivityBody().getId());
                            quickbookTimeActivityRepository.save(qbTimeActivity);
                        }
                    } else {
                        // A deleted eventlog that never reached QuickBooks only gets a local link
                        // with no qboRef; its lastUpdatedAt still advances the newest-sync point
                        // read by getLastEventlogSync.
                        qbTimeActivity = new QuickbookTimeActivity();
                        qbTimeActivity.setCustomer(customer);
                        qbTimeActivity.setCheckInEvent(eventlog);
                        qbTimeActivity.setLastUpdatedAt(eventlog.getModifiedAt());
                        quickbookTimeActivityRepository.save(qbTimeActivity);
                    }
                }
            } catch (HttpStatusCodeException ex) {
                // QuickBooks error replies are parsed as a Fault with a list of errors, and each
                // message is appended; for example errors A and B give "Failed to synchronize! A.
                // B. ". If the body cannot be parsed, the HTTP status code is appended instead,
                // and the job is marked FAILED with that text.
                LOGGER.error(ex.getResponseBodyAsString());

                StringBuilder sb = new StringBuilder("Failed to synchronize! ");
                // A separate lenient mapper is needed because the reply is read from the
                // exception's text rather than through the RestTemplate converters.
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    QuickbookError qbError = objectMapper.readValue(ex.getResponseBodyAsString(), QuickbookError.class);
                    if (qbError != null && qbError.getFault() != null && qbError.getFault().getError() != null && !qbError.getFault().getError().isEmpty()) {
                        for (QuickbookError.Error err : qbError.getFault().getError()) {
                            sb.append(err.getMessage()).append(". ");
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to deserialize", e);
                    sb.append("Status Code: ").append(ex.getStatusCode());
                }
                customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.FAILED, new Date(), sb.toString());
                return;
            } catch (Exception ex) {
                // Any other exception, including NumberFormatException or a null dereference, ends
                // the job as FAILED with a generic message.
                LoggerUtil.logError(TAG, "Failed to sync", ex);
                customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.FAILED, new Date(), "Failed to sync");
                return;
            }

            count++;
            // Integer percentage of the list handled so far; with 3 eventlogs it goes 33, 66, 100.
            // The list is non-empty whenever the loop body runs, so the divisor is never zero.
            LoggerUtil.log(TAG, "JOB:" + jobId + "  Progress: " + (count * 100 / eventlogList.size()) + "%");
            customerService.setCustomerJobProgress(customer, jobId, (count * 100 / eventlogList.size()));
        }

        // Reaching here uncancelled means every eventlog was handled or skipped. Progress is
        // forced to 100 because skipped eventlogs never advanced it, and an empty list completes
        // at once.
        if (!isCancelled) {
            customerService.setCustomerJobProgress(customer, jobId, 100);
            customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.COMPLETED, new Date(), "eventlog count : " + eventlogList.size());
            LoggerUtil.log(TAG, "JOB:" + jobId + "  Completed!");
        } else {
            customerService.updateCustomerJobStatus(customer, jobId, CustomerJob.CustomerJobStatus.CANCELLED, new Date(), "Cancelled by the customer");
        }
    }

    /**
     * Builds one page of QuickBooks employees changed inside the window, each paired with the
     * local Person it would update or create, for the caller to confirm before syncEmployees saves
     * them. It first counts the matches to derive the page total, then fetches the page; no
     * repository save is called. The flags decide whether differing codes and emails overwrite the
     * person or are only flagged, and whether a missing code is generated.
     */
    @Override
    public PageData<QuickbookSyncEmployee> getSyncEmployees(PageRequest pageRequest, Date from, Date to, boolean generateEmpCode, boolean overrideEmpCode, boolean overrideEmail, Customer customer,
                                                            Authentication auth) {
        LOGGER.info("Getting QB Employees Page {} - {}", pageRequest.getPageNumber(), pageRequest.getPageSize());

        List<QuickbookSyncEmployee> quickbookSyncEmployees = new ArrayList<>();

        OAuth2AuthorizedClient client = authorizedClientService.loadAuthorizedClient("quickbook", auth.getName());
        String accessToken = client.getAccessToken().getTokenValue();
        NCheckCloudUserDetails currentUser = oAuth2UserService.getOAuth2UserDetail(auth);

        String realmid = currentUser.getClaims().get("realmid").toString();
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        // The query endpoint takes the query statement as a plain-text body, hence this content
        // type instead of JSON.
        headers.add("Content-Type", "application/text");
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        RestTemplate restTemplate = getRestTemplate();

        // Get Last Sync Date for Quickbook Employees
        Date lastUpdatedTime = from;
        // Window start: from, else the newest employee link's lastUpdatedAt, else the epoch; the
        // end defaults to now.
        if (lastUpdatedTime == null) {
            Page<QuickbookPerson> qbPersons = quickbookPersonRepository.findByCustomer(customer, PageRequest.of(0, 1, Sort.Direction.DESC, new String[]{"lastUpdatedAt"}));
            lastUpdatedTime = qbPersons.stream().map(QuickbookPerson::getLastUpdatedAt).findFirst().orElse(new Date(0));
        }

        Date updateUpto = to;
        if (updateUpto == null) {
            updateUpto = new Date();
        }

        try {
            String baseQuery = String.format("%s/v3/company/%s/query?minorversion=23", BASE_URL, realmid);
            // Both bounds are formatted with OLD_YMD_HMSS_FORMAT, suffixed +00:00 and compared
            // with strict > and <, so an employee changed exactly at a bound is left out.
            HttpEntity<String> entity = new HttpEntity(String.format("SELECT COUNT(*) FROM employee WHERE MetaData.LastUpdatedTime> '%s+00:00' AND MetaData.LastUpdatedTime< '%s+00:00' ORDERBY MetaData.LastUpdatedTime ASC",
                    DateUtil.formatDate(DateUtil.DateFormat.OLD_YMD_HMSS_FORMAT, lastUpdatedTime), DateUtil.formatDate(DateUtil.DateFormat.OLD_YMD_HMSS_FORMAT, updateUpto)), headers);

            ResponseEntity<QuickbookResponse<QueryCount>> response = restTemplate.exchange(baseQuery, HttpMethod.POST, entity, new ParameterizedTypeReference<QuickbookResponse<QueryCount>>() {
            });

            if (response.getStatusCode() == HttpStatus.OK && response.hasBody()) {
                // The count drives the page total and is read assuming a QueryResponse is present
                // in a 200 reply.
                int totalEmployeesToSync = response.getBody().getQueryResponse().getTotalCount();
                // STARTPOSITION is 1-based: page 2 of size 20 starts at 20 * 2 + 1 = 41.
                entity = new HttpEntity(String.format("SELECT * FROM employee WHERE MetaData.LastUpdatedTime> '%s+00:00' AND MetaData.LastUpdatedTime< '%s+00:00' ORDERBY MetaData.LastUpdatedTime ASC  STARTPOSITION %d MAXRESULTS %d",
                        DateUtil.formatDate(DateUtil.DateFormat.OLD_YMD_HMSS_FORMAT, lastUpdatedTime), DateUtil.formatDate(DateUtil.DateFormat.OLD_YMD_HMSS_FORMAT, updateUpto),
                        pageRequest.getPageSize() * pageRequest.getPageNumber() + 1, pageRequest.getPageSize()), headers);
                ResponseEntity<QuickbookResponse<QueryResponse>> employeesResponse = restTemplate.exchange(baseQuery, HttpMethod.POST, entity, new ParameterizedTypeReference<QuickbookResponse<QueryResponse>>() {
                });
                if (employeesResponse.getStatusCode() == HttpStatus.OK && employeesResponse.getBody() != null && employeesResponse.getBody().getQueryResponse() != null) {
                    List<QuickbookEmployee> quickbookEmployees = employeesResponse.getBody().getQueryResponse().getEmployee();
                    if (quickbookEmployees == null) {
                        // The page total rounds up: 45 matches at size 20 give (45 + 19) / 20 = 3.
                        return new PageData<>(new ArrayList<>(), pageRequest.getPageNumber(), pageRequest.getPageSize(), (totalEmployeesToSync + pageRequest.getPageSize() - 1) / pageRequest.getPageSize());
                    }
                    for (QuickbookEmployee qbEmployee : quickbookEmployees) {
                        QuickbookSyncEmployee qbSyncEmp = new QuickbookSyncEmployee();
                        // The QuickBooks change time carries its own offset; toEpochSecond
                        // converts it to an absolute instant, dropping fractions of a second.
                        String qbLastUpdatedTime = qbEmployee.getMetaData().getLastUpdatedTime();
                        OffsetDateTime odt = OffsetDateTime.parse(qbLastUpdatedTime);
                        Date qbLastUpdateUTC = new Date(odt.toEpochSecond() * 1000L);
                        qbSyncEmp.setLastUpdatedTime(qbLastUpdateUTC);

                        QuickbookPerson qbPerson = quickbookPersonRepository.findByCustomerAndQboRef(customer, qbEmployee.getId());
                        // A known employee reuses the linked person and reports the link id and
                        // reference.
                        if (qbPerson != null) {
                            qbSyncEmp.setQbReferenceId(qbPerson.getId());
                            qbSyncEmp.setQbReference(qbPerson.getQboRef());

                            Person existingPerson = qbPerson.getPerson();
                            qbSyncEmp.setSyncPerson(existingPerson);

                            //check employee code
                            if (qbEmployee.getEmployeeNumber() != null && !Objects.equals(existingPerson.getEmployeeCode(), qbEmployee.getEmployeeNumber())) {
                                if (overrideEmpCode) {
                                    existingPerson.setEmployeeCode(qbEmployee.getEmployeeNumber());
                                } else {
                                    qbSyncEmp.setDifferentEmployeeCode(true);
                                }
                            }

                            //update params
                            updateParameters(existingPerson, qbEmployee);

                            //check email
                            if (qbEmployee.getPrimaryEmailAddr() != null && qbEmployee.getPrimaryEmailAddr().getAddress() != null && !qbEmployee.getPrimaryEmailAddr().getAddress().isEmpty() && existingPerson.getEmail() != null) {
                                //if qb email is not same as person email
                                if (!qbEmployee.getPrimaryEmailAddr().getAddress().equalsIgnoreCase(existingPerson.getEmail())) {
                                    // Emails are compared only when both sides have one; a real
                                    // difference overwrites the person's email only with
                                    // overrideEmail, otherwise the entry is flagged.
                                    if (overrideEmail) {
                                        existingPerson.setEmail(qbEmployee.getPrimaryEmailAddr().getAddress());
                                    } else {
                                        qbSyncEmp.setDifferentEmail(true);
                                    }
                                } else {
                                    // A difference in letter case alone adopts the QuickBooks
                                    // spelling without flagging.
                                    existingPerson.setEmail(qbEmployee.getPrimaryEmailAddr().getAddress());
                                }
                            }
                        } else {
                            // An unknown employee gets an unsaved Person with no id, so
                            // syncEmployees will create it; no qbReferenceId is set.
                            LoggerUtil.log(TAG, "Adding new person");
                            qbSyncEmp.setQbReference(qbEmployee.getId());
                            Person newPerson = new Person();
                            qbSyncEmp.setSyncPerson(newPerson);
                            // Without a QuickBooks number, generateEmpCode assigns a random
                            // 10-character code; otherwise the code stays empty and the entry is
                            // flagged.
                            if (qbEmployee.getEmployeeNumber() == null) {
                                if (generateEmpCode) {
                                    //Generate Employee Code
                                    newPerson.setEmployeeCode(CryptoUtil.getRandomAlphaNumericString(10));
                                } else {
                                    qbSyncEmp.setEmptyEmployeeCode(true);
                                }
                            } else {
                                newPerson.setEmployeeCode(qbEmployee.getEmployeeNumber());
                            }

                            updateParameters(newPerson, qbEmployee);

                            // A new person takes the QuickBooks email as given, without the
                            // comparison used for existing persons.
                            if (qbEmployee.getPrimaryEmailAddr() != null) {
                                newPerson.setEmail(qbEmployee.getPrimaryEmailAddr().getAddress());
                            }
                        }

                        quickbookSyncEmployees.add(qbSyncEmp);
                    }

                    return new PageData<>(quickbookSyncEmployees, pageRequest.getPageNumber(), pageRequest.getPageSize(), (totalEmployeesToSync + pageRequest.getPageSize() - 1) / pageRequest.getPageSize());
                }
            } else {
                // A count reply that is not a 200 with a body yields an empty first page with zero
                // pages.
                return new PageData<>(new ArrayList<>(), 0, pageRequest.getPageSize(), 0);
            }
        } catch (HttpStatusCodeException ex) {
            // Only HTTP status errors are caught and logged; other exceptions reach the caller.
            LOGGER.error(ex.getResponseBodyAsString());
        }

        // Reached after an HTTP error or a page reply without a query response: an empty list, the
        // requested page and zero pages.
        return new PageData<>(new ArrayList<>(), pageRequest.getPageNumber(), pageRequest.getPageSize(), 0);
    }

    /**
     * Same newest-link lookup getSyncEmployees uses for its default start, but returns null rather
     * than the epoch when no link exists.
     */
    @Override
    public Date getLastEmployeeUpdate(Customer customer) {
        // Get Last Sync Date for Quickbook Employees
        Page<QuickbookPerson> qbPersons = quickbookPersonRepository.findByCustomer(customer, PageRequest.of(0, 1, Sort.Direction.DESC, new String[]{"lastUpdatedAt"}));
        return qbPersons.stream().map(QuickbookPerson::getLastUpdatedAt).findFirst().orElse(null);
    }

    /**
     * Adds or removes a person's QuickBooks link. Adding creates a link with no QuickBooks
     * reference only when none exists, and removing deletes an existing one, so repeating either
     * call changes nothing further.
     */
    @Override
    public void changeQuickbookMembership(Person person, boolean member) {
        QuickbookPerson quickbookPerson = quickbookPersonRepository.findByPerson(person);
        if (member) {
            if (quickbookPerson == null) {
                QuickbookPerson qb = new QuickbookPerson();
                qb.setPerson(person);
                quickbookPersonRepository.save(qb);
            }
        } else {
            if (quickbookPerson != null)
                quickbookPersonRepository.delete(quickbookPerson);
        }
    }
}
