/*
 * Tests QuickBooks employee import and time-activity export against a local HTTP server that
 * answers QuickBooks' v3 API for one company id. QuickbookServiceBean's BASE_URL is pointed at
 * that server by reflection, and a sign-in for the admin user is built with a "realmid" claim and
 * a stored access token. The test then calls the controllers directly with that sign-in. Data
 * moves from the server's employee query, through getQuickbookPersons and a JSON round trip, into
 * getQuickbookEmployees, which creates the person. A device then uploads a check-in pair, and an
 * export job posts it back to the server as a time activity. BASE_URL and the security context are
 * restored in a finally block, because both outlive the test otherwise.
 */
package com.pelnenor.ncheck;

import static com.pelnenor.ncheck.DevicesTest.group;
import static com.pelnenor.ncheck.DevicesTest.registerGroupDevice;
import static com.pelnenor.ncheck.DevicesTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.oauth2.AuthenticationProvider;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookEmployeeSyncStatus;
import com.pelnenor.ncheck.bo.view.quickbook.QuickbookSyncEmployee;
import com.pelnenor.ncheck.controller.AdminAuditorController;
import com.pelnenor.ncheck.controller.AdminController;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.QuickbookService;
import com.pelnenor.ncheck.service.bean.QuickbookServiceBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * QuickBooks for an administrator signed in with QuickBooks: the sign-in leaves the
 * company ("realmid" claim) in the user details and the access token in the
 * OAuth2AuthorizedClientService, as the OAuth2 login does. Employees are read from a QuickBooks
 * stand-in on loopback and imported as persons; check-in/checkout pairs are sent as time
 * activities. The admin endpoints are called on the controllers with that sign-in.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class QuickbooksTest extends MariaDbServerTest {

    // Used both as the access token saved by quickbooksSignIn and as the only bearer value the
    // local server accepts; any other value gets a 401.
    private static final String TOKEN = "qb-access-token";

    // The controllers are called as plain beans with an explicit authentication, not through HTTP.
    // Only the device upload and group setup go over HTTP.
    @Autowired
    private AdminAuditorController adminAuditorController;
    @Autowired
    private AdminController adminController;
    @Autowired
    private QuickbookService quickbookService;
    // Holds the saved access token under the registration id and principal name, where the
    // QuickBooks calls are expected to look it up.
    @Autowired
    private OAuth2AuthorizedClientService authorizedClientService;
    @Autowired
    private ClientRegistrationRepository clientRegistrationRepository;
    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;
    @Autowired
    private PersonRepository personRepository;
    @Autowired
    private CustomerService customerService;
    // The context's own mapper, so that the round trip in the test serializes employees the way
    // the application does.
    @Autowired
    private ObjectMapper objectMapper;

    /** QuickBooks' API for one company: employee queries and time-activity creation. */
    private static class QuickbooksStandIn implements AutoCloseable {
        /**
         * The server handles requests on its own thread while the test thread reads these lists.
         * That is why the lists are synchronized and fault is volatile.
         */
        final HttpServer server;
        final String realm;
        final List<JsonNode> timeActivities = Collections.synchronizedList(new ArrayList<>());
        final List<String> queries = Collections.synchronizedList(new ArrayList<>());
        volatile String fault;

        QuickbooksStandIn(String realm, String employeeJson) throws IOException {
            this.realm = realm;
            // Binds to loopback on port 0, so the system picks a free port, which url() reads
            // back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // Only paths under this company's realm get a handler, so a request built with another
            // realm id gets the server's built-in 404.
            server.createContext("/v3/company/" + realm + "/", exchange -> {
                // The body is read before any branching, so every request is fully consumed,
                // including the ones refused with 401.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = exchange.getRequestURI().getPath();
                if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "{}");
                } else if (path.endsWith("/query")) {
                    queries.add(body);
                    // A query starting with "SELECT COUNT(*)" gets a total of 1, and every other
                    // query gets a page holding the one employee. All query texts are recorded so
                    // the test can check the paging clause.
                    answer(exchange, 200, body.startsWith("SELECT COUNT(*)") ? "{\"QueryResponse\":{\"totalCount\":1}}"
                            : "{\"QueryResponse\":{\"Employee\":[" + employeeJson + "],\"startPosition\":1,\"maxResults\":1}}");
                } else if (path.endsWith("/timeactivity") && fault != null) {
                    answer(exchange, 400, "{\"Fault\":{\"Error\":[{\"Message\":\"" + fault + "\"}],\"type\":\"ValidationFault\"}}");
                } else if (path.endsWith("/timeactivity")) {
                    JsonNode activity = new ObjectMapper().readTree(body);
                    timeActivities.add(activity);
                    // Ids count from 101: the first stored activity gets "101" and the second
                    // "102".
                    answer(exchange, 200, "{\"TimeActivity\":{\"Id\":\"" + (100 + timeActivities.size())
                            + "\",\"SyncToken\":\"0\"}}");
                } else {
                    answer(exchange, 404, "{}");
                }
            });
            server.start();
        }

        String url() {
            // Uses the port picked at bind time; the result becomes the service's BASE_URL.
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        private static void answer(HttpExchange exchange, int status, String json) throws IOException {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact length is sent up front, so the response is not chunked. close() then ends
            // the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** The administrator as the QuickBooks sign-in leaves them, with the access token stored. */
    private OAuth2AuthenticationToken quickbooksSignIn(String realm) {
        // Loads the stored admin user; the sign-in below wraps it.
        OAuth2User user = oAuth2UserRepository.findByUsernameIgnoreCase("admin", null);
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", "qb-admin");
        // The realm must equal the local server's realm, or every call falls outside its handler
        // path.
        claims.put("realmid", realm);
        NCheckCloudUserDetails details = new NCheckCloudUserDetails(user, claims, null, null, AuthenticationProvider.QUICKBOOK);
        // The registration id "quickbook" must match the client registration looked up below, and
        // the token is saved under auth.getName() for the same principal.
        OAuth2AuthenticationToken auth = new OAuth2AuthenticationToken(details, details.getAuthorities(), "quickbook");
        Instant now = Instant.now();
        authorizedClientService.saveAuthorizedClient(new OAuth2AuthorizedClient(
                clientRegistrationRepository.findByRegistrationId("quickbook"), auth.getName(),
                new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, TOKEN, now, now.plusSeconds(3600))), auth);
        return auth;
    }

    /** A check-in and checkout an hour later, hours before now, uploaded by the device. */
    private void checkInAndOut(String device, Person person, int hoursAgo) {
        // Drops the milliseconds, then goes back whole hours. For example, now = 10,000,500 ms and
        // hoursAgo = 2 give (10,000 − 7,200) × 1000 = 2,800,000 ms.
        long checkin = (System.currentTimeMillis() / 1000 - hoursAgo * 3600L) * 1000;
        Map<String, Object> pair = new HashMap<>();
        pair.put("personSystemId", person.getSystemId());
        pair.put("checkinTime", checkin);
        pair.put("checkinTimezone", 0);
        // The checkout is exactly one hour after the check-in. Both time zones are 0, which the
        // test later sees as a StartTime ending in "+00:00".
        pair.put("checkoutTime", checkin + 3600_000);
        pair.put("checkoutTimezone", 0);
        // Sent with the device's token, not the admin's; on failure the response body becomes the
        // assertion message.
        ResponseEntity<Map> uploaded = send(HttpMethod.POST, "/api/device/v5/offline/eventlog", device, pair, Map.class);
        assertEquals("SUCCESS", status(uploaded), String.valueOf(uploaded.getBody()));
    }

    /** Starts the export and waits for its job to end. */
    private CustomerJob export(Customer customer, OAuth2AuthenticationToken auth) throws InterruptedException {
        // The call returns the id of a background job rather than waiting for the export.
        String jobId = adminController.syncEventlogsToQuickbook(null, null, auth).getReturnValue();
        assertNotNull(jobId);
        CustomerJob job = customerService.getCustomerJob(customer, jobId);
        // Polls every 100 ms for at most 100 rounds, about ten seconds. If the job is still
        // running after that, it is returned as it is and the caller's status assertion fails.
        for (int i = 0; i < 100 && job.getStatus() != CustomerJob.CustomerJobStatus.COMPLETED
                && job.getStatus() != CustomerJob.CustomerJobStatus.FAILED; i++) {
            Thread.sleep(100);
            job = customerService.getCustomerJob(customer, jobId);
        }
        return job;
    }

    @Test
    void employeesAreImportedAndCheckInsExportedAsTimeActivities() throws Exception {
        String code = "qb" + System.nanoTime();
        // A fresh realm per run gives the local server a unique handler path.
        String realm = "realm" + System.nanoTime();
        // The same code goes into Id and EmployeeNumber. The import is looked up by employee code
        // below, and exported activities are matched on EmployeeRef.
        String employee = "{\"Id\":\"" + code + "\",\"SyncToken\":\"0\",\"EmployeeNumber\":\"" + code + "\",\"GivenName\":\"Quinn\","
                + "\"FamilyName\":\"Books\",\"Active\":true,\"PrimaryEmailAddr\":{\"Address\":\"" + code + "@example.com\"},"
                + "\"PrimaryPhone\":{\"FreeFormNumber\":\"555-0100\"},"
                + "\"MetaData\":{\"CreateTime\":\"2024-01-02T03:04:05-08:00\",\"LastUpdatedTime\":\"2024-01-02T03:04:05-08:00\"}}";
        // The autowired service may be a proxy, so the field is set on the unwrapped bean. The old
        // value is kept so the finally block can put it back.
        QuickbookServiceBean target = AopTestUtils.getTargetObject(quickbookService);
        Object baseUrl = ReflectionTestUtils.getField(target, "BASE_URL");
        try (QuickbooksStandIn quickbooks = new QuickbooksStandIn(realm, employee)) {
            ReflectionTestUtils.setField(target, "BASE_URL", quickbooks.url());
            OAuth2AuthenticationToken auth = quickbooksSignIn(realm);
            // Also installs the sign-in as the thread's current authentication. The finally block
            // clears it so it cannot carry over to other tests on this thread.
            SecurityContextHolder.getContext().setAuthentication(auth);

            // The page of QuickBooks employees goes to the page and back as JSON, then is imported.
            PageData<QuickbookSyncEmployee> page = adminAuditorController.getQuickbookPersons(50, 1, null, null,
                    false, false, false, auth).getReturnValue();
            // The recorded queries serve as the failure message, to show what the service actually
            // asked for.
            assertEquals(1, page.getData().size(), quickbooks.queries.toString());
            assertEquals(1, page.getTotalPages());
            // Index 1 is used because the count query is expected to come first and the page query
            // second, asking for 50 rows from position 1.
            assertTrue(quickbooks.queries.get(1).contains("STARTPOSITION 1 MAXRESULTS 50"), quickbooks.queries.toString());
            // Serializing the page rows and reading them back as a new list feeds the import a
            // deserialized copy rather than the objects the page returned.
            List<QuickbookSyncEmployee> chosen = objectMapper.readValue(objectMapper.writeValueAsString(page.getData()),
                    new TypeReference<List<QuickbookSyncEmployee>>() { });
            QuickbookEmployeeSyncStatus imported = adminController.getQuickbookEmployees(chosen, auth).getReturnValue();
            assertEquals(QuickbookEmployeeSyncStatus.SyncStatus.SUCCESS, imported.getSyncStatus());
            // The customer is taken from the imported person and is needed later to look up export
            // jobs.
            Customer customer = imported.getSyncedPerson().get(0).getCustomer();
            Person person = personRepository.findByEmployeeCodeAndCustomerAndDeleted(code, customer, false);
            assertEquals("Quinn", person.getFirstName());
            assertEquals("Books", person.getLastName());
            assertEquals(code + "@example.com", person.getEmail());
            assertEquals("555-0100", person.getPrimaryTelephone());
            assertNotNull(adminAuditorController.getQBLastUpdatedTime(auth).getReturnValue());

            // A check-in/checkout pair recorded by a device of the person's group becomes one time activity.
            String admin = token("admin", "admin");
            // Puts the person in a new group and registers a device in that group, so the device
            // may upload that person's check-ins.
            long groupId = group(this, admin, "Books " + System.nanoTime());
            assertEquals("SUCCESS", status(send(HttpMethod.POST, "/api/admin/usergroup/" + groupId + "/" + person.getPersonId() + "/", admin, null, Map.class)));
            Map<String, Object> registered = registerGroupDevice(this, admin, groupId, "qb" + System.nanoTime());
            String device = token((String) registered.get("deviceUserName"), (String) registered.get("devicePassword"));
            // This pair lies two hours back, so it is already in the past when the export runs.
            checkInAndOut(device, person, 2);
            CustomerJob job = export(customer, auth);
            assertEquals(CustomerJob.CustomerJobStatus.COMPLETED, job.getStatus(), job.getRemark());
            List<JsonNode> sent = new ArrayList<>();
            // Only activities for this employee's EmployeeRef are counted.
            quickbooks.timeActivities.stream().filter(a -> code.equals(a.path("EmployeeRef").path("value").asText())).forEach(sent::add);
            assertEquals(1, sent.size(), quickbooks.timeActivities.toString());
            assertEquals("Employee", sent.get(0).path("NameOf").asText());
            assertTrue(sent.get(0).path("StartTime").asText().endsWith("+00:00"), sent.get(0).toString());
            // A successful export also records a last-sync time, which must now be present.
            assertNotNull(adminAuditorController.getQBLastSyncTime(auth).getReturnValue());

            // QuickBooks' refusal ends the next export as failed, with its message. The export resumes
            // after the last exported change, kept to the second, so the next change is made later.
            Thread.sleep(2000);
            // A second pair, five hours back, gives the next export a change to send.
            checkInAndOut(device, person, 5);
            // Set only now, so the first export succeeded and only this second one meets the
            // refusal.
            quickbooks.fault = "Business Validation Error";
            job = export(customer, auth);
            assertEquals(CustomerJob.CustomerJobStatus.FAILED, job.getStatus());
            assertTrue(job.getRemark().contains("Business Validation Error"), job.getRemark());
        } finally {
            // Runs even when an assertion fails, so neither the authentication nor the local
            // server's URL stays behind for other tests.
            SecurityContextHolder.clearContext();
            ReflectionTestUtils.setField(target, "BASE_URL", baseUrl);
        }
    }
}
