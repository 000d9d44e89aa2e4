package com.pelnenor.ncheck;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole server on a fresh SQLite file (target/ncheck_test.db, removed before the start), started
 * once and shared by the test classes that extend this one.
 */
@SpringBootTest(classes = {BioattendanceApplication.class, ServerTestBase.Licensed.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.allow-bean-definition-overriding=true")
public abstract class SqliteServerTest extends ServerTestBase {

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        Path file = Paths.get("target", "ncheck_test.db").toAbsolutePath();
        Files.deleteIfExists(file);
        useDatabase(registry, "jdbc:sqlite:" + file, "");
    }
}
