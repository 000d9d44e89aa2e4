/*
 * Exercises the administrator's person endpoints end to end through HTTP. Every test builds its
 * persons from a code made with System.nanoTime, so reruns and other tests sharing the database
 * never collide on employee code, username or e-mail. Successful calls go through ok or okMap, and
 * refused ones are checked by comparing status(call(...)) with the expected error code string.
 * Several tests also check that a refused request left the stored person unchanged.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The customer administrator's persons through /api/admin: add, update, password, block,
 * delete, recover, thumbnail, custom data and files, designations, lists and search.
 */
class PersonsTest extends PersonsApiTest {

    @Test
    void administratorAddsChangesDeletesAndRecoversAPerson() {
        // The same code serves as both the employee code and the username.
        String code = "pers" + System.nanoTime();
        Map<String, Object> body = personBody(code, code);
        // A body without a personId creates a new person.
        long personId = id(ok(HttpMethod.POST, "/api/admin/user", body), "personId");

        // Posting the same body again with a personId set turns the request into an update of that
        // person.
        person(body).put("personId", personId);
        person(body).put("firstName", "Bea");
        person(body).put("city", "Leeds");
        assertEquals("Bea", okMap(HttpMethod.POST, "/api/admin/user", body).get("firstName"));
        // The read response nests the login under "user", which is why the username is read from
        // there.
        Map<String, Object> read = ok(HttpMethod.GET, "/api/admin/user/" + personId + "/", null);
        assertEquals("Leeds", read.get("city"));
        assertEquals(code, ((Map<?, ?>) read.get("user")).get("username"));

        // The new password goes as a raw string body. Getting a token with it shows that the
        // person can now log in.
        ok(HttpMethod.POST, "/api/admin/user/" + personId + "/password", "secret-" + code);
        assertNotNull(token(code, "secret-" + code));

        // Reading the person again after blocking shows the flag was stored, not just echoed in
        // the block response.
        assertEquals(true, okMap(HttpMethod.POST, "/api/admin/user/block/true/" + personId + "/", null).get("blocked"));
        assertEquals(true, okMap(HttpMethod.GET, "/api/admin/user/" + personId + "/", null).get("blocked"));
        assertEquals(false, okMap(HttpMethod.POST, "/api/admin/user/block/false/" + personId + "/", null).get("blocked"));

        // After a delete the person drops out of the normal search and appears only in the deleted
        // list, filtered by the same code.
        ok(HttpMethod.DELETE, "/api/admin/user/" + personId + "/", null);
        assertEquals("USER_NOT_AVAILABLE", status(call(HttpMethod.GET, "/api/admin/user/" + personId + "/primary_group", null)));
        assertFalse(ids(ok(HttpMethod.GET, "/api/admin/user/0/0?search=" + code, null), "personId").contains(personId));
        assertEquals(List.of(personId), ids(ok(HttpMethod.GET, "/api/admin/user/deleted/0/0?search=" + code, null), "personId"));

        // Recover takes the inner person map, which still carries the personId, not the wrapper
        // body.
        Map<String, Object> recovered = ok(HttpMethod.POST, "/api/admin/user/recover", person(body));
        assertEquals(false, recovered.get("deleted"));
        assertEquals(List.of(personId), ids(ok(HttpMethod.GET, "/api/admin/user/0/0?search=" + code, null), "personId"));
    }

