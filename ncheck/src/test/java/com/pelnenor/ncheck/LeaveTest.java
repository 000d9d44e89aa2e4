/*
 * Exercises leave types under /api/customer and the leave, holiday, replacement and
 * additional-employee endpoints under /api/admin/leave_and_mission with AdminApiTest's admin
 * helpers. Helpers add a leave type, build leave URLs whose requested range equals the granted
 * one, pick a person's entitlement view for one type, and list the sorted holiday dates that carry
 * a given description. The first test shows how single and weekly holidays lower the used days of
 * a leave, and it touches replacements and additional employees. The second checks refusal codes,
 * and checks that another customer's administrator can change or delete none of these records. The
 * third checks what a signed-in user sees of their own replacement. Names carry nanoTime suffixes
 * so runs on the same database do not collide.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Leave types, entitlements, leaves, holidays and recurring holidays, replacements and
 * additional employees through /api/customer and /api/admin.
 */
class LeaveTest extends AdminApiTest {

    /**
     * The trailing slash lets every path below be appended directly.
     */
    private static final String LAM = "/api/admin/leave_and_mission/";

    private long addLeaveType(String name, long entitlement) {
        Map<String, Object> type = new HashMap<>();
        type.put("leaveType", name);
        type.put("description", name + " leave");
        type.put("entitlement", entitlement);
        // The entitlement given here is what a new person's entitlement view reports until it is
        // changed, as the test checks for a value of 10.
        return id(ok(HttpMethod.POST, "/api/customer/leave_type", type), "customerLeaveTypeId");
    }

