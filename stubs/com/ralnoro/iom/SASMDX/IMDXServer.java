/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.GenericError;

/** An OLAP server: opens sessions in a locale. */
public interface IMDXServer extends org.omg.CORBA.Object {
    ISession CreateSession(String locale) throws GenericError;
}
