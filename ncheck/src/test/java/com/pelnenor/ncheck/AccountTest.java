/*
 * Each test signs in as the administrator, creates fresh plain users through the admin endpoints
 * and then acts as those users on their own endpoints, checking the statusCode and returnValue of
 * each NCheckResponse body. plainUser, approvedLeave and call build that state; plainUser must run
 * before any user token can be fetched. Every user and leave type gets a nanoTime-based name, so
 * the tests never collide with each other or with earlier data in the shared database.
 * Notifications only appear after approvedLeave, which delivers them itself.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.service.NotificationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The signed-in user's own endpoints of /api/oauth2: current user, password change, own
 * thumbnail, control-panel notifications, column config and role switch.
 */
class AccountTest extends MariaDbServerTest {

    private static final String OWN = "/api/oauth2/";

    /**
     * Injected so approvedLeave can deliver queued notifications at the moment the test needs
     * them.
     */
    @Autowired
    private NotificationService notificationService;

    /** A plain user added by the administrator, with the password secret-1; returns {personId, code}. */
    @SuppressWarnings("rawtypes")
    private Object[] plainUser(String adminToken) {
        String code = "acct" + System.nanoTime();
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Plain");
        person.put("lastName", "User");
        person.put("employeeCode", code);
        person.put("email", code + "@example.com");
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        body.put("username", code);
        Map added = send(HttpMethod.POST, "/api/admin/user", adminToken, body, Map.class).getBody();
        assertEquals("SUCCESS", added.get("statusCode"));
        Number personId = (Number) ((Map) added.get("returnValue")).get("personId");
        // The user is added without a password; this separate call, with the raw string as body,
        // gives the user one. Without it the user could not sign in.
        assertEquals("SUCCESS", send(HttpMethod.POST, "/api/admin/user/" + personId + "/password", adminToken,
                "secret-1", Map.class).getBody().get("statusCode"));
        // The person id is stored as a long, which is why callers cast user[0] to Long.
        return new Object[] {personId.longValue(), code};
    }

    @SuppressWarnings("rawtypes")
    private Map call(HttpMethod method, String path, String token) {
        // Returns the whole NCheckResponse rather than its returnValue, so callers can check
        // either the status or the value.
        return send(method, OWN + path, token, null, Map.class).getBody();
    }

