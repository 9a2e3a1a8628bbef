/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** Raised when an OLAP metadata request is given a wrong field inclusion mask. */
public final class InvalidMask extends org.omg.CORBA.UserException {
    public InvalidMask() {
    }

    public InvalidMask(String reason) {
        super(reason);
    }
}
