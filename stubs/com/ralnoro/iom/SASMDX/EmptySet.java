/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** Raised when an OLAP request finds nothing, such as an unknown cube. */
public final class EmptySet extends org.omg.CORBA.UserException {
    public EmptySet() {
    }

    public EmptySet(String reason) {
        super(reason);
    }
}
