package com.ralnoro.storage.jdbc;

import java.sql.*;
import java.util.Properties;

/**
 * A JDBC connection set up as a bean (driver class, database URL, connection properties, user
 * name and password) that opens the real connection through the driver manager when it is
 * first used, and hands every call on to it.
 */
public class JDBCConnection implements Connection {

    private String driverName;
    private String databaseURL;
    private Properties connectionInfo = new Properties();
    private String username;
    private String password;
    private Connection connection;
    private boolean closed;

    public JDBCConnection() {
    }

    /**
     * Sets the class name of the JDBC driver and loads it, so that it registers itself.
     */
    public void setDriverName(String driverName) throws ClassNotFoundException {
        Class.forName(driverName);
        this.driverName = driverName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDatabaseURL(String databaseURL) {
        this.databaseURL = databaseURL;
    }

    public String getDatabaseURL() {
        return databaseURL;
    }

    public void setConnectionInfo(Properties connectionInfo) {
        this.connectionInfo = connectionInfo == null ? new Properties() : connectionInfo;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the real connection, opening it on first use.
     */
    protected Connection connection() throws SQLException {
        if (closed) {
            throw new SQLException("The connection is closed.");
        }
        if (connection == null) {
            Properties info = new Properties();
            info.putAll(connectionInfo);
            if (username != null) {
                info.setProperty("user", username);
            }
            if (password != null) {
                info.setProperty("password", password);
            }
            connection = DriverManager.getConnection(databaseURL, info);
        }
        return connection;
    }

    public boolean isClosed() throws SQLException {
        return closed || (connection != null && connection.isClosed());
    }

    public void close() throws SQLException {
        closed = true;
        if (connection != null) {
            Connection open = connection;
            connection = null;
            open.close();
        }
    }

    public Statement createStatement() throws SQLException {
        return connection().createStatement();
    }

    public PreparedStatement prepareStatement(String a0) throws SQLException {
        return connection().prepareStatement(a0);
    }

    public CallableStatement prepareCall(String a0) throws SQLException {
        return connection().prepareCall(a0);
    }

    public String nativeSQL(String a0) throws SQLException {
        return connection().nativeSQL(a0);
    }

    public void setAutoCommit(boolean a0) throws SQLException {
        connection().setAutoCommit(a0);
    }

    public boolean getAutoCommit() throws SQLException {
        return connection().getAutoCommit();
    }

    public void commit() throws SQLException {
        connection().commit();
    }

    public void rollback() throws SQLException {
        connection().rollback();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return connection().getMetaData();
    }

    public void setReadOnly(boolean a0) throws SQLException {
        connection().setReadOnly(a0);
    }

    public boolean isReadOnly() throws SQLException {
        return connection().isReadOnly();
    }

    public void setCatalog(String a0) throws SQLException {
        connection().setCatalog(a0);
    }

    public String getCatalog() throws SQLException {
        return connection().getCatalog();
    }

    public void setTransactionIsolation(int a0) throws SQLException {
        connection().setTransactionIsolation(a0);
    }

    public int getTransactionIsolation() throws SQLException {
        return connection().getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return connection().getWarnings();
    }

    public void clearWarnings() throws SQLException {
        connection().clearWarnings();
    }

    public Statement createStatement(int a0, int a1) throws SQLException {
        return connection().createStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
        return connection().prepareStatement(a0, a1, a2);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
        return connection().prepareCall(a0, a1, a2);
    }

    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection().getTypeMap();
    }

    public void setTypeMap(java.util.Map<String, Class<?>> a0) throws SQLException {
        connection().setTypeMap(a0);
    }

    public void setHoldability(int a0) throws SQLException {
        connection().setHoldability(a0);
    }

    public int getHoldability() throws SQLException {
        return connection().getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return connection().setSavepoint();
    }

    public Savepoint setSavepoint(String a0) throws SQLException {
        return connection().setSavepoint(a0);
    }

    public void rollback(Savepoint a0) throws SQLException {
        connection().rollback(a0);
    }

    public void releaseSavepoint(Savepoint a0) throws SQLException {
        connection().releaseSavepoint(a0);
    }

    public Statement createStatement(int a0, int a1, int a2) throws SQLException {
        return connection().createStatement(a0, a1, a2);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
        return connection().prepareStatement(a0, a1, a2, a3);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
        return connection().prepareCall(a0, a1, a2, a3);
    }

    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
        return connection().prepareStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
        return connection().prepareStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
        return connection().prepareStatement(a0, a1);
    }

    public Clob createClob() throws SQLException {
        return connection().createClob();
    }

    public Blob createBlob() throws SQLException {
        return connection().createBlob();
    }

    public NClob createNClob() throws SQLException {
        return connection().createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return connection().createSQLXML();
    }

    public boolean isValid(int a0) throws SQLException {
        return connection().isValid(a0);
    }

    public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
        clientInfoConnection().setClientInfo(a0, a1);
    }

    public void setClientInfo(java.util.Properties a0) throws SQLClientInfoException {
        clientInfoConnection().setClientInfo(a0);
    }

    private Connection clientInfoConnection() throws SQLClientInfoException {
        try {
            return connection();
        } catch (SQLClientInfoException e) {
            throw e;
        } catch (SQLException e) {
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
        }
    }

    public String getClientInfo(String a0) throws SQLException {
        return connection().getClientInfo(a0);
    }

    public java.util.Properties getClientInfo() throws SQLException {
        return connection().getClientInfo();
    }

    public Array createArrayOf(String a0, Object[] a1) throws SQLException {
        return connection().createArrayOf(a0, a1);
    }

    public Struct createStruct(String a0, Object[] a1) throws SQLException {
        return connection().createStruct(a0, a1);
    }

    public void setSchema(String a0) throws SQLException {
        connection().setSchema(a0);
    }

    public String getSchema() throws SQLException {
        return connection().getSchema();
    }

    public void abort(java.util.concurrent.Executor a0) throws SQLException {
        connection().abort(a0);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException {
        connection().setNetworkTimeout(a0, a1);
    }

    public int getNetworkTimeout() throws SQLException {
        return connection().getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> a0) throws SQLException {
        return connection().unwrap(a0);
    }

    public boolean isWrapperFor(Class<?> a0) throws SQLException {
        return connection().isWrapperFor(a0);
    }
}
