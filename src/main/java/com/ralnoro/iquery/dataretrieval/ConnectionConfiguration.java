package com.ralnoro.iquery.dataretrieval;

/**
 * How long server connections and results are kept: a lifetime of 0 (the default) gives each
 * query a new connection of its own and keeps no result; 1 reuses the connection kept for the
 * user's session and keeps the results until they are closed.
 */
public class ConnectionConfiguration {

    private int _connectionLifetime;

    public ConnectionConfiguration() {
    }

    public ConnectionConfiguration(ConnectionConfiguration other) {
        // Copies only the lifetime; other must not be null.
        _connectionLifetime = other._connectionLifetime;
    }

    public int getConnectionLifetime() {
        return _connectionLifetime;
    }

    /**
     * Not range-checked: values other than 0 and 1 are stored as given.
     */
    public void setConnectionLifetime(int connectionLifetime) {
        _connectionLifetime = connectionLifetime;
    }
}
