package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * J28 restore through /api/customer/restore. The restore empties the whole database, so this class
 * starts its own server on its own database (the test database name with "_restore" appended).
 */
@SpringBootTest(classes = {BioattendanceApplication.class, ServerTestBase.Licensed.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.allow-bean-definition-overriding=true")
class RestoreTest extends ServerTestBase {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/"
            + System.getProperty("ncheck.test.database", "ncheck_test") + "_restore?createDatabaseIfNotExist=true";

    static {
        databaseProperties(URL, "root");
    }

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        useDatabase(registry, URL, "root");
    }

    @SuppressWarnings("unchecked")
    private Object ok(String token, HttpMethod method, String path, Object body) {
        Map<String, Object> response = send(method, path, token, body, Map.class).getBody();
        assertEquals("SUCCESS", response.get("statusCode"), path + " -> " + response);
        return response.get("returnValue");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> jobs(String token, String type) {
        return (List<Map<String, Object>>) ok(token, HttpMethod.GET, "/api/customer/job?job_type=" + type, null);
    }

    private Set<Object> employeeCodes(String token) {
        return PersonsApiTest.data(ok(token, HttpMethod.GET, "/api/admin/user/0/0", null)).stream()
                .map(person -> person.get("employeeCode")).collect(Collectors.toSet());
    }

    @Test
    void restoreBringsBackThePersonsOfTheBackup() throws Exception {
        String token = token("admin", "admin");
        String kept = "rst" + System.nanoTime();
        ok(token, HttpMethod.POST, "/api/admin/user", PersonsApiTest.personBody(kept, kept));
        Set<Object> atBackup = employeeCodes(token);
        assertTrue(atBackup.contains(kept), String.valueOf(atBackup));

        int backups = jobs(token, "BACKUP").size();
        Path dir = Files.createTempDirectory("restore");
        Map<String, String> backup = new HashMap<>();
        backup.put("destination", dir.toString());
        backup.put("password", "pw-" + kept);
        ok(token, HttpMethod.POST, "/api/customer/backup?includeEvents=true&include_eventid_data=true", backup);
        for (int i = 0; i < 120; i++) {
            List<Map<String, Object>> jobs = jobs(token, "BACKUP");
            if (jobs.size() > backups && jobs.stream().noneMatch(job -> "IN_PROGRESS".equals(job.get("status")))) {
                break;
            }
            Thread.sleep(500);
        }
        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);

        String added = "rst" + System.nanoTime();
        ok(token, HttpMethod.POST, "/api/admin/user", PersonsApiTest.personBody(added, added));
        assertTrue(employeeCodes(token).contains(added));

        Map<String, String> restore = new HashMap<>();
        restore.put("source", files[0].getPath());
        restore.put("password", "pw-" + kept);
        ok(token, HttpMethod.POST, "/api/customer/restore", restore);
        List<Map<String, Object>> restores = jobs(token("admin", "admin"), "RESTORE");
        assertEquals("COMPLETED", restores.get(0).get("status"), String.valueOf(restores));
        assertEquals(atBackup, employeeCodes(token("admin", "admin")));
    }
}
