/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMCommon;

import com.ralnoro.iom.SASIOMDefs.GenericError;

/** Ends a server session from outside, such as when a user cancels a query. */
public interface ISessionControl extends org.omg.CORBA.Object {
    void Kill(int killTimer) throws GenericError;
}
