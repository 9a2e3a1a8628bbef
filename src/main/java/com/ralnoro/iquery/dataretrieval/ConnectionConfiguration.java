package com.ralnoro.iquery.dataretrieval;

/**
 * How long server connections and results are kept: a lifetime of 0 keeps nothing past the
 * query, 1 keeps them until they are closed, higher values are kept for reuse.
 */
public class ConnectionConfiguration {

    private int _connectionLifetime = 2;

    public ConnectionConfiguration() {
    }

    public ConnectionConfiguration(ConnectionConfiguration other) {
        _connectionLifetime = other._connectionLifetime;
    }

    public int getConnectionLifetime() {
        return _connectionLifetime;
    }

    public void setConnectionLifetime(int connectionLifetime) {
        _connectionLifetime = connectionLifetime;
    }
}
