/*
 * Starts a complete server under application.instance=AWS on a database of its own and walks one
 * scenario across sign-in domains chosen by the Host header. Requests go through call, which sets
 * Host, the bearer token and a content type fitting the body, and value, which demands SUCCESS and
 * unwraps returnValue. Accounts made by the server get their passwords only by mail, so
 * mailedPassword reads them from the stored notifications. The scenario must run in order: a
 * system administrator seeded through the repositories makes a reseller, the reseller makes a plan
 * and a customer, and the customer's administrator works with the data and files the system
 * administrator stored.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.AdminRole;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.SysAdminRepository;
import com.pelnenor.ncheck.service.CustomDataConfigService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The AWS deployment (application.instance=AWS, the cloud host played by its stand-in in stubs/) on
 * a server and database of its own (the test database name with "_aws" appended), without the
 * licence replacement: a reseller's administrator signs in on the reseller's domain, the
 * customer configuration and the zipped data files stored by the system administrator, and files
 * in AWSFileDataService's local folder.
 */
@SpringBootTest(classes = BioattendanceApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "application.instance=AWS")
@SuppressWarnings({"rawtypes", "unchecked"})
class AwsCloudTest extends ServerTestBase {

    // The database name is the ncheck.test.database property or "ncheck_test", followed by "_aws",
    // for example "ncheck_test_aws", and the driver creates it when it is missing.
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/"
            + System.getProperty("ncheck.test.database", "ncheck_test") + "_aws?createDatabaseIfNotExist=true";

