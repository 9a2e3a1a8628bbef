/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** A server's failure to carry out a call; the message tells why. */
public final class GenericError extends org.omg.CORBA.UserException {
    public GenericError() {
    }

    public GenericError(String reason) {
        super(reason);
    }
}
