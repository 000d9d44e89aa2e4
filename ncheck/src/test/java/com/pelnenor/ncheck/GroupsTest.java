/*
 * Drives the customer administrator's group endpoints over HTTP with the PersonsApiTest helpers
 * and asserts on the decoded answers. Each test makes its own group with a code ending in
 * System.nanoTime(), so a search by that code matches only rows made in the current run. addGroup
 * and members wrap the create and member-list calls that most steps build on. The list assertions
 * compare whole lists, so they also fix the order in which the server returns members.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The customer administrator's groups through /api/admin: create, update, delete, members,
 * group administrators, thumbnails and group settings.
 */
class GroupsTest extends PersonsApiTest {

    /**
     * Posts a body without a groupId, which the server takes as a create, and returns the groupId
     * of the answer; the description is derived from the code, and groupAdministratorListsItsGroup
     * checks it.
     */
    long addGroup(String code) {
        return id(ok(HttpMethod.POST, "/api/admin/usergroup", Map.of("groupCode", code, "description", "Group " + code)), "groupId");
    }

    /**
     * Lists the group's members and keeps only each row's personId, so tests can compare plain id
     * lists such as List.of(first, second).
     */
    List<Long> members(long groupId) {
        return ids(ok(HttpMethod.GET, "/api/admin/usergroup/" + groupId + "/user/0/0", null), "personId");
    }

