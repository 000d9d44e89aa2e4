/*
 * Drives the employee self-service API end to end as a freshly created user. user() has an
 * administrator create a person with a login, set its password and sign it in; the tests then call
 * /api/user with that token. The first test attaches the user to a roster item of a schedule from
 * VisitorsTest.schedule, reads its data, schedules, work-hour report and settings, books and
 * deletes a leave, and hosts a visit. The second test checks the status codes returned for bad
 * leave and visit requests. Created names carry System.nanoTime() so that repeated runs on the
 * same database do not collide.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Employee self-service /api/user: a plain user added by the administrator reads its own data,
 * shifts, schedules and reports, requests leave, and follows the visits of the schedules it attends.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class SelfServiceTest extends MariaDbServerTest {

    // Delegates to VisitorsTest.call and passes this test, so the request goes to this test's
    // running server.
    private Map call(HttpMethod method, String path, String token, Object body) {
        return VisitorsTest.call(this, method, path, token, body);
    }

    /** Adds a person with a login and a password; returns {personId, token, employeeCode}. */
    private Object[] user(String admin) {
        // The nanoTime suffix keeps the employee code, username and e-mail unique. The same code
        // is the login name, so token(code, ...) below signs in as this person.
        String code = "self" + System.nanoTime();
        Map person = new HashMap();
        person.put("firstName", "Self");
        person.put("lastName", "Service");
        person.put("employeeCode", code);
        person.put("email", code + "@example.com");
        person.put("personType", "EMPLOYEE");
        Map body = new HashMap();
        body.put("person", person);
        body.put("username", code);
        // The admin call returns the new person's id, which the password call needs in its path.
        // The password is sent as the raw request body.
        Number personId = (Number) ((Map) VisitorsTest.ok(call(HttpMethod.POST, "/api/admin/user", admin, body))).get("personId");
        VisitorsTest.ok(call(HttpMethod.POST, "/api/admin/user/" + personId + "/password", admin, "secret-1"));
        String token = token(code, "secret-1");
        // A null token means the new account cannot sign in, so the failure shows here rather than
        // in a later call.
        assertNotNull(token);
        return new Object[] {personId.longValue(), token, code};
    }

    // Formats the date fromToday days from now. The long literal makes the product a long, so
    // day(20) adds 20 × 86,400,000 = 1,728,000,000 ms without int overflow.
    private static String day(int fromToday) {
        return VisitorsTest.ymd(new Date(System.currentTimeMillis() + fromToday * 86400_000L));
    }

    // Takes the id of the first leave type the user may request, so the customer needs at least
    // one. An empty list throws here.
    private Object leaveType(String token) {
        List types = (List) VisitorsTest.ok(call(HttpMethod.GET, "/api/user/leave_and_mission/leave_type", token, null));
        return ((Map) types.get(0)).get("customerLeaveTypeId");
    }

    @Test
    void userReadsOwnDataRequestsLeaveAndSeesTheVisitsItHosts() {
        String admin = token("admin", "admin");
        Object[] user = user(admin);
        String token = (String) user[1];
        // schedule[0] is used as the schedule (roster) id and schedule[1] as a roster item id.
        // Attaching the user to that item is what the later schedule, report and visit checks
        // depend on.
        long[] schedule = VisitorsTest.schedule(this, admin);
        Map attendant = new HashMap();
        attendant.put("users", List.of(user[0]));
        VisitorsTest.ok(call(HttpMethod.POST, "/api/admin/roster/item/" + schedule[1] + "/user", admin, attendant));

        assertEquals(user[2], ((Map) VisitorsTest.ok(call(HttpMethod.GET, "/api/user/", token, null))).get("employeeCode"));
        // Asks only for schedules of the VISIT_JOB creator. The result is checked through its
        // toString form, which must hold rosterId equal to the schedule id.
        String rosters = VisitorsTest.ok(call(HttpMethod.GET, "/api/user/roster/1/1000?roster_creator=VISIT_JOB", token, null)).toString();
        assertTrue(rosters.contains("rosterId=" + schedule[0]), rosters);
        // Today's daily report must contain a row for this user's employee code.
        String report = VisitorsTest.ok(call(HttpMethod.GET, "/api/user/report/workhour/" + day(0) + "/" + day(0) + "?group_type=DAILY", token, null)).toString();
        assertTrue(report.contains("employeeCode=" + user[2]), report);
        String settings = VisitorsTest.ok(call(HttpMethod.GET, "/api/user/settings/", token, null)).toString();
        assertTrue(settings.contains("DATE_FORMAT"), settings);
        VisitorsTest.ok(call(HttpMethod.GET, "/api/user/settings/notification", token, null));

        // The leave is sent entirely as query parameters, for the days 20 and 21 days ahead, using
        // the first available leave type.
        Map leave = (Map) VisitorsTest.ok(call(HttpMethod.POST, "/api/user/leave_and_mission/leave?requested_start_date=" + day(20)
                + "&requested_end_date=" + day(21) + "&leave_type_id=" + leaveType(token) + "&request_reason=rest", token, null));
        // The created leave's id is read from leaveId, or from id when that key is absent.
        Object leaveId = leave.get("leaveId") != null ? leave.get("leaveId") : leave.get("id");
        // The listing window, days 19 to 22, encloses the requested days 20 to 21.
        String leaves = VisitorsTest.ok(call(HttpMethod.GET, "/api/user/leave_and_mission/leave/" + day(19) + "/" + day(22), token, null)).toString();
        assertTrue(leaves.contains("requestReason=rest"), leaves);
        VisitorsTest.ok(call(HttpMethod.DELETE, "/api/user/leave_and_mission/leave/" + leaveId, token, null));

        String jobs = VisitorsTest.ok(call(HttpMethod.GET, "/api/user/visit_job_view?schedule_id=" + schedule[0], token, null)).toString();
        assertTrue(jobs.contains("rosterId=" + schedule[0]), jobs);
        String first = "host" + System.nanoTime();
        // Requests the visit three hours ahead (3 × 3,600,000 = 10,800,000 ms) on the attended
        // schedule. The fresh first name must then show in the appointment list.
        VisitorsTest.ok(call(HttpMethod.POST, "/api/user/visit/visit_request", token,
                VisitorsTest.request(schedule, first, System.currentTimeMillis() + 3 * 3600_000L)));
        String hosted = VisitorsTest.ok(call(HttpMethod.GET, "/api/user/visit/appointment?schedule_id=" + schedule[0], token, null)).toString();
        assertTrue(hosted.contains("firstName=" + first), hosted);
    }

    @Test
    void leaveAndVisitRequestsOfAUserAreChecked() {
        String admin = token("admin", "admin");
        String token = (String) user(admin)[1];
        Object type = leaveType(token);
        String leave = "/api/user/leave_and_mission/leave?leave_type_id=";
        // A start on day 31 after an end on day 30 is refused as INVALID_DATES. The raw response
        // is read here, not through ok.
        assertEquals("INVALID_DATES", call(HttpMethod.POST, leave + type + "&requested_start_date=" + day(31)
                + "&requested_end_date=" + day(30) + "&request_reason=x", token, null).get("statusCode"));
        // A leave type id the customer does not have is refused.
        assertEquals("LEAVE_TYPE_NOT_AVAILABLE", call(HttpMethod.POST, leave + "999999&requested_start_date=" + day(30)
                + "&requested_end_date=" + day(30) + "&request_reason=x", token, null).get("statusCode"));
        // This leave over days 30 to 32 must be booked first. The next request's single day, 31,
        // falls inside it and is refused as an overlap.
        VisitorsTest.ok(call(HttpMethod.POST, leave + type + "&requested_start_date=" + day(30)
                + "&requested_end_date=" + day(32) + "&request_reason=x", token, null));
        assertEquals("USER_ALREADY_HAS_LEAVES", call(HttpMethod.POST, leave + type + "&requested_start_date=" + day(31)
                + "&requested_end_date=" + day(31) + "&request_reason=x", token, null).get("statusCode"));

        // The user attends no roster item of this schedule.
        long[] schedule = VisitorsTest.schedule(this, admin);
        // The user was never added to an item of this new schedule, so hosting a visit or listing
        // appointments there is refused.
        assertEquals("INVALID_PARAMETERS", call(HttpMethod.POST, "/api/user/visit/visit_request", token,
                VisitorsTest.request(schedule, "nohost", System.currentTimeMillis() + 3600_000L)).get("statusCode"));
        assertEquals("INVALID_PARAMETERS", call(HttpMethod.GET, "/api/user/visit/appointment?roster_item_id=" + schedule[1], token, null).get("statusCode"));
        // A plain user's token is forbidden on the admin_audit API.
        assertEquals(HttpStatus.FORBIDDEN, get("/api/admin_audit/visit_job/1/10", token, Map.class).getStatusCode());
    }
}
