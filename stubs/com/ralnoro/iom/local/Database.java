/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The database behind the compute server stand-in: an embedded H2 database, one schema per
 * library. The system property com.ralnoro.iom.database may name another JDBC url; by default
 * the database is in memory and starts with the example data of stubs/example/workspace.sql.
 */
public final class Database {
    public static final String URL_PROPERTY = "com.ralnoro.iom.database";
    private static final String DEFAULT_URL =
            "jdbc:h2:mem:workspace;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/example/workspace.sql'";

    private Database() {
    }

    /** A connection whose tables of one-level names are in the schema WORK, as on the server. */
    public static Connection connect() throws SQLException {
        Connection db = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
        java.sql.Statement s = db.createStatement();
        s.executeUpdate("CREATE SCHEMA IF NOT EXISTS WORK");
        s.executeUpdate("SET SCHEMA WORK");
        s.close();
        return db;
    }
}
