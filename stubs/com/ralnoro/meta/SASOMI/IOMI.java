/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.meta.SASOMI;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import org.omg.CORBA.StringHolder;

/** The XML interface of a metadata server. */
public interface IOMI extends org.omg.CORBA.Object {
    /** Answers, in repositories, an XML list of the repositories that the server holds. */
    int GetRepositories(StringHolder repositories, int flags, String options) throws GenericError;
}