    private static String leave(long personId, long typeId, String start, String end) {
        // The requested range is set equal to the granted start and end and both reasons are
        // fixed, so callers give only the person, the type and the two days.
        return LAM + "leave/add?person_id=" + personId + "&leave_type_id=" + typeId + "&start_date=" + start + "&end_date=" + end
                + "&requested_start_date=" + start + "&requested_end_date=" + end + "&request_reason=rest&approve_reason=ok";
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> entitlement(long personId, String typeName) {
        List<Map<String, Object>> views = ok(HttpMethod.GET, LAM + "leave/entitlement?person_id=" + personId, null);
        // Matches on the leaveType name nested under customerLeaveType; orElseThrow raises
        // AssertionError when the person has no view for that type, so the test fails there.
        return views.stream().filter(v -> typeName.equals(((Map<String, Object>) v.get("customerLeaveType")).get("leaveType")))
                .findFirst().orElseThrow(AssertionError::new);
    }

    @SuppressWarnings("unchecked")
    private List<String> holidayDates(String from, String to, String description) {
        List<Map<String, Object>> holidays = ok(HttpMethod.GET, LAM + "holiday/" + from + "/" + to, null);
        // Keeps only holidays with this description, so other holidays in the range do not count;
        // each date is cut to its first ten characters, the day part, and sorting makes the
        // comparison independent of the server's order.
        return holidays.stream().filter(h -> description.equals(h.get("description")))
                .map(h -> String.valueOf(h.get("date")).substring(0, 10)).sorted().collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void leaveEntitlementHolidaysReplacementsAndAdditionalEmployees() {
        long personId = addPerson("leave");
        String typeName = "Annual" + System.nanoTime();
        long typeId = addLeaveType(typeName, 10);
        List<Map<String, Object>> types = ok(HttpMethod.GET, LAM + "leave_type", null);
        assertTrue(types.stream().anyMatch(t -> typeName.equals(t.get("leaveType"))));
        assertEquals(10, ((Number) entitlement(personId, typeName).get("entitlement")).intValue());
        // Raises this person's entitlement for the type from the default 10 to 12, which the next
        // read confirms.
        ok(HttpMethod.POST, LAM + "leave/entitlement?person_id=" + personId + "&leave_type_id=" + typeId + "&entitlement=12", null);

        // A three-day leave, Monday to Wednesday; a holiday on the Tuesday is not a leave day.
        long leaveId = id(ok(HttpMethod.POST, leave(personId, typeId, "2031-04-07", "2031-04-09"), null), "leaveId");
        Map<String, Object> used = entitlement(personId, typeName);
        assertEquals(12, ((Number) used.get("entitlement")).intValue());
        // Monday through Wednesday inclusive counts as 3 used days.
        assertEquals(3, ((Number) used.get("used")).intValue());
        String description = "Feast" + System.nanoTime();
        long holidayId = id(ok(HttpMethod.POST, LAM + "holiday/add?date=2031-04-08&description=" + description, null), "holidayId");
        // The holiday on the Tuesday lowers the used count from 3 to 2 without the leave itself
        // being edited.
        assertEquals(2, ((Number) entitlement(personId, typeName).get("used")).intValue());
        List<Map<String, Object>> leaves = ok(HttpMethod.GET, LAM + "leave/2031-04-01/2031-04-30?person_id=" + personId, null);
        // The leave list wraps each leave under leaveAndMission, hence the nested id.
        assertEquals(leaveId, id(leaves.get(0).get("leaveAndMission"), "leaveId"));
        ok(HttpMethod.DELETE, LAM + "holiday/" + holidayId, null);
        ok(HttpMethod.DELETE, LAM + "leave/" + leaveId, null);
        // With both the holiday and the leave removed, the person has no leave left in that month.
        assertTrue(((List<?>) ok(HttpMethod.GET, LAM + "leave/2031-04-01/2031-04-30?person_id=" + personId, null)).isEmpty());

        // A weekly holiday on Wednesdays (ISO day 3) becomes one holiday row per Wednesday of the
        // range, its last day included.
        String weekly = "Weekly" + System.nanoTime();
        Map<String, Object> config = ok(HttpMethod.POST, LAM + "holiday/recurring?recurring_type=WEEKLY&day=3&description=" + weekly
                + "&start_date=2031-05-01&end_date=2031-05-28", null);
        // The range runs from a Thursday to the Wednesday four weeks later, so it holds four
        // Wednesdays and the last is the end date itself.
        assertEquals(List.of("2031-05-07", "2031-05-14", "2031-05-21", "2031-05-28"), holidayDates("2031-05-01", "2031-05-31", weekly));
        // Deleting the configuration also removes the holiday rows it generated, as the next check
        // shows.
        ok(HttpMethod.DELETE, LAM + "holiday/recurring/" + id(config, "holidayConfigurationId"), null);
        assertTrue(holidayDates("2031-05-01", "2031-05-31", weekly).isEmpty());

        // A Monday-to-Friday leave is one day shorter for a weekly holiday on Wednesdays, and whole
        // again once that holiday is moved to Saturdays.
        ok(HttpMethod.POST, leave(personId, typeId, "2031-09-01", "2031-09-05"), null);
        // The base URL is reused with different days; days follow ISO numbering, 1 for Monday to 7
        // for Sunday.
        String recurring = LAM + "holiday/recurring?recurring_type=WEEKLY&description=" + weekly + "&start_date=2031-09-01&end_date=2031-09-30";
        long configId = id(ok(HttpMethod.POST, recurring + "&day=3", null), "holidayConfigurationId");
        // Five weekdays minus the Wednesday holiday leaves 4 used days.
        assertEquals(4, ((Number) entitlement(personId, typeName).get("used")).intValue());
        // Passing holiday_configuration_id updates that configuration instead of adding another;
        // day 6 is Saturday, which lies outside the leave, so the count goes back to 5.
        ok(HttpMethod.POST, recurring + "&day=6&holiday_configuration_id=" + configId, null);
        assertEquals(5, ((Number) entitlement(personId, typeName).get("used")).intValue());

        // Replacement and additional employee on a shift day.
        long taskId = addTask("Cover", 9 * 3600, 17 * 3600);
        long otherId = addPerson("cover");
        Map<String, Object> replacement = ok(HttpMethod.POST, LAM + "replacement/add?task_id=" + taskId + "&date=2031-06-02&replaced_for_person_id="
                + personId + "&replaced_by_person_id=" + otherId, null);
        List<Map<String, Object>> replacements = ok(HttpMethod.GET, LAM + "replacement/2031-06-02/2031-06-02", null);
        // The id is nested under replacement in the list; other replacements on that day are
        // ignored.
        assertTrue(replacements.stream().anyMatch(r -> id(r.get("replacement"), "replacementId") == id(replacement, "replacementId")));
        ok(HttpMethod.DELETE, LAM + "replacement/" + id(replacement, "replacementId"), null);
        Map<String, Object> additional = ok(HttpMethod.POST, LAM + "additional_employee/add?task_id=" + taskId + "&date=2031-06-03&additional_person_id=" + otherId, null);
        List<Map<String, Object>> additionals = ok(HttpMethod.GET, LAM + "additional_employee/2031-06-03/2031-06-03", null);
        // Additional employees are matched the same way, by the id nested under
        // additionalEmployee.
        assertTrue(additionals.stream().anyMatch(a -> id(a.get("additionalEmployee"), "additionalEmployeeId") == id(additional, "additionalEmployeeId")));
        ok(HttpMethod.DELETE, LAM + "additional_employee/" + id(additional, "additionalEmployeeId"), null);
    }

    @Test
    void leaveAndHolidayRulesRefuseBadInput() {
        long personId = addPerson("leaverule");
        long typeId = addLeaveType("Sick" + System.nanoTime(), 5);
        // The end day is before the start day.
        assertEquals("INVALID_DATES", status(call(HttpMethod.POST, leave(personId, typeId, "2031-07-10", "2031-07-09"), null)));
        // A negative type id names no leave type.
        assertEquals("LEAVE_TYPE_NOT_AVAILABLE", status(call(HttpMethod.POST, leave(personId, -3, "2031-07-07", "2031-07-08"), null)));
        ok(HttpMethod.POST, leave(personId, typeId, "2031-07-07", "2031-07-08"), null);
        // The new range shares one day with the leave just added for the same person.
        assertEquals("USER_ALREADY_HAS_LEAVES", status(call(HttpMethod.POST, leave(personId, typeId, "2031-07-08", "2031-07-09"), null)));

        String description = "Twice" + System.nanoTime();
        long holidayId = id(ok(HttpMethod.POST, LAM + "holiday/add?date=2031-07-15&description=" + description, null), "holidayId");
        // The same date with the same description is posted a second time.
        assertEquals("ALREADY_HAS_A_HOLIDAY", status(call(HttpMethod.POST, LAM + "holiday/add?date=2031-07-15&description=" + description, null)));
        // Day 8 is outside the ISO range 1 to 7.
        assertEquals("INVALID_DAY_FOR_WEEKLY_HOLIDAY", status(call(HttpMethod.POST, LAM + "holiday/recurring?recurring_type=WEEKLY&day=8&description=x"
                + System.nanoTime(), null)));
        // Month 13 does not exist.
        assertEquals("INVALID_MONTH", status(call(HttpMethod.POST, LAM + "holiday/recurring?recurring_type=YEARLY&day=1&month=13&description=x"
                + System.nanoTime(), null)));
        // A MONTHLY holiday given a start date but no end date is refused as INVALID_DATE_RANGE.
        assertEquals("INVALID_DATE_RANGE", status(call(HttpMethod.POST, LAM + "holiday/recurring?recurring_type=MONTHLY&day=1&description=x"
                + System.nanoTime() + "&start_date=2031-01-01", null)));

        // A leave moved by its id is checked against the leaves of its own person, not of others;
        // another customer's administrator can neither change nor delete it, nor delete a holiday
        // or a replacement.
        long movedId = id(ok(HttpMethod.POST, leave(personId, typeId, "2031-07-21", "2031-07-22"), null), "leaveId");
        // Another person's leave takes the days that the first leave is moved to, which only
        // succeeds if the overlap check looks at the moved leave's own person.
        ok(HttpMethod.POST, leave(addPerson("leaverule"), typeId, "2031-07-28", "2031-07-29"), null);
        // Posting to leave with leave_id edits that existing leave instead of adding one.
        ok(HttpMethod.POST, LAM + "leave?leave_id=" + movedId + "&leave_type_id=" + typeId + "&request_reason=move&approve_reason=ok"
                + "&start_date=2031-07-28&end_date=2031-07-29&requested_start_date=2031-07-28&requested_end_date=2031-07-29", null);
        String other = otherCustomerAdmin();
        assertEquals("INVALID_LEAVE_ID", send(HttpMethod.POST, LAM + "leave/" + movedId + "?leave_type_id=" + typeId + "&request_reason=x&approve_reason=x"
                + "&requested_start_date=2031-07-21&requested_end_date=2031-07-21", other, null, Map.class).getBody().get("statusCode"));
        assertEquals("INVALID_LEAVE_ID", send(HttpMethod.DELETE, LAM + "leave/" + movedId, other, null, Map.class).getBody().get("statusCode"));
        // The person still has two leaves in that month, the first one and the moved one, so the
        // other administrator's delete had no effect.
        assertEquals(2, ((List<?>) ok(HttpMethod.GET, LAM + "leave/2031-07-01/2031-07-31?person_id=" + personId, null)).size());
        assertEquals("INVALID_HOLIDAY_ID", send(HttpMethod.DELETE, LAM + "holiday/" + holidayId, other, null, Map.class).getBody().get("statusCode"));
        // The holiday is still listed once, so the other administrator's delete did not remove it.
        assertEquals(List.of("2031-07-15"), holidayDates("2031-07-01", "2031-07-31", description));

        long taskId = addTask("Swap", 9 * 3600, 17 * 3600);
        // The same person given as both the replaced and the replacing person.
        assertEquals("SAME_PERSON", status(call(HttpMethod.POST, LAM + "replacement/add?task_id=" + taskId + "&date=2031-06-02&replaced_for_person_id="
                + personId + "&replaced_by_person_id=" + personId, null)));
        long otherId = addPerson("swap");
        String replace = LAM + "replacement/add?task_id=" + taskId + "&date=2031-06-09&replaced_for_person_id=" + personId + "&replaced_by_person_id=";
        long replacementId = id(ok(HttpMethod.POST, replace + otherId, null), "replacementId");
        assertEquals("INVALID_REPLACEMENT_ID", send(HttpMethod.DELETE, LAM + "replacement/" + replacementId, other, null, Map.class).getBody().get("statusCode"));
        // A second replacement for the same person, task and day, even with a new replacer, is
        // refused.
        assertEquals("REPLACED_FOR_PERSON_ALREADY_HAS_REPLACEMENT", status(call(HttpMethod.POST, replace + addPerson("swap"), null)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void userSeesWhoReplacesThem() {
        String code = "replaced" + System.nanoTime();
        // The person gets a known username and password so the test can sign in as them below.
        Map<String, Object> person = Map.of("firstName", "First", "lastName", "replaced", "employeeCode", code,
                "email", code + "@example.com", "personType", "EMPLOYEE");
        long personId = id(ok(HttpMethod.POST, "/api/admin/user", Map.of("person", person, "username", code)), "personId");
        // The password is posted as the plain request body.
        ok(HttpMethod.POST, "/api/admin/user/" + personId + "/password", "secret-1");
        long byId = addPerson("replacer");
        ok(HttpMethod.POST, LAM + "replacement/add?task_id=" + addTask("Relief", 9 * 3600, 17 * 3600) + "&date=2031-10-06&replaced_for_person_id="
                + personId + "&replaced_by_person_id=" + byId, null);
        Map<String, Object> view = (Map<String, Object>) get("/api/user/leave_and_mission/2031-10-06/2031-10-06", token(code, "secret-1"), Map.class)
                .getBody().get("returnValue");
        List<Map<String, Object>> persons = (List<Map<String, Object>>) ((List<Map<String, Object>>) view.get("replacementViews")).get(0).get("personGroupsView");
        // The replacement view lists the replaced person first and the replacer second, and the
        // test checks that order.
        assertEquals(List.of(personId, byId), persons.stream().map(p -> id(p.get("person"), "personId")).collect(Collectors.toList()));
    }
}
