/*
 * Drives the kiosk web pages with a device that registers itself through a fresh registration
 * token and then signs in with the device user name and password that the server returns. Static
 * helpers build the JSON bodies: a visit request that carries a Base64 face, a BARCODE pass
 * lookup, and a pair of faces to verify. The first test books a visit, finds the visitor by pass,
 * books a second visit by person id and verifies both a matching and a differing face. The second
 * test checks the refusal codes, and checks that a person's login or no login at all cannot use
 * the kiosk pages. Schedules and visit requests come from the VisitorsTest helpers.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The kiosk endpoints /web/kiosk/v5: a device registered with a registration token signs in to
 * the web pages with its device login, lists the visit schedules, books visits for new visitors
 * with their face, finds visitors by pass and verifies faces.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class KioskTest extends MariaDbServerTest {

    /** Registers a device with a fresh registration token and signs it in; returns its session. */
    private Browser kiosk(String admin) {
        // Asks for a new token on group -1 with new=true; the token field of the answer is what
        // /register_device takes.
        Map token = (Map) VisitorsTest.ok(VisitorsTest.call(this, HttpMethod.POST, "/api/admin/device/group_token/-1/?new=true", admin, null));
        Map device = new HashMap();
        // A nanoTime suffix gives every registration its own device code, so repeated runs do not
        // collide.
        device.put("deviceCode", "kiosk" + System.nanoTime());
        // Registration is posted without any session, authorised only by the token; the answer
        // holds the device's login for the sign-in below.
        Map status = (Map) VisitorsTest.ok(rest.postForEntity("/register_device?token=" + token.get("token"), device, Map.class).getBody());
        Browser browser = new Browser(rest);
        browser.signIn((String) status.get("deviceUserName"), (String) status.get("devicePassword"), false);
        return browser;
    }

    private static Map withFace(Map request, byte[] face) {
        Map sample = new HashMap();
        // The face goes into rawData as Base64 with dataType FACE, in a one-element
        // identificationData list.
        sample.put("rawData", Base64.getEncoder().encodeToString(face));
        sample.put("dataType", "FACE");
        request.put("identificationData", List.of(sample));
        return request;
    }

    private static Map pass(String code) {
        Map pass = new HashMap();
        pass.put("idDataSubType", "BARCODE");
        // The pass code is sent as its bytes in the platform's default charset, under
        // templateData.
        pass.put("templateData", code.getBytes());
        return pass;
    }

    private static Map verification(byte[] one, byte[] two) {
        Map verify = new HashMap();
        verify.put("image1", one);
        verify.put("image2", two);
        verify.put("type", "face");
        return verify;
    }

    @Test
    void kioskBooksAVisitRegistersTheVisitorAndVerifiesFaces() throws Exception {
        String admin = token("admin", "admin");
        // schedule[0] is the roster id that the kiosk's job list must name as rosterId.
        long[] schedule = VisitorsTest.schedule(this, admin);
        Browser kiosk = kiosk(admin);
        String jobs = kiosk.get("/web/kiosk/v5/visit_job?schedule_id=" + schedule[0]).getBody();
        assertTrue(jobs.contains("\"rosterId\":" + schedule[0]), jobs);

        byte[] face = AttendanceTest.image(System.nanoTime());
        String first = "kio" + System.nanoTime();
        // The visit starts two hours ahead (7200_000 ms); the passCode of the booking is then the
        // key for finding the visitor.
        Map booked = (Map) VisitorsTest.ok(kiosk.postJson("/web/kiosk/v5/visit_request",
                withFace(VisitorsTest.request(schedule, first, System.currentTimeMillis() + 7200_000L), face), Map.class).getBody());
        Map visitor = (Map) VisitorsTest.ok(kiosk.postJson("/web/kiosk/v5/visitor", pass((String) booked.get("passCode")), Map.class).getBody());
        assertEquals(first, ((Map) visitor.get("personView")).get("firstName"));
        // The face sent with the booking was enrolled, so the visitor's first authentication entry
        // reports SUCCESS_ENROLLMENT.
        assertEquals("SUCCESS_ENROLLMENT", ((Map) ((List) visitor.get("authenticationDataViewList")).get(0)).get("status"));

        // Another visit for the visitor, named by person id, keeps the visitor's pass as bar code.
        Map again = VisitorsTest.request(schedule, first, System.currentTimeMillis() + 4 * 3600_000L);
        // Setting personId names the visitor who was booked above instead of the first name, for a
        // visit four hours ahead.
        again.put("personId", ((Map) visitor.get("personView")).get("personId"));
        VisitorsTest.ok(kiosk.postJson("/web/kiosk/v5/visit_request", again, Map.class).getBody());
        Map found = (Map) VisitorsTest.ok(kiosk.postJson("/web/kiosk/v5/visitor", pass((String) booked.get("passCode")), Map.class).getBody());
        assertEquals(booked.get("passCode"), ((Map) found.get("personView")).get("barCode"));

        // The same bytes as both images must verify as OK, and an image from another seed must
        // return any status other than OK.
        Map same = (Map) VisitorsTest.ok(kiosk.postJson("/web/kiosk/v5/verify", verification(face, face), Map.class).getBody());
        assertEquals("OK", same.get("status"));
        Map other = (Map) VisitorsTest.ok(kiosk.postJson("/web/kiosk/v5/verify",
                verification(face, AttendanceTest.image(System.nanoTime() + 1)), Map.class).getBody());
        assertNotEquals("OK", other.get("status"));
    }

    @Test
    void kioskRefusesKnownFacesUnknownPassesAndNonDevices() throws Exception {
        String admin = token("admin", "admin");
        long[] schedule = VisitorsTest.schedule(this, admin);
        Browser kiosk = kiosk(admin);
        byte[] face = AttendanceTest.image(System.nanoTime());
        // Both bookings use this start, so the second one falls in the same window as the first.
        long start = System.currentTimeMillis() + 7200_000L;
        VisitorsTest.ok(kiosk.postJson("/web/kiosk/v5/visit_request",
                withFace(VisitorsTest.request(schedule, "once" + System.nanoTime(), start), face), Map.class).getBody());
        // The same face in the same window is already booked.
        assertEquals("ALREADY_HAS_APPOINTMENTS", kiosk.postJson("/web/kiosk/v5/visit_request",
                withFace(VisitorsTest.request(schedule, "twice" + System.nanoTime(), start), face), Map.class).getBody().get("statusCode"));
        // A made-up pass code has no visit behind it.
        assertEquals("NO_VALID_VISIT_FOUND", kiosk.postJson("/web/kiosk/v5/visitor", pass("none" + System.nanoTime()), Map.class)
                .getBody().get("statusCode"));
        Map employee = VisitorsTest.request(schedule, "emp", start);
        employee.put("personId", 1);
        assertEquals("INVALID_PARAMETERS", kiosk.postJson("/web/kiosk/v5/visit_request", employee, Map.class).getBody().get("statusCode"));

        Browser person = new Browser(rest);
        person.signIn("admin", "admin", false);
        // The admin signs in as a person, not as a device; the regex reduces the body to its
        // statusCode, and if nothing matches, the whole body is compared and the assertion fails.
        assertEquals("DEVICE_NOT_REGISTERED", person.get("/web/kiosk/v5/visit_job").getBody().replaceAll(".*\"statusCode\":\"([A-Z_]+)\".*", "$1"));
        // A browser with no session is redirected rather than answered.
        assertTrue(new Browser(rest).get("/web/kiosk/v5/visit_job").getStatusCode().is3xxRedirection());
    }
}
