/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

import org.omg.CORBA.IntHolder;

/** Where listeners of one kind of event are advised and unadvised. */
public interface ConnectionPoint extends org.omg.CORBA.Object {
    void Advise(org.omg.CORBA.Object listener, IntHolder cookie);

    void Unadvise(int cookie);
}
