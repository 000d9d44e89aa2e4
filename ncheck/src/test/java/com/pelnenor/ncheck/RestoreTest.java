/*
 * Backs up a database that is in active use, restores it, and checks that the persons, groups and
 * events seen through the admin API return to their state at backup time. The static block and the
 * DynamicPropertySource both point the server at a separate database. The test first puts the
 * database into use, then takes a password-protected backup into a temporary directory and polls
 * the job list until the backup finishes. It then adds a person after the backup, restores from
 * the single file written, and compares the content snapshot taken before the backup with the one
 * after the restore.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.notification.NotificationMessage.NotificationType;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.SysAdminRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Restore through /api/customer/restore. The restore empties the whole database, so this class
 * starts its own server on its own database (the test database name with "_restore" appended).
 */
@SpringBootTest(classes = {BioattendanceApplication.class, ServerTestBase.Licensed.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.allow-bean-definition-overriding=true")
class RestoreTest extends ServerTestBase {

    // The database name is the ncheck.test.database property, or ncheck_test, plus _restore;
    // createDatabaseIfNotExist lets the MySQL driver create it on first connect.
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/"
            + System.getProperty("ncheck.test.database", "ncheck_test") + "_restore?createDatabaseIfNotExist=true";

    static {
        // The static initializer runs when the class loads, before the Spring context is built.
        databaseProperties(URL, "root");
    }

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        useDatabase(registry, URL, "root");
    }

    @Autowired
    private OAuth2UserRepository users;

    @Autowired
    private SysAdminRepository sysAdmins;

    @Autowired
    private NotificationMessageRepository mails;

    @SuppressWarnings("unchecked")
    private Object ok(String token, HttpMethod method, String path, Object body) {
        // Asserts SUCCESS, with the path and response in the failure message, and returns
        // returnValue.
        Map<String, Object> response = send(method, path, token, body, Map.class).getBody();
        assertEquals("SUCCESS", response.get("statusCode"), path + " -> " + response);
        return response.get("returnValue");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> jobs(String token, String type) {
        return (List<Map<String, Object>>) ok(token, HttpMethod.GET, "/api/customer/job?job_type=" + type, null);
    }

    private Set<Object> values(String token, String path, String key) {
        // Collecting one field of every row into a set makes the comparison independent of row
        // order.
        return PersonsApiTest.data(ok(token, HttpMethod.GET, path, null)).stream()
                .map(row -> row.get(key)).collect(Collectors.toSet());
    }

    /** The employee codes, group codes and event times of the seeded customer. */
    private List<Set<Object>> content(String token) {
        // Page arguments 0/0 list every row; the event range covers the one check-in added below.
        return List.of(values(token, "/api/admin/user/0/0", "employeeCode"), values(token, "/api/admin/usergroup/0/0", "groupCode"),
                values(token, "/api/admin/event/0/0?from=2031-08-04&to=2031-08-05", "eventTime"));
    }

    /**
     * The database is in use (a device and a system administrator that signed in, a
     * duplicate pair, a second customer); the restore still brings back the backup.
     */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void restoreBringsBackTheBackupOnADatabaseInUse() throws Exception {
        String token = token("admin", "admin");
        Map<String, Object> device = DevicesTest.registerGroupDevice(this, token, DevicesTest.group(this, token, "Restore"), "rst" + System.nanoTime());
        assertNotNull(token((String) device.get("deviceUserName"), (String) device.get("devicePassword")));
        byte[] face = AttendanceTest.image(System.nanoTime());
        String kept = null;
        Object personId = null;
        // The same face is enrolled for two persons, with duplicate_check=false so the second
        // enrolment is accepted; after the loop, kept and personId hold the second person.
        for (int i = 0; i < 2; i++) {
            kept = "rst" + System.nanoTime();
            personId = ((Map) ok(token, HttpMethod.POST, "/api/admin/user", PersonsApiTest.personBody(kept, kept))).get("personId");
            Map enrolled = AttendanceTest.upload(this, "/api/admin/user/biometric/face/" + personId + "/?duplicate_check=false", token, face).getBody();
            assertEquals("SUCCESS", enrolled.get("statusCode"), String.valueOf(enrolled));
        }
        // A single check-in at noon UTC, so the event set at backup time has exactly one entry.
        ok(token, HttpMethod.POST, "/api/admin/event?shift_date=2031-08-04", Map.of("eventType", "CHECKIN", "person", Map.of("personId", personId),
                "eventTime", Instant.parse("2031-08-04T12:00:00Z").toEpochMilli(), "eventTimeZone", 0));
        String email = "rst" + System.nanoTime() + "@example.com";
        // A system administrator is created through the repositories and then signs in with the
        // sys-secret password.
        SysAdminTest.sysAdmin(users, sysAdmins, email);
        assertNotNull(token(email, "sys-secret"));
        Number signupId = (Number) ((Map) SignUpTest.signUp(this, "second" + email).getBody().get("returnValue")).get("customerId");
        String mail = mails.findByNotificationTypeAndNotificationObjectId(NotificationType.SIGNUP_EMAIL_VERIFICATION, signupId.longValue()).get(0).getMessage();
        // The verification code is taken from the stored sign-up email with the pattern
        // code=([^&"]+) and posted to verify the second customer.
        Map verified = rest.postForEntity("/web/signup/verify", Map.of("verificationcode", SignUpTest.find("code=([^&\"]+)", mail)), Map.class).getBody();
        assertEquals("SUCCESS", verified.get("statusCode"));
        List<Set<Object>> atBackup = content(token);
        assertTrue(atBackup.get(0).contains(kept) && atBackup.get(2).size() == 1, String.valueOf(atBackup));

        // The job count before the backup lets the polling loop tell when the new job has
        // appeared.
        int backups = jobs(token, "BACKUP").size();
        Path dir = Files.createTempDirectory("restore");
        Map<String, String> backup = new HashMap<>();
        backup.put("destination", dir.toString());
        backup.put("password", "pw-" + kept);
        ok(token, HttpMethod.POST, "/api/customer/backup?includeEvents=true&include_eventid_data=true", backup);
        // Polls up to 120 times every 500 ms, about a minute, and stops once there are more jobs
        // than before and none is IN_PROGRESS; a timeout shows up in the file count check.
        for (int i = 0; i < 120; i++) {
            List<Map<String, Object>> jobs = jobs(token, "BACKUP");
            if (jobs.size() > backups && jobs.stream().noneMatch(job -> "IN_PROGRESS".equals(job.get("status")))) {
                break;
            }
            Thread.sleep(500);
        }
        File[] files = dir.toFile().listFiles();
        // The temporary directory is new, so it must hold exactly the one backup file.
        assertEquals(1, files.length);

        // A person added after the backup must be gone once the restore is done.
        String added = "rst" + System.nanoTime();
        ok(token, HttpMethod.POST, "/api/admin/user", PersonsApiTest.personBody(added, added));
        assertTrue(values(token, "/api/admin/user/0/0", "employeeCode").contains(added));

        Map<String, String> restore = new HashMap<>();
        restore.put("source", files[0].getPath());
        // The restore uses the same password as the backup.
        restore.put("password", "pw-" + kept);
        ok(token, HttpMethod.POST, "/api/customer/restore", restore);
        // The restore empties the database and loads the backup, so a new admin sign-in is made
        // against the restored data.
        List<Map<String, Object>> restores = jobs(token("admin", "admin"), "RESTORE");
        assertEquals("COMPLETED", restores.get(0).get("status"), String.valueOf(restores));
        // Equal lists of sets mean the person added later is gone and every code and event time
        // from the backup is back.
        assertEquals(atBackup, content(token("admin", "admin")));
    }
}
