/*
 * Checks the browser-facing security against the running server. It uses the test's Browser
 * helper, which keeps cookies and records lastPath, alongside token calls on /api. A sign-in lands
 * on /dashboard for the administrator and on /user_home for a plain user, and the plain user is
 * refused on both /api/admin and /web/admin. A remember-me cookie alone reopens /dashboard in a
 * new Browser, while a Browser without it is sent to /login.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The browser sign-in and the role rules: form login, /logged_in, /web/admin against /api/admin,
 * remember-me.
 */
class WebSecurityTest extends MariaDbServerTest {

    /**
     * Builds the body for adding a person with a login: the person's details nested under person,
     * plus a username equal to the code.
     */
    private static Map<String, Object> person(String code) {
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Plain");
        person.put("lastName", "User");
        person.put("employeeCode", code);
        person.put("email", code + "@example.com");
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        body.put("username", code);
        return body;
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void adminPagesAndEndpointsFollowTheRoles() {
        Browser admin = new Browser(rest);
        ResponseEntity<String> page = admin.signIn("admin", "admin", false);
        assertEquals("/dashboard", admin.lastPath);
        assertEquals(HttpStatus.OK, page.getStatusCode());

        // The administrator adds a person with a login through the web twin of /api/admin.
        String code = "plain" + System.nanoTime();
        // The signed-in browser posts to /web/admin/user. The body carries no password, so the
        // password is set afterwards through /api/admin with a token.
        ResponseEntity<Map> added = admin.postJson("/web/admin/user", person(code), Map.class);
        assertEquals(HttpStatus.OK, added.getStatusCode());
        assertEquals("SUCCESS", added.getBody().get("statusCode"));
        Number personId = (Number) ((Map) added.getBody().get("returnValue")).get("personId");
        String adminToken = token("admin", "admin");
        assertEquals("SUCCESS", send(HttpMethod.POST, "/api/admin/user/" + personId + "/password", adminToken,
                "secret-1", Map.class).getBody().get("statusCode"));

        // The plain user is refused on both twins.
        String userToken = token(code, "secret-1");
        // The plain user signs in with the password just set and must get a token.
        assertNotNull(userToken);
        assertEquals(HttpStatus.FORBIDDEN, send(HttpMethod.POST, "/api/admin/user", userToken, person(code + "b"), Map.class).getStatusCode());
        Browser user = new Browser(rest);
        user.signIn(code, "secret-1", false);
        assertEquals("/user_home", user.lastPath);
        // Refused by the web chain; the error page answers GET only, so a refused POST ends in 405.
        assertTrue(user.postJson("/web/admin/user", person(code + "c"), String.class).getStatusCode().is4xxClientError());
    }

    /** The page layout's logos answer a visitor who has not signed in (the sign-in page shows them). */
    @Test
    void theLogosAnswerAVisitorWhoHasNotSignedIn() throws Exception {
        // The request carries no session and no token.
        ResponseEntity<byte[]> logo = rest.getForEntity("/file?file=THUMBNAIL", byte[].class);
        assertEquals(HttpStatus.OK, logo.getStatusCode());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(logo.getBody())));
    }

    @Test
    void rememberMeBringsAClosedSessionBack() {
        Browser first = new Browser(rest);
        first.signIn("admin", "admin", true);
        // Signing in with the remember flag set to true must leave a remember-me cookie.
        String rememberMe = first.cookies.get("remember-me");
        assertNotNull(rememberMe);

        Browser reopened = new Browser(rest);
        reopened.cookies.put("remember-me", rememberMe);
        // A fresh Browser holding only that cookie opens /dashboard with 200, and its lastPath
        // stays null.
        assertEquals(HttpStatus.OK, reopened.open("/dashboard").getStatusCode());
        assertTrue(reopened.lastPath == null);

        Browser stranger = new Browser(rest);
        // Without the cookie, the same page ends at /login.
        stranger.open("/dashboard");
        assertEquals("/login", stranger.lastPath);
    }
}
