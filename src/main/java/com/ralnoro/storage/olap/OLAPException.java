/*
 * An exception with the usual constructors; the two that take a message and a cause accept them in
 * either order, and a cause given alone also supplies the message, which is null for a null cause.
 */
package com.ralnoro.storage.olap;

/** An error while reading or querying OLAP data or metadata. */
public class OLAPException extends Exception {

    private static final long serialVersionUID = 1L;

    public OLAPException() {
        super();
    }

    public OLAPException(String message) {
        super(message);
    }

    public OLAPException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public OLAPException(Throwable cause, String message) {
        super(message, cause);
    }

    public OLAPException(String message, Throwable cause) {
        super(message, cause);
    }
}
