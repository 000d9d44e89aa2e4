package com.pelnenor.ncheck;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.pelnenor.ncheck.component.LicensingService;
import com.pelnenor.ncheck.component.OnPremiseApplicationStatusListener.ApplicationStatus;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Starts the whole server behind the licence check: the LicensingService bean is replaced, in test
 * code only, by a mock that reports the licences as obtained. Subclasses choose the database and
 * name {@link Licensed} among their @SpringBootTest classes, with the property that lets its
 * bean replace the component.
 */
public abstract class ServerTestBase {

    @TestConfiguration
    public static class Licensed {

        @Bean(name = "licensingService")
        public LicensingService licensingService() {
            LicensingService licensing = mock(LicensingService.class);
            when(licensing.getStatus()).thenReturn(ApplicationStatus.SUCCESS);
            when(licensing.isObtained()).thenReturn(true);
            when(licensing.getUserLimit()).thenReturn(1000);
            when(licensing.getAppointmentLimit()).thenReturn(20);
            return licensing;
        }
    }

    @Autowired
    protected TestRestTemplate rest;

    /**
     * The system properties the README start command passes. A subclass sets them when it is
     * loaded, before Spring starts, as main has them before Spring starts: the database log
     * appender reads them once.
     */
    protected static void databaseProperties(String url, String username) {
        System.setProperty("spring.datasource.url", url);
        System.setProperty("spring.datasource.username", username);
        System.setProperty("spring.datasource.password", "");
    }

    /**
     * Sets the database system properties as the README start command does and hands Spring the
     * settings that BioattendanceApplication.main derives from them, which it returns.
     */
    protected static Properties useDatabase(DynamicPropertyRegistry registry, String url, String username) throws Exception {
        databaseProperties(url, username);
        Method getProperties = BioattendanceApplication.class.getDeclaredMethod("getProperties");
        getProperties.setAccessible(true);
        Properties properties = (Properties) getProperties.invoke(null);
        properties.forEach((key, value) -> registry.add((String) key, () -> value));
        registry.add("spring.datasource.url", () -> System.getProperty("spring.datasource.url"));
        registry.add("spring.datasource.username", () -> username);
        return properties;
    }

    /** Signs in with the OAuth2 password grant of the "ncheck" client and returns the access token. */
    @SuppressWarnings("unchecked")
    protected String token(String username, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "password");
        form.add("username", username);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("ncheck", "");
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        ResponseEntity<Map> response = rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class);
        return (String) response.getBody().get("access_token");
    }

    protected <T> ResponseEntity<T> get(String path, String token, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), type);
    }

    protected <T> ResponseEntity<T> send(HttpMethod method, String path, String token, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }
}
