/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import org.omg.CORBA.StringHolder;

/** Files of a compute server session. */
public interface IFileService extends org.omg.CORBA.Object {
    /** Assigns a fileref; an empty name lets the server choose one, handed back in assignedName. */
    IFileref AssignFileref(String name, String device, String fileName, String options, StringHolder assignedName)
            throws GenericError;
}
