/*
 * Drives attendance end to end over HTTP: an administrator creates a fresh group and employee,
 * enrolls a face picture, then devices holding their own access tokens send faces and person data
 * and the tests check each response's statusCode and eventLog. Face pictures come from
 * image(seed), where the same seed always yields the same blocks and a neighbouring seed yields
 * different ones, which is how one test produces both a match and a non-match. Names built from
 * System.nanoTime() keep groups, employees and devices apart between tests. The static helpers
 * take the test instance and use its rest client, send and token.
 */
package com.pelnenor.ncheck;

import static com.pelnenor.ncheck.DevicesTest.group;
import static com.pelnenor.ncheck.DevicesTest.registerGroupDevice;
import static com.pelnenor.ncheck.DevicesTest.returnValue;
import static com.pelnenor.ncheck.DevicesTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Attendance on a registered device against faces enrolled by the administrator,
 * matched by the server's own matcher in local mode; offline sync and the person on the
 * device.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class AttendanceTest extends MariaDbServerTest {

    /** A face-like picture of its own: random blocks on a grey ground, unique per seed. */
    static byte[] image(long seed) throws IOException {
        // A fixed seed fixes the sequence of 64 grey levels, so image(s) called twice draws the
        // same picture, while image(s + 1) draws another.
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Eight columns by eight rows of 32-pixel squares tile 256×256 exactly; for example, block
        // x=2, y=5 covers pixels 64–95 across and 160–191 down.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // nextInt(256) gives 0 to 255, a valid value for each RGB channel, and equal
                // channels make the block grey.
                int grey = random.nextInt(256);
                g.setColor(new Color(grey, grey, grey));
                g.fillRect(x * 32, y * 32, 32, 32);
            }
        }
        // The graphics context is released before the image is encoded, once all 64 blocks are
        // drawn.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // Sends the image as the multipart part "imagefile" with a bearer token and returns the whole
    // response, so callers can check statusCode on failures as well as successes.
    static ResponseEntity<Map> upload(ServerTestBase test, String path, String token, byte[] image) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A bare ByteArrayResource has no filename, and Spring's multipart writer leaves the
        // filename out of such a part, so it would not reach the server as an uploaded file;
        // overriding getFilename supplies one.
        form.add("imagefile", new ByteArrayResource(image) {
            @Override
            public String getFilename() {
                return "face.png";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return test.rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), Map.class);
    }

    /** An employee of the seeded customer in the given group; returns the person as the server answered. */
    static Map<String, Object> employee(ServerTestBase test, String admin, long groupId) {
        // The nanoTime suffix gives every call its own employee code, email and username, so
        // repeated calls never clash on them.
        String code = "att" + System.nanoTime();
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Ann");
        person.put("lastName", "Tendance");
        person.put("employeeCode", code);
        person.put("email", code + "@example.com");
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        body.put("username", code);
        // The person is wrapped together with a login username in one body; the saved person in
        // returnValue carries the personId that the group call needs.
        ResponseEntity<Map> added = test.send(HttpMethod.POST, "/api/admin/user", admin, body, Map.class);
        assertEquals("SUCCESS", status(added), String.valueOf(added.getBody()));
        Map<String, Object> saved = returnValue(added);
        // Group membership is a separate call keyed by the group id and the saved personId; an
        // employee outside the group would not be among the persons its devices see.
        ResponseEntity<Map> member = test.send(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/" + saved.get("personId") + "/", admin, null, Map.class);
        assertEquals("SUCCESS", status(member), String.valueOf(member.getBody()));
        return saved;
    }

    // Registers a device for the group through the DevicesTest helper and signs in with the
    // credentials it returns, handing back the device's access token.
    static String device(ServerTestBase test, String admin, long groupId) {
        Map<String, Object> registered = registerGroupDevice(test, admin, groupId, "att" + System.nanoTime());
        return test.token((String) registered.get("deviceUserName"), (String) registered.get("devicePassword"));
    }

    /** A device registered (V5) with a user or group token and a face camera; returns its access token. */
    private String cameraDevice(String admin, String tokenPath, String camera) {
        // The admin first asks tokenPath for a token bound to one person or group, and
        // DevicesTest.clientToken turns it, under the "register_client" client, into the token
        // that authorizes V5 registration.
        String registerToken = DevicesTest.clientToken(this, "register_client",
                (String) returnValue(send(HttpMethod.POST, tokenPath, admin, null, Map.class)).get("token"), "");
        Map<String, Object> device = DevicesTest.device("cam" + System.nanoTime());
        Map<String, Object> peripheral = new HashMap<>();
        peripheral.put("peripheralCode", camera);
        peripheral.put("peripheralType", "FACE");
        // The device gets exactly one FACE peripheral, whose code registerEvent and the record
        // endpoint must later name; any other code is answered with PERIPHERAL_NOT_AVAILABLE.
        device.put("peripherals", Collections.singletonList(peripheral));
        Map<String, Object> view = returnValue(send(HttpMethod.POST, "/api/device/v5", registerToken, device, Map.class));
        // The V5 view spells its key "deviceUsername", unlike "deviceUserName" in the result of
        // registerGroupDevice.
        return token((String) view.get("deviceUsername"), (String) view.get("devicePassword"));
    }

    // Builds a V5 event stamped with the current epoch milliseconds and carrying one FACE item
    // with the raw image bytes and the peripheral code; Jackson writes the byte array as a Base64
    // string.
    private ResponseEntity<Map> registerEvent(String device, String camera, byte[] face) {
        Map<String, Object> idData = new HashMap<>();
        idData.put("peripheral", Collections.singletonMap("peripheralCode", camera));
        idData.put("idDataSubType", "FACE");
        idData.put("rawData", face);
        Map<String, Object> event = new HashMap<>();
        event.put("time", System.currentTimeMillis());
        event.put("registerEventIdData", Collections.singletonList(idData));
        return send(HttpMethod.POST, "/api/device/v5/registerevent", device, event, Map.class);
    }

    // A person's own device verifies only that person, while a group camera identifies any
    // enrolled colleague, refuses a repeated check-in, and records a person the device names by
    // id.
    @Test
    void aPersonalDeviceVerifiesItsOwnerAndAGroupCameraRegistersEvents() throws IOException {
        String admin = token("admin", "admin");
        long groupId = group(this, admin, "Verify " + System.nanoTime());
        Map<String, Object> person = employee(this, admin, groupId);
        Number personId = (Number) person.get("personId");
        long seed = System.nanoTime();
        byte[] face = image(seed);
        assertEquals("SUCCESS", status(upload(this, "/api/admin/user/biometric/face/" + personId + "/", admin, face)));
        // A local timestamp with the ISO 'T' separator and no zone; the zone is given separately
        // as timezone=0.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

        // The user token path ties the new device to one person, which is why verifyreport below
        // checks only against that person's face.
        String personal = cameraDevice(admin, "/api/admin/device/user_token/" + personId + "/?new=true", "front");
        ResponseEntity<Map> verified = upload(this, "/api/device/verifyreport/face/?timezone=0&time=" + now, personal, face);
        assertEquals("SUCCESS", status(verified), String.valueOf(verified.getBody()));
        // The event's person must be the enrolled one, and its eventId is then used to attach a
        // thumbnail.
        assertEquals(personId, ((Map) ((Map) returnValue(verified).get("eventLog")).get("person")).get("personId"));
        // A transparent PNG sent as the event's picture is kept as a JPEG thumbnail.
        Number eventId = (Number) ((Map) returnValue(verified).get("eventLog")).get("eventId");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        assertEquals("SUCCESS", status(upload(this, "/api/device/event/" + eventId + "/thumbnail", personal, png.toByteArray())));
        byte[] thumbnail = get("/api/admin_audit/event/" + eventId + "/thumbnail", admin, byte[].class).getBody();
        // ImageIO.read returns null for bytes it cannot decode, so this checks that the stored
        // thumbnail is a readable image.
        assertTrue(thumbnail != null && ImageIO.read(new ByteArrayInputStream(thumbnail)) != null);
        // seed + 1 draws a different picture from the enrolled one, so even the owner's own device
        // finds no match.
        ResponseEntity<Map> impostor = upload(this, "/api/device/verifyreport/face/?timezone=0&time=" + now, personal, image(seed + 1));
        assertEquals("NO_MATCH_FOUND", status(impostor));

        // A group camera identifies a colleague and records the check-in, but not a second one at once.
        Number colleagueId = (Number) employee(this, admin, groupId).get("personId");
        // Seeds stay apart within the test: seed for the owner, seed + 1 and seed + 2 for
        // strangers, seed + 3 for the colleague and seed + 4 for the record call.
        byte[] colleagueFace = image(seed + 3);
        assertEquals("SUCCESS", status(upload(this, "/api/admin/user/biometric/face/" + colleagueId + "/", admin, colleagueFace)));
        // The group token path makes a device that serves everyone in the group, here with its
        // camera coded "gate".
        String kiosk = cameraDevice(admin, "/api/admin/device/group_token/" + groupId + "/?new=true", "gate");
        ResponseEntity<Map> registered = registerEvent(kiosk, "gate", colleagueFace);
        assertEquals("SUCCESS", status(registered), String.valueOf(registered.getBody()));
        Map<String, Object> event = (Map<String, Object>) returnValue(registered).get("eventLog");
        assertEquals(colleagueId, ((Map) event.get("person")).get("personId"));
        assertEquals("CHECKIN", event.get("eventType"));
        // The same face sent again straight after the check-in is refused with ALREADY_CHECKIN
        // instead of creating a second event.
        assertEquals("ALREADY_CHECKIN", status(registerEvent(kiosk, "gate", colleagueFace)));
        ResponseEntity<Map> unknown = registerEvent(kiosk, "gate", image(seed + 2));
        assertEquals("NO_MATCH_FOUND", status(unknown));
        // "none" is not a peripheral of this device, so the call fails on the peripheral whatever
        // face is sent.
        assertEquals("PERIPHERAL_NOT_AVAILABLE", status(registerEvent(kiosk, "none", face)));

        // A person the device has identified itself is recorded by id through its camera.
        Number thirdId = (Number) employee(this, admin, groupId).get("personId");
        // This endpoint's time uses a space between date and time, not the 'T' used by
        // verifyreport.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The picture (seed + 4) was never enrolled, yet the event is expected to succeed for
        // thirdId, so this call is keyed on the personId the device supplies, not on a face match.
        ResponseEntity<Map> recorded = upload(this, "/api/device/v5/record?peripheral_code=gate&timezone=0&personId=" + thirdId + "&time=" + time, kiosk, image(seed + 4));
        assertEquals("SUCCESS", status(recorded), String.valueOf(recorded.getBody()));
        assertEquals(thirdId, ((Map) ((Map) returnValue(recorded).get("eventLog")).get("person")).get("personId"));
    }

    /**
     * One image enrolled, then identified, and another not, through the server's own
     * matcher (NServerMatcher in local mode: nmatcher.host is empty).
     */
    @Test
    void anEnrolledFaceIsIdentifiedOnADeviceAndItsEventRecorded() throws IOException {
        // The admin enrolls one face for a fresh employee and a group device then identifies it
        // without being told who it belongs to.
        String admin = token("admin", "admin");
        long groupId = group(this, admin, "Attendance " + System.nanoTime());
        Map<String, Object> person = employee(this, admin, groupId);
        Number personId = (Number) person.get("personId");
        long seed = System.nanoTime();
        byte[] face = image(seed);

        ResponseEntity<Map> enrolled = upload(this, "/api/admin/user/biometric/face/" + personId + "/", admin, face);
        assertEquals("SUCCESS", status(enrolled), String.valueOf(enrolled.getBody()));

        // A plain group device with no camera declared, unlike the V5 cameras made by
        // cameraDevice.
        String device = device(this, admin, groupId);
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        // identifyreport searches the enrolled faces with no owner named, in contrast to
        // verifyreport on a personal device.
        ResponseEntity<Map> identified = upload(this, "/api/device/identifyreport/face/?timezone=0&time=" + now, device, face);
        assertEquals("SUCCESS", status(identified), String.valueOf(identified.getBody()));
        Map<String, Object> event = (Map<String, Object>) returnValue(identified).get("eventLog");
        assertEquals(personId.longValue(), ((Number) ((Map) event.get("person")).get("personId")).longValue());
        assertEquals("CHECKIN", event.get("eventType"));

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // from and to are both today, so the range covers just this day's events.
        ResponseEntity<Map> events = get("/api/device/v5/person/" + personId + "/event/?from=" + today + "&to=" + today, device, Map.class);
        List<Map> content = (List<Map>) ((Map) returnValue(events)).get("data");
        // The employee is new, so the single check-in just recorded is the only event.
        assertEquals(1, content.size());

        // A picture from another seed must not be identified as anyone.
        ResponseEntity<Map> stranger = upload(this, "/api/device/identifyreport/face/?timezone=0&time=" + now, device, image(seed + 1));
        assertEquals("NO_MATCH_FOUND", status(stranger));
    }

    @Test
    void aDeviceDownloadsItsPersonsAndUploadsOfflineEvents() {
        // The device downloads the persons of its group, then uploads a check-in and check-out
        // pair made while offline, referring to the person by systemId.
        String admin = token("admin", "admin");
        long groupId = group(this, admin, "Offline " + System.nanoTime());
        Map<String, Object> person = employee(this, admin, groupId);
        String device = device(this, admin, groupId);

        // An update_after far in the past asks for every person of the device's group; the group
        // is new, so exactly one is expected.
        ResponseEntity<Map> persons = get("/api/device/v5/offline/person?update_after=2000-01-01 00:00:00", device, Map.class);
        assertEquals("SUCCESS", status(persons));
        List<Map> content = (List<Map>) returnValue(persons).get("data");
        assertEquals(1, content.size());
        assertEquals(person.get("employeeCode"), content.get(0).get("employeeCode"));
        // The systemId from the download is the key the offline event log refers to, not personId.
        String systemId = (String) content.get(0).get("systemId");

        // Drops the milliseconds, then goes two hours back; for example 10_000_500 ms becomes
        // 10_000 s, minus 7200 gives 2_800 s, returned as 2_800_000 ms.
        long checkin = (System.currentTimeMillis() / 1000 - 7200) * 1000;
        Map<String, Object> pair = new HashMap<>();
        pair.put("personSystemId", systemId);
        pair.put("checkinTime", checkin);
        pair.put("checkinTimezone", 0);
        // Check-out is 3,600,000 ms, one hour, after check-in, so both times lie in the past.
        pair.put("checkoutTime", checkin + 3600_000);
        pair.put("checkoutTimezone", 0);
        ResponseEntity<Map> uploaded = send(HttpMethod.POST, "/api/device/v5/offline/eventlog", device, pair, Map.class);
        assertEquals("SUCCESS", status(uploaded), String.valueOf(uploaded.getBody()));
        assertTrue(returnValue(uploaded).get("checkinId") != null);

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The range runs from the check-in's day to today, which still holds both events when two
        // hours ago fell on the previous day.
        ResponseEntity<Map> events = get("/api/device/v5/person/" + person.get("personId") + "/event/?from=" + day.format(new Date(checkin))
                + "&to=" + day.format(new Date()), device, Map.class);
        // One uploaded pair becomes two events, the check-in and the check-out.
        assertEquals(2, ((List) returnValue(events).get("data")).size());

        // Reusing the same pair with a systemId no person has must fail with USER_NOT_AVAILABLE.
        pair.put("personSystemId", "none" + System.nanoTime());
        assertEquals("USER_NOT_AVAILABLE", status(send(HttpMethod.POST, "/api/device/v5/offline/eventlog", device, pair, Map.class)));
    }

    @Test
    void aDeviceReadsOnlyThePersonsOfItsGroup() {
        // An employee of another group, looked up by employee code from this group's device, is
        // refused.
        String admin = token("admin", "admin");
        long groupId = group(this, admin, "Person " + System.nanoTime());
        Map<String, Object> person = employee(this, admin, groupId);
        Map<String, Object> outsider = employee(this, admin, group(this, admin, "Other " + System.nanoTime()));
        String device = device(this, admin, groupId);

        ResponseEntity<Map> read = get("/api/device/v5/offline/person/empcode/" + person.get("employeeCode"), device, Map.class);
        assertEquals("SUCCESS", status(read));
        assertEquals(person.get("personId"), returnValue(read).get("personId"));
        // The outsider exists but sits in another group, and the device answers INVALID_EMPCODE
        // just as for an unknown code.
        assertEquals("INVALID_EMPCODE", status(get("/api/device/v5/offline/person/empcode/" + outsider.get("employeeCode"), device, Map.class)));
    }
}
