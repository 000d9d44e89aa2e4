/*
 * Checks the server's second start on the SQLite file prepared by SqliteServerTest. The first test
 * finds the seeded "admin" user and customer directly in the repositories, calls /health, then
 * signs in as admin and reads that account over HTTP. The second test writes a warning through
 * LoggerUtil and reads it back through ApplicationLogService to show that warnings are stored in
 * the database.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.ApplicationLog;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.service.ApplicationLogService;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The on-premises start on an SQLite file an earlier start made: migration and seeding run, the
 * administrator signs in and reads their own account, and warnings are kept in the database.
 */
class SqliteStartTest extends SqliteServerTest {

    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;

    @Autowired
    private CustomerRepository customerRepository;

    @Autowired
    private ApplicationLogService applicationLogService;

    @Test
    @SuppressWarnings("rawtypes")
    void startSeedsAndTheAdminSignsIn() {
        // The seeded rows must still be present after the second start, which found the file
        // already migrated and seeded by the first.
        assertNotNull(oAuth2UserRepository.findByUsernameIgnoreCase("admin", null));
        assertEquals("Example Company Administrator", customerRepository.findTopByNameIsNotNull().getName());
        assertEquals(HttpStatus.OK, rest.getForEntity("/health", String.class).getStatusCode());

        // The seeded administrator signs in with "admin" as the password, and the token then
        // authorises the read of its own account.
        String token = token("admin", "admin");
        assertNotNull(token);
        ResponseEntity<Map> user = get("/api/oauth2/user", token, Map.class);
        assertEquals(HttpStatus.OK, user.getStatusCode());
        assertTrue(user.getBody().toString().contains("admin"));
    }

    @Test
    void warningsAreKeptInTheDatabase() {
        // The nanoTime suffix makes the text unique, so the message search below cannot match a
        // warning written elsewhere.
        String message = "probe warning " + System.nanoTime();
        LoggerUtil.logWarn("SqliteStartTest", message);
        // The query filters on level WARN and on the unique text, and get(0) on the first page of
        // ten fails if the warning was never stored.
        ApplicationLog log = applicationLogService.getAllLogs(ApplicationLog.Level.WARN, "", message, null, null,
                PageRequest.of(0, 10)).getData().get(0);
        assertNotNull(log.getCreatedAt());
    }
}
