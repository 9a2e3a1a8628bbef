/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMCommon;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

/** The state of a server, as lines of text. */
public interface IServerStatus extends org.omg.CORBA.Object {
    void ServerStatusGetInfo(StringSeqHolder info) throws GenericError;
}
