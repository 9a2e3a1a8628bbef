/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** The metadata of the cubes that a request on an OLAP session found. */
public interface ICubeSet extends org.omg.CORBA.Object {
    /**
     * The definition of the cubes found, one String[] per line of the server's cube file: "cube",
     * "dimension", "measure", "member" or "fact", then the cube name and the fields of that line.
     */
    java.util.List getRows();

    void Close();
}
