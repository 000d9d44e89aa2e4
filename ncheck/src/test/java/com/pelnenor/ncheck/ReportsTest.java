/*
 * Exercises the administrator's event and report endpoints over HTTP, using the admin session
 * helpers ok, call, id, addPerson and addTask. The private helpers build a person rostered on a
 * 09:00 to 17:00 shift, build an event body in the shape the admin page sends, and fetch the
 * single daily work-hour row for a person. Each test adds or edits events and then checks the
 * seconds that the reports compute. Other tests cover the absentee and absent reports, statistics,
 * recent users, report schedules and their recipients, person report paging, and the status codes
 * returned for bad input.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Events added, edited and deleted by the administrator, overtime approval, and the reports
 * that MySQLHandler runs through the MySQL stored procedures and queries, dashboard statistics,
 * recent users and report schedules.
 */
class ReportsTest extends AdminApiTest {

    /** An employee added by the administrator of a newly signed-up and verified customer; returns its person id. */
    private long otherCustomerPerson() {
        // Uses an admin token of a different customer, so the person created here belongs to that
        // customer and not to the one this test class signs in as.
        String token = otherCustomerAdmin();
        Map<String, Object> person = Map.of("firstName", "First", "lastName", "Outsider", "employeeCode", "out" + System.nanoTime(), "personType", "EMPLOYEE");
        // The person id is read from returnValue of the create response.
        return id(send(HttpMethod.POST, "/api/admin/user", token, Map.of("person", person), Map.class).getBody().get("returnValue"), "personId");
    }

