package com.pelnenor.ncheck;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole server on a MariaDB database of this machine (127.0.0.1:3306, root), started once and
 * shared by the test classes that extend this one.
 */
@SpringBootTest(classes = {BioattendanceApplication.class, ServerTestBase.Licensed.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.allow-bean-definition-overriding=true")
public abstract class MariaDbServerTest extends ServerTestBase {

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        useDatabase(registry, "jdbc:mysql://127.0.0.1:3306/ncheck_test?createDatabaseIfNotExist=true", "root");
    }
}
