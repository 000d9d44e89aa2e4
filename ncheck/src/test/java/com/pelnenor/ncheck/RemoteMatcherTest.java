/*
 * Checks that, with a remote matching host configured, a face enrolled through the admin API is
 * stored on the matching cluster and used there for device identification. The single test creates
 * a group and a person through admin calls and uploads a face for that person. It then proves the
 * template exists remotely by identifying the same image through a separate NBiometricClient that
 * runs no local operations. Last, it registers a device in the group and checks that the device's
 * identify report names the person for that image, and reports no match for an image built from a
 * different seed.
 */
package com.pelnenor.ncheck;

import static com.pelnenor.ncheck.DevicesTest.group;
import static com.pelnenor.ncheck.DevicesTest.registerGroupDevice;
import static com.pelnenor.ncheck.DevicesTest.returnValue;
import static com.pelnenor.ncheck.DevicesTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFace;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.biometrics.client.NClusterBiometricConnection;
import com.pelnenor.io.NBuffer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The remote matching server mode: with nmatcher.host set the server enrols and identifies
 * through the matching cluster at that host, not in a local engine. This configuration boots a
 * server of its own.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@TestPropertySource(properties = "nmatcher.host=127.0.0.1")
class RemoteMatcherTest extends MariaDbServerTest {

    // Port on which the matching cluster accepts client connections; the second client in the test
    // connects to it.
    @Value("${nmatcher.clientport}")
    private int clientPort;

    // Posts one image as a multipart form under the part name imagefile, with the given bearer
    // token, and returns the body as a raw Map.
    private ResponseEntity<Map> upload(String path, String token, byte[] image) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A plain ByteArrayResource has no filename, so the override gives the part one and lets
        // it be sent as an uploaded file.
        form.add("imagefile", new ByteArrayResource(image) {
            @Override
            public String getFilename() {
                return "face.png";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), Map.class);
    }

    @Test
    void facesAreEnrolledAndIdentifiedOnTheMatchingServer() throws Exception {
        String admin = token("admin", "admin");
        // The nanoTime suffixes keep the group name, employee code, username and email unique
        // between runs that share a database.
        long groupId = group(this, admin, "Remote " + System.nanoTime());
        String code = "rm" + System.nanoTime();
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Remy");
        person.put("lastName", "Matcher");
        person.put("employeeCode", code);
        person.put("email", code + "@example.com");
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        body.put("username", code);
        Number personId = (Number) returnValue(send(HttpMethod.POST, "/api/admin/user", admin, body, Map.class)).get("personId");
        // The person must join the group so that a device registered to that group can later
        // identify them.
        assertEquals("SUCCESS", status(send(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/" + personId + "/", admin, null, Map.class)));
        long seed = System.nanoTime();
        // The seed is kept so that an image from seed + 1 can serve as a face that was never
        // enrolled.
        byte[] face = AttendanceTest.image(seed);

        ResponseEntity<Map> enrolled = upload("/api/admin/user/biometric/face/" + personId + "/", admin, face);
        assertEquals("SUCCESS", status(enrolled), String.valueOf(enrolled.getBody()));

        // Another client of the same matching server finds the template there.
        NBiometricClient other = new NBiometricClient();
        // This client's only source of matches is the cluster at the same host and client port
        // that the server uses.
        NClusterBiometricConnection connection = new NClusterBiometricConnection();
        connection.setHost("127.0.0.1");
        connection.setPort(clientPort);
        other.getRemoteConnections().add(connection);
        other.initialize();
        // With no local operations, identify has to go through the remote connection, and nothing
        // was enrolled in this client, so any match comes from the server's enrolment.
        other.setLocalOperations(EnumSet.noneOf(NBiometricOperation.class));
        // Try-with-resources closes the face and the subject when the check is done.
        try (NFace probe = new NFace(); NSubject subject = new NSubject()) {
            probe.setSampleBuffer(new NBuffer(face));
            subject.getFaces().add(probe);
            assertEquals(NBiometricStatus.OK, other.identify(subject));
            // A non-empty result list shows that the template enrolled through the server is held
            // on the cluster.
            assertTrue(subject.getMatchingResults().size() > 0);
        }

        // The generated device credentials are used to sign in, which gives the device token for
        // the identify calls.
        Map<String, Object> registered = registerGroupDevice(this, admin, groupId, "rm" + System.nanoTime());
        String device = token((String) registered.get("deviceUserName"), (String) registered.get("devicePassword"));
        // The time is sent as local wall time with no zone, and timezone=0 is passed with it.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        ResponseEntity<Map> identified = upload("/api/device/identifyreport/face/?timezone=0&time=" + now, device, face);
        assertEquals("SUCCESS", status(identified), String.valueOf(identified.getBody()));
        // Unwraps returnValue, then eventLog, then person, then personId; the identified person
        // must be the one enrolled above.
        assertEquals(personId.longValue(), ((Number) ((Map) ((Map) returnValue(identified).get("eventLog")).get("person")).get("personId")).longValue());
        // The same device and time, with an image from a different seed, must produce
        // NO_MATCH_FOUND.
        assertEquals("NO_MATCH_FOUND", status(upload("/api/device/identifyreport/face/?timezone=0&time=" + now, device, AttendanceTest.image(seed + 1))));
    }
}
