/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;

/** Facts about the machine a compute server runs on. */
public interface IHostSystem extends org.omg.CORBA.Object {
    /** software: version, release, host name, operating system family, operating system name. */
    void GetInfo(StringSeqHolder software, VariableArray2dOfStringHolder hardware);
}