    /**
     * One group goes through its whole life in order, and later steps reuse groupId and personId,
     * so an early failure stops the rest.
     */
    @Test
    void administratorCreatesFillsAndDeletesAGroup() throws IOException {
        String code = "grp" + System.nanoTime();
        long groupId = addGroup(code);
        // Sending the groupId with the same groupCode turns the create call into an update; only
        // the description changes, as the next read confirms.
        ok(HttpMethod.POST, "/api/admin/usergroup", Map.of("groupId", groupId, "groupCode", code, "description", "Renamed"));
        assertEquals("Renamed", okMap(HttpMethod.GET, "/api/admin/usergroup/" + groupId + "/", null).get("description"));
        // Exactly one group must match, which holds because the code carries the nanoTime suffix.
        assertEquals(List.of(groupId), ids(ok(HttpMethod.GET, "/api/admin/usergroup/0/0?search=" + code, null), "groupId"));
        // The search of persons and groups ignores the letter case, as the group list does.
        List<Map<String, Object>> found = ok(HttpMethod.GET, "/api/admin/usersandgroups?search=" + code.toUpperCase(), null);
        // Each row is reduced to its groupId, and the list must be exactly this group, so no
        // person row matched the code either.
        assertEquals(List.of(groupId), found.stream().map(row -> id(row, "groupId")).collect(Collectors.toList()));

        long personId = addPerson("member");
        ok(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/" + personId + "/", null);
        assertEquals(List.of(personId), members(groupId));
        // Membership is also checked from the person's side; the new person is in no other group,
        // so the first row is this one.
        List<Map<String, Object>> groups = ok(HttpMethod.GET, "/api/admin/user/groups/" + personId + "/", null);
        assertEquals(groupId, id(groups.get(0), "groupId"));

        // With is_manager=true the new group administrator also becomes the group's manager, as
        // the manager field read two lines below shows.
        ok(HttpMethod.POST, "/api/admin/usergroup/admin/" + groupId + "/" + personId + "/?is_manager=true", null);
        List<Map<String, Object>> admins = ok(HttpMethod.GET, "/api/admin/usergroup/admin/" + groupId + "/", null);
        assertEquals(personId, id(admins.get(0).get("adminPerson"), "personId"));
        assertEquals(personId, id(okMap(HttpMethod.GET, "/api/admin/usergroup/" + groupId + "/", null).get("manager"), "personId"));

        byte[] image = jpeg(40);
        // The image is stored and served back byte for byte, so any re-encoding on the server
        // would fail the array comparison.
        assertEquals("SUCCESS", status(upload(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/thumbnail", "imagefile", image, Map.of())));
        assertArrayEquals(image, bytes("/api/admin/usergroup/" + groupId + "/thumbnail"));

        // The value travels in the path and is read back as the string "3" in the first settings
        // row.
        ok(HttpMethod.POST, "/api/admin/settings/group/" + groupId + "/MAX_CHECKIN_LIMIT/3/", null);
        List<Map<String, Object>> settings = ok(HttpMethod.GET, "/api/admin/settings/group/" + groupId, null);
        assertEquals("3", settings.get(0).get("settingsValue"));

        ok(HttpMethod.DELETE, "/api/admin/usergroup/" + groupId + "/", null);
        // Once the group is deleted, reading it answers INVALID_PARAMETERS rather than an empty
        // group, and a search by its code finds nothing.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.GET, "/api/admin/usergroup/" + groupId + "/", null)));
        assertTrue(ids(ok(HttpMethod.GET, "/api/admin/usergroup/0/0?search=" + code, null), "groupId").isEmpty());
    }

    /**
     * A person is made administrator of one group, switches to that role with its own token, and
     * then lists the group it administers.
     */
    @Test
    void groupAdministratorListsItsGroup() {
        String code = "gadm" + System.nanoTime();
        long groupId = addGroup(code);
        long personId = id(ok(HttpMethod.POST, "/api/admin/user", personBody(code, code)), "personId");
        ok(HttpMethod.POST, "/api/admin/user/" + personId + "/password", "secret-1");
        // The answer holds the id of the administrator entry, which switch_role takes as
        // admin_group.
        Object adminGroup = ok(HttpMethod.POST, "/api/admin/usergroup/admin/" + groupId + "/" + personId + "/?is_manager=true", null);
        send(HttpMethod.POST, "/api/oauth2/switch_role?admin_group=" + id(adminGroup, "id"), token(code, "secret-1"), null, Map.class);

        // The group is answered whole, though the group administrator's group is a lazy proxy.
        Map<String, Object> groups = send(HttpMethod.GET, "/api/admin/usergroup/0/0", token(code, "secret-1"), null, Map.class).getBody();
        // The whole answer is the failure message, so an error status shows what the server
        // returned.
        assertEquals("SUCCESS", status(groups), String.valueOf(groups));
        Map<String, Object> group = data(groups.get("returnValue")).get(0);
        // Id and description are compared in one list, so a mismatch shows both; the description
        // is the one addGroup set.
        assertEquals(List.of(groupId, "Group " + code), List.of(id(group, "groupId"), group.get("description")));
    }

    /**
     * Each refused request gets its own status, and the member list is still empty afterwards, so
     * no refusal left a partial change.
     */
    @Test
    void groupRequestsAreCheckedBeforeAnyChange() {
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/usergroup", Map.of("groupId", -1, "groupCode", "x", "description", "d"))));
        // No group has id Long.MAX_VALUE, so this update is refused rather than turned into a
        // create.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/usergroup",
                Map.of("groupId", Long.MAX_VALUE, "groupCode", "x", "description", "d"))));

        long groupId = addGroup("chk" + System.nanoTime());
        long personId = addPerson("chk");
        // An unknown group and an unknown person get different statuses: the group is checked on
        // this line and the person on the next.
        assertEquals("USERGROUP_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/usergroup/" + Long.MAX_VALUE + "/" + personId + "/", null)));
        assertEquals("USER_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/" + Long.MAX_VALUE + "/", null)));
        // One unknown id refuses the whole list, so the known person is not added either, as the
        // empty member list below shows.
        assertEquals("USER_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/", List.of(personId, Long.MAX_VALUE))));
        assertEquals("USERGROUP_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/settings/group/" + Long.MAX_VALUE + "/MAX_CHECKIN_LIMIT/3/", null)));
        // Group id 0 is refused when reading a single group, though the list paths use 0.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.GET, "/api/admin/usergroup/0/", null)));
        assertTrue(members(groupId).isEmpty());

        // Visitors never join a group.
        Map<String, Object> visitor = personBody("vis" + System.nanoTime(), null);
        person(visitor).put("personType", "VISITOR");
        long visitorId = id(ok(HttpMethod.POST, "/api/admin/user", visitor), "personId");
        // A visitor is refused as a member with INVALID_PARAMETERS but as an administrator with
        // USER_NOT_AVAILABLE.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/" + visitorId + "/", null)));
        assertEquals("USER_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/usergroup/admin/" + groupId + "/" + visitorId + "/", null)));
        assertTrue(members(groupId).isEmpty());
    }

    /**
     * Members are changed by list with an offset, one at a time with a flag or a delete, and all
     * at once with a delete that can be undone; the filtered person list and a new person's groups
     * must agree with each change.
     */
    @Test
    void membersAreSetRemovedAndRestored() {
        long groupId = addGroup("mem" + System.nanoTime());
        long first = addPerson("memA");
        long second = addPerson("memB");

        // The first "offset" ids of the list join the group, the rest leave it.
        ok(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/?offset=2", List.of(first, second));
        // Here both ids join; the next call sends the same list with offset=1, so first stays and
        // second leaves.
        assertEquals(List.of(first, second), members(groupId));
        ok(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/?offset=1", List.of(first, second));
        assertEquals(List.of(first), members(groupId));

        // A true flag after the person id adds the member and false removes it; the delete in
        // between removes first, leaving second.
        ok(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/" + second + "/true/", null);
        ok(HttpMethod.DELETE, "/api/admin/usergroup/" + groupId + "/" + first + "/", null);
        assertEquals(List.of(second), members(groupId));
        ok(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/" + second + "/false/", null);
        assertTrue(members(groupId).isEmpty());

        // Removing all members can be undone.
        ok(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/?offset=2", List.of(first, second));
        ok(HttpMethod.DELETE, "/api/admin/usergroup/" + groupId + "/member", null);
        assertTrue(members(groupId).isEmpty());
        // Posting to /member brings back exactly the members the delete removed, in the same
        // order.
        ok(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/member", null);
        assertEquals(List.of(first, second), members(groupId));
        // The recoverAfter parameter is checked, and a value that does not parse is refused.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/member?recoverAfter=yesterday", null)));

        // The person list filtered by group_id must give the same ids as the member list.
        assertEquals(List.of(first, second), ids(ok(HttpMethod.GET, "/api/admin/user/0/0?group_id=" + groupId, null), "personId"));

        // A person added with a primary group and memberships is in both.
        String code = "prim" + System.nanoTime();
        // The same group is named both as the primary group and as a membership, yet third appears
        // only once at the end of the members list.
        Map<String, Object> body = personBody(code, code);
        body.put("primaryGroup", Map.of("groupId", groupId));
        body.put("groupMemberships", List.of(Map.of("groupId", groupId)));
        long third = id(ok(HttpMethod.POST, "/api/admin/user", body), "personId");
        assertEquals(groupId, id(ok(HttpMethod.GET, "/api/admin/user/" + third + "/primary_group", null), "groupId"));
        assertEquals(List.of(first, second, third), members(groupId));

        // A group setting falls back to its default on reset.
        ok(HttpMethod.POST, "/api/admin/settings/group/" + groupId + "/MAX_CHECKIN_LIMIT/5/", null);
        // Reset answers the setting as it now stands: the default -1 as a string, not the 5 set
        // just before.
        assertEquals("-1", okMap(HttpMethod.POST, "/api/admin/settings/group/" + groupId + "/reset/MAX_CHECKIN_LIMIT", null).get("settingsValue"));
    }
}
