/*
 * Walks the public account flows as a client or browser would, then checks the results in the
 * database through the repositories. Sign-up posts to /web/signup/create and reads the
 * verification mail stored for the sign-up id. It pulls the code and password out of that mail
 * with regexes and posts the code to /web/signup/verify; after that the customer exists and its
 * administrator can sign in. Password reset fetches each page first for its CSRF token and
 * cookies, then posts the form. E-mail confirmation uses a recipient saved directly and a hash
 * built with CryptoUtil. Names and addresses carry System.nanoTime() so that runs on the same
 * database do not collide.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.notification.ValidatedRecipient;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;
import com.pelnenor.ncheck.repository.ResetOAuth2UserRepository;
import com.pelnenor.ncheck.repository.SignupCustomerRepository;
import com.pelnenor.ncheck.repository.ValidatedRecipientRepository;
import com.pelnenor.ncheck.util.CryptoUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Public sign-up of a customer (/web/signup/create and /verify, the verification mail as the
 * notification service stores it) and password reset and e-mail confirmation (/reset,
 * /verify_reset, /register_password, /confirm_email) through the web pages.
 */
class SignUpTest extends MariaDbServerTest {

    /** The first password in the verification mail. */
    static final String PASSWORD = "[Pp]assword:?\\s*(?:<strong>)?([A-Za-z0-9]+)";

