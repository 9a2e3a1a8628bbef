/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A measure computed from others by an expression. */
public interface CalculatedMeasure extends Measure {
    default String getExpression() throws RemoteException {
        return getAttribute("Expression");
    }
}
