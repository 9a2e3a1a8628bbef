/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS;

/** Utilities of a compute server session. */
public interface IUtilities extends org.omg.CORBA.Object {
    IHostSystem HostSystem();
}
