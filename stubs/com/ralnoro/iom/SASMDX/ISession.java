/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.GenericError;

/** A session on an OLAP server: metadata requests and commands on its cubes. */
public interface ISession extends org.omg.CORBA.Object {
    /** The metadata of the cubes named; fields says which parts (dimensions, levels ...) to include. */
    ICubeSet CubeMetadata(String catalog, String schema, String cube, boolean[] fields)
            throws GenericError, EmptySet, InvalidMask;

    /** Runs an MDX command (such as a session-wide filter) on the session. */
    void MDXCommand(String command, CommandFlag flag) throws GenericError;

    /**
     * Stand-in member: runs an MDX SELECT or DRILLTHROUGH statement on the session's cubes and
     * returns its result, which stays open on the session until it is closed.
     */
    IResultSet Execute(String statement) throws GenericError;

    void Close() throws GenericError;
}
