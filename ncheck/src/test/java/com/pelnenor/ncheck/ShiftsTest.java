/*
 * Tests shift and roster administration with the AdminApiTest helpers. A shift (task) is created
 * with start and end in seconds of the day, and a roster gets one roster item per listed day
 * number. A person is added to and removed from an item. Deleting the item, then the roster, then
 * the shift shows each one gone from where it was read. A third test checks the refusals for
 * duplicate names, a missing end time, bad dates and day numbers, and an unknown shift.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Shifts (tasks), rosters, roster items and their users through /api/admin. */
class ShiftsTest extends AdminApiTest {

    @Test
    @SuppressWarnings("unchecked")
    void shiftRosterAndRosterItemUsers() {
        // Times are seconds from midnight, here 9:00 to 17:00.
        long personId = addPerson("shift");
        long taskId = addTask("Day", 9 * 3600, 17 * 3600);
        Map<String, Object> task = ok(HttpMethod.GET, "/api/admin/task/" + taskId + "/", null);
        // workHours is derived from the times: 61,200 − 32,400 = 28,800 seconds, which equals 8 ×
        // 3600.
        assertEquals(8 * 3600, ((Number) task.get("workHours")).intValue());

        String name = "Roster" + System.nanoTime();
        // Creates a roster without an end date, starting on a fixed future day. The name carries
        // nanoTime because duplicate roster names are refused.
        long rosterId = id(ok(HttpMethod.POST, "/api/admin/roster?roster_name=" + name + "&start_date=2031-03-03", null), "rosterId");
        List<Map<String, Object>> items = ok(HttpMethod.POST,
                "/api/admin/roster/item/create?task_id=" + taskId + "&roster_id=" + rosterId, Arrays.asList(0, 1, 2, 3, 4));
        assertEquals(5, items.size());
        long itemId = id(items.get(0), "rosterItemId");

        Map<String, Object> users = new HashMap<>();
        users.put("users", Collections.singletonList(personId));
        // Adding the person to the first item is what makes this shift appear among the person's
        // tasks.
        ok(HttpMethod.POST, "/api/admin/roster/item/" + itemId + "/user", users);
        List<Map<String, Object>> tasks = ok(HttpMethod.GET, "/api/admin/task/person/" + personId + "/", null);
        assertEquals(1, tasks.size());
        assertEquals(taskId, id(tasks.get(0), "taskId"));
        List<Map<String, Object>> personItems = ok(HttpMethod.GET,
                "/api/admin/roster/item/" + rosterId + "?user_id=" + personId + "&selected_date=2031-03-03", null);
        assertEquals(itemId, id(personItems.get(0), "rosterItemId"));

        // Once the person is removed from the item, it has no shifts left.
        ok(HttpMethod.DELETE, "/api/admin/roster/item/" + itemId + "/user?remove_id=" + personId, null);
        assertTrue(((List<?>) ok(HttpMethod.GET, "/api/admin/task/person/" + personId + "/", null)).isEmpty());

        ok(HttpMethod.DELETE, "/api/admin/roster/item/" + itemId, null);
        ok(HttpMethod.DELETE, "/api/admin/roster/" + rosterId, null);
        // A deleted roster can no longer be read.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.GET, "/api/admin/roster/" + rosterId + "/", null)));
        // A deleted shift leaves the list; it stays readable for the events that name it.
        Map<String, Object> listed = ok(HttpMethod.GET, "/api/admin/task/-1/-1?name=" + task.get("name"), null);
        assertEquals(1, ((List<?>) listed.get("data")).size());
        ok(HttpMethod.DELETE, "/api/admin/task/" + taskId, null);
        listed = ok(HttpMethod.GET, "/api/admin/task/-1/-1?name=" + task.get("name"), null);
        assertTrue(((List<?>) listed.get("data")).isEmpty());
    }

    @Test
    void rosterItemsByShiftAreListedWithoutDate() {
        long taskId = addTask("ByTask", 9 * 3600, 17 * 3600);
        long rosterId = id(ok(HttpMethod.POST, "/api/admin/roster?roster_name=ByTask" + System.nanoTime() + "&start_date=2031-03-03", null), "rosterId");
        ok(HttpMethod.POST, "/api/admin/roster/item/create?task_id=" + taskId + "&roster_id=" + rosterId, Arrays.asList(0, 1));
        // Grouping by shift without a date gives one group for this shift, holding both items, for
        // days 0 and 1.
        List<Map<String, Object>> byTask = ok(HttpMethod.GET, "/api/admin/roster/item/by_task/" + rosterId + "?task_id=" + taskId, null);
        assertEquals(1, byTask.size());
        assertEquals(2, ((List<?>) byTask.get(0).get("rosterItems")).size());
    }

    @Test
    void shiftAndRosterRulesRefuseBadInput() {
        long taskId = addTask("Rule", 8 * 3600, 12 * 3600);
        Map<String, Object> task = ok(HttpMethod.GET, "/api/admin/task/" + taskId + "/", null);
        Map<String, Object> copy = new HashMap<>();
        copy.put("name", task.get("name"));
        copy.put("startTimeSeconds", 0);
        copy.put("endTimeSeconds", 3600);
        // Reusing an existing shift's name is refused even with other times.
        assertEquals("DUPLICATE_TASK_NAME", status(call(HttpMethod.POST, "/api/admin/task", copy)));
        copy.put("name", "NoEnd" + System.nanoTime());
        // The same shift without an end time is refused.
        copy.remove("endTimeSeconds");
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/task", copy)));

        String name = "RuleRoster" + System.nanoTime();
        // An end date equal to the start date is refused when no_end_date is false.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/roster?roster_name=" + name
                + "&start_date=2031-03-03&no_end_date=false&end_date=2031-03-03", null)));
        long rosterId = id(ok(HttpMethod.POST, "/api/admin/roster?roster_name=" + name + "&start_date=2031-03-03", null), "rosterId");
        // Creating a roster with the same name twice is refused.
        assertEquals("DUPLICATE_ROSTER_NAME", status(call(HttpMethod.POST, "/api/admin/roster?roster_name=" + name + "&start_date=2031-03-03", null)));
        String create = "/api/admin/roster/item/create?task_id=" + taskId + "&roster_id=" + rosterId;
        // One week of repetition: day numbers 0 to 6.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, create, Collections.singletonList(7))));
        // An item start_date one day before the roster's start is refused.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, create + "&start_date=2031-03-02", Collections.singletonList(1))));
        // An unknown shift id is reported as TASK_NOT_AVAILABLE rather than as a parameter error.
        assertEquals("TASK_NOT_AVAILABLE", status(call(HttpMethod.POST,
                "/api/admin/roster/item/create?task_id=-5&roster_id=" + rosterId, Collections.singletonList(1))));
    }
}
