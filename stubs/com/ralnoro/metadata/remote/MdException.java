/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

/** A metadata server's refusal or failure of a request on its objects. */
public class MdException extends Exception {
    public MdException(String message) {
        super(message);
    }

    public MdException(String message, Throwable cause) {
        super(message, cause);
    }
}
