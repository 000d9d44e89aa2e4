package com.pelnenor.ncheck;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole server on an SQLite file (target/ncheck_test.db) that a first start, on the file removed
 * before it, has made and closed: the server of the tests is the second start on the file. It is
 * shared by the test classes that extend this one.
 */
@SpringBootTest(classes = {BioattendanceApplication.class, ServerTestBase.Licensed.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.allow-bean-definition-overriding=true")
public abstract class SqliteServerTest extends ServerTestBase {

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        Path file = Paths.get("target", "ncheck_test.db").toAbsolutePath();
        Files.deleteIfExists(file);
        SpringApplication first = new SpringApplication(BioattendanceApplication.class, Licensed.class);
        first.setDefaultProperties(useDatabase(registry, "jdbc:sqlite:" + file, ""));
        first.run("--server.port=0", "--spring.main.allow-bean-definition-overriding=true").close();
    }
}
