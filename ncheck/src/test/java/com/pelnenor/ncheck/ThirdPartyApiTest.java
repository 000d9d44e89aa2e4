/*
 * Exercises the /api/ncheck endpoints as a client device would. Each test signs in as the built-in
 * admin and uses client to make a fresh user group with a device on it, then calls the endpoints
 * with the device's token. Requests go through call, which returns only the parsed response map,
 * so outcomes are read from its statusCode and returnValue entries. Refusals with HTTP 403 are the
 * exception and are checked on the response entity. Codes and group names carry System.nanoTime so
 * repeated runs against the same database do not collide.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * The third-party API /api/ncheck: a client device made by the administrator (thirdpartyAccess
 * THIRD_PARTY_ADMIN or THIRD_PARTY_AUDITOR) signs in with its device login and works on the
 * persons, biometrics and events of its group.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class ThirdPartyApiTest extends MariaDbServerTest {

    // Delegates to VisitorsTest.ok, which fails the test unless statusCode is SUCCESS and then
    // hands back returnValue.
    private static Object ok(Map response) {
        return VisitorsTest.ok(response);
    }

    // Keeps only the body of the base class's send and drops the HTTP status, so checks that
    // expect 403 use send or get directly.
    private Map call(HttpMethod method, String path, String token, Object body) {
        return send(method, path, token, body, Map.class).getBody();
    }

    /** Makes a group and a third-party client device on it; returns {token, groupId}. */
    private String[] client(String adminToken, boolean admin) {
        Map group = new HashMap();
        // Both description and code take a nanoTime suffix, so each call makes a distinct group.
        group.put("description", "tp" + System.nanoTime());
        group.put("groupCode", "tp" + System.nanoTime());
        Map made = call(HttpMethod.POST, "/api/admin/usergroup", adminToken, group);
        assertEquals("SUCCESS", made.get("statusCode"), made.toString());
        // The group id comes back as a JSON number, so it is read as Number and printed into the
        // device path as it is.
        Number groupId = (Number) ((Map) made.get("returnValue")).get("groupId");
        // The admin flag picks the client kind that accessFollowsTheClientKindAndItsGroup tells
        // apart. With true the client may add persons; with false its add is refused with 403.
        Map device = call(HttpMethod.POST, "/api/admin/create_device/" + groupId + "?description=erp&admin=" + admin,
                adminToken, null);
        assertEquals("SUCCESS", device.get("statusCode"), device.toString());
        Map view = (Map) device.get("returnValue");
        // The device signs in like any user, with the username and password from the creation
        // response. The token it gets is what every /api/ncheck call carries.
        String token = token((String) view.get("deviceUsername"), (String) view.get("devicePassword"));
        assertNotNull(token);
        // The group id is returned as a string only so it can share the array with the token; the
        // tests here use only index 0.
        return new String[] {token, groupId.toString()};
    }

    // Builds the person body the add-user endpoint gets in these tests. The email is built from
    // the code, so each person has its own address.
    private static Map user(String code) {
        Map user = new HashMap();
        user.put("employeeCode", code);
        user.put("firstName", "Third");
        user.put("lastName", "Party");
        user.put("email", code + "@example.com");
        return user;
    }

    // Walks one person through the whole client cycle. It adds and reads back the person, enrols
    // and removes a face, records an event and finds it in the event list and both reports, then
    // deletes the event and the person and checks the person is gone. Every step uses the same
    // code, so each relies on the earlier ones having succeeded.
    @Test
    void clientAddsListsAndDeletesUsersBiometricsAndEvents() throws Exception {
        String client = client(token("admin", "admin"), true)[0];
        String code = "tp" + System.nanoTime();

        Map added = call(HttpMethod.POST, "/api/ncheck/user", client, user(code));
        assertEquals("SUCCESS", added.get("statusCode"), added.toString());
        Map read = call(HttpMethod.GET, "/api/ncheck/user?code=" + code, client, null);
        assertEquals("SUCCESS", read.get("statusCode"), read.toString());
        assertEquals("Third", ((Map) read.get("returnValue")).get("firstName"));

        Map face = new HashMap();
        face.put("modality", "face");
        face.put("image", AttendanceTest.image(System.nanoTime()));
        // Biometrics go in as a list. The response is checked at two levels: the top-level
        // statusCode and the status of the first element, which stands for the face just sent.
        Map enrolled = call(HttpMethod.POST, "/api/ncheck/biometric?code=" + code, client, List.of(face));
        assertEquals("SUCCESS", enrolled.get("statusCode"), enrolled.toString());
        assertEquals("SUCCESS", ((Map) ((List) enrolled.get("returnValue")).get(0)).get("statusCode"), enrolled.toString());
        Map unenrolled = call(HttpMethod.DELETE, "/api/ncheck/biometric/" + code + "/", client, null);
        assertEquals("SUCCESS", unenrolled.get("statusCode"), unenrolled.toString());

        // The event starts five hours ago and lasts three. With now at 15:00 UTC, in is 10:00 and
        // out 13:00, both in the past, and the span is 3 * 3600 = 10800 seconds, the workTime
        // checked in the report below.
        long in = System.currentTimeMillis() - 5 * 3600_000L;
        Map event = new HashMap();
        event.put("employeeCode", code);
        event.put("inTime", in);
        event.put("outTime", in + 3 * 3600_000L);
        // An offset of 0 keeps the event in UTC, matching the UTC formatter and ymd used for the
        // query bounds.
        event.put("tzOffset", 0);
        Map recorded = call(HttpMethod.POST, "/api/ncheck/event", client, List.of(event));
        // Only the status of the single event is checked here, not the top-level one.
        assertEquals("SUCCESS", ((Map) ((List) recorded.get("returnValue")).get(0)).get("statusCode"), recorded.toString());
        // The event query takes times as yyyy-MM-dd HH:mm:ss. Formatting in UTC keeps them aligned
        // with the epoch-millis inTime sent above, whatever the JVM's own zone is.
        SimpleDateFormat ymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ymdhms.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The window runs from one hour before inTime to one hour after outTime, so the event lies
        // inside it: with in at 10:00, from is 09:00 and to is 14:00.
        Map events = call(HttpMethod.GET, "/api/ncheck/event?code=" + code + "&from=" + ymdhms.format(new Date(in - 3600_000L))
                + "&to=" + ymdhms.format(new Date(in + 4 * 3600_000L)), client, null);
        assertEquals("SUCCESS", events.get("statusCode"), events.toString());
        assertFalse(((List) events.get("returnValue")).isEmpty(), events.toString());

        // day is inTime's UTC date. Giving it as both from and to makes the DAILY reports cover
        // just that day.
        String day = VisitorsTest.ymd(new Date(in));
        Map hours = call(HttpMethod.GET, "/api/ncheck/report/workhour?from=" + day + "&to=" + day + "&grouptype=DAILY", client, null);
        assertEquals("SUCCESS", hours.get("statusCode"), hours.toString());
        // The report is matched on its toString. The trailing comma after the code stops a longer
        // code that starts with the same characters from matching, and workTime=10800 is the
        // event's three hours.
        assertTrue(hours.toString().contains("employeeCode=" + code + ",") && hours.toString().contains("workTime=10800"), hours.toString());
        Map absent = call(HttpMethod.GET, "/api/ncheck/report/absent?from=" + day + "&to=" + day + "&grouptype=DAILY", client, null);
        // The same code must also appear in the absent report for that day; only its presence is
        // checked.
        assertTrue(String.valueOf(ok(absent)).contains("employeeCode=" + code + ","), absent.toString());

        // Events are removed by sending the same event maps back in a DELETE body, and the single
        // result must be SUCCESS.
        Map removedEvents = call(HttpMethod.DELETE, "/api/ncheck/event", client, List.of(event));
        assertEquals("SUCCESS", ((Map) ((List) removedEvents.get("returnValue")).get(0)).get("statusCode"), removedEvents.toString());
        Map deleted = call(HttpMethod.DELETE, "/api/ncheck/user/" + code + "/", client, null);
        assertEquals("SUCCESS", deleted.get("statusCode"), deleted.toString());
        // After deletion a read answers in the body with USER_NOT_AVAILABLE rather than with an
        // HTTP error.
        assertEquals("USER_NOT_AVAILABLE", call(HttpMethod.GET, "/api/ncheck/user?code=" + code, client, null).get("statusCode"));
    }

    // A second add with an existing code updates that person. The POST with the same code and a
    // new first name succeeds, and the read returns Changed.
    @Test
    void clientUpdatesItsUser() {
        String client = client(token("admin", "admin"), true)[0];
        String code = "tu" + System.nanoTime();
        assertEquals("SUCCESS", call(HttpMethod.POST, "/api/ncheck/user", client, user(code)).get("statusCode"));
        Map changed = user(code);
        changed.put("firstName", "Changed");
        assertEquals("SUCCESS", call(HttpMethod.POST, "/api/ncheck/user", client, changed).get("statusCode"));
        Map read = call(HttpMethod.GET, "/api/ncheck/user?code=" + code, client, null);
        assertEquals("Changed", ((Map) ok(read)).get("firstName"), read.toString());
    }

    @Test
    void accessFollowsTheClientKindAndItsGroup() {
        String admin = token("admin", "admin");
        // auditor is a non-admin client on its own group; other is an admin client on a second
        // group.
        String auditor = client(admin, false)[0];
        String other = client(admin, true)[0];
        String code = "tq" + System.nanoTime();
        // Two calls are refused with HTTP 403 and checked on the response entity: a write by the
        // auditor client, and the plain admin user's token used on /api/ncheck.
        assertEquals(HttpStatus.FORBIDDEN, send(HttpMethod.POST, "/api/ncheck/user", auditor, user(code), Map.class).getStatusCode());
        assertEquals(HttpStatus.FORBIDDEN, get("/api/ncheck/user?code=" + code, admin, Map.class).getStatusCode());
        // The person is added to other's group only.
        assertEquals("SUCCESS", call(HttpMethod.POST, "/api/ncheck/user", other, user(code)).get("statusCode"));
        // The auditor's group does not hold the person.
        assertEquals("USER_NOT_AVAILABLE", call(HttpMethod.GET, "/api/ncheck/user?code=" + code, auditor, null).get("statusCode"));
        // Bad input passes security and is refused in the body: a blank code gives
        // INVALID_EMPCODE, and a from value that is not a time gives INVALID_TIME_FORMAT.
        assertEquals("INVALID_EMPCODE", call(HttpMethod.POST, "/api/ncheck/user", other, user(" ")).get("statusCode"));
        assertEquals("INVALID_TIME_FORMAT", call(HttpMethod.GET, "/api/ncheck/event?from=yesterday", other, null).get("statusCode"));
    }
}