    /** The plain user is given an approved leave: the admin's approval queues a control-panel notification. */
    @SuppressWarnings("rawtypes")
    private void approvedLeave(String adminToken, long personId, String day) {
        Map<String, Object> type = new HashMap<>();
        // A new leave type on each call, because both tests call this method.
        type.put("leaveType", "acct" + System.nanoTime());
        type.put("description", "account test leave");
        type.put("entitlement", 10);
        Map added = send(HttpMethod.POST, "/api/customer/leave_type", adminToken, type, Map.class).getBody();
        Number typeId = (Number) ((Map) added.get("returnValue")).get("customerLeaveTypeId");
        Map leave = send(HttpMethod.POST, "/api/admin/leave_and_mission/leave/add?person_id=" + personId
                + "&leave_type_id=" + typeId + "&start_date=" + day + "&end_date=" + day + "&requested_start_date=" + day
                + "&requested_end_date=" + day + "&request_reason=rest&approve_reason=ok", adminToken, null, Map.class).getBody();
        assertEquals("SUCCESS", leave.get("statusCode"));
        // Without this delivery step, the user's notification list would still be empty when the
        // test reads it.
        notificationService.sendNotifications();
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void ownAccountPasswordThumbnailNotificationsAndColumnConfig() {
        String adminToken = token("admin", "admin");
        Object[] user = plainUser(adminToken);
        String code = (String) user[1];
        String userToken = token(code, "secret-1");

        assertEquals(code, get(OWN + "user", userToken, Map.class).getBody().get("username"));
        assertEquals(code, get("/api/me", userToken, Map.class).getBody().get("username"));

        // Password change: the new password signs in, the old one no longer does.
        assertEquals("SUCCESS", send(HttpMethod.POST, OWN + "password", userToken, "secret-22", Map.class).getBody().get("statusCode"));
        // token gives null when sign-in fails, so this proves the old password stopped working.
        assertNull(token(code, "secret-1"));
        userToken = token(code, "secret-22");
        assertNotNull(userToken);

        // Own thumbnail: what is posted is read back.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name of its own. Overriding getFilename makes the form
        // part go out as a file upload named me.jpg.
        form.add("imagefile", new ByteArrayResource(image) {
            @Override
            public String getFilename() {
                return "me.jpg";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(userToken);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The request is built by hand because it needs a multipart content type along with the
        // bearer token.
        assertEquals("SUCCESS", rest.exchange(OWN + "thumbnail", HttpMethod.POST, new HttpEntity<>(form, headers), Map.class)
                .getBody().get("statusCode"));
        // A byte-for-byte match shows the thumbnail is stored and returned unchanged.
        assertArrayEquals(image, get(OWN + "thumbnail", userToken, byte[].class).getBody());

        // Column config: one list of columns per report type of the user's customer.
        Map columns = (Map) call(HttpMethod.GET, "report/column_config", userToken).get("returnValue");
        assertTrue(columns.get("WORK_HOUR") instanceof List && !((List) columns.get("WORK_HOUR")).isEmpty());

        // Control-panel notifications: an approved leave notifies its person.
        approvedLeave(adminToken, (Long) user[0], "2032-03-03");
        List<Map> notes = (List<Map>) call(HttpMethod.GET, "notification/", userToken).get("returnValue");
        // Exactly one, since the new user has had only the single approved leave.
        assertEquals(1, notes.size());
        assertEquals("LEAVE", notes.get(0).get("notificationType"));
        Object id = notes.get(0).get("notificationId");
        // The count covers unread notifications only. Traced here: 1 before, 0 after marking it
        // read, and 1 again after marking all unread.
        assertEquals(1, ((Number) call(HttpMethod.GET, "notification/count", userToken).get("returnValue")).intValue());
        assertEquals(true, ((Map) call(HttpMethod.POST, "notification/" + id + "?is_read=true", userToken).get("returnValue")).get("read"));
        assertEquals(0, ((Number) call(HttpMethod.GET, "notification/count", userToken).get("returnValue")).intValue());
        call(HttpMethod.POST, "notification/all?is_read=false", userToken);
        assertEquals(1, ((Number) call(HttpMethod.GET, "notification/count", userToken).get("returnValue")).intValue());
        // A deleted notification leaves the default list but is still listed with is_deleted=true.
        assertEquals("SUCCESS", call(HttpMethod.DELETE, "notification/" + id, userToken).get("statusCode"));
        assertTrue(((List) call(HttpMethod.GET, "notification/", userToken).get("returnValue")).isEmpty());
        assertEquals(1, ((List) call(HttpMethod.GET, "notification/?is_deleted=true", userToken).get("returnValue")).size());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void ownEndpointsRefuseWhatIsNotTheirs() {
        String adminToken = token("admin", "admin");
        Object[] first = plainUser(adminToken);
        Object[] second = plainUser(adminToken);
        // Both users were given the same password by plainUser.
        String firstToken = token((String) first[1], "secret-1");
        String secondToken = token((String) second[1], "secret-1");

        // A too-short password is refused and the old one still signs in.
        assertEquals("INVALID_PARAMETERS", send(HttpMethod.POST, OWN + "password", firstToken, "abc", Map.class).getBody().get("statusCode"));
        assertNotNull(token((String) first[1], "secret-1"));

        // Another user's notification can be neither changed nor deleted.
        approvedLeave(adminToken, (Long) first[0], "2032-04-04");
        Object id = ((List<Map>) call(HttpMethod.GET, "notification/", firstToken).get("returnValue")).get(0).get("notificationId");
        // Touching another user's notification returns INVALID_PARAMETERS, and the owner's unread
        // count stays at 1.
        assertEquals("INVALID_PARAMETERS", call(HttpMethod.POST, "notification/" + id + "?is_read=true", secondToken).get("statusCode"));
        assertEquals("INVALID_PARAMETERS", call(HttpMethod.DELETE, "notification/" + id, secondToken).get("statusCode"));
        assertEquals(1, ((Number) call(HttpMethod.GET, "notification/count", firstToken).get("returnValue")).intValue());

        // Role switch: to one's own person it succeeds, to another's person it fails.
        assertEquals(true, call(HttpMethod.POST, "switch_role?person=" + first[0], firstToken).get("returnValue"));
        assertEquals(false, call(HttpMethod.POST, "switch_role?person=" + second[0], firstToken).get("returnValue"));
    }
}
