/*
 * Checks that the shared MariaDB-backed server came up whole: the seeded admin user and a named
 * customer exist in the repositories, and /health answers. A token obtained for admin/admin then
 * reads /api/oauth2/user. The repositories are queried directly, while the HTTP calls go through
 * rest, token and get from the base class, so the test needs no setup of its own.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The start on MariaDB: migration, seeding and stored procedures run, the administrator signs in
 * and reads their own account.
 */
class MariaDbStartTest extends MariaDbServerTest {

    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;

    @Autowired
    private CustomerRepository customerRepository;

    @Test
    @SuppressWarnings("rawtypes")
    void startSeedsAndTheAdminSignsIn() {
        // The second argument is passed as null; the assertion only needs the seeded admin row to
        // be found.
        assertNotNull(oAuth2UserRepository.findByUsernameIgnoreCase("admin", null));
        assertEquals("Example Company Administrator", customerRepository.findTopByNameIsNotNull().getName());
        assertEquals(HttpStatus.OK, rest.getForEntity("/health", String.class).getStatusCode());

        String token = token("admin", "admin");
        assertNotNull(token);
        ResponseEntity<Map> user = get("/api/oauth2/user", token, Map.class);
        assertEquals(HttpStatus.OK, user.getStatusCode());
        // The body is bound to a raw Map, so this only checks that "admin" appears somewhere in
        // its string form.
        assertTrue(user.getBody().toString().contains("admin"));
    }
}
