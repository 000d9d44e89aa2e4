/*
 * Tests billing-related customer endpoints against the running server and its MariaDB database,
 * reading and writing some data directly through repositories. newCustomer drives signup through
 * /web/signup, takes the verification code and generated password from the stored notification
 * message, verifies the account and returns a token. This gives plan, payment, backup and
 * biometric tests a customer no other test touches. paidPlan inserts plans straight into the
 * database, and post sends bearer-authenticated POSTs, either without a body or as multipart.
 * Licence tests use the seeded admin customer.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;
import com.pelnenor.ncheck.repository.PlanRepository;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The customer account (/api/customer, ROLE_CUSTOMER): plans and payments (PayPal and Alipay
 * are not reachable, so payments stay unpaid), device licences, backups, biometric
 * upkeep, event-log deletion and leave types. Plan and payment changes use a customer of their
 * own, signed up through /web/signup.
 */
class CustomerBillingTest extends MariaDbServerTest {

    /**
     * Gives access to the signup verification messages the server stored, from which newCustomer
     * reads the code and the password.
     */
    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    /**
     * Lets paidPlan create plans directly in the database rather than through an endpoint.
     */
    @Autowired
    private PlanRepository planRepository;

    /**
     * Returns group 1 of the first match, URL-decoded as UTF-8, and fails the test with the regex
     * as message when nothing matches. For example, "code=a%2Bb" yields "a+b"; decoding also turns
     * a plain '+' into a space.
     */
    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex);
        return URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
    }

    /** Signs up and verifies a new customer; returns its administrator's token. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private String newCustomer() {
        // The nanoTime suffix keeps the email unique, so each call creates a new customer rather
        // than colliding with an earlier signup.
        String email = "billing" + System.nanoTime() + "@example.com";
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Bill Payer");
        body.put("company", "Billing Company");
        body.put("email", email);
        body.put("signupVerification", "LOCAL");
        Map created = rest.postForEntity("/web/signup/create?captcha_response=any", body, Map.class).getBody();
        // The returned customerId is the object id under which the verification message is stored.
        Number id = (Number) ((Map) created.get("returnValue")).get("customerId");
        List<NotificationMessage> mails = notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(
                NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION, id.longValue());
        // Takes the last message of the list the repository returns for this customer.
        String message = mails.get(mails.size() - 1).getMessage();
        Map<String, Object> verify = new HashMap<>();
        // The code runs from "code=" up to the next '&', double quote or end of text.
        verify.put("verificationcode", find("code=([^&\"]+)", message));
        rest.postForEntity("/web/signup/verify", verify, Map.class);
        // The administrator signs in with the signup email as username and the password read from
        // the same message.
        return token(email, find(SignUpTest.PASSWORD, message));
    }

    /**
     * Each plan gets a unique code and a rate of 10.0; userLimit is the number of users the plan
     * allows, and zero is used later to force a refusal.
     */
    private Plan paidPlan(int userLimit) {
        Plan plan = new Plan();
        plan.setCode("PAID" + System.nanoTime());
        plan.setName("Paid plan");
        plan.setRate(10.0);
        plan.setUserLimit(userLimit);
        return planRepository.save(plan);
    }

    private <T> ResponseEntity<T> post(String path, String token, MultiValueMap<String, Object> form, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        // Without a form, the POST has no body and all parameters travel in the query string; with
        // a form, it is sent as multipart, which the licence file upload needs.
        headers.setContentType(form == null ? MediaType.APPLICATION_FORM_URLENCODED : MediaType.MULTIPART_FORM_DATA);
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), type);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void planChangeAndPaymentStayUnpaid() {
        String token = newCustomer();
        Plan plan = paidPlan(50);
        // The plan list must contain the plan just saved through the repository, by code.
        List<Map> plans = (List<Map>) ((Map) get("/api/customer/plans", token, Map.class).getBody().get("returnValue")).get("plans");
        assertTrue(plans.stream().anyMatch(p -> plan.getCode().equals(p.get("code"))));

        // The fresh customer switches to the new paid plan, and the current plan read back must
        // carry its code.
        Map changed = post("/api/customer/payment/customerplan/changeplan?plancode=" + plan.getCode(), token, null, Map.class).getBody();
        assertEquals("SUCCESS", changed.get("statusCode"), String.valueOf(changed));
        Map current = (Map) get("/api/customer/payment/customerplan/currentplan", token, Map.class).getBody().get("returnValue");
        assertEquals(plan.getCode(), ((Map) current.get("plan")).get("code"));

        // A month ahead is billed at the plan's rate.
        String upto = LocalDate.now().plusMonths(1).toString();
        Map bill = (Map) get("/api/customer/payment/calculate?to=" + upto, token, Map.class).getBody().get("returnValue");
        // One month ahead at the plan's rate of 10.0 must give a usage amount above zero.
        assertTrue(((Number) bill.get("planUsageAmount")).doubleValue() > 0, String.valueOf(bill));

        // A pending payment for the same period returns the reference and payment id used below.
        Map pending = post("/api/customer/payment/temp?to=" + upto, token, null, Map.class).getBody();
        assertEquals("SUCCESS", pending.get("statusCode"), String.valueOf(pending));
        String reference = (String) ((Map) pending.get("returnValue")).get("reference");
        Number paymentId = (Number) ((Map) pending.get("returnValue")).get("paymentId");
        assertNotNull(reference);

        // PayPal's IPN for the payment is taken and checked with PayPal, which cannot be reached.
        HttpHeaders form = new HttpHeaders();
        form.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> ipn = new LinkedMultiValueMap<>();
        ipn.add("txn_type", "cart");
        ipn.add("invoice", reference);
        // The IPN endpoint answers HTTP 200 for an invoice matching the pending payment's
        // reference and HTTP 204 for an unknown invoice.
        assertEquals(HttpStatus.OK, rest.exchange("/api/paypal/ipn", HttpMethod.POST, new HttpEntity<>(ipn, form), String.class).getStatusCode());
        ipn.set("invoice", "unknown-" + System.nanoTime());
        assertEquals(HttpStatus.NO_CONTENT, rest.exchange("/api/paypal/ipn", HttpMethod.POST, new HttpEntity<>(ipn, form), String.class).getStatusCode());

        // The PayPal return cannot be confirmed, so the payment stays pending and unpaid.
        Map<String, String> paypalReturn = new HashMap<>();
        paypalReturn.put("tx", "TX" + System.nanoTime());
        paypalReturn.put("st", "Completed");
        paypalReturn.put("amt", "10.00");
        paypalReturn.put("cc", "EUR");
        // The return data is built with a random transaction id, a "Completed" status and an
        // amount.
        assertEquals("ERROR", send(HttpMethod.POST, "/api/customer/payment/paypal/auto_return", token, paypalReturn, Map.class).getBody().get("statusCode"));
        assertEquals("ERROR", get("/api/customer/payment/" + paymentId, token, Map.class).getBody().get("statusCode"));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void billingRefusesWhatItMust() {
        String token = newCustomer();
        String upto = LocalDate.now().plusMonths(1).toString();
        // An unknown plan code gives ERROR, a missing plancode gives INVALID_PARAMETERS, and a
        // non-date "to" gives INVALID_TIME_FORMAT.
        assertEquals("ERROR", post("/api/customer/payment/customerplan/changeplan?plancode=NO" + System.nanoTime(), token, null, Map.class).getBody().get("statusCode"));
        assertEquals("INVALID_PARAMETERS", post("/api/customer/payment/customerplan/changeplan", token, null, Map.class).getBody().get("statusCode"));
        assertEquals("INVALID_TIME_FORMAT", get("/api/customer/payment/calculate?to=tomorrow", token, Map.class).getBody().get("statusCode"));

        // One pending payment at a time; deleting it frees the way for the next.
        assertEquals("SUCCESS", post("/api/customer/payment/temp?to=" + upto, token, null, Map.class).getBody().get("statusCode"));
        // A second pending payment for the same customer is refused while the first exists.
        assertEquals("ERROR", post("/api/customer/payment/temp?to=" + upto, token, null, Map.class).getBody().get("statusCode"));
        assertEquals("SUCCESS", send(HttpMethod.DELETE, "/api/customer/payment/pending", token, null, Map.class).getBody().get("statusCode"));
        Map again = post("/api/customer/payment/temp?to=" + upto, token, null, Map.class).getBody();
        assertEquals("SUCCESS", again.get("statusCode"));

        // The Alipay trade page and the PayPal agreement need the outside services and give nothing.
        MultiValueMap<String, Object> trade = new LinkedMultiValueMap<>();
        // The trade request names the reference of the pending payment created after the delete.
        trade.add("reference", ((Map) again.get("returnValue")).get("reference"));
        trade.add("totalAmount", "10");
        trade.add("content", "subscription");
        ResponseEntity<String> page = post("/api/customer/payment/alipay/trade_page", token, trade, String.class);
        // Passes when the body is null or contains no HTML form; the body is the failure message.
        assertTrue(page.getBody() == null || !page.getBody().contains("<form"), page.getBody());
        // The agreement starts a month ahead and must fail with its own status code.
        assertEquals("FAILED_TO_CREATE_AGREEMENT", post("/api/customer/payment/paypal/recur_agreement?start_date=" + upto, token, null, Map.class).getBody().get("statusCode"));

        // VAT rates come from the shipped table; an unknown country has none.
        Map vat = (Map) get("/api/customer/payment/vat/get_rate/DE", token, Map.class).getBody().get("returnValue");
        assertEquals("DE", vat.get("country_code"));
        // Any status other than SUCCESS passes for the country with no rate.
        assertFalse("SUCCESS".equals(get("/api/customer/payment/vat/get_rate/US", token, Map.class).getBody().get("statusCode")));

        // A plan that holds fewer users than the customer has is refused.
        Plan small = paidPlan(0);
        // Adding one person gives the customer more users than the plan's limit of zero.
        Map person = new HashMap();
        person.put("firstName", "Only");
        person.put("lastName", "User");
        person.put("employeeCode", "u" + System.nanoTime());
        person.put("personType", "EMPLOYEE");
        Map body = new HashMap();
        body.put("person", person);
        assertEquals("SUCCESS", send(HttpMethod.POST, "/api/admin/user", token, body, Map.class).getBody().get("statusCode"));
        assertEquals("CUSTOMER_PLAN_NOT_SUPPORTED", post("/api/customer/payment/customerplan/changeplan?plancode=" + small.getCode(), token, null, Map.class).getBody().get("statusCode"));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void deviceLicencesAreAddedUpdatedAndDeleted() {
        // Licences are tested on the seeded admin customer rather than a signed-up one.
        String token = token("admin", "admin");
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("maxActivations", "2");
        String description = "licence " + System.nanoTime();
        form.add("description", description);
        // Overriding getFilename gives the part a file name, so it goes out as a file upload; a
        // plain ByteArrayResource has none.
        form.add("licensefile", new ByteArrayResource("serial-data".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "device.lic";
            }
        });
        Map added = post("/api/customer/licenses", token, form, Map.class).getBody();
        assertEquals("SUCCESS", added.get("statusCode"), String.valueOf(added));
        Number id = (Number) ((Map) added.get("returnValue")).get("licenseId");

        List<Map> listed = (List<Map>) ((Map) get("/api/customer/licenses/0/0", token, Map.class).getBody().get("returnValue")).get("data");
        // The nanoTime in the description makes the match point at this licence and not at one
        // left by another run.
        assertTrue(listed.stream().anyMatch(l -> String.valueOf(l).contains(description)), String.valueOf(listed));

        // The update passes its values as query parameters, with no body.
        Map updated = post("/api/customer/licenses/" + id + "?maxActivations=3&description=changed", token, null, Map.class).getBody();
        assertEquals(3, ((Number) ((Map) updated.get("returnValue")).get("maxActivations")).intValue());
        // A newly added licence has no devices, so the device list is empty.
        assertEquals(List.of(), get("/api/customer/licenses/" + id + "/device", token, Map.class).getBody().get("returnValue"));

        assertEquals("SUCCESS", send(HttpMethod.DELETE, "/api/customer/licenses/" + id, token, null, Map.class).getBody().get("statusCode"));
        // Once deleted, the licence id is refused for a second delete and for an update, both with
        // INVALID_PARAMETERS.
        assertEquals("INVALID_PARAMETERS", send(HttpMethod.DELETE, "/api/customer/licenses/" + id, token, null, Map.class).getBody().get("statusCode"));
        assertEquals("INVALID_PARAMETERS", post("/api/customer/licenses/" + id + "?maxActivations=1", token, null, Map.class).getBody().get("statusCode"));
    }

    /**
     * Polls the job list up to 60 times, 500 ms apart (about 30 seconds), and returns the last job
     * of the type once its status is not IN_PROGRESS. An empty list counts as not finished; if
     * time runs out, the test fails with an AssertionError.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map waitForJob(String token, String type) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            List<Map> jobs = (List<Map>) get("/api/customer/job?job_type=" + type, token, Map.class).getBody().get("returnValue");
            // Only the last entry of the returned list is checked.
            Map last = jobs.isEmpty() ? null : jobs.get(jobs.size() - 1);
            if (last != null && !"IN_PROGRESS".equals(last.get("status"))) {
                return last;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("job " + type + " did not end");
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void backupSchedulesAreKeptAndRestoreChecksItsFile() throws Exception {
        // (Backup now fails: the export's SQL result-set mappings are missing; see the report.)
        String token = newCustomer();
        // The temporary directory serves as the backup destination and holds the files for the
        // restore checks.
        File destination = Files.createTempDirectory("backup").toFile();

        // Restore reads the file first: a missing file or one that is not a backup is refused.
        // (A real restore empties the whole database, so it is not run on the shared test database.)
        Map<String, String> restore = new HashMap<>();
        restore.put("password", "backup-secret");
        restore.put("source", new File(destination, "missing.zip").getAbsolutePath());
        // A path to a file that does not exist gives ERROR, while an existing file that is not a
        // backup gives INVALID_PARAMETERS.
        assertEquals("ERROR", send(HttpMethod.POST, "/api/customer/restore", token, restore, Map.class).getBody().get("statusCode"));
        File notAZip = new File(destination, "plain.zip");
        Files.write(notAZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        restore.put("source", notAZip.getAbsolutePath());
        assertEquals("INVALID_PARAMETERS", send(HttpMethod.POST, "/api/customer/restore", token, restore, Map.class).getBody().get("statusCode"));

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        // The schedule's destination directory is sent as a text/plain body, and the other
        // settings as query parameters.
        headers.setContentType(MediaType.TEXT_PLAIN);
        String tomorrow = LocalDate.now().plusDays(1).toString();
        // The schedule is dated tomorrow and weekly, with an empty eventlogs_from.
        Map schedule = rest.exchange("/api/customer/backup/schedule?schedule_date=" + tomorrow + "&schedule_frequency=WEEKLY&password=p&eventlogs_from=",
                HttpMethod.POST, new HttpEntity<>(destination.getAbsolutePath(), headers), Map.class).getBody();
        assertEquals("SUCCESS", schedule.get("statusCode"), String.valueOf(schedule));
        Number scheduleId = (Number) ((Map) schedule.get("returnValue")).get("scheduleId");
        List<Map> schedules = (List<Map>) get("/api/customer/backup/schedule", token, Map.class).getBody().get("returnValue");
        // Exactly one schedule is expected, which holds because the customer is new.
        assertEquals(1, schedules.size());
        assertEquals(destination.getAbsolutePath(), schedules.get(0).get("directory"));
        assertEquals("SUCCESS", send(HttpMethod.DELETE, "/api/customer/backup/schedule/" + scheduleId, token, null, Map.class).getBody().get("statusCode"));
        // Deleting the same schedule again gives INVALID_PARAMETERS.
        assertEquals("INVALID_PARAMETERS", send(HttpMethod.DELETE, "/api/customer/backup/schedule/" + scheduleId, token, null, Map.class).getBody().get("statusCode"));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void biometricUpkeepEventLogsAndLeaveTypes() throws Exception {
        String token = newCustomer();
        // Each job request returns a job id at once; the job is then polled until it finishes and
        // must end COMPLETED.
        String jobId = (String) post("/api/customer/authenticationdata/de_duplicate", token, null, Map.class).getBody().get("returnValue");
        assertNotNull(jobId);
        assertEquals("COMPLETED", waitForJob(token, "DE_DUPLICATE").get("status"));
        assertNotNull(post("/api/customer/authenticationdata/re_extract", token, null, Map.class).getBody().get("returnValue"));
        assertEquals("COMPLETED", waitForJob(token, "RE_EXTRACT_ENROLLMENT").get("status"));
        assertEquals("SUCCESS", get("/api/customer/authenticationdata/report/0/0", token, Map.class).getBody().get("statusCode"));

        String today = LocalDate.now().toString();
        // Deleting with only an upper date succeeds. A from date after the to date, or a shift id
        // that does not exist, gives INVALID_PARAMETERS.
        assertEquals("SUCCESS", post("/api/customer/tasks/delete_eventlogs?to=" + today, token, null, Map.class).getBody().get("statusCode"));
        assertEquals("INVALID_PARAMETERS", post("/api/customer/tasks/delete_eventlogs?from=" + today + "&to=2000-01-01", token, null, Map.class).getBody().get("statusCode"));
        assertEquals("INVALID_PARAMETERS", post("/api/customer/tasks/delete_eventlogs?to=" + today + "&shift_id=999999999", token, null, Map.class).getBody().get("statusCode"));

        // A signed-up customer starts with three leave types; one is added and deleted.
        List<Map> types = (List<Map>) get("/api/customer/leave_type", token, Map.class).getBody().get("returnValue");
        assertEquals(3, types.size());
        Map<String, Object> leaveType = new HashMap<>();
        leaveType.put("leaveType", "STUDY");
        leaveType.put("description", "Study leave");
        leaveType.put("entitlement", 5);
        // The new type is STUDY with an entitlement of 5; its id is used for the delete below.
        Map added = send(HttpMethod.POST, "/api/customer/leave_type", token, leaveType, Map.class).getBody();
        assertEquals("SUCCESS", added.get("statusCode"), String.valueOf(added));
        Number id = (Number) ((Map) added.get("returnValue")).get("customerLeaveTypeId");
        assertEquals(4, ((List) get("/api/customer/leave_type", token, Map.class).getBody().get("returnValue")).size());
        // The delete returns true as its value, and the count falls back to three.
        assertEquals(true, send(HttpMethod.DELETE, "/api/customer/leave_type/" + id, token, null, Map.class).getBody().get("returnValue"));
        assertEquals(3, ((List) get("/api/customer/leave_type", token, Map.class).getBody().get("returnValue")).size());
        // An id that does not exist is refused with INVALID_PARAMETERS.
        assertEquals("INVALID_PARAMETERS", send(HttpMethod.DELETE, "/api/customer/leave_type/999999999", token, null, Map.class).getBody().get("statusCode"));
    }
}