    /**
     * An event body as the administrator's page sends it: the person, the shift as read from
     * /task/{id}/, a type and a time of the shift day (server time zone, offset 0).
     */
    private Map<String, Object> event(long personId, Long taskId, String type, String dateTime) {
        Map<String, Object> event = new HashMap<>();
        event.put("eventType", type);
        event.put("person", Collections.singletonMap("personId", personId));
        // A null taskId leaves the task out entirely; the bad-input test relies on this.
        if (taskId != null) {
            // The shift is read back from the task endpoint, so the event carries the full stored
            // task object.
            event.put("task", ok(HttpMethod.GET, "/api/admin/task/" + taskId + "/", null));
        }
        // The local date-time is read in the JVM default zone and converted to epoch milliseconds,
        // so 08:50 on the shift day becomes that instant of local time.
        event.put("eventTime", LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        event.put("eventTimeZone", 0);
        return event;
    }

    /** A person on a roster with a 09:00 to 17:00 shift on every day of the week. */
    private long[] rosteredPerson(String prefix) {
        long personId = addPerson(prefix);
        // Start and end are in seconds since midnight: 9 * 3600 = 32400 is 09:00 and 17 * 3600 =
        // 61200 is 17:00.
        long taskId = addTask(prefix, 9 * 3600, 17 * 3600);
        // The roster name gets a nanoTime suffix to stay unique, and its start date lies before
        // every shift day these tests use.
        long rosterId = id(ok(HttpMethod.POST, "/api/admin/roster?roster_name=" + prefix + System.nanoTime() + "&start_date=2031-01-06", null), "rosterId");
        // The body lists the day indexes 0 to 6, which creates one roster item per weekday, so the
        // shift applies on any day of the week a test picks.
        List<Map<String, Object>> items = ok(HttpMethod.POST, "/api/admin/roster/item/create?task_id=" + taskId + "&roster_id=" + rosterId,
                List.of(0, 1, 2, 3, 4, 5, 6));
        for (Map<String, Object> item : items) {
            // Each roster item gets the person as its only assigned user.
            ok(HttpMethod.POST, "/api/admin/roster/item/" + id(item, "rosterItemId") + "/user", Collections.singletonMap("users", List.of(personId)));
        }
        // Returns the pair {personId, taskId}.
        return new long[] {personId, taskId};
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> dayRow(long personId, String day, String extra) {
        // When from and to are the same day and group_type is DAILY, the report has one row for
        // the person; extra appends further parameters such as shift_id.
        Map<String, Object> page = ok(HttpMethod.GET, "/api/admin/report/workhour/" + day + "/" + day + "?group_type=DAILY&person_id=" + personId + extra, null);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("data");
        // Asserting exactly one row makes any later field read fail with the rows in the message.
        assertEquals(1, rows.size(), String.valueOf(rows));
        return rows.get(0);
    }

    private static long seconds(Map<String, Object> row, String key) {
        // Report values come back as JSON numbers of varying Java types, so longValue makes them
        // comparable to long literals.
        return ((Number) row.get(key)).longValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    void workHourReportShowsTheTimeWorkedOnAShift() {
        long[] rostered = rosteredPerson("Worker");
        long personId = rostered[0];
        long taskId = rostered[1];
        // Check-in at 08:50 and check-out at 17:30 on the 09:00 to 17:00 shift.
        Map<String, Object> in = ok(HttpMethod.POST, "/api/admin/event?shift_date=2031-08-04", event(personId, taskId, "CHECKIN", "2031-08-04T08:50:00"));
        ok(HttpMethod.POST, "/api/admin/event?shift_date=2031-08-04", event(personId, taskId, "CHECKOUT", "2031-08-04T17:30:00"));
        // The stored check-in keeps the shift it was sent with.
        assertEquals(taskId, id(in.get("task"), "taskId"));

        Map<String, Object> row = dayRow(personId, "2031-08-04", "");
        // 08:50 to 17:30 is 8 h 40 min = 31200 s worked; productive time is capped at the 8 h
        // shift; arriving 10 min early gives 600 s and leaving 30 min late gives 1800 s.
        assertEquals(8 * 3600 + 40 * 60, seconds(row, "workHours"));
        assertEquals(8 * 3600, seconds(row, "shiftHours"));
        assertEquals(8 * 3600, seconds(row, "productiveHours"));
        assertEquals(10 * 60, seconds(row, "earlyArrival"));
        assertEquals(30 * 60, seconds(row, "lateDepature"));
        assertNotNull(row.get("firstCheckin"));

        // The summary, the event list and the person report see the same person.
        Map<String, Object> summary = ok(HttpMethod.GET, "/api/admin/report/summary/DAILY/2031-08-04/2031-08-04?person_id=" + personId, null);
        assertEquals(1, ((List<?>) summary.get("data")).size());
        // Page 1 of size 10, with a range that ends the next day, so both events of the shift day
        // are listed.
        Map<String, Object> events = ok(HttpMethod.GET, "/api/admin/event/1/10?person_id=" + personId + "&from=2031-08-04&to=2031-08-05", null);
        assertEquals(2, ((List<?>) events.get("data")).size(), String.valueOf(events));
    }

    @Test
    @SuppressWarnings("unchecked")
    void editsDeletesAndOvertimeApprovalChangeTheReport() {
        long personId = addPerson("Editor");
        Map<String, Object> task = new HashMap<>();
        task.put("name", "Overtime" + System.nanoTime());
        task.put("startTimeSeconds", 9 * 3600);
        task.put("endTimeSeconds", 17 * 3600);
        // Overtime is restricted to a window from 17:00 (61200 s) to 20:00 (72000 s).
        task.put("restrictOT", true);
        task.put("otStart", 17 * 3600);
        task.put("otEnd", 20 * 3600);
        long taskId = id(ok(HttpMethod.POST, "/api/admin/task", task), "taskId");
        String add = "/api/admin/event?shift_date=2031-08-05";
        Map<String, Object> in = ok(HttpMethod.POST, add, event(personId, taskId, "CHECKIN", "2031-08-05T09:00:00"));
        // 09:00 to 19:00 gives 10 h worked; the two hours after 17:00 fall inside the overtime
        // window, so overtime is 7200 s.
        Map<String, Object> out = ok(HttpMethod.POST, add, event(personId, taskId, "CHECKOUT", "2031-08-05T19:00:00"));
        String shift = "&shift_id=" + taskId;
        Map<String, Object> row = dayRow(personId, "2031-08-05", shift);
        assertEquals(10 * 3600, seconds(row, "workHours"));
        assertEquals(2 * 3600, seconds(row, "overtime"));
        // The overtime list for the day shows the same 7200 s, still unapproved.
        Map<String, Object> overtime = ok(HttpMethod.GET, "/api/admin/event/overtime/2031-08-05?person_id=" + personId + shift, null);
        assertEquals(2 * 3600, seconds(((List<Map<String, Object>>) overtime.get("data")).get(0), "overtime"));

        // The administrator approves one hour of the two.
        ok(HttpMethod.POST, "/api/admin/event/overtime?event_date=2031-08-05&person_id=" + personId + shift + "&max_ot=3600&max_ot_status=APPROVED", null);
        assertEquals(3600, seconds(dayRow(personId, "2031-08-05", shift), "overtime"));

        // An edit replaces the check-out; a deleted check-in leaves no worked time.
        Map<String, Object> edit = event(personId, taskId, "CHECKOUT", "2031-08-05T16:00:00");
        // Posting to the same add endpoint with an existing eventId replaces that event instead of
        // adding another.
        edit.put("eventId", id(out, "eventId"));
        ok(HttpMethod.POST, add, edit);
        row = dayRow(personId, "2031-08-05", shift);
        // A check-out at 16:00 gives 09:00 to 16:00 = 7 h worked, and it ends before otStart, so
        // there is no overtime.
        assertEquals(7 * 3600, seconds(row, "workHours"));
        assertEquals(0, seconds(row, "overtime"));
        // A task that still has events cannot be deleted.
        assertEquals("TASK_HAS_EVENTLOGS", status(call(HttpMethod.DELETE, "/api/admin/task/" + taskId, null)));
        ok(HttpMethod.DELETE, "/api/admin/event/" + id(in, "eventId") + "/", null);
        // The daily row still exists after the check-in is deleted, but it no longer has a first
        // check-in.
        assertNull(dayRow(personId, "2031-08-05", shift).get("firstCheckin"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rowsOf(Map<String, Object> page, long personId) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("data");
        return rows.stream().filter(r -> ((Number) r.get("personId")).longValue() == personId).collect(java.util.stream.Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void absenceReportsStatisticsRecentUsersAndSchedules() {
        long[] present = rosteredPerson("Present");
        long[] absent = rosteredPerson("Absent");
        String add = "/api/admin/event?shift_date=2031-08-06";
        // A check-in at 09:15 on the 09:00 shift is 15 min late, which the absentee report gives
        // as 900 s.
        ok(HttpMethod.POST, add, event(present[0], present[1], "CHECKIN", "2031-08-06T09:15:00"));
        ok(HttpMethod.POST, add, event(present[0], present[1], "CHECKOUT", "2031-08-06T17:00:00"));

        // Absentee report: the rostered person without events is absent, the other attended late.
        Map<String, Object> absentee = ok(HttpMethod.GET, "/api/admin/report/absentee/2031-08-06/2031-08-06?person_id=" + absent[0], null);
        List<Map<String, Object>> absentRows = rowsOf(absentee, absent[0]);
        assertEquals(1, absentRows.size(), String.valueOf(absentee));
        // The absent person has no events but one roster item for the day, which is what marks
        // them absent.
        assertEquals(0, seconds(absentRows.get(0), "eventlogs"));
        assertEquals(1, seconds(absentRows.get(0), "rosterItem"));
        Map<String, Object> attended = rowsOf(ok(HttpMethod.GET, "/api/admin/report/absentee/2031-08-06/2031-08-06?person_id=" + present[0], null), present[0]).get(0);
        assertEquals(15 * 60, seconds(attended, "lateArrival"));

        // Absent report (MySQL query file): one row for the person on the rostered shift; its
        // counts are shown only through the calculated columns Attended and Absent.
        Map<String, Object> absentReport = ok(HttpMethod.GET, "/api/admin/report/absent/2031-08-06/2031-08-06?grouptype=DAILY&person_id=" + absent[0]
                + "&shift_id=" + absent[1], null);
        List<Map<String, Object>> absentRows2 = (List<Map<String, Object>>) absentReport.get("data");
        assertEquals(1, absentRows2.size(), String.valueOf(absentReport));
        Map<String, Object> shift = ok(HttpMethod.GET, "/api/admin/task/" + absent[1] + "/", null);
        assertEquals(shift.get("name"), absentRows2.get(0).get("taskName"));
        assertEquals(absentRows.get(0).get("employeeCode"), absentRows2.get(0).get("employeeCode"));
        // The calculated columns come back as strings, so the counts are compared to "1" rather
        // than to a number.
        assertEquals("1", ((Map<String, Object>) absentRows2.get(0).get("calculatedColumns")).get("Absent"), String.valueOf(absentReport));
        Map<String, Object> presentReport = ok(HttpMethod.GET, "/api/admin/report/absent/2031-08-06/2031-08-06?grouptype=DAILY&person_id=" + present[0]
                + "&shift_id=" + present[1], null);
        Map<String, Object> presentRow = ((List<Map<String, Object>>) presentReport.get("data")).get(0);
        // The person who checked in counts as attended on the same shift.
        assertEquals("1", ((Map<String, Object>) presentRow.get("calculatedColumns")).get("Attended"), String.valueOf(presentReport));

        // The person report lists both persons; statistics and recent users see the events.
        Map<String, Object> persons = ok(HttpMethod.GET, "/api/admin/report/person/-1/-1", null);
        assertEquals(1, rowsOf(persons, absent[0]).size());
        Map<String, Object> statistics = ok(HttpMethod.GET, "/api/admin/statistics", null);
        // The threshold is at least the two persons added here; persons created elsewhere can
        // raise the count.
        assertTrue(((Number) statistics.get("currentPersons")).intValue() >= 2, String.valueOf(statistics));
        // Size 1000 on the first page is large enough to include the present person, whose last
        // event was the check-out.
        Map<String, Object> recent = ok(HttpMethod.GET, "/api/admin/recent_users/1/1000", null);
        assertTrue(((List<Map<String, Object>>) recent.get("data")).stream()
                .anyMatch(a -> id(a.get("person"), "personId") == present[0] && "CHECKOUT".equals(a.get("lastEventType"))), String.valueOf(recent));

        // A report schedule is kept, listed, changed and removed.
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("emails", "boss@example.com");
        schedule.put("timezone", 0);
        schedule.put("groupType", "DAILY");
        schedule.put("scheduleFrequency", "WEEKLY");
        schedule.put("scheduledDate", "2031-09-01 08:00:00");
        schedule.put("reportStartDate", "2031-08-01 00:00:00");
        schedule.put("reportEndDate", "2031-08-07 00:00:00");
        schedule.put("person", Collections.singletonMap("personId", present[0]));
        long scheduleId = id(ok(HttpMethod.POST, "/api/admin/report/schedule", schedule), "scheduleId");
        List<Map<String, Object>> schedules = ok(HttpMethod.GET, "/api/admin/report/schedule", null);
        assertTrue(schedules.stream().anyMatch(s -> id(s, "scheduleId") == scheduleId));
        schedule.put("emails", "chief@example.com");
        // Saving the changed body to the schedule's own id updates it, and the returned schedule
        // shows the new emails.
        assertEquals("chief@example.com", ((Map<String, Object>) ok(HttpMethod.POST, "/api/admin/report/schedule/" + scheduleId, schedule)).get("emails"));
        ok(HttpMethod.DELETE, "/api/admin/report/schedule/" + scheduleId, null);
        // Deleting an already deleted schedule returns INVALID_SCHEDULE_ID.
        assertEquals("INVALID_SCHEDULE_ID", status(call(HttpMethod.DELETE, "/api/admin/report/schedule/" + scheduleId, null)));
    }

    /** With three persons or more, the person report's second page of size one holds one person. */
    @Test
    void personReportPageHoldsOnePage() {
        // Three added persons ensure that a second page of size one exists.
        addPerson("page");
        addPerson("page");
        addPerson("page");
        assertEquals(1, PersonsApiTest.data(ok(HttpMethod.GET, "/api/admin_audit/report/person/2/1", null)).size());
        // A page of size one is one of as many pages as there are persons.
        int persons = PersonsApiTest.data(ok(HttpMethod.GET, "/api/admin_audit/report/person/-1/-1", null)).size();
        Map<String, Object> page = ok(HttpMethod.GET, "/api/admin_audit/report/person/1/1", null);
        // With one person per page, the page count equals the number of persons in the full list.
        assertEquals(persons, ((Number) page.get("totalPages")).intValue(), String.valueOf(page));
    }

    /** A report schedule keeps the customer's own recipient user but not another customer's person. */
    @Test
    @SuppressWarnings("unchecked")
    void scheduleKeepsNoRecipientOfAnotherCustomer() {
        long ownId = addPerson("Recipient");
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("timezone", 0);
        schedule.put("groupType", "DAILY");
        schedule.put("scheduleFrequency", "WEEKLY");
        schedule.put("scheduledDate", "2031-09-01 08:00:00");
        schedule.put("reportStartDate", "2031-08-01 00:00:00");
        schedule.put("reportEndDate", "2031-08-07 00:00:00");
        // One recipient belongs to this customer and one to another customer; the save keeps only
        // this customer's recipient.
        schedule.put("recipientUsers", List.of(Collections.singletonMap("personId", ownId),
                Collections.singletonMap("personId", otherCustomerPerson())));
        Map<String, Object> saved = ok(HttpMethod.POST, "/api/admin/report/schedule", schedule);
        List<Map<String, Object>> recipients = (List<Map<String, Object>>) saved.get("recipientUsers");
        assertEquals(1, recipients.size(), String.valueOf(saved));
        assertEquals(ownId, id(recipients.get(0), "personId"));
        // The schedule is removed so that it does not remain in the database.
        ok(HttpMethod.DELETE, "/api/admin/report/schedule/" + id(saved, "scheduleId"), null);
    }

    @Test
    void eventAndReportRequestsRefuseBadInput() {
        long personId = addPerson("Refused");
        Map<String, Object> untyped = event(personId, null, "CHECKIN", "2031-08-07T09:00:00");
        // An event without an eventType is refused with ERROR.
        untyped.remove("eventType");
        assertEquals("ERROR", status(call(HttpMethod.POST, "/api/admin/event?shift_date=2031-08-07", untyped)));
        Map<String, Object> missing = event(personId, null, "CHECKIN", "2031-08-07T09:00:00");
        // Long.MAX_VALUE is used as an id that no stored event is expected to have, so the edit
        // finds nothing to replace.
        missing.put("eventId", Long.MAX_VALUE);
        assertEquals("EVENTLOG_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/event?shift_date=2031-08-07", missing)));
        // A shift_date that is not a date gives INVALID_TIME_FORMAT.
        assertEquals("INVALID_TIME_FORMAT", status(call(HttpMethod.POST, "/api/admin/event?shift_date=tomorrow",
                event(personId, null, "CHECKIN", "2031-08-07T09:00:00"))));
        assertEquals("EVENTLOG_NOT_AVAILABLE", status(call(HttpMethod.DELETE, "/api/admin/event/" + Long.MAX_VALUE + "/", null)));
        // An unknown group id, a non-date report end and a shift id of -2 are each refused with
        // their own status.
        assertEquals("USERGROUP_NOT_AVAILABLE", status(call(HttpMethod.GET,
                "/api/admin/report/workhour/2031-08-07/2031-08-07?group_type=DAILY&group_ids=" + Long.MAX_VALUE, null)));
        assertEquals("ERROR", status(call(HttpMethod.GET, "/api/admin/report/workhour/2031-08-07/bad?group_type=DAILY&person_id=" + personId, null)));
        assertEquals("TASK_NOT_AVAILABLE", status(call(HttpMethod.GET, "/api/admin/event/overtime/2031-08-07?shift_id=-2", null)));
    }
}
