/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

/** An object saved by newer software than this. */
public class VersionIncompatibleException extends com.ralnoro.services.ServiceException {
    public VersionIncompatibleException(String message) {
        super(message);
    }

    public VersionIncompatibleException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public VersionIncompatibleException(Throwable cause, String message) {
        super(message != null ? message : cause == null ? null : cause.getMessage(), cause);
    }
}
