/*
 * Drives the system administration endpoints over HTTP on the MariaDB-backed server and checks
 * each change in the response and by reading it back through the audit endpoints or the
 * repositories. One system administrator is created through the repositories on first use, and its
 * token is shared by every test through static fields. Each test builds a fresh verified customer
 * through the sign-up flow, taking the code and password from the stored notification mails. Small
 * helpers wrap the requests: call sends a JSON body, post sends a form or multipart body, and
 * value asserts SUCCESS and unwraps returnValue.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.AdminRole;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.SysAdminRepository;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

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
 * The system administrator (/api/sys_admin, /api/sys_admin_audit) and the reseller (/api/reseller):
 * Customers and sign-ups, plans, promotions and payments, system administrators,
 * resellers, system settings and logs, matching upkeep, the reseller's own customers and
 * plans (this part itself is cloud only: on premises no domain resolves to a reseller, so only
 * the system administrator's side is tested here; AwsCloudTest signs the reseller in on AWS).
 *
 * Nothing on premises creates the first system administrator (the seeding makes only the customer
 * administrator "admin", and /api/sys_admin/system_admin needs a system administrator), so the
 * first one is made here as test data through the repositories.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class SysAdminTest extends MariaDbServerTest {

    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;

    @Autowired
    private SysAdminRepository sysAdminRepository;

    @Autowired
    private CustomerRepository customerRepository;

    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    // Static because JUnit makes a new instance for each test method, so an instance field would
    // make the administrator again for every test.
    private static String sysAdminToken;

    // Kept so a test can try to delete the administrator who is signed in and expect
    // INVALID_PARAMETERS.
    private static Long sysAdminId;

    /** A system administrator made as test data, who signs in with the password "sys-secret"; returns its id. */
    static Long sysAdmin(OAuth2UserRepository users, SysAdminRepository admins, String email) {
        // "sys-secret" is passed to setEncryptedPassword, and sysAdmin() later signs in with the
        // same string.
        OAuth2User user = new OAuth2User();
        user.setUsername(email);
        user.setEncryptedPassword("sys-secret");
        // The saved instance is linked below, so the SysAdmin refers to the persisted user row.
        user = users.save(user);
        SysAdmin admin = new SysAdmin();
        admin.setEmail(email);
        admin.setFirstName("System");
        // ADMIN is the role that may call /api/sys_admin; the ADMIN_AUDITOR made in a later test
        // gets 403 there.
        admin.setSysAdminRole(AdminRole.ADMIN);
        admin.setUser(user);
        return admins.save(admin).getSysAdminId();
    }

    /** The token of the first system administrator, made as test data. */
    private String sysAdmin() {
        // The administrator is created on first use, and later calls in any test reuse the token.
        // The nanoTime suffix makes each run's username new.
        if (sysAdminToken == null) {
            String email = "root" + System.nanoTime() + "@example.com";
            sysAdminId = sysAdmin(oAuth2UserRepository, sysAdminRepository, email);
            sysAdminToken = token(email, "sys-secret");
        }
        return sysAdminToken;
    }

    // Returns capture group 1 of the first match, URL-decoded, so a value taken from a mail link
    // comes back in plain form, e.g. "a%40b" becomes "a@b". A missing match fails the test and
    // shows the whole text.
    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex + " not in " + text);
        return URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
    }

    /** A sign-up that is not yet verified; returns its id. */
    private Number signUp(String email) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Sys Customer");
        body.put("company", "Sys Company");
        body.put("email", email);
        body.put("signupVerification", "LOCAL");
        // The captcha parameter is given a fixed value. The returned customerId is the id that
        // later calls pass as the sign-up id.
        Map created = rest.postForEntity("/web/signup/create?captcha_response=any", body, Map.class).getBody();
        return (Number) ((Map) created.get("returnValue")).get("customerId");
    }

    private String signUpMail(Number signupId) {
        // A sign-up can have several verification mails (resend adds one), so the last element of
        // the returned list is taken as the current mail.
        List<NotificationMessage> mails = notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(
                NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION, signupId.longValue());
        return mails.get(mails.size() - 1).getMessage();
    }

    /** A verified new customer: {email, administrator token, customer id}. */
    private Object[] newCustomer() {
        // Runs the whole sign-up in order: create the sign-up, read its mail, post the code taken
        // from "code=" up to the next & or quote, then sign in with the password the mail carries.
        // The customer id is read by email only after verification.
        String email = "sys" + System.nanoTime() + "@example.com";
        String message = signUpMail(signUp(email));
        Map<String, Object> verify = new HashMap<>();
        verify.put("verificationcode", find("code=([^&\"]+)", message));
        rest.postForEntity("/web/signup/verify", verify, Map.class);
        // SignUpTest.PASSWORD is a regex whose group 1 is the password in the verification mail.
        return new Object[] {email, token(email, find(SignUpTest.PASSWORD, message)),
                customerRepository.findByEmailIgnoreCase(email).getCustomerId()};
    }

    // Returns only the parsed body, so callers read statusCode from the body rather than from the
    // HTTP status.
    private Map call(HttpMethod method, String path, String token, Object body) {
        return send(method, path, token, body, Map.class).getBody();
    }

    private Map post(String path, String token, MultiValueMap<String, Object> form) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        // A null form means all parameters are in the query string, so an empty url-encoded body
        // is sent. A form carries files, so it is sent as multipart.
        headers.setContentType(form == null ? MediaType.APPLICATION_FORM_URLENCODED : MediaType.MULTIPART_FORM_DATA);
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), Map.class).getBody();
    }

    private static Object value(Map response) {
        // Every success answers statusCode SUCCESS. The whole response is the assertion message,
        // so a failing code shows in the report.
        assertEquals("SUCCESS", response.get("statusCode"), String.valueOf(response));
        return response.get("returnValue");
    }

    static ByteArrayResource file(byte[] data, String name) {
        // Gives the part a filename. Spring writes a part without one as a plain field rather than
        // a file upload.
        return new ByteArrayResource(data) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    /** Adds a person to the customer of the token; returns the person id. */
    private Number addPerson(String token, String code) {
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Pat");
        person.put("lastName", "Person");
        person.put("employeeCode", code);
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        // The customer administrator's token decides which customer gets the person. The new
        // person's personId is read from returnValue.
        return (Number) ((Map) value(call(HttpMethod.POST, "/api/admin/user", token, body))).get("personId");
    }

    /** The newest stored mail with a title. */
    private String newestMail(String title) {
        // Scans every stored notification, keeps those whose title equals the given one, and
        // returns the message with the highest id. Returns null when no title matches.
        return notificationMessageRepository.findAll().stream()
                .filter(m -> title.equals(m.getTitle()))
                .max(Comparator.comparing(NotificationMessage::getNotificationMessageId))
                .map(NotificationMessage::getMessage).orElse(null);
    }

    @Test
    void customersTheirSettingsUsersAndSignUps() throws Exception {
        String token = sysAdmin();
        Object[] customer = newCustomer();
        long id = (Long) customer[2];
        // The current-plan listing read by the system administrator must already include the email
        // of the customer that was just verified.
        assertTrue(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/customerplan/current/0/0", token, null))).contains((String) customer[0]));

        Map<String, Object> update = new HashMap<>();
        update.put("customerId", id);
        update.put("name", "Renamed Customer");
        update.put("city", "Sysville");
        update.put("email", customer[0]);
        // The update sends the existing email along with the new name and city. Both changes are
        // then read back through the audit endpoint.
        value(call(HttpMethod.POST, "/api/sys_admin/customer", token, update));
        Map stored = (Map) value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id, token, null));
        assertEquals("Sysville", stored.get("city"));
        assertEquals("Renamed Customer", stored.get("name"));

        // Nothing is due on the free plan, so a status run with blocking leaves it open.
        value(post("/api/sys_admin/customer/" + id + "/updatestatus?block=true", token, null));
        // The current plan's blocked flag stays false after the blocking run.
        assertEquals(false, ((Map) value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/currentplan", token, null))).get("blocked"));

        // The path segments give the setting name and then its value, 45. After a reset of all
        // settings, 45 must no longer appear in the listing.
        value(call(HttpMethod.POST, "/api/sys_admin/customer/" + id + "/settings/MIN_ABSENT_TIME/45/", token, null));
        assertTrue(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/settings", token, null))).contains("45"));
        value(call(HttpMethod.POST, "/api/sys_admin/customer/" + id + "/settings/reset/all", token, null));
        assertFalse(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/settings", token, null))).contains("45"));

        // The code is unique and the customer is new, so the count must be exactly 1 and the first
        // listed user must have this code.
        String code = "sysuser" + System.nanoTime();
        addPerson((String) customer[1], code);
        assertEquals(1, ((Number) value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/users/count", token, null))).intValue());
        assertEquals(code, ((Map) ((List) value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/users", token, null))).get(0)).get("employeeCode"));
        Map statistics = (Map) value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/statistics", token, null));
        assertEquals(1, ((Number) statistics.get("numberOfUsers")).intValue());
        // A new customer has no devices, so the data list of its device page is empty.
        assertEquals(List.of(), ((Map) value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/device/0/0", token, null))).get("data"));

        MultiValueMap<String, Object> thumbnail = new LinkedMultiValueMap<>();
        // AttendanceTest.image(7) supplies the image bytes. The thumbnail read back must still
        // decode, because ImageIO.read returns null for data it cannot read.
        thumbnail.add("imagefile", file(AttendanceTest.image(7), "logo.png"));
        value(post("/api/sys_admin/customer/" + id + "/thumbnail", token, thumbnail));
        byte[] stored2 = get("/api/sys_admin_audit/customer/" + id + "/thumbnail", token, byte[].class).getBody();
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(stored2)));

        // A pending sign-up: found, given another address, mailed again and deleted.
        String email = "pending" + System.nanoTime() + "@example.com";
        Number signupId = signUp(email);
        Map page = (Map) value(call(HttpMethod.GET, "/api/sys_admin_audit/signup/0/0?email=" + email, token, null));
        assertEquals(1, ((List) page.get("data")).size());
        String changed = "changed" + System.nanoTime() + "@example.com";
        // The new address is passed in the query string. Searching by the new address must find
        // the sign-up.
        value(post("/api/sys_admin/signup/" + signupId + "/changeemail?email=" + changed, token, null));
        assertEquals(1, ((List) ((Map) value(call(HttpMethod.GET, "/api/sys_admin_audit/signup/0/0?email=" + changed, token, null))).get("data")).size());
        // The mail count before the resend, so the check below proves the resend adds exactly one
        // verification mail.
        int mails = notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(
                NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION, signupId.longValue()).size();
        value(post("/api/sys_admin/signup/" + signupId + "/resend", token, null));
        assertEquals(mails + 1, notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(
                NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION, signupId.longValue()).size());
        value(call(HttpMethod.DELETE, "/api/sys_admin/signup/" + signupId, token, null));
        assertEquals(0, ((List) ((Map) value(call(HttpMethod.GET, "/api/sys_admin_audit/signup/0/0?email=" + changed, token, null))).get("data")).size());
        // Deleting the same sign-up a second time answers ERROR.
        assertEquals("ERROR", call(HttpMethod.DELETE, "/api/sys_admin/signup/" + signupId, token, null).get("statusCode"));
        // Moving another pending sign-up to the address of an existing customer answers ERROR.
        assertEquals("ERROR", post("/api/sys_admin/signup/" + signUp("taken" + System.nanoTime() + "@example.com") + "/changeemail?email=" + customer[0], token, null).get("statusCode"));
    }

    @Test
    void plansPromotionsAndPaymentsOfCustomers() {
        String token = sysAdmin();
        Object[] customer = newCustomer();
        long id = (Long) customer[2];
        // The nanoTime suffix gives a plan code not used by any earlier run. The plan is saved and
        // then must appear in the plan listing.
        String code = "SYS" + System.nanoTime();
        Map<String, Object> plan = new HashMap<>();
        plan.put("code", code);
        plan.put("name", "Sys plan");
        plan.put("rate", 20.0);
        plan.put("userLimit", 10);
        value(call(HttpMethod.POST, "/api/sys_admin/plan/customer_plan", token, plan));
        assertTrue(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/plan/customer_plan", token, null))).contains(code));

        // A promotion, on a plan of its own (promotion expressions need a JavaScript engine for
        // scripts that the build lacks, so none is applied to the payments below).
        Map<String, Object> offered = new HashMap<>(plan);
        // A copy of the plan map with a "P" suffix on the code, so the promotion gets a plan that
        // no customer uses.
        offered.put("code", code + "P");
        value(call(HttpMethod.POST, "/api/sys_admin/plan/customer_plan", token, offered));
        Map<String, Object> promotion = new HashMap<>();
        promotion.put("plan", Map.of("code", code + "P"));
        promotion.put("title", "Spring offer " + code);
        // Saving assigns a promotionCode. The promotion is then found by filtering the listing on
        // its plan code.
        Map saved = (Map) value(call(HttpMethod.POST, "/api/sys_admin/promotion", token, promotion));
        assertNotNull(saved.get("promotionCode"));
        assertTrue(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/promotion/0/0?plan_code=" + code + "P", token, null))).contains("Spring offer " + code));

        // The customer moves to the new plan by code. Both the system administrator's answer and
        // the customer's own current-plan view must report it.
        Map changed = (Map) value(post("/api/sys_admin/customer/" + id + "/changeplan?plancode=" + code, token, null));
        assertEquals(code, ((Map) changed.get("plan")).get("code"));
        assertEquals(code, ((Map) ((Map) value(call(HttpMethod.GET, "/api/customer/payment/customerplan/currentplan", (String) customer[1], null))).get("plan")).get("code"));
        // While the customer is on this plan, a delete=true request for it is expected to answer
        // INVALID_PARAMETERS.
        assertEquals("INVALID_PARAMETERS", call(HttpMethod.POST, "/api/sys_admin/plan/customer_plan?delete=true", token, plan).get("statusCode"));

        // The customer's pending payment is confirmed by hand and becomes a paid one.
        String upto = LocalDate.now().plusMonths(1).toString();
        Map pending = (Map) value(post("/api/customer/payment/temp?to=" + upto, (String) customer[1], null));
        Number paymentId = (Number) pending.get("paymentId");
        // Before confirmation the customer cannot read the pending payment; the request answers
        // ERROR.
        assertEquals("ERROR", call(HttpMethod.GET, "/api/customer/payment/" + paymentId, (String) customer[1], null).get("statusCode"));
        // The confirmation carries today's date and a transaction id. Afterwards the payment is
        // completed, the customer can read it, and BANK1 appears in the payment listing.
        Map paid = (Map) value(post("/api/sys_admin/customer/" + id + "/payment/" + paymentId + "?paidat=" + LocalDate.now() + "&transactionid=BANK1", token, null));
        assertEquals(true, paid.get("completed"));
        assertEquals("BANK1", ((Map) value(call(HttpMethod.GET, "/api/customer/payment/" + paymentId, (String) customer[1], null))).get("transactionId"));
        assertTrue(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/payments/0/0", token, null))).contains("BANK1"));
        // A second confirmation of the same payment, even with another transaction id, answers
        // ERROR.
        assertEquals("ERROR", post("/api/sys_admin/customer/" + id + "/payment/" + paymentId + "?paidat=" + LocalDate.now() + "&transactionid=AGAIN", token, null).get("statusCode"));

        // A payment added by hand, then removed as the last one.
        Map<String, Object> manual = new HashMap<>();
        manual.put("description", "Paid by cheque");
        // The manual payment's id must be larger than the confirmed one's, so deleting the "last"
        // payment removes this one and keeps BANK1.
        Number manualId = (Number) ((Map) value(call(HttpMethod.POST, "/api/sys_admin/customer/" + id + "/payment", token, manual))).get("paymentId");
        assertTrue(manualId.longValue() > paymentId.longValue());
        value(call(HttpMethod.DELETE, "/api/sys_admin/customer/" + id + "/payment/last", token, null));
        assertFalse(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/payments/0/0", token, null))).contains("Paid by cheque"));

        // Alipay has no key here and cannot be reached: the confirmation fails and changes nothing.
        String before = String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/payments/0/0", token, null)));
        assertNotEquals("SUCCESS", post("/api/sys_admin/payment/alipay/" + pending.get("reference"), token, null).get("statusCode"));
        assertEquals(before, String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/customer/" + id + "/payments/0/0", token, null))));
    }

    @Test
    void systemAdministratorsResellersSettingsAndLogs() throws Exception {
        String token = sysAdmin();
        String email = "second" + System.nanoTime() + "@example.com";
        Map<String, Object> admin = new HashMap<>();
        admin.put("email", email);
        admin.put("firstName", "Second");
        admin.put("sysAdminRole", "ADMIN_AUDITOR");
        // The new administrator is an ADMIN_AUDITOR. Its password is read from the newest mail
        // with the account-creation title.
        Map created = (Map) value(call(HttpMethod.POST, "/api/sys_admin/system_admin", token, admin));
        String password = find("Your password: (\\S+)", newestMail("New System Admin account created"));
        String auditor = token(email, password);
        assertNotNull(auditor);
        assertTrue(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/system_admin", auditor, null))).contains(email));
        // The auditor can read the audit endpoints but gets HTTP 403 on a change endpoint, not an
        // error code in the body.
        assertEquals(HttpStatus.FORBIDDEN, send(HttpMethod.POST, "/api/sys_admin/system_admin", auditor, admin, Map.class).getStatusCode());
        // Posting the same email a second time answers INVALID_EMAIL.
        assertEquals("INVALID_EMAIL", call(HttpMethod.POST, "/api/sys_admin/system_admin", token, admin).get("statusCode"));
        value(call(HttpMethod.DELETE, "/api/sys_admin/system_admin/" + created.get("sysAdminId"), token, null));
        // After the deletion, signing in with the mailed password yields no token.
        assertNull(token(email, password));
        // Deleting the administrator who owns the token in use is expected to answer
        // INVALID_PARAMETERS.
        assertEquals("INVALID_PARAMETERS", call(HttpMethod.DELETE, "/api/sys_admin/system_admin/" + sysAdminId, token, null).get("statusCode"));

        // A reseller with its own domain and administrator.
        String code = "R" + System.nanoTime();
        String resellerEmail = code.toLowerCase() + "@example.com";
        // A post without reseller_id creates a reseller, and the newest "New account created" mail
        // must name its email. The same post with reseller_id then renames it.
        Map reseller = (Map) value(post("/api/sys_admin/reseller?reseller_code=" + code + "&domain_name=" + code.toLowerCase() + ".example.com&email=" + resellerEmail + "&name=Reseller", token, null));
        assertNotNull(reseller.get("resellerId"));
        assertTrue(newestMail("New account created").contains(resellerEmail));
        value(post("/api/sys_admin/reseller?reseller_id=" + reseller.get("resellerId") + "&reseller_code=" + code + "&domain_name=" + code.toLowerCase() + ".example.com&email=" + resellerEmail + "&name=Renamed" + code, token, null));
        assertTrue(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/reseller", token, null))).contains("Renamed" + code));
        // An update naming an id that does not exist answers INVALID_PARAMETERS.
        assertEquals("INVALID_PARAMETERS", post("/api/sys_admin/reseller?reseller_id=999999999&reseller_code=X&domain_name=x.example.com&email=x@example.com", token, null).get("statusCode"));
        // The reseller pages answer the reseller role only; on premises no domain leads to one.
        assertEquals(HttpStatus.FORBIDDEN, get("/api/reseller/customer", token, Map.class).getStatusCode());
        // A malformed email is refused with INVALID_EMAIL.
        assertEquals("INVALID_EMAIL", post("/api/sys_admin/reseller?reseller_code=X&domain_name=x.example.com&email=not-an-email", token, null).get("statusCode"));

        // System settings.
        String subject = "Test mail " + System.nanoTime();
        // The test mail is stored as a notification whose title is the unique subject, so
        // newestMail finds it.
        value(call(HttpMethod.GET, "/api/sys_admin/system_settings/send_test_mail?to=ops@example.com&subject=" + subject, token, null));
        assertNotNull(newestMail(subject));
        // A known task name returns true; an unknown name answers ERROR.
        assertEquals(true, value(call(HttpMethod.GET, "/api/sys_admin/system_settings/force_run_schedule_task?method_name=update_customer_statistics", token, null)));
        assertEquals("ERROR", call(HttpMethod.GET, "/api/sys_admin/system_settings/force_run_schedule_task?method_name=nothing", token, null).get("statusCode"));
        // For the free-account log expiry, 12 is refused and 14 is accepted. The setting then
        // appears in the system settings listing.
        assertEquals("ERROR", post("/api/sys_admin/system_settings/free_log_expiration/12", token, null).get("statusCode"));
        value(post("/api/sys_admin/system_settings/free_log_expiration/14", token, null));
        assertTrue(String.valueOf(value(call(HttpMethod.GET, "/api/sys_admin_audit/system_settings", token, null))).contains("FREE_ACCOUNT_EVENTLOG_EXPIRE_TIME"));
        // day=8 is refused; day=2 with a mail list is accepted.
        assertEquals("INVALID_PARAMETERS", post("/api/sys_admin/system_settings/admin_report?day=8", token, null).get("statusCode"));
        value(post("/api/sys_admin/system_settings/admin_report?day=2&maillist=ops@example.com", token, null));

        // Logs kept in the database: the refused date is logged as an error and listed.
        assertEquals("ERROR", call(HttpMethod.DELETE, "/api/sys_admin/logs/yesterday", token, null).get("statusCode"));
        assertTrue(((List) value(call(HttpMethod.GET, "/api/sys_admin_audit/logs/levels", token, null))).contains("ERROR"));
        assertTrue(String.valueOf(((Map) value(call(HttpMethod.GET, "/api/sys_admin_audit/logs/1/10?level=ERROR", token, null))).get("data")).contains("Invalid date format"));
        // The delete returns a number, expected to be 0 here.
        assertEquals(0, ((Number) value(call(HttpMethod.DELETE, "/api/sys_admin/logs/2000-01-01", token, null))).intValue());

        // The customer administrator has no way into the system administration.
        assertEquals(HttpStatus.FORBIDDEN, get("/api/sys_admin_audit/system_settings", token("admin", "admin"), Map.class).getStatusCode());
    }

    @Test
    void matchingUpkeepAndTestIdentification() throws Exception {
        String token = sysAdmin();
        Object[] customer = newCustomer();
        long id = (Long) customer[2];
        // A fresh customer with a single enrolled person, so any identification match can only be
        // that person.
        Number personId = addPerson((String) customer[1], "face" + System.nanoTime());
        byte[] face = AttendanceTest.image(42);
        MultiValueMap<String, Object> enrol = new LinkedMultiValueMap<>();
        enrol.add("imagefile", file(face, "face.png"));
        // The face image is enrolled by the customer administrator under the new person's id.
        value(post("/api/admin/user/biometric/face/" + personId + "/", (String) customer[1], enrol));

        MultiValueMap<String, Object> probe = new LinkedMultiValueMap<>();
        probe.add("imagefile", file(face, "probe.png"));
        // Probing with the same image bytes must name the person; image(99) must not.
        Map result = (Map) value(post("/api/sys_admin/test/identification/" + id, token, probe));
        assertTrue(String.valueOf(result).contains(String.valueOf(personId)), String.valueOf(result));
        MultiValueMap<String, Object> stranger = new LinkedMultiValueMap<>();
        stranger.add("imagefile", file(AttendanceTest.image(99), "stranger.png"));
        assertFalse(String.valueOf(value(post("/api/sys_admin/test/identification/" + id, token, stranger))).contains(String.valueOf(personId)));
        // An unknown customer id answers INVALID_CUSTOMER_ID.
        assertEquals("INVALID_CUSTOMER_ID", post("/api/sys_admin/test/identification/999999999", token, probe).get("statusCode"));

        // De-duplication and reload for the customer each return a value. An unknown person id
        // answers USER_NOT_AVAILABLE.
        assertNotNull(value(post("/api/sys_admin/authenticationdata/de_duplicate/customer/" + id, token, null)));
        assertNotNull(value(post("/api/sys_admin/authenticationdata/reload/customer/" + id, token, null)));
        value(post("/api/sys_admin/authenticationdata/reload/person/" + personId, token, null));
        assertEquals("USER_NOT_AVAILABLE", post("/api/sys_admin/authenticationdata/reload/person/999999999", token, null).get("statusCode"));
        // After the reload the person is still found.
        Map again = (Map) value(post("/api/sys_admin/test/identification/" + id, token, probe));
        assertTrue(String.valueOf(again).contains(String.valueOf(personId)), String.valueOf(again));
        // The match server status read must return a value.
        assertNotNull(value(call(HttpMethod.GET, "/api/sys_admin_audit/test/matchserver", token, null)));
    }
}
