/*
 * Lazily creates one pooled DataSource and hands out connections from it. The URL, user and
 * password are read from the spring.datasource.* JVM system properties, not from Spring's
 * environment. They must therefore be set as system properties before the first connection is
 * requested.
 */
package com.pelnenor.ncheck.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnection;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

// Supplies pooled database connections for the JDBC log appender
public class JDBCAppenderConnectionFactory {

    private final DataSource dataSource;

    /**
     * Holder idiom: INSTANCE is initialized on first access, and class initialization makes that
     * creation happen once and thread-safely.
     */
    private interface Singleton {

        JDBCAppenderConnectionFactory INSTANCE = new JDBCAppenderConnectionFactory();
    }

    private JDBCAppenderConnectionFactory() {
        Properties properties = new Properties();
        // Properties.setProperty rejects null, so a missing system property makes construction
        // fail with a NullPointerException.
        properties.setProperty("user", System.getProperty("spring.datasource.username"));
        properties.setProperty("password", System.getProperty("spring.datasource.password"));

        ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(System.getProperty("spring.datasource.url"), properties);
        ObjectPool<PoolableConnection> pool = new GenericObjectPool<>();
        // The constructor registers the factory with the pool, so no reference to it needs
        // keeping. Connections are validated with SELECT 1 and default to read-write, auto-commit
        // and read-committed isolation.
        PoolableConnectionFactory poolableConnectionFactory =
                new PoolableConnectionFactory(
                        connectionFactory,
                        pool,
                        null /* statementPoolFactory */,
                        "SELECT 1" /* validationQuery */,
                        3,
                        false /* defaultReadOnly */,
                        true /* defaultAutoCommit */,
                        Connection.TRANSACTION_READ_COMMITTED);
        dataSource = new PoolingDataSource(pool);
    }

    /**
     * The first call triggers construction; each call borrows a pooled connection, which the
     * caller returns to the pool by closing it.
     */
    public static Connection getDatabaseConnection() throws SQLException {
        return Singleton.INSTANCE.dataSource.getConnection();
    }

}
