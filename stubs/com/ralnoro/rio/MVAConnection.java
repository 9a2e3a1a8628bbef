/*
 * Stand-in of the host platform's API (see README, stubs/): JDBC over a compute server session.
 */
package com.ralnoro.rio;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.local.Database;
import java.sql.*;
import java.util.Properties;

/**
 * A JDBC connection over a compute server session: it reads the same database that the session's
 * language service writes, where each library is a schema.
 */
public class MVAConnection implements Connection {
    private final IWorkspace workspace;
    private final Connection db;

    public MVAConnection(IWorkspace workspace, Properties info) throws SQLException {
        this.workspace = workspace;
        this.db = Database.connect();
    }

    public IWorkspace getWorkspace() {
        return workspace;
    }

    public void close() throws SQLException {
        db.close();
    }

    public Statement createStatement() throws SQLException {
        return (Statement) labelled(db.createStatement(), Statement.class);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return (PreparedStatement) labelled(db.prepareStatement(sql), PreparedStatement.class);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return db.prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException {
        return db.nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        db.setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        return db.getAutoCommit();
    }

    public void commit() throws SQLException {
        db.commit();
    }

    public void rollback() throws SQLException {
        db.rollback();
    }

    public boolean isClosed() throws SQLException {
        return db.isClosed();
    }

    /**
     * The database's metadata, whose tables are listed as the server's driver lists them: an
     * empty pattern matches any name, and the tables of the libraries are of the type TABLE.
     */
    public DatabaseMetaData getMetaData() throws SQLException {
        final DatabaseMetaData meta = db.getMetaData();
        return (DatabaseMetaData) java.lang.reflect.Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
                new Class[] { DatabaseMetaData.class }, new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                        if ("getTables".equals(m.getName())) {
                            // Only the schema, table and type arguments are used here; the catalog
                            // argument is ignored. Empty patterns become "%" below, unlike the
                            // DatabaseMetaData contract, where "" selects only names without a
                            // schema.
                            return tables((String) args[1], (String) args[2], (String[]) args[3]);
                        }
                        try {
                            return m.invoke(meta, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    /** The columns of DatabaseMetaData.getTables, for the tables of the libraries (schemas). */
    private ResultSet tables(String schemaPattern, String tablePattern, String[] types) throws SQLException {
        String type = "CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END";
        StringBuffer sql = new StringBuffer("SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, ")
                .append(type).append(" AS TABLE_TYPE, REMARKS FROM INFORMATION_SCHEMA.TABLES")
                .append(" WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA' AND TABLE_SCHEMA LIKE ? AND TABLE_NAME LIKE ?");
        if (types != null) {
            sql.append(" AND ").append(type).append(" IN (");
            for (int i = 0; i < types.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(')');
        }
        PreparedStatement s = db.prepareStatement(sql.append(" ORDER BY 4, 2, 3").toString());
        s.setString(1, schemaPattern == null || schemaPattern.length() == 0 ? "%" : schemaPattern);
        s.setString(2, tablePattern == null || tablePattern.length() == 0 ? "%" : tablePattern);
        for (int i = 0; types != null && i < types.length; i++) {
            s.setString(3 + i, types[i]);
        }
        s.closeOnCompletion();
        return s.executeQuery();
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        db.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException {
        return db.isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException {
        db.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return db.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        db.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException {
        return db.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return db.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        db.clearWarnings();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return (Statement) labelled(db.createStatement(resultSetType, resultSetConcurrency), Statement.class);
    }

    /**
     * The object, whose result sets give as a column's label the label that the language service
     * kept as the column's comment, as the server's result sets do.
     */
    private Object labelled(final Object target, Class type) {
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                        Object result;
                        try {
                            result = m.invoke(target, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                        if (m.getReturnType() == ResultSet.class || m.getReturnType() == ResultSetMetaData.class) {
                            return result == null ? null : labelled(result, m.getReturnType());
                        }
                        if ("getColumnLabel".equals(m.getName())) {
                            ResultSetMetaData meta = (ResultSetMetaData) target;
                            int i = ((Integer) args[0]).intValue();
                            PreparedStatement s = db.prepareStatement("SELECT REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
                                    + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?");
                            try {
                                s.setString(1, meta.getSchemaName(i));
                                s.setString(2, meta.getTableName(i));
                                s.setString(3, meta.getColumnName(i));
                                ResultSet rs = s.executeQuery();
                                String label = rs.next() ? rs.getString(1) : null;
                                return label == null || label.length() == 0 ? result : label;
                            } finally {
                                s.close();
                            }
                        }
                        return result;
                    }
                });
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return db.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return db.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
        return db.getTypeMap();
    }

    public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException {
        db.setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException {
        db.setHoldability(holdability);
    }

    public int getHoldability() throws SQLException {
        return db.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return db.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return db.setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        db.rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        db.releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return db.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return db.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return db.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return db.prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return db.prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return db.prepareStatement(sql, columnNames);
    }

    public Clob createClob() throws SQLException {
        return db.createClob();
    }

    public Blob createBlob() throws SQLException {
        return db.createBlob();
    }

    public NClob createNClob() throws SQLException {
        return db.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return db.createSQLXML();
    }

    public boolean isValid(int timeout) throws SQLException {
        return db.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        db.setClientInfo(name, value);
    }

    public void setClientInfo(java.util.Properties properties) throws SQLClientInfoException {
        db.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        return db.getClientInfo(name);
    }

    public java.util.Properties getClientInfo() throws SQLException {
        return db.getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return db.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return db.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException {
        db.setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return db.getSchema();
    }

    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        db.abort(executor);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        db.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return db.getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return db.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return db.isWrapperFor(iface);
    }
}
