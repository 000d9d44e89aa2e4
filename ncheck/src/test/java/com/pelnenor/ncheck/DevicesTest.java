/*
 * Tests device registration and management through the running server. The static helpers take a
 * ServerTestBase so they can be called from other test classes. They do the OAuth password grant
 * for a named client, build a registration body, create a group, and register a device with a new
 * group token. The tests cover two registration routes: /register_device with a token in the
 * query, and the register_client sign-in with the token as username followed by a POST to
 * /api/device/v5. They then check the device's own sign-in, the administrator's settings, blocking
 * and unregistering, and third-party devices.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Devices: the administrator's tokens and device management and a device's registration
 * with a token, through the started server.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class DevicesTest extends MariaDbServerTest {

    /** Signs in with the password grant of the given client; null when refused. */
    static String clientToken(ServerTestBase test, String client, String username, String password) {
        // The password grant sends username and password as a url-encoded form.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "password");
        form.add("username", username);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        // The client id goes as the Basic auth username with an empty secret.
        headers.setBasicAuth(client, "");
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        ResponseEntity<Map> response = test.rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class);
        // Returns null when there is no body or the body has no access_token, which is how a
        // refused sign-in shows.
        return response.getBody() == null ? null : (String) response.getBody().get("access_token");
    }

    // Code, description and hardware id all derive from the code, so each code gives a distinct
    // device.
    static Map<String, Object> device(String code) {
        Map<String, Object> device = new HashMap<>();
        device.put("deviceCode", code);
        device.put("description", "Device " + code);
        device.put("hardwareId", "hw-" + code);
        return device;
    }

    // Casts the returnValue without checking the status, so callers assert the status first when
    // they need it.
    static Map<String, Object> returnValue(ResponseEntity<Map> response) {
        return (Map<String, Object>) response.getBody().get("returnValue");
    }

    static String status(ResponseEntity<Map> response) {
        return (String) response.getBody().get("statusCode");
    }

    /** A new group of the seeded customer; returns its id. */
    static long group(ServerTestBase test, String admin, String name) {
        Map<String, Object> group = new HashMap<>();
        group.put("description", name);
        // The nanoTime code keeps each new group distinct from all earlier ones.
        group.put("groupCode", "g" + System.nanoTime());
        ResponseEntity<Map> added = test.send(HttpMethod.POST, "/api/admin/usergroup", admin, group, Map.class);
        assertEquals("SUCCESS", status(added), String.valueOf(added.getBody()));
        return ((Number) returnValue(added).get("groupId")).longValue();
    }

    /** A group token, the device registered with it (/register_device) and its credentials. */
    static Map<String, Object> registerGroupDevice(ServerTestBase test, String admin, long groupId, String code) {
        // Asks for a new group token, with a trailing slash kept before the query.
        ResponseEntity<Map> token = test.send(HttpMethod.POST, "/api/admin/device/group_token/" + groupId + "/?new=true", admin, null, Map.class);
        assertEquals("SUCCESS", status(token), String.valueOf(token.getBody()));
        String value = (String) returnValue(token).get("token");
        // The registration call carries no authentication; the token in the query is its only
        // credential.
        ResponseEntity<Map> registered = test.rest.postForEntity("/register_device?token=" + value, device(code), Map.class);
        assertEquals("SUCCESS", status(registered), String.valueOf(registered.getBody()));
        return returnValue(registered);
    }

    @Test
    void deviceRegistersWithATokenAndSignsIn() {
        String admin = token("admin", "admin");
        long groupId = group(this, admin, "Devices " + System.nanoTime());
        ResponseEntity<Map> token = send(HttpMethod.POST, "/api/admin/device/group_token/" + groupId + "/?new=true", admin, null, Map.class);
        assertEquals("SUCCESS", status(token), String.valueOf(token.getBody()));
        String value = (String) returnValue(token).get("token");

        ResponseEntity<Map> valid = rest.getForEntity("/register_device/token/validate/" + value, Map.class);
        assertEquals("SUCCESS", status(valid));
        // Validating the token reports its type rather than registering anything.
        assertEquals("GROUP_DEVICE_REGISTRATION", valid.getBody().get("returnValue"));
        assertEquals("INVALID_TOKEN", status(rest.getForEntity("/register_device/token/validate/nope" + System.nanoTime(), Map.class)));

        String code = "dev" + System.nanoTime();
        assertEquals("INVALID_TOKEN", status(rest.postForEntity("/register_device?token=nope", device(code), Map.class)));
        // With no token at all, the answer is DEVICE_NOT_REGISTERED rather than INVALID_TOKEN.
        assertEquals("DEVICE_NOT_REGISTERED", status(rest.postForEntity("/register_device", device(code), Map.class)));
        ResponseEntity<Map> registered = rest.postForEntity("/register_device?token=" + value, device(code), Map.class);
        assertEquals("SUCCESS", status(registered), String.valueOf(registered.getBody()));
        Map<String, Object> status = returnValue(registered);
        assertEquals(true, status.get("registered"));
        String username = (String) status.get("deviceUserName");
        String password = (String) status.get("devicePassword");
        // The returned device username equals the device code that was sent.
        assertEquals(code, username);
        // The token is spent.
        assertEquals("INVALID_TOKEN", status(rest.postForEntity("/register_device?token=" + value, device(code + "b"), Map.class)));

        // The device signs in through the same token helper as users, with the credentials from
        // registration.
        String deviceToken = token(username, password);
        assertNotNull(deviceToken);
        ResponseEntity<Map> view = get("/api/device/v5", deviceToken, Map.class);
        assertEquals("SUCCESS", status(view));
        ResponseEntity<Map> checked = send(HttpMethod.POST, "/api/device/check_status", deviceToken, null, Map.class);
        assertEquals("SUCCESS", status(checked));
        ResponseEntity<Map> version = send(HttpMethod.POST, "/register_device/check_version", deviceToken, null, Map.class);
        assertEquals("SUCCESS", status(version));

        // The V5 way: the register client signs in with the token as its username and posts the device.
        ResponseEntity<Map> token2 = send(HttpMethod.POST, "/api/admin/device/group_token/" + groupId + "/?new=true", admin, null, Map.class);
        String value2 = (String) returnValue(token2).get("token");
        // On this route the group token is the username, so the password value is not what grants
        // access.
        String registerToken = clientToken(this, "register_client", value2, "any");
        assertNotNull(registerToken);
        ResponseEntity<Map> v5 = send(HttpMethod.POST, "/api/device/v5", registerToken, device(code + "v5"), Map.class);
        assertEquals("SUCCESS", status(v5), String.valueOf(v5.getBody()));
        Map<String, Object> v5view = returnValue(v5);
        // This view names the field deviceUsername, unlike deviceUserName returned by
        // /register_device.
        String v5Token = token((String) v5view.get("deviceUsername"), (String) v5view.get("devicePassword"));
        assertEquals("SUCCESS", status(get("/api/device/v5/ping", v5Token, Map.class)));
        // A second sign-in with the same token gives no access token, so a token works for a
        // single registration.
        assertNull(clientToken(this, "register_client", value2, "any"));
    }

    @Test
    void deviceEnrolsNoBiometricFromAnEventWhileSelfEnrolmentIsOff() {
        String admin = token("admin", "admin");
        // Creates a group, registers a device with its token, and signs the device in, so the
        // event call runs as that device.
        Map<String, Object> registered = registerGroupDevice(this, admin, group(this, admin, "Enrol " + System.nanoTime()), "enr" + System.nanoTime());
        String deviceToken = token((String) registered.get("deviceUserName"), (String) registered.get("devicePassword"));
        assertEquals("OPERATION_NOT_ALLOWED", status(send(HttpMethod.POST, "/api/device/v5/user/biometric/event/1", deviceToken, null, Map.class)));
    }

    @Test
    void personalDeviceReadsItsPersonWithoutPasswordHash() {
        String admin = token("admin", "admin");
        String code = "own" + System.nanoTime();
        // The user token is tied to this person, and the device registered with it reads this
        // person's record.
        Map<String, Object> body = PersonsApiTest.personBody(code, code);
        Number personId = (Number) returnValue(send(HttpMethod.POST, "/api/admin/user", admin, body, Map.class)).get("personId");
        send(HttpMethod.POST, "/api/admin/user/" + personId + "/password", admin, "secret-1", Map.class);
        ResponseEntity<Map> userToken = send(HttpMethod.POST, "/api/admin/device/user_token/" + personId + "/?new=true", admin, null, Map.class);
        // On this route the user token is the username and the password is empty.
        String registerToken = clientToken(this, "register_client", (String) returnValue(userToken).get("token"), "");
        Map<String, Object> view = returnValue(send(HttpMethod.POST, "/api/device/v5", registerToken, device(code), Map.class));
        String deviceToken = token((String) view.get("deviceUsername"), (String) view.get("devicePassword"));

        ResponseEntity<Map> person = get("/api/device/user", deviceToken, Map.class);
        assertEquals("SUCCESS", status(person), String.valueOf(person.getBody()));
        // Both ids come from JSON parsed the same way, so they have the same boxed type and
        // compare equal directly.
        assertEquals(personId, returnValue(person).get("personId"));
        Map<String, Object> login = (Map<String, Object>) returnValue(person).get("user");
        assertEquals(code, login.get("username"));
        // The login map must not contain a password key at all.
        assertFalse(login.containsKey("password"));
        assertEquals("SUCCESS", status(get("/api/device/user/info", deviceToken, Map.class)));
    }

    @Test
    void administratorManagesDevices() {
        String admin = token("admin", "admin");
        long groupId = group(this, admin, "Managed " + System.nanoTime());
        String code = "adm" + System.nanoTime();
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Dev");
        person.put("lastName", "Owner");
        person.put("employeeCode", code);
        person.put("email", code + "@example.com");
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        // The username equals the employee code, and the email built from it receives the mailed
        // token below.
        body.put("username", code);
        Number personId = (Number) returnValue(send(HttpMethod.POST, "/api/admin/user", admin, body, Map.class)).get("personId");

        // A personal device: a user token, sent by mail, registered with a peripheral.
        ResponseEntity<Map> userToken = send(HttpMethod.POST, "/api/admin/device/user_token/" + personId + "/?new=true", admin, null, Map.class);
        assertEquals("SUCCESS", status(userToken), String.valueOf(userToken.getBody()));
        // A user token has the type USER_DEVICE_REGISTRATION, and its tokenId addresses the mail
        // request.
        assertEquals("USER_DEVICE_REGISTRATION", returnValue(userToken).get("actionTokenType"));
        Number tokenId = (Number) returnValue(userToken).get("tokenId");
        ResponseEntity<Map> mailed = send(HttpMethod.POST, "/api/admin/device/token/" + tokenId + "/email?email=" + code + "@example.com", admin, null, Map.class);
        assertEquals("SUCCESS", status(mailed));
        String registerToken = clientToken(this, "register_client", (String) returnValue(userToken).get("token"), "");
        Map<String, Object> device = device(code);
        Map<String, Object> peripheral = new HashMap<>();
        peripheral.put("peripheralCode", "cam-" + code);
        peripheral.put("peripheralName", "Front camera");
        peripheral.put("peripheralType", "FACE");
        // The device registers with one FACE peripheral, which the listing below must return.
        device.put("peripherals", java.util.Collections.singletonList(peripheral));
        ResponseEntity<Map> registered = send(HttpMethod.POST, "/api/device/v5", registerToken, device, Map.class);
        assertEquals("SUCCESS", status(registered), String.valueOf(registered.getBody()));
        Map<String, Object> view = returnValue(registered);
        Map<String, Object> saved = (Map<String, Object>) view.get("device");
        // A device registered with a user token is saved with the USER mode.
        assertEquals("USER", saved.get("deviceMode"));
        Number deviceId = (Number) saved.get("deviceId");
        String deviceToken = token((String) view.get("deviceUsername"), (String) view.get("devicePassword"));

        ResponseEntity<Map> listed = get("/api/admin/device/person/" + personId + "/0/0", admin, Map.class);
        List<Map> devices = (List<Map>) returnValue(listed).get("data");
        // The person is new, so exactly one device is listed.
        assertEquals(1, devices.size());
        List<Map> peripherals = (List<Map>) devices.get(0).get("peripherals");
        Number peripheralId = (Number) peripherals.get(0).get("peripheralId");
        // The name and the blocked flag are changed through query parameters, and the answer
        // returns both.
        ResponseEntity<Map> renamed = send(HttpMethod.POST, "/api/admin/peripheral/" + peripheralId + "?peripheral_name=Door&blocked=true", admin, null, Map.class);
        assertEquals("Door", returnValue(renamed).get("peripheralName"));
        assertEquals(true, returnValue(renamed).get("blocked"));

        // Settings, configuration and location of the device.
        assertEquals("SUCCESS", status(send(HttpMethod.POST, "/api/admin/device/setting/device/" + deviceId + "?key=RESULT_DIALOG_TIMEOUT&value=9", admin, null, Map.class)));
        // RESULT_DIALOG_TIMEOUT accepts 9, while DATE_FORMAT refuses "x" with INVALID_PARAMETERS.
        assertEquals("INVALID_PARAMETERS", status(send(HttpMethod.POST, "/api/admin/device/setting/device/" + deviceId + "?key=DATE_FORMAT&value=x", admin, null, Map.class)));
        ResponseEntity<Map> settings = get("/api/admin_audit/device/setting/device/" + deviceId, admin, Map.class);
        // The saved value is found by searching the text form of the returned settings for
        // settingValue=9.
        assertTrue(String.valueOf(settings.getBody().get("returnValue")).contains("settingValue=9"));
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("authenticationMode", "VERIFICATION");
        configuration.put("allowedEvents", 3);
        ResponseEntity<Map> configured = send(HttpMethod.POST, "/api/admin/device/" + deviceId + "/configuration", admin, configuration, Map.class);
        assertEquals("SUCCESS", status(configured));
        ResponseEntity<Map> readConfiguration = get("/api/admin_audit/device/" + deviceId + "/configuration", admin, Map.class);
        // The configuration read back through the audit path must keep the VERIFICATION mode that
        // was posted.
        assertEquals("VERIFICATION", returnValue(readConfiguration).get("authenticationMode"));
        Map<String, Object> location = new HashMap<>();
        location.put("name", "Gate " + code);
        location.put("latitude", 6.9);
        location.put("longitude", 79.8);
        Number locationId = (Number) returnValue(send(HttpMethod.POST, "/api/admin/physical_location", admin, location, Map.class)).get("id");
        // This endpoint takes the device code in the path rather than the numeric id.
        ResponseEntity<Map> located = send(HttpMethod.POST, "/api/admin/device/" + saved.get("deviceCode") + "/location?location_id=" + locationId, admin, null, Map.class);
        assertEquals(locationId, ((Map) returnValue(located).get("location")).get("id"));
        ResponseEntity<Map> apiKey = send(HttpMethod.POST, "/api/admin/device/" + deviceId + "/apikey/email?email=" + code + "@example.com&username=u&password=p", admin, null, Map.class);
        assertEquals("SUCCESS", status(apiKey));

        // A device made by registration is refused a password change with
        // NOT_A_THIRD_PARTY_CLIENT; a device from create_device accepts one below.
        assertEquals("NOT_A_THIRD_PARTY_CLIENT", status(send(HttpMethod.POST, "/api/admin/device/" + deviceId + "/change_password/x", admin, null, Map.class)));

        // Blocked, the device records nothing; unregistered, it is no longer known.
        assertEquals(true, returnValue(send(HttpMethod.POST, "/api/admin/device/block/true/" + deviceId + "/", admin, null, Map.class)).get("blocked"));
        Map<String, Object> event = new HashMap<>();
        event.put("time", System.currentTimeMillis());
        ResponseEntity<Map> refused = send(HttpMethod.POST, "/api/device/v5/registerevent", deviceToken, event, Map.class);
        // The event carries only the current time and is refused with DEVICE_NOT_AVAILABLE.
        assertEquals("DEVICE_NOT_AVAILABLE", status(refused));
        assertEquals("SUCCESS", status(send(HttpMethod.POST, "/api/admin/device/unregister/" + deviceId, admin, null, Map.class)));
        ResponseEntity<Map> gone = get("/api/device/v5", deviceToken, Map.class);
        // The token taken before unregistering still gets an answer, which reports
        // DEVICE_NOT_REGISTERED.
        assertEquals("DEVICE_NOT_REGISTERED", status(gone));

        // A third-party device: created with credentials that sign in, and its password changed.
        ResponseEntity<Map> created = send(HttpMethod.POST, "/api/admin/create_device/" + groupId + "?description=Payroll", admin, null, Map.class);
        assertEquals("SUCCESS", status(created));
        String username = (String) returnValue(created).get("deviceUsername");
        Number thirdPartyId = (Number) ((Map) returnValue(created).get("device")).get("deviceId");
        assertNotNull(token(username, (String) returnValue(created).get("devicePassword")));
        assertEquals("SUCCESS", status(send(HttpMethod.POST, "/api/admin/device/" + thirdPartyId + "/change_password/New-pass1", admin, null, Map.class)));
        // After the change, the new password signs the device in.
        assertNotNull(token(username, "New-pass1"));
    }
}