    @Test
    void updateRulesRefuseBadRequestsBeforeAnyChange() {
        // Every refusal here is checked by its error code; the firstName check below also proves
        // that a refused edit stored nothing.
        String code = "rule" + System.nanoTime();
        long personId = id(ok(HttpMethod.POST, "/api/admin/user", personBody(code, code)), "personId");

        // The same employee code, username or e-mail format of another person is refused.
        assertEquals("INVALID_EMPCODE", status(call(HttpMethod.POST, "/api/admin/user", personBody(code, code + "b"))));
        // The employee code is new here and only the username repeats, so the username rule alone
        // causes this refusal.
        assertEquals("USERNAME_ALREADY_TAKEN", status(call(HttpMethod.POST, "/api/admin/user", personBody(code + "b", code))));
        Map<String, Object> badMail = personBody(code + "c", code + "c");
        person(badMail).put("email", "not-an-address");
        assertEquals("INVALID_EMAIL", status(call(HttpMethod.POST, "/api/admin/user", badMail)));

        // An edit cannot change the type, name an unknown person or an unknown group.
        Map<String, Object> edit = personBody(code, code);
        person(edit).put("personId", personId);
        person(edit).put("personType", "VISITOR");
        // Changing personType from EMPLOYEE to VISITOR on an existing person is refused.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/user", edit)));
        person(edit).put("personType", "EMPLOYEE");
        // Long.MAX_VALUE serves as a group id no group has. The firstName change travels in the
        // same request so that the check below can see that nothing was written.
        edit.put("groupMemberships", List.of(Map.of("groupId", Long.MAX_VALUE)));
        person(edit).put("firstName", "Changed");
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/user", edit)));
        assertEquals("Ann", okMap(HttpMethod.GET, "/api/admin/user/" + personId + "/", null).get("firstName"));
        // groupMemberships is removed so that the unknown personId is the only reason left for the
        // refusal.
        person(edit).put("personId", Long.MAX_VALUE);
        edit.remove("groupMemberships");
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/user", edit)));

        // Only a person with a login gets a password; unknown persons are not blocked or deleted.
        Map<String, Object> noLogin = personBody(code + "d", null);
        // With a null username and no e-mail the person is created without a login, so the
        // password request that follows has no account to set.
        person(noLogin).remove("email");
        long withoutLogin = id(ok(HttpMethod.POST, "/api/admin/user", noLogin), "personId");
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/user/" + withoutLogin + "/password", "pw-12345")));
        assertEquals("USER_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/user/block/true/" + Long.MAX_VALUE + "/", null)));
        assertEquals("USER_NOT_AVAILABLE", status(call(HttpMethod.DELETE, "/api/admin/user/" + Long.MAX_VALUE + "/", null)));
    }

    @Test
    void thumbnailCustomDataAndCustomFiles() throws IOException {
        String code = "file" + System.nanoTime();
        long personId = id(ok(HttpMethod.POST, "/api/admin/user", personBody(code, code)), "personId");

        byte[] image = jpeg(77);
        // The thumbnail endpoint expects the file under the form field "imagefile", and the
        // upload's JSON status reports SUCCESS.
        assertEquals("SUCCESS", status(upload(HttpMethod.POST, "/api/admin/user/thumbnail/" + personId + "/", "imagefile", image, Map.of())));
        assertArrayEquals(image, bytes("/api/admin/user/thumbnail/" + personId + "/"));
        ok(HttpMethod.DELETE, "/api/admin/user/thumbnail/" + personId + "/", null);
        // After the delete the endpoint still answers, but with bytes that differ from the
        // uploaded image. Only that difference is checked.
        assertFalse(Arrays.equals(image, bytes("/api/admin/user/thumbnail/" + personId + "/")));

        // Custom files are keyed by the field_name form field on upload and by the field_name
        // query parameter on read and delete.
        assertEquals("SUCCESS", status(upload(HttpMethod.POST, "/api/admin/user/custom/file/" + personId, "file",
                "contract".getBytes(), Map.of("field_name", "contract"))));
        assertArrayEquals("contract".getBytes(), bytes("/api/admin/user/custom/file/" + personId + "?field_name=contract"));
        ok(HttpMethod.DELETE, "/api/admin/user/custom/file/" + personId + "?field_name=contract", null);
        // Once the file is deleted the read returns no body at all, which bytes passes on as null.
        assertNull(bytes("/api/admin/user/custom/file/" + personId + "?field_name=contract"));

        // On premises the custom-data configuration comes only from a signed extension.jar; without
        // it the data is refused and nothing is stored.
        assertEquals("CUSTOM_DATA_CONFIG_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/user/custom/" + personId + "/", "{\"size\":\"M\"}")));
        // Reading the person back shows that the refused custom data left no customData behind.
        assertNull(okMap(HttpMethod.GET, "/api/admin/user/" + personId + "/", null).get("customData"));
    }

    @Test
    void designationsAreUniqueByNameWithinTheCustomer() {
        String name = "Des" + System.nanoTime();
        // The response carries the new designationId, which the edits below need.
        Map<String, Object> created = ok(HttpMethod.POST, "/api/admin/user/designation", Map.of("designationName", name, "description", "d"));
        long designationId = id(created, "designationId");
        // A second designation with the same name is refused, and so is an empty name on the next
        // line.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/user/designation", Map.of("designationName", name))));
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/user/designation", Map.of("designationName", ""))));
        // Keeping its own name is allowed; taking another designation's name is not.
        ok(HttpMethod.POST, "/api/admin/user/designation", Map.of("designationId", designationId, "designationName", name, "description", "e"));
        // Creates a second designation so that the next request can try to rename the first one to
        // this taken name.
        ok(HttpMethod.POST, "/api/admin/user/designation", Map.of("designationName", name + "x"));
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/user/designation",
                Map.of("designationId", designationId, "designationName", name + "x"))));
        String code = "desig" + System.nanoTime();
        Map<String, Object> body = personBody(code, code);
        // The person refers to the designation only by id; reading the person back returns the
        // designation's full name.
        person(body).put("designation", Map.of("designationId", designationId));
        long personId = id(ok(HttpMethod.POST, "/api/admin/user", body), "personId");
        assertEquals(name, ((Map<?, ?>) okMap(HttpMethod.GET, "/api/admin/user/" + personId + "/", null).get("designation")).get("designationName"));
        List<Map<String, Object>> designations = ok(HttpMethod.GET, "/api/admin/user/designation", null);
        // The description "e" shows that the earlier same-name edit was stored.
        assertTrue(designations.stream().anyMatch(d -> name.equals(d.get("designationName")) && "e".equals(d.get("description"))));

        ok(HttpMethod.DELETE, "/api/admin/user/designation?designation_id=" + designationId, null);
        List<Map<String, Object>> after = ok(HttpMethod.GET, "/api/admin/user/designation", null);
        assertTrue(after.stream().noneMatch(d -> name.equals(d.get("designationName"))));
        // Deleting the same id a second time is refused, because the designation no longer exists.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.DELETE, "/api/admin/user/designation?designation_id=" + designationId, null)));
    }

    @Test
    void listsAndSearchFilterThePersons() {
        // Two persons share the code prefix, so a search for the code matches exactly these two.
        String code = "find" + System.nanoTime();
        Map<String, Object> first = personBody(code + "a", code + "a");
        person(first).put("firstName", "Zelda" + code);
        long zelda = id(ok(HttpMethod.POST, "/api/admin/user", first), "personId");
        long other = id(ok(HttpMethod.POST, "/api/admin/user", personBody(code + "b", code + "b")), "personId");

        // The default order puts zelda first and sort=DESC reverses it. Both searches hold exactly
        // these two ids.
        assertEquals(List.of(zelda, other), ids(ok(HttpMethod.GET, "/api/admin/user/1/10?search=" + code, null), "personId"));
        assertEquals(List.of(other, zelda), ids(ok(HttpMethod.GET, "/api/admin/user/1/10?sort=DESC&search=" + code, null), "personId"));
        // The firstName and empCode filters each narrow the result to the single matching person.
        assertEquals(List.of(zelda), ids(ok(HttpMethod.GET, "/api/admin/user/1/10?firstName=Zelda" + code, null), "personId"));
        assertEquals(List.of(other), ids(ok(HttpMethod.GET, "/api/admin/user/1/10?empCode=" + code + "b", null), "personId"));
        // With one row per page, page 1 holds zelda and page 2 holds other, in the same order as
        // the default list.
        assertEquals(List.of(zelda), ids(ok(HttpMethod.GET, "/api/admin/user/1/1?search=" + code, null), "personId"));
        assertEquals(List.of(other), ids(ok(HttpMethod.GET, "/api/admin/user/2/1?search=" + code, null), "personId"));
        // Filtering by a group id that does not exist is refused rather than returning an empty
        // page.
        assertEquals("INVALID_GROUP_CODE", status(call(HttpMethod.GET, "/api/admin/user/1/10?group_id=" + Long.MAX_VALUE, null)));

        // The combined persons-and-groups search returns one list, and only zelda's first name
        // contains this string.
        List<Map<String, Object>> found = ok(HttpMethod.GET, "/api/admin/usersandgroups?search=Zelda" + code, null);
        assertEquals(1, found.size());
        assertEquals(zelda, id(found.get(0), "personId"));
    }
}
