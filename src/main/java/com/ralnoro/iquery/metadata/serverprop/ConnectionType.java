package com.ralnoro.iquery.metadata.serverprop;

/**
 * How generated code reaches the server it runs on.
 */
public final class ConnectionType {

    /** Through the compute server's own client interface. */
    public static final ConnectionType IOM = new ConnectionType("IOM"); //$NON-NLS-1$

    private final String _name;

    /**
     * The constructor is private, so IOM is the only instance and types compare by reference.
     */
    private ConnectionType(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public String toString() {
        return _name;
    }
}
