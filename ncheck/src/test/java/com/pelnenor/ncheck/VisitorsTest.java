/*
 * Drives visitor management end to end against the running server. Each test builds a fresh visit
 * schedule with schedule, books visits with request bodies, and checks appointments, passes,
 * reports, the public pages or the scheduled enrolment. The static helpers take the test instance
 * as a ServerTestBase so other test classes can reuse them; ThirdPartyApiTest uses ok and ymd.
 * Most calls pass through ok, which fails the test on any statusCode other than SUCCESS, so each
 * setup step must succeed before the next step uses its ids. Names carry System.nanoTime so runs
 * on a shared database do not collide.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.repository.VisitEnrollStatusRepository;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.scheduled.visit.ScheduledTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Visitor management: a visit schedule (a VISIT_JOB roster bound to the customer's visit job),
 * visit requests through the administrator and the public endpoints, appointments, passes,
 * reports and the visit scheduled task.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class VisitorsTest extends MariaDbServerTest {

    // The visit scheduled task, called directly by visitTaskEnrolsTodaysVisitors.
    @Autowired
    private ScheduledTask visitTask;
    // Read to find the persons marked as enrolled after the visit task runs.
    @Autowired
    private VisitEnrollStatusRepository enrollStatus;
    // Supplies the on-premise customer whose enrolment records are searched.
    @Autowired
    private CustomerService customerService;

    // Static so any ServerTestBase can use it. It returns the parsed body only and drops the HTTP
    // status.
    static Map call(ServerTestBase t, HttpMethod method, String path, String token, Object body) {
        return t.send(method, path, token, body, Map.class).getBody();
    }

    // Asserts that a body came back and that its statusCode is SUCCESS, printing the whole
    // response on failure. It then returns returnValue for the caller to cast.
    static Object ok(Map response) {
        assertNotNull(response);
        assertEquals("SUCCESS", response.get("statusCode"), response.toString());
        return response.get("returnValue");
    }

    // Formats the date only, in UTC. For example, 23:30 UTC formats as that same day whatever the
    // JVM's zone, which keeps report bounds in line with epoch-millis times.
    static String ymd(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Makes a shift, a visit schedule open to the public and kiosks with its roster items for every
     * weekday, and binds them to the customer's visit job. Returns {rosterId, rosterItemId, jobId}.
     */
    static long[] schedule(ServerTestBase t, String admin) {
        // One nanoTime name serves both the task and the roster.
        String name = "visit" + System.nanoTime();
        Map task = new HashMap();
        task.put("name", name);
        task.put("description", name);
        // The shift runs from second 0 to 86340, that is 00:00 to 23:59, so it spans almost the
        // whole day.
        task.put("startTimeSeconds", 0);
        task.put("endTimeSeconds", 86340);
        long taskId = ((Number) ((Map) ok(call(t, HttpMethod.POST, "/api/admin/task", admin, task))).get("taskId")).longValue();
        // The schedule config sets public and kiosk access, automatic scheduling, a slot time of
        // 3600 seconds and a slot occupancy of 5. The first test reads slotTime back as 3600.
        Map config = new HashMap();
        config.put("publicAccessible", true);
        config.put("kioskAccessible", true);
        config.put("autoSchedule", true);
        config.put("slotTime", 3600);
        config.put("slotOccupancy", 5);
        // start_date is the UTC date two days before now, so today comes after the roster's start.
        // roster_creator VISIT_JOB and the GENERATED pass strategy are passed as query parameters.
        Map roster = (Map) ok(call(t, HttpMethod.POST, "/api/admin/roster?roster_name=" + name + "&start_date="
                + ymd(new Date(System.currentTimeMillis() - 2 * 86400_000L))
                + "&pass_generation_strategy=GENERATED&roster_creator=VISIT_JOB", admin, config));
        long rosterId = ((Number) roster.get("rosterId")).longValue();
        // The body lists the weekdays 0 to 6, asking for one roster item per day for the task. The
        // response is the list of created items.
        List items = (List) ok(call(t, HttpMethod.POST, "/api/admin/roster/item/create?task_id=" + taskId + "&roster_id=" + rosterId,
                admin, List.of(0, 1, 2, 3, 4, 5, 6)));
        // The first job on the first page is taken as the visit job, and every new roster item is
        // bound to it.
        Map jobs = (Map) ok(call(t, HttpMethod.GET, "/api/visit_admin_audit/visit_job/1/10", admin, null));
        long jobId = ((Number) ((Map) ((List) jobs.get("data")).get(0)).get("id")).longValue();
        // Each item is bound to the job with the same slot time and occupancy as the config. After
        // the loop, itemId holds the last item's id, which request sends as rosterItemId.
        long itemId = 0;
        for (Object item : items) {
            itemId = ((Number) ((Map) item).get("rosterItemId")).longValue();
            ok(call(t, HttpMethod.POST, "/api/visit_admin/visit/roster_item/" + itemId + "/?job_id=" + jobId
                    + "&slot_time=3600&slot_occupancy=5", admin, null));
        }
        // Index 0 is the roster id, which the visit endpoints take as schedule_id; index 1 is the
        // last roster item and index 2 the job id.
        return new long[] {rosterId, itemId, jobId};
    }

    // Builds a visit request for one hour from start, in slot 0, at timezone offset 0. The email
    // is built from the first name, so callers pass a unique name.
    static Map request(long[] schedule, String first, long start) {
        Map request = new HashMap();
        request.put("visitJobId", schedule[2]);
        request.put("rosterItemId", schedule[1]);
        request.put("visitStart", start);
        request.put("visitEnd", start + 3600_000L);
        request.put("timezone", 0);
        request.put("slotNumber", 0);
        request.put("firstName", first);
        request.put("lastName", "Visitor");
        request.put("email", first + "@example.com");
        return request;
    }

    // Lists one schedule's appointments through the audit path, failing the test unless the status
    // is SUCCESS.
    private List appointments(String admin, long rosterId) {
        return (List) ok(call(this, HttpMethod.GET, "/api/visit_admin_audit/visit/appointment?schedule_id=" + rosterId, admin, null));
    }

    // The public endpoints are called with this customer_code cookie and no token.
    private static HttpHeaders visitorCookie() {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "customer_code=visitor-page");
        return headers;
    }

    // Books a visit through the admin endpoint, then follows the appointment through a
    // notification, reports, the visit list and a pass, ending with the appointment's removal.
    @Test
    void adminSchedulesAVisitAndManagesAppointmentPassesAndReports() {
        String admin = token("admin", "admin");
        long[] schedule = schedule(this, admin);
        Map config = (Map) ok(call(this, HttpMethod.GET, "/api/visit_admin_audit/roster/" + schedule[0] + "/schedule_config", admin, null));
        assertEquals(3600, config.get("slotTime"));
        String jobs = ok(call(this, HttpMethod.GET, "/api/visit_admin_audit/visit_job_view?schedule_id=" + schedule[0], admin, null)).toString();
        assertTrue(jobs.contains("rosterId=" + schedule[0]), jobs);

        // One hour ahead, so the visit is in the future and its UTC date is the one the trend
        // report below asks for.
        long start = System.currentTimeMillis() + 3600_000L;
        String first = "vis" + System.nanoTime();
        Map booked = (Map) ok(call(this, HttpMethod.POST, "/api/visit_admin/visit/visit_request", admin, request(schedule, first, start)));
        String passCode = (String) booked.get("passCode");
        // The schedule is new, so its first appointment is the one just booked, and an admin
        // booking comes back APPROVED.
        Map appointment = (Map) appointments(admin, schedule[0]).get(0);
        assertEquals("APPROVED", appointment.get("requestStatus"));
        Map visit = (Map) appointment.get("visit");
        Map visitor = (Map) visit.get("visitor");
        assertEquals(first, visitor.get("firstName"));
        // The visitor's employeeCode is the pass code returned by the booking.
        assertEquals(passCode, visitor.get("employeeCode"));
        Number appointmentId = (Number) appointment.get("id");

        // A single recipient: an email to the visitor for a REMINDER notification on this
        // appointment.
        Map recipient = new HashMap();
        recipient.put("messageType", "EMAIL");
        recipient.put("notifyVisitor", true);
        ok(call(this, HttpMethod.POST, "/api/visit_admin/visit/appointment/" + appointmentId
                + "/send_notification?notificationType=REMINDER", admin, List.of(recipient)));
        // Unlike ymd, this formatter uses the JVM's zone; it gives the current time as the on
        // value of the INCOMING_VISITORS report.
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String incoming = ok(call(this, HttpMethod.GET, "/api/visit_admin_audit/report/visit_appointments?on="
                + full.format(new Date()) + "&report_type=INCOMING_VISITORS&schedule_id=" + schedule[0], admin, null)).toString();
        assertTrue(incoming.contains("appointmentId=" + appointmentId), incoming);
        // A daily trend over the start's single UTC day. The new schedule holds one appointment,
        // so the first row counts 1.
        Map trend = (Map) ok(call(this, HttpMethod.GET, "/api/visit_admin_audit/report/appointment/" + ymd(new Date(start))
                + "/" + ymd(new Date(start)) + "?grouptype=DAILY&schedule_id=" + schedule[0], admin, null));
        assertEquals(1, ((Map) ((List) trend.get("data")).get(0)).get("appointmentCount"), trend.toString());
        String visits = ok(call(this, HttpMethod.GET, "/api/visit_admin_audit/visit/1/100?person_id=" + visitor.get("personId"), admin, null)).toString();
        // The id is matched together with its neighbouring fields in the toString, so an id that
        // only starts with the same digits does not count.
        assertTrue(visits.contains(", id=" + visit.get("id") + ", systemId"), visits);

        // A second pass is made and handed to the visitor.
        String pass = "pass" + System.nanoTime();
        // Creating, assigning and deleting the pass each go through ok, so a failure at any step
        // fails the test.
        ok(call(this, HttpMethod.POST, "/api/visit_admin/visitor_pass?pass_code=" + pass, admin, null));
        Map assigned = (Map) ok(call(this, HttpMethod.POST, "/api/visit_admin/visitor_pass/assign?pass_code=" + pass
                + "&person_id=" + visitor.get("personId"), admin, null));
        assertEquals(visitor.get("personId"), ((Map) assigned.get("visitor")).get("personId"));
        ok(call(this, HttpMethod.DELETE, "/api/visit_admin/visitor_pass?pass_code=" + pass, admin, null));

        // Once the appointment is deleted the schedule's list is empty, since it held only this
        // one.
        ok(call(this, HttpMethod.DELETE, "/api/visit_admin/visit/appointment?appointment_id=" + appointmentId, admin, null));
        assertTrue(appointments(admin, schedule[0]).isEmpty());
    }

    // A person made through /api/admin/user is given a password and the VISITOR_ADMIN role, then
    // signs in with those credentials.
    @Test
    void aVisitorAdministratorBooksAndListsVisitsButNoAdminPages() {
        String admin = token("admin", "admin");
        long[] schedule = schedule(this, admin);
        String code = "vadmin" + System.nanoTime();
        Map person = new HashMap();
        person.put("firstName", "Visitor");
        person.put("lastName", "Admin");
        person.put("employeeCode", code);
        person.put("email", code + "@example.com");
        person.put("personType", "EMPLOYEE");
        Map body = new HashMap();
        body.put("person", person);
        body.put("username", code);
        Number personId = (Number) ((Map) ok(call(this, HttpMethod.POST, "/api/admin/user", admin, body))).get("personId");
        // The password is sent as the raw request body.
        ok(call(this, HttpMethod.POST, "/api/admin/user/" + personId + "/password", admin, "secret-1"));
        ok(call(this, HttpMethod.POST, "/api/customer/person/" + personId + "/role?role=VISITOR_ADMIN", admin, null));
        String visitorAdmin = token(code, "secret-1");

        String first = "va" + System.nanoTime();
        ok(call(this, HttpMethod.POST, "/api/visit_admin/visit/visit_request", visitorAdmin,
                request(schedule, first, System.currentTimeMillis() + 3600_000L)));
        assertTrue(ok(call(this, HttpMethod.GET, "/api/visit_admin_audit/visit/appointment?schedule_id=" + schedule[0], visitorAdmin, null))
                .toString().contains("firstName=" + first));
        // The same token that just booked and listed visits on the visit_admin paths is refused
        // with 403 on /api/admin_audit.
        assertEquals(HttpStatus.FORBIDDEN, get("/api/admin_audit/visit_job/1/10", visitorAdmin, Map.class).getStatusCode());
    }

    // Uses the unauthenticated rest template throughout: the /visit-request page, the public job
    // list, a booking and a pass lookup, with the visitor cookie on each public API call.
    @Test
    void visitorBooksOnThePublicPagesAndFindsThePass() {
        long[] schedule = schedule(this, token("admin", "admin"));
        assertEquals(HttpStatus.OK, rest.getForEntity("/visit-request", String.class).getStatusCode());
        // The public job list must include the roster just made.
        String jobs = rest.exchange("/api/public/visit_job", HttpMethod.GET, new HttpEntity<>(visitorCookie()), Map.class)
                .getBody().toString();
        assertTrue(jobs.contains("rosterId=" + schedule[0]), jobs);
        String first = "pub" + System.nanoTime();
        Map booked = (Map) ok(rest.exchange("/api/public/visit_request", HttpMethod.POST,
                new HttpEntity<>(request(schedule, first, System.currentTimeMillis() + 3600_000L), visitorCookie()), Map.class).getBody());
        // The pass code from the booking finds the visitor, whose first name comes back under
        // personView.
        Map found = (Map) ok(rest.exchange("/api/public/visitor/pass/" + booked.get("passCode"), HttpMethod.GET,
                new HttpEntity<>(visitorCookie()), Map.class).getBody());
        assertEquals(first, ((Map) found.get("personView")).get("firstName"));
    }

    @Test
    void visitTaskEnrolsTodaysVisitors() {
        String admin = token("admin", "admin");
        long[] schedule = schedule(this, admin);
        String first = "enr" + System.nanoTime();
        ok(call(this, HttpMethod.POST, "/api/visit_admin/visit/visit_request", admin, request(schedule, first,
                System.currentTimeMillis() + 3600_000L)));
        // Runs the task synchronously. Afterwards the on-premise customer's enrolled records must
        // include a person with the new visitor's first name.
        visitTask.runEnrollUnEnrollVisitors();
        assertTrue(enrollStatus.findByCustomerAndEnrolled(customerService.getOnPremiseCustomer(), true).stream()
                .anyMatch(person -> first.equals(person.getFirstName())));
    }

    // Each bad input must come back as INVALID_PARAMETERS in the body. Then a visit made without a
    // job appears in a visit list queried with no bounds.
    @Test
    void visitRequestsPassesAndReportsRefuseWrongInput() {
        String admin = token("admin", "admin");
        long[] schedule = schedule(this, admin);
        Map noItem = request(schedule, "bad" + System.nanoTime(), System.currentTimeMillis() + 3600_000L);
        // Without rosterItemId the admin booking is refused.
        noItem.remove("rosterItemId");
        assertEquals("INVALID_PARAMETERS", call(this, HttpMethod.POST, "/api/visit_admin/visit/visit_request", admin, noItem).get("statusCode"));
        // This public booking carries neither token nor visitor cookie and starts at the current
        // time; it is refused.
        assertEquals("INVALID_PARAMETERS", rest.postForEntity("/api/public/visit_request",
                request(schedule, "anon", System.currentTimeMillis()), Map.class).getBody().get("statusCode"));

        String pass = "dup" + System.nanoTime();
        ok(call(this, HttpMethod.POST, "/api/visit_admin/visitor_pass?pass_code=" + pass, admin, null));
        // A second create with the same pass code is refused, and so is deleting a code that was
        // never made.
        assertEquals("INVALID_PARAMETERS", call(this, HttpMethod.POST, "/api/visit_admin/visitor_pass?pass_code=" + pass, admin, null).get("statusCode"));
        assertEquals("INVALID_PARAMETERS", call(this, HttpMethod.DELETE, "/api/visit_admin/visitor_pass?pass_code=none" + pass, admin, null).get("statusCode"));
        // WORK_HOUR is refused as a report_type for the visit appointment report.
        assertEquals("INVALID_PARAMETERS", call(this, HttpMethod.GET, "/api/visit_admin_audit/report/visit_appointments?on="
                + "2026-01-01 00:00:00&report_type=WORK_HOUR", admin, null).get("statusCode"));

        // Without bounds the visit list covers all time.
        Map visit = new HashMap();
        Map visitor = new HashMap();
        visitor.put("firstName", "Walk");
        visitor.put("lastName", "In" + System.nanoTime());
        visit.put("visitor", visitor);
        visit.put("visitStart", System.currentTimeMillis());
        visit.put("visitEnd", System.currentTimeMillis() + 3600_000L);
        // A walk-in visit is posted directly with only a visitor and start and end times, without
        // a job or roster item.
        Map made = (Map) ok(call(this, HttpMethod.POST, "/api/visit_admin/visit", admin, visit));
        String visits = ok(call(this, HttpMethod.GET, "/api/visit_admin_audit/visit/1/1000", admin, null)).toString();
        assertTrue(visits.contains(", id=" + made.get("id") + ", systemId"), visits);
        ok(call(this, HttpMethod.DELETE, "/api/visit_admin/visit/" + made.get("id"), admin, null));
        // Deleting the same visit a second time is refused, which shows the first delete removed
        // it.
        assertEquals("INVALID_PARAMETERS", call(this, HttpMethod.DELETE, "/api/visit_admin/visit/" + made.get("id"), admin, null).get("statusCode"));
    }
}
