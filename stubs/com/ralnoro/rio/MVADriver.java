/*
 * Stand-in of the host platform's API (see README, stubs/): JDBC over a compute server session.
 */
package com.ralnoro.rio;

import com.ralnoro.iom.local.Workspace;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver of urls "jdbc:sasiom:...": whatever host the url names, the connection is made
 * over a new session of the in-process compute server stand-in.
 */
public class MVADriver implements Driver {
    private static final String PREFIX = "jdbc:sasiom:";

    static {
        try {
            DriverManager.registerDriver(new MVADriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Any host, port or option in the url and the info properties are ignored; each connection
        // opens a new in-process Workspace.
        return acceptsURL(url) ? new MVAConnection(new Workspace(), info) : null;
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
