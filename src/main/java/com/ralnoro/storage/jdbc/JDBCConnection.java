/*
 * Wraps a JDBC connection that is opened lazily. The setters store the driver, URL, extra
 * properties and credentials. The first delegated call goes through connection(), which merges the
 * properties with the user name and password and opens the real connection through DriverManager.
 * Because of that order, all configuration must be in place before the first delegated call, and
 * later setter calls do not change a connection that is already open. close sets a flag that stays
 * set, so every later delegated call throws instead of opening a new connection. The client-info
 * setters go through clientInfoConnection, which turns errors into the exception type those
 * methods are declared to throw.
 */
package com.ralnoro.storage.jdbc;

import java.sql.*;
import java.util.Properties;

/**
 * A JDBC connection set up as a bean (driver class, database URL, connection properties, user
 * name and password) that opens the real connection through the driver manager when it is
 * first used, and hands every call on to it.
 */
public class JDBCConnection implements Connection {

    /**
     * Only recorded, for getDriverName. Connecting relies on the driver having registered itself
     * when setDriverName loaded it.
     */
    private String driverName;
    private String databaseURL;
    /**
     * Copied, never used directly, when the connection opens, so the user and password entries
     * added then never appear in the caller's Properties.
     */
    private Properties connectionInfo = new Properties();
    private String username;
    private String password;
    /**
     * Null until the first delegated call opens it, and set back to null by close.
     */
    private Connection connection;
    /**
     * Only close sets this, and nothing clears it, so a closed wrapper cannot be opened again.
     */
    private boolean closed;

    /**
     * The no-argument constructor leaves every setting empty; the setters supply them before first
     * use.
     */
    public JDBCConnection() {
    }

    /**
     * Sets the class name of the JDBC driver and loads it, so that it registers itself.
     */
    public void setDriverName(String driverName) throws ClassNotFoundException {
        // The class is loaded before the field is assigned, so a name that cannot be loaded throws
        // ClassNotFoundException and keeps the previous driverName.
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
        // The given object is kept by reference, so entries the caller adds before the first
        // connection still take effect; null becomes an empty set.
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
        // Checked before the null test, so after close a call throws instead of opening a fresh
        // connection.
        if (closed) {
            throw new SQLException("The connection is closed.");
        }
        if (connection == null) {
            // Explicit credentials override any "user" or "password" entry in the connection info.
            // For example, info holding user=a together with setUsername("b") connects as b, while
            // a null username leaves user=a in place.
            Properties info = new Properties();
            info.putAll(connectionInfo);
            if (username != null) {
                info.setProperty("user", username);
            }
            if (password != null) {
                info.setProperty("password", password);
            }
            // If getConnection throws, the field stays null, so the next delegated call tries to
            // connect again.
            connection = DriverManager.getConnection(databaseURL, info);
        }
        return connection;
    }

    public boolean isClosed() throws SQLException {
        // Answers without opening anything: a wrapper that has not been used yet reports false,
        // and one that has been closed reports true even though its field is null.
        return closed || (connection != null && connection.isClosed());
    }

    public void close() throws SQLException {
        // The flag is set first, so the wrapper counts as closed even when the real close throws.
        closed = true;
        if (connection != null) {
            Connection open = connection;
            // The field is cleared before the real close, so a failing close still drops the
            // reference.
            connection = null;
            open.close();
        }
    }

    public Statement createStatement() throws SQLException {
        // This and every delegating method below open the real connection on first use, and throw
        // SQLException once close has run.
        return connection().createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection().prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return connection().prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException {
        return connection().nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection().setAutoCommit(autoCommit);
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

    public void setReadOnly(boolean readOnly) throws SQLException {
        connection().setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException {
        return connection().isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException {
        connection().setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return connection().getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        connection().setTransactionIsolation(level);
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

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return connection().createStatement(resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return connection().prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return connection().prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection().getTypeMap();
    }

    public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException {
        connection().setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException {
        connection().setHoldability(holdability);
    }

    public int getHoldability() throws SQLException {
        return connection().getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return connection().setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return connection().setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        connection().rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection().releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return connection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return connection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return connection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return connection().prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return connection().prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return connection().prepareStatement(sql, columnNames);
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

    /**
     * Opens the connection if it is not open yet, and after close it throws SQLException instead
     * of returning a result.
     */
    public boolean isValid(int timeout) throws SQLException {
        return connection().isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        clientInfoConnection().setClientInfo(name, value);
    }

    public void setClientInfo(java.util.Properties properties) throws SQLClientInfoException {
        clientInfoConnection().setClientInfo(properties);
    }

    /**
     * The Connection interface declares only SQLClientInfoException for setClientInfo, so failures
     * from connection() are converted here.
     */
    private Connection clientInfoConnection() throws SQLClientInfoException {
        try {
            return connection();
        } catch (SQLClientInfoException e) {
            throw e;
        } catch (SQLException e) {
            // The message, SQL state and error code are carried over, no failed-properties map is
            // given, and the original exception becomes the cause.
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
        }
    }

    public String getClientInfo(String name) throws SQLException {
        return connection().getClientInfo(name);
    }

    public java.util.Properties getClientInfo() throws SQLException {
        return connection().getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return connection().createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return connection().createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException {
        connection().setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return connection().getSchema();
    }

    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        connection().abort(executor);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        connection().setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return connection().getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Both wrapper queries are answered by the driver's connection, not by this object, and
        // they open it if needed.
        return connection().unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return connection().isWrapperFor(iface);
    }
}
