/*
 * Runs the server against an embedded Kafka broker and a KafkaMatchingWorker on its own thread, so
 * face enrollment and identification go out over the request topics and come back on the response
 * topic instead of being matched in process. The static block and the DynamicPropertySource both
 * point the server at a MySQL database named by the ncheck.test.database system property, or
 * ncheck_test, with "_kafka" appended. The single test first waits for the listener containers to
 * get their partitions. It then checks that a cache-topic message moves the group's event log
 * time. Last, it drives enrollment, identification, duplicate detection and deletion over HTTP,
 * and each of these steps depends on the faces stored by the step before.
 */
package com.pelnenor.ncheck;

import static com.pelnenor.ncheck.AttendanceTest.device;
import static com.pelnenor.ncheck.AttendanceTest.employee;
import static com.pelnenor.ncheck.AttendanceTest.image;
import static com.pelnenor.ncheck.AttendanceTest.upload;
import static com.pelnenor.ncheck.DevicesTest.group;
import static com.pelnenor.ncheck.DevicesTest.returnValue;
import static com.pelnenor.ncheck.DevicesTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.pelnenor.matchingserver.KafkaMatchingWorker;
import com.pelnenor.ncheck.service.biometric.util.kafka.config.KafkaConfig;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.CacheObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.ContainerTestUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Matching through Kafka (kafka.enable=true): a Kafka broker on 127.0.0.1 and the matching worker's
 * stand-in answer the server's requests. This server and its database (the test database name with
 * "_kafka" appended) are its own.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@EmbeddedKafka(partitions = 1, brokerProperties = "listeners=PLAINTEXT://127.0.0.1:0", topics = {KafkaConfig.REQUEST_TOPIC_ENROLL,
        KafkaConfig.REQUEST_TOPIC_MATCHING, KafkaConfig.REQUEST_TOPIC_SYSTEM, KafkaConfig.RESPONSE_TOPIC, KafkaConfig.CACHE_TOPIC})
@SpringBootTest(classes = {BioattendanceApplication.class, ServerTestBase.Licensed.class, KafkaMatcherTest.Worker.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.main.allow-bean-definition-overriding=true", "kafka.enable=true",
                "kafka.bootstrap-servers=${spring.embedded.kafka.brokers}"})
class KafkaMatcherTest extends ServerTestBase {

    // The database is created on first connect because of createDatabaseIfNotExist, so a fresh
    // machine needs only a running server and the root user.
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/"
            + System.getProperty("ncheck.test.database", "ncheck_test") + "_kafka?createDatabaseIfNotExist=true";

