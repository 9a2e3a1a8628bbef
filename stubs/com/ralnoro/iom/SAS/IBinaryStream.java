/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;

/** The bytes of a server file; Read hands back an empty array at the end. */
public interface IBinaryStream extends org.omg.CORBA.Object {
    void Read(int numBytes, OctetSeqHolder bytes) throws GenericError;

    void Close() throws GenericError;
}
