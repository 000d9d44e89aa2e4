package com.pelnenor.ncheck.external.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.MariaDbServerTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The server with the plug-in on its class path: adding a person through the administrator's API
 * asks the external database first and puts an accepted person into the customer's "Patients" group.
 */
class UserAddPluginTest extends MariaDbServerTest {

    private static final String EXTERNAL_URL = "jdbc:mysql://127.0.0.1:3306/"
            + System.getProperty("ncheck.test.database", "ncheck_test") + "_external";

    /** Creates the external database and table and points the plug-in at them before the start. */
    @DynamicPropertySource
    static void externalDatabase(DynamicPropertyRegistry registry) throws Exception {
        try (Connection connection = DriverManager.getConnection(EXTERNAL_URL + "?createDatabaseIfNotExist=true", "root", "")) {
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS cms_ostmaster ("
                    + "ost_master_part_id VARCHAR(64) NOT NULL, ost_master_q3 VARCHAR(64) NULL)");
        }
        System.setProperty("external.database.url", EXTERNAL_URL);
        System.setProperty("external.database.username", "root");
        System.setProperty("external.database.password", "");
    }

    private static Map<String, Object> person(String code) {
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Pat");
        person.put("lastName", "Ient");
        person.put("employeeCode", code);
        person.put("personType", "EMPLOYEE");
        return Map.of("person", person);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void addedPersonIsCheckedExternallyAndJoinsPatients() throws Exception {
        String token = token("admin", "admin");
        // The group the plug-in fills; a database used before already holds it.
        Object group = send(HttpMethod.POST, "/api/admin/usergroup", token,
                Map.of("groupCode", "Patients", "description", "Patients"), Map.class).getBody().get("statusCode");
        assertTrue(List.of("SUCCESS", "INVALID_GROUP_CODE").contains(group), String.valueOf(group));

        // No row for the code: refused, and nothing is saved.
        String code = "pat" + System.nanoTime();
        assertEquals("OPERATION_NOT_ALLOWED",
                send(HttpMethod.POST, "/api/admin/user", token, person(code), Map.class).getBody().get("statusCode"));

        try (Connection connection = DriverManager.getConnection(EXTERNAL_URL, "root", "");
             PreparedStatement insert = connection.prepareStatement("INSERT INTO cms_ostmaster (ost_master_part_id) VALUES (?)")) {
            insert.setString(1, code);
            insert.executeUpdate();
        }
        Map added = send(HttpMethod.POST, "/api/admin/user", token, person(code), Map.class).getBody();
        assertEquals("SUCCESS", added.get("statusCode"), String.valueOf(added));
        Object personId = ((Map) added.get("returnValue")).get("personId");
        List<Map> groups = (List<Map>) get("/api/admin/user/groups/" + personId + "/", token, Map.class).getBody().get("returnValue");
        assertTrue(groups.stream().anyMatch(g -> "Patients".equals(g.get("groupCode"))), String.valueOf(groups));
    }
}
