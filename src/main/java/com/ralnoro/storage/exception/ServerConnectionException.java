package com.ralnoro.storage.exception;

/** A failure to reach or use a data server (workspace, OLAP or JDBC connection). */
public class ServerConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerConnectionException(String message) {
        super(message);
    }

    /**
     * The cause comes first here, unlike Exception's own (message, cause) order.
     */
    public ServerConnectionException(Throwable cause, String message) {
        super(message, cause);
    }
}
