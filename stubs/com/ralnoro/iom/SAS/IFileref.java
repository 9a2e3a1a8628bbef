/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;

/** A file known to a compute server session under a fileref. */
public interface IFileref extends org.omg.CORBA.Object {
    IBinaryStream OpenBinaryStream(StreamOpenMode mode) throws GenericError;
}
