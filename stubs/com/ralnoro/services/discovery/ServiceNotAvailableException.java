/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.discovery;

/** No service of the kind asked for is known. */
public class ServiceNotAvailableException extends com.ralnoro.services.ServiceException {
    public ServiceNotAvailableException(String message) {
        super(message);
    }

    public ServiceNotAvailableException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public ServiceNotAvailableException(Throwable cause, String message) {
        super(message != null ? message : cause == null ? null : cause.getMessage(), cause);
    }
}
