package com.pelnenor.ncheck;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole server on a MariaDB database of this machine (127.0.0.1:3306, root; database ncheck_test
 * unless the system property ncheck.test.database names another), started once and shared by the
 * test classes that extend this one.
 */
@SpringBootTest(classes = {BioattendanceApplication.class, ServerTestBase.Licensed.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.allow-bean-definition-overriding=true")
public abstract class MariaDbServerTest extends ServerTestBase {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/"
            + System.getProperty("ncheck.test.database", "ncheck_test") + "?createDatabaseIfNotExist=true";

    static {
        databaseProperties(URL, "root");
    }

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        useDatabase(registry, URL, "root");
    }
}
