/*
 * Signs up and verifies a new customer through the web endpoints, reading the mailed code and
 * password from the stored notifications, then asks for an encrypted backup into an empty
 * temporary folder. The backup runs as a job, so finishedJob polls the job list until it leaves
 * IN_PROGRESS. The outer archive is opened with zip4j and the password, and the backup.zip it
 * contains is read with java.util.zip to check the person, the company and the logins.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.core.ZipFile;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Backup of a customer through /api/customer/backup, followed on the customer's job list. The
 * restore is not run here: it empties the whole database, not one customer.
 */
class BackupTest extends MariaDbServerTest {

    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    /**
     * Returns the first captured group URL-decoded, since the mail carries values encoded as in a
     * link; the assertion shows the whole text when the pattern is absent.
     */
    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex + " not in " + text);
        return URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
    }

    /** Signs up and verifies a new customer as SignUpTest does and returns its admin's token. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private String newCustomerToken(String email) {
        // LOCAL verification keeps the code in a stored mail, read back through the repository by
        // the id of the new sign-up.
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Bob Backup");
        body.put("company", "Backup Company");
        body.put("email", email);
        body.put("signupVerification", "LOCAL");
        Map created = rest.postForEntity("/web/signup/create?captcha_response=any", body, Map.class).getBody();
        long signupId = ((Number) ((Map) created.get("returnValue")).get("customerId")).longValue();
        List<NotificationMessage> mails = notificationMessageRepository
                .findByNotificationTypeAndNotificationObjectId(NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION, signupId);
        // The last mail in the list is taken as the current verification mail for this sign-up.
        String mail = mails.get(mails.size() - 1).getMessage();
        Map<String, Object> verify = new HashMap<>();
        verify.put("verificationcode", find("verify-email\\?code=([^&\"]+)", mail));
        assertEquals("SUCCESS", rest.postForEntity("/web/signup/verify", verify, Map.class).getBody().get("statusCode"));
        // The same mail also carries the password, found with SignUpTest's pattern, and signing in
        // with it gives the admin's token.
        return token(email, find(SignUpTest.PASSWORD, mail));
    }

    @SuppressWarnings("unchecked")
    private Object ok(String token, HttpMethod method, String path, Object body) {
        Map<String, Object> response = send(method, path, token, body, Map.class).getBody();
        assertEquals("SUCCESS", response.get("statusCode"), path + " -> " + response);
        return response.get("returnValue");
    }

    /** Waits for the customer's only job of a type to end and returns it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> finishedJob(String token, String type) throws InterruptedException {
        // Up to 120 polls 500 ms apart, about 60 seconds in all; only the first job listed decides
        // whether the job has ended.
        for (int i = 0; i < 120; i++) {
            List<Map<String, Object>> jobs = (List<Map<String, Object>>) ok(token, HttpMethod.GET, "/api/customer/job?job_type=" + type, null);
            if (!jobs.isEmpty() && !"IN_PROGRESS".equals(jobs.get(0).get("status"))) {
                // Once it has ended, the new customer must have exactly one job of this type.
                assertEquals(1, jobs.size());
                return jobs.get(0);
            }
            Thread.sleep(500);
        }
        throw new AssertionError(type + " job did not end");
    }

    /**
     * Reads a whole entry as UTF-8 text, failing with its name when the backup lacks it.
     */
    private static String entry(java.util.zip.ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        assertNotNull(entry, name + " not in the backup");
        return new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void backupOfACustomerHoldsItsPerson() throws Exception {
        String code = "bkp" + System.nanoTime();
        String token = newCustomerToken(code + "@example.org");
        assertNotNull(token);
        Map<String, Object> body = PersonsApiTest.personBody(code, code);
        ok(token, HttpMethod.POST, "/api/admin/user", body);

        // A new temporary folder starts empty, so after the backup it must hold the archive alone.
        Path dir = Files.createTempDirectory("backup");
        Map<String, String> backup = new HashMap<>();
        backup.put("destination", dir.toString());
        backup.put("password", "pw-" + code);
        // The two flags ask for events and event id data to be included as well.
        ok(token, HttpMethod.POST, "/api/customer/backup?includeEvents=true&include_eventid_data=true", backup);
        Map<String, Object> job = finishedJob(token, "BACKUP");
        assertEquals("COMPLETED", job.get("status"), String.valueOf(job));

        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        // zip4j's ZipFile holds the simple name through the import, which is why
        // java.util.zip.ZipFile is written out in full further on.
        ZipFile zip = new ZipFile(files[0]);
        assertTrue(zip.isEncrypted());
        zip.setPassword("pw-" + code);
        Path out = Files.createTempDirectory("backup-out");
        zip.extractAll(out.toString());
        // The archive holds one JSON file per exported class.
        try (java.util.zip.ZipFile data = new java.util.zip.ZipFile(out.resolve("backup.zip").toFile())) {
            assertTrue(entry(data, "Person.json").contains("\"" + code + "\""), "the person is not in the backup");
            assertTrue(entry(data, "Customer.json").contains("Backup Company"));
            // The logins are the customer's own: the default customer's admin is not among them.
            ZipEntry logins = data.getEntry("OAuth2User.json");
            // A backup without an OAuth2User.json file passes too; if the file is there, it must
            // not name the default "admin" login.
            assertTrue(logins == null || !new String(data.getInputStream(logins).readAllBytes(), StandardCharsets.UTF_8)
                    .contains("\"admin\""));
        }
    }
}
