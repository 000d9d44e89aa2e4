/*
 * Exercises the customer account endpoints through request helpers inherited from PersonsApiTest.
 * The first test changes the profile's city and restores the original in a finally block. It then
 * uploads and deletes a thumbnail, promotes a newly created person to ADMIN and compares the
 * access of tokens taken before and after, and finds a fresh group change in the day's audit log.
 * The second test checks the error statuses that bad customer requests return.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * The customer account through /api/customer: profile, thumbnail, person roles and the
 * audit log.
 */
class CustomerAccountTest extends PersonsApiTest {

    @Test
    void customerKeepsProfileThumbnailRolesAndAuditLog() throws IOException {
        // The profile as read now is both the base of the change and what finally posts back, so
        // later tests see the original data even if an assertion fails.
        Map<String, Object> before = okMap(HttpMethod.GET, "/api/admin/", null);
        Map<String, Object> profile = new HashMap<>(before);
        // The nanoTime suffix makes the city differ from any earlier value, so the equality checks
        // cannot pass on leftover data.
        profile.put("city", "Town" + System.nanoTime());
        try {
            assertEquals(profile.get("city"), okMap(HttpMethod.POST, "/api/customer/", profile).get("city"));
            assertEquals(profile.get("city"), okMap(HttpMethod.GET, "/api/admin/", null).get("city"));
        } finally {
            ok(HttpMethod.POST, "/api/customer/", before);
        }

        byte[] image = jpeg(120);
        // The thumbnail read back must equal the uploaded bytes exactly; after the delete, any
        // answer other than those bytes passes.
        assertEquals("SUCCESS", status(upload(HttpMethod.POST, "/api/customer/thumbnail", "imagefile", image, Map.of())));
        assertArrayEquals(image, bytes("/api/admin/thumbnail"));
        ok(HttpMethod.DELETE, "/api/customer/thumbnail", null);
        assertFalse(Arrays.equals(image, bytes("/api/admin/thumbnail")));

        // A person made ADMIN signs in as a customer administrator.
        String code = "role" + System.nanoTime();
        // The new person gets a password before signing in, because the token helper signs in with
        // username and password.
        long personId = id(ok(HttpMethod.POST, "/api/admin/user", personBody(code, code)), "personId");
        ok(HttpMethod.POST, "/api/admin/user/" + personId + "/password", "pw-" + code);
        String plain = token(code, "pw-" + code);
        // Before the role change, the person's token is refused with HTTP 403 on the
        // administrators' user list.
        assertEquals(HttpStatus.FORBIDDEN, get("/api/admin/user/0/0", plain, Map.class).getStatusCode());
        assertEquals("ADMIN", okMap(HttpMethod.POST, "/api/customer/person/" + personId + "/role?role=ADMIN", null).get("personRole"));
        // The person signs in again rather than reusing the earlier token, and the new token is
        // the one accepted on the same list.
        String admin = token(code, "pw-" + code);
        assertEquals("SUCCESS", get("/api/admin/user/0/0", admin, Map.class).getBody().get("statusCode"));

        // The group change is in the audit log of the day.
        String groupCode = "aud" + System.nanoTime();
        ok(HttpMethod.POST, "/api/admin/usergroup", Map.of("groupCode", groupCode, "description", "Audited"));
        // LocalDate.toString gives the yyyy-mm-dd form the audit query takes, and the same day
        // serves as both from and to.
        String today = LocalDate.now().toString();
        List<Map<String, Object>> logs = data(ok(HttpMethod.GET,
                "/api/customer/auditlog/0/0?action=UPDATE_GROUP&from=" + today + "&to=" + today, null));
        assertTrue(logs.stream().anyMatch(log -> String.valueOf(log.get("description")).contains(groupCode)), logs.toString());
        // The action filter must hold for every row returned, not only for the row of this group.
        assertTrue(logs.stream().allMatch(log -> "UPDATE_GROUP".equals(log.get("auditAction"))));
    }

    @Test
    void customerRequestsAreChecked() {
        // Dropping only company from an otherwise valid profile makes that missing field the one
        // cause of INVALID_PARAMETERS.
        Map<String, Object> noCompany = new HashMap<>(okMap(HttpMethod.GET, "/api/admin/", null));
        noCompany.remove("company");
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/customer/", noCompany)));
        // Long.MAX_VALUE serves as a person id that no row is expected to have.
        assertEquals("USER_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/customer/person/" + Long.MAX_VALUE + "/role?role=ADMIN", null)));
        // The word "today" is not an ISO date, so the time format is refused before any lookup.
        assertEquals("INVALID_TIME_FORMAT", status(call(HttpMethod.GET, "/api/customer/auditlog/1/10?from=today&to=2030-01-01", null)));

        // An audit log in the past holds nothing of today.
        assertTrue(data(ok(HttpMethod.GET, "/api/customer/auditlog/1/10?from=2001-01-01&to=2001-01-02", null)).isEmpty());
    }
}
