package com.pelnenor.ncheck.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnenor.ncheck.BioattendanceApplication;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The encryptdb mode, run through the program's entry: main hands its arguments to SqLiteRekey,
 * which re-keys the database file. On the plain SQLite driver the key pragmas change nothing, so
 * the data stays readable without a key.
 */
class SqLiteRekeyTest {

    @Test
    void rekeyKeepsTheData(@TempDir Path dir) throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("ncdb.db") + "?busy_timeout=1000";
        try (Connection connection = DriverManager.getConnection(url);
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE person (name text)");
            statement.execute("INSERT INTO person VALUES ('Ann')");
        }
        BioattendanceApplication.main(new String[] {"encryptdb", url, "", "secret"});
        try (Connection connection = DriverManager.getConnection(url);
                ResultSet names = connection.createStatement().executeQuery("SELECT name FROM person")) {
            names.next();
            assertEquals("Ann", names.getString(1));
        }
    }
}