    /**
     * Reads the token from the page's _csrf meta tag; postForm sends it back as a form field.
     */
    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" content=\"([^\"]+)\"");

    /**
     * The repositories read or seed the records that the web flows create and consume.
     */
    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    @Autowired
    private SignupCustomerRepository signupCustomerRepository;

    @Autowired
    private CustomerRepository customerRepository;

    @Autowired
    private ResetOAuth2UserRepository resetOAuth2UserRepository;

    @Autowired
    private ValidatedRecipientRepository validatedRecipientRepository;

    /**
     * Static and given the test, so it can be called without an instance of this class. It posts
     * with signupVerification LOCAL and a fixed captcha value, after which the tests expect a
     * verification mail.
     */
    @SuppressWarnings("rawtypes")
    static ResponseEntity<Map> signUp(ServerTestBase test, String email) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Sam Signup");
        body.put("company", "Signup Company");
        body.put("email", email);
        body.put("signupVerification", "LOCAL");
        return test.rest.postForEntity("/web/signup/create?captcha_response=any", body, Map.class);
    }

    /** The newest stored mail of a type about an object. */
    private String mail(NotificationMessage.NotificationType type, Long objectId) {
        // Loads every stored message of the type for the object and requires at least one. It
        // takes the last element as the newest, so it relies on the repository's order.
        List<NotificationMessage> messages = notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(type, objectId);
        assertFalse(messages.isEmpty(), "no " + type + " mail stored");
        return messages.get(messages.size() - 1).getMessage();
    }

    /**
     * Returns capture group 1 of the first match, URL-decoded because codes sit in mailed links. A
     * missing match fails the test and reports the regex and the text.
     */
    static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex + " not in " + text);
        return URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
    }

    /** Posts a form of a page as its browser would, with the page's CSRF token. */
    private ResponseEntity<String> postForm(Browser browser, String page, String path, MultiValueMap<String, String> form) {
        // Fetches the page first through the same Browser, so the CSRF token and the cookies sent
        // with the post come from one session.
        String body = browser.get(page).getBody();
        Matcher csrf = CSRF.matcher(body);
        assertTrue(csrf.find());
        form.add("_csrf", csrf.group(1));
        HttpHeaders headers = new HttpHeaders();
        browser.cookies.forEach((name, value) -> headers.add(HttpHeaders.COOKIE, name + "=" + value));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void signUpVerifiedByMailCreatesACustomerThatSignsIn() {
        String email = "signup" + System.nanoTime() + "@example.com";
        ResponseEntity<Map> created = signUp(this, email);
        assertEquals("SUCCESS", created.getBody().get("statusCode"));
        // The sign-up id comes back under customerId and is the object id of the verification
        // mail.
        Number signupId = (Number) ((Map) created.getBody().get("returnValue")).get("customerId");

        String message = mail(NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION, signupId.longValue());
        // Takes the code from the verify-email link and the initial password from the same mail.
        String code = find("verify-email\\?code=([^&\"]+)", message);
        String password = find(PASSWORD, message);

        Map<String, Object> verify = new HashMap<>();
        verify.put("verificationcode", code);
        ResponseEntity<Map> verified = rest.postForEntity("/web/signup/verify", verify, Map.class);
        assertEquals("SUCCESS", verified.getBody().get("statusCode"));
        // Verification turns the sign-up into a customer and removes the sign-up record.
        Customer customer = customerRepository.findByEmailIgnoreCase(email);
        assertNotNull(customer);
        assertNull(signupCustomerRepository.findByEmailIgnoreCase(email));

        // The new customer administrator signs in with the mailed password.
        String token = token(email, password);
        assertNotNull(token);
        // The new customer's current plan must be FREE.
        ResponseEntity<Map> me = get("/api/customer/payment/customerplan/currentplan", token, Map.class);
        assertEquals("SUCCESS", me.getBody().get("statusCode"));
        assertEquals("FREE", ((Map) ((Map) me.getBody().get("returnValue")).get("plan")).get("code"));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void signUpRefusesWrongCodesAndTakenEmailsAndResends() {
        String email = "resend" + System.nanoTime() + "@example.com";
        Number signupId = (Number) ((Map) signUp(this, email).getBody().get("returnValue")).get("customerId");
        String first = mail(NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION, signupId.longValue());

        Map<String, Object> wrong = new HashMap<>();
        wrong.put("verificationcode", "not-the-code");
        // A wrong code gives ERROR and creates no customer.
        assertEquals("ERROR", rest.postForEntity("/web/signup/verify", wrong, Map.class).getBody().get("statusCode"));
        assertNull(customerRepository.findByEmailIgnoreCase(email));

        // A resend mails a new password with the same code.
        Map<String, Object> resend = new HashMap<>();
        resend.put("email", email);
        // A resend stores another mail for the same sign-up id. Its code equals the first mail's
        // code while its password differs.
        assertEquals("SUCCESS", rest.postForEntity("/web/signup/verify?action=resend", resend, Map.class).getBody().get("statusCode"));
        String second = mail(NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION, signupId.longValue());
        // The shorter pattern code= also matches inside the verify-email link.
        assertEquals(find("code=([^&\"]+)", first), find("code=([^&\"]+)", second));
        assertNotEquals(find(PASSWORD, first), find(PASSWORD, second));

        Map<String, Object> verify = new HashMap<>();
        verify.put("verificationcode", find("code=([^&\"]+)", second));
        assertEquals("SUCCESS", rest.postForEntity("/web/signup/verify", verify, Map.class).getBody().get("statusCode"));
        // Sign-in works with the resent password, and signing up again with the now registered
        // address is refused.
        assertNotNull(token(email, find(PASSWORD, second)));
        assertEquals("EMAIL_ALREADY_TAKEN", signUp(this, email).getBody().get("statusCode"));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void passwordResetByMailSetsANewPassword() {
        // A user of the seeded customer to reset.
        String code = "reset" + System.nanoTime();
        String email = code + "@example.com";
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Reset");
        person.put("lastName", "User");
        person.put("employeeCode", code);
        person.put("email", email);
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        body.put("username", email);
        String admin = token("admin", "admin");
        // The username is the e-mail address, so the reset record can be found below by that same
        // address.
        ResponseEntity<Map> added = send(HttpMethod.POST, "/api/admin/user", admin, body, Map.class);
        Number personId = (Number) ((Map) added.getBody().get("returnValue")).get("personId");
        send(HttpMethod.POST, "/api/admin/user/" + personId + "/password", admin, "old-secret", Map.class);
        assertNotNull(token(email, "old-secret"));

        Browser browser = new Browser(rest);
        MultiValueMap<String, String> reset = new LinkedMultiValueMap<>();
        reset.add("email", email);
        // The /forgot-password form posts the address to /reset, which stores a reset record and a
        // PASSWORD_RESET mail for that record's user id.
        ResponseEntity<String> page = postForm(browser, "/forgot-password", "/reset", reset);
        assertEquals(HttpStatus.OK, page.getStatusCode());
        Long resetId = resetOAuth2UserRepository.findByUsernameIgnoreCase(email, null).getUserId();
        String verificationCode = find("verificationCode=([^&\"]+)", mail(NotificationMessage.NotificationType.PASSWORD_RESET, resetId));

        ResponseEntity<String> form = browser.get("/verify_reset?verificationCode=" + verificationCode);
        // The reset page must carry the mailed code in its verificationCode field.
        assertTrue(form.getBody().contains("name=\"verificationCode\" value=\"" + verificationCode + "\""), form.getBody());

        // A wrong code changes nothing; the mailed one sets the new password.
        MultiValueMap<String, String> wrong = new LinkedMultiValueMap<>();
        wrong.add("email", email);
        wrong.add("verificationCode", "wrong");
        wrong.add("password", "new-secret");
        // The result of the wrong-code post is not checked. What matters is that the old password
        // still signs in afterwards.
        postForm(browser, "/verify_reset?verificationCode=" + verificationCode, "/register_password", wrong);
        assertNotNull(token(email, "old-secret"));
        MultiValueMap<String, String> register = new LinkedMultiValueMap<>();
        register.add("email", email);
        register.add("verificationCode", verificationCode);
        register.add("password", "new-secret");
        // With the mailed code, the new password gives a token, the old one no longer does, and
        // the reset record is gone.
        assertEquals(HttpStatus.OK, postForm(browser, "/verify_reset?verificationCode=" + verificationCode, "/register_password", register).getStatusCode());
        assertNotNull(token(email, "new-secret"));
        assertNull(token(email, "old-secret"));
        assertNull(resetOAuth2UserRepository.findByUsernameIgnoreCase(email, null));

        // An unknown address gets no reset.
        MultiValueMap<String, String> unknown = new LinkedMultiValueMap<>();
        String stranger = "nobody" + System.nanoTime() + "@example.com";
        unknown.add("email", stranger);
        // An unknown address gets the not-found message on the page and no reset record.
        assertTrue(postForm(browser, "/forgot-password", "/reset", unknown).getBody().contains("Email address not found"));
        assertNull(resetOAuth2UserRepository.findByUsernameIgnoreCase(stranger, null));
    }

    @Test
    void confirmEmailValidatesARecipientWithItsHash() {
        // Uses the first stored customer, so at least one customer must exist.
        Customer customer = customerRepository.findAll().get(0);
        ValidatedRecipient recipient = new ValidatedRecipient();
        recipient.setCustomer(customer);
        String email = "report" + System.nanoTime() + "@example.com";
        recipient.setRecipient(email);
        recipient.setMessageType(NotificationMessage.MessageType.EMAIL);
        recipient.setRetryAttempts(1);
        // The random system id is what the confirmation link uses to find the recipient.
        recipient.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
        recipient.setConfirmationCode(CryptoUtil.getRandomAlphaNumericString(20));
        recipient = validatedRecipientRepository.save(recipient);

        // Only the stored state is checked, not the page returned.
        rest.getForEntity("/confirm_email?system_id=" + recipient.getSystemId() + "&email=" + email + "&hash=wrong", String.class);
        assertFalse(validatedRecipientRepository.findBySystemId(recipient.getSystemId()).isValidated());
        // The valid hash is the MD5 of the address followed by the confirmation code. It marks the
        // recipient validated and sets a validation expiry.
        String hash = CryptoUtil.getMD5(email + recipient.getConfirmationCode());
        rest.getForEntity("/confirm_email?system_id=" + recipient.getSystemId() + "&email=" + email + "&hash=" + hash, String.class);
        ValidatedRecipient validated = validatedRecipientRepository.findBySystemId(recipient.getSystemId());
        assertTrue(validated.isValidated());
        assertNotNull(validated.getValidationExpire());
    }
}