    static {
        // Runs once at class load, before this class's Spring context is built, with the same URL
        // and user that the property source below registers.
        databaseProperties(URL, "root");
    }

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        // Supplies the datasource settings when the context starts, using the same URL and user as
        // the static block so both name one database.
        useDatabase(registry, URL, "root");
    }

    /** Not annotated, so that no component scan (the SQLite tests' first start) picks it up. */
    static class Worker {
        /**
         * The destroy method closes the worker when the test context shuts down; the broker list
         * is the embedded broker's own address property.
         */
        @Bean(destroyMethod = "close")
        KafkaMatchingWorker kafkaMatchingWorker(@Value("${spring.embedded.kafka.brokers}") String brokers) {
            KafkaMatchingWorker worker = new KafkaMatchingWorker(brokers);
            // The worker is a Runnable started on a named thread before the bean is returned, so
            // it is already running when the server sends its first request.
            new Thread(worker, "matching-worker").start();
            return worker;
        }
    }

    @Autowired
    private KafkaListenerEndpointRegistry listeners;

    // The qualifier picks the kafkaTemplateCloud template among the KafkaTemplate beans; it
    // carries CacheObject values like those another server instance puts on the cache topic.
    @Qualifier("kafkaTemplateCloud")
    @Autowired
    private KafkaTemplate<String, CacheObject> cacheTemplate;

    /** The event log update time the device's ping reports for its group. */
    private Object eventlogsUpdate(String device) {
        // Pings as the device and takes the deviceUpdates list from the return value; each entry
        // pairs a deviceUpdateKey with its lastUpdate.
        List<Map> updates = (List<Map>) returnValue(get("/api/device/v5/ping", device, Map.class)).get("deviceUpdates");
        // findFirst().get() throws if the ping lists no EVENTLOGS entry, which fails the test
        // instead of returning null.
        return updates.stream().filter(update -> "EVENTLOGS".equals(update.get("deviceUpdateKey"))).findFirst().get().get("lastUpdate");
    }

    @Test
    void facesAreMatchedByTheWorkerAndCacheMessagesRefreshTheCache() throws Exception {
        // Waits until each listener container holds one partition, which matches the single
        // partition per topic, so the server's consumers are assigned before any message is sent.
        listeners.getListenerContainers().forEach(container -> ContainerTestUtils.waitForAssignment(container, 1));
        String admin = token("admin", "admin");
        // The nanoTime suffix keeps the group name unique across runs on the same database.
        long groupId = group(this, admin, "Kafka " + System.nanoTime());
        String device = device(this, admin, groupId);

        // A message of another instance on cache-topic refreshes the group's event log time here.
        Object before = eventlogsUpdate(device);
        // The message is built by hand as another instance would send it: a fresh id, METHOD3, and
        // the customer and group that the device belongs to.
        CacheObject refresh = new CacheObject();
        refresh.setId("test" + System.nanoTime());
        refresh.setMethodName(CacheObject.MethodName.METHOD3);
        // The customer id is read from /api/admin/ so the message names the same customer as the
        // admin's new group.
        refresh.setCustomerId(((Number) returnValue(get("/api/admin/", admin, Map.class)).get("customerId")).longValue());
        refresh.setGroupId(groupId);
        // The get() waits for the broker's acknowledgement, so the polling below starts only once
        // the message is on the topic.
        cacheTemplate.send(KafkaConfig.CACHE_TOPIC, refresh.getId(), refresh).get();
        // Polls at most 50 times at 100 ms, about five seconds, and stops as soon as the ping
        // reports a different time; the assertion after the loop fails if it never changes.
        for (int i = 0; i < 50 && before.equals(eventlogsUpdate(device)); i++) {
            Thread.sleep(100);
        }
        assertNotEquals(before, eventlogsUpdate(device));

        Number personId = (Number) employee(this, admin, groupId).get("personId");
        // The seed is kept because seed + 1 gives a second, different image that must not match
        // the enrolled one.
        long seed = System.nanoTime();
        byte[] face = image(seed);
        ResponseEntity<Map> enrolled = upload(this, "/api/admin/user/biometric/face/" + personId + "/", admin, face);
        // The enrollment goes through the worker; the response body is the assertion message, so a
        // failure shows the server's answer.
        assertEquals("OK", returnValue(enrolled).get("enrollmentStatus"), String.valueOf(enrolled.getBody()));

        // The time is formatted without a zone and the query sends timezone=0 next to it.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        ResponseEntity<Map> identified = upload(this, "/api/device/identifyreport/face/?timezone=0&time=" + now, device, face);
        // The same bytes sent from the device must identify the enrolled person and yield a
        // CHECKIN event.
        assertEquals("SUCCESS", status(identified), String.valueOf(identified.getBody()));
        Map<String, Object> event = (Map<String, Object>) returnValue(identified).get("eventLog");
        assertEquals(personId.longValue(), ((Number) ((Map) event.get("person")).get("personId")).longValue());
        assertEquals("CHECKIN", event.get("eventType"));
        // The image from the next seed is not enrolled, so it must come back as NO_MATCH_FOUND.
        assertEquals("NO_MATCH_FOUND", status(upload(this, "/api/device/identifyreport/face/?timezone=0&time=" + now, device, image(seed + 1))));

        // A second employee in the same group, who receives the first person's face below.
        Number otherId = (Number) employee(this, admin, groupId).get("personId");
        ResponseEntity<Map> duplicate = upload(this, "/api/admin/user/biometric/face/" + otherId + "/", admin, face);
        // The worker already holds these face bytes for the first person, so enrolling them for
        // another person is refused as DUPLICATE_FOUND.
        assertEquals("DUPLICATE_FOUND", returnValue(duplicate).get("enrollmentStatus"), String.valueOf(duplicate.getBody()));

        // Lists the first person's faces through the admin_audit path; the dataId of the first
        // entry is the key that the delete endpoint takes.
        List<Map> faces = (List<Map>) get("/api/admin_audit/user/biometric/face/" + personId, admin, Map.class).getBody().get("returnValue");
        assertEquals("SUCCESS", status(send(HttpMethod.DELETE, "/api/admin/user/biometric/" + faces.get(0).get("dataId"), admin, null, Map.class)));
        // After the delete, the same face no longer matches, which shows the removal reached the
        // matcher and not only the database.
        assertEquals("NO_MATCH_FOUND", status(upload(this, "/api/device/identifyreport/face/?timezone=0&time=" + now, device, face)));
    }
}
