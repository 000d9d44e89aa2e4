package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Calls on the customer administrator's /api/admin endpoints shared by the shift, leave, report and
 * import tests: the answer's status and value, and the persons and shifts the tests start from.
 */
abstract class AdminApiTest extends MariaDbServerTest {

    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    /** Sends a request and returns the NCheckResponse body. */
    @SuppressWarnings("unchecked")
    Map<String, Object> call(HttpMethod method, String path, Object body) {
        return send(method, path, token("admin", "admin"), body, Map.class).getBody();
    }

    /** Sends a request that must succeed and returns its returnValue. */
    @SuppressWarnings("unchecked")
    <T> T ok(HttpMethod method, String path, Object body) {
        Map<String, Object> response = call(method, path, body);
        assertEquals("SUCCESS", response.get("statusCode"), path + " -> " + response);
        return (T) response.get("returnValue");
    }

    static String status(Map<String, Object> response) {
        return (String) response.get("statusCode");
    }

    static long id(Object map, String key) {
        return ((Number) ((Map<?, ?>) map).get(key)).longValue();
    }

    /** The administrator token of a newly signed-up and verified customer. */
    @SuppressWarnings("rawtypes")
    String otherCustomerAdmin() {
        String email = "other" + System.nanoTime() + "@example.com";
        Number signupId = (Number) ((Map) SignUpTest.signUp(this, email).getBody().get("returnValue")).get("customerId");
        List<NotificationMessage> mails = notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(
                NotificationMessage.NotificationType.SIGNUP_EMAIL_VERIFICATION, signupId.longValue());
        String message = mails.get(mails.size() - 1).getMessage();
        rest.postForEntity("/web/signup/verify", Map.of("verificationcode", SignUpTest.find("code=([^&\"]+)", message)), Map.class);
        return token(email, SignUpTest.find(SignUpTest.PASSWORD, message));
    }

    /** Adds an employee with a unique code and returns its person id. */
    long addPerson(String prefix) {
        String code = prefix + System.nanoTime();
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "First");
        person.put("lastName", prefix);
        person.put("employeeCode", code);
        person.put("email", code + "@example.com");
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        return id(ok(HttpMethod.POST, "/api/admin/user", body), "personId");
    }

    /** Adds a shift from start to end (seconds of the day) and returns its task id. */
    long addTask(String prefix, long start, long end) {
        Map<String, Object> task = new HashMap<>();
        task.put("name", prefix + System.nanoTime());
        task.put("description", prefix + " shift");
        task.put("startTimeSeconds", start);
        task.put("endTimeSeconds", end);
        return id(ok(HttpMethod.POST, "/api/admin/task", task), "taskId");
    }
}
