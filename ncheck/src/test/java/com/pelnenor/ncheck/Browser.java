/*
 * Simulates a browser session against the test server through a TestRestTemplate. Every request
 * carries the collected cookies, and every response's Set-Cookie values are stored back, so a
 * session started by one call continues in the next. get scans each body for the _csrf meta tag
 * and keeps the last token found. signIn and postJson send that token as a form field or an
 * X-CSRF-TOKEN header, so a page holding it must be fetched before posting. open and signIn follow
 * redirects and record the target path in lastPath.
 */
package com.pelnenor.ncheck;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * A browser session for the web pages: keeps the cookies and the CSRF token of the last page.
 */
class Browser {

    /**
     * Group 1 is the token. The attributes must appear as name then content, in double quotes, for
     * the pattern to match.
     */
    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" content=\"([^\"]+)\"");

    private final TestRestTemplate rest;
    /**
     * Maps cookie name to value in first-seen order; a later Set-Cookie of the same name replaces
     * the value and keeps its position. It is package-visible, so tests can read or plant cookies.
     */
    final Map<String, String> cookies = new LinkedHashMap<>();
    /**
     * Null until a page holding the tag is fetched; a later page without the tag leaves the old
     * token in place.
     */
    private String csrf;

    Browser(TestRestTemplate rest) {
        this.rest = rest;
    }

    /**
     * Sends the stored cookies and records new ones. The redirect is returned as is, not followed;
     * open does the following.
     */
    ResponseEntity<String> get(String path) {
        ResponseEntity<String> response = rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers()), String.class);
        keep(response);
        if (response.getBody() != null) {
            Matcher matcher = CSRF.matcher(response.getBody());
            if (matcher.find()) {
                csrf = matcher.group(1);
            }
        }
        return response;
    }

    /** Gets a page and follows its redirects; path ends as the page reached. */
    ResponseEntity<String> open(String path) {
        ResponseEntity<String> response = get(path);
        // Follows at most five hops, and a sixth redirect is returned unfollowed. Only the path of
        // Location is requested again, so its host and query are dropped.
        for (int i = 0; i < 5 && response.getStatusCode().is3xxRedirection(); i++) {
            lastPath = response.getHeaders().getLocation().getPath();
            response = get(lastPath);
        }
        return response;
    }

    /**
     * Path of the last redirect target followed by open or signIn.
     */
    String lastPath;

    /** Signs in through the login form and follows the redirects to the page it leads to. */
    ResponseEntity<String> signIn(String username, String password, boolean rememberMe) {
        get("/login");
        // The GET of the login page just before this supplies the csrf token and session cookie
        // that this form must carry.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", username);
        form.add("password", password);
        form.add("_csrf", csrf);
        if (rememberMe) {
            form.add("remember-me", "on");
        }
        HttpHeaders headers = headers();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        ResponseEntity<String> response = rest.exchange("/login", HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
        keep(response);
        // A non-redirect answer, such as the login page shown again, goes back unchanged for the
        // caller to inspect.
        if (!response.getStatusCode().is3xxRedirection()) {
            return response;
        }
        lastPath = response.getHeaders().getLocation().getPath();
        return open(lastPath);
    }

    /** Posts JSON as the pages' scripts do, with the CSRF header. */
    <T> ResponseEntity<T> postJson(String path, Object body, Class<T> type) {
        HttpHeaders headers = headers();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("X-CSRF-TOKEN", csrf);
        ResponseEntity<T> response = rest.exchange(path, HttpMethod.POST, new HttpEntity<>(body, headers), type);
        keep(response);
        return response;
    }

    private HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        // Each cookie is sent as a separate Cookie header rather than one joined header.
        cookies.forEach((name, value) -> headers.add(HttpHeaders.COOKIE, name + "=" + value));
        return headers;
    }

    private void keep(ResponseEntity<?> response) {
        List<String> setCookies = response.getHeaders().get(HttpHeaders.SET_COOKIE);
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                // Only name=value before the first semicolon is kept; for example "SESSION=abc;
                // Path=/; HttpOnly" stores SESSION as abc. Path, expiry and flags are not tracked,
                // and splitting at the first '=' keeps any later '=' inside the value.
                String pair = setCookie.split(";", 2)[0];
                int equals = pair.indexOf('=');
                cookies.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
    }
}
