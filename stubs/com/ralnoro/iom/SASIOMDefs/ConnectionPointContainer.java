/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** A server object that raises events, with one connection point per kind of event. */
public interface ConnectionPointContainer extends org.omg.CORBA.Object {
    void FindConnectionPoint(CP_ID id, ConnectionPointHolder point);
}