    static {
        // Runs when the class loads, before the Spring context is built, with the same URL and
        // user that the registry below receives.
        databaseProperties(URL, "root");
    }

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        // Spring calls this while building the context, so the server connects to this class's
        // database rather than the shared one.
        useDatabase(registry, URL, "root");
    }

    // The repositories seed the first system administrator and read the stored mails and the
    // customer; the service reads stored locale files back directly.
    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;

    @Autowired
    private SysAdminRepository sysAdminRepository;

    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    @Autowired
    private CustomerRepository customerRepository;

    @Autowired
    private CustomDataConfigService customDataConfigService;

    /** A request on a domain: its Host header names it. */
    private Map call(String domain, HttpMethod method, String path, String token, Object body) {
        // The rest client's base URL still reaches the local server; only the Host header decides
        // which domain, and thus which reseller, the server sees.
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.HOST, domain);
        if (token != null) {
            headers.setBearerAuth(token);
        }
        // A multipart body gets MULTIPART_FORM_DATA, any other non-null body JSON, and a null body
        // no content type at all.
        if (body instanceof MultiValueMap) {
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        } else if (body != null) {
            // A String body such as the configuration is written as-is by Spring's string
            // converter, so it arrives as that JSON text rather than as a quoted string.
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, headers), Map.class).getBody();
    }

    // Fails with the whole response as the message unless statusCode is SUCCESS, then unwraps
    // returnValue.
    private static Object value(Map response) {
        assertEquals("SUCCESS", response.get("statusCode"), String.valueOf(response));
        return response.get("returnValue");
    }

    /** Signs in on a domain with the OAuth2 password grant of the "ncheck" client. */
    private String token(String domain, String username, String password) {
        // An OAuth2 password grant to /oauth/token, sent with the "ncheck" client in Basic auth
        // and an empty secret; the Host header makes the sign-in happen on the given domain.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "password");
        form.add("username", username);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.HOST, domain);
        headers.setBasicAuth("ncheck", "");
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return (String) rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class).getBody().get("access_token");
    }

    /** The password in the newest of the stored mails. */
    private static String mailedPassword(Stream<NotificationMessage> mails) {
        // The highest notificationMessageId marks the newest mail; get() throws when the stream is
        // empty, and the regex takes everything between the strong tags up to the next '<'.
        String mail = mails.max(Comparator.comparing(NotificationMessage::getNotificationMessageId)).get().getMessage();
        Matcher matcher = Pattern.compile("Password: <strong>([^<]+)</strong>").matcher(mail);
        assertTrue(matcher.find(), mail);
        return matcher.group(1);
    }

    @Test
    void resellerCustomerConfigurationAndLocalFiles() throws Exception {
        // The first system administrator, made as test data as in SysAdminTest.
        String root = "root" + System.nanoTime() + "@example.com";
        // The user row is saved first, and the SysAdmin links the saved instance returned by the
        // repository.
        OAuth2User user = new OAuth2User();
        user.setUsername(root);
        user.setEncryptedPassword("sys-secret");
        SysAdmin admin = new SysAdmin();
        admin.setEmail(root);
        admin.setSysAdminRole(AdminRole.ADMIN);
        admin.setUser(oAuth2UserRepository.save(user));
        sysAdminRepository.save(admin);
        // Sign-in as the system administrator happens on localhost by default, through the
        // inherited token method.
        String sysAdmin = token(root, "sys-secret");

        // One nanoTime code names the reseller, its plan, its domain and both emails; lowercased,
        // for example "R123" becomes the domain label "r123".
        String code = "R" + System.nanoTime();
        String domain = code.toLowerCase() + ".example.com";
        String resellerEmail = code.toLowerCase() + "@example.com";
        // The system administrator works on localhost, and the reseller is created with its own
        // domain name.
        value(call("localhost", HttpMethod.POST, "/api/sys_admin/reseller?reseller_code=" + code + "&domain_name=" + domain
                + "&email=" + resellerEmail + "&name=Reseller", sysAdmin, null));
        // The reseller's password is taken from the newest mail titled "New account created".
        String reseller = token(domain, resellerEmail, mailedPassword(notificationMessageRepository.findAll().stream()
                .filter(mail -> "New account created".equals(mail.getTitle()))));

        // The reseller's administrator makes a plan and a customer on it, and lists both.
        value(call(domain, HttpMethod.POST, "/api/reseller/plan", reseller, Map.of("code", code, "name", "Plan", "rate", 5.0, "userLimit", 10)));
        // The "c" prefix keeps the customer's email apart from the reseller's.
        String customerEmail = "c" + resellerEmail;
        Map customer = (Map) value(call(domain, HttpMethod.POST, "/api/reseller/customer/create?plancode=" + code, reseller,
                Map.of("name", "Cloud Customer", "company", "Cloud Company", "email", customerEmail)));
        Number customerId = (Number) customer.get("customerId");
        // The reseller is new, so its customer list must hold exactly the one customer it just
        // made.
        assertEquals(List.of(customerId), ((List<Map>) value(call(domain, HttpMethod.GET, "/api/reseller/customer", reseller, null)))
                .stream().map(c -> c.get("customerId")).collect(Collectors.toList()));
        // The plan was created with the reseller's code, so the first plan listed carries that
        // code.
        assertEquals(code, ((Map) ((List) value(call(domain, HttpMethod.GET, "/api/reseller/plan", reseller, null))).get(0)).get("code"));

        // The system administrator stores the customer's person custom-data configuration; the
        // customer reads it back and may then save custom data of a person.
        String config = "{\"fields\":[{\"name\":\"size\"}]}";
        value(call("localhost", HttpMethod.POST, "/api/sys_admin/customer/" + customerId + "/customconfig/PERSON_CUSTOM_DATA/", sysAdmin, config));
        // The customer administrator's password is taken from the RESELLER_NEW_CUSTOMER mails tied
        // to this customer's id.
        String customerAdmin = token(domain, customerEmail, mailedPassword(notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(
                NotificationMessage.NotificationType.RESELLER_NEW_CUSTOMER, customerId.longValue()).stream()));
        // The configuration comes back as the same JSON text under configJson.
        assertEquals(config, ((Map) value(call(domain, HttpMethod.GET, "/api/admin_audit/customconfig/PERSON_CUSTOM_DATA/", customerAdmin, null))).get("configJson"));
        Number personId = (Number) ((Map) value(call(domain, HttpMethod.POST, "/api/admin/user", customerAdmin,
                Map.of("person", Map.of("firstName", "Ann", "lastName", "Cloud", "employeeCode", code, "personType", "EMPLOYEE"))))).get("personId");
        // The custom data is sent as raw JSON text, and once stored it is read back as the parsed
        // map {"size": "M"} under dataJson.
        value(call(domain, HttpMethod.POST, "/api/admin/user/custom/" + personId + "/", customerAdmin, "{\"size\":\"M\"}"));
        Map person = (Map) value(call(domain, HttpMethod.GET, "/api/admin/user/" + personId + "/", customerAdmin, null));
        assertEquals(Map.of("size", "M"), ((Map) person.get("customData")).get("dataJson"));

        // A zip of customer data files: the locale/ and image/ entries are stored, an entry in a
        // folder that is not customizable is skipped.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Each entry holds its own name as content, so bytes read back show which entry they came
        // from.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : List.of("locale/de.json", "image/logo.png", "configurations/x.json")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        MultiValueMap<String, Object> files = new LinkedMultiValueMap<>();
        files.add("file", SysAdminTest.file(zip.toByteArray(), "data.zip"));
        value(call("localhost", HttpMethod.POST, "/api/sys_admin/customer/" + customerId + "/customdatafiles", sysAdmin, files));
        // The locale is read back through the service by its bare filename, and its bytes must
        // equal the "locale/de.json" entry.
        assertArrayEquals("locale/de.json".getBytes(StandardCharsets.UTF_8),
                customDataConfigService.getLocale(customerRepository.findById(customerId.longValue()).get(), "de.json"));
        // Paths are relative to the working directory: NCheckImages, then the customer id, then
        // the entry's own folders.
        assertTrue(Files.exists(Paths.get("NCheckImages", customerId.toString(), "image", "logo.png")));
        // The configurations entry is skipped, so no folder of that name is made for the customer.
        assertFalse(Files.exists(Paths.get("NCheckImages", customerId.toString(), "configurations")));

        // A thumbnail is kept in the local folder (no AWS keys) and read back.
        byte[] image = PersonsApiTest.jpeg((int) (System.nanoTime() % 200));
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("imagefile", SysAdminTest.file(image, "thumb.jpg"));
        value(call(domain, HttpMethod.POST, "/api/admin/user/thumbnail/" + personId + "/", customerAdmin, form));
        // The thumbnail is kept byte for byte under person/profile_image, named by the person id.
        assertArrayEquals(image, Files.readAllBytes(Paths.get("NCheckImages", customerId.toString(), "person", "profile_image", personId.toString())));
        // The GET is built by hand because call always reads a Map, and this answer is raw image
        // bytes.
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.HOST, domain);
        headers.setBearerAuth(customerAdmin);
        assertArrayEquals(image, rest.exchange("/api/admin/user/thumbnail/" + personId + "/", HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody());
    }
}
